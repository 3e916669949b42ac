/*
 * Shows one book's text description and its tags in a three-column grid, both read from the
 * arguments set by newInstance. The tags go to BookTagAdapter once, when the view is created.
 */
package com.velrelor.app.xwywuxtfc.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.adapter.BookTagAdapter;
import com.velrelor.app.xwywuxtfc.json.BookTagInfo;

import java.util.ArrayList;

public class BookDetailFragment extends Fragment {

    private String TAG = BookDetailFragment.class.getSimpleName();
    private TextView tvInfo;
    private BookTagAdapter mAdapter;
    private ArrayList<BookTagInfo> mBookTagList = new ArrayList<>();
    private RecyclerView mRecyclerView_tag_List;
    private GridLayoutManager gridLayoutManager;

    /**
     * The tag list is stored as a Serializable, so BookTagInfo has to be serializable for the
     * arguments bundle to be saved.
     */
    public static BookDetailFragment newInstance(String info,ArrayList<BookTagInfo> bookTag) {
        Bundle args = new Bundle();
        BookDetailFragment fragment = new BookDetailFragment();
        args.putString("info", info);
        args.putSerializable("booktag", bookTag);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_book_detail, null);
        tvInfo = (TextView) v.findViewById(R.id.tvInfo);
        mRecyclerView_tag_List = (RecyclerView)v.findViewById(R.id.tag_recycle_list);
        mRecyclerView_tag_List.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(getActivity(),3);
        mRecyclerView_tag_List.setLayoutManager(gridLayoutManager);
        mRecyclerView_tag_List.setHasFixedSize(true);
        // Turned off so the grid does not take part in nested scrolling with a scrolling parent.
        mRecyclerView_tag_List.setNestedScrollingEnabled(false);
        mRecyclerView_tag_List.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new BookTagAdapter(getActivity());
        mRecyclerView_tag_List.setAdapter(mAdapter);
        String bookDetail = getArguments().getString("info");
        tvInfo.setText(bookDetail);
        // A missing tag list leaves the adapter without data, so the grid shows nothing while the
        // description still appears.
        mBookTagList = (ArrayList<BookTagInfo>)getArguments().getSerializable("booktag");
        if (mBookTagList != null){
            mAdapter.setmData(mBookTagList);
            mAdapter.notifyDataSetChanged();
        }
        return v;
    }
}
