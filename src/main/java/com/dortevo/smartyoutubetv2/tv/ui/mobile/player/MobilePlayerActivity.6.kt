package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView
import java.util.Locale

class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {
    private lateinit var embedPlayerView: EmbedPlayerView

    private lateinit var mainHandler: Handler

    // Cumulative zoom state
    private var zoomScale = 1.0f
    private var zoomTransX = 0f
    private var zoomTransY = 0f
    private var isFillMode = false

    // Cử chỉ và vuốt chạm màn hình
    private lateinit var playerOverlayControls: View
    private lateinit var layoutSuggestionsDrawer: View
    private lateinit var layoutTouchLockOverlay: View
    private lateinit var recyclerSuggestions: RecyclerView
    private lateinit var btnLockTouch: ImageButton
    private lateinit var btnUnlockTouch: ImageButton
    private lateinit var layoutZoomFeedback: View
    private lateinit var iconZoomFeedback: ImageView
    private lateinit var txtZoomFeedback: TextView

    private var isTouchLocked = false
    private var isPipActive = false

    private var currentVideoId: String? = null
    private lateinit var currentRelatedVideos: List<Video>

    private lateinit var hideControlsRunnable: Runnable
    private lateinit var hideUnlockButtonRunnable: Runnable
    private lateinit var hideZoomFeedbackRunnable: Runnable

    private var isFullscreen = false

    /**
     * Smoothly reset the zoom matrix to default.
     */
    private fun resetZoomMatrixAnimated() {
        // State resets at once while the view animates back over 250ms.
        zoomScale = 1.0f
        zoomTransX = 0f
        zoomTransY = 0f

        embedPlayerView.animate()
            .scaleX(1.0f)
            .scaleY(1.0f)
            .translationX(0f)
            .translationY(0f)
            .setDuration(250)
            .start()

        if (isFillMode) {
            showZoomFeedback(false, message = "Phóng to để lấp đầy")
        } else {
            showZoomFeedback(false, message = "Vừa màn hình")
        }
    }

    private fun showZoomFeedback(isZoomed: Boolean = false, scale: Float = 1.0f, message: String? = null) {
        // Outside fullscreen nothing is shown and no hide timer is posted.
        if (!isFullscreen) return
        mainHandler.removeCallbacks(hideZoomFeedbackRunnable)

        iconZoomFeedback.setImageResource(R.drawable.ic_fullscreen)

        // An explicit message wins. Scales up to 1.02 count as unzoomed, and Locale.US keeps a
        // dot, so 1.5 shows "1.5x".
        if (message != null) {
            txtZoomFeedback.text = message
        } else if (isZoomed && scale > 1.02f) {
            txtZoomFeedback.text = String.format(Locale.US, "Phóng to: %.1fx", scale)
        } else {
            if (isFillMode) {
                txtZoomFeedback.text = "Phóng to để lấp đầy"
            } else {
                txtZoomFeedback.text = "Vừa màn hình"
            }
        }

        // Cancel any running fade-out first, or its end action would set GONE right after this
        // shows the view.
        layoutZoomFeedback.animate().cancel()
        layoutZoomFeedback.alpha = 1.0f
        layoutZoomFeedback.visibility = View.VISIBLE

        // Hide after a delay depending on the scale status
        val delay = if (scale <= 1.02f && message == null) 1200L else 1800L
        // Waits 1200ms when unzoomed with no message, otherwise 1800ms. So scale 1.5 gives 1800
        // and scale 1.0 gives 1200.
        mainHandler.postDelayed(hideZoomFeedbackRunnable, delay)
    }

