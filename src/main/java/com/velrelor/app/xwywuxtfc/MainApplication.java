package com.velrelor.app.xwywuxtfc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.velrelor.app.xwywuxtfc.commons.SharedPreManager;
import com.velrelor.app.xwywuxtfc.service.MediaService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Application: holds the app-wide state (user id, unread count, VIP and purchase state), the
 * registry of activities that finishAllActivity() closes, stopping playback (used by the sleep
 * timer), the shared sleep Timer and a shared Gson.
 */
public class MainApplication extends Application {

    public static Context context;
    public static MainApplication mInstance;

    //微信支付成功
    public static boolean mWechatSuccessful = false;
    public static boolean isGoogleRenewing = false;
    //定时关闭的时间点(毫秒),0为未设置
    public static long mClose_time = 0;
    public static boolean mCanShowNeedloginDialog = true;

    public int mUserId = -1;
    public int mMsgCount = 0;
    public boolean mIsReadMsg = false;
    public boolean net_limit = false;
    public boolean isPaid = false;
    //已购书籍ID
    public List<String> bookPaidID = new ArrayList<>();

    private static Gson gson;
    private static Timer mTimer;
    private static Activity mCurrentActivity;
    private final List<Activity> activityList = Collections.synchronizedList(new ArrayList<Activity>());

    public static MainApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        context = getApplicationContext();
        Fresco.initialize(this);
        mUserId = new SharedPreManager(this).getInt(SharedPreManager.USER_KEY);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityList.remove(activity);
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }
        });
    }

    public static Gson gsonInstance() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * The activity created or resumed last, or null when it has been destroyed since.
     */
    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void addActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    //关闭所有登记的Activity, and stop playback as the double Back does
    public void finishAllActivity() {
        for (Activity activity : new ArrayList<>(activityList)) {
            activity.finish();
        }
        activityList.clear();
        startService(new Intent(this, MediaService.class).setAction(MediaService.STOP_ACTION));
    }

    //定时关闭用的Timer, stopTimer()后重新创建. Its tasks run on the main thread, where the
    //activities they close live.
    public static Timer getTimer() {
        if (mTimer == null) {
            mTimer = new MainThreadTimer();
        }
        return mTimer;
    }

    /** A Timer whose delayed tasks run on the main looper; cancel() drops the ones not yet run. */
    private static class MainThreadTimer extends Timer {
        private final Handler handler = new Handler(Looper.getMainLooper());

        MainThreadTimer() {
            super(true);
            super.cancel(); // no thread of its own: the tasks go through the handler
        }

        @Override
        public void schedule(TimerTask task, long delay) {
            handler.postDelayed(task, delay);
        }

        @Override
        public void cancel() {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public static void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mClose_time = 0;
    }
}
