/* Stand-in for Honeywell's AIDC SDK UnsupportedPropertyException (vendor, not served). */
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception {
    public UnsupportedPropertyException(String property) {
        super("Unsupported property: " + property);
    }
}
