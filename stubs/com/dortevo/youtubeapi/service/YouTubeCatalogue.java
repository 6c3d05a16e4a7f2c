// Stand-in for YouTube itself, which can't be reached here: the shared catalogue behind the
// youtubeapi stand-in services. It loads stubs/data/youtube/catalogue.json (channels, videos,
// playlists, comments, search tags; clips and images beside it are handed out as file:// URLs)
// and keeps the user's state for this process: likes, subscriptions, own and saved playlists,
// watch history. The file is found through -Dyoutube.catalogue, else under ${basedir}/stubs.
package com.dortevo.youtubeapi.service;

import com.dortevo.googleapi.oauth2.impl.GoogleSignInService;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class YouTubeCatalogue {
    static final class Data {
        AccountData account;
        List<ChannelData> channels = new ArrayList<>();
        List<VideoData> videos = new ArrayList<>();
        List<PlaylistData> playlists = new ArrayList<>();
        Map<String, List<CommentData>> comments = new HashMap<>();
        List<String> searchTags = new ArrayList<>();
    }

    public static final class AccountData {
        public String name;
        public String email;
        public String avatar;
        public String channel;
    }

    static final class ChannelData {
        String id;
        String name;
        String avatar;
        String banner;
        long subscribers;
    }

    static final class VideoData {
        String id;
        String title;
        String channel;
        String category;
        String description;
        String published;
        String stream;
        String thumb;
        long duration;
        long views;
        long likes;
        boolean shorts;
        boolean live;
        boolean commentsOff;
        List<String> tags = new ArrayList<>();
    }

    static final class PlaylistData {
        String id;
        String title;
        String channel;
        List<String> videos = new ArrayList<>();
    }

    static final class CommentData {
        String author;
        String text;
        String published;
        long likes;
    }

    /**
     * A video, playlist or channel card.
     */
    static final class Item implements MediaItem {
        String videoId;
        String title;
        String secondTitle;
        String author;
        String channelId;
        String playlistId;
        int playlistIndex = -1;
        String cardImageUrl;
        String backgroundImageUrl;
        String badgeText;
        long durationMs;
        boolean live;
        boolean shorts;
        String reloadPageKey;

        @Override public String getVideoId() { return videoId; }
        @Override public String getTitle() { return title; }
        @Override public String getSecondTitle() { return secondTitle; }
        @Override public String getAuthor() { return author; }
        @Override public String getChannelId() { return channelId; }
        @Override public String getPlaylistId() { return playlistId; }
        @Override public int getPlaylistIndex() { return playlistIndex; }
        @Override public String getParams() { return null; }
        @Override public String getCardImageUrl() { return cardImageUrl; }
        @Override public String getBackgroundImageUrl() { return backgroundImageUrl; }
        @Override public String getBadgeText() { return badgeText; }
        @Override public long getDurationMs() { return durationMs; }
        @Override public boolean isLive() { return live; }
        @Override public boolean isShorts() { return shorts; }
        @Override public String getReloadPageKey() { return reloadPageKey; }
    }

    /**
     * One page of a feed. The key names the feed and the offset where the next page starts, so
     * that a continuation computes the feed again from the current state.
     */
    public static final class Group implements MediaGroup {
        final String mTitle;
        final String mKey;
        final int mNextOffset;
        final List<MediaItem> mItems;

        Group(String title, String key, int nextOffset, List<MediaItem> items) {
            mTitle = title;
            mKey = key;
            mNextOffset = nextOffset;
            mItems = items;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public List<MediaItem> getMediaItems() {
            return mItems;
        }
    }

    private static YouTubeCatalogue sInstance;

    final Data data;
    private final Path mDir;
    /**
     * Likes, dislikes, subscriptions, saved playlists and watch history are kept only in these
     * fields while the process runs, so a restart forgets them, unlike YouTube, which keeps them
     * on the account.
     */
    final Set<String> liked = new LinkedHashSet<>();
    final Set<String> disliked = new LinkedHashSet<>();
    final Set<String> subscribed = new LinkedHashSet<>();
    final Set<String> savedPlaylists = new LinkedHashSet<>();
    /**
     * Watched video ids, most recent first, with the last position.
     */
    final LinkedHashMap<String, Long> history = new LinkedHashMap<>();

    public static synchronized YouTubeCatalogue instance() {
        if (sInstance == null) {
            sInstance = new YouTubeCatalogue();
        }
        return sInstance;
    }

    private YouTubeCatalogue() {
        String file = System.getProperty("youtube.catalogue");
        Path path = file != null ? Paths.get(file)
                : Paths.get(System.getProperty("basedir", ""), "stubs", "data", "youtube", "catalogue.json");
        path = path.toAbsolutePath().normalize();
        mDir = path.getParent();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("YouTube catalogue not readable: " + path, e);
        }
    }

    public AccountData getAccountData() {
        return data.account;
    }

    /**
     * A catalogue path (relative to the catalogue file) as a file:// URL.
     */
    public String url(String relative) {
        return relative == null ? null : mDir.resolve(relative).toUri().toString();
    }

    /**
     * Account actions need the signed-in account, as on the real service.
     */
    static void requireAccount() {
        if (GoogleSignInService.instance().getSelectedAccount() == null) {
            throw new IllegalStateException("Sign in to your Google account first");
        }
    }

    static boolean isSignedIn() {
        return GoogleSignInService.instance().getSelectedAccount() != null;
    }

    VideoData video(String videoId) {
        for (VideoData v : data.videos) {
            if (v.id.equals(videoId)) {
                return v;
            }
        }
        return null;
    }

    VideoData requireVideo(String videoId) {
        VideoData v = video(videoId);
        if (v == null) {
            throw new IllegalArgumentException("Video unavailable: " + videoId);
        }
        return v;
    }

    ChannelData channel(String channelId) {
        for (ChannelData c : data.channels) {
            if (c.id.equals(channelId)) {
                return c;
            }
        }
        return null;
    }

    PlaylistData playlist(String playlistId) {
        for (PlaylistData p : data.playlists) {
            if (p.id.equals(playlistId)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The playlists of the signed-in user's own channel.
     */
    List<PlaylistData> ownPlaylists() {
        List<PlaylistData> result = new ArrayList<>();
        for (PlaylistData p : data.playlists) {
            if (p.channel.equals(data.account.channel)) {
                result.add(p);
            }
        }
        return result;
    }

    String channelName(String channelId) {
        ChannelData c = channel(channelId);
        return c != null ? c.name : null;
    }

    Item item(VideoData v) {
        Item item = new Item();
        item.videoId = v.id;
        item.title = v.title;
        item.author = channelName(v.channel);
        item.channelId = v.channel;
        item.secondTitle = v.live ? count(v.views) + " watching" : count(v.views) + " views • " + v.published;
        // A video without its own thumb gets one of two stock images, picked only by whether it is
        // a short, unlike YouTube, where each video has its own thumbnail.
        item.cardImageUrl = url(v.thumb != null ? v.thumb : v.shorts ? "media/thumb_short.jpg" : "media/thumb.jpg");
        item.backgroundImageUrl = item.cardImageUrl;
        item.durationMs = v.duration * 1000;
        item.badgeText = v.live ? "LIVE" : duration(v.duration);
        item.live = v.live;
        item.shorts = v.shorts;
        return item;
    }

    Item item(PlaylistData p, String videoId, int index) {
        Item item = item(requireVideo(videoId));
        item.playlistId = p.id;
        item.playlistIndex = index;
        return item;
    }

    /**
     * A playlist card: it has no video, and opens the playlist through its reload page key.
     */
    Item item(PlaylistData p) {
        Item item = new Item();
        item.playlistId = p.id;
        item.title = p.title;
        item.author = channelName(p.channel);
        item.channelId = p.channel;
        item.secondTitle = p.videos.size() + " videos";
        item.badgeText = item.secondTitle;
        // Every playlist card shows the same stock image in this stub, unlike YouTube, where a
        // playlist's card shows a thumbnail from its videos.
        item.cardImageUrl = url("media/thumb.jpg");
        item.backgroundImageUrl = item.cardImageUrl;
        item.reloadPageKey = YouTubeContentService.PLAYLIST + p.id;
        return item;
    }

    Item item(ChannelData c) {
        Item item = new Item();
        item.channelId = c.id;
        item.title = c.name;
        item.author = c.name;
        item.secondTitle = count(c.subscribers + (subscribed.contains(c.id) ? 1 : 0)) + " subscribers";
        item.cardImageUrl = url(c.avatar);
        item.backgroundImageUrl = url(c.banner);
        item.reloadPageKey = YouTubeContentService.CHANNEL + c.id;
        return item;
    }

    /**
     * Counts are always formatted with Locale.ROOT and English suffixes, unlike YouTube, which
     * localizes them: 1_200_000 gives "1.2M", and 2_000 gives "2.0", trimmed to "2K".
     */
    static String count(long n) {
        if (n >= 1_000_000) {
            return trim(String.format(Locale.ROOT, "%.1f", n / 1_000_000.0)) + "M";
        }
        if (n >= 1_000) {
            return trim(String.format(Locale.ROOT, "%.1f", n / 1_000.0)) + "K";
        }
        return String.valueOf(n);
    }

    private static String trim(String number) {
        return number.endsWith(".0") ? number.substring(0, number.length() - 2) : number;
    }

    static String duration(long seconds) {
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Unwatched videos first, each part in catalogue order.
     */
    List<VideoData> unwatchedFirst(List<VideoData> videos) {
        List<VideoData> result = new ArrayList<>();
        List<VideoData> watched = new ArrayList<>();
        for (VideoData v : videos) {
            (history.containsKey(v.id) ? watched : result).add(v);
        }
        result.addAll(watched);
        return result;
    }

    List<String> historyIds() {
        List<String> ids = new ArrayList<>(history.keySet());
        Collections.reverse(ids);
        return ids;
    }
}
