/* Stand-in for Garmin's Fleet API APICallException (vendor, not served). */
package com.garmin.android.fleet.api;

public class APICallException extends Exception {
    public APICallException(String message) {
        super(message);
    }
}
