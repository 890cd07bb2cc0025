package android.device;

/**
 * Stand-in for the device maker's built-in printer service android.device.PrinterManager (device
 * firmware; not available). The status is what the user gives in the system property
 * {@code printer.status}; -1 (no printer) when unset.
 */
public class PrinterManager {

    public PrinterManager() {
    }

    public int getStatus() {
        return Integer.getInteger("printer.status", -1);
    }
}
