// Stand-in for the maker's mediaserviceinterfaces library: the comments of a media service.
package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.data.CommentGroup;

import io.reactivex.Observable;

public interface CommentsService {
    /**
     * A page of comments, for a video's comments key or a next-page key.
     */
    Observable<CommentGroup> getCommentsObserve(String commentsKey);
}
