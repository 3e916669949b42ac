/*
 * Settings page offering a network switch, a sleep timer, a server notice, an about dialog and an
 * entry to feedback. The network switch is stored as NET_LIMIT and mirrored on
 * MainApplication.net_limit. The sleep timer schedules finishAllActivity on the application's
 * shared Timer and records the deadline in MainApplication.mClose_time, which onCreateView reads
 * to show the pending close time when the page opens again. The notice is fetched from the server
 * and shown as HTML in a dialog, and feedback is offered only when MainApplication holds a user id
 * above zero.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SetFragment extends BackHandledFragment implements View.OnClickListener{
    /**
     * Shared instance returned by newInstance, created on the first call.
     */
    private static SetFragment instance;
    private View mVSetClose;
    private View mVSetCache;
    private View mVSetAbout;
    private View mVSetFeedback;
    private View mVSetNotice;

    private TextView mTxtClose;
    private Switch mSwitchNet ;
    private SharedPreManager mPreManager ;
    private static final String TAG = "SetFragment";
    public static SetFragment newInstance() {
        if (instance == null) {
            instance = new SetFragment();
        }
        return instance;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View my_view = inflater.inflate(R.layout.fragment_set, container, false);

        mPreManager = new SharedPreManager(getActivity());
        mVSetClose = my_view.findViewById(R.id.set_close);
        mVSetCache = my_view.findViewById(R.id.set_cache);
        mVSetAbout = my_view.findViewById(R.id.set_about);
        mVSetFeedback = my_view.findViewById(R.id.set_feedback);
        mVSetNotice = my_view.findViewById(R.id.set_notice);

        mTxtClose = (TextView)my_view.findViewById(R.id.close_str);
        mSwitchNet = (Switch)my_view.findViewById(R.id.net_switch);

        mVSetClose.setOnClickListener(this);
        mVSetCache.setOnClickListener(this);
        mVSetAbout.setOnClickListener(this);
        mVSetFeedback.setOnClickListener(this);
        mVSetNotice.setOnClickListener(this);
        // The switch and NET_LIMIT use opposite senses: checked is stored as 0 with net_limit
        // true, and unchecked as 1 with net_limit false.
        mSwitchNet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    mPreManager.saveInt("NET_LIMIT",0);
                    MainApplication.getInstance().net_limit = true;
                }else{
                    mPreManager.saveInt("NET_LIMIT",1);
                    MainApplication.getInstance().net_limit = false;

                }
            }
        });

        // The listener is attached above, so setChecked runs it whenever it changes the switch's
        // state, rewriting NET_LIMIT and net_limit; if the switch already has that state, no
        // callback fires. Any stored value other than 0 shows as unchecked.
        if( mPreManager.getInt("NET_LIMIT") ==0){
            mSwitchNet.setChecked(true);
        }else{
            mSwitchNet.setChecked(false);
        }
        // A close time of 0 or less means no timer is pending; otherwise the label shows the
        // formatted time followed by set_close.
        if(MainApplication.mClose_time>0){
            mTxtClose.setText(Common.millsToDaytime(MainApplication.mClose_time)+getString(R.string.set_close));
        }

        return my_view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.set_close:
                showTimerDialog();
                break;
            case R.id.set_about:
                showAboutDialog();
                break;
            case R.id.set_feedback:
                //反馈
                if(MainApplication.getInstance().mUserId>0){
                    Intent intent = new Intent(getActivity(),CommentActivity.class);
                    startActivity(intent);
                    MainApplication.getInstance().addActivity(getActivity());
                }else{
                    ShowManager.showToast(getActivity(),getString(R.string.feedback_need_login));
                }

                break;
            case R.id.set_notice:
                CheckNotice();
                break;
        }
    }
    /*
   *获取公告
     */
    private void CheckNotice() {

        Map<String, Object> map = new HashMap<String, Object>();
        // The notice request sends type_id as the integer 1.
        map.put("type_id", 1);
        OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The reply can arrive after the fragment has left its activity; returning early
                // keeps getActivity and getString from running while detached.
                if (!isAdded()) return;
                try {
                    JSONObject jobject = new JSONObject(response);
                    // A missing Info object or context string throws and falls to the catch, which
                    // shows the notice_null toast.
                    JSONObject jInfo = jobject.getJSONObject("Info");
                    String noticeContent = jInfo.getString("context");
                    if (noticeContent == null) {
                        ShowManager.showToast(getActivity(), getString(R.string.notice_null));
                    } else {
                        NoticeShow(noticeContent);
                    }
                } catch (JSONException e) {
                    ShowManager.showToast(getActivity(), getString(R.string.notice_null));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.NOTICE, callback, map);
    }
    protected void NoticeShow(String content) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View lay = inflater.inflate(R.layout.lay_dia_notice, null);
        WebView notice_cotent = (WebView) lay.findViewById(R.id.dia_notice_content);
        // The content is loaded as HTML with UTF-8 named in the MIME type; the encoding argument
        // is null, so loadData does not treat the data as Base64.
        notice_cotent.loadData(content, "text/html; charset=UTF-8", null);
        AlertDialog.Builder dia = new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.str_notice)).setView(lay)
                .setPositiveButton(getActivity().getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dia.show();
    }
    /*
     * 定时关闭
     */
    private void showTimerDialog(){
        final String[] timers = getActivity().getResources().getStringArray(R.array.menus_timers);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.set_closse_time));
        builder.setItems(timers, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 stays for any index without a case and leads to the cancel branch. Index 1
                // gives 30*1000*60 = 1,800,000 ms; index 4 gives 7,200,000 ms.
                int millis = -1;
                switch (which) {
                    case 0:
                        millis = 10*1000*60;
                        break;
                    case 1:
                        millis = 30*1000*60;
                        break;
                    case 2:
                        millis = 60*1000*60;
                        break;
                    case 3:
                        millis = 90*1000*60;
                        break;
                    case 4:
                        millis = 120*1000*60;
                        break;
                }

                // Called before both branches, so choosing a new time and cancelling each go
                // through stopTimer first.
                MainApplication.stopTimer();

                // A negative millis means no time was chosen, so a toast and the set_no_set label
                // confirm the cancel.
                if(millis <0){
                    ShowManager.showToast(MainApplication.mInstance,getString(R.string.set_cancel_close));
                    mTxtClose.setText(getActivity().getString(R.string.set_no_set));
                }else {
                    MainApplication.getInstance().addActivity(getActivity());
                    // The deadline is absolute: a 10-minute choice at time T gives T + 600,000.
                    // Storing it in mClose_time lets onCreateView show it the next time the page
                    // opens.
                    long closeTime = System.currentTimeMillis()+millis;
                    MainApplication.mClose_time = closeTime;
                    ShowManager.showToast(MainApplication.mInstance, Common.millsToDaytime(closeTime) + getString(R.string.set_close_hint));
                    mTxtClose.setText(Common.millsToDaytime(closeTime)+ getString(R.string.set_close));
                    // Runs on the Timer's own background thread once millis has passed. The cast
                    // through Object lets the instanceof test compile whatever type getInstance
                    // declares. In the else branch mClose_time is reset to 0 before
                    // finishAllActivity, so the settings label later shows no pending time.
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            MainApplication context = MainApplication.getInstance();
                            if((Object) context instanceof Activity){
                                Activity activity = (Activity)(Object)context;
                                if(!activity.isFinishing() && !activity.isDestroyed() && Common.isAction(context)){
                                    MainApplication.getInstance().finishAllActivity();
                                }
                            }else{
                                MainApplication.mClose_time = 0;
                                MainApplication.getInstance().finishAllActivity();
                            }
                        }
                    };

                    // Scheduled on the application-wide Timer from getTimer, so the close does not
                    // depend on this fragment staying alive.
                    getTimer().schedule(task, millis);
                }
            }

        });
        builder.show();
    }
    /*
     * 关于系统
     */
    private void showAboutDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getActivity().getString(R.string.set_about));
        // The {app_version} placeholder in set_about_version is replaced with the value from
        // Common.getSoftwareVersion.
        String verName = getContext().getString(R.string.set_about_version).
                replace("{app_version}",Common.getSoftwareVersion(getContext()));
        builder.setMessage(verName);
        // The OK handler is empty; the dialog closes through AlertDialog's own button handling.
        builder.setPositiveButton(getActivity().getString(R.string.str_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        builder.show();

    }


    /**
     * Returns MainApplication's shared Timer rather than one owned by this fragment.
     */
    private Timer getTimer(){
        return MainApplication.getTimer();
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }
}
