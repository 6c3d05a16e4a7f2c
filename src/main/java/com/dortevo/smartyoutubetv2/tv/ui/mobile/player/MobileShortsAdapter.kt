/*
 * Drives a vertically paged feed of short videos: one full-page item per entry in videos, plus an
 * optional loading footer at position videos.size. Attaching a page records it as the active
 * holder and starts its 500 ms timeline polling; detaching stops the polling and pauses the
 * player, while playback itself starts only through playVideo. Subscribe, like and dislike flip
 * the icons at once, send the service call on the io scheduler, and roll the icons back on error
 * only if the holder still shows the same Video. Status and navigation bar heights are stored on
 * the adapter and pushed into each page's bottom margins when it is created and bound. The footer
 * asks for more items through onLoadMoreNeeded until setFeedEnded(true) switches it to the end
 * message.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dortevo.mediaserviceinterfaces.data.MediaItemMetadata
import com.dortevo.sharedutils.rx.OnResult
import com.dortevo.sharedutils.rx.RxHelper
import com.dortevo.smartyoutubetv2.common.app.models.data.SimpleMediaItem
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileVideoOptionsHelper
import com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileYouTubeFragment
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView
import com.dortevo.youtubeapi.service.YouTubeMediaItemService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * videos is the same mutable list the adapter indexes into; addVideos appends to it in place, so
 * positions of existing pages never shift.
 */
