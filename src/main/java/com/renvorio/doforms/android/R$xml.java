/*
 * Holds resource IDs for XML files; callers read these static fields directly, for example to load
 * preferences or printer settings.
 */
package com.renvorio.doforms.android;

public final class R$xml {

    public static int brother_printer_bluetooth_settings = 2131820544;
    public static int brother_printer_net_settings = 2131820545;
    public static int brother_printer_printer_settings = 2131820546;
    public static int brother_printer_settings = 2131820547;
    public static int provider_paths = 2131820548;
    public static int server_preferences = 2131820549;
    public static int server_preferences_large_screen = 2131820550;

    private R$xml() {
    }
}
