/*
 * Shows the download queue with each task's progress and a cancel button. The adapter wraps the
 * live list returned by DownService.getTasks(), so each ACTION_CHANGED broadcast only needs a
 * redraw and an update of the empty message. Rows leave the list when DownService removes a
 * finished or cancelled task and broadcasts the change.
 */
package com.velrelor.app.xwywuxtfc.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.downmusic.DownService;
import com.velrelor.app.xwywuxtfc.downmusic.DownloadTask;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;

import java.util.List;

/**
 * 正在下载的任务及进度，收到DownService的广播时刷新
 */
public class DownFragment extends Fragment {

	private TextView emptyView;
	private TaskAdapter adapter;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_down_list, container, false);
		emptyView = (TextView) view.findViewById(R.id.down_empty);
		emptyView.setText(R.string.dl_no_task);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.down_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Holds the service's own list object, not a copy, so a redraw always shows the current
		// tasks.
		adapter = new TaskAdapter(DownService.getTasks());
		recyclerView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(DownService.ACTION_CHANGED);
		CommonUtils.registerAppReceiver(requireContext(), receiver, filter);
		// Redraws on start to show changes made while the receiver was unregistered.
		refresh();
	}

	@Override
	public void onStop() {
		requireContext().unregisterReceiver(receiver);
		super.onStop();
	}

	private void refresh() {
		adapter.notifyDataSetChanged();
		// Decides whether to show the empty message after the redraw, from the current number of
		// tasks.
		emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}

	class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ItemHolder> {
		private final List<DownloadTask> tasks;

		TaskAdapter(List<DownloadTask> tasks) {
			this.tasks = tasks;
		}

		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_down_task, parent, false));
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, int position) {
			final DownloadTask task = tasks.get(position);
			Context context = holder.itemView.getContext();
			holder.title.setText(task.getName());
			holder.progress.setProgress(task.getPercent());
			// With a known length, the line shows the downloaded size, the total size and the
			// percent, for example 1.5 MB of 3 MB at 50. Without a length it shows the bytes so
			// far, or the waiting text before the first byte arrives.
			if (task.getTotalSize() > 0) {
				holder.size.setText(context.getString(R.string.dl_task_size,
						Formatter.formatFileSize(context, task.getDownloadSize()),
						Formatter.formatFileSize(context, task.getTotalSize()), task.getPercent()));
			} else {
				holder.size.setText(task.getDownloadSize() > 0
						? Formatter.formatFileSize(context, task.getDownloadSize())
						: context.getString(R.string.dl_task_waiting));
			}
			holder.cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is not removed here; it disappears once DownService drops the
					// finished task and broadcasts.
					task.cancel();
				}
			});
		}

		@Override
		public int getItemCount() {
			return tasks.size();
		}

		class ItemHolder extends RecyclerView.ViewHolder {
			TextView title, size;
			ProgressBar progress;
			ImageView cancel;

			ItemHolder(View view) {
				super(view);
				title = (TextView) view.findViewById(R.id.down_task_title);
				size = (TextView) view.findViewById(R.id.down_task_size);
				progress = (ProgressBar) view.findViewById(R.id.down_task_progress);
				cancel = (ImageView) view.findViewById(R.id.down_task_cancel);
			}
		}
	}
}
