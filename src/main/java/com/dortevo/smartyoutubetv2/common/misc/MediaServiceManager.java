package com.dortevo.smartyoutubetv2.common.misc;

import com.dortevo.googleapi.oauth2.impl.GoogleSignInService;
import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;

/**
 * The app's way to the YouTube service for what isn't tied to one screen: the signed-in account
 * and the watch history.
 */
public class MediaServiceManager {
    private static MediaServiceManager sInstance;

    public static synchronized MediaServiceManager instance() {
        if (sInstance == null) {
            sInstance = new MediaServiceManager();
        }
        return sInstance;
    }

    /**
     * @return null when signed out
     */
    public Account getSelectedAccount() {
        return GoogleSignInService.instance().getSelectedAccount();
    }

    /**
     * Records the video and its position in the YouTube watch history, in the background. Videos
     * of other sources (no video id) are skipped.
     */
    public void updateHistory(Video video, long positionMs) {
        if (video == null || !video.hasVideo()) {
            return;
        }
        RxHelper.execute(YouTubeMediaItemService.instance().updateHistoryObserve(video.videoId, positionMs), null, null);
    }
}
