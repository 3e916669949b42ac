/*
 * Builds a recommendation screen from one POST to Urls.RECOMMEND: a rotating image banner, up to
 * six book rows and a list of albums. onCreateView inflates the views and calls requestData. The
 * AsyncTask that follows parses the response off the main thread into its own lists. In
 * onPostExecute it copies those lists into the fragment's lists, binds both RecyclerViews and the
 * banner, and swaps out the daily loading view if one was shown. The fragment's lists are shared
 * by reference with the two adapters, so they are cleared and refilled in place, then announced
 * again through update.
 */
package com.velrelor.app.xwywuxtfc.fragmentnet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.activity.BoDaninfoActivity;
import com.velrelor.app.xwywuxtfc.activity.BookinfoActivity;
import com.velrelor.app.xwywuxtfc.activity.BookinfoByIDActivity;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.AttachFragment;
import com.velrelor.app.xwywuxtfc.json.BannerInfo;
import com.velrelor.app.xwywuxtfc.json.BoDanInfo;
import com.velrelor.app.xwywuxtfc.json.BookInfo;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.NetworkUtils;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.uitl.PreferencesUtility;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RecommendFragment extends AttachFragment {
    private static String TAG = "RecommendFragment";
    /**
     * Item position read from PreferencesUtility after each load; it stays null until the first
     * onPostExecute, and onResume uses that null to skip its refresh.
     */
    private String mPosition;
    private View mRecommendView;
    private LayoutInflater mLayoutInflater;
    private RecyclerView mRecyclerView1;
    private RecyclerView mBodanRecyclerView;//最新专辑
    private RecyclerView mBookRecyclerView;
    private LinearLayoutManager mGridLayoutManager;
    private LinearLayoutManager mBodanLayoutManager;
    private LinearLayoutManager mBookLayoutManager;
    private BookAdapter mBookAdapter;

    private BodanAdapter mBodanAdapter;
    /**
     * Shown book list; this same object is handed to mBookAdapter.update, so the adapter reads
     * whatever this list holds at bind time.
     */
    private ArrayList<BookInfo> mBookList = new ArrayList<>();
    private ArrayList<BoDanInfo> mBodanList = new ArrayList<>();

    private int width = 160;
    private int height = 160;
    /**
     * Passed to HttpUtil as its cache flag. It starts true and is set false in doInBackground when
     * NetworkUtils reports a connection; nothing in this class sets it back to true.
     */
    private boolean isFromCache = true;
    private Banner mBannerViewPaper;
    /**
     * Banner entries; initGuidBarData attaches an adapter to the banner only when this list is
     * non-empty.
     */
    private ArrayList<BannerInfo> mGuideBarList=new ArrayList<>();
    /**
     * Root view returned from onCreateView; it holds either the daily loading view or
     * mRecommendView.
     */
    private ViewGroup mContent;
    private LinearLayout mItemLayout;
    private View mLoadView;

    /**
     * Set only when onCreateView shows the daily loading view; onPostExecute then swaps that view
     * for mRecommendView.
     */
    private boolean isDayFirst;//当天第一次启动
    private HashMap<String, View> mViewHashMap;

    /**
     * Stores the activity as mContext before any view is built; onCreateView, both adapters and
     * all click handlers rely on it.
     */
    public RecommendFragment(FragmentActivity context) {
        mContext = context;
    }

    /** For the system's re-creation; onAttach sets mContext. */
    public RecommendFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This container is what the framework receives; the recommend layout goes into it either
        // right away or after loading.
        mContent = (ViewGroup) inflater.inflate(R.layout.fragment_recommend_container, container, false);
        mLayoutInflater = LayoutInflater.from(mContext);


        mRecommendView = mLayoutInflater.inflate(R.layout.recommend, container, false);
        // Only the day of the month is kept, e.g. the 7th gives "7", so the 7th of two different
        // months yields the same string.
        String mCurrentDate = Calendar.getInstance().get(Calendar.DATE) + "";
        mBannerViewPaper = mRecommendView.findViewById(R.id.banner_view);
        // When isCurrentDayFirst returns false for that string, the string is stored and a loading
        // view stands in for the content until the request finishes.
        if (!PreferencesUtility.getInstance(mContext).isCurrentDayFirst(mCurrentDate)) {
            PreferencesUtility.getInstance(mContext).setCurrentDate(mCurrentDate);
            View loadDayMusic = mLayoutInflater.inflate(R.layout.loading_daymusic, container, false);
            ImageView imageView = loadDayMusic.findViewById(R.id.loading_dayimage);
            // Spins the image about its own centre: one full turn every 20000 ms at constant
            // speed, repeated without end.
            RotateAnimation animation = new RotateAnimation(0f, +360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(20000);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.RESTART);
            imageView.startAnimation(animation);
            isDayFirst = true;
            mContent.addView(loadDayMusic);
        }

        mLoadView = mLayoutInflater.inflate(R.layout.loading, null, false);

        // Both adapters start with null lists, for which getItemCount returns 0, so the
        // RecyclerViews stay empty until onPostExecute calls update.
        mBodanAdapter = new BodanAdapter(null);
        mBookAdapter = new BookAdapter(null);

        // Without the daily loading view the content is shown at once and filled in later; with
        // it, onPostExecute adds the content.
        if (!isDayFirst) {
            mContent.addView(mRecommendView);
        }
        requestData();
        return mContent;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Each call starts a new AsyncTask that reloads the banner, book and album data and rebinds
     * the views.
     */
    public void requestData(){
        reloadAdapter();
    }

    private void reloadAdapter() {
        new AsyncTask<Void, Void, Void>() {
            // Per-task result lists, filled on the background thread and read only in
            // onPostExecute on the main thread.
            ArrayList<BannerInfo> mLoadedBanners = new ArrayList<>();
            ArrayList<BookInfo> mLoadedBooks = new ArrayList<>();
            ArrayList<BoDanInfo> mLoadedBodans = new ArrayList<>();
            // True once a non-null response arrives; only then does onPostExecute replace the
            // shown data.
            boolean mAnswered;

            @Override
            protected Void doInBackground(Void... values) {
                if (NetworkUtils.isConnectInternet(mContext)) {
                    isFromCache = false;
                }
                try {
                    Map<String, Object> map = new HashMap<>();
                    map.put("language","cn");
                    // A null response leaves all lists as they were (empty on the first load).
                    // onPostExecute still runs and binds them.
                    JsonObject mjson = HttpUtil.postResposeJsonObject(Urls.RECOMMEND, map, mContext, isFromCache);
                    if (mjson == null) {
                        return null;
                    } else {
                        // Set before parsing. If a missing key throws the NullPointerException
                        // caught below, the shown lists are still cleared and refilled with
                        // whatever was parsed up to that point. For example, with no "Album" key
                        // the exception comes before any loop, and all three lists end up empty.
                        mAnswered = true;
                        // Info is read as an array by position: element 0 carries Recommend,
                        // element 1 carries Images and element 2 carries Album.
                        JsonObject jsonObject_recommend = mjson.get("Info").getAsJsonArray().get(0).getAsJsonObject();
                        JsonObject jsonObject_boBan = mjson.get("Info").getAsJsonArray().get(2).getAsJsonObject();
                        JsonArray mJsonImages=mjson.get("Info").getAsJsonArray().get(1).getAsJsonObject().get("Images").getAsJsonArray();
                        JsonArray json_recommend = jsonObject_recommend.get("Recommend").getAsJsonArray();
                        JsonArray json_bodan = jsonObject_boBan.get("Album").getAsJsonArray();
                        // The task's own lists take the place of the shown ones in onPostExecute, so
                        // calling requestData again shows each entry once.
                        for (int k=0;k<mJsonImages.size();k++){
                            BannerInfo guideBar=JsonUtils.deserialize(mJsonImages.get(k).getAsJsonObject(),BannerInfo.class);
                            mLoadedBanners.add(guideBar);
                        }

                        for (int i = 0; i < json_recommend.size(); i++) {
                            JsonObject j_book = json_recommend.get(i).getAsJsonObject();
                            BookInfo bookInfo = JsonUtils.deserialize(j_book, BookInfo.class);
                            // Each book needs a tag array; a missing tag key makes get return null
                            // and the next call throws.
                            JsonArray json_tag = j_book.get("tag").getAsJsonArray();
                            ArrayList<BookTagInfo> mBookTagList = new ArrayList<>();//书籍标签
                            for (int j = 0; j < json_tag.size(); j++) {
                                JsonObject k_tag = json_tag.get(j).getAsJsonObject();
                                BookTagInfo mBookTagInfo = JsonUtils.deserialize(k_tag, BookTagInfo.class);
                                mBookTagList.add(mBookTagInfo);
                                // The same list object is set on each pass, so after the loop the
                                // book holds all its tags. With an empty tag array this line is
                                // never reached, and the book keeps whatever deserialize gave it.
                                bookInfo.setBookTagInfo(mBookTagList);
                            }
                            mLoadedBooks.add(bookInfo);
                        }
                        for (int l = 0; l < json_bodan.size(); l++) {
                            JsonObject jsonObject_bobanSon = json_bodan.get(l).getAsJsonObject();
                            BoDanInfo boDanInfo = JsonUtils.deserialize(jsonObject_bobanSon, BoDanInfo.class);
                            mLoadedBodans.add(boDanInfo);
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread; layout managers and adapter attachment are redone on
                // every load.
                mBodanRecyclerView = mRecommendView.findViewById(R.id.recommend_newalbums_recyclerview);
                mBodanLayoutManager = new LinearLayoutManager(mContext);
                mBodanRecyclerView.setLayoutManager(mBodanLayoutManager);
                mBodanRecyclerView.setAdapter(mBodanAdapter);
                mBodanRecyclerView.setHasFixedSize(true);
                // Nested scrolling is turned off for this list, as it is for the book list below.
                mBodanRecyclerView.setNestedScrollingEnabled(false);


                mBookRecyclerView = mRecommendView.findViewById(R.id.recommend_book_recyclerview);
                mBookLayoutManager = new LinearLayoutManager(mContext);
                mBookRecyclerView.setLayoutManager(mBookLayoutManager);
                mBookRecyclerView.setAdapter(mBookAdapter);
                mBookRecyclerView.setHasFixedSize(true);
                mBookRecyclerView.setNestedScrollingEnabled(false);

                // A request with no reply leaves the previous data shown. A reply replaces each
                // list in place, which also changes what the adapters see, since they share these
                // objects.
                if (mAnswered) {
                    mGuideBarList.clear();
                    mGuideBarList.addAll(mLoadedBanners);
                    mBookList.clear();
                    mBookList.addAll(mLoadedBooks);
                    mBodanList.clear();
                    mBodanList.addAll(mLoadedBodans);
                }
                // update is still needed with shared lists, because it calls notifyDataSetChanged
                // so the rows are redrawn.
                mBookAdapter.update(mBookList);
                mBodanAdapter.update(mBodanList);

                // Rebuilds the banner from mGuideBarList; with no entries the banner keeps
                // whatever adapter it had before.
                initGuidBarData();
                // Read here so that onResume has a value to compare against from now on.
                mPosition = PreferencesUtility.getInstance(mContext).getItemPosition();
                // Only in the daily case was mRecommendView held back; it now replaces the loading
                // view.
                if (isDayFirst){
                    mContent.removeAllViews();
                    mContent.addView(mRecommendView);
                }
            }
        }.execute();
    }

    /**
     * Attaches a new BannerImageAdapter over mGuideBarList on each call. Glide loads each image
     * with a rounded-corner radius of 30 pixels, and the click rule, lifecycle observer and circle
     * indicator are set on the same chain.
     */
    private void initGuidBarData() {
        if (mGuideBarList != null && mGuideBarList.size()>0) {//轮播条数据
            mBannerViewPaper.setAdapter(new BannerImageAdapter<BannerInfo>(mGuideBarList) {
                @Override
                public void onBindView(BannerImageHolder holder, BannerInfo data, int position, int size) {
                    Glide.with(holder.itemView)
                            .load(data.getImg())
                            .apply(RequestOptions.bitmapTransform(new RoundedCorners(30)))
                            .into(holder.imageView);
                }
            }).setOnBannerListener(((data, position) -> {
                //跳转规则
                BannerInfo guideBar= (BannerInfo) data;
                // A banner with both ids 0 is a plain link: a non-empty url opens through an
                // ACTION_VIEW intent, and an empty one does nothing.
                int goodID=guideBar.getGid();
                int categoryID=guideBar.getCid();
                if (goodID==0&&categoryID==0){
                    String url=guideBar.getUrl();
                    if (!TextUtils.isEmpty(url)){
                        Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getActivity().startActivity(intent);
                    }
                }else {
                    // Any other pair opens the book page by id; e.g. gid 0 with cid 3 still lands
                    // here and sends bookid "0" with bookcategoryid 3.
                    Intent intent=new Intent(getActivity(),BookinfoByIDActivity.class);
                    intent.putExtra("bookid",""+goodID);
                    intent.putExtra("bookcategoryid",categoryID);
                    getActivity().startActivity(intent);
                    // Passes the hosting activity to the application object's addActivity after
                    // the launch, as the book and album clicks also do.
                    MainApplication.getInstance().addActivity(mContext);
                }
            })).addBannerLifecycleObserver(this)//添加生命周期观察者
                    .setIndicator(new CircleIndicator(MainApplication.mInstance ));//设置指示器样式
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Before the first load finishes, mPosition is null and there is nothing to compare;
        // afterwards the stored position is read again and kept if it changed.
        if (mPosition == null) {
            return;
        } else {
            String position = PreferencesUtility.getInstance(mContext).getItemPosition();
            if (!(position.equals(mPosition))) {
                mPosition = position;
            }
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Binds the first books of its list, at most six rows.
     */
    class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<BookInfo> mList;

        public BookAdapter(ArrayList<BookInfo> list) {
            this.mList = list;
        }

        /**
         * Takes the list by reference and redraws every row; passing null empties the view.
         */
        public void update(ArrayList<BookInfo> list) {
            this.mList = list;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            return new ItemView(mInflater.inflate(R.layout.item_booklistfragment, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BookInfo bookInfo = mList.get(position);
            // Cover is loaded through ImageLoaderUtils with mContext. The play count below is
            // shown as the number joined to the play_count_end string.
            ImageLoaderUtils.display(mContext, ((ItemView) holder).cover, bookInfo.getImg());
            ((ItemView) holder).title.setText(bookInfo.getName());
            ((ItemView) holder).description.setText(bookInfo.getDescription());
            ((ItemView) holder).spetcher.setText(bookInfo.getSpetcher());
            ((ItemView) holder).score.setText(bookInfo.getGrade());
            ((ItemView) holder).playCount.setText(bookInfo.getOpen_count() + getString(R.string.play_count_end));
            ((ItemView) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The open count goes as a string, while the category id, price and cash
                    // extras keep the types their getters return.
                    Intent intent = new Intent(mContext, BookinfoActivity.class);
                    intent.putExtra("bookid", bookInfo.getGoodsid());
                    intent.putExtra("bookname", bookInfo.getName());
                    intent.putExtra("bookimg", bookInfo.getImg());
                    intent.putExtra("bookgrade", bookInfo.getGrade());
                    intent.putExtra("bookspetcher", bookInfo.getSpetcher());
                    intent.putExtra("bookdescription", bookInfo.getDescription());
                    intent.putExtra("bookcategoryid", bookInfo.getCategoryid());
                    intent.putExtra("booktaginfo", bookInfo.getBookTagInfo());
                    intent.putExtra("bookopencount", bookInfo.getOpen_count() + "");
                    intent.putExtra("bookprice", bookInfo.getPrice());
                    intent.putExtra("bookcash", bookInfo.getCash());
                    intent.putExtra("bookcncash", bookInfo.getCNcash());
                    mContext.startActivity(intent);
                    MainApplication.getInstance().addActivity(mContext);
                }
            });
        }

        @Override
        public int getItemCount() {
            if (mList == null) return 0;
            // Caps the row count at six: a list of 5 shows 5, a list of 6 shows 6, and a list of 7
            // or more shows 6, so only the first six books are bound.
            if (mList.size()<7){
                return mList.size();
            }else {
                return 6;
            }
        }

        class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView cover;
            private TextView title;
            private TextView description;
            private TextView score;
            private TextView playCount;
            private TextView spetcher;

            public ItemView(View itemView) {
                super(itemView);
                cover = (ImageView) itemView.findViewById(R.id.cover_listfragment);
                title = (TextView) itemView.findViewById(R.id.title_listfragment);
                spetcher = (TextView) itemView.findViewById(R.id.spetcher_listfragment);
                description = itemView.findViewById(R.id.descreption_listfragment);
                score = (TextView) itemView.findViewById(R.id.score_listfragment);
                playCount = (TextView) itemView.findViewById(R.id.playlist_listen_count);

            }

            @Override
            public void onClick(View view) {
            }
        }

    }

    /**
     * Binds every album in its list, one row each with a cover and a name.
     */
    class BodanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<BoDanInfo> mBodanList;
        SpannableString spanString;

        public BodanAdapter(ArrayList<BoDanInfo> list) {
            // getResources needs the fragment to be attached, which holds here since the adapter
            // is built in onCreateView.
            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.index_icn_earphone);
            ImageSpan span = new ImageSpan(mContext, mBitmap, ImageSpan.ALIGN_BASELINE);
            spanString = new SpannableString("icon");
            // The image span covers all four characters of "icon", so that text draws as the
            // earphone bitmap on the baseline instead of letters.
            spanString.setSpan(span, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.mBodanList = list;
        }

        public void update(ArrayList<BoDanInfo> list) {
            this.mBodanList = list;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            return new ItemView(mInflater.inflate(R.layout.item_bodanlistfragment, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BoDanInfo boDanInfo = mBodanList.get(position);
            ImageLoaderUtils.display(mContext, ((ItemView) holder).cover, boDanInfo.getImg());
            ((ItemView) holder).title.setText(boDanInfo.getName());

            ((ItemView) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The album id is sent as a string, together with the name and image, to
                    // BoDaninfoActivity.
                    Intent intent = new Intent(mContext, BoDaninfoActivity.class);
                    intent.putExtra("BoDanid", boDanInfo.getId()+"");
                    intent.putExtra("BoDanname", boDanInfo.getName());
                    intent.putExtra("BoDanimg", boDanInfo.getImg());
                    mContext.startActivity(intent);
                    MainApplication.getInstance().addActivity(mContext);
                }
            });

        }

        @Override
        public int getItemCount() {
            // Unlike the book list there is no cap, so all albums are shown; a null list gives 0.
            if (mBodanList == null) return 0;
            return mBodanList.size();
        }

        class ItemView extends RecyclerView.ViewHolder {
            private ImageView cover;
            private TextView title;

            public ItemView(View itemView) {
                super(itemView);
                cover = (ImageView) itemView.findViewById(R.id.cover_listfragment);
                title = (TextView) itemView.findViewById(R.id.title_listfragment);
            }
        }


    }


}
