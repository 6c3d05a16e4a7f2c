/*
 * Forwards a video to MobilePlaybackHelper together with the presenter's latest context; the
 * presenter itself keeps no playback state.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobilePlaybackHelper;

/**
 * Opens a video in the YouTube player (MobilePlayerActivity, or the Shorts player for a Short).
 */
public class PlaybackPresenter extends BasePresenter<Void> {
    private static PlaybackPresenter sInstance;

    private PlaybackPresenter(Context context) {
        super(context);
    }

    public static PlaybackPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new PlaybackPresenter(context);
        }
        sInstance.setContext(context);
        return sInstance;
    }

    /**
     * The helper receives whatever context the most recent instance call supplied.
     */
    public void openVideo(Video video) {
        MobilePlaybackHelper.open(getContext(), video);
    }
}
