/*
 * Stand-in for the label printer SDK sample's settings screen (vendor, not served): the printer
 * model, port (NET, FILE), address, label size and copies, kept in the default preferences under
 * the keys BasePrint reads.
 */
package com.obvovan.ptouch.sdk.printdemo;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class Activity_Settings extends PreferenceActivity {
    public static final String KEY_MODEL = "printerModel";
    public static final String KEY_PORT = "port";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_MAC = "macAddress";
    public static final String KEY_WIDTH = "paperWidthMm";
    public static final String KEY_LENGTH = "paperLengthMm";
    public static final String KEY_COPIES = "numberOfCopies";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.addPreference(text(KEY_MODEL, "Printer model", "RJ_2150"));
        ListPreference port = new ListPreference(this);
        port.setKey(KEY_PORT);
        port.setTitle("Port");
        port.setEntries(new CharSequence[] {"Network", "File"});
        port.setEntryValues(new CharSequence[] {"NET", "FILE"});
        port.setDefaultValue("NET");
        screen.addPreference(port);
        screen.addPreference(text(KEY_ADDRESS, "IP address", ""));
        screen.addPreference(text(KEY_MAC, "Output file (port File)", ""));
        screen.addPreference(text(KEY_WIDTH, "Label width (mm)", ""));
        screen.addPreference(text(KEY_LENGTH, "Label length (mm, 0 = roll)", ""));
        screen.addPreference(text(KEY_COPIES, "Copies", "1"));
        setPreferenceScreen(screen);
    }

    private EditTextPreference text(String key, String title, String def) {
        EditTextPreference p = new EditTextPreference(this);
        p.setKey(key);
        p.setTitle(title);
        p.setDefaultValue(def);
        return p;
    }
}
