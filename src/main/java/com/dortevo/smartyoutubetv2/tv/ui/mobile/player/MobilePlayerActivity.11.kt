package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.github.vkay94.dtpv.youtube.YouTubeOverlay
import com.dortevo.mediaserviceinterfaces.data.CommentItem
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView
import com.dortevo.youtubeapi.service.YouTubeServiceManager
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {

    // UI Components
    private lateinit var embedPlayerView: EmbedPlayerView
    private lateinit var youtubeOverlay: YouTubeOverlay
    private lateinit var recyclerRelated: RecyclerView
    private lateinit var recyclerSuggestions: RecyclerView
    private lateinit var recyclerComments: RecyclerView

    private lateinit var contentScroll: NestedScrollView
    private lateinit var seekbarTimeline: SeekBar
    private lateinit var loadingProgress: ProgressBar
    private lateinit var progressComments: ProgressBar
    private lateinit var txtTitle: TextView
    private lateinit var txtSubtitle: TextView
    private lateinit var txtChannelName: TextView
    private lateinit var txtTimeDisplay: TextView
    private lateinit var txtLiveBadge: TextView

    private var currentVideoId: String? = null
    private var isFirstFrameRendered = false
    private var isVerticalVideo = false
    private var isEndingHandled = false
    private var commentsDisposable: Disposable? = null
    private var currentTitle = "YouTube Video"
    private var currentChannel = "YouTube Channel"
    private var currentVideo: Video? = null

    // Comment components
    private var commentAdapter: CommentAdapter? = null
    private val commentItems = mutableListOf<CommentItem>()
    private var isCommentsLoaded = false
    private var commentsKey: String? = null
    private var btnLoadMoreComments: TextView? = null

    /**
     * Shows the first page of comments and replaces anything already in the list. With no comments
     * key it only shows a toast and makes no request.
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
                // Set only on success, so a failed first load leaves this false.
                isCommentsLoaded = true
                // A null group or null comment list gives an empty page rather than an error.
                // Items with a blank author or message are dropped.
                val comments = groupItem?.comments?.filter { isValidComment(it) } ?: emptyList()
                nextCommentsKey = groupItem?.nextCommentsKey
                commentItems.clear()
                commentItems.addAll(comments)
                // A new adapter is built on every first-page load. This clear also drops any
                // locally posted comment from the list.
                commentAdapter = CommentAdapter(commentItems)
                recyclerComments.adapter = commentAdapter
                updateLoadMoreVisibility()
            }, {
                progressComments.visibility = View.GONE
                Toast.makeText(this, "Lỗi tải bình luận: ${it.message}", Toast.LENGTH_SHORT).show()
            })
    }

    private var nextCommentsKey: String? = null

    private fun loadMoreComments() {
        // Use the current nextCommentsKey for pagination
        val nextKey = nextCommentsKey
        // A null or empty key means there are no more pages, so nothing is requested.
        if (nextKey.isNullOrEmpty()) return

        progressComments.visibility = View.VISIBLE
        // Hidden while the request runs so the same page can't be requested twice.
        btnLoadMoreComments?.visibility = View.GONE

        commentsDisposable = YouTubeServiceManager.instance().commentsService
            .getCommentsObserve(nextKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ groupItem ->
                progressComments.visibility = View.GONE
                val comments = groupItem?.comments?.filter { isValidComment(it) } ?: emptyList()
                nextCommentsKey = groupItem?.nextCommentsKey
                // Captured before addAll so the insert notification covers only the new rows. For
                // example, with 20 shown and 15 valid new ones, rows 20 to 34 are inserted.
                val startPos = commentItems.size
                commentItems.addAll(comments)
                commentAdapter?.notifyItemRangeInserted(startPos, comments.size)
                updateLoadMoreVisibility()
            }, {
                progressComments.visibility = View.GONE
                Toast.makeText(this, "Lỗi tải bình luận: ${it.message}", Toast.LENGTH_SHORT).show()
                // The key is unchanged after a failure, so this shows the button again for a
                // retry.
                updateLoadMoreVisibility()
            })
    }

    private fun updateLoadMoreVisibility() {
        btnLoadMoreComments?.visibility = if (nextCommentsKey.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Both author and message must be non-blank, otherwise the comment is not shown.
     */
    private fun isValidComment(item: CommentItem): Boolean {
        return !item.authorName.isNullOrBlank() && !item.message.isNullOrBlank()
    }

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
                // The keyboard send action goes through the same click handler, so empty text gets
                // the same check. Returning true consumes only the send action.
                btnSendComment?.performClick()
                true
            } else false
        }
    }

    /**
     * Adds the comment to the local list only. No request is made here.
     */
    private fun postLocalComment(text: String, edtAddComment: EditText?) {
        var name = "Bạn"
        var avatarUrl: String? = null
        // Any failure while reading the account keeps the default name and no avatar.
        try {
            val acc = YouTubeServiceManager.instance().signInService.getSelectedAccount()
            if (acc != null) {
                // The account name replaces the default only when it is non-empty. The avatar is
                // taken as is, even when null.
                if (!acc.name.isNullOrEmpty()) {
                    name = acc.name
                }
                avatarUrl = acc.avatarImageUrl
            }
        } catch (e: Exception) {
            // Keep the default name
        }
        // Comment shown only in the local list
        val localComment = object : CommentItem {
            override fun getId(): String? = null
            override fun getMessage(): String = text
            override fun getAuthorName(): String = name
            override fun getAuthorPhoto(): String? = avatarUrl
            override fun getPublishedDate(): String? = null
            override fun getNestedCommentsKey(): String? = null
            override fun isLiked(): Boolean = false
            override fun getLikeCount(): String? = null
            override fun getReplyCount(): String? = null
            override fun isEmpty(): Boolean = false
        }
        // Creates the adapter if comments were never loaded, so a local comment can appear before
        // or without a server load.
        if (commentAdapter == null) {
            commentAdapter = CommentAdapter(commentItems)
            recyclerComments.adapter = commentAdapter
        }
        // Inserted at the top, so existing rows shift down by one.
        commentItems.add(0, localComment)
        commentAdapter?.notifyItemInserted(0)
        edtAddComment?.setText("")
        Toast.makeText(this, "Đã gửi bình luận!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Shorts go to their own player and return before any state here changes.
     */
    internal fun openNewVideo(video: Video) {
        // Shorts → open in the Shorts player
        if (ShortsHelper.isShorts(video)) {
            MobileShortsPlayerActivity.open(this, video)
            return
        }

        // Mark the ending as handled while switching videos
        isEndingHandled = true

        // Reset on every switch. It is never carried over from the previous video.
        isVerticalVideo = false

        currentVideoId = video.videoId
        currentTitle = video.title ?: "YouTube Video"
        currentChannel = video.author ?: "YouTube Channel"
        currentVideo = video

        // Update title, subtitle and channel text
        txtTitle.text = currentTitle
        val subText = video.secondTitle?.toString() ?: ""
        // Falls back to "Full HD" when the second title is null or empty.
        txtSubtitle.text = if (subText.isNotEmpty()) subText else "Full HD"
        txtChannelName.text = currentChannel

        // Reset content scroll to top
        contentScroll.scrollTo(0, 0)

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
        // The badge text is cleared for videos that aren't live, as well as the badge being
        // hidden.
        txtLiveBadge.text = if (video.isLive) "🔴 TRỰC TIẾP" else ""
        seekbarTimeline.progress = 0
        seekbarTimeline.isEnabled = false

        // Open the new video in the player
        embedPlayerView.setQuality(1)
        // The overlay below is attached to the player after the new video is opened.
        embedPlayerView.openVideo(video)

        // Attach the overlay to the player
        youtubeOverlay.player(embedPlayerView.player)

        updateRepeatModeUi(false)
        updateMediaNotification()

        // Reload related videos
        loadRelatedVideos()
    }

}
