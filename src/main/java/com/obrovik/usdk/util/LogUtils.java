/*
 * Gates android.util.Log calls behind one static switch. Each wrapper logs only while isLog is
 * true; it starts false and changes through enableLog or a direct write to the public field.
 */
package com.obrovik.usdk.util;

import android.util.Log;

public class LogUtils {
    public static boolean isLog;


    /**
     * Concatenating "" turns a null tag into the string "null" before it reaches Log.
     */
    public static void v(String TAG,String msg) {
        if (isLog) {
            Log.v(TAG + "", msg);
        }
    }
    public static void d(String TAG,String msg) {
        if (isLog) {
            Log.d(TAG + "", msg);
        }
    }
    public static void i(String TAG,String msg) {
        if (isLog) {
            Log.i(TAG + "", msg);
        }
    }
    public static void e(String TAG,String msg) {
        if (isLog) {
            Log.e(TAG + "", msg);
        }
    }


    public static void enableLog(boolean isenable){
        isLog = isenable;
    }
}
