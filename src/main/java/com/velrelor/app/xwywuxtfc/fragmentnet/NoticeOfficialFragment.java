/*
 * Shows the user's official notices in a list. onCreateView returns a frame holding a loading
 * view, and onResume builds the list view once and starts loadData. loadData posts to
 * Urls.NOTICE_ALL on a background thread, fills mNoticeList, then swaps the frame's contents for
 * either the list or a retry area. NoticeAdapter holds that same list by reference, so rows appear
 * in reversed response order. Tapping a row opens a dialog with the notice's HTML. For an unread
 * notice, the tap also marks it read locally, reports it through doReadReport and lowers the
 * app-wide message count kept in MainApplication.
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
import android.widget.ImageView;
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
import com.velrelor.app.xwywuxtfc.json.NoticeInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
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
 * 官方通知
 */

public class NoticeOfficialFragment extends AttachFragment {
    private static String TAG = "NoticeOfficialFragment";

    /**
     * Filled by loadData's background thread and handed to NoticeAdapter by reference; entries are
     * appended, and nothing here removes them.
     */
    private ArrayList<NoticeInfo> mNoticeList = new ArrayList<NoticeInfo>();
    /**
     * Only ever false in this code, so NoticeAdapter never adds a footer row.
     */
    private boolean mShowFooter = false;

    private RecyclerView recyclerView;
    private NoticeAdapter mNoticeAdapter;
    private FrameLayout frameLayout;
    /**
     * Retry area inside the content view; it is made visible after a failed load, and tapping it
     * calls loadData again.
     */
    private FrameLayout mLayoutTryAgain;
    private Context mContext;
    /**
     * Content view inflated once in onResume; while it is non-null, later resumes neither rebuild
     * nor reload.
     */
    private View view;

    /**
     * Leaves mContext null; onCreateView then falls back to the hosting activity.
     */
    public NoticeOfficialFragment() {

    }

