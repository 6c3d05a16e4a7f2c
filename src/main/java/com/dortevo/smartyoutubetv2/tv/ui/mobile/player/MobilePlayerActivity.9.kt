package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView

class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {

    private lateinit var embedPlayerView: EmbedPlayerView
    private lateinit var seekbarTimeline: SeekBar
    private lateinit var txtTimeDisplay: TextView
    private lateinit var txtLiveBadge: TextView
    

    private var isSeeking = false
    private var lastPlaybackPositionMs = 0L
    private var currentVideoId: String? = null
    private var currentVideo: Video? = null
    private var currentTitle: String? = null
    private var currentChannel: String? = null
    private var lastNotifSyncPos: Long = 0
    private val currentRelatedVideos = mutableListOf<Video>()


    private fun updateMediaNotification() {
        try {
            val isPlaying = embedPlayerView.playWhenReady
            val video = currentVideo
            
            val title = video?.title ?: currentTitle ?: "YouTube"
            val author = video?.author ?: currentChannel
            // The thumbnail falls back to the background image when there is no card image.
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
                        // The guards make repeated play or pause commands idempotent, since
                        // togglePlayPause flips state.
                        if (!embedPlayerView.playWhenReady) togglePlayPause()
                    }
                    override fun onPause() {
                        if (embedPlayerView.playWhenReady) togglePlayPause()
                    }
                    override fun onSkipToNext() {
                        playNextVideo()
                    }
                    override fun onSkipToPrevious() {
                        val currentPos = embedPlayerView.positionMs
                        // Within the first 5 s, "previous" moves to the prior related video. Past
                        // 5 s it only restarts the current one.
                        if (currentPos > 5000) {
                            // If more than 5s, just go back to start
                            embedPlayerView.positionMs = 0
                        } else if (currentRelatedVideos.isNotEmpty()) {
                            // If the current video is not in the related list (index -1) or is
                            // first, the else branch restarts it instead.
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
                        embedPlayerView.positionMs = positionMs
                        // Recording the seek target here keeps the next tick from re-sending the
                        // same position.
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

    private fun updateTimeAndSeekbar() {
        // Skipped while the user drags the seekbar, so the thumb is not pulled back to the player
        // position.
        if (isSeeking) return
        
        try {
            val posMs = embedPlayerView.positionMs
            val durMs = embedPlayerView.durationMs
            val video = currentVideo
            
            if (video != null && video.isLive) {
                txtLiveBadge.visibility = View.VISIBLE
                if (durMs > 0 && posMs > 0) {
                    val remaining = durMs - posMs
                    // Within 20 s of the end of the seekable window counts as being at the live
                    // edge. Further back is shown as DVR playback.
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
                    // The seekbar runs on a 0..1000 scale, so a live stream at 90000 of 100000 ms
                    // gives progress 900. The duration > 0 check above rules out division by zero.
                    val progressLive = (posMs * 1000 / durMs).toInt()
                    seekbarTimeline.progress = progressLive
                } else {
                    txtLiveBadge.text = "🔴 TRỰC TIẾP"
                    txtLiveBadge.setTextColor(android.graphics.Color.parseColor("#FF0000"))
                    txtTimeDisplay.visibility = View.GONE
                    
                    seekbarTimeline.isEnabled = false
                    // A live stream with no known duration or position shows a full, disabled bar.
                    seekbarTimeline.progress = 1000
                }
            } else {
                txtLiveBadge.visibility = View.GONE
                txtTimeDisplay.visibility = View.VISIBLE
                
                if (durMs > 0) {
                    seekbarTimeline.isEnabled = true
                    txtTimeDisplay.text = "${formatTime(posMs)} / ${formatTime(durMs)}"
                    
                    // Progress is per-mille of duration. For example, 30000 ms of 120000 ms gives
                    // 250. The multiply happens in Long before toInt.
                    val progress = (posMs * 1000 / durMs).toInt()
                    seekbarTimeline.progress = progress
                    // Only positive positions are kept, so a reset to 0 does not wipe the last
                    // known position.
                    if (posMs > 0) lastPlaybackPositionMs = posMs
                    
                    // Tối ưu hóa đồng bộ: Chỉ update thông báo nếu vị trí lệch quá 4 giây
                    if (embedPlayerView.playWhenReady) {
                        // Notification state is only pushed once the position drifts more than
                        // 4000 ms from the last sync. This keeps the once-per-tick updates from
                        // flooding it.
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
     * Hours are shown only when non-zero. For example, 3725000 ms gives 01:02:05 and 65000 ms
     * gives 01:05.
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
}
