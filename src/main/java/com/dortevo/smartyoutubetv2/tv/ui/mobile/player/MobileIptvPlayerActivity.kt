/*
 * Plays one entry named by the launching intent inside a queue. For IPTV the queue is every
 * channel in the playlist cache; otherwise it is the list given to setPlaylist. The entry is found
 * by its URL, and a URL with no match plays alone. onCreate binds the views and buttons, starts
 * the session and then calls load. play shows the title and a subtitle, marks the channel in the
 * list and posts the start of playback. The channel and EPG panels are filled only when their
 * button opens them, and opening any panel closes the others.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.content.Intent
import android.os.Bundle
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgData.EpgProgram
import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgManager
import com.dortevo.smartyoutubetv2.common.exoplayer.iptv.IptvMedia3Player
import com.dortevo.smartyoutubetv2.common.m3u.cache.M3uCache
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.iptv.CategoryAdapter
import com.dortevo.smartyoutubetv2.tv.ui.iptv.ChannelAdapter
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvPlayerBaseActivity
import com.google.gson.Gson
import java.util.Date

/**
 * Phone player for IPTV channels, movie episodes, local files, Dailymotion videos and typed URLs,
 * with a channel list by category, an EPG list with catch-up, a settings panel and the options dialog.
 */
class MobileIptvPlayerActivity : IptvPlayerBaseActivity() {

    companion object {
        /**
         * Queue for non-IPTV playback, kept in the companion so it outlives each activity
         * instance; load reads it, and a null value gives an empty queue.
         */
        private var sPlaylist: List<Video>? = null

        @JvmStatic
        fun setPlaylist(list: List<Video>?) {
            // The list is copied, so later changes to the caller's list leave the queue alone; the
            // Video objects are shared, and load writes their id and header fields.
            sPlaylist = list?.let { ArrayList(it) }
        }
    }

    lateinit var playerSurface: TextureView
    lateinit var playerSurfaceView: SurfaceView
    lateinit var playerVideoContainer: FrameLayout
    var pendingResumePositionMs: Long = 0

    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var channelPanel: View
    private lateinit var settingsPanel: View
    private lateinit var categoryList: RecyclerView
    private lateinit var channelList: RecyclerView
    private lateinit var epgList: RecyclerView

