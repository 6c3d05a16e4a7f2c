/*
 * Plain data holders for video search and trending result pages and for video, channel and
 * playlist records. They have no methods or constructors, so every field is public, mutable and
 * starts at its Java default (null, 0 or false) until set.
 */
package com.dortevo.smartyoutubetv2.common.dailymotion;

import java.util.List;

/**
 * Dailymotion API data models
 */
public class DailymotionModels {

    /**
     * One page of videos with its paging counters; list stays null, not empty, when nothing
     * assigns it.
     */
    public static class SearchResponse {
        public List<Video> list;

        public int limit;

        public int page;

        public int total;

        public boolean hasMore;
    }

    /**
     * Same fields as SearchResponse but a separate type, so one page kind cannot be passed where
     * the other is expected.
     */
    public static class TrendingResponse {
        public List<Video> list;

        public int limit;

        public int page;

        public int total;

        public boolean hasMore;
    }

    /**
     * The four thumbnail fields are independent, and each stays null unless set.
     */
    public static class Video {
        public String id;

        public String title;

        public String description;

        public long duration;

        public String thumbnailUrl;

        public String thumbnail360Url;

        public String thumbnail720Url;

        public String thumbnail1080Url;

        public String ownerUsername;

        public String ownerScreenname;

        public String ownerAvatarUrl;

        public long createdTime;

        public long viewsTotal;

        public String uploadDate;

        public String url;
        public String ownerName;
        public String channelName;
    }

    public static class Channel {
        public String id;

        public String username;

        public String screenname;

        public String description;

        public String avatarUrl;

        public long followersTotal;

        public long videosTotal;
    }

    public static class Playlist {
        public String id;

        public String name;

        public String ownerId;

        public String ownerName;

        public long videosTotal;

        public String thumbnailUrl;
    }
}
