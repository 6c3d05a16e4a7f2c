// Stand-in for the maker's youtubeapi library: one of the user's playlists, and whether the video
// asked about is in it. The selection is the caller's to change (a picker's check mark).
package com.dortevo.youtubeapi.playlist.impl;

import com.dortevo.mediaserviceinterfaces.data.PlaylistInfo;

public class YouTubePlaylistInfo implements PlaylistInfo {
    private final String mPlaylistId;
    private final String mTitle;
    private boolean mSelected;

    public YouTubePlaylistInfo(String playlistId, String title, boolean selected) {
        mPlaylistId = playlistId;
        mTitle = title;
        mSelected = selected;
    }

    @Override
    public String getPlaylistId() {
        return mPlaylistId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
