/*
 * Stand-in for com.bilibili.magicasakura.widgets.TintImageView (the MagicaSakura theming
 * library, served by no registry reachable here): an ImageView whose image can be tinted with a
 * colour resource, setImageTintList(colorResId).
 */
package com.bilibili.magicasakura.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bilibili.magicasakura.utils.ThemeUtils;

public class TintImageView extends ImageView {

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageTintList(int colorResId) {
        setImageTintList(ThemeUtils.getThemeColorStateList(getContext(), colorResId));
    }
}
