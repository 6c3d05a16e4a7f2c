package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.content.pm.ActivityInfo
import android.os.Build
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.vkay94.dtpv.youtube.YouTubeOverlay
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView

class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {

    private lateinit var videoContainer: View
    private lateinit var embedPlayerView: EmbedPlayerView
    private lateinit var viewTouchOverlay: View
    private lateinit var youtubeOverlay: YouTubeOverlay
    private lateinit var layoutZoomFeedback: View
    private lateinit var iconZoomFeedback: ImageView
    private lateinit var txtZoomFeedback: TextView
    private lateinit var playerOverlayControls: View
    private lateinit var btnBack: ImageButton
    private lateinit var btnRepeat: ImageButton
    private lateinit var btnOptions: ImageButton
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnLockTouch: ImageButton
    private lateinit var layoutTouchLockOverlay: View
    private lateinit var btnUnlockTouch: ImageButton
    private var repeatMode: Int = 0 // initialized from PlayerData in initViews()
    private lateinit var txtTimeDisplay: TextView
    private lateinit var txtLiveBadge: TextView
    private lateinit var seekbarTimeline: SeekBar
    private lateinit var btnFullscreen: ImageButton
    private lateinit var btnRotate: ImageButton
    private lateinit var loadingProgress: ProgressBar
    /**
     * Orientation is locked to the video's shape only while this is true.
     */
    private var isFullscreen = false
    private var isVerticalVideo = false
    private var hasFixedPipAspectRatio = false
    private lateinit var layoutSuggestionsDrawer: View
    private lateinit var recyclerSuggestions: RecyclerView

    // Tab Navigation Buttons
    private lateinit var btnTabBack: View
    private lateinit var btnTabList: View
    private lateinit var btnTabDesc: View
    private lateinit var btnTabComments: View
    private lateinit var btnTabFullscreen: View
    private lateinit var btnTabSettings: View

    private lateinit var iconTabList: ImageView
    private lateinit var iconTabDesc: ImageView
    private lateinit var iconTabComments: ImageView

    // Info Panel
    private lateinit var txtTitle: TextView
    private lateinit var txtSubtitle: TextView
    private lateinit var imgChannelAvatar: ImageView
    private lateinit var txtChannelName: TextView
    private lateinit var txtChannelSubs: TextView
    private lateinit var btnFavorite: ImageButton
    private lateinit var btnLike: ImageButton
    private lateinit var btnShare: ImageButton

    // Panels
    private lateinit var contentScroll: androidx.core.widget.NestedScrollView
    private lateinit var recyclerRelated: RecyclerView
    private lateinit var lblQuickList: View
    private lateinit var recyclerEpisodes: View
    private lateinit var containerRelated: View
    private lateinit var containerDescription: View
    private lateinit var containerComments: View
    private lateinit var txtFullDescription: TextView
    private lateinit var progressComments: ProgressBar
    private lateinit var recyclerComments: RecyclerView
    /**
     * Nullable, unlike the other views. If the layout has no such button, it stays null and no
     * click listener is attached.
     */
    private var btnLoadMoreComments: TextView? = null

    /**
     * Gates spinner hiding in the buffering listener until a frame has been drawn.
     */
    private var isFirstFrameRendered = false

    /**
     * Binds every lateinit view and wires the player callbacks. The buffering and first-frame
     * listeners read loadingProgress, which is assigned further down, so they rely on the player
     * not firing them before this method returns.
     */
    private fun initViews() {
        videoContainer = findViewById(R.id.player_video_container)
        videoContainer.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isInPictureInPictureMode) {
                updatePipParams()
            }
        }
        embedPlayerView = findViewById(R.id.embed_player_view)

        embedPlayerView.setIsEmbed(false)

        // Fit mode for windowed playback by default (no auto-crop)
        embedPlayerView.setResizeMode(0)

        embedPlayerView.setOnVideoSizeChangedListener { width, height ->
            val wasVertical = isVerticalVideo
            // Portrait only when height exceeds width, e.g. 1080x1920 is vertical and 1920x1080 is
            // not. A zero width (size not yet known) is never counted as vertical.
            isVerticalVideo = height > width && width > 0
            // Orientation is forced only in fullscreen and only when the shape flips, so repeated
            // size callbacks with the same shape do not re-request it.
            if (isFullscreen && wasVertical != isVerticalVideo) {
                requestedOrientation = if (isVerticalVideo)
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            updatePipParams()
        }

        embedPlayerView.setOnVideoEndedListener {
            handleVideoEnded()
        }

        // Ending a buffering spell hides the spinner only after a first frame exists, so it stays
        // up through the initial load even if buffering ends first.
        embedPlayerView.setOnBufferingListener { isBuffering ->
            if (isBuffering) {
                loadingProgress.visibility = View.VISIBLE
            } else if (isFirstFrameRendered) {
                loadingProgress.visibility = View.GONE
            }
        }

        // The first frame always hides the spinner and lets later buffering ends hide it too.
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
        // Restoring the saved mode is not a user action, so no toast is shown.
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

        // Selection is what lets a marquee-ellipsized TextView scroll.
        txtTitle.isSelected = true
        // The quick list and episode row start hidden whatever the layout declares.
        lblQuickList.visibility = View.GONE
        recyclerEpisodes.visibility = View.GONE

        recyclerRelated.layoutManager = LinearLayoutManager(this)
        recyclerComments.layoutManager = LinearLayoutManager(this)
        // Suggestions scroll sideways, while related items and comments use vertical lists.
        recyclerSuggestions.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    }

}
