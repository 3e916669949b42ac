/*
 * Shows the track list of one book: the book's fields arrive as fragment arguments, an AsyncTask
 * posts the user id (when known), language and book id to the album-info endpoint, and the parsed
 * tracks fill a RecyclerView whose first row is a header for play-all and download-all. Until the
 * task finishes, the returned layout holds only a loading view; onPostExecute then swaps in the
 * list layout, or the try-again state on failure. The task fills its own list off the main thread
 * and copies it into adapterList on the main thread. Tapping a row plays the whole list, starting
 * at that track.
 */
package com.velrelor.app.xwywuxtfc.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bilibili.magicasakura.widgets.TintImageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.activity.DownAllActivity;
import com.velrelor.app.xwywuxtfc.commons.Common;
import com.velrelor.app.xwywuxtfc.commons.SharedPreManager;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.handler.HandlerUtil;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.json.Book;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.NetworkUtils;
import com.velrelor.app.xwywuxtfc.net.RequestThreadPool;
import com.velrelor.app.xwywuxtfc.service.MusicPlayer;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookInfoListFragment extends BaseFragment {

	private String TAG = "BookInfoListFragment";
	/**
	 * Rebuilt from the arguments in onCreateView; supplies album-level fields to every loaded
	 * track and is passed to NetMoreFragment from each row's menu.
	 */
	private Book mBook;
	private RecyclerView recyclerView;
	private Handler mHandler;
	private VelrelorPlaylistDetailAdapter mAdapter;
	private String strBookId, strBookImg, strBookAuther, strBookName, mBookCnCash;
	private int mBookCateID, mBookPrice, mBookCash;
	private LoadNetPlaylistInfo mLoadNetList;
	private View view;
	/**
	 * Owned by the fragment and given to the adapter at construction; it is only filled in
	 * onPostExecute, so the adapter and the task never share a list across threads.
	 */
	private ArrayList<MusicInfo> adapterList = new ArrayList<>();
	private FrameLayout mLayoutTryAgain, frameLayout;
	private SharedPreManager mPreManager;
	private int mUserId;

	/**
	 * Packs the book fields into arguments under fixed keys that onCreateView reads back, so a key
	 * changed here must change there too. The id travels as a string but must hold an integer,
	 * because onCreateView parses it with Integer.parseInt.
	 */
	public static BookInfoListFragment newInstance(String bookname, String id, String img,
			String auther, int cateid, int price, int cash, String cncash) {

		Bundle args = new Bundle();
		BookInfoListFragment fragment = new BookInfoListFragment();
		args.putString("bookid", id);
		args.putString("bookimg", img);
		args.putString("bookAuther", auther);
		args.putString("bookName", bookname);
		args.putInt("bookCateid", cateid);
		args.putInt("bookPrice", price);
		args.putInt("bookCash", cash);
		args.putString("bookCnCash", cncash);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The returned view is this wrapper; the list layout inflated below is not attached until
		// the task finishes.
		View parentView = inflater.inflate(R.layout.load_framelayout, container, false);
		frameLayout = (FrameLayout) parentView.findViewById(R.id.loadframe);
		View childView = LayoutInflater.from(getActivity())
				.inflate(R.layout.loading, frameLayout, false);
		frameLayout.addView(childView);
		
		// Inflated with no parent so onPostExecute can add it to frameLayout after removing the
		// loading view.
		view = inflater.inflate(R.layout.fragment_booklist, null);
		strBookId = this.getArguments().getString("bookid");
		strBookImg = this.getArguments().getString("bookimg");
		strBookAuther = this.getArguments().getString("bookAuther");
		strBookName = this.getArguments().getString("bookName");
		mBookCateID = this.getArguments().getInt("bookCateid");
		mBookPrice = this.getArguments().getInt("bookPrice");
		mBookCash = this.getArguments().getInt("bookCash");
		mBookCnCash = this.getArguments().getString("bookCnCash");
		mBook = new Book();
		mBook.setName(strBookName);
		mBook.setAuther(strBookAuther);
		mBook.setCover(strBookImg);
		mBook.setId(Integer.parseInt(strBookId));
		mBook.setCategoryId(mBookCateID);
		mBook.setPrice(mBookPrice);
		mBook.setCash(mBookCash);
		mBook.setCncash(mBookCnCash);
		
		
		mHandler = HandlerUtil.getInstance(getActivity());
		recyclerView = (RecyclerView) view.findViewById(R.id.rv_booklist);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setHasFixedSize(true);
		mAdapter = new VelrelorPlaylistDetailAdapter(getActivity(), adapterList);
		recyclerView.setAdapter(mAdapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
		
		mLayoutTryAgain = (FrameLayout) view.findViewById(R.id.state_container);
		// The retry tap replaces whatever frameLayout shows with a fresh loading view and starts a
		// new load.
		mLayoutTryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameLayout.removeAllViews();
				View loadingView = LayoutInflater.from(mContext).inflate(R.layout.loading, frameLayout, false);
				frameLayout.addView(loadingView);
				loadAllLists();
			}
		});

		// The request reads MainApplication's user id on its worker thread, so initUserId stores
		// the saved id before the task is started.
		initUserId();
		loadAllLists();
		return parentView;
	}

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
		// Stops the running load and ends pending requests on the shared request pool when the
		// fragment goes away.
		if (mLoadNetList != null) {
			mLoadNetList.cancleTask();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the rows only once a load has been started, so the play-state icon matches the
		// current track after returning to the screen.
		if (mLoadNetList != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void updateTrackInfo() {
		super.updateTrackInfo();
		// Called when the playing track changes; rebinding moves the play icon to the matching
		// row.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Without a connection nothing is started and the loading view stays in place; the try-again
	 * state only appears when a started load fails.
	 */
	private void loadAllLists() {
		if (NetworkUtils.isConnectInternet(getActivity())) {
			mLoadNetList = new LoadNetPlaylistInfo();
			mLoadNetList.execute(new Void[0]);
		}
	}

	/**
	 * Confirming opens DownAllActivity with the given list under "ids"; cancelling only closes the
	 * dialog.
	 */
	private void showNetNoticeDialog(final ArrayList<MusicInfo> list) {
		AlertDialog.Builder netDialogBuilder = new AlertDialog.Builder(
				getActivity());
		netDialogBuilder.setTitle(getActivity().getString(
				R.string.net_limit_notice_title));
		netDialogBuilder.setMessage(getActivity().getString(
				R.string.net_limit_notice_msg));
		netDialogBuilder.setPositiveButton(
				getActivity().getString(R.string.str_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getActivity(),
								DownAllActivity.class);
						intent.putParcelableArrayListExtra("ids", list);
						startActivity(intent);
						MainApplication.getInstance().addActivity(getActivity());
					}
				});
		netDialogBuilder.setNegativeButton(
				getActivity().getString(R.string.str_cancal),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		netDialogBuilder.show();
	}


	/**
	 * 用与显示网络歌曲的adapter
	 */
	class VelrelorPlaylistDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<MusicInfo> arraylist;
		private Activity mContext;
		static final int ITEM = 1;
		static final int FIRST_ITEM = 0;


		public VelrelorPlaylistDetailAdapter(Activity context, ArrayList<MusicInfo> list
				) {
			this.arraylist = list;
			this.mContext = context;
		}

		@Override
		public int getItemViewType(int position) {

			if (position == 0) {
				return FIRST_ITEM;
			}
			return ITEM;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == FIRST_ITEM) {
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_common_item, parent, false);
				return new CommonItemViewHolder(itemView);
			} else {
				View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_playlist_detail_item, parent, false);
				return new ItemViewHolder(itemView);
			}

		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

			if (holder instanceof ItemViewHolder) {
				// The minus one skips the header row, which has no entry in the list.
				MusicInfo info = this.arraylist.get(position-1);
				// Only the row whose id equals the player's current audio id shows the tinted play
				// icon; every other row hides it.
				if (MusicPlayer.getCurrentAudioId() == info.id) {
					((ItemViewHolder) holder).playState.setVisibility(View.VISIBLE);
					((ItemViewHolder) holder).playState.setImageResource(R.drawable.song_play_icon);
					((ItemViewHolder) holder).playState.setImageTintList(R.color.theme_color_primary);
				} else {
					((ItemViewHolder) holder).playState.setVisibility(View.GONE);
				}
				((ItemViewHolder) holder).title.setText(info.name);
				((ItemViewHolder) holder).artist.setText(info.artist);
				((ItemViewHolder) holder).menu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the track again by the bound position when tapped, and passes the
						// book so the menu has its album fields.
						NetMoreFragment
								.newInstance(arraylist.get(position-1), 0, mBook)
								.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "music");

					}
				});
			}  else if (holder instanceof CommonItemViewHolder) {
				((CommonItemViewHolder) holder).textView.setText(getActivity().getString(R.string.album_count_1) + arraylist.size() + getString(R.string.album_count_2));
				((CommonItemViewHolder) holder).select.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Download-all decision: a logged-out user gets the login dialog. A paid
						// user, or an unpaid one whose book has cncash of zero or less, goes to
						// DownAllActivity directly on Wi-Fi. Off Wi-Fi, if net_limit is set, the
						// notice dialog asks first. An unpaid user with cncash above zero gets the
						// pay dialog instead.
						if (MainApplication.getInstance().mUserId > 0) {
							if (MainApplication.getInstance().isPaid) {
								if (Common.isWifiActive(mContext)) {
									Intent intent = new Intent(mContext,
											DownAllActivity.class);
									intent.putParcelableArrayListExtra("ids",
											arraylist);
									mContext.startActivity(intent);
									MainApplication.getInstance().addActivity(mContext);
								} else {
									if (MainApplication.getInstance().net_limit) {
										showNetNoticeDialog(arraylist);
									} else {
										Intent intent = new Intent(mContext,
												DownAllActivity.class);
										intent.putParcelableArrayListExtra(
												"ids", arraylist);
										mContext.startActivity(intent);
										MainApplication.getInstance().addActivity(mContext);
									}
								}
							} else {
								// The cash value is kept as a string and parsed here; for example
								// "0.00" parses to 0, which is not above zero, so the download
								// path is taken.
								Boolean b = Float.parseFloat(mBookCnCash) > 0;
								if (b) {
									ShowManager.showNeedPayDialog(mContext);
								} else {
									if (Common.isWifiActive(mContext)) {
										Intent intent = new Intent(mContext,
												DownAllActivity.class);
										intent.putParcelableArrayListExtra(
												"ids", arraylist);
										mContext.startActivity(intent);
										MainApplication.getInstance().addActivity(mContext);
									} else {
										if (MainApplication.getInstance().net_limit) {
											showNetNoticeDialog(arraylist);
										} else {
											Intent intent = new Intent(mContext,
													DownAllActivity.class);
											intent.putParcelableArrayListExtra(
													"ids", arraylist);
											mContext.startActivity(intent);
											MainApplication.getInstance().addActivity(mContext);
										}
									}

								}
							}
						} else {
							ShowManager.showNeedLoginDialog(mContext);
						}

					}
				});
			}
		}

		@Override
		public int getItemCount() {
			// One extra row for the header; a null list yields no rows at all, not even the
			// header.
			return arraylist == null ? 0 : arraylist.size() + 1;
		}

		public void updateDataSet(ArrayList<MusicInfo> arraylist) {
			// Replaces the reference before notifying; onPostExecute passes adapterList itself, so
			// the reference stays the same and only the contents change.
			this.arraylist = arraylist;
			notifyDataSetChanged();
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

			protected TextView title, artist;
			protected ImageView menu;
			TintImageView playState;

			public ItemViewHolder(View itemView) {
				super(itemView);
				this.title = (TextView) itemView.findViewById(R.id.song_title);
				this.artist = (TextView) itemView.findViewById(R.id.song_artist);
				menu = (ImageView) itemView.findViewById(R.id.popup_menu);
				playState=(TintImageView) itemView.findViewById(R.id.play_state);
				itemView.setOnClickListener(ItemViewHolder.this);
			}

			@Override
			public void onClick(View v) {
				// Playback starts 70 ms later on the handler from HandlerUtil, after the tap's own
				// handling has finished.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int size = arraylist.size();
						// Builds the id array in list order and an id-to-track map for the player;
						// if two tracks share an id, the map keeps the later one.
						HashMap<Long, MusicInfo> map = new HashMap<Long, MusicInfo>();
						long[] ssid = new long[size];
						for (int i = 0; i < size; i++) {
							MusicInfo info = arraylist.get(i);
							ssid[i] = info.id;
							map.put(ssid[i], info);
						}
						// The check above zero excludes both the header row and NO_POSITION (-1),
						// which a row detached during the delay reports. The row is shifted to a
						// list index; for example, tapping row 3 starts at index 2.
						if (getAdapterPosition() > 0) {
							MusicPlayer.playAll(map, ssid, getAdapterPosition()-1,false);
						}
					}
				},70);
			}
		}

		 public class CommonItemViewHolder extends RecyclerView
		 .ViewHolder implements View
		 .OnClickListener{

		 TextView textView;
		 ImageView select;
		 RelativeLayout layout;

		 CommonItemViewHolder(View itemView) {
		 super(itemView);
		 textView = (TextView) itemView.findViewById(R.id.play_all_number);
		 select = (ImageView) itemView.findViewById(R.id.select);
		 layout = (RelativeLayout) itemView.findViewById(R.id.play_all_layout);
		 // Only the play-all layout starts playback; the select icon gets its own listener in
		 // onBindViewHolder.
		 layout.setOnClickListener(CommonItemViewHolder.this);
		 }

		 @Override
		 public void onClick(View v) {
		 mHandler.postDelayed(new Runnable() {
		 @Override
		 public void run() {
		 int size = arraylist.size();
		 HashMap<Long, MusicInfo> map = new HashMap<Long, MusicInfo>();
		 long[] ssid = new long[size];
		 for (int i = 0; i < size; i++) {
		 MusicInfo info = arraylist.get(i);
		 ssid[i] = info.id;
		 map.put(ssid[i], info);
		 }
		 // Plays the full list from index 0; the check only excludes NO_POSITION, since the header
		 // is always at row 0.
		 if (getAdapterPosition() > -1) {
		 MusicPlayer.playAll(map, ssid, 0,false);
		 }
		 }
		 },70);
		 }
		 }

	}

	class LoadNetPlaylistInfo extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Filled on the worker thread and read only in onPostExecute, on the main thread.
		 */
		ArrayList<MusicInfo> mLoaded = new ArrayList<MusicInfo>();

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				// The user id is sent only when positive, so anonymous users get the list without
				// a uid field.
				if (MainApplication.getInstance().mUserId > 0) {
					map.put("uid", MainApplication.getInstance().mUserId);
				}
				map.put("language", "cn");
				map.put("gid", strBookId);
				JsonObject jobj = HttpUtil.postResposeJsonObject(
						Urls.ALBUM_INFO, map, mContext, false);
				if (jobj == null) {
					return false;
				} else {
					// A missing or non-array "list" member throws here, and the catch below turns
					// that into a false result.
					JsonArray array = jobj.get("list").getAsJsonArray();
					if (array == null) {
						return false;
					}

					for (int i = 0; i < array.size(); i++) {
						JsonElement elem = array.get(i);
						JsonObject obj = elem.getAsJsonObject();
						MusicInfo info = JsonUtils.deserialize(obj,
								MusicInfo.class);
						// Server fields are overridden or completed with book-level values: cover,
						// author and album name from the arguments, album id from goodsid, and
						// category, price and cash from mBook.
						info.setAlbumData(strBookImg);
						info.setArtist(strBookAuther);
						info.setAlbumId(info.getGoodsid());
						info.setMusicName(info.getName());
						info.setSongId(info.getId());
						info.setAlbumName(mBook.getName());
						info.setCateid(mBook.getCategoryId());
						info.setPrice(mBook.getPrice());
						info.setCash(mBook.getCash());
						// Items go to the task's own list; onPostExecute puts them into the
						// list the adapter was built with and hands that list back to it.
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
		protected void onPostExecute(final Boolean success) {

			// Both outcomes replace the loading view with the list layout. Failure shows the
			// try-again container and a toast, and leaves any previously shown tracks in place.
			if (!success) {
				frameLayout.removeAllViews();
				frameLayout.addView(view);
				mLayoutTryAgain.setVisibility(View.VISIBLE);
				ShowManager.showToast(getActivity(), R.string.load_nodata);
			} else {
				frameLayout.removeAllViews();
				frameLayout.addView(view);
				recyclerView.setVisibility(View.VISIBLE);
				mLayoutTryAgain.setVisibility(View.GONE);
				// Clearing before adding keeps a retry from appending a second copy of the tracks.
				adapterList.clear();
				adapterList.addAll(mLoaded);
				mAdapter.updateDataSet(adapterList);
			}

		}

		public void cancleTask() {
			// Interrupts the worker if it is running, then finishes the shared request pool so
			// pending network calls stop as well.
			cancel(true);
			RequestThreadPool.finish();
		}

	}
}
