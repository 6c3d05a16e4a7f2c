package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.GestureDetector
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.github.vkay94.dtpv.DoubleTapPlayerAdapter
import com.github.vkay94.dtpv.youtube.YouTubeOverlay
import com.dortevo.mediaserviceinterfaces.data.CommentItem
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView
import io.reactivex.disposables.Disposable

class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {
    private lateinit var videoContainer: View
    private lateinit var embedPlayerView: EmbedPlayerView
    private lateinit var playerOverlayControls: View
    private lateinit var contentScroll: NestedScrollView
    private lateinit var viewTouchOverlay: View
    private lateinit var layoutSuggestionsDrawer: View
    private lateinit var recyclerSuggestions: RecyclerView
    private lateinit var doubleTapPlayerAdapter: DoubleTapPlayerAdapter
    private lateinit var youtubeOverlay: YouTubeOverlay
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private lateinit var gestureDetector: GestureDetector
    private lateinit var btnBack: ImageButton
    private lateinit var btnFavorite: ImageButton
    private lateinit var btnFullscreen: ImageButton
    private lateinit var btnLike: ImageButton
    private lateinit var btnLoadMoreComments: TextView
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
    private lateinit var commentAdapter: CommentAdapter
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

    private var commentsDisposable: Disposable? = null
    private var metadataDisposable: Disposable? = null
    private var commentsKey: String? = null
    private var nextCommentsKey: String? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var containerParamsBeforePip: ViewGroup.LayoutParams? = null
    private var currentChannel: String? = null
    private var currentTitle: String? = null
    private var currentVideo: Video? = null
    private var currentVideoId: String? = null

    private var isFullscreen = false
    private var isVerticalVideo = false
    private var zoomScale = 1.0f
    private var zoomTransX = 0f
    private var zoomTransY = 0f
    private var isPipActive = false
    private var overlayVisibleBeforePip = false
    private var isBackPressed = false
    private var isCommentsLoaded = false
    private var isEndingHandled = false
    private var isFillMode = false
    private var isFirstFrameRendered = false
    private var isLiked = false
    private var isPanning = false
    private var isSeeking = false
    private var isSubscribed = false
    private var isTouchLocked = false
    private var wasNetworkDisconnected = false
    private var lastNotifSyncPos = 0L
    private var lastPlaybackPositionMs = 0L
    private var panLastX = 0f
    private var panLastY = 0f
    private var savedNavBarHeight = 0
    private var savedStatusBarHeight = 0

    /**
     * Each runnable is kept as a field so removeCallbacks can cancel that same instance.
     */
    private val hideUnlockButtonRunnable = Runnable { hideUnlockButton() }
    private val commentItems: MutableList<CommentItem> = ArrayList()
    private var repeatMode = 2
    private val currentRelatedVideos: MutableList<Video> = ArrayList()
    private val hideZoomFeedbackRunnable = Runnable { hideZoomFeedback() }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val hideControlsRunnable = Runnable { hideOverlayControls() }
    private val updateTimeRunnable = object : Runnable {
        // This runnable reschedules itself every 500 ms and keeps running until it is removed from
        // mainHandler.
        override fun run() { updateTimeAndSeekbar(); mainHandler.postDelayed(this, 500) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Portrait is requested before super.onCreate so the first layout is already laid out in
        // portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        // Other players are stopped before this activity registers itself.
        GlobalPlaybackManager.instance().stopAllPlayers(this, this)
        GlobalPlaybackManager.instance().registerPlayerActivity(this)
        // The layout draws behind the system bars, and the insets listener below adds the bar
        // sizes back as root padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = false
        setContentView(R.layout.mobile_activity_player)
        val rootLayout = findViewById<View>(R.id.player_root_layout)
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            val isInMultiWindow =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                        isInMultiWindowMode

            val topInset = insets.getInsets(
                WindowInsetsCompat.Type.statusBars() or
                        WindowInsetsCompat.Type.displayCutout()
            ).top

            val insetsBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom

            // Hidden bars report a zero inset, so only positive values are stored. The stored
            // heights let the padding be restored after fullscreen or PiP, even before fresh
            // insets arrive.
            if (topInset > 0) {
                savedStatusBarHeight = topInset
            }

            if (insetsBottom > 0) {
                savedNavBarHeight = insetsBottom
            }

            // Fullscreen and multi-window drop all root padding, so the video can use the whole
            // window.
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

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        initViews()
        parseIntentData()
        setupListeners()
        setupBottomBar()
        setupGestures()
        setupCommentInput()
        setupNetworkMonitoring()
        loadAndPlayVideo()
        loadRelatedVideos()
        mainHandler.post(updateTimeRunnable)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Guardar el nuevo intent para que parseIntentData() use los datos correctos
        setIntent(intent)
        // A null intent leaves the current video playing. Only a real intent restarts loading.
        if (intent == null) return

        // Salir del modo PiP si estaba activo antes de reutilizar la actividad
        exitPipUi()

        parseIntentData()
        loadAndPlayVideo()
        loadRelatedVideos()
    }

    private fun updatePipParams() {
        // PiP params need API 26 and a device that supports PiP. Otherwise this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        try {
            val params = buildPipParams()
            if (params != null) setPictureInPictureParams(params)
        } catch (_: Exception) {}
    }

