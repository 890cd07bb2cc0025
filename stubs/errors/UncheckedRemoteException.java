package errors;

import android.os.RemoteException;

/**
 * Stand-in for the Google Play services (Maps) internal unchecked wrapper of a RemoteException
 * (Play services client internals; not available).
 */
public class UncheckedRemoteException extends RuntimeException {
    public UncheckedRemoteException(RemoteException cause) {
        super(cause);
    }
}
