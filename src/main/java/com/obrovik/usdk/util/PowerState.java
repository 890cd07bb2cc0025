/*
 * Holds a static power-keep flag, defaulting to false. It also keeps a comma-separated list of
 * package names in the system property KEY through DeviceManagerCustom. Each list helper reads the
 * current value, splits it on commas and rebuilds it while skipping empty entries. addStatus then
 * appends the given name, and removeStatus drops every entry equal to it. The result of writing
 * the property back is reported only through LogUtils, so it is silent unless logging is enabled.
 */
package com.obrovik.usdk.util;

import android.text.TextUtils;

public class PowerState {

    private static final String TAG = "PowerState";
    private static final String KEY = "persist-sys.rfid.packagename";
    private static boolean isPowerKeepEnable = false;
    /**
     * No duplicate check is made, so adding "a" to "a,b" gives "a,b,a". Example: "a,,b" splits to
     * [a, "", b], and the empty entry is skipped, so adding "c" gives "a,b,c". Java's split drops
     * trailing empty strings, so "," splits to an empty array, and the result is just the new
     * name.
     */
    private static void addStatus(String packageName) {
        String value = DeviceManagerCustom.getInstance().getSettingProperty(KEY);
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(value)) {
            String[] packageNames = value.split(",");
            if (packageNames != null && packageNames.length > 0) {
                for (int i = 0; i < packageNames.length; i++) {
                    String targetPkg = packageNames[i];
                    if (i == packageNames.length - 1) {
                        // 如果是最后一个元素不需要添加逗号
                        if (!TextUtils.isEmpty(targetPkg)) {
                            stringBuilder.append(packageNames[i]);
                        }
                    } else {
                        if (!TextUtils.isEmpty(targetPkg)) {
                            stringBuilder.append(packageNames[i]);
                            stringBuilder.append(",");
                        }
                    }
                }
                stringBuilder.append("," + packageName);
            } else {
                stringBuilder.append(packageName);
            }
        } else {
            stringBuilder.append(packageName);
        }
        boolean isSet = DeviceManagerCustom.getInstance().setSettingProperty(KEY,stringBuilder.toString());
        LogUtils.i(TAG, "stringBuilder : " + stringBuilder.toString());
        if (!isSet) {
            LogUtils.i(TAG, "set : " + isSet);
        }
    }

    /**
     * Every matching entry is removed, duplicates included. Removing "c" from "a,b,c" builds
     * "a,b," because the skipped last entry leaves the comma after "b"; that trailing comma
     * becomes an empty string that a later split discards. An empty or missing value writes "".
     */
    private static void removeStatus(String packageName) {
        String value = DeviceManagerCustom.getInstance().getSettingProperty(KEY);
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(value)) {
            String[] packageNames = value.split(",");
            if (packageNames != null && packageNames.length > 0) {
                for (int i = 0; i < packageNames.length; i++) {
                    String targetPkg = packageNames[i];
                    if (i == packageNames.length - 1) {
                        // 如果是最后一个元素不需要添加逗号
                        if (!TextUtils.isEmpty(targetPkg) && !packageName.equals(targetPkg)) {
                            stringBuilder.append(packageNames[i]);
                        }
                    } else {
                        if (!TextUtils.isEmpty(targetPkg) && !packageName.equals(targetPkg)) {
                            stringBuilder.append(packageNames[i]);
                            stringBuilder.append(",");
                        }
                    }
                }
            }
        }
        // The property is written back even when no entry matched.
        boolean isSet = DeviceManagerCustom.getInstance().setSettingProperty(KEY,stringBuilder.toString());
        LogUtils.i(TAG, "stringBuilder : " + stringBuilder.toString());
        if (!isSet) {
            LogUtils.i(TAG, "set : " + isSet);
        }
    }

    public static boolean isPowerKeepEnable() {
        return isPowerKeepEnable;
    }

    public static void setPowerKeepEnable(boolean isEnableKeep){
        isPowerKeepEnable = isEnableKeep;
    }
}
