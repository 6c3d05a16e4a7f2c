// Stand-in for the maker's youtubeapi library: YouTube's feeds, groups, channel pages and search,
// computed from the local catalogue (YouTubeCatalogue) and the user's state there. A feed is cut
// into pages; continueGroupObserve gives the next page from the current state.
package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.youtubeapi.service.YouTubeCatalogue.ChannelData;
import com.dortevo.youtubeapi.service.YouTubeCatalogue.Group;
import com.dortevo.youtubeapi.service.YouTubeCatalogue.PlaylistData;
import com.dortevo.youtubeapi.service.YouTubeCatalogue.VideoData;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * Every feed, page and search result in this stub is computed from the local catalogue while
 * holding its lock, unlike the real service, which fetches them from YouTube over the network, so
 * the contents, titles and paging seen here say nothing about what the real one returns.
 */
public class YouTubeContentService implements ContentService {
    static final String PLAYLIST = "playlist:";
    static final String CHANNEL = "channel:";
    private static final String CATEGORY = "category:";
    private static final String SEARCH = "search:";
    /**
     * Pages in this stub hold at most six items, cut from a list rebuilt in full on each call,
     * whereas the real service's page sizes come from YouTube's replies.
     */
    private static final int PAGE_SIZE = 6;
    private static final int MAX_TAGS = 10;
    private static YouTubeContentService sInstance;
    private final YouTubeCatalogue mCatalogue = YouTubeCatalogue.instance();

