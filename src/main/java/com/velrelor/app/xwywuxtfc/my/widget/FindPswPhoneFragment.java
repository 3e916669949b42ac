/*
 * Resets the password of a phone account in two server calls. getCode posts the phone number to
 * request a code; it runs once when the view is built and again on the resend button, and it
 * starts a 60-second countdown on success. attemptFind checks the new password and the code
 * locally, then doFindpsw posts phone, password and code. mIsRunning, shared between the timer and
 * the resend button, blocks new code requests while the countdown runs. On a successful reset the
 * screen is replaced by LoginRegFragment.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password reset for a phone account that FindPswFragment has checked: a code is sent to the phone
 * as the screen opens, and the new password is posted with that code.
 */
public class FindPswPhoneFragment extends BackHandledFragment implements View.OnClickListener {
    private static final String TAG = FindPswPhoneFragment.class.getSimpleName();
    private Button mBtnConfirm;
    private EditText mEdtPsw;
    private EditText mEdtCode;
    private TextView mTxtGetCode;
    private Button mBtn_getCode;
    private TextView mTxtAccount;
    private TextView mTxtReg;
    private String mStrPhone;
    //倒计时器
    CountDownTimer mCountDownTimer = new CountDownTimer(60000, 1000) {

        // Runs once a second over the 60,000 ms count. millisUntilFinished / 1000 truncates, so
        // 42,700 ms left shows 42 before the suffix text. The instanceof check also fails for a
        // null activity, so a tick after detach changes nothing.
        @Override
        public void onTick(long millisUntilFinished) {
            // Set on every tick and read by the resend button, so the flag stays true for the
            // whole count.
            mIsRunning = true;
            FragmentActivity activity = getActivity();
            if (activity instanceof Activity) {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (Common.isAction(activity)) {
                        mBtn_getCode.setText(millisUntilFinished / 1000 + getActivity().getString(R.string.reg_timer_down_2));
                        mBtn_getCode.setPressed(false);
                    }
                }
            }
        }

