package com.velrelor.app.xwywuxtfc.uitl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App preferences read by the home page: the day of the last launch and the stored list position.
 */
public final class PreferencesUtility {
    private static final String CURRENT_DATE = "currentdate";
    private static final String ITEM_POSITION = "item_position";

    private static PreferencesUtility sInstance;
    private final SharedPreferences mPreferences;

    private PreferencesUtility(Context context) {
        mPreferences = context.getSharedPreferences("preferences_utility", Context.MODE_PRIVATE);
    }

    public static PreferencesUtility getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PreferencesUtility(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * True when the stored date equals the given one, i.e. the app has already been opened today.
     */
    public boolean isCurrentDayFirst(String date) {
        return mPreferences.getString(CURRENT_DATE, "").equals(date);
    }

    public void setCurrentDate(String date) {
        mPreferences.edit().putString(CURRENT_DATE, date).apply();
    }

    public String getItemPosition() {
        return mPreferences.getString(ITEM_POSITION, "");
    }
}
