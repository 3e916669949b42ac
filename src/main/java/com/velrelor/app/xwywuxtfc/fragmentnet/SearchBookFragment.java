/*
 * Shows a fixed list of books passed in through the fragment arguments, one row per book, and
 * opens BookinfoActivity with that book's fields when a row is tapped. newInstance puts the list
 * into the arguments Bundle, onCreateView reads it back and hands it to BookListAdapter, and a
 * toast tells the user when the list is empty.
 */
package com.velrelor.app.xwywuxtfc.fragmentnet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.activity.BookinfoActivity;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.fragment.AttachFragment;
import com.velrelor.app.xwywuxtfc.json.BookInfo;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;
import com.velrelor.app.xwywuxtfc.uitl.ImageLoaderUtils;
import com.velrelor.app.xwywuxtfc.widget.DividerItemDecoration;

import java.util.ArrayList;

public class SearchBookFragment extends AttachFragment {
    private String TAG="SearchBookFragment";
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private BookListAdapter mAdapter;
    private ArrayList<BookInfo> bookInfos;

    /**
     * Stores the list under the key searchBook in the arguments Bundle, which the framework keeps
     * when it re-creates the fragment, so onCreateView can read it back.
     */
    public static SearchBookFragment newInstance(ArrayList<BookInfo> bookInfos){
        SearchBookFragment searchBookFragment=new SearchBookFragment();
        Bundle arguments=new Bundle();
        arguments.putSerializable("searchBook",bookInfos);
        searchBookFragment.setArguments(arguments);
        return searchBookFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recylerview, container, false);
        if (getArguments()!=null){
            // Unchecked cast back to the ArrayList that newInstance stored.
            bookInfos= (ArrayList<BookInfo>) getArguments().getSerializable("searchBook");

        }
        // An empty list still gets an adapter and simply shows no rows; the toast is the only sign
        // to the user.
        if (bookInfos.isEmpty()){
            ShowManager.showToast(mContext,getString(R.string.search_empty));
        }
        recyclerView = view.findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new BookListAdapter(bookInfos);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
        // Uses a vertical divider, drawn between the rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));
        return view;
    }


    /**
     * Adds one to getItemCount when true; it starts false, so the count then equals the list size.
     */
    private boolean mShowFooter = false;

    /**
     * Binds every book in its list with no cap on rows, unlike the six-row limit in
     * RecommendFragment's BookAdapter.
     */
    class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<BookInfo> mList;
        private ArrayList<BookTagInfo> mArrayBookTag;

        public BookListAdapter(ArrayList<BookInfo> list) {
            this.mList = list;
        }

        /**
         * Swaps the list reference and redraws every row.
         */
        public void updateDataSet(ArrayList<BookInfo> list) {
            this.mList = list;
            notifyDataSetChanged();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            return new ItemView(mInflater.inflate(R.layout.item_booklistfragment, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BookInfo bookInfo = mList.get(position);
            // Image loading and the click launch both use getActivity, so binding and clicks rely
            // on the fragment being attached.
            ImageLoaderUtils.display(getActivity(), ((ItemView) holder).cover, bookInfo.getImg());
            ((ItemView) holder).title.setText(bookInfo.getName());
            ((ItemView) holder).description.setText(bookInfo.getDescription());
            ((ItemView) holder).spetcher.setText(bookInfo.getSpetcher());
            ((ItemView) holder).score.setText(bookInfo.getGrade());
            ((ItemView) holder).playCount.setText(bookInfo.getOpen_count() + getString(R.string.play_count_end));
            ((ItemView) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the same extra keys as RecommendFragment's book rows, with the open
                    // count as a string.
                    Intent intent = new Intent(getActivity(), BookinfoActivity.class);
                    intent.putExtra("bookid", bookInfo.getGoodsid());
                    intent.putExtra("bookname", bookInfo.getName());
                    intent.putExtra("bookimg", bookInfo.getImg());
                    intent.putExtra("bookgrade", bookInfo.getGrade());
                    intent.putExtra("bookspetcher", bookInfo.getSpetcher());
                    intent.putExtra("bookdescription", bookInfo.getDescription());
                    intent.putExtra("booktaginfo", bookInfo.getBookTagInfo());
                    intent.putExtra("bookopencount", bookInfo.getOpen_count() + "");
                    intent.putExtra("bookprice", bookInfo.getPrice());
                    intent.putExtra("bookcash", bookInfo.getCash());
                    intent.putExtra("bookcategoryid", bookInfo.getCategoryid());
                    intent.putExtra("bookcncash", bookInfo.getCNcash());
                    getActivity().startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list gives 0 even when the footer flag is set; e.g. 4 books with the flag
            // false gives 4.
            int footerCount = mShowFooter ? 1 : 0;
            if (mList == null) {
                return 0;
            }
            return mList.size() + footerCount;
        }

        class ItemView extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView cover;
            private TextView title;
            private TextView description;
            private TextView spetcher;
            private TextView score;
            private TextView playCount;

            public ItemView(View itemView) {
                super(itemView);
                cover = (ImageView) itemView.findViewById(R.id.cover_listfragment);
                title = (TextView) itemView.findViewById(R.id.title_listfragment);
                spetcher = (TextView) itemView.findViewById(R.id.spetcher_listfragment);
                description = (TextView) itemView.findViewById(R.id.descreption_listfragment);
                playCount = (TextView) itemView.findViewById(R.id.playlist_listen_count);
                score=itemView.findViewById(R.id.score_listfragment);

            }

            @Override
            public void onClick(View view) {

            }
        }
    }

}
