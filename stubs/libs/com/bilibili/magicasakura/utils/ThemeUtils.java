/*
 * Stand-in for com.bilibili.magicasakura.utils.ThemeUtils (the MagicaSakura theming library,
 * served by no registry reachable here). Colours come straight from the app's resources and
 * theme; refreshUI() runs the caller's global refresh once for the activity, then offers every
 * view of its content tree to refreshSpecificView() and redraws it.
 */
package com.bilibili.magicasakura.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

public class ThemeUtils {

    public interface ExtraRefreshable {
        void refreshGlobal(Activity activity);

        void refreshSpecificView(View view);
    }

    public static void refreshUI(Context context, ExtraRefreshable extraRefreshable) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            extraRefreshable.refreshGlobal(activity);
            refreshView(activity.findViewById(android.R.id.content), extraRefreshable);
        }
    }

    private static void refreshView(View view, ExtraRefreshable extraRefreshable) {
        extraRefreshable.refreshSpecificView(view);
        view.invalidate();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshView(group.getChildAt(i), extraRefreshable);
            }
        }
    }

    /** The colour of a theme attribute, e.g. android.R.attr.colorPrimary. */
    public static int getThemeAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int getColorById(Context context, int colorId) {
        return context.getResources().getColor(colorId, context.getTheme());
    }

    public static ColorStateList getThemeColorStateList(Context context, int colorId) {
        return context.getResources().getColorStateList(colorId, context.getTheme());
    }
}
