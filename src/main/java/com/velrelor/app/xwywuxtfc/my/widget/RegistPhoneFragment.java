/*
 * Second step of phone registration. As soon as its view is built, it asks the server to text a
 * code to the phone number held in its arguments. The user then enters a password and that code,
 * and the screen submits them. A 60-second CountDownTimer field starts only after the server
 * confirms the code was sent. Its ticks set mIsRunning, which the code button checks so no new
 * request goes out mid-countdown, and onDestroy cancels the timer. A successful registration
 * stores the returned uid in shared preferences and on MainApplication, then finishes the host
 * activity.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velrelor.app.xwywuxtfc.MainApplication;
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

/**
 * Registration step after the phone number is chosen: sends a code to mStrPhone, then submits
 * password plus code. The phone number arrives through the one-argument constructor, in the
 * arguments the system keeps when it re-creates the fragment; newInstance leaves it null.
 */
public class RegistPhoneFragment extends BackHandledFragment implements View.OnClickListener {
    private FragmentManager fm;
    private FragmentTransaction ft;
    private Button mBtnConfirm;
    private EditText mEdtCode ;
    private EditText mEdtPsw ;
    private Button mBtn_getCode ;

    private TextView mTxtGetCode ;
    private TextView mTxtAccount ;
    private String mStrPhone;
    /**
     * Holds the one object newInstance hands out; once it is set, every later call returns that
     * same fragment.
     */
    private static RegistPhoneFragment instance;

    /**
     * True from the countdown's first tick until onFinish; while it is true, taps on the code
     * button send no new request.
     */
    private boolean mIsRunning = false;
    private SharedPreManager mPreManager ;
    /**
     * The uid from a successful registration reply, kept here before it is copied to preferences
     * and to MainApplication.
     */
    private int mUserId;
    private static final String TAG = "RegistPhoneFragment";
    public RegistPhoneFragment(){}

    public RegistPhoneFragment(String strPhone){
        Bundle args = new Bundle();
        // The bundle key "phone" must match the key read back in onCreateView.
        args.putString("phone", strPhone);
        setArguments(args);
    }

    /**
     * Creates the shared instance on the first call only, using the no-argument constructor.
     */
    public static RegistPhoneFragment newInstance() {
	    if (instance == null) {
		instance = new RegistPhoneFragment();
	    }
	    return instance;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View my_view = inflater.inflate(R.layout.fragment_regist_phone_edit, container, false);
        mBtnConfirm = (Button) my_view.findViewById(R.id.reg_phone_btn);
        mEdtCode  = (EditText)my_view.findViewById(R.id.regist_code_edit);
        mEdtPsw = (EditText) my_view.findViewById(R.id.regist_phone_edit);
        mTxtGetCode = (TextView) my_view.findViewById(R.id.get_code_txt);
        mTxtAccount = (TextView)my_view.findViewById(R.id.account_txt);
        mBtn_getCode = (Button)my_view.findViewById(R.id.reg_getcode) ;
        mBtnConfirm.setOnClickListener(this);
        mTxtGetCode.setOnClickListener(this);
        mBtn_getCode.setOnClickListener(this);
        mPreManager = new SharedPreManager(this.getActivity());

        fm = getFragmentManager();
        ft = fm.beginTransaction();

        Toolbar toolbar = (Toolbar) my_view.findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow pops this fragment off the fragment back stack rather than
                // finishing the activity.
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setTitle(R.string.regist_str);
        // Set up the registration form.
        mEdtPsw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the Done action on the password field submits; other editor actions return
                // false so their default handling still runs.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hide the soft keyboard
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    attemptRegister();
                    return true;
                }

