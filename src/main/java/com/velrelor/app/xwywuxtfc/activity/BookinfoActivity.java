/*
 * Shows the detail screen for one book, built from the intent extras it is launched with: a header
 * with cover, blurred backdrop, rating, play count and price, plus two ViewPager2 pages for the
 * track list and the description. onCreate reads the extras and then runs setUpEverything. On each
 * resume it asks the server whether the logged-in user has collected or bought the book, and the
 * collect, download, buy and score actions post to the server through OkHttpUtils. Their callbacks
 * update isCollect and isBuy, which the click handlers read. Download fetches the track list in an
 * AsyncTask and hands it to DownAllActivity.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.SharedPreManager;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.BookDetailFragment;
import com.velrelor.app.xwywuxtfc.fragment.BookInfoListFragment;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
import com.velrelor.app.xwywuxtfc.my.widget.MineActivity;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.RequestThreadPool;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one book. It keeps the book's data as fields copied from the intent, and its header
 * views and action state are shared by the click listeners and the network callbacks.
 */
public class BookinfoActivity extends BaseActivity {

    private ViewPager2 mViewPager;
    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Page titles in page order, so index 0 titles the track list page and index 1 the description
     * page.
     */
    private String[] mTabTitle;
    private TabLayout tabLayout;

    /**
     * The most recently started track-list load. Each download attempt replaces it with a new
     * task, because an AsyncTask can run only once.
     */
    private LoadAlbumlistInfo mLoadAlbumList;
    private Context mContext;
    private String TAG = "BookinfoActivity";

    private SharedPreManager mPreManager;

    /**
     * User id read from SharedPreManager. The click handlers read the id kept on MainApplication,
     * which this value only sets when it is positive.
     */
    private int mUserId;
    /**
     * Listen count text for the header. It is taken from the same "bookopencount" extra as
     * StrBookOpenCount and becomes "0" when that extra is absent.
     */
    private String playlistCount;

    private TextView mTvBookTitle, mTvBookAuther, mTvBookOpenCount, mTvBookPrice;
    private SimpleDraweeView mSDBookImg;
    private Button mBtnBookBuy;
    private RatingBar mRbBookScore;
    private View mBtnDown, mBtnCollect, mVScore, mVShare, mVPriceBuy;
    private TextView mBookCollect;
    private RelativeLayout headerDetail;
    private String mBookid;
    private String mStrBookImg;
    private String mStrBookName;
    private String mStrBookDescription;
    private String mStrBookAuther;
    private String mStrBookGrade;
    private String StrBookOpenCount;
    /**
     * Price as text. Parsed as a float, it decides whether the book counts as paid content, and it
     * is shown with a "元" suffix.
     */
    private String mBookCnCash;
    private int mBookCash;
    private int mBookPrice;
    private ImageView albumArt;
    private FrameLayout favLayout;
    private ArrayList<BookTagInfo> mBookTagList = new ArrayList<>();
    private int mBookCateId;
    /**
     * Tracks filled by LoadAlbumlistInfo on a background thread and then passed to DownAllActivity
     * as a parcelable list.
     */
    private ArrayList<MusicInfo> AlbumList = new ArrayList<>();
    /**
     * Fragments for the pager in page order. TabPagerAdapter serves pages straight from this list.
     */
    private List<Fragment> list = new ArrayList<>();
    /**
     * Local copies of the server's collect and purchase answers. The collect button and the
     * download button branch on them.
     */
    private Boolean isCollect = false, isBuy = false;
    /**
     * Set to true only when the intent has extras. While it is false, the subtitle is shown and
     * the header block is hidden.
     */
    private boolean isLocalPlaylist;
    private TextView playlistCountView;


