package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dortevo.sharedutils.rx.OnResult
import com.dortevo.sharedutils.rx.RxHelper
import com.dortevo.smartyoutubetv2.common.app.models.data.SimpleMediaItem
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileShortsOptionsBottomSheetDialog
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileVideoOptionsHelper
import com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileYouTubeFragment
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView
import com.dortevo.youtubeapi.service.YouTubeMediaItemService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {
    // Control states
    private var isFullscreen: Boolean = false

    private var repeatMode: Int = 0

    private var isLiked: Boolean = false

    private var isSubscribed: Boolean = false

    private var currentVideo: Video? = null

    private var currentChannel: String? = null

    private lateinit var embedPlayerView: EmbedPlayerView

    // Control panels
    private lateinit var layoutSuggestionsDrawer: View
    private lateinit var layoutTouchLockOverlay: View

    private lateinit var btnBack: ImageButton
    private lateinit var btnRotate: ImageButton
    private lateinit var btnFullscreen: ImageButton
    private lateinit var btnShare: ImageButton
    private lateinit var btnOptions: ImageButton
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnLockTouch: ImageButton
    private lateinit var btnUnlockTouch: ImageButton
    private lateinit var btnRepeat: ImageButton
    private lateinit var btnFavorite: ImageButton
    private lateinit var btnLike: ImageButton



    private lateinit var txtTimeDisplay: TextView
    private lateinit var txtLiveBadge: TextView
    private lateinit var txtChannelName: TextView
    private lateinit var seekbarTimeline: SeekBar

    private var isSeeking: Boolean = false

    private fun hideSuggestionsDrawer() {
        if (layoutSuggestionsDrawer.visibility == View.VISIBLE) {
            // Before the first layout the height is 0, so a fixed 300 px offset keeps the drawer
            // sliding down instead of vanishing at once.
            val targetHeight = if (layoutSuggestionsDrawer.height > 0) layoutSuggestionsDrawer.height.toFloat() else 300f
            // Cancels any running show/hide animation so its end action cannot fire over this one.
            layoutSuggestionsDrawer.animate().cancel()
            layoutSuggestionsDrawer.animate()
                .translationY(targetHeight)
                .setDuration(250)
                .withEndAction {
                    layoutSuggestionsDrawer.visibility = View.GONE
                    // Resets the offset so the next reveal starts from the resting position rather
                    // than off-screen.
                    layoutSuggestionsDrawer.translationY = 0f
                }
                .start()
        }
    }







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
            // Any value other than 2 or 3, including the initial 0, moves to 2.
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

        txtLiveBadge.setOnClickListener {
            val dur = embedPlayerView.durationMs
            // A duration of 0 or less means it is not known yet, so there is no live edge to jump
            // to.
            if (dur > 0) {
                // Seeking to the full duration jumps to the newest point of a live stream.
                embedPlayerView.setPositionMs(dur)
                Toast.makeText(this, "Đã chuyển đến trực tiếp", Toast.LENGTH_SHORT).show()
            }
        }

        seekbarTimeline.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // While dragging, only the time text follows the thumb; the actual seek waits for
                // the release in onStopTrackingTouch.
                if (fromUser) {
                    revealOverlayControls()
                    val dur = embedPlayerView.durationMs
                    if (dur > 0) {
                        // Progress is treated as thousandths of the duration, e.g. 250 on a 200000
                        // ms video gives 50000 ms. The Long widening keeps progress times duration
                        // from overflowing Int on long videos.
                        val seekTime = (progress.toLong() * dur) / 1000
                        txtTimeDisplay.text = "${formatTime(seekTime)} / ${formatTime(dur)}"
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Marks a drag in progress, presumably so periodic position updates leave the
                // thumb alone.
                isSeeking = true
                revealOverlayControls()
            }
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
            val clickedVideo = currentVideo ?: return@setOnClickListener
            // The prior state picks which request to send, and the captured next state fixes the
            // toast text even if the user taps again before the reply.
            val wasSubscribed = isSubscribed
            val nextSubscribed = !wasSubscribed
            // The icon and video flag flip before the request completes; an error only shows a
            // toast and leaves them flipped.
            isSubscribed = nextSubscribed
            clickedVideo.isSubscribed = nextSubscribed
            updateSubscribeState()

            // Trích xuất ID kênh (Lấy từ mediaItem nếu bị rỗng)
            val chId = clickedVideo.channelId ?: clickedVideo.mediaItem?.channelId ?: ""
            // With no channel id on the video or its media item, only the local state changes and
            // nothing is sent.
            if (chId.isNotEmpty()) {
                val service = YouTubeMediaItemService.instance()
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
                        Toast.makeText(this@MobilePlayerActivity,
                            error?.message ?: "Vui lòng đăng nhập tài khoản Google", Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }

        // Like (Thích video) - Chuyển màu xanh
        btnLike.setOnClickListener {
            val clickedVideo = currentVideo ?: return@setOnClickListener
            // Same optimistic pattern as subscribe: the prior state chooses remove versus set
            // like, and the UI flips first.
            val wasLiked = isLiked
            val nextLiked = !wasLiked
            isLiked = nextLiked
            updateLikeState()

            // Videos without a media item get one built from the video so the like call still has
            // a target.
            val mediaItem = clickedVideo.mediaItem ?: SimpleMediaItem.from(clickedVideo)
            val service = YouTubeMediaItemService.instance()
            val req = if (wasLiked) service.removeLikeObserve(mediaItem) else service.setLikeObserve(mediaItem)
            RxHelper.execute(
                req.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()),
                object : OnResult<Void> {
                    override fun onResult(result: Void?) {
                        // Only a new like is announced; removing a like completes silently.
                        if (nextLiked) {
                            Toast.makeText(this@MobilePlayerActivity, "Đã thích video", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                { error ->
                    Toast.makeText(this@MobilePlayerActivity,
                        error?.message ?: "Vui lòng đăng nhập tài khoản Google", Toast.LENGTH_SHORT).show()
                }
            )
        }

        // Chia sẻ / Tùy chọn video
        btnShare.setOnClickListener {
            val clickedVideo = currentVideo ?: return@setOnClickListener
            MobileVideoOptionsHelper.showOptions(this@MobilePlayerActivity, clickedVideo)
        }

        txtChannelName.setOnClickListener {
            val video = currentVideo
            if (video != null) {
                // Falls back to the title, then a fixed label, when the author is missing.
                val chName = video.author ?: video.title ?: "Kênh"
                // Nothing happens when no tabs fragment is active.
                MobileYouTubeFragment.getActiveFragment()?.openChannelInFragment(chName, video.channelId)
            }
        }
    }



    private fun updateSubscribeState() {
        // Red marks a subscribed channel, white an unsubscribed one.
        btnFavorite.setColorFilter(if (isSubscribed) Color.parseColor("#E53935") else Color.WHITE)
    }

    private fun updateLikeState() {
        // Blue marks a liked video, white an unliked one.
        btnLike.setColorFilter(if (isLiked) Color.parseColor("#3EA6FF") else Color.WHITE)
    }
}