    private fun hideZoomFeedback() {
        layoutZoomFeedback.animate().cancel()
        layoutZoomFeedback.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                layoutZoomFeedback.visibility = View.GONE
                // Alpha is restored after hiding so the next show is opaque.
                layoutZoomFeedback.alpha = 1.0f
            }
            .start()
    }

    private fun revealOverlayControls() {
        if (isTouchLocked || isPipActive) return

        // Close suggestions drawer if open
        if (layoutSuggestionsDrawer.visibility == View.VISIBLE) {
            hideSuggestionsDrawer()
        }

        // Lock button is shown only in fullscreen
        btnLockTouch.visibility = if (isFullscreen) View.VISIBLE else View.GONE

        playerOverlayControls.animate().cancel()
        playerOverlayControls.alpha = 1.0f
        playerOverlayControls.visibility = View.VISIBLE

        // Reset the auto-hide countdown
        mainHandler.removeCallbacks(hideControlsRunnable)
        // Removing the pending callback first makes repeated reveals restart the 3.5s countdown
        // instead of stacking hides.
        mainHandler.postDelayed(hideControlsRunnable, 3500)
    }

    private fun hideOverlayControls() {
        playerOverlayControls.animate().cancel()
        playerOverlayControls.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                playerOverlayControls.visibility = View.GONE
                playerOverlayControls.alpha = 1.0f
            }
            .start()
    }

    private fun lockTouch(lock: Boolean) {
        // Both lock and unlock are ignored outside fullscreen, leaving isTouchLocked unchanged.
        if (!isFullscreen) {
            return
        }
        isTouchLocked = lock
        if (lock) {
            hideOverlayControls()
            layoutTouchLockOverlay.visibility = View.VISIBLE
            btnUnlockTouch.animate().cancel()
            btnUnlockTouch.alpha = 1.0f
            btnUnlockTouch.visibility = View.VISIBLE

            mainHandler.removeCallbacks(hideUnlockButtonRunnable)
            mainHandler.postDelayed(hideUnlockButtonRunnable, 3000)
            Toast.makeText(this, "Đã khoá cảm ứng màn hình", Toast.LENGTH_SHORT).show()
        } else {
            mainHandler.removeCallbacks(hideUnlockButtonRunnable)
            layoutTouchLockOverlay.visibility = View.GONE
            revealOverlayControls()
            Toast.makeText(this, "Đã mở khoá cảm ứng", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showUnlockButtonTemporarily() {
        // While locked, a touch re-shows the unlock button for another 3s.
        if (!isTouchLocked) return
        mainHandler.removeCallbacks(hideUnlockButtonRunnable)
        btnUnlockTouch.animate().cancel()
        btnUnlockTouch.alpha = 1.0f
        btnUnlockTouch.visibility = View.VISIBLE
        mainHandler.postDelayed(hideUnlockButtonRunnable, 3000)
    }

    private fun hideUnlockButton() {
        if (!isTouchLocked) return
        btnUnlockTouch.animate().cancel()
        btnUnlockTouch.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                btnUnlockTouch.visibility = View.GONE
                btnUnlockTouch.alpha = 1.0f
            }
            .start()
    }

    private fun showSuggestionsDrawer() {
        if (isFullscreen) {
            // Hide default overlay
            hideOverlayControls()

            // The start offset is only set when hidden, so an open or half-open drawer animates
            // from where it is without jumping.
            if (layoutSuggestionsDrawer.visibility != View.VISIBLE) {
                // Prepare drawer layout transition
                val drawerHeight = if (layoutSuggestionsDrawer.height > 0) {
                    layoutSuggestionsDrawer.height.toFloat()
                } else {
                    300f
                }

                // Before the first layout the height is 0, so the 300px fallback still starts the
                // drawer below its final spot, and it slides up to 0.
                layoutSuggestionsDrawer.translationY = drawerHeight
                layoutSuggestionsDrawer.visibility = View.VISIBLE
            }

            layoutSuggestionsDrawer.animate().cancel()
            layoutSuggestionsDrawer.animate()
                .translationY(0f)
                .setDuration(250)
                .start()

            // Scroll RecyclerView to current video item (Smart Focus)
            val currentIndex = currentRelatedVideos.indexOfFirst { it.videoId?.isNotEmpty() == true && it.videoId == currentVideoId }
            // A match needs a non-empty id, so a null current id never matches. -1 means not
            // found, and then nothing is scrolled.
            if (currentIndex >= 0) {
                // Post to ensure layout is computed
                recyclerSuggestions.post {
                    // The scroll is posted to run after pending layout. Without a
                    // LinearLayoutManager it is skipped.
                    val layoutManager = recyclerSuggestions.layoutManager as? LinearLayoutManager
                    if (layoutManager != null) {
                        // Scroll so the item before the current one sits at the top. For example,
                        // index 5 puts item 4 at the top, and index 0 stays 0 because of the max.
                        val scrollToPos = Math.max(0, currentIndex - 1)
                        layoutManager.scrollToPositionWithOffset(scrollToPos, 0)
                    }
                }
            }
        }
    }

}
