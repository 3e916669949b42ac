/*
 * Shows the books of one list, chosen by the id passed to newInstance, and plays the tracks of
 * every book in that list when any row is tapped. onCreateView builds the RecyclerView and starts
 * LoadNetPlaylistInfo. That task posts the id, parses the Albumdetail array off the main thread
 * and works out in mIsContainNoPurchased whether a non-VIP user lacks any priced book. A tap by a
 * logged-in user on an unblocked list clears the player and walks the books one at a time.
 * WorkThread requests one book's tracks, the reply appends them to AlbumList and signals handler,
 * and handler starts the next WorkThread until mSxid reaches the list size, then hands every
 * gathered track to MusicPlayer.playAll.
 */
package com.velrelor.app.xwywuxtfc.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.SharedPreManager;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.handler.HandlerUtil;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.json.BookInfo;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.NetworkUtils;
import com.velrelor.app.xwywuxtfc.net.RequestThreadPool;
import com.velrelor.app.xwywuxtfc.provider.MusicPlaybackState;
import com.velrelor.app.xwywuxtfc.service.MusicPlayer;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;
import com.velrelor.app.xwywuxtfc.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoDanInfoListFragment extends Fragment {

    private String TAG = BoDanInfoListFragment.class.getSimpleName();

    private BookListAdapter mAdapter;
    private RecyclerView recyclerView;

    /**
     * Shared with the adapter, which is built around this same list; onPostExecute refills it in
     * place with clear and addAll, so the adapter's reference stays valid.
     */
    private ArrayList<BookInfo> mBookList = new ArrayList<>();
    private LoadNetPlaylistInfo mLoadNetList;
    private boolean isLocalPlaylist = false;
    private boolean mShowFooter = false;

    /**
     * Written on the background thread by LoadNetPlaylistInfo and read by the row click listener
     * on the main thread; its final value comes from the check after the parse loop, not from the
     * per-item assignments.
     */
    private boolean mIsContainNoPurchased = false;  //列表是否有收费课程  TRUE->有  FALSE-》没有
    /**
     * Reset to 0 before each load. It counts free books and paid books whose goodsid is in
     * bookPaidID.
     */
    private int mPurchasedSize = 0;   //列表免费或已购买的课程个数

    private SharedPreManager mPreManager;
    private int mUserId;
    private String strBodanId;
    private Handler mHandler;
    private ProgressDialog dialog;
    /**
     * Tracks gathered across all books for one tap; cleared when a tap starts a new pass and
     * filled by each getAlbumsInfo reply, keeping book order.
     */
    private ArrayList<MusicInfo> AlbumList = new ArrayList<>();
    /**
     * These four fields hold the book currently being requested, so the reply callback can copy
     * them into every track of that book.
     */
    private String mStrBookName;   //课程名称
    private String mStrBookImg;   //课程封面
    private String mStrBookAuther;   //课程作者
    private int mBookCash;           //课程价格
    private boolean DoPlay;
    /**
     * Index of the next book to request; WorkThread reads and advances it, and handler ends the
     * chain once it equals the list size.
     */
    private int mSxid = 0;

    /**
     * Stores the list id under "bodanid", which onCreateView reads back, so the fragment has to be
     * created through this method.
     */
    public static BoDanInfoListFragment newInstance(String bodanid) {
        Bundle args = new Bundle();
        BoDanInfoListFragment fragment = new BoDanInfoListFragment();
        args.putString("bodanid",bodanid);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_booklist, null);
        // getArguments is null when the fragment was not built by newInstance, and this line then
        // throws.
        strBodanId = getArguments().getString("bodanid");
        mHandler = HandlerUtil.getInstance(getActivity());
        recyclerView = (RecyclerView)v.findViewById(R.id.rv_booklist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        mAdapter = new BookListAdapter(mBookList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),LinearLayoutManager.VERTICAL));
        // The load starts before initUserId runs; the user id is only read later, at tap time,
        // through MainApplication.
        loadAllLists();
        initUserId();
        return v;
    }
    /**
     * Copies a stored positive user id into MainApplication, where the click listener checks it to
     * choose between playing and the login dialog; zero or less leaves the application field
     * unchanged.
     */
    private void initUserId() {
        mPreManager = new SharedPreManager(getActivity());
        mUserId = mPreManager.getInt(SharedPreManager.USER_KEY);
        if (mUserId > 0) {
            MainApplication.getInstance().mUserId = mUserId;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With cancel(true) AsyncTask skips onPostExecute, so a load still running does not touch
        // the views after the fragment is destroyed.
        if (mLoadNetList != null) {
            mLoadNetList.cancleTask();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only refreshes once a load has been started; before that the list is empty.
        if (mLoadNetList != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void loadAllLists() {
        if (isLocalPlaylist) {
            return;
        }
        Context context = getActivity();
        boolean hasConnenttion = NetworkUtils.isConnectInternet(context);
        // Without a connection nothing is requested and no message is shown, so the list stays
        // empty.
        if (hasConnenttion) {
            // Each load recounts purchases from zero. The results replace mBookList's books.
            mPurchasedSize = 0;
            mLoadNetList = new LoadNetPlaylistInfo();
            mLoadNetList.execute();
        }
    }

    //异步任务请求网络，获得课程列表信息
    class LoadNetPlaylistInfo extends AsyncTask<Void,Void,Boolean> {
        /**
         * Filled only on the background thread and handed to mBookList in onPostExecute, so the
         * shown list never changes partway through a parse.
         */
        ArrayList<BookInfo> mLoaded = new ArrayList<BookInfo>();
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Map<String,Object> paramsBook = new HashMap<>();
                paramsBook.put("language","cn");
                paramsBook.put("cid",strBodanId);
                // A null reply counts as failure, and onPostExecute then shows the no-data toast.
                JsonObject jsonObject = HttpUtil.postResposeJsonObject(Urls.BODAN_INFO_LIST,paramsBook,getActivity(),false);
                if (jsonObject == null){
                    return false;
                }else {
                    // A reply without Albumdetail throws here and lands in the catch, which also
                    // returns false.
                    JsonArray jsonArray = jsonObject.get("Albumdetail").getAsJsonArray();
                    for (int index=0; index< jsonArray.size(); index++) {
                        //解析成实例里面的gson信息
                        BookInfo info = JsonUtils.deserialize(jsonArray.get(index).getAsJsonObject(),BookInfo.class);
                        // For VIP members nothing is counted, so mPurchasedSize stays 0; the check
                        // after the loop clears the flag for them anyway.
                        if (MainApplication.getInstance().isPaid) {   //表示是VIP会员
                            mIsContainNoPurchased = false;
                        } else {
                            if (info.getCash() > 0) {   //表示这本书是要钱的
                                // The bought ids are held as strings, so the numeric goodsid is
                                // turned into text before the lookup.
                                if (MainApplication.getInstance().bookPaidID.contains(info.getGoodsid()+"")) {
                                    mIsContainNoPurchased = false;
                                    mPurchasedSize ++;
                                } else {
                                    mIsContainNoPurchased = true;
                                }
                            } else {
                                mPurchasedSize ++;   // a free book needs no purchase
                            }
                        }
                        mLoaded.add(info);
                    }
                    // VIP members are never blocked. For everyone else, the list counts as blocked
                    // unless every entry is free or bought. For example, 3 books, one free, one
                    // priced and bought and one priced and not bought, gives 2 < 3: blocked.
                    if (MainApplication.getInstance().isPaid) {
                        mIsContainNoPurchased = false;
                    } else {
                        if (mPurchasedSize < mLoaded.size()) {   //表示列表数据含有未购买的课程
                            mIsContainNoPurchased = true;
                        } else {
                            mIsContainNoPurchased = false;
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSucess) {
            if (!isSucess) {
                ShowManager.showToast(getActivity(),R.string.load_nodata);
            } else {
                // Rows are replaced only on success; a failed load keeps whatever was shown
                // before.
                recyclerView.setVisibility(View.VISIBLE);
                mBookList.clear();
                mBookList.addAll(mLoaded);
                mAdapter.updateDataSet(mBookList);
            }
        }
        public void cancleTask(){
            cancel(true);
            RequestThreadPool.finish();
        }
    }

    /**
     * Binds BookInfo rows and starts the play chain on a tap; it keeps its own list reference,
     * which updateDataSet replaces.
     */
    class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<BookInfo> mList;
        private ArrayList<BookTagInfo> mArrayBookTag;

        public BookListAdapter(ArrayList<BookInfo> list) {
            this.mList = list;
        }

        /**
         * Here it receives mBookList itself, so the adapter keeps pointing at the list the
         * fragment owns.
         */
        public void updateDataSet(ArrayList<BookInfo> list) {
            this.mList = list;
            notifyDataSetChanged();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ItemView(inflater.inflate(R.layout.item_booklistfragment,parent,false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The book at position only fills this row; the tap listener below plays the whole
            // list, whichever row is tapped.
            BookInfo info = mList.get(position);
            ImageLoaderUtils.display(getActivity(),((ItemView)holder).cover,info.getImg());
            ((ItemView)holder).title.setText(info.getName());
            ((ItemView)holder).description.setText(info.getDescription());
            ((ItemView)holder).spetcher.setText(info.getSpetcher());
            ((ItemView)holder).score.setText(info.getGrade());
            ((ItemView)holder).playCount.setText(info.getOpen_count()+getString(R.string.play_count_end));

            //设置点击事件
            ((ItemView) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.getInstance().mUserId > 0){
                        // The flag covers the whole list, so one unbought priced book blocks taps
                        // on every row.
                        if (mIsContainNoPurchased) {
                            ShowManager.showToast(getActivity(),getString(R.string.bodan_need_buy_vip));
                            return;
                        } else {
                            // Empties the player and its stored queue before gathering, so
                            // playback starts from an empty queue.
                            MusicPlayer.clearQueue();
                            MusicPlayer.stop();
                            MusicPlaybackState.getInstance(getActivity()).clearQueue();
                            // Starting at 0 makes the chain request every book from the first;
                            // with an empty list the check below fails and no dialog or request
                            // starts.
                            mSxid = 0;
                            AlbumList.clear();
                            if (mSxid < mList.size()) {
                                dialog = new ProgressDialog(getActivity());
                                dialog.setMessage(getActivity().getString(R.string.load_loading));
                                dialog.show();
                                // The dialog stays up until handler sees mSxid reach the list
                                // size.
                                new WorkThread().start();
                            }
                        }
                    } else {
                        ShowManager.showNeedLoginDialog(getActivity());
                    }
                }
            });

        }
        //获取课程信息的接口
        private void getAlbumsInfo(int positon){

            // Requests the tracks of the book at positon by its goodsid; each reply runs on the
            // callback and pushes the chain on by a COMPLETED message.
            Map<String,Object> params = new HashMap<>();
            params.put("language", "cn");
            params.put("gid", mList.get(positon).getGoodsid());
            mStrBookName = mList.get(positon).getName();
            mStrBookImg = mList.get(positon).getImg();
            mStrBookAuther = mList.get(positon).getSpetcher();
            mBookCash = mList.get(positon).getCash();

            OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>(){
                @Override
                public void onSuccess(String response) {

                    try {
                        JSONObject jsonObjectAlbum = new JSONObject(response);
                        JSONArray jsListAlbum = jsonObjectAlbum.getJSONArray("list");
                        // Each entry of list becomes one track appended to AlbumList, carrying the
                        // stashed book name, cover, author and price.
                        for (int j = 0; j < jsListAlbum.length(); j++) {
                            JSONObject jsobj = jsListAlbum.getJSONObject(j);

                            MusicInfo info= new MusicInfo();
                            info.setUrl(jsobj.getString("url"));
                            info.setAlbumData(mStrBookImg);
                            info.setArtist(mStrBookAuther);
                            info.setAlbumId(jsobj.getInt("goodsid"));
                            info.setMusicName(jsobj.getString("name"));
                            info.setSongId(jsobj.getLong("id"));
                            info.setAlbumName(mStrBookName);
                            info.setId(jsobj.getInt("id"));
                            info.setCash(mBookCash);
                            AlbumList.add(info);
                        }

                    } catch (JSONException e) {
                        // A parse error keeps the tracks already added from this reply and still
                        // sends COMPLETED below, so the chain moves on to the next book.
                        e.printStackTrace();
                    }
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

            // Whichever of onSuccess or onFailure runs sends COMPLETED to handler, which takes the
            // next step.
            OkHttpUtils.post(Urls.ALBUM_INFO,callback,params);
        }

        @Override
        public int getItemCount() {
            // With no list there are no rows; otherwise one extra row is counted when mShowFooter
            // is set.
            if (mList == null) {
                return 0;
            }
            int count = mList.size();
            count += mShowFooter ? 1:0 ;
            return count;
        }


        /**
         * Holds the row views and hides the menu icon on every row; taps go to the listener set in
         * onBindViewHolder, not to this holder's onClick.
         */
        class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener{

            private ImageView cover;
            private TextView title,spetcher,description,score,playCount;
            private ImageView menu;

            public ItemView(View itemView) {
                super(itemView);
                cover = (ImageView)itemView.findViewById(R.id.cover_listfragment);
                title = (TextView)itemView.findViewById(R.id.title_listfragment);
                spetcher = (TextView)itemView.findViewById(R.id.spetcher_listfragment);
                description = (TextView)itemView.findViewById(R.id.descreption_listfragment);
                score = (TextView)itemView.findViewById(R.id.score_listfragment);
                menu = (ImageView)itemView.findViewById(R.id.menu_listfragment);
                playCount = (TextView)itemView.findViewById(R.id.playlist_listen_count);
                menu.setVisibility(View.GONE);
            }

            @Override
            public void onClick(View v) {

            }
        }
        /**
         * Message code used both for a finished book request and for reaching the end of the list.
         */
        private static final int COMPLETED  = 0;
        /**
         * Created without a Looper argument, so it binds to the thread that builds the adapter,
         * the main thread here, which lets it dismiss the dialog and start playback.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == COMPLETED) {

                    // Example with three books: the tap requests book 0 and mSxid becomes 1; its
                    // COMPLETED gives 1 < 3, so book 1 is requested and mSxid becomes 2, then book
                    // 2 and mSxid becomes 3; the last COMPLETED gives 3 < 3 false and the else
                    // branch plays.
                    if (mSxid < mList.size()) {
                        new WorkThread().start();
                    } else {
                        if (dialog != null) {
                            dialog.dismiss();
                        } else {
                            throw new IllegalArgumentException("argument error");
                        }
                        for (int i = 0; i < AlbumList.size(); i++) {

                        }
                        // Playback is posted 70 ms later on mHandler, the handler from
                        // HandlerUtil, not on this one.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Builds the id array in AlbumList order and a map from id to
                                // track, then starts playing at index 0.
                                HashMap<Long, MusicInfo> songs = new HashMap<Long, MusicInfo>();
                                int size = AlbumList.size();
                                long[] list = new long[size];
                                // Tracks sharing an id each keep an array slot, but the map holds
                                // only the last track with that id.
                                for (int i = 0; i < size; ++i) {
                                    MusicInfo song = AlbumList.get(i);
                                    list[i] = song.id;
                                    songs.put(list[i], song);
                                }
                                    MusicPlayer.playAll(songs, list, 0,false);
                                }
                        },70);
                        }
                }
            }
        };
        /**
         * Runs off the main thread only to issue one request; the increment happens here, so mSxid
         * already points at the next book when the reply arrives.
         */
        private class WorkThread extends Thread {
            @Override
            public void run() {
                if (mSxid < mList.size()) {
                    getAlbumsInfo(mSxid++);
                } else {
                    // Reached only when mSxid already equals the list size, and it goes straight
                    // to the play step.
                    Message message = new Message();
                    message.what = COMPLETED;
                    handler.sendMessage(message);
                }
            }
        }
    }


}
