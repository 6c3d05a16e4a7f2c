/*
 * Runs the phone-mode playback screen for a single video. It reads the video from intent extras
 * and opens it in EmbedPlayerView. It then fetches metadata that fills in the description, the
 * subscribe and like state, the related and suggestion lists, and the key that comment paging
 * starts from. Every touch over the video goes to one transparent overlay view, which routes it to
 * touch lock, the double-tap seek adapter, a fullscreen-only pinch zoom and pan, or a swipe-up
 * suggestions drawer. Lifecycle callbacks, picture-in-picture and the media notification share the
 * playing state, and a 500 ms main-thread loop refreshes the time, seekbar and notification
 * position. When a video ends, repeatMode decides what happens next, and isEndingHandled keeps one
 * end from being handled twice.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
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
import com.bumptech.glide.Glide
import com.dortevo.mediaserviceinterfaces.data.CommentItem
import com.dortevo.sharedutils.helpers.Helpers
import com.dortevo.sharedutils.rx.OnResult
import com.dortevo.sharedutils.rx.RxHelper
import com.dortevo.smartyoutubetv2.common.app.models.data.ChannelAvatarCache
import com.dortevo.smartyoutubetv2.common.app.models.data.SimpleMediaItem
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.app.models.playback.service.VideoStateService
import com.dortevo.smartyoutubetv2.common.misc.AppMediaNotificationManager
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager
import com.dortevo.smartyoutubetv2.common.misc.PlaybackWakeService
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileShortsOptionsBottomSheetDialog
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileVideoOptionsHelper
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity
import com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileYouTubeFragment
import com.dortevo.smartyoutubetv2.tv.ui.tabs.TabNavigationActivity
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView
import com.dortevo.youtubeapi.service.YouTubeMediaItemService
import com.dortevo.youtubeapi.service.YouTubeServiceManager
import com.github.vkay94.dtpv.DoubleTapPlayerAdapter
import com.github.vkay94.dtpv.DoubleTapPlayerView
import com.github.vkay94.dtpv.youtube.YouTubeOverlay
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * Implements GlobalPlaybackManager.KillablePlayer, so the manager can stop this screen through
 * forceStopAndRelease and ask it whether it is in picture-in-picture or still playing. All UI
 * fields are lateinit, bound in initViews, so onCreate must call initViews before anything else
 * touches them.
 */
class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {
    private lateinit var videoContainer: View
    private lateinit var embedPlayerView: EmbedPlayerView
    /**
     * Top-level container for the player buttons, time and seekbar. It is shown at full alpha by
     * revealOverlayControls, fades out through hideOverlayControls, and is auto-hidden 3.5 s after
     * the last reveal.
     */
    private lateinit var playerOverlayControls: View
    private lateinit var contentScroll: NestedScrollView
    /**
     * Transparent view over the video that receives every touch. Its listener in setupGestures
     * decides whether an event locks, pans, zooms, drags the drawer or reaches the double-tap
     * adapter.
     */
    private lateinit var viewTouchOverlay: View
    /**
     * Fullscreen-only horizontal list of suggestions. It slides in and out by animating
     * translationY between its height (or 300 px before it is measured) and 0.
     */
    private lateinit var layoutSuggestionsDrawer: View
    private lateinit var recyclerSuggestions: RecyclerView
    private lateinit var doubleTapPlayerAdapter: DoubleTapPlayerAdapter
    private lateinit var youtubeOverlay: YouTubeOverlay
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private lateinit var gestureDetector: GestureDetector
    // Tab Navigation Buttons, Info Panel, Panels
    private lateinit var btnBack: ImageButton
    private lateinit var btnFavorite: ImageButton
    private lateinit var btnFullscreen: ImageButton
    private lateinit var btnLike: ImageButton
    private lateinit var btnLockTouch: ImageButton
    private lateinit var btnOptions: ImageButton
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnRepeat: ImageButton
    private lateinit var btnRotate: ImageButton
    private lateinit var btnShare: ImageButton
    private lateinit var btnTabBack: View
    private lateinit var btnTabComments: View
    private lateinit var btnTabDesc: View
    private lateinit var btnTabFullscreen: View
    private lateinit var btnTabList: View
    private lateinit var btnTabSettings: View
    private lateinit var btnUnlockTouch: ImageButton
    private lateinit var containerComments: View
    private lateinit var containerDescription: View
    private lateinit var containerRelated: View
    private lateinit var iconTabComments: ImageView
    private lateinit var iconTabDesc: ImageView
    private lateinit var iconTabList: ImageView
    private lateinit var iconZoomFeedback: ImageView
    private lateinit var imgChannelAvatar: ImageView
    private lateinit var layoutTouchLockOverlay: View
    private lateinit var layoutZoomFeedback: View
    private lateinit var lblQuickList: View
    private lateinit var loadingProgress: ProgressBar
    private lateinit var progressComments: ProgressBar
    private lateinit var recyclerComments: RecyclerView
    private lateinit var recyclerEpisodes: View
    private lateinit var recyclerRelated: RecyclerView
    private lateinit var seekbarTimeline: SeekBar
    private lateinit var txtChannelName: TextView
    private lateinit var txtChannelSubs: TextView
    private lateinit var txtFullDescription: TextView
    private lateinit var txtLiveBadge: TextView
    private lateinit var txtSubtitle: TextView
    private lateinit var txtTimeDisplay: TextView
    private lateinit var txtTitle: TextView
    private lateinit var txtZoomFeedback: TextView
    /**
     * Nullable and always used through safe calls, so a layout without this view still works; it
     * is shown only while a next comments key exists.
     */
    private var btnLoadMoreComments: TextView? = null
    // Comment components
    private var commentAdapter: CommentAdapter? = null

    private var commentsDisposable: Disposable? = null
    /**
     * Disposed before each new metadata request and on destroy, so a response for an earlier video
     * cannot overwrite the views after a switch.
     */
    private var metadataDisposable: Disposable? = null
    /**
     * Comments continuation key taken from the metadata response. It is null until metadata
     * arrives or after a reset, and in that case opening the comments tab shows the
     * comments-disabled toast instead of loading.
     */
    private var commentsKey: String? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Layout params of the video container from before the PiP layout was applied. They are saved
     * only when the field is null, so calling enterPipUi twice keeps the windowed params rather
     * than the PiP ones, and exitPipUi restores them and clears the field.
     */
    private var containerParamsBeforePip: ViewGroup.LayoutParams? = null
    private var currentChannel: String? = null
    private var currentTitle: String? = null
    private var currentVideo: Video? = null
    private var currentVideoId: String? = null

    /**
     * Gates pinch zoom, panning, the drawer drag, the touch lock, zoom feedback and the system-bar
     * padding; only toggleFullscreen changes it.
     */
    private var isFullscreen = false
    /**
     * True when the reported video height exceeds its width. It picks portrait instead of
     * landscape when entering fullscreen and while already fullscreen.
     */
    private var isVerticalVideo = false
    // Cumulative zoom state
    private var zoomScale = 1.0f
    private var zoomTransX = 0f
    private var zoomTransY = 0f
    private var isPipActive = false
    /**
     * Records whether the controls were showing when PiP started, so exitPipUi reveals them again
     * only in that case.
     */
    private var overlayVisibleBeforePip = false
    /**
     * Set only on the path of onBackPressed that finishes the activity. onPause then pauses the
     * player instead of keeping background audio, and onUserLeaveHint skips entering PiP.
     */
    private var isBackPressed = false
    private var isCommentsLoaded = false
    /**
     * True while a video is loading or after an end has been handled, so extra ended callbacks are
     * ignored. The video-loaded listener and the repeat-one branch set it back to false.
     */
    private var isEndingHandled = false
    /**
     * Whether the player uses RESIZE_MODE_ZOOM (fill, cropping edges) rather than RESIZE_MODE_FIT.
     * It is toggled by a centre double tap or by a small pinch at scale 1.
     */
    private var isFillMode = false
    /**
     * A buffering-ended event hides the spinner only after the first frame has rendered, so the
     * spinner stays up through the initial load even if buffering reports false early.
     */
    private var isFirstFrameRendered = false
    private var isLiked = false
    private var isPanning = false
    /**
     * True while the user drags the seekbar. updateTimeAndSeekbar then returns early, so the 500
     * ms loop does not pull the thumb back to the playing position.
     */
    private var isSeeking = false
    private var isSubscribed = false
    private var isTouchLocked = false
    /**
     * Set when the default network is lost and cleared on the next onAvailable; only that
     * transition triggers a playback restart.
     */
    private var wasNetworkDisconnected = false
    /**
     * Position last pushed to the media notification. Periodic updates are sent only when playback
     * has drifted more than 4 s from this value.
     */
    private var lastNotifSyncPos = 0L
    /**
     * Last non-zero playback position seen by the time loop or by a save. After reconnecting it
     * becomes the video's pendingPosMs, so playback restarts near where it stopped.
     */
    private var lastPlaybackPositionMs = 0L
    /**
     * Previous pointer position for a one-finger pan while zoomed; each move adds the difference
     * since this point to the translation.
     */
    private var panLastX = 0f
    private var panLastY = 0f
    /**
     * Last non-zero navigation bar inset. Insets read 0 while the bars are hidden in fullscreen or
     * PiP, so this remembered value is used to restore the bottom padding.
     */
    private var savedNavBarHeight = 0
    private var savedStatusBarHeight = 0

    private val hideUnlockButtonRunnable = Runnable { hideUnlockButton() }
    private val commentItems: MutableList<CommentItem> = ArrayList()
    /**
     * Only 0, 2 and 3 are used. Values from preferences outside these fall back to 2 in initViews
     * and in updateRepeatModeUi.
     */
    private var repeatMode = 2 // 0: Tắt, 2: Mặc định, 3: Lặp 1 video
    private val currentRelatedVideos: MutableList<Video> = ArrayList()
    private val hideZoomFeedbackRunnable = Runnable { hideZoomFeedback() }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val hideControlsRunnable = Runnable { hideOverlayControls() }
    /**
     * Reposts itself every 500 ms once onCreate posts it first. It stops only when onDestroy or
     * forceStopAndRelease removes it, so it keeps running while the activity is in the background.
     */
    private val updateTimeRunnable = object : Runnable {
        override fun run() { updateTimeAndSeekbar(); mainHandler.postDelayed(this, 500) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The orientation is requested before super.onCreate, so the windowed layout starts in
        // portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        // Asks the global manager to stop other players first and then registers this activity,
        // which lets the manager reach it later through forceStopAndRelease.
        GlobalPlaybackManager.instance().stopAllPlayers(this, this)
        GlobalPlaybackManager.instance().registerPlayerActivity(this)
        // Edge-to-edge drawing: the content goes under the system bars and the cutout, and the
        // insets listener below adds the padding itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = false
        setContentView(R.layout.mobile_activity_player)
        val rootLayout = findViewById<View>(R.id.player_root_layout)
        // Keeps the root padded by the status-bar (or cutout) and navigation-bar heights only in
        // windowed, single-window mode. For example, a 24 px top inset and a 48 px bottom inset
        // give padding (0,24,0,48). A zero inset leaves the saved height unchanged, because hidden
        // bars report 0.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            val isInMultiWindow =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                        isInMultiWindowMode

            val topInset = insets.getInsets(
                WindowInsetsCompat.Type.statusBars() or
                        WindowInsetsCompat.Type.displayCutout()
            ).top

            val insetsBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom

            if (topInset > 0) {
                savedStatusBarHeight = topInset
            }

            if (insetsBottom > 0) {
                savedNavBarHeight = insetsBottom
            }

            // Fullscreen and multi-window remove all padding; in multi-window the window is not at
            // the screen edges, so bar-sized padding would leave empty bands.
            if (!isFullscreen && !isInMultiWindow) {
                rootLayout.setPadding(
                    0,
                    savedStatusBarHeight,
                    0,
                    savedNavBarHeight
                )
            } else {
                rootLayout.setPadding(0, 0, 0, 0)
            }

            // The insets are returned unconsumed, so child views can still react to them.
            insets
        }

        // Order matters: views must be bound before parseIntentData writes to them, the listeners
        // need the bound views, and loadAndPlayVideo and loadRelatedVideos both read the
        // currentVideoId that parseIntentData sets.
        initViews()
        parseIntentData()
        setupListeners()
        setupBottomBar()
        setupGestures()
        setupCommentInput()
        setupNetworkMonitoring()
        loadAndPlayVideo()
        loadRelatedVideos()
        // Starts the 500 ms time and seekbar loop for the whole life of the activity.
        mainHandler.post(updateTimeRunnable)
    }

