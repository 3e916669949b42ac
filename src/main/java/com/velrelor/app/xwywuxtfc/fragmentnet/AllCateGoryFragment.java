/*
 * Loads every category from the server and shows them in a two-column grid; tapping a cell opens
 * BooklistByCateActivity for that category. onCreateView builds an outer frame that holds a
 * loading view. onResume inflates the content view only on the first visit and starts loadData.
 * loadData's background task posts {"language": "cn"} and parses the reply into CateGoryList. Back
 * on the main thread, the frame's loading view is swapped for the content view, either with a
 * fresh CateGoryAdapter over the list or with the retry container shown; tapping that container
 * puts the loading view back and runs loadData again.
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.activity.BooklistByCateActivity;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.AttachFragment;
import com.velrelor.app.xwywuxtfc.json.BannerInfo;
import com.velrelor.app.xwywuxtfc.json.CategoryInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the frame, the content view and the parsed list as fields so they outlive each
 * onCreateView; the view field is filled once and then reused whenever the fragment's view is
 * recreated.
 */
public class AllCateGoryFragment extends AttachFragment {

    private static String TAG = "AllCateGoryFragment";

    private CateGoryAdapter mCategaryAdapter;

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;

    private FrameLayout mLayoutTryAgain;

    private ImageView mCateBanner;

    /**
     * Filled by the background task and handed to the adapter by reference; each successful load
     * appends its categories after any already present.
     */
    private ArrayList<CategoryInfo> CateGoryList = new ArrayList<CategoryInfo>();

    private ArrayList<BannerInfo> CateBannerList = new ArrayList<BannerInfo>();

    View view;
    Gson gson;
    int pageCount = 1;

    /**
     * Repointed to a new frame on every onCreateView; loadData and the retry listener swap its
     * children between the loading view and the content view.
     */
    FrameLayout frameLayout;


    /**
     * 是否显示加载 footer(true：显示，false：不显示)
     */
    private boolean mShowFooter = false;


