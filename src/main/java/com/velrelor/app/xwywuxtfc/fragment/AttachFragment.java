package com.velrelor.app.xwywuxtfc.fragment;

import android.app.Activity;
import android.content.Context;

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
}
