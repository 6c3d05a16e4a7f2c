// Stand-in for the maker's mediaserviceinterfaces library: one of the user's playlists, and whether
// a given video is in it.
package com.dortevo.mediaserviceinterfaces.data;

public interface PlaylistInfo {
    String getPlaylistId();

    String getTitle();

    boolean isSelected();
}
