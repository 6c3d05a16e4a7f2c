/*
 * Adapts a Video to the MediaItem interface by reading the video's public fields on every call, so
 * later changes to the wrapped video show through. from only wraps the given object and does not
 * copy it.
 */
package com.dortevo.smartyoutubetv2.common.app.models.data;

import com.dortevo.mediaserviceinterfaces.data.MediaItem;

/**
 * A Video seen as a service MediaItem, for service calls on videos that came without one.
 */
public class SimpleMediaItem implements MediaItem {
    private final Video mVideo;

    private SimpleMediaItem(Video video) {
        mVideo = video;
    }

    public static MediaItem from(Video video) {
        return new SimpleMediaItem(video);
    }

    @Override
    public String getVideoId() {
        return mVideo.videoId;
    }

    @Override
    public String getTitle() {
        return mVideo.title;
    }

    @Override
    public String getSecondTitle() {
        // secondTitle is a CharSequence in Video, so it is converted to a String here, and a null
        // stays null.
        return mVideo.secondTitle != null ? mVideo.secondTitle.toString() : null;
    }

    @Override
    public String getAuthor() {
        return mVideo.author;
    }

    @Override
    public String getChannelId() {
        return mVideo.channelId;
    }

    @Override
    public String getPlaylistId() {
        return mVideo.playlistId;
    }

    @Override
    public int getPlaylistIndex() {
        // An unset index stays at Video's default of -1.
        return mVideo.playlistIndex;
    }

    @Override
    public String getParams() {
        // The interface's params are taken from the video's playlistParams.
        return mVideo.playlistParams;
    }

    @Override
    public String getCardImageUrl() {
        return mVideo.cardImageUrl;
    }

    @Override
    public String getBackgroundImageUrl() {
        return mVideo.bgImageUrl;
    }

    @Override
    public String getBadgeText() {
        return mVideo.badge;
    }

    @Override
    public long getDurationMs() {
        return mVideo.durationMs;
    }

    @Override
    public boolean isLive() {
        return mVideo.isLive;
    }

    @Override
    public boolean isShorts() {
        return mVideo.isShorts;
    }

    @Override
    public String getReloadPageKey() {
        return mVideo.reloadPageKey;
    }
}
