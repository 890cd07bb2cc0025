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

}
