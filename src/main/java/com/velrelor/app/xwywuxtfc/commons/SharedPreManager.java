package com.velrelor.app.xwywuxtfc.commons;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, in one private SharedPreferences file. A key never saved reads as 0
 * or false: a missing USER_KEY therefore means logged out, and a missing NET_LIMIT means the
 * mobile data limit is on.
 */
public class SharedPreManager {

	/** The logged-in user's id; 0 or less when logged out. */
	public static final String USER_KEY = "user_id";
	private static final String PREF_NAME = "velrelor_pref";

	private SharedPreferences mPreferences;

	public SharedPreManager(Context context) {
		mPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public int getInt(String key) {
		return mPreferences.getInt(key, 0);
	}

	public void saveInt(String key, int value) {
		mPreferences.edit().putInt(key, value).apply();
	}

	public long getLong(String key) {
		return mPreferences.getLong(key, 0);
	}

	public void saveLong(String key, long value) {
		mPreferences.edit().putLong(key, value).apply();
	}

	public boolean getBoolean(String key) {
		return mPreferences.getBoolean(key, false);
	}

	public void saveBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).apply();
	}
}
