package pdf417;

import com.google.zxing.WriterException;
import com.google.zxing.common.ECIInput;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for ZXing's PDF417 high-level encoder steps (zxing core keeps them private): each call
 * hands on to the served PDF417HighLevelEncoder's own method.
 */
public final class HighLevelEncoder {
    /** The encoder's lookup table of the mixed text sub-mode. */
    public static final byte[] LOOKUP_TABLE = (byte[]) field(type("PDF417HighLevelEncoder"), "MIXED");

    private HighLevelEncoder() {
    }

    public static int encodeText(String msg, int start, int count, StringBuilder sb, int subMode) throws WriterException {
        return (Integer) callText("encodeText", new Class<?>[] {ECIInput.class, int.class, int.class, StringBuilder.class, int.class},
                new TextInput(msg), start, count, sb, subMode);
    }

    public static void encodeBinary(byte[] bytes, int start, int count, int mode, StringBuilder sb) {
        call("encodeBinary", new Class<?>[] {byte[].class, int.class, int.class, int.class, StringBuilder.class},
                bytes, start, count, mode, sb);
    }

    public static void encodeNumeric(int start, int count, String msg, StringBuilder sb) {
        call("encodeNumeric", new Class<?>[] {ECIInput.class, int.class, int.class, StringBuilder.class},
                new TextInput(msg), start, count, sb);
    }

    public static boolean isText(char ch) {
        return (Boolean) call("isText", new Class<?>[] {char.class}, ch);
    }

    /** A class of ZXing's PDF417 encoder package, the package-private ones too. */
    static Class<?> type(String name) {
        try {
            return Class.forName("com.google.zxing.pdf417.encoder." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Class<?> owner, String name, Class<?>[] types, Object... args) throws WriterException {
        try {
            Method m = owner.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof WriterException) {
                throw (WriterException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            return call(type("PDF417HighLevelEncoder"), name, types, args);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object callText(String name, Class<?>[] types, Object... args) throws WriterException {
        return call(type("PDF417HighLevelEncoder"), name, types, args);
    }

    /** A message of plain characters, with no ECI or FNC1 in it. */
    private static final class TextInput implements ECIInput {
        private final String text;

        TextInput(String text) {
            this.text = text;
        }

        @Override public int length() { return text.length(); }
        @Override public char charAt(int index) { return text.charAt(index); }
        @Override public CharSequence subSequence(int start, int end) { return text.subSequence(start, end); }
        @Override public boolean isECI(int index) { return false; }
        @Override public int getECIValue(int index) { throw new IllegalArgumentException("no ECI at " + index); }
        @Override public boolean haveNCharacters(int index, int n) { return index + n <= text.length(); }
        @Override public String toString() { return text; }
    }
}
