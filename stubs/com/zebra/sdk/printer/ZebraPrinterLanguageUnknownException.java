/* Stand-in for the Zebra Link-OS SDK's ZebraPrinterLanguageUnknownException (not served). */
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
    public ZebraPrinterLanguageUnknownException() {
        super("Unknown printer language");
    }
}
