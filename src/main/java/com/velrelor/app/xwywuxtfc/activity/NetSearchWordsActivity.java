/*
 * Search screen, opened from the home search button and the toolbar search actions. The toolbar
 * holds the search field; the search action (or the keyboard's search key) posts the field to
 * Urls.SEARCH. The hot keywords from Urls.SEARCH_WORLD are listed under it; tapping one puts it in
 * the field and searches it. The found books replace the keywords as a SearchBookFragment, whose
 * rows open BookinfoActivity.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragmentnet.SearchBookFragment;
import com.velrelor.app.xwywuxtfc.json.BookInfo;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetSearchWordsActivity extends BaseActivity {

	private String TAG = "NetSearchWordsActivity";
	/**
	 * Set to this activity; the background tasks use it for the HTTP calls and the toasts.
	 */
	private Context mContext;
	private Toolbar toolbar;
	private EditText mEdtSearch;
	private View mLayoutHotWords;
	private RecyclerView mRvHotWords;
	/**
	 * Backs the keyword grid. It starts empty, so the grid shows nothing until LoadHotWords
	 * succeeds, which swaps in a new list rather than filling this one.
	 */
	private ArrayList<String> mHotWords = new ArrayList<String>();
	private WordsAdapter mAdapter;
	/**
	 * One progress dialog serves every search: doSearch shows it and SearchBooks.onPostExecute
	 * dismisses it, whether or not the search worked. The hot-word load does not use it.
	 */
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the app so that finishAllActivity() closes this screen too.
		MainApplication.getInstance().addActivity(this);
		mContext = this;
		setContentView(R.layout.activity_net_search_words);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The title is hidden so the toolbar space goes to the search field.
		actionBar.setDisplayShowTitleEnabled(false);
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mEdtSearch = (EditText) findViewById(R.id.edit_search);
		mEdtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed. Other editor actions return false
				// and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
					return true;
				}
				return false;
			}
		});

		mLayoutHotWords = findViewById(R.id.lay_hot_words);
		mRvHotWords = (RecyclerView) findViewById(R.id.rv_hot_words);
		// Three keywords per row.
		mRvHotWords.setLayoutManager(new GridLayoutManager(mContext, 3));
		mAdapter = new WordsAdapter();
		mRvHotWords.setAdapter(mAdapter);

		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.load_loading));

		// Hot keywords load in the background, once per creation of the activity.
		new LoadHotWords().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_bar_search, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result of the super call is ignored and true is returned for every item. Only
		// ab_search acts here; the up arrow is handled by the navigation listener set above.
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.ab_search) {
			doSearch();
		}
		return true;
	}

	/**
	 * An empty field is refused with a toast; otherwise the keyboard is hidden and the search runs.
	 */
	private void doSearch() {
		// Because of trim(), a field of only spaces counts as empty, so "  " is refused the same
		// as "".
		String keyword = mEdtSearch.getText().toString().trim();
		if (TextUtils.isEmpty(keyword)) {
			ShowManager.showToast(mContext, R.string.search_null);
			return;
		}
		ShowManager.hideSoftInput(this, mEdtSearch);
		// SearchBooks dismisses it when the task finishes.
		dialog.show();
		new SearchBooks(keyword).execute();
	}

	class WordsAdapter extends RecyclerView.Adapter<WordsAdapter.ItemHolder> {

		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_word, parent, false);
			return new ItemHolder(v);
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, int position) {
			holder.word.setText(mHotWords.get(position));
		}

		@Override
		public int getItemCount() {
			return mHotWords.size();
		}

		class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			TextView word;

			ItemHolder(View itemView) {
				super(itemView);
				word = (TextView) itemView.findViewById(R.id.tv_search_word);
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// Tapping a keyword replaces the field text and moves the cursor to its end, then
				// searches it exactly as if it had been typed.
				mEdtSearch.setText(mHotWords.get(getAdapterPosition()));
				mEdtSearch.setSelection(mEdtSearch.getText().length());
				doSearch();
			}
		}
	}

	/**
	 * Posts language "cn" to Urls.SEARCH_WORLD and keeps the "name" of each entry of "list".
	 */
	class LoadHotWords extends AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("language", "cn");
				JsonObject jsonObj = HttpUtil.postResposeJsonObject(Urls.SEARCH_WORLD, map, mContext, false);
				// A null response returns null, so onPostExecute shows the no-data toast.
				if (jsonObj == null) {
					return null;
				}
				ArrayList<String> words = new ArrayList<String>();
				// Expected shape: {"list":[{"name":...}, ...]}. A missing key or a wrong type
				// throws, is caught below and is treated the same as no data.
				JsonArray jsonArray = jsonObj.get("list").getAsJsonArray();
				for (int i = 0; i < jsonArray.size(); i++) {
					words.add(jsonArray.get(i).getAsJsonObject().get("name").getAsString());
				}
				return words;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<String> words) {
			if (words == null) {
				ShowManager.showToast(mContext, R.string.load_nodata);
			} else {
				// The adapter reads mHotWords on each bind, so replacing the reference and
				// notifying is enough to show the new words.
				mHotWords = words;
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Posts language "cn" and the keyword as "name" to Urls.SEARCH. Each entry of "list" becomes a
	 * BookInfo with its "tag" array as its BookTagInfo list. A null response or a bad shape fails.
	 */
	class SearchBooks extends AsyncTask<Void, Void, ArrayList<BookInfo>> {
		/**
		 * Already trimmed and non-empty, since only doSearch creates this task.
		 */
		private String keyword;

		SearchBooks(String keyword) {
			this.keyword = keyword;
		}

		@Override
		protected ArrayList<BookInfo> doInBackground(Void... params) {
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("language", "cn");
				map.put("name", keyword);
				JsonObject jsonObj = HttpUtil.postResposeJsonObject(Urls.SEARCH, map, mContext, false);
				if (jsonObj == null) {
					return null;
				}
				ArrayList<BookInfo> books = new ArrayList<BookInfo>();
				JsonArray jsonArray = jsonObj.get("list").getAsJsonArray();
				for (int i = 0; i < jsonArray.size(); i++) {
					JsonObject bookJson = jsonArray.get(i).getAsJsonObject();
					// JsonUtils maps each entry onto BookInfo. The "tag" array is then parsed on
					// its own, one BookTagInfo per element, and attached with setBookTagInfo. A
					// book without a "tag" array throws, and the whole search fails.
					BookInfo bookInfo = JsonUtils.deserialize(bookJson, BookInfo.class);
					JsonArray tmpArray = bookJson.get("tag").getAsJsonArray();
					ArrayList<BookTagInfo> tmpList = new ArrayList<BookTagInfo>();
					for (int j = 0; j < tmpArray.size(); j++) {
						tmpList.add(JsonUtils.deserialize(tmpArray.get(j).getAsJsonObject(), BookTagInfo.class));
					}
					bookInfo.setBookTagInfo(tmpList);
					books.add(bookInfo);
				}
				return books;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<BookInfo> books) {
			// Dismissed first so the dialog goes away on both outcomes.
			dialog.dismiss();
			if (books == null) {
				ShowManager.showToast(mContext, R.string.load_nodata);
			} else {
				// Hides the keyword grid. The results go into frame_search_result, and a later
				// search replaces the fragment there.
				mLayoutHotWords.setVisibility(View.GONE);
				// commitAllowingStateLoss lets the transaction go through even if the activity
				// state was already saved when the task finished; the change may then not be
				// restored.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.frame_search_result, SearchBookFragment.newInstance(books))
						.commitAllowingStateLoss();
			}
		}
	}
}
