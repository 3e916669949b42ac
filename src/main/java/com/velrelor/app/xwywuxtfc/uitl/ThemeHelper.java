/*
 * Stores one int theme choice in its own preferences file; setTheme writes it and getTheme reads
 * it back.
 */
package com.velrelor.app.xwywuxtfc.uitl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the theme chosen in the theme picker (CardPickerDialog) in SharedPreferences.
 */
public class ThemeHelper {
    private static final String CURRENT_THEME = "theme_current";

    public static final int CARD_SAKURA = 0x1;
    public static final int CARD_HOPE = 0x2;
    public static final int CARD_STORM = 0x3;
    public static final int CARD_WOOD = 0x4;

    private static SharedPreferences getSharePreference(Context context) {
        return context.getSharedPreferences("multiple_theme", Context.MODE_PRIVATE);
    }

    /**
     * apply() writes to disk in the background, but a getTheme call made right after already sees
     * the new value.
     */
    public static void setTheme(Context context, int themeId) {
        getSharePreference(context).edit()
                .putInt(CURRENT_THEME, themeId)
                .apply();
    }

    public static int getTheme(Context context) {
        // Before any choice is saved, this returns CARD_SAKURA.
        return getSharePreference(context).getInt(CURRENT_THEME, CARD_SAKURA);
    }
}
