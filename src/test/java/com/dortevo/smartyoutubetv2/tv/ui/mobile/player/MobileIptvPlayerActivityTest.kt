/*
 * Exercises the IPTV and local-file player activity under Robolectric. It covers channel paging
 * and category filtering from the cached M3U playlist, repeat modes for local files, the speed,
 * subtitle and volume-boost seek bars, the audio-only visualiser, the error view with reconnect,
 * and audio track switching on an HLS stream. Every test opens the player through launch, which
 * records the controller in players so tearDown destroys each one. Network cases use a socket that
 * never answers, URLs expected to fail, or a MockWebServer serving files from test resources.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.m3u.cache.M3uCache
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uSource
import com.dortevo.smartyoutubetv2.common.prefs.LocalVideosPrefs
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager
import com.dortevo.smartyoutubetv2.testutil.Decoders
import com.dortevo.smartyoutubetv2.testutil.Views
import com.dortevo.smartyoutubetv2.testutil.Wait
import com.dortevo.smartyoutubetv2.tv.R
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MobileIptvPlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Controllers of every player launched in the current test, destroyed in tearDown.
     */
    private val players = mutableListOf<ActivityController<MobileIptvPlayerActivity>>()

    /** Players are closed after each test, so that none plays on into the next. */
    @After
    fun tearDown() = players.forEach { it.destroy() }

    private fun launch(intent: Intent): MobileIptvPlayerActivity {
        intent.setClass(app, MobileIptvPlayerActivity::class.java)
        // setup() takes the activity through create, start and resume. The main looper is then
        // idled so work posted during startup runs before the test reads any view.
        val a = Robolectric.buildActivity(MobileIptvPlayerActivity::class.java, intent).setup().also { players += it }.get()
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    /**
     * Local entries use the path as both title and URL, under the "Video" group.
     */
    private fun local(path: String) = Video().apply { title = path; videoUrl = path; channelGroup = "Video" }

    @Test
    fun playsChannelsOfTheCachedPlaylistByCategory() {
        // Caches three channels, numbered 0 to 2. Channels 0 and 1 share one group title and
        // channel 2 has another, so the cache holds two groups.
        M3uCache(app).saveChannels((0..2).map {
            M3uSource(name = "Kênh $it", url = "http://127.0.0.1:9/ch$it.m3u8", groupTitle = if (it == 2) "Phim" else "Tin tức")
        })
        val a = launch(Intent().putExtra("iptv_url", "http://127.0.0.1:9/ch1.m3u8").putExtra("iptv_title", "Kênh 1"))
        // Starting on channel 1, next must move to channel 2, the following entry of the cached
        // list.
        a.findViewById<View>(R.id.btn_next).performClick()
        assertEquals("http://127.0.0.1:9/ch2.m3u8", a.current.videoUrl)
        a.findViewById<View>(R.id.btn_channels).performClick()
        val categories = a.findViewById<RecyclerView>(R.id.list_categories)
        assertEquals(3, categories.adapter!!.itemCount)
        // The category list is measured and laid out by hand because
        // findViewHolderForAdapterPosition only returns holders for rows that have been laid out.
        // Without this step the row at position 2 would be null.
        categories.measure(0, 0); categories.layout(0, 0, 1000, 100)
        categories.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.category_name).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The test expects three category rows for the two group titles, and expects the row at
        // position 2 to narrow the channel list to a single channel.
        assertEquals(1, a.findViewById<RecyclerView>(R.id.list_channels).adapter!!.itemCount)
    }

    @Test
    fun localFileFollowsRepeatMode() {
        val files = listOf(local("/sdcard/Movies/a.mp4"), local("/sdcard/Movies/b.mp4"))
        // The static playlist is set before launch so the player can step between the two files.
        MobileIptvPlayerActivity.setPlaylist(files)
        val a = launch(Intent().putExtra("media_url", files[0].videoUrl).putExtra("is_local_video", true))
        // Repeat mode changes after launch, so each onPlaybackEnded call is expected to read the
        // current preference. With REPEAT_MODE_ONE the player stays on file a. With
        // REPEAT_MODE_ALL it moves from a to b, then wraps from b back to a.
        LocalVideosPrefs.setRepeatMode(app, LocalVideosPrefs.REPEAT_MODE_ONE)
        a.onPlaybackEnded()
        assertEquals(files[0], a.current)
        LocalVideosPrefs.setRepeatMode(app, LocalVideosPrefs.REPEAT_MODE_ALL)
        a.onPlaybackEnded()
        assertEquals(files[1], a.current)
        a.onPlaybackEnded()
        assertEquals(files[0], a.current)
    }

    @Test
    fun seekBarsChangeSpeedSubtitlesAndVolumeBoost() {
        // A server that never answers keeps the player buffering (a closed port would have it
        // released between retries).
        val silent = java.net.ServerSocket(0)
        val a = launch(Intent().putExtra("iptv_url", "http://127.0.0.1:${silent.localPort}/live.m3u8"))
        // Simulates a user drag by calling onProgressChanged with fromUser set to true, then
        // onStopTrackingTouch. These are the two points at which a listener may apply the value.
        fun drag(bar: Int, progress: Int) {
            val seek = a.findViewById<SeekBar>(bar)
            val listener = shadowOf(seek).onSeekBarChangeListener
            listener.onProgressChanged(seek, progress, true)
            listener.onStopTrackingTouch(seek)
        }
        // Expected mappings: speed 25 gives 1.5x, subtitle size 20 gives a 1.5 scale, subtitle
        // position 30 gives a 0.3 fraction, and volume boost 20 shows 200%.
        drag(R.id.seek_speed, 25)
        assertEquals(1.5f, a.player!!.playbackSpeed)
        drag(R.id.seek_sub_size, 20)
        drag(R.id.seek_sub_position, 30)
        // The subtitle values are read back from the shared preferences object, so the drags must
        // also persist them, not only change the screen.
        val prefs = M3uSourceManager.instance(app)
        assertEquals(1.5f, prefs.getSubtitleSizeScale(), 0.001f)
        assertEquals(0.3f, prefs.getSubtitlePositionFraction(), 0.001f)
        drag(R.id.seek_volume_boost, 20)
        assertEquals("200%", a.findViewById<TextView>(R.id.txt_volume_boost).text.toString())
        silent.close()
    }

    @Test
    fun audioOnlyStreamShowsTheVisualiser() {
        val a = launch(Intent().putExtra("iptv_url", "http://127.0.0.1:9/radio.m3u8"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.audio_visualizer).visibility)
        // The visualiser stays hidden until the player reports an audio-only stream.
        a.onAudioOnlyDetected(0)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.audio_visualizer).visibility)
    }

    @Test
    fun failingStreamShowsItsErrorAndRetries() {
        val a = launch(Intent().putExtra("iptv_url", "http://127.0.0.1:9/down.m3u8"))
        val error = a.findViewById<View>(R.id.player_error)
        val overlay = a.playerVideoContainer
        var waited = 0
        var retried = false
        // Each round sleeps 200 ms of real time so the player's background threads can fail the
        // connection, then advances the main looper by one second. With at most 60 rounds, the
        // wait tops out near 12 s of real time and 60 s of looper time.
        while (error.visibility != View.VISIBLE && waited++ < 60) {
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
            // The reconnect label may show only between polls, so retried latches true once any
            // visible TextView in the overlay starts with that text.
            retried = retried || (0 until overlay.childCount).map { overlay.getChildAt(it) }
                .any { it is TextView && it.visibility == View.VISIBLE && it.text.startsWith("Đang kết nối lại") }
        }
        assertTrue(retried)
        assertEquals(View.VISIBLE, error.visibility)
        assertTrue(a.findViewById<TextView>(R.id.player_error_text).text.isNotEmpty())
        // Tapping retry must hide the error view at once, before any new attempt has finished.
        a.findViewById<View>(R.id.btn_retry).performClick()
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun optionsSwitchTheAudioTrack() {
        Decoders.add()
        // An HLS stream with an English and a Vietnamese audio rendition and a WebVTT subtitle.
        val requests = CopyOnWriteArrayList<String>()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request.path!!)
                // Serves the resource under /iptv that matches the request path minus its query
                // string, or returns 404 when none exists.
                val file = javaClass.getResourceAsStream("/iptv" + request.path!!.substringBefore('?'))
                return file?.use { MockResponse().setBody(Buffer().readFrom(it)) } ?: MockResponse().setResponseCode(404)
            }
        }
        val a = launch(Intent().putExtra("iptv_url", server.url("/hls/multi.m3u8").toString()))
        // The failure message lists every request made so far.
        Wait.advancingUntil({ a.player!!.audioTracks.size == 2 }, { " requests $requests" })
        // The Vietnamese rendition must not be fetched before it is chosen. The wait after the
        // dialog then expects exactly such a request to appear.
        assertFalse(requests.any { it.endsWith("audio=vi") })
        a.findViewById<View>(R.id.btn_options).performClick()
        Views.tap(Views.dialog(), "Âm thanh")
        Views.tap(Views.dialog(), "Vietnamese (vi)")
        Wait.advancingUntil({ requests.any { it.endsWith("audio=vi") } }, { " requests $requests" })
        server.shutdown()
    }
}
