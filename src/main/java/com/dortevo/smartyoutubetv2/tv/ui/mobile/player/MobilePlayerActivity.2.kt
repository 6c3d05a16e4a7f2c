package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.dortevo.sharedutils.helpers.Helpers
import com.dortevo.sharedutils.rx.RxHelper
import com.dortevo.smartyoutubetv2.common.misc.AppMediaNotificationManager
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.misc.PlaybackWakeService
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView
import io.reactivex.disposables.Disposable

/**
 * Registered elsewhere with GlobalPlaybackManager and unregistered in onDestroy.
 */
class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {
    private lateinit var embedPlayerView: EmbedPlayerView

    private var metadataDisposable: Disposable? = null
    private var commentsDisposable: Disposable? = null

    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private var isBackPressed = false

    private val updateTimeRunnable: Runnable

    private val hideControlsRunnable: Runnable

    override fun onUserInteraction() {
        super.onUserInteraction()
        ScreenKeepAliveManager.instance(this).onUserInteraction(this)
    }

    override fun onPause() {
        super.onPause()
        // Save current position and add to watch history
        saveCurrentPositionAndHistory()
        // Back pressed, finishing or running on a TV device: stop playback.
        // Otherwise (mobile device, user switching tasks) playback goes on in background.
        if (isBackPressed || isFinishing || Helpers.isAndroidTV(this)) {
            // Tell KeepAlive to clear playing state
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, false)
            // The catch covers embedPlayerView not yet being initialized, so pausing never crashes
            // onPause.
            try {
                embedPlayerView.setPlayWhenReady(false)
            } catch (_: Exception) {}
        } else {
            // Buffering with playWhenReady set still counts as active. If embedPlayerView is not
            // yet initialized, the catch yields false.
            val wasPlaying = try { embedPlayerView.isPlaying() || embedPlayerView.getPlayWhenReady() } catch (_: Exception) { false }
            // Treat playing OR user-requested-to-play as active
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, wasPlaying)
            try {
                // Only real playback starts the wake service; a pending playWhenReady alone does
                // not.
                if (embedPlayerView.isPlaying()) {
                    // start a tiny service to keep audio alive while backgrounded
                    PlaybackWakeService.start(this)
                }
            } catch (_: Exception) {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Stop the tiny keep-alive service when returning to foreground
        PlaybackWakeService.stop(this)
        val hasPlayer = try {
            embedPlayerView.isPlaying() || embedPlayerView.getPlayWhenReady()
        } catch (_: Exception) {
            false
        }
        // On resume, mark playing true if player is active or user requested playback
        ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, hasPlayer)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregister player activity
        GlobalPlaybackManager.instance().unregisterPlayerActivity(this)
        // A background onPause may have left the playing state true and the service running, so
        // both are reset here.
        ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, false)
        PlaybackWakeService.stop(this)
        // Save position before exiting
        saveCurrentPositionAndHistory()
        // unregister network callback if registered
        try {
            // The catch absorbs failures when the callback was never registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && networkCallback != null) connectivityManager?.unregisterNetworkCallback(networkCallback!!)
        } catch (_: Exception) {}
        // Clear background playback notification
        AppMediaNotificationManager.instance().clear(this)

        // Clean up handlers
        mainHandler.removeCallbacks(updateTimeRunnable)
        // Runnables are removed before the player is finished so none runs against a released
        // player.
        mainHandler.removeCallbacks(hideControlsRunnable)
        RxHelper.disposeActions(metadataDisposable)
        RxHelper.disposeActions(commentsDisposable)

        // Release player resources
        try {
            embedPlayerView.finish()
        } catch (_: Exception) {}
    }

    /**
     * Force-stop audio and finish the activity
     */
    override fun forceStopAndRelease() {
        try {
            // clear keep-alive and stop service
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, false)
            PlaybackWakeService.stop(this)
            // Clear background playback notification
            AppMediaNotificationManager.instance().clear(this)
            // clean up timers/handlers
            mainHandler.removeCallbacks(updateTimeRunnable)
            mainHandler.removeCallbacks(hideControlsRunnable)
            RxHelper.disposeActions(metadataDisposable)
            RxHelper.disposeActions(commentsDisposable)
            // Pausing first stops audio even if finish() throws afterwards.
            embedPlayerView.onPause()
            embedPlayerView.finish()
        } catch (_: Exception) {}

        try {
            // Also drops the task from recents; plain finish() is the fallback if that throws.
            finishAndRemoveTask()
        } catch (_: Exception) {
            finish()
        }
    }

    override fun isInPipMode(): Boolean {
        // isInPictureInPictureMode needs API 24 (N); older devices always report false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) isInPictureInPictureMode else false
    }

    override fun isPlayingNow(): Boolean {
        // Uses the same active test as onPause and onResume, so the manager sees buffering as
        // playing.
        return try { embedPlayerView.isPlaying() || embedPlayerView.getPlayWhenReady() } catch (_: Exception) { false }
    }
}
