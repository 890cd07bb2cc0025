package gms;

/**
 * Stand-in for Google Play services' "services not available" exception (Play services client
 * internals; not available).
 */
public class ServicesNotAvailableException extends Exception {
    public ServicesNotAvailableException() {
        super("Google Play services is not available");
    }
}
