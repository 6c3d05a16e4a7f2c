/*
 * Adapts a MobilePlayerActivity into a (Video) -> Unit callback that passes each selected related
 * video to its openNewVideo.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import com.dortevo.smartyoutubetv2.common.app.models.data.Video

private class RelatedVideoSelectedListener1(private val activity: MobilePlayerActivity) : (Video) -> kotlin.Unit {
    override operator fun invoke(selected: Video) {
        activity.openNewVideo(selected)
    }
}
