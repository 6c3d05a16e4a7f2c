// Stand-in for the maker's youtubeapi library: one video's watch page (metadata with related
// videos and a comments key), its streams, and the account actions on it (like, subscribe,
// playlists, history), worked on the local catalogue (YouTubeCatalogue). Account actions need the
// signed-in account (GoogleSignInService); actions complete without an item.
package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.MediaItemService;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaItemMetadata;
import com.dortevo.mediaserviceinterfaces.data.PlaylistInfo;
import com.dortevo.youtubeapi.playlist.impl.YouTubePlaylistInfo;
import com.dortevo.youtubeapi.service.YouTubeCatalogue.ChannelData;
import com.dortevo.youtubeapi.service.YouTubeCatalogue.Group;
import com.dortevo.youtubeapi.service.YouTubeCatalogue.PlaylistData;
import com.dortevo.youtubeapi.service.YouTubeCatalogue.VideoData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

public class YouTubeMediaItemService implements MediaItemService {
    private static YouTubeMediaItemService sInstance;
    private final YouTubeCatalogue mCatalogue = YouTubeCatalogue.instance();

    public static synchronized YouTubeMediaItemService instance() {
        if (sInstance == null) {
            sInstance = new YouTubeMediaItemService();
        }
        return sInstance;
    }

    private <T> Observable<T> call(Callable<T> work) {
        return Observable.fromCallable(() -> {
            synchronized (mCatalogue) {
                return work.call();
            }
        });
    }

    private Observable<Void> action(boolean needsAccount, Runnable work) {
        return Observable.create(emitter -> {
            synchronized (mCatalogue) {
                if (needsAccount) {
                    YouTubeCatalogue.requireAccount();
                }
                work.run();
            }
            emitter.onComplete();
        });
    }

    private static final class Metadata implements MediaItemMetadata {
        String title;
        String description;
        String author;
        String authorImageUrl;
        String viewCount;
        String likeCount;
        String publishedDate;
        String subscriberCount;
        String commentsKey;
        boolean live;
        boolean subscribed;
        int likeStatus;
        List<MediaGroup> suggestions = new ArrayList<>();

        @Override public String getTitle() { return title; }
        @Override public String getDescription() { return description; }
        @Override public String getAuthor() { return author; }
        @Override public String getAuthorImageUrl() { return authorImageUrl; }
        @Override public String getViewCount() { return viewCount; }
        @Override public String getLikeCount() { return likeCount; }
        @Override public String getPublishedDate() { return publishedDate; }
        @Override public String getSubscriberCount() { return subscriberCount; }
        @Override public String getCommentsKey() { return commentsKey; }
        @Override public boolean isLive() { return live; }
        @Override public boolean isSubscribed() { return subscribed; }
        @Override public int getLikeStatus() { return likeStatus; }
        @Override public List<MediaGroup> getSuggestions() { return suggestions; }
    }

    @Override
    public Observable<MediaItemMetadata> getMetadataObserve(String videoId) {
        return getMetadataObserve(videoId, null, -1, null);
    }

    /**
     * With a playlist id, the first suggestion group is that playlist; the related videos follow.
     */
    @Override
    public Observable<MediaItemMetadata> getMetadataObserve(String videoId, String playlistId, int playlistIndex,
                                                           String playlistParams) {
        return call(() -> {
            VideoData v = mCatalogue.requireVideo(videoId);
            ChannelData c = mCatalogue.channel(v.channel);
            Metadata m = new Metadata();
            m.title = v.title;
            m.description = v.description;
            m.author = c.name;
            m.authorImageUrl = mCatalogue.url(c.avatar);
            m.live = v.live;
            m.viewCount = YouTubeCatalogue.count(v.views);
            m.publishedDate = v.published;
            m.likeStatus = mCatalogue.liked.contains(v.id) ? 1 : mCatalogue.disliked.contains(v.id) ? 2 : 0;
            m.likeCount = YouTubeCatalogue.count(v.likes + (m.likeStatus == 1 ? 1 : 0));
            m.subscribed = mCatalogue.subscribed.contains(c.id);
            m.subscriberCount = YouTubeCatalogue.count(c.subscribers + (m.subscribed ? 1 : 0));
            m.commentsKey = v.commentsOff ? null : YouTubeCommentsService.key(v.id, 0);
            PlaylistData p = playlistId != null ? mCatalogue.playlist(playlistId) : null;
            if (p != null) {
                List<MediaItem> items = new ArrayList<>();
                for (int i = 0; i < p.videos.size(); i++) {
                    items.add(mCatalogue.item(p, p.videos.get(i), i));
                }
                m.suggestions.add(new Group(p.title, null, -1, items));
            }
            List<MediaItem> related = new ArrayList<>();
            for (VideoData r : YouTubeContentService.instance().related(v)) {
                related.add(mCatalogue.item(r));
            }
            m.suggestions.add(new Group("Related", null, -1, related));
            return m;
        });
    }

