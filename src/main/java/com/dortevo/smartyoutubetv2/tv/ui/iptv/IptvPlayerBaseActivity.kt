package com.dortevo.smartyoutubetv2.tv.ui.iptv

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.media3.ui.AspectRatioFrameLayout
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.IptvSettingsPresenter
import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.IptvMedia3Player
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uSource
import com.dortevo.smartyoutubetv2.common.m3u.parser.CatchupUrlBuilder
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.misc.MotherActivity
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem
import com.dortevo.smartyoutubetv2.common.prefs.LocalVideosPrefs
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager
import com.dortevo.smartyoutubetv2.common.prefs.MovieHistoryManager
import com.dortevo.smartyoutubetv2.common.prefs.PluginManager
import com.dortevo.smartyoutubetv2.common.prefs.VideoResumeManager
import com.dortevo.smartyoutubetv2.tv.R
import java.util.Date

/**
 * What the TV and the phone IPTV players share: the playlist and its current item, zapping,
 * resume positions, movie history, the end-of-playback rules, catch-up replays, the player
 * callbacks, the lifecycle and the options dialog. Each player keeps its own views, keys and panels.
 */
abstract class IptvPlayerBaseActivity : MotherActivity(), IptvMedia3Player.PlayerListener, GlobalPlaybackManager.KillablePlayer {

    companion object {
        const val ALL = "Tất cả"

        /** A channel of a playlist as a video; each player sets its numbering and catch-up flag. */
        fun channelVideo(c: M3uSource): Video = Video().apply {
            title = c.name
            videoUrl = c.url
            logoUrl = c.getEffectiveLogoUrl()
            tvgId = c.tvgId
            channelGroup = c.groupTitle
            userAgent = c.userAgent
            referrer = c.referrer
            origin = c.origin
            drmLicenseType = c.drmLicenseType
            drmLicenseKey = c.drmLicenseKey
            drmUuid = c.drmUuid
            manifestType = c.manifestType
            playlistUrl = c.playlistSource
            catchupSource = c.catchupSource
            catchupType = c.catchupType
            catchupDays = c.catchupDays
            isIptv = true
        }
    }

    var player: IptvMedia3Player? = null
    val handler = Handler(Looper.getMainLooper())
    protected lateinit var visualizer: AudioVisualizerView
    protected lateinit var errorPanel: View
    protected lateinit var errorText: TextView
    protected lateinit var epgPanel: View

    /** A field, as a setter would clash with the players' static setPlaylist(list). */
    @JvmField protected var playlist: List<Video> = emptyList()
    protected var index = 0
    lateinit var current: Video
        private set
    /** The live channel whose programme is replayed, while a catch-up plays. */
    protected var liveChannel: Video? = null
    private var resumeKey: String? = null
    protected var movieMode = false
    protected var movieItem: MovieItem? = null
    protected var sourceUrl: String? = null

    private val saveTicker = object : Runnable {
        override fun run() {
            saveResume()
            handler.postDelayed(this, 10_000)
        }
    }

    /** Reads the intent into the playlist and plays its item. */
    protected abstract fun load(intent: Intent)

    /** Shows [video] and starts it; [setCurrent] makes it the current item. */
    protected abstract fun play(video: Video)

    /** Whether the current item is a local file, which follows the saved repeat mode. */
    protected abstract fun isLocalPlayback(): Boolean

    /** Marks the start of the replayed programme in the EPG list and redraws it; null clears the mark. */
    protected abstract fun markCatchup(start: Date?)

    /** Stops the other players, registers this one and makes its IptvMedia3Player. */
    protected fun startSession() {
        GlobalPlaybackManager.instance().stopAllPlayers(this, this)
        GlobalPlaybackManager.instance().registerPlayerActivity(this)
        player = IptvMedia3Player(this).also { it.setListener(this) }
        handler.postDelayed(saveTicker, 10_000)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        saveResume()
        load(intent)
    }

    /** Makes [video] the current item; returns its saved position (VOD only, else 0). */
    protected fun setCurrent(video: Video): Long {
        current = video
        resumeKey = if (video.isIptv) null else video.videoUrl
        return VideoResumeManager.instance(this).getSavedPosition(resumeKey)
    }

