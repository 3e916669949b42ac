/*
 * Changes the signed-in user's password. onCreateView inflates the form and wires the button, and
 * a click runs attemptChangePsw. That method validates the old password, the new one and its
 * repeat; only when all pass does it hide the keyboard and call doChangePsw. doChangePsw posts the
 * user id with both passwords, maps the server's result code to a toast and leaves the screen on
 * success.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePswFragment extends BackHandledFragment implements View.OnClickListener {
    private static final String TAG = ChangePswFragment.class.getSimpleName();
    /**
     * Shared object for newInstance; it is created on the first call and returned on every later
     * one.
     */
    private static ChangePswFragment instance;

    private EditText mOldPswChangePsw;
    private EditText mPswChangePsw;
    private EditText mPsw2ChangePsw;
    private Button mBtnChangePsw;

    private String codeId;

    private boolean mIsRunning=false;

    public static ChangePswFragment newInstance() {
        if (instance == null) {
            instance = new ChangePswFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_changepsw, container, false);
        initChangePswView(v);

        return v;
    }

    private void initChangePswView(View v) {
        mOldPswChangePsw = (EditText) v.findViewById(R.id.oldpsw_changepsw_edit);
        mPswChangePsw = (EditText) v.findViewById(R.id.psw_changepsw_edit);
        mPsw2ChangePsw=(EditText) v.findViewById(R.id.psw2_changepsw_edit);
        mBtnChangePsw= (Button) v.findViewById(R.id.changepsw_button);
        mBtnChangePsw.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.changepsw_button:
                attemptChangePsw();
                break;
        }
    }
    /**
     * Each failing check sets its field's error and moves focus to that field. The old-password
     * check runs last, so it gets focus whenever it fails. For example, an empty old password and
     * a 3-character new password both get errors, and the cursor lands on the old-password field.
     */
    private void attemptChangePsw() {
        mOldPswChangePsw.setError(null);
        mPswChangePsw.setError(null);
        mPsw2ChangePsw.setError(null);
        android.view.View focusView=null;
        boolean cancel=false;
        String oldPsw=mOldPswChangePsw.getText().toString();
        String psw=mPswChangePsw.getText().toString();
        String psw2=mPsw2ChangePsw.getText().toString();
        // The new password must be 6 to 12 characters long; an empty one gets the same length
        // message.
        if (TextUtils.isEmpty(psw)) {
            mPswChangePsw.setError(getActivity().getString(R.string.error_length));
            focusView = mPswChangePsw;
            cancel = true;
        } else if (psw.length() < 6 || psw.length() > 12) {
            mPswChangePsw.setError(getActivity().getString(R.string.error_length));
            focusView = mPswChangePsw;
            cancel = true;
        }
        // The repeat is checked in steps, and only the first failure is shown: empty, wrong
        // length, not equal to the new password, then equal to the old one. The last step is
        // reached only when both new fields match, so it compares the new password with the old.
        if (TextUtils.isEmpty(psw2)) {
            mPsw2ChangePsw.setError(getActivity().getString(R.string.error_psw_not_empty));
            focusView = mPsw2ChangePsw;
            cancel = true;
        } else if(psw2.length() < 6 || psw2.length() > 12) {
            mPsw2ChangePsw.setError(getActivity().getString(R.string.error_length));
            focusView = mPsw2ChangePsw;
            cancel = true;
        }else if(!psw2.equals(psw)){
            mPsw2ChangePsw.setError(getActivity().getString(R.string.regist_error_psw_not_same));
            focusView = mPsw2ChangePsw;
            cancel = true;
        }else if(psw2.equals(oldPsw)){
            mPsw2ChangePsw.setError(getActivity().getString(R.string.psw_same));
            focusView = mPsw2ChangePsw;
            cancel = true;
        }
        if (TextUtils.isEmpty(oldPsw)) {
            mOldPswChangePsw.setError(getActivity().getString(R.string.error_psw_not_empty));
            focusView = mOldPswChangePsw;
            cancel = true;
        }

        if(cancel){
            focusView.requestFocus();
        }else{
            hideKeyboard();
            // The user id comes from MainApplication, not from the form.
            doChangePsw(MainApplication.getInstance().mUserId,psw,oldPsw);

        }

    }

    protected void doChangePsw(int id,String psw,String oldPsw) {
        Map<String,Object> params=new HashMap<String,Object>();
        // The new password is sent as login_pass and the current one as old_login_pass.
        params.put("uid",id);
        params.put("login_pass",psw);
        params.put("old_login_pass",oldPsw);
        OkHttpUtils.ResultCallback resultCallback=new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // Drops the reply once the fragment is detached, since getActivity then returns
                // null and there is no host for the toast or the back step.
                if (!isAdded()) return;
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    jsonObject.getInt("result");
                    // Result 1 shows success and goes back; results 0, 2 and 4 show their own
                    // messages, and any other code shows nothing.
                    if(jsonObject.getInt("result")==1){
                        ShowManager.showToast(getActivity(),getString(R.string.changepsw_sucess));
                        getActivity().onBackPressed();
                    }else if(jsonObject.getInt("result")==0){
                        ShowManager.showToast(getActivity(),getString(R.string.changepsw_fail));
                    }else if(jsonObject.getInt("result")==2){
                        ShowManager.showToast(getActivity(),getString(R.string.changepsw_info_missing));
                    }else if(jsonObject.getInt("result")==4){
                        ShowManager.showToast(getActivity(),getString(R.string.changepsw_oldpsw_error));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.ACCOUNT_CHANGE_PSW,resultCallback,params);
    }
    /**
     * Hides the keyboard for the focused view; when no view has focus, there is nothing to hide.
     */
    private void hideKeyboard() {
        android.view.View view = getActivity().getCurrentFocus();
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
