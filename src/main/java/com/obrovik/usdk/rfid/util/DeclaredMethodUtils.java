/*
 * Calls methods of an RfidManager class by reflection. Each method is looked up by name among
 * those declared directly on the manager's runtime class and is made accessible even when private.
 * Every helper builds a fresh instance of that class through its no-argument constructor and
 * invokes the method on it, so the passed manager supplies only its class and its own state is
 * untouched. Any failure in lookup, construction or invocation is logged through LogUtils under
 * the tag "invoke" with the method name and message, then swallowed; the boolean helpers then
 * return false.
 */
package com.obrovik.usdk.rfid.util;

import android.content.Context;
import android.device.StringHelpers;

import com.obrovik.usdk.listener.InitListener;
import com.obrovik.usdk.rfid.RfidManager;
import com.obrovik.usdk.util.LogUtils;

import java.lang.reflect.Method;

public class DeclaredMethodUtils {

    public static boolean declaredMethod(RfidManager manager , String methodName) {
        boolean rlt = false;
        try {
            Class<?> testClazz = manager.getClass();
            Method m = testClazz.getDeclaredMethod(methodName);
            m.setAccessible(true);
            Object obj = testClazz.newInstance();
            // The invoked method must return a Boolean. A void method or one returning another
            // type makes the cast throw, which is caught, so false is returned.
            rlt = (boolean) m.invoke(obj);
        } catch (Exception e) {
            LogUtils.i("invoke", StringHelpers.newBuilder(methodName, "  Ex : ").append(e.getMessage()).toString());
        }
        return rlt;
    }

    public static void declaredMethodBle(RfidManager manager , String methodName,Context context,String address,final InitListener initListener) {
        try {
            Class<?> testClazz = manager.getClass();
            // The parameter types must match exactly (Context, String, InitListener) in that
            // order, or the lookup throws.
            Method m = testClazz.getDeclaredMethod(methodName, Context.class,String.class,InitListener.class);
            m.setAccessible(true);
            Object obj = testClazz.newInstance();
            m.invoke(obj,context,address,initListener);
        } catch (Exception e) {
            LogUtils.i("invoke", StringHelpers.newBuilder(methodName, "  Ex : ").append(e.getMessage()).toString());
        }
    }

    public static boolean declaredMethodInit(RfidManager manager , String methodName,InitListener initListener) {
        boolean rlt = false;
        try {
            Class<?> testClazz = manager.getClass();
            // A null listener selects the no-argument overload, and its boolean result is
            // returned; otherwise the overload taking an InitListener is used.
            if (initListener==null) {
                Method m = testClazz.getDeclaredMethod(methodName);
                m.setAccessible(true);
                Object obj = testClazz.newInstance();
                rlt = (boolean) m.invoke(obj);
            }else{
                Method m = testClazz.getDeclaredMethod(methodName, InitListener.class);
                // Here the invoked method's own return value is ignored. true means only that the
                // lookup succeeded, and the catch block resets it to false if construction or
                // invocation then throws.
                rlt = true;
                m.setAccessible(true);
                Object obj = testClazz.newInstance();
                m.invoke(obj, initListener);
            }
        } catch (Exception e) {
            LogUtils.i("invoke", StringHelpers.newBuilder(methodName, "  Ex : ").append(e.getMessage()).toString());
            rlt = false;
        }
        return rlt;
    }

    public static void declaredMethodString(RfidManager manager , String methodName,String param) {
        try {
            Class<?> testClazz = manager.getClass();
            // Only an overload taking exactly one String parameter is found; its result is
            // discarded.
            Method m = testClazz.getDeclaredMethod(methodName, String.class);
            m.setAccessible(true);
            Object obj = testClazz.newInstance();
            m.invoke(obj,param);
        } catch (Exception e) {
            LogUtils.i("invoke", StringHelpers.newBuilder(methodName, "  Ex : ").append(e.getMessage()).toString());
        }
    }
}
