/*
 * Runs the second step of an email-based password reset. When the view is built, it reads the
 * account from the fragment arguments, shows it, and at once posts a request for a code to be
 * emailed. A success reply starts a 60-second countdown on the get-code button, and the mIsRunning
 * flag it keeps blocks new requests until the countdown ends. The confirm button, or Done on the
 * password field, checks the new password and code locally and then posts them with the account; a
 * success reply swaps in the login fragment. Both network replies only act on result codes they
 * recognise.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.SharedPreManager;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPswEmailFragment extends BackHandledFragment implements View.OnClickListener {
    private static final String TAG = FindPswEmailFragment.class.getSimpleName();
    private static FindPswEmailFragment instance = null;
    private Button mBtnConfirm;
    private EditText mEdtPsw;
    private EditText mEdtCode;
    private TextView mTxtGetCode;
    private Button mBtn_getCode;
    private TextView mTxtAccount;
    private TextView mTxtReg;
    private int mUserId;
    private SharedPreManager mPreManager;
    private FragmentManager fm;
    private FragmentTransaction ft;
    private String mStrEmail;
    //倒计时器
    CountDownTimer mCountDownTimer = new CountDownTimer(60000, 1000) {

        // Runs about once per second for 60 seconds. The instanceof test is also false when the
        // fragment is detached and getActivity returns null, so no view is touched then; the same
        // guards apply in onFinish.
        @Override
        public void onTick(long millisUntilFinished) {
            mIsRunning = true;
            FragmentActivity activity = getActivity();
            if (activity instanceof Activity) {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (Common.isAction(activity)) {
                        // Integer division drops the fraction, so 59,800 ms left shows as 59
                        // followed by the suffix string.
                        mBtn_getCode.setText(millisUntilFinished / 1000 + getActivity().getString(R.string.reg_timer_down_2));
                        mBtn_getCode.setPressed(false);
                    }
                }
            }
        }

        @Override
        public void onFinish() {
            // Clearing the flag lets the next get-code click send a new request, and the button
            // text switches to the retry label.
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
     * True while the countdown runs, set on each tick and cleared on finish; onClick reads it to
     * ignore get-code clicks during the countdown.
     */
    private boolean mIsRunning = false;

    public FindPswEmailFragment() {
    }

    /**
     * Stores the account under the "account" key, the same key onCreateView reads back.
     */
    public FindPswEmailFragment(String account) {
        Bundle args = new Bundle();
        args.putString("account", account);
        setArguments(args);
    }

    /**
     * Returns one static instance shared by all callers, created on first use without arguments.
     */
    public static FindPswEmailFragment newInstance() {
        if (instance == null) {
            instance = new FindPswEmailFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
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
        mPreManager = new SharedPreManager(getActivity());
        fm = getFragmentManager();
        ft = fm.beginTransaction();

        //抽取出来做成aaction bar来控制添加返回与标题
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // Clears the toolbar's default padding before it becomes the activity's support action
        // bar.
        toolbar.setPadding(0, 0, 0, 0);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back stack entry, which returns to the account screen when this
                // fragment was added with addToBackStack.
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setTitle(R.string.reg_reset_psw);

        //判断是否点击虚拟键盘完成以找回密码
        mEdtPsw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on the password field submits the form after hiding the keyboard; returning
                // true consumes the action so the default handling does not run.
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

        // Done on the code field only hides the keyboard and does not submit, unlike the password
        // field.
        mEdtCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent keyEvent) {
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



        // mStrEmail comes from the arguments the one-argument constructor sets, which the system
        // keeps when it re-creates the fragment; newInstance sets none, so it stays null there.
        if (getArguments() != null) mStrEmail = getArguments().getString("account");
        mTxtAccount.setText(mStrEmail);
        // A code request is posted every time the view is created, not only on the first visit to
        // this screen.
        getCode(mStrEmail);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no tick or finish callback arrives after the fragment is gone.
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
                // Replaces this screen with the login fragment without adding to the back stack,
                // so back does not return here.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine, new LoginRegFragment()).commit();
                break;
            case R.id.find_getcode:
                // Clicks while the countdown runs are ignored, so a new code can only be requested
                // after the timer finishes.
                if (!mIsRunning) {
                    getCode(mStrEmail);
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

        // Length is checked only when the field is non-empty; the range is 6 to 12 inclusive, so 5
        // characters fails and 12 passes.
        if (TextUtils.isEmpty(strPsw)) {
            mEdtPsw.setError(getActivity().getString(R.string.error_psw_not_empty));
            focusView = mEdtPsw;
            cancel = true;
        } else if (strPsw.length() < 6 || strPsw.length() > 12) {
            mEdtPsw.setError(getActivity().getString(R.string.error_length));
            focusView = mEdtPsw;
            cancel = true;
        }
        // Checked independently of the password, so both fields can show errors at once; focus
        // then lands on the code field because it is assigned last.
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
            // The account sent is the one from the arguments, not anything typed on this screen.
            doFindpsw(mStrEmail, strPsw, strCode);
        }


    }

    //获取验证码
    protected void getCode(String email) {
        // Posts the account to the email-code endpoint; the reply is parsed as JSON with an
        // integer "result".
        Map<String,Object> map = new HashMap<String,Object>();
        String url = Urls.ACCOUNT_GET_CODE_EMAIL;
        map.put("email",email);
        map.put("k","0");
        OkHttpUtils.ResultCallback<String> resultCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // Only result 1 starts the countdown; 0, 2 and 3 show different toasts, any
                    // other value shows nothing, and a reply that is not valid JSON or lacks
                    // "result" is only logged.
                    if(obj.getInt("result") == 1){
                        ShowManager.showToast(getActivity(), R.string.check_email);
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

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(url,resultCallback,map);
    }

    // 执行找回密码
    protected void doFindpsw(String email, String psw, String code) {

        Map<String,Object> map = new HashMap<String,Object>();
        // Sends the account as login_name, the new password as login_pass and the typed code as
        // code.
        map.put("login_name",email);
        map.put("login_pass",psw);
        map.put("code",code);
        OkHttpUtils.ResultCallback<String> resultCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // Drops the reply when the fragment is no longer attached, since the code below
                // needs its activity.
                if (!isAdded()) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    // On result 1 the screen is replaced by the login fragment without adding to
                    // the back stack, so back does not return here; the reply may come after the
                    // state was saved.
                    if(obj.getInt("result") == 1){
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine, new LoginRegFragment()).commitAllowingStateLoss();
                        ShowManager.showToast(getActivity(), R.string.find_success);
                    }else if(obj.getInt("result") == 0) {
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
        // Uses whichever view holds focus in the activity; when none does, nothing happens.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
