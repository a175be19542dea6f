/*
 * Static helpers that read and write ints and strings in a single private SharedPreferences file.
 * Screens keep the user, clinic and branch IDs and the badge count in it.
 */
package jp.co.dratenix.r_ac.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリ設定(SharedPreferences)の読み書き
 * 未保存のキーは 0 または "" を返す
 */
public class PreferencesAccess {

	/**
	 * Every helper uses this one file name, so all keys share one namespace.
	 */
	private static final String PREF_NAME = "r_ac";

	private static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static int readInt(Context context, String key) {
		return pref(context).getInt(key, 0);
	}

	public static void writeInt(Context context, String key, int value) {
		// apply() writes to disk in the background, but readInt sees the new value at once.
		pref(context).edit().putInt(key, value).apply();
	}

	public static String readStr(Context context, String key) {
		return pref(context).getString(key, "");
	}

	public static void writeStr(Context context, String key, String value) {
		pref(context).edit().putString(key, value).apply();
	}
}
