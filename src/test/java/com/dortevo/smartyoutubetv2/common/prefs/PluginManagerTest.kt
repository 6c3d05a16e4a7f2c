/*
 * Drives PluginManager through its callback API against local servers. It covers a JS plugin
 * installed from a script URL served by PluginTestSite, the OPhim API answered by the registered
 * handler, and source removal. The list, search and detail helpers turn each callback into a
 * blocking call with await. list makes two steps, first building the page URL and then fetching
 * and parsing it.
 */
package com.dortevo.smartyoutubetv2.common.prefs

import com.dortevo.smartyoutubetv2.common.plugin.api.PluginApiClient
import com.dortevo.smartyoutubetv2.common.plugin.models.ListResult
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieDetail
import com.dortevo.smartyoutubetv2.common.plugin.models.PluginSource
import com.dortevo.smartyoutubetv2.common.prefs.PluginTestSite.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PluginManagerTest {
    private lateinit var pm: PluginManager

    @Before
    fun setUp() {
        // start() must run before instance(), so that the manager is built fresh and no sources
        // are left from an earlier test.
        PluginTestSite.start()
        // The web host and the OPhim handler must be up before any fetch is made.
        PluginTestSite.startWebHost()
        pm = PluginManager.instance(RuntimeEnvironment.getApplication())
    }

    private fun list(source: PluginSource, slug: String, filters: Map<String, Any?>? = null): List<String> {
        // await gives null if no callback comes within 30 s, and the !! then fails the test. The
        // empty string and page 1 are passed as they stand.
        val url = await<String?> { pm.getUrlList(source, slug, "", 1, filters, it) }!!
        return await<ListResult?> { pm.fetchAndParseList(source, url, it) }!!.items.map { it.slug }
    }

    private fun search(source: PluginSource, q: String) =
        await<ListResult?> { pm.fetchAndSearch(source, q, 1, null, it) }!!.items.map { it.slug }

    private fun detail(source: PluginSource, slug: String) =
        await<MovieDetail?> { pm.fetchAndParseDetail(source, pm.getDetailUrl(source, slug)!!, it) }!!

    @Test
    fun jsPluginListsSearchesAndGivesDetailAndEpisodeStream() {
        PluginTestSite.files["/plugins/demo.js"] = PluginTestSite.demoScript()
        val url = PluginTestSite.url("/plugins/demo.js")
        // The callback reports whether the install worked. single() then also checks that the
        // fresh manager holds exactly this one source.
        assertTrue(await<Boolean> { pm.installOrUpdatePlugin(PluginSource(scriptUrl = url, isJsPlugin = true), it) }!!)
        val source = pm.getSources().single()
        assertEquals("Demo", source.name)

        // The categories and the list below come from the demo script, run against the pages it
        // fetches.
        assertEquals(listOf("hanh-dong", "tinh-cam"), pm.getPrimaryCategories(source).map { it.slug })
        assertEquals(listOf("cuoc-chien-song-song", "kiem-khach-giang-ho"), list(source, "hanh-dong"))
        assertEquals(listOf("hanh-tinh-xanh"), search(source, "hanh tinh"))
        val movie = detail(source, "hoa-no-mua-xuan")
        assertEquals("Hoa Nở Mùa Xuân", movie.name)
        assertEquals(3, movie.servers[0].items.size)

        // Index 1 is the second of the three episodes.
        val episode = movie.servers[0].items[1]
        // The player stream is parsed from the same detail page body, picked out by the episode
        // id, by the engine registered under the script URL.
        val body = PluginApiClient.fetchContentString(pm.getDetailUrl(source, "hoa-no-mua-xuan")!!)!!
        val stream = pm.getPluginEngine(source.scriptUrl)!!.parseEpisodePlayer(body, episode.id!!)!!
        assertEquals("https://ophim1.com/media/hoa-no-mua-xuan/tap-2.m3u8", stream.streamUrl)
    }

    @Test
    fun ophimHandlerListsSearchesAndGivesDetailFromTheStandIn() {
        // This source has no script; its id "ophim" is what the handler serves.
        val source = PluginSource(id = "ophim", name = "OPhim", url = "https://ophim1.com/v1/api")
        pm.addSource(source)

        assertEquals("phim-chieu-rap", pm.getHomeSections(source).first().slug)
        assertEquals(listOf("hoa-no-mua-xuan", "kiem-khach-giang-ho", "chuyen-xom-nho"), list(source, "phim-bo"))
        // The country filter narrows the three series of phim-bo to one.
        assertEquals(listOf("hoa-no-mua-xuan"), list(source, "phim-bo", mapOf("country" to "han-quoc")))
        // A year slug lists the movies of that year.
        assertEquals(listOf("cuoc-chien-song-song", "ngoi-nha-bong-toi"), list(source, "2024"))
        assertEquals(listOf("chuyen-xom-nho"), search(source, "xom nho"))

        val movie = detail(source, "kiem-khach-giang-ho")
        assertEquals("Cổ Trang, Hành Động", movie.category)
        assertEquals(7.2, movie.rating, 0.001)
        // For this source, each episode id is already the stream URL.
        assertEquals(listOf("https://ophim1.com/media/kiem-khach-giang-ho/tap-1.m3u8", "https://ophim1.com/media/kiem-khach-giang-ho/tap-2.m3u8"),
            movie.servers.single().items.map { it.id })
        // The poster URL is fetched to show that the host serves it.
        assertNotNull(PluginApiClient.fetchContentString(movie.posterUrl!!))
    }

    @Test
    fun removingASourceBeforeTheActiveOneKeepsItActive() {
        // Cleared first, so that only a, b and c are present.
        pm.removeAllSources()
        val (a, b, c) = listOf("a", "b", "c").map { PluginSource(id = it, name = it, url = "https://$it.example/api") }
        listOf(a, b, c).forEach { pm.addSource(it) }
        pm.setActiveSource(c)

        // Removing a moves c from index 2 to 1, and it must still be reported as active.
        pm.removeSource(a.url)

        assertEquals("c", pm.getActiveSource()?.id)
        // Cleared again so that these sources do not reach other tests through stored state.
        pm.removeAllSources()
    }
}
