package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.app.models.playback.service.VideoStateService
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity
import com.dortevo.smartyoutubetv2.tv.ui.tabs.TabNavigationActivity
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView

class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {

    // UI Components - Video
    private lateinit var videoContainer: View
    private lateinit var embedPlayerView: EmbedPlayerView
    private lateinit var contentScroll: NestedScrollView
    private lateinit var loadingProgress: ProgressBar

    // Custom Video Controls Overlay Components
    private lateinit var btnLockTouch: ImageButton

    // Info Panel & Suggestions
    private lateinit var recyclerRelated: RecyclerView

    // Zoom Overlay
    private lateinit var layoutZoomFeedback: View

    // Suggestions Drawer
    private lateinit var layoutSuggestionsDrawer: View

    private lateinit var recyclerSuggestions: RecyclerView

    // Data & Playback State
    private var currentVideo: Video? = null
    private var currentVideoId: String? = null
    private var isFullscreen = false
    private var isBackPressed = false

    private var savedStatusBarHeight = 0
    private var savedNavBarHeight = 0
    private var isVerticalVideo = false
    private var isFirstFrameRendered = false
    private var isTouchLocked = false

    // Network Safety
    private var lastPlaybackPositionMs: Long = 0L
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var wasNetworkDisconnected = false
    private var connectivityManager: ConnectivityManager? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private val currentRelatedVideos = mutableListOf<Video>()

    private fun scrollToPlayingVideo() {
        val index = currentRelatedVideos.indexOfFirst { 
            // Null or empty ids never match, so a null currentVideoId or an unset videoId never
            // selects a row.
            !it.videoId.isNullOrEmpty() && it.videoId == currentVideoId 
        }
        // Nothing scrolls when the playing video is not in the related list.
        if (index < 0) return
        
        // Scroll the suggestions drawer
        recyclerSuggestions.post {
            val lm = recyclerSuggestions.layoutManager as? LinearLayoutManager
            // Scrolls one row above the playing item so the previous entry stays visible; maxOf
            // keeps index 0 from becoming -1 (index 5 scrolls to 4, index 0 stays at 0).
            lm?.scrollToPositionWithOffset(maxOf(0, index - 1), 0)
        }
        
        // Scroll the related list
        recyclerRelated.post {
            val lm = recyclerRelated.layoutManager as? LinearLayoutManager
            lm?.scrollToPositionWithOffset(maxOf(0, index), 0)
            
            // Scroll the outer contentScroll so the playing item's row comes into view.
            recyclerRelated.findViewHolderForAdapterPosition(index)?.itemView?.let { itemView ->
                val top = recyclerRelated.top + itemView.top
                // The list's top plus the row's top gives the row's offset inside the list's
                // parent, which is where contentScroll must go to bring it into view.
                contentScroll.smoothScrollTo(0, top)
            } ?: run {
                // If not yet laid out, retry a bit later.
                recyclerRelated.postDelayed({
                    // Only one retry; if the row is still not bound after 150 ms, the outer scroll
                    // is skipped.
                    recyclerRelated.findViewHolderForAdapterPosition(index)?.itemView?.let { itemView ->
                        val top = recyclerRelated.top + itemView.top
                        contentScroll.smoothScrollTo(0, top)
                    }
                }, 150)
            }
        }
    }

    private fun toggleFullscreen(enable: Boolean) {
        isFullscreen = enable
        val params = videoContainer.layoutParams
        val rootView = findViewById<View>(R.id.player_root_layout)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)