    protected fun addToMovieHistory(episodeTitle: String?) {
        if (movieMode) {
            MovieHistoryManager.instance(this).addMovie(movieItem, PluginManager.instance(this).getActiveSource()?.name, sourceUrl, episodeTitle?.substringBefore(" - "))
        }
    }

    /** Hides the error and the visualiser before the current item starts. */
    protected open fun playCurrent() {
        errorPanel.visibility = View.GONE
        visualizer.release()
        visualizer.visibility = View.GONE
    }

    protected fun zap(step: Int) {
        if (playlist.size < 2) return
        saveResume()
        val next = index + step
        index = if (movieMode) next.coerceIn(0, playlist.size - 1) else (next + playlist.size) % playlist.size
        liveChannel = null
        markCatchup(null)
        play(playlist[index])
    }

    protected fun saveResume() {
        val p = player ?: return
        if (resumeKey != null && !p.isLive()) {
            VideoResumeManager.instance(this).savePosition(resumeKey, current.title, p.getCurrentPosition(), p.getDuration())
        }
    }

    /** Current or coming programme: the live channel; a past one: its catch-up stream. */
    protected fun playProgram(channel: Video, title: String, start: Date, stop: Date, isCurrent: Boolean, extra: Video.() -> Unit = {}) {
        var end = stop.time
        if (end <= start.time) end += 24 * 60 * 60 * 1000L
        if (isCurrent || end >= System.currentTimeMillis()) {
            markCatchup(null)
            liveChannel = null
            epgPanel.visibility = View.GONE
            play(channel)
            return
        }
        val url = if (channel.hasCatchup) CatchupUrlBuilder(start.time / 1000L,
            (end - start.time) / 1000L).build(channel.catchupSource) else null
        if (url == null) {
            Toast.makeText(this, R.string.iptv_player_no_catchup, Toast.LENGTH_SHORT).show()
            return
        }
        val replay = Video().apply {
            id = channel.id
            this.title = title
            videoUrl = url
            userAgent = channel.userAgent
            referrer = channel.referrer
            origin = channel.origin
            drmLicenseType = channel.drmLicenseType
            drmLicenseKey = channel.drmLicenseKey
            drmUuid = channel.drmUuid
            manifestType = channel.manifestType
            tvgId = channel.tvgId
            playlistUrl = channel.playlistUrl
            catchupSource = channel.catchupSource
            isIptv = true
            extra()
        }
        liveChannel = channel
        markCatchup(start)
        play(replay)
    }