    /**
     * Copies every book field out of the launching intent before any view is bound, because
     * setUpEverything and its helpers read those fields right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen in the application's activity list, which MainApplication keeps.
        MainApplication.getInstance().addActivity(this);
        if (getIntent().getExtras() != null) {
            mBookid = getIntent().getStringExtra("bookid");
            mStrBookImg = getIntent().getStringExtra("bookimg");
            mStrBookName = getIntent().getStringExtra("bookname");
            mStrBookDescription = getIntent().getStringExtra("bookdescription");
            mStrBookAuther = getIntent().getStringExtra("bookspetcher");
            mBookCateId = getIntent().getIntExtra("bookcategoryid", 0);
            mBookCash = getIntent().getIntExtra("bookcash", 0);
            mBookPrice = getIntent().getIntExtra("bookprice", 0);
            mBookCnCash = getIntent().getStringExtra("bookcncash");
            // Tag list for the description page. It may be null if the extra is absent;
            // setupViewPager checks for null before using it.
            mBookTagList = (ArrayList<BookTagInfo>) getIntent().getSerializableExtra("booktaginfo");
            mStrBookGrade = getIntent().getStringExtra("bookgrade");
            StrBookOpenCount = getIntent().getStringExtra("bookopencount");
            playlistCount = getIntent().getStringExtra("bookopencount");
            isLocalPlaylist = true;

        }

        // Kept as a Context for dialogs, toasts and callbacks created inside anonymous classes.
        mContext = this;
        setContentView(R.layout.activity_book);
        headerDetail = (RelativeLayout) findViewById(R.id.headerdetail);
        favLayout = (FrameLayout) findViewById(R.id.playlist_fav);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setUpEverything();
    }


    /**
     * The order matters. setHeaderView binds the header views that setAlbumart then fills, and the
     * pager is built last, once the user id and toolbar are ready.
     */
    private void setUpEverything() {
        initUserId();
        setupToolbar();
        setHeaderView();
        setAlbumart();
        setContentView();

    }

    /**
     * Restores the saved login. A stored id above zero is published to MainApplication, where
     * every login check in this screen looks. Otherwise the global id is left as it was.
     */
    private void initUserId() {
        mPreManager = new SharedPreManager(this);
        mUserId = mPreManager.getInt(SharedPreManager.USER_KEY);
        if (mUserId > 0) {
            MainApplication.getInstance().mUserId = mUserId;
        }
    }

