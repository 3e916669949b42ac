package com.velrelor.app.xwywuxtfc.uitl;

import android.content.Context;
import android.util.TypedValue;

/**
 * Sizes of the system bars, in pixels.
 */
public class CommonUtils {

    /** The status bar height from the system dimension status_bar_height, or 0 if absent. */
    public static int getStatusHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The theme's actionBarSize, or 0 if the theme does not define it. */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