    private fun buildPipParams(): PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val builder = PictureInPictureParams.Builder()
        val videoWidth = embedPlayerView.videoWidth
        val videoHeight = embedPlayerView.videoHeight
        val ratio = try {
            // The range is kept just inside the platform PiP limit of about 2.39:1 in either
            // direction. For example, 1920x1080 gives 1.78 and is kept, while 2560x1000 gives 2.56
            // and falls back to 16:9. A zero or unknown size also falls back to 16:9.
            if (videoWidth > 0 && videoHeight > 0) {
                val r = videoWidth.toFloat() / videoHeight
                if (r in 0.42f..2.38f) Rational(videoWidth, videoHeight) else Rational(16, 9)
            } else Rational(16, 9)
        } catch (_: Exception) { Rational(16, 9) }
        builder.setAspectRatio(ratio)
        // The source rect hint is only taken outside multi-window. An empty rect, such as when the
        // container is off screen, is never passed.
        if (!isInMultiWindowMode) {
            val sourceRect = Rect()
            videoContainer.getGlobalVisibleRect(sourceRect)
            if (!sourceRect.isEmpty) builder.setSourceRectHint(sourceRect)
        }
        // On API 31+, auto-enter lets the system switch to PiP on its own when the user leaves the
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(true)
            builder.setSeamlessResizeEnabled(true)
        }
        return builder.build()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        // En TV usamos siempre finish()
        if (!GeneralData.instance(this).isPhoneMode) {
            finish()
            return
        }

        // A back press or an activity that is already finishing does not enter PiP.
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

    override fun onPictureInPictureModeChanged(isInPipMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPipMode, newConfig)
        if (isInPipMode) enterPipUi() else exitPipUi()
        // Counting playWhenReady as playing keeps the screen awake while buffering. A player error
        // counts as not playing.
        val isPlaying = try { embedPlayerView.isPlaying || embedPlayerView.playWhenReady } catch (_: Exception) { false }
        ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, isPlaying)
    }

    private fun enterPipUi() {
        isPipActive = true
        // The pending auto-hide is cancelled so it cannot act on the controls while in PiP.
        mainHandler.removeCallbacks(hideControlsRunnable)
        // Cancelar animaciones pendientes ANTES de cambiar visibilidad.
        playerOverlayControls.animate().cancel()
        // This is recorded so exitPipUi shows the controls again only if they were visible before.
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
        // Only the first call saves the params. A repeated enter would otherwise save the PiP
        // params and lose the original layout.
        if (containerParamsBeforePip == null) containerParamsBeforePip = videoContainer.layoutParams
        videoContainer.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
        ).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            // Clearing the ratio lets the video fill the whole PiP window instead of keeping the
            // layout's fixed proportions.
            dimensionRatio = null
        }
        // Quitar padding del root
        val rootLayout = findViewById<View>(R.id.player_root_layout)
        rootLayout?.setPadding(0, 0, 0, 0)
    }

    private fun exitPipUi() {
        isPipActive = false
        viewTouchOverlay.visibility = View.VISIBLE
        // The content and tab bar follow the fullscreen state instead of always reappearing.
        contentScroll.visibility = if (isFullscreen) View.GONE else View.VISIBLE
        findViewById<View>(R.id.player_bottom_tab_bar)?.visibility = if (!isFullscreen) View.VISIBLE else View.GONE
        containerParamsBeforePip?.let { videoContainer.layoutParams = it }
        // The saved params are cleared so the next PiP entry saves the layout that is current at
        // that point.
        containerParamsBeforePip = null

        val rootLayout = findViewById<View>(R.id.player_root_layout)
        // The padding is rebuilt from the stored bar heights, because insets may still report zero
        // while the bars are coming back.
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
        // The controls are revealed only after the layout and padding have been restored.
        if (overlayVisibleBeforePip) revealOverlayControls()
        // This is posted so the source rect hint reads the container after the restored layout has
        // been measured.
        videoContainer.post { updatePipParams() }
    }
}