    /**
     * Makes the toolbar the action bar with a custom back arrow, and sends back clicks through
     * onBackPressed.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Top padding equal to the status bar height moves the toolbar's content below the status
        // bar.
        toolbar.setPadding(0, CommonUtils.getStatusHeight(this), 0, 0);
        toolbar.setTitle(mStrBookName);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        if (!isLocalPlaylist) {
            toolbar.setSubtitle(mStrBookDescription);
        }
    }

    /**
     * Private overload with no arguments that builds the tab strip and the pager. It runs only if
     * the layout has a viewpager view.
     */
    private void setContentView() {
        mTabTitle = new String[]{getString(R.string.book_album), getString(R.string.book_detil)};
        mViewPager = (ViewPager2) findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.sliding_tabs);
        // These two tabs are placeholders. Once TabLayoutMediator is attached in setupViewPager,
        // it rebuilds the tabs from the adapter and names them from mTabTitle.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.book_detil)));//详情
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.book_album)));
        if (mViewPager != null) {
            // A limit of 2 keeps both pages alive, so switching tabs does not recreate either
            // fragment.
            mViewPager.setOffscreenPageLimit(2);
            setupViewPager(mViewPager);
        }
    }


    /**
     * Fills the fragment list in the order that mTabTitle follows: the track list with its book
     * fields first, then the description with its tags. It then wires the pager, the adapter and
     * the tabs.
     */
    private void setupViewPager(ViewPager2 viewPager2) {

        if (mBookTagList != null) {
            for (int i = 0; i < mBookTagList.size(); i++) {
            }
        }
        list.add(BookInfoListFragment.newInstance(mStrBookName, mBookid, mStrBookImg, mStrBookAuther, mBookCateId, mBookPrice, mBookCash, mBookCnCash));
        list.add(BookDetailFragment.newInstance(mStrBookDescription, mBookTagList));

        // The adapter reads the shared list, so the list must be complete before it is set.
        viewPager2.setAdapter(new TabPagerAdapter(this));
        // For each adapter position, the mediator creates a tab and titles it with
        // mTabTitle[position].
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager2, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(mTabTitle[position]);
                if (viewPager2 != null) {
                    viewPager2.setCurrentItem(position);
                }
            }
        });
        tabLayoutMediator.attach();
        viewPager2.setCurrentItem(0);

    }

    /**
     * Pager adapter backed by the activity's fragment list. Its page count is the list size, which
     * is 2 here.
     */
    class TabPagerAdapter extends FragmentStateAdapter {

        public TabPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Hands back the same prebuilt instance for a position instead of creating a new one.
            return list.get(position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    /**
     * Asks the server whether the current user has collected this book, using user, category and
     * book id. Result 1 marks the book collected. Results 0 and 2 mark it not collected. Any other
     * value, a parse error or a failed request leaves the label and isCollect as they were.
     */
    private void CheckCollect() {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", MainApplication.getInstance().mUserId);
        map.put("cid", mBookCateId);
        map.put("gid", mBookid);
        OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("result") == 1) {
                        mBookCollect.setText(getString(R.string.book_collected));
                        isCollect = true;
                    } else if (jsonObject.getInt("result") == 0) {
                        mBookCollect.setText(getString(R.string.book_collect));
                        isCollect = false;
                    } else if (jsonObject.getInt("result") == 2) {
                        mBookCollect.setText(getString(R.string.book_collect));
                        isCollect = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        // Runs asynchronously. The label and flag change only when onSuccess runs.
        OkHttpUtils.post(Urls.COLLECT_CHECK, callback, map);
    }

    /**
     * Asks the server whether the user has bought this book. Result 1 turns the buy button into a
     * disabled "bought" button and adds the id to the app-wide bookPaidID collection. Results 0
     * and 2 keep the button clickable.
     */
    private void CheckBookBuy() {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", MainApplication.getInstance().mUserId);
        map.put("gid", mBookid);
        OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("result") == 1) {
                        mBtnBookBuy.setText(getString(R.string.str_bought));
                        mBtnBookBuy.setBackground(getDrawable(R.drawable.btn_bought_bg));
                        mBtnBookBuy.setClickable(false);
                        isBuy = true;
                        MainApplication.getInstance().bookPaidID.add(mBookid);
                    } else if (jsonObject.getInt("result") == 0) {
                        mBtnBookBuy.setClickable(true);
                        isBuy = false;
                    } else if (jsonObject.getInt("result") == 2) {
                        mBtnBookBuy.setClickable(true);
                        isBuy = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.CHECK_BOOK_BUY, callback, map);
    }

    /**
     * Binds the header views, builds the listen-count label, sets price and rating visibility, and
     * attaches the download, share, score, collect and buy click handlers.
     */
    private void setHeaderView() {
        albumArt = (ImageView) findViewById(R.id.book_art);
        mTvBookTitle = (TextView) findViewById(R.id.book_title);
        mTvBookAuther = (TextView) findViewById(R.id.book_auth);
        mTvBookOpenCount = (TextView) findViewById(R.id.album_play_count);
        mTvBookPrice = (TextView) findViewById(R.id.book_price);
        mBtnBookBuy = (Button) findViewById(R.id.book_buy_btn);
        mSDBookImg = (SimpleDraweeView) findViewById(R.id.book_img);
        mRbBookScore = (RatingBar) findViewById(R.id.book_score);
        mBtnCollect = findViewById(R.id.book_collect_button);
        mBtnDown = findViewById(R.id.download_book_button);
        mVScore = findViewById(R.id.view_score);
        mVShare = findViewById(R.id.share_book_button);
        mVPriceBuy = findViewById(R.id.view_price);
        mBookCollect = (TextView) findViewById(R.id.book_collect_txt);
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.mipmap.index_icn_earphone);
        final ImageSpan span = new ImageSpan(this, bitmap,
                ImageSpan.ALIGN_BASELINE);

        // The four-character placeholder "icon" is covered by the earphone image span from 0 to 4,
        // so the label starts with the image and the count is appended after it.
        SpannableString ss = new SpannableString("icon");
        ss.setSpan(span, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        playlistCountView = (TextView) findViewById(R.id.playlist_listen_count);
        playlistCountView.setText(ss);

        if (playlistCount == null) playlistCount = "0";
        // Whether the book is paid content. For example, "0" parses to 0 and the price area is
        // hidden, while "12.5" shows the price text, the price view and the buy button.
        Boolean hasPrice = Float.parseFloat(mBookCnCash) > 0 ? true : false;
        mTvBookPrice.setText(mBookCnCash + "元");
        if (hasPrice) {
            mVPriceBuy.setVisibility(View.VISIBLE);
            mTvBookPrice.setVisibility(View.VISIBLE);
            mBtnBookBuy.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the space these views take in the layout.
            mVPriceBuy.setVisibility(View.INVISIBLE);
            mTvBookPrice.setVisibility(View.INVISIBLE);
            mBtnBookBuy.setVisibility(View.INVISIBLE);
        }
        if (mStrBookGrade != null) {
            // The grade is halved before it is shown on the rating bar, so a grade string of "8"
            // gives a rating of 4.
            mRbBookScore.setRating(Float.parseFloat(mStrBookGrade) / 2);
        } else {
            mRbBookScore.setRating(0);
        }

        // Counts above 10000 are shown in units of 10000 with integer division. For example, 25000
        // becomes " 2" followed by wan_str, while exactly 10000 is shown as " 10000".
        int playcount = Integer.parseInt(playlistCount);
        if (playcount > 10000) {
            int countInWan = playcount / 10000;
            playlistCountView.append(" " + countInWan + getString(R.string.wan_str));
        } else {
            playlistCountView.append(" " + playlistCount);
        }
        // Download rules: the user must be logged in. A free book always downloads. A paid book
        // downloads if the app-wide isPaid flag is set or isBuy is true, and otherwise shows the
        // pay dialog.
        mBtnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApplication.getInstance().mUserId > 0) {
                    if (Float.parseFloat(mBookCnCash) > 0) {
                        if (MainApplication.getInstance().isPaid) {
                            doDown();
                        } else {
                            if (!isBuy)
                                ShowManager.showNeedPayDialog(mContext);
                            else
                                doDown();
                        }
                    } else {
                        doDown();
                    }
                } else
                    showNeedLoginDialog();
            }
        });


        if (!isLocalPlaylist) {
            headerDetail.setVisibility(View.GONE);
        }


        // The fav layout is made visible only when the book id parses to 10. A non-numeric id
        // would throw NumberFormatException here.
        if (Integer.parseInt(mBookid) == 10) {
            favLayout.setVisibility(View.VISIBLE);

        }


        // Reports the share to the server first, then opens sharing with the book's category, id,
        // name, description and image.
        mVShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.doShareReport(mBookid + "", 3, 1, MainApplication.getInstance().mUserId);
                Common.doShareUrl(mContext, mBookCateId + "", mBookid, mStrBookName, mStrBookDescription, mStrBookImg);
            }
        });
        mVScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowDoScoreDialog();
            }
        });
        // Toggles the collection state based on isCollect. The server reply then sets the new
        // state, so a failed request leaves the old one in place.
        mBtnCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApplication.getInstance().mUserId > 0) {
                    if (isCollect)
                        delCollect(MainApplication.getInstance().mUserId + "", mBookid, mBookCateId + "");
                    else
                        doCollect(MainApplication.getInstance().mUserId + "", mBookid, mBookCateId + "");
                } else showNeedLoginDialog();
            }
        });
        // Opens the purchase screen with request code 1. onActivityResult treats result code 1
        // from that request as a completed purchase.
        mBtnBookBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApplication.getInstance().mUserId > 0) {
                    Intent intent = new Intent(mContext, BookBuyActivity.class);
                    intent.putExtra("bookid", mBookid);
                    intent.putExtra("bookname", mStrBookName);
                    intent.putExtra("bookimg", mStrBookImg);
                    intent.putExtra("bookcategoryid", mBookCateId);
                    intent.putExtra("bookcash", mBookCash);
                    intent.putExtra("bookcncash", mBookCnCash);
                    startActivityForResult(intent, 1);
                    MainApplication.getInstance().addActivity(BookinfoActivity.this);
                } else showNeedLoginDialog();

            }
        });

    }

    /**
     * Starts the track-list load right away on Wi-Fi. Off Wi-Fi, if the app-wide net_limit flag is
     * set, it first asks for confirmation. Otherwise it loads anyway.
     */
    private void doDown() {
        if (Common.isWifiActive(mContext)) {
            mLoadAlbumList = new LoadAlbumlistInfo();
            mLoadAlbumList.execute();
        } else if (MainApplication.getInstance().net_limit) {
            showNetNoticeDialog();
        } else {
            mLoadAlbumList = new LoadAlbumlistInfo();
            mLoadAlbumList.execute();
        }

    }

    /**
     * Re-syncs the collect and purchase state for a logged-in user and does nothing while logged
     * out. For a paid book, the app-wide isPaid flag hides the price view and skips the server
     * purchase check.
     */
    private void checkCollectAndBuy() {
        if (MainApplication.getInstance().mUserId > 0) {
            CheckCollect();
            Boolean hasPrice = Float.parseFloat(mBookCnCash) > 0 ? true : false;
            if (hasPrice) {
                if (MainApplication.getInstance().isPaid) {
                    mVPriceBuy.setVisibility(View.INVISIBLE);
                } else {
                      CheckBookBuy();
                }
            }
        }

    }


    /**
     * Confirms downloading off Wi-Fi. OK starts a new load task, and Cancel does nothing.
     */
    private void showNetNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.net_limit_notice_title));
        builder.setMessage(getString(R.string.net_limit_notice_msg));
        builder.setPositiveButton(getString(R.string.str_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mLoadAlbumList = new LoadAlbumlistInfo();
                        mLoadAlbumList.execute();
                    }
                });
        builder.setNegativeButton(getString(R.string.str_cancal),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Adds the book to the user's collection. Result 1 shows success and marks it collected,
     * result 0 shows failure and marks it not collected, and other results or a failed request
     * change nothing.
     */
    public void doCollect(String uid, String gid, String cid) {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", uid);
        map.put("gid", gid);
        map.put("cid", cid);
        OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("result") == 1) {
                        ShowManager.showToast(mContext, R.string.collection_success);

                        mBookCollect.setText(getString(R.string.book_collected));
                        isCollect = true;
                    } else if (jsonObject.getInt("result") == 0) {
                        ShowManager.showToast(mContext, R.string.collection_fail);

                        mBookCollect.setText(getString(R.string.book_collect));
                        isCollect = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.COLLECT_ADD, callback, map);
    }

    /**
     * Removes the book from the collection. Result 0 shows a failure toast and puts the label back
     * to collected, so the UI follows the server's answer.
     */
    public void delCollect(String uid, String gid, String cid) {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", uid);
        map.put("gid", gid);
        map.put("cid", cid);
        OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("result") == 1) {
                        ShowManager.showToast(mContext, R.string.collection_cancel_success);

                        mBookCollect.setText(getString(R.string.book_collect));
                        isCollect = false;
                    } else if (jsonObject.getInt("result") == 0) {
                        ShowManager.showToast(mContext, R.string.collection_cancel_fail);

                        mBookCollect.setText(getString(R.string.book_collected));
                        isCollect = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.COLLECT_DEL_BOOK, callback, map);
    }


    /**
     * Shows a rating dialog with a RatingBar. On OK, its raw progress value is sent to doScore.
     * Cancel sends nothing.
     */
    public void ShowDoScoreDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_score, null);
        RatingBar rbScore = (RatingBar) view.findViewById(R.id.book_do_score);
        rbScore.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

            }
        });

        builder.setTitle("评分");
        builder.setView(view, 20, 20, 20, 20);

        builder.setNegativeButton(R.string.str_cancal, null);
        builder.setPositiveButton(R.string.str_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doScore(rbScore.getProgress());
                    }
                });

        builder.show();
    }

    /**
     * Posts the grade and book id without a user id. A toast reports whether the score was
     * accepted, based on the server's result.
     */
    public void doScore(int grade) {
        Map<String, Object> map = new HashMap<>();
        map.put("grade", grade);
        map.put("gid", mBookid);
        OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("result") == 1) {
                        ShowManager.showToast(mContext, "评分成功");
                        jsonObject.getJSONObject("uid_info");
                    } else if (jsonObject.getInt("result") == 0) {
                        ShowManager.showToast(mContext, "评分失败");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        OkHttpUtils.post(Urls.DO_SCORE, callback, map);
    }


    /**
     * Runs the collect and purchase check on every resume, so state changed on other screens, such
     * as after login or purchase, shows up here.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: here");
        checkCollectAndBuy();

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Receives the cover bitmap decoded on the worker thread in setAlbumart. It blurs the bitmap
     * and sets it on albumArt on the thread that created the handler, the one the activity was
     * built on. Messages with what 0 and a null bitmap are ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (msg != null && msg.obj != null) {
                    Bitmap bitmap = Common.blurBitmap((Bitmap) msg.obj, mContext);
                    albumArt.setImageBitmap(bitmap);
                }
            }
        }
    };

    /**
     * Fills the title, author and open count, then loads the cover. With no image URL, a
     * placeholder is shown and no backdrop is made.
     */
    private void setAlbumart() {
        mTvBookTitle.setText(mStrBookName);
        mTvBookAuther.setText(mStrBookAuther);

        mTvBookOpenCount.setText(StrBookOpenCount);

        if (mStrBookImg == null) {
            mSDBookImg.setImageResource(R.drawable.placeholder_disk_210);
        } else {
            // The cover is loaded twice: once into the draweeview, and once as a raw bitmap on a
            // plain thread for the blurred backdrop, which comes back through the handler.
            ImageLoaderUtils.display(this, mSDBookImg, mStrBookImg);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = Common.getBitMBitmap(mStrBookImg);
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = bitmap;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Background load of the book's tracks for download. doInBackground returns false if the
     * response or its "list" array is missing, or if anything throws. Otherwise every entry is
     * deserialized and filled with the book's image, author, name and category.
     */
    class LoadAlbumlistInfo extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                Map<String, Object> postParams = new HashMap<String, Object>();
                // The uid is sent only when a user is logged in. The language is always sent as
                // "cn".
                if (MainApplication.getInstance().mUserId > 0)
                    postParams.put("uid", MainApplication.getInstance().mUserId);
                postParams.put("language", "cn");
                postParams.put("gid", mBookid);
                // Cleared on each run so a retried download does not duplicate tracks.
                AlbumList.clear();
                JsonObject objs = HttpUtil.postResposeJsonObject(Urls.ALBUM_INFO,
                        postParams, mContext, false);
                if (objs == null)
                    return false;
                JsonArray array = objs.get("list").getAsJsonArray();
                if (array == null)
                    return false;
                for (int i = 0; i < array.size(); i++) {
                    JsonObject jsonObject = array.get(i).getAsJsonObject();
                    MusicInfo item = JsonUtils.deserialize(jsonObject, MusicInfo.class);
                    item.setAlbumData(mStrBookImg);
                    item.setArtist(mStrBookAuther);
                    // The album id, song id and track name are copied from the fields the server
                    // returns for each item.
                    item.setAlbumId(item.getGoodsid());
                    item.setMusicName(item.getName());
                    item.setSongId(item.getId());
                    item.setAlbumName(mStrBookName);
                    item.setCateid(mBookCateId);
                    AlbumList.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isresponese) {
            if (!isresponese) {
                ShowManager.showToast(mContext, R.string.load_nodata);
            } else {

                Intent intent = new Intent(mContext, DownAllActivity.class);
                intent.putParcelableArrayListExtra("ids", AlbumList);
                mContext.startActivity(intent);
                MainApplication.getInstance().addActivity(BookinfoActivity.this);

            }
        }

        /**
         * Cancels the task, interrupting it if it is running, and calls
         * RequestThreadPool.finish().
         */
        public void cancleTask() {
            cancel(true);
            RequestThreadPool.finish();
        }
    }

    /**
     * Prompts for login. Confirming opens MineActivity with request code 2, and closing the dialog
     * in any other way does nothing.
     */
    private void showNeedLoginDialog() {
        new android.app.AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.str_hint))
                .setMessage(R.string.needlogin_hint)
                .setPositiveButton(mContext.getString(R.string.sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(mContext, MineActivity.class);
                                intent.putExtra("toLogin", 0);
                                startActivityForResult(intent, 2);

                                MainApplication.getInstance().addActivity(MainApplication.getCurrentActivity());

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(mContext.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                }).show();

    }

    /**
     * Request 1 with result 1 means the purchase screen reported success, so the button is marked
     * bought locally without asking the server. Every other result reruns the server check,
     * including the login flow's request 2.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + "  resultCode=" + resultCode);

        if (requestCode == 1 && resultCode == 1) {
            mBtnBookBuy.setText(getString(R.string.str_bought));
            mBtnBookBuy.setBackground(getDrawable(R.drawable.btn_bought_bg));
            mBtnBookBuy.setClickable(false);
            isBuy = true;
            MainApplication.getInstance().bookPaidID.add(mBookid);
        } else if (requestCode == 2 && resultCode == 0) {
            checkCollectAndBuy();
        } else {
            checkCollectAndBuy();
        }


    }

}
