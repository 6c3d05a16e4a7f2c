package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView

class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {

    private lateinit var embedPlayerView: EmbedPlayerView
    private lateinit var btnPlayPause: ImageButton

    private lateinit var btnTabBack: View
    private lateinit var btnTabList: View
    private lateinit var btnTabDesc: View
    private lateinit var btnTabComments: View
    private lateinit var btnTabFullscreen: View
    private lateinit var btnTabSettings: View
    private lateinit var btnRepeat: ImageButton
    private var repeatMode = 0 // 0: Tắt, 2: Mặc định, 3: Lặp 1 video
    private var isEndingHandled = false
    private var isFullscreen = false
    private var isCommentsLoaded = false

    private lateinit var iconTabList: ImageView
    private lateinit var iconTabDesc: ImageView
    private lateinit var iconTabComments: ImageView

    private lateinit var containerRelated: View
    private lateinit var containerDescription: View
    private lateinit var containerComments: View

    private var currentVideoId: String? = null
    private val currentRelatedVideos = mutableListOf<Video>()
    private val mainHandler = Handler(Looper.getMainLooper())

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

    private fun selectContentTab(tabIndex: Int) {
        // Only indices 1 to 3 are valid; any other value hides all three panels and grays all
        // icons.
        containerRelated.visibility = if (tabIndex == 1) View.VISIBLE else View.GONE
        containerDescription.visibility = if (tabIndex == 2) View.VISIBLE else View.GONE
        containerComments.visibility = if (tabIndex == 3) View.VISIBLE else View.GONE
        
        val orange = Color.parseColor("#FF6D00")
        val gray = Color.parseColor("#888888")

        iconTabList.setColorFilter(if (tabIndex == 1) orange else gray)
        iconTabDesc.setColorFilter(if (tabIndex == 2) orange else gray)
        iconTabComments.setColorFilter(if (tabIndex == 3) orange else gray)

        // Comments load lazily, the first time tab 3 is shown.
        if (tabIndex == 3 && !isCommentsLoaded) {
            loadComments()
        }
    }

    private fun updateRepeatModeUi(showToast: Boolean = true) {
        when (repeatMode) {
            0 -> {
                btnRepeat.setImageResource(R.drawable.exo_controls_repeat_off)
                btnRepeat.setColorFilter(Color.parseColor("#888888"))
                // Mode 2 keeps player repeat off so that playback ends and the next video is
                // opened from handleVideoEnded.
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
     * A player may report the end more than once, so only the first report is acted on. Only mode
     * 3 clears the flag again; after modes 0 and 2 it stays set and later end reports are ignored
     * here.
     */
    private fun handleVideoEnded() {
        if (isEndingHandled) return
        isEndingHandled = true
        
        // Posting runs the reaction on the main thread, after the current callback has returned.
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

    private fun playNextVideo() {
        // An empty list only triggers a reload; nothing is played from this end event.
        if (currentRelatedVideos.isEmpty()) {
            loadRelatedVideos()
            return
        }
        
        // Find current video index
        val currentIndex = currentRelatedVideos.indexOfFirst { it.videoId == currentVideoId }
        // Takes the entry after the current video. Example: with 5 related videos and the current
        // one at index 1, index 2 plays. At index 4, or when not found (-1), the first entry with
        // a different id plays. If every entry has the current id, the first entry replays the
        // same video.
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

    private fun togglePlayPause() {
        try {
            // This reads play-when-ready, not whether frames are playing, so a buffering player
            // counts as playing.
            val isPlaying = embedPlayerView.getPlayWhenReady()
            embedPlayerView.setPlayWhenReady(!isPlaying)
            btnPlayPause.setImageResource(
                if (!isPlaying) R.drawable.ic_shorts_pause else R.drawable.ic_shorts_play
            )
            // Keep-awake and the media notification follow the new state.
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, !isPlaying)
            updateMediaNotification()
        } catch (e: Exception) {}
    }
}
