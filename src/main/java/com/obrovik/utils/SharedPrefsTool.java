package com.obrovik.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrovik.usdk.util.Applications;

/**
 * Values kept in the preferences file named by the prefix. Without a context the application
 * context is used; with neither, getters give the default and puts give false.
 */
public class SharedPrefsTool {

    private static SharedPreferences prefs(Context context, String name) {
        Context c = context != null ? context : Applications.context();
        return c == null ? null : c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static int getInt(String name, String key, int defValue) {
        return getInt(null, name, key, defValue);
    }

    public static int getInt(Context context, String name, String key, int defValue) {
        SharedPreferences p = prefs(context, name);
        return p == null ? defValue : p.getInt(key, defValue);
    }

    public static long getLong(String name, String key, long defValue) {
        return getLong(null, name, key, defValue);
    }

    public static long getLong(Context context, String name, String key, long defValue) {
        SharedPreferences p = prefs(context, name);
        return p == null ? defValue : p.getLong(key, defValue);
    }

    public static String getString(String name, String key, String defValue) {
        return getString(null, name, key, defValue);
    }

    public static String getString(Context context, String name, String key, String defValue) {
        SharedPreferences p = prefs(context, name);
        return p == null ? defValue : p.getString(key, defValue);
    }

    public static boolean getBoolean(String name, String key, boolean defValue) {
        SharedPreferences p = prefs(null, name);
        return p == null ? defValue : p.getBoolean(key, defValue);
    }

    public static float getFloat(String name, String key, float defValue) {
        SharedPreferences p = prefs(null, name);
        return p == null ? defValue : p.getFloat(key, defValue);
    }

    public static boolean putInt(String name, String key, int value) {
        return putInt(null, name, key, value);
    }

    public static boolean putInt(Context context, String name, String key, int value) {
        SharedPreferences p = prefs(context, name);
        return p != null && p.edit().putInt(key, value).commit();
    }

    public static boolean putLong(String name, String key, long value) {
        return putLong(null, name, key, value);
    }

    public static boolean putLong(Context context, String name, String key, long value) {
        SharedPreferences p = prefs(context, name);
        return p != null && p.edit().putLong(key, value).commit();
    }

    public static boolean putString(String name, String key, String value) {
        return putString(null, name, key, value);
    }

    public static boolean putString(Context context, String name, String key, String value) {
        SharedPreferences p = prefs(context, name);
        return p != null && p.edit().putString(key, value).commit();
    }

    public static boolean putBoolean(String name, String key, boolean value) {
        SharedPreferences p = prefs(null, name);
        return p != null && p.edit().putBoolean(key, value).commit();
    }

    public static boolean putFloat(String name, String key, float value) {
        SharedPreferences p = prefs(null, name);
        return p != null && p.edit().putFloat(key, value).commit();
    }
}