    /**
     * The video's clip on this machine as one progressive stream (file:// URL).
     */
    @Override
    public Observable<MediaItemFormatInfo> getFormatInfoObserve(String videoId) {
        return call(() -> {
            VideoData v = mCatalogue.requireVideo(videoId);
            String url = mCatalogue.url(v.stream != null ? v.stream : v.shorts ? "media/short.mp4" : "media/clip.mp4");
            return new MediaItemFormatInfo() {
                @Override public String getHlsManifestUrl() { return null; }
                @Override public String getDashManifestUrl() { return null; }
                @Override public String getStreamUrl() { return url; }
            };
        });
    }

    public Observable<Void> subscribeObserve(String channelId) {
        return action(true, () -> mCatalogue.subscribed.add(channelId));
    }

    public Observable<Void> unsubscribeObserve(String channelId) {
        return action(true, () -> mCatalogue.subscribed.remove(channelId));
    }

    public Observable<Void> setLikeObserve(MediaItem item) {
        return action(true, () -> {
            mCatalogue.disliked.remove(item.getVideoId());
            mCatalogue.liked.add(item.getVideoId());
        });
    }

    public Observable<Void> removeLikeObserve(MediaItem item) {
        return action(true, () -> mCatalogue.liked.remove(item.getVideoId()));
    }

    public Observable<Void> setDislikeObserve(MediaItem item) {
        return action(true, () -> {
            mCatalogue.liked.remove(item.getVideoId());
            mCatalogue.disliked.add(item.getVideoId());
        });
    }

    public Observable<Void> removeDislikeObserve(MediaItem item) {
        return action(true, () -> mCatalogue.disliked.remove(item.getVideoId()));
    }

    /**
     * The signed-in user's playlists, each selected when it holds the video; none when signed out.
     */
    public Observable<List<PlaylistInfo>> getPlaylistsInfoObserve(String videoId) {
        return call(() -> {
            List<PlaylistInfo> result = new ArrayList<>();
            if (YouTubeCatalogue.isSignedIn()) {
                for (PlaylistData p : mCatalogue.ownPlaylists()) {
                    result.add(new YouTubePlaylistInfo(p.id, p.title, p.videos.contains(videoId)));
                }
            }
            return result;
        });
    }

    public Observable<Void> addToPlaylistObserve(String playlistId, MediaItem item) {
        return action(true, () -> {
            List<String> videos = ownPlaylist(playlistId).videos;
            mCatalogue.requireVideo(item.getVideoId());
            if (!videos.contains(item.getVideoId())) {
                videos.add(item.getVideoId());
            }
        });
    }

    public Observable<Void> removeFromPlaylistObserve(String playlistId, String videoId) {
        return action(true, () -> ownPlaylist(playlistId).videos.remove(videoId));
    }

    /**
     * Adds someone else's playlist to the user's library (a row of getPlaylistRowsObserve).
     */
    public Observable<Void> savePlaylistObserve(String playlistId) {
        return action(true, () -> {
            PlaylistData p = mCatalogue.playlist(playlistId);
            if (p == null) {
                throw new IllegalArgumentException("Playlist unavailable: " + playlistId);
            }
            if (!mCatalogue.ownPlaylists().contains(p)) {
                mCatalogue.savedPlaylists.add(playlistId);
            }
        });
    }

    public Observable<Void> savePlaylistObserve(MediaItem item) {
        return savePlaylistObserve(item.getPlaylistId());
    }

    /**
     * Puts the video at the top of the watch history with its last position.
     */
    public Observable<Void> updateHistoryObserve(String videoId, long positionMs) {
        return action(false, () -> {
            mCatalogue.requireVideo(videoId);
            mCatalogue.history.remove(videoId);
            mCatalogue.history.put(videoId, positionMs);
        });
    }

    private PlaylistData ownPlaylist(String playlistId) {
        PlaylistData p = mCatalogue.playlist(playlistId);
        if (p == null || !mCatalogue.ownPlaylists().contains(p)) {
            throw new IllegalArgumentException("Not one of your playlists: " + playlistId);
        }
        return p;
    }
}
