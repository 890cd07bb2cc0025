package printing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How the Zebra printer is reached, as set on the Zebra connectivity screen: over Bluetooth (by
 * its MAC address) or over the network (by host and port).
 */
public final class PrinterPreferences {
    public static final String PREFS = "zebra_printer_settings";
    public static final String KEY_BLUETOOTH = "bluetooth";
    public static final String KEY_BLUETOOTH_ADDRESS = "bluetooth_address";
    public static final String KEY_IP_ADDRESS = "ip_address";
    public static final String KEY_PORT = "port";
    /** The raw port Zebra printers listen on. */
    public static final String DEFAULT_PORT = "9100";

    private PrinterPreferences() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True when the printer is reached over Bluetooth (the default), false for the network. */
    public static boolean isBluetooth(Context context) {
        return prefs(context).getBoolean(KEY_BLUETOOTH, true);
    }

    public static String getBluetoothAddress(Context context) {
        return prefs(context).getString(KEY_BLUETOOTH_ADDRESS, "");
    }

    public static String getIpAddress(Context context) {
        return prefs(context).getString(KEY_IP_ADDRESS, "");
    }

    public static String getPort(Context context) {
        return prefs(context).getString(KEY_PORT, DEFAULT_PORT);
    }

    /** Stores the connection chosen on the settings screen. */
    public static void save(Context context, boolean bluetooth, String bluetoothAddress, String ipAddress, String port) {
        prefs(context).edit()
                .putBoolean(KEY_BLUETOOTH, bluetooth)
                .putString(KEY_BLUETOOTH_ADDRESS, bluetoothAddress.trim())
                .putString(KEY_IP_ADDRESS, ipAddress.trim())
                .putString(KEY_PORT, port.trim().isEmpty() ? DEFAULT_PORT : port.trim())
                .apply();
    }
}
