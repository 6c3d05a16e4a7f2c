/*
 * Checks that MovieHistoryManager keeps at most ten movies, newest first, with one entry per
 * movie. A movie added again moves to the front and carries its new episode name. An entry from
 * another source with the same name replaces the older one.
 */
package com.dortevo.smartyoutubetv2.common.prefs

import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MovieHistoryManagerTest {
    @Test
    fun keepsTheTenNewestOnePerMovie() {
        // Nulls the cached singletons so that instance() builds a new manager for this test.
        PluginTestSite.start()
        val history = MovieHistoryManager.instance(RuntimeEnvironment.getApplication())
        for (i in 1..12) history.addMovie(MovieItem(slug = "m$i", name = "Movie $i"), "Demo")
        history.addMovie(MovieItem(slug = "m5", name = "Movie 5"), "Demo", episodeName = "Tập 2")
        history.addMovie(MovieItem(slug = "m7-other-source", name = "Movie 7"), "Other")

        val movies = history.getHistoryMovies()
        // Twelve names plus two re-adds leave ten entries, so m1 and m2 drop off. m7 is gone even
        // though its slug differs, because "Movie 7" from Other replaced it.
        assertEquals(listOf("m7-other-source", "m5", "m12", "m11", "m10", "m9", "m8", "m6", "m4", "m3"), movies.map { it.slug })
        assertEquals("Tập 2", movies[1].episodeCurrent)
    }
}