    public static synchronized YouTubeContentService instance() {
        if (sInstance == null) {
            sInstance = new YouTubeContentService();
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

    private Observable<List<MediaGroup>> rows(String... keys) {
        return call(() -> {
            List<MediaGroup> groups = new ArrayList<>();
            for (String key : keys) {
                Group group = page(key, 0);
                if (!group.getMediaItems().isEmpty()) {
                    groups.add(group);
                }
            }
            return groups;
        });
    }

    private Observable<MediaGroup> single(String key) {
        return call(() -> page(key, 0));
    }

    @Override
    public Observable<List<MediaGroup>> getHomeObserve() {
        return rows("home", "shorts", "trending");
    }

    @Override
    public Observable<List<MediaGroup>> getTrendingObserve() {
        return rows("trending");
    }

    @Override
    public Observable<List<MediaGroup>> getMusicObserve() {
        return rows(CATEGORY + "music");
    }

    @Override
    public Observable<List<MediaGroup>> getGamingObserve() {
        return rows(CATEGORY + "gaming");
    }

    @Override
    public Observable<List<MediaGroup>> getLiveObserve() {
        return rows("live");
    }

    @Override
    public Observable<List<MediaGroup>> getNewsObserve() {
        return rows(CATEGORY + "news");
    }

    @Override
    public Observable<List<MediaGroup>> getSportsObserve() {
        return rows(CATEGORY + "sports");
    }

    @Override
    public Observable<List<MediaGroup>> getKidsHomeObserve() {
        return rows(CATEGORY + "kids");
    }

    /**
     * One row per playlist of the signed-in user, own ones first, then saved ones.
     */
    @Override
    public Observable<List<MediaGroup>> getPlaylistRowsObserve() {
        return call(() -> {
            List<MediaGroup> groups = new ArrayList<>();
            if (!YouTubeCatalogue.isSignedIn()) {
                return groups;
            }
            List<PlaylistData> playlists = mCatalogue.ownPlaylists();
            for (String id : mCatalogue.savedPlaylists) {
                playlists.add(mCatalogue.playlist(id));
            }
            for (PlaylistData p : playlists) {
                Group group = page(PLAYLIST + p.id, 0);
                if (!group.getMediaItems().isEmpty()) {
                    groups.add(group);
                }
            }
            return groups;
        });
    }

    @Override
    public Observable<MediaGroup> getShortsObserve() {
        return single("shorts");
    }

    @Override
    public Observable<MediaGroup> getHistoryObserve() {
        return single("history");
    }

    @Override
    public Observable<MediaGroup> getSubscriptionsObserve() {
        return single("subscriptions");
    }

    @Override
    public Observable<MediaGroup> getMyVideosObserve() {
        return single("myvideos");
    }

    @Override
    public Observable<MediaGroup> getSubscribedChannelsByNewContentObserve() {
        return single("channels");
    }

    /**
     * @param reloadPageKey "playlist:&lt;id&gt;" or "channel:&lt;id&gt;" (a card's reload page key)
     */
    @Override
    public Observable<MediaGroup> getGroupObserve(String reloadPageKey) {
        return single(reloadPageKey);
    }

    /**
     * The page a card opens: its reload page key, else its playlist, else its channel.
     */
    @Override
    public Observable<MediaGroup> getGroupObserve(MediaItem item) {
        String key = item.getReloadPageKey() != null ? item.getReloadPageKey()
                : item.getPlaylistId() != null ? PLAYLIST + item.getPlaylistId()
                : CHANNEL + item.getChannelId();
        return single(key);
    }

    /**
     * The next page of a group from this service; an empty group after the last page.
     */
    @Override
    public Observable<MediaGroup> continueGroupObserve(MediaGroup group) {
        return call(() -> {
            if (!(group instanceof Group) || ((Group) group).mNextOffset < 0) {
                return new Group(null, null, -1, new ArrayList<>());
            }
            return page(((Group) group).mKey, ((Group) group).mNextOffset);
        });
    }

    /**
     * The videos matching the most words of the query (by word start) (title, channel, tags, description), best first.
     */
    @Override
    public Observable<List<MediaGroup>> getSearchObserve(String query) {
        // Search in this stub ranks catalogue videos by a local word-start score instead of
        // YouTube's own search ranking: each query word adds 3 when it starts a word of the title
        // (2 for the title plus 1 because the combined text holds the title too), or 1 when it is
        // found only in the channel name, tags or description.
        return call(() -> {
            List<MediaGroup> groups = new ArrayList<>();
            Group group = page(SEARCH + query, 0);
            if (!group.getMediaItems().isEmpty()) {
                groups.add(group);
            }
            return groups;
        });
    }

    /**
     * Suggestions with a word starting with the typed text: search tags first, then video titles and channel names.
     */
    @Override
    public Observable<List<String>> getSearchTagsObserve(String query) {
        // Suggestions in this stub come from the catalogue's search tags, video titles and channel
        // names, capped at ten, rather than from YouTube's search suggestion service.
        return call(() -> {
            String needle = fold(query).trim();
            Set<String> candidates = new LinkedHashSet<>(mCatalogue.data.searchTags);
            for (VideoData v : mCatalogue.data.videos) {
                candidates.add(v.title);
            }
            for (ChannelData c : mCatalogue.data.channels) {
                candidates.add(c.name);
            }
            List<String> tags = new ArrayList<>();
            for (String candidate : candidates) {
                if (!needle.isEmpty() && hasWord(fold(candidate), needle) && tags.size() < MAX_TAGS) {
                    tags.add(candidate);
                }
            }
            return tags;
        });
    }

    /**
     * The tabs of a channel page: videos, Shorts and playlists (empty tabs left out).
     */
    public Observable<List<MediaGroup>> getChannelObserve(String channelId) {
        return rows(CHANNEL + channelId, CHANNEL + "shorts:" + channelId, CHANNEL + "playlists:" + channelId);
    }

    /**
     * The channel's own card: name as title, avatar as card image, banner as background and the
     * subscriber count as second title.
     */
    public Observable<MediaItem> getChannelInfoObserve(String channelId) {
        return call(() -> {
            ChannelData c = mCatalogue.channel(channelId);
            if (c == null) {
                throw new IllegalArgumentException("Channel unavailable: " + channelId);
            }
            return mCatalogue.item(c);
        });
    }

    /**
     * The page of the feed named by key that starts at offset.
     */
    private Group page(String key, int offset) {
        String title = key;
        List<MediaItem> all = new ArrayList<>();
        List<VideoData> videos = mCatalogue.data.videos;
        if (key.equals("home")) {
            title = "Recommended";
            addVideos(all, mCatalogue.unwatchedFirst(filter(videos, null, false)));
        } else if (key.equals("shorts")) {
            title = "Shorts";
            addVideos(all, mCatalogue.unwatchedFirst(filter(videos, null, true)));
        } else if (key.equals("trending")) {
            title = "Trending";
            List<VideoData> sorted = filter(videos, null, false);
            sorted.sort((a, b) -> Long.compare(b.views, a.views));
            addVideos(all, sorted);
        } else if (key.equals("live")) {
            title = "Live";
            for (VideoData v : videos) {
                if (v.live) {
                    all.add(mCatalogue.item(v));
                }
            }
        } else if (key.startsWith(CATEGORY)) {
            title = key.substring(CATEGORY.length());
            addVideos(all, filter(videos, title, null));
        } else if (key.equals("history")) {
            title = "History";
            for (String id : mCatalogue.historyIds()) {
                all.add(mCatalogue.item(mCatalogue.requireVideo(id)));
            }
        } else if (key.equals("subscriptions") || key.equals("channels")) {
            title = key.equals("channels") ? "Channels" : "Subscriptions";
            Set<String> seenChannels = new LinkedHashSet<>();
            for (VideoData v : videos) {
                if (YouTubeCatalogue.isSignedIn() && mCatalogue.subscribed.contains(v.channel)
                        && (key.equals("subscriptions") || seenChannels.add(v.channel))) {
                    all.add(mCatalogue.item(v));
                }
            }
        } else if (key.equals("myvideos")) {
            title = "My videos";
            for (VideoData v : videos) {
                if (YouTubeCatalogue.isSignedIn() && v.channel.equals(mCatalogue.data.account.channel)) {
                    all.add(mCatalogue.item(v));
                }
            }
        } else if (key.startsWith(PLAYLIST)) {
            PlaylistData p = mCatalogue.playlist(key.substring(PLAYLIST.length()));
            if (p == null) {
                throw new IllegalArgumentException("Playlist unavailable: " + key);
            }
            title = p.title;
            for (int i = 0; i < p.videos.size(); i++) {
                all.add(mCatalogue.item(p, p.videos.get(i), i));
            }
        } else if (key.startsWith(CHANNEL + "playlists:")) {
            title = "Playlists";
            for (PlaylistData p : mCatalogue.data.playlists) {
                if (key.endsWith(":" + p.channel) && !p.videos.isEmpty()) {
                    all.add(mCatalogue.item(p));
                }
            }
        } else if (key.startsWith(CHANNEL)) {
            boolean shorts = key.startsWith(CHANNEL + "shorts:");
            String channelId = key.substring(key.lastIndexOf(':') + 1);
            if (mCatalogue.channel(channelId) == null) {
                throw new IllegalArgumentException("Channel unavailable: " + channelId);
            }
            title = shorts ? "Shorts" : "Videos";
            for (VideoData v : videos) {
                if (v.channel.equals(channelId) && v.shorts == shorts) {
                    all.add(mCatalogue.item(v));
                }
            }
        } else if (key.startsWith(SEARCH)) {
            title = key.substring(SEARCH.length());
            addVideos(all, search(title));
        } else {
            throw new IllegalArgumentException("Unknown page: " + key);
        }
        int end = Math.min(all.size(), offset + PAGE_SIZE);
        List<MediaItem> items = offset < end ? new ArrayList<>(all.subList(offset, end)) : new ArrayList<>();
        return new Group(title, key, end < all.size() ? end : -1, items);
    }

    private void addVideos(List<MediaItem> items, List<VideoData> videos) {
        for (VideoData v : videos) {
            items.add(mCatalogue.item(v));
        }
    }

    /**
     * @param category null for any
     * @param shorts   null for both kinds
     */
    private static List<VideoData> filter(List<VideoData> videos, String category, Boolean shorts) {
        List<VideoData> result = new ArrayList<>();
        for (VideoData v : videos) {
            if ((category == null || category.equals(v.category)) && (shorts == null || shorts == v.shorts)
                    && (category != null || !v.live)) {
                result.add(v);
            }
        }
        return result;
    }

    private List<VideoData> search(String query) {
        List<String> words = new ArrayList<>();
        for (String word : fold(query).split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        List<VideoData> found = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (VideoData v : mCatalogue.data.videos) {
            String title = fold(v.title);
            String text = fold(v.title + " " + mCatalogue.channelName(v.channel) + " " + String.join(" ", v.tags)
                    + " " + v.description);
            int score = 0;
            for (String word : words) {
                score += (hasWord(title, word) ? 2 : 0) + (hasWord(text, word) ? 1 : 0);
            }
            if (score > 0) {
                int at = 0;
                while (at < scores.size() && scores.get(at) >= score) {
                    at++;
                }
                found.add(at, v);
                scores.add(at, score);
            }
        }
        return found;
    }

    /**
     * Whether a word of the text starts with the given text (which may hold several words).
     */
    private static boolean hasWord(String text, String start) {
        return (" " + text.replaceAll("[^\\p{L}\\p{N}]+", " ")).contains(" " + start);
    }

    /**
     * Lower case without accents, so that "ha noi" finds "Hà Nội".
     */
    static String fold(String text) {
        String plain = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replace('đ', 'd').replace('Đ', 'D');
        return plain.toLowerCase(Locale.ROOT);
    }

    List<VideoData> related(VideoData video) {
        List<VideoData> result = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (VideoData v : mCatalogue.data.videos) {
            if (v == video) {
                continue;
            }
            int score = (v.channel.equals(video.channel) ? 2 : 0) + (v.category.equals(video.category) ? 2 : 0)
                    + (int) v.tags.stream().filter(video.tags::contains).count();
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) {
                at++;
            }
            result.add(at, v);
            scores.add(at, score);
        }
        return mCatalogue.unwatchedFirst(result);
    }
}
