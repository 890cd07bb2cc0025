/* Stand-in for the Shippo Java client's ShippoException (see com.shippo.Shippo for why). */
package com.shippo.exception;

public class ShippoException extends Exception {
    public ShippoException(String message) {
        super(message);
    }

    public ShippoException(String message, Throwable cause) {
        super(message, cause);
    }
}
