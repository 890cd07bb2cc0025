/*
 * Keeps a static flag for 53R support, set through isSupport53R; the connect, disconnect and OTG
 * hooks have empty bodies, and HandleEnableOtg returns 0.
 */
package com.obrovik.usdk.util;

/**
 * 处理53R 相关逻辑
 */
public class Handle53R {

    private static int initSleepMS = 1500;
    private static String  TAG = "Handle53R" ;

    /**
     * 记录是否支持 53R
     */
    public static void isSupport53R(boolean b) {
        mIsSupport53R = b;
    }

    private static boolean mIsSupport53R;

    public static void connect53RHandle() {
    }

    public static void disConnect53RHandle() {

    }

    public static int HandleEnableOtg(boolean b) {
        return 0;
    }
}
