package com.dortevo.smartyoutubetv2.tv.adapter;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * Leanback adapter over a list of videos. It keeps its own copy of the items, so the caller may go
 * on changing the list it passed.
 */
public class VideoGroupObjectAdapter extends ObjectAdapter {
    private final List<Video> mVideoItems = new ArrayList<>();

    public VideoGroupObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    @Override
    public int size() {
        return mVideoItems.size();
    }

    @Override
    public Object get(int position) {
        return mVideoItems.get(position);
    }

    public int indexOf(Video video) {
        return mVideoItems.indexOf(video);
    }

    public void clear() {
        int size = mVideoItems.size();
        mVideoItems.clear();
        if (size > 0) {
            notifyItemRangeRemoved(0, size);
        }
    }

    public void add(List<Video> videos) {
        int start = mVideoItems.size();
        mVideoItems.addAll(videos);
        notifyItemRangeInserted(start, videos.size());
    }
}
