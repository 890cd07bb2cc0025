package xpath;

/**
 * Thrown when an XPath value cannot be converted to the type an operation needs (for example a
 * node-set or a table of answers where a string is expected).
 */
public class TypeMismatchException extends RuntimeException {
	public TypeMismatchException() {
		super();
	}

	public TypeMismatchException(String message) {
		super(message);
	}
}
