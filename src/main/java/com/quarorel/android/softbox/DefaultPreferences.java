/*
 * Static helpers that open the same private preferences file on each call and read or write one
 * int or string key, falling back to the given default when a key is absent.
 */
package com.quarorel.android.softbox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings, kept in the shared preferences named {@link Light#PREFS}.
 */
public class DefaultPreferences {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(Light.PREFS, Context.MODE_PRIVATE);
	}

	public static int get(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static String get(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	/**
	 * commit() writes before returning, so a get right after a put, as the tests do, already sees
	 * the new value.
	 */
	public static void put(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void put(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

}
