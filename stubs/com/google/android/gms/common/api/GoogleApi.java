/* Stand-in for Play services' GoogleApi (not served): only its Settings are named by the code. */
package com.google.android.gms.common.api;

public abstract class GoogleApi {
    public static final class Settings {
        public static final Settings DEFAULT_SETTINGS = new Settings();

        private Settings() {
        }
    }
}