        if (enable) {
            // 1. Entering Fullscreen
            // Landscape, unless the video is vertical
            requestedOrientation = if (isVerticalVideo) {
                // Vertical videos stay portrait in fullscreen.
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }            
            // Hide scrollview and tab bar
            contentScroll.visibility = View.GONE
            findViewById<View>(R.id.player_bottom_tab_bar)?.visibility = View.GONE

            
            // Expand player to fill screen
            rootView?.apply {
                // Remove the padding so it can go edge-to-edge
                setPadding(0, 0, 0, 0)
            }
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            windowInsetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (params is ConstraintLayout.LayoutParams) {
                // Clearing the ratio and using height 0 with all four parent constraints makes the
                // container fill the parent instead of keeping 16:9.
                params.dimensionRatio = null
                params.height = 0
                params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            videoContainer.layoutParams = params

            hideSuggestionsDrawer()
        } else {
            // 2. Exiting Fullscreen
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            // Show scrollview and tab bar
            contentScroll.visibility = View.VISIBLE
            findViewById<View>(R.id.player_bottom_tab_bar)?.visibility = View.VISIBLE

            // Restore the saved system bar padding
            rootView?.apply { setPadding(0, savedStatusBarHeight, 0, savedNavBarHeight) }
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
            // Asks for insets to be dispatched again so the padding follows the bars that have
            // just reappeared.
            rootView?.let { ViewCompat.requestApplyInsets(it) }

            if (params is ConstraintLayout.LayoutParams) {
                // A height of 0 with the bottom constraint unset lets the 16:9 ratio derive the
                // height from the width; the top, start and end constraints set for fullscreen
                // stay.
                params.dimensionRatio = "16:9"
                params.height = 0
                params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            } else {
                // Converts 220 dp to pixels, e.g. density 3.0 gives 660 px.
                params.height = (220 * resources.displayMetrics.density).toInt()
            }
            videoContainer.layoutParams = params

            // Reset touch lock, zoom and overlays
            lockTouch(false)
            // The lock button is only offered in fullscreen, so it is hidden together with
            // clearing the lock.
            btnLockTouch.visibility = View.GONE
            resetZoomMatrixAnimated()
            layoutZoomFeedback.visibility = View.GONE

            hideSuggestionsDrawer()
        }
    }

