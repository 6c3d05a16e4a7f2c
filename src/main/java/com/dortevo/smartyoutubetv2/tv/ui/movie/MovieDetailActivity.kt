/*
 * Hosts a movie detail fragment built from intent extras, locked to portrait in phone mode and to
 * landscape otherwise. The movie is decoded with Gson from a JSON extra. If that extra is missing,
 * a bare item holding only the slug and source URL is used. Each new intent replaces the fragment
 * in the container. Pressing back when this activity is the task root opens the navigation screen
 * on the movies tab instead of just closing.
 */
package com.dortevo.smartyoutubetv2.tv.ui.movie

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import com.google.gson.Gson
import com.dortevo.smartyoutubetv2.common.misc.MotherActivity
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity
import com.dortevo.smartyoutubetv2.tv.ui.tabs.TabNavigationActivity

/**
 * Activity hosting MovieDetailFragment.
 */
class MovieDetailActivity : MotherActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val isPhone = GeneralData.instance(this).isPhoneMode
        // Orientation is requested before super.onCreate and before the layout is inflated.
        requestedOrientation = if (isPhone) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_detail)

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            loadMovieFragment(intent)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the latest intent for later reads.
        setIntent(intent)
        intent?.let { loadMovieFragment(it) }
    }

    private fun loadMovieFragment(intent: Intent) {
        val movieJson = intent.getStringExtra("movie_json")
        val sourceUrl = intent.getStringExtra("source_url") ?: ""
        // An empty or missing JSON extra falls back to a minimal item with an empty name, and the
        // slug may be empty too.
        val movie = if (!movieJson.isNullOrEmpty()) {
            Gson().fromJson(movieJson, MovieItem::class.java)
        } else {
            val slug = intent.getStringExtra("movie_slug") ?: ""
            MovieItem(
                slug = slug,
                name = "",
                url = sourceUrl
            )
        }
        val fragment = MovieDetailFragment.newInstance(movie, sourceUrl)
        supportFragmentManager.beginTransaction()
            .replace(R.id.movie_detail_container, fragment)
            .commit()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // When no other activity sits below this one in the task, back starts the phone or TV
        // navigation activity with extras that select the movies tab. REORDER_TO_FRONT brings an
        // existing instance forward rather than stacking a new one.
        if (isTaskRoot) {
            val isPhone = GeneralData.instance(this).isPhoneMode
            val navClass = if (isPhone) {
                MobileNavigationActivity::class.java
            } else {
                TabNavigationActivity::class.java
            }
            val intent = Intent(this, navClass).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                putExtra("tab_id", R.id.btn_nav_movies)
                putExtra("tab_type", TabNavigationActivity.TabType.MOVIES.ordinal)
            }
            startActivity(intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }
}
