/* Stand-in for Google Analytics v4 (play-services-analytics, not served): no analytics service here; hits are only logged. */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();
    private boolean dryRun;
    private boolean optOut;
    private int dispatchPeriod;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(this, propertyId);
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    public void setDryRun(boolean value) {
        dryRun = value;
    }

    public void setAppOptOut(boolean value) {
        optOut = value;
    }

    public boolean getAppOptOut() {
        return optOut;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The analytics logger: a level below which nothing is written. */
    public static final class Logger {
        private int level;

        public void setLogLevel(int value) {
            level = value;
        }

        public int getLogLevel() {
            return level;
        }
    }
}
