/* Stand-in for Honeywell's AIDC SDK ScannerUnavailableException (vendor, not served). */
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
    public ScannerUnavailableException() {
        super("ScannerUnavailableException");
    }
}
