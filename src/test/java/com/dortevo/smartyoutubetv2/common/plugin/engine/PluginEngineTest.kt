/*
 * Runs JavaScript plugins through PluginEngine: each test loads a script with
 * initializeWithContent and then calls one of its entry points. The cases check how returned
 * values are read (native objects or JSON text), how modern syntax is handled, that scripts cannot
 * reach Java while console calls still work, and that a slow call is abandoned. The listing test
 * takes its script from PluginTestSite and feeds it a page body directly, so no network is used.
 */
package com.dortevo.smartyoutubetv2.common.plugin.engine

import com.dortevo.smartyoutubetv2.common.prefs.PluginTestSite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginEngineTest {
    @Test
    fun es5PluginListsMoviesFromAPageItIsHanded() {
        val engine = PluginEngine("demo")
        assertTrue(engine.initializeWithContent("demo", PluginTestSite.demoScript()))

        // The category slug and the page number go into the URL, and the expected limit is 2.
        assertEquals("https://ophim1.com/v1/api/the-loai/hanh-dong?page=2&limit=2", engine.getUrlList("hanh-dong", 2))
        val page = """{"data":{"items":[
            {"slug":"a","name":"Alpha","poster_url":"a.png","year":2020,"episode_current":"Full"},
            {"slug":"b","name":"Beta","poster_url":"b.png","year":2021}],
            "params":{"pagination":{"currentPage":1,"totalItems":3,"totalItemsPerPage":2}}}}"""
        val result = engine.parseList(page)!!
        assertEquals(listOf("a", "b"), result.items.map { it.slug })
        assertEquals(listOf("Alpha", "Beta"), result.items.map { it.name })
        // A numeric year in the JSON comes back as the string "2020".
        assertEquals("2020", result.items[0].year)
        // A bare poster file name is expected to have an image base URL put in front of it.
        assertEquals("https://img.ophim1.com/uploads/movies/a.png", result.items[0].posterUrl)
        // 3 items at 2 per page gives ceil(3/2) = 2 pages, and page 1 of 2 means hasNext is true.
        assertEquals(2, result.pagination!!.totalPages)
        assertTrue(result.pagination!!.hasNext)
    }

    @Test
    fun jsonBuiltByConcatenationIsReadAsText() {
        val engine = PluginEngine("concat")
        // parseMovieDetail returns a string that holds JSON, while getPrimaryCategories returns a
        // script array, and both forms must be read. The category name is only complete at run
        // time: 'Act' + 'ion'.
        assertTrue(engine.initializeWithContent("concat", "function parseMovieDetail(b) { var m = JSON.parse(b); return '{\"id\":\"' + m.s + '\",\"title\":\"' + m.n + '\"}'; }\n" +
            "function getPrimaryCategories() { var n = 'Act'; return [{name: n + 'ion', slug: 'a'}]; }"))
        val detail = engine.parseDetail("{\"s\":\"x1\",\"n\":\"Film\"}")!!
        assertEquals("x1", detail.slug)
        assertEquals("Film", detail.name)
        assertEquals("Action", engine.getPrimaryCategories()!!.single().name)
    }

    @Test
    fun modernSyntaxIsRewrittenIntoScriptThatRuns() {
        val engine = PluginEngine("modern")
        // (on its own thread: a rewrite that never ends fails the test instead of hanging it)
        assertTrue(Executors.newSingleThreadExecutor().submit<Boolean> { engine.initializeWithContent("modern", """
            function getUrlCategories() {
                var o = null;
                var name = o ?? 'none';
                var url = "https://example.com/s";
                var a = [1, 2], b = [3];
                var all = [...a, ...b];
                var twice = [4].map(x =>
                    x * 2);
                var asked = /\?./.test('why?!');
                return [name, url, all.join('+'), twice, asked].join('|');
            }
        """.trimIndent()) }.get(30, TimeUnit.SECONDS))
        // The parts of the expected value: null ?? 'none' gives "none", the URL keeps its //,
        // [...a, ...b] joined with + gives "1+2+3", [4] doubled gives "8", and the regex still
        // matches, giving true.
        assertEquals("none|https://example.com/s|1+2+3|8|true", engine.getUrlCategories())
    }

    @Test
    fun pluginsReachNoJavaClassesButStillLog() {
        val engine = PluginEngine("plain")
        assertTrue(engine.initializeWithContent("plain",
            "function getUrlCountries() { console.log('listing'); console.error('none'); return typeof java + '|' + typeof Packages; }"))
        // Both globals must be absent, while console.log and console.error still run without
        // throwing.
        assertEquals("undefined|undefined", engine.getUrlCountries())
    }

    @Test
    fun aCallPastTheTimeoutGivesUpWithoutWaitingForTheScript() {
        val engine = PluginEngine("slow")
        assertTrue(engine.initializeWithContent("slow",
            "function getUrlYears() { var end = Date.now() + 14000; while (Date.now() < end) {} return 'late'; }"))
        val start = System.currentTimeMillis()
        assertNull(engine.getUrlYears())
        // The call must return before 12000 ms, which is sooner than the 14000 ms the script would
        // take.
        assertTrue(System.currentTimeMillis() - start < 12000)
        // A timed-out call leaves the engine uninitialised, so it has to be initialised again
        // before further calls.
        assertFalse(engine.isInitialized)
    }
}
