package com.velrelor.app.xwywuxtfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.velrelor.app.xwywuxtfc.json.BookInfo;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
import com.velrelor.app.xwywuxtfc.json.UserBean;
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

public class BookinfoByIDActivity extends BaseActivity{
    private String TAG = "BookinfoByIDActivity";
    private ImageView albumArt;
    private Toolbar toolbar;
    /**
     * Listen count as a decimal string, set from the loaded book. setHeaderView treats null as "0"
     * and then parses it with Integer.parseInt.
     */
    private String playlistCount;
    private TextView playlistCountView;
    /**
     * True only when the launching intent carried extras. When false, the header detail is hidden
     * and the toolbar shows the description as a subtitle.
     */
    private boolean isLocalPlaylist;
    private RelativeLayout headerDetail;
    private FrameLayout favLayout;
    private UserBean mUserBean;
    private SharedPreManager mPreManager;
    private LoadNetBookByID mLoadNetBookInfo;
    private TextView mTvBookTitle,mTvBookAuther,mTvBookOpenCount,mTvBookDes,mTvBookPrice,mBookCollect;
    private Button mBtnBookBuy;
    private ProgressDialog dialog;
    private ActionBar actionBar;
    private FrameLayout mLayoutTryAgain;
    private SimpleDraweeView mSDBookImg;
    private RatingBar mRbBookScore;
    private View mBtnCollect,mVScore,mBtnDown,mVShare,mVPriceBuy;
    private Context mContext;
    /**
     * Filled by LoadNetBookByID.onPostExecute from the first entry. mBookid must parse as an
     * integer because setHeaderView calls Integer.parseInt on it. mBookCnCash must parse as a
     * float because every price check runs Float.parseFloat on it.
     */
    private String mStrBookName,mStrBookImg,mStrBookDescription,mStrBookAuther,mStrBookGrade,mBookid,StrBookOpenCount,mBookCnCash;
    /**
     * mUserId comes from shared preferences; throughout this class a value above zero means a
     * logged-in user.
     */
    private int mBookCateId,mUserId,mBookPrice,mBookCash;
    private ArrayList<BookTagInfo> mBookTagList = new ArrayList<>();//标签列表
    /**
     * Tracks handed to DownAllActivity. Each successful LoadAlbumlistInfo replaces the whole list.
     */
    private ArrayList<MusicInfo> AlbumList = new ArrayList<>();
    private TabLayout tabLayout;
    private ViewPager2 mViewPager;
    private String[] mTabTitle;
    /**
     * The two fragments served by TabPagerAdapter, in the same order as mTabTitle.
     */
    private List<Fragment> list = new ArrayList<>();
    private ArrayList<BookInfo> mBookList = new ArrayList<>();
    private Boolean isCollect,isBuy;
    private LoadAlbumlistInfo mLoadAlbumList;

