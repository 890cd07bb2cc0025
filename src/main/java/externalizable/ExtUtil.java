package externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Static helpers of the engine's serialization: base types are written with the DataOutputStream
 * primitives, Externalizable objects write themselves, wrappers write what they hold.
 */
public class ExtUtil {
    private static ExternalizationContext defaultContext;

    /** The context used when a reader is given none. */
    public static synchronized ExternalizationContext defaultContext() {
        if (defaultContext == null) {
            defaultContext = new ExternalizationContext();
        }
        return defaultContext;
    }

    /** Writers turn null strings into "": this turns them back. */
    public static String nullIfEmpty(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public static void write(DataOutputStream out, Object data) throws IOException {
        if (data instanceof ExtWrapBase) {
            ((ExtWrapBase) data).write(out);
        } else if (data instanceof Externalizable) {
            ((Externalizable) data).writeExternal(out);
        } else if (data instanceof String) {
            out.writeUTF((String) data);
        } else if (data instanceof Integer) {
            out.writeInt((Integer) data);
        } else if (data instanceof Long) {
            out.writeLong((Long) data);
        } else if (data instanceof Short) {
            out.writeShort((Short) data);
        } else if (data instanceof Byte) {
            out.writeByte((Byte) data);
        } else if (data instanceof Character) {
            out.writeChar((Character) data);
        } else if (data instanceof Double) {
            out.writeDouble((Double) data);
        } else if (data instanceof Float) {
            out.writeFloat((Float) data);
        } else if (data instanceof Boolean) {
            out.writeBoolean((Boolean) data);
        } else if (data instanceof Date) {
            out.writeLong(((Date) data).getTime());
        } else if (data instanceof BigDecimal) {
            out.writeUTF(((BigDecimal) data).toPlainString());
        } else if (data instanceof byte[]) {
            byte[] bytes = (byte[]) data;
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (data == null) {
            throw new NullPointerException("Cannot write null; wrap it in a NullableWrapper");
        } else {
            throw new IllegalArgumentException("Cannot write an object of " + data.getClass().getName());
        }
    }

    public static Object read(DataInputStream in, ExtWrapBase wrapper, ExternalizationContext context) throws IOException, DeserializationFailedException {
        return wrapper.read(in, context == null ? defaultContext() : context);
    }

    public static Object read(DataInputStream in, Class type, ExternalizationContext context) throws IOException, DeserializationFailedException {
        if (type == String.class) {
            return in.readUTF();
        } else if (type == Integer.class) {
            return in.readInt();
        } else if (type == Long.class) {
            return in.readLong();
        } else if (type == Short.class) {
            return in.readShort();
        } else if (type == Byte.class) {
            return in.readByte();
        } else if (type == Character.class) {
            return in.readChar();
        } else if (type == Double.class) {
            return in.readDouble();
        } else if (type == Float.class) {
            return in.readFloat();
        } else if (type == Boolean.class) {
            return in.readBoolean();
        } else if (type == Date.class) {
            return new Date(in.readLong());
        } else if (type == BigDecimal.class) {
            return new BigDecimal(in.readUTF());
        } else if (type == byte[].class) {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return bytes;
        } else if (Externalizable.class.isAssignableFrom(type)) {
            Externalizable e;
            try {
                e = (Externalizable) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new DeserializationFailedException("Cannot create " + type.getName() + ": " + ex);
            }
            try {
                e.readExternal(in, context == null ? defaultContext() : context);
            } catch (DeserializationFailedException ex) {
                throw ex;
            } catch (DeserializationException ex) {
                throw new DeserializationFailedException(ex.getMessage());
            }
            return e;
        }
        throw new DeserializationFailedException("Cannot read an object of " + type.getName());
    }

    /** Reads what writeNumeric wrote, as an int. */
    public static int readInt(DataInputStream in) throws IOException {
        long l = readNumeric(in);
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IOException("Value out of int range: " + l);
        }
        return (int) l;
    }

    public static long readNumeric(DataInputStream in) throws IOException {
        return in.readLong();
    }

    public static void writeNumeric(DataOutputStream out, long val) throws IOException {
        out.writeLong(val);
    }
}
