/*
 * Shows the books of one category in a list, optionally narrowed to a single tag. The first time
 * the fragment becomes visible, it starts an AsyncTask that requests the category from
 * Urls.CATEGORY_INFO through HttpUtil. The task parses each returned book and its tags, and keeps
 * only the books that carry the requested tag id when one is given. On the main thread the result
 * is copied into the list that the adapter shares with the fragment. Tapping a row opens
 * BookinfoActivity with the book's fields as extras, and destroying the fragment cancels any
 * running task.
 */
package com.velrelor.app.xwywuxtfc.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.activity.BookinfoActivity;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.json.BookInfo;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.RequestThreadPool;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookListFragment extends Fragment {
	private String TAG = "BookListFragment";
	private RecyclerView recyclerView;
	private BookListAdapter mAdapter;
	/**
	 * The adapter holds this same list object, so onPostExecute refills it in place rather than
	 * replacing it.
	 */
	private ArrayList<BookInfo> mBookList = new ArrayList<>();
	private boolean mShowFooter = false;
	/**
	 * Stays null until the fragment first becomes visible, so onDestroy checks it before
	 * cancelling.
	 */
	private LoadCateBooks mLoadCateBooks;
	/**
	 * Makes the load run once per fragment instance, however often the pager toggles visibility.
	 */
	private boolean isFirstLoad = true;
	
	private String mCateId;
	private String mTagId;
	private String mTagStr;

	/**
	 * The keys used here must match the ones read back in onCreateView and loadAllLists. Keeping
	 * the ids in the arguments bundle lets them survive the fragment being recreated.
	 */
	public static BookListFragment newInstance(String cateId, String tagId, String tagStr) {
		
		Bundle args = new Bundle();
		BookListFragment fragment = new BookListFragment();
		args.putString("cateid", cateId);
		args.putString("tagid", tagId);
		args.putString("tagStr", tagStr);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Visibility is reported by the hosting pager, so loading waits until the user actually
		// reaches this page.
		if (isVisibleToUser && isFirstLoad) {
			loadAllLists();
			isFirstLoad = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_booklist, null);
		
		mCateId = getArguments().getString("cateid");
		mTagId = getArguments().getString("tagid");
		mTagStr = getArguments().getString("tagStr");
		
		recyclerView = (RecyclerView) view.findViewById(R.id.rv_booklist);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setHasFixedSize(true);
		// 为recyclerview指定adapter
		mAdapter = new BookListAdapter(mBookList);
		recyclerView.setAdapter(mAdapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
		return view;
	}

	class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<BookInfo> mList;
		private ArrayList<BookTagInfo> mArrayBookTag;


		public BookListAdapter(ArrayList<BookInfo> list) {
			mList = list;
		}

		/**
		 * Replaces the list reference before redrawing. The fragment passes the same mBookList, so
		 * in practice this only notifies the view.
		 */
		public void updateDataSet(ArrayList<BookInfo> mList) {
			this.mList = mList;
			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			return new ItemView(inflater.inflate(R.layout.item_booklistfragment, parent, false));
		}

		@Override

		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final BookInfo info = mList.get(position);
			ImageLoaderUtils.display(getActivity(), ((ItemView) holder).cover, info.getImg());
			((ItemView) holder).title.setText(info.getName());
			((ItemView) holder).description.setText(info.getDescription());
			((ItemView) holder).spetcher.setText(info.getSpetcher());
			((ItemView) holder).score.setText(info.getGrade());
			((ItemView) holder).playCount.setText(info.getOpen_count() + getString(R.string.play_count_end));
			((ItemView) holder).itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), BookinfoActivity.class);
					intent.putExtra("bookid", info.getGoodsid());
					intent.putExtra("bookname", info.getName());
					intent.putExtra("bookimg", info.getImg());
					intent.putExtra("bookgrade", info.getGrade());
					intent.putExtra("bookspetcher", info.getSpetcher());
					intent.putExtra("bookdescription", info.getDescription());
					intent.putExtra("bookcategoryid", info.getCategoryid());
					intent.putExtra("booktaginfo", info.getBookTagInfo());
					intent.putExtra("bookopencount", info.getOpen_count()+"");
					intent.putExtra("bookprice", info.getPrice());
					intent.putExtra("bookcash", info.getCash());
					intent.putExtra("bookcncash", info.getCNcash());
					getActivity().startActivity(intent);
					// Registers the hosting activity with the application after the detail screen
					// is launched.
					MainApplication.getInstance().addActivity(getActivity());

				}
			});
		}

		@Override
		public int getItemCount() {
			// When mShowFooter is true, one extra position is reported past the last book.
			int footerCount = mShowFooter ? 1 : 0;
			if (mList == null) {
				return 0;
			}
			return mList.size() + footerCount;
		}

		class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener {
			private ImageView cover;
			private TextView title;
			private TextView spetcher;
			private TextView description;
			private TextView score;
			private TextView playCount;

			public ItemView(View view) {
				super(view);
				cover = (ImageView) view.findViewById(R.id.cover_listfragment);
				title = (TextView) view.findViewById(R.id.title_listfragment);
				spetcher = (TextView) view.findViewById(R.id.spetcher_listfragment);
				description = (TextView) view.findViewById(R.id.descreption_listfragment);
				score = (TextView) view.findViewById(R.id.score_listfragment);
				playCount = (TextView) view.findViewById(R.id.playlist_listen_count);
			}

			@Override
			public void onClick(View view) {

			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A fragment destroyed before it was ever shown never created a task, so there is nothing
		// to cancel.
		if (mLoadCateBooks != null) {
			mLoadCateBooks.cancleTask();
		}
	}

	private void loadAllLists() {
		// The pager makes its first page visible before that page's view is created.
		mCateId = getArguments().getString("cateid");
		mTagId = getArguments().getString("tagid");
		mLoadCateBooks = new LoadCateBooks();
		mLoadCateBooks.execute();
	}
	
	class LoadCateBooks extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Each task collects into its own list, so a cancelled or failed task never changes the
		 * displayed data.
		 */
		ArrayList<BookInfo> mLoaded = new ArrayList<BookInfo>();
		@Override
		protected Boolean doInBackground(Void... params) {
			try {

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("language", "cn");
				map.put("cid", mCateId);
				// A null response counts as a failure, which leads onPostExecute to show the
				// no-data toast.
				JsonObject json = HttpUtil.postResposeJsonObject(Urls.CATEGORY_INFO, map, getActivity(),false);
				if (json == null) {
					return false;
				}
				// Expects the path Info[0].Categorydetail; a missing or wrongly typed field throws
				// and is caught below as a failure.
				JsonArray jsa =  json.get("Info").getAsJsonArray().get(0).getAsJsonObject().get("Categorydetail").getAsJsonArray();
				for (int i = 0; i < jsa.size(); i++) {
					JsonObject bookJson = jsa.get(i).getAsJsonObject();
					BookInfo info = JsonUtils.deserialize(bookJson, BookInfo.class);
					// Every book must carry a "tag" array; one book without it throws and fails
					// the whole load, not just that book.
					JsonArray jarr = bookJson.get("tag").getAsJsonArray();
					ArrayList<BookTagInfo> mArrayTagInfo = new ArrayList<BookTagInfo>();
					for (int j = 0; j < jarr.size(); j++) {
						BookTagInfo infos = JsonUtils.deserialize(jarr.get(j).getAsJsonObject(), BookTagInfo.class);
						mArrayTagInfo.add(infos);
						// Sets the same growing list on each pass. If the tag array is empty, this
						// line is never reached, which is why the tag list is checked for null
						// below.
						info.setBookTagInfo(mArrayTagInfo);
					}
					// Example: with mTagId "7", a book tagged with ctids "3" and "7" is added
					// once, and a book tagged only "3" is skipped.
					if (mTagId != null) {
						if (info.getBookTagInfo()!=null) {
							for (int j = 0; j < info.getBookTagInfo().size(); j++) {
								// A tag matches only its own id. The break adds each book at
								// most once even when several of its tags match.
								if (info.getBookTagInfo().get(j).getCtid().equals(mTagId)) {
									// The task's own list is filled here; onPostExecute hands it
									// to the adapter's list on the main thread.
									mLoaded.add(info);
									break;
								}
							}
						}
					} else {
						// With no tag id, every book in the category is kept.
						mLoaded.add(info);
					}

				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure, the rows already shown are left as they were.
			if (!result) {
				ShowManager.showToast(getActivity(), R.string.load_nodata);
			} else {
				recyclerView.setVisibility(View.VISIBLE);
				// Clearing and then adding keeps the list object the adapter holds while swapping
				// its contents.
				mBookList.clear();
				mBookList.addAll(mLoaded);
				mAdapter.updateDataSet(mBookList);
			}
		}
		public void cancleTask() {
			// Interrupts the background thread if it is running, and also calls
			// RequestThreadPool.finish.
			cancel(true);
			RequestThreadPool.finish();
		}
	}
}
