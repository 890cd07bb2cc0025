package externalizable;

/**
 * Thrown when a stored object was written by another, incompatible version.
 */
public class DeserializationFailedException extends DeserializationException {
    public DeserializationFailedException(String message) {
        super(message);
    }
}
