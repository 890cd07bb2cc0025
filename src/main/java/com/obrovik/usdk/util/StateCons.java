/*
 * Holds three mutable static flags shared across the package; URssiUtils reads isdBm.
 */
package com.obrovik.usdk.util;

public class StateCons {

    public static boolean mInitSuccessOnceRay = true;

    public static boolean isdBm = false;

    public static boolean shortDeviceSetFastModeSceneSuccess = false;

}
