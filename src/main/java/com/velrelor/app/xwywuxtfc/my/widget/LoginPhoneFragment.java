/*
 * Second step of phone login: shows the phone number passed in the arguments, checks the typed
 * password's length and posts both to the login endpoint. On result 1 it stores the returned uid
 * in preferences and on MainApplication, then chains getUserInfo. getUserInfo parses profile and
 * VIP fields into mUserBean, decides whether the user counts as paid, and finishes the host
 * activity with result code 1 or 0. Results 0, 2 and 3 only show a toast. The forgot-password link
 * swaps FindPswFragment into frame_mine on the back stack. The network callbacks use mPreManager
 * and mUserBean, which exist only after onCreateView has run.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.SharedPreManager;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;
import com.velrelor.app.xwywuxtfc.json.UserBean;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPhoneFragment extends BackHandledFragment implements View.OnClickListener {

    private static final String TAG = "LoginPhoneFragment";
    private Button mBtnConfirm;
    private EditText mEdtPhonePsw;
    private FragmentManager fm;
    private FragmentTransaction ft;
    private TextView mTxtFindPsw;
    private TextView mTxtAccount;
    private String mStrPhone;
    private SharedPreManager mPreManager;
    private int mUserId;
    private UserBean mUserBean;
    /**
     * Cached by newInstance, which returns this same object on every call for the life of the
     * process. An instance made that way has no arguments, so mStrPhone stays null.
     */
    private static LoginPhoneFragment instance;

    public static LoginPhoneFragment newInstance() {
        if (instance == null) {
            instance = new LoginPhoneFragment();
        }
        return instance;
    }

    /**
     * The system recreates fragments through this public no-argument constructor, so it must stay.
     */
    public LoginPhoneFragment() {
    }

    /**
     * The phone goes into the arguments Bundle, so it is restored when the system recreates the
     * fragment.
     */
    public LoginPhoneFragment(String strPhone) {
        Bundle args = new Bundle();
        args.putString("phone", strPhone);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_login_phone, container, false);

        mBtnConfirm = (Button) rootView.findViewById(R.id.login_btn);
        mTxtFindPsw = (TextView) rootView.findViewById(R.id.forgot_psw_txt);

        mEdtPhonePsw = (EditText) rootView.findViewById(R.id.login_psw_edit);
        mTxtAccount = (TextView) rootView.findViewById(R.id.account_txt);

        mBtnConfirm.setOnClickListener(this);
        mTxtFindPsw.setOnClickListener(this);

        // Both objects are created here rather than in the constructor, so doLogin and getUserInfo
        // rely on the view having been created before a login can start.
        mUserBean = new UserBean();
        mPreManager = new SharedPreManager(getActivity());

        // A transaction can be committed only once, so each "forgot password" click begins its own.
        fm = getFragmentManager();

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        // Removes the toolbar's default padding before it becomes the support action bar.
        toolbar.setPadding(0, 0, 0, 0);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Popping the back stack returns to the previous step of the flow, which here is the
        // phone-number screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setTitle(R.string.reg_login_str);

        // The keyboard's Done action takes the same path as the login button, after closing the
        // keyboard.
        mEdtPhonePsw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    attemptLogin();
                    // Returning true consumes Done, so the IME's default handling does not run as
                    // well.
                    return true;
                }
                return false;
            }
        });

        // For example, new LoginPhoneFragment("0912345678") shows that number in account_txt, and
        // doLogin later sends it as login_name.
        if (getArguments() != null) mStrPhone = getArguments().getString("phone");
        mTxtAccount.setText(mStrPhone);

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
            case R.id.forgot_psw_txt:
                // A fresh transaction each time, because one transaction object can be committed
                // only once.
                ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.fm_enter, R.anim.fm_exit, R.anim.fm_pop_enter, R.anim.fm_pop_exit);
                // The find-password screen replaces this one, and back restores this fragment with
                // its custom pop animations.
                ft.replace(R.id.frame_mine, new FindPswFragment());
                ft.addToBackStack("tag");
                ft.commit();
                break;
            case R.id.login_btn:
                attemptLogin();
                break;
            default:
                break;
        }

    }

    /**
     * Runs only local checks; no request is sent unless the password passes them.
     */
    private void attemptLogin() {

        // Reset errors.
        mEdtPhonePsw.setError(null);

        // Store values at the time of the login attempt.
        String strPassword = mEdtPhonePsw.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(strPassword)) {
            mEdtPhonePsw.setError(getActivity().getString(R.string.error_psw_not_empty));
            focusView = mEdtPhonePsw;
            cancel = true;
        } else if (!(strPassword.length() >= 6 && strPassword.length() <= 12)) {
            // Reached when the length is outside 6 to 12 inclusive: 5 characters is rejected, 6
            // and 12 pass, 13 is rejected.
            mEdtPhonePsw.setError(getActivity().getString(R.string.error_length));
            focusView = mEdtPhonePsw;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            hideKeyboard();
            // The account comes from the fragment arguments, not from a field the user edits on
            // this screen.
            doLogin(mStrPhone, strPassword);

        }
    }

    /**
     * Posts login_name and login_pass to Urls.ACCOUNT_LOGIN; the response is handled in the
     * callback below.
     */
    protected void doLogin(final String account, String Password) {

        Map<String, Object> mMap = new HashMap<>();
        mMap.put("login_name", account);
        mMap.put("login_pass", Password);

        OkHttpUtils.ResultCallback<String> mCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                JSONObject mObject;
                try {
                    mObject = new JSONObject(response);
                    // Each result value picks a toast: 1 is success, 0 is psw_error, 2 is psw_null
                    // and 3 is account_null. Any other value shows nothing.
                    if (mObject.getInt("result") == 1) {
                        ShowManager.showToast(getActivity(), R.string.login_success);
                        JSONObject mObjectUser = mObject.getJSONObject("uid_info");
                        mUserId = mObjectUser.getInt("uid");
                        // The uid is kept both in preferences and on the application object, and
                        // MineActivity reads the latter (uid > 0) to choose AccountFragment.
                        mPreManager.saveInt(SharedPreManager.USER_KEY, mUserId);
                        MainApplication.getInstance().mUserId = mUserId;
                        MainApplication.getInstance().mIsReadMsg = true;

                        // Must follow the assignment above, because getUserInfo reads the uid from
                        // MainApplication rather than taking it as a parameter.
                        getUserInfo();

                    } else if (mObject.getInt("result") == 0) {
                        ShowManager.showToast(getActivity(),R.string.psw_error);
                    }else if(mObject.getInt("result") == 2){
                        ShowManager.showToast(getActivity(),R.string.psw_null);
                    }else if(mObject.getInt("result") == 3){
                        ShowManager.showToast(getActivity(),R.string.account_null);
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing key makes getInt or getJSONObject throw; it is
                    // only printed, and no toast or state change follows.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };

        OkHttpUtils.post(Urls.ACCOUNT_LOGIN, mCallback, mMap);

    }

    /**
     * Fetches profile and VIP data for the stored uid, sets MainApplication.isPaid and closes the
     * host activity with the paid state as its result code.
     */
    protected void getUserInfo(){
        Map<String, Object> mMap = new HashMap<>();
        mMap.put("uid", MainApplication.getInstance().mUserId);

        OkHttpUtils.ResultCallback<String> mCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                JSONObject mObject;
                try {
                    mObject = new JSONObject(response);
                    JSONObject mObjectUserInfo = mObject.getJSONObject("info");
                    mUserBean.setId(mObjectUserInfo.getInt("id"));
                    mUserBean.setImg(mObjectUserInfo.getString("img"));
                    mUserBean.setNickname(mObjectUserInfo.getString("nickname"));
                    mUserBean.setStatus(mObjectUserInfo.getInt("status"));
                    JSONObject mObjectVip = mObject.getJSONObject("info_vip");
                    mUserBean.setVip_end_time(mObjectVip.getLong("vip_end_time"));
                    mUserBean.setVip_lift_time(mObjectVip.getInt("vip_lift_time"));
                    boolean mIsPaid = false;
                    // A positive lifetime value counts as paid regardless of the end time.
                    // Otherwise vip_end_time is checked against the system clock: 0 plus an end
                    // time reported invalid means not paid.
                    if(mUserBean.getVip_lift_time() > 0){
                        MainApplication.getInstance().isPaid = true;
                        mIsPaid = true;
                    }else{
                        if(!Common.getIsValidBySystemTime(mUserBean.getVip_end_time())){ //是否过期
                            MainApplication.getInstance().isPaid = false;
                        }else{
                            MainApplication.getInstance().isPaid = true;
                            mIsPaid = true;
                        }
                    }
                    // A detached fragment returns null here, and null fails the instanceof test. A
                    // response arriving after the screen is gone therefore finishes nothing.
                    FragmentActivity activity = getActivity();
                    if (activity instanceof Activity && !((Activity) activity).isFinishing()
                            && !((Activity) activity).isDestroyed()
                            && Common.isAction(getActivity())) {
                        Intent mIntent = getActivity().getIntent();
                        // Result code 1 means paid and 0 means not paid, returned to the caller
                        // together with the activity's own starting intent.
                        getActivity().setResult(mIsPaid ? 1 : 0, mIntent);
                        getActivity().finish();
                    }
                } catch (JSONException e) {
                    // If parsing fails before the VIP block, isPaid keeps its previous value and
                    // the activity stays open.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A network failure forces isPaid to false, while the uid saved by doLogin stays
                // in place.
                MainApplication.getInstance().isPaid = false;
            }
        };

        OkHttpUtils.post(Urls.ACCOUNT_USER_INFO, mCallback, mMap);
    }

    /**
     * Hides the keyboard for whichever view in the activity has focus; when nothing has focus it
     * does nothing.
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
