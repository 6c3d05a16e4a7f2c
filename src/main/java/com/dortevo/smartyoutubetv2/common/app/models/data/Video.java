package com.dortevo.smartyoutubetv2.common.app.models.data;

import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.service.VideoStateService;

/**
 * One playable item of any source (YouTube, IPTV channel, Dailymotion, local file), or a channel
 * or playlist card. The fields are public and mutable: the screens and players fill them in.
 */
public class Video implements Cloneable {
    public int id;
    public String title;
    public CharSequence secondTitle;
    public String author;
    public String description;
    public String badge;
    public String category;
    public String videoId;
    public String videoUrl;
    public String channelId;
    public String playlistId;
    public String playlistParams;
    public int playlistIndex = -1;
    public String reloadPageKey;
    public String cardImageUrl;
    public String bgImageUrl;
    public String logoUrl;
    public String likeCount;
    public String subscriberCount;
    public long durationMs;
    public long pendingPosMs;
    public boolean isLive;
    public boolean isSubscribed;
    public boolean isShorts;
    public boolean isMix;
    public boolean isPlaylistAsChannel;
    /**
     * 3 marks a playlist.
     */
    public int itemType;
    public MediaItem mediaItem;

    // IPTV and stream fields
    public boolean isIptv;
    public int channelNumber;
    public String channelGroup;
    public String tvgId;
    public String playlistUrl;
    public String manifestType;
    public String userAgent;
    public String referrer;
    public String origin;
    public String drmLicenseType;
    public String drmLicenseKey;
    public String drmUuid;
    public boolean hasCatchup;
    public String catchupSource;
    public String catchupType;
    public String catchupDays;

    public static Video from(String videoId) {
        Video video = new Video();
        video.videoId = videoId;
        return video;
    }

    /**
     * @return null for a null item
     */
    public static Video from(MediaItem item) {
        if (item == null) {
            return null;
        }
        Video video = new Video();
        video.mediaItem = item;
        video.videoId = item.getVideoId();
        video.title = item.getTitle();
        video.secondTitle = item.getSecondTitle();
        video.author = item.getAuthor();
        video.channelId = item.getChannelId();
        video.playlistId = item.getPlaylistId();
        video.playlistIndex = item.getPlaylistIndex();
        video.playlistParams = item.getParams();
        video.cardImageUrl = item.getCardImageUrl();
        video.bgImageUrl = item.getBackgroundImageUrl();
        video.badge = item.getBadgeText();
        video.durationMs = item.getDurationMs();
        video.isLive = item.isLive();
        video.isShorts = item.isShorts();
        video.reloadPageKey = item.getReloadPageKey();
        return video;
    }

    /**
     * A copy of every field, for a player that writes into the video it plays.
     */
    public Video copy() {
        try {
            return (Video) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public MediaItem toMediaItem() {
        return mediaItem;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public boolean hasVideo() {
        return videoId != null && !videoId.isEmpty();
    }

    public boolean hasPlaylist() {
        return playlistId != null && !playlistId.isEmpty();
    }

    public boolean hasChannel() {
        return channelId != null && !channelId.isEmpty();
    }

    public boolean hasReloadPageKey() {
        return reloadPageKey != null && !reloadPageKey.isEmpty();
    }

    /**
     * A card that opens a page of items (a mix or a group) rather than one video.
     */
    public boolean hasNestedItems() {
        return hasReloadPageKey();
    }

    /**
     * Takes the position and duration of a saved state, so that the video opened again resumes there.
     */
    public void sync(VideoStateService.State state) {
        pendingPosMs = state.positionMs;
        if (state.durationMs > 0) {
            durationMs = state.durationMs;
        }
    }

    /**
     * The service marked the item as part of the Shorts feed.
     */
    public boolean belongsToShorts() {
        return mediaItem != null && mediaItem.isShorts();
    }
}