    /**
     * The given context is used for inflating, dialogs, resources and image loading throughout the
     * fragment and its adapter.
     */
    public NoticeOfficialFragment(Context ctx) {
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
     * Builds the list view once. Because view stays non-null afterwards, later resumes neither
     * rebuild nor reload; onCreateView puts that view in a new frame.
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
            // Registered once, since onResume only reaches this block while view is null.
            mLayoutTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoticeOfficialFragment.this.loadData();
                }
            });

            // Called last so that recyclerView and mLayoutTryAgain exist before onPostExecute
            // touches them.
            loadData();
        }
    }

    /**
     * Runs the request in an AsyncTask. doInBackground returns true only when a response arrives
     * and it contains a news_list array. onPostExecute then shows either the list or the retry
     * area, and in both cases replaces the loading view with the content view.
     */
    private void loadData() {

        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... params) {
                Map<String, Object> postParams = new HashMap<String, Object>();
                // The request carries type_id 2 and the current user id taken from
                // MainApplication.
                postParams.put("type_id",2);
                postParams.put("uid", MainApplication.getInstance().mUserId);
                JsonObject jsonObject = HttpUtil.postResposeJsonObject(
                        Urls.NOTICE_ALL, postParams, mContext, false);
                // A null response counts as a failed load.
                if(jsonObject==null){
                    return false;
                }

                JsonElement newsList = jsonObject.get("news_list");
                // A missing or non-array news_list also fails, while an empty array succeeds and
                // shows no rows.
                if(newsList==null || !newsList.isJsonArray()){
                    return false;
                }
                JsonArray jsonArray = newsList.getAsJsonArray();
                for (int index = 0; index < jsonArray.size(); index++) {
                    // Each element must be a JSON object, because Gson's getAsJsonObject throws
                    // for anything else.
                    JsonObject object = jsonArray.get(index).getAsJsonObject();
                    NoticeInfo noticeInfo = JsonUtils.deserialize(object, NoticeInfo.class);
                    // Appended in response order; the order is reversed later, on the UI thread.
                    NoticeOfficialFragment.this.mNoticeList.add(noticeInfo);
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
                    mNoticeAdapter = new NoticeAdapter(mNoticeList);
                    // The adapter keeps this same list object, so reversing after construction
                    // changes what it shows: a response of A, B, C is listed as C, B, A.
                    Collections.reverse(mNoticeList);
                    recyclerView.setAdapter(mNoticeAdapter);
                    frameLayout.removeAllViews();
                    frameLayout.addView(view);
                }
            }
        }.execute();
    }

    /**
     * Turns NoticeInfo entries into rows, each with an image, title, HTML-rendered summary and
     * date; a tapped row opens the full notice in a dialog.
     */
    class NoticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        public int TYPE_ITEM = 0;
        public int TYPE_FOOTER = 1;
        /**
         * The same list object as mNoticeList when the adapter is built by loadData.
         */
        private ArrayList<NoticeInfo> mList;
        SpannableString spanString;

        public NoticeAdapter(ArrayList<NoticeInfo> list){
            this.mList = list;
            Bitmap bitmap= BitmapFactory.decodeResource(mContext.getResources(),R.mipmap.index_icn_earphone);
            ImageSpan imageSpan=new ImageSpan(mContext,bitmap,ImageSpan.ALIGN_BASELINE);
            spanString=new SpannableString("icon");
            spanString.setSpan(imageSpan,0,4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Swaps in a new list reference and redraws every row.
         */
        public void update(ArrayList<NoticeInfo> list){
            this.mList = list;
            notifyDataSetChanged();
        }

        /**
         * Returns the footer type only when mShowFooter is true and position equals mList.size(),
         * one past the last item: with 5 notices, the footer sits at position 5.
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
                return new ItemView(inflater.inflate(R.layout.item_notice_official_list, parent, false));
            }else {
                return new Footer(inflater.inflate(R.layout.loading, null));
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Footer holders have nothing to bind.
            if(holder instanceof ItemView) {
                final NoticeInfo info = mList.get(position);
                // Both branches set a colour because row views are recycled, so a reused read row
                // must be reset to white. Only values above 0 count as read.
                if(info.getIs_read()>0){
                    ((ItemView)holder).noticeLay.setBackgroundColor(getResources().getColor(R.color.notice_item_read_bg));
                }else {
                    ((ItemView)holder).noticeLay.setBackgroundColor(getResources().getColor(R.color.white));
                }

                // Binds the image URL, the title, the HTML content as styled text, and the create
                // time formatted by Common.getTimeMDFromParses.
                ImageLoaderUtils.display(mContext, ((ItemView)holder).cover,info.getImg());
                ((ItemView)holder).title.setText(info.getTitle());
                ((ItemView)holder).content.setText(Html.fromHtml(info.getContext()));
                ((ItemView)holder).time.setText(Common.getTimeMDFromParses(info.getCreate_time()));

                ((ItemView)holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog opens on every tap; the read bookkeeping below runs only
                        // while is_read is 0.
                        NoticeShow(info);
                        if(info.getIs_read()==0){
                            // Set before reporting, so a second tap neither reports again nor
                            // lowers the count twice.
                            info.setIs_read(1);
                            doReadReport(info.getId());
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
            // size plus footer count, e.g. 4 + 0 = 4.
            return mList==null?0:mList.size() + footerCount;
        }

        /**
         * Builds a dialog from lay_dia_notice showing the notice image, its full HTML content in a
         * WebView, and its title; the sure button only dismisses it.
         */
        protected void NoticeShow(NoticeInfo info) {
            String title = info.getTitle();
            String content = info.getContext();

            LayoutInflater inflater = LayoutInflater.from(mContext);

            View view = inflater.inflate(R.layout.lay_dia_notice,
                    null);

            ImageView cover = (ImageView) view.findViewById(R.id.dia_notice_img);
            ImageLoaderUtils.display(mContext, cover,info.getImg());
            cover.setVisibility(View.VISIBLE);

            WebView contentWeb = (WebView) view.findViewById(R.id.dia_notice_content);
            // Loaded with a base URL so that '#' and '%' in the HTML are read as they are.
            contentWeb.loadDataWithBaseURL(null, content, "text/html; charset=UTF-8", null, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(title).setView(view)
                    .setPositiveButton(mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                        }
                    }).show();
        }

        /**
         * Posts the user id and the notice id, sent as nid, to Urls.NOTICE_CHANGE_STATUS through
         * OkHttpUtils. The row is already marked read locally, and neither callback changes that:
         * the result field is read and dropped, JSON errors are printed, and failures are ignored.
         */
        private void doReadReport(int id){
            Map<String, Object> postParams = new HashMap<String, Object>();
            postParams.put("uid", MainApplication.getInstance().mUserId);
            postParams.put("nid",id);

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

            OkHttpUtils.post(Urls.NOTICE_CHANGE_STATUS, resultCallback, postParams);
        }

        /**
         * Holds a row's views, looked up once when the row is created so that binding needs no
         * lookups.
         */
        class ItemView extends RecyclerView.ViewHolder{
            private View noticeLay;
            private ImageView cover;
            private TextView title;
            private TextView content;
            private TextView time;

            public ItemView(View v){
                super(v);
                noticeLay=v.findViewById(R.id.notice_lay);
                cover=(ImageView)v.findViewById(R.id.notice_cover_listfragment);
                title=(TextView)v.findViewById(R.id.notice_name_listfragment);
                content=(TextView)v.findViewById(R.id.notice_con);
                time=(TextView)v.findViewById(R.id.notice_time);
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
