// Stand-in for the maker's mediaserviceinterfaces library: one comment.
package com.dortevo.mediaserviceinterfaces.data;

public interface CommentItem {
    String getId();

    String getMessage();

    String getAuthorName();

    String getAuthorPhoto();

    String getPublishedDate();

    /**
     * The key of this comment's replies, or null.
     */
    String getNestedCommentsKey();

    boolean isLiked();

    String getLikeCount();

    String getReplyCount();

    boolean isEmpty();
}
