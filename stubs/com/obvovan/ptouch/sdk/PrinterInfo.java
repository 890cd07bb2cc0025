/* Stand-in for the label printer SDK's PrinterInfo (vendor SDK, not served): the printer settings and the error codes. */
package com.obvovan.ptouch.sdk;

public class PrinterInfo {
    public enum ErrorCode {
        ERROR_NONE, ERROR_NOT_SAME_MODEL, ERROR_BROTHER_PRINTER_NOT_FOUND, ERROR_PAPER_EMPTY, ERROR_COMMUNICATION_ERROR,
        ERROR_FILE_NOT_FOUND, ERROR_FILE_NOT_SUPPORTED, ERROR_TEMPLATE_NOT_EXIST, ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL,
        ERROR_WRONG_LABEL, ERROR_CANCEL
    }

    public enum Port { NET, BLUETOOTH, FILE }

    /** Printer model, e.g. "RJ_2150" or "QL_820NWB". */
    public String printerModel = "";
    public Port port = Port.NET;
    public String ipAddress = "";
    public String macAddress = "";
    public int numberOfCopies = 1;
    /** Label width and length in millimetres (0 = unknown), dots per inch of the model. */
    public float paperWidthMm;
    public float paperLengthMm;
    public int dpi = 203;
    public String customPaper = "";

    @Override
    public String toString() {
        return printerModel + " " + port + " " + (port == Port.NET ? ipAddress : macAddress);
    }
}
