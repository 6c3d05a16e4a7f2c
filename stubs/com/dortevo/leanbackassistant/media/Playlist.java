// Stand-in for the maker's leanbackassistant library: a TV home-screen channel with its programmes.
package com.dortevo.leanbackassistant.media;

import java.util.List;

public class Playlist {
    private final String mName;
    private final List<Clip> mClips;
    private String mChannelKey;

    public Playlist(String name, List<Clip> clips, String playlistId, String playlistUrl, boolean isBrowsable) {
        mName = name;
        mClips = clips;
    }

    public String getName() {
        return mName;
    }

    public List<Clip> getClips() {
        return mClips;
    }

    public String getChannelKey() {
        return mChannelKey;
    }

    public void setChannelKey(String channelKey) {
        mChannelKey = channelKey;
    }

    /**
     * This stub ignores the URL, unlike the library's Playlist, which keeps it.
     */
    public void setPlaylistUrl(String playlistUrl) {
    }

    public void setLogoResId(int logoResId) {
    }
}
