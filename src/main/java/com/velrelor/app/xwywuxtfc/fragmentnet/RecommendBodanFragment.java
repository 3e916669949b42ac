/*
 * Shows a grid of recommended albums fetched with one POST request, with the first album repeated
 * in a header showing its name and image. A frame holds a loading spinner until a load finishes.
 * On success, the frame's child is replaced by the content view; on an empty result, the frame is
 * left blank. Both onCreateView and setUserVisibleHint can build the content view and start a
 * load. Every load writes into the shared BodanList, which the adapter reads directly. Tapping the
 * header or any grid cell opens BoDaninfoActivity with that album's id, name and image.
 */
package com.velrelor.app.xwywuxtfc.fragmentnet;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.activity.BoDaninfoActivity;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.AttachFragment;
import com.velrelor.app.xwywuxtfc.json.BoDanInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 推荐-小编荐 fragment
 */
public class  RecommendBodanFragment extends AttachFragment {
    private static String TAG = "RecommendBodanFragment";
    private BodanAdapter mBodanAdapter;
    private GridLayoutManager gridLayoutManager;
    private RecyclerView recyclerView;
    /**
     * The header click, the adapter and every load share this list. Its contents change only when
     * a load returns at least one album.
     */
    private ArrayList<BoDanInfo> BodanList = new ArrayList<>();

