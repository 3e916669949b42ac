/*
 * Shows the downloaded books, one row per albumId, and opens DownAlbumActivity for a tapped book.
 * The list is rebuilt from the downloaded audio each time the fragment starts and whenever
 * DownService reports a finished download; progress broadcasts are ignored. Books keep the order
 * in which their first chapter appears in the query.
 */
package com.velrelor.app.xwywuxtfc.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.activity.DownAlbumActivity;
import com.velrelor.app.xwywuxtfc.downmusic.DownService;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;
import com.velrelor.app.xwywuxtfc.uitl.MusicUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 已下载的书（按书分组），点击打开DownAlbumActivity。下载完成时刷新。
 */
public class AlbumFragment extends Fragment {

	private TextView emptyView;
	private final List<List<MusicInfo>> albums = new ArrayList<>();
	private AlbumAdapter adapter;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only completed downloads add chapters, so progress updates, cancellations and
			// errors, which are sent with false, cause no reload.
			if (intent.getBooleanExtra(DownService.EXTRA_COMPLETED, false)) {
				reload();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_down_list, container, false);
		emptyView = (TextView) view.findViewById(R.id.down_empty);
		emptyView.setText(R.string.dl_no_album);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.down_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter = new AlbumAdapter();
		recyclerView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(DownService.ACTION_CHANGED);
		// The receiver is registered only while the fragment is started; reloading here picks up
		// downloads that finished while it was off.
		CommonUtils.registerAppReceiver(requireContext(), receiver, filter);
		reload();
	}

	@Override
	public void onStop() {
		requireContext().unregisterReceiver(receiver);
		super.onStop();
	}

	/**
	 * 读出已下载的音频，按albumId分组，保持queryMusic的顺序
	 */
	private void reload() {
		// LinkedHashMap keeps first-seen order: rows from books A, B, A give group A with two
		// chapters, then group B with one.
		Map<Long, List<MusicInfo>> groups = new LinkedHashMap<>();
		for (MusicInfo info : MusicUtils.queryMusic(requireContext(), MusicUtils.START_FROM_DOWN)) {
			long albumId = info.albumId;
			List<MusicInfo> group = groups.get(albumId);
			if (group == null) {
				group = new ArrayList<>();
				groups.put(albumId, group);
			}
			group.add(info);
		}
		// Cleared and refilled in place because the adapter reads this same list.
		albums.clear();
		albums.addAll(groups.values());
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
	}

	class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ItemHolder> {

		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_down_album, parent, false));
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, int position) {
			final List<MusicInfo> group = albums.get(position);
			// Every group gets at least one entry when it is created, so index 0 always exists;
			// the book's title and artist come from its first chapter.
			final MusicInfo first = group.get(0);
			holder.title.setText(first.albumName);
			// The info line shows the chapter count and the first chapter's artist.
			holder.info.setText(holder.itemView.getContext().getString(R.string.dl_album_info,
					group.size(), first.artist));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), DownAlbumActivity.class);
					intent.putExtra("album_id", (long) first.albumId);
					intent.putExtra("album_name", first.albumName);
					startActivity(intent);
				}
			});
		}

		@Override
		public int getItemCount() {
			return albums.size();
		}

		class ItemHolder extends RecyclerView.ViewHolder {
			TextView title, info;

			ItemHolder(View view) {
				super(view);
				title = (TextView) view.findViewById(R.id.down_album_title);
				info = (TextView) view.findViewById(R.id.down_album_info);
			}
		}
	}
}
