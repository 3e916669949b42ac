/*
 * Shows the signed-in user's collected books as a list and lets the user remove a book from the
 * collection. onCreate builds the RecyclerView around mBookList, and setUpEverything shows a
 * progress dialog and starts LoadCollectedBooks. That task posts the user id to Urls.COLLECT_LIST
 * off the main thread, turns each entry of the "list" array into a BookInfo with its tags, and
 * appends it to a list of its own. onPostExecute then puts that list into mBookList, the same list
 * the adapter reads, and shows it, or shows the retry layout. Each row opens BookinfoActivity when
 * tapped, and its menu icon leads through a confirm dialog to delData, which posts the removal and
 * drops the row when the server answers result 1.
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
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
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

/**
 * 我的收藏
 */
public class CollectActivity extends BaseActivity {

	private String TAG = "CollectActivity";

	private Context mContext;
	
	
	private RecyclerView recyclerView;
	private BookListAdapter mAdapter;
	
	/**
	 * Single list shared by the adapter and delData, filled from the loader task's list on the
	 * main thread; the adapter is given this same instance, so added books appear once it is
	 * notified.
	 */
	private ArrayList<BookInfo> mBookList;
	
	/**
	 * Adds one extra item to getItemCount when true; nothing in this class sets it, so the count
	 * is just the number of books.
	 */
	private boolean mShowFooter = false;
	/**
	 * Holds the most recently started loader; each load creates a new task object.
	 */
	private LoadCollectedBooks mLoadCollectedBooks;
	
	private ProgressDialog dialog;
	/**
	 * The state container doubles as the retry control: it is shown after a failed load, and
	 * tapping it reruns setUpEverything.
	 */
	private FrameLayout mLayoutTryAgain;
	private ActionBar actionBar;
	private Toolbar toolbar;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().addActivity(this);
		mContext = this;
		mBookList = new ArrayList<BookInfo>();
		setContentView(R.layout.activity_collect);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupToolbar();
		recyclerView = (RecyclerView) findViewById(R.id.rv_collect_booklist);
		
		LinearLayoutManager manager = new LinearLayoutManager(mContext);
		recyclerView.setLayoutManager(manager);
		
		// Tells the RecyclerView that its own size does not depend on the adapter's contents, so
		// changes to the list skip a full relayout.
		recyclerView.setHasFixedSize(true);
		mAdapter = new BookListAdapter(mBookList);
		recyclerView.setAdapter(mAdapter);
		
