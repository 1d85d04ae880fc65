/*
 * Static helpers read and write single values in one private preference file, pikachu_preference,
 * which holds the saved game and the game volume. Each call fetches the preferences again from the
 * given context. Every put opens its own editor and commits synchronously, so each value is stored
 * before the call returns. A series of puts is therefore stored one value at a time, not as one
 * unit.
 */
package com.talrera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Abstract, with only static members, so it is never instantiated.
 */
public abstract class PreferenceHelper {
	public static String getString(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				"pikachu_preference", Context.MODE_PRIVATE);
		// A missing key reads as an empty string here, 0 in getInt and false in getBoolean.
		return preferences.getString(key, "");
	}

	public static void putInt(Context context, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("pikachu_preference",
				Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("pikachu_preference",
				Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("pikachu_preference",
				Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Unlike getInt, the caller chooses the value for a missing key; MainActivity passes half the
	 * maximum volume.
	 */
	public static int getIntWithDefault(Context context, String key,
			int defaultValue) {
		SharedPreferences preferences = context.getSharedPreferences(
				"pikachu_preference", Context.MODE_PRIVATE);
		return preferences.getInt(key, defaultValue);
	}

	public static boolean getBoolean(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				"pikachu_preference", Context.MODE_PRIVATE);
		return preferences.getBoolean(key, false);
	}

	public static int getInt(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				"pikachu_preference", Context.MODE_PRIVATE);
		return preferences.getInt(key, 0);
	}
}