class MobileShortsAdapter(
    val videos: MutableList<Video>,
    private val onBackClick: () -> Unit,
    private val onCommentsClick: (Video, String?) -> Unit,
    private val onOptionsClick: (Video, EmbedPlayerView) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only two item kinds exist, and the loading kind can appear only at the last position.
     */
    companion object {
        const val VIEW_TYPE_SHORT = 0
        const val VIEW_TYPE_LOADING = 1
    }

    /**
     * The most recently attached page holder; it is cleared only when that same holder detaches,
     * so an older holder's detach does not wipe a newer one.
     */
    private var activeViewHolder: ShortViewHolder? = null
    private var isFeedEnded = false
    /**
     * Both heights are in pixels: applySystemBarInsets adds them straight onto density-scaled dp
     * values.
     */
    private var statusBarHeight = 0
    private var navBarHeight = 0

    /** Callback fired khi loading footer xuất hiện — nên trigger load more */
    var onLoadMoreNeeded: (() -> Unit)? = null
    /** Hiện footer loading ở cuối danh sách */
    var isLoadingFooterVisible = true

    /**
     * Used only by setFeedEnded to defer the footer refresh to a later main-loop turn.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The footer is redrawn only when the flag really changes and a footer exists to redraw.
     */
    fun setFeedEnded(ended: Boolean) {
        if (isFeedEnded != ended) {
            isFeedEnded = ended
            if (isLoadingFooterVisible) {
                // videos.size is the footer's position; posting keeps the notify out of any layout
                // or scroll pass in progress, where RecyclerView rejects change notifications.
                mainHandler.post { notifyItemChanged(videos.size) }
            }
        }
    }

    /**
     * Skips identical insets; otherwise every visible item is rebound so each bind reapplies the
     * new margins.
     */
    fun setSystemBarInsets(statusBar: Int, navBar: Int) {
        if (statusBarHeight == statusBar && navBarHeight == navBar) return
        statusBarHeight = statusBar
        navBarHeight = navBar
        notifyDataSetChanged()
    }

    /**
     * With 10 videos and the footer shown this returns 11, and the footer sits at position 10.
     */
    override fun getItemCount(): Int {
        return videos.size + if (isLoadingFooterVisible) 1 else 0
    }

    /**
     * Any position other than videos.size is a short, so this stays right after addVideos grows
     * the list.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isLoadingFooterVisible && position == videos.size) VIEW_TYPE_LOADING else VIEW_TYPE_SHORT
    }

    /**
     * An empty batch is ignored. Example: with 10 old items and 5 new ones, positions 10 to 14 are
     * inserted and the footer moves from 10 to 15.
     */
    fun addVideos(newVideos: List<Video>) {
        if (newVideos.isEmpty()) return
        val oldSize = videos.size
        videos.addAll(newVideos)
        notifyItemRangeInserted(oldSize, newVideos.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_LOADING) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_mobile_shorts_loading, parent, false)
            return LoadingViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_mobile_shorts_page, parent, false)
        return ShortViewHolder(view)
    }

    /**
     * Binding the footer also fires onLoadMoreNeeded here, in addition to whatever
     * LoadingViewHolder.bind does.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ShortViewHolder) {
            val video = videos[position]
            holder.bind(video)
        } else if (holder is LoadingViewHolder) {
            holder.bind()
            // Trigger load more khi footer hiện lên
            onLoadMoreNeeded?.invoke()
        }
    }

    /**
     * Attaching restarts the timeline polling, so a page shows current time as soon as it scrolls
     * in.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is ShortViewHolder) {
            activeViewHolder = holder
            holder.startTimer()
        }
    }

    /**
     * Stopping the timer first keeps the polling loop from touching a player that is being paused
     * or released.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is ShortViewHolder) {
            holder.stopTimer()
            // Any exception from pausing is swallowed so a half-initialised player cannot break
            // RecyclerView's detach pass.
            try {
                holder.embedPlayerView.setPlayWhenReady(false)
            } catch (e: Exception) {}
            if (activeViewHolder == holder) {
                activeViewHolder = null
            }
        }
    }

    /**
     * Inner class so it can read the adapter's inset fields, videos list and callbacks directly.
     */
    inner class ShortViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val embedPlayerView: EmbedPlayerView = view.findViewById(R.id.shorts_embed_player)
        val imgPoster: ImageView = view.findViewById(R.id.img_shorts_poster)
        val touchOverlay: View = view.findViewById(R.id.view_shorts_touch_overlay)
        val imgPlayPause: ImageView = view.findViewById(R.id.img_shorts_play_pause)
        val btnBack: ImageButton = view.findViewById(R.id.btn_shorts_back)
        val btnSubscribe: View = view.findViewById(R.id.btn_shorts_subscribe)
        val imgSubscribe: ImageView = view.findViewById(R.id.img_shorts_subscribe)
        val btnLike: View = view.findViewById(R.id.btn_shorts_like)
        val imgLike: ImageView = view.findViewById(R.id.img_shorts_like)
        val txtLikeCount: TextView = view.findViewById(R.id.txt_shorts_like_count)
        val btnDislike: View = view.findViewById(R.id.btn_shorts_dislike)
        val imgDislike: ImageView = view.findViewById(R.id.img_shorts_dislike)
        val btnComments: View = view.findViewById(R.id.btn_shorts_comments)
        val txtCommentsCount: TextView = view.findViewById(R.id.txt_shorts_comments_count)
        val btnOptions: View = view.findViewById(R.id.btn_shorts_options)
        val imgOptions: ImageView = view.findViewById(R.id.img_shorts_options)
        val imgSoundDisc: ImageView = view.findViewById(R.id.img_shorts_sound_disc)
        val imgChannelAvatar: ImageView = view.findViewById(R.id.img_shorts_channel_avatar)
        val txtChannelName: TextView = view.findViewById(R.id.txt_shorts_channel_name)
        val txtTitle: TextView = view.findViewById(R.id.txt_shorts_title)
        val txtMusicTag: TextView = view.findViewById(R.id.txt_shorts_music_tag)
        val progressLoading: ProgressBar = view.findViewById(R.id.progress_shorts_loading)
        val txtTimeCurrent: TextView = view.findViewById(R.id.txt_shorts_time_current)
        val txtTimeTotal: TextView = view.findViewById(R.id.txt_shorts_time_total)
        val seekbarTimeline: SeekBar = view.findViewById(R.id.seekbar_shorts_timeline)

        /**
         * Main-looper handler that runs updateTimeRunnable; its callbacks are removed by
         * stopTimer.
         */
        val timeHandler = Handler(Looper.getMainLooper())
        /**
         * True while the user drags the seek bar; it stops the polling from overwriting the thumb
         * and time text mid-drag.
         */
        var isSeeking = false

        /**
         * Like, dislike and subscribe flags mirror the icons; bind resets like and dislike, and
         * only updateMetadata or a tap changes them afterwards.
         */
        private var isLiked = false
        private var isDisliked = false
        private var isSubscribed = false
        /**
         * Set from metadata by updateMetadata and handed to onCommentsClick; it can still be null
         * when the button is tapped.
         */
        private var commentsKey: String? = null
        /**
         * Remembered so bind and playVideo keep the poster and spinner hidden while
         * picture-in-picture is active.
         */
        private var pipModeActive = false  // cache PiP state cho bind()

        /**
         * New holders take the adapter's current insets before their first bind.
         */
        init {
            // Áp insets ngay lúc tạo VH mới
            applySystemBarInsets(statusBarHeight, navBarHeight)
        }

        /**
         * Each run reschedules itself 500 ms later, so the loop continues until stopTimer removes
         * it.
         */
        private val updateTimeRunnable = object : Runnable {
            override fun run() {
                updateTimeAndSeekbar()
                timeHandler.postDelayed(this, 500)
            }
        }

        /**
         * Removing pending runs first means repeated attach calls never start a second,
         * overlapping loop.
         */
        fun startTimer() {
            timeHandler.removeCallbacks(updateTimeRunnable)
            timeHandler.post(updateTimeRunnable)
        }

        fun stopTimer() {
            timeHandler.removeCallbacks(updateTimeRunnable)
        }

        /**
         * Each margin is a fixed dp offset plus the nav bar. Example: density 2.75 and a 126 px
         * nav bar give the rail 165 + 126 = 291 px and the info block 99 + 126 = 225 px. Only
         * FrameLayout params are adjusted, and layoutParams is reassigned only on a real change to
         * avoid needless relayouts.
         */
        fun applySystemBarInsets(statusBarHeight: Int, navBarHeight: Int) {
            // Mỗi view (action rail, info, timeline) có bottomMargin riêng, cộng thêm chiều cao nav bar.
            val density = itemView.context.resources.displayMetrics.density

            val actionRail = itemView.findViewById<View>(R.id.layout_shorts_action_rail)
            if (actionRail != null) {
                val lp = actionRail.layoutParams as? FrameLayout.LayoutParams
                if (lp != null) {
                    val railOffset = (60 * density).toInt() + navBarHeight
                    if (lp.bottomMargin != railOffset) {
                        lp.bottomMargin = railOffset
                        actionRail.layoutParams = lp
                    }
                }
            }

            val info = itemView.findViewById<View>(R.id.layout_shorts_info)
            if (info != null) {
                val lp = info.layoutParams as? FrameLayout.LayoutParams
                if (lp != null) {
                    val infoOffset = (36 * density).toInt() + navBarHeight
                    if (lp.bottomMargin != infoOffset) {
                        lp.bottomMargin = infoOffset
                        info.layoutParams = lp
                    }
                }
            }

            val progress = itemView.findViewById<View>(R.id.layout_shorts_timeline_container)
            if (progress != null) {
                val lp = progress.layoutParams as? FrameLayout.LayoutParams
                if (lp != null) {
                    // Timeline nằm sát trên nav bar
                    val progressOffset = navBarHeight
                    if (lp.bottomMargin != progressOffset) {
                        lp.bottomMargin = progressOffset
                        progress.layoutParams = lp
                    }
                }
            }
        }

        /**
         * Fills a recycled page from the Video alone; richer fields arrive later through
         * updateMetadata.
         */
        fun bind(video: Video) {
            // Re-apply insets khi bind lại (đảm bảo đúng nếu recycled VH có margin lệch)
            applySystemBarInsets(statusBarHeight, navBarHeight)

            // Load poster ngay khi bind
            val fallbackCardImage = video.cardImageUrl ?: video.bgImageUrl
            if (!fallbackCardImage.isNullOrEmpty()) {
                // The poster stays hidden in picture-in-picture even when an image is loaded.
                imgPoster.visibility = if (pipModeActive) View.GONE else View.VISIBLE
                // fitCenter(): scale ảnh để fit toàn bộ vào view, giữ nguyên aspect ratio
                Glide.with(itemView.context)
                    .load(fallbackCardImage)
                    .fitCenter()
                    .into(imgPoster)
            } else {
                imgPoster.visibility = View.GONE
            }

            txtTitle.text = video.title ?: ""
            txtChannelName.text = if (video.author.isNullOrEmpty()) "" else video.author
            txtLikeCount.text = if (video.likeCount.isNullOrEmpty()) "" else video.likeCount

            // The comment count text is always cleared on bind.
            txtCommentsCount.text = ""

            txtMusicTag.text = if (video.author.isNullOrEmpty()) "" else "Âm thanh gốc - ${video.author}"

            // One logo URL feeds both the round channel avatar and the spinning disc image.
            if (!video.logoUrl.isNullOrEmpty()) {
                imgChannelAvatar.colorFilter = null
                Glide.with(itemView.context)
                    .load(video.logoUrl)
                    .circleCrop()
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .into(imgChannelAvatar)

                // Load avatar kênh đĩa nhạc
                Glide.with(itemView.context)
                    .load(video.logoUrl)
                    .circleCrop()
                    .into(imgSoundDisc)
            } else {
                // Without a logo, both views fall back to the user icon, and the avatar gets a
                // tint that a later logo load clears.
                imgChannelAvatar.setImageResource(R.drawable.ic_user)
                imgChannelAvatar.setColorFilter(Color.parseColor("#FF6D00"))
                imgSoundDisc.setImageResource(R.drawable.ic_user)
            }

            // Subscription comes from the Video, so a state flipped on another page survives
            // rebinding.
            isSubscribed = video.isSubscribed
            updateSubscribeState()

            isLiked = false
            isDisliked = false
            updateLikeState()

            // Listeners are replaced on every bind so each click handler captures the Video now
            // shown.
            setupListeners(video)
        }

        /**
         * Non-empty metadata fields win over the Video's; empty ones leave the current text alone.
         * Subscription can only be raised to true here, and a likeStatus other than 1 or 2 leaves
         * the like icons unchanged.
         */
        fun updateMetadata(metadata: MediaItemMetadata?, video: Video) {
            if (metadata == null) return
            commentsKey = metadata.commentsKey

            // Tiêu đề
            val newTitle = if (!metadata.title.isNullOrEmpty()) metadata.title else video.title
            if (!newTitle.isNullOrEmpty()) {
                txtTitle.text = newTitle
            }

            // Tên kênh & Nhãn âm thanh
            val newAuthor = if (!metadata.author.isNullOrEmpty()) metadata.author else video.author
            if (!newAuthor.isNullOrEmpty()) {
                txtChannelName.text = newAuthor
                txtMusicTag.text = "Âm thanh gốc - $newAuthor"
            }

            // Số like
            if (!metadata.likeCount.isNullOrEmpty()) {
                txtLikeCount.text = metadata.likeCount
            }

            // Số bình luận: để trống
            if (!metadata.commentsKey.isNullOrEmpty()) {
                txtCommentsCount.text = ""
            }

            // Trạng thái Sub
            if (metadata.isSubscribed) {
                isSubscribed = true
                // Written back to the Video so a later rebind of this page keeps the subscribed
                // state.
                video.isSubscribed = true
                updateSubscribeState()
            }

            // Trạng thái Like
            if (metadata.likeStatus == 1) {
                isLiked = true
                isDisliked = false
                updateLikeState()
            } else if (metadata.likeStatus == 2) {
                isLiked = false
                isDisliked = true
                updateLikeState()
            }

            // Url Avatar
            val newLogoUrl = if (!metadata.authorImageUrl.isNullOrEmpty()) metadata.authorImageUrl else video.logoUrl
            if (!newLogoUrl.isNullOrEmpty()) {
                imgChannelAvatar.colorFilter = null
                Glide.with(itemView.context)
                    .load(newLogoUrl)
                    .circleCrop()
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .into(imgChannelAvatar)
                
                Glide.with(itemView.context)
                    .load(newLogoUrl)
                    .circleCrop()
                    .into(imgSoundDisc)
            }
        }

        /**
         * Every handler closes over the video passed to this bind, not whatever the holder shows
         * later.
         */
        private fun setupListeners(video: Video) {
            btnBack.setOnClickListener {
                onBackClick()
            }

            btnSubscribe.setOnClickListener {
                // The icon flips at once; an error shows a toast and flips it back.
                val wasSubscribed = isSubscribed
                val subscribed = !wasSubscribed
                isSubscribed = subscribed
                video.isSubscribed = subscribed
                updateSubscribeState()

                // The request is sent only when a channel id is found on the Video or its media
                // item.
                val channelId = video.channelId ?: video.mediaItem?.channelId
                if (!channelId.isNullOrEmpty()) {
                    val service = YouTubeMediaItemService.instance()
                    val observable = if (!wasSubscribed) {
                        service.subscribeObserve(channelId)
                    } else {
                        service.unsubscribeObserve(channelId)
                    }

                    RxHelper.execute(
                        observable
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()),
                        OnResult {
                            val status = if (subscribed) "Đã đăng ký " else "Đã hủy đăng ký "
                            val nameStr = video.author ?: "kênh"
                            Toast.makeText(itemView.context, "$status$nameStr", Toast.LENGTH_SHORT).show()
                        },
                        { error: Throwable? ->
                            video.isSubscribed = wasSubscribed
                            // By the time the error arrives the holder may be bound to another
                            // video; the icon is rolled back only if its current position still
                            // maps to this same instance, while the Video itself is always
                            // restored.
                            if (videos.getOrNull(bindingAdapterPosition) === video) {
                                isSubscribed = wasSubscribed
                                updateSubscribeState()
                            }
                            Toast.makeText(itemView.context, error?.message ?: "Vui lòng đăng nhập tài khoản Google", Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            }

            btnOptions.setOnClickListener {
                MobileVideoOptionsHelper.showOptions(itemView.context, video)
            }

            // Chạm vào overlay để toggle Play/Pause
            touchOverlay.setOnClickListener {
                togglePlayPause()
            }

            // Lắng nghe thanh tua
            seekbarTimeline.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Progress is read as per mille of the duration. Example: progress 250 on a 60000
                // ms video gives 15000 ms, shown as 00:15; only the label moves while dragging.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        val duration = embedPlayerView.getDurationMs()
                        if (duration > 0) {
                            val newPositionMs = (progress * duration) / 1000
                            txtTimeCurrent.text = formatTime(newPositionMs)
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    isSeeking = true
                }

                // The seek is sent once, on release, using the same per-mille mapping as the
                // label.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    isSeeking = false
                    val duration = embedPlayerView.getDurationMs()
                    if (duration > 0 && seekBar != null) {
                        val newPositionMs = (seekBar.progress * duration) / 1000
                        embedPlayerView.setPositionMs(newPositionMs)
                    }
                }
            })

            // Liking clears dislike on screen; the request depends only on the prior like flag, so
            // a tap on a liked video removes the like.
            btnLike.setOnClickListener {
                val wasLiked = isLiked
                val wasDisliked = isDisliked
                val liked = !wasLiked
                isLiked = liked
                if (isLiked) {
                    isDisliked = false
                }
                updateLikeState()

                // Falls back to a media item built from the Video when it carries none.
                val targetItem = video.mediaItem ?: SimpleMediaItem.from(video)
                val service = YouTubeMediaItemService.instance()
                val observable = if (!wasLiked) {
                    service.setLikeObserve(targetItem)
                } else {
                    service.removeLikeObserve(targetItem)
                }

                RxHelper.execute(
                    observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                    OnResult {
                        if (liked) {
                            Toast.makeText(itemView.context, "Đã thích video", Toast.LENGTH_SHORT).show()
                        }
                    },
                    { error: Throwable? ->
                        if (videos.getOrNull(bindingAdapterPosition) === video) {
                            isLiked = wasLiked
                            isDisliked = wasDisliked
                            updateLikeState()
                        }
                        Toast.makeText(itemView.context, error?.message ?: "Vui lòng đăng nhập tài khoản Google", Toast.LENGTH_SHORT).show()
                    }
                )
            }

            // Mirror of the like handler: disliking clears the like on screen and the request
            // depends only on the prior dislike flag.
            btnDislike.setOnClickListener {
                val wasDisliked = isDisliked
                val wasLiked = isLiked
                val disliked = !wasDisliked
                isDisliked = disliked
                if (isDisliked) {
                    isLiked = false
                }
                updateLikeState()

                val targetItem = video.mediaItem ?: SimpleMediaItem.from(video)
                val service = YouTubeMediaItemService.instance()
                val observable = if (!wasDisliked) {
                    service.setDislikeObserve(targetItem)
                } else {
                    service.removeDislikeObserve(targetItem)
                }

                RxHelper.execute(
                    observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()),
                    OnResult {
                        if (disliked) {
                            Toast.makeText(itemView.context, "Không thích", Toast.LENGTH_SHORT).show()
                        }
                    },
                    { error: Throwable? ->
                        if (videos.getOrNull(bindingAdapterPosition) === video) {
                            isLiked = wasLiked
                            isDisliked = wasDisliked
                            updateLikeState()
                        }
                        Toast.makeText(itemView.context, error?.message ?: "Vui lòng đăng nhập tài khoản Google", Toast.LENGTH_SHORT).show()
                    }
                )
            }

            // commentsKey is whatever the last updateMetadata stored, possibly null.
            btnComments.setOnClickListener {
                onCommentsClick(video, commentsKey)
            }

            // The avatar and the channel name share the same fallback name and open the channel
            // the same way, only when a fragment is active.
            txtChannelName.setOnClickListener {
                val authName = video.author ?: video.title ?: "Kênh"
                val chId = video.channelId
                MobileYouTubeFragment.activeFragment?.openChannelInFragment(authName, chId)
            }

            imgChannelAvatar.setOnClickListener {
                val authName = video.author ?: video.title ?: "Kênh"
                val chId = video.channelId
                MobileYouTubeFragment.activeFragment?.openChannelInFragment(authName, chId)
            }
        }

        /**
         * Shows the spinner and an opaque poster until the first frame renders, then fades the
         * poster out; onEnded runs only when a callback was given.
         */
        fun playVideo(video: Video, onEnded: (() -> Unit)? = null) {
            progressLoading.visibility = if (pipModeActive) View.GONE else View.VISIBLE
            // Hiện poster khi bắt đầu load video mới
            imgPoster.visibility = if (pipModeActive) View.GONE else View.VISIBLE
            imgPoster.alpha = 1.0f

            embedPlayerView.setOnFirstFrameRenderedListener {
                progressLoading.visibility = View.GONE
                // Ẩn dần ảnh bìa sau khi khung hình đầu tiên được vẽ
                imgPoster.animate().alpha(0f).setDuration(150).withEndAction {
                    imgPoster.visibility = View.GONE
                    imgPoster.alpha = 1.0f
                }.start()
            }
            embedPlayerView.setOnVideoEndedListener {
                if (onEnded != null) {
                    onEnded()
                }
            }
            embedPlayerView.setQuality(1)
            embedPlayerView.openVideo(video)
            embedPlayerView.setResizeMode(0)
            embedPlayerView.setPlayWhenReady(true)
        }

        /**
         * Pause comes before finish; errors from a player that never opened are ignored.
         */
        fun releaseVideo() {
            try {
                embedPlayerView.setPlayWhenReady(false)
                embedPlayerView.finish()
            } catch (e: Exception) {}
        }

        fun pauseVideo() {
            try {
                embedPlayerView.setPlayWhenReady(false)
            } catch (e: Exception) {}
        }

        /** PiP state: khi true, ẩn overlay tương tác (action rail, info, controls). */
        fun setPipMode(pipMode: Boolean) {
            // Repeated calls with the same mode do nothing. Leaving picture-in-picture restores
            // the overlay, rail, info and timeline, but not the poster, spinner or play icon,
            // which playVideo and taps show again.
            if (pipModeActive == pipMode) return
            pipModeActive = pipMode

            val rail = itemView.findViewById<View>(R.id.layout_shorts_action_rail)
            val info = itemView.findViewById<View>(R.id.layout_shorts_info)
            val progress = itemView.findViewById<View>(R.id.layout_shorts_timeline_container)

            if (pipMode) {
                touchOverlay.visibility = View.GONE
                imgPlayPause.visibility = View.GONE
                imgPoster.visibility = View.GONE
                progressLoading.visibility = View.GONE
                rail?.visibility = View.GONE
                info?.visibility = View.GONE
                progress?.visibility = View.GONE
            } else {
                touchOverlay.visibility = View.VISIBLE
                rail?.visibility = View.VISIBLE
                info?.visibility = View.VISIBLE
                progress?.visibility = View.VISIBLE
            }
        }

        /**
         * Example: position 15000 and duration 60000 give progress 250; Long arithmetic keeps
         * position times 1000 from overflowing. Nothing is updated while the duration is unknown
         * or zero.
         */
        fun updateTimeAndSeekbar() {
            if (isSeeking) return
            try {
                val position = embedPlayerView.getPositionMs()
                val duration = embedPlayerView.getDurationMs()
                if (duration > 0) {
                    txtTimeCurrent.text = formatTime(position)
                    txtTimeTotal.text = formatTime(duration)
                    val progress = ((position * 1000) / duration).toInt()
                    seekbarTimeline.progress = progress
                }
            } catch (e: Exception) {}
        }

        /**
         * Hours are shown only when non-zero. Example: 3725000 ms becomes 3725 s, printed as
         * 01:02:05, while 65000 ms prints as 01:05.
         */
        fun formatTime(millis: Long): String {
            val totalSeconds = millis / 1000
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
         * The toggle reads play-when-ready, not whether frames are moving, so a tap while
         * buffering still flips the requested state.
         */
        private fun togglePlayPause() {
            try {
                val isPlaying = embedPlayerView.getPlayWhenReady()
                embedPlayerView.setPlayWhenReady(!isPlaying)
                showPlayPauseIcon(!isPlaying)
            } catch (e: Exception) {}
        }

        /**
         * Any running fade is cancelled first so quick taps restart it; the icon stays fully
         * visible for 400 ms, fades over 600 ms, then is hidden and reset to full alpha.
         */
        private fun showPlayPauseIcon(isPlayingNow: Boolean) {
            imgPlayPause.setImageResource(if (isPlayingNow) R.drawable.ic_shorts_play else R.drawable.ic_shorts_pause)
            imgPlayPause.alpha = 1.0f
            imgPlayPause.visibility = View.VISIBLE
            imgPlayPause.animate().cancel()
            imgPlayPause.animate()
                .alpha(0f)
                .setDuration(600)
                .setStartDelay(400)
                .withEndAction {
                    imgPlayPause.visibility = View.INVISIBLE
                    imgPlayPause.alpha = 1.0f
                }.start()
        }

        /**
         * The icon tint is the only visible sign of subscription on the page.
         */
        private fun updateSubscribeState() {
            if (isSubscribed) {
                imgSubscribe.setColorFilter(Color.parseColor("#E53935"))
            } else {
                imgSubscribe.setColorFilter(Color.WHITE)
            }
        }

        /**
         * Both icons are tinted from the flags, so a single call keeps like and dislike consistent
         * after any change.
         */
        private fun updateLikeState() {
            if (isLiked) {
                imgLike.setColorFilter(Color.parseColor("#3EA6FF"))
            } else {
                imgLike.setColorFilter(Color.WHITE)
            }
            if (isDisliked) {
                imgDislike.setColorFilter(Color.parseColor("#3EA6FF"))
            } else {
                imgDislike.setColorFilter(Color.WHITE)
            }
        }
    }

    /** ViewHolder cho item Loading ở cuối danh sách */
    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both views are nullable and reached with safe calls, so a footer layout missing either
         * still binds.
         */
        private val progressBar: ProgressBar? = view.findViewById(R.id.progress_shorts_loading_footer)
        private val txtFooter: TextView? = view.findViewById(R.id.txt_shorts_loading_footer)

        /**
         * While the feed is open, each bind shows the spinner and asks for more items; once ended,
         * only a tap asks again.
         */
        fun bind() {
            if (isFeedEnded) {
                progressBar?.visibility = View.GONE
                txtFooter?.text = "Đã xem hết Shorts — chạm để làm mới"
            } else {
                progressBar?.visibility = View.VISIBLE
                txtFooter?.text = "Đang tải thêm Shorts..."
                // Trigger load more
                onLoadMoreNeeded?.invoke()
            }
            // Tapping the text always requests more, including after the feed has ended.
            txtFooter?.setOnClickListener {
                onLoadMoreNeeded?.invoke()
            }
        }
    }
}
