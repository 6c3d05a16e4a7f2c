// Stand-in for the maker's mediaserviceinterfaces library: the feeds, groups and search of a
// media service.
package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;

import java.util.List;

import io.reactivex.Observable;

public interface ContentService {
    Observable<List<MediaGroup>> getHomeObserve();

    Observable<List<MediaGroup>> getTrendingObserve();

    Observable<List<MediaGroup>> getMusicObserve();

    Observable<List<MediaGroup>> getGamingObserve();

    Observable<List<MediaGroup>> getLiveObserve();

    Observable<List<MediaGroup>> getNewsObserve();

    Observable<List<MediaGroup>> getSportsObserve();

    Observable<List<MediaGroup>> getKidsHomeObserve();

    Observable<List<MediaGroup>> getPlaylistRowsObserve();

    Observable<MediaGroup> getShortsObserve();

    Observable<MediaGroup> getHistoryObserve();

    Observable<MediaGroup> getSubscriptionsObserve();

    Observable<MediaGroup> getMyVideosObserve();

    Observable<MediaGroup> getSubscribedChannelsByNewContentObserve();

    /**
     * The group behind a reload page key.
     */
    Observable<MediaGroup> getGroupObserve(String reloadPageKey);

    /**
     * The group that an item opens (its playlist, mix or channel).
     */
    Observable<MediaGroup> getGroupObserve(MediaItem item);

    /**
     * The next page of a group; an empty group when there is none.
     */
    Observable<MediaGroup> continueGroupObserve(MediaGroup group);

    Observable<List<MediaGroup>> getSearchObserve(String query);

    Observable<List<String>> getSearchTagsObserve(String query);
}
