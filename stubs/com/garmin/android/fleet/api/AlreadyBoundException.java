/* Stand-in for Garmin's Fleet API AlreadyBoundException (vendor, not served). */
package com.garmin.android.fleet.api;

public class AlreadyBoundException extends Exception {
    public AlreadyBoundException(String message) {
        super(message);
    }
}
