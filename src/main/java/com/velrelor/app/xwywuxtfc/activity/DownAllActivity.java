/*
 * Lets the user tick chapters from a list passed in the intent and queue the ticked ones for
 * download in one tap. The chapter list and a boolean array of the same length are the shared
 * state: index i of the array belongs to chapter i. The row holders and the select-all box both
 * write the array, and updateCount() recomputes the total and re-syncs the select-all box after
 * each change. The download button walks the array, calls Down.downBook once per ticked chapter,
 * then toasts how many were queued.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.downmusic.Down;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;

import java.util.ArrayList;

/**
 * 批量下载：列出extra "ids"（ArrayList<MusicInfo>）里的章节，勾选后一起交给下载服务
 */
public class DownAllActivity extends BaseActivity {

	/**
	 * Chapters in the order given by the intent; position i here pairs with checked[i].
	 */
	private ArrayList<MusicInfo> list;
	/**
	 * Sized from list once in onCreate and all false at start, so nothing is selected when the
	 * screen opens.
	 */
	private boolean[] checked;
	private CheckBox selectAll;
	private TextView countView;
	private ChapterAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the app so that finishAllActivity() closes this screen too.
		MainApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_down_all);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setPadding(0, CommonUtils.getStatusHeight(this), 0, 0);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.dl_down_all_title);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		list = getIntent().getParcelableArrayListExtra("ids");
		checked = new boolean[list.size()];

		countView = (TextView) findViewById(R.id.down_all_count);
		selectAll = (CheckBox) findViewById(R.id.down_all_select);
		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs, the CheckBox has already flipped itself, so
				// isChecked() gives the new state to copy into every row.
				for (int i = 0; i < checked.length; i++) {
					checked[i] = selectAll.isChecked();
				}
				// Rows are rebound so their checkboxes show the new flags. updateCount then
				// re-derives the select-all state, which unchecks the box again when the list is
				// empty.
				adapter.notifyDataSetChanged();
				updateCount();
			}
		});

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.down_all_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new ChapterAdapter();
		recyclerView.setAdapter(adapter);
		updateCount();

		findViewById(R.id.down_all_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int count = 0;
				for (int i = 0; i < list.size(); i++) {
					if (checked[i]) {
						MusicInfo info = list.get(i);
						// The numeric id becomes a string by concatenation. Each chapter is queued
						// on its own with its url, name, artist and album name.
						Down.downBook(DownAllActivity.this, info.url, "" + info.id, info.name,
								info.artist, info.albumName);
						count++;
					}
				}
				// With nothing ticked, no download starts and only the nothing-selected toast
				// appears.
				if (count == 0) {
					Toast.makeText(DownAllActivity.this, R.string.dl_select_none, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DownAllActivity.this, getString(R.string.dl_added, count),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 显示已选数量，并让"全选"与是否全部选中保持一致
	 */
	private void updateCount() {
		int count = 0;
		for (boolean c : checked) {
			if (c) {
				count++;
			}
		}
		countView.setText(getString(R.string.dl_selected_count, count, checked.length));
		// Example: with 3 chapters and 2 ticked, the text gets 2 and 3 and the box stays
		// unchecked; ticking the third makes count equal the length and checks it. The length test
		// keeps the box unchecked for an empty list, where 0 == 0 would otherwise check it.
		selectAll.setChecked(checked.length > 0 && count == checked.length);
	}

	class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ItemHolder> {

		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_down_all, parent, false));
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, int position) {
			holder.title.setText(list.get(position).name);
			holder.check.setChecked(checked[position]);
		}

		@Override
		public int getItemCount() {
			return list.size();
		}

		class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			TextView title;
			CheckBox check;

			ItemHolder(View view) {
				super(view);
				title = (TextView) view.findViewById(R.id.down_all_item_title);
				check = (CheckBox) view.findViewById(R.id.down_all_item_check);
				view.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// A row that is being removed or not yet laid out has no position; returning here
				// avoids indexing the array with -1.
				int position = getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				checked[position] = !checked[position];
				// The flag and this row's box are updated directly instead of rebinding the row.
				check.setChecked(checked[position]);
				updateCount();
			}
		}
	}
}
