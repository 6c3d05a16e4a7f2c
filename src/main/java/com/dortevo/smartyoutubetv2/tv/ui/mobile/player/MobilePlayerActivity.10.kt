package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.vkay94.dtpv.youtube.YouTubeOverlay
import com.dortevo.smartyoutubetv2.common.app.models.data.ChannelAvatarCache
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView
import com.dortevo.youtubeapi.service.YouTubeServiceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {

    private var currentVideoId: String? = null
    private var currentTitle: String? = null
    private var currentChannel: String? = null

    private var currentVideo: Video? = null

    private lateinit var youtubeOverlay: YouTubeOverlay

    private lateinit var embedPlayerView: EmbedPlayerView

    private lateinit var loadingProgress: ProgressBar
    private lateinit var txtLiveBadge: TextView
    private lateinit var txtTimeDisplay: TextView
    private lateinit var seekbarTimeline: SeekBar
    private lateinit var txtSubtitle: TextView
    private lateinit var txtChannelName: TextView
    private lateinit var txtChannelSubs: TextView
    private lateinit var txtFullDescription: TextView
    private lateinit var recyclerRelated: RecyclerView
    private lateinit var recyclerSuggestions: RecyclerView

    private lateinit var imgChannelAvatar: ImageView

    private var commentsKey: String? = null
    private var isCommentsLoaded = false
    private var isSubscribed = false
    private var isLiked = false

    private var isFirstFrameRendered = false
    private var isEndingHandled = false
    private var metadataDisposable: Disposable? = null
    private val currentRelatedVideos = ArrayList<Video>()

    private fun loadAndPlayVideo() {
        // Without an id, the method shows a message and returns with the player and views
        // untouched.
        if (currentVideoId.isNullOrEmpty()) {
            Toast.makeText(this, "Không tìm thấy Video ID", Toast.LENGTH_SHORT).show()
            return
        }

        // A stored Video takes priority. Without one, a minimal Video is built from the id, title
        // and channel.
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

        // The listener is registered again on every call. Once the video loads, it rebinds the
        // overlay to the player and clears the ending guard.
        embedPlayerView.setOnVideoLoadedListener {
            isEndingHandled = false
            updateMediaNotification()
            youtubeOverlay.player(embedPlayerView.getPlayer())
        }
        isFirstFrameRendered = false
        loadingProgress.visibility = View.VISIBLE
        // Ending handling stays blocked from here until the loaded listener clears the flag, so
        // the newly opened video cannot be treated as ended before it has loaded.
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
        // The overlay is bound now and bound again in the loaded listener, so it follows whichever
        // player instance exists after loading.
        youtubeOverlay.player(embedPlayerView.getPlayer())
    }

    private fun loadRelatedVideos() {
        val vId = currentVideoId ?: return
        val mediaItemService = YouTubeServiceManager.instance().mediaItemService

        val videoToPlay = currentVideo
        // The comments key is cleared so the previous video's key is not used before the new
        // metadata arrives.
        commentsKey = null
        isCommentsLoaded = false

        // Playlist id, index and params are sent only when the current video belongs to a
        // playlist.
        val metadataObservable = if (videoToPlay != null && !videoToPlay.playlistId.isNullOrEmpty()) {
            mediaItemService.getMetadataObserve(vId, videoToPlay.playlistId, videoToPlay.playlistIndex, videoToPlay.playlistParams)
        } else {
            mediaItemService.getMetadataObserve(vId)
        }

        metadataDisposable = metadataObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ metadata ->
                if (metadata != null) {
                    // Metadata can only mark the video live. It never clears the flag.
                    if (metadata.isLive) {
                        currentVideo?.isLive = true
                    }
                    val description = metadata.description
                    txtFullDescription.text = if (description.isNullOrEmpty()) {
                        "Không có mô tả chi tiết cho video này."
                    } else {
                        description
                    }

                    val views = metadata.viewCount ?: ""
                    val likes = metadata.likeCount ?: ""
                    val time = metadata.publishedDate ?: ""

                    val components = mutableListOf<String>()
                    if (views.isNotEmpty()) components.add("$views lượt xem")
                    if (likes.isNotEmpty()) components.add("👍 $likes")
                    if (time.isNotEmpty()) components.add(time)

                    // For example, views "1.2M", no likes and time "2 days ago" give "1.2M lượt
                    // xem • 2 days ago". If every part is empty, the old subtitle stays.
                    if (components.isNotEmpty()) {
                        txtSubtitle.text = components.joinToString(" • ")
                    }

                    val authorName = metadata.author
                    if (!authorName.isNullOrEmpty()) {
                        txtChannelName.text = metadata.author
                    }
                    // Subscribe state only moves to true here. Otherwise the value taken from the
                    // video in loadAndPlayVideo is kept.
                    if (metadata.isSubscribed) {
                        isSubscribed = true
                        currentVideo?.isSubscribed = true
                        updateSubscribeState()
                    }
                    // Status 1 sets liked and 2 clears it. Any other value leaves the reset state
                    // from loadAndPlayVideo.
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
                        // The avatar is cached under the channel id and author name.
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

                    commentsKey = metadata.commentsKey

                    val suggestionsMgc = ArrayList<Video>()
                    val suggestions = metadata.suggestions

                    // When there are no suggestions, both lists keep showing the previous video's
                    // items.
                    if (!suggestions.isNullOrEmpty()) {
                        // Inside a playlist, only the first suggestion group is used. Otherwise
                        // items from every group are merged.
                        val targetGroups = if (videoToPlay != null && !videoToPlay.playlistId.isNullOrEmpty()) {
                            listOf(suggestions[0])
                        } else {
                            suggestions
                        }

                        for (group in targetGroups) {
                            // A group whose mediaItems is null is skipped instead of ending the
                            // loop.
                            for (item in group.mediaItems ?: continue) {
                                val v = Video.from(item)
                                // Items that cannot be converted or have no videoId are dropped.
                                if (v != null && !v.videoId.isNullOrEmpty()) suggestionsMgc.add(v)
                            }
                        }
                        // Both adapters share this one list, so it is refilled in place instead of
                        // being replaced.
                        currentRelatedVideos.clear()
                        currentRelatedVideos.addAll(suggestionsMgc)

                        recyclerRelated.adapter =
                            RelatedAdapter(currentRelatedVideos) { video ->
                                currentVideo = video
                                currentVideoId = video.videoId
                                currentTitle = video.title
                                currentChannel = video.author
                                loadAndPlayVideo()
                                loadRelatedVideos()
                            }
                        recyclerSuggestions.adapter = FullscreenSuggestionAdapter(currentRelatedVideos) { video ->
                            currentVideo = video
                            currentVideoId = video.videoId
                            currentTitle = video.title
                            currentChannel = video.author
                            loadAndPlayVideo()
                            loadRelatedVideos()
                        }
                        scrollToPlayingVideo()
                    }
                }
            }, { error ->
                txtFullDescription.text = "Không thể tải mô tả video."
            })
    }
}
