/*
 * A bottom-anchored dialog sheet that offers actions on one track: add it to a playlist, share its
 * book, download it, or play it next. The static factories pack the track, a type and an optional
 * Book into the argument Bundle. onCreateView reads them; getList fills the menu rows, the
 * fallback Book and the adapter, and setClick then attaches one listener that dispatches on the
 * tapped row's tag. The click handlers share adapterMusicInfo, mBook and recentDownAudioName, and
 * onStart sizes the window from heightPercent, which getList sets.
 */
package com.velrelor.app.xwywuxtfc.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.adapter.MusicFlowAdapter;
import com.velrelor.app.xwywuxtfc.adapter.OverFlowAdapter;
import com.velrelor.app.xwywuxtfc.adapter.OverFlowItem;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.SharedPreManager;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.dialog.AddNetPlaylistDialog;
import com.velrelor.app.xwywuxtfc.downmusic.Down;
import com.velrelor.app.xwywuxtfc.handler.HandlerUtil;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.json.Book;
import com.velrelor.app.xwywuxtfc.json.VelrelorAlbum;
import com.velrelor.app.xwywuxtfc.provider.DownHistory;
import com.velrelor.app.xwywuxtfc.service.MusicPlayer;
import com.velrelor.app.xwywuxtfc.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetMoreFragment extends AttachDialogFragment {
    private String TAG = "NetMoreFragment";
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * A Book from the arguments, or one built in getList from the track's album fields; sharing
     * and playlist adding read its id.
     */
    private List<MusicInfo> list = null;
    private OverFlowAdapter commonAdapter;
    /**
     * Menu rows in display order, filled by setMusicInfo and handed to musicFlowAdapter as its
     * data.
     */
    private List<OverFlowItem> mlistInfo = new ArrayList<>();
    private TextView topTitle;
    private String musicName;
    private String albumName;
    private String artist;
    private String albumId;
    private Book mBook;
    private int type;
    private String args;
    /**
     * Fraction of the screen height used in onStart; it stays 0.0 unless getList runs.
     */
    private double heightPercent;
    private int mUserId;
    private SharedPreManager mPreManager;
    private Boolean isCollect = false;
    private Handler mHandler;
    /**
     * The track the sheet acts on, read from the "music" argument; every click handler uses it.
     */
    private MusicInfo adapterMusicInfo;
    private MusicFlowAdapter musicFlowAdapter;
    /**
     * Names of recently downloaded audio, loaded in getList and scanned by isDown.
     */
    private ArrayList<String> recentDownAudioName = new ArrayList<>();

    /**
     * Puts three strings under "id", "albumid" and "artistid". Only "id" is read back, into args,
     * and with no "music" argument the sheet closes at once.
     */
    public static NetMoreFragment newInstance(String arg, String albumId,
                                              String artist) {
        NetMoreFragment f = new NetMoreFragment();
        Bundle b = new Bundle();
        b.putString("id", arg);
        b.putString("albumid", albumId);
        b.putString("artistid", artist);
        f.setArguments(b);
        return f;
    }

    public static NetMoreFragment newInstance(String arg, int type) {
        NetMoreFragment f = new NetMoreFragment();
        Bundle b = new Bundle();
        b.putString("id", arg);
        b.putInt("type", type);
        f.setArguments(b);
        return f;
    }

    /**
     * The album goes under "music", but it is not a MusicInfo, so onCreateView closes the sheet
     * right after inflating it.
     */
    public static NetMoreFragment newInstance(VelrelorAlbum album, int type) {
        NetMoreFragment f = new NetMoreFragment();
        Bundle b = new Bundle();
        b.putParcelable("music", album);
        b.putInt("type", type);
        f.setArguments(b);
        return f;
    }

    /**
     * The Book given here is the one used by the collect and share actions, in place of the
     * track's album.
     */
    public static NetMoreFragment newInstance(MusicInfo info, int type, Book book) {
        NetMoreFragment f = new NetMoreFragment();
        Bundle b = new Bundle();
        b.putParcelable("music", info);
        b.putInt("type", type);
        b.putParcelable("book", book);
        f.setArguments(b);
        return f;
    }

    public static NetMoreFragment newInstance(MusicInfo info, int type) {
        NetMoreFragment f = new NetMoreFragment();
        Bundle b = new Bundle();
        b.putParcelable("music", info);
        b.putInt("type", type);
        f.setArguments(b);
        return f;
    }


    /**
     * Sets up the window and list, then builds the sheet only when a MusicInfo was passed. The
     * window gravity puts the sheet at the bottom of the screen, centred horizontally.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mHandler = HandlerUtil.getInstance(mContext);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);
        if (getArguments() != null)
            args = getArguments().getString("id");
        View v = inflater.inflate(R.layout.more_fragment, container);
        topTitle = (TextView) v.findViewById(R.id.pop_list_title);
        recyclerView = (RecyclerView) v.findViewById(R.id.pop_list);
        layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // The album and id factories store no track under "music"; such a sheet has nothing to
        // act on, so it closes.
        if (!(getArguments().getParcelable("music") instanceof MusicInfo)) {
            dismiss();
            return v;
        }
        // getList must run before setClick, because it creates musicFlowAdapter. It also needs
        // topTitle, found just above.
        getList();
        setClick();
        setItemDecoration();
        initUserId();

        return v;
    }

    /**
     * Copies the saved user id into the application object only when it is positive. A zero or
     * negative value leaves the existing application value as it was, and the login checks in
     * setClick read that application value.
     */
    private void initUserId() {
        mPreManager = new SharedPreManager(mContext);
        mUserId = mPreManager
                .getInt(SharedPreManager.USER_KEY);
        if (mUserId > 0) {
            MainApplication.getInstance().mUserId = mUserId;
        }

    }

    private void setItemDecoration() {
        DividerItemDecoration divider = new DividerItemDecoration(mContext,
                LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);
    }

    /**
     * Reads the arguments, fills the title and the four rows, and creates the adapter.
     * setMusicInfo must run before the MusicFlowAdapter is built, because the adapter receives
     * mlistInfo. The height is fixed at 0.6 here, which onStart then applies.
     */
    private void getList() {
        mBook = getArguments().getParcelable("book");
        adapterMusicInfo = getArguments().getParcelable("music");
        // Without a "book" argument the book is the track's album, as the track carries it.
        if (mBook == null) {
            mBook = new Book();
            mBook.setId(adapterMusicInfo.albumId);
            mBook.setName(adapterMusicInfo.albumName);
            mBook.setCategoryId(adapterMusicInfo.cateid);
        }
        artist = adapterMusicInfo.artist;
        // Turns the numeric album id into its string form, so 42 becomes "42".
        albumId = "" + adapterMusicInfo.albumId;
        albumName = adapterMusicInfo.albumName;
        musicName=adapterMusicInfo.name;
        // The title is the localized prefix, a space and the track name.
        topTitle.setText(getActivity().getString(R.string.more_dia_title)+" "+musicName);
        heightPercent = 0.6;
        setMusicInfo();
        musicFlowAdapter = new MusicFlowAdapter(mContext, mlistInfo,adapterMusicInfo);
       // Taken once, when the sheet opens, so a download started from this sheet is not reflected
       // in isDown until the sheet is opened again.
       recentDownAudioName = DownHistory.getInstance(MainApplication.context).getRecentDown();

    }


    /**
     * Parses each row tag as an int and switches on it. Tags 0, 1, 2 and 10 each start an action
     * and close the sheet; any other number matches no case, so nothing happens and the sheet
     * stays open. A tag that is not a number makes Integer.parseInt throw NumberFormatException.
     */
    private void setClick() {

        musicFlowAdapter.setOnItemClickListener(new MusicFlowAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, String tag) {
                int position = Integer.parseInt(tag);
                switch (position) {
                    case 0:
                        //收藏到播单
                        if (MainApplication.getInstance().mUserId > 0) {
                            ArrayList<MusicInfo> tempList = new ArrayList<>();
                            tempList.add(adapterMusicInfo);
                            // mBook is the Book argument or the track's album, and the dialog
                            // gets a one-item list holding this track.
                            AddNetPlaylistDialog dialog = AddNetPlaylistDialog.newInstance(tempList,mBook.getId());
                            dialog.show(getFragmentManager(),
                                    "add");
                        } else {
                            ShowManager.showNeedLoginDialog(mContext);
                        }
                        dismiss();
                        break;
                    case 1:
                        //分享
                        Common.doShareReport(mBook.getId()
                                        + "",
                                3,
                                1,
                                MainApplication
                                        .getInstance().mUserId);
                        Common.doShareUrl(mContext,
                                (mBook.getCategoryId() + ""),
                                (mBook.getId()) + "",
                                mBook.getName(),
                                mBook.getDescribe(),
                                mBook.getBigImg());
                        dismiss();
                        break;
                    case 2:

                        //下载
                        if(isDown(adapterMusicInfo.name)){
                            ShowManager.showToast(mContext,getString(R.string.down_ed_str));
                        }else{

                            Log.d(TAG,"adapterMusicInfo="+adapterMusicInfo.toString());
                            // Asks for confirmation first; the choice of download path happens
                            // only when the positive button is pressed.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(getActivity().getString(R.string.down_notice));
                            builder.setPositiveButton(mContext
                                    .getString(R.string.sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The download path is chosen by these rules. The user must be
                                    // logged in. A paid member may download anything. Anyone else
                                    // may download a priced track (cash above zero) only if its
                                    // goodsid is in bookPaidID, and may download a free track
                                    // freely. Once download is allowed, it starts at once on
                                    // Wi-Fi, and also off Wi-Fi unless net_limit is on; with
                                    // net_limit on, the network notice dialog asks first.
                                    if (MainApplication.getInstance().mUserId > 0) {
                                        if (MainApplication.getInstance().isPaid) {
                                            if (Common
                                                    .isWifiActive(mContext)) {
                                                Down.downBook(
                                                        MainApplication.context,
                                                        adapterMusicInfo.url,
                                                        adapterMusicInfo.songId + "",
                                                        adapterMusicInfo.name,
                                                        adapterMusicInfo.artist,
                                                        adapterMusicInfo.albumName);
                                            } else {
                                                if (MainApplication
                                                        .getInstance().net_limit) {
                                                    //网络限制下载
                                                    showNetNoticeDialog();
                                                } else {
                                                    Down.downBook(
                                                            MainApplication.context,
                                                            adapterMusicInfo.url,
                                                            adapterMusicInfo.songId + "",
                                                            adapterMusicInfo.name,
                                                            adapterMusicInfo.artist,
                                                            adapterMusicInfo.albumName);
                                                }
                                            }
                                        } else {
                                            if (adapterMusicInfo.getCash() > 0) {
                                                if (MainApplication
                                                        .getInstance().bookPaidID
                                                        .contains(adapterMusicInfo.goodsid + "")) {
                                                    //下載
                                                    if (Common
                                                            .isWifiActive(mContext)) {
                                                        Down.downBook(
                                                                MainApplication.context,
                                                                adapterMusicInfo.url,
                                                                adapterMusicInfo.songId + "",
                                                                adapterMusicInfo.name,
                                                                adapterMusicInfo.artist,
                                                                adapterMusicInfo.albumName);
                                                    } else {
                                                        if (MainApplication
                                                                .getInstance().net_limit) {
                                                            //网络限制下载
                                                            showNetNoticeDialog();
                                                        } else {
                                                            Down.downBook(
                                                                    MainApplication.context,
                                                                    adapterMusicInfo.url,
                                                                    adapterMusicInfo.songId + "",
                                                                    adapterMusicInfo.name,
                                                                    adapterMusicInfo.artist,
                                                                    adapterMusicInfo.albumName);
                                                        }
                                                    }
                                                } else {
                                                    // A priced track that this account has not bought
                                                    // leads only to the payment prompt, and no download
                                                    // starts.
                                                    ShowManager
                                                            .showNeedPayDialog(mContext);
                                                }
                                            } else {
                                                //下载
                                                if (Common
                                                        .isWifiActive(mContext)) {
                                                    Down.downBook(
                                                            MainApplication.context,
                                                            adapterMusicInfo.url,
                                                            adapterMusicInfo.songId + "",
                                                            adapterMusicInfo.name,
                                                            adapterMusicInfo.artist,
                                                            adapterMusicInfo.albumName);
                                                } else {
                                                    if (MainApplication
                                                            .getInstance().net_limit) {
                                                        //网络限制下载
                                                        showNetNoticeDialog();
                                                    } else {
                                                        Down.downBook(
                                                                MainApplication.context,
                                                                adapterMusicInfo.url,
                                                                adapterMusicInfo.songId + "",
                                                                adapterMusicInfo.name,
                                                                adapterMusicInfo.artist,
                                                                adapterMusicInfo.albumName);
                                                    }
                                                }
                                            }

                                        }

                                    } else {
                                        ShowManager
                                                .showNeedLoginDialog(mContext);
                                    }
                                    dialog.dismiss();
                                }
                            });

                            builder.setNegativeButton(
                                    mContext.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        }

                        // Closes the sheet right after the confirmation is shown; the
                        // confirmation's buttons then rely only on the fragment fields and
                        // mContext.
                        dismiss();
                        break;

                    case 10:
                        // Waits 100 ms on the shared handler before queueing, while the sheet
                        // closes at once. If the track is already the one playing, nothing is
                        // queued.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (adapterMusicInfo.songId == MusicPlayer
                                        .getCurrentAudioId()) {
                                    return;
                                }
                                // playNext takes an id array and a map from id to MusicInfo. Here
                                // both hold the one track, keyed by its songId boxed as a Long.
                                long[] list = { adapterMusicInfo.songId };
                                HashMap resList = new HashMap<>();
                                resList.put(list[0], adapterMusicInfo);
                                MusicPlayer.playNext(mContext, resList,
                                        list);
                            }
                        }, 100);
                        dismiss();
                        break;


                }
            }
        });
        // Attaching the adapter last means the first layout pass already has the click listener in
        // place.
        recyclerView.setAdapter(musicFlowAdapter);
    }

    /**
     * 判断该音频是否在最近下载列表中
     */

    public boolean isDown(String audioName) {

        // Scans the recent-download names from the start and stops at the first exact,
        // case-sensitive match. An empty list returns false. A null audioName also returns false,
        // as long as no entry in the list is itself null.
        Log.d(TAG, "isDown: recentDownAudiotag" + recentDownAudioName.size());
        for (int i = 0; i < recentDownAudioName.size(); i++) {
            String downname = recentDownAudioName.get(i);
            Log.d(TAG, "isDown: downname=" + downname + "   audioName=" + audioName);

            if (downname.equals(audioName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shown when the device is off Wi-Fi and net_limit is on. The OK button starts the same
     * download as the direct path, while cancel does nothing beyond closing the dialog.
     */
    private void showNetNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.net_limit_notice_title));
        builder.setMessage(mContext.getString(R.string.net_limit_notice_msg));
        builder.setPositiveButton(mContext.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //下载
                Down.downBook(MainApplication.context, adapterMusicInfo.url, adapterMusicInfo.songId + "", adapterMusicInfo.name, adapterMusicInfo.artist, adapterMusicInfo.albumName);
            }
        });
        builder.setNegativeButton(mContext.getString(R.string.str_cancal), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();

    }

    /**
     * The first three rows always have the same titles and icons; the fourth shows the speaker
     * label followed by the artist name. Their order is the order the adapter displays.
     */
    private void setMusicInfo() {
        setInfo(getString(R.string.overflow_colloct_bodan), R.drawable.lay_icn_fav);
        setInfo(getString(R.string.share_str), R.drawable.lay_icn_share);
        setInfo(getString(R.string.down_str), R.drawable.lay_icn_dld);
        setInfo(getString(R.string.speaker_str) + artist,
                R.drawable.lay_icn_artist);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frameless style and custom theme must be set here, before the dialog is created for
        // onCreateView.
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog fills the screen width and heightPercent of the screen height; for example, a
        // 1920-pixel screen at 0.6 gives 1152 pixels, with the fraction dropped by the int cast.
        // Touching outside the sheet cancels it.
        double height = mContext.getResources().getDisplayMetrics().heightPixels;
        getDialog().getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                (int) (height * heightPercent));
        getDialog().setCanceledOnTouchOutside(true);
    }

    /**
     * Appends one row built from a title and an icon resource id, so rows appear in call order.
     */
    public void setInfo(String title, int avatar) {
        OverFlowItem item = new OverFlowItem();
        item.setTitle(title);
        item.setAvatar(avatar);
        mlistInfo.add(item);
    }

}
