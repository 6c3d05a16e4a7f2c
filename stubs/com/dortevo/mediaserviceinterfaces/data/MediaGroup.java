// Stand-in for the maker's mediaserviceinterfaces library: a row or page of media items.
package com.dortevo.mediaserviceinterfaces.data;

import java.util.List;

public interface MediaGroup {
    List<MediaItem> getMediaItems();

    String getTitle();
}
