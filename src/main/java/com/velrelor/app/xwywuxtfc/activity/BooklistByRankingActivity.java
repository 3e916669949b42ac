/*
 * Shows one book ranking, chosen by the int "rankingTag" extra, in a vertical RecyclerView.
 * onCreate reads the tag, titles the toolbar from it, builds the list and adapter, then starts
 * loading; tapping the retry layout repeats the load. LoadRankingBooks picks the ranking URL by
 * comparing the tag with RankingFragment constants. It parses each entry of the response's "list"
 * into a BookInfo carrying its BookTagInfo list and appends it to the task's own list. On the main
 * thread the result either shows the retry layout and a toast or puts that list into mBookList and
 * rebinds the adapter, and tapping a row opens BookinfoActivity with that book's fields as extras.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragmentnet.RankingFragment;
import com.velrelor.app.xwywuxtfc.json.BookInfo;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.RequestThreadPool;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 根据排行获取对应的列表
 */

public class BooklistByRankingActivity extends BaseActivity {

    private String TAG = BooklistByRankingActivity.this.getClass().getSimpleName();
    /**
     * Filled on the main thread from the background task's list and shown by the adapter, which is
     * built with this same list object.
     */
    private ArrayList<BookInfo> mBookList = new ArrayList<BookInfo>();
    private Context mContext;
    private RecyclerView recyclerView;
    private BookListAdapter mAdapter;
    /**
     * When true, getItemCount reports one row more than the list holds.
     */
    private boolean mShowFooter = false;
    private ProgressDialog dialog;

    /**
     * Read from the extras with a default of 0; it selects both the toolbar title and the request
     * URL.
     */
    private int mRankingTag;  //0新书榜 1分享榜 2受欢迎榜
    private LoadRankingBooks mLoadRankingBooks;
    /**
     * Tap-to-retry container, shown when a load fails.
     */
    private FrameLayout mLayoutTryAgain;
    /**
     * Title text for the ranking; stays null when mRankingTag is not 0, 1 or 2.
     */
    private String mStrTagName;

    private Toolbar toolbar;
    private ActionBar actionBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(BooklistByRankingActivity.this);
        mContext = BooklistByRankingActivity.this;

        setContentView(R.layout.activity_booklist_cate);

