/* Stand-in for Garmin's Fleet API ServiceNotAvailableException (vendor, not served). */
package com.garmin.android.fleet.api;

public class ServiceNotAvailableException extends Exception {
    public ServiceNotAvailableException(String message) {
        super(message);
    }
}