		recyclerView.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.load_loading));
		
		mLayoutTryAgain = (FrameLayout) findViewById(R.id.state_container);
		
        // Retry repeats the whole load sequence, including the progress dialog.
        mLayoutTryAgain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setUpEverything();
            }

        });
        setUpEverything();
	}
	
	/**
	 * Order matters: the dialog is shown and the retry layout hidden before the task starts, and
	 * onPostExecute dismisses the dialog and shows the retry layout again if the load fails.
	 */
	private void setUpEverything() {
	    dialog.show();
        mLayoutTryAgain.setVisibility(View.GONE);
        loadAllLists();
    }

    private void setupToolbar(){
         setSupportActionBar(toolbar);
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         actionBar = getSupportActionBar();
         actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
         actionBar.setDisplayHomeAsUpEnabled(true);
         // Padding is cleared to zero here, whereas DownActivity pads the toolbar top by the
         // status-bar height.
         toolbar.setPadding(0, 0, 0, 0);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionBar.setTitle(R.string.account_collect);

      }

	/**
	 * 初始化数据
	 */
	private void loadAllLists() {
		// A fresh AsyncTask is needed on every call because an AsyncTask instance can only be
		// executed once.
		mLoadCollectedBooks = new LoadCollectedBooks();
		mLoadCollectedBooks.execute();
	}
	
	/**
	 * 加载网络书籍列表
	 */
	class LoadCollectedBooks extends AsyncTask<Void, Void, Boolean> {
		ArrayList<BookInfo> mLoaded = new ArrayList<BookInfo>();

		/**
		 * Runs on a background thread and returns false when the response is null or when any
		 * exception occurs while parsing. It returns true even when the list is empty.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
		    try {
		        Map<String, Object> map = new HashMap<>();
		        map.put("language", "cn");
			    map.put("uid", MainApplication.getInstance().mUserId);
			     JsonObject json = HttpUtil
                         .postResposeJsonObject(Urls.COLLECT_LIST, map, mContext, false);
                if (json == null) {
                    return false;
                }
                // A missing "list" key makes get return null, so getAsJsonArray throws; the catch
                // below turns that into a false result.
                JsonArray arr = json.get("list").getAsJsonArray();
                
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject obj = arr.get(i).getAsJsonObject();
                    BookInfo book = JsonUtils.deserialize(obj, BookInfo.class);
                    // Every entry must carry a "tag" array, or the exception ends the whole load;
                    // books added before that point stay in this task's list only.
                    JsonArray tagArr = obj.get("tag").getAsJsonArray();
                    ArrayList<BookTagInfo> infoList = new ArrayList<BookTagInfo>();
                    for (int j = 0; j < tagArr.size(); j++) {
                        BookTagInfo tag = JsonUtils.deserialize(tagArr.get(j).getAsJsonObject(),
                                BookTagInfo.class);
                        infoList.add(tag);
                        book.setBookTagInfo(infoList);
                    }
                    // Appends to the task's own list; onPostExecute puts it into mBookList.
                    mLoaded.add(book);
                }
                return true;
		    } catch (Exception e) {
                e.printStackTrace();
            }
		    return false;
		}

		/**
		 * Runs on the main thread. On false it shows the retry layout and a no-data toast. On true
		 * it hides the retry layout, shows the list and refreshes it, and it still shows the same
		 * toast when zero books were parsed.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
		    dialog.dismiss();
		    if(!result){
                mLayoutTryAgain.setVisibility(View.VISIBLE);
                ShowManager.showToast(mContext, R.string.load_nodata);
		    } else {
		        mLayoutTryAgain.setVisibility(View.GONE);
	            recyclerView.setVisibility(View.VISIBLE);
	            mBookList.clear();
	            mBookList.addAll(mLoaded);
	            
	            // Passes the same list instance again, so the visible effect is the
	            // notifyDataSetChanged inside updateDataSet.
	            mAdapter.updateDataSet(mBookList);
	            
		        if (mBookList.size() == 0) {
                    ShowManager.showToast(mContext, R.string.load_nodata);
                }
		    }
		}
		
		/**
		 * Cancels with interruption allowed and also calls RequestThreadPool.finish.
		 */
		public void cancleTask(){
			cancel(true);
			RequestThreadPool.finish();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLoadCollectedBooks != null) mLoadCollectedBooks.cancel(true);
		dialog.dismiss();
	}
	
	class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
		
		private ArrayList<BookInfo> mList;

		
		public BookListAdapter(ArrayList<BookInfo> data){
			mList = data;
		}
		
		/**
		 * Swaps the backing list reference and redraws every row; it does not compute per-item
		 * changes.
		 */
		public void updateDataSet(ArrayList<BookInfo> data){
			mList = data;
			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());  
		    // attachToRoot is false because the RecyclerView attaches the row view itself.
		    return new ItemView(  
		            inflater.inflate(R.layout.item_booklistfragment, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			
			final BookInfo info = mList.get(position);
			ImageLoaderUtils.display(mContext, ((ItemView)holder).cover, info.getImg());
			((ItemView)holder).title.setText(info.getName());
			((ItemView)holder).description.setText(info.getDescription());
			((ItemView)holder).spetcher.setText(info.getSpetcher());
			((ItemView)holder).score.setText(info.getGrade());
			((ItemView)holder).playCount.setText("" + info.getOpen_count() + getString(R.string.play_count_end));
			
			((ItemView)holder).menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    // The popup is anchored to the row's description text rather than to the menu
				    // icon.
				    PopupMenu popupMenu = new PopupMenu(mContext, ((ItemView)holder).description);
				    // The chosen item's id is not checked, so any entry in R.menu.popmenu opens
				    // the delete confirmation.
				    popupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.sure_to_delete_book))
                            .setPositiveButton(mContext.getString(R.string.sure),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            // Uses the position captured when this row was bound;
                                            // notifyItemRangeChanged in delData rebinds rows so
                                            // this value stays current after earlier removals.
                                            delData(position);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(mContext.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int which) {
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
			
			((ItemView)holder).itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The book's fields are passed as extras under these string keys; open count
					// is sent as a String and tag info as the BookInfo's tag object.
					Intent it = new Intent(mContext, BookinfoActivity.class);
					it.putExtra("bookid", info.getGoodsid());
					it.putExtra("bookname", info.getName());
					it.putExtra("bookimg", info.getImg());
					it.putExtra("bookgrade", info.getGrade());
					it.putExtra("bookspetcher", info.getSpetcher());
					it.putExtra("bookdescription", info.getDescription());
					it.putExtra("bookcategoryid", info.getCategoryid());
					it.putExtra("booktaginfo", info.getBookTagInfo());
					it.putExtra("bookopencount", "" + info.getOpen_count());
					it.putExtra("bookprice", info.getPrice());
					it.putExtra("bookcash", info.getCash());
					it.putExtra("bookcncash", info.getCNcash());
					mContext.startActivity(it);
					MainApplication.getInstance().addActivity(CollectActivity.this);
				}
			});
			
		}

		@Override
		public int getItemCount() {
			// Returns 0 when the list is null, otherwise the book count plus one when the footer
			// flag is set; with 5 books and the flag false this gives 5.
			int footerCount = mShowFooter ? 1 : 0;
			if(mList == null){
				return 0;
			} else {
				return mList.size() + footerCount;
			}
		}
		
		class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener{
			
			private ImageView cover;
			private TextView title;
			private TextView description;
			private TextView spetcher;
			private TextView score;
			private TextView playCount;
			private ImageView menu;
			
			public ItemView(View v) {
				super(v);
				
				cover = (ImageView) v.findViewById(R.id.cover_listfragment);
				title = (TextView) v.findViewById(R.id.title_listfragment);
				spetcher = (TextView) v.findViewById(R.id.spetcher_listfragment);
				description = (TextView) v.findViewById(R.id.descreption_listfragment);
				score = (TextView) v.findViewById(R.id.score_listfragment);
				menu = (ImageView) v.findViewById(R.id.menu_listfragment);
				playCount = (TextView) v.findViewById(R.id.playlist_listen_count);
				
				// Makes the row's menu icon visible, since it is the only way to reach the delete
				// popup.
				menu.setVisibility(View.VISIBLE);
			}

			@Override
			public void onClick(View v) {
				
			}
			
		}
		
		/**
		 * 删除条目
		 * @param position
		 */
		public void delData(int position) {
	        // Clamps the requested index before use. With one book any position becomes 0, and a
	        // position equal to the size steps back one, so size 3 with position 3 uses index 2.
	        if (mBookList.size() == 1) {
	            position = 0;
	        }
	        if (mBookList.size() == position) {
	            position = position - 1;
	        }
	        // The anonymous callback can capture only an effectively final variable, and position
	        // may have been reassigned above.
	        final int finalPosition = position;
	        BookInfo info = mBookList.get(position);
	        Map<String, Object> params = new HashMap<String, Object>();
	        // The goods id is sent as text, the category id and user id as stored.
	        params.put("gid", "" + info.getGoodsid());
	        params.put("cid", info.getCategoryid());
	        params.put("uid", MainApplication.getInstance().mUserId);
	        OkHttpUtils.ResultCallback<String> callBack = new OkHttpUtils.ResultCallback<String>() {
	            @Override
	            public void onSuccess(String response) {
	                JSONObject js;
                    try {
                        js = new JSONObject(response);
                        // Only result 1 removes the row and result 0 shows the failure toast; any
                        // other value, and a JSONException, change nothing but the log.
                        if(js.getInt("result") == 1){
                            ShowManager.showToast(mContext, R.string.collection_cancel_success);
                            mBookList.remove(finalPosition);
                            mAdapter.notifyItemRemoved(finalPosition);
                            // Rebinds every remaining row so the positions captured in their click
                            // listeners line up with the shortened list.
                            mAdapter.notifyItemRangeChanged(0, mBookList.size());
                        } else if(js.getInt("result") == 0){
                            ShowManager.showToast(mContext, R.string.collection_cancel_fail);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
	            }

	            @Override
	            public void onFailure(Exception e) {
	            }
	        };
	        // Sends the request through OkHttpUtils; the list changes only inside onSuccess, never
	        // before the server answers.
	        OkHttpUtils.post(Urls.COLLECT_DEL_BOOK, callBack, params);
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_bar_search, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		// Only the search action is handled here; the back arrow is handled by the toolbar's
		// navigation listener.
		if (item.getItemId() == R.id.ab_search)
		{
			Intent it = new Intent(this, NetSearchWordsActivity.class);
			// Opens the search screen without a transition animation.
			it.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(it);
			MainApplication.getInstance().addActivity(CollectActivity.this);
		}
		// Returns true for every item, so every menu selection is reported as consumed.
		return true;
	}
}
