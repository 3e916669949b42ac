/*
 * Shows the detail screen for one BoDan: the header carries its cover, title, author, score and
 * listen count, and the body holds a list fragment for its id. onCreate reads the id, image
 * address and name from the intent, then setUpEverything runs its steps in a fixed order.
 * setHeaderView must run before setAlbumart, because setAlbumart writes to the text and image
 * views that setHeaderView looks up. The cover is shown directly, while a worker thread fetches a
 * bitmap and posts it to the handler. The handler blurs that bitmap on the main thread and sets it
 * as the header background.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.fragment.BoDanInfoListFragment;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.ImageUtils;

public class BoDaninfoActivity extends BaseActivity {

    private String TAG = "BoDaninfoActivity";
    /**
     * Set to true whenever the intent carries extras. When it is false, the header detail is
     * hidden and the toolbar subtitle shows the description.
     */
    private boolean isLocalPlaylist;

    private FrameLayout mFramContent;

    private SimpleDraweeView mSDBoDanImg;
    private RatingBar mRbBoDanScore;
    private TextView mTvBoDanTitle;
    private TextView mTvBoDanAuther;
    private TextView mTvBoDanDes;

    private String mBoDanid;
    private String mStrBoDanImg;
    private String mStrBoDanName;
    private String mStrBoDanAuther;
    private String mStrBoDanDescription;
    private String mStrBoDanGrade;
    private Context mContext;


    private FrameLayout headerViewContent;
    private RelativeLayout headerDetail;
    private ActionBar actionBar;
    private Toolbar toolbar;
    private String playlistCount;
    private TextView playlistCountView;

    private ImageView albumArt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        // Without extras, the id, image and name stay null. The title is then empty, the cover
        // falls back to the placeholder, and the list fragment receives a null id.
        if (getIntent().getExtras() != null) {
            mBoDanid = getIntent().getStringExtra("BoDanid");
            mStrBoDanImg = getIntent().getStringExtra("BoDanimg");
            mStrBoDanName = getIntent().getStringExtra("BoDanname");
            isLocalPlaylist = true;
        }
        mContext = this;
        setContentView(R.layout.activity_bodan_info);
        headerViewContent = (FrameLayout) findViewById(R.id.headerview);
        headerDetail = (RelativeLayout) findViewById(R.id.headerdetail);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must run after the header views and toolbar are found, because every setup step reads
        // those fields.
        setUpEverything();
    }

    private void setUpEverything() {
        setupToolbar();
        setHeaderView();
        setAlbumart();
        setContentView();
    }

    private void setupToolbar() {

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Pushes the toolbar content down by the status bar height so the title is not drawn under
        // the status bar.
        toolbar.setPadding(0, CommonUtils.getStatusHeight(this), 0, 0);
        toolbar.setTitle(mStrBoDanName);
        //设置导航按钮，监听导航按钮的点击事件
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Local playlists skip the subtitle, so a description is only ever shown for the non-local
        // case.
        if (!isLocalPlaylist)
            toolbar.setSubtitle(mStrBoDanDescription);
    }

    private void setContentView() {
        // Uses replace rather than add, so running this again swaps out any list fragment already
        // in the container instead of stacking a second one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fram_bodan_content, // your content fragment id
                        BoDanInfoListFragment.newInstance(mBoDanid)) // your content fragment
                .commit();
    }

    private void setHeaderView() {
        albumArt = (ImageView) findViewById(R.id.bodan_art);
        mTvBoDanTitle = (TextView) findViewById(R.id.bodan_title);
        mTvBoDanAuther = (TextView) findViewById(R.id.bodan_auth);
        mTvBoDanDes = (TextView) findViewById(R.id.bodan_details);
        mSDBoDanImg = (SimpleDraweeView) findViewById(R.id.bodan_img);
        mRbBoDanScore = (RatingBar) findViewById(R.id.bodan_score);

        // Builds a four-character span over the text "icon" and replaces it with the earphone
        // bitmap. The range 0..4 must match the length of text, or setSpan throws.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.index_icn_earphone);
        ImageSpan imageSpan = new ImageSpan(this, bitmap, ImageSpan.ALIGN_BASELINE);
        String text = "icon";
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(imageSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //这里为了就是为了把text和一张图片连接起来，显示在TextView
        playlistCountView = (TextView) findViewById(R.id.playlist_listen_count);
        playlistCountView.setText(spannableString);

        // With no count available, the label falls back to "0" so that parseInt below gets a
        // number.
        if (playlistCount == null) //空的提示
            playlistCount = "0";

        if(mStrBoDanGrade!= null){
            // The grade is halved onto the rating bar, so a grade of "8" shows 4 stars. A
            // non-numeric grade throws NumberFormatException.
            mRbBoDanScore.setRating(Float.parseFloat(mStrBoDanGrade)/2);
        }else{
            mRbBoDanScore.setRating(0);
        }

        // Counts above 10000 are shown in units of ten thousand using integer division, so 25000
        // becomes " 2" plus the wan string. Exactly 10000 is shown as is. The text is appended
        // after the icon span set above.
        int count = Integer.parseInt(playlistCount);
        if (count > 10000) {
            count = count / 10000;
            playlistCountView.append(" " + count + getString(R.string.wan_str));
        } else {
            playlistCountView.append(" " + playlistCount);
        }

        if (!isLocalPlaylist) {
            headerDetail.setVisibility(View.GONE);
        }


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
    }

    /**
     * Sets up the album art.
     */
    private void setAlbumart() {
        mTvBoDanTitle.setText(mStrBoDanName);
        mTvBoDanAuther.setText(mStrBoDanAuther);
        // With no image address the placeholder is used. Otherwise the cover is requested both
        // through the view's own URI loader and through ImageLoaderUtils on the same view.
        if (mStrBoDanImg == null) {
            mSDBoDanImg.setImageResource(R.drawable.placeholder_disk_210);
        } else {
            mSDBoDanImg.setImageURI(Uri.parse(mStrBoDanImg));
            ImageLoaderUtils.display(BoDaninfoActivity.this, mSDBoDanImg, mStrBoDanImg);
            // Fetches the bitmap off the main thread and hands it over with what = 0. Only the
            // handler, which runs on the main thread, may then touch albumArt.
            new Thread(new Runnable() {
                public void run() {
                    Bitmap bmp = Common.getBitMBitmap(mStrBoDanImg);
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = bmp;
                    handler.sendMessage(msg);
                }
            }).start();

        }
    }

    /**
     * Blurs a bitmap with radius 20 in the background. If the blur throws, it returns null and the
     * current image stays untouched.
     */
    private class setBlurredAlbumArt extends AsyncTask<Bitmap, Void, Drawable> {

        @Override
        protected Drawable doInBackground(Bitmap... loadedBitmap) {
            Drawable drawable = null;
            try {
                drawable = ImageUtils.createBlurredImageFromBitmap(loadedBitmap[0], BoDaninfoActivity.this, 20);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                // Cross-fades from the current drawable to the blurred one over 200 ms. With no
                // current drawable, it sets the result directly.
                if (albumArt.getDrawable() != null) {
                    TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                            albumArt.getDrawable(),
                            result
                    });

                    albumArt.setImageDrawable(td);
                    td.startTransition(200);
                } else {
                    albumArt.setImageDrawable(result);
                }

            }
        }

    }


    /**
     * Created in a field initializer, so it binds to the looper of the thread constructing the
     * activity, which is the main thread. A null bitmap from the worker is ignored; otherwise it
     * is blurred through Common.blurBitmap and set as the header background.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (msg.obj == null) {
                        break;
                    }
                    Bitmap bit = Common.blurBitmap((Bitmap) msg.obj, mContext);
                    albumArt.setImageBitmap(bit);

                // Case 0 falls through to here after setting the image; the break only ends the
                // switch.
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bar_share, menu); //设置Toolbar上的按钮
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == R.id.ab_share) {
            Common.doShare(mContext);
        }
        // Returns true for every item, so all menu selections count as handled, whether or not
        // they are the share button.
        return true;
    }
}
