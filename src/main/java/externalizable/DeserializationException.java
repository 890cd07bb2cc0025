package externalizable;

/**
 * Thrown when a stream cannot be read back into an engine object.
 */
public class DeserializationException extends Exception {
    public DeserializationException(String message) {
        super(message);
    }
}
