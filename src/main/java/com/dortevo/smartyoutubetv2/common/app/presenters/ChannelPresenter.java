/*
 * Loads a channel's header and its tabs in parallel and turns each tab into a VideoGroup whose id
 * is its position. When the view scrolls to the end of a tab, it fetches the next page of that
 * tab. mGroups and mLastPages share those ids: the map holds the last fetched page of each tab
 * that may still have more. Only one load and one page request are in flight at a time, and a new
 * load disposes both.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ChannelView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.youtubeapi.service.YouTubeContentService;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * A channel page: its header card and one group a tab (videos, Shorts, playlists), each paged on
 * demand. The view loads the pending channel as soon as it is set.
 */
public class ChannelPresenter extends BasePresenter<ChannelView> {
    private static ChannelPresenter sInstance;
    private final List<VideoGroup> mGroups = new ArrayList<>();
    /**
     * Maps a tab id to its newest page, which is the input for the next continuation. A missing
     * key means the tab is finished or was never loaded.
     */
    private final Map<Integer, MediaGroup> mLastPages = new HashMap<>();
    private ChannelView mView;
    private String mChannelId;
    private Video mChannel;
    private Disposable mLoadAction;
    /**
     * Non-null and not disposed only while a page request is pending, which blocks further scroll
     * requests.
     */
    private Disposable mContinueAction;

    private ChannelPresenter(Context context) {
        super(context);
    }

    public static ChannelPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new ChannelPresenter(context);
        }
        sInstance.setContext(context);
        return sInstance;
    }

    public void setView(ChannelView view) {
        mView = view;
        // A view that arrives after openChannel picks up the pending channel here.
        if (mView != null && mChannelId != null) {
            loadChannel();
        }
    }

    public void onViewDestroyed() {
        mView = null;
        RxHelper.disposeActions(mLoadAction, mContinueAction);
    }

    public void openChannel(Video item) {
        if (item != null) {
            openChannel(item.channelId);
        }
    }

    /**
     * Reloads a live channel screen in place and brings it to front, else starts one.
     */
    public void openChannel(String channelId) {
        if (channelId == null) {
            return;
        }
        mChannelId = channelId;
        // Cleared so that getChannel returns null until the new header arrives.
        mChannel = null;
        if (mView != null) {
            loadChannel();
        }
        ViewManager.instance(getContext()).startView(ChannelView.class);
    }

    public String getChannelId() {
        return mChannelId;
    }

    public Video getChannel() {
        return mChannel;
    }

    private void loadChannel() {
        // Drops any pending load or page of the previous channel before its groups are cleared, so
        // late results cannot land in the new list.
        RxHelper.disposeActions(mLoadAction, mContinueAction);
        mGroups.clear();
        mLastPages.clear();
        mView.clear();
        mView.showProgressBar(true);
        String channelId = mChannelId;
        YouTubeContentService service = YouTubeServiceManager.instance().getContentService();
        // zip waits for both the info and the tab list. The header is set inside the combiner on
        // the io thread, before the groups reach the main thread.
        mLoadAction = Observable.zip(service.getChannelInfoObserve(channelId), service.getChannelObserve(channelId),
                        (info, groups) -> {
                            mChannel = Video.from(info);
                            return groups;
                        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(groups -> {
                    for (MediaGroup group : groups) {
                        // Ids follow arrival order: three tabs get 0, 1 and 2, which match their
                        // indexes in mGroups at this point.
                        int id = mGroups.size();
                        mLastPages.put(id, group);
                        VideoGroup videoGroup = new VideoGroup(id, group.getTitle(), toVideos(group, new ArrayList<>()));
                        mGroups.add(videoGroup);
                        mView.update(videoGroup);
                    }
                    mView.showProgressBar(false);
                }, error -> {
                    if (mView != null) {
                        mView.showProgressBar(false);
                    }
                });
    }

    /**
     * The next page of the tab holding this video, sent as the whole tab so far. Ignored while a
     * page is on its way and after a tab's last page.
     */
    public void onScrollEnd(Video item) {
        if (item == null || mView == null || (mContinueAction != null && !mContinueAction.isDisposed())) {
            return;
        }
        // Scans every group and keeps the last one whose list contains the item, using Video's
        // equals.
        VideoGroup current = null;
        for (VideoGroup group : mGroups) {
            if (group.getVideos().contains(item)) {
                current = group;
            }
        }
        MediaGroup lastPage = current != null ? mLastPages.get(current.getId()) : null;
        // No stored page means the tab is exhausted or the item is in no tab, so nothing is
        // requested.
        if (lastPage == null) {
            return;
        }
        VideoGroup tab = current;
        mContinueAction = YouTubeServiceManager.instance().getContentService().continueGroupObserve(lastPage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(next -> {
                    mContinueAction = null;
                    if (next.getMediaItems() == null || next.getMediaItems().isEmpty()) {
                        // An empty or missing item list marks the end of the tab: the key is
                        // removed, and later scrolls on this tab return early.
                        mLastPages.remove(tab.getId());
                        return;
                    }
                    mLastPages.put(tab.getId(), next);
                    // Builds a new group with the same id and title, copying the old videos into a
                    // fresh list so the old group is left unchanged. For example, 20 videos so far
                    // plus a page of 10 give 30.
                    VideoGroup merged = new VideoGroup(tab.getId(), tab.getTitle(), toVideos(next, new ArrayList<>(tab.getVideos())));
                    // Puts the merged group into the old group's slot, so the next search and
                    // merge build on it.
                    mGroups.set(mGroups.indexOf(tab), merged);
                    if (mView != null) {
                        mView.update(merged);
                    }
                }, error -> mContinueAction = null);
    }

    /**
     * Appends one Video per media item to the given list and returns that same list; a group with
     * null items adds nothing.
     */
    private static List<Video> toVideos(MediaGroup group, List<Video> videos) {
        if (group.getMediaItems() != null) {
            for (MediaItem mediaItem : group.getMediaItems()) {
                videos.add(Video.from(mediaItem));
            }
        }
        return videos;
    }
}
