/*
 * Lists the recently played books kept by PlayHistory and lets the user open one or remove it from
 * the history. The adapter reads the activity's three history lists on every bind, so the lists
 * can be reloaded and redrawn without handing them to the adapter again. Tapping a row opens
 * BookinfoByIDActivity with the id and category id at that row's position. Tapping the row's menu
 * icon deletes the entry, reloads all three lists and redraws.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.provider.PlayHistory;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;

import java.util.ArrayList;

//最近播放记录
public class RecentPlayActivity extends BaseActivity {
	
	private String TAG = "RecentPlayActivity";
	private Toolbar toolbar;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;//线性布局管理器
	private Adapter mAdapter;
	private boolean enabled = true;
	/**
	 * These are parallel lists: the name, book id and category id at one index describe one
	 * history entry, and the click handlers look up ids by the row's position in the name list.
	 */
	private ArrayList<String> recentBookname = new ArrayList<String>();
	private ArrayList<String> recentBookid = new ArrayList<String>();
	private ArrayList<String> recentCateid = new ArrayList<String>();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_recent);
		MainApplication.getInstance().addActivity(this);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		//toolbar 下移状态栏的高度
		toolbar.setPadding(0,CommonUtils.getStatusHeight(this),0,0);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.recent_play));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The adapter goes through the activity's fields rather than a copy, so attaching it
		// before the lists are loaded below is enough: the first layout pass runs after onCreate
		// returns and sees the loaded lists.
		mAdapter = new Adapter();
		recyclerView.setAdapter(mAdapter);
		
		recentBookname = PlayHistory.getInstance(MainApplication.context).getRecentPlay();
		recentBookid = PlayHistory.getInstance(MainApplication.context).getRecentPlayID();
		recentCateid = PlayHistory.getInstance(MainApplication.context).getRecentPlayCateID();
	}
	
	
	public class Adapter extends RecyclerView.Adapter<Adapter.ItemHolder> {

		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_search_item, null);
			return new ItemHolder(v);
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, final int position) {
			holder.title.setText(recentBookname.get(position));
			setOnPopupMenuListener(holder, position);
		}

		@Override
		public int getItemCount() {
			// The row count comes from the name list alone; the id lists are only read when a row
			// is clicked.
			return recentBookname.size();
		}

		@Override
		public void onViewRecycled(ItemHolder holder) {
		}

		public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			TextView title;
			ImageView menu;

			public ItemHolder(View itemView) {
				super(itemView);
				title = (TextView) itemView.findViewById(R.id.title);
				menu = (ImageView) itemView.findViewById(R.id.menu);
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// getAdapterPosition gives the row's position at click time, which indexes the id
				// lists; category ids are stored as strings and parsed here, so a value that is
				// not a decimal integer throws NumberFormatException.
				Intent intent = new Intent(RecentPlayActivity.this,BookinfoByIDActivity.class);
				intent.putExtra("bookid","" + recentBookid.get(getAdapterPosition()));
				intent.putExtra("bookcategoryid",Integer.valueOf(recentCateid.get(getAdapterPosition())).intValue());
				RecentPlayActivity.this.startActivity(intent);
				MainApplication.getInstance().addActivity(RecentPlayActivity.this);
			}

		}

	}

	//点击菜单按钮删除该条播放记录并刷新列表
	private void setOnPopupMenuListener(Adapter.ItemHolder itemHolder, final int position) {
		itemHolder.menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entry is deleted by its name, not by its index, and then all three lists are
				// fetched again so they stay aligned with each other.
				PlayHistory.getInstance(MainApplication.context).deleteRecentPlay(recentBookname.get(position));
				recentBookname = PlayHistory.getInstance(MainApplication.context).getRecentPlay();
				recentBookid = PlayHistory.getInstance(MainApplication.context).getRecentPlayID();
				recentCateid = PlayHistory.getInstance(MainApplication.context).getRecentPlayCateID();
				// position was captured when the row was bound; notifyDataSetChanged rebinds every
				// visible row, which installs new listeners holding the updated positions after
				// each deletion.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

}
