/*
 * Shows a two-column grid of items fetched from the server, with a header that repeats the first
 * item's name and image. onCreateView returns a frame that first holds a loading view, builds the
 * content view and its click handlers, and starts loadData. loadData posts a request on a
 * background thread and parses the first "Info" entry's "Album" array. On the main thread it then
 * either shows a retry panel or refills BodanList, fills the header and grid, and swaps the
 * content view into the frame. BodanList, view and frameLayout are shared by the fragment, the
 * task and the click handlers.
 */
package com.velrelor.app.xwywuxtfc.fragmentnet;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.activity.BoDaninfoActivity;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.AttachFragment;
import com.velrelor.app.xwywuxtfc.json.BannerInfo;
import com.velrelor.app.xwywuxtfc.json.BoDanInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AllBodanFragment extends AttachFragment{

	
	private static String TAG = AllBodanFragment.class.getSimpleName();
	private RecyclerView recyclerView;
	private FrameLayout mLayoutTryAgain;
	private FrameLayout frameLayout;
	private GridLayoutManager gridLayoutManager;
	private SimpleDraweeView art_head;
	private TextView name_head;
	private TextView count_head;
	private View view;

	/**
	 * Filled only in onPostExecute, on the main thread; element 0 feeds the header, and the
	 * adapter is given this same list object.
	 */
	private ArrayList<BoDanInfo> BodanList = new  ArrayList<BoDanInfo>();
	private ArrayList<BannerInfo> BodanBannerList = new  ArrayList<BannerInfo>();
	int pageCount = 1;
	private BodanAdapter mBodanAdapter;
	/**
	 * Read by the adapter: when true it counts one extra trailing position and types it as the
	 * footer; it starts false.
	 */
	private boolean mShowFooter = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The frame is the root that gets returned; the content view is only placed into it once a
		// load finishes.
		View myview = inflater.inflate(R.layout.load_framelayout, container, false);
		frameLayout = (FrameLayout) myview.findViewById(R.id.loadframe);
		// The spinner stays until onPostExecute clears the frame.
		View loadingview = LayoutInflater.from(mContext).inflate(R.layout.loading, frameLayout, false);
		frameLayout.addView(loadingview);
		
		// The frame is the parent only for layout params (attach is false), so the content stays
		// off screen while loading.
		view = LayoutInflater.from(mContext).inflate(R.layout.fragment_bodan_all, frameLayout, false);
		
		art_head = (SimpleDraweeView) view.findViewById(R.id.bodan_head_img);
		name_head = (TextView) view.findViewById(R.id.bodan_head_name);
		count_head = (TextView) view.findViewById(R.id.bodan_head_listen_count);
		
		art_head.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(mContext, BoDaninfoActivity.class);
				
				// Reads element 0, so it relies on a load having filled BodanList; string
				// concatenation sends the id as a String extra.
				intent.putExtra("BoDanid", ""+BodanList.get(0).getId());
				
				intent.putExtra("BoDanname", BodanList.get(0).getName());
				
				intent.putExtra("BoDanimg", BodanList.get(0).getImg());
				
				
				mContext.startActivity(intent);
				
				MainApplication.getInstance().addActivity(mContext);
				
			}
		});
		
		recyclerView = (RecyclerView) view.findViewById(R.id.bodan_all_recyclerview);
		// 使用两列网格布局
		gridLayoutManager = new GridLayoutManager(mContext, 2);
		recyclerView.setLayoutManager(gridLayoutManager);
		// Tells RecyclerView that its own size does not depend on adapter contents, so data
		// changes need no relayout of the view itself.
		recyclerView.setHasFixedSize(true);

		mLayoutTryAgain = (FrameLayout) view.findViewById(R.id.state_container);

		mLayoutTryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The frame holds the content view at this point; replacing it with the spinner
				// mirrors the first load, and onPostExecute swaps the content back.
				frameLayout.removeAllViews();
				View loadingview = LayoutInflater.from(mContext).inflate(R.layout.loading, frameLayout, false);
				frameLayout.addView(loadingview);
				loadData();
			}
		}); 
		loadData();//启动加载数据
		// Returns the frame, not the content view.
		return myview;
	}

	

	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);


		//fragment可见且视图未创建时加载数据
		if (isVisibleToUser) {
			// view is set in onCreateView, so this runs only before that; afterwards, visibility
			// changes do not reload.
			if(view==null){

				view = LayoutInflater.from(mContext).inflate(R.layout.fragment_bodan_all, frameLayout, false);
				art_head = (SimpleDraweeView) view.findViewById(R.id.bodan_head_img);
				name_head = (TextView) view.findViewById(R.id.bodan_head_name);
				count_head = (TextView) view.findViewById(R.id.bodan_head_listen_count);

				art_head.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(mContext, BoDaninfoActivity.class);

						intent.putExtra("BoDanid", ""+BodanList.get(0).getId());

						intent.putExtra("BoDanname", BodanList.get(0).getName());

						intent.putExtra("BoDanimg", BodanList.get(0).getImg());


						mContext.startActivity(intent);

						MainApplication.getInstance().addActivity(mContext);

					}
				});

				recyclerView = (RecyclerView) view.findViewById(R.id.bodan_all_recyclerview);
				// 使用两列网格布局
				gridLayoutManager = new GridLayoutManager(mContext, 2);
				recyclerView.setLayoutManager(gridLayoutManager);
				recyclerView.setHasFixedSize(true);
				loadData();//启动加载数据
			}
		}

	}
	/** 
	 * 加载数据
	 */
	private void loadData() {
		// doInBackground runs off the main thread and touches no views; onPostExecute runs on the
		// main thread and does all view work.
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			// Each task parses into its own list, so the shown list is never changed from the
			// background thread, even when a retry starts a second task.
			ArrayList<BoDanInfo> mLoaded = new ArrayList<BoDanInfo>();

			@Override
			protected Boolean doInBackground(Void... params) {
				Map<String, Object> map = new HashMap<String, Object>();
				// The body carries a single parameter, language=cn.
				map.put("language", "cn");
				String url = Urls.BODAN_ALL;
				JsonObject jsonObject = HttpUtil.postResposeJsonObject(url, map, mContext, false);

				// No response takes the same failure path as empty data: toast plus retry panel.
				if (jsonObject == null) {
					return false;
				}
				// Only the first element of the "Info" array is read for list data; a missing
				// "Info" key or an empty array returns false.
				JsonArray info = jsonObject.getAsJsonArray("Info");
				JsonObject ArtJson = info == null || info.size() == 0 ? null : info.get(0).getAsJsonObject();

				if(ArtJson == null){
					return false;
				}
				// For example, {"Info":[{"Album":[{...},{...}]}]} gives two items, in array order.
				JsonArray arrayInfo = ArtJson.getAsJsonArray("Album");
				// 第二项虽被读取，但其内容未被使用
				JsonObject customerJson = info.size() > 1 ? info.get(1).getAsJsonObject() : null;
				if (arrayInfo == null) {
					return false;
				}
				for (int i = 0; i < arrayInfo.size(); i++) {

					BoDanInfo boDanInfo = JsonUtils.deserialize(arrayInfo.get(i).getAsJsonObject(), BoDanInfo.class);

					// Items go to the task's own list; onPostExecute puts them in place of the shown
					// ones.
					mLoaded.add(boDanInfo);
				}

				// An empty Album array counts as failure, like a missing response.
				return !mLoaded.isEmpty();
			}

			@Override
			protected void onPostExecute(Boolean result) {

				// On failure BodanList and any existing adapter are left as they were; only the
				// retry panel is revealed.
				if (!result) {
					ShowManager.showToast(mContext, R.string.load_nodata);
					frameLayout.removeAllViews();
					frameLayout.addView(view);
					mLayoutTryAgain.setVisibility(View.VISIBLE);
				} else {


					mLayoutTryAgain.setVisibility(View.GONE);
					// Clearing and refilling keeps the same list object that the header click
					// handler and the adapter read.
					BodanList.clear();
					BodanList.addAll(mLoaded);


					name_head.setText(BodanList.get(0).getName());
					
					ImageLoaderUtils.displayBanner(getActivity(), art_head, BodanList.get(0).getImg());

					// A fresh adapter is built on every successful load, not refreshed through
					// update.
					mBodanAdapter = new BodanAdapter(BodanList);

					recyclerView.setAdapter(mBodanAdapter);
					
					// Removes the spinner and shows the content.
					frameLayout.removeAllViews();
					frameLayout.addView(view);
				}
			}
		};
		task.execute();
	}

	
	/**
	 * 布丹列表适配器
	 */
	class BodanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		public int TYPE_ITEM = 0;

		public int TYPE_FOOTER = 1;
		SpannableString spanString;
		private ArrayList<BoDanInfo> mList;

		public BodanAdapter(ArrayList<BoDanInfo> list) {
			// Keeps the caller's list object itself, so later changes to it appear after a notify
			// call.
			mList = list;
		}

		public void update(ArrayList<BoDanInfo> list) {
			mList = list;
			// Redraws every row, because there is no finer change information.
			notifyDataSetChanged();
		}


		/** 
		 * 根据不同的Item返回对应的布局类型
		 */
		@Override
		public int getItemViewType(int position) {
			if (!mShowFooter) {
				return TYPE_ITEM;
			}
			// This is true only when position equals the item count, the slot after the last item:
			// with 10 items and the footer on, the count is 11 and position 10 is the footer.
			if (position + 1 == mList.size() + 1) {
				return TYPE_FOOTER;
			} else {
				return TYPE_ITEM;
			}
		}

		/**
		 * 返回不同布局对应的ViewHolder
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (TYPE_ITEM == viewType) {
				return new ItemView(inflater.inflate(R.layout.item_bodan, parent, false));
			} else {
				// The footer reuses the loading layout, inflated with no parent, so its root
				// layout params are not resolved against the list.
				return new Footer(inflater.inflate(R.layout.loading, null));
			}
		}

		/**
		 * 把数据放到holder中
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Footer holders bind nothing.
			if (holder instanceof ItemView) {
				final BoDanInfo info = mList.get(position);
				
				// Resizing decodes each image at about 300x300 instead of its full size.
				ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(info.getImg())).setResizeOptions(new ResizeOptions(300, 300)).build();
				// Passing the old controller lets Fresco reuse it when a row view is recycled.
				AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setOldController(((ItemView)holder).art.getController()).setImageRequest(request) .build();
				((ItemView)holder).art.setController(controller);

				((ItemView)holder).name.setText(info.getName());


				((ItemView)holder).itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The listener is set again on each bind and captures the final info, so a
						// recycled row always opens the item it shows now.
						Intent intent = new Intent(mContext, BoDaninfoActivity.class);

						intent.putExtra("BoDanid", ""+info.getId());

						intent.putExtra("BoDanname", info.getName());

						intent.putExtra("BoDanimg", info.getImg());


						mContext.startActivity(intent);

						MainApplication.getInstance().addActivity(mContext);

					}
				});

			}
		}


		/**
		 * 获取数据的数量
		 */
		@Override
		public int getItemCount() {
			int footerCount = mShowFooter ? 1 : 0;

			// A null list gives zero rows, even with the footer flag on.
			return mList == null ? 0 : mList.size()+footerCount;
		}


		/**
		 * 列表项View
		 */
		class ItemView extends RecyclerView.ViewHolder {

			private TextView count;
			private SimpleDraweeView art;
			private TextView name;
			public ItemView(View view) {
				super(view);
				art = (SimpleDraweeView) view.findViewById(R.id.bodan_img);  
				name = (TextView) view.findViewById(R.id.bodan_name);
			}
		}

		/**
		 * 页脚
		 */
		class Footer extends RecyclerView.ViewHolder {

			public Footer(View view) {
				super(view);
			}
		}

	}

}
