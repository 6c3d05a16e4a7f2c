/*
 * Plays an endless, vertically swiped feed of short videos in a portrait-locked activity, with one
 * page per video in a ViewPager2 backed by MobileShortsAdapter. The list starts from a single
 * video passed as intent extras, or from a playlist handed over through the companion object. It
 * then grows from the current video's metadata suggestions and from a continued or fresh shorts
 * feed, and each addition is filtered against a set of seen ids that is persisted in shared
 * preferences. Selecting a page plays that holder, releases or pauses its neighbours, prefetches
 * the next video and refreshes the media notification. Feed retries and exhaustion are tracked
 * with main-thread flags and a counter, while picture-in-picture, keep-alive and wake-service
 * state follow the lifecycle callbacks.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dortevo.googlecommon.common.locale.LocaleManager
import com.dortevo.mediaserviceinterfaces.data.MediaGroup
import com.dortevo.mediaserviceinterfaces.data.MediaItem
import com.dortevo.sharedutils.helpers.Helpers
import com.dortevo.sharedutils.rx.RxHelper
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.misc.AppMediaNotificationManager
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.misc.PlaybackWakeService
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileCommentsBottomSheetDialog
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileShortsOptionsBottomSheetDialog
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity
import com.dortevo.smartyoutubetv2.tv.ui.tabs.TabNavigationActivity
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView
import com.dortevo.youtubeapi.service.YouTubeServiceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * Implements KillablePlayer so GlobalPlaybackManager can ask for play and PiP state and force a
 * shutdown; the activity registers in onCreate and unregisters in onDestroy.
 */
class MobileShortsPlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {
    private lateinit var viewPager: ViewPager2
    private lateinit var adapter: MobileShortsAdapter
    /**
     * The same list instance is handed to the adapter, so its indexes are pager positions; after
     * setup this activity adds to it only through adapter.addVideos.
     */
    private val videoList = mutableListOf<Video>()
    /**
     * Ids that were already queued or restored from prefs; every append path skips ids found here,
     * adds the new ones, then calls saveSeenIds.
     */
    private val seenVideoIds = HashSet<String>()
    private var startPosition = 0
    /**
     * Last page reported by onPageSelected; notification actions, isPlayingNow, the playback-end
     * callback and the append paths use it to find the active holder.
     */
    private var currentPosition = 0

    /**
     * Each in-flight request is kept so the next request of the same kind disposes it first, and
     * onDestroy and forceStopAndRelease dispose all four.
     */
    private var metadataDisposable: Disposable? = null
    private var prefetchDisposable: Disposable? = null
    private var fallbackDisposable: Disposable? = null
    private var subsDisposable: Disposable? = null
    
    /**
     * Posts delayed retryRunnable calls; those pending retries are removed on load-more, in
     * onDestroy and in forceStopAndRelease.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Last non-empty feed page; while set, fetchEndlessShortsFeed continues it instead of opening
     * a fresh session; it is cleared after an empty or failed continuation, on each retry and on
     * restart.
     */
    private var lastShortsGroup: MediaGroup? = null
    /**
     * Set by handleFeedExhausted; while true it blocks fetchEndlessShortsFeed, feedRoundFailed and
     * the auto-advance at playback end, until onLoadMoreNeeded restarts the feed.
     */
    private var feedExhausted = false
    /**
     * Lets only one feed request run at once, even when page selection, metadata results and
     * playback end all ask for more at the same time.
     */
    private var isFetchingFeed = false
    /**
     * Number of consecutive failed feed rounds; appendFreshShorts resets it to 0 when a round adds
     * anything.
     */
    private var retryCount = 0
    /**
     * Set just before a normal back exit, so onUserLeaveHint and onPause do not treat leaving as
     * background or PiP playback.
     */
    private var isBackPressed = false
    /**
     * Limits the clearing of seen ids in retryRunnable to once per exhaustion cycle;
     * onLoadMoreNeeded resets it.
     */
    private var softResetUsed = false
    private val prefs by lazy { getSharedPreferences("MobileShortsPrefs", MODE_PRIVATE) }

