/*
 * Answers device questions from a reader type code and from system settings. The reader-type
 * methods are plain lookups on fixed code sets. isPDASystemEN reads two setting properties once
 * and caches the answer in systemVersion for later calls, while isPhoneSystemEN checks the current
 * locale on each call.
 */
package com.obrovik.usdk.util;

import android.content.Context;
import android.util.Log;

/**
 * Return device type
 */
public class DevType {

    private static final String UROVO_PWV_CUSTOM_ENBUILD = "pwv.custom.enbuild";
    private static final String UROVO_GMS = "persist.sys.urv.gms";
    /**
     * -1 means not yet checked, 0 means not an English build, and 1 means an English build.
     */
    private static int systemVersion = -1;

    /**
     * Codes without their own branch fall back to 30. Every such code except 0x31 and 0x4F is also
     * logged.
     */
    public static int getModuleMaxPower(int readerType) {
        if (readerType == 0x4E) {
            return 28;
        } else if (readerType == 0x50) {
            return 26;
        } else if (readerType == 0x6A) {
            return 30;
        } else if (readerType == 0x28 || readerType == 0x71 || readerType == 0x7D || readerType == 0x70 || readerType == 0x61) {
            return 33;
        } else if (readerType != 0x31 && readerType != 0x4F) {
            Log.e("readType", "[" + readerType + "]");
        }
        return 30;
    }

    public static boolean isExMode(int readerType) {
        return (readerType == 0x4E || readerType == 0x6A || readerType == 0x71 || readerType == 0x7D || readerType == 0x70
                || readerType == 0x31 || readerType == 0x4F);
    }

    public static boolean isPDASystemEN() {
        if (systemVersion == 0)
            return false;
        else if (systemVersion == 1)
            return true;

        boolean isEnVersion = false;
        try {
            // The result is true if either property, read with a "persist-" prefix, equals "true".
            // Any exception leaves the result false, and that false is cached like a real answer.
            isEnVersion = (DeviceManagerCustom.getInstance().getSettingProperty("persist-" + UROVO_PWV_CUSTOM_ENBUILD).equals("true")
                    || DeviceManagerCustom.getInstance().getSettingProperty("persist-" + UROVO_GMS).equals("true")
            );
            Log.v("locale", "isEnVersion   " + isEnVersion);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (isEnVersion)
            systemVersion = 1;
        else
            systemVersion = 0;

        return (systemVersion == 1);
    }

    public static boolean isPhoneSystemEN(Context context) {
        if (context == null) {
            Log.e("locale", "context == null ");
            return true;
        }
        // Only the language "zh" counts as non-English. A null context is treated as English.
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if ("zh".equals(language)) {
            return false;
        }
        return true;

    }

    public static boolean isR2000Mode(int readerType) {
        return readerType == 0x28;
    }

    public static boolean isShortModule(int readerType) {
        return readerType == 0x4E || readerType == 0x6A || readerType == 0x50;
    }
}
