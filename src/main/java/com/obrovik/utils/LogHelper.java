/*
 * Acts as a gate in front of android.util.Log. Each logging method returns at once when the
 * process-wide DEBUG switch is off or the message is null or empty. Otherwise it logs under the
 * fixed tag "posLog" or under a tag the caller supplies. print picks the level from one of the
 * Level_ constants.
 */
package com.obrovik.utils;

import android.text.TextUtils;
import android.util.Log;

/** 日志辅助工具 . */
public class LogHelper {

    /**
     * These values are keys for print's switch only; any other int falls to the default branch and
     * is logged at verbose level.
     */
    public static final int Level_V = 0x5;
    public static final int Level_D = 0x3;
    public static final int Level_I = 0x1;
    public static final int Level_W = 0x6;
    public static final int Level_E = 0x4;
    /** 默认日志开关。 */
    public static boolean DEBUG = true;
 
    /**
     * Used by the (msg) and (msg, Throwable) overloads. A call with two strings resolves to the
     * (logTag, msg) overload, so e(tag, text) and e(text, throwable) end up under different tags.
     */
    private static final String TAG = "posLog";

    private LogHelper() {
    }

    /** 输出错误日志，日志级别：E。 */
    public static void e(String msg) {
        if (!DEBUG || TextUtils.isEmpty(msg)){ 
            return;
        }
        Log.e(TAG, msg);
    }

    /** 输出信息日志，日志级别：I。 */
    public static void i(String msg) {
        if (!DEBUG || TextUtils.isEmpty(msg)){ 
            return;
        }
        Log.i(TAG, msg);
    }

    /** 输出警告日志，日志级别：W。 */
    public static void w(String msg) {
        if (!DEBUG || TextUtils.isEmpty(msg)){
            return;
        }
        Log.w(TAG, msg);
    }

    /** 输出错误日志，日志级别：E。 */
    public static void e(String msg, Throwable tr) {
        if (!DEBUG || TextUtils.isEmpty(msg)){
            return;
        }
        // The throwable is logged only alongside a non-empty msg; an empty message with an
        // exception prints nothing.
        Log.e(TAG, msg, tr);

    }

    /** 输出信息日志，日志级别：I。 */
    public static void i(String msg, Throwable tr) {
        if (!DEBUG || TextUtils.isEmpty(msg)){
            return;
        }
        Log.i(TAG, msg, tr);

    }

    /** 输出警告日志，日志级别：W。 */
    public static void w(String msg, Throwable tr) {
        if (!DEBUG || TextUtils.isEmpty(msg)){
            return;
        }
        Log.w(TAG, msg, tr);

    }

    /**
     * 输出错误日志，日志级别：E。
     * 
     * @param logTag 用于标记是哪个子系统或关联组件
     */
    public static void e(String logTag, String msg) {
        if (!DEBUG || TextUtils.isEmpty(msg)){
            return;
        }
        Log.e(logTag, msg);
    }

    /**
     * 输出信息日志，日志级别：I。
     * 
     * @param logTag 用于标记是哪个子系统或关联组件
     */
    public static void i(String logTag, String msg) {
        if (!DEBUG || TextUtils.isEmpty(msg)){
            return;
        }
        Log.i(logTag, msg);
    }

    /**
     * 输出警告日志，日志级别：W。
     * 
     * @param logTag 用于标记是哪个子系统或关联组件
     */
    public static void w(String logTag, String msg) {
        if (!DEBUG || TextUtils.isEmpty(msg)){
            return;
        }
        Log.w(logTag, msg);
    }

    /**
     * 设置日志开关是否打开；输出日志前会检查这个开关是否被关闭，注意此开关是局部于当前进程的。
     */
    public static void enableLog(boolean enabled) {
         DEBUG = enabled;
    }
    
    public static void print(int type,String logTag, String msg){
        // Example: print(Level_E, "Scan", "x") goes to Log.e, while print(2, "Scan", "x") matches
        // no case and goes to Log.v.
        if (!DEBUG || TextUtils.isEmpty(msg))
            return;
        switch (type) {
        case Level_I:
            Log.i(logTag, msg);
            break; 
        case Level_E: 
            Log.e(logTag, msg);
            break;
        case Level_W:
            Log.w(logTag, msg);
            break;
        case Level_D:
            Log.d(logTag, msg);
            break;
   
        case Level_V:
            Log.v(logTag, msg);
            break;
        default:
            Log.v(logTag, msg);
        break;
        }
    }
    
    
    public static void v(String logTag, String msg) {
        if (!DEBUG || TextUtils.isEmpty(msg)){
            return;
        }
        Log.v(logTag, msg);
    }
}