                return false;
            }
        });

        mEdtCode .setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // Done on the code field only hides the keyboard and does not submit. hideKeyboard
                // below acts on whatever view holds focus, so the keyboard is dismissed through
                // two calls.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hide the soft keyboard
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        // Without arguments, as from newInstance, mStrPhone stays null, and that null is both
        // shown and sent as the phone in the request below.
        if (getArguments() != null) mStrPhone = getArguments().getString("phone");
        mTxtAccount.setText(mStrPhone);
        // A code request goes out every time this view is created, including when the fragment's
        // view is rebuilt, not only on the first visit.
        getCode(mStrPhone);
        return my_view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so onTick and onFinish do not run after the fragment is destroyed.
        mCountDownTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.reg_getcode:
                // Ignored while a countdown runs; mIsRunning resets only in onFinish, 60 seconds
                // after a successful send.
                if(!mIsRunning){
                    getCode(mStrPhone);
                }
                break;
            case R.id.reg_phone_btn:
                attemptRegister();
                break;
        }
    }
    /*
	 * 发起注册请求
	 */
    private void attemptRegister(){

        // Old errors are cleared first, so a field fixed since the last attempt no longer shows
        // its message.
        mEdtPsw.setError(null);
        mEdtCode .setError(null);

        String strCode  = mEdtCode .getText().toString();
        String strPsw = mEdtPsw.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(strPsw)) {
            mEdtPsw.setError(getActivity().getString(R.string.error_psw_not_empty));
            focusView = mEdtPsw;
            cancel = true;
        }else if(strPsw.length() >= 6 && strPsw.length() <=12){

        }else {
            mEdtPsw.setError(getActivity().getString(R.string.error_length));
            focusView = mEdtPsw;
            cancel = true;
        }
        // Checked after the password, so when both fields fail focusView ends on the code field,
        // while each field keeps its own error text.
        if (TextUtils.isEmpty(strCode )) {
            mEdtCode .setError(getActivity().getString(R.string.error_code_not_empty));
            focusView = mEdtCode ;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt registration and focus the field with an error.
            focusView.requestFocus();
        } else {
            // The keyboard goes away before the request is sent; the phone comes from mStrPhone,
            // not from any field on this screen.
            hideKeyboard();
            doRegister(mStrPhone,strPsw,strCode);
        }
    }

    // 获取验证码
    protected void getCode(String strPhone) {

        Map<String, Object> map = new  HashMap<String, Object>();
        String url = Urls.ACCOUNT_GET_CODE_PHONE;
        map.put("phone", strPhone);
        // Every code request from this screen carries the same fixed k value of "1".
        map.put("k","1");
        OkHttpUtils.post(url, new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    // Only result 1 starts the countdown. Results 0, 2 and 3 each show their own
                    // toast, and any other value shows nothing.
                    if (jObject.getInt("result") == 1) {
                        ShowManager.showToast(getActivity(), R.string.check_phone);
                        mCountDownTimer.start();

                    } else if (jObject.getInt("result") == 0) {
                        ShowManager.showToast(getActivity(),R.string.send_error);
                    } else if (jObject.getInt("result") == 2) {
                        ShowManager.showToast(getActivity(), R.string.account_has);
                    } else if(jObject.getInt("result") ==3){
                        ShowManager.showToast(getActivity(), R.string.code_fail);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or that lacks an integer result, is only logged;
                    // the user sees no message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        },map);

    }
    /*
     * 获取验证码倒计时
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(1*60*1000,1000){

        // Runs about once a second over 60,000 ms (1*60*1000). The flag is set before the screen
        // checks, so the button stays blocked even when its text cannot be updated. With 45,000 ms
        // left the button reads 45 followed by the reg_timer_down_2 text.
        @Override
        public void onTick(long millisUntilFinished) {
            mIsRunning = true;
            Context context = getActivity();
            // getActivity() is null once the fragment is detached, which fails instanceof and
            // returns. A finishing or destroyed activity, or one that Common.isAction rejects, is
            // also skipped.
            if(context instanceof Activity){
                Activity activity = (Activity)context;
                if(activity.isFinishing() || activity.isDestroyed() || !Common.isAction(getActivity())){
                    return;
                }
            }else{
                return;
            }
            mBtn_getCode.setText( millisUntilFinished/1000 +context.getString(R.string.reg_timer_down_2));
            mBtn_getCode.setPressed(false);
        }

        @Override
        public void onFinish() {
            // Clears the flag before the screen checks, so a new code can be requested even when
            // the label was not updated.
            mIsRunning = false;
            Context context = getActivity();
            if(context instanceof Activity){
                Activity activity = (Activity)context;
                if(activity.isFinishing() || activity.isDestroyed() || !Common.isAction(getActivity())){
                    return;
                }
            }else{
                return;
            }

            mBtn_getCode.setText(getActivity().getString(R.string.btn_code_get_again));
            mBtn_getCode.setPressed(true);

        }
    } ;
    // 注册
    protected void doRegister(String phone ,String pass,String code ){

        Map<String, Object> map = new  HashMap<String, Object>();
        // The phone number is sent as login_name, together with a fixed login_type of "phone".
        map.put("login_name", phone);
        map.put("login_pass", pass);
        map.put("code", code);
        map.put("login_type", "phone");
        OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    // On success the uid inside uid_info is stored twice: under
                    // SharedPreManager.USER_KEY in preferences, and on MainApplication.mUserId for
                    // the running app. A missing uid_info or uid throws into the catch after the
                    // success toast has already shown.
                    if (jObject.getInt("result") == 1) {
                        ShowManager.showToast(getActivity(), R.string.register_success);
                        JSONObject uidInfo = jObject.getJSONObject("uid_info");

                        mUserId = uidInfo.getInt("uid");
                        mPreManager.saveInt(SharedPreManager.USER_KEY,mUserId);
                        MainApplication.getInstance().mUserId=mUserId;

                        // The user may have left this screen before the reply came.
                        if (getActivity() != null) getActivity().finish();

                    } else if (jObject.getInt("result") == 0) {
                        ShowManager.showToast(getActivity(),R.string.psw_null);
                    } else if (jObject.getInt("result") == 4) {
                        ShowManager.showToast(getActivity(), R.string.code_error);
                    } else if(jObject.getInt("result") ==5){
                        ShowManager.showToast(getActivity(),R.string.account_has);
                    }else if(jObject.getInt("result") ==6){
                        ShowManager.showToast(getActivity(),R.string.insert_error);
                    }else if(jObject.getInt("result") ==7){
                        ShowManager.showToast(getActivity(),R.string.insert_error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Exception e) {

            }
        };

        OkHttpUtils.post(Urls.ACCOUNT_REGISTER, callback,map);
    }
    // 隐藏键盘
    private void hideKeyboard(){
        // Works on the activity's currently focused view; if nothing has focus the keyboard is
        // left as it is.
        View view = getActivity().getCurrentFocus();
        if(view!=null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    @Override
    protected boolean onBackPressed() {
        return false;
    }

}
