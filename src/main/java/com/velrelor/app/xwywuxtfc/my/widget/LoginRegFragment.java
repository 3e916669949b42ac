/*
 * Entry screen of the login and registration flow, offering phone, email and find-password links.
 * Each click replaces frame_mine with the chosen fragment and pushes this screen onto the back
 * stack, so back returns here. The toolbar's navigation finishes the whole host activity instead
 * of popping, since this screen is the flow's starting point.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;

public class LoginRegFragment extends BackHandledFragment implements View.OnClickListener {

    private static final String TAG = "LoginRegFragment";
    private Button mBtnLoginRegPhone, mBtnLoginRegEmail;
    private FragmentManager fm;
    private FragmentTransaction ft;
    private TextView mTxtFindPsw;
    /**
     * Shared by every newInstance call; the click handlers below create new fragments directly
     * instead of using such caches.
     */
    private static LoginRegFragment instance;

    public static LoginRegFragment newInstance() {
        if (instance == null) {
            instance = new LoginRegFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_login_reg, container, false);

        mBtnLoginRegEmail = (Button) rootView
                .findViewById(R.id.login_reg_email_btn);
        mBtnLoginRegPhone = (Button) rootView
                .findViewById(R.id.login_reg_phone_btn);
        mTxtFindPsw = (TextView) rootView.findViewById(R.id.forgot_psw_txt);

        mBtnLoginRegPhone.setOnClickListener(this);
        mBtnLoginRegEmail.setOnClickListener(this);
        mTxtFindPsw.setOnClickListener(this);

        // A transaction can be committed only once, so each click begins its own.
        fm = getFragmentManager();

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setPadding(0,0,0,0);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity, not popping the stack, is what leaves the flow from its
                // first screen.
                getActivity().finish();
            }
        });
        toolbar.setTitle(R.string.reg_login_reg_str);


        return rootView;
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Begun once per click; a view id not listed below leaves the screen unchanged.
        ft = fm.beginTransaction();
        switch (v.getId()) {
            case R.id.login_reg_phone_btn:
                // The phone route goes through the number check screen before any password is
                // asked.
                ft.replace(R.id.frame_mine, new LoginRegPhoneFragment());
                ft.addToBackStack("tag");
                ft.commit();
                break;
            case R.id.login_reg_email_btn:
                ft.replace(R.id.frame_mine, new LoginRegEmailFragment());
                ft.addToBackStack("tag");
                ft.commit();
                break;
            case R.id.forgot_psw_txt:
                ft.replace(R.id.frame_mine, new FindPswFragment());
                ft.addToBackStack("tag");
                ft.commit();
                break;
            default:
                break;
        }

    }
}
