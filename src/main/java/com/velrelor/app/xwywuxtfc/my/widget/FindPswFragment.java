/*
 * Runs the first step of password reset. The user types an account, which must be non-empty and
 * must match either the email pattern or one of two phone number patterns. A matching account is
 * posted to the server to check that it exists. On a positive reply, the email or phone reset
 * fragment replaces this one, receiving the account and going on the back stack. The register link
 * opens the login fragment the same way. Format errors and an unknown account are reported by
 * toast, and other replies change nothing.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.app.Activity;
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

public class FindPswFragment extends BackHandledFragment implements View.OnClickListener {
    private static final String TAG = FindPswFragment.class.getSimpleName();
    private static FindPswFragment instance = null;
    private Button mBtnConfirm;
    private EditText mEdtAccount;
    private TextView mTxtRegist;
    private FragmentManager fm;
    private FragmentTransaction ft;
    /**
     * Returns one static instance shared by all callers, created on first call.
     */
    public static FindPswFragment newInstance() {
        if (instance == null) {
            instance = new FindPswFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_find_psw, container, false);
        mBtnConfirm = rootView.findViewById(R.id.find_psw_confirm_btn);
        mTxtRegist = rootView.findViewById(R.id.regist_txt);
        mEdtAccount = rootView.findViewById(R.id.find_psw_edit_edit);

        mBtnConfirm.setOnClickListener(this);
        mTxtRegist.setOnClickListener(this);
        // A transaction can be committed only once, so each navigation below begins its own.
        fm = getFragmentManager();

        //抽取出来做成aaction bar来控制添加返回与标题
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back stack entry to return to the previous screen.
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setTitle(R.string.reg_reset_psw);

        //判断是否点击虚拟键盘完成以校验账号
        mEdtAccount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on the account field hides the keyboard and runs the same check as the
                // confirm button; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputMethodManager = (InputMethodManager) textView.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    attemptCheck();
                    return true;
                }
                return false;
            }
        });


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_psw_confirm_btn:
                attemptCheck();
                break;
            case R.id.regist_txt:
                // Adds the login screen to the back stack, so back returns here; the four
                // animations cover enter and exit and their reverse on pop.
                ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.fm_enter,R.anim.fm_exit,R.anim.fm_pop_enter,R.anim.fm_pop_exit);
                ft.replace(R.id.frame_mine, new LoginRegFragment());
                ft.addToBackStack("tag");
                ft.commit();
                break;
        }
    }



    //验证账号输入相关
    private void attemptCheck() {

        // Reset errors.
        mEdtAccount.setError(null);
        String account = mEdtAccount.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Only emptiness is checked here; the account format is checked afterwards in CheckAcount,
        // which reports its error by toast instead of on the field.
        if (TextUtils.isEmpty(account)) {
            mEdtAccount.setError(getActivity().getString(R.string.error_account_not_empty));
            focusView = mEdtAccount;
            cancel = true;
        }
        if (cancel) {
            //如果cancel判断为true表示里有多项中至少有一个没有填写。则进点击事件无效
            focusView.requestFocus();
        } else {
            //隐藏键盘
            hideKeyboard();
            CheckAcount(account);
        }
    }

    // 后台校验用户名
    private void checkAccountExists(final String accountReg, final int type) {
        // type is 1 for an email account and 0 for a phone number, as chosen by CheckAcount, and
        // it picks the next screen on success.
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("login_name",accountReg);
        OkHttpUtils.ResultCallback<String> resultCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // Drops the reply when the fragment is detached, since the transaction and toast
                // below need its activity and manager.
                if (!isAdded()) return;
                try {
                    JSONObject obj = new JSONObject(response);
                    // Result 1 means the account exists; type 1 goes to the email reset screen and
                    // type 0 to the phone reset screen, each added to the back stack, also when the
                    // reply comes after the state was saved.
                    if (obj.getInt("result") == 1) {
                        if (type == 1) {
                            ft = fm.beginTransaction();
                            ft.setCustomAnimations(R.anim.fm_enter,R.anim.fm_exit,R.anim.fm_pop_enter,R.anim.fm_pop_exit);
                            ft.replace(R.id.frame_mine, new FindPswEmailFragment(accountReg));
                            ft.addToBackStack("tag");
                            ft.commitAllowingStateLoss();
                        } else if (type == 0) {
                            ft = fm.beginTransaction();
                            ft.setCustomAnimations(R.anim.fm_enter,R.anim.fm_exit,R.anim.fm_pop_enter,R.anim.fm_pop_exit);
                            ft.replace(R.id.frame_mine, new FindPswPhoneFragment(accountReg));
                            ft.addToBackStack("tag");
                            ft.commitAllowingStateLoss();
                        }

                    } else if (obj.getInt("result") == 0) {

                        ShowManager.showToast(getActivity(), getString(R.string.account_null));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.ACCOUNT_CHECK_BE,resultCallback,map);


    }
    // 验证账号的格式与合法性
    private void CheckAcount(String accountReg) {
        // The email test runs first, so a string that is an email never reaches the phone check; a
        // string matching neither shows a format error and sends no request.
        if (isEmail(accountReg)) {
            checkAccountExists(accountReg, 1);
        } else if (checkMobileNumber(accountReg)) {
            checkAccountExists(accountReg, 0);
        } else {
            ShowManager.showToast(getActivity(), getString(R.string.regist_account_format_error));
        }
    }
    //隐藏键盘
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // 判断是否是电子邮箱
    public static Boolean isEmail(String strEmail) {
        String strPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})$";
        if (strEmail.matches(strPattern)) {
            return true;
        } else {
            return false;
        }
    }

    // 判断是否是手机号
    public static boolean checkMobileNumber(String mobileNumber) {
        // Only lengths 11 and 10 can pass; any other length returns false without matching.
        boolean isValid = false;
        if (mobileNumber.length() == 11) {
            // Eleven digits starting with 1 and then one of 3, 4, 5, 7, 8 or 9, so "13812345678"
            // passes and "12812345678" fails.
            String expression = "^1[345789]\\d{9}$";
            Pattern pattern = null;
            Matcher matcher = null;
            try {
                pattern = Pattern.compile(expression);
                matcher = pattern.matcher(mobileNumber);
                isValid = matcher.matches();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return isValid;
        } else if (mobileNumber.length() == 10){
            // Ten digits starting with 09 and then eight more digits, so "0912345678" passes and
            // "0812345678" fails.
            String expression = "^09[0123456789]{1}\\d{7}$";
            Pattern pattern = null;
            Matcher matcher = null;
            try {
                pattern = Pattern.compile(expression);
                matcher = pattern.matcher(mobileNumber);
                isValid = matcher.matches();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return isValid;
        }

        return isValid;
    }
}
