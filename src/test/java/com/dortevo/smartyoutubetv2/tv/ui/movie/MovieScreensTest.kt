/*
 * Runs the movie screens in TV mode against two local plugin sources built from one script. It
 * covers the home browse fragment's rows, source switching and watch history, the category and
 * search activities, and the detail screen's servers, episodes and player choices. It also covers
 * the web player's resume and next-episode flow, and back navigation into a running shell. Most
 * results come from background loads, so checks go through waitFor, while rows, card and play read
 * screen state through views, reflection and started-activity intents.
 */
package com.dortevo.smartyoutubetv2.tv.ui.movie

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ListRow
import androidx.recyclerview.widget.RecyclerView
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter
import com.dortevo.smartyoutubetv2.common.plugin.models.CategoryItem
import com.dortevo.smartyoutubetv2.common.plugin.models.Episode
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem
import com.dortevo.smartyoutubetv2.common.prefs.MovieHistoryManager
import com.dortevo.smartyoutubetv2.common.prefs.PluginManager
import com.dortevo.smartyoutubetv2.common.prefs.PluginTestSite
import com.dortevo.smartyoutubetv2.common.prefs.VideoResumeManager
import com.dortevo.smartyoutubetv2.testutil.Launcher
import com.dortevo.smartyoutubetv2.testutil.Views
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvPlayerActivity
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity
import com.dortevo.smartyoutubetv2.tv.ui.tabs.TabNavigationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import webhost.StubWebHost
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/** The movie screens on a local JS plugin over the stand-in OPhim host (TV mode, a tall screen). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class MovieScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var pm: PluginManager

    @Before
    fun setUp() {
        PluginTestSite.startWebHost()
        PluginTestSite.start()
        pm = PluginManager.instance(app)
        val plugin = PluginTestSite.demoScript() + PLUGIN
        // Both sources run the same plugin, but the second appends another getHomeSections. In
        // JavaScript the later declaration of a function name replaces the earlier one, so that
        // source's home has a single Tình cảm section.
        pm.addLocalSource("Phim thử", SCRIPT, plugin)
        pm.addLocalSource("Nguồn hai", "local://two.js", plugin +
            "function getHomeSections() { return JSON.stringify([{slug: 'tinh-cam', title: 'Tình cảm'}]); }")
    }

    /** The dialog view registered by a screen of this test goes with it. */
    @After
    fun tearDown() = AppDialogPresenter.instance(app).setView(null)

    @Test
    fun homeShowsBannerHistoryCategoriesAndSections() {
        // A history entry added before the home opens makes the history row appear, which is why
        // six rows are expected here instead of five.
        MovieHistoryManager.instance(app).addMovie(MovieItem(slug = "chuyen-xom-nho", name = "Chuyện Xóm Nhỏ"), "Phim thử", SCRIPT)
        val rows = rows(home()) { it.size == 6 }
        // The first four rows come in a fixed order: the toolbar, the banner, history ending in
        // the clear-all sentinel, then the categories.
        assertEquals(listOf("ToolbarRowItem", "banner hoa-no-mua-xuan", "🕒 Phim đã xem gần đây [chuyen-xom-nho, __clear_history__]",
            "Thể loại [Action, Romance]"), rows.take(4))
        // The two sections are compared as a set, so their order does not matter.
        assertEquals(setOf("Phim mới [hoa-no-mua-xuan]", "Phim bộ [hoa-no-mua-xuan]"), rows.drop(4).toSet())
    }

    @Test
    fun switchingSourceReloadsTheHomeFromIt() {
        val home = home()
        rows(home) { it.size == 5 }
        ((home.requireView().findViewById<ViewGroup>(R.id.movies_main_grid).getChildAt(0) as LinearLayout).getChildAt(0)).performClick()
        Views.tap(Views.dialog(), "🎬 Nguồn hai")
        // Only the second source defines a Tình cảm section, so that row shows the home was
        // reloaded from it.
        rows(home) { "Tình cảm [hoa-no-mua-xuan]" in it }
        assertEquals("Nguồn hai", pm.getActiveSource()!!.name)
    }

    @Test
    fun removesOneHistoryEntryThenClearsAll() {
        val history = MovieHistoryManager.instance(app)
        history.addMovie(MovieItem(slug = "chuyen-xom-nho", name = "Chuyện Xóm Nhỏ"), "Phim thử", SCRIPT)
        history.addMovie(MovieItem(slug = "hanh-tinh-xanh", name = "Hành Tinh Xanh"), "Phim thử", SCRIPT)
        val home = home()
        rows(home) { it.size == 6 }
        // Long-pressing a history card opens a menu whose first item removes that entry.
        card(home.requireView(), "Chuyện Xóm Nhỏ").performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(listOf("hanh-tinh-xanh"), history.getHistoryMovies().map { it.slug })
        rows(home) { "🕒 Phim đã xem gần đây [hanh-tinh-xanh, __clear_history__]" in it }

        // The clear-all card, the __clear_history__ item of the history row, asks for confirmation
        // before clearing.
        card(home.requireView(), "Xóa tất cả lịch sử").performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(history.getHistoryMovies().isEmpty())
        // With the history empty the row is dropped, leaving the five rows of a plain home.
        rows(home) { it.size == 5 && it.none { r -> r.startsWith("🕒") } }
    }

    @Test
    fun categoryWithFilterLoadsTheNextPage() {
        val intent = Intent(app, MovieCategoryActivity::class.java).putExtra("category_slug", "phim-le")
            .putExtra("category_name", "Phim lẻ").putExtra("source_url", SCRIPT)
        val activity = Robolectric.buildActivity(MovieCategoryActivity::class.java, intent).setup().get()
        // Every list URL asks for limit=1. The wait needs three movies and no further page before
        // the filter is applied.
        waitFor { activity.mCategoryMovieList.size == 3 && !activity.mCategoryHasMore }
        val chips = activity.findViewById<HorizontalGridView>(R.id.category_filter_chips_grid)
        // The chip at adapter position 2 opens a dialog of filter values, and picking one reloads
        // the list, which then holds two movies.
        waitFor { chips.findViewHolderForAdapterPosition(2) }!!.itemView.performClick()
        Views.tap(Views.dialog(), "Âu Mỹ")
        waitFor { activity.mCategoryMovieList.size == 2 && !activity.mCategoryHasMore }
        assertEquals(listOf("cuoc-chien-song-song", "hanh-tinh-xanh"), activity.mCategoryMovieList.map { it.slug })
    }

    @Test
    fun searchFindsAndOpensAMovie() {
        val intent = Intent(app, MovieSearchActivity::class.java).putExtra("source_url", SCRIPT)
        val activity = Robolectric.buildActivity(MovieSearchActivity::class.java, intent).setup().get()
        val input = activity.findViewById<EditText>(R.id.movies_search_input)
        input.setText("hanh tinh")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val grid = activity.findViewById<RecyclerView>(R.id.movies_search_results_grid)
        waitFor { grid.findViewHolderForAdapterPosition(0) }!!.itemView.findViewById<View>(R.id.movie_card_wrapper).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, opened.component!!.className)
        assertEquals("hanh-tinh-xanh", opened.getStringExtra("movie_slug"))
    }

    @Test
    fun detailShowsServersAndEpisodesAndPlaysOneInMedia3() {
        val activity = detail()
        val tabs = activity.findViewById<LinearLayout>(R.id.server_tabs_layout)
        val episodes = activity.findViewById<RecyclerView>(R.id.movie_detail_episodes_grid)
        // parseMovieDetail yields two servers, embed links and m3u8 links, each carrying the
        // episodes of the first group, here three.
        waitFor { tabs.childCount == 2 && episodes.adapter?.itemCount == 3 }
        assertEquals("Vietsub #1 M3U8", (tabs.getChildAt(1) as TextView).text)
        val asked = LinkedBlockingQueue<String>()
        // Every request under /media/ is recorded as its path plus Referer and answered with an
        // empty 404, which is enough to see what the player asked for.
        StubWebHost.register("ophim1.com", "/media/") { ex, _ ->
            asked.add(ex.requestURI.path + " " + ex.requestHeaders.getFirst("Referer"))
            StubWebHost.respond(ex, 404, "text/plain", ByteArray(0))
        }
        // Player option 0 leads to IptvPlayerActivity. Building it makes the request, and poll
        // returns null until that request arrives, so waitFor keeps trying.
        val intent = play(activity, 0)
        assertEquals(IptvPlayerActivity::class.java.name, intent.component!!.className)
        val player = Robolectric.buildActivity(IptvPlayerActivity::class.java, intent).setup()
        assertEquals("/media/hoa-no-mua-xuan/tap-2.m3u8 https://ophim1.com/v1/api", waitFor { asked.poll() })
        assertEquals("hoa-no-mua-xuan", MovieHistoryManager.instance(app).getHistoryMovies().single().slug)
        // The player's entry names the movie source, not the server.
        assertEquals("Phim thử", MovieHistoryManager.instance(app).getHistoryEntries().single().sourceName)
        player.destroy()
    }

    @Test
    fun detailWithNoEnabledSourceHidesItsSpinner() {
        // Disabling each source leaves the detail screen nothing to load from, and its spinner
        // must still hide.
        pm.getSources().forEach { pm.setSourceEnabled(it.scriptUrl, false) }
        val loading = detail().findViewById<View>(R.id.movie_detail_loading)
        waitFor { loading.visibility == View.GONE }
    }

    @Test
    fun anEpisodeGoesToAnExternalPlayerWithItsStreamAndHeaders() {
        // Option 2 gives an intent that wraps a VIEW intent in EXTRA_INTENT. The inner intent
        // carries the second episode's stream, the HLS type, a title made of episode name then
        // movie title, and the Referer in the headers bundle.
        val view = play(detail(), 2).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://ophim1.com/media/hoa-no-mua-xuan/tap-2.m3u8", view.dataString)
        assertEquals("application/x-mpegURL", view.type)
        assertEquals("2 - Hoa Nở Mùa Xuân", view.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("https://ophim1.com/v1/api", view.getBundleExtra("android.media.intent.extra.HTTP_HEADERS")!!.getString("Referer"))
    }

    @Test
    fun webPlayerResumesThenPlaysTheNextEpisodeOnEnd() {
        val eps = (1..2).map { Episode(name = "$it", slug = "tap-$it", id = "https://ophim1.com/media/hoa-no-mua-xuan/tap-$it.m3u8") }
        // A saved position of 75,000 ms in a 600,000 ms video shows in the prompt as 01:15 / 10:00
        // and is resumed as currentTime = 75.0 seconds.
        VideoResumeManager.instance(app).savePosition(eps[0].id, "Tập 1", 75_000, 600_000)
        WebPlayerActivity.play(app, eps[0].id!!, "1 - Hoa Nở Mùa Xuân", mapOf("Referer" to "https://ophim1.com/"),
            false, "Vietsub #1", eps, 0)
        val player = Robolectric.buildActivity(WebPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val activity = player.get()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Bạn đã xem đến 01:15 / 10:00", shadowOf(prompt).message.toString())
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val web = activity.findViewById<ViewGroup>(R.id.web_player_container).getChildAt(0) as WebView
        val page = shadowOf(web)
        assertEquals("https://ophim1.com/", page.lastLoadDataWithBaseURL.baseUrl)
        // Under Robolectric the WebView fires no page callbacks by itself, so onPageFinished is
        // called by hand to let the player run its script.
        page.webViewClient.onPageFinished(web, "https://ophim1.com/")
        waitFor { page.lastEvaluatedJavascript?.contains("currentTime = 75.0") }
        val bridge = page.getJavascriptInterface("AndroidBridge")
        // onVideoEnded is called through reflection on the object registered as AndroidBridge, as
        // page script would call it.
        bridge.javaClass.getMethod("onVideoEnded").invoke(bridge)
        page.webViewClient.onPageFinished(web, "https://ophim1.com/")
        // The page-finished callback fires again, then the next episode in the list must be loaded
        // by its id.
        waitFor { page.lastEvaluatedJavascript == "loadVideo('${eps[1].id}');" }
        player.destroy()
    }

    @Test
    fun webPlayerWithASingleVideoClosesOnlyWhenItEnds() {
        WebPlayerActivity.play(app, "https://ophim1.com/media/hoa-no-mua-xuan/tap-1.m3u8", "Hoa Nở Mùa Xuân")
        val player = Robolectric.buildActivity(WebPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val activity = player.get()
        val web = activity.findViewById<ViewGroup>(R.id.web_player_container).getChildAt(0) as WebView
        val page = shadowOf(web)
        page.webViewClient.onPageFinished(web, "https://ophim1.com/")
        // With a single video and no episode list, a D-pad key must not close the player; only the
        // ended callback finishes it.
        assertFalse(activity.isPlayingNow())
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertFalse(activity.isFinishing)
        val bridge = page.getJavascriptInterface("AndroidBridge")
        bridge.javaClass.getMethod("onVideoEnded").invoke(bridge)
        assertTrue(activity.isFinishing)
        player.destroy()
    }

    @Test
    fun backFromATopDetailOpensTheMoviesTabOfTheRunningShell() {
        // The same back flow is checked in both shells. In TV mode the Movies tab is index 1 of
        // the tab bar; in phone mode the movies fragment is tagged with the movies nav button's id
        // as text.
        val tv = Launcher.choose<TabNavigationActivity>(R.id.card_tv_mode)
        Launcher.deliver(tv, back(detail()))
        waitFor { tv.supportFragmentManager.fragments.any { it is MoviesBrowseFragment && it.isVisible } }
        assertTrue(tv.findViewById<ViewGroup>(R.id.tab_bar).getChildAt(1).isSelected)
        val phone = Launcher.choose<MobileNavigationActivity>(R.id.card_phone_mode)
        Launcher.deliver(phone, back(detail()))
        waitFor { phone.supportFragmentManager.findFragmentByTag(R.id.btn_nav_movies.toString())?.isVisible }
    }

    /** The Movies tab of the TV shell, opened from its tab bar. */
    private fun home(): MoviesBrowseFragment {
        val tv = Launcher.choose<TabNavigationActivity>(R.id.card_tv_mode)
        // Index 1 of the tab bar is the Movies tab. Its fragment appears asynchronously, so it is
        // polled for.
        tv.findViewById<ViewGroup>(R.id.tab_bar).getChildAt(1).performClick()
        return waitFor { tv.supportFragmentManager.fragments.filterIsInstance<MoviesBrowseFragment>().firstOrNull() }!!
    }

    /** Plays the second episode in the player picked in the dialog; the intent that starts it. */
    private fun play(activity: MovieDetailActivity, player: Int): Intent {
        val episodes = activity.findViewById<RecyclerView>(R.id.movie_detail_episodes_grid)
        waitFor { episodes.findViewHolderForAdapterPosition(1) }!!.itemView.performClick()
        // Only a dialog that is showing is taken, so an earlier dismissed one is never clicked;
        // player is the item index within it.
        shadowOf(waitFor { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }).clickOnItem(player)
        return shadowOf(activity).nextStartedActivity
    }

    private fun back(screen: Activity): Intent {
        // Back from a detail screen with nothing under it starts an activity, and that intent is
        // returned so a test can deliver it to a shell.
        screen.onBackPressed()
        return shadowOf(screen).nextStartedActivity
    }

    private fun detail(): MovieDetailActivity {
        // The movie JSON carries the slug as id, the title and the source name, and source_url
        // selects the first plugin source.
        val movie = """{"id":"hoa-no-mua-xuan","title":"Hoa Nở Mùa Xuân","source":"Phim thử"}"""
        val intent = Intent(app, MovieDetailActivity::class.java).putExtra("movie_json", movie).putExtra("source_url", SCRIPT)
        return Robolectric.buildActivity(MovieDetailActivity::class.java, intent).setup().get()
    }

    /** The home rows, each as text, once they satisfy [done]. */
    private fun rows(home: MoviesBrowseFragment, done: (List<String>) -> Boolean): List<String> = waitFor {
        // mRowsAdapter is private, so it is read by reflection on every poll.
        val adapter = MoviesBrowseFragment::class.java.getDeclaredField("mRowsAdapter").apply { isAccessible = true }.get(home) as ArrayObjectAdapter
        // Each row becomes text. A ListRow is its header and a list of slugs or category names,
        // e.g. Thể loại [Action, Romance]. A row with a movie field becomes banner plus slug, and
        // anything else is its class name. takeIf(done) yields null until done holds, so waitFor
        // keeps polling.
        adapter.unmodifiableList<Any>().map { row ->
            when (row) {
                is ListRow -> row.headerItem.name + " " + (0 until row.adapter.size()).map { i ->
                    row.adapter.get(i).let { (it as? MovieItem)?.slug ?: (it as CategoryItem).name } }
                else -> row.javaClass.declaredFields.firstOrNull { it.name == "movie" }
                    ?.let { "banner " + (it.apply { isAccessible = true }.get(row) as MovieItem).slug } ?: row.javaClass.simpleName
            }
        }.takeIf(done)
    }!!

    private fun card(root: View, title: String): View = waitFor {
        val found = mutableListOf<View>()
        // Walks the whole tree depth first, collecting card wrappers whose title text equals
        // title. Returning null until one exists keeps waitFor polling.
        fun walk(v: View) {
            if (v.id == R.id.movie_card_wrapper && v.findViewById<TextView>(R.id.movie_title).text == title) found += v
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(root)
        found.firstOrNull()
    }!!

    /**
     * Polls for up to 20 seconds, each round advancing the main looper's clock by 10 ms and
     * sleeping 10 ms of real time. A result counts once it is non-null and not false, so Boolean?
     * predicates and nullable lookups share this helper. On timeout it throws AssertionError.
     */
    private fun <T> waitFor(value: () -> T?): T? {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            value()?.takeIf { it != false }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * getUrlList picks /danh-sach/ for slugs starting with phim- and /the-loai/ otherwise, so
     * phim-le at page 2 with no filter gives BASE + /danh-sach/phim-le?limit=1&page=2.
     * parseMovieDetail splits the first episode group into an embed server and a second server
     * named with M3U8 appended, hence the tab text Vietsub #1 M3U8.
     */
    companion object {
        /**
         * URL of the first local source, passed as source_url to the screens under test.
         */
        const val SCRIPT = "local://phim-thu.js"

        /** Over the demo plugin: home sections, list pages of one movie with filters, and two servers (embed, m3u8). */
        const val PLUGIN = """
function getHomeSections() {
    return JSON.stringify([{slug: "phim-moi", title: "Phim mới"}, {slug: "phim-bo", title: "Phim bộ"}]);
}
function getUrlList(slug, opts) {
    var o = JSON.parse(opts), q = "?limit=1&page=" + o.page + (o.country ? "&country=" + o.country : "");
    return BASE + (slug.indexOf("phim-") == 0 ? "/danh-sach/" : "/the-loai/") + slug + q;
}
function parseMovieDetail(body, url) {
    var m = JSON.parse(body).data.item, s = m.episodes[0], embed = [], direct = [];
    for (var i = 0; i < s.server_data.length; i++) {
        var e = s.server_data[i];
        embed.push({name: e.name, slug: e.slug, id: e.link_embed});
        direct.push({name: e.name, slug: e.slug, id: e.link_m3u8});
    }
    return JSON.stringify({id: m.slug, title: m.name, year: m.year,
        servers: [{name: s.server_name, episodes: embed}, {name: s.server_name + " M3U8", episodes: direct}]});
}
"""
    }
}