    private fun toggleScreenOrientation() {
        val targetOrientation: Int
        // Picks the opposite of the current orientation; the sensor variants still allow flipping
        // within that orientation.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            targetOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            Toast.makeText(this, "Xoay: Dọc", Toast.LENGTH_SHORT).show()
        } else {
            targetOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            Toast.makeText(this, "Xoay: Ngang", Toast.LENGTH_SHORT).show()
        }
        requestedOrientation = targetOrientation
        revealOverlayControls()
    }

    override fun onBackPressed() {
        // Back is checked in this order: touch lock, then drawer, then fullscreen, then
        // picture-in-picture, and only then leaving the screen.
        if (isTouchLocked) {
            showUnlockButtonTemporarily()
            Toast.makeText(this, "Chạm vào biểu tượng ổ khoá để mở khoá", Toast.LENGTH_SHORT).show()
            return
        }

        if (layoutSuggestionsDrawer.visibility == View.VISIBLE) {
            hideSuggestionsDrawer()
            revealOverlayControls()
            return
        }
        if (isFullscreen) {
            toggleFullscreen(false)
            return
        }

        // Enter PiP if supported and playing
        val isPlaying = try {
            // Counts as playing when play is requested even if playback has not started yet; any
            // error counts as not playing.
            embedPlayerView.isPlaying || embedPlayerView.playWhenReady
        } catch (ignored: Exception) {
            false
        }
        if (isPlaying && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                packageManager.hasSystemFeature("android.software.picture_in_picture")) {
            try {
                enterPipUi()
                // Read before the mode change so the handoff below uses the state from before
                // picture-in-picture.
                val isTaskRoot = isTaskRoot

                val pipParams = buildPipParams()
                // Only the overload taking params reports success; the one without params returns
                // nothing, so it is taken as success.
                val inPip = if (pipParams != null) {
                    enterPictureInPictureMode(pipParams)
                } else {
                    enterPictureInPictureMode()
                    true
                }

                if (inPip) {
                    // As task root this screen has nothing behind it, so the navigation screen is
                    // launched to stay usable beside the floating player.
                    if (isTaskRoot) {
                        // Launch tab bar for handoff
                        val cls = if (GeneralData.instance(this).isPhoneMode) {
                            MobileNavigationActivity::class.java
                        } else {
                            TabNavigationActivity::class.java
                        }
                        val intent = Intent(this, cls).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            putExtra("tab_id", R.id.btn_nav_youtube)
                            putExtra("tab_type", TabNavigationActivity.TabType.SMARTTUBE.ordinal)
                        }
                        startActivity(intent)
                    }
                    // On success the activity is not finished, so playback continues in the
                    // window.
                    return
                }
            } catch (e: Exception) {
                // Any failure restores the normal UI and falls through to the plain back handling
                // below.
                exitPipUi()
            }
        }

        isBackPressed = true
        // As task root, finishing alone would leave the app, so the navigation screen is opened
        // first.
        if (isTaskRoot) {
            val cls = if (GeneralData.instance(this).isPhoneMode) {
                MobileNavigationActivity::class.java
            } else {
                TabNavigationActivity::class.java
            }
            val intent = Intent(this, cls).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                putExtra("tab_id", R.id.btn_nav_youtube)
                putExtra("tab_type", TabNavigationActivity.TabType.SMARTTUBE.ordinal)
            }
            startActivity(intent)
            finish()
        } else {
            finish()
        }
    }

    private fun setupNetworkMonitoring() {
        try {
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // registerDefaultNetworkCallback needs API 24; on older versions no network monitoring
            // runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                networkCallback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // Network callbacks do not run on the main thread, so state and UI work is
                        // posted to the main looper.
                        mainHandler.post {
                            // Registering delivers onAvailable at once when a network exists; the
                            // flag limits restarts to after an actual loss.
                            if (wasNetworkDisconnected) {
                                wasNetworkDisconnected = false
                                handleNetworkReconnected()
                            }
                        }
                    }

                    override fun onLost(network: Network) {
                        mainHandler.post {
                            wasNetworkDisconnected = true
                            // Save position immediately when network is lost
                            saveCurrentPositionAndHistory()
                        }
                    }
                }
                connectivityManager?.registerDefaultNetworkCallback(networkCallback!!)
            }
        } catch (ignored: Exception) {
            // ignore
        }
    }

    private fun handleNetworkReconnected() {
        // The posted work can run after the activity has started finishing or been destroyed.
        if (isFinishing || isDestroyed) return
        
        val video = currentVideo ?: return
        
        // Restore position if we have it
        if (lastPlaybackPositionMs > 0) {
            // A zero position means nothing was saved, so the video's pending position is left as
            // is.
            video.pendingPosMs = lastPlaybackPositionMs
        }
        
        // Show a reconnecting toast/message
        Toast.makeText(this, "Đã có mạng trở lại, đang tiếp tục phát...", Toast.LENGTH_SHORT).show()
        
        // Reload playback
        isFirstFrameRendered = false
        loadingProgress.visibility = View.VISIBLE
        embedPlayerView.restartEngine()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can come back with the bars visible, so fullscreen hides them again each time the
        // window regains focus.
        if (hasFocus && isFullscreen) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller?.apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    private fun saveCurrentPositionAndHistory() {
        // Saves the current playback state and updates the watch history
        try {
            val video = currentVideo ?: return
            val positionMs = embedPlayerView.positionMs
            val durationMs = embedPlayerView.durationMs

            // A zero position is never saved, so a loss before playback starts cannot overwrite
            // stored progress with 0.
            if (positionMs > 0) {
                // Save locally in this activity
                lastPlaybackPositionMs = positionMs
                
                // Persist the playback state
                val speed = embedPlayerView.speed
                val state = VideoStateService.State(video, positionMs, durationMs, speed)
                VideoStateService.instance(this).save(state)
                // Keeps the in-memory video in step with the state just persisted.
                video.sync(state)

                // Update the watch history
                MediaServiceManager.instance().updateHistory(video, positionMs)
            }
        } catch (ignored: Exception) {
            // ignore
        }
    }
}
