/*
 * Shows the signed-in user's account page. It reads the stored user id, asks UserinfoPresenterImpl
 * to load that user's info, and fills the name, the paid flag and the bound email and phone rows
 * from the view callbacks. Row clicks open the related activities, and the bind rows set a flag so
 * the info is reloaded once when the fragment resumes. Logging out, or loading a user with id 0,
 * swaps this fragment for NoLoginFragment and clears the stored id; nickname or avatar changes are
 * posted, and the info is reloaded after a successful change.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;
import com.velrelor.app.xwywuxtfc.json.BindInfoBean;
import com.velrelor.app.xwywuxtfc.json.UserBean;
import com.velrelor.app.xwywuxtfc.my.presenter.UserinfoPresenter;
import com.velrelor.app.xwywuxtfc.my.presenter.UserinfoPresenterImpl;
import com.velrelor.app.xwywuxtfc.my.view.UserinfoView;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends BackHandledFragment implements UserinfoView, View.OnClickListener {

    private static final String TAG = "AccountFragment";
    /**
     * Single shared instance handed out by newInstance. It is created once and reused, so its
     * fields carry over between uses.
     */
    private static AccountFragment instance = null;
    private Button mBtnChangePswAccount, mBtnExitAccount;
    /**
     * Set to the activity's application context on each onCreateView; it is static, so every
     * instance shares it.
     */
    private static Context applicationContext;
    private View mVBindEmail, VBindPhone, mVMyBdoan, mVFeedBack, mVSet,mVVip;
    private TextView mTxtStateEmail, mTxtStatePhone;
    private TextView mTvMyRecent, mTvMyCollect, mTvMyDown;
    private TextView mTxtAccountName;
    private SharedPreManager mPreManager;
    private ImageView iv_personal_icon;
    private TextView mTxt_JifenCount;
    private List<BindInfoBean> mBindInfoData;
    /**
     * Latest user from addUser. updateBindView reads its nickname, so it must be set before the
     * bind info arrives, and the model's callback order ensures this.
     */
    private UserBean mUser;
    private UserinfoPresenter mUserPresenter;
    /**
     * Stored user id; 0 or below means nobody is signed in, since doExitAccount writes -1.
     */
    private int mUserId;

    /**
     * Set when a bind page is opened, and cleared by the next onResume after it reloads the user
     * info.
     */
    private boolean isGoBind = false;
    private boolean isGoRegister_GetCode = true;


    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static AccountFragment newInstance() {
        if (instance == null) {
            instance = new AccountFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is made here, before onCreateView, because onCreateView may call it
        // straight away.
        mUserPresenter = new UserinfoPresenterImpl(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_account, container, false);

        initAccountView(view);

        applicationContext = getActivity().getApplicationContext();

         mPreManager = new SharedPreManager(getActivity());
        // The stored user key decides whether to load. With id 5, loadUserinfo("result", "5") runs
        // and the application's mUserId becomes 5. With -1 after logout, nothing is requested and
        // the page keeps its layout defaults.
        mUserId = mPreManager.getInt(SharedPreManager.USER_KEY);
        if (mUserId > 0) {
            mUserPresenter.loadUserinfo("result", "" + mUserId);
            MainApplication.getInstance().mUserId = mUserId;
        }

        Toolbar mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        mToolbar.setPadding(0, 0, 0, 0);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar arrow closes the hosting activity rather than popping this fragment.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.str_mine);


        return view;
    }

    /**
     * Sets this fragment as the click listener of every row and button, so onClick dispatches them
     * all by view id.
     */
    private void initAccountView(View view) {

        mBtnExitAccount = (Button) view.findViewById(R.id.exit_account_btn);
        mBtnChangePswAccount = (Button) view.findViewById(R.id.changepwd_account_btn);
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

        mBtnChangePswAccount.setOnClickListener(this);
        mBtnExitAccount.setOnClickListener(this);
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

    @Override
    protected boolean onBackPressed() {
        // Back-key handling for this page is in the key listener set up in getFocus.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from a bind page reloads the user so the newly bound email or phone shows. The
        // flag is cleared so later resumes do not reload.
        if (isGoBind) {
            mUserPresenter.loadUserinfo("result", "" + mUserId);
            isGoBind = false;
        }
        // Focus is requested on every resume, because a view's key listener only receives key
        // events while the view has focus, including after another activity was on top.
        getFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Each non-bind row opens its activity and then passes the host activity to
     * MainApplication.addActivity. The bind rows go through goBindPage instead, which sets
     * isGoBind. Ids without a case, such as the points count, do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_account_btn:
                showExitDialog();
                break;
            case R.id.changepwd_account_btn:
                startActivity(new Intent(getActivity(), ChangePswActivity.class));
                MainApplication.getInstance().addActivity(getActivity());
                break;
            case R.id.my_email_bind:
                goBindPage("email");
                break;
            case R.id.my_phone_bind:
                goBindPage("phone");
                break;
            case R.id.my_bodan:
                startActivity(new Intent(getActivity(), MybodanActivity.class));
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
            case R.id.my_vip:
                startActivity(new Intent(getActivity(), SubscriptionActivity.class));
                MainApplication.getInstance().addActivity(getActivity());
                break;

            default:
                break;
        }
    }

    private void getFocus() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN half of a back press finishes the activity. Returning true
                // consumes it, and any other key is left to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {

                    getActivity().finish();
                    return true;
                }
                return false;
            }
        });
    }

    public static Boolean isEmail(String email) {
        Boolean flag = false;
        String check = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)"
                + "|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})$";
        if (email.matches(check)) {
            flag = true;
        }
        return flag;
    }

    public static boolean checkPhone(String str) {
        // Matches exactly 11 digits: a listed three-digit prefix followed by eight more. For
        // example, "13812345678" is accepted through 13[0-9], while "17012345678" is rejected
        // because 170 is not listed.
        Pattern p = Pattern.compile("^(13[0-9]|15[0-9]|153|15[6-9]|180|18[23]|18[5-9])\\d{8}$");
        Matcher m = p.matcher(str);
        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The type string becomes the "bind_type" extra that BindAcountActivity passes to its
     * BindFragment. Setting isGoBind makes onResume reload the user on return.
     */
    private void goBindPage(String type) {
        Intent intent = new Intent(getActivity(), BindAcountActivity.class);
        intent.putExtra("bind_type", type);
        startActivity(intent);
        isGoBind = true;
    }

    /**
     * Asks for confirmation before logging out. Only the positive button calls doExitAccount, and
     * both buttons dismiss the dialog first.
     */
    private void showExitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //提示消息
        builder.setMessage(getActivity().getString(R.string.account_exit_hint));

        //设置标题
        builder.setTitle(getActivity().getString(R.string.str_hint));

        //监听确定按钮
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doExitAccount();
            }
        });

        //监听取消按钮
        builder.setNegativeButton(R.string.str_cancal, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        //创建并显示对话框
        builder.create().show();
    }

    /**
     * Posts uid plus whichever of nickname and img are non-null, so passing null leaves that field
     * out of the request. A JSON reply with result 1 reloads the user info and shows a success
     * toast, and any other result shows a failure toast. A reply that cannot be parsed only has
     * its stack trace printed.
     */
    protected void doChangeUserinfo(String nickname, String userheadurl) {

        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("uid", mUserId);

        if (nickname != null) {
            postParams.put("nickname", nickname);
        }

        if (userheadurl != null) {
            postParams.put("img", userheadurl);
        }

        OkHttpUtils.ResultCallback<String> resultCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject jobject = new JSONObject(response);
                    int result = jobject.getInt("result");
                    if (result == 1) {
                        mUserPresenter.loadUserinfo("result", "" + mUserId);
                        ShowManager.showToast(getActivity(), R.string.change_info_success);
                    } else
                        ShowManager.showToast(getActivity(), R.string.change_info_fail);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.ACCOUNT_CHANGE_USERINFO, resultCallback, postParams);
    }

    public void updateBindView(List<BindInfoBean> bindInfoList) {
        if (bindInfoList == null) {
            return;
        }
        for (int i = 0; i < bindInfoList.size(); i++) {

            switch (bindInfoList.get(i).getLogin_type()) {
                case "phone":
                    if (bindInfoList.get(i).getLogin_name().contains("@")) {
                        mTxtStateEmail.setText(bindInfoList.get(i).getLogin_name());
                        mVBindEmail.setEnabled(false);
                        if (TextUtils.isEmpty(mUser.getNickname())) {
                            mTxtAccountName.setText(bindInfoList.get(i).getLogin_name());
                        }
                    } else {
                        mTxtStatePhone.setText(bindInfoList.get(i).getLogin_name());
                        VBindPhone.setEnabled(false);
                        if (TextUtils.isEmpty(mUser.getNickname())) {
                            mTxtAccountName.setText(bindInfoList.get(i).getLogin_name());
                        }
                    }
                    break;
                case "email":
                    mTxtStateEmail.setText(bindInfoList.get(i).getLogin_name());
                    mVBindEmail.setEnabled(false);
                    if (TextUtils.isEmpty(mUser.getNickname())) {
                        mTxtAccountName.setText(bindInfoList.get(i).getLogin_name());
                    }
                    break;
            }
        }
    }

    /**
     * Replaces this page with NoLoginFragment in the frame_mine container. It then writes -1 as
     * the stored user id and clears the application's user id and read-message flag, so the next
     * onCreateView makes no request.
     */
    private void doExitAccount() {
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_mine, new NoLoginFragment()).commit();
        mPreManager.saveInt(SharedPreManager.USER_KEY, -1);
        MainApplication.getInstance().mUserId = 0;
        MainApplication.getInstance().mIsReadMsg = false;
    }

    public void updateView(UserBean user) {
        if (user == null) {
            return;
        }

        // An id of 0 is treated as an invalid account: the user is logged out and shown an error
        // toast.
        if (user.getId() == 0) {
            doExitAccount();
            ShowManager.showToast(getActivity(), R.string.vip_open_account_error);
        } else {
            if (!TextUtils.isEmpty(user.getNickname())) {
                mTxtAccountName.setText("" + user.getNickname());
            }

            iv_personal_icon.setImageResource(R.mipmap.ic_launcher);
            // A positive lifetime value makes the user paid outright; otherwise
            // Common.getIsValidBySystemTime decides from the VIP end time. For example, lifetime 0
            // with an end time that check judges valid gives true, and failing both gives false.
            if ((user.getVip_lift_time() > 0)) {
                MainApplication.getInstance().isPaid = true;
            } else if ((Common.getIsValidBySystemTime(user.getVip_end_time()))) {
                MainApplication.getInstance().isPaid = true;
            } else
                MainApplication.getInstance().isPaid = false;

        }

    }

    @Override
    public void addUser(UserBean userBean) {
        // Keeps the user for updateBindView, which runs after this on a successful load.
        this.mUser = userBean;
        updateView(userBean);
    }

    @Override
    public void addBindInfo(List<BindInfoBean> bindInfoBeanList) {
        this.mBindInfoData = bindInfoBeanList;
        updateBindView(bindInfoBeanList);
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showLoadFailMsg() {

    }

    @Override
    public void showUserinfoContent(String userJson) {

    }
}
