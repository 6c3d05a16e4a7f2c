package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.content.Context
import android.content.Intent
import android.util.Log

import com.dortevo.smartyoutubetv2.common.app.models.data.SimpleMediaItem
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.utils.LoadingManager
import com.dortevo.youtubeapi.service.YouTubeServiceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Central dispatch for opening a video on mobile.
 *
 * Branch 1 ([Video.hasPlaylist] / [Video.hasNestedItems]): a playlist card
 * with no concrete videoId. It is resolved to a real videoId first.
 *
 * Branch 2 (everything else): a regular video card. Open
 * [MobilePlayerActivity] directly.
 *
 * Branch 3 ([ShortsHelper.isShorts]): a YouTube Shorts item. Opens
 * [MobileShortsPlayerActivity].
 */
object MobilePlaybackHelper {

    @JvmStatic
    fun open(context: Context, video: Video) {
        // Stop any running player before starting the new one.
        GlobalPlaybackManager.instance().stopAllPlayers(context, null)

        // Branch 3: Shorts → shorts player.
        if (ShortsHelper.isShorts(video)) {
            // Shorts is checked before the playlist branch, so a Shorts item that is also
            // list-backed still opens the shorts player.
            MobileShortsPlayerActivity.open(context, video)
            return
        }

        // Branch 1: list-backed card with no direct videoId. Resolve via
        // getGroupObserve and fill in the card's videoId.
        if (isListBackedCard(video)
                && (video.videoId.isNullOrEmpty())) {
            // Only cards with no videoId are resolved; a list-backed card that already has one
            // goes straight to the player with its playlist extras.
            resolveAndPlayPlaylist(context, video)
            return
        }

        // Branch 2: regular video — go directly to the player.
        launchPlayerActivity(context, video)
    }

    private fun resolveAndPlayPlaylist(context: Context, video: Video) {
        // Without a content service nothing opens and no loading indicator is shown.
        val service = YouTubeServiceManager.instance().contentService ?: return
        LoadingManager.showLoading(context, true)
        val base = video.mediaItem ?: SimpleMediaItem.from(video)
        // A reload page key, when present, takes precedence over the media item for the group
        // request.
        val req = if (video.hasReloadPageKey()) service.getGroupObserve(video.reloadPageKey)
                  else service.getGroupObserve(base)
        // The request runs on the io scheduler, and the result comes back on the main thread
        // because it touches the loading UI and starts an activity.
        req.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ mediaGroup ->
                    LoadingManager.showLoading(context, false)
                    // Only the first item of the group is used; an empty group or a first item
                    // without a videoId stops here with the loader hidden and nothing opened.
                    val first = mediaGroup?.mediaItems?.firstOrNull()
                    val resolved = first?.let { Video.from(it) }
                    if (resolved == null || resolved.videoId.isNullOrEmpty()) return@subscribe

                    // Keep the original card (and its playlist context) and
                    // fill in the identity of the first resolved video.
                    video.videoId = resolved.videoId
                    // A null resolved title or author keeps the card's own value.
                    video.title = resolved.title ?: video.title
                    video.author = resolved.author ?: video.author
                    launchPlayerActivity(context, video)
                }, { error ->
                    LoadingManager.showLoading(context, false)
                    Log.e("MobilePlaybackHelper", "Unable to resolve playlist card", error)
                })
    }

    /**
     * Bundle the [Video]'s identity into the player intent.
     */
    private fun launchPlayerActivity(context: Context, video: Video) {
        // Stop again: the async resolve path reaches here later.
        GlobalPlaybackManager.instance().stopAllPlayers(context, null)

        val intent = Intent(context, MobilePlayerActivity::class.java).apply {
            // Every text extra except video_id falls back to an empty string rather than null.
            putExtra("video_id", video.videoId)
            putExtra("title", video.title ?: "")
            putExtra("channel", video.author ?: "")
            putExtra("channel_id", video.channelId)
            putExtra("subtitle", video.secondTitle?.toString() ?: "")
            putExtra("card_url",
                    video.cardImageUrl ?: video.bgImageUrl ?: "")

            // Preserve playlist context if present.
            if (isListBackedCard(video)) {
                // Playlist extras are added only for list-backed cards; other cards carry none.
                putExtra("playlist_id", video.playlistId)
                putExtra("playlist_params", video.playlistParams)
                putExtra("playlist_index", video.playlistIndex)
            }
        }
        context.startActivity(intent)
    }

    /** True if the video card represents a playlist/channel-list (not a single video). */
    @JvmStatic
    fun isListBackedCard(video: Video): Boolean =
            video.hasPlaylist() || video.hasNestedItems()
}
