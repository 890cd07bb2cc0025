package org.raltalor.collect.android.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream that resolves only the classes the app stores with ObjectOutputStream: the
 * JDK's value and collection types, arrays of them, and the app's own classes. Any other class in
 * the stream is refused before it is loaded.
 */
public class SafeObjectInputStream extends ObjectInputStream {
    private static final String[] ALLOWED_PREFIXES = {
        "java.lang.", "java.util.", "java.math.", "com.renvorio.", "org.raltalor.", "org.elrovex."
    };

    public SafeObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        // "[Ljava.lang.String;" -> "java.lang.String"; primitive arrays such as "[B" have no prefix
        String element = name.replaceFirst("^\\[+L?", "").replace(";", "");
        if (element.length() > 1 && !isAllowed(element)) {
            throw new InvalidClassException(name, "class not allowed in stored data");
        }
        return super.resolveClass(desc);
    }

    private static boolean isAllowed(String className) {
        for (String prefix : ALLOWED_PREFIXES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
