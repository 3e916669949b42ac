/*
 * Shows the books read by one speaker. It takes the speaker's id, name, image and description from
 * the launching intent, fills a collapsing header with them, and loads a book list in the
 * background. onCreate sets up the toolbar and an empty RecyclerView bound to mBookList, then
 * shows the progress dialog and starts LoadSpeakerBooks. That task searches by the speaker's
 * name, appends the parsed books to a list of its own, and in onPostExecute puts them into
 * mBookList and hands that to the adapter. The header image is fetched on a plain thread and
 * passed to handler, which blurs it on the main thread for the backdrop.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.json.BookInfo;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.RequestThreadPool;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BooklistBySpeakerActivity extends BaseActivity{
	private String TAG = BooklistBySpeakerActivity.class.getSimpleName();
	private Context mContext;

	private String mSpeakerId;
	private String mSpeakerName;
	private String mSpeakerImg;
	private String mSpeakerDes;

	private LoadSpeakerBooks mLoadSpeakerBooks;
	private ProgressDialog dialog;
	private Toolbar toolbar;
	private ActionBar actionBar;
	private AppBarLayout appBarLayout;
	private RecyclerView recyclerView;
	/**
	 * One list object is shared: onPostExecute fills it from the background task's list and the
	 * adapter reads it, so updateDataSet receives the same instance it already holds.
	 */
	private ArrayList<BookInfo> mBookList = new ArrayList<BookInfo>();
	private BookListAdapter mAdapter;
	/**
	 * When true, getItemCount reports one row more than mList holds; it starts false.
	 */
	private boolean mShowFooter = false;

	private ImageView mIvSpeakerArt;
	private TextView mTvSpeakerName,mTvSpeakerDes;
	private SimpleDraweeView mSDSpeakerImg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().addActivity(BooklistBySpeakerActivity.this);
		mContext=this;
		setContentView(R.layout.activity_booklist_speaker);
		// Extras are read only when a bundle exists. Otherwise all four speaker fields stay null,
		// so the search sends a null name and setAlbumart shows the placeholder image.
		if(getIntent().getExtras()!=null) {
			mSpeakerId=getIntent().getStringExtra("speakerid");
			mSpeakerName=getIntent().getStringExtra("speakername");
			mSpeakerImg=getIntent().getStringExtra("speakerimg");
			mSpeakerDes=getIntent().getStringExtra("speakerdes");
		}

		toolbar = findViewById(R.id.toolbar);
		appBarLayout = findViewById(R.id.app_bar);
		// Runs only after both toolbar and app_bar are found, because it attaches listeners to
		// both.
		setupToolbar();

		recyclerView = findViewById(R.id.rv_speaker_booklist);
		LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		mAdapter = new BookListAdapter(mBookList);
		recyclerView.setAdapter(mAdapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));

		//设置加载进度对话框
		dialog = new ProgressDialog(this);
		// The dialog must exist before setUpEverything, since loadAllLists calls dialog.show().
		dialog.setMessage(getString(R.string.load_loading));
		setUpEverything();
	}

	/**
	 * setHeaderView must come before setAlbumart, which writes into the views it binds.
	 * loadAllLists can go first because its results only reach the views later, in onPostExecute
	 * on the main thread.
	 */
	private void setUpEverything() {
		loadAllLists();
		setHeaderView();
		setAlbumart();
	}

	private void setupToolbar() {
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		//修改toolbar距离状态栏高度
		toolbar.setPadding(0, CommonUtils.getStatusHeight(this), 0, 0);
		toolbar.setNavigationOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});
		// The title is blank while the header is fully expanded and shows the speaker name only
		// when it is fully collapsed. In the IDLE state between the two, the last title is kept.
		appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
			@Override
			public void onStateChanged(AppBarLayout appBarLayout, State state) {
				Log.d("STATE", state.name());
				if(state == State.EXPANDED) {
					actionBar.setTitle("");
				} else if(state == State.COLLAPSED) {
					actionBar.setTitle(mSpeakerName);
				}
			}
		});

	}

	private void setHeaderView() {
		mIvSpeakerArt = (ImageView) findViewById(R.id.speaker_art);
		mTvSpeakerName = (TextView) findViewById(R.id.speaker_name);
		mTvSpeakerDes = (TextView) findViewById(R.id.speaker_details);
		mSDSpeakerImg = (SimpleDraweeView)findViewById(R.id.speaker_img);
	}

	/**
	 * Turns the continuous offset callbacks into three states: EXPANDED at offset 0, COLLAPSED
	 * once the absolute offset reaches the total scroll range, and IDLE in between. onStateChanged
	 * fires only when the state differs from the previous one.
	 */
	public abstract static class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

		public enum State {
			EXPANDED,
			COLLAPSED,
			IDLE
		}

		/**
		 * Starting at IDLE makes the first callback at offset 0 report EXPANDED.
		 */
		private State mCurrentState = State.IDLE;

		@Override
		public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
			if (verticalOffset == 0) {
				if (mCurrentState != State.EXPANDED) {
					onStateChanged(appBarLayout, State.EXPANDED);
				}
				mCurrentState = State.EXPANDED;
			} else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
				if (mCurrentState != State.COLLAPSED) {
					onStateChanged(appBarLayout, State.COLLAPSED);
				}
				mCurrentState = State.COLLAPSED;
			} else {
				if (mCurrentState != State.IDLE) {
					onStateChanged(appBarLayout, State.IDLE);
				}
				mCurrentState = State.IDLE;
			}
		}

		public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
	}

	private void loadAllLists() {
		// The dialog is shown before the task starts so that onPostExecute always has an open
		// dialog to dismiss.
		dialog.show();
		mLoadSpeakerBooks = new LoadSpeakerBooks();
		mLoadSpeakerBooks.execute();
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
		if (mLoadSpeakerBooks != null) mLoadSpeakerBooks.cancel(true);
		dialog.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_bar_share, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.ab_share) {
			Common.doShare(mContext);
		}
		// Always reports the item as handled. Only ab_share triggers an action here; back
		// navigation comes from the toolbar's navigation listener.
		return true;
	}

	private void setAlbumart() {
		mTvSpeakerName.setText(mSpeakerName);
		mTvSpeakerDes.setText(mSpeakerDes);

		// A null image URL gives the placeholder and no blurred backdrop. Otherwise the avatar is
		// loaded, and a separate bitmap fetch feeds the backdrop.
		if (mSpeakerImg == null) {
			mSDSpeakerImg.setImageResource(R.drawable.placeholder_disk_210);
		} else {
			ImageLoaderUtils.display(BooklistBySpeakerActivity.this,mSDSpeakerImg,mSpeakerImg);
			// The bitmap is fetched off the main thread, and the result goes back through handler
			// as what 0.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap mBitmap = Common.getBitMBitmap(mSpeakerImg);
					Message msg=Message.obtain();
					msg.what=0;
					msg.obj=mBitmap;
					handler.sendMessage(msg);
				}
			}).start();

		}
	}

	/**
	 * Built during field initialisation on the main thread, so handleMessage runs where the
	 * ImageView may be touched. A null bitmap is skipped, which leaves the backdrop empty.
	 */
	Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0) {
				if(msg.obj!=null) {
					Bitmap blurBipmap=Common.blurBitmap((Bitmap)msg.obj, mContext);
					mIvSpeakerArt.setImageBitmap(blurBipmap);
				}
			}
		}

	};

	class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<BookInfo> mList;
		private ArrayList<BookTagInfo> mArrayBookTag;
		public BookListAdapter(ArrayList<BookInfo> list){
			this.mList = list;
		}

		/**
		 * Replaces the list reference and redraws every row.
		 */
		public void updateDataSet(final ArrayList<BookInfo> list){
			this.mList = list;
			this.notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
			View mView = mInflater.inflate(R.layout.item_booklistfragment, parent,false);
			return new ItemView(mView);
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			final  BookInfo info = mList.get(position);
			ImageLoaderUtils.display(mContext, ((ItemView)holder).cover, info.getImg());
			((ItemView)holder).title.setText(info.getName());
			((ItemView)holder).description.setText(info.getDescription());
			((ItemView)holder).spetcher.setText(info.getSpetcher());
			((ItemView)holder).score.setText(info.getGrade());
			((ItemView)holder).playCount.setText(info.getOpen_count()+getString(R.string.play_count_end));
			// A new listener is set on each bind, so it captures the BookInfo for the current
			// position and not a recycled row's data.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mContext, BookinfoActivity.class);
					intent.putExtra("bookid",info.getGoodsid());
					intent.putExtra("bookname",info.getName());
					intent.putExtra("bookimg",info.getImg());
					intent.putExtra("bookgrade",info.getGrade());
					intent.putExtra("bookspetcher",info.getSpetcher());
					intent.putExtra("bookdescription",info.getDescription());
					intent.putExtra("bookcategoryid",info.getCategoryid());
					intent.putExtra("booktaginfo",info.getBookTagInfo());
					// The count is turned into a String by concatenation, for example 42 becomes
					// "42".
					intent.putExtra("bookopencount",info.getOpen_count()+"");
					intent.putExtra("bookprice",info.getPrice());
					intent.putExtra("bookcash",info.getCash());
					intent.putExtra("bookcncash",info.getCNcash());
					mContext.startActivity(intent);
					MainApplication.getInstance().addActivity(BooklistBySpeakerActivity.this);
				}
			});
		}


		@Override
		public int getItemCount() {
			// For example, 5 books with no footer give 5 rows. A null list gives 0 whatever the
			// footer flag is.
			final int footer = mShowFooter ? 1:0;
			if(mList == null) return 0;
			return mList.size() + footer;
		}

		/**
		 * Caches a row's child views once per inflation. Its own onClick does nothing; row taps
		 * are handled by the listener set in onBindViewHolder.
		 */
		class  ItemView extends RecyclerView.ViewHolder implements View.OnClickListener{
			private ImageView cover;
			private TextView title;
			private TextView spetcher;
			private TextView description;
			private TextView score;
			private TextView playCount;

			public ItemView(View itemView) {
				super(itemView);
				cover = (ImageView) itemView.findViewById(R.id.cover_listfragment);
				title = (TextView) itemView.findViewById(R.id.title_listfragment);
				spetcher = (TextView) itemView.findViewById(R.id.spetcher_listfragment);
				description = (TextView) itemView.findViewById(R.id.descreption_listfragment);
				score = (TextView) itemView.findViewById(R.id.score_listfragment);
				playCount = (TextView) itemView.findViewById(R.id.playlist_listen_count);

			}

			@Override
			public void onClick(View v) {
			}

		};

	}
	/**
	 * Posts language "cn" and the speaker name to Urls.SEARCH. Each entry of "list" becomes a
	 * BookInfo whose "tag" array becomes its BookTagInfo list. A null response, or any exception
	 * such as a missing "list" or "tag", yields false.
	 */
	class LoadSpeakerBooks extends AsyncTask<Void, Void, Boolean>{
		ArrayList<BookInfo> mLoaded = new ArrayList<BookInfo>();

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Map<String,Object> map = new HashMap<String, Object>();
				map.put("language", "cn");
				map.put("name", mSpeakerName);
				JsonObject jsonObj = HttpUtil.postResposeJsonObject(Urls.SEARCH,map,mContext,false);
				if(jsonObj == null){
					return false;
				}
				JsonArray jsonArray=jsonObj.get("list").getAsJsonArray();
				for (int i = 0; i < jsonArray.size(); i++) {
					JsonObject bookJson = jsonArray.get(i).getAsJsonObject();
					BookInfo bookInfo= JsonUtils.deserialize(bookJson, BookInfo.class);
					JsonArray tmpArray = bookJson.get("tag").getAsJsonArray();
					ArrayList<BookTagInfo> tmpList = new ArrayList<BookTagInfo>();
					// setBookTagInfo is called inside the loop, so a book with an empty tag array
					// never gets a tag list set.
					for (int j = 0; j <tmpArray.size(); j++) {
						tmpList.add(JsonUtils.deserialize(tmpArray.get(j).getAsJsonObject(), BookTagInfo.class));
						bookInfo.setBookTagInfo(tmpList);
					}
					// Books are appended to the task's own list; only a successful load puts them
					// into mBookList, in onPostExecute.
					mLoaded.add(bookInfo);
				}
				return true;
			}  catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}


		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if(!result){
				ShowManager.showToast(mContext, R.string.load_nodata);
			} else {
				recyclerView.setVisibility(View.VISIBLE);
				mBookList.clear();
				mBookList.addAll(mLoaded);
				//更新adapter
				mAdapter.updateDataSet(mBookList);
			}
		}

		/**
		 * cancel(true) allows the background thread to be interrupted, and
		 * RequestThreadPool.finish() is then called as well.
		 */
		public void cancleTask(){
			cancel(true);
			RequestThreadPool.finish();
		}
	}
}
