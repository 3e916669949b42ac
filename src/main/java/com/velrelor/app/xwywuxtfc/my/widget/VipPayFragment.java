/*
 * Inflates the fragment_vip layout without attaching it to the container, leaving that to the
 * fragment manager. Its view setup and click handler have empty bodies, and its back handling
 * returns false.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;

public class VipPayFragment extends BackHandledFragment implements View.OnClickListener {
    private static final String TAG = "VipPayFragment";
    private static VipPayFragment instance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_vip, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    private void initView(View view) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected boolean onBackPressed() {
        // Returns false on every call, whatever state the fragment is in.
        return false;
    }
}
