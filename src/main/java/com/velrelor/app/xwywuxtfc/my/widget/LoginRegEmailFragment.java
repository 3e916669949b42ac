/*
 * Decides whether an email address belongs to an existing account. attemptRegist validates the
 * field locally with isEmail, then CheckAcount posts the address. From the reply it replaces this
 * screen with LoginPhoneFragment or RegistEmailFragment, each given the address. The move uses the
 * transaction ft that onCreateView begins, so the view must be built before a reply arrives.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account step of email login: checks the address's format, then asks the server whether the
 * address exists, and routes to either the login screen or the registration screen.
 */
public class LoginRegEmailFragment extends BackHandledFragment implements
        View.OnClickListener {

    private static final String TAG = "LoginRegEmailFragment";
    private Button mBtnConfirm;
    private EditText mEdtEmail;
    /**
     * fm and ft are taken once per created view, and ft stays open until a server reply commits
     * it.
     */
    private FragmentManager fm;
    private FragmentTransaction ft;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_regist_email, container, false);

        mBtnConfirm = (Button) rootView.findViewById(R.id.login_reg_email_btn);
        mEdtEmail = (EditText) rootView.findViewById(R.id.regist_email_edit);

        mBtnConfirm.setOnClickListener(this);

        fm = getFragmentManager();
        // Begun here but committed only in CheckAcount's callback. A FragmentTransaction can be
        // committed once, so a second commit on it throws IllegalStateException, which that
        // callback catches.
        ft = fm.beginTransaction();

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setPadding(0,0,0,0);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow pops the top back-stack entry instead of finishing the activity.
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setTitle(R.string.reg_login_reg_email);

        mEdtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard submits like the button and consumes the action; any other
                // action returns false for default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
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
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.login_reg_email_btn:
                attemptRegist();
                break;
            default:
                break;
        }

    }

    private void attemptRegist() {

        mEdtEmail.setError(null);
        String strAccount = mEdtEmail.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Empty input gets its own error before the format check, so isEmail never runs on an
        // empty string.
        if (TextUtils.isEmpty(strAccount)) {
            mEdtEmail.setError(getActivity().getString(R.string.error_account_not_empty));
            focusView = mEdtEmail;
            cancel = true;
        } else if(!isEmail(strAccount)) {
            mEdtEmail.setError(getActivity().getString(R.string.bind_format_email));
            focusView = mEdtEmail;
            cancel = true;
        }

        // On error, focus moves to the field and no request is sent.
        if (cancel) {
            focusView.requestFocus();
        } else {
            hideKeyboard();
            CheckAcount(strAccount);

        }

    }

    /**
     * Result 1 means the account exists and routes to the password screen; 0 routes to
     * registration.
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
                    if (mObject.getInt("result") == 1) {
                        // Custom animations are set before replace because they apply only to
                        // operations added after them. addToBackStack lets back return to this
                        // screen, and commitAllowingStateLoss lets a reply that arrives after the
                        // state was saved still move on.
                        ft.setCustomAnimations(R.anim.fm_enter, R.anim.fm_exit, R.anim.fm_pop_enter, R.anim.fm_pop_exit);
                        ft.replace(R.id.frame_mine, new LoginPhoneFragment(accountReg));
                        ft.addToBackStack("tag");
                        ft.commitAllowingStateLoss();
                    } else if (mObject.getInt("result") == 0) {
                        // Result 0 goes to registration with the same animations and back-stack
                        // entry; any other result leaves the screen unchanged.
                        ft.setCustomAnimations(R.anim.fm_enter, R.anim.fm_exit, R.anim.fm_pop_enter, R.anim.fm_pop_exit);
                        ft.replace(R.id.frame_mine, new RegistEmailFragment(accountReg));
                        ft.addToBackStack("tag");
                        ft.commitAllowingStateLoss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }

            // A failed request is dropped with no message, so the button does nothing visible.
            @Override
            public void onFailure(Exception e) {

            }
        };

        OkHttpUtils.post(Urls.ACCOUNT_CHECK_BE, mCallback, mMap);

    }

    private static Boolean isEmail(String strEmail) {
        String strPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})$";
        // matches needs the whole string to fit, so leading or trailing spaces fail.
        return strEmail.matches(strPattern);
    }

    private void hideKeyboard() {
        // Uses the activity's focused view, so nothing is hidden when no view has focus.
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManger = (InputMethodManager) this.getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManger.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

}
