package com.renvorio.doforms.android.utilities;

import org.elrovex.core.model.data.GeoPointData;

public abstract class AppConstants {

	/**
	 * Each sentinel fills all four slots with one negative value, so unset, no-fix and failed
	 * points stay distinct.
	 */
	public static final GeoPointData unsetGeoPoint = new GeoPointData(new double[]{-1, -1, -1, -1});
	public static final GeoPointData noFixGeoPoint = new GeoPointData(new double[]{-2, -2, -2, -2});
	public static final GeoPointData failedGeoPoint = new GeoPointData(new double[]{-3, -3, -3, -3});


	/**
	 * These flags are mutable statics, shared by every user of the class.
	 */
	public static boolean sendUpdates		= true;
	public static boolean logEnabled		= true;
	public static boolean checkEnabled		= true;
	public static boolean showHints		= true;
	public static boolean debugMode		= false;

	public static final boolean isRelease = true;
	public static boolean isOffline = false;
	public static final boolean isSupported = true;

	public static final String prefsName 	= "doformsnes";
	public static boolean isSyncing		= false;
	/** Debug logging and the debug-only settings entries stay off in release builds. */
	public static final boolean DEBUG = false;
	public static boolean enableDebugOptions = false;
	/** Legacy GCM registration (GCMUtils); the app uses Firebase messaging. */
	public static boolean gcmEnabled = false;
	/** Form entry in the tablet screen keeps the paging of FormEntryTabletActivity. */
	public static final boolean IMPROVED_SPEED_MODE_FLAG = false;
	/** The form loader walks the form with the condition-aware index step when set. */
	public static boolean useIncrementCondition = false;
	public static final String INTENT_FORM_ENTRY = "com.renvorio.doforms.android.action.FormEntry";
	public static final String INTENT_FORM_TABLET_ENTRY = "com.renvorio.doforms.android.tablet.action.FormEntry";

	/** Feature flags of the data-center configuration: 0 push messages, 1 dispatch. */
	public static boolean isGCMAvailable() {
		return app.config.DataCenterConfig.activeFlags[0];
	}

	public static boolean isDispatchDataReady() {
		return app.config.DataCenterConfig.activeFlags[1];
	}

}
