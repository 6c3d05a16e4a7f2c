// Stand-in for the maker's mediaserviceinterfaces library: one video, playlist or channel card
// of a media service.
package com.dortevo.mediaserviceinterfaces.data;

public interface MediaItem {
    String getVideoId();

    String getTitle();

    /**
     * The line under the title (views, date).
     */
    String getSecondTitle();

    String getAuthor();

    String getChannelId();

    String getPlaylistId();

    int getPlaylistIndex();

    /**
     * The extra parameters of a playlist request.
     */
    String getParams();

    String getCardImageUrl();

    String getBackgroundImageUrl();

    /**
     * The text on the card's corner (duration, "LIVE").
     */
    String getBadgeText();

    long getDurationMs();

    boolean isLive();

    boolean isShorts();

    /**
     * The key of the group that this item opens (a playlist or mix page), or null.
     */
    String getReloadPageKey();
}
