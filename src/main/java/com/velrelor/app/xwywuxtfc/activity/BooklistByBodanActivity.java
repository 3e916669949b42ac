/*
 * Shows the books of one booklist, chosen by the "bodanid" and "bodanname" intent extras, and
 * plays them as a single queue. LoadBodanBooks fetches the book list on a background thread and
 * puts it into mBookList, which the RecyclerView adapter shows. Tapping a row checks purchase
 * state against the application's paid-ID list. When playback is allowed, it clears the player
 * queue and fetches each book's chapters in turn through a WorkThread and Handler chain, then
 * plays the combined list. Each row's menu deletes that book from the booklist on the server, and
 * a failed load shows a tap-to-retry container.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.handler.HandlerUtil;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.json.BookInfo;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.RequestThreadPool;
import com.velrelor.app.xwywuxtfc.provider.MusicPlaybackState;
import com.velrelor.app.xwywuxtfc.service.MusicPlayer;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;
import com.velrelor.app.xwywuxtfc.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BooklistByBodanActivity extends BaseActivity {

    private String TAG = "BooklistByBodanActivity";

    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Handle to the latest loading task, so onDestroy can cancel it.
     */
    private LoadBodanBooks mLoadBodanBooks;
    private RecyclerView recyclerView;

    private BookListAdapter mAdapter;
    /**
     * Shared with the adapter: the adapter is built with this same list, LoadBodanBooks refills
     * it, and delData removes from it.
     */
    private ArrayList<BookInfo> mBookList = new ArrayList<BookInfo>();

    /**
     * dialog covers the book-list load; albumDialog is created anew on each play tap and covers
     * the chapter fetches.
     */
    private ProgressDialog dialog;
    private ProgressDialog albumDialog;
    private FrameLayout mLayoutTryAgain;

    private String mBodanId;
    private String mBodanName;
    private Context mContext;
    /**
     * When true, getItemCount reports one row more than the list holds.
     */
    private boolean mShowFooter = false;
    /**
     * Chapters collected from every book during one play request; each tap clears it first.
     */
    private ArrayList<MusicInfo> AlbumList = new ArrayList<MusicInfo>();
    /**
     * Index of the next book whose chapters are fetched; WorkThread reads it and advances it by
     * one.
     */
    private int mSxid = 0;

    /**
     * Details of the book whose chapters are being fetched, read by the request callback when it
     * builds each MusicInfo.
     */
    private String mBookid;
    private Handler mHandler;
    private String mStrBookName;
    private String mStrBookImg;
    private String mStrBookAuther;
    private String mStrBookDescription;
    private String mStrBookGrade;
    /**
     * Goods ids of purchased books, held as strings; setUpEverything points this at the
     * application's bookPaidID list.
     */
    public List<String> mBodanBookPaidID = new ArrayList<>();
    private boolean mIsContainNoPurchased;//标志专辑里面是否包含未购买书籍
    /**
     * Count of books in the list that are free or already bought, recomputed on each row tap.
     */
    private int mPurchasedSize = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);

        mContext = this;
        setContentView(R.layout.activity_booklist_cate);
        // Without extras, mBodanId and mBodanName stay null.
        if (getIntent().getExtras() != null) {
            mBodanId = getIntent().getStringExtra("bodanid");
            mBodanName = getIntent().getStringExtra("bodanname");
        }
        // mHandler is used later to delay the start of playback by 70 ms.
        mHandler = HandlerUtil.getInstance(BooklistByBodanActivity.this);
        //初始化Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must run after the extras are read, since it sets mBodanName as the title.
        setupToolbar();

        recyclerView = (RecyclerView) findViewById(R.id.rv_speaker_booklist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The adapter keeps the same reference as mBookList, so later clear and addAll calls on
        // mBookList show up in the list.
        mAdapter = new BookListAdapter(mBookList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));
        // Created before setUpEverything, because loadAllLists shows it right away.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.load_loading));

        mLayoutTryAgain = (FrameLayout) findViewById(R.id.state_container);
        // Tapping the retry container reruns the whole load.
        mLayoutTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setUpEverything();
            }
        });

        setUpEverything();

    }

    /**
     * Starts the async load, then takes the application's paid-ID list. Java assigns the
     * reference, so removals made here also change the application's list.
     */
    private void setUpEverything() {

        loadAllLists();
        mBodanBookPaidID = MainApplication.getInstance().bookPaidID;
    }

    /**
     * 初始化Toolbar
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar = getSupportActionBar();
        //设置左上角图标  
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BooklistByBodanActivity.this.onBackPressed();
            }
        });
        actionBar.setTitle(mBodanName);
    }

    /**
     * A new task is created on each call because an AsyncTask instance can execute only once; only
     * the most recent one is kept for cancellation.
     */
    private void loadAllLists() {
        dialog.show();
        mLoadBodanBooks = new LoadBodanBooks();
        mLoadBodanBooks.execute();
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
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the finished load
        // does not touch the views of a destroyed activity.
        if (mLoadBodanBooks != null) mLoadBodanBooks.cancel(true);
        dialog.dismiss();
    }

    /**
     * 初始化右上角
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 填充右上角菜单
        getMenuInflater().inflate(R.menu.playlit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Binds mList to rows. Row taps start the chapter chain (WorkThread → getAlbumsInfo →
     * handler), and the row menu calls delData.
     */
    class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<BookInfo> mList;
        private ArrayList<BookTagInfo> mArrayBookTag;
        /**
         * Message code each chapter request sends when it is done, whether it succeeded or failed.
         */
        private static final int COMPLETED = 0;

        public BookListAdapter(ArrayList<BookInfo> list) {
            mList = list;
        }


        /**
         * LoadBodanBooks passes mBookList itself, so this mainly forces a full rebind.
         */
        public void updateDataSet(ArrayList<BookInfo> data) {
            mList = data;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            return new ItemView(inflater.inflate(R.layout.item_booklistfragment, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // position is captured when the row is bound; the delete confirmation later uses this
            // captured value.
            final BookInfo mInfo = mList.get(position);
            ImageLoaderUtils.display(mContext, ((ItemView) holder).cover, mInfo.getImg());
            ((ItemView) holder).title.setText(mInfo.getName());
            ((ItemView) holder).description.setText(mInfo.getDescription());
            ((ItemView) holder).spetcher.setText(mInfo.getSpetcher());
            ((ItemView) holder).score.setText(mInfo.getGrade());
            ((ItemView) holder).playCount.setText(mInfo.getOpen_count() + getString(R.string.play_count_end));

            ((ItemView) holder).menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The popup is anchored to the whole row. Any item in popmenu leads to the
                    // same delete confirmation.
                    PopupMenu popup = new PopupMenu(mContext, ((ItemView) holder).itemView);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.sure_to_delete_book))
                                    .setPositiveButton(mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            delData(position);
                                            dialog.dismiss();

                                        }
                                    }).setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    dialog.dismiss();
                                }
                            }).show();
                            return true;
                        }
                    });
                    popup.inflate(R.menu.popmenu);
                    popup.show();
                }

            });

            ((ItemView) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset on each tap so counts from earlier taps do not add up.
                    mPurchasedSize = 0;
                    for (int i = 0; i < mBookList.size(); i++) {
                        BookInfo bookInfo = mBookList.get(i);
                        if (MainApplication.getInstance().isPaid) {
                            mIsContainNoPurchased = false;
                        } else {
                            if (bookInfo.getCash() > 0) {
                                // Paid ids are strings, so the goods id is joined to "" before the
                                // lookup.
                                if (mBodanBookPaidID.contains("" + bookInfo.getGoodsid())) {
                                    mIsContainNoPurchased = false;
                                    mPurchasedSize++;
                                } else {
                                    mIsContainNoPurchased = true;
                                }
                            } else {
                                mPurchasedSize++;   // a free book needs no purchase
                            }
                        }
                    }
                    // This result replaces whatever the loop above left in mIsContainNoPurchased.
                    // Playback is allowed only when the user is marked paid, or when
                    // mPurchasedSize equals the list size. mPurchasedSize counts free books and
                    // books with cash > 0 whose goods id is in mBodanBookPaidID. For example, with
                    // 3 books of which 2 are priced and bought and 1 is priced and not bought,
                    // 2 < 3 and playback is refused.
                    if (MainApplication.getInstance().isPaid) {
                        mIsContainNoPurchased = false;
                    } else {
                        if (mPurchasedSize < mBookList.size()) {
                            mIsContainNoPurchased = true;
                        } else {
                            mIsContainNoPurchased = false;
                        }
                    }
                    if (mIsContainNoPurchased) {
                        ShowManager.showToast(mContext, getString(R.string.bodan_need_buy_vip));
                    } else {
                        // The current player queue and the persisted queue are cleared before any
                        // fetch starts, so the previous playback stops even if the fetches yield
                        // no tracks.
                        MusicPlayer.clearQueue();
                        MusicPlayer.stop();
                        MusicPlaybackState.getInstance(mContext).clearQueue();
                        // Any row plays every book in the list, starting from the first, not just
                        // the tapped one. For example, tapping the third of four rows still
                        // fetches books 0 to 3 in order.
                        mSxid = 0;
                        AlbumList.clear();
                        // With an empty list no dialog is shown and no fetch starts.
                        if (mSxid < mList.size()) {
                            albumDialog = new ProgressDialog(mContext);
                            albumDialog.setMessage(getString(R.string.load_loading));
                            albumDialog.show();
                            // Fetches book 0; each later book is started by handler once the
                            // previous request reports COMPLETED.
                            new WorkThread().start();
                        }
                    }

                }
            });
        }

        /**
         * Created without a Looper argument, so it is tied to the thread that builds the adapter,
         * the main thread in onCreate. handleMessage therefore dismisses the dialog and starts
         * threads from there.
         */
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // This drives the book-by-book chain. While mSxid is still below the list size,
                // the next book's chapters are fetched. Once every book has answered, the progress
                // dialog closes and the collected chapters are played. A failed request sends
                // COMPLETED as well, so the chain moves on without that book's chapters.
                if (msg.what == COMPLETED) {
                    if (mSxid < mList.size()) {
                        new WorkThread().start();
                    } else {
                        albumDialog.dismiss();

                        for (int i = 0; i < AlbumList.size(); i++) {

                        }
                        // Playback is posted 70 ms later through the activity's handler rather
                        // than started inside handleMessage.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // songIds keeps track order, and the map finds each MusicInfo by
                                // id. If two tracks share id 7, songIds holds 7 twice but the map
                                // keeps only the one added later.
                                HashMap<Long, MusicInfo> songInfos = new HashMap<>();
                                long[] songIds = new long[AlbumList.size()];
                                MusicInfo info;
                                for (int i = 0; i < AlbumList.size(); i++) {
                                    info = AlbumList.get(i);

                                    songIds[i] = info.id;
                                    songInfos.put(songIds[i], info);
                                }
                                // Playback starts from index 0 of songIds.
                                MusicPlayer.playAll(songInfos, songIds, 0, false);
                            }
                        }, 70);

                    }
                }
            }
        };

        /**
         * Post-increment reads the index and then advances it: with mSxid at 0 this fetches book 0
         * and leaves mSxid at 1 for the next handler round.
         */
        private class WorkThread extends Thread {
            public void run() {
                getAlbumsInfo(mSxid++);
            }
        }


        /**
         * Sends the book's goods id and stores that book's name, image and author in activity
         * fields before posting. The next request starts only after this one reports COMPLETED, so
         * those fields still describe this book when its callback reads them.
         */
        private void getAlbumsInfo(int potion) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("language", "cn");
            params.put("gid", mList.get(potion).getGoodsid());
            mBookid = mList.get(potion).getGoodsid();
            mStrBookName = mList.get(potion).getName();
            mStrBookImg = mList.get(potion).getImg();
            mStrBookAuther = mList.get(potion).getSpetcher();
            OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // A JSONException thrown partway keeps the tracks already added, and
                        // COMPLETED is still sent below.
                        JSONObject jsonobject = new JSONObject(response);
                        JSONArray jsonArray = jsonobject.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            MusicInfo mInfo = new MusicInfo();
                            mInfo.setUrl(object.getString("url"));
                            mInfo.setAlbumData(mStrBookImg);
                            mInfo.setArtist(mStrBookAuther);
                            // Each track's album id comes from its own "goodsid". Its "id" is set
                            // both as the long song id and as the int id, and the int id keys
                            // playback.
                            mInfo.setAlbumId(object.getInt("goodsid"));
                            mInfo.setMusicName(object.getString("name"));
                            mInfo.setSongId(object.getLong("id"));
                            mInfo.setAlbumName(mStrBookName);
                            mInfo.setId(object.getInt("id"));
                            AlbumList.add(mInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sent whether or not parsing succeeded, so the chain always moves on.
                    Message message = new Message();
                    message.what = COMPLETED;
                    handler.sendMessage(message);
                }

                @Override
                public void onFailure(Exception e) {
                    // A failed request moves the chain on as well, as a reply without tracks does.
                    handler.sendEmptyMessage(COMPLETED);
                }
            };


            OkHttpUtils.post(Urls.ALBUM_INFO, callback, params);
        }

        @Override
        public int getItemCount() {
            // Counts one extra row when mShowFooter is true; a null list gives 0 with no footer.
            int footerCount = mShowFooter ? 1 : 0;
            if (mList == null) {
                return 0;
            }
            return mList.size() + footerCount;
        }

        /**
         * Adjusts the index before removing. With one book the index becomes 0. If the index
         * equals the list size, it steps back one, so with 3 books index 3 becomes 2. The book at
         * that index is then deleted on the server and, on success, from the list.
         */
        public void delData(int position) {
            if (mBookList.size() == 1) {
                position = 0;
            }
            if (mBookList.size() == position) {
                position--;
            }
            final int finalPosition = position;
            final BookInfo info = mBookList.get(position);
            Map<String, Object> params = new HashMap<>();
            // Both values are sent as strings: the book's goods id and the booklist id from the
            // intent.
            params.put("gid", info.getGoodsid() + "");
            params.put("albumid", mBodanId + "");
            OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.getInt("result") == 1) {
                            ShowManager.showToast(mContext, getString(R.string.bodan_book_del_success));
                            // After the removal, every remaining row is rebound so the position
                            // each row captured in onBindViewHolder matches its new index.
                            mBookList.remove(finalPosition);
                            notifyItemRemoved(finalPosition);
                            notifyItemRangeChanged(0, mBookList.size());
                            // The goods id is also dropped from the shared paid-ID list, which is
                            // the application's list too.
                            if(mBodanBookPaidID.contains(info.getGoodsid())){
                                mBodanBookPaidID.remove(info.getGoodsid());
                            }

                        } else if (object.getInt("result") == 0) {
                            ShowManager.showToast(mContext, getString(R.string.bodan_book_del_fail));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Exception e) {
                }
            };
            OkHttpUtils.post(Urls.BODAN_DEL_BOOK, callback, params);

        }

        /**
         * Holds a row's views; the constructor makes the menu icon visible on every row.
         */
        class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView cover, menu;
            private TextView title, description, spetcher, score, playCount;

            public ItemView(View itemView) {
                super(itemView);
                cover = (ImageView) itemView.findViewById(R.id.cover_listfragment);
                title = (TextView) itemView.findViewById(R.id.title_listfragment);
                spetcher = (TextView) itemView.findViewById(R.id.spetcher_listfragment);
                description = (TextView) itemView.findViewById(R.id.descreption_listfragment);
                score = (TextView) itemView.findViewById(R.id.score_listfragment);
                menu = (ImageView) itemView.findViewById(R.id.menu_listfragment);
                playCount = (TextView) itemView.findViewById(R.id.playlist_listen_count);
                menu.setVisibility(View.VISIBLE);

            }

            @Override
            public void onClick(View v) {

            }
        }
    }

    /**
     * 加载所有的网络数据
     *
     */
    class LoadBodanBooks extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled on the background thread; mBookList is changed only in onPostExecute, which runs
         * on the main thread.
         */
        ArrayList<BookInfo> mLoaded = new ArrayList<BookInfo>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                //加载数据内容
                Map<String, Object> baseParams = new HashMap<String, Object>();
                baseParams.put("language", "cn");
                baseParams.put("albumid", mBodanId);
                // A null response returns false, which shows the retry container.
                JsonObject response = HttpUtil.postResposeJsonObject(Urls.BODAN_DETAIL, baseParams, mContext, false);
                if (response == null) {
                    return false;
                }
                // A missing or non-array "Albumdetail" throws, and the catch below turns that into
                // false.
                JsonArray bookArray = response.get("Albumdetail").getAsJsonArray();
                for (int i = 0; i < bookArray.size(); i++) {
                    JsonObject bookJson = bookArray.get(i).getAsJsonObject();
                    BookInfo bookInfo = JsonUtils.deserialize(bookJson, BookInfo.class);

                    // Books are appended to the task's own list; onPostExecute puts them into
                    // mBookList, the same list the adapter was built with.
                    mLoaded.add(bookInfo);

                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed on both success and failure, before the result is checked.
            dialog.dismiss();
            if (!result) {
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
         * Cancels this task and also calls RequestThreadPool.finish.
         */
        public void cancleTask() {
            this.cancel(true);
            RequestThreadPool.finish();
        }
    }
}
