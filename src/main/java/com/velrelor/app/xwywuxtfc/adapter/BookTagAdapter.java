/*
 * Binds a list of BookTagInfo to rows that each show one tag's name; the rows have no click
 * handling.
 */
package com.velrelor.app.xwywuxtfc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;

import java.util.ArrayList;

/**
 * Shows the names of a book's tags, one cell each, in BookDetailFragment's grid.
 */
public class BookTagAdapter extends RecyclerView.Adapter<BookTagAdapter.ItemHolder> {

    private Context mContext;
    /**
     * Starts empty, so the adapter shows no rows until setmData is called.
     */
    private ArrayList<BookTagInfo> mData = new ArrayList<>();

    public BookTagAdapter(Context context) {
        this.mContext = context;
    }

    public void setmData(ArrayList<BookTagInfo> data) {
        // Replaces the reference without notifying, so a list already on screen changes only after
        // the caller calls a notify method.
        this.mData = data;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the context given to the constructor, not with the parent's.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_book_tag, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.name.setText(mData.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        TextView name;

        ItemHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_tag_name);
        }
    }
}
