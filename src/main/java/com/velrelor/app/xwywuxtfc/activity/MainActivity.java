/*
 * Hosts the app's main screen: after an optional splash it asks for both storage permissions, then
 * for privacy consent on the first run, and only then builds the screen in initApp(). initApp()
 * binds the bottom menu and action-bar views, reads the stored user, and fires server requests for
 * profile and VIP state, purchased books, notices and unread-message counts, sharing their results
 * through fields of MainApplication.getInstance(). A mini-player icon and circular bar follow
 * MusicPlayer through updateTrackInfo(), kept current by a one-second Handler loop. Pressing back
 * twice within a second stops MediaService and finishes the activity.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.allenliu.badgeview.BadgeFactory;
import com.allenliu.badgeview.BadgeView;
import com.bilibili.magicasakura.utils.ThemeUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.SharedPreManager;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.dialog.CardPickerDialog;
import com.velrelor.app.xwywuxtfc.fragmentnet.TabNetPagerFragment;
import com.velrelor.app.xwywuxtfc.handler.HandlerUtil;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.json.MsgInfo;
import com.velrelor.app.xwywuxtfc.json.NoticeInfo;
import com.velrelor.app.xwywuxtfc.json.OrderInfo;
import com.velrelor.app.xwywuxtfc.json.UserBean;
import com.velrelor.app.xwywuxtfc.my.widget.MineActivity;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.RequestThreadPool;
import com.velrelor.app.xwywuxtfc.provider.DownHistory;
import com.velrelor.app.xwywuxtfc.service.MediaService;
import com.velrelor.app.xwywuxtfc.service.MusicPlayer;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.uitl.MusicUtils;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;
import com.velrelor.app.xwywuxtfc.uitl.ThemeHelper;
import com.velrelor.app.xwywuxtfc.widget.CircleBarView;
import com.velrelor.app.xwywuxtfc.widget.SplashScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements CardPickerDialog.ClickListener {

    private String TAG = "MainActivity";
    //第一次启动
    private SplashScreen splashScreen;
    private CircleBarView mProgressbar;
    private int mTotalProgress = 90;
    private int mCurrentProgress = 0;
    private ImageView mIvAlbum;
    private ImageView mAbMsg;
    private ImageView mAbLogo;

    /**
     * Unread-count badge that loadMsgCount() binds to mAbMsg; it is hidden whenever no user is
     * logged in or the count is zero.
     */
    private BadgeView badgeView;
    /**
     * Bottom-menu views in the order setViewPager() adds them; switchTabs(int) selects by index
     * into this list.
     */
    private ArrayList<View> tabs = new ArrayList<>();
    /**
     * Time in milliseconds of the last back press that showed the exit toast; onKeyDown compares
     * the next press against it.
     */
    private long time = 0;
    private UserBean mUserBean;
    /**
     * User id read from SharedPreManager.USER_KEY; only values above zero are treated as a
     * logged-in user.
     */
    private int mUserId;
    private Animation mAnimationRotateIn = null;
    private View MenuHome;
    private View MenuBodan;
    private View MenuMine;
    private View MenuPlayer;
    private View MenuDown;
    private Button mBtnsearch;
    private SharedPreManager mPreManager;
    /**
     * True when the launching intent carries the "inapp" extra set to true; in that case no splash
     * screen is shown.
     */
    private boolean isInApp = false;

    private RadioGroup mTabRadioGroup;
    private FirebaseAnalytics mFirebaseAnalytics;
    //是否动态获取了权限及是否第一次进入app
    public static String[] permissionsREAD = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Set by initApp(); until then updateTrackInfo() does nothing, because mIvAlbum and
     * mProgressbar have not been looked up yet.
     */
    private boolean isCreate = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_main);
        // mPreManager is created before the permission branch because handleFirstEnterApp() and
        // the loaders started from initApp() read preferences through it.
        mPreManager = new SharedPreManager(this);

        if (getIntent().getExtras() != null) {
            // An intent without extras keeps isInApp false, so the splash is shown.
            isInApp = getIntent().getBooleanExtra("inapp", false);

        }
        if (!isInApp) {
            splashScreen = new SplashScreen(this);
            splashScreen.show(R.drawable.splash,
                    1);
            // The splash is removed after 1000 ms only when Common.isAction(this) is true;
            // otherwise this method leaves it on screen.
            boolean isFirstOpen = Common.isAction(this);
            if (isFirstOpen) {
                HandlerUtil.getInstance(this).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        splashScreen.removeSplashScreen();
                    }
                }, 1000);
            }
        }
        getWindow().setBackgroundDrawableResource(R.color.background_material_light_1);

        //判断app是否第一次进
        if (lacksPermissions(this, permissionsREAD)) {
            // The rest of startup now waits for onRequestPermissionsResult with request code 0.
            ActivityCompat.requestPermissions(this, permissionsREAD, 0);
        } else {
            // With both permissions already held, startup goes straight to the consent check.
            handleFirstEnterApp();
        }
    }

    /**
     * Builds the main screen once permissions and consent are in place. Views are looked up first
     * because badgeView, setViewPager() and the menu listeners use them; isCreate is set at the
     * start so updateTrackInfo() may update the player views from here on.
     */
    private void initApp() {
        isCreate = true;
        mTabRadioGroup = findViewById(R.id.tabs_rg);
        MenuHome = findViewById(R.id.lay_menu_home);
        MenuBodan = findViewById(R.id.lay_menu_bodan);
        MenuDown = findViewById(R.id.lay_menu_down);
        MenuMine = findViewById(R.id.lay_menu_mine);
        MenuPlayer = findViewById(R.id.menu_player);

        mIvAlbum = findViewById(R.id.iv_album);
        mProgressbar = findViewById(R.id.progress_view);
        mBtnsearch = findViewById(R.id.btn_search);
        mAbMsg = findViewById(R.id.img_ab_msg);
        mAbLogo = findViewById(R.id.ab_logo);

        // The badge is 15 by 15 with size-6 white text on red, pinned to the top right of whatever
        // view loadMsgCount() later binds it to.
        badgeView = BadgeFactory.create(this)
                .setTextColor(getResources().getColor(R.color.white))
                .setWidthAndHeight(15, 15)
                .setBadgeBackground(getResources().getColor(R.color.red))
                .setTextSize(6)
                .setBadgeGravity(Gravity.RIGHT | Gravity.TOP)
                .setShape(1);
        mAnimationRotateIn = AnimationUtils.loadAnimation(this,
                R.anim.rotate);
        // A ten-second duration with a linear interpolator makes the rotation turn at a constant
        // speed instead of easing in and out on each turn.
        mAnimationRotateIn.setDuration(10000L);
        LinearInterpolator lin = new LinearInterpolator();
        mAnimationRotateIn.setInterpolator(lin);
        // The shared unread count restarts at zero here because loadMsgCount(), which
        // initUserInfo() may start, only adds to it.
        MainApplication.getInstance().mMsgCount = 0;
        // initUserInfo() runs before doLoginReport() because it writes
        // MainApplication.getInstance().mUserId, which the login report and the VIP, profile and
        // purchase requests all read.
        initUserInfo();
        initNetSet();
        initFirebase();
        setViewPager();
        initDownRecent();
        CheckNotice();
        doLoginReport();
    }

    private void initFirebase() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a logged-in user (mUserId above zero) is checked for new messages. When mIsReadMsg
        // is set, the count is zeroed before loadMsgCount() so the badge is rebuilt from a fresh
        // total rather than added onto the old one.
        if (MainApplication.getInstance().mUserId > 0) {
            CheckNewMsg();
            if (MainApplication.getInstance().mIsReadMsg) {
                MainApplication.getInstance().mMsgCount = 0;
                loadMsgCount();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // mTabRadioGroup stays null until initApp() has run, so the home selection is only
        // restored once startup has finished.
        if (mTabRadioGroup != null) {
            mTabRadioGroup.check(R.id.lay_menu_home);
        }

    }

    /**
     * Reads the stored user id: above zero it is published to MainApplication and the
     * message-count, profile, subscription and purchased-book requests start; otherwise the shared
     * id becomes -1 and the badge is hidden. badgeView must already exist, which initApp()
     * ensures.
     */
    private void initUserInfo() {
        mUserBean = new UserBean();
        mUserId = mPreManager.getInt(SharedPreManager.USER_KEY);
        if (mUserId > 0) {
            MainApplication.getInstance().mUserId = mUserId;
            loadMsgCount();
            getUserInfo();
            getCheckSubStateIOS();
            getCheckPurchaseBook();
        } else {
            MainApplication.getInstance().mUserId = -1;
            badgeView.setVisibility(View.GONE);
        }
    }

    //网络设置
    private void initNetSet() {
        // A stored NET_LIMIT of 0 sets MainApplication.net_limit to true; any other value sets it
        // to false.
        if (mPreManager.getInt("NET_LIMIT") == 0) {
            MainApplication.getInstance().net_limit = true;
        } else {
            MainApplication.getInstance().net_limit = false;
        }
    }

    /**
     * Rebuilds the download history from the result of
     * MusicUtils.queryMusic(this, MusicUtils.START_FROM_DOWN). The old history is cleared first, so
     * names are not added twice. A null list leaves the existing history untouched.
     */
    private void initDownRecent() {
        ArrayList<MusicInfo> list = (ArrayList<MusicInfo>) MusicUtils.queryMusic(this, MusicUtils.START_FROM_DOWN);
        if (list != null) {
            DownHistory.getInstance(this).deleteHistoryData();
            for (int i = 0; i < list.size(); i++) {
                DownHistory.getInstance(this).addAudioName(
                        list.get(i).getMusicName());
            }
        }
    }

    //删除文件夹及文件
    public static void deleteDirWihtFile(File dir) {
        // Returns without action for a null, missing or non-directory argument. Children are
        // removed depth-first, because File.delete() on a directory only succeeds once it is
        // empty; the return values of the delete calls are not checked.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWihtFile(file); // 递规的方式删除文件夹
        }
        dir.delete();// 删除目录本身
    }


    /**
     * Fills tabs, places one TabNetPagerFragment into main_content and wires every menu and
     * action-bar click. Home and the logo both switch that fragment to page 0; the other entries
     * open their own activities.
     */
    private void setViewPager() {
        // This order fixes the indices switchTabs(int) uses: 0 home, 1 bodan, 2 mine, 3 player.
        // MenuDown is wired below but not added here.
        tabs.add(MenuHome);
        tabs.add(MenuBodan);
        tabs.add(MenuMine);
        tabs.add(MenuPlayer);

        // Declared final so the home and logo listeners below can reach this same fragment
        // instance.
        final TabNetPagerFragment tabNetPagerFragment = new TabNetPagerFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content,
                tabNetPagerFragment).commit();

        //底部菜单
        MenuBodan.setSelected(true);
        MenuHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabNetPagerFragment.changeTo(0);
            }
        });

        MenuBodan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, BodanActivity.class);
                startActivity(intent);
                MainApplication.getInstance().addActivity(MainActivity.this);
            }
        });

        MenuMine.setSelected(true);
        MenuMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MineActivity.class);
                intent.putExtra("toLogin", 1);
                startActivity(intent);
                MainApplication.getInstance().addActivity(MainActivity.this);
            }
        });
        MenuPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player screen opens only when MusicPlayer has a queue and an album name; a
                // queue with no album name is cleared instead, and an empty queue makes the tap do
                // nothing.
                if (MusicPlayer.getQueueSize() != 0) {
                    if (MusicPlayer.getAlbumName() != null) {
                        Intent intent = new Intent(MainActivity.this, PlayingActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_bottom_in, 0);
                        MainApplication.getInstance().addActivity(MainActivity.this);

                    } else {
                        MusicPlayer.clearQueue();
                    }
                }
            }
        });

        mBtnsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MainActivity.this, NetSearchWordsActivity.class);
                // FLAG_ACTIVITY_NO_ANIMATION starts the search screen without the usual window
                // transition.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                MainApplication.getInstance().addActivity(MainActivity.this);
            }
        });
        MenuDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, DownActivity.class);
                startActivity(intent);
                MainApplication.getInstance().addActivity(MainActivity.this);
            }
        });

        mAbMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notices need a logged-in user; otherwise ShowManager shows its login prompt
                // instead.
                if (MainApplication.getInstance().mUserId > 0) {
                    Intent intent = new Intent(MainActivity.this, NoticeActivity.class);
                    startActivity(intent);
                    MainApplication.getInstance().addActivity(MainActivity.this);
                } else {
                    ShowManager.showNeedLoginDialog(MainActivity.this);
                }

            }
        });

        mAbLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabNetPagerFragment.changeTo(0);
            }
        });
    }

    //跳到图书信息页面
    private void GoBookInfoPage(String bcid, String bookid) {
        Intent intent = new Intent(MainActivity.this, BookinfoByIDActivity.class);
        intent.putExtra("bookid", bookid);
        intent.putExtra("bookcategoryid", bcid);
        startActivity(intent);
        MainApplication.getInstance().addActivity(MainActivity.this);
    }


    //已购书籍信息
    protected void getCheckPurchaseBook() {
        new LoadOrderInfo().execute();
    }

    //检查IOS订单状态
    protected void getCheckSubStateIOS() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", MainApplication.getInstance().mUserId);
        OkHttpUtils.ResultCallback resultCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                JSONObject res = null;
                int result;
                try {
                    res = new JSONObject(response);
                    result = res.getInt("result");
                    if (result == 10) {
                        getCheckSubStateIOS();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.SUB_VERIFY_IOS, resultCallback, params);
    }

    //检查系统通告
    private void CheckNotice() {
        Map<String, Object> params = new HashMap<>();
        params.put("type_id", 1);
        OkHttpUtils.ResultCallback resultCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                JSONObject res = null;
                JSONObject info = null;
                try {
                     res = new JSONObject(response);
                     info = res.getJSONObject("Info");
                    String context = info.getString("context");
                    Long create_time = info.getLong("create_time");
                    if (create_time != null && create_time != mPreManager.getLong("notice_show")) {
                        NoticeShow(context);
                        // The time is saved only after the dialog is requested, so the same notice
                        // is skipped on every later launch.
                        mPreManager.saveLong("notice_show", create_time);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.NOTICE, resultCallback, params);
    }

    //已登录用户有未读消息提醒
    private void CheckNewMsg() {
        Map<String, Object> params = new HashMap<>();
        params.put("type_id", 2);
        final long time_now = System.currentTimeMillis() / 1000;
        OkHttpUtils.ResultCallback resultCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                JSONObject res = null;
                JSONObject info = null;
                try {
                    res = new JSONObject(response);
                    info = res.getJSONObject("Info");
                    Long create_time = info.getLong("create_time");
                    if (create_time != null && create_time != mPreManager.getLong("new_msg_show")) {
                        // The prompt appears only when Common.isPassOneDay(create_time, time_now)
                        // is false. The time is stored either way, so a message that failed the
                        // test is recorded and never prompted on a later resume.
                        if (!Common.isPassOneDay(create_time, time_now)) {
                            NewMsg();
                        }
                        mPreManager.saveLong("new_msg_show", create_time);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.NOTICE, resultCallback, params);
    }

    /**
     * Two-button prompt: the positive button opens NoticeActivity and the negative one only closes
     * the dialog.
     */
    private void NewMsg() {
        new AlertDialog.Builder(this).setMessage(R.string.notice_new)
                .setPositiveButton(getString(R.string.notice_go),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MainActivity.this, NoticeActivity.class);
                                startActivity(intent);
                                MainApplication.getInstance().addActivity(MainActivity.this);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    //系统通告显示
    protected void NoticeShow(String msg) {
        View view = LayoutInflater.from(this).inflate(R.layout.lay_dia_notice, null);
        WebView noticeWebView = (WebView) view.findViewById(R.id.dia_notice_content);
        // msg goes to the WebView as HTML, with UTF-8 named as the charset in the MIME type.
        noticeWebView.loadData(msg,
                "text/html; charset=UTF-8", null);
        Activity act = MainActivity.this;
        while (act.getParent() != null) {
            act = act.getParent();
        }
        // Any exception while building or showing the dialog is caught and dropped, so it does not
        // propagate out of the network callback.
        try {
            new AlertDialog.Builder(this).setTitle(getString(R.string.str_notice)).setView(view)
                    .setPositiveButton(getString(R.string.sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
        } catch (Exception e) {
        }
    }

    //登陆报告
    private void doLoginReport() {
        Map<String, Object> params = new HashMap<>();
        if (MainApplication.getInstance().mUserId > 0) {
            params.put("uid", MainApplication.getInstance().mUserId);
        }
        OkHttpUtils.ResultCallback resultCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String s) {
                JSONObject res = null;
                int result = 0;
                int uid = 0;
                try {
                    res = new JSONObject(s);
                    result = res.getInt("result");
                    if (result == 1) {

                    } else {
                        uid = res.getInt("result");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.LOGIN_REPORT, resultCallback, params);
    }

    //获取用户信息
    protected void getUserInfo() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", MainApplication.getInstance().mUserId);

        OkHttpUtils.ResultCallback resultCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                JSONObject res = null;
                try {
                    res = new JSONObject(response);
                    if (res.getInt("result") == 1) {
                        JSONObject info = res.getJSONObject("info");
                        mUserBean.setId(info.getInt("id"));
                        mUserBean.setImg(info.getString("img"));
                        mUserBean.setNickname(info.getString("nickname"));
                        mUserBean.setStatus(info.getInt("status"));

                        JSONObject info1 = res.getJSONObject("info_vip");
                        mUserBean.setVip_end_time(info1.getLong("vip_end_time"));
                        mUserBean.setVip_lift_time(info1.getInt("vip_lift_time"));
                        // vip_lift_time above zero counts as paid whatever the end time is.
                        // Otherwise Common.getIsValidBySystemTime(vip_end_time) decides: for
                        // example vip_lift_time 0 with an end time it judges valid gives isPaid
                        // true, and one it judges expired gives false.
                        if (mUserBean.getVip_lift_time() > 0) {
                            //终身VIP
                            MainApplication.getInstance().isPaid = true;
                        } else {
                            // VIP有效期
                            if (Common.getIsValidBySystemTime(mUserBean.getVip_end_time())) {
                                //VIP有效
                                MainApplication.getInstance().isPaid = true;
                            } else {
                                MainApplication.getInstance().isPaid = false;
                            }
                        }
                    } else if (res.getInt("result") == 0) {
                        // The shared id and the stored USER_KEY are both set to -1, so the next
                        // launch also starts logged out; mIsReadMsg is cleared alongside them.
                        MainApplication.getInstance().mUserId = -1;
                        badgeView.setVisibility(View.GONE);
                        mPreManager.saveInt(SharedPreManager.USER_KEY, -1);
                        MainApplication.getInstance().mIsReadMsg = false;
                        ShowManager.showToast(MainActivity.this, R.string.vip_open_account_error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.ACCOUNT_USER_INFO, resultCallback, params);
    }

    /**
     * Marks only the view at index id in tabs as selected. With id 2 the mine tab is selected and
     * home, bodan and player are cleared; an id outside 0 to 3 clears all four.
     */
    private void switchTabs(int id) {
        for (int i = 0; i < tabs.size(); i++) {
            if (id == i) {
                tabs.get(i).setSelected(true);
            } else {
                tabs.get(i).setSelected(false);
            }
        }
    }

    /**
     * Called from CardPickerDialog with the chosen theme. The theme is saved and the UI refreshed
     * only when it differs from ThemeHelper.getTheme(this); changeTheme() runs in both cases.
     */
    @Override
    public void onConfirm(int currentTheme) {
        if (ThemeHelper.getTheme(this) != currentTheme) {
            ThemeHelper.setTheme(this, currentTheme);
            ThemeUtils.refreshUI(this, new ThemeUtils.ExtraRefreshable() {
                        @Override
                        public void refreshGlobal(Activity activity) {
                            //for global setting, just do once
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // On API 21 and up the recents card takes the theme's colorPrimary
                                // and the status bar takes theme_color_primary; older versions
                                // skip both, since setTaskDescription and setStatusBarColor do not
                                // exist before API 21.
                                final MainActivity context = MainActivity.this;
                                ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, ThemeUtils.getThemeAttrColor(context, android.R.attr.colorPrimary));
                                setTaskDescription(taskDescription);
                                getWindow().setStatusBarColor(ThemeUtils.getColorById(context, R.color.theme_color_primary));
                            }
                        }

                        @Override
                        public void refreshSpecificView(View view) {

                        }
                    }
            );
        }
        changeTheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing mUpdateProgress ends its self-rescheduling loop, so the handler stops running
        // it once the activity is gone.
        handler.removeCallbacks(mUpdateProgress);
        if (!(this instanceof Activity)) {
            return;
        }
        if (!isFinishing() && !isDestroyed()) {
            if (Common.isAction(MainActivity.this)) {
                Intent intent = new Intent(MainActivity.this,
                        MediaService.class);
                intent.setAction("com.velrelor.app.xwywuxtfc.stop");
                startService(intent);
            }
        } else {
            return;
        }
    }
    /**
     * Back needs two presses within 1000 ms to leave: a press at time t shows the exit toast and
     * stores t; a second press at t+600 stops MediaService and finishes, while one at t+1500 shows
     * the toast again and restarts the window. Back is always consumed here, so super never
     * receives it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
                if ((System.currentTimeMillis() - time) > 1000) {
                    Toast.makeText(this, getString(R.string.exit_str), Toast.LENGTH_SHORT).show();
                    time = System.currentTimeMillis();
                } else {
                    Intent intent = new Intent(MainActivity.this,
                            MediaService.class);
                    intent.setAction("com.velrelor.app.xwywuxtfc.stop");
                    startService(intent);
                    finish();
                }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void updateTrackInfo() {
        if (isCreate) {
            updateState();
        }
    }

    /**
     * While playing, shows the pause icon, sets the bar's maximum to the track duration and starts
     * mUpdateProgress; otherwise shows the idle icon and removes the pending progress update.
     */
    private void updateState() {
        if (MusicPlayer.isPlaying()) {
            mIvAlbum.setImageResource(R.drawable.menu_player_pause);
            long duration = MusicPlayer.duration();
            mProgressbar.setMaxNum(duration);
            handler.post(mUpdateProgress);
        } else {
            mIvAlbum.setImageResource( R.drawable.menu_player_surround);
            handler.removeCallbacks(mUpdateProgress);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so mUpdateProgress runs on the
     * UI thread and may touch mProgressbar.
     */
    Handler handler = new Handler();
    public Runnable mUpdateProgress = new Runnable() {
        public void run() {
            long position = MusicPlayer.position();
            long duration = MusicPlayer.duration();
            // Progress is only set for a positive duration below this bound; the position is cast
            // to int for the bar.
            if (duration > 0 && duration < 627080716L) {
                mProgressbar.setProgressNum((int) position, 0);
            }

            // Reschedules itself every second until updateState() or onDestroy() removes it.
            handler.postDelayed(mUpdateProgress, 1000);
        }
    };

    /**
     * Counts unread items on a background thread: each notice from Urls.NOTICE_ALL with is_read 0
     * and each message from Urls.MSG_ALL with status 0 adds one to MainApplication.mMsgCount. The
     * count is added to, not reset, so initApp() and onResume() zero it first. onPostExecute runs
     * after an early return too, and then shows whatever was counted so far.
     */
    private void loadMsgCount() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                Map<String, Object> uidparams = new HashMap<>();
                uidparams.put("type_id", 2);
                uidparams.put("uid", MainApplication.getInstance().mUserId);
                JsonObject jsonObject = HttpUtil.postResposeJsonObject(Urls.NOTICE_ALL, uidparams, MainActivity.this, false);
                if (jsonObject == null) {
                    return null;
                }
                // If "news_list" is absent or not an array, the count ends at the null check below.
                JsonElement newsList = jsonObject.get("news_list");
                JsonArray jsonArray = newsList != null && newsList.isJsonArray() ? newsList.getAsJsonArray() : null;
                if (jsonArray == null) {
                    return null;
                }
                for (int i = 0; i < jsonArray.size(); i++) {
                    NoticeInfo tmp = JsonUtils.deserialize(jsonArray.get(i).getAsJsonObject(), NoticeInfo.class);
                    if (tmp.getIs_read() == 0) {
                        MainApplication.getInstance().mMsgCount++;
                    }
                }

                Map<String, Object> params = new HashMap<>();
                params.put("language", "cn");
                params.put("uid", MainApplication.getInstance().mUserId);
                JsonObject msgResponse = HttpUtil.postResposeJsonObject(Urls.MSG_ALL, params, MainActivity.this, false);
                if (msgResponse == null) {
                    return null;
                }
                JsonElement jsonElement = msgResponse.get("list");
                if (jsonElement == null) {
                    return null;
                }
                // A "list" that is present but not an array adds nothing to the count.
                if (jsonElement.isJsonArray()) {
                    JsonArray msgArray = jsonElement.getAsJsonArray();
                    for (int j = 0; j < msgArray.size(); j++) {
                        MsgInfo tmp = JsonUtils.deserialize(msgArray.get(j).getAsJsonObject(), MsgInfo.class);
                        if (tmp.getStatus() == 0) {
                            MainApplication.getInstance().mMsgCount++;
                        }
                    }
                }
                return null;
            }

            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A zero total hides the badge; otherwise the badge shows the total and is bound
                // to mAbMsg.
                if (MainApplication.getInstance().mMsgCount == 0) {
                    badgeView.setVisibility(View.GONE);
                } else {
                    badgeView.setVisibility(View.VISIBLE);
                    badgeView.setBadgeCount(MainApplication.getInstance().mMsgCount)
                            .bind(mAbMsg);
                }

            }
        }.execute();

    }

    /**
     * Handles request code 0 from onCreate. The loop stops at the first denied permission and
     * shows the settings prompt; only when it reaches the last index with no denial does startup
     * continue. An empty permissions array, as when the request is interrupted, leads to neither.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 0) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    showPermissions();
                    break;
                } else if (i == permissions.length - 1) {
                    handleFirstEnterApp();
                    break;
                }
            }
        }
    }

    /**
     * Returns true as soon as any one permission is denied, false when all are granted; an empty
     * array returns false.
     */
    public static boolean lacksPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (lacksPermission(context, permission)) {
                return true;
            }
        }
        return false;
    }

    private static boolean lacksPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_DENIED;
    }

    /**
     * Explains the denial and offers to open this app's system details page, where the permissions
     * can be granted; nothing in this dialog calls handleFirstEnterApp(), so startup does not
     * resume from it.
     */
    private void showPermissions() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_permission_con))
                .setPositiveButton(getString(R.string.dialog_permission_do),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The package URI points the settings screen at this app; the
                                // flags open it in its own task and keep it out of the back stack
                                // and the recents list.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * 是否已经进入过App
     */
    public boolean isEnteredApp() {
        return mPreManager.getBoolean("SP_IS_FIRST_ENTER_APP");
    }

    /**
     * Stores true under the same key isEnteredApp() reads; in this file it is called only after
     * the user agrees in diaPrivacy().
     */
    public void saveFirstEnterApp() {
        mPreManager.saveBoolean("SP_IS_FIRST_ENTER_APP", true);
    }

    /**
     * isEnteredApp() is true once the user has agreed to the privacy terms. Until then, the consent
     * dialog must be accepted before initApp() runs.
     */
    private void handleFirstEnterApp() {
        boolean hasEnteredApp = isEnteredApp();
        Log.d(TAG, "handleFirstEnterApp: here");
        if (hasEnteredApp) {
            initApp();
        } else {
            diaPrivacy();
        }
    }


    /**
     * Shows the consent dialog with clickable text. Agree stores the consent flag and runs
     * initApp(); cancel finishes the activity.
     */
    private void diaPrivacy () {
        View v = LayoutInflater.from(this).inflate(R.layout.lay_dia_privacy, null);
        TextView tv_1 = v.findViewById(R.id.tv_1);
        // This plain text is replaced at the later setText call by the spannable copy of the same
        // string.
        tv_1.setText("感谢您选择示例外语学习平台App!我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》内的所有条款，如您对以上协议有任何疑问，可通过发邮件至support@app.example与我们联系。您点击\"同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击\"同意并继续”，开始使用我们的产品和服务!");
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append("感谢您选择示例外语学习平台App!我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》内的所有条款，如您对以上协议有任何疑问，可通过发邮件至support@app.example与我们联系。您点击\"同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击\"同意并继续”，开始使用我们的产品和服务!");

        // 《隐私政策》 opens the privacy policy page
        ClickableSpan span1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://privacy.example/cn_secret_service.html"));
                startActivity(intent);
            }

            // Draws the linked text in the yellow colour and without an underline.
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.yellow));
                ds.setUnderlineText(false);
            }
        };
        // span1 and span2 cover the same character range; flags 0 are passed for both.
        spannableString.setSpan(span1, 67, 73,
                0);
        ClickableSpan span2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.yellow));
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(span2, 67, 73,
                0);
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan onClick
        // handlers.
        tv_1.setMovementMethod( LinkMovementMethod.getInstance() ); tv_1.setText( spannableString, TextView.BufferType.SPANNABLE );
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v)
                .setPositiveButton(getString(R.string.str_agree), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The flag is saved before initApp(), so the next start passes
                        // handleFirstEnterApp() straight to initApp() without this dialog.
                        saveFirstEnterApp();
                        initApp();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        MainActivity.this.finish();
                    }
                })
                .show();
        // setCancelable(false) blocks back presses and outside taps, leaving the two buttons as
        // the only way out of the dialog.
        dialog.setCancelable(false);
    }


    //建立已购书籍列表
    class LoadOrderInfo extends AsyncTask<Void, Void, Boolean> {

        /**
         * Collects ids of purchased books: each order with a non-zero status and buy_type "3" adds
         * its buy_type_id to MainApplication.bookPaidID. Any exception, including a reply without
         * "list", returns false, and ids added before the exception stay in the set.
         */
        @Override
        protected Boolean doInBackground(Void... integers) {
            try {
                Map<String, Object> map = new HashMap<>();
                map.put("uid", MainApplication.getInstance().mUserId);
                JsonObject jsonObject = HttpUtil.postResposeJsonObject(Urls.ORDER_LIST, map, MainActivity.this, false);
                if (jsonObject == null) {
                    return false;
                }
                JsonArray orderArray = jsonObject.get("list").getAsJsonArray();
                if (orderArray == null) {
                    return false;
                }
                for (int i = 0; i < orderArray.size(); i++) {
                    OrderInfo orderInfo = JsonUtils.deserialize(orderArray.get(i).getAsJsonObject(), OrderInfo.class);
                    if (orderInfo.getOrder_status() != 0 && orderInfo.getBuy_type().equals("3")) {
                        MainApplication.getInstance().bookPaidID.add(orderInfo.getBuy_type_id());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {
            if (result) {

            }
        }

        /**
         * cancel(true) lets AsyncTask interrupt doInBackground mid-request; a cancelled task then
         * skips onPostExecute.
         */
        public void cancleTask() {
            cancel(true);
            RequestThreadPool.finish();
        }
    }
}
