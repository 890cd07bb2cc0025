package app.config;

import android.content.Context;
import android.preference.PreferenceManager;

import com.renvorio.doforms.android.utilities.AppConstants;

/**
 * Data center configuration utility.
 * Holds lists of available data centers and feature flags.
 */
public abstract class DataCenterConfig {

    // Server URLs per data center
    public static final String[] SERVER_URLS = {
            "https://beta.dataportal.example",
            "https://beta.ca.dataportal.example",
            "https://beta.eu.dataportal.example",
            "https://beta.au.dataportal.example",
            "https://beta.sa.dataportal.example"
    };

    // Data center display names
    public static final int[] DATA_CENTER_NAMES = {
            com.renvorio.doforms.android.R.string.data_center_usa,
            com.renvorio.doforms.android.R.string.data_center_canada,
            com.renvorio.doforms.android.R.string.data_center_europe,
            com.renvorio.doforms.android.R.string.data_center_australia,
            com.renvorio.doforms.android.R.string.data_center_sa
    };

    // Feature flag sets for various configurations
    public static final boolean[] FLAGS_ONE   = {true, true, false, true};
    /**
     * FLAGS_TWO equals FLAGS_ONE, and FLAGS_THREE differs only at index 1. Index 0 is true in all
     * three.
     */
    public static final boolean[] FLAGS_TWO   = {true, true, false, true};
    public static final boolean[] FLAGS_THREE = {true, false, false, true};

    // Active feature flags
    public static boolean[] activeFlags = FLAGS_ONE;

    /**
     * Returns false when logging is enabled and the "use_gcm" preference is set;
     * otherwise returns the first active flag.
     */
    public static boolean isGcmAllowed(Context context) {
        // Returns false only when logging is enabled, the context is non-null, and "use_gcm" is
        // true or unset. Every other path returns activeFlags[0].
        if (!AppConstants.logEnabled) {
            return activeFlags[0];
        }

        if (context == null) {
            return activeFlags[0];
        }

        // A missing preference defaults to true, which falls through to false.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_gcm", true)) {
            return activeFlags[0];
        }
        return false;
    }
}
