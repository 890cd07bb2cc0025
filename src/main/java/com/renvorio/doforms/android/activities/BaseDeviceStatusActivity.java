package com.renvorio.doforms.android.activities;

import paths.StoragePaths;

public abstract class BaseDeviceStatusActivity extends DoFormsBaseActivity {
    /**
     * Built once, when the class loads, from StoragePaths.appPath and the file name.
     */
    public static final String deviceStatusFilePath = android.device.StringHelpers.appendToString(new StringBuilder(), StoragePaths.appPath, "acmedevicestatus.txt");

    /** The caregiver's name as JSON {firstName,lastName} (AppUtils.createCaregiverFile; doFormsHeader shows it). */
    public static final String caregiverFilePath = android.device.StringHelpers.appendToString(new StringBuilder(), StoragePaths.appPath, "caregiver.txt");
}
