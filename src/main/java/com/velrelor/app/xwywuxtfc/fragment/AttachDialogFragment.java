package com.velrelor.app.xwywuxtfc.fragment;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * DialogFragment that keeps its hosting activity in mContext from onAttach on. mContext is not
 * cleared on detach, so callbacks that run after dismiss still have a context.
 */
public class AttachDialogFragment extends DialogFragment {

    public Activity mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
    }
}
