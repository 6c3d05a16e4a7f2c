// Stand-in for the maker's mediaserviceinterfaces library: the watch-page details of one video.
package com.dortevo.mediaserviceinterfaces.data;

import java.util.List;

public interface MediaItemMetadata {
    String getTitle();

    String getDescription();

    String getAuthor();

    String getAuthorImageUrl();

    String getViewCount();

    String getLikeCount();

    String getPublishedDate();

    String getSubscriberCount();

    /**
     * The key for CommentsService.getCommentsObserve, or null when comments are off.
     */
    String getCommentsKey();

    boolean isLive();

    boolean isSubscribed();

    /**
     * 0 none, 1 liked, 2 disliked.
     */
    int getLikeStatus();

    List<MediaGroup> getSuggestions();
}
