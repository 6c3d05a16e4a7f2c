package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import com.dortevo.googlecommon.common.helpers.YouTubeHelper
import com.dortevo.smartyoutubetv2.common.app.models.data.Video

/**
 * Central "is this a Shorts video?" check.
 *
 * The signals checked, in order:
 *   1. The `isShorts` / `belongsToShorts` flags of the Video.
 *   2. The `videoUrl` containing `/shorts/`.
 *   3. The MediaItem (when present, via [Video.toMediaItem]).
 *   4. Thumbnail-URL fingerprints seen on Shorts cards.
 */
object ShortsHelper {

    @JvmStatic
    fun isShorts(video: Video?): Boolean {
        if (video == null) return false
        if (video.isShorts) return true
        if (video.belongsToShorts()) return true

        // A missing URL counts as empty, so the check is simply false.
        val videoUrl = video.videoUrl ?: ""
        if (videoUrl.contains("/shorts/")) return true

        // The MediaItem signals apply only when toMediaItem returns an item.
        val item = video.toMediaItem()
        if (item != null) {
            if (item.isShorts) return true
            if (YouTubeHelper.isShorts(item, true)) return true
        }

        // The card image is preferred, with the background image as fallback; matching is by
        // substring.
        val thumbUrl = video.cardImageUrl ?: video.bgImageUrl ?: ""
        if (thumbUrl.contains("-AG2CIACgA-")
            || thumbUrl.contains("-oaymwEmCIAFEOAD8quKqQMa8AEB-AHOBYAC")) {
            return true
        }

        video.durationMs

        return false
    }
}