    /**
     * Returns a new outer view on every call and repoints frameLayout at it, so the later swaps in
     * loadData act on the frame that is actually on screen.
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


    @Override
    public void onResume() {
        super.onResume();

        // The content view is inflated once per fragment instance, so returning to this tab does
        // not reload; the field view, not the local in onCreateView, is the guard, and onCreateView
        // puts that view in a new frame.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.fragment_categoty_all, frameLayout, false);
            recyclerView = (RecyclerView) view.findViewById(R.id.categoty_all_recyclerview);
            mCateBanner = (ImageView)view.findViewById(R.id.iv_cate_banner);

            // Two columns: for example, 5 categories fill three rows, the last row holding one
            // cell.
            gridLayoutManager = new GridLayoutManager(mContext, 2);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setHasFixedSize(true);

            mLayoutTryAgain = (FrameLayout) view.findViewById(R.id.state_container);
            // Retry first empties the frame, which also detaches the content view, then shows the
            // loading view until onPostExecute adds the content back.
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

    /**
     * Runs the request and parsing off the main thread and the view swap on it. doInBackground
     * returns true only when a "Category" array is found; an empty one counts and gives an empty
     * grid.
     */
    private void loadData() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Map<String, Object> paramsMap = new HashMap<String, Object>();
                paramsMap.put("language", "cn");
                // A null response object yields false and therefore the retry state.
                JsonObject responseObject = HttpUtil.postResposeJsonObject(Urls.CATEGORY_ALL, paramsMap, mContext,false);
                if (responseObject != null) {
                    // Expects a top-level "Info" array whose first element holds a "Category"
                    // array. A missing key or an empty array returns false.
                    JsonArray infoArray = responseObject.getAsJsonArray("Info");
                    JsonObject yaoqingObject = infoArray == null || infoArray.size() == 0 ? null : infoArray.get(0).getAsJsonObject();
                    if(yaoqingObject == null){
                        return false;
                    }
                    JsonArray yaoqingArray = yaoqingObject.getAsJsonArray("Category");
                    // Reads the second element of "Info", when there is one, and drops the result.
                    if (infoArray.size() > 1) infoArray.get(1).getAsJsonObject();
                    if(yaoqingArray == null){
                        return false;
                    }
                    for (int i = 0; i < yaoqingArray.size(); i++) {
                        // Each element must be a JSON object; getAsJsonObject throws for any other
                        // kind, and nothing here catches that.
                        CategoryInfo cateInfo = JsonUtils.deserialize(yaoqingArray.get(i).getAsJsonObject(), CategoryInfo.class);
                        CateGoryList.add(cateInfo);
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The task can finish after the fragment has left its activity; in that case no
                // view is touched.
                if (getActivity() == null) return;
                // Both branches clear the frame before adding view, because a view that still has
                // a parent cannot be added again. The frame ends up showing the content view, and
                // the retry container is visible only on failure.
                if (result == false) {
                    ShowManager.showToast(mContext, R.string.load_nodata);
                    frameLayout.removeAllViews();
                    frameLayout.addView(view);
                    mLayoutTryAgain.setVisibility(View.VISIBLE);
                } else {
                    // A new adapter is made on each success and wraps CateGoryList itself rather
                    // than a copy.
                    mCategaryAdapter = new CateGoryAdapter(CateGoryList);
                    recyclerView.setAdapter(mCategaryAdapter);

                    frameLayout.removeAllViews();
                    frameLayout.addView(view);
                    mLayoutTryAgain.setVisibility(View.GONE);
                }

            }
        }.execute();
    }

    /**
     * Binds each CategoryInfo to an item_cate cell; the footer view type can only appear when
     * mShowFooter is true.
     */
    class CateGoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public int TYPE_ITEM = 0;
        public int TYPE_FOOTER = 1;

        private ArrayList<CategoryInfo> mList;
        SpannableString spanString;


        /**
         * Besides keeping the list, builds spanString: the four-character text "icon" with its
         * whole range drawn as the earphone bitmap, aligned to the baseline.
         */
        public CateGoryAdapter(ArrayList<CategoryInfo> list) {
            mList = list;
            Resources res = getResources();
            Bitmap bmp = BitmapFactory.decodeResource(res, R.mipmap.index_icn_earphone);
            ImageSpan imgSpan = new ImageSpan(mContext, bmp, ImageSpan.ALIGN_BASELINE);
            spanString = new SpannableString("icon");
            spanString.setSpan(imgSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        /**
         * Swaps the list reference and redraws every row.
         */
        public void update(ArrayList<CategoryInfo> list) {
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            if (!mShowFooter) {
                return TYPE_ITEM;
            }

            // With the footer on, position + 1 == size + 1 holds only when position == size, the
            // slot after the last item; with 6 categories the footer is position 6 of 7.
            if (position + 1 == mList.size() + 1) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            if (viewType == TYPE_ITEM) {
                holder = new ItemView(layoutInflater.inflate(R.layout.item_cate, parent, false));
            } else {
                // Inflated with no parent, so the root layout parameters of the loading layout are
                // not applied.
                holder = new Footer(layoutInflater.inflate(R.layout.loading, null));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only item holders are bound; a footer keeps its loading layout unchanged.
            if (holder instanceof ItemView) {
                final CategoryInfo info = mList.get(position);
                ImageLoaderUtils.displayRound(mContext, ((ItemView) holder).art, info.getImg());
                ((ItemView) holder).name.setText(info.getName());
                ((ItemView) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the category book list with the id and name in the "cateid" and
                        // "catename" extras. The listener captures this row's info, so a recycled
                        // holder gets a new listener on each bind.
                        Intent intent = new Intent(mContext, BooklistByCateActivity.class);
                        intent.putExtra("cateid", info.getId());
                        intent.putExtra("catename", info.getName());
                        mContext.startActivity(intent);
                        MainApplication.getInstance().addActivity(mContext);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // A null list gives 0 even with the footer on; otherwise the footer adds one row, so 6
            // categories give 7.
            int footerCount = mShowFooter ? 1 : 0;
            if (mList == null) {
                return 0;
            }
            return mList.size() + footerCount;
        }

        class ItemView extends RecyclerView.ViewHolder {
            private ImageView art;
            private TextView name;

            public ItemView(View itemView) {
                super(itemView);
                art = (ImageView) itemView.findViewById(R.id.iv_cate);
                name = (TextView) itemView.findViewById(R.id.tv_cate_name);
            }
        }

        class Footer extends RecyclerView.ViewHolder {
            public Footer(View itemView) {
                super(itemView);
            }
        }

    }

}
