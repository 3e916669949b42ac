/*
 * Shows the top three entries of three book rankings (new, share and open) and lets the user open
 * the full list for each one. The content view is built once, in the first onResume. A background
 * task then fetches the three rankings one after another, and each onCreateView shows a spinner in
 * a fresh frame. When the task finishes, it swaps the frame's child for the content view. That
 * view shows either the filled rankings or a retry container. Tapping a ranking block starts
 * BooklistByRankingActivity with that ranking's tag.
 */
package com.velrelor.app.xwywuxtfc.fragmentnet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.activity.BooklistByRankingActivity;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.AttachFragment;
import com.velrelor.app.xwywuxtfc.json.RankingInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RankingFragment extends AttachFragment implements View.OnClickListener{
    private LinearLayout mLayoutContent;
    private FrameLayout mLayoutTryAgain;
    private View mVLayNew;
    private View mVLayShare;
    private View mVLayHot;
    private TextView mTxtNew1;
    private TextView mTxtNew2;
    private TextView mTxtNew3;
    private TextView mTxthot1;
    private TextView mTxthot2;
    private TextView mTxthot3;
    private TextView mTxtshare1;
    private TextView mTxtshare2;
    private TextView mTxtshare3;
    /**
     * These three values are the "rankingTag" extras sent by onClick. They are not final, so
     * mBillList copies whatever they hold when each fragment instance is created.
     */
    public static int RANKING_NEW_BOOK = 0;
    public static int RANKING_SHARE_BOOK = 1;
    public static int RANKING_OPEN_BOOK = 2;
    /**
     * Each ranking's list is set to null by a failed load and replaced by the task's own list when
     * a load succeeds.
     */
    ArrayList<RankingInfo> items_new =new ArrayList<>();
    ArrayList<RankingInfo> items_share =new ArrayList<>();
    ArrayList<RankingInfo> items_hot =new ArrayList<>();
    /**
     * Indexes 0, 1 and 2 match the lay_new, lay_share and lay_hot blocks in onClick.
     */
    int [] mBillList = new int[]{RANKING_NEW_BOOK, RANKING_SHARE_BOOK, RANKING_OPEN_BOOK};
    /**
     * The content view stays null until the first onResume. It must survive onCreateView calls so
     * that loaded text is not lost.
     */
    View view;
    /**
     * Looks up every child of the content view and registers this fragment as the click listener
     * for the three ranking blocks. The retry container starts hidden and is shown only by a
     * failed load.
     */
    private void initVew(View convertView){
        mLayoutContent = (LinearLayout)convertView.findViewById(R.id.rank_content);
        mVLayNew = convertView.findViewById(R.id.lay_new);
        mVLayShare = convertView.findViewById(R.id.lay_share);
        mVLayHot = convertView.findViewById(R.id.lay_hot);
        mTxtNew1 = (TextView)convertView.findViewById(R.id.rank_new_1);
        mTxtNew2 = (TextView)convertView.findViewById(R.id.rank_new_2);
        mTxtNew3 = (TextView)convertView.findViewById(R.id.rank_new_3);
        mTxtshare1 = (TextView)convertView.findViewById(R.id.rank_share_1);
        mTxtshare2 = (TextView)convertView.findViewById(R.id.rank_share_2);
        mTxtshare3 = (TextView)convertView.findViewById(R.id.rank_share_3);
        mTxthot1 = (TextView)convertView.findViewById(R.id.rank_hot_1);
        mTxthot2 = (TextView)convertView.findViewById(R.id.rank_hot_2);
        mTxthot3 = (TextView)convertView.findViewById(R.id.rank_hot_3);

        mVLayNew.setOnClickListener(this);
        mVLayShare.setOnClickListener(this);
        mVLayHot.setOnClickListener(this);

        mLayoutTryAgain =(FrameLayout) convertView.findViewById(R.id.state_container);
        mLayoutTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry puts the spinner back in place of the content view. Then it reloads; a
                // success puts new lists in place of the three.
                frameLayout.removeAllViews();
                View loadingView = LayoutInflater.from(mContext).inflate(
                        R.layout.loading, frameLayout, false);
                frameLayout.addView(loadingView);
                loadData();
            }
        });
        mLayoutTryAgain.setVisibility(View.GONE);
    }
    /**
     * onCreateView replaces this frame each time it runs, and a finishing load writes into
     * whichever frame is current then.
     */
    FrameLayout frameLayout;
    @Override
    public  View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        // The returned view is a wrapper frame that starts with only a loading spinner. The
        // ranking layout is added to it later.
        View view =inflater.inflate(R.layout.load_framelayout,container,false);
        frameLayout =view.findViewById(R.id.loadframe);
        View loadingView = LayoutInflater.from(mContext).inflate(
                R.layout.loading, frameLayout, false);
        frameLayout.addView(loadingView);
        // A content view built for an earlier frame moves into this new one.
        moveContentInto(frameLayout, this.view);
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
       // This guard makes the build-and-load happen once per fragment instance. Later resumes
       // reuse the view and the data already loaded; onCreateView puts that view in a new frame.
       if (view ==null){
           view = LayoutInflater.from(mContext).inflate(R.layout.ranking, null, false);
           initVew(view);
           loadData();
       }
    }

    private void loadData() {
        // The three requests run in order: new, share, then open. The first null response stops
        // the task with false, so later requests are never sent.
        new AsyncTask<Void, Void, Boolean>() {
            // Results gather in the task's own lists so that the fragment's fields change only on
            // full success.
            ArrayList<RankingInfo> mNew = new ArrayList<>(), mShare = new ArrayList<>(), mHot = new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The same parameter map is sent with all three requests.
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("language", "cn");
                    JsonObject jsonObject_new = HttpUtil.postResposeJsonObject(
                            Urls.RANKING_NEW, map, mContext, false);
                    if (jsonObject_new == null) {
                        items_new=null;
                        return false;
                    }
                    // If the response has no "list" member, Gson's get returns null. The call on
                    // it then throws the NullPointerException caught below, giving false.
                    JsonArray array = jsonObject_new.get("list").getAsJsonArray();

                    JsonObject jsonObject_share = HttpUtil.postResposeJsonObject(
                            Urls.RANKING_SHARE, map, mContext, false);
                    if (jsonObject_share == null) {
                        items_share=null;
                        return false;
                    }
                    JsonArray array_share = jsonObject_share.get("list").getAsJsonArray();

                    JsonObject jsonObject_hot = HttpUtil.postResposeJsonObject(
                            Urls.RANKING_OPEN, map, mContext, false);
                    if (jsonObject_hot == null) {
                        items_hot=null;
                        return false;
                    }
                    JsonArray array_hot = jsonObject_hot.get("list").getAsJsonArray();

                    // Only an empty array is rejected here. An array holding one or two items
                    // fills only that many entries.
                    if (array.size() == 0) {
                        items_new=null;
                        return false;
                    }
                    // This loop takes at most three entries, matching the three TextViews per
                    // ranking.
                    for (int i = 0; i < 3 && i < array.size(); i++) {
                        RankingInfo rankingInfo = JsonUtils.deserialize(
                                array.get(i).getAsJsonObject(), RankingInfo.class);
                        mNew.add(rankingInfo);
                    }
                    if (array_share.size() == 0) {
                        items_share=null;
                        return false;
                    }
                    for (int i = 0; i < 3 && i < array_share.size(); i++) {
                        RankingInfo rankingInfo = JsonUtils.deserialize(
                                array_share.get(i).getAsJsonObject(), RankingInfo.class);
                        mShare.add(rankingInfo);
                    }
                    if (array_hot.size() == 0) {
                        items_hot=null;
                        return false;
                    }
                    for (int i = 0; i < 3 && i < array_hot.size(); i++) {
                        RankingInfo rankingInfo = JsonUtils.deserialize(
                                array_hot.get(i).getAsJsonObject(), RankingInfo.class);
                        mHot.add(rankingInfo);
                    }
                }catch (NullPointerException e){
                    e.printStackTrace();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On failure, the content view replaces the spinner, but only its retry container
                // is visible. Tapping that container restarts the whole load.
                if (!result) {
                    ShowManager.showToast(mContext, R.string.load_nodata);
                    // Removing all children first keeps the frame from holding the spinner and the
                    // content together.
                    frameLayout.removeAllViews();
                    frameLayout.addView(view);
                    mLayoutTryAgain.setVisibility(View.VISIBLE);
                    mLayoutContent.setVisibility(View.GONE);
                } else {
                    mLayoutContent.setVisibility(View.VISIBLE);
                    mLayoutTryAgain.setVisibility(View.GONE);
                    // The task's own lists take the place of any left null by a failed attempt.
                    items_new = mNew;
                    items_share = mShare;
                    items_hot = mHot;
                    if (items_new != null && items_share != null&& items_hot !=null ) {
                        setContent(items_new,items_share,items_hot);
                        // The content view goes into the frame only after its TextViews are
                        // filled, so it never appears with stale text.
                        frameLayout.removeAllViews();
                        frameLayout.addView(view);
                    }
                }
            }
        }.execute();
    }

    /**
     * Each list must hold at least one item; a shorter ranking leaves its later lines empty.
     */
    private void setContent(ArrayList<RankingInfo> items_new, ArrayList<RankingInfo> items_share, ArrayList<RankingInfo> items_hot) {
        // Each line is prefixed with its rank. For example, a list holding "A" and "B" gives "1.
        // A", "2. B" and an empty third line.
        mTxtNew1.setText("1. " + items_new.get(0).name);
        mTxtNew2.setText(items_new.size() > 1 ? "2. " + items_new.get(1).name : "");
        mTxtNew3.setText(items_new.size() > 2 ? "3. " + items_new.get(2).name : "");

        mTxtshare1.setText("1. " + items_share.get(0).name);
        mTxtshare2.setText(items_share.size() > 1 ? "2. " + items_share.get(1).name : "");
        mTxtshare3.setText(items_share.size() > 2 ? "3. " + items_share.get(2).name : "");

        mTxthot1.setText("1. " + items_hot.get(0).name);
        mTxthot2.setText(items_hot.size() > 1 ? "2. " + items_hot.get(1).name : "");
        mTxthot3.setText(items_hot.size() > 2 ? "3. " + items_hot.get(2).name : "");
    }

    @Override
    public void onClick(View v) {
        // The intent is built before the switch. A click from any other view falls to the default
        // case and starts the activity with no rankingTag extra.
        Intent intent = new Intent(mContext, BooklistByRankingActivity.class);
        switch (v.getId()){
            case R.id.lay_new:
                intent.putExtra("rankingTag",mBillList[0]);
                break;
            case R.id.lay_share:
                intent.putExtra("rankingTag",mBillList[1]);
                break;
            case R.id.lay_hot:
                intent.putExtra("rankingTag",mBillList[2]);
                break;
            default:
                break;
        }
        mContext.startActivity(intent);
        // Registers the starting context with the application object after the activity is
        // launched.
        MainApplication.getInstance().addActivity(mContext);
    }

}