        if (getIntent().getExtras() != null) {
            // Without this key the tag is 0, so the first title case applies.
            mRankingTag = getIntent().getIntExtra("rankingTag", 0);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Runs after the tag is read because the title depends on it.
        setupToolbar();

        recyclerView = (RecyclerView) findViewById(R.id.rv_speaker_booklist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        mAdapter = new BookListAdapter(mBookList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));
        // The dialog and mLayoutTryAgain must exist before setUpEverything, since the load and its
        // result use both.
        dialog = new ProgressDialog(BooklistByRankingActivity.this);
        dialog.setMessage(getString(R.string.load_loading));
        mLayoutTryAgain = (FrameLayout) findViewById(R.id.state_container);
        mLayoutTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry goes through the same path as the first load.
                setUpEverything();
            }
        });

        setUpEverything();
    }

    private void setUpEverything() {
        loadAllLists();
    }

    /**
     * 设置工具栏
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setPadding(0, 0, 0, 0);
        // The navigation icon calls onBackPressed, so the up arrow acts like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BooklistByRankingActivity.this.onBackPressed();
            }
        });
        // Maps the tag to a title: for example 1 gives ranking_share, while any other value leaves
        // mStrTagName null and sets a null title.
        switch (mRankingTag) {
            case 0:
                mStrTagName = getString(R.string.ranking_new);
                break;
            case 1:
                mStrTagName = getString(R.string.ranking_share);
                break;
            case 2:
                mStrTagName = getString(R.string.ranking_open);
                break;
        }
        actionBar.setTitle(mStrTagName);
    }

    /**
     * 加载所有的列表
     */
    private void loadAllLists() {
        // Only shows the dialog; the retry layout keeps its current state until onPostExecute sets
        // it.
        dialog.show();

        // A new task is built each time because an AsyncTask instance can be executed only once.
        mLoadRankingBooks = new LoadRankingBooks();
        mLoadRankingBooks.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadRankingBooks != null) mLoadRankingBooks.cancel(true);
        dialog.dismiss();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the search action from menu_bar_search to the toolbar.
        getMenuInflater().inflate(R.menu.menu_bar_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored and true is always returned, so every item counts as
        // handled here.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.ab_search) {
            Intent intent = new Intent(BooklistByRankingActivity.this, NetSearchWordsActivity.class);
            // FLAG_ACTIVITY_NO_ANIMATION suppresses the transition when the search screen opens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Registers this activity with MainApplication again after starting the search screen,
            // as onCreate and the row click also do.
            MainApplication.getInstance().addActivity(BooklistByRankingActivity.this);
        }
        return true;
    }

    /**
     * 加载标签信息列表
     */
    class LoadRankingBooks extends AsyncTask<Void, Void, Boolean> {
        ArrayList<BookInfo> mLoaded = new ArrayList<BookInfo>();
        /**
         * Runs on a worker thread: posts only language "cn" to the URL matched by mRankingTag,
         * then turns each entry of the response's "list" into a BookInfo plus its "tag" array as
         * BookTagInfo objects. A tag matching none of the RankingFragment constants sends no
         * request, leaves result null and reports false.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("language", "cn");
                JsonObject result = null;
                // The URL is chosen through RankingFragment constants, while setupToolbar uses the
                // literals 0, 1 and 2 for the title.
                if (mRankingTag == RankingFragment.RANKING_SHARE_BOOK) {
                    result = HttpUtil.postResposeJsonObject(Urls.RANKING_SHARE, params, mContext, false);
                } else if (mRankingTag == RankingFragment.RANKING_OPEN_BOOK) {
                    result = HttpUtil.postResposeJsonObject(Urls.RANKING_OPEN, params, mContext, false);
                } else if (mRankingTag == RankingFragment.RANKING_NEW_BOOK) {
                    result = HttpUtil.postResposeJsonObject(Urls.RANKING_NEW, params, mContext, false);
                }
                // A null response counts as a failure, the same as an exception.
                if (result == null) {
                    return false;
                }

                JsonArray infoArray = result.get("list").getAsJsonArray();
                JsonElement item;
                BookInfo bookInfo;
                for (int i = 0; i < infoArray.size(); i++) {
                    item = infoArray.get(i);
                    JsonObject obj = item.getAsJsonObject();
                    bookInfo = JsonUtils.deserialize(obj, BookInfo.class);
                    // Each entry must carry a "tag" array; a missing or non-array value throws,
                    // and the whole load reports false through the catch.
                    JsonArray rankingTagArray = obj.get("tag").getAsJsonArray();
                    ArrayList<BookTagInfo> mRankingTagList = new ArrayList<BookTagInfo>();
                    BookTagInfo mRankingTagInfo;
                    for (int j = 0; j < rankingTagArray.size(); j++) {
                        item = rankingTagArray.get(j).getAsJsonObject();
                        mRankingTagInfo = JsonUtils.deserialize(item.getAsJsonObject(), BookTagInfo.class);
                        mRankingTagList.add(mRankingTagInfo);
                        // The same list object is set on every pass, so after the loop the book
                        // holds all its tags; with an empty tag array this setter never runs and
                        // the book keeps what deserialization gave it.
                        bookInfo.setBookTagInfo(mRankingTagList);
                    }
                    // Books are appended in response order, and the list shows them in that order.
                    mLoaded.add(bookInfo);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Runs on the main thread. Failure shows the retry layout and a no-data toast; success
         * hides the retry layout, shows the list, replaces mBookList with the loaded books and
         * rebinds the adapter to it.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            dialog.dismiss();
            if (!success) {
                mLayoutTryAgain.setVisibility(View.VISIBLE);
                ShowManager.showToast(mContext, R.string.load_nodata);
            } else {
                mLayoutTryAgain.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                mBookList.clear();
                mBookList.addAll(mLoaded);
                mAdapter.updateDataSet(mBookList);
            }
        }

        /**
         * cancel(true) may interrupt the worker thread, and AsyncTask then calls onCancelled
         * instead of onPostExecute.
         */
        public void cancleTask() {
            cancel(true);
            RequestThreadPool.finish();
        }
    }


    /**
     * 加载RecyclerView适配器
     */
    class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Holds whatever list updateDataSet last passed in; it starts as mBookList.
         */
        private ArrayList<BookInfo> mList;
        private ArrayList<BookTagInfo> mArrayBookTag;

        public BookListAdapter(ArrayList<BookInfo> mList) {
            this.mList = mList;
        }

        /**
         * Replaces the list reference and redraws every row; notifyDataSetChanged gives no
         * per-item animations.
         */
        public void updateDataSet(ArrayList<BookInfo> list) {
            this.mList = list;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Every view type gets an ItemView, which is why onBindViewHolder can cast the holder
            // without checking; attachToRoot is false because RecyclerView attaches the row
            // itself.
            return new ItemView(inflater.inflate(R.layout.item_booklistfragment, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Fills cover, text fields and play count; for example an open count of 120 is shown
            // as 120 followed by the play_count_end string.
            final BookInfo info = mList.get(position);
            ImageLoaderUtils.display(mContext, ((ItemView) holder).cover, info.getImg());
            ((ItemView) holder).title.setText(info.getName());
            ((ItemView) holder).description.setText(info.getDescription());
            ((ItemView) holder).spetcher.setText(info.getSpetcher());
            ((ItemView) holder).score.setText(info.getGrade());
            ((ItemView) holder).playCount.setText(info.getOpen_count() + getString(R.string.play_count_end));
            ((ItemView) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the book's fields, including the tag list built in doInBackground, to
                    // BookinfoActivity; the open count travels as a string extra because of + "".
                    Intent i = new Intent(mContext, BookinfoActivity.class);
                    i.putExtra("bookid", info.getGoodsid());
                    i.putExtra("bookname", info.getName());
                    i.putExtra("bookimg", info.getImg());
                    i.putExtra("bookgrade", info.getGrade());
                    i.putExtra("bookspetcher", info.getSpetcher());
                    i.putExtra("bookdescription", info.getDescription());
                    i.putExtra("bookcategoryid", info.getCategoryid());
                    i.putExtra("booktaginfo", info.getBookTagInfo());
                    i.putExtra("bookopencount", info.getOpen_count() + "");
                    i.putExtra("bookprice", info.getPrice());
                    i.putExtra("bookcash", info.getCash());
                    i.putExtra("bookcncash", info.getCNcash());
                    mContext.startActivity(i);
                    MainApplication.getInstance().addActivity(BooklistByRankingActivity.this);
                }
            });
        }

        @Override
        public int getItemCount() {
            // With 5 books this returns 5, or 6 when mShowFooter is true; a null list always gives
            // 0.
            if (mShowFooter) {
                return mList == null ? 0 : mList.size() + 1;
            }

            return mList == null ? 0 : mList.size();
        }

        /**
         * Looks up the row's views once per inflated layout, so binding does not repeat
         * findViewById.
         */
        class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView cover;
            private TextView title;
            private TextView spetcher;
            private TextView description;
            private TextView score;
            private TextView playCount;

            /**
             * The menu icon is not looked up here, so it keeps the visibility set in
             * item_booklistfragment.
             */
            public ItemView(View view) {
                super(view);
                cover = (ImageView) view.findViewById(R.id.cover_listfragment);
                title = (TextView) view.findViewById(R.id.title_listfragment);
                spetcher = (TextView) view.findViewById(R.id.spetcher_listfragment);
                description = (TextView) view.findViewById(R.id.descreption_listfragment);
                score = (TextView) view.findViewById(R.id.score_listfragment);
                playCount = (TextView) view.findViewById(R.id.playlist_listen_count);
            }

            /**
             * Row clicks are handled by the listener set in onBindViewHolder, not here.
             */
            @Override
            public void onClick(View view) {

            }
        }
    }
}
