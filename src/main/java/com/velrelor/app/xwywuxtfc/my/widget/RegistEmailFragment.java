/*
 * Runs the second step of registering an account by email: it requests a verification code for an
 * email address and then registers with that code and a password. The email arrives in the
 * fragment arguments. onCreateView shows it and sends the first code request right away, and each
 * successful code request starts a 60-second countdown that stops the resend button from
 * requesting again. Submitting checks the password length and that a code was entered before
 * doRegister posts the form. On success, doRegister stores the new user id in preferences and in
 * MainApplication, then finishes the host activity.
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

public class RegistEmailFragment extends BackHandledFragment implements View.OnClickListener {

    private static final String TAG = "RegistEmailFragment";
    private SharedPreManager mPreManager;
    private TextView mTxtGetCode, mTxtAccount;
    private Button mBtnConfirm;
    private EditText mEdtPsw, mEdtCode;
    private String mStrEmail;
    private int mUserId;
    /**
     * True while the resend countdown is running. The timer's onTick sets it and onFinish clears
     * it. onClick reads it to decide whether a new code may be requested.
     */
    private boolean mIsRunning = false;
    private Button mBtn_getCode;
    /**
     * Static, so the instance built by newInstance is shared by every caller for the life of the
     * process.
     */
    private static RegistEmailFragment instance;
    private FragmentManager fm;
    private FragmentTransaction ft;
    public RegistEmailFragment() {
    }
    /**
     * The email goes into the fragment arguments, so it is kept when the system re-creates the
     * fragment.
     */
    public RegistEmailFragment(String email){
        Bundle args=new Bundle();
        args.putString("email",email);
        setArguments(args);
    }
    /**
     * Creates the instance on the first call and returns that same object on each later call. An
     * instance made this way has no arguments, so mStrEmail stays null.
     */
    public static RegistEmailFragment newInstance() {
        if (instance == null) {
            instance = new RegistEmailFragment();
        }
        return instance;
    }

    /**
     * Each time this view is created, a code request is sent for the email from the arguments.
     * Re-creating the view therefore sends another code.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_regist_email_edit, container, false);
        mBtnConfirm = (Button) view.findViewById(R.id.reg_email_btn);
        mEdtCode = (EditText) view.findViewById(R.id.regist_code_edit);
        mEdtPsw = (EditText) view.findViewById(R.id.regist_email_edit);
        mTxtGetCode = (TextView) view.findViewById(R.id.get_code_txt);
        mTxtAccount = (TextView) view.findViewById(R.id.account_txt);
        mBtn_getCode=(Button) view.findViewById(R.id.reg_getcode);
        mBtnConfirm.setOnClickListener(this);
        mTxtGetCode.setOnClickListener(this);
        mBtn_getCode.setOnClickListener(this);
        mPreManager = new SharedPreManager(getActivity());
        fm = getFragmentManager();
        ft = fm.beginTransaction();
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow pops this fragment's manager back stack rather than finishing the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setTitle(R.string.regist_str);
        // Pressing Done on the password field submits the form, as the confirm button does.
        mEdtPsw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });
        // Pressing Done on the code field only closes the keyboard. It does not submit.
        mEdtCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        // Without arguments, mStrEmail keeps its previous value (null for a fresh instance), and
        // that value is shown and sent as the email.
        if(getArguments()!=null) mStrEmail=getArguments().getString("email");
        mTxtAccount.setText(mStrEmail);
        getCode(mStrEmail);

        return view;
    }
    /**
     * Cancels the countdown so that no tick or finish callback runs after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mCountDownTimer.cancel();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case  R.id.reg_email_btn:
                attemptRegister();
                break;
            case R.id.reg_getcode:
                // Blocks a second request during the countdown. Once onFinish clears the flag, the
                // button works again.
                if (!mIsRunning) {
                    getCode(mStrEmail);
                }
                break;

        }
    }
    /**
     * Validates both fields and sets an error on each invalid one. Registration is sent only when
     * both pass.
     */
    private void attemptRegister() {
        // Reset errors.
        mEdtPsw.setError(null);
        mEdtCode.setError(null);
        String strCode = mEdtCode.getText().toString();
        String strPsw = mEdtPsw.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(strPsw)) {
            mEdtPsw.setError(getActivity().getString(R.string.error_psw_not_empty));
            focusView = mEdtPsw;
            cancel = true;
        } else if (strPsw.length() < 6 || strPsw.length() > 12) {
            mEdtPsw.setError(getActivity().getString(R.string.error_length));
            focusView = mEdtPsw;
            cancel = true;
        }
        // The code is checked last, so when both fields are invalid, focusView ends up on the code
        // field.
        if (TextUtils.isEmpty(strCode)) {
            mEdtCode.setError(getActivity().getString(R.string.error_code_not_empty));
            focusView = mEdtCode;
            cancel = true;
        }
        if (cancel) {
            // There was an error; don't attempt registration and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            hideKeyboard();
            doRegister(mStrEmail, strPsw, strCode);
        }
    }

    /**
     * Counts down 60 s in 1 s steps, relabelling the resend button on every tick. CountDownTimer
     * calls onTick as soon as it is started, so mIsRunning turns true immediately.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
        public void onTick(final long remaining) {
            mIsRunning = true;
            final Context context  = RegistEmailFragment.this.getActivity();
            if (context instanceof Activity) {
                final Activity activity = (Activity) context;
                // getActivity() is null after detach, and null fails the instanceof check above.
                // This guard also skips a host that is finishing or destroyed, so the button is
                // not touched then.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if(!Common.isAction(context)) return;

                // Integer division drops the milliseconds. For example, remaining = 59999 gives
                // 59, followed by the reg_timer_down_2 text.
                mBtn_getCode.setText(remaining / 1000 + context.getString(R.string.reg_timer_down_2));
                mBtn_getCode.setPressed(false);
            }

        }
        // Clears the flag before the activity checks, so a resend is possible again even when the
        // label cannot be updated.
        public void onFinish() {
            mIsRunning = false;
            final FragmentActivity context  = RegistEmailFragment.this.getActivity();
            if (context instanceof Activity) {
                Activity activity = context;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if(!Common.isAction(context)) return;
                mBtn_getCode.setText(getActivity().getString(R.string.btn_code_get_again));
                mBtn_getCode.setPressed(true);
            }

        }
    };

    /**
     * Posts the email with k = "1" to Urls.ACCOUNT_GET_CODE_EMAIL. Only result 1 starts the
     * countdown. Results 0, 2 and 3 only show a toast, any other value shows nothing, and a
     * malformed reply is only logged.
     */
    protected void getCode(String email){
        Map<String, Object> map = new HashMap<String, Object>();
        String url=Urls.ACCOUNT_GET_CODE_EMAIL;
        map.put("email", email);
        map.put("k", "1");
        OkHttpUtils.post(url, new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    if(jsonObject.getInt("result")==1){
                        ShowManager.showToast(getActivity(), R.string.check_email);
                        mCountDownTimer.start();
                    }else if(jsonObject.getInt("result")==0){
                        ShowManager.showToast(getActivity(), R.string.send_error);
                    }else if(jsonObject.getInt("result")==2){
                        ShowManager.showToast(getActivity(), R.string.account_has);
                    }else if(jsonObject.getInt("result")==3){
                        ShowManager.showToast(getActivity(), R.string.code_fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Exception e) {

            }
        }, map);

    }
    /**
     * Posts the email as login_name together with the password, the code and login_type "email".
     * The reply's result field selects the message, and only 1 counts as success. Results 6 and 7
     * share the insert_error toast.
     */
    protected void doRegister(String email,String pwd,String code){
        Map<String, Object> map = new HashMap<String, Object>();
        String url=Urls.ACCOUNT_REGISTER;
        map.put("login_name", email);
        map.put("login_pass", pwd);
        map.put("code", code);
        map.put("login_type", "email");
        OkHttpUtils.ResultCallback callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject;

                try {
                    jsonObject = new JSONObject(response);
                    if(jsonObject.getInt("result")==1){
                        ShowManager.showToast(getActivity(),R.string.register_success);
                       JSONObject uidInfo=jsonObject.getJSONObject("uid_info");
                        mUserId= uidInfo.getInt("uid");
                        // The id is saved both in preferences and in the application object, so
                        // other screens can read it in this process and after a restart.
                        mPreManager.saveInt(SharedPreManager.USER_KEY, mUserId);
                       MainApplication.getInstance().mUserId=mUserId;
                        // The user may have left this screen before the reply came.
                        if(getActivity()!=null) getActivity().finish();
                    }else if(jsonObject.getInt("result")==0){
                        ShowManager.showToast(getActivity(),R.string.psw_null);
                    }else if(jsonObject.getInt("result")==4){
                        ShowManager.showToast(getActivity(),R.string.code_error);
                    }else if(jsonObject.getInt("result")==5){
                        ShowManager.showToast(getActivity(),R.string.account_has);
                    }else if(jsonObject.getInt("result")==6){
                        ShowManager.showToast(getActivity(),R.string.insert_error);
                    }else if(jsonObject.getInt("result")==7){
                        ShowManager.showToast(getActivity(),R.string.insert_error);       }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(url, callback, map);
    }
    @Override
    protected boolean onBackPressed() {
        return false;
    }
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if(null!=view){

            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

        }

    }

}
