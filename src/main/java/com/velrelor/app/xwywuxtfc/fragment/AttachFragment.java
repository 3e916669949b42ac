package com.velrelor.app.xwywuxtfc.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Fragment that keeps its hosting activity in mContext from onAttach on. mContext is not cleared
 * on detach, so work finishing after the fragment has gone still has a context.
 */
public class AttachFragment extends Fragment {

    public Activity mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
    }

    /**
     * A fragment that builds its content view once keeps it across new views: this moves that
     * content, if it stands in an earlier frame, into the new frame in place of what it shows.
     */
    protected static void moveContentInto(FrameLayout frame, View content) {
        if (content != null && content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
            frame.removeAllViews();
            frame.addView(content);
        }
    }
}
