package com.dortevo.smartyoutubetv2.common.plugin.engine

import com.dortevo.smartyoutubetv2.common.prefs.PluginTestSite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginEngineTest {
    @Test
    fun es5PluginListsMoviesFromAPageItIsHanded() {
        val engine = PluginEngine("demo")
        assertTrue(engine.initializeWithContent("demo", PluginTestSite.demoScript()))

        assertEquals("https://ophim1.com/v1/api/the-loai/hanh-dong?page=2&limit=2", engine.getUrlList("hanh-dong", 2))
        val page = """{"data":{"items":[
            {"slug":"a","name":"Alpha","poster_url":"a.png","year":2020,"episode_current":"Full"},
            {"slug":"b","name":"Beta","poster_url":"b.png","year":2021}],
            "params":{"pagination":{"currentPage":1,"totalItems":3,"totalItemsPerPage":2}}}}"""
        val result = engine.parseList(page)!!
        assertEquals(listOf("a", "b"), result.items.map { it.slug })
        assertEquals(listOf("Alpha", "Beta"), result.items.map { it.name })
        assertEquals("2020", result.items[0].year)
        assertEquals("https://img.ophim1.com/uploads/movies/a.png", result.items[0].posterUrl)
        assertEquals(2, result.pagination!!.totalPages)
        assertTrue(result.pagination!!.hasNext)
    }
}
