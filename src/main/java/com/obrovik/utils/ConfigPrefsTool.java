/*
 * Reads and writes configuration values by forwarding each typed get and put to SharedPrefsTool
 * with the fixed first argument "Config_", so callers never pass that group name themselves.
 * Overloads that take a Context hand it on unchanged. isFunctionOpen builds a feature-switch check
 * on top of the string getter.
 */
package com.obrovik.utils;

import android.content.Context;

/**
 * 配置参数的存取工具类。
 */
public class ConfigPrefsTool {

	public static int getInt(String key, int defValue) {
		return SharedPrefsTool.getInt("Config_", key, defValue);
	}

	/**
	 * Context overloads exist only for the int, long and String getters and putters; getBoolean,
	 * getFloat, putBoolean and putFloat have context-free forms alone.
	 */
	public static long getLong(Context context, String key, long defValue) {
		return SharedPrefsTool.getLong(context, "Config_", key, defValue);
	}

	public static String getString(String key, String defValue) {
		return SharedPrefsTool.getString("Config_", key, defValue);
	}
	
	public static boolean putInt(String key, int value) {
		return SharedPrefsTool.putInt("Config_", key, value);
	}

	public static boolean putLong(Context context, String key, long value) {
		return SharedPrefsTool.putLong(context, "Config_", key, value);
	}

	public static boolean putString(String key, String value) {
		return SharedPrefsTool.putString("Config_", key, value);
	}

	public static int getInt(Context context, String key, int defValue) {
		return SharedPrefsTool.getInt(context, "Config_", key, defValue);
	}

	public static long getLong(String key, long defValue) {
		return SharedPrefsTool.getLong("Config_", key, defValue);
	}

	public static String getString(Context context, String key, String defValue) {
		return SharedPrefsTool.getString(context, "Config_", key, defValue);
	}

	public static boolean putInt(Context context, String key, int value) {
		return SharedPrefsTool.putInt(context, "Config_", key, value);
	}

	public static boolean putLong(String key, long value) {
		return SharedPrefsTool.putLong("Config_", key, value);
	}

	public static boolean putString(Context context, String key, String value) {
		return SharedPrefsTool.putString(context, "Config_", key, value);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return SharedPrefsTool.getBoolean("Config_", key, defValue);
	}

	public static float getFloat(String key, float defValue) {
		return SharedPrefsTool.getFloat("Config_", key, defValue);
	}

	public static boolean isFunctionOpen(String key) {
		// The fallback handed to getString is "1", so a switch with no stored value counts as
		// open. Only the exact string "1" counts as open; any other stored text, such as "0",
		// "true" or " 1", reads as closed.
		String strTemp="1";
		strTemp = getString(key, strTemp);
		if(strTemp.equals("1")) {
			return true;
		}
		return false;
	}

	public static boolean putBoolean(String key, boolean value) {
		return SharedPrefsTool.putBoolean("Config_", key, value);
	}

	public static boolean putFloat(String key, float value) {
		return SharedPrefsTool.putFloat("Config_", key, value);
	}

}