    private var selectedCategory = ALL
    /**
     * Built the first time the channel panel opens and cleared in load, so a new queue gets a new
     * adapter.
     */
    private var channelAdapter: ChannelAdapter? = null
    private var epgAdapter: MobileEpgAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_iptv_player)
        playerSurface = findViewById(R.id.player_texture)
        playerSurfaceView = findViewById(R.id.player_surface_view)
        playerVideoContainer = findViewById(R.id.player_video_container)
        visualizer = findViewById(R.id.audio_visualizer)
        titleView = findViewById(R.id.player_title)
        subtitleView = findViewById(R.id.player_subtitle)
        errorPanel = findViewById(R.id.player_error)
        errorText = findViewById(R.id.player_error_text)
        channelPanel = findViewById(R.id.panel_channels)
        epgPanel = findViewById(R.id.panel_epg)
        settingsPanel = findViewById(R.id.panel_settings)
        categoryList = findViewById(R.id.list_categories)
        channelList = findViewById(R.id.list_channels)
        epgList = findViewById(R.id.list_epg)
        categoryList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        channelList.layoutManager = LinearLayoutManager(this)
        epgList.layoutManager = LinearLayoutManager(this)

        findViewById<View>(R.id.btn_retry).setOnClickListener { playCurrent() }
        findViewById<View>(R.id.btn_prev).setOnClickListener { zap(-1) }
        findViewById<View>(R.id.btn_next).setOnClickListener { zap(1) }
        findViewById<View>(R.id.btn_play_pause).setOnClickListener { player?.let { if (it.isPlaying()) it.pause() else it.play() } }
        findViewById<View>(R.id.btn_channels).setOnClickListener { togglePanel(channelPanel) { showChannels() } }
        findViewById<View>(R.id.btn_epg).setOnClickListener { togglePanel(epgPanel) { showEpg() } }
        findViewById<View>(R.id.btn_settings).setOnClickListener { togglePanel(settingsPanel) {} }
        findViewById<View>(R.id.btn_options).setOnClickListener { showOptions() }

        // The EPG manager is set up before load, since play looks up the current programme for the
        // subtitle.
        EpgManager.getInstance().init(this)
        startSession()
        // The player is taken with !!, so startSession must have created it, or this throws.
        setupSettings(player!!)
        load(intent)
    }

    override fun load(intent: Intent) {
        // The IPTV extra wins over the generic one; with neither there is nothing to play and the
        // activity closes.
        val url = intent.getStringExtra("iptv_url") ?: intent.getStringExtra("media_url")
        if (url == null) {
            finish()
            return
        }
        movieMode = intent.getBooleanExtra("is_movie_mode", false)
        sourceUrl = intent.getStringExtra("source_url")
        // A missing movie_json makes Gson return null, and malformed JSON throws and is caught, so
        // movieItem is null in both cases.
        movieItem = try { Gson().fromJson(intent.getStringExtra("movie_json"), MovieItem::class.java) } catch (e: Exception) { null }
        // Only a stream that is not a movie, not a local file and not from Dailymotion counts as
        // IPTV and takes its queue from the cache.
        val isIptv = !movieMode && !intent.getBooleanExtra("is_local_video", false) && !intent.getBooleanExtra("is_dailymotion", false)
        val video = Video().apply {
            videoUrl = url
            title = intent.getStringExtra("iptv_title") ?: intent.getStringExtra("title")
            logoUrl = intent.getStringExtra("iptv_logo_url") ?: intent.getStringExtra("logo_url") ?: intent.getStringExtra("card_image_url")
            author = intent.getStringExtra("author")
            description = intent.getStringExtra("description")
            tvgId = intent.getStringExtra("iptv_tvg_id")
            userAgent = intent.getStringExtra("user_agent")
            referrer = intent.getStringExtra("referrer")
            origin = intent.getStringExtra("origin")
            drmLicenseType = intent.getStringExtra("drm_type")
            drmLicenseKey = intent.getStringExtra("drm_key")
            drmUuid = intent.getStringExtra("drm_uuid")
            manifestType = intent.getStringExtra("manifest_type")
            playlistUrl = intent.getStringExtra("playlist_url")
            catchupSource = intent.getStringExtra("catchup_source")
            catchupType = intent.getStringExtra("catchup_type")
            catchupDays = intent.getStringExtra("catchup_days")
            hasCatchup = intent.getBooleanExtra("has_catchup", false)
            channelGroup = intent.getStringExtra("group_title")
            // The audio flag sets this category string, which playCurrent checks to show the
            // visualiser.
            category = if (intent.getBooleanExtra("is_audio", false)) "Âm thanh" else null
            this.isIptv = isIptv
        }
        // The IPTV tab hands over no playlist: the channels come from the playlist cache.
        playlist = if (isIptv) M3uCache(this).loadChannels().mapIndexed { i, c ->
            channelVideo(c).apply {
                // id is the channel's position in the queue and is what the channel list
                // highlights; channelNumber counts from 1.
                id = i
                channelNumber = i + 1
                // Any catch-up field marks the channel: a non-empty source or days value, or any
                // non-null type, even an empty one.
                hasCatchup = !c.catchupSource.isNullOrEmpty() || !c.catchupDays.isNullOrEmpty() || c.catchupType != null
            }
        } else (sPlaylist ?: emptyList()).onEachIndexed { i, v -> v.id = i } // queue position, for the list's highlight
        // The first entry with the same URL is chosen, so with duplicate URLs the earlier one
        // plays.
        index = playlist.indexOfFirst { it.videoUrl == url }
        // No match, which includes an empty cache or queue, gives a one-entry queue built from the
        // extras.
        if (index < 0) {
            playlist = listOf(video)
            index = 0
        }
        val entry = playlist[index]
        // IPTV channels keep the cache's values; for other entries only headers, DRM, manifest
        // type and category are merged, and title, logo and catch-up stay as the queue has them.
        if (!isIptv) {
            // Queue entries keep their own fields; the extras fill what they lack.
            entry.userAgent = entry.userAgent ?: video.userAgent
            entry.referrer = entry.referrer ?: video.referrer
            entry.origin = entry.origin ?: video.origin
            entry.drmLicenseType = entry.drmLicenseType ?: video.drmLicenseType
            entry.drmLicenseKey = entry.drmLicenseKey ?: video.drmLicenseKey
            entry.drmUuid = entry.drmUuid ?: video.drmUuid
            entry.manifestType = entry.manifestType ?: video.manifestType
            entry.category = entry.category ?: video.category
        }
        // Filter, adapter and catch-up channel are reset, so a second load keeps no state from the
        // earlier queue.
        selectedCategory = ALL
        channelAdapter = null
        liveChannel = null
        play(entry)
    }

    override fun isLocalPlayback(): Boolean = intent.getBooleanExtra("is_local_video", false)

    override fun markCatchup(start: Date?) {
        epgAdapter?.let { it.catchupStartTime = start; it.notifyDataSetChanged() }
    }

    override fun play(video: Video) {
        pendingResumePositionMs = setCurrent(video)
        titleView.text = video.title
        // IPTV shows the programme now on air from the EPG, and other media show the author;
        // either falls back to an empty line.
        subtitleView.text = if (video.isIptv) EpgManager.getInstance().getCurrentProgram(video.tvgId, video.title)?.fullTitle ?: ""
            else video.author ?: ""
        addToMovieHistory(video.title)
        // The highlight follows video.id, the queue index set in load; nothing happens before the
        // channel panel has been opened.
        channelAdapter?.updateCurrentChannel(video.id)
        playCurrent()
    }

    override fun playCurrent() {
        super.playCurrent()
        // An audio file shows the visualiser at once; a stream does when the player finds no video.
        if (current.category == "Âm thanh" || current.channelGroup == "Âm thanh") {
            visualizer.visibility = View.VISIBLE
            visualizer.startStaticMode()
        }
        // The start is posted to the handler, so it runs after the current UI work rather than
        // inside this call.
        handler.post(StartPlaybackAction(current, this))
    }

    private fun togglePanel(panel: View, fill: () -> Unit) {
        // Tapping the button of the open panel closes it; tapping another closes all and opens
        // that one, e.g. a tap on EPG while channels are open leaves only the EPG showing.
        val open = panel.visibility != View.VISIBLE
        for (p in listOf(channelPanel, epgPanel, settingsPanel)) p.visibility = View.GONE
        if (open) {
            panel.visibility = View.VISIBLE
            fill()
        }
    }

    // --- Channel list ---

    private fun showChannels() {
        // All comes first, then each group once in queue order; entries without a group appear
        // only under All.
        val categories = listOf(ALL) + playlist.mapNotNull { it.channelGroup }.distinct()
        categoryList.adapter = CategoryAdapter(categories, selectedCategory) {
            selectedCategory = it
            handler.post(FilterChannelsByCategoryAction(this))
        }
        filterChannelsByCategory()
    }

    fun filterChannelsByCategory() {
        // The filtered list holds the same Video objects as playlist, which lets the click handler
        // find the queue index with indexOf.
        val channels = if (selectedCategory == ALL) playlist else playlist.filter { it.channelGroup == selectedCategory }
        val adapter = channelAdapter
        // The first call builds the adapter with the current entry marked; later calls only swap
        // its data.
        if (adapter == null) {
            // A tap saves the position of the entry being left, then clears the catch-up channel
            // and mark, so the EPG panel afterwards lists the chosen channel with no catch-up row
            // marked.
            channelAdapter = ChannelAdapter(channels, current.id, { video ->
                saveResume()
                index = playlist.indexOf(video)
                liveChannel = null
                epgAdapter?.catchupStartTime = null
                channelPanel.visibility = View.GONE
                play(video)
            })
            channelList.adapter = channelAdapter
        } else {
            adapter.updateData(channels)
        }
    }

    // --- EPG ---

    private fun showEpg() {
        // liveChannel, when set, is used instead of the current entry.
        val channel = liveChannel ?: current
        val programs = if (movieMode || !channel.isIptv) {
            // Movies and non-IPTV media get one row for the current item, starting and ending now,
            // with the intent's description as fallback.
            listOf(EpgProgram(current.title ?: "", Date(), Date(), current.description ?: intent.getStringExtra("description"), "movie_info"))
        } else EpgManager.getInstance().getPrograms(channel.tvgId, channel.title)
        val adapter = MobileEpgAdapter(programs, channel.hasCatchup) {
            // A tap plays the programme on the channel it belongs to, with its times and whether
            // it is on air now.
            playProgram(channel, it.fullTitle, it.startTime, it.stopTime, it.isCurrent)
        }
        // The catch-up mark is carried over from the previous adapter, so reopening the panel
        // keeps it.
        adapter.catchupStartTime = epgAdapter?.catchupStartTime
        epgAdapter = adapter
        epgList.adapter = adapter
        val pos = adapter.getCurrentProgramIndex()
        if (pos >= 0) epgList.scrollToPosition(pos)
        // An empty list asks the EPG manager to fetch data; the result redraws the list only if
        // the panel is still open.
        if (programs.isEmpty()) EpgManager.getInstance().fetchEpg { if (epgPanel.visibility == View.VISIBLE) showEpg() }
    }

    // --- Settings ---

    private fun setupSettings(player: IptvMedia3Player) {
        val prefs = M3uSourceManager.instance(this)
        // Progress is set before the listener is attached, so the starting values do not trigger
        // the listeners.
        fun bar(id: Int, progress: Int, listener: SeekBar.OnSeekBarChangeListener) =
            findViewById<SeekBar>(id).also { it.progress = progress; it.setOnSeekBarChangeListener(listener) }
        // Speed maps to steps of 0.05 above 0.25, truncated: a speed of 1.0 gives (1.0 − 0.25) /
        // 0.05 = 15.
        bar(R.id.seek_speed, ((player.getPlaybackSpeed() - 0.25f) / 0.05f).toInt(), SpeedSeekBarListener(
            floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f), 0.04f, findViewById(R.id.txt_speed), player))
        // Subtitle scale counts steps of 0.05 above 0.5, so a scale of 1.0 gives 10; the position
        // bar below is a percentage, e.g. 0.9 gives 90.
        bar(R.id.seek_sub_size, ((prefs.getSubtitleSizeScale() - 0.5f) / 0.05f).toInt(),
            SubtitleSizeSeekBarListener(findViewById(R.id.txt_sub_size), prefs, player))
        bar(R.id.seek_sub_position, (prefs.getSubtitlePositionFraction() * 100).toInt(),
            SubtitlePositionSeekBarListener(findViewById(R.id.txt_sub_position), prefs, player))
        bar(R.id.seek_tts_speed, ((prefs.getTtsSpeechRate() - 0.5f) / 0.05f).toInt(),
            TtsSpeedSeekBarListener(findViewById(R.id.txt_tts_speed), prefs))
        bar(R.id.seek_tts_volume, (prefs.getTtsVolume() * 100).toInt(), TtsVolumeSeekBarListener(findViewById(R.id.txt_tts_volume), prefs))
        bar(R.id.seek_volume_boost, 0, VolumeBoostSeekBarListener(findViewById(R.id.txt_volume_boost), player))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nothing is shut down when the channel panel was never opened, because the adapter is
        // then null.
        channelAdapter?.shutdown()
    }
}
