/*
 * Loads every speaker from the server and lists them vertically with dividers; tapping a row opens
 * BooklistBySpeakerActivity for that speaker. The content view is inflated, and loadData started,
 * the first time setUserVisibleHint reports the fragment visible; later visible hints do nothing
 * once view is set. loadData posts {"language": "cn"} and parses the "list" array into SpeakerList
 * in the background. On the main thread it then swaps the frame's loading view for the content
 * view, either with a new SpeakerAdapter or with the retry container shown; retry goes back
 * through the same path.
 */
package com.velrelor.app.xwywuxtfc.fragmentnet;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.activity.BooklistBySpeakerActivity;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.AttachFragment;
import com.velrelor.app.xwywuxtfc.json.SpeakerInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the frame, the content view and the speaker list as fields so they survive each
 * onCreateView; the content view is created once per fragment instance.
 */
public class AllSpeakerFragment extends AttachFragment {

    private static String TAG = "AllSpeakerFragment";

    private SpeakerAdapter mSpeakerAdapter;

    private RecyclerView recyclerView;
    private FrameLayout mLayoutTryAgain;

    /**
     * Filled by the background task and passed to the adapter by reference; each successful load
     * appends its speakers after any already there.
     */
    private ArrayList<SpeakerInfo> SpeakerList = new ArrayList<SpeakerInfo>();

    View view;
    /**
     * Repointed on every onCreateView; loadData and the retry listener replace its children.
     */
    FrameLayout frameLayout;


    /**
     * 是否显示加载 footer(true：显示，false：不显示)
     */
    private boolean mShowFooter = false;


    /**
     * Builds a fresh outer frame with the loading view on each call and stores it in frameLayout,
     * so later swaps target the frame on screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        frameLayout = (FrameLayout) view.findViewById(R.id.loadframe);
        View loadview = LayoutInflater.from(mContext).inflate(R.layout.loading, frameLayout, false);
        frameLayout.addView(loadview);
        // A content view built for an earlier frame moves into this new one.
        moveContentInto(frameLayout, this.view);
        return view;
    }

    /**
     * Loading is tied to the visibility hint, not to resume: only a visible hint while view is
     * still null inflates the content and starts loadData.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.fragment_speaker_all, frameLayout, false);
                recyclerView = (RecyclerView) view.findViewById(R.id.speaker_all_recyclerview);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setHasFixedSize(true);
                /*分割线*/
                recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

