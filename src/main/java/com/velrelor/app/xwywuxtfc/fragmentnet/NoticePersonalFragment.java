/*
 * Shows the user's personal messages in a list, following the same flow as the official notice
 * screen. onCreateView shows a loading view, and onResume inflates the content view once and calls
 * loadData. loadData posts to Urls.MSG_ALL on a background thread, fills mMsgList, then swaps the
 * frame to either the list or the retry area. MsgAdapter holds mMsgList by reference, so rows
 * appear in reversed response order. Tapping a row opens the message HTML in a dialog; for an
 * unread message it also marks it read, reports it with doReadReport and lowers MainApplication's
 * message count.
 */
package com.velrelor.app.xwywuxtfc.fragmentnet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.AttachFragment;
import com.velrelor.app.xwywuxtfc.json.MsgInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;
import com.velrelor.app.xwywuxtfc.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人消息
 */
public class NoticePersonalFragment extends AttachFragment{
    private static String TAG = "NoticePersonalFragment";

    /**
     * Filled by loadData's background thread and shared with MsgAdapter by reference; entries are
     * appended, and nothing here removes them.
     */
    private ArrayList<MsgInfo> mMsgList = new ArrayList<MsgInfo>();
    /**
     * Only ever false in this code, so MsgAdapter never adds a footer row.
     */
    private boolean mShowFooter = false;

    private RecyclerView recyclerView;
    private MsgAdapter mMsgAdapter;
    FrameLayout frameLayout;
    /**
     * Retry area inside the content view; it is made visible after a failed load, and tapping it
     * reloads.
     */
    private FrameLayout mLayoutTryAgain;
    private Context mContext;
    /**
     * Content view inflated once in onResume; while it is non-null, later resumes neither rebuild
     * nor reload.
     */
    View view;

    /**
     * Leaves mContext null; onCreateView then falls back to the hosting activity.
     */
    public NoticePersonalFragment() {

    }

    public NoticePersonalFragment(Context ctx) {
        this.mContext = ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The returned root holds frameLayout, whose single child is swapped between the loading
        // view and the content view.
        View loadFrameLayout = inflater.inflate(R.layout.load_framelayout,
                container, false);
        frameLayout = (FrameLayout) loadFrameLayout
                .findViewById(R.id.loadframe);

        // Must be set before any inflation, because onResume, loadData and the adapter use
        // mContext rather than the inflater passed in here.
        if (mContext == null) {
            mContext = getActivity();
        }
        LayoutInflater inflaters = LayoutInflater.from(mContext);
        View loadView = inflaters.inflate(R.layout.loading, frameLayout,
                false);

        // The loading view stays until loadData's onPostExecute clears the frame.
        frameLayout.addView(loadView);
        // A content view built for an earlier frame moves into this new one.
        moveContentInto(frameLayout, view);

        return loadFrameLayout;
    }

    /**
     * Inflates the same layout as the official notice screen, once. Later resumes neither rebuild
     * nor reload; onCreateView puts that view in a new frame.
     */
    public void onResume() {
        super.onResume();
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);

