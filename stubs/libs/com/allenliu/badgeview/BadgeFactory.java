/*
 * Stand-in for com.allenliu.badgeview.BadgeFactory (the "BadgeView" library, served by no
 * registry reachable here): create(Context) returns a new BadgeView to configure and bind.
 */
package com.allenliu.badgeview;

import android.content.Context;

public class BadgeFactory {

    public static BadgeView create(Context context) {
        return new BadgeView(context);
    }
}
