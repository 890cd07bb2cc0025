/* Stand-in for Google Analytics v4's Tracker (not served): hits go to the log, none leave the device. */
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String propertyId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String propertyId) {
        this.analytics = analytics;
        this.propertyId = propertyId;
    }

    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> hit) {
        if (!analytics.getAppOptOut() && analytics.getLogger().getLogLevel() <= Log.INFO) {
            Log.i("GAv4", propertyId + " screen=" + screenName + " hit=" + hit);
        }
    }
}
