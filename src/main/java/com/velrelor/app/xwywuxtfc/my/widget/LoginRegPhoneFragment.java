/*
 * First step of the phone flow: checks the number's format locally, then asks the server through
 * Urls.ACCOUNT_CHECK_BE whether an account exists for it. Result 1 moves on to LoginPhoneFragment
 * and result 0 to RegistPhoneFragment, each given the number. The transaction the callback commits
 * is begun in onCreateView, not per request as in the other screens.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRegPhoneFragment extends BackHandledFragment implements
        View.OnClickListener {

    private static final String TAG = "LoginRegPhoneFragment";
    private Button mBtnConfirm;
    private EditText mEdtPhone;
    private FragmentManager fm;
    private FragmentTransaction ft;
    private static LoginRegPhoneFragment instance;
    public static LoginRegPhoneFragment newInstance() {
        if (instance == null) {
            instance = new LoginRegPhoneFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_regist_phone, container, false);

        mBtnConfirm = (Button) rootView.findViewById(R.id.login_reg_phone_btn);
        mEdtPhone = (EditText) rootView.findViewById(R.id.regist_phone_edit);

        mBtnConfirm.setOnClickListener(this);

        fm = getFragmentManager();
        // The transaction used later by CheckAcount's callback is begun here, once for each time
        // the view is created.
        ft = fm.beginTransaction();

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setPadding(0,0,0,0);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Popping returns to LoginRegFragment, the screen that pushed this one.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setTitle(R.string.reg_login_reg_phone);

        mEdtPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Done on the keyboard runs the same checks as the confirm button.
                    attemptRegist();
                    return true;
                }
                return false;
            }
        });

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
        switch (v.getId()) {

            case R.id.login_reg_phone_btn:
                attemptRegist();
                break;
            default:
                break;
        }

    }

    /**
     * Rejects an empty or badly shaped number locally; only a number passing checkMobileNumber
     * reaches the server.
     */
    private void attemptRegist() {

        mEdtPhone.setError(null);
        String strAccount = mEdtPhone.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(strAccount)) {
            mEdtPhone.setError(getActivity().getString(R.string.error_account_not_empty));
            focusView = mEdtPhone;
            cancel = true;
        } else if(!checkMobileNumber(strAccount)) {
            // This message is a literal string, unlike the resource used for the empty case above.
            mEdtPhone.setError("非手機號");
            focusView = mEdtPhone;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            hideKeyboard();
            CheckAcount(strAccount);

        }

    }

    /**
     * Posts the number as login_name; the callback chooses the next screen from the result value.
     */
    private void CheckAcount(final String accountReg) {
        Map<String, Object> mMap = new HashMap<>();
        mMap.put("login_name", accountReg);

        OkHttpUtils.ResultCallback<String> mCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                JSONObject mObject;
                try {
                    mObject = new JSONObject(response);
                    // Result 1 leads to the password login screen and 0 to registration; any other
                    // value leaves this screen showing.
                    if (mObject.getInt("result") == 1) {
                        ft.setCustomAnimations(R.anim.fm_enter, R.anim.fm_exit, R.anim.fm_pop_enter, R.anim.fm_pop_exit);
                        // The number travels in the new fragment's arguments, so it survives
                        // recreation of that fragment.
                        ft.replace(R.id.frame_mine, new LoginPhoneFragment(accountReg));
                        ft.addToBackStack("tag");
                        // Allows the commit even after the activity has saved its state, for
                        // example when the response arrives while the app is in the background.
                        // Such a change may then be lost.
                        ft.commitAllowingStateLoss();
                    } else if (mObject.getInt("result") == 0) {
                        ft.setCustomAnimations(R.anim.fm_enter, R.anim.fm_exit, R.anim.fm_pop_enter, R.anim.fm_pop_exit);
                        ft.replace(R.id.frame_mine, new RegistPhoneFragment(accountReg));
                        ft.addToBackStack("tag");
                        ft.commitAllowingStateLoss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };

        OkHttpUtils.post(Urls.ACCOUNT_CHECK_BE, mCallback, mMap);

    }

    /**
     * Dispatches on length. "13812345678" (11 digits, 1 then 3) passes, "12812345678" fails on its
     * second digit, "0912345678" (10 digits) passes, and any other length returns false with no
     * regex. A null argument throws at length().
     */
    public static boolean checkMobileNumber(String mobileNumber) {
        boolean checkValue = false;
        Pattern pattern = null;
        Matcher matcher = null;
        if (mobileNumber.length() == 11) {
            try {
                // Eleven digits: a 1, then one of 3, 4, 5, 7, 8 or 9, then nine more digits.
                pattern = Pattern.compile("^1[345789]\\d{9}$");
                matcher = pattern.matcher(mobileNumber);
                checkValue = matcher.matches();
            } catch (Exception e) {
                e.printStackTrace();
                checkValue = false;
            }
        } else if (mobileNumber.length() == 10) {
            try {
                // Ten digits: "09" followed by eight more digits, since [0123456789]{1} is a
                // single digit.
                pattern = Pattern.compile("^09[0123456789]{1}\\d{7}$");
                matcher = pattern.matcher(mobileNumber);
                checkValue = matcher.matches();
            } catch (Exception e) {
                e.printStackTrace();
                checkValue = false;
            }
        }
        return checkValue;
    }

    /**
     * Hides the keyboard for the view in the activity that has focus, if there is one.
     */
    private void hideKeyboard() {
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManger = (InputMethodManager) this.getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManger.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

}
