package com.velrelor.app.xwywuxtfc.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Fragment whose host activity implements BackHandledInterface. On start it registers itself with
 * the host as the selected fragment.
 */
public abstract class BackHandledFragment extends Fragment {

    private BackHandledInterface mBackHandledInterface;

    /**
     * @return true if the fragment handled the back press itself
     */
    protected abstract boolean onBackPressed();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBackHandledInterface = (BackHandledInterface) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        mBackHandledInterface.setSelectedFragment(this);
    }
}
