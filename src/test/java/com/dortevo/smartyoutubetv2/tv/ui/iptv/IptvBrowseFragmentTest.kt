/*
 * Robolectric tests for the IPTV browse screen, its playlist file picker and its place in the TV
 * shell. The channels come from M3U playlists that the tests write to files or serve over a local
 * HttpServer. Before each test, reset clears the static instance of the source, visibility and
 * favourites stores by reflection, and routes AppDialogPresenter into the dialog list so choose
 * can press a menu option by its label. open hosts the fragment in a bare FragmentActivity. rows
 * flattens the fragment's private row adapter into "header:title,title" strings, and await
 * compares them with the expected list until they match or the wait fails.
 */
package com.dortevo.smartyoutubetv2.tv.ui.iptv

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.recyclerview.widget.RecyclerView
import com.dortevo.leanbackassistant.channels.ChannelsProvider
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView
import com.dortevo.smartyoutubetv2.common.prefs.IptvChannelVisibilityPrefs
import com.dortevo.smartyoutubetv2.common.prefs.IptvFavoritesStore
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager
import com.dortevo.smartyoutubetv2.testutil.Launcher
import com.dortevo.smartyoutubetv2.testutil.Wait
import com.dortevo.smartyoutubetv2.tv.ui.tabs.TabNavigationActivity
import com.dortevo.smartyoutubetv2.tv.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IptvBrowseFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by open. card searches this activity's views and the tests read started activities from
     * it, so open must run before either.
     */
    private lateinit var host: ActivityController<FragmentActivity>
    /**
     * Holds the categories of the last dialog shown. isShown reports true once any category is in
     * it, and choose searches it.
     */
    private val dialog = mutableListOf<OptionCategory>()

    @Before
    fun reset() {
        // Sets the static instance field of each store to null before the test, so the next test
        // does not read the object that an earlier test filled.
        listOf(M3uSourceManager::class.java, IptvChannelVisibilityPrefs::class.java, IptvFavoritesStore::class.java)
            .forEach { c -> c.getDeclaredField("instance").apply { isAccessible = true; set(null, null) } }
        // Each dialog the presenter shows replaces the contents of dialog instead of being drawn,
        // so tests can inspect and pick options without a real dialog on screen.
        AppDialogPresenter.instance(app).setView(object : AppDialogView {
            override fun show(c: List<OptionCategory>, t: CharSequence?, e: Boolean, tr: Boolean, o: Boolean, id: Int) { dialog.clear(); dialog.addAll(c) }
            override fun finish() {}
            override fun goBack() {}
            override fun clearBackstack() {}
            override fun isShown() = dialog.isNotEmpty()
            override fun getViewId() = 0
            override fun canGoBack() = false
            override fun isOverlay() = false
            override fun isPaused() = false
            override fun isTransparent() = false
        })
    }

    private fun m3u(vararg channels: String) = "#EXTM3U\n" + channels.joinToString("") {
        val (group, title) = it.split("/")
        "#EXTINF:-1 tvg-id=\"${title.lowercase()}\" group-title=\"$group\",$title\nhttp://127.0.0.1:9/${title.lowercase()}.m3u8\n"
    }

    /**
     * Each call overwrites the same a.m3u file and registers it as source A with true. The
     * absolute path it returns is what the favourite test expects inside the home-screen clip URL.
     */
    private fun localSource(vararg channels: String) = File(app.filesDir, "a.m3u").apply { writeText(m3u(*channels)) }.absolutePath
        .also { M3uSourceManager.instance(app).addSource("A", it, true) }

    /**
     * commitNow attaches the fragment at once, so its view exists on return. The rows still fill
     * in later, which is why each test waits for them.
     */
    private fun open(): IptvBrowseFragment {
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val fragment = IptvBrowseFragment()
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    private fun IptvBrowseFragment.rows(): List<String> {
        // The casts throw unless every row is a ListRow whose items are Video objects.
        val rows = javaClass.getDeclaredField("mRowsAdapter").apply { isAccessible = true }.get(this) as ArrayObjectAdapter
        return (0 until rows.size()).map { i ->
            val row = rows.get(i) as ListRow
            // For example, "Tin tức:VTV1,VTV2" means a header named "Tin tức" with two channel
            // titles.
            row.headerItem.name + ":" + (0 until row.adapter.size()).joinToString(",") { (row.adapter.get(it) as Video).title }
        }
    }

    /**
     * On timeout the comparison is repeated with assertEquals, so the failure shows both lists
     * instead of a bare timeout.
     */
    private fun IptvBrowseFragment.await(vararg expected: String) =
        try { Wait.until { rows() == expected.toList() } } catch (e: AssertionError) { assertEquals(expected.toList(), rows()) }

    private fun card(title: String): View = Wait.until<View?> { find(host.get().window.decorView) { (it.tag as? Video)?.title == title && it is ImageCardView } }!!

    /**
     * Depth-first search that returns the first matching view in child order, or null when none
     * matches.
     */
    private fun find(v: View, match: (View) -> Boolean): View? = if (match(v)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

    /**
     * Selects, with true, the first option in any shown category whose title contains label. It
     * throws NoSuchElementException when no shown option matches.
     */
    private fun choose(label: String) = dialog.flatMap { it.options }.first { it.title.contains(label) }.onSelect(true)

    @Test
    fun browsesGroupsSearchesAndPlays() {
        // VTV2 comes after HBO in the file, yet the expected rows group it under its header next
        // to VTV1. Groups keep the order in which they first appear.
        localSource("Tin tức/VTV1", "Phim/HBO", "Tin tức/VTV2")
        val f = open()
        Wait.until { f.rows().isNotEmpty() }
        assertEquals(listOf("Tin tức:VTV1,VTV2", "Phim:HBO"), f.rows())

        f.requireView().findViewById<EditText>(R.id.iptv_search_input).setText("hb")
        // With the search text "hb", only matching channels remain, and the header carries the
        // match count, as in "Phim (1)".
        f.await("Phim (1):HBO")

        card("HBO").performClick()
        val started = shadowOf(host.get()).nextStartedActivity
        assertEquals(IptvPlayerActivity::class.java.name, started.component!!.className)
        assertEquals("http://127.0.0.1:9/hbo.m3u8", started.getStringExtra("iptv_url"))
    }

    @Test
    fun favouritesHidesAndOpensTheHomeScreenFavourite() {
        // With the leanback feature reported, the test expects the favourites to be published to
        // the home-screen channel iptv_favorites_channel read below.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val path = localSource("Tin tức/VTV1", "Phim/HBO", "Tin tức/VTV2")
        val f = open()
        Wait.until { f.rows().isNotEmpty() }
        card("VTV2").performLongClick()
        choose("Thêm vào Yêu thích")
        // The favourites row appears at the top as soon as the option is chosen, before any pause
        // or resume.
        assertEquals("Yêu thích:VTV2", f.rows()[0])
        card("VTV1").performLongClick()
        choose("Ẩn kênh này")
        // VTV1 is hidden through its card menu and the Phim group through the prefs directly.
        // Pausing and resuming makes the fragment show both changes, so only VTV2 is left under
        // Tin tức.
        IptvChannelVisibilityPrefs.instance(app).setGroupHidden("Phim", true)
        host.pause().resume()
        f.await("Yêu thích:VTV2", "Tin tức:VTV2")

        val clip = Wait.until { ChannelsProvider.getChannel("iptv_favorites_channel") }.clips.single()
        assertEquals("iptv://favorite/vtv2?source=" + Uri.encode(path), clip.videoUrl)
        val player = Robolectric.buildActivity(IptvPlayerActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(clip.videoUrl))).setup().get()
        // runCatching turns a failed read of current into null, so the wait keeps polling until
        // the player has resolved the favourite URL to the stream.
        assertEquals("http://127.0.0.1:9/vtv2.m3u8", Wait.until { runCatching { player.current.videoUrl }.getOrNull() })
    }

    @Test
    fun switchesSourceAndRefreshes() {
        // The handler reads served on each request, so reassigning it below changes what the next
        // refresh downloads.
        var served = m3u("Thể thao/K+1")
        // Port 0 lets the system choose a free port, which is read back through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/b.m3u") { ex -> val b = served.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        try {
            localSource("Tin tức/VTV1")
            // Source A was added first by localSource, which is why setActiveSource(0) below
            // returns to its channels.
            M3uSourceManager.instance(app).addSource("B", "http://127.0.0.1:${server.address.port}/b.m3u", false)
            val f = open()
            f.await("Tin tức:VTV1")
            f.requireView().findViewById<View>(R.id.iptv_source_btn).performClick()
            choose("B")
            f.await("Thể thao:K+1")
            served = m3u("Thể thao/K+1", "Thể thao/K+2")
            // The refresh downloads the playlist again and picks up K+2.
            f.requireView().findViewById<View>(R.id.iptv_refresh_btn).performClick()
            f.await("Thể thao:K+1,K+2")
            M3uSourceManager.instance(app).setActiveSource(0)
            // The static sSourceChanged flag is set so that onTabSelected reloads from the now
            // active source. The test expects VTV1 back afterwards.
            IptvBrowseFragment.sSourceChanged = true
            f.onTabSelected()
            f.await("Tin tức:VTV1")
        } finally {
            // The server is stopped even when an assertion fails, so its thread does not outlive
            // the test.
            server.stop(0)
        }
    }

    @Test
    fun picksAPlaylistFile() {
        val root = File(app.filesDir, "media").apply { File(this, "lists").mkdirs() }
        File(root, "lists/b.m3u").writeText(m3u("Phim/HBO"))
        // A file that is not a playlist, which the picker must not list.
        File(root, "lists/note.jpg").writeText("x")
        val picker = Robolectric.buildActivity(TvFilePickerActivity::class.java,
            Intent().putExtra(TvFilePickerActivity.EXTRA_ROOT_PATH, root.absolutePath)).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.tv_file_picker_list)
        fun names() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.item_file_name).text.toString() }
        // Idles the main looper so rows are laid out before one is looked up by name. A missing
        // name gives index -1, getChildAt returns null, and the click throws.
        fun open(name: String) { shadowOf(android.os.Looper.getMainLooper()).idle(); list.getChildAt(names().indexOf(name)).performClick() }
        open("lists")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The ".." entry leads back up. The only other entry is b.m3u, because note.jpg is left
        // out.
        assertEquals(listOf("..", "b.m3u"), names())
        open("b.m3u")
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // Picking a file finishes the picker with RESULT_OK and its absolute path in
        // EXTRA_RESULT_PATH.
        assertEquals(File(root, "lists/b.m3u").absolutePath, shadowOf(picker).resultIntent.getStringExtra(TvFilePickerActivity.EXTRA_RESULT_PATH))
    }

    @Test
    fun inTheTvShellBackClosesTheGuideAndTheSearchKeyFocusesTheSearch() {
        localSource("Tin tức/VTV1")
        val tv = Launcher.choose<TabNavigationActivity>(R.id.card_tv_mode)
        // Advances the main looper clock by 400 ms so delayed posts run before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // single throws unless exactly one IptvBrowseFragment is attached.
        val f = tv.supportFragmentManager.fragments.single { it is IptvBrowseFragment } as IptvBrowseFragment
        f.await("Tin tức:VTV1")
        fun press(key: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { tv.dispatchKeyEvent(KeyEvent(it, key)) }
        val card = Wait.until<View?> { find(tv.window.decorView) { (it.tag as? Video)?.title == "VTV1" && it is ImageCardView } }!!
        assertTrue(card.requestFocus())
        // Right from a focused channel card must open the guide overlay.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        val guide = tv.findViewById<View>(R.id.epg_overlay_browse)
        assertEquals(View.VISIBLE, guide.visibility)
        shadowOf(Looper.getMainLooper()).idle()
        press(KeyEvent.KEYCODE_BACK)
        // Back closes the guide and is consumed there, so the activity is not finishing.
        assertEquals(View.GONE, guide.visibility)
        assertFalse(tv.isFinishing)
        press(KeyEvent.KEYCODE_SEARCH)
        assertTrue(tv.findViewById<View>(R.id.iptv_search_input).isFocused)
    }
}
