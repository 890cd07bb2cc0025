/*
 * Stores and reads typed values in one private SharedPreferences file named by the static field,
 * so all methods share one store. Each put method opens an editor, writes one key and commits
 * synchronously. It returns commit's result, or false if anything throws. Each get method returns
 * the stored value, or the caller's default when the key is missing or an exception is caught.
 * clearAll removes every key but applies asynchronously and reports nothing.
 */
package com.obrovik.usdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    /**
     * Every method opens this file name, so changing it leaves earlier saved values unreachable.
     */
    private static String name = "ce_sp";

    public static boolean putString(Context context, String key, String value) {
        boolean result = false;
        try {
            SharedPreferences sharedPreference = getSharedPreference(context);
            SharedPreferences.Editor editor = sharedPreference.edit();
            editor.putString(key, value);
            // commit writes on the calling thread and returns whether the write reached storage;
            // if an earlier step throws, result stays false.
            result = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getString(Context context, String key, String default_value) {
        String value = default_value;
        try {
            SharedPreferences sharedPreference = getSharedPreference(context);
            // If the key holds a value of another type, SharedPreferences throws
            // ClassCastException, which is caught here, so the default is returned.
            value = sharedPreference.getString(key, default_value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean putInt(Context context, String key, int value) {
        boolean result = false;
        try {
            SharedPreferences sharedPreference = getSharedPreference(context);
            SharedPreferences.Editor editor = sharedPreference.edit();

            editor.putInt(key, value);
            result = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getInt(Context context, String key, int default_value) {
        int value = default_value;
        try {
            SharedPreferences sharedPreference = getSharedPreference(context);
            value = sharedPreference.getInt(key, default_value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean putLong(Context context, String key, long value) {
        boolean result = false;
        try {
            SharedPreferences sharedPreference = getSharedPreference(context);
            SharedPreferences.Editor editor = sharedPreference.edit();

            editor.putLong(key, value);
            result = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static long getLong(Context context, String key, long default_value) {
        long value = default_value;
        try {
            SharedPreferences sharedPreference = getSharedPreference(context);
            value = sharedPreference.getLong(key, default_value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean putFloat(Context context, String key, float value) {
        boolean result = false;
        try {
            SharedPreferences sharedPreference = getSharedPreference(context);
            SharedPreferences.Editor editor = sharedPreference.edit();

            editor.putFloat(key, value);
            result = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * The default is a boxed Float that is unboxed on the next line, outside the try, so a null
     * default throws NullPointerException to the caller.
     */
    public static float getFloat(Context context, String key, Float default_value) {
        float value = default_value;
        try {
            SharedPreferences sharedPreference = getSharedPreference(context);
            value = sharedPreference.getFloat(key, default_value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean putBoolean(Context context, String key, Boolean value) {
        boolean result = false;
        try {
            SharedPreferences sharedPreference = getSharedPreference(context);
            SharedPreferences.Editor editor = sharedPreference.edit();

            // A null Boolean fails when unboxed here, inside the try, so the method returns false
            // instead of throwing.
            editor.putBoolean(key, value);
            result = editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean getBoolean(Context context, String key, Boolean default_value) {
        // Unboxing happens before the try, so a null default throws NullPointerException instead
        // of being caught.
        boolean value = default_value;
        try {
            SharedPreferences sharedPreference = getSharedPreference(context);
            value = sharedPreference.getBoolean(key, default_value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void clearAll(Context context) {
        try {
            SharedPreferences sharedPreference = getSharedPreference(context);
            SharedPreferences.Editor editor = sharedPreference.edit();
            editor.clear();
            // apply queues the clear and writes it in the background, so the caller gets no
            // success result, unlike the put methods that commit.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static SharedPreferences getSharedPreference(Context context) {
        // MODE_PRIVATE limits the file to this app's user id.
        SharedPreferences sharedPreference = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sharedPreference;
    }
}
