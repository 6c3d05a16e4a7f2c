// Stand-in for the maker's mediaserviceinterfaces library: the details and streams of one video.
package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaItemMetadata;

import io.reactivex.Observable;

public interface MediaItemService {
    Observable<MediaItemMetadata> getMetadataObserve(String videoId);

    Observable<MediaItemMetadata> getMetadataObserve(String videoId, String playlistId, int playlistIndex, String playlistParams);

    Observable<MediaItemFormatInfo> getFormatInfoObserve(String videoId);
}
