/*
 * Lets a signed-in user bind a phone number or email address to the account identified by
 * MainApplication's mUserId. onCreateView inflates the form, reads the "bind_type" argument to
 * pick the account hint, and calls NeedPsw, whose server reply decides whether the password field
 * is shown and required. The get-code button checks the account format for that type and, when no
 * countdown is running, calls getCode. On success getCode starts the 60-second mCountDownTimer.
 * The submit button runs attemptBind, which checks the fields and passes them to dobind for the
 * bind request. mIsRunning and isNeedPsw are shared between these callbacks and the click
 * handlers.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BindFragment extends BackHandledFragment implements View.OnClickListener {
    private static final String TAG = BindFragment.class.getSimpleName();
    /**
     * Holds the single object handed out by newInstance; it is static, so it lives as long as the
     * class does.
     */
    private static BindFragment instance;

    private AutoCompleteTextView mACTAcount;
    private EditText mBindCode;
    private EditText mBindPsw;
    private Button mBtnGetCode;
    private Button mBtnBindSubmit;
    private String mBind_tyle;
    /**
     * True from the countdown's first tick until it finishes; while it is true, a get-code click
     * sends no request.
     */
    private boolean mIsRunning=false;
    /**
     * Starts true, so the password is required until NeedPsw gets a result of 1; any other reply,
     * or a failed request, leaves it as it is.
     */
    private boolean isNeedPsw=true;

    public BindFragment(){}

    /**
     * The bind type is set through this constructor, in the arguments, so the system keeps it when
     * it re-creates the fragment with the no-arg constructor; onCreateView calls contains on it.
     */
    public BindFragment(String bind_type){
      Bundle args=new Bundle();
      args.putString("bind_type",bind_type);
      setArguments(args);
    }

    /**
     * Returns one shared instance created with the no-arg constructor, so it has no bind type and
     * keeps the layout's hint unless the caller sets the "bind_type" argument.
     */
    public static BindFragment newInstance() {
        if (instance == null) {
            instance = new BindFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_bind_other, container, false);
        mACTAcount= (AutoCompleteTextView) v.findViewById(R.id.acount_bind_act);
        mBindCode= (EditText) v.findViewById(R.id.code_bind_edit);
        mBindPsw=(EditText) v.findViewById(R.id.psw_bind_edit);
        mBtnGetCode=(Button) v.findViewById(R.id.get_code_bind_btn);
        mBtnBindSubmit=(Button) v.findViewById(R.id.bind_submit_btn);
        mBtnGetCode.setOnClickListener(this);
        mBtnBindSubmit.setOnClickListener(this);

        // With no arguments or no "bind_type" key, the type becomes empty, so the contains checks
        // below need no null check.
        mBind_tyle=getArguments()==null?"":getArguments().getString("bind_type","");
        // Only a type containing "phone" or "email" changes the hint; any other value, or none
        // (read as empty), keeps the layout's default hint.
        if(mBind_tyle.contains("phone")){
            mACTAcount.setHint(getActivity().getString(R.string.bind_input_phone));
        }else if(mBind_tyle.contains("email")){
            mACTAcount.setHint(getActivity().getString(R.string.bind_input_email));
        }
        NeedPsw();
        return v;
    }

    // Asks the server whether a password must be entered; result 1 hides the password field.
    private void NeedPsw() {
        Map<String, Object> params=new HashMap<String, Object>();
        params.put("uid", MainApplication.getInstance().mUserId);
        OkHttpUtils.ResultCallback resultCallback=new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    // A result other than 1 or 0 changes nothing, and a reply without "result"
                    // ends in the catch block with the field unchanged.
                    if(jsonObject.getInt("result")==1){
                        mBindPsw.setVisibility(View.GONE);
                        isNeedPsw=false;
                    }else if(jsonObject.getInt("result")==0){
                        mBindPsw.setVisibility(View.VISIBLE);
                        isNeedPsw=true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
        OkHttpUtils.post(Urls.ACCOUNT_BIND_YANZHENG,resultCallback,params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so the timer does not keep rewriting mBtnGetCode after the fragment
        // is destroyed.
        mCountDownTimer.cancel();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.get_code_bind_btn:
                // An empty account only shows a toast; with a non-empty account and a type
                // containing neither "phone" nor "email", this button does nothing.
                if (TextUtils.isEmpty(mACTAcount.getText().toString())) {
                    ShowManager.showToast(getActivity(), getString(R.string.error_account_not_empty));
                } else {
                    // The format is checked against the bind type, not guessed from the input:
                    // under a phone type, an email address gets the phone-format message.
                    if (mBind_tyle.contains("phone")) {
                        if (!checkMobileNumber(mACTAcount.getText().toString())) {
                            ShowManager.showToast(getActivity(), getActivity().getResources().getString(R.string.bind_format_phone));
                            mACTAcount.setError(getActivity().getResources().getString(R.string.bind_format_phone));
                        }else{
                            // Clicks during the countdown are ignored, which keeps this button
                            // from sending a second code request within the 60 seconds.
                            if (!mIsRunning) {
                                getCode(mACTAcount.getText().toString());
                            }
                        }
                    }else if(mBind_tyle.contains("email")){
                        if (!isEmail(mACTAcount.getText().toString())) {
                            ShowManager.showToast(getActivity(), getActivity().getResources().getString(R.string.bind_format_email));
                            mACTAcount.setError(getActivity().getResources().getString(R.string.bind_format_email));
                        }else{
                            if (!mIsRunning) {
                                getCode(mACTAcount.getText().toString());
                            }
                        }
                    }
                }
                break;
            case R.id.bind_submit_btn:
                attemptBind();
                break;
        }
    }
    /**
     * Clears old errors, then checks the password (only when isNeedPsw is true), the account and
     * the code, in that order. Each failing field gets its error, and focus goes to the last one
     * that failed. For example, an empty account and an empty code mark both fields, and the
     * cursor lands on the code field. Only when all checks pass does it hide the keyboard and call
     * dobind.
     */
    private void attemptBind() {
        mACTAcount.setError(null);
        mBindPsw.setError(null);
        mBindCode.setError(null);
        String acount=mACTAcount.getText().toString();
        String psw=mBindPsw.getText().toString();
        String code=mBindCode.getText().toString();
        boolean cancel=false;
        View focus=null;
        if(isNeedPsw){
            if(TextUtils.isEmpty(psw)){
                mBindPsw.setError(getActivity().getString(R.string.error_psw_not_empty));
                focus=mBindPsw;
                cancel=true;
            }
        }

        if (TextUtils.isEmpty(acount)) {
            mACTAcount.setError(getActivity().getString(R.string.error_account_not_empty));
            focus = mACTAcount;
            cancel = true;
        }
        if (TextUtils.isEmpty(code)) {
            mBindCode.setError(getActivity().getString(R.string.error_code_not_empty));
            focus = mBindCode;
            cancel = true;
        }
        if (cancel) {
            focus.requestFocus();
        } else {
                hideKeyboard();
                dobind(acount,psw,code);

        }
    }

    /**
     * Accepts 11 digits starting with 1 followed by 3, 4, 5, 7, 8 or 9, or 10 digits starting with
     * 09. Any other length returns false before a pattern is compiled, so a 12-digit number fails
     * on length alone.
     */
    public static boolean checkMobileNumber(String mobiles) {
        boolean flag = false;
        if (mobiles.length() == 11) {
            try {
                Pattern regex = Pattern
                        .compile("^1[345789]\\d{9}$");
                Matcher matcher = regex.matcher(mobiles);
                flag = matcher.matches();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mobiles.length() == 10) {
            try {
                Pattern regex = Pattern
                        .compile("^09[0123456789]{1}\\d{7}$");
                Matcher matcher = regex.matcher(mobiles);
                flag = matcher.matches();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    public static Boolean isEmail(String email) {
        Boolean flag = false;
        String strPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})$";
        if (email.matches(strPattern)) {
            flag = true;
        }
        return flag;
    }
    /**
     * Sends the account as login_name, together with the code, the user id and the raw bind type
     * as login_type. The password is added only when isNeedPsw is true, so a hidden password field
     * is not sent.
     */
    private void dobind(String acount, String psw, String code) {
        Map<String ,Object> params=new HashMap<>();
        params.put("login_name",acount);
        params.put("code",code);
        if(isNeedPsw){
            params.put("login_pass",psw);
        }
        params.put("uid", MainApplication.getInstance().mUserId);
        params.put("login_type",mBind_tyle);
        OkHttpUtils.ResultCallback<String> resultCallback=new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (getActivity() == null) return;
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    // Result 1 means the account is bound: a toast shows and onBackPressed leaves
                    // this screen. Results 0, 4, 5 and 6 each show their own message, and any
                    // other code shows nothing.
                    if(jsonObject.getInt("result")==1){
                        ShowManager.showToast(getActivity(),R.string.bind_success);
                        getActivity().onBackPressed();
                    }else if(jsonObject.getInt("result")==0){
                        ShowManager.showToast(getActivity(),R.string.psw_null);
                    }else if(jsonObject.getInt("result")==4){
                        ShowManager.showToast(getActivity(),R.string.code_error);
                    }else if(jsonObject.getInt("result")==5){
                        ShowManager.showToast(getActivity(),R.string.account_has);
                    }else if(jsonObject.getInt("result")==6){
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
        OkHttpUtils.post(Urls.ACCOUNT_BIND,resultCallback,params);
    }

    /**
     * Picks the endpoint from the input itself, testing for an email address before a phone
     * number, and sends the input under "email" or "phone" together with the fixed "k" value. On
     * the click path the format has already been checked for the bind type, so one of the two
     * branches matches.
     */
    protected void getCode(final String username) {
        Map<String, Object> params = new HashMap<String, Object>();
        String url = null;
        if (isEmail(username)) {
            url = Urls.ACCOUNT_GET_CODE_EMAIL;
            params.put("email", username);
        } else if (checkMobileNumber(username)) {
            url = Urls.ACCOUNT_GET_CODE_PHONE;
            params.put("phone", username);
        }
        params.put("k","1");
        OkHttpUtils.post(url, new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // After the user left, the countdown must not start on a detached fragment.
                if (getActivity() == null) return;
                try {
                    JSONObject resultJson = new JSONObject(response);
                    // Only result 1 starts the countdown; results 0, 2 and 3 show messages and
                    // leave the button free for another try.
                    if (resultJson.getInt("result") == 1) {
                        if (isEmail(username)) {
                            ShowManager.showToast(getActivity(),R.string.check_email);
                        } else if (checkMobileNumber(username)) {
                            ShowManager.showToast(getActivity(),R.string.check_phone);
                        }
                        mCountDownTimer.start();
                    } else if (resultJson.getInt("result") == 0) {
                        ShowManager.showToast(getActivity(),R.string.send_error);
                    } else if (resultJson.getInt("result") == 2) {
                        ShowManager.showToast(getActivity(),R.string.account_has);
                    } else if (resultJson.getInt("result") == 3) {
                        ShowManager.showToast(getActivity(),R.string.code_fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Exception e) {

            }
        }, params);

    }


    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }
    /**
     * Runs for 60000 ms with a tick every 1000 ms. Each tick writes the whole seconds left before
     * the btn_code_end text, so 45000 ms left shows 45.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(60000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            mIsRunning = true;
            mBtnGetCode.setText(millisUntilFinished / 1000
                    + getString(R.string.btn_code_end));
        }

        @Override
        public void onFinish() {
            // Clearing the flag here lets the next get-code click send a request again.
            mIsRunning = false;
            mBtnGetCode.setText(getActivity().getString(R.string.btn_code_get_again));
        }
    };


    /**
     * Hides the soft keyboard using the focused view's window token; when no view has focus, it
     * does nothing.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }
}
