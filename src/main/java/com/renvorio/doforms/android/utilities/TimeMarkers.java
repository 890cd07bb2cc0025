package com.renvorio.doforms.android.utilities;

/** Markers in the record-name options of AppUtils.getNewFormName. */
public final class TimeMarkers {
    private TimeMarkers() {
    }

    public static final class Keys {
        /** Shift the creation date to the device's local time. */
        public static final String LOCAL_TIME = "LOCAL_TIME";

        private Keys() {
        }
    }
}