    companion object {
        /**
         * Static hand-off for the playlist so it does not travel inside the intent; it is read
         * only when the intent has no initial id, and onDestroy clears it.
         */
        private var initialVideoList: List<Video>? = null

        @JvmStatic
        fun open(context: Context, initialVideo: Video, playlist: List<Video>? = null) {
            GlobalPlaybackManager.instance().stopAllPlayers(context, null)
            initialVideoList = playlist
            val intent = Intent(context, MobileShortsPlayerActivity::class.java).apply {
                putExtra("initial_video_id", initialVideo.videoId)
                putExtra("initial_title", initialVideo.title)
                putExtra("initial_author", initialVideo.author)
                putExtra("initial_card_url", initialVideo.cardImageUrl ?: initialVideo.bgImageUrl)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // KHÓA XOAY NGANG: Ép xoay dọc
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        super.onCreate(savedInstanceState)

        // Stops any other active players, then registers this activity with the manager so it can
        // later be queried or force-stopped.
        GlobalPlaybackManager.instance().stopAllPlayers(this, this)
        GlobalPlaybackManager.instance().registerPlayerActivity(this)
        // Lays content out edge to edge behind the system bars; the insets listener in
        // setupViewPager passes the actual bar sizes on to the adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }

        setContentView(R.layout.mobile_activity_shorts_player)

        // Switch an English or unset locale to Vietnamese
        try {
            val manager = LocaleManager.instance()
            if (manager.language != null && manager.language.contains("en", ignoreCase = true)) {
                manager.language = "vi-VN"
                manager.country = "VN"
            } else if (manager.language == null) {
                manager.language = "vi-VN"
                manager.country = "VN"
            }
        } catch (_: Exception) {}

        viewPager = findViewById(R.id.shorts_view_pager)

        // Must run before setupViewPager, because the adapter is built over videoList and the
        // first play reads it.
        setupVideoList()
        setupViewPager()
    }

    /**
     * ViewPager2's first child is its internal RecyclerView; only holders that are currently bound
     * come back non-null, so recycled pages are skipped, and any exception is ignored.
     */
    private fun releaseAllPlayers() {
        try {
            val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return
            for (i in 0 until adapter.itemCount) {
                val holder = recyclerView.findViewHolderForAdapterPosition(i) as? MobileShortsAdapter.ShortViewHolder
                holder?.releaseVideo()
            }
        } catch (_: Exception) {}
    }

    private fun pauseAllPlayers() {
        try {
            val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return
            for (i in 0 until adapter.itemCount) {
                val holder = recyclerView.findViewHolderForAdapterPosition(i) as? MobileShortsAdapter.ShortViewHolder
                holder?.pauseVideo()
            }
            // After pausing, the notification is refreshed with the current video shown as paused.
            updateMediaNotification(videoList.getOrNull(currentPosition), false)
        } catch (_: Exception) {}
    }

    /**
     * Does nothing for a null video; title and author fall back to fixed labels, and both numeric
     * arguments are 0, so no progress is reported. Each action looks up the holder for
     * currentPosition at the moment it is pressed.
     */
    private fun updateMediaNotification(video: Video?, isPlaying: Boolean) {
        video ?: return
        try {
            AppMediaNotificationManager.instance().updatePlayback(
                this,
                MobileShortsPlayerActivity::class.java,
                video.title ?: "YouTube Shorts",
                video.author ?: "Shorts",
                video.cardImageUrl ?: video.bgImageUrl,
                isPlaying,
                0L,
                0L,
                object : AppMediaNotificationManager.MediaNotificationActions {
                    override fun onPlay() {
                        val holder = (viewPager.getChildAt(0) as? RecyclerView)?.findViewHolderForAdapterPosition(currentPosition) as? MobileShortsAdapter.ShortViewHolder
                        holder?.embedPlayerView?.playWhenReady = true
                        updateMediaNotification(videoList.getOrNull(currentPosition), true)
                    }

                    override fun onPause() {
                        val holder = (viewPager.getChildAt(0) as? RecyclerView)?.findViewHolderForAdapterPosition(currentPosition) as? MobileShortsAdapter.ShortViewHolder
                        holder?.embedPlayerView?.playWhenReady = false
                        updateMediaNotification(videoList.getOrNull(currentPosition), false)
                    }

                    // Past the last loaded item it asks the feed for more instead of moving; the
                    // append paths jump to the new item only if the pager already sits beyond the
                    // old end.
                    override fun onSkipToNext() {
                        if (currentPosition + 1 < videoList.size) {
                            viewPager.setCurrentItem(currentPosition + 1, true)
                        } else {
                            fetchEndlessShortsFeed()
                        }
                    }

                    override fun onSkipToPrevious() {
                        if (currentPosition > 0) {
                            viewPager.setCurrentItem(currentPosition - 1, true)
                        }
                    }

                    override fun onSeekTo(pos: Long) {
                        val holder = (viewPager.getChildAt(0) as? RecyclerView)?.findViewHolderForAdapterPosition(currentPosition) as? MobileShortsAdapter.ShortViewHolder
                        holder?.embedPlayerView?.setPositionMs(pos)
                    }
                }
            )
        } catch (_: Exception) {}
    }

    /**
     * When the current short is playing and the device supports PiP on API 26+, back shrinks the
     * player into PiP instead of closing it. The PiP aspect comes from the video size, for example
     * 1080x1920 gives Rational(1080, 1920), with 9:16 used when the size is unknown or zero.
     */
    override fun onBackPressed() {
        if (isPlayingNow() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) {
            try {
                // Holders switch to PiP mode before entering it; the catch block and
                // onPictureInPictureModeChanged switch them back.
                setShortsPipMode(true)
                var videoW = 0; var videoH = 0
                try {
                    val holder = (viewPager.getChildAt(0) as? RecyclerView)?.findViewHolderForAdapterPosition(currentPosition) as? MobileShortsAdapter.ShortViewHolder
                    videoW = holder?.embedPlayerView?.videoWidth ?: 0
                    videoH = holder?.embedPlayerView?.videoHeight ?: 0
                    if (videoW <= 0 || videoH <= 0) { videoW = 9; videoH = 16 }
                } catch (_: Exception) { videoW = 9; videoH = 16 }

                val wasTaskRoot = isTaskRoot

                if (enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(videoW, videoH)).build())) {
                    // When this activity was the root of its task, the navigation screen is also
                    // started on the YouTube tab, while the short keeps playing in PiP.
                    if (wasTaskRoot) {
                        val intent = Intent(this, MobileNavigationActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            putExtra("tab_id", R.id.btn_nav_youtube)
                            putExtra("tab_type", TabNavigationActivity.TabType.SMARTTUBE.ordinal)
                        }
                        startActivity(intent)
                    }
                    return
                }
            } catch (_: Exception) {
                setShortsPipMode(false)
            }
        }

        // Normal exit: the flag is set first so the following onPause pauses everything, then the
        // players are released, navigation is brought to the front and the activity finishes.
        isBackPressed = true
        releaseAllPlayers()
        val intent = Intent(this, MobileNavigationActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            putExtra("tab_id", R.id.btn_nav_youtube)
            putExtra("tab_type", TabNavigationActivity.TabType.SMARTTUBE.ordinal)
        }
        startActivity(intent)
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Outside phone mode, leaving the app closes the player at once.
        if (!GeneralData.instance(this).isPhoneMode) { finish(); return }
        if (!isBackPressed && !isFinishing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) {
            try {
                setShortsPipMode(true)
                var videoW = 9; var videoH = 16
                // Unlike onBackPressed, this takes the aspect from the first bound holder with a
                // known size, which need not be the current page; 9:16 is used if none has one.
                try {
                    val recyclerView = viewPager.getChildAt(0) as? RecyclerView
                    var found = false
                    for (i in 0 until adapter.itemCount) {
                        val holder = recyclerView?.findViewHolderForAdapterPosition(i) as? MobileShortsAdapter.ShortViewHolder
                        if (holder != null) {
                            videoW = holder.embedPlayerView.videoWidth; videoH = holder.embedPlayerView.videoHeight
                            if (videoW > 0 && videoH > 0) { found = true; break }
                        }
                    }
                    if (!found) { videoW = 9; videoH = 16 }
                } catch (_: Exception) { videoW = 9; videoH = 16 }
                enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(videoW, videoH)).build())
            } catch (_: Exception) {
                setShortsPipMode(false)
            }
        }
    }

    /**
     * Only stores the new intent; the list is not rebuilt, because setupVideoList runs only in
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onPictureInPictureModeChanged(isInPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPip, newConfig)
        // Leaving PiP restores the normal holder layout; the keep-alive manager is then told
        // whether anything still plays.
        if (!isInPip) setShortsPipMode(false)
        ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, anyShortsPlaying())
    }

    private fun setShortsPipMode(inPip: Boolean) {
        try {
            val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return
            for (i in 0 until adapter.itemCount) {
                val holder = recyclerView.findViewHolderForAdapterPosition(i) as? MobileShortsAdapter.ShortViewHolder
                holder?.setPipMode(inPip)
            }
        } catch (_: Exception) {}
    }

    /**
     * True if any bound holder reports playing; a missing RecyclerView or any exception gives
     * false.
     */
    private fun anyShortsPlaying(): Boolean {
        try {
            val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return false
            for (i in 0 until adapter.itemCount) {
                val holder = recyclerView.findViewHolderForAdapterPosition(i) as? MobileShortsAdapter.ShortViewHolder
                if (holder?.embedPlayerView?.isPlaying == true) return true
            }
        } catch (_: Exception) {}
        return false
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        ScreenKeepAliveManager.instance(this).onUserInteraction(this)
    }

    override fun onPause() {
        super.onPause()
        // On a phone, when the activity is not exiting, playback may continue in the background,
        // so the wake service starts only if something is playing. When exiting, or on Android TV,
        // everything is paused instead.
        if (!isBackPressed && !isFinishing && !Helpers.isAndroidTV(this)) {
            val playing = anyShortsPlaying()
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, playing)
            if (playing) try { PlaybackWakeService.start(this) } catch (_: Exception) {}
        } else {
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, false)
            pauseAllPlayers()
        }
    }

    override fun onResume() {
        super.onResume()
        // Back in the foreground, the background wake service is no longer needed.
        PlaybackWakeService.stop(this)
        ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, anyShortsPlaying())
    }

    override fun onStop() { super.onStop() }

    override fun onDestroy() {
        super.onDestroy()
        GlobalPlaybackManager.instance().unregisterPlayerActivity(this)
        ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, false)
        PlaybackWakeService.stop(this)
        AppMediaNotificationManager.instance().clear(this)
        // Players are released and any pending feed retry is removed before the Rx requests are
        // disposed, so no late callback restarts work on a destroyed activity.
        releaseAllPlayers(); mainHandler.removeCallbacks(retryRunnable)
        RxHelper.disposeActions(metadataDisposable); RxHelper.disposeActions(prefetchDisposable)
        RxHelper.disposeActions(fallbackDisposable); RxHelper.disposeActions(subsDisposable)
        // Clears the static playlist so the next open does not reuse it.
        initialVideoList = null
    }

    /**
     * Performs the same cleanup as onDestroy, except for unregistering and clearing the static
     * playlist, then removes the whole task, falling back to a plain finish if that throws.
     */
    override fun forceStopAndRelease() {
        try {
            ScreenKeepAliveManager.instance(this).setPlaybackPlaying(this, false)
            PlaybackWakeService.stop(this)
            AppMediaNotificationManager.instance().clear(this)
            mainHandler.removeCallbacks(retryRunnable)
            RxHelper.disposeActions(metadataDisposable); RxHelper.disposeActions(prefetchDisposable)
            RxHelper.disposeActions(fallbackDisposable); RxHelper.disposeActions(subsDisposable)
            releaseAllPlayers()
        } catch (_: Exception) {}
        try { finishAndRemoveTask() } catch (_: Exception) { finish() }
    }

    /**
     * Also counts a holder with playWhenReady set but not yet playing, for example while
     * buffering, as playing.
     */
    override fun isPlayingNow(): Boolean {
        try {
            val holder = (viewPager.getChildAt(0) as? RecyclerView)?.findViewHolderForAdapterPosition(currentPosition) as? MobileShortsAdapter.ShortViewHolder
            if (holder?.embedPlayerView?.isPlaying == true) return true
            return holder?.embedPlayerView?.playWhenReady == true
        } catch (_: Exception) {}
        return false
    }

    override fun isInPipMode(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode

    /**
     * With an initial id, the list is that one video and the feed is requested at once. Otherwise
     * the playlist is filtered to shorts and deduplicated against the seen ids; for example,
     * shorts A, B, A, C with none seen give A, B, C, and if B was seen in an earlier session they
     * give A, C.
     */
    private fun setupVideoList() {
        val initialId = intent.getStringExtra("initial_video_id")
        val initialTitle = intent.getStringExtra("initial_title")
        val initialAuthor = intent.getStringExtra("initial_author")
        val initialCard = intent.getStringExtra("initial_card_url")

        videoList.clear()
        seenVideoIds.clear()
        // Restoring ids from earlier sessions makes every append path skip shorts already shown;
        // the initial video is added whether or not it was seen.
        val savedIds = prefs.getStringSet("seen_video_ids", emptySet())
        if (savedIds != null) seenVideoIds.addAll(savedIds)

        if (!initialId.isNullOrEmpty()) {
            val v = Video.from(initialId).apply {
                title = initialTitle; author = initialAuthor; cardImageUrl = initialCard; isShorts = true
            }
            seenVideoIds.add(initialId)
            videoList.add(v)
            startPosition = 0
            // The result is delivered on the main thread after onCreate returns, so the adapter
            // from setupViewPager exists by the time appendFreshShorts uses it.
            fetchEndlessShortsFeed()
        } else {
            val list = initialVideoList
            if (!list.isNullOrEmpty()) {
                list.filter { ShortsHelper.isShorts(it) }.forEach {
                    it.isShorts = true
                    val vid = it.videoId
                    if (!vid.isNullOrEmpty() && !seenVideoIds.contains(vid)) {
                        seenVideoIds.add(vid)
                        videoList.add(it)
                    }
                }
                startPosition = 0
            }
        }
        saveSeenIds()
    }

    // Persists at most 500 seen ids
    private fun saveSeenIds() {
        // Over the limit, 500 ids are taken in the set's iteration order while the in-memory set
        // keeps them all; for example, 620 ids in memory save 500 and keep 620.
        val toSave = if (seenVideoIds.size > 500) seenVideoIds.toList().takeLast(500).toSet() else seenVideoIds
        prefs.edit().putStringSet("seen_video_ids", toSave).apply()
    }

    private fun getStatusBarHeight(): Int {
        // Reads the platform dimension by name and returns 0 if it is absent; the value is the
        // first inset given to the adapter and a lower bound for later ones.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    private fun getNavigationBarHeight(): Int {
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    private fun setupViewPager() {
        // The adapter shares videoList; its close callback runs the same back logic, and the
        // comments callback falls back to the video id when no comments key is given.
        adapter = MobileShortsAdapter(
            videoList,
            { onBackPressed() },
            { video, commentsKey -> showCommentsDialog(commentsKey ?: video.videoId) },
            { video, playerView -> showOptionsDialog(video, playerView) }
        )
        adapter.setSystemBarInsets(getStatusBarHeight(), getNavigationBarHeight())

        val rootView = findViewById<View>(R.id.shorts_activity_root)
        rootView?.let {
            ViewCompat.setOnApplyWindowInsetsListener(it) { _, insets ->
                val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val cutoutTop = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).top
                // The largest value wins, for example a status inset of 0 reported before attach,
                // a cutout of 80 and a resource value of 63 give 80.
                val finalTop = maxOf(statusTop, cutoutTop, getStatusBarHeight())
                val finalBottom = maxOf(navBottom, getNavigationBarHeight())
                adapter.setSystemBarInsets(finalTop, finalBottom)
                insets
            }
        }

        // Drops any pending retry and clears isFetchingFeed, so a new request can start even while
        // an earlier one is still in flight. After exhaustion it restarts from scratch: counters,
        // the continuation and all seen ids are reset, so shorts shown before can come back.
        adapter.onLoadMoreNeeded = {
            mainHandler.removeCallbacks(retryRunnable)
            isFetchingFeed = false
            if (feedExhausted) {
                // Start over once the feed was exhausted
                feedExhausted = false; retryCount = 0; softResetUsed = false; lastShortsGroup = null
                seenVideoIds.clear(); saveSeenIds(); adapter.setFeedEnded(false)
                fetchEndlessShortsFeed()
            } else if (videoList.lastOrNull() != null) {
                fetchEndlessShortsFeed()
            } else fetchEndlessShortsFeed()
        }

        viewPager.adapter = adapter
        viewPager.orientation = ViewPager2.ORIENTATION_VERTICAL
        // Keeps one page bound on each side, which is why playShortAt can still find and pause the
        // holder at position + 1.
        viewPager.offscreenPageLimit = 1

        if (startPosition > 0 && startPosition < videoList.size) viewPager.setCurrentItem(startPosition, false)

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position); currentPosition = position
                val video = videoList.getOrNull(position)
                // A position with no video (past the loaded list) only triggers a feed request.
                if (video == null) { fetchEndlessShortsFeed(); return }
                playShortAt(position, video)
                fetchMetadataAndSuggestions(video, position)
                prefetchNextShort(videoList.getOrNull(position + 1))
                // When two or fewer items remain, for example size 10 at position 8, suggestions
                // of the current video are requested as well.
                if (videoList.size - position <= 2) fetchMoreSuggestions(video.videoId)
            }
        })

        if (videoList.isNotEmpty()) {
            // Posted so the first play runs after layout, when the holder for the current item is
            // bound.
            viewPager.post {
                val pos = viewPager.currentItem
                videoList.getOrNull(pos)?.let {
                    playShortAt(pos, it); fetchMetadataAndSuggestions(it, pos)
                    prefetchNextShort(videoList.getOrNull(pos + 1))
                }
            }
        }
    }

    /**
     * Releases up to two pages behind and two ahead, but only pauses the next page so it stays
     * ready for a swipe, then plays the current page.
     */
    private fun playShortAt(position: Int, video: Video) {
        val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return
        (recyclerView.findViewHolderForAdapterPosition(position - 1) as? MobileShortsAdapter.ShortViewHolder)?.releaseVideo()
        if (position >= 2) (recyclerView.findViewHolderForAdapterPosition(position - 2) as? MobileShortsAdapter.ShortViewHolder)?.releaseVideo()
        (recyclerView.findViewHolderForAdapterPosition(position + 1) as? MobileShortsAdapter.ShortViewHolder)?.pauseVideo()
        (recyclerView.findViewHolderForAdapterPosition(position + 2) as? MobileShortsAdapter.ShortViewHolder)?.releaseVideo()

        // On playback end: advance to the next short or load more
        (recyclerView.findViewHolderForAdapterPosition(position) as? MobileShortsAdapter.ShortViewHolder)?.playVideo(video) {
            // Ignores the end of a page that is no longer current, and stops auto-advancing once
            // the feed is exhausted; on the last item it asks for more instead.
            if (position == currentPosition && !feedExhausted) {
                if (position + 1 < videoList.size) viewPager.setCurrentItem(position + 1, true)
                else fetchEndlessShortsFeed()
            }
        }

        updateMediaNotification(video, true)
    }

    /**
     * Requests format info for the next short and ignores both the result and any error; a new
     * prefetch cancels the previous one, so only one runs at a time.
     */
    private fun prefetchNextShort(nextVideo: Video?) {
        val videoId = nextVideo?.videoId ?: return
        val service = YouTubeServiceManager.instance().mediaItemService ?: return
        RxHelper.disposeActions(prefetchDisposable)
        prefetchDisposable = service.getFormatInfoObserve(videoId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({}, {})
    }

    /**
     * Fills the holder at position with the metadata, then appends unseen shorts from its
     * suggestion groups. If none are new and two or fewer items remain, it falls back to the feed,
     * and an error goes to the feed as well.
     */
    private fun fetchMetadataAndSuggestions(video: Video, position: Int) {
        val videoId = video.videoId ?: return
        val service = YouTubeServiceManager.instance().mediaItemService
        RxHelper.disposeActions(metadataDisposable)
        metadataDisposable = service.getMetadataObserve(videoId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { metadata ->
                metadata ?: return@subscribe
                val rv = viewPager.getChildAt(0) as? RecyclerView
                (rv?.findViewHolderForAdapterPosition(position) as? MobileShortsAdapter.ShortViewHolder)?.updateMetadata(metadata, video)
                val newShorts = mutableListOf<Video>()
                metadata.suggestions?.forEach { group ->
                    group.mediaItems?.forEach { item ->
                        val v = Video.from(item)
                        val vid = v?.videoId
                        if (v != null && !vid.isNullOrEmpty() && ShortsHelper.isShorts(v) && !seenVideoIds.contains(vid)) {
                            v.isShorts = true
                            seenVideoIds.add(vid)
                            newShorts.add(v)
                        }
                    }
                }
                // For example, 6 suggestions of which 2 are unseen shorts append those 2 and save
                // the ids.
                if (newShorts.isNotEmpty()) { adapter.addVideos(newShorts); saveSeenIds() }
                else if (videoList.size - position <= 2) fetchEndlessShortsFeed()
            },
            { fetchEndlessShortsFeed() }
        )
    }

    /**
     * Filters the same way as fetchMetadataAndSuggestions, but when nothing new comes back or the
     * request fails it goes straight to the feed.
     */
    private fun fetchMoreSuggestions(videoId: String?) {
        if (videoId.isNullOrEmpty()) return
        // This request is stored, so a later call cancels it and onDestroy disposes it.
        RxHelper.disposeActions(subsDisposable)
        subsDisposable = YouTubeServiceManager.instance().mediaItemService.getMetadataObserve(videoId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { metadata ->
                val newShorts = mutableListOf<Video>()
                metadata?.suggestions?.forEach { group ->
                    group.mediaItems?.forEach { item ->
                        val v = Video.from(item)
                        val vid = v?.videoId
                        if (v != null && !vid.isNullOrEmpty() && ShortsHelper.isShorts(v) && !seenVideoIds.contains(vid)) {
                            v.isShorts = true
                            seenVideoIds.add(vid)
                            newShorts.add(v)
                        }
                    }
                }
                if (newShorts.isNotEmpty()) {
                    val sizeBefore = videoList.size
                    adapter.addVideos(newShorts)
                    saveSeenIds()
                    // If the pager already sits at or past the old end, for example
                    // currentPosition 5 with 5 items, it moves to index 5, the first new item.
                    if (currentPosition >= sizeBefore) viewPager.setCurrentItem(sizeBefore, true)
                } else fetchEndlessShortsFeed()
            },
            { fetchEndlessShortsFeed() }
        )
    }

    /**
     * Tries the saved continuation first; an empty page or an error drops it and opens a fresh
     * session. isFetchingFeed stays set across that hand-off, because fetchFreshShortsSession sets
     * it again.
     */
    private fun fetchEndlessShortsFeed() {
        if (feedExhausted || isFetchingFeed) return
        isFetchingFeed = true
        val service = YouTubeServiceManager.instance().contentService ?: run { isFetchingFeed = false; return }

        val savedGroup = lastShortsGroup
        if (savedGroup != null) {
            RxHelper.disposeActions(fallbackDisposable)
            fallbackDisposable = service.continueGroupObserve(savedGroup).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { group ->
                    isFetchingFeed = false; val items = group?.mediaItems
                    if (!items.isNullOrEmpty()) { lastShortsGroup = group; appendFreshShorts(items) }
                    else { lastShortsGroup = null; fetchFreshShortsSession() }
                },
                { isFetchingFeed = false; lastShortsGroup = null; fetchFreshShortsSession() }
            )
        } else fetchFreshShortsSession()
    }

    /**
     * Fails after 15 seconds without a result; an empty page, a timeout or an error each count as
     * one failed round.
     */
    private fun fetchFreshShortsSession() {
        isFetchingFeed = true
        val service = YouTubeServiceManager.instance().contentService ?: run { isFetchingFeed = false; return }
        RxHelper.disposeActions(fallbackDisposable)
        fallbackDisposable = service.shortsObserve.timeout(15, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { group ->
                isFetchingFeed = false; val items = group?.mediaItems
                if (!items.isNullOrEmpty()) { lastShortsGroup = group; appendFreshShorts(items) }
                else feedRoundFailed()
            },
            { isFetchingFeed = false; feedRoundFailed() }
        )
    }

    /**
     * A page made up only of seen ids or non-shorts also counts as a failed round, so repeated
     * duplicate pages end in retries and then exhaustion.
     */
    private fun appendFreshShorts(items: List<MediaItem>) {
        val newShorts = mutableListOf<Video>()
        items.forEach { item ->
            val v = Video.from(item)
            val vid = v?.videoId
            if (v != null && !vid.isNullOrEmpty() && ShortsHelper.isShorts(v) && !seenVideoIds.contains(vid)) {
                v.isShorts = true
                seenVideoIds.add(vid)
                newShorts.add(v)
            }
        }
        if (newShorts.isNotEmpty()) {
            retryCount = 0
            val sizeBefore = videoList.size
            adapter.addVideos(newShorts)
            saveSeenIds()
            if (currentPosition >= sizeBefore) viewPager.setCurrentItem(sizeBefore, true)
        } else feedRoundFailed()
    }

    /**
     * The first three failures retry after 1 second each; the fourth marks the feed exhausted. For
     * example, retryCount 1, 2 and 3 retry, and 4 calls handleFeedExhausted.
     */
    private fun feedRoundFailed() {
        if (feedExhausted) return
        retryCount++
        if (retryCount <= 3) mainHandler.postDelayed(retryRunnable, 1000)
        else handleFeedExhausted()
    }

    // After repeated failures, clears seen ids once (keeping the current one) before retrying
    private val retryRunnable = Runnable {
        // Because feedRoundFailed posts only while retryCount <= 3, this reset happens on the
        // third retry; the cleared continuation then makes the next fetch open a fresh session.
        if (retryCount >= 3 && !softResetUsed) { softResetUsed = true; val cur = videoList.getOrNull(currentPosition); val keepId = cur?.videoId; seenVideoIds.clear(); if (!keepId.isNullOrEmpty()) seenVideoIds.add(keepId); saveSeenIds() }
        lastShortsGroup = null; fetchEndlessShortsFeed()
    }

    /**
     * Tells the adapter the feed has ended and, if the pager sits past the list, moves back to the
     * last item; a second call does nothing until the feed is restarted.
     */
    private fun handleFeedExhausted() {
        if (feedExhausted) return
        feedExhausted = true; retryCount = 0
        adapter.setFeedEnded(true)
        if (videoList.isNotEmpty() && currentPosition >= videoList.size) viewPager.setCurrentItem(videoList.size - 1, true)
        Toast.makeText(this, "Đã xem hết Shorts mới. Vuốt lên để xem lại.", Toast.LENGTH_SHORT).show()
    }

    private fun showCommentsDialog(commentsKey: String) {
        // Opens the comments sheet for the key chosen in the adapter callback, which is the
        // comments key or else the video id.
        MobileCommentsBottomSheetDialog.newInstance(commentsKey).show(supportFragmentManager, "comments_dialog")
    }

    private fun showOptionsDialog(video: Video, playerView: EmbedPlayerView) {
        MobileShortsOptionsBottomSheetDialog.newInstance(playerView).show(supportFragmentManager, "options_dialog")
    }
}
