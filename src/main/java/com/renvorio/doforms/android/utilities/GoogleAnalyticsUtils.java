/*
 * Holds one shared analytics Tracker and sends screen-view hits through it. initialize must run
 * first. It builds the tracker from the public static settings, which are read only at that
 * moment. It also ties app opt-out to the "trackingPref" preference, both for the value already
 * stored and for later changes. The send methods are synchronized and check for the tracker first.
 * Before initialize they log an error and send nothing. startScreenView is startCampaignData with
 * no campaign data.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsUtils {
    public static int GA_DISPATCH_PERIOD = 30;
    public static boolean GA_DRY_RUN_ENABLED = false;
    public static String GA_PROPERTY_ID = "UA-XXXXXXXX-X";
    public static int GA_LOG_LEVEL = 1;

    /**
     * The identifier for the property's tracking preference. When this
     * preference is true, opt-out should be enabled.
     */
    public static final String GA_TRACKING_PREF_KEY = "trackingPref";
    private static Tracker tracker;

    /**
     * SharedPreferences keeps only weak references to its listeners, so this field keeps the
     * opt-out listener from being garbage-collected.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener trackingPrefListener;

    private static final String TAG = GoogleAnalyticsUtils.class.getSimpleName();

    public static void initialize(Context context) {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
        tracker = ga.newTracker(GA_PROPERTY_ID);
        ga.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
        ga.setDryRun(GA_DRY_RUN_ENABLED);
        ga.getLogger().setLogLevel(GA_LOG_LEVEL);


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Opt-out follows later changes to "trackingPref". The value already stored is applied
        // here. A removed value means opt-out is off.
        ga.setAppOptOut(sp.getBoolean(GA_TRACKING_PREF_KEY, false));
        // Each call to initialize registers a fresh listener and overwrites this field with it.
        sp.registerOnSharedPreferenceChangeListener(trackingPrefListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                        if (key.equals(GA_TRACKING_PREF_KEY))
                            ga.setAppOptOut(sp.getBoolean(key, false));
                    }
                });
    }

    public static synchronized void startScreenView(String viewname) {
        startCampaignData(viewname, null);
    }

    public static synchronized void startCampaignData(String viewname, String campaignData) {
        if(!checkInitialize()){
            return;
        }
        // The screen name is set on the tracker itself, so it also applies to later hits sent
        // through the same tracker.
        tracker.setScreenName(viewname);
        HitBuilders.AppViewBuilder hitBuilder = new HitBuilders.AppViewBuilder();
        // Campaign parameters are parsed from the URL string only when it is non-empty. With null
        // or "", a plain app-view hit is sent.
        if(!StringUtils.isNullOrEmpty(campaignData)){
            hitBuilder.setCampaignParamsFromUrl(campaignData);
        }
        tracker.send(hitBuilder.build());
    }

    public static synchronized void sendNullData() {
        if(!checkInitialize()){
            return;
        }
        tracker.send(null);
    }

    /**
     * False only while tracker is null, which means initialize has not run yet.
     */
    private static boolean checkInitialize(){
        if (tracker == null) {
            Log.e(TAG, "Please initialize google analytics before using it!");
            return false;
        }
        return true;
    }
}
