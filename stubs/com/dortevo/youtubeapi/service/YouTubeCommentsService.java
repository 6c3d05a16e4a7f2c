// Stand-in for the maker's youtubeapi library: a video's comments, page by page, from the local
// catalogue (YouTubeCatalogue). A key is "comments:<videoId>:<offset>"; a bare video id stands
// for its first page.
package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.CommentsService;
import com.dortevo.mediaserviceinterfaces.data.CommentGroup;
import com.dortevo.mediaserviceinterfaces.data.CommentItem;
import com.dortevo.youtubeapi.service.YouTubeCatalogue.CommentData;
import com.dortevo.youtubeapi.service.YouTubeCatalogue.VideoData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;

public class YouTubeCommentsService implements CommentsService {
    private static final String PREFIX = "comments:";
    /**
     * Pages hold five comments here, fewer than a page of comments on YouTube, so paging shows
     * even on short catalogue lists.
     */
    private static final int PAGE_SIZE = 5;
    private static YouTubeCommentsService sInstance;
    private final YouTubeCatalogue mCatalogue = YouTubeCatalogue.instance();

    public static synchronized YouTubeCommentsService instance() {
        if (sInstance == null) {
            sInstance = new YouTubeCommentsService();
        }
        return sInstance;
    }

    static String key(String videoId, int offset) {
        return PREFIX + videoId + ":" + offset;
    }

    /**
     * The page of comments of the key, oldest first, with the key of the next page (null on the last).
     */
    @Override
    public Observable<CommentGroup> getCommentsObserve(String commentsKey) {
        return Observable.fromCallable(() -> {
            String videoId = commentsKey;
            int offset = 0;
            if (commentsKey.startsWith(PREFIX)) {
                int colon = commentsKey.lastIndexOf(':');
                videoId = commentsKey.substring(PREFIX.length(), colon);
                offset = Integer.parseInt(commentsKey.substring(colon + 1));
            }
            List<CommentItem> page = new ArrayList<>();
            String nextKey;
            synchronized (mCatalogue) {
                VideoData video = mCatalogue.requireVideo(videoId);
                if (video.commentsOff) {
                    throw new IllegalStateException("Comments are turned off");
                }
                List<CommentData> all = mCatalogue.data.comments.getOrDefault(videoId, Collections.emptyList());
                int end = Math.min(all.size(), offset + PAGE_SIZE);
                for (int i = offset; i < end; i++) {
                    page.add(comment(videoId + "." + i, all.get(i)));
                }
                nextKey = end < all.size() ? key(videoId, end) : null;
            }
            return new CommentGroup() {
                @Override public List<CommentItem> getComments() { return page; }
                @Override public String getNextCommentsKey() { return nextKey; }
            };
        });
    }

    private CommentItem comment(String id, CommentData data) {
        // Every comment gets the same stock avatar, and none has replies or the user's like,
        // unlike YouTube, where each shows its author's picture and may hold a reply thread.
        String avatar = mCatalogue.url("media/avatar.png");
        return new CommentItem() {
            @Override public String getId() { return id; }
            @Override public String getMessage() { return data.text; }
            @Override public String getAuthorName() { return data.author; }
            @Override public String getAuthorPhoto() { return avatar; }
            @Override public String getPublishedDate() { return data.published; }
            @Override public String getNestedCommentsKey() { return null; }
            @Override public boolean isLiked() { return false; }
            @Override public String getLikeCount() { return YouTubeCatalogue.count(data.likes); }
            @Override public String getReplyCount() { return null; }
            @Override public boolean isEmpty() { return false; }
        };
    }
}
