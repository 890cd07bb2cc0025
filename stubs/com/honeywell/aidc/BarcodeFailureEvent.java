/* Stand-in for Honeywell's AIDC SDK BarcodeFailureEvent (vendor, not served): a trigger with no read. */
package com.honeywell.aidc;

import java.util.EventObject;

public class BarcodeFailureEvent extends EventObject {
    BarcodeFailureEvent(Object source) {
        super(source);
    }
}
