package com.velrelor.app.xwywuxtfc.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Full-screen splash image laid over the activity's window (added to its decor view). It removes
 * itself after SHOW_TIME ms unless removeSplashScreen() is called first.
 */
public class SplashScreen {
    /** show() type: the image fades out when removed; any other type removes it at once. */
    private static final int FADE_OUT = 1;
    private static final int SHOW_TIME = 3000;
    private static final int FADE_TIME = 300;

    private final Activity mActivity;
    private ImageView mSplashView;
    private int mType;

    public SplashScreen(Activity activity) {
        mActivity = activity;
    }

    public void show(int drawableRes, int type) {
        mType = type;
        mSplashView = new ImageView(mActivity);
        mSplashView.setImageResource(drawableRes);
        mSplashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // keeps touches from reaching the views under the splash
        mSplashView.setClickable(true);
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(mSplashView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        mSplashView.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeSplashScreen();
            }
        }, SHOW_TIME);
    }

    public void removeSplashScreen() {
        final ImageView view = mSplashView;
        if (view == null) {
            return;
        }
        mSplashView = null;
        if (mType == FADE_OUT) {
            view.animate().alpha(0f).setDuration(FADE_TIME).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            });
        } else {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
