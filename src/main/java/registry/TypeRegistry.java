package registry;

import java.util.Hashtable;

/**
 * The engine's registry of classes that may be read back from a type tag (see
 * externalizable.TaggedWrapper); a tag is the class name.
 */
public class TypeRegistry {
    private static final Hashtable<String, Class> types = new Hashtable<>();

    public static void register(Class type) {
        types.put(type.getName(), type);
    }

    public static Class lookup(String name) {
        return types.get(name);
    }
}
