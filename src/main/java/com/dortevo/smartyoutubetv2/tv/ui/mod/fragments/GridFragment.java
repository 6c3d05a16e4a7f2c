/*
 * Keeps presenter, adapter and listeners in fields, so they can be set before or after the view
 * exists. onViewCreated builds the grid's view holder inside the dock and binds it, and setAdapter
 * binds again once a view holder exists. Binding happens only when both a view holder and an
 * adapter are present. onDestroyView unbinds and drops the holder, after which getBrowseGrid
 * returns null until a new view is made.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mod.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * A fragment showing a vertical grid of cards. The grid made by the grid presenter is placed in the
 * view with id browse_grid_dock of the fragment's layout (a subclass may give its own layout).
 * Presenter, adapter and listeners may be set before the view exists.
 */
public class GridFragment extends Fragment {
    private ObjectAdapter mAdapter;
    private VerticalGridPresenter mGridPresenter;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private OnItemViewClickedListener mOnItemViewClickedListener;
    private OnItemViewSelectedListener mOnItemViewSelectedListener;

    /**
     * The stored listeners, null or not, go to the new presenter. The presenter must be set before
     * onViewCreated, because setting it later builds no grid.
     */
    public void setGridPresenter(VerticalGridPresenter gridPresenter) {
        mGridPresenter = gridPresenter;
        mGridPresenter.setOnItemViewClickedListener(mOnItemViewClickedListener);
        mGridPresenter.setOnItemViewSelectedListener(mOnItemViewSelectedListener);
    }

    public VerticalGridPresenter getGridPresenter() {
        return mGridPresenter;
    }

    /**
     * Before the view exists this only stores the adapter; onViewCreated binds it later.
     */
    public void setAdapter(ObjectAdapter adapter) {
        mAdapter = adapter;
        bindGrid();
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        mOnItemViewClickedListener = listener;
        if (mGridPresenter != null) {
            mGridPresenter.setOnItemViewClickedListener(listener);
        }
    }

    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        mOnItemViewSelectedListener = listener;
        if (mGridPresenter != null) {
            mGridPresenter.setOnItemViewSelectedListener(listener);
        }
    }

    /** The grid, or null while there is no view. */
    public VerticalGridView getBrowseGrid() {
        return mGridViewHolder != null ? mGridViewHolder.getGridView() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lb_vertical_grid_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup dock = view.findViewById(R.id.browse_grid_dock);
        // Without a dock or a presenter no grid is made, the layout stays empty and the holder
        // stays null.
        if (dock != null && mGridPresenter != null) {
            mGridViewHolder = mGridPresenter.onCreateViewHolder(dock);
            dock.addView(mGridViewHolder.view);
            bindGrid();
        }
    }

    @Override
    public void onDestroyView() {
        if (mGridViewHolder != null) {
            mGridPresenter.onUnbindViewHolder(mGridViewHolder);
            // The holder is dropped, so getBrowseGrid and bindGrid see no view until the next
            // onViewCreated.
            mGridViewHolder = null;
        }
        super.onDestroyView();
    }

    private void bindGrid() {
        if (mGridViewHolder != null && mAdapter != null) {
            mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
        }
    }
}