    private TextView name_head;
    private TextView count_head;
    private SimpleDraweeView art_head;
    /**
     * frameLayout is the wrapper returned to the system, and view is the album content shown
     * inside it once data arrives.
     */
    private FrameLayout frameLayout;
    private View view;
    @Override
    public  View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.load_framelayout,container,false);
        frameLayout =v.findViewById(R.id.loadframe);
        View loadingView = LayoutInflater.from(mContext).inflate(
                R.layout.loading, frameLayout, false);
        frameLayout.addView(loadingView);
         // The content view is inflated with the frame's layout parameters but not attached. It is
         // added to the frame only after a successful load.
         view =LayoutInflater.from(mContext).inflate(R.layout.fragment_bodan_all,frameLayout,false);

         art_head = (SimpleDraweeView) view.findViewById(R.id.bodan_head_img);
         name_head = (TextView) view.findViewById(R.id.bodan_head_name);
         count_head =(TextView) view.findViewById(R.id.bodan_head_listen_count);
        // The header reads the first album. It cannot be tapped before that album exists, because
        // its view is added to the frame only when BodanList is non-empty.
        art_head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, BoDaninfoActivity.class);
                // The album id becomes a String by concatenation with an empty string.
                intent.putExtra("BoDanid",""+BodanList.get(0).getId());
                intent.putExtra("BoDanname",BodanList.get(0).getName());
                intent.putExtra("BoDanimg",BodanList.get(0).getImg());
                mContext.startActivity(intent);
                MainApplication.getInstance().addActivity(mContext);
            }
        });

        recyclerView = (RecyclerView)view.findViewById(R.id.bodan_all_recyclerview);
        // This path lays the grid out in three columns.
        gridLayoutManager = new GridLayoutManager(mContext, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        loadData();
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This runs only when the visibility hint arrives while view is still null, that is,
        // before onCreateView has built it. This path uses a two-column grid.
        if (isVisibleToUser&&view==null){
            view =LayoutInflater.from(mContext).inflate(R.layout.fragment_bodan_all,frameLayout,false);

            art_head = (SimpleDraweeView) view.findViewById(R.id.bodan_head_img);
            name_head = (TextView) view.findViewById(R.id.bodan_head_name);
            count_head =(TextView) view.findViewById(R.id.bodan_head_listen_count);
            art_head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, BoDaninfoActivity.class);
                    intent.putExtra("BoDanid",""+BodanList.get(0).getId());
                    intent.putExtra("BoDanname",BodanList.get(0).getName());
                    intent.putExtra("BoDanimg",BodanList.get(0).getImg());
                    mContext.startActivity(intent);
                    MainApplication.getInstance().addActivity(mContext);
                }
            });

            recyclerView = (RecyclerView)view.findViewById(R.id.bodan_all_recyclerview);
            gridLayoutManager = new GridLayoutManager(mContext, 2);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setHasFixedSize(true);

            // This is a second load path, separate from the one in onCreateView. Each load puts
            // its albums in place of those in BodanList.
            loadData();
        }
    }

    private void loadData() {
        new AsyncTask<Void, Void, Void>() {
            // The task fills its own list, so a failed request never clears albums already shown.
            ArrayList<BoDanInfo> mLoaded = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("language", "cn");
                JsonObject jsonObject = HttpUtil.postResposeJsonObject(
                        Urls.RECOMMEND, map, mContext, false);
                // A null response returns with mLoaded empty, and the post step then keeps the
                // previous albums.
                if (jsonObject == null) {
                    return null;
                }
               JsonArray infoList= jsonObject.getAsJsonArray("Info");
                // The albums are read from the third element of "Info". If "Info" has fewer than
                // three entries, the list stays as it was.
                if (infoList == null || infoList.size() < 3) {
                    return null;
                }
                // Each element of "Album" is deserialized in order, and that order becomes the
                // grid order, with element 0 also used for the header.
                JsonArray jsonArray = infoList.get(2).getAsJsonObject().get("Album").getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    BoDanInfo boDanInfo = JsonUtils.deserialize(jsonArray.get(i).getAsJsonObject(), BoDanInfo.class);
                        mLoaded.add(boDanInfo);

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A null activity means the fragment is no longer attached, so no views are
                // touched.
                if (getActivity() == null) return;
                // With an empty result, a reload after an earlier success still shows the old
                // albums.
                if (!mLoaded.isEmpty()) {
                    BodanList.clear();
                    BodanList.addAll(mLoaded);
                }
                // Only when no album has ever loaded is the toast shown. Removing every child then
                // leaves the frame blank, without the spinner.
                if (BodanList.size() ==0) {
                    ShowManager.showToast(mContext, R.string.load_nodata);
                    frameLayout.removeAllViews();
                } else {
                    name_head.setText(BodanList.get(0).getName());
                    ImageLoaderUtils.displayBanner(getActivity(), art_head, BodanList.get(0).getImg());
                    // The adapter keeps a reference to BodanList, not a copy.
                    mBodanAdapter = new BodanAdapter(BodanList);
                    recyclerView.setAdapter(mBodanAdapter);
                    frameLayout.removeAllViews();
                    frameLayout.addView(view);
                }
            }
        }.execute();
    }
    /**
     * When this is false, getItemCount adds no extra row and getItemViewType returns TYPE_ITEM for
     * every position.
     */
    private boolean mShowFooter = false;

    class BodanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public int TYPE_ITEM = 0;
        public int TYPE_FOOTER = 1;
        private ArrayList<BoDanInfo> mList;
        SpannableString spanString ;

        /**
         * Decodes the earphone icon and places it as an image span over all four characters of
         * "icon". That string is kept in spanString, which nothing in this file displays.
         */
        public BodanAdapter(ArrayList<BoDanInfo> list) {
            this.mList = list;
            Resources r = RecommendBodanFragment.this.getResources();
            Bitmap bmp = BitmapFactory.decodeResource(r,
                    R.mipmap.index_icn_earphone);
            ImageSpan imgSpan = new ImageSpan(mContext, bmp, ImageSpan.ALIGN_BASELINE);
            spanString = new SpannableString("icon");
            spanString.setSpan(imgSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        /**
         * Points the adapter at a new list and redraws every row, since notifyDataSetChanged gives
         * no finer change detail.
         */
        public void update(ArrayList<BoDanInfo> list) {
            this.mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            if (!mShowFooter) {
                return TYPE_ITEM;
            }
            // The condition reduces to position == mList.size(), the slot after the last album.
            // For example, with 4 albums and the footer on, position 4 is the footer.
            if (position + 1 == mList.size() + 1) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_ITEM) {
                return new ItemView(inflater.inflate(R.layout.item_bodan, parent, false));
            } else {
                // The footer reuses the loading spinner layout, inflated with no parent.
                return new Footer(inflater.inflate(R.layout.loading, null));

            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemView) {
                // Only item holders are bound, and position indexes mList directly; a footer
                // holder has no data to show.
                final  BoDanInfo info=mList.get(position);
                // Each cover image is requested at 300 by 300 through Fresco's image pipeline.
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(
                                Uri.parse(info.getImg()))
                        .setResizeOptions(new ResizeOptions(300, 300))
                        .build();
                PipelineDraweeControllerBuilder controllerBuilder = Fresco
                        .newDraweeControllerBuilder();
                AbstractDraweeController controller = controllerBuilder
                        .setOldController(((ItemView) holder).art.getController())
                        .setImageRequest(request)
                        .build();
                ((ItemView) holder).art.setController(controller);
                ((ItemView) holder).name.setText(info.getName());
                ((ItemView) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, BoDaninfoActivity.class);
                        intent.putExtra("BoDanid",""+info.getId());
                        intent.putExtra("BoDanname",info.getName());
                        intent.putExtra("BoDanimg",info.getImg());
                        mContext.startActivity(intent);
                        MainApplication.getInstance().addActivity(mContext);
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            // For example, 5 albums with the footer off give a count of 5, and the same albums
            // with the footer on give 6.
            final int footerCount = (mShowFooter ? 1 : 0);
            if (mList == null) {
                return 0;
            } else {
                return mList.size() + footerCount;
            }
        }


        class ItemView extends RecyclerView.ViewHolder {
            private TextView name;
            private TextView count;
            private SimpleDraweeView art;

            public ItemView(View v) {
                super(v);
                art = (SimpleDraweeView)v.findViewById(R.id.bodan_img);
                name = (TextView) v.findViewById(R.id.bodan_name);
                count = (TextView) v.findViewById(R.id.bodan_listen_count);

            }

        }

        class Footer extends RecyclerView.ViewHolder {

            public Footer(View v) {
                super(v);
            }

        }
    }
}
