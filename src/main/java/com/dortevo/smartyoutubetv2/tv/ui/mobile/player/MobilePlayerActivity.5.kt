package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.github.vkay94.dtpv.DoubleTapPlayerAdapter
import com.github.vkay94.dtpv.DoubleTapPlayerView
import com.github.vkay94.dtpv.youtube.YouTubeOverlay
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView

class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {
    private var isFullscreen = false
    private var isTouchLocked = false
    private var isFillMode = false
    private var zoomScale = 1.0f
    private var zoomTransX = 0f
    private var zoomTransY = 0f
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private var panLastX = 0f
    private var panLastY = 0f
    private var isPanning = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * After the 300 ms fade the controls become GONE, so they no longer take touches.
     */
    private val hideControlsRunnable = Runnable {
        playerOverlayControls.animate().alpha(0f).setDuration(300).withEndAction {
            playerOverlayControls.visibility = View.GONE
        }.start()
    }

    private lateinit var embedPlayerView: EmbedPlayerView

    private lateinit var playerOverlayControls: View
    private lateinit var youtubeOverlay: YouTubeOverlay
    private lateinit var viewTouchOverlay: View
    private lateinit var layoutSuggestionsDrawer: View

    private lateinit var doubleTapPlayerAdapter: DoubleTapPlayerAdapter

