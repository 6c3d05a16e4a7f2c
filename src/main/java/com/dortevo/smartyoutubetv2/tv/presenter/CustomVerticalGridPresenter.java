package com.dortevo.smartyoutubetv2.tv.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * Vertical grid presenter whose grid comes from a given layout: the view with the given id in it.
 */
public class CustomVerticalGridPresenter extends VerticalGridPresenter {
    private final int mLayoutResId;
    private final int mGridViewId;

    public CustomVerticalGridPresenter(int layoutResId, int gridViewId) {
        mLayoutResId = layoutResId;
        mGridViewId = gridViewId;
    }

    @Override
    protected ViewHolder createGridViewHolder(ViewGroup parent) {
        View root = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);
        return new ViewHolder((VerticalGridView) root.findViewById(mGridViewId));
    }
}
