/*
 * Starts a video on one of the activity's two render views, chosen by whether it carries DRM data,
 * then applies any pending resume position.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.view.View

import com.dortevo.smartyoutubetv2.common.app.models.data.Video

class StartPlaybackAction(
        private val video: Video,
        private val activity: MobileIptvPlayerActivity
) : () -> Unit {
    override fun invoke() {
        // A single non-empty DRM field is enough to count the video as DRM.
        val hasDrm = !video.drmLicenseType.isNullOrEmpty() || !video.drmLicenseKey.isNullOrEmpty() || !video.drmUuid.isNullOrEmpty()

        // DRM streams are rendered on the SurfaceView, others on the TextureView
        if (hasDrm) {
            // The unused view is hidden before the chosen one is shown, so only one view is
            // visible.
            activity.playerSurface.visibility = View.GONE
            activity.playerSurfaceView.visibility = View.VISIBLE
            activity.player?.play(video, activity.playerSurfaceView, activity.playerVideoContainer)
        } else {
            activity.playerSurfaceView.visibility = View.GONE
            activity.playerSurface.visibility = View.VISIBLE
            activity.player?.play(video, activity.playerSurface, activity.playerVideoContainer)
        }

        if (activity.pendingResumePositionMs > 0) {
            val resumePos = activity.pendingResumePositionMs
            // The position is cleared before posting so a later start does not seek again; zero or
            // less means no resume.
            activity.pendingResumePositionMs = 0
            activity.handler.postDelayed({
                activity.player?.seekTo(resumePos)
                activity.player?.play()
            }, 500)
        }
    }
}
