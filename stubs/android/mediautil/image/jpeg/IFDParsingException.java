/* Stand-in for the MediaUtil library's IFDParsingException (not on Maven Central). */
package android.mediautil.image.jpeg;

public class IFDParsingException extends Exception {
    public IFDParsingException(String message) {
        super(message);
    }
}
