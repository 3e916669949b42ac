/*
 * Shows the books of one category, named by the "cateid" and "catename" intent extras, in a
 * vertical RecyclerView. onCreate reads the extras, titles the toolbar, builds the list and
 * adapter, then starts loading; tapping the retry layout runs the same load again.
 * LoadCateBooks posts the category id to Urls.CATEGORY_INFO on a worker thread and appends
 * each parsed BookInfo to its own list. Back on the main thread it either shows the retry layout
 * with a toast or puts that list into mBookList and hands mBookList to the adapter. The activity
 * and adapter share that one list instance, and tapping a row opens BookinfoActivity with the
 * book's fields as extras.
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
 * 根据分类标签加载对应的书目列表
 */
public class BooklistByCateActivity extends BaseActivity {

    private String TAG = BooklistByCateActivity.this.getClass().getSimpleName();
    /**
     * Filled on the main thread from the background task's list and shown by the adapter; the
     * adapter is built with this same list object, so both read one instance.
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
     * Category id sent as the "cid" request parameter; stays null when the intent carries no
     * extras.
     */
    private String mCateid;
    private String mCateName; //加载xx分类
    private LoadCateBooks mLoadCateBooks;
    /**
     * Tap-to-retry container, hidden while a load runs and shown when it fails.
     */
    private FrameLayout mLayoutTryAgain;
    private Toolbar toolbar;
    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(BooklistByCateActivity.this);
        mContext = BooklistByCateActivity.this;

        setContentView(R.layout.activity_booklist_cate);

        // The extras are read only when a bundle exists; otherwise both fields stay null and the
        // toolbar gets a null title.
        if (getIntent().getExtras() != null) {
            mCateid = getIntent().getStringExtra("cateid");
            mCateName = getIntent().getStringExtra("catename");
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must run after the extras are read, because setupToolbar uses mCateName as the title.
        setupToolbar();

        recyclerView = (RecyclerView) findViewById(R.id.rv_speaker_booklist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        mAdapter = new BookListAdapter(mBookList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));
        // The dialog and mLayoutTryAgain must exist before setUpEverything, since loadAllLists
        // shows the one and hides the other.
        dialog = new ProgressDialog(BooklistByCateActivity.this);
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
                BooklistByCateActivity.this.onBackPressed();
            }
        });
        actionBar.setTitle(mCateName);
    }

    /**
     * 加载所有的列表
     */
    private void loadAllLists() {
        // Shows progress and hides the retry layout before the request, so onPostExecute always
        // finds the dialog open.
        dialog.show();
        mLayoutTryAgain.setVisibility(View.GONE);

        // A new task is built each time because an AsyncTask instance can be executed only once;
        // calling execute again on the old one throws.
        mLoadCateBooks = new LoadCateBooks();
        mLoadCateBooks.execute();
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
        if (mLoadCateBooks != null) mLoadCateBooks.cancel(true);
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
        // handled here, not only search.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.ab_search) {
            // FLAG_ACTIVITY_NO_ANIMATION suppresses the transition when the search screen opens.
            Intent intent = new Intent(BooklistByCateActivity.this, NetSearchWordsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // Registers this activity with MainApplication again after starting the search screen,
            // as onCreate and the row click also do.
            MainApplication.getInstance().addActivity(BooklistByCateActivity.this);
        }
        return true;
    }

    /**
     * 加载标签信息列表
     */
    class LoadCateBooks extends AsyncTask<Void, Void, Boolean> {
        ArrayList<BookInfo> mLoaded = new ArrayList<BookInfo>();
        /**
         * Runs on a worker thread: posts language "cn" and the category id, then reads
         * result.Info[0].Categorydetail and turns each element into a BookInfo appended to
         * mLoaded. A missing key, a wrong JSON type or an empty Info array throws and is caught,
         * so the task reports false; an empty Categorydetail returns true with nothing added.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("language", "cn");
                params.put("cid", mCateid);
                JsonObject result = HttpUtil.postResposeJsonObject(Urls.CATEGORY_INFO, params, mContext, false);
                // A null response counts as a failure, the same as an exception.
                if (result == null) {
                    return false;
                }

                JsonArray infoArray = result.get("Info").getAsJsonArray();
                // Only the first element of Info is read; any further elements are ignored.
                JsonObject item = infoArray.get(0).getAsJsonObject();
                JsonArray categoryDetail = item.get("Categorydetail").getAsJsonArray();
                BookInfo info;
                JsonElement detail;
                for (int i = 0; i < categoryDetail.size(); i++) {
                    detail = categoryDetail.get(i);
                    info = JsonUtils.deserialize(detail.getAsJsonObject(), BookInfo.class);
                    mLoaded.add(info);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Runs on the main thread. Failure hides the list, shows the retry layout and a no-data
         * toast; success hides the retry layout, shows the list, replaces mBookList with the
         * loaded books and rebinds the adapter to it.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            dialog.dismiss();
            if (!success) {
                mLayoutTryAgain.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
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
                    // Passes the book's fields to BookinfoActivity; the open count is made a
                    // String with + "", so it travels as a string extra.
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
                    MainApplication.getInstance().addActivity(BooklistByCateActivity.this);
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
            private ImageView menu;
            private TextView playCount;

            public ItemView(View view) {
                super(view);
                cover = (ImageView) view.findViewById(R.id.cover_listfragment);
                title = (TextView) view.findViewById(R.id.title_listfragment);
                spetcher = (TextView) view.findViewById(R.id.spetcher_listfragment);
                description = (TextView) view.findViewById(R.id.descreption_listfragment);
                score = (TextView) view.findViewById(R.id.score_listfragment);
                menu = (ImageView) view.findViewById(R.id.menu_listfragment);
                playCount = (TextView) view.findViewById(R.id.playlist_listen_count);

                // The row layout's menu icon is hidden in this list.
                menu.setVisibility(View.GONE);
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
