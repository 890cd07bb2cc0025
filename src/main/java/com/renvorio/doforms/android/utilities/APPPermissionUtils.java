package com.renvorio.doforms.android.utilities;

/**
 * Request codes of the runtime permissions the widgets ask for.
 */
public final class APPPermissionUtils {
    /** Camera, for scanning a barcode. */
    public static final int REQUEST_CAMERA_PERMISSION = 201;

    private APPPermissionUtils() {
    }
}
