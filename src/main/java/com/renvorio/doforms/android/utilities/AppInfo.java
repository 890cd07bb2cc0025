package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.util.Log;

/**
 * The device's record in the partner device management: removed when the caregiver signs out
 * (AppUtils.clearCaregiverPrefs), addressed like the other DeviceManagementApi calls.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** Deletes the device registered under the caregiver's md5 id; true when the server agreed. */
    public static Boolean deleteDevice(String md5Caregiver, Context context) {
        String url = "https://device-api.example/api/DeviceManagementApi/DeviceDelete/"
                + AppUtils.getEncodedAccount(AppUtils.getPhoneNumber(context)) + "/" + md5Caregiver;
        try {
            MultipartRequest request = new MultipartRequest(url, HttpConnUtil.METHOD.GET);
            request.execute();
            Log.i("AppInfo", "deleteDevice Response code:" + request.responseCode);
            return request.responseCode == 200;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
