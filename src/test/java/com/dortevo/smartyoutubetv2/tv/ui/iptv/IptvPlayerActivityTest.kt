/*
 * Robolectric tests for the IPTV player. They cover zapping through a playlist, the channel panel
 * and guide, catch-up replay built from a channel's catchupSource template, and movie-episode mode
 * started from intent extras. launch hands the list to the static setPlaylist, lets
 * IptvPlayerActivity.start build the intent, builds the activity from that recorded intent and
 * keeps the controller for tearDown. fetchEpg loads an XMLTV document through EpgManager. key
 * sends a down and up pair and idles the looper, so the player has handled the key before the test
 * asserts.
 */
package com.dortevo.smartyoutubetv2.tv.ui.iptv

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.prefs.MovieHistoryManager
import com.dortevo.smartyoutubetv2.testutil.Wait
import com.dortevo.smartyoutubetv2.tv.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class IptvPlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private val players = mutableListOf<ActivityController<IptvPlayerActivity>>()

    /** Players are closed after each test, so that none plays on into the next. */
    @After
    fun tearDown() = players.forEach { it.destroy() }

    /**
     * Three channels, ch0 to ch2, numbered 1 to 3. Only the last is in group Phim; the others are
     * in Tin tức.
     */
    private fun channels() = (0..2).map { i ->
        Video().apply {
            id = i; title = "Kênh $i"; videoUrl = "http://127.0.0.1:9/ch$i.m3u8"; isIptv = true
            channelNumber = i + 1; tvgId = "ch$i"; channelGroup = if (i == 2) "Phim" else "Tin tức"
        }
    }

    private fun launch(list: List<Video>?, video: Video): IptvPlayerActivity {
        IptvPlayerActivity.setPlaylist(list)
        IptvPlayerActivity.start(app, video)
        // nextStartedActivity is the intent that start sent through the application, so building
        // from it exercises the extras start writes.
        return Robolectric.buildActivity(IptvPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup().also { players += it }.get()
    }

    /** Loads the guide from [url] as the app does, then runs its callbacks on the main looper. */
    private fun fetchEpg(url: String) {
        var fetched = false
        EpgManager.init(app)
        // The loop below has no time limit: it ends only once the callback has set fetched.
        EpgManager.fetchEpgFromUrl(url, { fetched = true }, true)
        while (!fetched) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun IptvPlayerActivity.key(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun zapsToNextAndPreviousChannel() {
        val list = channels()
        // Starting on list[1]: DOWN goes to index 2, two UPs go to index 0, and one more UP wraps
        // round to index 2. assertSame checks that it is the same Video object.
        val a = launch(list, list[1])
        a.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertSame(list[2], a.current)
        a.key(KeyEvent.KEYCODE_DPAD_UP)
        a.key(KeyEvent.KEYCODE_DPAD_UP)
        assertSame(list[0], a.current)
        a.key(KeyEvent.KEYCODE_DPAD_UP)
        assertSame(list[2], a.current)
    }

    @Test
    fun channelListAndEpgPlayCatchup() {
        val now = System.currentTimeMillis()
        // XMLTV time format with a numeric zone offset. The first programme runs from two hours
        // ago to one hour ago, the second from one hour ago to one hour ahead.
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val start = now - 2 * 3600_000
        val xml = """<tv><channel id="ch0"><display-name>Kênh 0</display-name></channel>
            <programme start="${fmt.format(Date(start))}" stop="${fmt.format(Date(now - 3600_000))}" channel="ch0"><title>Thời sự</title></programme>
            <programme start="${fmt.format(Date(now - 3600_000))}" stop="${fmt.format(Date(now + 3600_000))}" channel="ch0"><title>Phim</title></programme></tv>"""
        // The guide, the channel's playlist (which the player refreshes its tokens from) and its stream.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        // The handler runs on the server's thread while the test reads the list, hence a
        // thread-safe list.
        val streams = CopyOnWriteArrayList<String>()
        for ((path, text) in listOf("/epg.xml" to xml, "/list.m3u" to "#EXTM3U\n#EXTINF:-1 tvg-id=\"ch0\",Kênh 0\n$base/ch0.m3u8\n", "/ch0.m3u8" to "")) {
            server.createContext(path) { ex ->
                if (text.isEmpty()) streams.add(ex.requestURI.toString())
                val body = text.toByteArray()
                ex.sendResponseHeaders(if (text.isEmpty()) 404 else 200, if (text.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
        }
        server.start()
        fetchEpg("$base/epg.xml")

        val list = channels()
        list[0].hasCatchup = true
        list[0].videoUrl = "$base/ch0.m3u8"
        list[0].playlistUrl = "$base/list.m3u"
        // The player fills {start} and {end} in this template to build the catch-up URL.
        list[0].catchupSource = "$base/ch0.m3u8?start={start}&end={end}"
        val a = launch(list, list[0])

        a.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.channel_panel).visibility)
        // The panel lists 3 categories and 3 channel pages for the three channels.
        assertEquals(3, a.findViewById<RecyclerView>(R.id.category_list).adapter!!.itemCount)
        assertEquals(3, a.findViewById<ViewPager2>(R.id.channel_pager).adapter!!.itemCount)
        a.onBackPressed()

        a.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        val epg = a.findViewById<RecyclerView>(R.id.epg_list)
        // The guide for ch0 lists both of its programmes.
        assertEquals(2, epg.adapter!!.itemCount)
        // Measuring and laying out the list makes it create view holders. Without this,
        // findViewHolderForAdapterPosition would return null.
        epg.measure(0, 0); epg.layout(0, 0, 600, 800)
        epg.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The bounds are the past programme's start and stop in epoch seconds. For example, with
        // now at 10,800,000 ms, start=3600 and end=7200.
        val catchup = "/ch0.m3u8?start=${start / 1000}&end=${(now - 3600_000) / 1000}"
        // Advances until the server has seen the catch-up request, and reports the recorded
        // requests if it never arrives.
        Wait.advancingUntil({ catchup in streams }, { " requests $streams" })
        assertEquals(base + catchup, a.current.videoUrl)
        assertTrue(a.current.title.startsWith("Thời sự"))
        server.stop(0)
    }

    @Test
    fun replaysProgrammeAcrossMidnightUntilItsRealEnd() {
        // 23:00 to 01:00 two days ago, the stop written on the start's date.
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Midnight UTC two days back: the milliseconds are floored to whole days, then two days
        // are taken off. For example, with now at 200,000,000, 200,000,000 / 86,400,000 = 2, so
        // day = 172,800,000 - 172,800,000 = 0.
        val day = System.currentTimeMillis() / 86400_000 * 86400_000 - 2 * 86400_000
        val start = day + 23 * 3600_000
        // The stop is 01:00 on the start's date, which is earlier than the 23:00 start.
        val xml = """<tv><programme start="${fmt.format(Date(start))}" stop="${fmt.format(Date(day + 3600_000))}" channel="ch0"><title>Phim đêm</title></programme></tv>"""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/epg.xml") { ex ->
            val body = xml.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        fetchEpg("http://127.0.0.1:${server.address.port}/epg.xml")
        // The server is no longer needed once the guide is loaded, because the replay URL below
        // only has to be built, not fetched.
        server.stop(0)

        val list = channels()
        list[0].hasCatchup = true
        list[0].catchupSource = "http://127.0.0.1:9/ch0.m3u8?start={start}&end={end}"
        val a = launch(list, list[0])
        a.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        val epg = a.findViewById<RecyclerView>(R.id.epg_list)
        epg.measure(0, 0); epg.layout(0, 0, 600, 800)
        epg.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The expected end is start plus two hours, 01:00 the next day, not the stop exactly as
        // written.
        assertEquals("http://127.0.0.1:9/ch0.m3u8?start=${start / 1000}&end=${(start + 2 * 3600_000) / 1000}", a.current.videoUrl)
    }

    @Test
    fun playsMovieEpisodeAndMovesToTheNext() {
        // Movie mode starts at episode index 0. Each episode's id is the URL that episode plays.
        val intent = Intent(app, IptvPlayerActivity::class.java)
            .putExtra("iptv_url", "http://127.0.0.1:9/tap1.m3u8")
            .putExtra("iptv_title", "Tập 1 - Phim")
            .putExtra("iptv_movie_mode", true)
            .putExtra("movie_name", "Phim")
            .putExtra("movie_json", """{"id":"phim","title":"Phim"}""")
            .putExtra("iptv_episodes_json", """[{"name":"Tập 1","id":"http://127.0.0.1:9/e1"},{"name":"Tập 2","id":"http://127.0.0.1:9/e2"}]""")
            .putExtra("iptv_episode_index", 0)
            .putExtra("iptv_server_name", "Vietsub")
        val a = Robolectric.buildActivity(IptvPlayerActivity::class.java, intent).setup().get()
        assertEquals("http://127.0.0.1:9/tap1.m3u8", a.current.videoUrl)
        // Opening the movie records the id "phim" from movie_json in the movie history.
        assertTrue(MovieHistoryManager.instance(app).isInHistory("phim"))
        a.onPlaybackEnded()
        // When playback ends, the player moves to index 1. Its id becomes the URL, and its name
        // joined with movie_name gives "Tập 2 - Phim".
        assertEquals("http://127.0.0.1:9/e2", a.current.videoUrl)
        assertEquals("Tập 2 - Phim", a.findViewById<TextView>(R.id.player_title).text.toString())
    }
}