            // frameLayout is passed only to supply layout parameters; the view is attached later,
            // by onPostExecute.
            view = inflater.inflate(R.layout.fragment_notice_official, frameLayout,
                    false);
            recyclerView = (RecyclerView) view
                    .findViewById(R.id.notice_official_recyclerview);


            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));

            mLayoutTryAgain = (FrameLayout) view
                    .findViewById(R.id.state_container);
            mLayoutTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoticePersonalFragment.this.loadData();
                }
            });

            // Called last so that recyclerView and mLayoutTryAgain exist before onPostExecute uses
            // them.
            loadData();
        }
    }

    /**
     * Runs the request in an AsyncTask. doInBackground fails only when there is no response or no
     * list field. onPostExecute then shows either the list or the retry area, and in both cases
     * replaces the loading view with the content view.
     */
    private void loadData() {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Map<String, Object> postParams = new HashMap<String, Object>();
                // The request sends the language value cn and the current user id from
                // MainApplication.
                postParams.put("language", "cn");
                postParams.put("uid", MainApplication.getInstance().mUserId);
                JsonObject jsonObject = HttpUtil.postResposeJsonObject(
                        Urls.MSG_ALL, postParams, mContext, false);
                if(jsonObject==null){
                    return false;
                }

                // A missing list field fails the load.
                JsonElement jsonElement=jsonObject.get("list");
                if(jsonElement==null){
                    return false;
                }
                // A list field that is present but not an array still returns true, so the screen
                // shows an empty list rather than the retry area.
                if(jsonElement.isJsonArray()){
                   JsonArray jsonArray=jsonElement.getAsJsonArray();
                    for (int index = 0; index < jsonArray.size(); index++) {
                        // Each element must be a JSON object, because Gson's getAsJsonObject
                        // throws for anything else.
                        JsonObject object = jsonArray.get(index).getAsJsonObject();
                        MsgInfo msgInfo = JsonUtils.deserialize(object,MsgInfo.class);
                        NoticePersonalFragment.this.mMsgList.add(msgInfo);
                    }
                }

                return true;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                // On failure the content view still replaces the loading view, so that the retry
                // area is on screen and can be tapped.
                if (!result) {
                    ShowManager.showToast(mContext, R.string.load_nodata);
                    frameLayout.removeAllViews();
                    frameLayout.addView(view);
                    mLayoutTryAgain.setVisibility(View.VISIBLE);
                }else {
                    mLayoutTryAgain.setVisibility(View.GONE);
                    mMsgAdapter = new MsgAdapter(mMsgList);
                    // The adapter keeps this same list object, so reversing after construction
                    // changes its rows: a response of A, B, C shows as C, B, A.
                    Collections.reverse(mMsgList);
                    recyclerView.setAdapter(mMsgAdapter);
                    frameLayout.removeAllViews();
                    frameLayout.addView(view);
                }
            }
        }.execute();
    }

    /**
     * Turns MsgInfo entries into rows with HTML-rendered content and a time; a tapped row opens
     * the message in a dialog.
     */
    class MsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        public int TYPE_ITEM = 0;
        public int TYPE_FOOTER = 1;
        private ArrayList<MsgInfo> mList;
        SpannableString spanString;
        public MsgAdapter(ArrayList<MsgInfo> list){
            this.mList = list;
            Bitmap bitmap= BitmapFactory.decodeResource(mContext.getResources(),R.mipmap.index_icn_earphone);
            ImageSpan imageSpan=new ImageSpan(mContext,bitmap,ImageSpan.ALIGN_BASELINE);
            spanString=new SpannableString("icon");
            spanString.setSpan(imageSpan,0,4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Swaps in a new list reference and redraws every row.
         */
        public void update(ArrayList<MsgInfo> list){
            this.mList = list;
            notifyDataSetChanged();
        }

        /**
         * Returns the footer type only when mShowFooter is true and position equals mList.size(),
         * one past the last message: with 3 messages, the footer is position 3.
         */
        public int getItemViewType(int position) {
            if(!mShowFooter){
                return TYPE_ITEM;
            }
            if(position+1==mList.size()+1){
                return TYPE_FOOTER;
            }
            return TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Any type other than TYPE_ITEM gets the loading layout as a footer.
            if(viewType == TYPE_ITEM){
                return new ItemView(inflater.inflate(R.layout.item_notice_personal_list, parent, false));
            }else {
                return new Footer(inflater.inflate(R.layout.loading, null));
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Footer holders have nothing to bind.
            if(holder instanceof ItemView) {
                final MsgInfo msgInfo = mList.get(position);
                // Both branches set a colour because row views are recycled; a status above 0
                // means read.
                if(msgInfo.getStatus()>0){
                    ((ItemView)holder).noticeLay.setBackgroundColor(getResources().getColor(R.color.notice_item_read_bg));
                }else {
                    ((ItemView)holder).noticeLay.setBackgroundColor(getResources().getColor(R.color.white));
                }
                ((ItemView)holder).content.setText(Html.fromHtml(msgInfo.getContent()));
                ((ItemView)holder).time.setText(Common.getTimeFromParses(msgInfo.getCreate_time()));
                ((ItemView)holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog opens on every tap; the read bookkeeping runs only while
                        // status is 0.
                        NoticeShow(msgInfo.getContent());
                        if(msgInfo.getStatus()==0){
                            // Set before reporting, so a repeated tap neither reports again nor
                            // lowers the count twice.
                            msgInfo.setStatus(1);
                            doReadReport(msgInfo.getId());
                            // The unread counter and the read flag live in MainApplication and are
                            // shared beyond this screen.
                            MainApplication.getInstance().mMsgCount--;
                            MainApplication.getInstance().mIsReadMsg=true;
                            ((ItemView)holder).noticeLay.setBackgroundColor(getResources().getColor(R.color.notice_item_read_bg));
                        }

                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            int footerCount=mShowFooter?1:0;
            // The conditional binds more loosely than the addition: a null list gives 0, otherwise
            // size plus footer count.
            return mList==null?0:mList.size() + footerCount;
        }

        /**
         * Shows only the message HTML in a lay_dia_notice WebView, with no title and no image; the
         * sure button dismisses the dialog.
         */
        protected void NoticeShow(String content) {

            LayoutInflater inflater = LayoutInflater.from(mContext);

            View view = inflater.inflate(R.layout.lay_dia_notice,
                    null);

            WebView contentWeb = (WebView) view.findViewById(R.id.dia_notice_content);
            // Loaded with a base URL so that '#' and '%' in the message are read as they are.
            contentWeb.loadDataWithBaseURL(null, content, "text/html; charset=UTF-8", null, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(view)
                    .setPositiveButton(mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                        }
                    }).show();
        }

        /**
         * Posts the user id and the message id, sent as umid, to Urls.MSG_CHANGE_STATUS. The local
         * read state is already set, and neither callback changes it: the result field is read and
         * dropped, JSON errors are printed, and failures are ignored.
         */
        private void doReadReport(int id){
            Map<String, Object> postParams = new HashMap<String, Object>();

            postParams.put("uid", MainApplication.getInstance().mUserId);
            postParams.put("umid",id);

            OkHttpUtils.ResultCallback resultCallback = new OkHttpUtils.ResultCallback<String>() {

                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        jsonObj.getInt("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Exception e) {

                }
            };

            OkHttpUtils.post(Urls.MSG_CHANGE_STATUS, resultCallback, postParams);
        }

        /**
         * Holds a row's content, time and background views, looked up once when the row is
         * created.
         */
        class ItemView extends RecyclerView.ViewHolder{
            private View noticeLay;
            private TextView title;
            private TextView content;
            private TextView time;

            public ItemView(View v){
                super(v);
                noticeLay=v.findViewById(R.id.msg_lay);

                content=(TextView)v.findViewById(R.id.notice_personal_con);
                time=(TextView)v.findViewById(R.id.notice_personal_time);
            }
        }

        /**
         * Wraps the loading layout and is used only for TYPE_FOOTER rows.
         */
        class Footer extends RecyclerView.ViewHolder{
            public Footer(View v){
                super(v);
            }
        }
    }
}
