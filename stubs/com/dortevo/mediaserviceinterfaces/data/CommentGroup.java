// Stand-in for the maker's mediaserviceinterfaces library: a page of comments.
package com.dortevo.mediaserviceinterfaces.data;

import java.util.List;

public interface CommentGroup {
    List<CommentItem> getComments();

    /**
     * The key of the next page, or null on the last page.
     */
    String getNextCommentsKey();
}