    /**
     * Called when an intent is delivered to this existing instance. The extras are parsed again
     * and the new video and its related list replace the current ones without recreating the
     * activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Guardar el nuevo intent para que parseIntentData() use los datos correctos
        setIntent(intent)
        if (intent == null) return

        // Salir del modo PiP si estaba activo antes de reutilizar la actividad
        exitPipUi()

        // The video and its related list load again just as in onCreate, but the listeners and
        // gestures from the first creation stay in place.
        parseIntentData()
        loadAndPlayVideo()
        loadRelatedVideos()
    }

    /**
     * Pushes fresh PiP parameters to the system, so the aspect ratio and source rect stay current
     * for later PiP entries, including automatic entry on Android 12+. Any exception from the
     * platform is ignored.
     */
    private fun updatePipParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        try {
            val params = buildPipParams()
            if (params != null) setPictureInPictureParams(params)
        } catch (_: Exception) {}
    }

    /**
     * Builds PiP parameters from the current video size. For example, 1920×1080 gives a ratio of
     * 1.78, which is inside 0.42..2.38, so Rational(1920,1080) is used. A 1080×3000 video gives
     * 0.36, which is outside, so 16:9 is used. An unknown size (0) also gives 16:9. The bounds
     * keep the ratio within the range the platform accepts for PiP.
     */
    private fun buildPipParams(): PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val builder = PictureInPictureParams.Builder()
        val videoWidth = embedPlayerView.videoWidth
        val videoHeight = embedPlayerView.videoHeight
        val ratio = try {
            if (videoWidth > 0 && videoHeight > 0) {
                val r = videoWidth.toFloat() / videoHeight
                if (r in 0.42f..2.38f) Rational(videoWidth, videoHeight) else Rational(16, 9)
            } else Rational(16, 9)
        } catch (_: Exception) { Rational(16, 9) }
        builder.setAspectRatio(ratio)
        // The source rect hint is set only outside multi-window. It is the container's on-screen
        // rectangle, which the system uses to animate into PiP, and an empty rect (a view not yet
        // laid out) is skipped.
        if (!isInMultiWindowMode) {
            val sourceRect = Rect()
            videoContainer.getGlobalVisibleRect(sourceRect)
            if (!sourceRect.isEmpty) builder.setSourceRectHint(sourceRect)
        }
        // From Android 12, the system can enter PiP automatically on leaving the app and resize
        // the window smoothly, using these parameters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(true)
            builder.setSeamlessResizeEnabled(true)
        }
        return builder.build()
    }

    /**
     * Called when the user leaves with Home or Recents. In TV mode the activity simply finishes.
     * On a phone it tries to enter PiP unless the back path is already finishing it, and refusals
     * from the system are swallowed.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        // En TV usamos siempre finish()
        if (!GeneralData.instance(this).isPhoneMode) {
            finish()
            return
        }

        if (!isBackPressed && !isFinishing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                try {
                    val params = buildPipParams()
                    if (params != null) {
                        enterPictureInPictureMode(params)
                    } else {
                        enterPictureInPictureMode()
                    }
                } catch (_: Exception) {
                    // Si el sistema se rehúsa a entrar en PiP, se ignora el error.
                }
            }
        }
    }

    /**
     * Keeps the layout and the keep-alive state in step with PiP entry and exit. Playing counts as
     * either actively playing or play requested, so a buffering video still counts.
     */
    override fun onPictureInPictureModeChanged(isInPipMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPipMode, newConfig)
        if (isInPipMode) enterPipUi() else exitPipUi()
        val isPlaying = try { embedPlayerView.isPlaying || embedPlayerView.playWhenReady } catch (_: Exception) { false }
        ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, isPlaying)
    }

    /**
     * Reduces the screen to the bare video for the PiP window. It hides the controls, drawer,
     * touch overlay, content, tab bar and system bars, and stretches the video container to all
     * four parent edges.
     */
    private fun enterPipUi() {
        isPipActive = true
        // A pending auto-hide is cancelled; it would otherwise fade out controls that are already
        // gone.
        mainHandler.removeCallbacks(hideControlsRunnable)
        // Cancelar animaciones pendientes ANTES de cambiar visibilidad.
        playerOverlayControls.animate().cancel()
        // Read after the fade is cancelled, so a controls view still fading out counts as visible.
        overlayVisibleBeforePip = playerOverlayControls.visibility == View.VISIBLE
        playerOverlayControls.visibility = View.GONE
        layoutSuggestionsDrawer.animate().cancel()
        layoutSuggestionsDrawer.visibility = View.GONE
        viewTouchOverlay.visibility = View.GONE
        contentScroll.visibility = View.GONE
        findViewById<View>(R.id.player_bottom_tab_bar)?.visibility = View.GONE
        // Ocultar barras del sistema y expandir el video a todo el root
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        if (containerParamsBeforePip == null) containerParamsBeforePip = videoContainer.layoutParams
        // Zero-sized (MATCH_CONSTRAINT) params with every edge tied to the parent and no dimension
        // ratio make the container fill the whole root.
        videoContainer.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        ).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            dimensionRatio = null
        }
        // Quitar padding del root
        val rootLayout = findViewById<View>(R.id.player_root_layout)
        rootLayout?.setPadding(0, 0, 0, 0)
    }

    /**
     * Restores the normal layout after PiP. It is also called from onNewIntent and after a failed
     * PiP attempt, so it must work when PiP was never entered: with no saved params the container
     * layout is left unchanged.
     */
    private fun exitPipUi() {
        isPipActive = false
        viewTouchOverlay.visibility = View.VISIBLE
        // In fullscreen, content and tab bar stay hidden; otherwise they come back.
        contentScroll.visibility = if (isFullscreen) View.GONE else View.VISIBLE
        findViewById<View>(R.id.player_bottom_tab_bar)?.visibility = if (!isFullscreen) View.VISIBLE else View.GONE
        containerParamsBeforePip?.let { videoContainer.layoutParams = it }
        containerParamsBeforePip = null

        val rootLayout = findViewById<View>(R.id.player_root_layout)
        rootLayout?.setPadding(
            0,
            if (isFullscreen) 0 else savedStatusBarHeight,
            0,
            if (isFullscreen) 0 else savedNavBarHeight
        )

        // Solo restaurar las barras del sistema si NO estamos en fullscreen.
        if (!isFullscreen) {
            WindowCompat.getInsetsController(window, window.decorView)?.show(WindowInsetsCompat.Type.systemBars())
            // Forzar que el root reaplique los insets ahora que las barras estan visibles
            findViewById<View>(R.id.player_root_layout)?.let { ViewCompat.requestApplyInsets(it) }
        }
        // Goes through revealOverlayControls, which now passes its PiP check because isPipActive
        // is already false, and restarts the 3.5 s auto-hide.
        if (overlayVisibleBeforePip) revealOverlayControls()
        // Posted, so the source rect is measured after the restored layout has been laid out.
        videoContainer.post { updatePipParams() }
    }

    /**
     * Each touch or key press is reported to the keep-alive manager.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        ScreenKeepAliveManager.instance(this).onUserInteraction(this)
    }

    /**
     * Runs each time the activity leaves the foreground. The position is always saved first.
     * Playback is then either paused or left running in the background, depending on why the
     * screen is going away.
     */
    override fun onPause() {
        super.onPause()
        // Save current position and add to watch history
        saveCurrentPositionAndHistory()
        // Back pressed, finishing or running on a TV device: stop playback.
        // Otherwise (mobile device, user switching tasks) playback goes on in background.
        if (isBackPressed || isFinishing || Helpers.isAndroidTV(this)) {
            // Tell KeepAlive to clear playing state
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, false)
            try {
                embedPlayerView.setPlayWhenReady(false)
            } catch (_: Exception) {}
        } else {
            // Playing or play requested counts as active, so a video that is buffering when the
            // user switches apps keeps the screen-alive state.
            val wasPlaying = try { embedPlayerView.isPlaying() || embedPlayerView.getPlayWhenReady() } catch (_: Exception) { false }
            // Treat playing OR user-requested-to-play as active
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, wasPlaying)
            try {
                // The wake service starts only when frames are actually playing, not for a paused
                // player with a pending play request.
                if (embedPlayerView.isPlaying()) {
                    // start a tiny service to keep audio alive while backgrounded
                    PlaybackWakeService.start(this)
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Back in the foreground the background wake service is stopped, and the keep-alive state is
     * recomputed from the player.
     */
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

    /**
     * Cleans up in a set order: unregister from the global manager, clear keep-alive and the wake
     * service, save the position while the player still exists, remove the network callback and
     * notification, stop the timers and Rx requests, and only then release the player.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Unregister player activity
        GlobalPlaybackManager.instance().unregisterPlayerActivity(this)
        ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, false)
        PlaybackWakeService.stop(this)
        // Save position before exiting
        saveCurrentPositionAndHistory()
        // unregister network callback if registered
        try {
            // The callback is registered only on N+, so it is unregistered under the same
            // condition; an exception from unregistering is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && networkCallback != null) connectivityManager?.unregisterNetworkCallback(networkCallback!!)
        } catch (_: Exception) {}
        // Clear background playback notification
        AppMediaNotificationManager.instance().clear(this)

        // Clean up handlers
        mainHandler.removeCallbacks(updateTimeRunnable)
        mainHandler.removeCallbacks(hideControlsRunnable)
        // Stops in-flight metadata and comment requests, so their callbacks cannot touch views
        // after destroy.
        RxHelper.disposeActions(metadataDisposable)
        RxHelper.disposeActions(commentsDisposable)

        // Release player resources
        try {
            // Releases the player last, because saveCurrentPositionAndHistory above reads its
            // position and duration.
            embedPlayerView.finish()
        } catch (_: Exception) {}
    }

    /**
     * Force-stop audio and finish the activity
     */
    override fun forceStopAndRelease() {
        // The cleanup mirrors onDestroy so that a kill from the global manager leaves no timers,
        // notification or service behind even before destroy runs; one exception skips the
        // remaining steps.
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
            // The player is paused before it is released.
            embedPlayerView.onPause()
            embedPlayerView.finish()
        } catch (_: Exception) {}

        try {
            // Removes the whole task, including its Recents entry. If that throws, a plain finish
            // is the fallback.
            finishAndRemoveTask()
        } catch (_: Exception) {
            finish()
        }
    }

    /**
     * Below Android N there is no PiP, so this reports false.
     */
    override fun isInPipMode(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) isInPictureInPictureMode else false
    }

    /**
     * Play requested (playWhenReady) counts as playing too, so the manager sees a buffering player
     * as active; a player error reads as not playing.
     */
    override fun isPlayingNow(): Boolean {
        return try { embedPlayerView.isPlaying() || embedPlayerView.getPlayWhenReady() } catch (_: Exception) { false }
    }

    private fun initViews() {
        videoContainer = findViewById(R.id.player_video_container)
        // Each layout change of the container refreshes the PiP parameters, keeping the source
        // rect hint correct after rotation or a fullscreen toggle; this is skipped while in PiP.
        videoContainer.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isInPictureInPictureMode) {
                updatePipParams()
            }
        }
        embedPlayerView = findViewById(R.id.embed_player_view)

        // Marks the player view as the main player rather than an embedded preview;
        // loadAndPlayVideo sets this again before each open.
        embedPlayerView.setIsEmbed(false)

        // Fit mode for windowed playback by default (no auto-crop)
        embedPlayerView.setResizeMode(0)

        // Tracks the video shape from size events. For example, 1080×1920 makes the video vertical
        // and 1920×1080 does not, while 0×0 never counts as vertical. While fullscreen, a change
        // of shape flips the requested orientation, and every size event refreshes the PiP ratio.
        embedPlayerView.setOnVideoSizeChangedListener { width, height ->
            val wasVertical = isVerticalVideo
            isVerticalVideo = height > width && width > 0
            if (isFullscreen && wasVertical != isVerticalVideo) {
                requestedOrientation = if (isVerticalVideo)
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            updatePipParams()
        }

        // End-of-video events all go through handleVideoEnded, which uses isEndingHandled to drop
        // repeats.
        embedPlayerView.setOnVideoEndedListener {
            handleVideoEnded()
        }

        // Buffering always shows the spinner. Buffering ending hides it only after the first
        // frame, so the spinner covers the whole initial load.
        embedPlayerView.setOnBufferingListener { isBuffering ->
            if (isBuffering) {
                loadingProgress.visibility = View.VISIBLE
            } else if (isFirstFrameRendered) {
                loadingProgress.visibility = View.GONE
            }
        }

        embedPlayerView.setOnFirstFrameRenderedListener {
            isFirstFrameRendered = true
            loadingProgress.visibility = View.GONE
        }

        viewTouchOverlay = findViewById(R.id.view_player_touch_overlay)
        youtubeOverlay = findViewById(R.id.youtube_overlay)
        layoutZoomFeedback = findViewById(R.id.layout_zoom_feedback)
        iconZoomFeedback = findViewById(R.id.icon_zoom_feedback)
        txtZoomFeedback = findViewById(R.id.txt_zoom_feedback)
        playerOverlayControls = findViewById(R.id.player_overlay_controls)
        btnBack = findViewById(R.id.btn_player_back)
        btnRepeat = findViewById(R.id.btn_player_repeat)
        btnOptions = findViewById(R.id.btn_player_options)
        btnFullscreen = findViewById(R.id.btn_player_fullscreen)
        btnRotate = findViewById(R.id.btn_player_rotate)
        loadingProgress = findViewById(R.id.player_loading_progress)
        btnPlayPause = findViewById(R.id.btn_player_play_pause)
        btnLockTouch = findViewById(R.id.btn_player_lock_touch)
        layoutTouchLockOverlay = findViewById(R.id.layout_touch_lock_overlay)
        btnUnlockTouch = findViewById(R.id.btn_player_unlock_touch)

        // Only modes 0, 2 and 3 are kept; anything else falls back to 2
        val savedMode = PlayerData.instance(this).getPlaybackMode()
        repeatMode = if (savedMode == 0 || savedMode == 2 || savedMode == 3) {
            savedMode
        } else {
            2
        }
        // Applies the restored mode to the player and the repeat button silently at startup.
        updateRepeatModeUi(showToast = false)

        txtTimeDisplay = findViewById(R.id.txt_player_time_display)
        txtLiveBadge = findViewById(R.id.txt_player_live_badge)
        seekbarTimeline = findViewById(R.id.seekbar_player_timeline)
        layoutSuggestionsDrawer = findViewById(R.id.layout_fullscreen_suggestions)
        recyclerSuggestions = findViewById(R.id.recycler_fullscreen_suggestions)

        txtTitle = findViewById(R.id.txt_player_title)
        txtSubtitle = findViewById(R.id.txt_player_subtitle)
        imgChannelAvatar = findViewById(R.id.img_channel_avatar)
        txtChannelName = findViewById(R.id.txt_channel_name)
        txtChannelSubs = findViewById(R.id.txt_channel_subs)
        btnFavorite = findViewById(R.id.btn_player_favorite)
        btnLike = findViewById(R.id.btn_player_like)
        btnShare = findViewById(R.id.btn_player_share)

        contentScroll = findViewById(R.id.player_content_scroll)
        recyclerRelated = findViewById(R.id.recycler_vertical_related)
        lblQuickList = findViewById(R.id.lbl_quick_list)
        recyclerEpisodes = findViewById(R.id.recycler_horizontal_episodes)
        containerRelated = findViewById(R.id.container_tab_related)
        containerDescription = findViewById(R.id.container_tab_description)
        containerComments = findViewById(R.id.container_tab_comments)
        txtFullDescription = findViewById(R.id.txt_full_description)

        progressComments = findViewById(R.id.progress_comments)
        recyclerComments = findViewById(R.id.recycler_comments)
        btnLoadMoreComments = findViewById(R.id.btn_load_more_comments)

        btnLoadMoreComments?.setOnClickListener {
            loadMoreComments()
        }

        btnTabBack = findViewById(R.id.btn_tab_back)
        btnTabList = findViewById(R.id.btn_tab_list)
        btnTabDesc = findViewById(R.id.btn_tab_desc)
        btnTabComments = findViewById(R.id.btn_tab_comments)
        btnTabFullscreen = findViewById(R.id.btn_tab_fullscreen)
        btnTabSettings = findViewById(R.id.btn_tab_settings)

        iconTabList = findViewById(R.id.icon_tab_list)
        iconTabDesc = findViewById(R.id.icon_tab_desc)
        iconTabComments = findViewById(R.id.icon_tab_comments)

        // Selecting the title lets it scroll as a marquee when its layout uses marquee
        // ellipsizing.
        txtTitle.isSelected = true
        lblQuickList.visibility = View.GONE
        recyclerEpisodes.visibility = View.GONE

        recyclerRelated.layoutManager = LinearLayoutManager(this)
        recyclerComments.layoutManager = LinearLayoutManager(this)
        // The drawer list scrolls horizontally; the related and comments lists are vertical.
        recyclerSuggestions.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    }

    // Reads the video extras from the intent, fills the header views and builds the current Video.
    private fun parseIntentData() {
        // Missing extras fall back to fixed default texts, so the header is never empty. Without a
        // video_id no Video is built, and loadAndPlayVideo later shows a toast.
        currentVideoId = intent.getStringExtra("video_id")
        currentTitle   = intent.getStringExtra("title")   ?: "YouTube Video"
        currentChannel = intent.getStringExtra("channel") ?: "YouTube Channel"
        val subtitle   = intent.getStringExtra("subtitle") ?: "Full HD"

        txtTitle.text   = currentTitle
        txtSubtitle.text = subtitle
        txtChannelName.text = currentChannel

        // ── Placeholder channel avatar, tinted ───────────────────────────
        imgChannelAvatar.setImageResource(R.drawable.ic_user)
        // The generic user icon gets the accent tint until a real avatar loads; each Glide load
        // clears the tint first.
        imgChannelAvatar.setColorFilter(Color.parseColor("#FF6D00"))

        // Build Video object
        currentVideoId?.takeIf { it.isNotEmpty() }?.let { vid ->
            currentVideo = Video.from(vid).apply {
                title    = currentTitle
                author   = currentChannel
                // May be null; the subscribe button then falls back to the channel id of the
                // video's mediaItem.
                channelId = intent.getStringExtra("channel_id")
                playlistId    = intent.getStringExtra("playlist_id")
                playlistParams = intent.getStringExtra("playlist_params")
                // -1 when the extra is absent. With a playlist id, metadata is requested with the
                // playlist id, index and params.
                playlistIndex  = intent.getIntExtra("playlist_index", -1)
            }
        }
    }

    private fun setupGestures() {
        // These locals are captured by the touch listener, so they keep the drawer-drag start
        // point and state across separate touch events.
        var startY = 0f
        var startX = 0f
        var isDraggingDrawer = false

        // Double-tap seeking and single-tap detection run on the touch overlay, not on the player
        // view itself.
        doubleTapPlayerAdapter = DoubleTapPlayerAdapter(viewTouchOverlay)
        // A single tap cycles the UI: an open drawer closes and the controls appear, visible
        // controls hide, and hidden controls appear.
        doubleTapPlayerAdapter.onSingleTap(object : DoubleTapPlayerAdapter.OnSingleTap {
            override fun onSingleTap(event: MotionEvent) {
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

        // Connects the seek overlay to the player with 10-second jumps. Its listener hides the
        // normal controls during the seek animation and decides on each double tap whether to seek
        // forward, back or not at all.
        val player = embedPlayerView.player
        youtubeOverlay.player(player)
            .playerView(doubleTapPlayerAdapter)
            .seekSeconds(10)
            .performListener(object : YouTubeOverlay.PerformListener {
                // The regular controls are hidden at once and their auto-hide timer cleared, so
                // they do not cover the seek animation.
                override fun onAnimationStart() {
                    youtubeOverlay.visibility = View.VISIBLE
                    playerOverlayControls.animate().cancel()
                    playerOverlayControls.visibility = View.GONE
                    mainHandler.removeCallbacks(hideControlsRunnable)
                }

                override fun onAnimationEnd() {
                    youtubeOverlay.visibility = View.GONE
                }

                // Returns true for a forward seek, false for a rewind, or null to ignore the tap.
                // An idle or ended player cancels double-tap mode and returns null, since there is
                // nothing to seek.
                override fun shouldForward(player: Player, playerView: DoubleTapPlayerView, posX: Float): Boolean? {
                    val videoPlayerState = player.playbackState
                    if (videoPlayerState == Player.STATE_IDLE || videoPlayerState == Player.STATE_ENDED) {
                        // player is not ready!
                        playerView.cancelInDoubleTapMode()
                        return null
                    }
                    val width = playerView.playerWidth
                    return if (width > 0) {
                        // The overlay is re-attached to the current player on each double tap, in
                        // case openVideo has swapped the player since setup.
                        val activePlayer = embedPlayerView.player
                        if (activePlayer != null) {
                            youtubeOverlay.player(activePlayer)
                        }
                        
                        val playerViewWidth = width.toFloat()
                        // With a 1000 px wide view, taps below 350 px rewind, taps above 650 px
                        // seek forward, and taps between toggle zoom instead of seeking.
                        val marginRatio = 0.35f
                        val isInSideRegion = posX < playerViewWidth * marginRatio || posX > playerViewWidth * (1 - marginRatio)
                        
                        // A double tap in the middle toggles zoom/fill instead of seeking
                        if (!isInSideRegion) {
                            // In the centre, a double tap while zoomed above 1.05× resets the
                            // zoom. At normal scale it switches between fill (crop) and fit. It
                            // then returns null, so no seek happens.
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
                            // A rewind is allowed only past the first 200 ms; earlier, the tap is
                            // ignored.
                            if (player.currentPosition > 200)
                                false
                            else
                                null
                        } else if (width * (1 - marginRatio) < posX) {
                            // A forward seek is allowed only while the position is before the
                            // duration.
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

                // At scale 1, the first pinch-out step of more than 3% switches to fill mode
                // instead of starting a zoom, and a pinch-in step of more than 3% while filling
                // switches back to fit. Each returns early without changing zoomScale.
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

                // The scale is multiplied by each event's factor and clamped. For example, 2.0 ×
                // 1.1 = 2.2, and a pinch-in below 1.0 stops at 1.0.
                val prevScale = zoomScale
                zoomScale *= delta
                zoomScale = zoomScale.coerceIn(1.0f, 8.0f)

                val focusX = detector.focusX
                val focusY = detector.focusY

                val scaleChange = zoomScale / prevScale

                // Keeps the content point under the pinch focus still while scaling about the view
                // centre. With a width of 1000, focus at x 700, translation 0 and the scale going
                // from 1.0 to 1.5: 700 − (700 − 0 − 500)·1.5 − 500 = −100, so the video shifts 100
                // px left.
                zoomTransX = focusX - (focusX - zoomTransX - embedPlayerView.width / 2f) * scaleChange - embedPlayerView.width / 2f
                zoomTransY = focusY - (focusY - zoomTransY - embedPlayerView.height / 2f) * scaleChange - embedPlayerView.height / 2f

                // With a width of 1000 at scale 1.5 the limit is ±250 px, so the −100 from the
                // example is kept; scaled edges can never move inside the view.
                val maxTransX = (embedPlayerView.width * (zoomScale - 1f)) / 2f
                val maxTransY = (embedPlayerView.height * (zoomScale - 1f)) / 2f
                
                zoomTransX = zoomTransX.coerceIn(-maxTransX, maxTransX)
                zoomTransY = zoomTransY.coerceIn(-maxTransY, maxTransY)

                embedPlayerView.scaleX = zoomScale
                embedPlayerView.scaleY = zoomScale
                embedPlayerView.translationX = zoomTransX
                embedPlayerView.translationY = zoomTransY
                
                // The zoom label is shown only above 1.05×; smaller scales are snapped back on
                // release.
                if (zoomScale > 1.05f) {
                    showZoomFeedback(true, zoomScale)
                }

                return true
            }

            // A pinch that ends at or below 1.05× animates back to exactly 1×.
            override fun onScaleEnd(detector: ScaleGestureDetector) {
                if (zoomScale <= 1.05f) {
                    resetZoomMatrixAnimated()
                }
            }
        })

        // Each event is checked in this order: touch lock, windowed mode (double tap only), two or
        // more fingers (pinch), a one-finger pan while zoomed, a vertical drawer drag at normal
        // scale, and finally the double-tap adapter.
        viewTouchOverlay.setOnTouchListener { _, event ->
            if (isTouchLocked) {
                showUnlockButtonTemporarily()
                return@setOnTouchListener true
            }

            // Windowed mode allows only single and double taps; pinch, pan and the drawer are
            // fullscreen features.
            if (!isFullscreen) {
                doubleTapPlayerAdapter.onTouchEvent(event)
                return@setOnTouchListener true
            }

            // A second finger cancels any pending double-tap, so a pinch is not also read as taps.
            if (event.pointerCount >= 2) {
                doubleTapPlayerAdapter.cancelInDoubleTapMode()
                scaleGestureDetector.onTouchEvent(event)
                return@setOnTouchListener true
            }

            // While zoomed, a one-finger drag pans the video. A move counts only after more than
            // 10 px on one axis, and the offsets are clamped as in onScale.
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
                    // Lifting the finger after a real pan consumes the event, so it is not also
                    // taken as a tap; a press without movement still reaches the tap adapter.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (isPanning) {
                            isPanning = false
                            return@setOnTouchListener true
                        }
                    }
                }
            }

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
                            // When a drawer drag ends, an upward travel of more than 50 px opens
                            // the drawer fully; anything less snaps it closed.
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
                        
                        // A drag counts only when it is mostly vertical and longer than 30 px.
                        // Only an upward drag starts showing the drawer, placing it off-screen at
                        // its own height before it follows the finger.
                        if (Math.abs(deltaY) > Math.abs(deltaX) && Math.abs(deltaY) > 30f) {
                            doubleTapPlayerAdapter.cancelInDoubleTapMode()
                            if (deltaY < 0f) {
                                if (layoutSuggestionsDrawer.visibility != View.VISIBLE) {
                                    // 300 px is used while the drawer has never been measured,
                                    // since a GONE view reports height 0.
                                    val height = if (layoutSuggestionsDrawer.height > 0) layoutSuggestionsDrawer.height else 300
                                    layoutSuggestionsDrawer.translationY = height.toFloat()
                                    layoutSuggestionsDrawer.visibility = View.VISIBLE
                                    hideOverlayControls()
                                    isDraggingDrawer = true
                                }
                            }

                            if (isDraggingDrawer) {
                                val height = if (layoutSuggestionsDrawer.height > 0) layoutSuggestionsDrawer.height else 300
                                // The drawer follows the finger. With a height of 300 and an
                                // upward drag of 120, it sits at 180; it stops at 0 and cannot
                                // rise further.
                                val newY = Math.max(0f, height.toFloat() + deltaY)
                                layoutSuggestionsDrawer.translationY = newY
                            }
                        }
                    }
                }
            }

            // Events that reach this point also go to the double-tap adapter, so taps still work
            // in fullscreen. The listener always returns true and consumes the event.
            doubleTapPlayerAdapter.onTouchEvent(event)
            true
        }
    }

    /**
     * Smoothly reset the zoom matrix to default.
     */
    private fun resetZoomMatrixAnimated() {
        // The fields are reset right away, before the 250 ms animation, so a gesture that starts
        // mid-animation computes from scale 1.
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

        // After a reset, the label shows which resize mode is now in effect.
        if (isFillMode) {
            showZoomFeedback(false, message = "Phóng to để lấp đầy")
        } else {
            showZoomFeedback(false, message = "Vừa màn hình")
        }
    }

    /**
     * Shows a short label about zoom or resize mode, in fullscreen only. An explicit message wins;
     * otherwise a zoom above 1.02× shows the scale; otherwise the label names the resize mode.
     * Each call restarts the hide timer.
     */
    private fun showZoomFeedback(isZoomed: Boolean = false, scale: Float = 1.0f, message: String? = null) {
        if (!isFullscreen) return
        mainHandler.removeCallbacks(hideZoomFeedbackRunnable)

        iconZoomFeedback.setImageResource(R.drawable.ic_fullscreen)

        if (message != null) {
            txtZoomFeedback.text = message
        } else if (isZoomed && scale > 1.02f) {
            // Locale.US keeps a dot as the decimal separator, so a scale of 2.5 always reads as
            // 2.5x.
            txtZoomFeedback.text = String.format(Locale.US, "Phóng to: %.1fx", scale)
        } else {
            if (isFillMode) {
                txtZoomFeedback.text = "Phóng to để lấp đầy"
            } else {
                txtZoomFeedback.text = "Vừa màn hình"
            }
        }

        // Any fade in progress is cancelled and alpha set back to 1, so a label that was fading
        // out becomes fully visible again.
        layoutZoomFeedback.animate().cancel()
        layoutZoomFeedback.alpha = 1.0f
        layoutZoomFeedback.visibility = View.VISIBLE

        // Hide after a delay depending on the scale status
        val delay = if (scale <= 1.02f && message == null) 1200L else 1800L
        mainHandler.postDelayed(hideZoomFeedbackRunnable, delay)
    }

    /**
     * Fades the label out over 300 ms. Only when the fade completes does it become GONE with alpha
     * back at 1; a cancelled fade skips that step and leaves the view as showSuggestions or
     * showZoomFeedback set it.
     */
    private fun hideZoomFeedback() {
        layoutZoomFeedback.animate().cancel()
        layoutZoomFeedback.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                layoutZoomFeedback.visibility = View.GONE
                layoutZoomFeedback.alpha = 1.0f
            }
            .start()
    }

    /**
     * Shows the controls at full alpha and restarts the 3.5 s auto-hide. It does nothing while
     * touch is locked or in PiP, so callers can use it freely.
     */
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
        mainHandler.postDelayed(hideControlsRunnable, 3500)
    }

    /**
     * The 300 ms fade ends by setting the controls GONE. ViewPropertyAnimator skips end actions on
     * cancel, so a reveal during the fade keeps the controls visible.
     */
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

    /**
     * Locking applies only in fullscreen. Locking hides the controls, covers the screen with the
     * lock overlay and shows the unlock button for 3 s. Unlocking removes the overlay and brings
     * the controls back.
     */
    private fun lockTouch(lock: Boolean) {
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

    /**
     * While locked, any touch or back press shows the unlock button again for 3 more seconds.
     */
    private fun showUnlockButtonTemporarily() {
        if (!isTouchLocked) return
        mainHandler.removeCallbacks(hideUnlockButtonRunnable)
        btnUnlockTouch.animate().cancel()
        btnUnlockTouch.alpha = 1.0f
        btnUnlockTouch.visibility = View.VISIBLE
        mainHandler.postDelayed(hideUnlockButtonRunnable, 3000)
    }

    /**
     * Becomes a no-op once unlocked, so a hide posted before unlocking cannot fade out the button
     * later.
     */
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

    /**
     * Opens the suggestion drawer, in fullscreen only. A drawer already visible from a finger drag
     * animates from its current offset up to 0 instead of restarting off-screen.
     */
    private fun showSuggestionsDrawer() {
        if (isFullscreen) {
            // Hide default overlay
            hideOverlayControls()

            if (layoutSuggestionsDrawer.visibility != View.VISIBLE) {
                // Prepare drawer layout transition
                val drawerHeight = if (layoutSuggestionsDrawer.height > 0) {
                    layoutSuggestionsDrawer.height.toFloat()
                } else {
                    300f
                }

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
            if (currentIndex >= 0) {
                // Post to ensure layout is computed
                recyclerSuggestions.post {
                    val layoutManager = recyclerSuggestions.layoutManager as? LinearLayoutManager
                    if (layoutManager != null) {
                        val scrollToPos = Math.max(0, currentIndex - 1)
                        layoutManager.scrollToPositionWithOffset(scrollToPos, 0)
                    }
                }
            }
        }
    }

    /**
     * Slides the drawer down by its height over 250 ms and then sets it GONE. translationY goes
     * back to 0, and the next show or drag sets its own start offset.
     */
    private fun hideSuggestionsDrawer() {
        if (layoutSuggestionsDrawer.visibility == View.VISIBLE) {
            val targetHeight = if (layoutSuggestionsDrawer.height > 0) layoutSuggestionsDrawer.height.toFloat() else 300f
            layoutSuggestionsDrawer.animate().cancel()
            layoutSuggestionsDrawer.animate()
                .translationY(targetHeight)
                .setDuration(250)
                .withEndAction {
                    layoutSuggestionsDrawer.visibility = View.GONE
                    layoutSuggestionsDrawer.translationY = 0f
                }
                .start()
        }
    }







    /**
     * Connects the player buttons, the seekbar and the info-panel buttons. Subscribe and like
     * change the UI at once and then call the service.
     */
    private fun setupListeners() {
        btnBack.setOnClickListener { onBackPressed() }

        btnFullscreen.setOnClickListener { toggleFullscreen(!isFullscreen) }

        btnRotate.setOnClickListener { toggleScreenOrientation() }

        btnLockTouch.setOnClickListener { lockTouch(true) }
        btnUnlockTouch.setOnClickListener { lockTouch(false) }

        // Background touch reveals the unlock button
        layoutTouchLockOverlay.setOnClickListener {
            showUnlockButtonTemporarily()
        }





        // Cycles the repeat mode (2 -> 3 -> 0 -> 2)
        btnRepeat.setOnClickListener {
            revealOverlayControls()
            repeatMode = when (repeatMode) {
                2 -> 3
                3 -> 0
                else -> 2
            }
            // Lưu chế độ lặp qua PlayerData
            PlayerData.instance(this).setPlaybackMode(repeatMode)
            updateRepeatModeUi(true)
        }

        btnOptions.setOnClickListener {
            revealOverlayControls()
            // Mở trình đơn Cài đặt / Tùy chọn video
            val bottomSheet = MobileShortsOptionsBottomSheetDialog.newInstance(embedPlayerView)
            bottomSheet.show(supportFragmentManager, "player_options")
        }

        btnPlayPause.setOnClickListener {
            revealOverlayControls()
            togglePlayPause()
        }

        // Tapping the live badge jumps to the duration, which for a live stream is the newest
        // available point.
        txtLiveBadge.setOnClickListener {
            val dur = embedPlayerView.durationMs
            if (dur > 0) {
                embedPlayerView.setPositionMs(dur)
                Toast.makeText(this, "Đã chuyển đến trực tiếp", Toast.LENGTH_SHORT).show()
            }
        }

        // Seekbar progress is treated as thousandths of the duration. While dragging, only the
        // time text follows the thumb; the actual seek happens on release.
        seekbarTimeline.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    revealOverlayControls()
                    val dur = embedPlayerView.durationMs
                    if (dur > 0) {
                        // For example, progress 250 with a 600000 ms duration gives 150000 ms,
                        // shown as 02:30.
                        val seekTime = (progress.toLong() * dur) / 1000
                        txtTimeDisplay.text = "${formatTime(seekTime)} / ${formatTime(dur)}"
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isSeeking = true
                revealOverlayControls()
            }
            // The seek is applied once, when the finger lifts. Clearing isSeeking first lets the
            // time loop resume on its next run.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isSeeking = false
                revealOverlayControls()
                val dur = embedPlayerView.durationMs
                if (dur > 0 && seekBar != null) {
                    val seekTime = (seekBar.progress.toLong() * dur) / 1000
                    embedPlayerView.setPositionMs(seekTime)
                }
            }
        })

        // Đăng ký kênh (Subscribe/Unsubscribe) - Chuyển màu đỏ
        btnFavorite.setOnClickListener {
            // Nothing happens until a Video exists, which requires a non-empty video id.
            val clickedVideo = currentVideo ?: return@setOnClickListener
            val wasSubscribed = isSubscribed
            val nextSubscribed = !wasSubscribed
            // The icon and video flag flip before the request completes; an error shows a toast
            // and flips them back.
            isSubscribed = nextSubscribed
            clickedVideo.isSubscribed = nextSubscribed
            updateSubscribeState()

            // Trích xuất ID kênh (Lấy từ mediaItem nếu bị rỗng)
            val chId = clickedVideo.channelId ?: clickedVideo.mediaItem?.channelId ?: ""
            if (chId.isNotEmpty()) {
                val service = YouTubeMediaItemService.instance()
                // The request follows the state from before the tap, so a subscribed channel is
                // unsubscribed and the reverse.
                val req = if (wasSubscribed) service.unsubscribeObserve(chId) else service.subscribeObserve(chId)
                RxHelper.execute(
                    req.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()),
                    object : OnResult<Void> {
                        override fun onResult(result: Void?) {
                            val displayName = clickedVideo.author ?: currentChannel ?: "kênh"
                            val msg = if (nextSubscribed) "Đã đăng ký $displayName" else "Đã hủy đăng ký $displayName"
                            Toast.makeText(this@MobilePlayerActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                    },
                    { error ->
                        clickedVideo.isSubscribed = wasSubscribed
                        if (currentVideo === clickedVideo) {
                            isSubscribed = wasSubscribed
                            updateSubscribeState()
                        }
                        Toast.makeText(this@MobilePlayerActivity,
                            error?.message ?: "Vui lòng đăng nhập tài khoản Google", Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }

        // Like (Thích video) - Chuyển màu xanh
        btnLike.setOnClickListener {
            // Like uses the same instant toggle and rollback as subscribe; a success toast is
            // shown only when liking, not when a like is removed.
            val clickedVideo = currentVideo ?: return@setOnClickListener
            val wasLiked = isLiked
            val nextLiked = !wasLiked
            isLiked = nextLiked
            updateLikeState()

            // A video without a mediaItem is wrapped through SimpleMediaItem, so the service
            // always receives a media item.
            val mediaItem = clickedVideo.mediaItem ?: SimpleMediaItem.from(clickedVideo)
            val service = YouTubeMediaItemService.instance()
            val req = if (wasLiked) service.removeLikeObserve(mediaItem) else service.setLikeObserve(mediaItem)
            RxHelper.execute(
                req.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()),
                object : OnResult<Void> {
                    override fun onResult(result: Void?) {
                        if (nextLiked) {
                            Toast.makeText(this@MobilePlayerActivity, "Đã thích video", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                { error ->
                    if (currentVideo === clickedVideo) {
                        isLiked = wasLiked
                        updateLikeState()
                    }
                    Toast.makeText(this@MobilePlayerActivity,
                        error?.message ?: "Vui lòng đăng nhập tài khoản Google", Toast.LENGTH_SHORT).show()
                }
            )
        }

        // Chia sẻ / Tùy chọn video
        btnShare.setOnClickListener {
            val clickedVideo = currentVideo ?: return@setOnClickListener
            // Share opens the same options helper that the related list's more buttons use.
            MobileVideoOptionsHelper.showOptions(this@MobilePlayerActivity, clickedVideo)
        }

        txtChannelName.setOnClickListener {
            val video = currentVideo
            if (video != null) {
                val chName = video.author ?: video.title ?: "Kênh"
                // Falls back from author to title for the channel name. Nothing happens when no
                // YouTube fragment is active, because of the safe call.
                MobileYouTubeFragment.activeFragment?.openChannelInFragment(chName, video.channelId)
            }
        }
    }



    private fun updateSubscribeState() {
        // Subscribed shows the red tint; otherwise the button is white.
        btnFavorite.setColorFilter(if (isSubscribed) Color.parseColor("#E53935") else Color.WHITE)
    }

    private fun updateLikeState() {
        // Liked shows the blue tint; otherwise the button is white.
        btnLike.setColorFilter(if (isLiked) Color.parseColor("#3EA6FF") else Color.WHITE)
    }

    /**
     * The bottom bar repeats back, fullscreen and settings, and switches the content panel between
     * tabs 1 (related), 2 (description) and 3 (comments).
     */
    private fun setupBottomBar() {
        btnTabBack.setOnClickListener { onBackPressed() }

        btnTabList.setOnClickListener { selectContentTab(1) }
        btnTabDesc.setOnClickListener { selectContentTab(2) }
        btnTabComments.setOnClickListener { selectContentTab(3) }
        btnTabFullscreen.setOnClickListener {
            toggleFullscreen(!isFullscreen)
        }

        btnTabSettings.setOnClickListener {
            com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileShortsOptionsBottomSheetDialog.newInstance(embedPlayerView)
                .show(supportFragmentManager, "player_options")
        }
    }

    /**
     * Exactly one of the three content panels is visible, and its icon takes the accent tint. The
     * comments tab starts its load the first time it is opened for a video; loadRelatedVideos
     * clears isCommentsLoaded for each new video.
     */
    private fun selectContentTab(tabIndex: Int) {
        containerRelated.visibility = if (tabIndex == 1) View.VISIBLE else View.GONE
        containerDescription.visibility = if (tabIndex == 2) View.VISIBLE else View.GONE
        containerComments.visibility = if (tabIndex == 3) View.VISIBLE else View.GONE
        
        val orange = Color.parseColor("#FF6D00")
        val gray = Color.parseColor("#888888")

        iconTabList.setColorFilter(if (tabIndex == 1) orange else gray)
        iconTabDesc.setColorFilter(if (tabIndex == 2) orange else gray)
        iconTabComments.setColorFilter(if (tabIndex == 3) orange else gray)

        if (tabIndex == 3 && !isCommentsLoaded) {
            loadComments()
        }
    }

    /**
     * Sets the repeat button and the player repeat flag for the current mode. Modes 0 and 2 both
     * turn player repeat off, and handleVideoEnded tells them apart after playback ends. Mode 3
     * sets the player to repeat one.
     */
    private fun updateRepeatModeUi(showToast: Boolean = true) {
        when (repeatMode) {
            0 -> {
                btnRepeat.setImageResource(R.drawable.exo_controls_repeat_off)
                btnRepeat.setColorFilter(Color.parseColor("#888888"))
                embedPlayerView.setRepeatMode(0) // player repeat off
                if (showToast) Toast.makeText(this, "Dừng sau khi hết video", Toast.LENGTH_SHORT).show()
            }
            2 -> {
                btnRepeat.setImageResource(R.drawable.exo_controls_repeat_all)
                btnRepeat.setColorFilter(Color.parseColor("#3EA6FF"))
                embedPlayerView.setRepeatMode(0) // player repeat off
                if (showToast) Toast.makeText(this, "Tự động phát video tiếp theo", Toast.LENGTH_SHORT).show()
            }
            3 -> {
                btnRepeat.setImageResource(R.drawable.exo_controls_repeat_one)
                btnRepeat.setColorFilter(Color.parseColor("#FF6D00"))
                embedPlayerView.setRepeatMode(1) // player repeat one
                if (showToast) Toast.makeText(this, "Lặp lại 1 bài", Toast.LENGTH_SHORT).show()
            }
            else -> {
                // If repeatMode is somehow not 0, 2, or 3, reset to default
                repeatMode = 2
                updateRepeatModeUi(showToast)
            }
        }
    }

    /**
     * Acts once per end. The flag is set right away, so further end events before the posted work
     * runs are dropped. Mode 0 pauses, mode 3 restarts at 0 and re-arms the flag for the next
     * loop, and any other mode moves on to the next related video.
     */
    private fun handleVideoEnded() {
        if (isEndingHandled) return
        isEndingHandled = true
        
        mainHandler.post {
            when (repeatMode) {
                0 -> {
                    // Tắt: Dừng phát
                    embedPlayerView.setPlayWhenReady(false)
                    btnPlayPause.setImageResource(R.drawable.ic_shorts_play)
                }
                3 -> {
                    // Lặp 1 video
                    embedPlayerView.setPositionMs(0)
                    embedPlayerView.setPlayWhenReady(true)
                    isEndingHandled = false
                }
                else -> {
                    // Mặc định (Tự động phát tiếp theo)
                    playNextVideo()
                }
            }
        }
    }

    /**
     * Chooses the video after the current one in the related list. For example, with [A,B,C] and B
     * playing, C is next. If C (the last) is playing or the current video is not in the list, the
     * first entry that is not the current one is chosen, and if none exists, the first entry.
     */
    private fun playNextVideo() {
        // With no related videos yet, a reload is only requested; the next video is picked on a
        // later call.
        if (currentRelatedVideos.isEmpty()) {
            loadRelatedVideos()
            return
        }
        
        // Find current video index
        val currentIndex = currentRelatedVideos.indexOfFirst { it.videoId == currentVideoId }
        val nextVideo = if (currentIndex >= 0 && currentIndex < currentRelatedVideos.size - 1) {
            currentRelatedVideos[currentIndex + 1]
        } else {
            // If at the end or not found, fall back to the first related video that isn't the current one
            currentRelatedVideos.firstOrNull { it.videoId != currentVideoId }
                ?: currentRelatedVideos.firstOrNull()
        }

        if (nextVideo != null) {
            openNewVideo(nextVideo)
        } else {
            loadRelatedVideos()
        }
    }

    /**
     * The decision uses playWhenReady rather than isPlaying, so a tap while buffering counts as a
     * pause. The icon, keep-alive state and notification all follow the new value.
     */
    private fun togglePlayPause() {
        try {
            val isPlaying = embedPlayerView.getPlayWhenReady()
            embedPlayerView.setPlayWhenReady(!isPlaying)
            btnPlayPause.setImageResource(
                if (!isPlaying) R.drawable.ic_shorts_pause else R.drawable.ic_shorts_play
            )
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, !isPlaying)
            updateMediaNotification()
        } catch (e: Exception) {}
    }

    /**
     * Publishes the title, channel, thumbnail, play state and position to the app's media
     * notification. Its actions call back into this screen; all errors are ignored.
     */
    private fun updateMediaNotification() {
        try {
            val isPlaying = embedPlayerView.playWhenReady
            val video = currentVideo
            
            val title = video?.title ?: currentTitle ?: "YouTube"
            val author = video?.author ?: currentChannel
            val thumb = video?.cardImageUrl ?: video?.bgImageUrl
            
            val curPos = embedPlayerView.positionMs
            val dur = embedPlayerView.durationMs

            com.dortevo.smartyoutubetv2.common.misc.AppMediaNotificationManager.instance().updatePlayback(
                this,
                MobilePlayerActivity::class.java,
                title,
                author,
                thumb,
                isPlaying,
                curPos,
                dur,
                object : com.dortevo.smartyoutubetv2.common.misc.AppMediaNotificationManager.MediaNotificationActions {
                    override fun onPlay() {
                        // Play and pause actions act only when the state differs, so repeated
                        // presses from the notification cannot flip the state twice.
                        if (!embedPlayerView.playWhenReady) togglePlayPause()
                    }
                    override fun onPause() {
                        if (embedPlayerView.playWhenReady) togglePlayPause()
                    }
                    override fun onSkipToNext() {
                        playNextVideo()
                    }
                    // Previous restarts the video when more than 5 s have played. Otherwise it
                    // opens the entry before the current one in the related list, or restarts when
                    // the current video is first or absent. With an empty list and less than 5 s
                    // played, nothing happens.
                    override fun onSkipToPrevious() {
                        val currentPos = embedPlayerView.positionMs
                        if (currentPos > 5000) {
                            // If more than 5s, just go back to start
                            embedPlayerView.positionMs = 0
                        } else if (currentRelatedVideos.isNotEmpty()) {
                            val currentIndex = currentRelatedVideos.indexOfFirst { it.videoId == currentVideoId }
                            if (currentIndex > 0) {
                                val prevIndex = currentIndex - 1
                                openNewVideo(currentRelatedVideos[prevIndex])
                            } else {
                                embedPlayerView.positionMs = 0
                            }
                        }
                    }
                    override fun onSeekTo(positionMs: Long) {
                        // An external seek updates the sync marker at once, so the 4 s drift check
                        // in the time loop does not send the same position back.
                        embedPlayerView.positionMs = positionMs
                        lastNotifSyncPos = positionMs
                        com.dortevo.smartyoutubetv2.common.misc.AppMediaNotificationManager.instance().updatePlaybackState(
                            embedPlayerView.playWhenReady, 
                            positionMs, 
                            embedPlayerView.durationMs, 
                            if (embedPlayerView.playWhenReady) 1.0f else 0.0f
                        )
                    }
                }
            )
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Runs every 500 ms. It shows a live badge for live videos and position text, seekbar and
     * notification sync for ordinary videos, and keeps the last known position for later restores.
     */
    private fun updateTimeAndSeekbar() {
        if (isSeeking) return
        
        try {
            val posMs = embedPlayerView.positionMs
            val durMs = embedPlayerView.durationMs
            val video = currentVideo
            
            if (video != null && video.isLive) {
                txtLiveBadge.visibility = View.VISIBLE
                if (durMs > 0 && posMs > 0) {
                    val remaining = durMs - posMs
                    // A live stream counts as at the live edge when less than 20 s remain before
                    // the current end of the DVR window; farther back the badge shows the DVR
                    // state.
                    if (remaining < 20000) {
                        txtLiveBadge.text = "🔴 TRỰC TIẾP"
                        txtLiveBadge.setTextColor(android.graphics.Color.parseColor("#FF0000"))
                    } else {
                        txtLiveBadge.text = "⚪ TRỰC TIẾP (DVR)"
                        txtLiveBadge.setTextColor(android.graphics.Color.parseColor("#B0B0B0"))
                    }
                    
                    txtTimeDisplay.visibility = View.VISIBLE
                    txtTimeDisplay.text = "${formatTime(posMs)} / ${formatTime(durMs)}"
                    seekbarTimeline.isEnabled = true
                    // For example, at 30000 ms of a 60000 ms window the progress is 500, the
                    // middle of the 0..1000 scale.
                    val progressLive = (posMs * 1000 / durMs).toInt()
                    seekbarTimeline.progress = progressLive
                } else {
                    txtLiveBadge.text = "🔴 TRỰC TIẾP"
                    txtLiveBadge.setTextColor(android.graphics.Color.parseColor("#FF0000"))
                    txtTimeDisplay.visibility = View.GONE
                    
                    seekbarTimeline.isEnabled = false
                    // A live stream with no seekable window yet shows a full, disabled bar.
                    seekbarTimeline.progress = 1000
                }
            } else {
                txtLiveBadge.visibility = View.GONE
                txtTimeDisplay.visibility = View.VISIBLE
                
                if (durMs > 0) {
                    seekbarTimeline.isEnabled = true
                    txtTimeDisplay.text = "${formatTime(posMs)} / ${formatTime(durMs)}"
                    
                    val progress = (posMs * 1000 / durMs).toInt()
                    seekbarTimeline.progress = progress
                    // Only positive positions are kept, so a reset player reporting 0 does not
                    // wipe the position kept for reconnecting.
                    if (posMs > 0) lastPlaybackPositionMs = posMs
                    
                    // Tối ưu hóa đồng bộ: Chỉ update thông báo nếu vị trí lệch quá 4 giây
                    if (embedPlayerView.playWhenReady) {
                        // The notification is updated only while playing and only when the
                        // position is more than 4 s from the last pushed one, which spares a
                        // notification update on each 500 ms run.
                        val diff = Math.abs(posMs - lastNotifSyncPos)
                        if (diff > 4000) {
                            lastNotifSyncPos = posMs
                            com.dortevo.smartyoutubetv2.common.misc.AppMediaNotificationManager.instance().updatePlaybackState(true, posMs, durMs, 1f)
                        }
                    }
                } else {
                    txtTimeDisplay.text = "00:00 / 00:00"
                    seekbarTimeline.isEnabled = false
                    seekbarTimeline.progress = 0
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Formats milliseconds as MM:SS, or as HH:MM:SS from one hour up. For example, 65000 gives
     * 01:05 and 3725000 gives 01:02:05; minutes wrap at 60 only when hours are shown.
     */
    private fun formatTime(timeMs: Long): String {
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600

        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Opens the current video. It sets the avatar and the subscribe and like state, resets the
     * progress UI, and gives the player the loaded listener that re-enables end handling. Without
     * a video id it only shows a toast.
     */
    private fun loadAndPlayVideo() {
        if (currentVideoId.isNullOrEmpty()) {
            Toast.makeText(this, "Không tìm thấy Video ID", Toast.LENGTH_SHORT).show()
            return
        }

        // When parseIntentData built no Video, a minimal one is made from the id, title and
        // channel.
        val videoToPlay = currentVideo ?: Video.from(currentVideoId).also {
            it.title = currentTitle
            it.author = currentChannel
        }
        val avatarUrl = videoToPlay.logoUrl
        if (!avatarUrl.isNullOrEmpty()) {
            imgChannelAvatar.clearColorFilter()
            Glide.with(this).load(avatarUrl).circleCrop().placeholder(R.drawable.ic_user)
                .error(R.drawable.ic_user).into(imgChannelAvatar)
        } else {
            imgChannelAvatar.setImageResource(R.drawable.ic_user)
            imgChannelAvatar.setColorFilter(Color.parseColor("#FF6D00"))
        }

        // Khởi tạo trạng thái subscribe từ data gốc
        isSubscribed = videoToPlay.isSubscribed
        updateSubscribeState()

        // Reset trạng thái like mặc định
        isLiked = false
        updateLikeState()

        // The listener is set before openVideo so that it fires for this load. It re-enables end
        // handling and refreshes keep-alive, notification and overlay, because playback starts
        // after onResume has already reported the state.
        embedPlayerView.setOnVideoLoadedListener {
            isEndingHandled = false
            // Playback starts by itself here, after onResume reported the player as idle.
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, isPlayingNow())
            updateMediaNotification()
            youtubeOverlay.player(embedPlayerView.getPlayer())
        }
        isFirstFrameRendered = false
        loadingProgress.visibility = View.VISIBLE
        // Ended events are ignored until the new video reports that it has loaded.
        isEndingHandled = true

        txtTimeDisplay.text = "00:00 / 00:00"
        txtTimeDisplay.visibility = View.VISIBLE
        txtLiveBadge.visibility = if (videoToPlay.isLive) View.VISIBLE else View.GONE
        txtLiveBadge.text = if (videoToPlay.isLive) "🔴 TRỰC TIẾP" else ""
        seekbarTimeline.progress = 0
        seekbarTimeline.isEnabled = false

        embedPlayerView.setIsEmbed(false)
        embedPlayerView.setQuality(1)
        embedPlayerView.openVideo(videoToPlay)
        // The overlay is attached after openVideo, so it uses the player in place for this video.
        youtubeOverlay.player(embedPlayerView.getPlayer())
    }

    /**
     * Starts a new metadata request for the current id. It first resets all comment state (key,
     * loaded flag, pending request, list and more button), so comments of the previous video never
     * show under the new one.
     */
    private fun loadRelatedVideos() {
        val vId = currentVideoId ?: return
        val mediaItemService = YouTubeServiceManager.instance().mediaItemService

        val videoToPlay = currentVideo
        commentsKey = null
        isCommentsLoaded = false
        RxHelper.disposeActions(commentsDisposable)
        progressComments.visibility = View.GONE
        nextCommentsKey = null
        commentItems.clear()
        commentAdapter?.notifyDataSetChanged()
        updateLoadMoreVisibility()

        // A video opened from a playlist asks for playlist-aware metadata, with the playlist id,
        // index and params.
        val metadataObservable = if (videoToPlay != null && !videoToPlay.playlistId.isNullOrEmpty()) {
            mediaItemService.getMetadataObserve(vId, videoToPlay.playlistId, videoToPlay.playlistIndex, videoToPlay.playlistParams)
        } else {
            mediaItemService.getMetadataObserve(vId)
        }

        RxHelper.disposeActions(metadataDisposable)
        metadataDisposable = metadataObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ metadata ->
                if (metadata != null) {
                    // The live flag is only ever set to true here, never cleared.
                    if (metadata.isLive) {
                        currentVideo?.isLive = true
                    }
                    val description = metadata.description
                    txtFullDescription.text = if (description.isNullOrEmpty()) {
                        "Không có mô tả chi tiết cho video này."
                    } else {
                        description
                    }

                    // Builds the subtitle from whichever parts are present, joined by " • ". For
                    // example, views "1,234", no likes and date "2 days ago" give "1,234 lượt xem
                    // • 2 days ago". With no parts, the earlier subtitle stays.
                    val views = metadata.viewCount ?: ""
                    val likes = metadata.likeCount ?: ""
                    val time = metadata.publishedDate ?: ""

                    val components = mutableListOf<String>()
                    if (views.isNotEmpty()) components.add("$views lượt xem")
                    if (likes.isNotEmpty()) components.add("👍 $likes")
                    if (time.isNotEmpty()) components.add(time)

                    if (components.isNotEmpty()) {
                        txtSubtitle.text = components.joinToString(" • ")
                    }

                    val authorName = metadata.author
                    if (!authorName.isNullOrEmpty()) {
                        txtChannelName.text = metadata.author
                    }
                    // Metadata can only mark the channel as subscribed; a false value keeps
                    // whatever state is already set.
                    if (metadata.isSubscribed) {
                        isSubscribed = true
                        currentVideo?.isSubscribed = true
                        updateSubscribeState()
                    }
                    // Only a like status of 1 or 2 changes the button; any other value keeps the
                    // current state.
                    if (metadata.getLikeStatus() == 1) {
                        isLiked = true
                        updateLikeState()
                    } else if (metadata.getLikeStatus() == 2) {
                        isLiked = false
                        updateLikeState()
                    }
                    val subCount = metadata.subscriberCount
                    if (!subCount.isNullOrEmpty()) {
                        txtChannelSubs.text = "${metadata.subscriberCount} Người đăng ký"
                    }

                    val authorImage = metadata.authorImageUrl
                    if (!authorImage.isNullOrEmpty()) {
                        // The channel avatar URL is stored in the shared cache under the channel
                        // id and author name.
                        ChannelAvatarCache.put(
                            currentVideo?.channelId,
                            metadata.author,
                            metadata.authorImageUrl
                        )
                        imgChannelAvatar.clearColorFilter()
                        Glide.with(this).load(metadata.authorImageUrl).circleCrop()
                            .placeholder(R.drawable.ic_user).error(R.drawable.ic_user)
                            .into(imgChannelAvatar)
                    } else {
                        imgChannelAvatar.setImageResource(R.drawable.ic_user)
                        imgChannelAvatar.setColorFilter(
                            Color.parseColor("#FF6D00")
                        ) // Màu cam mặc định
                    }

                    // Stored so that a later opening of the comments tab has a key to start from.
                    commentsKey = metadata.commentsKey

                    val suggestedVideos = ArrayList<Video>()
                    val suggestions = metadata.suggestions

                    if (!suggestions.isNullOrEmpty()) {
                        // For a playlist only the first suggestion group is used; otherwise all
                        // groups are flattened. Groups with no items are skipped by the continue,
                        // and items that yield no video id are dropped.
                        val targetGroups = if (videoToPlay != null && !videoToPlay.playlistId.isNullOrEmpty()) {
                            listOf(suggestions[0])
                        } else {
                            suggestions
                        }

                        for (group in targetGroups) {
                            for (item in group.mediaItems ?: continue) {
                                val v = Video.from(item)
                                if (v != null && !v.videoId.isNullOrEmpty()) suggestedVideos.add(v)
                            }
                        }
                        // The shared list is refilled in place and new adapters wrap it.
                        // Suggestions that arrive empty leave the previous list and adapters in
                        // place.
                        currentRelatedVideos.clear()
                        currentRelatedVideos.addAll(suggestedVideos)

                        recyclerRelated.adapter =
                            RelatedAdapter(currentRelatedVideos) { video -> openNewVideo(video) }
                        recyclerSuggestions.adapter = FullscreenSuggestionAdapter(currentRelatedVideos) { video -> openNewVideo(video) }
                        scrollToPlayingVideo()
                    }
                }
            }, { error ->
                txtFullDescription.text = "Không thể tải mô tả video."
            })
    }

    /**
     * Loads the first page of comments. A missing key means comments are unavailable and shows a
     * toast. On success the list is replaced, a new adapter is set, isCommentsLoaded is set so the
     * tab does not reload, and the next page key is stored.
     */
    private fun loadComments() {
        val cKey = commentsKey
        if (cKey.isNullOrEmpty()) {
            Toast.makeText(this, "Bình luận bị tắt cho video này", Toast.LENGTH_SHORT).show()
            return
        }

        progressComments.visibility = View.VISIBLE

        commentsDisposable = YouTubeServiceManager.instance().commentsService
            .getCommentsObserve(cKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ groupItem ->
                progressComments.visibility = View.GONE
                isCommentsLoaded = true
                // Comments with a blank author or message are dropped, and a null response gives
                // an empty list.
                val comments = groupItem?.comments?.filter { isValidComment(it) } ?: emptyList()
                nextCommentsKey = groupItem?.nextCommentsKey
                commentItems.clear()
                commentItems.addAll(comments)
                commentAdapter = CommentAdapter(commentItems)
                recyclerComments.adapter = commentAdapter
                updateLoadMoreVisibility()
            }, {
                progressComments.visibility = View.GONE
                Toast.makeText(this, "Lỗi tải bình luận: ${it.message}", Toast.LENGTH_SHORT).show()
            })
    }

    /**
     * Continuation key for the next comments page. It is null or empty when there are no more
     * pages, which also hides the load-more button.
     */
    private var nextCommentsKey: String? = null

    /**
     * Appends the next page of comments to the shared list. The button is hidden while the request
     * runs and shown again afterwards only if a further key exists, including after an error.
     */
    private fun loadMoreComments() {
        // Use the current nextCommentsKey for pagination
        val nextKey = nextCommentsKey
        if (nextKey.isNullOrEmpty()) return

        progressComments.visibility = View.VISIBLE
        btnLoadMoreComments?.visibility = View.GONE

        commentsDisposable = YouTubeServiceManager.instance().commentsService
            .getCommentsObserve(nextKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ groupItem ->
                progressComments.visibility = View.GONE
                val comments = groupItem?.comments?.filter { isValidComment(it) } ?: emptyList()
                nextCommentsKey = groupItem?.nextCommentsKey
                // Only the new range is announced to the adapter. For example, 20 existing
                // comments plus 10 new ones insert positions 20..29.
                val startPos = commentItems.size
                commentItems.addAll(comments)
                commentAdapter?.notifyItemRangeInserted(startPos, comments.size)
                updateLoadMoreVisibility()
            }, {
                progressComments.visibility = View.GONE
                Toast.makeText(this, "Lỗi tải bình luận: ${it.message}", Toast.LENGTH_SHORT).show()
                updateLoadMoreVisibility()
            })
    }

    private fun updateLoadMoreVisibility() {
        btnLoadMoreComments?.visibility = if (nextCommentsKey.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun isValidComment(item: CommentItem): Boolean {
        return !item.authorName.isNullOrBlank() && !item.message.isNullOrBlank()
    }

    /**
     * Shows the comment input row. Both the send button and the keyboard send action go through
     * the same click handler, and blank text only shows a toast.
     */
    private fun setupCommentInput() {
        val layoutAddComment = findViewById<View>(R.id.layout_add_comment)
        val edtAddComment = findViewById<EditText>(R.id.edt_add_comment)
        val btnSendComment = findViewById<View>(R.id.btn_send_comment)

        layoutAddComment?.visibility = View.VISIBLE

        btnSendComment?.setOnClickListener {
            val text = edtAddComment?.text?.toString()?.trim() ?: ""
            if (text.isNotEmpty()) {
                postLocalComment(text, edtAddComment)
            } else {
                Toast.makeText(this, "Vui lòng nhập bình luận", Toast.LENGTH_SHORT).show()
            }
        }

        edtAddComment?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                btnSendComment?.performClick()
                true
            } else false
        }
    }

    /**
     * Adds the typed comment to the top of the list at once, using the signed-in account's name
     * and avatar when available and the default name otherwise. No service call is made in this
     * method.
     */
    private fun postLocalComment(text: String, edtAddComment: EditText?) {
        var name = "Bạn"
        var avatarUrl: String? = null
        try {
            val acc = YouTubeServiceManager.instance().signInService.getSelectedAccount()
            if (acc != null) {
                if (!acc.name.isNullOrEmpty()) {
                    name = acc.name
                }
                avatarUrl = acc.avatarImageUrl
            }
        } catch (e: Exception) {
            // Keep the default name
        }
        // An adapter is created on demand, so posting works even before the comments tab has
        // loaded anything.
        if (commentAdapter == null) {
            commentAdapter = CommentAdapter(commentItems)
            recyclerComments.adapter = commentAdapter
        }
        // Inserted at index 0 and announced as a single insertion, so the new comment appears
        // first without rebinding the list.
        commentItems.add(0, LocalCommentItem(text, kotlin.jvm.internal.Ref.ObjectRef<String?>().apply { element = name }, kotlin.jvm.internal.Ref.ObjectRef<String?>().apply { element = avatarUrl }))
        commentAdapter?.notifyItemInserted(0)
        edtAddComment?.setText("")
        Toast.makeText(this, "Đã gửi bình luận!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Switches the player to another video in place. Shorts go to the Shorts player. Otherwise the
     * header, like and subscribe state, tab, progress UI, player, repeat flag and notification are
     * all reset before related videos load again.
     */
    internal fun openNewVideo(video: Video) {
        // Shorts → open in the Shorts player
        if (ShortsHelper.isShorts(video)) {
            MobileShortsPlayerActivity.open(this, video)
            return
        }

        // Mark the ending as handled while switching videos
        isEndingHandled = true

        // The video shape is reset, so the next size event for the new video decides the
        // orientation again.
        isVerticalVideo = false

        currentVideoId = video.videoId
        currentTitle = video.title ?: "YouTube Video"
        currentChannel = video.author ?: "YouTube Channel"
        currentVideo = video
        isSubscribed = video.isSubscribed
        updateSubscribeState()
        isLiked = false
        updateLikeState()

        // Update title, subtitle and channel text
        txtTitle.text = currentTitle
        val subText = video.secondTitle?.toString() ?: ""
        txtSubtitle.text = if (subText.isNotEmpty()) subText else "Full HD"
        txtChannelName.text = currentChannel

        // Reset content scroll to top
        contentScroll.scrollTo(0, 0)

        // Switches back to the related tab, which also recolours the tab icons.
        selectContentTab(1)

        // Refresh related and suggestion lists
        recyclerRelated.adapter?.notifyDataSetChanged()
        recyclerSuggestions.adapter?.notifyDataSetChanged()

        // Scroll the playing video into view
        scrollToPlayingVideo()

        // Reset playback indicators
        isFirstFrameRendered = false
        loadingProgress.visibility = View.VISIBLE
        txtTimeDisplay.text = "00:00 / 00:00"
        txtTimeDisplay.visibility = View.VISIBLE
        txtLiveBadge.visibility = if (video.isLive) View.VISIBLE else View.GONE
        txtLiveBadge.text = if (video.isLive) "🔴 TRỰC TIẾP" else ""
        seekbarTimeline.progress = 0
        seekbarTimeline.isEnabled = false

        // Open the new video in the player
        embedPlayerView.setQuality(1)
        // Opened without the loaded listener and setIsEmbed steps of loadAndPlayVideo; the
        // listener set there stays attached to the player view.
        embedPlayerView.openVideo(video)

        // Attach the overlay to the player
        youtubeOverlay.player(embedPlayerView.player)

        // Applies the repeat flag to the player again silently after opening the new video.
        updateRepeatModeUi(false)
        updateMediaNotification()

        // Reload related videos
        loadRelatedVideos()
    }

    /**
     * Brings the playing video into view in both lists: the drawer puts the previous item first,
     * and the related list puts the playing item first. The outer scroll view then scrolls to the
     * row, because the related list sits inside it.
     */
    private fun scrollToPlayingVideo() {
        val index = currentRelatedVideos.indexOfFirst { 
            !it.videoId.isNullOrEmpty() && it.videoId == currentVideoId 
        }
        if (index < 0) return
        
        // Scroll the suggestions drawer
        recyclerSuggestions.post {
            val lm = recyclerSuggestions.layoutManager as? LinearLayoutManager
            lm?.scrollToPositionWithOffset(maxOf(0, index - 1), 0)
        }
        
        // Scroll the related list
        recyclerRelated.post {
            val lm = recyclerRelated.layoutManager as? LinearLayoutManager
            lm?.scrollToPositionWithOffset(maxOf(0, index), 0)
            
            // Scroll the outer contentScroll so the playing item's row comes into view.
            recyclerRelated.findViewHolderForAdapterPosition(index)?.itemView?.let { itemView ->
                val top = recyclerRelated.top + itemView.top
                // The scroll target is recyclerRelated's top plus the row's top within it.
                contentScroll.smoothScrollTo(0, top)
            } ?: run {
                // If not yet laid out, retry a bit later.
                recyclerRelated.postDelayed({
                    // If the row has no view holder yet, one more try is made 150 ms later; if it
                    // is still missing, the outer scroll stays where it is.
                    recyclerRelated.findViewHolderForAdapterPosition(index)?.itemView?.let { itemView ->
                        val top = recyclerRelated.top + itemView.top
                        contentScroll.smoothScrollTo(0, top)
                    }
                }, 150)
            }
        }
    }

    /**
     * Switches between windowed and fullscreen. Fullscreen sets the orientation from the video
     * shape, hides content and bars, and stretches the container to the parent. Windowed returns
     * to portrait, restores padding and bars, applies a 16:9 ratio, and clears lock, zoom and
     * drawer.
     */
    private fun toggleFullscreen(enable: Boolean) {
        isFullscreen = enable
        val params = videoContainer.layoutParams
        val rootView = findViewById<View>(R.id.player_root_layout)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)

        if (enable) {
            // 1. Entering Fullscreen
            // Landscape, unless the video is vertical
            requestedOrientation = if (isVerticalVideo) {
                // Vertical videos stay in portrait when fullscreen; all others go to landscape.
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
            // Hidden bars can be swiped in for a moment and hide again by themselves.
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            windowInsetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Height 0 with all four parent constraints and no ratio fills the parent. A container
            // in a different layout type gets MATCH_PARENT height instead.
            if (params is ConstraintLayout.LayoutParams) {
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
            rootView?.let { ViewCompat.requestApplyInsets(it) }

            if (params is ConstraintLayout.LayoutParams) {
                // A 16:9 ratio with height 0 sizes the container from its width, and clearing the
                // bottom constraint stops it from stretching to the parent bottom.
                params.dimensionRatio = "16:9"
                params.height = 0
                params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            } else {
                // Outside a ConstraintLayout the height becomes a fixed 220 dp converted to
                // pixels.
                params.height = (220 * resources.displayMetrics.density).toInt()
            }
            videoContainer.layoutParams = params

            // Reset touch lock, zoom and overlays
            lockTouch(false)
            btnLockTouch.visibility = View.GONE
            // The zoom is reset and the zoom label hidden, so the windowed player never stays
            // scaled or translated.
            resetZoomMatrixAnimated()
            layoutZoomFeedback.visibility = View.GONE

            hideSuggestionsDrawer()
        }
    }

    /**
     * Flips to the opposite orientation family. The sensor variants still let the device turn 180°
     * within that family.
     */
    private fun toggleScreenOrientation() {
        val targetOrientation: Int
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

    /**
     * Back is handled in order of priority: a locked screen only shows the unlock hint, an open
     * drawer closes, fullscreen exits, a playing video tries PiP, and only then does the screen
     * finish.
     */
    override fun onBackPressed() {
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
            // Play requested counts as playing, so back during buffering still tries PiP.
            embedPlayerView.isPlaying || embedPlayerView.playWhenReady
        } catch (ignored: Exception) {
            false
        }
        // The string is the system feature name for picture-in-picture, the same value as
        // PackageManager.FEATURE_PICTURE_IN_PICTURE.
        if (isPlaying && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                packageManager.hasSystemFeature("android.software.picture_in_picture")) {
            try {
                // The bare-video layout is applied before the request, so the PiP window opens
                // without controls or content.
                enterPipUi()
                val isTaskRoot = isTaskRoot

                val pipParams = buildPipParams()
                // The call with parameters reports whether PiP started; the call without
                // parameters reports nothing, so it is taken as success.
                val inPip = if (pipParams != null) {
                    enterPictureInPictureMode(pipParams)
                } else {
                    enterPictureInPictureMode()
                    true
                }

                if (inPip) {
                    // If this activity is the task root, the navigation screen is started in a
                    // separate task, so the app still has a main screen while the video stays in
                    // PiP.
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
                    return
                }
            } catch (e: Exception) {
                // If entering PiP throws, the normal layout comes back and back continues with
                // finishing.
                exitPipUi()
            }
        }

        // Set before finishing, so the onPause that follows pauses playback instead of keeping
        // background audio.
        isBackPressed = true
        // As task root, the navigation activity is opened on the YouTube tab before finishing, so
        // back does not simply close the app.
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

    /**
     * Registers a default-network callback on N+. A lost network saves the position; a network
     * that returns after a loss restarts playback. Setup errors are ignored.
     */
    private fun setupNetworkMonitoring() {
        try {
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                networkCallback = object : ConnectivityManager.NetworkCallback() {
                    // Network callbacks come on a non-main thread, so the work is posted to the
                    // main handler.
                    override fun onAvailable(network: Network) {
                        mainHandler.post {
                            // Registering also calls onAvailable for the network already present,
                            // so the flag keeps that first call from restarting playback.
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

    /**
     * Restarts playback after the network returns, resuming from the last known position when
     * there is one. It does nothing if the activity is finishing or destroyed, or if there is no
     * current video.
     */
    private fun handleNetworkReconnected() {
        if (isFinishing || isDestroyed) return
        
        val video = currentVideo ?: return
        
        // Restore position if we have it
        if (lastPlaybackPositionMs > 0) {
            // The restart resumes from this pending position instead of the beginning.
            video.pendingPosMs = lastPlaybackPositionMs
        }
        
        // Show a reconnecting toast/message
        Toast.makeText(this, "Đã có mạng trở lại, đang tiếp tục phát...", Toast.LENGTH_SHORT).show()
        
        // Reload playback
        isFirstFrameRendered = false
        loadingProgress.visibility = View.VISIBLE
        // Only the player engine restarts; metadata and the related list are not fetched again.
        embedPlayerView.restartEngine()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hiding the bars again when focus returns in fullscreen, for example after a dialog or
        // the options sheet, keeps the fullscreen look.
        if (hasFocus && isFullscreen) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller?.apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    /**
     * Saves the position, duration and speed to VideoStateService, writes the same state back to
     * the Video, and updates watch history. A position of 0 saves nothing, and any error is
     * swallowed.
     */
    private fun saveCurrentPositionAndHistory() {
        // Saves the current playback state and updates the watch history
        try {
            val video = currentVideo ?: return
            val positionMs = embedPlayerView.positionMs
            val durationMs = embedPlayerView.durationMs

            // Position 0 is skipped, so an unloaded or reset player cannot overwrite saved
            // progress.
            if (positionMs > 0) {
                // Save locally in this activity
                lastPlaybackPositionMs = positionMs
                
                // Persist the playback state
                val speed = embedPlayerView.speed
                val state = VideoStateService.State(video, positionMs, durationMs, speed)
                VideoStateService.instance(this).save(state)
                // The in-memory Video takes the saved state, so later uses of this object see the
                // same position.
                video.sync(state)

                // Update the watch history
                MediaServiceManager.instance().updateHistory(video, positionMs)
            }
        } catch (ignored: Exception) {
            // ignore
        }
    }

    /**
     * Wraps the same list that the activity mutates, so adding to commentItems and calling notify
     * is enough to update the view.
     */
    private inner class CommentAdapter(private val comments: List<CommentItem>) : androidx.recyclerview.widget.RecyclerView.Adapter<CommentAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(com.dortevo.smartyoutubetv2.tv.R.layout.mobile_item_comment, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = comments[position]
            holder.txtAuthor.text = item.authorName ?: "YouTube User"
            holder.txtDate.text = item.publishedDate ?: ""
            holder.txtText.text = item.message ?: ""
            holder.txtLikes.text = if (item.likeCount.isNullOrEmpty()) "" else "👍 ${item.likeCount}"
            
            if (!item.authorPhoto.isNullOrEmpty()) {
                // The tint is removed before loading a real avatar, because recycled rows may
                // still carry the tint from a row without a photo.
                holder.imgAvatar.colorFilter = null
                Glide.with(holder.itemView.context)
                    .load(item.authorPhoto)
                    .circleCrop()
                    .placeholder(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_user)
                    .error(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_user)
                    .into(holder.imgAvatar)
            } else {
                // Any pending Glide request on a recycled row is cleared, so a late image cannot
                // replace the default icon.
                Glide.with(holder.itemView.context).clear(holder.imgAvatar)
                holder.imgAvatar.setImageResource(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_user)
                holder.imgAvatar.setColorFilter(android.graphics.Color.parseColor("#FF6D00"))
            }
        }

        override fun getItemCount(): Int = comments.size

        inner class ViewHolder(view: android.view.View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
            val imgAvatar: android.widget.ImageView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.img_comment_avatar)
            val txtAuthor: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_comment_author)
            val txtDate: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_comment_date)
            val txtText: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_comment_text)
            val txtLikes: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_comment_likes)
        }
    }

    /**
     * Card adapter for the fullscreen drawer. The playing card is found by comparing each item's
     * id with currentVideoId at bind time, so notifyDataSetChanged after a video switch moves the
     * highlight and equalizer animation.
     */
    private inner class FullscreenSuggestionAdapter(private val videos: List<Video>, private val onClick: (Video) -> Unit) : RecyclerView.Adapter<FullscreenSuggestionAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(com.dortevo.smartyoutubetv2.tv.R.layout.item_fullscreen_suggestion_card, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val video = videos[position]
            val isPlaying = !video.videoId.isNullOrEmpty() && video.videoId == currentVideoId
            holder.txtTitle.text = video.title ?: ""
            // The badge text wins; a live video without a badge shows LIVE, and other videos show
            // nothing.
            holder.txtDuration.text = video.badge ?: (if (video.isLive) "LIVE" else "")
            
            if (isPlaying) {
                holder.layoutPlayingBadge.visibility = View.VISIBLE
                // Each bind starts or stops the equalizer, so a recycled view never keeps
                // animating on a card that is not playing.
                holder.wavePlaying.startAnimation()
                holder.txtTitle.setTextColor(Color.parseColor("#FF6D00"))
            } else {
                holder.layoutPlayingBadge.visibility = View.GONE
                holder.wavePlaying.stopAnimation()
                holder.txtTitle.setTextColor(Color.WHITE)
            }

            val cardUrl = video.cardImageUrl ?: video.bgImageUrl
            if (!cardUrl.isNullOrEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(cardUrl)
                    .centerCrop()
                    .placeholder(com.dortevo.smartyoutubetv2.tv.R.drawable.grid_bg)
                    .into(holder.imgThumbnail)
            } else {
                Glide.with(holder.itemView.context).clear(holder.imgThumbnail)
                holder.imgThumbnail.setImageResource(com.dortevo.smartyoutubetv2.tv.R.drawable.grid_bg)
            }

            holder.itemView.setOnClickListener { onClick(video) }
        }

        override fun getItemCount(): Int = videos.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgThumbnail: android.widget.ImageView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.img_fs_thumbnail)
            val txtDuration: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_fs_duration)
            val txtTitle: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_fs_title)
            val layoutPlayingBadge: android.view.View = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.layout_fs_playing_badge)
            val wavePlaying: com.dortevo.smartyoutubetv2.tv.ui.widgets.EqualizerWaveView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.wave_fs_playing)
        }
    }

    /**
     * Vertical related list. It uses the same playing-item highlight as the drawer, adds a channel
     * avatar and subtitle line, and has a more button that opens the shared video options.
     */
    private inner class RelatedAdapter(private val videos: List<Video>, private val onClick: (Video) -> Unit) : androidx.recyclerview.widget.RecyclerView.Adapter<RelatedAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(com.dortevo.smartyoutubetv2.tv.R.layout.mobile_item_youtube_card, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val video = videos[position]
            val isPlaying = !video.videoId.isNullOrEmpty() && video.videoId == currentVideoId
            holder.txtTitle.text = video.title ?: ""
            
            // Subtitle: author, followed by the second title when present
            val viewsText = video.secondTitle?.toString() ?: ""
            // For example, author "Chan" with second title "10K views" gives "Chan • 10K views";
            // with no second title only the author shows, defaulting to "YouTube".
            val subText = if (viewsText.isNotEmpty()) {
                "${video.author ?: "YouTube"} • $viewsText"
            } else {
                video.author ?: "YouTube"
            }
            holder.txtSub.text = subText
            
            holder.txtDuration.text = video.badge ?: (if (video.isLive) "LIVE" else "")
            
            if (isPlaying) {
                holder.layoutPlayingBadge.visibility = View.VISIBLE
                holder.wavePlaying.startAnimation()
                holder.txtTitle.setTextColor(Color.parseColor("#FF6D00"))
            } else {
                holder.layoutPlayingBadge.visibility = View.GONE
                holder.wavePlaying.stopAnimation()
                holder.txtTitle.setTextColor(Color.WHITE)
            }
            
            // Load thumbnail
            val cardUrl = video.cardImageUrl ?: video.bgImageUrl
            if (!cardUrl.isNullOrEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(cardUrl)
                    .centerCrop()
                    .placeholder(com.dortevo.smartyoutubetv2.tv.R.drawable.grid_bg)
                    .into(holder.imgThumbnail)
            } else {
                Glide.with(holder.itemView.context).clear(holder.imgThumbnail)
                holder.imgThumbnail.setImageResource(com.dortevo.smartyoutubetv2.tv.R.drawable.grid_bg)
            }

            // Load avatar from logoUrl
            val avatarUrl = video.logoUrl
            if (!avatarUrl.isNullOrEmpty()) {
                holder.imgAvatar.colorFilter = null
                Glide.with(holder.itemView.context)
                    .load(avatarUrl)
                    .circleCrop()
                    .placeholder(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_user)
                    .error(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_user)
                    .into(holder.imgAvatar)
            } else {
                Glide.with(holder.itemView.context).clear(holder.imgAvatar)
                holder.imgAvatar.setImageResource(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_user)
                holder.imgAvatar.setColorFilter(android.graphics.Color.parseColor("#FF6D00"))
            }
            
            // "More" button for options
            holder.btnMore?.visibility = android.view.View.VISIBLE
            holder.btnMore?.setOnClickListener {
                MobileVideoOptionsHelper.showOptions(holder.itemView.context, video)
            }
            
            // The card click goes to the lambda given by loadRelatedVideos, which opens the video
            // in place.
            holder.itemView.setOnClickListener { onClick(video) }
        }

        override fun getItemCount(): Int = videos.size

        inner class ViewHolder(view: android.view.View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
            val imgThumbnail: android.widget.ImageView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.img_yt_thumbnail)
            val txtTitle: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_yt_title)
            val txtSub: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_yt_sub)
            val txtDuration: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_yt_duration)
            val imgAvatar: android.widget.ImageView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.img_yt_avatar)
            val btnMore: android.view.View? = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.btn_yt_more)
            val layoutPlayingBadge: android.view.View = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.layout_yt_playing_badge)
            val wavePlaying: com.dortevo.smartyoutubetv2.tv.ui.widgets.EqualizerWaveView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.wave_yt_playing)
        }
    }
}
