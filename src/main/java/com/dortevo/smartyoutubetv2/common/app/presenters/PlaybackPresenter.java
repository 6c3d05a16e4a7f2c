package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;

/**
 * Early smallest version (dm-local), so that DailymotionCardPresenter compiles until the
 * yt-service branch's PlaybackPresenter comes into the build; take that one on a merge.
 */
public class PlaybackPresenter {
    public static PlaybackPresenter instance(Context context) {
        return new PlaybackPresenter();
    }

    public void openVideo(Video video) {
    }
}
