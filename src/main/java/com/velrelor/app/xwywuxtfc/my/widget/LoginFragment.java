/*
 * Runs four panels (login, register, password reset and account) inside one inflated layout and
 * switches between them by visibility and slide animations. Clicks from every panel go to onClick.
 * It checks connectivity, validates input in attemptLogin, attemptRegister or attemptFindPsw, and
 * posts form requests through OkHttpUtils; the JSON callbacks show toasts and update mUserId,
 * mIsLogin and mLoginTag. At view creation, the user id saved in SharedPreManager decides whether
 * the account panel is shown, and UserinfoPresenter fills that panel through addUser and
 * addBindInfo. The root view catches back presses in getFocus and routes them through goBack,
 * which reads mLoginTag and mIsLogin to pick the next panel or hand back to the activity.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.activity.CollectActivity;
import com.velrelor.app.xwywuxtfc.activity.DownActivity;
import com.velrelor.app.xwywuxtfc.activity.MybodanActivity;
import com.velrelor.app.xwywuxtfc.activity.RecordActivity;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.SharedPreManager;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.json.BindInfoBean;
import com.velrelor.app.xwywuxtfc.json.UserBean;
import com.velrelor.app.xwywuxtfc.my.presenter.UserinfoPresenter;
import com.velrelor.app.xwywuxtfc.my.presenter.UserinfoPresenterImpl;
import com.velrelor.app.xwywuxtfc.my.view.UserinfoView;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** 登录、我的 {@link OnFragmentInteractionListener} */
public class LoginFragment extends Fragment implements UserinfoView,
        View.OnClickListener {

    private static final String TAG = "LoginFragment";
    /**
     * Never assigned in this class. onButtonPressed skips the call while it is null, and onDetach
     * clears it so a detached fragment cannot reach the old activity.
     */
    private OnFragmentInteractionListener mListener;

    // 自动补全账号编辑框
    private AutoCompleteTextView mAccountView;
    // 密码输入框
    private EditText mPasswordView;
    // 是否登陆
    private boolean mIsLogin = false;
    // 界面状态标记，为 3 时返回键交给 Activity 处理
    private int mLoginTag = 0;

    /**
     * Created in onCreateView before any request can run. It persists the logged-in user id under
     * USER_KEY: a positive id is written on login or register, and -1 is written on exit.
     */
    private SharedPreManager mPreManager;
    // 注册按钮
    private Button btn_Register;
    // 找回密码按钮
    private Button mBtn_FindPsw;
    // 切换账号按钮
    private Button btn_ExitAccount;
    // 修改账号密码
    private Button btn_changepsw_Account;
    // 获取注册验证码
    private Button btn_getCode;
    // 注册账号
    private AutoCompleteTextView mAccountRegister;
    // 注册密码
    private EditText mPswRegister;
    // 确认密码
    private EditText mPsw2Register;
    // 验证码编辑框
    private EditText mCodeRegister;
    // 到注册按钮
    private TextView mTv_FindPsw_Register;
    /**
     * The forgot-password link on the login panel; clicking it switches to the reset panel and
     * marks codes as being for reset.
     */
    private TextView mTxt_FindPsw;
    /**
     * Loaded from preferences in onCreateView, then replaced by the uid from a login or register
     * response. Every loadUserinfo call and the change-userinfo request send it as a decimal
     * string or number.
     */
    private int mUserId;

    /**
     * Shows the nickname from updateView. When the nickname is empty, updateBindView writes a
     * bound phone number or email here instead.
     */
    private TextView mTxtAccountName;
    /**
     * Only one panel is meant to be visible at a time; onCreateView, goBack, updateView,
     * doExitAccount and the panel-switch clicks each hide the others when they show one.
     */
    private View mViewLogin, mViewRegister, mViewAccount, mViewFindPsw;
    /**
     * Keeps the last bind list the presenter delivered; the bind rows themselves are filled
     * straight from the callback argument.
     */
    private List<BindInfoBean> mBindInfoData;
    private ImageView iv_personal_icon;

    /**
     * Set by addUser. updateBindView reads its nickname to decide whether a bound login name
     * should stand in as the account name.
     */
    private UserBean mUser;
    private TextView mTxtStatePhone, mTxtStateEmail;
    /**
     * Entry rows on the account panel. Each routes its click to onClick, and the two bind rows are
     * disabled by updateBindView once that type is bound.
     */
    private View VBindPhone, mVBindEmail, mVMyBdoan, mVFeedBack, mVSet, mVVip;
    private AutoCompleteTextView mAccountFindPsw;
    private EditText mPasswordFindPsw;
    private EditText mPassword2FindPsw;
    private Button mBtn_getCode_FindPsw;
    private EditText mCodeFindPsw;

    /**
     * Shared by both countdowns: true from the first tick until onFinish. While it is true, both
     * get-code buttons skip getCode, so a countdown started on one panel also blocks requests from
     * the other.
     */
    private boolean mIsRunning = false;
    private TextView mTvMyRecent;
    private TextView mTvMyCollect;
    private TextView mTvMyDown;
    private TextView mTxt_JifenCount;
    /**
     * Set when the bind page is opened. onResume then reloads user info once on return so the new
     * binding shows, and clears the flag.
     */
    private boolean isGoBind = false;
    /**
     * Reassigned from the host activity on every onCreateView; being static, it outlives any
     * single fragment instance.
     */
    private static Context applicationContext;

    // 获取验证码是否用于注册
    private boolean isGoRegister_GetCode = true;

    /**
     * Countdown for the register code button: 60 seconds with a tick each second. getCode starts
     * it after a successful send when isGoRegister_GetCode is true.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Setting the flag on every tick, not once at start, keeps it true for the whole run.
            mIsRunning = true;
            FragmentActivity activity = getActivity();
            // getActivity() returns null after detach, so the instanceof test fails and the label
            // is left alone. The finishing or destroyed check also stops writes to a dying window.
            if (activity instanceof Activity) {
                if (activity.isFinishing() || activity.isDestroyed())
                    return;
                if (Common.isAction(activity)) {
                    // Integer division turns the remaining milliseconds into whole seconds, so
                    // 45800 ms shows as 45 followed by the suffix string.
                    btn_getCode.setText((millisUntilFinished / 1000) + getActivity().getString(R.string.btn_code_end));
                }
            }

        }

        @Override
        public void onFinish() {
            // Clearing the flag re-enables code requests on both panels, and the button text
            // changes to the get-again string.
            mIsRunning = false;
            FragmentActivity activity = getActivity();
            if (activity instanceof Activity) {
                if (activity.isFinishing() || activity.isDestroyed())
                    return;
                if (Common.isAction(activity)) {
                    btn_getCode.setText(getActivity().getString(R.string.btn_code_get_again));
                }
            }
        }
    };

    /**
     * Same 60 second, one-second-tick countdown for the reset panel's code button. getCode starts
     * this one when isGoRegister_GetCode is false.
     */
    CountDownTimer mCountDownTimer_findpsw = new CountDownTimer(60 * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            mIsRunning = true;
            FragmentActivity activity = getActivity();
            if (activity instanceof Activity) {
                if (activity.isFinishing() || activity.isDestroyed())
                    return;
                if (Common.isAction(activity))
                    mBtn_getCode_FindPsw.setText((millisUntilFinished / 1000) + getString(R.string.btn_code_end));
            }

        }

        @Override
        public void onFinish() {
            // Ends the shared busy state, so either panel may request a code again.
            mIsRunning = false;
            FragmentActivity activity = getActivity();
            mBtn_getCode_FindPsw.setText(getActivity().getString(R.string.btn_code_get_again));
            if (activity instanceof Activity) {
                if (activity.isFinishing() || activity.isDestroyed())
                    return;
                if (Common.isAction(activity)) {
                    mBtn_getCode_FindPsw.setText(getActivity().getString(R.string.btn_code_get_again));
                }
            }
        }
    };

    /**
     * Created in onCreate. It loads user info and bind info for mUserId and answers through
     * addUser and addBindInfo.
     */
    private UserinfoPresenter mUserPresenter;
    // 手机正则
    private static final Pattern PHONE1 = Pattern
            .compile("^(13[0-9]|15[0-9]|153|15[6-9]|180|18[23]|18[5-9])\\d{8}$"); // 验证手机号
    // 邮箱正则
    private static final Pattern EMAIL = Pattern
            .compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})$");

    /**
     * Attached to the register and reset fields and buttons. On back it calls getFocus so the root
     * view takes focus, then returns false so the field's own handling still runs.
     */
    private View.OnKeyListener backlistener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                getFocus();
            }
            return false;
        }
    };

    /**
     * The presenter is built here, before onCreateView, because onCreateView may call loadUserinfo
     * right away for a saved user.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserPresenter = new UserinfoPresenterImpl(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // All four panels must be bound before the saved-login check below changes their
        // visibility.
        initLoginView(view);
        initAccountView(view);
        initRegisterView(view);
        initFindPswView(view);
        applicationContext = getActivity().getApplicationContext();
        mPreManager = new SharedPreManager(getActivity());
        // The saved id decides the start state. A positive value counts as logged in;
        // doExitAccount stores -1, which falls into the logged-out branch.
        mUserId = mPreManager.getInt(SharedPreManager.USER_KEY);
        if (mUserId > 0) {
            mViewLogin.setVisibility(View.GONE);
            mViewRegister.setVisibility(View.GONE);
            mViewFindPsw.setVisibility(View.GONE);
            mViewAccount.setVisibility(View.VISIBLE);
            // The request result comes back through addUser and addBindInfo, which fill and show
            // the account panel.
            mUserPresenter.loadUserinfo("result", "" + mUserId);
            // Publishes the restored id app-wide so other screens see the same user.
            MainApplication.getInstance().mUserId = mUserId;
        } else {
            // Logged out: the layout's default panel stays visible, and goBack treats the state as
            // not logged in.
            mIsLogin = false;
        }
        return view;
    }

    // ----------------------------------------------用户信息--------------------------------------------------------------
    private void initAccountView(View view) {
        // Binds the account panel. Every tappable item on it reports to onClick, which dispatches
        // by view id.
        mViewAccount = view.findViewById(R.id.view_account);
        btn_ExitAccount = (Button) view.findViewById(R.id.exit_account_btn);
        btn_changepsw_Account = (Button) view.findViewById(R.id.changepwd_account_btn);

        mTxt_JifenCount = (TextView) view.findViewById(R.id.my_jifen_count);

        mVBindEmail = view.findViewById(R.id.my_email_bind);
        VBindPhone = view.findViewById(R.id.my_phone_bind);

        mVMyBdoan = view.findViewById(R.id.my_bodan);
        mVFeedBack = view.findViewById(R.id.my_feedback);
        mVSet = view.findViewById(R.id.my_set);
        mVVip = view.findViewById(R.id.my_vip);
        mTxtStateEmail = (TextView) view.findViewById(R.id.bind_email_state);
        mTxtStatePhone = (TextView) view.findViewById(R.id.bind_phone_state);

        iv_personal_icon = (ImageView) view.findViewById(R.id.img_head);

        mTxtAccountName = (TextView) view.findViewById(R.id.my_account_name);

        mTvMyRecent = (TextView) view.findViewById(R.id.my_history);
        mTvMyCollect = (TextView) view.findViewById(R.id.my_collect);
        mTvMyDown = (TextView) view.findViewById(R.id.my_down);

        btn_changepsw_Account.setOnClickListener(this);
        btn_ExitAccount.setOnClickListener(this);
        mTvMyRecent.setOnClickListener(this);
        mTvMyCollect.setOnClickListener(this);
        mTvMyDown.setOnClickListener(this);
        mTxt_JifenCount.setOnClickListener(this);
        mVMyBdoan.setOnClickListener(this);
        mVFeedBack.setOnClickListener(this);
        mVSet.setOnClickListener(this);
        mVBindEmail.setOnClickListener(this);
        VBindPhone.setOnClickListener(this);
        mVVip.setOnClickListener(this);
    }

    // ----------------------------------------------------找回密码--------------------------------------------------------
    private void initFindPswView(View view) {
        // Binds the reset panel. Its inputs share backlistener so back from any field returns
        // focus to the root key handler.
        mViewFindPsw = view.findViewById(R.id.view_find_psw);
        mAccountFindPsw = (AutoCompleteTextView) view.findViewById(R.id.find_psw_act_account);

        mCodeFindPsw = (EditText) view.findViewById(R.id.code_find_psw_edit);

        mPasswordFindPsw = (EditText) view.findViewById(R.id.psw_find_psw_edit);

        mPassword2FindPsw = (EditText) view.findViewById(R.id.psw2_find_psw_edit);

        mBtn_getCode_FindPsw = (Button) view.findViewById(R.id.get_code_find_psw_btn);

        mTv_FindPsw_Register = (TextView) view.findViewById(R.id.find_psw_register);
        mBtn_FindPsw = (Button) view.findViewById(R.id.find_psw_button);

        mAccountFindPsw.setOnKeyListener(backlistener);
        mBtn_getCode_FindPsw.setOnClickListener(this);
        mBtn_FindPsw.setOnClickListener(this);
        mTv_FindPsw_Register.setOnClickListener(this);
        mCodeFindPsw.setOnKeyListener(backlistener);
        mPasswordFindPsw.setOnKeyListener(backlistener);
        mPassword2FindPsw.setOnKeyListener(backlistener);
        mBtn_FindPsw.setOnKeyListener(backlistener);
    }

    // ----------------------------------------------------注册----------------------------------------------------------
    private void initRegisterView(View view) {
        // Binds the register panel. Both buttons dispatch through onClick, and every input and
        // button uses backlistener for back handling.
        mViewRegister = view.findViewById(R.id.view_register);
        mAccountRegister = (AutoCompleteTextView) view.findViewById(R.id.register_act_account);
        mPswRegister = (EditText) view.findViewById(R.id.psw_register_edit);
        mPsw2Register = (EditText) view.findViewById(R.id.psw2_register_edit);
        btn_Register = (Button) view.findViewById(R.id.register_button);
        btn_getCode = (Button) view.findViewById(R.id.get_code_register_btn);
        mCodeRegister = (EditText) view.findViewById(R.id.code_register_edit);
        btn_Register.setOnClickListener(this);
        btn_getCode.setOnClickListener(this);

        mAccountRegister.setOnKeyListener(backlistener);
        mPswRegister.setOnKeyListener(backlistener);
        mPsw2Register.setOnKeyListener(backlistener);
        mCodeRegister.setOnKeyListener(backlistener);
        btn_getCode.setOnKeyListener(backlistener);
        btn_Register.setOnKeyListener(backlistener);

        // Lets the keyboard action on the confirm-password field submit the form without tapping
        // the button.
        mPsw2Register.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Fires for the custom register action id or for IME_ACTION_NONE, and returning
                // true consumes the event. Any other action falls through to default handling.
                if (id == R.id.register || id == EditorInfo.IME_ACTION_NONE) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });
    }

    // ----------------------------------------------------登录------------------------------------------------------------
    private void initLoginView(View view) {
        // Binds the login panel. The sign-in and register links are kept only as locals because
        // nothing else in the class changes them after setup.
        mViewLogin = view.findViewById(R.id.view_login);
        mAccountView = (AutoCompleteTextView) view.findViewById(R.id.login_act_acount);
        mPasswordView = (EditText) view.findViewById(R.id.login_et_password);
        Button mSignInButton = (Button) view.findViewById(R.id.sign_in_button);
        TextView mSignRegisterButton = (TextView) view.findViewById(R.id.register_txt);
        mTxt_FindPsw = (TextView) view.findViewById(R.id.forgot_psw_txt);
        mTxt_FindPsw.setOnClickListener(this);

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The custom login action id or IME_ACTION_NONE submits through attemptLogin; any
                // other action is left to default handling.
                if (id == R.id.login || id == EditorInfo.IME_ACTION_NONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        mSignRegisterButton.setOnClickListener(this);
        mSignInButton.setOnClickListener(this);
    }

    /**
     * Forwards a Uri to the listener when one is set; with mListener null it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Uses the deprecated Activity overload and does not set mListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Runs on every return to this screen, including coming back from the bind page or any page
     * opened from the account panel.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        // One-shot: the flag is cleared so later resumes do not refetch.
        if (isGoBind) {
            mUserPresenter.loadUserinfo("result", "" + mUserId);
            isGoBind = false;
        }
        // Focus is re-taken on each resume because the opened activity or an edit field may have
        // held it, and only a focused root receives the back key.
        getFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Both countdowns are cancelled so no tick or finish callback runs after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mCountDownTimer.cancel();
        mCountDownTimer_findpsw.cancel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Host-side callback type for onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Single dispatcher for every clickable view in the four panels.
     */
    @Override
    public void onClick(View v) {
        // With no network, nothing is dispatched, not even plain panel switches, and a toast is
        // shown instead.
        if (Common.isConnectInternet(getActivity())) {
            // Left-slide animations are loaded for each click; only the panel-switch cases use
            // them.
            Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in);
            Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out);
            // Every click clears mIsLogin before dispatch. Only a successful login or register
            // response sets it back to true, and goBack reads it to pick where back leads.
            mIsLogin = false;
            switch (v.getId()) {
                case R.id.sign_in_button:
                    attemptLogin();
                    break;
                case R.id.register_button:
                    attemptRegister();
                    break;
                case R.id.find_psw_button:
                    attemptFindPsw();
                    break;
                case R.id.get_code_register_btn: // 获取验证码
                    // Code requests need an account first. An empty field gets a toast, and a
                    // value that is neither an email nor a valid phone number gets a format toast.
                    if (TextUtils.isEmpty(mAccountRegister.getText().toString())) {
                        ShowManager.showToast(getActivity(), getString(R.string.error_account_not_empty));
                    } else {
                        if ((isEmail(mAccountRegister.getText().toString())) || checkMobileNumber(mAccountRegister.getText().toString())) {
                            // While any countdown runs, the tap is ignored with no message.
                            if (!mIsRunning)
                                getCode(mAccountRegister.getText().toString());
                        } else {
                            ShowManager.showToast(getActivity(), R.string.regist_account_format_error);
                        }
                    }
                    break;
                case R.id.register_txt:
                    // A tag other than 3 makes back go through goBack and return to the login
                    // panel, instead of leaving the screen.
                    mLoginTag = 0;
                    // Marks later code requests as for registration: getCode sends k=1 and starts
                    // the register countdown.
                    isGoRegister_GetCode = true;
                    mViewLogin.setVisibility(View.GONE);
                    mViewLogin.startAnimation(out);
                    mViewRegister.setVisibility(View.VISIBLE);
                    mViewRegister.startAnimation(in);
                    break;
                case R.id.forgot_psw_txt:
                    mLoginTag = 0;
                    // Marks code requests as for password reset, so k=0 is sent and the reset
                    // countdown runs.
                    isGoRegister_GetCode = false;
                    mViewLogin.setVisibility(View.GONE);
                    mViewLogin.startAnimation(out);
                    mViewFindPsw.setVisibility(View.VISIBLE);
                    mViewFindPsw.startAnimation(in);
                    break;
                case R.id.find_psw_register:
                    mLoginTag = 0;
                    // Moving from reset to register switches the code purpose back to
                    // registration.
                    isGoRegister_GetCode = true;
                    mViewFindPsw.setVisibility(View.GONE);
                    mViewFindPsw.startAnimation(out);
                    mViewRegister.setVisibility(View.VISIBLE);
                    mViewRegister.startAnimation(in);
                    break;
                case R.id.get_code_find_psw_btn:
                    // Set before validation, so even a rejected tap leaves the purpose as reset.
                    isGoRegister_GetCode = false;
                    if (TextUtils.isEmpty(mAccountFindPsw.getText().toString())) {
                        ShowManager.showToast(getActivity(), getString(R.string.error_account_not_empty));
                    } else {
                        if ((isEmail(mAccountFindPsw.getText().toString())) || checkMobileNumber(mAccountFindPsw.getText().toString())) {
                            if (!mIsRunning)
                                getCode(mAccountFindPsw.getText().toString());
                        } else {
                            ShowManager.showToast(getActivity(), R.string.regist_account_format_error);
                        }
                    }
                    break;
                case R.id.exit_account_btn:
                    showExitDialog();
                    break;
                case R.id.changepwd_account_btn:
                    startActivity(new Intent(getActivity(), ChangePswActivity.class));
                    // The host activity is registered with MainApplication right after the new
                    // page is started.
                    MainApplication.getInstance().addActivity(getActivity());
                    break;
                case R.id.my_history:
                    startActivity(new Intent(getActivity(), RecordActivity.class));
                    MainApplication.getInstance().addActivity(getActivity());
                    break;
                case R.id.my_collect:
                    startActivity(new Intent(getActivity(), CollectActivity.class));
                    MainApplication.getInstance().addActivity(getActivity());
                    break;
                case R.id.my_down:
                    startActivity(new Intent(getActivity(), DownActivity.class));
                    MainApplication.getInstance().addActivity(getActivity());
                    break;
                case R.id.my_bodan:
                    startActivity(new Intent(getActivity(), MybodanActivity.class));
                    MainApplication.getInstance().addActivity(getActivity());
                    break;
                case R.id.my_vip:
                    startActivity(new Intent(getActivity(), SubscriptionActivity.class));
                    MainApplication.getInstance().addActivity(getActivity());
                    break;
                case R.id.my_feedback:
                    startActivity(new Intent(getActivity(), CommentActivity.class));
                    MainApplication.getInstance().addActivity(getActivity());
                    break;
                case R.id.my_set:
                    startActivity(new Intent(getActivity(), SetActivity.class));
                    MainApplication.getInstance().addActivity(getActivity());
                    break;
                // goBindPage also sets isGoBind so the account panel refreshes on return.
                case R.id.my_email_bind:// 绑定邮箱
                    goBindPage("email");
                    break;
                case R.id.my_phone_bind:// 绑定手机号
                    goBindPage("phone");
                    break;
                default:
                    break;
            }
        } else {
            // Shown for every click when the connectivity check fails.
            ShowManager.showToast(getActivity(), R.string.no_net);
        }
    }

    // 邮箱验证
    public static Boolean isEmail(String email) {
        Matcher matcher = EMAIL.matcher(email);
        return matcher.matches() ? true : false;
    }

    // 手机号码验证
    public static boolean checkPhone(String phone) {
        // Matches 11 digits whose first three are one of the listed prefixes (13x, 15x, 180, 182,
        // 183, 185 to 189), followed by 8 digits. For example, "13812345678" matches. Account
        // checks elsewhere use checkMobileNumber instead.
        Matcher matcher = PHONE1.matcher(phone);
        return matcher.matches() ? true : false;
    }

    /**
     * Opens the bind page with extra "bind_type" set to "email" or "phone".
     */
    private void goBindPage(String bindType) {
        Intent intent = new Intent(getActivity(), BindAcountActivity.class);
        intent.putExtra("bind_type", bindType);
        startActivity(intent);
        // Set after starting the page, so the next onResume (the return from it) reloads user and
        // bind info.
        isGoBind = true;
    }

    /** 退出账号提示对话框 */
    private void showExitDialog() {
        // Asks for confirmation first; only the positive button logs out, and cancel just closes
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.account_exit_hint));
        builder.setTitle(R.string.str_hint);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                // The dialog is closed before the panels are reset.
                doExitAccount();
            }
        });
        builder.setNegativeButton(R.string.str_cancal, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Empty: no progress indicator is shown while the presenter loads.
     */
    @Override
    public void showProgress() {

    }

    /**
     * mUser is stored before the view update because updateBindView reads its nickname. Bind info
     * therefore relies on addUser having run first.
     */
    @Override
    public void addUser(UserBean user) {
        mUser = user;
        updateView(user);
    }

    @Override
    public void addBindInfo(List<BindInfoBean> bindInfoBeanList) {
        // The list is kept and also pushed straight into the bind rows.
        mBindInfoData = bindInfoBeanList;
        updateBindView(bindInfoBeanList);
    }

    @Override
    public void hideProgress() {

    }

    /**
     * Empty: a failed user-info load leaves the current panel as it is.
     */
    @Override
    public void showLoadFailMsg() {

    }

    @Override
    public void showUserinfoContent(String result) {
    }

    // ----------------------------------------------------登录----------------------------------------------------------
    private void getFocus() {// 让根视图获取焦点以接收返回键
        // The root must be focusable in touch mode and hold focus; otherwise key events go to a
        // child and this listener never sees back.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // A fresh listener replaces the old one on each call, so only one back handler is active
        // on the root.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event acts, so one press triggers once rather than on both down
                // and up.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Tag 3 means the fragment is at its top panel: logged-in account, or login
                    // after a prior back. The activity handles the press then.
                    if (mLoginTag == 3) {
                        getActivity().onBackPressed();
                    } else {
                        goBack(null);
                    }
                    // Consumes back so the activity does not also handle it.
                    return true;
                }
                return false;
            }
        });
    }

    /** 登录 **/
    private void attemptLogin() {
        // Reset errors.
        mAccountView.setError(null);
        // Fields are checked password first, then account, and each failure overwrites focusView.
        // The last failing field therefore gets focus: with a bad password and bad account, the
        // cursor lands on the account.
        mPasswordView.setError(null);
        // Store values at the time of the login attempt.
        String account = mAccountView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // 检查密码非空
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getActivity().getString(R.string.error_psw_not_empty));
            focusView = mPasswordView;
            cancel = true;
        } else if (password.length() < 6 || password.length() > 12) {
            mPasswordView.setError(getActivity().getString(R.string.error_length));
            focusView = mPasswordView;
            cancel = true;
        }
        // 检查账号
        if (TextUtils.isEmpty(account)) {
            mAccountView.setError(getActivity().getString(R.string.error_account_not_empty));
            focusView = mAccountView;
            cancel = true;
        }
        // Runs even on an empty account. An empty string matches neither the email pattern nor a
        // length of 10 or 11, so its message becomes the format error.
        if ((isEmail(account)) || checkMobileNumber(account)) {
        } else {
            mAccountView.setError(getActivity().getString(R.string.regist_account_format_error));
            focusView = mAccountView;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The keyboard is hidden only when every check passed and the request is about to go
            // out.
            hideKeyboard();
            doLogin(account, password);
        }
    }

    /** 注册 **/
    private void attemptRegister() {
        // Reset errors.
        mAccountRegister.setError(null);
        // Checks password, then confirm password, then account, then code, then account format.
        // The last failure takes focus, so a bad account outranks a missing code.
        mPswRegister.setError(null);
        mPsw2Register.setError(null);
        // Store values at the time of the login attempt.
        String account = mAccountRegister.getText().toString();
        String vcode = mCodeRegister.getText().toString();
        String password = mPswRegister.getText().toString();
        String password2 = mPsw2Register.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // 检查密码非空
        if (TextUtils.isEmpty(password)) {
            mPswRegister.setError(getActivity().getString(R.string.error_psw_not_empty));
            focusView = mPswRegister;
            cancel = true;
        } else if (password.length() < 6 || password.length() > 12) {
            mPswRegister.setError(getActivity().getString(R.string.error_length));
            focusView = mPswRegister;
            cancel = true;
        }
        // 检查密码2 非空
        if (TextUtils.isEmpty(password2)) {
            mPsw2Register.setError(getActivity().getString(R.string.error_psw_not_empty));
            focusView = mPsw2Register;
            cancel = true;
        } else if (password2.length() < 6 || password2.length() > 12) {
            mPsw2Register.setError(getActivity().getString(R.string.error_length));
            focusView = mPsw2Register;
            cancel = true;
        } else if (!password2.equals(password)) {
            mPsw2Register.setError(getActivity().getString(R.string.regist_error_psw_not_same));
            focusView = mPsw2Register;
            cancel = true;
        }
        // 检查账号
        if (TextUtils.isEmpty(account)) {
            mAccountRegister.setError(getActivity().getString(R.string.error_account_not_empty));
            focusView = mAccountRegister;
            cancel = true;
        }
        // An empty code blocks submission; the code's content is left for the server to judge.
        if (TextUtils.isEmpty(vcode)) {// 检查验证码
            mCodeRegister.setError(getActivity().getString(R.string.error_code_not_empty));
            focusView = mCodeRegister;
            cancel = true;
        }
        if ((isEmail(account)) || checkMobileNumber(account)) {
        } else {
            mAccountRegister.setError(getActivity().getString(R.string.regist_account_format_error));
            focusView = mAccountRegister;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            hideKeyboard();
            // Only the password is sent; the confirm value exists just for the local match check.
            doRegister(account, password, vcode);
        }
    }

    /** 找回密码 **/
    private void attemptFindPsw() {
        // Reset errors.
        mAccountFindPsw.setError(null);
        // Same field rules as registration, but the code check runs last, so an empty code takes
        // focus over every other error.
        mPasswordFindPsw.setError(null);
        mPassword2FindPsw.setError(null);
        mCodeFindPsw.setError(null);
        // Store values at the time of the login attempt.
        String account = mAccountFindPsw.getText().toString();
        String vcode = mCodeFindPsw.getText().toString();
        String password = mPasswordFindPsw.getText().toString();
        String password2 = mPassword2FindPsw.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // 检查密码非空
        if (TextUtils.isEmpty(password)) {
            mPasswordFindPsw.setError(getActivity().getString(R.string.error_psw_not_empty));
            focusView = mPasswordFindPsw;
            cancel = true;
        } else if (password.length() < 6 || password.length() > 12) {
            mPasswordFindPsw.setError(getActivity().getString(R.string.error_length));
            focusView = mPasswordFindPsw;
            cancel = true;
        }
        // 检查密码2 非空
        if (TextUtils.isEmpty(password2)) {
            mPassword2FindPsw.setError(getActivity().getString(R.string.error_psw_not_empty));
            focusView = mPassword2FindPsw;
            cancel = true;
        } else if (password2.length() < 6 || password2.length() > 12) {
            mPassword2FindPsw.setError(getActivity().getString(R.string.error_length));
            focusView = mPassword2FindPsw;
            cancel = true;
        } else if (!password2.equals(password)) {
            mPassword2FindPsw.setError(getActivity().getString(R.string.regist_error_psw_not_same));
            focusView = mPassword2FindPsw;
            cancel = true;
        }
        // 检查账号
        if (TextUtils.isEmpty(account)) {
            mAccountFindPsw.setError(getActivity().getString(R.string.error_account_not_empty));
            focusView = mAccountFindPsw;
            cancel = true;
        }
        // Accepts email or phone format, the same rule used when the code was requested.
        if ((isEmail(account)) || checkMobileNumber(account)) {
        } else {
            mAccountFindPsw.setError(getActivity().getString(R.string.regist_account_format_error));
            focusView = mAccountFindPsw;
            cancel = true;
        }
        if (TextUtils.isEmpty(vcode)) {// 检查验证码
            mCodeFindPsw.setError(getActivity().getString(R.string.error_code_not_empty));
            focusView = mCodeFindPsw;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            hideKeyboard();
            // The server result decides whether the panel returns to login; see doFindpsw.
            doFindpsw(account, password, vcode);
        }
    }

    /** 手机号码验证 */
    public static boolean checkMobileNumber(String telNumber) {
        // The length picks the rule: 11 digits must be 1 then one of 3, 4, 5, 7, 8 or 9, then 9
        // more digits, as in "13912345678". 10 digits must start with 09, as in "0912345678". Any
        // other length returns false without a regex.
        boolean flag = false;
        if (telNumber.length() == 11) {
            try {
                Pattern p = Pattern.compile("^1[345789]\\d{9}$");
                Matcher m = p.matcher(telNumber);
                flag = m.matches();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (telNumber.length() == 10) {
            try {
                Pattern p = Pattern.compile("^09[0123456789]{1}\\d{7}$");
                Matcher m = p.matcher(telNumber);
                flag = m.matches();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * The token comes from whichever view has focus. With no focused view, the keyboard is left as
     * it is.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Handles back for the panels. Tag 3 first hands the press to the activity. Logged out, a
     * visible login panel swaps this fragment for NoLoginFragment in frame_mine, and a reset,
     * register or account panel returns to login. Logged in, the account panel is shown and the
     * others are hidden.
     */
    private void goBack(View view) {
        if (mLoginTag == 3) {
            getActivity().onBackPressed();
        }
        // Right-slide animations play the reverse of the left slide used when the panel was
        // opened.
        Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in);
        Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out);
        if (!mIsLogin) {
            // Checked before the others, so when a later branch in this same call turns login
            // visible, the fragment is not replaced as well.
            if (mViewLogin.isShown()) {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine, new NoLoginFragment())
                        .commit();
            }
            if (mViewFindPsw.isShown()) {
                mViewFindPsw.startAnimation(out);
                mViewFindPsw.setVisibility(View.GONE);
                mViewLogin.setVisibility(View.VISIBLE);
            }
            if (mViewRegister.isShown()) {
                mViewRegister.startAnimation(out);
                mViewRegister.setVisibility(View.GONE);
                mViewLogin.setVisibility(View.VISIBLE);
            }
            if (mViewAccount.isShown()) {
                mViewAccount.startAnimation(out);
                mViewAccount.setVisibility(View.GONE);
                mViewLogin.setVisibility(View.VISIBLE);
            }
            // After one step back, the next back press reaches the activity through the tag check.
            mLoginTag = 3;
        } else {
            // Shown first, so the account panel is visible whatever the other panels were.
            mViewAccount.setVisibility(View.VISIBLE);
            if (mViewLogin.isShown()) {
                mViewLogin.startAnimation(out);
                mViewLogin.setVisibility(View.GONE);
            }
            if (mViewFindPsw.isShown()) {
                mViewFindPsw.startAnimation(out);
                mViewFindPsw.setVisibility(View.GONE);
            }
            if (mViewRegister.isShown()) {
                mViewRegister.startAnimation(out);
                mViewRegister.setVisibility(View.GONE);
            }
            mLoginTag = 3;
        }
    }

    /** 做登录请求 */
    protected void doLogin(String account, String password) {
        // mIsLogin stays false until the server accepts the login, so back after a rejected or
        // failed login does not lead to the account panel.
        mIsLogin = false;
        // Posts login_name and login_pass. The callback maps result 1 to a logged-in state, 0, 2
        // and 3 to toasts, and any other code to nothing.
        String url_string = Urls.ACCOUNT_LOGIN;
        Map<String, Object> params = new HashMap<>();
        params.put("login_name", account);
        params.put("login_pass", password);
        OkHttpUtils.ResultCallback<String> resultCallback = new OkHttpUtils.ResultCallback<String>(){
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.getInt("result");
                    if (result == 1) {
                        ShowManager.showToast(getActivity(), R.string.login_success);
                        JSONObject uidInfo = jsonObject.getJSONObject("uid_info");
                        // The uid is read from the nested uid_info object; a missing key throws
                        // JSONException and lands in the catch below.
                        mUserId = uidInfo.getInt("uid");
                        // Only a positive uid is saved and published, matching the
                        // positive-means-logged-in check in onCreateView.
                        if (mUserId > 0) {
                            mPreManager.saveInt(SharedPreManager.USER_KEY, mUserId);
                            MainApplication.getInstance().mUserId = mUserId;
                        }
                        // Fetches profile and bind info; when it arrives, updateView switches to
                        // the account panel.
                        mUserPresenter.loadUserinfo("result", "" + mUserId);
                        MainApplication.getInstance().mIsReadMsg = true;
                        // Tag 1 holds until updateView sets 3 once the user info arrives.
                        mLoginTag = 1;
                        mIsLogin = true;
                    } else if (result == 0) {
                        ShowManager.showToast(getActivity(), R.string.psw_error);
                    } else if (result == 2) {
                        ShowManager.showToast(getActivity(), R.string.psw_null);
                    } else if (result == 3) {
                        ShowManager.showToast(getActivity(), R.string.account_null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Empty: a transport failure gives the user no feedback.
            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(url_string,resultCallback,params);
    }

    /** 做注册请求 */
    protected void doRegister(String account, String password, String vcode) {
        // Posts the account, password and code, plus login_type, which is "email" or "phone" by
        // the account's format. Input that passed attemptRegister always matches one of the two.
        String url_string = Urls.ACCOUNT_REGISTER;
        Map<String, Object> params = new HashMap<>();
        params.put("login_name", account);
        params.put("login_pass", password);
        params.put("code", vcode);
        if (isEmail(account)) {
            params.put("login_type", "email");
        } else if (checkMobileNumber(account)) {
            params.put("login_type", "phone");
        }
        OkHttpUtils.ResultCallback<String> resultCallback = new OkHttpUtils.ResultCallback<String>(){
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.getInt("result");
                    if (result == 1) {
                        ShowManager.showToast(getActivity(), R.string.register_success);
                        JSONObject uidInfo = jsonObject.getJSONObject("uid_info");
                        mUserId = uidInfo.getInt("uid");
                        // Unlike login, the uid is saved without a positive check.
                        mPreManager.saveInt(SharedPreManager.USER_KEY, mUserId);
                        MainApplication.getInstance().mUserId = mUserId;
                        mUserPresenter.loadUserinfo("result", "" + mUserId);
                        // Same state as a login success: tag 1 until the user info arrives, and
                        // logged in for goBack.
                        mLoginTag = 1;
                        mIsLogin = true;
                    } else if (result == 0) {
                        ShowManager.showToast(getActivity(), R.string.psw_null);
                        mLoginTag = 0;
                        mIsLogin = false;
                    } else if (result == 4) {
                        ShowManager.showToast(getActivity(), R.string.code_error);
                        mLoginTag = 0;
                        mIsLogin = false;
                    } else if (result == 5) {
                        ShowManager.showToast(getActivity(), R.string.account_has);
                        mLoginTag = 0;
                        mIsLogin = false;
                    } else if (result == 6) {
                        ShowManager.showToast(getActivity(), R.string.insert_error);
                        mLoginTag = 0;
                        mIsLogin = false;
                    } else if (result == 7) {
                        ShowManager.showToast(getActivity(), R.string.insert_error);
                        mLoginTag = 0;
                        mIsLogin = false;
                    } else {
                        mLoginTag = 0;
                        mIsLogin = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(url_string,resultCallback,params);
    }

    /** 做更改用户资料请求 */
    protected void doChangeUserinfo(String nickname, String img) {
        // uid is always sent; nickname and img are added only when non-null, so a null argument
        // leaves that field out of the request.
        String url_string = Urls.ACCOUNT_CHANGE_USERINFO;
        Map<String, Object> params = new HashMap<>();
        params.put("uid", mUserId);
        if (nickname != null) {
            params.put("nickname", nickname);
        }
        if (img != null) {
            params.put("img", img);
        }
        OkHttpUtils.ResultCallback<String> resultCallback = new OkHttpUtils.ResultCallback<String>(){

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.getInt("result");
                    if (result == 1) {
                        // On success the profile is reloaded, so the account panel shows the new
                        // values through addUser.
                        mUserPresenter.loadUserinfo("result", "" + mUserId);
                        ShowManager.showToast(getActivity(), R.string.change_info_success);
                    } else {// 更改失败
                        ShowManager.showToast(getActivity(), R.string.change_info_fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(url_string,resultCallback,params);
    }

    /** 做找回密码的请求 */
    protected void doFindpsw(String account, String password, String vcode) {
        // Cleared at request time so a back press during the request treats the user as logged
        // out.
        mIsLogin = false;
        // Posts the account, the new password and the code; result 1 means the password was reset.
        String url_string = Urls.ACCOUNT_FIND_PSW;
        Map<String, Object> params = new HashMap<>();
        params.put("login_name", account);
        params.put("login_pass", password);
        params.put("code", vcode);
        OkHttpUtils.ResultCallback<String> resultCallback = new OkHttpUtils.ResultCallback<String>(){
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.getInt("result");
                    // On success only the panels change. The user still has to log in with the new
                    // password, so mIsLogin stays false and back from here leaves the login panel.
                    if (result == 1) {// 成功后 跳转到登录界面
                        // The same right-slide exit used by goBack plays here, and the login panel
                        // is shown for signing in with the new password.
                        Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out);
                        mViewFindPsw.startAnimation(out);
                        mViewFindPsw.setVisibility(View.GONE);
                        mViewLogin.setVisibility(View.VISIBLE);
                        ShowManager.showToast(getActivity(), R.string.find_success);
                        mIsLogin = false;
                    } else if (result == 0) {
                        ShowManager.showToast(getActivity(), R.string.find_fail);
                        mIsLogin = false;
                    } else if (result == 2) {
                        ShowManager.showToast(getActivity(), R.string.find_date_error);
                        mIsLogin = false;
                    } else if (result == 4) {
                        ShowManager.showToast(getActivity(), R.string.code_error);
                        mIsLogin = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(url_string,resultCallback,params);
    }

    /** 获取验证码 */
    protected void getCode(final String username) {
        // The endpoint and parameter name follow the account format: an email goes to the email
        // endpoint as "email", and a phone number goes to the phone endpoint as "phone".
        String url_string = null;
        Map<String, Object> params = new HashMap<>();
        if (isEmail(username)) {
            url_string = Urls.ACCOUNT_GET_CODE_EMAIL;
            params.put("email", username);
        } else if (checkMobileNumber(username)) {
            url_string = Urls.ACCOUNT_GET_CODE_PHONE;
            params.put("phone", username);
        }
        // k tells the server the purpose: "1" for registration and "0" for password reset.
        if (isGoRegister_GetCode) {
            params.put("k", "1");
        } else {
            params.put("k", "0");
        }
        // 提交数据
        OkHttpUtils.post(url_string,new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.getInt("result");
                    // A successful send toasts where to look for the code and starts the matching
                    // countdown, which sets mIsRunning on its first tick.
                    if (result == 1) {// 发送成功
                        if (isEmail(username)) {
                            ShowManager.showToast(getActivity(), R.string.check_email);
                        } else if (checkMobileNumber(username)) {
                            ShowManager.showToast(getActivity(), R.string.check_phone);
                        }
                        // The flag is read again when the response arrives, not when the request
                        // was made.
                        if (isGoRegister_GetCode) {
                            mCountDownTimer.start();
                        } else {
                            mCountDownTimer_findpsw.start();
                        }
                    } else if (result == 0) {
                        ShowManager.showToast(getActivity(), R.string.send_error);
                    } else if (result == 2) {
                        if (isGoRegister_GetCode) {
                            ShowManager.showToast(getActivity(), R.string.account_has);
                        } else {
                            ShowManager.showToast(getActivity(), R.string.account_null);
                        }
                    } else if (result == 3) {
                        ShowManager.showToast(getActivity(), R.string.code_fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        },params);
    }

    // -----------------------------------------------------------------------------------------------
    public void updateView(UserBean userData) {
        // A null user is ignored. Otherwise the method shows the account panel and sets tag 3 so
        // the next back press goes to the activity.
        if (null == userData)
            return;
        mLoginTag = 3;
        mViewLogin.setVisibility(View.GONE);
        mViewFindPsw.setVisibility(View.GONE);
        mViewAccount.setVisibility(View.VISIBLE);
        mViewRegister.setVisibility(View.GONE);
        // An empty nickname leaves the current name text, which updateBindView may fill with a
        // bound login name.
        if (!TextUtils.isEmpty(userData.getNickname()))
            mTxtAccountName.setText("" + userData.getNickname());
        // The avatar loads from its URL when one is present; otherwise the launcher icon is shown.
        if (null != userData && null != userData.getImg() && !userData.getImg().isEmpty()) {
            ImageLoaderUtils.display(getActivity(), iv_personal_icon, userData.getImg());
        } else {
            iv_personal_icon.setImageResource(R.mipmap.ic_launcher);
        }
        // 更新VIP状态
        if (userData.getVip_lift_time() > 0) {
            // A positive lifetime value marks the user as paid and skips the end-time check.
            MainApplication.getInstance().isPaid = true;
        } else {// 判断是否过期
            // Otherwise paid status comes from Common's check of vip_end_time against the system
            // time, so an expired end time sets isPaid false.
            if (Common.getIsValidBySystemTime(userData.getVip_end_time())) {
                MainApplication.getInstance().isPaid = true;
            } else {
                MainApplication.getInstance().isPaid = false;
            }
        }
    }

    /**
     * Walks the bind list. Each "phone" or "email" entry fills its state text and disables its
     * bind row so the same type cannot be bound again. Other login types are ignored, and a later
     * entry of the same type overwrites an earlier one.
     */
    public void updateBindView(List<BindInfoBean> list) {
        if (null == list)
            return;
        for (int i = 0; i < list.size(); i++) {
            switch (list.get(i).getLogin_type()) {
                case "phone":
                    mTxtStatePhone.setText(list.get(i).getLogin_name());
                    VBindPhone.setEnabled(false);
                    // The bound name stands in for the account name only while the nickname is
                    // empty; with both types bound, the later list entry wins.
                    if (TextUtils.isEmpty(mUser.getNickname()))
                        mTxtAccountName.setText(list.get(i).getLogin_name());
                    break;
                case "email":
                    mTxtStateEmail.setText(list.get(i).getLogin_name());
                    mVBindEmail.setEnabled(false);
                    if (TextUtils.isEmpty(mUser.getNickname()))
                        mTxtAccountName.setText(list.get(i).getLogin_name());
                    break;
            }
        }
    }

    // 退出账号
    private void doExitAccount() {
        // Resets to the logged-out state: the login panel is shown, the bind rows are emptied and
        // enabled again, and the saved and app-wide user ids are cleared.
        mViewLogin.setVisibility(View.VISIBLE);
        mViewFindPsw.setVisibility(View.GONE);
        mViewAccount.setVisibility(View.GONE);
        mViewRegister.setVisibility(View.GONE);
        mIsLogin = false;
        mTxtStateEmail.setText("");
        mVBindEmail.setEnabled(true);
        mTxtStatePhone.setText("");
        VBindPhone.setEnabled(true);
        // -1 fails the positive check in onCreateView, so the next launch starts logged out.
        mPreManager.saveInt(SharedPreManager.USER_KEY, -1);
        MainApplication.getInstance().mUserId = 0;
        // Cleared here after login set it to true.
        MainApplication.getInstance().mIsReadMsg = false;
    }

}
