// Stand-in for the maker's googlecommon library: YouTube-specific checks on media items.
package com.dortevo.googlecommon.common.helpers;

import com.dortevo.mediaserviceinterfaces.data.MediaItem;

public final class YouTubeHelper {
    /**
     * Shorts last at most a minute (a second of slack for rounding).
     */
    private static final long SHORTS_MAX_DURATION_MS = 61_000;

    private YouTubeHelper() {
    }

    /**
     * Whether the item is a Short: flagged as one, or, when checkDuration is set, a video that
     * is not live and no longer than a Short may be.
     */
    public static boolean isShorts(MediaItem item, boolean checkDuration) {
        if (item == null) {
            return false;
        }
        if (item.isShorts()) {
            return true;
        }
        long durationMs = item.getDurationMs();
        return checkDuration && !item.isLive() && durationMs > 0 && durationMs <= SHORTS_MAX_DURATION_MS;
    }
}
