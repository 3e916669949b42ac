/*
 * A dialog fragment that lists the signed-in user's server-side playlists and adds a book to the
 * one tapped, or creates a new playlist. onCreateView reads the arguments, inflates the layout and
 * wires the "create" row. It then starts LoadBodanList, which posts the user id to BODAN_LIST off
 * the main thread, parses the "list" array into mBoDanList and, on the main thread, attaches an
 * AddPlaylistAdapter over that list. Tapping a row closes the dialog and posts the playlist id and
 * mBookid to BODAN_ADD_BOOK. Creating posts the user id and typed name to BODAN_ADD. Both requests
 * report the server's "result" code as a toast.
 */
package com.velrelor.app.xwywuxtfc.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.AttachDialogFragment;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.json.BoDanInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.RequestThreadPool;
import com.velrelor.app.xwywuxtfc.provider.PlaylistInfo;
import com.velrelor.app.xwywuxtfc.provider.PlaylistsManager;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;
import com.velrelor.app.xwywuxtfc.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNetPlaylistDialog extends AttachDialogFragment {
	private PlaylistsManager playlistsManager;
	private PlaylistInfo playlistInfo;
	private ArrayList<MusicInfo> musics ;
	private String author;
	/**
	 * Sent as "gid" when a playlist is chosen. It stays 0 unless the int-id overload of
	 * newInstance supplied "booid".
	 */
	private int mBookid;
	private RecyclerView recyclerView; 
	private String TAG = "AddNetPlaylistDialog";
	private AddPlaylistAdapter adapter;
	private LoadBodanList mLoadBodanList;
	/**
	 * Filled by LoadBodanList in the background and handed by reference to the adapter. It is only
	 * appended to, so each load adds rows to what is already there.
	 */
	private ArrayList<BoDanInfo> mBoDanList = new ArrayList<BoDanInfo>();
	
	/**
	 * Stores author and songs but no "booid", so a dialog made here posts gid 0.
	 */
	public static AddNetPlaylistDialog newInstance(ArrayList<MusicInfo> musics, String author) {
		AddNetPlaylistDialog dialog = new AddNetPlaylistDialog();
		Bundle bundle = new Bundle();
		bundle.putString("author", author);
		bundle.putParcelableArrayList("songs", musics);
		dialog.setArguments(bundle);
		return dialog;
	}
	
	/** Creates the dialog for adding the given book to one of the user's playlists.
	 * @param musics
	 * @param mBookId
	 * @return
	 */
	public static AddNetPlaylistDialog newInstance(ArrayList<MusicInfo> musics, int mBookId) {
		// The key "booid" must match the one read in onCreateView, or mBookid falls back to 0.
		AddNetPlaylistDialog dialog = new AddNetPlaylistDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("booid", mBookId);
		bundle.putParcelableArrayList("songs", musics);
		dialog.setArguments(bundle);
		return dialog;
	}
	
	public static AddNetPlaylistDialog newInstance(ArrayList<MusicInfo> musics) {
		AddNetPlaylistDialog dialog = new AddNetPlaylistDialog();
		Bundle bundle = new Bundle();
		bundle.putString("author", "local");
		bundle.putParcelableArrayList("songs", musics);
		dialog.setArguments(bundle);
		return dialog;
	}
	
	/**
	 * Wraps the single item in a list and delegates, so author becomes "local" and no book id is
	 * set.
	 */
	public static AddNetPlaylistDialog newInstance(MusicInfo info) {
		
		ArrayList<MusicInfo> addInfo = new ArrayList<MusicInfo>();
		addInfo.add(info);
		return newInstance(addInfo);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Requested before the content view is inflated, so the dialog has no title bar.
		getDialog().requestWindowFeature(STYLE_NO_TITLE);
		
		if (getArguments() != null) {
			musics = getArguments().getParcelableArrayList("songs");
			author = getArguments().getString("author");
			// Bundle.getInt returns 0 when the key is absent.
			mBookid = getArguments().getInt("booid");
		}
		
		playlistInfo = PlaylistInfo.getInstance(mContext);
		playlistsManager = PlaylistsManager.getInstance(mContext);
		
		View view = inflater.inflate(R.layout.fragment_add_playlist, container);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
		LinearLayout createNewPlaylist = (LinearLayout) view.findViewById(R.id.create_new_playlist);
		
		recyclerView = (RecyclerView) view.findViewById(R.id.add_playlist_recyclerview); 
		
		
		createNewPlaylist.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				
				// The dialog is shown first and its window content is then set to
				// dialog_add_bodan. Buttons and the text field are looked up through that window,
				// so their ids must exist in that layout.
				final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
				alertDialog.setView(mContext.getLayoutInflater().inflate(R.layout.dialog_add_bodan, null ));
				alertDialog.show();
				final Window window = alertDialog.getWindow();
				window.setContentView(R.layout.dialog_add_bodan); 
				
				final EditText editText = (EditText) window.findViewById(R.id.message);
				editText.requestFocus();
				
		        View.OnClickListener cancelListener=new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	alertDialog.dismiss();
		            }
		        };
		        
		        
				View.OnClickListener createListener=new View.OnClickListener(){
					@Override
					public void onClick(View v) {
				        // The playlist dialog closes right away; the outcome of the creation
				        // arrives later only as a toast.
				        AddNetPlaylistDialog.this.dismiss();
				        new Thread(new Runnable() {
							
							@Override
							public void run() {
								// With an empty name nothing is posted and no toast appears, but
								// the input dialog still closes.
								if(!TextUtils.isEmpty(editText.getText().toString())){
									
									
									Map<String,Object> map = new HashMap<String,Object>();
									map.put("uid", MainApplication.getInstance().mUserId);
									map.put("name", editText.getText().toString());
					        		OkHttpUtils.ResultCallback<String> createCallback = new OkHttpUtils.ResultCallback<String>() {

										@Override
										public void onSuccess(String response) {
											try {
												JSONObject jsonObject = new JSONObject(response);
												// 1 means created and 0 means failed. Any other code
												// shows nothing, and a body that is not valid JSON
												// is only printed.
												if(jsonObject.getInt("result") == 1){
													ShowManager.showToast(mContext, R.string.bodan_create_success);
												}else if(jsonObject.getInt("result") == 0){
													ShowManager.showToast(mContext, R.string.bodan_create_fail);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onFailure(Exception e) {
										}
					        		};
					        		
					        		OkHttpUtils.post(Urls.BODAN_ADD, createCallback, map);
								}
								
							}
						}).start();
				        alertDialog.dismiss();
					}
				
				};
				
				// The view with id positiveButton only closes the input, while the one with id
				// negativeButton runs the create request.
				window.findViewById(R.id.positiveButton).setOnClickListener(cancelListener);
				window.findViewById(R.id.negativeButton).setOnClickListener(createListener);
			
				
			}
		});
		
		recyclerView.setLayoutManager(linearLayoutManager);
		
		
		// Starts a fresh load each time the view is created.
		loadAllLists();
		
		return view;
	}

	
	private void loadAllLists() {
		mLoadBodanList = new LoadBodanList();
		mLoadBodanList.execute();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
	}
	
	
	
	@Override 
	public void onStart() {

	        super.onStart();
	        // The window takes 77% of the screen width and 65% of its height. For example, a
	        // 1080×1920 display gives (int)831.6 = 831 by (int)1248.0 = 1248 pixels.
	        double resolutionH = mContext.getResources().getDisplayMetrics().heightPixels;
	        double resolutionW = mContext.getResources().getDisplayMetrics().widthPixels;
	        getDialog().getWindow().setLayout((int) (resolutionW * 0.77), (int) (resolutionH *0.65));
	        getDialog().setCanceledOnTouchOutside(true);
	
	}
	
	private void setItemDecoration(){
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL);		
		recyclerView.addItemDecoration(dividerItemDecoration);
	}

	
	/**
	 * Holds the same list instance as mBoDanList, not a copy. Only each item's name is bound to a
	 * row.
	 */
	private class AddPlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
		
		ArrayList<BoDanInfo> playlists;
		
		public AddPlaylistAdapter(ArrayList<BoDanInfo> playlists) {
			this.playlists = playlists;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = inflater.inflate(R.layout.fragment_add_playlist_item, parent, false);
			ViewHolder holder = new ViewHolder(view);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			
			BoDanInfo item = playlists.get(position);
			
			((ViewHolder)holder).title.setText(item.getName());
		}

		@Override
		public int getItemCount() {
			return playlists.size();
		}
		
		class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
			SimpleDraweeView imageView;
			TextView title;
			TextView count;

			public ViewHolder(View itemView) {
				super(itemView);
				imageView = (SimpleDraweeView) itemView.findViewById(R.id.add_playlist_img);
				title = (TextView) itemView.findViewById(R.id.add_playlist_toptext);
				count = (TextView) itemView.findViewById(R.id.add_playlist_bottom_text);
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, and the tapped row's playlist id is then read by
				// adapter position.
				AddNetPlaylistDialog.this.dismiss();
				
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("albumid", playlists.get(getAdapterPosition()).getId());
				map.put("gid", mBookid);
				OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {

					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// 1 means added, 0 means failed and 2 means the book is already in the
							// playlist. Other codes produce no toast.
							if(jsonObject.getInt("result") == 1){
								ShowManager.showToast(mContext, R.string.bodan_add_success);
							}else if(jsonObject.getInt("result") == 0){
								ShowManager.showToast(mContext, R.string.bodan_add_fail);
							}else if(jsonObject.getInt("result") == 2){
								ShowManager.showToast(mContext, R.string.bodan_add_had);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Exception e) {
					}
				};
				
				OkHttpUtils.post(Urls.BODAN_ADD_BOOK, callback, map);
			}
			
		}
		
	}
	
	
	
	/**
	 * Returns true only when a response arrived and every entry of "list" was deserialized.
	 */
	class LoadBodanList extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Map<String, Object> maps = new HashMap<String, Object>();
				maps.put("uid", MainApplication.getInstance().mUserId);
				JsonObject response = HttpUtil.postResposeJsonObject(Urls.BODAN_LIST, maps, mContext, false);
				// A null response means no usable data and leads to the load_nodata toast.
				if (response == null) {
					return false;
				}

				// A missing or non-array "list" throws. The catch below turns that into false, as
				// it does for any parse failure.
				JsonArray bodanList = response.get("list").getAsJsonArray();
				for (int i=0; i<bodanList.size(); i++){
					JsonObject objectInfo = bodanList.get(i).getAsJsonObject();
					BoDanInfo bodan = JsonUtils.deserialize(objectInfo, BoDanInfo.class);
					
					mBoDanList.add(bodan);
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the adapter is never set, so the list area stays empty.
			if (!result) {
				ShowManager.showToast(AddNetPlaylistDialog.this.getActivity(), R.string.load_nodata);
			} else {
				adapter = new AddPlaylistAdapter(mBoDanList);
				recyclerView.setAdapter(adapter);
			}
		}

		/**
		 * Cancels with thread interruption and then calls RequestThreadPool.finish().
		 */
		public void cancleTask() {
			this.cancel(true);
			RequestThreadPool.finish();
		}

	}
	
	
	
}