                mLayoutTryAgain = (FrameLayout) view.findViewById(R.id.state_container);
                // Retry clears the frame, detaching the content view, and shows the loading view
                // until onPostExecute re-adds the content.
                mLayoutTryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        frameLayout.removeAllViews();
                        View loadview = LayoutInflater.from(mContext).inflate(R.layout.loading, frameLayout, false);
                        frameLayout.addView(loadview);
                        loadData();
                    }
                });

                loadData();
            }
        }
    }

    /**
     * The request and parsing run in the background and the view swap runs on the main thread. A
     * present but empty "list" array still returns true and shows an empty list.
     */
    private void loadData() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("language", "cn");
                JsonObject responseObject = HttpUtil.postResposeJsonObject(Urls.SPEAKER_ALL, paramsMap, mContext, false);
                if (responseObject != null) {
                    // Expects a top-level "list" array; a missing key returns false.
                    JsonArray speakerArray = responseObject.getAsJsonArray("list");
                    if (speakerArray == null) {
                        return false;
                    }
                    for (int i = 0; i < speakerArray.size(); i++) {
                        // Every element must be a JSON object, or getAsJsonObject throws and the
                        // exception is not caught.
                        SpeakerInfo speakerInfo = JsonUtils.deserialize(speakerArray.get(i).getAsJsonObject(), SpeakerInfo.class);
                        SpeakerList.add(speakerInfo);
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Skips all view work if the fragment is no longer attached when the task ends.
                if (getActivity() == null) return;
                // Each branch empties the frame before adding view, since a view with a parent
                // cannot be added elsewhere; only failure leaves the retry container visible.
                if (result == false) {
                    ShowManager.showToast(mContext, R.string.load_nodata);
                    frameLayout.removeAllViews();
                    frameLayout.addView(view);
                    mLayoutTryAgain.setVisibility(View.VISIBLE);
                } else {
                    // A new adapter per success, sharing SpeakerList rather than copying it.
                    mSpeakerAdapter = new SpeakerAdapter(SpeakerList);
                    recyclerView.setAdapter(mSpeakerAdapter);

                    frameLayout.removeAllViews();
                    frameLayout.addView(view);
                    mLayoutTryAgain.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * Binds each SpeakerInfo to an item_speaklist row with image, name and description; a footer
     * type exists only while mShowFooter is true.
     */
    class SpeakerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public int TYPE_ITEM = 0;
        public int TYPE_FOOTER = 1;

        private ArrayList<SpeakerInfo> mList;
        SpannableString spanString;


        /**
         * Reads resources through getActivity(), so it must be built while attached; onPostExecute
         * ensures this by returning early when getActivity() is null. It also builds spanString,
         * the text "icon" fully covered by the earphone bitmap on the baseline.
         */
        public SpeakerAdapter(ArrayList<SpeakerInfo> list) {
            mList = list;
            Resources res = getActivity().getResources();
            Bitmap bmp = BitmapFactory.decodeResource(res, R.mipmap.index_icn_earphone);
            ImageSpan imgSpan = new ImageSpan(mContext, bmp, ImageSpan.ALIGN_BASELINE);
            spanString = new SpannableString("icon");
            spanString.setSpan(imgSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        public void update(ArrayList<SpeakerInfo> list) {
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            if (!mShowFooter) {
                return TYPE_ITEM;
            }

            // With the footer on, the footer sits at position == size: for 4 speakers, positions 0
            // to 3 are items and 4 is the footer.
            if (position + 1 == mList.size() + 1) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            if (viewType == TYPE_ITEM) {
                holder = new ItemView(layoutInflater.inflate(R.layout.item_speaklist, parent, false));
            } else {
                // Inflated without a parent, so the loading layout's root layout parameters are
                // dropped.
                holder = new Footer(layoutInflater.inflate(R.layout.loading, null));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Footers are left unbound.
            if (holder instanceof ItemView) {
                final SpeakerInfo info = mList.get(position);
                ImageLoaderUtils.display(getActivity(), ((ItemView) holder).art, info.getImg());
                ((ItemView) holder).name.setText(info.getName());
                ((ItemView) holder).des.setText(info.getContent());
                ((ItemView) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the speaker's id, name, content and image through the
                        // "speakerid", "speakername", "speakerdes" and "speakerimg" extras. A new
                        // listener is set on each bind, so recycled rows open the right speaker.
                        Intent intent = new Intent(mContext, BooklistBySpeakerActivity.class);
                        intent.putExtra("speakerid", info.getId());
                        intent.putExtra("speakername", info.getName());
                        intent.putExtra("speakerdes", info.getContent());
                        intent.putExtra("speakerimg", info.getImg());
                        mContext.startActivity(intent);
                        MainApplication.getInstance().addActivity(mContext);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // A null list gives 0 rows; otherwise the count is the list size plus one when the
            // footer is on.
            int footerCount = mShowFooter ? 1 : 0;
            if (mList == null) {
                return 0;
            }
            return mList.size() + footerCount;
        }

        /**
         * Looks up the image and the two text views once per holder so binding can reuse them.
         */
        class ItemView extends RecyclerView.ViewHolder {
            private ImageView art;
            private TextView name;
            private TextView des;

            public ItemView(View itemView) {
                super(itemView);
                art = (ImageView) itemView.findViewById(R.id.speaker_cover_listfragment);
                name = (TextView) itemView.findViewById(R.id.speaker_name_listfragment);
                des = (TextView) itemView.findViewById(R.id.speaker_descreption_listfragment);
            }
        }

        class Footer extends RecyclerView.ViewHolder {
            public Footer(View itemView) {
                super(itemView);
            }
        }

    }

}