    private fun setupGestures() {
        var startY = 0f
        var startX = 0f
        var isDraggingDrawer = false

        doubleTapPlayerAdapter = DoubleTapPlayerAdapter(viewTouchOverlay)
        doubleTapPlayerAdapter.onSingleTap(object : DoubleTapPlayerAdapter.OnSingleTap {
            override fun onSingleTap(event: MotionEvent) {
                // A single tap closes the open drawer first. Only then does it toggle the
                // controls.
                if (layoutSuggestionsDrawer.visibility == View.VISIBLE) {
                    hideSuggestionsDrawer()
                    revealOverlayControls()
                } else if (playerOverlayControls.visibility == View.VISIBLE) {
                    hideOverlayControls()
                } else {
                    revealOverlayControls()
                }
            }
        })

        val player = embedPlayerView.player
        youtubeOverlay.player(player)
            .playerView(doubleTapPlayerAdapter)
            .seekSeconds(10)
            .performListener(object : YouTubeOverlay.PerformListener {
                override fun onAnimationStart() {
                    youtubeOverlay.visibility = View.VISIBLE
                    // Seek feedback replaces the controls at once. Any fade in progress stops, and
                    // a pending auto-hide is dropped.
                    playerOverlayControls.animate().cancel()
                    playerOverlayControls.visibility = View.GONE
                    mainHandler.removeCallbacks(hideControlsRunnable)
                }

                override fun onAnimationEnd() {
                    youtubeOverlay.visibility = View.GONE
                }

                override fun shouldForward(player: Player, playerView: DoubleTapPlayerView, posX: Float): Boolean? {
                    val videoPlayerState = player.playbackState
                    // No seek while idle or ended; double-tap mode is cancelled instead.
                    if (videoPlayerState == Player.STATE_IDLE || videoPlayerState == Player.STATE_ENDED) {
                        // player is not ready!
                        playerView.cancelInDoubleTapMode()
                        return null
                    }
                    val width = playerView.playerWidth
                    return if (width > 0) {
                        // Rebinds the overlay to the player the view holds now, not the one
                        // captured at setup.
                        val activePlayer = embedPlayerView.player
                        if (activePlayer != null) {
                            youtubeOverlay.player(activePlayer)
                        }
                        
                        val playerViewWidth = width.toFloat()
                        val marginRatio = 0.35f
                        // The outer 35% on each side seeks. With width 1000, taps below 350
                        // rewind, taps above 650 forward, and the middle 30% toggles zoom or fill.
                        val isInSideRegion = posX < playerViewWidth * marginRatio || posX > playerViewWidth * (1 - marginRatio)
                        
                        // A double tap in the middle toggles zoom/fill instead of seeking
                        if (!isInSideRegion) {
                            // When zoomed in, a middle double tap only resets the zoom and leaves
                            // fill mode as it is.
                            if (zoomScale > 1.05f) {
                                resetZoomMatrixAnimated()
                            } else {
                                isFillMode = !isFillMode
                                if (isFillMode) {
                                    embedPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
                                    showZoomFeedback(false, message = "Phóng to để lấp đầy")
                                } else {
                                    embedPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                                    showZoomFeedback(false, message = "Vừa màn hình")
                                }
                            }
                            return null
                        }

                        if (posX < width * marginRatio) {
                            // A rewind starts only past the first 200 ms. A forward starts only
                            // before the end. Otherwise the result is null, as in the other
                            // branches that start no seek.
                            if (player.currentPosition > 200)
                                false
                            else
                                null
                        } else if (width * (1 - marginRatio) < posX) {
                            if (player.currentPosition < player.duration)
                                true
                            else
                                null
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
            })
        doubleTapPlayerAdapter.controller(youtubeOverlay)

        // Gesture detectors
        scaleGestureDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                if (!isFullscreen) return false
                doubleTapPlayerAdapter.cancelInDoubleTapMode()
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                if (!isFullscreen) return false

                val delta = detector.scaleFactor

                // At base scale, a pinch out switches to fill mode instead of zooming, and a pinch
                // in switches back. Returning true makes the detector measure the next factor from
                // here, so one pinch does not toggle twice.
                if (delta > 1.03f && !isFillMode && zoomScale <= 1.02f) {
                    isFillMode = true
                    embedPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
                    showZoomFeedback(false, message = "Phóng to để lấp đầy")
                    return true
                }
                if (delta < 0.97f && isFillMode && zoomScale <= 1.02f) {
                    isFillMode = false
                    embedPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                    showZoomFeedback(false, message = "Vừa màn hình")
                    return true
                }

                val prevScale = zoomScale
                zoomScale *= delta
                // The scale stays within 1x to 8x, whatever the pinch speed.
                zoomScale = zoomScale.coerceIn(1.0f, 8.0f)

                val focusX = detector.focusX
                val focusY = detector.focusY

                val scaleChange = zoomScale / prevScale

                // Keeps the content point under the pinch focus fixed while scaling around the
                // view centre. Example: width 1000, focus 700, transX 0, scale 1 to 2 gives 700 -
                // (700 - 0 - 500) * 2 - 500 = -200.
                zoomTransX = focusX - (focusX - zoomTransX - embedPlayerView.width / 2f) * scaleChange - embedPlayerView.width / 2f
                zoomTransY = focusY - (focusY - zoomTransY - embedPlayerView.height / 2f) * scaleChange - embedPlayerView.height / 2f

                // Largest shift that keeps the scaled edges at or past the view edges. Width 1000
                // at scale 3 allows ±1000; at scale 1 it is 0, so no shift.
                val maxTransX = (embedPlayerView.width * (zoomScale - 1f)) / 2f
                val maxTransY = (embedPlayerView.height * (zoomScale - 1f)) / 2f
                
                zoomTransX = zoomTransX.coerceIn(-maxTransX, maxTransX)
                zoomTransY = zoomTransY.coerceIn(-maxTransY, maxTransY)

                embedPlayerView.scaleX = zoomScale
                embedPlayerView.scaleY = zoomScale
                embedPlayerView.translationX = zoomTransX
                embedPlayerView.translationY = zoomTransY
                
                if (zoomScale > 1.05f) {
                    showZoomFeedback(true, zoomScale)
                }

                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                // A pinch that ends at or below 1.05x snaps back, so the view never rests slightly
                // zoomed.
                if (zoomScale <= 1.05f) {
                    resetZoomMatrixAnimated()
                }
            }
        })

        viewTouchOverlay.setOnTouchListener { _, event ->
            if (isTouchLocked) {
                showUnlockButtonTemporarily()
                return@setOnTouchListener true
            }

            // Outside fullscreen there is no pinch, pan or drawer swipe, only tap handling.
            if (!isFullscreen) {
                doubleTapPlayerAdapter.onTouchEvent(event)
                return@setOnTouchListener true
            }

            // Two or more pointers go only to the scale detector. Double-tap mode is cancelled so
            // a pinch is not read as taps.
            if (event.pointerCount >= 2) {
                doubleTapPlayerAdapter.cancelInDoubleTapMode()
                scaleGestureDetector.onTouchEvent(event)
                return@setOnTouchListener true
            }

            if (zoomScale > 1.05f) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        panLastX = event.x
                        panLastY = event.y
                        isPanning = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.x - panLastX
                        val dy = event.y - panLastY
                        // Movements under 10 px are ignored. The last point is not updated, so
                        // small moves add up until one passes the threshold.
                        if (Math.abs(dx) > 10f || Math.abs(dy) > 10f) {
                            isPanning = true
                            doubleTapPlayerAdapter.cancelInDoubleTapMode()
                            val maxTransX = (embedPlayerView.width * (zoomScale - 1f)) / 2f
                            val maxTransY = (embedPlayerView.height * (zoomScale - 1f)) / 2f
                            
                            zoomTransX = (zoomTransX + dx).coerceIn(-maxTransX, maxTransX)
                            zoomTransY = (zoomTransY + dy).coerceIn(-maxTransY, maxTransY)
                            
                            embedPlayerView.translationX = zoomTransX
                            embedPlayerView.translationY = zoomTransY
                            
                            panLastX = event.x
                            panLastY = event.y
                        }
                    }
                    // The end of a pan is consumed here, so the adapter never sees it as a tap.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (isPanning) {
                            isPanning = false
                            return@setOnTouchListener true
                        }
                    }
                }
            }

            // The drawer swipe works only when not zoomed, so it never competes with panning.
            if (zoomScale <= 1.05f) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        startY = event.y
                        startX = event.x
                        isDraggingDrawer = false
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (isDraggingDrawer) {
                            val deltaY = event.y - startY
                            // On release, a drag more than 50 px upward leaves the drawer open;
                            // anything less closes it.
                            if (deltaY < -50f) {
                                showSuggestionsDrawer()
                            } else {
                                hideSuggestionsDrawer()
                            }
                            isDraggingDrawer = false
                            return@setOnTouchListener true
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val deltaY = event.y - startY
                        val deltaX = event.x - startX
                        
                        // Only a mainly vertical move of more than 30 px counts. Only an upward
                        // one opens the drawer; a downward one starts no drag.
                        if (Math.abs(deltaY) > Math.abs(deltaX) && Math.abs(deltaY) > 30f) {
                            doubleTapPlayerAdapter.cancelInDoubleTapMode()
                            if (deltaY < 0f) {
                                if (layoutSuggestionsDrawer.visibility != View.VISIBLE) {
                                    // Before the drawer is laid out its height is 0, so 300 px is
                                    // used to start it off-screen.
                                    val height = if (layoutSuggestionsDrawer.height > 0) layoutSuggestionsDrawer.height else 300
                                    layoutSuggestionsDrawer.translationY = height.toFloat()
                                    layoutSuggestionsDrawer.visibility = View.VISIBLE
                                    hideOverlayControls()
                                    isDraggingDrawer = true
                                }
                            }

                            if (isDraggingDrawer) {
                                val height = if (layoutSuggestionsDrawer.height > 0) layoutSuggestionsDrawer.height else 300
                                // The drawer follows the finger from fully hidden and stops at its
                                // rest position. Height 300 and deltaY -120 give translationY 180.
                                val newY = Math.max(0f, height.toFloat() + deltaY)
                                layoutSuggestionsDrawer.translationY = newY
                            }
                        }
                    }
                }
            }

            doubleTapPlayerAdapter.onTouchEvent(event)
            true
        }
    }
}
