/*
 * Lists icon-and-title rows for a more menu and reports which row was tapped. The adapter itself
 * is the click listener of every row view. onBindViewHolder tags each view with its position as
 * text, and onClick forwards that tag to the single registered listener, which picks the action
 * from a string such as "0" or "2".
 */
package com.velrelor.app.xwywuxtfc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrelor.app.xwywuxtfc.R;

import java.util.List;

/**
 * 更多菜单的列表：每行一个图标和标题，点击时把行号（文本）作为tag交给监听器
 */
public class OverFlowAdapter extends RecyclerView.Adapter<OverFlowAdapter.ListItemViewHolder>
		implements View.OnClickListener {

	public interface OnRecyclerViewItemClickListener {
		/**
		 * tag is the row position written as decimal text, e.g. "2" for the third row.
		 */
		void onItemClick(View view, String tag);
	}

	private final Context mContext;
	private final List<OverFlowItem> mList;
	/**
	 * Null until setOnItemClickListener is called; clicks before then are dropped.
	 */
	private OnRecyclerViewItemClickListener mOnItemClickListener;

	public OverFlowAdapter(Context context, List<OverFlowItem> list) {
		mContext = context;
		mList = list;
	}

	public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_overflow, parent, false);
		// Set once when the view is created; recycled views keep it.
		view.setOnClickListener(this);
		return new ListItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ListItemViewHolder holder, int position) {
		OverFlowItem item = mList.get(position);
		holder.icon.setImageResource(item.getAvatar());
		holder.title.setText(item.getTitle());
		// Re-tagged on each bind so that a recycled view reports its current row, not the row it
		// was created for.
		holder.itemView.setTag(String.valueOf(position));
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}

	@Override
	public void onClick(View v) {
		if (mOnItemClickListener != null) {
			// The cast holds because onBindViewHolder only ever sets String tags.
			mOnItemClickListener.onItemClick(v, (String) v.getTag());
		}
	}

	public static class ListItemViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView title;

		ListItemViewHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.overflow_icon);
			title = (TextView) view.findViewById(R.id.overflow_title);
		}
	}
}