    {
        // Boxed Booleans start as null. Setting them to false here keeps the unboxing in the
        // collect and download click handlers from throwing before the server checks have
        // answered.
        isBuy = isCollect = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        //Get intent
        if (getIntent().getExtras() != null) {
            // With no extras, mBookid stays null, mBookCateId stays 0 and isLocalPlaylist stays
            // false, and the load below still runs with those values.
            mBookid= getIntent().getStringExtra("bookid");
            mBookCateId=getIntent().getIntExtra("bookcategoryid",0);
            isLocalPlaylist = true;
        }
        mContext = this;
        // The layout must be set before the findViewById calls below. The no-argument
        // setContentView() further down is a separate private method that builds the tabs.
        setContentView(R.layout.activity_book);

        headerDetail = (RelativeLayout) findViewById(R.id.headerdetail);
        favLayout = (FrameLayout) findViewById(R.id.playlist_fav);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        //Load data
        dialog=new ProgressDialog(BookinfoByIDActivity.this);
        dialog.setMessage(getString(R.string.load_loading));
        // Hidden while a load runs. LoadNetBookByID shows it again on failure, and tapping it
        // starts a new load.
        mLayoutTryAgain=(FrameLayout) findViewById(R.id.state_container);
        mLayoutTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBookinfoNet();
            }
        });
        // Only the dialog and the retry layout are ready at this point; all other views are wired
        // after a successful load.
        loadBookinfoNet();
    }

    /**
     * The order matters. initUserId sets MainApplication's mUserId, which checkCollectAndBuy reads
     * at the end of setHeaderView. setHeaderView looks up the text views that setAlbumart then
     * fills. All of these read fields set by the completed load.
     */
    private void setUpEverything() {
        initUserId();
        setupToolbar();
        setHeaderView();
        setAlbumart();
        setContentView();

    }



    /**
     * A stored id of zero or less means no login: MainApplication's mUserId is left unchanged and
     * no user info is requested.
     */
    private void initUserId(){
        mPreManager = new SharedPreManager(BookinfoByIDActivity.this);
        mUserId=mPreManager.getInt(SharedPreManager.USER_KEY);
        mUserBean = new UserBean();
        if (mUserId > 0) {
            MainApplication.getInstance().mUserId = mUserId;
            getUserInfo();
        }
    }
    /**
     * Posts the uid to ACCOUNT_USER_INFO, fills mUserBean from the reply and sets
     * MainApplication.isPaid.
     */
    protected void getUserInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", MainApplication.getInstance().mUserId);

        OkHttpUtils.ResultCallback<String> resultCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject forecast = new JSONObject(response);
                    // Result 1 requires both "info" and "info_vip" objects. A missing key throws
                    // JSONException, which is caught below and leaves isPaid unchanged.
                    if (forecast.getInt("result") == 1) {
                        JSONObject forecastInfo = forecast.getJSONObject("info");
                        mUserBean.setId(forecastInfo.getInt("id"));
                        mUserBean.setImg(forecastInfo.getString("img"));
                        mUserBean.setNickname(forecastInfo.getString("nickname"));
                        mUserBean.setStatus(forecastInfo.getInt("status"));

                        JSONObject forecastInfoVip = forecast.getJSONObject("info_vip");
                        mUserBean.setVip_end_time(forecastInfoVip.getLong("vip_end_time"));
                        mUserBean.setVip_lift_time(forecastInfoVip.getInt("vip_lift_time"));

                        // A positive vip_lift_time makes the user paid whatever the end time is.
                        // Otherwise Common.getIsValidBySystemTime on vip_end_time decides. For
                        // example, a lift time of 0 with an end time that check rejects gives
                        // isPaid false.
                        if (mUserBean.getVip_lift_time()>0){
                            MainApplication.getInstance().isPaid = true;
                        }else {
                            boolean vip_status = Common.getIsValidBySystemTime(mUserBean.getVip_end_time());
                            if (vip_status) {
                                MainApplication.getInstance().isPaid = true;
                            } else {
                                MainApplication.getInstance().isPaid = false;
                            }
                        }

                    } else if (forecast.getInt("result") == 0) {
                        MainApplication.getInstance().mUserId = -1;
                        mPreManager.saveInt(SharedPreManager.USER_KEY, -1);
                        MainApplication.getInstance().mIsReadMsg = false;
                        ShowManager.showToast(BookinfoByIDActivity.this, R.string.vip_open_account_error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception ex) {
                //无网络连接
            }
        };
        OkHttpUtils.post(Urls.ACCOUNT_USER_INFO, resultCallback, map);
    }
    /**
     * The progress dialog is dismissed in LoadNetBookByID.onPostExecute, or in onDestroy, which
     * cancels the load. Each call starts a fresh task, so tapping retry repeatedly can run several
     * loads at once.
     */
    private void loadBookinfoNet(){
        dialog.show();
        // onPostExecute makes this layout visible again only if the load fails.
        mLayoutTryAgain.setVisibility(View.GONE);
        mLoadNetBookInfo=new LoadNetBookByID();
        mLoadNetBookInfo.execute();
    }

    /**
     * Must run after the load, because the title comes from mStrBookName.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setPadding(0, CommonUtils.getStatusHeight(this),0,0);
        toolbar.setTitle(mStrBookName);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The subtitle is shown only when the screen was opened without intent extras.
        if (!isLocalPlaylist) {
            toolbar.setSubtitle(mStrBookDescription);
        }
    }

    private void setContentView() {

        // Index 0 labels BookInfoListFragment and index 1 labels BookDetailFragment, matching the
        // order setupViewPager adds them to list.
        mTabTitle = new String[]{
                getString(R.string.book_album), getString(R.string.book_detil)
        };

        mViewPager = (ViewPager2) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.book_detil)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.book_album)));
        if (mViewPager != null) {
            // A limit of 2 covers both pages, so neither page is destroyed when the user switches
            // tabs.
            mViewPager.setOffscreenPageLimit(2);
            setupViewPager(mViewPager);
        }
    }

    private void setupViewPager(final ViewPager2 mViewPager) {
        int tagsize= 0;
        if(mBookTagList != null)
            tagsize = mBookTagList.size();
        for (int i = 0; i< tagsize; i++){
        }
        // Page 0 receives the book's identity, price fields and category. Page 1 receives the
        // description and the tag list, which may be null when the entry had no tags.
        list.add(BookInfoListFragment.newInstance(mStrBookName,mBookid,mStrBookImg,mStrBookAuther,mBookCateId,mBookPrice,mBookCash,mBookCnCash));
        list.add(BookDetailFragment.newInstance(mStrBookDescription,mBookTagList));//添加数据

        TabPagerAdapter tabadpter = new TabPagerAdapter(this);
        mViewPager.setAdapter(tabadpter);

        // Tab text is taken from mTabTitle by position, so that array and list must keep the same
        // length and order.
        new TabLayoutMediator(tabLayout, mViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(mTabTitle[position]);
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(position);
                }
            }
        }).attach();


        mViewPager.setCurrentItem(0);

    }

    /**
     * Check is already collected
     */
    private void CheckCollect(){
        // Posts uid, cid and gid to COLLECT_CHECK. Result 1 shows the collected label and sets
        // isCollect. Results 0 and 2 both show the collect label and clear it. Any other result or
        // a failed request changes neither the label nor the flag.
        Map<String, Object> map = new HashMap<>();
        map.put("uid", MainApplication.getInstance().mUserId);
        map.put("cid",mBookCateId);
        map.put("gid",mBookid);

        OkHttpUtils.ResultCallback<String> mCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("result") == 1){//已经收藏

                        mBookCollect.setText(getString(R.string.book_collected));
                        isCollect = true;
                    } else if (jsonObject.getInt("result") == 0){//未收藏
                        mBookCollect.setText(getString(R.string.book_collect));
                        isCollect = false;
                    } else if(jsonObject.getInt("result") == 2){//是未登录状态
                        mBookCollect.setText(getString(R.string.book_collect));
                        isCollect = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception ex) {

            }
        };
        OkHttpUtils.post(Urls.COLLECT_CHECK, mCallback, map);
    }

    /**
     * Check to buy books，
     */
    private void CheckBookBuy() {
        // Posts uid and gid to CHECK_BOOK_BUY. Result 1 turns the buy button into a disabled
        // "bought" button, sets isBuy and adds the id to bookPaidID, the same steps
        // onActivityResult takes after a purchase. Results 0 and 2 keep the button clickable with
        // isBuy false.
        Map<String, Object> map = new HashMap<>();
        map.put("uid", MainApplication.getInstance().mUserId);
        map.put("gid", mBookid);

        OkHttpUtils.ResultCallback<String> mCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject forecast = new JSONObject(response);
                    if (forecast.getInt("result") == 1) {//已购买
                        mBtnBookBuy.setText(getString(R.string.str_bought));
                        mBtnBookBuy.setBackground(getDrawable(R.drawable.btn_bought_bg));

                        mBtnBookBuy.setClickable(false);
                        isBuy = true;
                        MainApplication.getInstance().bookPaidID.add(mBookid);
                    } else if (forecast.getInt("result") == 0) {//未购买
                        mBtnBookBuy.setClickable(true);
                        isBuy = false;
                    } else if (forecast.getInt("result") == 2) {//是未登录状态
                        mBtnBookBuy.setClickable(true);
                        isBuy = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception ex) {

            }
        };
        OkHttpUtils.post(Urls.CHECK_BOOK_BUY, mCallback, map);
    }

    private void setHeaderView() {
        // Must run after the load, since it parses mBookCnCash, mStrBookGrade, playlistCount and
        // mBookid.
        albumArt = (ImageView) findViewById(R.id.book_art);
        // Header
        mTvBookTitle = (TextView) findViewById(R.id.book_title);
        mTvBookAuther = (TextView) findViewById(R.id.book_auth);
        mTvBookOpenCount = (TextView) findViewById(R.id.album_play_count);
        mTvBookDes = (TextView) findViewById(R.id.book_details);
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

        Bitmap imageIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.index_icn_earphone);
        ImageSpan image = new ImageSpan(this, imageIcon, ImageSpan.ALIGN_BASELINE);
        // The four-character text is fully covered by the ImageSpan (0 to 4), so the view shows
        // only the earphone bitmap. The count is appended after it further down.
        SpannableString keyNoteSpan = new SpannableString("icon");
        keyNoteSpan.setSpan(image, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        playlistCountView = (TextView) findViewById(R.id.playlist_listen_count);
        playlistCountView.setText(keyNoteSpan);
        if (playlistCount == null) {
            playlistCount = "0";
        }

        // A price above zero marks a paid book. For example, "0" or "0.00" hides the price area,
        // the price text and the buy button, while "9.9" shows them. INVISIBLE rather than GONE
        // keeps their space in the layout.
        Boolean isPriceBook = Float.parseFloat(mBookCnCash)>0?true:false;
        mTvBookPrice.setText(mBookCnCash + "元");
        if (isPriceBook){
            mVPriceBuy.setVisibility(View.VISIBLE);
            mTvBookPrice.setVisibility(View.VISIBLE);
            mBtnBookBuy.setVisibility(View.VISIBLE);
        }else {
            mVPriceBuy.setVisibility(View.INVISIBLE);
            mTvBookPrice.setVisibility(View.INVISIBLE);
            mBtnBookBuy.setVisibility(View.INVISIBLE);
        }
        if (mStrBookGrade != null) {
            // The grade is halved for the star bar, for example "8" becomes 4.0. No grade shows
            // zero stars.
            mRbBookScore.setRating(Float.parseFloat(mStrBookGrade)/2);
        } else {
            mRbBookScore.setRating(0);
        }
        // Counts over 10000 are shown in units of ten thousand using integer division, for example
        // 25000 becomes " 2" followed by wan_str. 10000 itself is not over the limit, so it is
        // shown in full.
        int allcount = Integer.parseInt(playlistCount);
        if (allcount > 10000) {
            allcount = allcount / 10000;
            playlistCountView.append(" " + allcount + getString(R.string.wan_str));
        } else {
            playlistCountView.append(" " + playlistCount);
        }
        mBtnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A download requires login. A free book downloads at once. A paid book downloads
                // if the user is a member (isPaid) or has bought it (isBuy); otherwise the
                // need-pay dialog appears.
                if (MainApplication.getInstance().mUserId > 0) {

                    if(Float.parseFloat(mBookCnCash)>0) {
                        if (MainApplication.getInstance().isPaid) {
                            doDown();
                        } else {//没有开通会员
                            if (!isBuy) {
                                ShowManager.showNeedPayDialog(mContext);
                            } else {
                                doDown();
                            }
                        }
                    }else {
                        doDown();
                    }
                } else {
                    ShowManager.showNeedLoginDialog(mContext);
                }
            }
        });

        // Set header view
        if (!isLocalPlaylist) {
            headerDetail.setVisibility(View.GONE);
        }
        // Only the book whose id parses to 10 shows favLayout.
        if (Integer.parseInt(mBookid) == 10) {
            favLayout.setVisibility(View.VISIBLE);
        }
        mVShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share is reported before the share sheet opens. The book id is turned into a
                // string by concatenation, so a null id becomes "null".
                Common.doShareReport(""+mBookid, 3, 1, MainApplication.getInstance().mUserId); // report
                Common.doShareUrl(mContext, ""+mBookCateId, mBookid, mStrBookName, mStrBookDescription, mStrBookImg);
            }
        });
        mVScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDoScoreDialog();
            }
        });
        mBtnCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isCollect chooses between removing and adding. The flag itself changes only when
                // the server's answer arrives in those methods' callbacks.
                if (MainApplication.getInstance().mUserId > 0) {

                    if (isCollect){
                        delCollect(""+MainApplication.getInstance().mUserId, mBookid,""+mBookCateId);
                    }else {
                        doCollect(""+MainApplication.getInstance().mUserId, mBookid,""+mBookCateId);
                    }


                } else {
                    ShowManager.showNeedLoginDialog(mContext);
                }
            }
        });
        mBtnBookBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.getInstance().mUserId > 0) {
                    // The book's id, name, image, category and both price fields are passed on.
                    // Request code 1 is the one onActivityResult treats as a purchase when the
                    // result code is 1.
                    Intent buyIntent = new Intent(mContext, BookBuyActivity.class);
                    buyIntent.putExtra("bookid",mBookid);
                    buyIntent.putExtra("bookname", mStrBookName);
                    buyIntent.putExtra("bookimg",mStrBookImg);
                    buyIntent.putExtra("bookcategoryid",mBookCateId);
                    buyIntent.putExtra("bookcash",mBookCash);
                    buyIntent.putExtra("bookcncash",mBookCnCash);
                    startActivityForResult(buyIntent, 1);
                    MainApplication.getInstance().addActivity(BookinfoByIDActivity.this);
                } else {
                    ShowManager.showNeedLoginDialog(mContext);
                }
            }
        });

        // Runs last because the check callbacks write to mBookCollect, mBtnBookBuy and mVPriceBuy,
        // which are looked up above.
        checkCollectAndBuy();
    }

    private void doDown() {
        // On Wi-Fi the track list loads at once. Otherwise net_limit decides whether the user must
        // confirm first through showNetNoticeDialog.
        if (Common.isWifiActive(mContext)) {
            mLoadAlbumList = new LoadAlbumlistInfo();
            mLoadAlbumList.execute();
        } else {
            if (MainApplication.getInstance().net_limit) {
                showNetNoticeDialog();
            } else {
                mLoadAlbumList = new LoadAlbumlistInfo();
                mLoadAlbumList.execute();
            }
        }
    }

    private void checkCollectAndBuy() {
        // Does nothing when logged out. The collect state is always checked. For a paid book, a
        // member gets the price area hidden and no purchase check, while a non-member triggers
        // CheckBookBuy. This is also the fallback path in onActivityResult.
        if (MainApplication.getInstance().mUserId > 0) {

            CheckCollect();//check is followed
            Boolean isPriceBook = Float.parseFloat(mBookCnCash)>0?true:false;

            if (isPriceBook){//如果是付费书籍
                if (MainApplication.getInstance().isPaid){
                    mVPriceBuy.setVisibility(View.INVISIBLE);
                }else {
                    CheckBookBuy();
                }
            }
        }
    }

    //Add a prompt to download the wifi dialog box
    private void showNetNoticeDialog() {
        // The positive button starts the same LoadAlbumlistInfo as doDown; the negative button
        // does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.net_limit_notice_title));
        builder.setMessage(getString(R.string.net_limit_notice_msg));
        builder.setPositiveButton(getString(R.string.str_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mLoadAlbumList = new LoadAlbumlistInfo();
                        mLoadAlbumList.execute();
                    }
                });
        builder.setNegativeButton(getString(R.string.str_cancal), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * collect
     * @param uid
     * @param gid
     */
    public void doCollect(String uid,String gid,String cid) {
        // Sends uid, gid and cid as strings to COLLECT_ADD. Result 1 shows a success toast and
        // marks the book collected. Result 0 shows a failure toast and leaves it uncollected.
        // Other results and failed requests change nothing.
        Map<String, Object> map = new HashMap<>();
        map.put("uid", uid);
        map.put("gid", gid);
        map.put("cid",cid);
        OkHttpUtils.ResultCallback<String> mCallback = new OkHttpUtils.ResultCallback<String>() {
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
            public void onFailure(Exception ex) {
                //无网络连接

            }
        };
        OkHttpUtils.post(Urls.COLLECT_ADD, mCallback, map);
    }
    /**
     * 取消收藏
     * @param uid
     * @param gid
     */
    public void delCollect(String uid,String gid,String cid) {
        // The reverse of doCollect against COLLECT_DEL_BOOK. Result 1 clears isCollect, and result
        // 0 restores the collected label and flag.
        Map<String, Object> map = new HashMap<>();
        map.put("uid", uid);
        map.put("gid", gid);
        map.put("cid", cid);

        OkHttpUtils.ResultCallback<String> mCallback = new OkHttpUtils.ResultCallback<String>() {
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
            public void onFailure(Exception ex) {
                //无网络连接
            }
        };
        OkHttpUtils.post(Urls.COLLECT_DEL_BOOK, mCallback, map);
    }

    /**
     * Shows dialog_score in an alert, and only the OK button sends a score. The value sent is the
     * bar's raw getProgress(), which need not equal its star rating.
     */
    public void ShowDoScoreDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BookinfoByIDActivity.this);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_score, null);
        final RatingBar rbScore = (RatingBar) contentView.findViewById(R.id.book_do_score);
        rbScore.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            }
        });
        builder.setTitle("评分");
        builder.setView(contentView,20,20,20,20);
        builder.setNegativeButton(R.string.str_cancal, null);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                doScore(rbScore.getProgress());
            }
        });
        builder.show();
    }
    /**
     * Sends the grade and book id to DO_SCORE, with no user id. The success toast appears before
     * uid_info is read, so a reply without that key still shows success and the exception is only
     * printed.
     */
    public void doScore(int grade) {
        Map<String, Object> map = new HashMap<>();
        map.put("grade", grade);
        map.put("gid", mBookid);

        OkHttpUtils.ResultCallback<String> mCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("result") == 1) {
                        ShowManager.showToast(mContext, "评分成功");
                        JSONObject uidinfo = jsonObject.getJSONObject("uid_info");
                    } else if (jsonObject.getInt("result") == 0) {
                        ShowManager.showToast(mContext, "评分失败");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception ex) {
                //无网络连接
            }
        };
        OkHttpUtils.post(Urls.DO_SCORE, mCallback, map);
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
        if (mLoadNetBookInfo != null) mLoadNetBookInfo.cancel(true);
        dialog.dismiss();
    }

    private void setAlbumart() {
        // With no image URL, a placeholder is shown. Otherwise the cover is shown through
        // ImageLoaderUtils, while a worker thread fetches the image again for the blurred
        // backdrop.
        mTvBookTitle.setText(mStrBookName);
        mTvBookAuther.setText(mStrBookAuther);
        mTvBookOpenCount.setText(StrBookOpenCount);
        if (mStrBookImg == null) {
            mSDBookImg.setImageResource(R.drawable.placeholder_disk_210);
        } else {
            ImageLoaderUtils.display(this, mSDBookImg, mStrBookImg);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bi = Common.getBitMBitmap(mStrBookImg);
                    // The worker thread only fetches the bitmap. Views may be touched only on the
                    // main thread, so the bitmap is passed to handler as message 0.
                    Message msg = Message.obtain();
                    msg.what =0;
                    msg.obj=bi;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * Created during construction on the main thread, so it uses the main looper and handleMessage
     * runs on the UI thread. A null bitmap from a failed fetch leaves albumArt unchanged.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (msg.obj!=null) {
                    Bitmap newbit = Common.blurBitmap((Bitmap) msg.obj, mContext);
                    albumArt.setImageBitmap(newbit);
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Serves fragments from list by position, and list's size sets the page count, so list must be
     * filled before setAdapter is called.
     */
    class TabPagerAdapter extends FragmentStateAdapter {

        public TabPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            return list.get(position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode="+requestCode+"  resultCode="+resultCode);
        // Result code 1 on request 1 (the buy screen) or request 2 marks the book bought, the same
        // way CheckBookBuy does. Any other pair, for example returning from the buy screen with
        // result 0, asks the server again through checkCollectAndBuy.
        if (requestCode==1&&resultCode==1){
            mBtnBookBuy.setText(getString(R.string.str_bought));
            mBtnBookBuy.setBackground(getDrawable(R.drawable.btn_bought_bg));
            mBtnBookBuy.setClickable(false);
            isBuy = true;
            MainApplication.getInstance().bookPaidID.add(mBookid);
        }else if (requestCode==2 && resultCode==1){
            mBtnBookBuy.setText(getString(R.string.str_bought));
            mBtnBookBuy.setBackground(getDrawable(R.drawable.btn_bought_bg));
            mBtnBookBuy.setClickable(false);
            isBuy = true;
            MainApplication.getInstance().bookPaidID.add(mBookid);
        }else {
            checkCollectAndBuy();
        }
    }

    /**
     * AlbumList is refilled from this task's own list on success, so repeated downloads send each
     * track once. Each track is stamped with this book's image, author, name and category before
     * it is sent.
     */
    class LoadAlbumlistInfo extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled on the worker thread and read only in onPostExecute after a success.
         */
        ArrayList<MusicInfo> mLoaded = new ArrayList<MusicInfo>();
        @Override
        protected Boolean doInBackground(Void... param) {

            try {

                Map<String, Object> map = new HashMap<>();
                // The uid is sent only for a logged-in user.
                if (MainApplication.getInstance().mUserId>0) {
                    map.put("uid",MainApplication.getInstance().mUserId);
                }
                map.put("language", "cn");
                map.put("gid",mBookid);

                JsonObject object = HttpUtil.postResposeJsonObject(Urls.ALBUM_INFO, map, mContext, false);
                if (object == null) {
                    return false;
                }

                // A reply without "list" throws here and is caught below, so it counts as a
                // failure and shows the no-data toast.
                JsonArray jArray = object.get("list").getAsJsonArray();
                if (jArray!=null) {
                    for (int i = 0; i < jArray.size(); i++) {
                        MusicInfo info = JsonUtils.deserialize(jArray.get(i).getAsJsonObject(), MusicInfo.class);
                        info.setAlbumData(mStrBookImg);
                        info.setArtist(mStrBookAuther);
                        // Album id comes from goodsid, the music name from name, and the song id
                        // from id.
                        info.setAlbumId(info.getGoodsid());
                        info.setMusicName(info.getName());
                        info.setSongId(info.getId());
                        info.setAlbumName(mStrBookName);
                        info.setCateid(mBookCateId);
                        mLoaded.add(info);
                    }
                }else {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                ShowManager.showToast(mContext, R.string.load_nodata);
            } else {
                AlbumList.clear();
                AlbumList.addAll(mLoaded);
                Intent intent = new Intent(mContext, DownAllActivity.class);
                // The whole track list is passed to DownAllActivity as a parcelable list under
                // "ids".
                intent.putParcelableArrayListExtra("ids", AlbumList);
                mContext.startActivity(intent);
                MainApplication.getInstance().addActivity(BookinfoByIDActivity.this);
            }
        }

        public void cancleTask() {
            cancel(true);
            RequestThreadPool.finish();
        }
    }
    class LoadNetBookByID extends AsyncTask<Void, Void, Boolean> {
        ArrayList<BookInfo> mLoaded = new ArrayList<BookInfo>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Map<String, Object> param = new HashMap<>();
                param.put("language","cn");
                param.put("cid",mBookCateId);
                param.put("gid",mBookid);
                // Posts the language, category id and book id to CATEGORY_INFO; a null reply
                // counts as failure.
                JsonObject object = HttpUtil.postResposeJsonObject(Urls.CATEGORY_INFO,param, mContext, false);
                if(object==null)return false;
                // Expects the "Info" array, whose first element holds "Categorydetail". A missing
                // key or an empty Info array throws and is caught, returning false.
                JsonArray jArray = object.get("Info").getAsJsonArray();
                JsonObject objs= jArray.get(0).getAsJsonObject();
                if(objs==null)return false;
                JsonArray lists = objs.get("Categorydetail").getAsJsonArray();
                if(lists==null)return false;
                for (int i=0; i< lists.size(); i++){
                    JsonObject obj= lists.get(i).getAsJsonObject();
                    BookInfo bInfo = JsonUtils.deserialize(obj, BookInfo.class);
                    // Every entry must have a "tag" array, or the whole load fails through the
                    // catch below.
                    JsonArray tagList = obj.get("tag").getAsJsonArray();
                    ArrayList<BookTagInfo> mTaglist = new ArrayList<>();

                    for (int ii=0;ii<tagList.size();ii++){
                        mTaglist.add(JsonUtils.deserialize(tagList.get(ii).getAsJsonObject(), BookTagInfo.class));
                        // This is set inside the loop, so an entry with zero tags keeps whatever
                        // deserialize gave it. The null check in setupViewPager allows for that
                        // case.
                        bInfo.setBookTagInfo(mTaglist);
                    }
                    // Filled into this task's own list; onPostExecute puts it into mBookList, so a
                    // retry from the try-again layout does not add to earlier attempts' entries.
                    mLoaded.add(bInfo);
                }
                // A response with no entries counts as a failed load, since onPostExecute reads
                // the first one.
                if (!mLoaded.isEmpty()) {
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed on both success and failure.
            dialog.dismiss();
            if (!result) {
                mLayoutTryAgain.setVisibility(View.VISIBLE);
                ShowManager.showToast(mContext,R.string.load_nodata);
            } else {
                mLayoutTryAgain.setVisibility(View.GONE);
                mBookList.clear();
                mBookList.addAll(mLoaded);
                // Only the first entry of mBookList is used; a successful load has at least one.
                mStrBookImg = mBookList.get(0).getImg();
                mStrBookName = mBookList.get(0).getName();
                mStrBookDescription = mBookList.get(0).getDescription();
                mStrBookAuther = mBookList.get(0).getSpetcher();
                // The open count is stored twice: playlistCount feeds the header listen count and
                // StrBookOpenCount feeds the count text.
                playlistCount = StrBookOpenCount = mBookList.get(0).getOpen_count()+"";
                mStrBookGrade = mBookList.get(0).getGrade();
                mBookTagList = mBookList.get(0).getBookTagInfo();
                mBookPrice = mBookList.get(0).getPrice();
                mBookCash = mBookList.get(0).getCash();
                mBookCnCash = mBookList.get(0).getCNcash();
                // Called only after every field above is set, since each setup step reads them.
                setUpEverything();
            }
        }

        public void cancleTask() {
            cancel(true);
            RequestThreadPool.finish();
        }
    }
}
