/*
 * Exercises the phone IPTV tab with playlists that are either written to the app's files directory
 * or served from a local HttpServer. The tests cover group chips, swiping between chips, text
 * search, favourites and hiding, source switching and refresh, and the recreation of the view or
 * of the whole navigation shell. reset clears three preference singletons before each test. open
 * then registers the sources and attaches a new MobileIptvFragment to a bare activity. Every
 * helper reads through the fragment field, so a test that takes the tab from the shell must assign
 * that field before calling await.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dortevo.smartyoutubetv2.common.prefs.IptvChannelVisibilityPrefs
import com.dortevo.smartyoutubetv2.common.prefs.IptvFavoritesStore
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager
import com.dortevo.smartyoutubetv2.testutil.Launcher
import com.dortevo.smartyoutubetv2.testutil.Views
import com.dortevo.smartyoutubetv2.testutil.Wait
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobileIptvPlayerActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MobileIptvFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: AppCompatActivity
    private lateinit var fragment: MobileIptvFragment

    @Before
    fun reset() {
        listOf(M3uSourceManager::class.java, IptvChannelVisibilityPrefs::class.java, IptvFavoritesStore::class.java)
            .forEach { c -> c.getDeclaredField("instance").apply { isAccessible = true; set(null, null) } }
    }

    /**
     * Builds an M3U playlist from "group/title" strings. For example "News/Ch1" gives an EXTINF
     * line with tvg-id "ch1", group-title "News" and the name Ch1, followed by a loopback stream
     * URL whose path is the lowercased title plus .m3u8. A string without a slash fails the
     * destructuring with an exception.
     */
    private fun m3u(vararg channels: String) = "#EXTM3U\n" + channels.joinToString("") {
        val (group, title) = it.split("/")
        "#EXTINF:-1 tvg-id=\"${title.lowercase()}\" group-title=\"$group\",$title\nhttp://127.0.0.1:9/${title.lowercase()}.m3u8\n"
    }

    private fun open(vararg channels: String, other: String? = null): String {
        // Source A is the local file and is added with true; an optional source B is added with
        // false, and the tests expect A's channels when the tab first opens. The path is returned
        // so a play test can compare it with the playlist_url extra.
        val path = File(app.filesDir, "a.m3u").apply { writeText(m3u(*channels)) }.absolutePath
        M3uSourceManager.instance(app).addSource("A", path, true)
        other?.let { M3uSourceManager.instance(app).addSource("B", it, false) }
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fragment = MobileIptvFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return path
    }

    /**
     * Idling a full second of main-looper time lets posted loading, filtering and adapter updates
     * run before any rows are read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun view(id: Int) = fragment.requireView().findViewById<View>(id)
    /**
     * Collects the text of every TextView under the group, depth first, so chips and sheet rows
     * can be matched by label however deeply they nest.
     */
    private fun texts(g: ViewGroup): List<String> = (0 until g.childCount).flatMap { i ->
        when (val c = g.getChildAt(i)) { is TextView -> listOf(c.text.toString()); is ViewGroup -> texts(c); else -> emptyList() }
    }
    private fun chips() = texts(view(R.id.container_category_chips) as ViewGroup)
    private fun list(): RecyclerView = view(R.id.recycler_iptv_channels) as RecyclerView
    /**
     * Only attached children are read, so this gives the rows on screen rather than the adapter's
     * contents.
     */
    private fun channels(): List<String> { idle(); return (0 until list().childCount).map { list().getChildAt(it).findViewById<TextView>(R.id.txt_channel_name).text.toString() } }
    private fun await(vararg expected: String) =
        try { Wait.until { channels() == expected.toList() } } catch (e: AssertionError) { assertEquals(expected.toList(), channels()) }
    /**
     * A name that is not on screen gives index -1, for which getChildAt returns null, and the
     * lookup then fails with a NullPointerException.
     */
    private fun row(name: String) = list().getChildAt(channels().indexOf(name)).findViewById<View>(R.id.channel_item_root)
    private fun chip(name: String) = (view(R.id.container_category_chips) as ViewGroup).getChildAt(chips().indexOf(name)).performClick().also { idle() }
    /**
     * A label such as "A:B" long-presses the row named A, then taps the first item whose text
     * contains B in the popup taken from the latest dialog.
     */
    private fun popup(label: String) {
        row(label.substringBefore(":")).performLongClick()
        val items = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.container_popup_items)
        (0 until items.childCount).map { items.getChildAt(it) as TextView }.first { it.text.contains(label.substringAfter(":")) }.performClick()
    }
    /**
     * Sends one gesture at y 200 as four events 20 ms apart, moving from x 400 to x 100, which is
     * 300 pixels to the left. All four share one down time, so the list sees a single swipe.
     */
    private fun swipeLeft() {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 400f, MotionEvent.ACTION_MOVE to 350f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 100f)
            .forEachIndexed { i, (action, x) -> list().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, x, 200f, 0)) }
        idle()
    }

    @Test
    fun browsesByChipsAndSwipesSearchesAndPlays() {
        val path = open("Tin tức/VTV1", "Phim/HBO", "Tin tức/VTV2")
        await("VTV1", "HBO", "VTV2")
        // The chips are the first chip followed by each group once, in the order the playlist
        // first names it, even though one group holds two channels.
        assertEquals(listOf("Tất cả", "Tin tức", "Phim"), chips())
        chip("Phim")
        await("HBO")
        chip("Tất cả")
        // From the first chip, a left swipe selects the next chip, here the first group, so only
        // that group's two channels remain.
        swipeLeft()
        await("VTV1", "VTV2")
        (view(R.id.edt_iptv_search) as TextView).text = "vtv2"
        // The test expects lower-case input to find the channel whose name is in upper case.
        await("VTV2")

        row("VTV2").performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MobileIptvPlayerActivity::class.java.name, started.component!!.className)
        assertEquals("http://127.0.0.1:9/vtv2.m3u8", started.getStringExtra("iptv_url"))
        // The player receives both the channel's stream URL and the path of the playlist file it
        // came from.
        assertEquals(path, started.getStringExtra("playlist_url"))
    }

    @Test
    fun buildsTheChipsAgainWhenTheViewIsRecreated() {
        open("Tin tức/VTV1", "Phim/HBO")
        await("VTV1", "HBO")
        // Replacing the tab with an empty fragment on the back stack destroys the tab's view but
        // keeps the fragment; popping back builds a new view, which must get its chips again.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        activity.supportFragmentManager.executePendingTransactions()
        activity.supportFragmentManager.popBackStackImmediate()
        await("VTV1", "HBO")
        assertEquals(listOf("Tất cả", "Tin tức", "Phim"), chips())
    }

    @Test
    fun favouritesAndHidesChannelsAndGroups() {
        open("Tin tức/VTV1", "Phim/HBO", "Tin tức/VTV2", "Phim/Cinemax")
        await("VTV1", "HBO", "VTV2", "Cinemax")
        popup("VTV2:Thêm Yêu thích")
        // The favourites chip appears only once a favourite exists, and the final chip check shows
        // it placed right after the first chip.
        Wait.until { chips().contains("Yêu thích") }
        chip("Yêu thích")
        await("VTV2")
        chip("Tất cả")
        popup("VTV1:Ẩn Kênh Này")
        await("HBO", "VTV2", "Cinemax")
        // Hiding by group from one channel removes every channel in that group, here two of the
        // three left, and drops the group's chip.
        popup("HBO:Ẩn Nhóm")
        await("VTV2")
        assertEquals(listOf("Tất cả", "Yêu thích", "Tin tức"), chips())
    }

    @Test
    fun showsTheSourceChosenInTheSettingsWhenTheTabIsShownAgain() {
        val server = serve { m3u("Thể thao/K+1") }
        try {
            val shell = Launcher.choose<MobileNavigationActivity>(R.id.card_phone_mode)
            // The tab is found by the tag the shell gives it, which is the nav button's id as a
            // string, and it is stored in fragment so that await reads this tab.
            fragment = shell.supportFragmentManager.findFragmentByTag(R.id.btn_nav_iptv.toString()) as MobileIptvFragment
            // B is added after the shell is up, so it gets chosen through the settings screen
            // rather than through open.
            M3uSourceManager.instance(app).addSource("B", "http://127.0.0.1:${server.address.port}/b.m3u", false)
            shell.findViewById<View>(R.id.btn_nav_settings).performClick()
            Views.tap(Wait.until<View> { shell.findViewById(R.id.container_mobile_settings) }, "Quản lý Nguồn Stream / IPTV")
            Views.tap(Views.dialog(), "Chọn nguồn")
            Views.tap(Views.dialog(), "🌐 B")
            shell.findViewById<View>(R.id.btn_nav_iptv).performClick()
            // Coming back to the tab must show the channels of the source chosen in settings.
            await("K+1")
        } finally {
            server.stop(0)
        }
    }

    /**
     * Binds to a free loopback port and calls body on each request, so a test can change what the
     * next request receives; callers stop the server in finally.
     */
    private fun serve(body: () -> String) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/b.m3u") { ex -> val b = body().toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        start()
    }

    @Test
    fun switchesSourceFromTheSheetAndRefreshes() {
        var served = m3u("Thể thao/K+1")
        val server = serve { served }
        try {
            open("Tin tức/VTV1", other = "http://127.0.0.1:${server.address.port}/b.m3u")
            await("VTV1")
            view(R.id.btn_switch_source).performClick()
            idle()
            // The source sheet is a DialogFragment in the tab's child fragment manager, looked up
            // by its tag after idling.
            val sheet = fragment.childFragmentManager.findFragmentByTag("source_selector_sheet") as DialogFragment
            val rows = sheet.requireView().findViewById<ViewGroup>(R.id.container_sheet_options)
            (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it as ViewGroup).contains("B") }.performClick()
            await("K+1")
            // served is read again on each request, so the refresh below fetches the two-channel
            // playlist without restarting the server.
            served = m3u("Thể thao/K+1", "Thể thao/K+2")
            view(R.id.btn_refresh_source).performClick()
            await("K+1", "K+2")
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun theSourceSheetOpenWhenTheShellIsRecreatedCloses() {
        open("Tin tức/VTV1")
        val shell = Launcher.start<MobileNavigationActivity>(R.id.card_phone_mode)
        // Looked up on each call, because recreating the shell replaces its fragments with new
        // instances.
        fun tab() = shell.get().supportFragmentManager.findFragmentByTag(R.id.btn_nav_iptv.toString()) as MobileIptvFragment
        Wait.until<View> { tab().view?.findViewById(R.id.btn_switch_source) }.performClick()
        idle()
        assertTrue(tab().childFragmentManager.findFragmentByTag("source_selector_sheet") != null)
        // The shell is recreated while the sheet is open, and the restored tab must not bring the
        // sheet back.
        shell.recreate()
        idle()
        assertNull("an empty sheet is left", tab().childFragmentManager.findFragmentByTag("source_selector_sheet"))
    }
}
