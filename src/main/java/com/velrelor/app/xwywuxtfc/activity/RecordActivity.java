/*
 * Shows the record list of books for the user id held by MainApplication, with a progress dialog
 * while loading and a tap-to-retry panel on failure. onCreate builds the views and calls
 * setUpEverything, which shows the dialog, hides the panel and starts a LoadRecordBooks task. The
 * task posts the user id to the record-list URL on a background thread and turns the reply's list
 * array into BookInfo objects. Back on the main thread, it copies them into mBookList and
 * refreshes BookListAdapter. The adapter and the activity share mBookList, so delData's removal
 * after a successful delete request changes the displayed rows directly. Tapping a row passes the
 * book's fields to BookinfoActivity as extras.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.velrelor.app.xwywuxtfc.json.BookInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.RequestThreadPool;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;
import com.velrelor.app.xwywuxtfc.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordActivity extends BaseActivity{
    private String TAG = "RecordActivity";
    private Toolbar toolbar;
    private ActionBar actionBar;
    private RecyclerView recyclerView;
    private LoadRecordBooks mLoadRecordBooks;//加载记录列表的异步任务
    private ArrayList<BookInfo> mBookList = new ArrayList<BookInfo>();
    private BookListAdapter mAdapter;//记录列表适配器
    private ProgressDialog dialog;
    /**
     * Set to this activity in onCreate; the adapter and the loading task use it for inflating,
     * image loading, dialogs and requests.
     */
    private Context mContext;
    private FrameLayout mLayoutTryAgain;//错误信息提示框容器

    private boolean mShowFooter = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        mContext = this;
        setContentView(R.layout.activity_collect);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();

        recyclerView = (RecyclerView)findViewById(R.id.rv_collect_booklist);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setHasFixedSize(true);
        // The adapter holds a reference to mBookList itself, not a copy, so the loads' results and
        // delData removals act on the list it displays.
        mAdapter = new BookListAdapter(mBookList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(
                mContext, LinearLayoutManager.VERTICAL));

        // One dialog instance is reused: setUpEverything shows it before each load, and
        // onPostExecute and onDestroy dismiss it.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.load_loading));

        //加载后显示的错误信息提示界面
        mLayoutTryAgain = (FrameLayout) findViewById(R.id.state_container);
        // The panel is visible only after a failed load; tapping it runs the same setup again.
        mLayoutTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpEverything();
            }
        });
        setUpEverything();
    }

    /**
     * Hiding the retry panel before the task starts means only the failure branch of onPostExecute
     * brings it back.
     */
    private void setUpEverything() {
        dialog.show();
        mLayoutTryAgain.setVisibility(View.GONE);

        //加载记录列表数据
        loadAllLists();
    }

    /**
     * Installs the toolbar as the action bar with the custom back arrow and title; the navigation
     * click goes to onBackPressed, and the toolbar's padding is cleared to zero.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar = getSupportActionBar();
        //使用自定义的toolbar
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionBar.setTitle(R.string.account_record);
    }

    private void loadAllLists() {
        // A new task is created for each load because an AsyncTask can be executed only once; the
        // field keeps the latest one so onDestroy can cancel it.
        mLoadRecordBooks = new LoadRecordBooks();
        mLoadRecordBooks.execute();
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
        // Cancelling stops onPostExecute from running for a task that finishes after the activity
        // is gone, so it does not touch destroyed views; dismissing the dialog keeps it from
        // outliving the activity's window.
        if (mLoadRecordBooks != null) mLoadRecordBooks.cancel(true);
        dialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<BookInfo> mList;

        public BookListAdapter(ArrayList<BookInfo> mList) {
            this.mList = mList;
        }

        /**
         * Takes the list to show and redraws every row; onPostExecute passes mBookList itself, so
         * mList and mBookList remain the same object.
         */
        public void updateDataSet(ArrayList<BookInfo> mList) {
            this.mList = mList;
            this.notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            return new ItemView(mInflater.inflate(R.layout.item_booklistfragment, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // info and position are captured for the listeners below; after a removal
            // notifyItemRangeChanged rebinds the remaining rows, which renews their captured
            // positions.
            final BookInfo info = mList.get(position);
            ImageLoaderUtils.display(mContext, ((ItemView) holder).cover, info.getImg());
            ((ItemView) holder).title.setText(info.getName());
            ((ItemView) holder).description.setText(info.getDescription());
            ((ItemView) holder).spetcher.setText(info.getSpetcher());
            ((ItemView) holder).score.setText(info.getGrade());
            ((ItemView) holder).playCount.setText(info.getOpen_count()+getString(R.string.play_count_end));
            ((ItemView) holder).menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(mContext, v);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        // Any item of popmenu opens the same confirm dialog, because the clicked
                        // item's id is not checked.
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            //判断删除书籍
                            AlertDialog dialog = new AlertDialog.Builder(mContext)
                                    .setTitle(mContext.getString(R.string.sure_to_delete_book))
                                    .setPositiveButton(mContext.getString(R.string.sure), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only the positive button deletes; delData receives
                                            // the position captured when this row was bound.
                                            delData(position);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();

                            return true;
                        }
                    });
                    popupMenu.inflate(R.menu.popmenu);
                    popupMenu.show();
                }
            });

            ((ItemView) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The book's fields travel as extras; the open count is turned into a String
                    // by joining it to an empty string, while the other values keep their getters'
                    // types.
                    Intent intent = new Intent(mContext, BookinfoActivity.class);
                    intent.putExtra("bookid", info.getGoodsid());
                    intent.putExtra("bookname", info.getName());
                    intent.putExtra("bookimg", info.getImg());
                    intent.putExtra("bookgrade", info.getGrade());
                    intent.putExtra("bookspetcher", info.getSpetcher());
                    intent.putExtra("bookdescription", info.getDescription());
                    intent.putExtra("bookcategoryid", info.getCategoryid());
                    intent.putExtra("booktaginfo", info.getBookTagInfo());
                    intent.putExtra("bookopencount", "" + info.getOpen_count());
                    intent.putExtra("bookprice", info.getPrice());
                    //购买资费
                    intent.putExtra("bookcash", info.getCash());
                    intent.putExtra("bookcncash", info.getCNcash());
                    mContext.startActivity(intent);
                    MainApplication.getInstance().addActivity(RecordActivity.this);
                }
            });
        }


        @Override
        public int getItemCount() {
            // mShowFooter adds one row to the count when true; a null list yields zero rows.
            int footerCount = mShowFooter ? 1 : 0;
            if (mList == null)
                return 0;
            else
                return mList.size() + footerCount;
        }

        /**
         * Clamps the position, asks the server to delete the book for the current user and removes
         * the row only when the reply's result is 1. With one book, any position becomes 0; with
         * three books, a position of 3 becomes 2; other positions are used as given.
         */
        public void delData(int position){
            if(mBookList.size() == 1){
                position=0;
            }
            if(mBookList.size() == position){
                position--;
            }
            // The callback runs later, so it uses this final copy of the clamped index rather than
            // the bind-time position.
            final int finalPosition = position;
            BookInfo info = mBookList.get(position);
            //调用删除的api
            Map<String, String> map = new HashMap<>();
            //商品id
            map.put("gid", ""+(info.getGoodsid()));
            //用户id
            map.put("uid", ""+MainApplication.getInstance().mUserId);

            //网络请求的回调
            OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {

                @Override
                public void onSuccess(String response) {
                    JSONObject jobj;
                    try {
                        jobj = new JSONObject(response);
                        // result 1 : success , 0 : failure
                        int result = jobj.getInt("result");
                        if (result == 1) {// 取消成功
                            ShowManager.showToast(mContext, R.string.record_cancel_success);
                            // The removal uses the index chosen before the request;
                            // notifyItemRemoved animates that one row, then notifyItemRangeChanged
                            // rebinds all remaining rows so each row's captured position matches
                            // its new index.
                            mBookList.remove(finalPosition);
                            notifyItemRemoved(finalPosition);
                            notifyItemRangeChanged(0, mBookList.size());
                        }else if (result == 0) {//取消失败
                            ShowManager.showToast(mContext, R.string.record_cancel_fail);
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON or lacks an integer result lands here and
                        // leaves the list unchanged; a result other than 1 or 0 also changes
                        // nothing.
                        e.printStackTrace();
                    }
                }

                // A failed request leaves the list and the screen unchanged.
                @Override
                public void onFailure(Exception e) {
                }
            };

            OkHttpUtils.post(Urls.RECORD_DEL_BOOK, callback, map);
        }

        class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView cover;
            private TextView title;
            private TextView spetcher;
            private TextView description;
            private TextView score;
            private ImageView menu;
            private TextView playCount;//播放次数

            public ItemView(View itemView) {
                super(itemView);
                cover = (ImageView) itemView.findViewById(R.id.cover_listfragment);
                title = (TextView) itemView.findViewById(R.id.title_listfragment);
                spetcher = (TextView) itemView.findViewById(R.id.spetcher_listfragment);
                description = (TextView) itemView.findViewById(R.id.descreption_listfragment);
                score = (TextView) itemView.findViewById(R.id.score_listfragment);
                menu = (ImageView) itemView.findViewById(R.id.menu_listfragment);
                playCount = (TextView) itemView.findViewById(R.id.playlist_listen_count);
                // The per-row menu icon is hidden for every row when its holder is built.
                menu.setVisibility(View.GONE);
            }

            @Override
            public void onClick(View v) {

            }
        }
    }

    //加载记录列表的书籍信息
    class LoadRecordBooks extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled on the background thread and read only in onPostExecute, after doInBackground has
         * returned.
         */
        ArrayList<BookInfo> mLoaded = new ArrayList<BookInfo>();
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("language", "cn");
                map.put("uid", MainApplication.getInstance().mUserId);
                // The request carries a fixed language of cn and the user id from MainApplication;
                // a null reply counts as a failed load.
                JsonObject json = HttpUtil.postResposeJsonObject(Urls.RECORD_LIST, map, mContext, false);
                if (json == null) {
                    return false;
                } else {
                    // With Gson, a missing list member makes get return null and a non-array value
                    // makes getAsJsonArray throw; either way the catch below turns it into a
                    // failed load.
                    JsonArray array = json.get("list").getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        BookInfo info = JsonUtils.deserialize(array.get(i).getAsJsonObject(), BookInfo.class);
                        // Items are appended to the task's own list; onPostExecute puts it into
                        // mBookList, so a retry does not add to what is already there.
                        mLoaded.add(info);
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // Runs on the main thread; the dialog is dismissed on both outcomes before the views
            // are switched.
            dialog.dismiss();

            if (!isSuccess) {
                mLayoutTryAgain.setVisibility(View.VISIBLE);
                ShowManager.showToast(mContext, R.string.load_nodata);
            } else {
                mLayoutTryAgain.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // mBookList is refilled in place rather than replaced, because the adapter and
                // delData both hold this same object.
                mBookList.clear();
                mBookList.addAll(mLoaded);
                mAdapter.updateDataSet(mBookList);
            }
        }

        public void cancleTask() {
            cancel(true);
            RequestThreadPool.finish();
        }
    }
}
