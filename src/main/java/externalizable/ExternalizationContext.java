package externalizable;

import java.util.Hashtable;

import registry.TypeRegistry;

/**
 * Passed to readExternal: resolves the type tags written by TaggedWrapper back to classes, first
 * through the classes registered here, then through TypeRegistry, then by class name.
 */
public class ExternalizationContext {
    private final Hashtable<String, Class> types = new Hashtable<>();

    public void addType(Class type) {
        types.put(type.getName(), type);
    }

    public Class lookup(String tag) throws DeserializationFailedException {
        Class type = types.get(tag);
        if (type == null) {
            type = TypeRegistry.lookup(tag);
        }
        if (type == null) {
            try {
                type = Class.forName(tag);
            } catch (ClassNotFoundException e) {
                throw new DeserializationFailedException("Unknown type tag: " + tag);
            }
        }
        return type;
    }
}
