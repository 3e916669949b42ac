/*
 * Lists the downloaded chapters of one book and plays the book starting from a tapped chapter. The
 * chapters are the downloaded audio whose albumId matches the id passed to newInstance, kept in
 * query order. The same list backs the adapter and supplies the play queue.
 */
package com.velrelor.app.xwywuxtfc.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.service.MusicPlayer;
import com.velrelor.app.xwywuxtfc.uitl.MusicUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 一本已下载的书的章节，点击从本地文件播放（从点击的章节开始，整本书入队）
 */
public class AlbumDetailFragment extends Fragment {

	private long albumId;
	private final List<MusicInfo> list = new ArrayList<>();

	/**
	 * @param albumId 书的本地编号（MusicInfo.albumId）
	 * @param useTransition 本界面不用
	 * @param albumName 本界面不用，书名由DownAlbumActivity显示在标题栏
	 */
	public static AlbumDetailFragment newInstance(long albumId, boolean useTransition, String albumName) {
		// Only the album id is saved in the arguments; the other two parameters are dropped.
		AlbumDetailFragment fragment = new AlbumDetailFragment();
		Bundle args = new Bundle();
		args.putLong("album_id", albumId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		albumId = getArguments().getLong("album_id");
		View view = inflater.inflate(R.layout.fragment_down_list, container, false);
		TextView emptyView = (TextView) view.findViewById(R.id.down_empty);
		emptyView.setText(R.string.dl_no_album);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.down_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// The fragment can outlive its view, so the list is emptied before it is refilled, which
		// prevents doubled rows.
		list.clear();
		for (MusicInfo info : MusicUtils.queryMusic(getActivity(), MusicUtils.START_FROM_DOWN)) {
			if (info.albumId == albumId) {
				list.add(info);
			}
		}
		emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
		recyclerView.setAdapter(new ChapterAdapter());
		return view;
	}

	/**
	 * Builds the queue in list order: ids holds each chapter's id by position, and the map looks
	 * up each id. With three chapters and the second one tapped, position 1 starts playback at the
	 * second id with all three queued.
	 */
	private void play(int position) {
		HashMap<Long, MusicInfo> map = new HashMap<Long, MusicInfo>();
		long[] ids = new long[list.size()];
		for (int i = 0; i < list.size(); i++) {
			MusicInfo info = list.get(i);
			ids[i] = info.id;
			map.put(ids[i], info);
		}
		MusicPlayer.playAll(map, ids, position, false);
	}

	class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ItemHolder> {

		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_down_chapter, parent, false));
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, int position) {
			MusicInfo info = list.get(position);
			holder.title.setText(info.name);
			holder.artist.setText(info.artist);
		}

		@Override
		public int getItemCount() {
			return list.size();
		}

		class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			TextView title, artist;

			ItemHolder(View view) {
				super(view);
				title = (TextView) view.findViewById(R.id.down_chapter_title);
				artist = (TextView) view.findViewById(R.id.down_chapter_artist);
				view.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// A row tapped while the adapter is changing has no position, and the tap is then
				// ignored.
				if (getAdapterPosition() != RecyclerView.NO_POSITION) {
					play(getAdapterPosition());
				}
			}
		}
	}
}
