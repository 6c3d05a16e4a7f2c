package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.tv.R

class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {

    // ── Current video data ────────────────────────────────────────────────────
    private var currentTitle: String? = null
    private var currentChannel: String? = null
    private var currentVideoId: String? = null
    private var currentVideo: Video? = null

    // ── Player views ──────────────────────────────────────────────────────────
    private lateinit var txtTitle: TextView
    private lateinit var txtSubtitle: TextView
    private lateinit var txtChannelName: TextView
    private lateinit var imgChannelAvatar: ImageView

    // Reads the video extras from the intent, fills the header views and builds the current Video.
    private fun parseIntentData() {
        // No fallback here: a missing or empty id skips building the Video below, so currentVideo
        // keeps whatever it held before (null on the first call).
        currentVideoId = intent.getStringExtra("video_id")
        currentTitle   = intent.getStringExtra("title")   ?: "YouTube Video"
        currentChannel = intent.getStringExtra("channel") ?: "YouTube Channel"
        val subtitle   = intent.getStringExtra("subtitle") ?: "Full HD"

        // The views must be bound before this runs, because reading an unset lateinit view throws
        // UninitializedPropertyAccessException.
        txtTitle.text   = currentTitle
        txtSubtitle.text = subtitle
        txtChannelName.text = currentChannel

        // ── Placeholder channel avatar, tinted ───────────────────────────
        imgChannelAvatar.setImageResource(R.drawable.ic_user)
        imgChannelAvatar.setColorFilter(Color.parseColor("#FF6D00"))

        // Build Video object
        currentVideoId?.takeIf { it.isNotEmpty() }?.let { vid ->
            currentVideo = Video.from(vid).apply {
                // Title and author get the fallback texts above when the extras are absent, so
                // they are never null.
                title    = currentTitle
                author   = currentChannel
                playlistId    = intent.getStringExtra("playlist_id")
                playlistParams = intent.getStringExtra("playlist_params")
                // -1 marks an absent index.
                playlistIndex  = intent.getIntExtra("playlist_index", -1)
            }
        }
    }
}