        // At the end the flag is cleared, so the next tap on the resend button requests a new
        // code, and the label changes to the get-again text.
        @Override
        public void onFinish() {
            mIsRunning = false;
            FragmentActivity activity = getActivity();
            if (activity instanceof Activity) {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (Common.isAction(activity)) {
                        mBtn_getCode.setText(getActivity().getString(R.string.btn_code_get_again));
                        mBtn_getCode.setPressed(true);
                    }
                }
            }

        }
    };
    /**
     * Initialised after the timer field, but the timer only reads and writes it in callbacks,
     * which run after construction.
     */
    private boolean mIsRunning = false;

    public FindPswPhoneFragment() {
    }

    /**
     * Keeps the phone number in the arguments bundle rather than in a field, so it survives when
     * the framework recreates the fragment through the empty constructor.
     */
    public FindPswPhoneFragment(String account) {
        Bundle args = new Bundle();
        args.putString("account", account);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Same views as the email reset screen.
        View rootView = inflater.inflate(
                R.layout.fragment_find_psw_email_edit, container, false);
        mBtnConfirm = rootView.findViewById(R.id.find_psw_email_btn);
        mEdtCode = rootView.findViewById(R.id.find_psw_code_edit);
        mEdtPsw = rootView.findViewById(R.id.find_psw_email_edit);
        mTxtGetCode = rootView.findViewById(R.id.get_code_txt);
        mTxtAccount = rootView.findViewById(R.id.account_txt);
        mBtn_getCode = rootView.findViewById(R.id.find_getcode);
        mTxtReg = rootView.findViewById(R.id.reg_txt);

        mBtnConfirm.setOnClickListener(this);
        mTxtGetCode.setOnClickListener(this);
        mTxtReg.setOnClickListener(this);
        mBtn_getCode.setOnClickListener(this);

        //抽取出来做成aaction bar来控制添加返回与标题
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // setSupportActionBar below casts the host, so this screen must live in an
        // AppCompatActivity or it throws ClassCastException.
        toolbar.setPadding(0, 0, 0, 0);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow pops the top back-stack entry of the fragment manager rather than
                // finishing the activity.
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setTitle(R.string.reg_reset_psw);

        //判断是否点击虚拟键盘完成以找回密码
        mEdtPsw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on the password field submits like the confirm button, and returning true
                // consumes the action. Other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputMethodManager = (InputMethodManager) textView.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    attemptFind();
                    return true;
                }
                return false;
            }
        });

        mEdtCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent keyEvent) {
                // Done on the code field only hides the keyboard; it does not submit.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputMethodManager = (InputMethodManager) textView.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // The number comes only from the "account" argument, which the one-argument constructor
        // sets.
        if (getArguments() != null) mStrPhone = getArguments().getString("account");
        mTxtAccount.setText(mStrPhone);
        // A code is sent to the phone as soon as the screen opens.
        getCode(mStrPhone);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so it stops calling onTick and onFinish once the fragment is gone.
        mCountDownTimer.cancel();

    }


    @Override
    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_psw_email_btn:
                attemptFind();
                break;
            case R.id.reg_txt:
                // Replaces this screen with the login screen without adding to the back stack, so
                // back does not return here.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine, new LoginRegFragment()).commit();
                break;
            case R.id.find_getcode:
                // While the countdown runs, taps are ignored.
                if (!mIsRunning) {
                    getCode(mStrPhone);
                }
                break;
        }
    }


    //验证找回密码输入相关
    private void attemptFind() {

        // Reset errors.
        mEdtPsw.setError(null);
        mEdtCode.setError(null);
        String strCode = mEdtCode.getText().toString();
        String strPsw = mEdtPsw.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // The password length range of 6 to 12 is inclusive: 5 or 13 characters set the length
        // error, while 6 and 12 pass.
        if (TextUtils.isEmpty(strPsw)) {
            mEdtPsw.setError(getActivity().getString(R.string.error_psw_not_empty));
            focusView = mEdtPsw;
            cancel = true;
        } else if (strPsw.length() < 6 || strPsw.length() > 12) {
            mEdtPsw.setError(getActivity().getString(R.string.error_length));
            focusView = mEdtPsw;
            cancel = true;
        }
        // The code check runs even after a password error, so both fields can show errors at once.
        // Because it runs last, it moves focusView to the code field; with both fields empty, for
        // example, focus lands on the code.
        if (TextUtils.isEmpty(strCode)) {
            mEdtCode.setError(getActivity().getString(R.string.error_code_not_empty));
            focusView = mEdtCode;
            cancel = true;
        }
        if (cancel) {
            //如果cancel判断为true表示里有多项中至少有一个没有填写。则进点击事件无效
            focusView.requestFocus();
        } else {
            //隐藏键盘
            hideKeyboard();
            // Only reached when both checks pass, and the phone sent is the one the code was
            // requested for.
            doFindpsw(mStrPhone, strPsw, strCode);
        }


    }

    //获取验证码
    protected void getCode(String phone) {
        Map<String,Object> map = new HashMap<String,Object>();
        String url = Urls.ACCOUNT_GET_CODE_PHONE;
        map.put("phone",phone);
        // "0": a code for finding the password.
        map.put("k","0");
        OkHttpUtils.ResultCallback<String> resultCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // Results 0, 2 and 3 each only show a toast, and any other value shows nothing. A
                // reply that is not JSON or lacks an int "result" ends in the catch with just a
                // stack trace.
                try {
                    JSONObject obj = new JSONObject(response);
                    // Result 1 means the code was sent and starts the countdown. With "k" 0, 2
                    // means the account does not exist.
                    if(obj.getInt("result") == 1){
                        ShowManager.showToast(getActivity(), R.string.check_phone);
                        // The countdown starts only after the server confirms the send, so a
                        // failed send leaves the resend button usable at once.
                        mCountDownTimer.start();
                    }
                    else if(obj.getInt("result") == 0) {
                        ShowManager.showToast(getActivity(), R.string.send_error);
                    }else if(obj.getInt("result") == 2) {
                        ShowManager.showToast(getActivity(), R.string.account_null);
                    }else if(obj.getInt("result") == 3) {
                        ShowManager.showToast(getActivity(), R.string.code_fail);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Network failures are dropped without a message or a retry.
            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(url,resultCallback,map);
    }

    // 执行找回密码
    protected void doFindpsw(String phone, String psw, String code) {

        // login_name carries the phone number, the same value the code was requested for.
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("login_name",phone);
        map.put("login_pass",psw);
        map.put("code",code);
        OkHttpUtils.ResultCallback<String> resultCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The reply can arrive after the fragment has left its activity, when getActivity
                // would be null; such a reply is dropped.
                if (!isAdded()) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    // On result 1 the screen is replaced by the login fragment; the reply may come
                    // after the state was saved.
                    if(obj.getInt("result") == 1){
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine, new LoginRegFragment()).commitAllowingStateLoss();
                        // The toast still reaches the activity, since the replace above is only
                        // scheduled when this line runs.
                        ShowManager.showToast(getActivity(), R.string.find_success);
                    }else if(obj.getInt("result") == 0) {
                        // Results 0, 2, 3 and 4 each map to a different failure toast, with result
                        // 3 using the text about the new password matching the old one. The fields
                        // keep their input for another try.
                        ShowManager.showToast(getActivity(), R.string.find_fail);
                    }else if(obj.getInt("result") == 2) {
                        ShowManager.showToast(getActivity(), R.string.find_date_error);
                    }else if(obj.getInt("result") == 4) {
                        ShowManager.showToast(getActivity(), R.string.code_error);
                    }
                    else if(obj.getInt("result") == 3) {
                        ShowManager.showToast(getActivity(), getString(R.string.changepsw_oldpsw_same));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.ACCOUNT_FIND_PSW,resultCallback,map);

    }



    //隐藏键盘
    private void hideKeyboard() {
        // Hides the keyboard from whichever view holds focus; with no focused view nothing is
        // done.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
