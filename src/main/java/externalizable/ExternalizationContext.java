package externalizable;

import registry.TypeRegistry;

/**
 * Passed to readExternal: resolves the type tags written by TaggedWrapper back to classes, first
 * through TypeRegistry, then by class name.
 */
public class ExternalizationContext {
    public Class lookup(String tag) throws DeserializationFailedException {
        Class type = TypeRegistry.lookup(tag);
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
