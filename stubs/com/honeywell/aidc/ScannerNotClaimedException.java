/* Stand-in for Honeywell's AIDC SDK ScannerNotClaimedException (vendor, not served). */
package com.honeywell.aidc;

public class ScannerNotClaimedException extends Exception {
    public ScannerNotClaimedException() {
        super("ScannerNotClaimedException");
    }
}
