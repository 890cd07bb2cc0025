package registry;

/**
 * Thrown when a class cannot be registered with TypeRegistry.
 */
public class RegistryException extends RuntimeException {
    public RegistryException(String message) {
        super(message);
    }
}