    /**
     * The options, in the app's option dialogs: subtitle, audio and video tracks, subtitle
     * translation and read-aloud, resize mode, rotation, flip and stream info. Each choice goes to
     * the engine; the picture's current state is read back from the video views.
     */
    protected fun showOptions() {
        val p = player ?: return
        val dialog = AppDialogPresenter.instance(this)
        val prefs = M3uSourceManager.instance(this)
        val translator = p.translator
        val texture = findViewById<TextureView>(R.id.player_texture)
        val frame = findViewById<View>(R.id.player_video_container) as? AspectRatioFrameLayout
        fun radio(title: Int, items: () -> List<OptionItem>) = UiOptionItem.from(getString(title)) {
            dialog.closeDialog()
            dialog.appendRadioCategory(getString(title), items())
            dialog.showDialog(getString(title))
        }
        val resizeModes = listOf(AspectRatioFrameLayout.RESIZE_MODE_FIT to R.string.iptv_options_resize_fit,
            AspectRatioFrameLayout.RESIZE_MODE_FILL to R.string.iptv_options_resize_fill,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM to R.string.iptv_options_resize_zoom)
        dialog.appendStringsCategory(getString(R.string.iptv_player_options), listOf(
            radio(R.string.iptv_options_subtitles) {
                listOf(UiOptionItem.from(getString(R.string.iptv_options_off), { p.selectSubtitleTrack(-2, 0) }, p.isSubtitleOff)) +
                    p.subtitleTracks.map { t -> UiOptionItem.from(t.label, { p.selectSubtitleTrack(t.groupIndex, t.trackIndex) }, t.isSelected) }
            },
            radio(R.string.iptv_options_audio) {
                p.audioTracks.map { t -> UiOptionItem.from(t.label, { p.selectAudioTrack(t.groupIndex, t.trackIndex) }, t.isSelected) }
            },
            radio(R.string.iptv_options_quality) {
                val tracks = p.videoTracks
                listOf(UiOptionItem.from(getString(R.string.iptv_options_auto), { p.selectVideoTrack(-1, 0) }, tracks.none { it.isSelected })) +
                    tracks.map { t -> UiOptionItem.from(t.label, { p.selectVideoTrack(t.groupIndex, t.trackIndex) }, t.isSelected) }
            },
            radio(R.string.iptv_options_resize) {
                resizeModes.map { (mode, name) -> UiOptionItem.from(getString(name), { p.setUserResizeMode(mode) }, frame?.resizeMode == mode) }
            },
            radio(R.string.iptv_options_rotation) {
                listOf(0, 90, 180, 270).map { deg -> UiOptionItem.from("$deg°", { p.setRotationAngle(deg) }, texture.rotation.toInt() == deg) }
            },
            UiOptionItem.from(getString(R.string.iptv_options_read_settings)) {
                dialog.closeDialog()
                IptvSettingsPresenter.instance(this).showTtsReadSettings()
            },
            UiOptionItem.from(getString(R.string.iptv_options_info), p.streamInfoString) {
                dialog.closeDialog()
                val info = p.streamInfoBadges.map { it.ifEmpty { "—" } }.toTypedArray()
                dialog.appendLongTextCategory(getString(R.string.iptv_options_info), UiOptionItem.from(getString(R.string.iptv_options_info_text, *info), null))
                dialog.showDialog(getString(R.string.iptv_options_info))
            }))
        dialog.appendCheckedCategory(getString(R.string.iptv_options_switches), listOf(
            UiOptionItem.from(getString(R.string.iptv_options_translate), {
                prefs.setMlKitTranslationEnabled(it.isSelected)
                translator.isEnabled = it.isSelected
            }, translator.isEnabled),
            UiOptionItem.from(getString(R.string.iptv_options_read), {
                prefs.setTtsReadEnabled(it.isSelected)
                translator.isReadEnabled = it.isSelected
            }, translator.isReadEnabled),
            UiOptionItem.from(getString(R.string.iptv_options_flip), { p.setFlipHorizontal(it.isSelected) }, texture.scaleX < 0)))
        dialog.showDialog(getString(R.string.iptv_player_options))
    }

    // --- Player callbacks ---

    override fun onPlaybackStarted(title: String?) {
        errorPanel.visibility = View.GONE
    }

    override fun onError(error: String?) {
        errorText.text = error ?: getString(R.string.iptv_player_error)
        errorPanel.visibility = View.VISIBLE
    }

    override fun onBuffering(isBuffering: Boolean) {}

    /** Local files follow the saved repeat mode; episodes and queues go on to the next item. */
    override fun onPlaybackEnded() {
        resumeKey?.let { VideoResumeManager.instance(this).clearPosition(it) }
        val last = index >= playlist.size - 1
        if (isLocalPlayback()) {
            when (LocalVideosPrefs.getRepeatMode(this)) {
                LocalVideosPrefs.REPEAT_MODE_ONE -> playCurrent()
                LocalVideosPrefs.REPEAT_MODE_ALL -> if (playlist.size < 2) playCurrent() else zapNext()
                else -> if (!last) zapNext()
            }
        } else if (!last && !current.isIptv) {
            zapNext()
        }
    }

    /** Goes on to the next item without saving the finished one's position. */
    private fun zapNext() {
        resumeKey = null
        zap(1)
    }

    override fun onVideoFormatChanged(width: Int, height: Int, fps: Float, bitrate: Int) {}

    override fun onFpsMeasured(fps: Float) {}

    override fun onAudioOnlyDetected(audioSessionId: Int) {
        visualizer.visibility = View.VISIBLE
        visualizer.setAudioSessionId(audioSessionId)
        visualizer.show()
    }

    // --- Lifecycle ---

    override fun onStop() {
        super.onStop()
        saveResume()
        player?.pause()
    }

    override fun onRestart() {
        super.onRestart()
        player?.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        saveResume()
        handler.removeCallbacksAndMessages(null)
        visualizer.release()
        player?.release()
        player = null
        GlobalPlaybackManager.instance().unregisterPlayerActivity(this)
    }

    override fun forceStopAndRelease() {
        saveResume()
        player?.release()
        player = null
        finish()
    }

    override fun isPlayingNow(): Boolean = player?.isPlaying() ?: false

    override fun isInPipMode(): Boolean = false
}
