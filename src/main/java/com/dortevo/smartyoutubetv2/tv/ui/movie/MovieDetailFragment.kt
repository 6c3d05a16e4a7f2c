/*
 * Shows one movie's detail screen: the fragment arguments carry a serialized MovieItem and a
 * source URL, which are drawn at once and then enriched by a background fetch through the plugin
 * layer. That worker thread parses a MovieDetail, keeps the raw response, and posts to the
 * main-thread handler, which fills the info rows, related movies, server tabs and an episode grid.
 * Picking an episode resolves a playable stream on another thread, sometimes through several embed
 * or POST hops, then asks which player to use, records history and starts that player. View
 * updates from worker threads go through the handler, and onDestroyView drops every pending
 * handler callback.
 */
package com.dortevo.smartyoutubetv2.tv.ui.movie

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.gson.Gson
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.m3u.resolver.EmbedUrlResolver
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.plugin.api.PluginApiClient
import com.dortevo.smartyoutubetv2.common.plugin.engine.PluginEngine
import com.dortevo.smartyoutubetv2.common.plugin.models.Episode
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieDetail
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem
import com.dortevo.smartyoutubetv2.common.plugin.models.PlayerUrlInfo
import com.dortevo.smartyoutubetv2.common.plugin.models.ServerGroup
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData
import com.dortevo.smartyoutubetv2.common.prefs.MovieHistoryManager
import com.dortevo.smartyoutubetv2.common.prefs.PluginManager
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.presenter.MovieCardPresenter
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvPlayerActivity
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobileIptvPlayerActivity
import com.dortevo.smartyoutubetv2.tv.util.GlideImageHelper

/**
 * Its state is split between view references looked up in onViewCreated and data fields that
 * worker threads write and the handler's main-thread blocks read. Every view field is nullable and
 * accessed with safe calls, so a block that runs when a view was not found simply skips it.
 */
class MovieDetailFragment : Fragment() {

    private val tag = "MovieDetailFragment"

    /**
     * Decoded from the arguments in onCreate; when it is null, onViewCreated neither binds nor
     * loads anything. updateDetail writes missing fields back into this same object.
     */
    private var movie: MovieItem? = null
    /**
     * Passed unchanged to PluginManager.findSourceForMovie, forwarded to related-movie launches
     * and players, and stored with history entries.
     */
    private var sourceUrl: String? = null
    /**
     * Set by updateDetail before its main-thread block runs; playEpisode, launchExoPlayer and the
     * history code read the server and episode lists from it.
     */
    private var currentDetail: MovieDetail? = null
    /**
     * Toggled by the "see more" button; while true the expandable rows have no line limit and the
     * button stays visible so the rows can be collapsed again.
     */
    private var isInfoExpanded = false
    /**
     * Category, country, casts, director and description rows, rebuilt in onViewCreated;
     * toggleInfoExpand changes their line limits together.
     */
    private val expandableInfoRows = mutableListOf<TextView>()
    /**
     * Backs the single-row related grid; updateDetail replaces its contents only when the detail
     * has related movies.
     */
    private var relatedAdapter: ArrayObjectAdapter? = null

    private var backdropImage: ImageView? = null
    private var titleText: TextView? = null
    private var descriptionText: TextView? = null
    private var yearText: TextView? = null
    private var ratingText: TextView? = null
    private var qualityText: TextView? = null
    private var episodeText: TextView? = null
    private var categoryText: TextView? = null
    private var countryText: TextView? = null
    private var castsText: TextView? = null
    private var directorText: TextView? = null
    private var timeText: TextView? = null
    private var episodeTotalText: TextView? = null
    private var loadingView: View? = null
    private var serverTabsLayout: LinearLayout? = null
    private var serverTabsScroll: View? = null
    private var episodesGrid: RecyclerView? = null
    private var relatedHeader: TextView? = null
    private var relatedGrid: HorizontalGridView? = null
    private var backButton: View? = null
    private var deleteHistoryButton: View? = null
    private var seeMoreButton: TextView? = null

    /**
     * Index into currentDetail.servers for the tab shown as selected and the episodes shown; it is
     * set by tab clicks and kept across detail reloads, and renderEpisodesForServer clamps it to
     * the list size.
     */
    private var activeServerIndex = 0
    private var pluginManager: PluginManager? = null
    /**
     * Bound to the main looper in onCreate, so a block posted from any thread runs on the UI
     * thread; it also carries the load timeout and the delayed focus request.
     */
    private lateinit var handler: Handler
    /**
     * Written by the detail worker thread and read later by episode-resolution threads, which
     * reuse it when it looks like JSON and pass it to one host resolver.
     */
    private var rawDetailResponse: String? = null

    /**
     * Runs before onViewCreated, so movie, sourceUrl and the handler exist by the time binding and
     * loading start there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler(Looper.getMainLooper())
        // Missing arguments or a missing movie JSON leave movie null, which disables loading in
        // onViewCreated.
        arguments?.let {
            val movieJson = it.getString(ARG_MOVIE_JSON)
            sourceUrl = it.getString(ARG_SOURCE_URL)
            if (movieJson != null) {
                movie = Gson().fromJson(movieJson, MovieItem::class.java)
            }
        }
        context?.let {
            pluginManager = PluginManager.instance(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_movie_detail, container, false)
    }

    /**
     * Looks up every view, wires the buttons and the related-movie grid, then shows the data
     * already known from the arguments and starts the network load. The adapter has to exist
     * before loadDetail, because updateDetail fills relatedAdapter from a posted block.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backdropImage = view.findViewById(R.id.movie_detail_backdrop)
        titleText = view.findViewById(R.id.movie_detail_title)
        descriptionText = view.findViewById(R.id.movie_detail_description)
        yearText = view.findViewById(R.id.movie_detail_year)
        qualityText = view.findViewById(R.id.movie_detail_quality)
        episodeText = view.findViewById(R.id.movie_detail_episode)
        categoryText = view.findViewById(R.id.movie_detail_category)
        countryText = view.findViewById(R.id.movie_detail_country)
        castsText = view.findViewById(R.id.movie_detail_casts)
        directorText = view.findViewById(R.id.movie_detail_director)
        ratingText = view.findViewById(R.id.movie_detail_rating)
        timeText = view.findViewById(R.id.movie_detail_time)
        episodeTotalText = view.findViewById(R.id.movie_detail_episode_total)
        loadingView = view.findViewById(R.id.movie_detail_loading)
        episodesGrid = view.findViewById(R.id.movie_detail_episodes_grid)
        serverTabsLayout = view.findViewById(R.id.server_tabs_layout)
        serverTabsScroll = view.findViewById(R.id.server_tabs_scroll)
        relatedHeader = view.findViewById(R.id.related_header)
        relatedGrid = view.findViewById(R.id.movie_detail_related_grid)
        backButton = view.findViewById(R.id.btn_movie_back)
        deleteHistoryButton = view.findViewById(R.id.btn_delete_history)
        seeMoreButton = view.findViewById(R.id.btn_see_more)

        // A plain click goes back; a long click offers to delete this movie from history, but only
        // when it is already there.
        backButton?.setOnClickListener { activity?.onBackPressed() }
        // Returning false when the movie is not in history leaves the long press unconsumed, so
        // the normal long-press handling still happens.
        backButton?.setOnLongClickListener {
            val ctx = context ?: return@setOnLongClickListener false
            // The argument movie's slug is preferred; currentDetail only supplies it when movie
            // has none.
            val slug = movie?.slug ?: currentDetail?.slug ?: ""
            val manager = MovieHistoryManager.instance(ctx)
            if (manager.isInHistory(slug)) {
                promptDeleteThisMovieHistory()
                true
            } else {
                false
            }
        }
        deleteHistoryButton?.setOnClickListener { promptDeleteThisMovieHistory() }
        seeMoreButton?.setOnClickListener { toggleInfoExpand() }

        // Cleared first so a second onViewCreated with a new view hierarchy does not keep
        // references to the old TextViews.
        expandableInfoRows.clear()
        listOf(
            R.id.movie_detail_category,
            R.id.movie_detail_country,
            R.id.movie_detail_casts,
            R.id.movie_detail_director,
            R.id.movie_detail_description
        ).forEach { id ->
            view.findViewById<TextView>(id)?.let { expandableInfoRows.add(it) }
        }

        // One row makes the related-movie grid scroll horizontally as a single strip.
        relatedGrid?.setNumRows(1)

        val cardPresenter = MovieCardPresenter(requireContext(), 156, 272)
        // Only MovieItem cards react; any other item type in the adapter is ignored on click.
        cardPresenter.setOnItemClickListener { item ->
            if (item is MovieItem) {
                // Launch MovieDetailActivity for the related movie
                val ctx = context ?: return@setOnItemClickListener
                val intent = Intent(ctx, MovieDetailActivity::class.java)
                intent.putExtra("movie_json", Gson().toJson(item))
                intent.putExtra("movie_slug", item.slug)
                // The related item's own url wins, then its source, then this screen's sourceUrl.
                intent.putExtra("source_url", item.url ?: item.source ?: sourceUrl)
                // CLEAR_TOP with SINGLE_TOP makes an existing MovieDetailActivity in the task
                // receive the new intent instead of stacking another copy, and clears the
                // activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                val options = ActivityOptionsCompat.makeCustomAnimation(ctx, android.R.anim.fade_in, android.R.anim.fade_out)
                startActivity(intent, options.toBundle())
            }
        }
        relatedAdapter = ArrayObjectAdapter(cardPresenter)
        relatedGrid?.adapter = ItemBridgeAdapter(relatedAdapter!!)

        // Without a movie the screen stays in its layout defaults and no fetch is started.
        if (movie != null) {
            bindMovieInfo()
            loadDetail()
        }
    }

    /**
     * Refreshes the delete-history button on every resume, since history can change while another
     * screen is on top.
     */
    override fun onResume() {
        super.onResume()
        updateDeleteHistoryButton()
        // The 100 ms delay lets the window settle first; focus moves to the back button only if
        // nothing or just the decor view is focused, so an episode or tab the user was on keeps
        // focus.
        handler.postDelayed({
            if (!isAdded || view == null) return@postDelayed
            val currentFocused = activity?.currentFocus
            if (currentFocused == null || currentFocused == activity?.window?.decorView) {
                backButton?.requestFocus()
            }
        }, 100)
    }

    /**
     * Shows the delete button only while MovieHistoryManager reports this slug as saved; it is
     * called on resume and after the detail load.
     */
    private fun updateDeleteHistoryButton() {
        val ctx = context ?: return
        val slug = movie?.slug ?: currentDetail?.slug ?: ""
        val isInHistory = MovieHistoryManager.instance(ctx).isInHistory(slug)
        deleteHistoryButton?.visibility = if (isInHistory) View.VISIBLE else View.GONE
    }

    /**
     * Confirms, then removes the movie and its resume entry from history, hides the delete button
     * and shows a toast. The cancel button does nothing.
     */
    private fun promptDeleteThisMovieHistory() {
        val ctx = context ?: return
        val slug = movie?.slug ?: currentDetail?.slug ?: ""
        val name = movie?.name ?: currentDetail?.name ?: ""
        // The movie name is the dialog title; a fixed title is used when no name is known.
        AlertDialog.Builder(ctx, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(name.ifEmpty { "Lịch sử đã xem" })
            .setMessage("Xóa phim này khỏi lịch sử đã xem?")
            .setPositiveButton("Xóa") { _, _ ->
                MovieHistoryManager.instance(ctx).removeMovieAndResume(slug, null, name)
                deleteHistoryButton?.visibility = View.GONE
                Toast.makeText(ctx, "Đã xóa khỏi lịch sử xem", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Hủy", null)
            .show()
    }

    /**
     * Draws what the argument MovieItem already holds (title, description, year, picture) so the
     * screen has content before the network detail arrives. Rows with no data keep their layout
     * visibility.
     */
    private fun bindMovieInfo() {
        val m = movie ?: return
        // movieTitle is used when it is non-null and non-empty; otherwise name is shown.
        titleText?.text = m.movieTitle?.ifEmpty { null } ?: m.name
        if (!m.description.isNullOrEmpty()) {
            descriptionText?.visibility = View.VISIBLE
            descriptionText?.text = m.description
        }
        // A year of "0" is treated as unknown and not shown.
        if (!m.year.isNullOrEmpty() && m.year != "0") {
            yearText?.visibility = View.VISIBLE
            yearText?.text = m.year
        }
        // Backdrop is preferred, then poster, then thumbnail; updateDetail may later reload the
        // picture from the detail.
        val posterUrl = m.backdropUrl ?: m.posterUrl ?: m.thumbnailUrl
        val imageView = backdropImage
        if (!posterUrl.isNullOrEmpty() && imageView != null) {
            // Glide is tied to the application context so the request is not bound to this
            // fragment's lifecycle; any exception while starting the load is swallowed.
            try {
                Glide.with(imageView.context.applicationContext)
                    .load(GlideImageHelper.getGlideUrl(posterUrl))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
            } catch (e: Exception) {
                // Ignore image loading errors
            }
        }
        // Called last so the truncation check sees the rows after their text and visibility were
        // set.
        updateSeeMoreButton()
    }

    /**
     * Decides whether the "see more" button is needed. The check is posted to the view so it runs
     * after layout, because TextView.layout is null until the text has been measured.
     */
    private fun updateSeeMoreButton() {
        val v = view ?: return
        // view is checked again inside the posted block because the view can be destroyed between
        // posting and running.
        v.post {
            if (view == null) return@post
            val anyTruncated = expandableInfoRows.any { tv ->
                tv.visibility == View.VISIBLE && isTextTruncated(tv)
            }
            // Visible when any visible row is cut off, or while expanded so the user can collapse;
            // otherwise gone.
            seeMoreButton?.visibility = if (anyTruncated || isInfoExpanded) View.VISIBLE else View.GONE
        }
    }

    /**
     * Reports a row as cut off when its last laid-out line has ellipsized characters or it has
     * more lines than its maxLines. No layout or zero lines count as not truncated.
     */
    private fun isTextTruncated(tv: TextView): Boolean {
        val layout = tv.layout ?: return false
        val lines = layout.lineCount
        if (lines == 0) return false
        return layout.getEllipsisCount(lines - 1) > 0 || lines > tv.maxLines
    }

    /**
     * Flips every expandable row between unlimited lines and two lines with an end ellipsis,
     * updates the button label, then re-runs the visibility check for the new state.
     */
    private fun toggleInfoExpand() {
        isInfoExpanded = !isInfoExpanded
        val maxLines = if (isInfoExpanded) Int.MAX_VALUE else 2
        for (tv in expandableInfoRows) {
            tv.maxLines = maxLines
            tv.ellipsize = if (isInfoExpanded) null else TextUtils.TruncateAt.END
        }
        seeMoreButton?.text = if (isInfoExpanded) "Thu gọn" else "Xem thêm"
        updateSeeMoreButton()
    }

    /**
     * Loads the full detail on a daemon worker thread: find the movie's source, build the detail
     * URL, fetch it, parse it, then hand a non-null result to updateDetail. Failures hide the
     * spinner, and a failed fetch or parse also shows a toast; a separate 30-second timer handles
     * a worker that is still running.
     */
    private fun loadDetail() {
        showLoading(true)
        // Daemon, so this thread does not keep the process alive on its own.
        val workerThread = Thread {
            val m = movie ?: return@Thread
            try {
                val slug = m.slug
                // showLoading posts to the handler itself, so calling it directly from this worker
                // thread is fine.
                val pm = pluginManager ?: run { showLoading(false); return@Thread }
                // With no matching source the thread hides the spinner and returns.
                val resolvedSource = pm.findSourceForMovie(movie, sourceUrl) ?: run { showLoading(false); return@Thread }
                // A null detail URL is handled below by hiding the spinner without a toast.
                val detailUrl = pm.getDetailUrl(resolvedSource, slug)

                Log.d("MovieDebug", "[USER_ACTION] [DETAIL_SCREEN] -> Mở màn hình chi tiết cho phim: '${movie?.name}' (Slug: '$slug')")
                Log.d("MovieDebug", "[API_REQUEST] [DETAIL] -> Yêu cầu URL thông tin chi tiết: '$detailUrl'")

                if (detailUrl == null) {
                    handler.post { showLoading(false) }
                    return@Thread
                }
                // Blocking network call on this worker thread; null means the fetch failed and
                // leads to a connection-error toast.
                val rawData = PluginApiClient.fetchContentString(detailUrl)
                if (rawData == null) {
                    handler.post {
                        showLoading(false)
                        showToast("Lỗi kết nối server")
                    }
                    return@Thread
                }
                // Stored before parsing so episode playback can reuse the raw body even when
                // parsing fails.
                rawDetailResponse = rawData
                // A null result from parseDetail falls through to the parse-error toast below.
                val detail = pluginManager?.parseDetail(resolvedSource, rawData, detailUrl)
                if (detail != null) {
                    updateDetail(detail)
                    return@Thread
                }
                handler.post {
                    showLoading(false)
                    showToast("Lỗi phân giải dữ liệu")
                }
            } catch (e: Exception) {
                // Any exception in the chain is logged and only hides the spinner, with no toast.
                Log.e(tag, "loadDetail error", e)
                handler.post { showLoading(false) }
            }
        }.apply {
            // Set before start(), as the daemon flag must be.
            isDaemon = true
            start()
        }

        // Posted to the main handler: if the worker is still alive after 30000 ms it is
        // interrupted, the spinner is hidden and a timeout toast shown. onDestroyView removes this
        // timer together with the other pending callbacks.
        handler.postDelayed({
            if (workerThread.isAlive) {
                workerThread.interrupt()
                showLoading(false)
                showToast("Quá thời gian tải, hãy thử lại sau")
            }
        }, 30000)
    }

    /**
     * Called from the worker thread. currentDetail is stored immediately, then all view work is
     * posted to the main thread, where the detail's fields override or fill in what bindMovieInfo
     * drew.
     */
    private fun updateDetail(detail: MovieDetail) {
        currentDetail = detail
        // showLoading is called before the view check so the spinner request is always posted,
        // even when the view is already gone.
        handler.post {
            showLoading(false)
            if (view == null) return@post

            // When movie is non-null this is the same object, so the assignments below fill blanks
            // in movie itself, and later history saves and Gson serialization see them.
            val currentMovie = movie ?: MovieItem(slug = movie?.slug ?: "", name = detail.name)

            // Each field is only filled when empty, except episodeCurrent, which the detail always
            // overwrites when it has a value.
            if (currentMovie.name.isNullOrEmpty()) currentMovie.name = detail.name
            if (currentMovie.posterUrl.isNullOrEmpty()) currentMovie.posterUrl = detail.posterUrl
            if (currentMovie.backdropUrl.isNullOrEmpty()) currentMovie.backdropUrl = detail.backdropUrl
            if (currentMovie.quality.isNullOrEmpty()) currentMovie.quality = detail.quality
            // Detail year is numeric; for example 2021 becomes "2021", while 0 or a negative year
            // leaves the field unchanged.
            if (currentMovie.year.isNullOrEmpty() && detail.year > 0) currentMovie.year = detail.year.toString()
            if (!detail.episodeCurrent.isNullOrEmpty()) currentMovie.episodeCurrent = detail.episodeCurrent
            // source is filled with the matched source's name, else the movie's own source, else
            // the active source's name.
            val matchedSource = pluginManager?.findSourceForMovie(movie, sourceUrl)
            val finalSourceUrl = matchedSource?.name ?: movie?.source ?: pluginManager?.getActiveSource()?.name
            if (currentMovie.source.isNullOrBlank()) currentMovie.source = finalSourceUrl
            // The slug may only now be known, so the delete-history button is re-checked.
            if (context != null) updateDeleteHistoryButton()

            // Each row below is made visible only when the detail has a value; rows shown earlier
            // by bindMovieInfo stay as they were when the detail field is empty.
            if (!detail.name.isNullOrEmpty()) titleText?.text = detail.name
            if (detail.rating > 0) {
                ratingText?.visibility = View.VISIBLE
                // One decimal place, so a rating of 7.46 displays as "⭐ 7.5"; ratings of zero or
                // below leave the row hidden.
                ratingText?.text = "⭐ " + "%.1f".format(detail.rating)
            }
            // Falls back to the argument movie's description when the detail has none.
            val desc = if (!detail.description.isNullOrEmpty()) detail.description else movie?.description
            if (!desc.isNullOrEmpty()) {
                descriptionText?.visibility = View.VISIBLE
                descriptionText?.text = desc
            }
            if (detail.year > 0) {
                yearText?.visibility = View.VISIBLE
                yearText?.text = detail.year.toString()
            }
            if (!detail.quality.isNullOrEmpty()) {
                qualityText?.visibility = View.VISIBLE
                qualityText?.text = detail.quality
            }
            if (!detail.episodeCurrent.isNullOrEmpty()) {
                episodeText?.visibility = View.VISIBLE
                episodeText?.text = detail.episodeCurrent
            }
            if (!detail.episodeTotal.isNullOrEmpty()) {
                episodeTotalText?.visibility = View.VISIBLE
                episodeTotalText?.text = "${detail.episodeTotal} tập"
            }
            if (!detail.time.isNullOrEmpty()) {
                timeText?.visibility = View.VISIBLE
                timeText?.text = detail.time
            }
            if (!detail.director.isNullOrEmpty()) {
                directorText?.visibility = View.VISIBLE
                directorText?.text = "Đạo diễn: ${detail.director}"
            }
            if (!detail.category.isNullOrEmpty()) {
                categoryText?.visibility = View.VISIBLE
                categoryText?.text = "Thể loại: ${detail.category}"
            }
            if (!detail.country.isNullOrEmpty()) {
                countryText?.visibility = View.VISIBLE
                countryText?.text = "Quốc gia: ${detail.country}"
            }
            if (!detail.casts.isNullOrEmpty()) {
                castsText?.visibility = View.VISIBLE
                castsText?.text = "Diễn viên: ${detail.casts}"
            }
            // Re-run after all rows are set, since new text may now overflow the two-line limit.
            updateSeeMoreButton()
            // Detail backdrop wins, else the detail poster; when both are empty the picture from
            // bindMovieInfo stays.
            val bgImage = if (!detail.backdropUrl.isNullOrEmpty()) detail.backdropUrl else detail.posterUrl
            val imageView = backdropImage
            if (!bgImage.isNullOrEmpty() && imageView != null) {
                try {
                    Glide.with(imageView.context.applicationContext)
                        .load(GlideImageHelper.getGlideUrl(bgImage))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView)
                } catch (e: Exception) {
                    // Ignore image loading errors
                }
            }
            // Header and grid are hidden when the list is null or empty; the adapter contents are
            // replaced only when there is something to show.
            val relatedMovies = detail.relatedMovies
            val hasRelated = !relatedMovies.isNullOrEmpty()
            relatedHeader?.visibility = if (hasRelated) View.VISIBLE else View.GONE
            relatedGrid?.visibility = if (hasRelated) View.VISIBLE else View.GONE
            if (!relatedMovies.isNullOrEmpty()) {
                relatedAdapter?.clear()
                relatedAdapter?.addAll(0, relatedMovies)
            }
            // Tabs and grid use activeServerIndex; no focus is requested here so loading the
            // detail does not move the user's focus.
            val servers = detail.servers
            renderServerTabs(servers)
            renderEpisodesForServer(servers, activeServerIndex, requestFocus = false)
        }
    }

    /**
     * Picks a column count from the screen width in dp and the episode name lengths: longer names
     * get wider target cards. Example: 1920 px at density 2 is 960 dp; names "1" to "12" give max
     * 2 and average about 1.6, so 85 dp cards and 960 / 85 = 11 columns.
     */
    private fun calculateEpisodeColumns(allEpisodes: List<Episode>): Int {
        val displayMetrics = resources.displayMetrics
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        // An empty list gives 0 for both max and average, which selects the narrowest card width.
        val maxEpText = allEpisodes.maxOfOrNull { it.name.length } ?: 0
        val avgEpTextLength = if (allEpisodes.isNotEmpty()) allEpisodes.map { it.name.length }.average() else 0.0
        // Both the longest name and the average must be within a tier's limits; one long name
        // pushes the whole grid to a wider tier.
        val targetCardDp = when {
            maxEpText <= 6 && avgEpTextLength <= 4 -> 85f
            maxEpText <= 12 && avgEpTextLength <= 9 -> 115f
            maxEpText <= 24 && avgEpTextLength <= 18 -> 175f
            maxEpText <= 40 -> 240f
            else -> 320f
        }
        // At least one column, even when a card is wider than the screen.
        return maxOf(1, (dpWidth / targetCardDp).toInt())
    }

    /**
     * Rebuilds all server tabs from scratch; the whole row is hidden and left empty when there are
     * zero or one servers. The selected tab is the one at activeServerIndex.
     */
    private fun renderServerTabs(servers: List<ServerGroup>) {
        serverTabsScroll?.visibility = if (servers.size > 1) View.VISIBLE else View.GONE
        val layout = serverTabsLayout ?: return
        layout.removeAllViews()
        if (servers.size <= 1) return

        // Margins and padding are given in dp and converted to pixels with the display density.
        val density = resources.displayMetrics.density
        val marginEnd = (10 * density).toInt()
        val paddingH = (18 * density).toInt()
        val paddingV = (8 * density).toInt()

        servers.forEachIndexed { index, server ->
            val isActive = index == activeServerIndex

            // isSelected marks the active server for the chip background; focus moving down goes
            // to the episode grid.
            val tab = TextView(layout.context).apply {
                // Unnamed servers get a one-based label, so the first is "Server 1".
                text = server.serverName.ifEmpty { "Server ${index + 1}" }
                isSelected = isActive
                setBackgroundResource(R.drawable.filter_chip_bg)
                gravity = android.view.Gravity.CENTER
                setPadding(paddingH, paddingV, paddingH, paddingV)
                textSize = 14f
                isFocusable = true
                isClickable = true
                nextFocusDownId = R.id.movie_detail_episodes_grid
            }

            // Text is black when the tab is selected or focused and white otherwise; only the
            // selected tab is bold.
            val updateTabVisual = { hasFocus: Boolean ->
                val active = tab.isSelected
                tab.setTextColor(if (active || hasFocus) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                tab.typeface = if (active) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
            }

            // Applies the unfocused style at once so new tabs start with the right colors.
            updateTabVisual(false)

            tab.setOnFocusChangeListener { _, hasFocus -> updateTabVisual(hasFocus) }

            // Sets the active index, re-renders every tab so only this one is selected, then shows
            // this server's episodes and moves focus into the grid.
            tab.setOnClickListener {
                activeServerIndex = index
                Log.d("MovieDebug", "[USER_ACTION] [SERVER_TAB] -> Người dùng chuyển sang Server: '${server.serverName}' (${server.items.size} tập)")
                renderServerTabs(servers) // re-render tabs to update active state
                renderEpisodesForServer(servers, activeServerIndex, requestFocus = true)
            }

            // Wrap-content chips with an end margin only, so the last tab also keeps the gap.
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMarginEnd(marginEnd) }

            layout.addView(tab, lp)
        }
    }

    /**
     * Installs a fresh grid adapter for one server's episodes. An empty server list or an empty
     * episode list returns without touching the grid.
     */
    private fun renderEpisodesForServer(servers: List<ServerGroup>, serverIndex: Int, requestFocus: Boolean = true) {
        if (servers.isEmpty()) return
        // Clamps a stale index, for example 5 with two servers becomes 1, so a reload with fewer
        // servers cannot go out of range.
        val idx = serverIndex.coerceIn(0, servers.size - 1)
        val episodes = servers[idx].items
        if (episodes.isEmpty()) return

        // Computed per server, so switching servers can change the column count.
        val colCount = calculateEpisodeColumns(episodes)

        episodesGrid?.apply {
            // A new GridLayoutManager and adapter are set on each render, and item animations are
            // turned off for the swap.
            itemAnimator = null
            layoutManager = GridLayoutManager(requireContext(), colCount)
            adapter = EpisodesGridAdapter(episodes) { playEpisode(it) }
            if (requestFocus) {
                requestFocus()
            }
        }
    }

    /**
     * Resolves and plays one episode. Ids that start with "http" go either to a host-specific
     * resolver or to the plugin engine; any other id is treated as a slug and handled by
     * resolveAndPlay. Every network path runs on a new thread and returns to the main thread to
     * show the player choice.
     */
    private fun playEpisode(episode: Episode, serverIndex: Int = activeServerIndex) {
        // A null id becomes empty, which does not start with "http" and so goes to resolveAndPlay.
        val episodeId = episode.id ?: ""
        val server = currentDetail?.servers?.getOrNull(serverIndex)
        val serverName = server?.serverName ?: ""
        val serverEpisodes = server?.items ?: emptyList()
        // Found by equals; -1 when the episode is not in the server's list, which later makes
        // episode lookups by index return null.
        val episodeIndex = serverEpisodes.indexOf(episode)

        Log.d("MovieDebug", "[USER_ACTION] [EPISODE_CLICK] -> Người dùng chọn xem Tập: '${episode.name}' (Phim '${movie?.name}') từ Server '${serverName}'")
        Log.d("MovieDebug", "[PLAYBACK_LAUNCH] -> Đường dẫn Video Stream/Embed: '$episodeId'")

        // The detail name wins over the movie name; with a show title "Show" and episode "E1", the
        // player title is "E1 - Show".
        val showTitle = currentDetail?.name?.takeIf { it.isNotEmpty() } ?: movie?.name ?: ""
        val displayName = if (showTitle.isNotEmpty()) "${episode.name} - $showTitle" else episode.name

        // The three host checks are tested in order on substrings of the id; the first match takes
        // that branch and returns.
        if (episodeId.startsWith("http")) {
            if (episodeId.contains("streamxx.net")) {
                showLoading(true)
                Thread {
                    val finalUrl = EmbedUrlResolver.resolveStreamxx(episodeId, "https://embed.streamxx.net/")
                    handler.post {
                        showLoading(false)
                        val urlToPlay = finalUrl ?: episodeId
                        // Extra headers are sent only when the resolver produced a new URL; on
                        // failure the original id is played without them.
                        val headers = if (finalUrl != null) {
                            mapOf(
                                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
                                "Referer" to "https://embed.streamxx.net/"
                            )
                        } else null
                        
                        Log.d("MovieDebug", "[STREAMXX_RESOLVE] -> Link gốc: '$episodeId' => Link phát: '$urlToPlay'")
                        // isEmbed is true only when resolution failed and EmbedUrlResolver still
                        // classes the original URL as an embed page.
                        showPlayerChoiceDialog(urlToPlay, displayName, headers, isEmbed = finalUrl == null && EmbedUrlResolver.isEmbedUrl(urlToPlay), serverName, serverEpisodes, episodeIndex)
                    }
                }.start()
                return
            } else if (episodeId.contains("vip.opstream") && episodeId.contains("/share/")) {
                showLoading(true)
                Thread {
                    // This resolver also gets the stored raw detail response, which may be null if
                    // the detail load never stored one.
                    val finalUrl = EmbedUrlResolver.resolveOpstream(episodeId, rawDetailResponse)
                    handler.post {
                        showLoading(false)
                        val urlToPlay = finalUrl ?: episodeId
                        val headers = if (finalUrl != null) {
                            mapOf("User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                        } else null
                        
                        Log.d("MovieDebug", "[OPSTREAM_RESOLVE] -> Link gốc: '$episodeId' => Link phát: '$urlToPlay'")
                        showPlayerChoiceDialog(urlToPlay, displayName, headers, isEmbed = finalUrl == null && EmbedUrlResolver.isEmbedUrl(urlToPlay), serverName, serverEpisodes, episodeIndex)
                    }
                }.start()
                return
            } else if (episodeId.contains("vicdn.cc")) {
                showLoading(true)
                Thread {
                    val finalUrl = EmbedUrlResolver.resolveVicdn(episodeId)
                    handler.post {
                        showLoading(false)
                        val urlToPlay = finalUrl ?: episodeId
                        // Unlike the other two branches, these headers are sent even when
                        // resolution fails and the original URL is played.
                        val headers = mapOf(
                            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
                            "Referer" to "https://vicdn.cc/",
                            "Origin" to "https://vicdn.cc"
                        )
                        
                        // A data: URI result is abbreviated in the log rather than written out in
                        // full.
                        Log.d("MovieDebug", "[VICDN_RESOLVE] -> Link gốc: '$episodeId' => Link phát: '${if (urlToPlay.startsWith("data:")) "data:application/x-mpegURL..." else urlToPlay}'")
                        // The manifest type is forced to m3u8 for this host, whether or not
                        // resolution succeeded.
                        showPlayerChoiceDialog(urlToPlay, displayName, headers, isEmbed = finalUrl == null && EmbedUrlResolver.isEmbedUrl(urlToPlay), serverName, serverEpisodes, episodeIndex, manifestType = "m3u8")
                    }
                }.start()
                return
            }

            // Plugin-engine path for every other http id: get a first PlayerUrlInfo from the
            // episode, then follow up to three further hops.
            showLoading(true)
            Thread {
                val currentEngine = getActiveEngine()
                // A stored detail response that starts with "{" or "[" is parsed directly;
                // otherwise the episode page is fetched, and the stored response is used if that
                // fetch returns null.
                val responseForParsing = if (rawDetailResponse != null && (rawDetailResponse!!.trim().startsWith("{") || rawDetailResponse!!.trim().startsWith("["))) {
                    rawDetailResponse
                } else {
                    val resolvedUrl = if (episodeId.startsWith("http") || currentEngine == null) episodeId else (currentEngine.getDetailUrl(episodeId) ?: episodeId)
                    PluginApiClient.fetchContentString(resolvedUrl) ?: rawDetailResponse
                }
                
                // Without an engine or any response text, resolved stays null and the raw episode
                // id is played.
                var resolved: PlayerUrlInfo? = if (responseForParsing != null && currentEngine != null) {
                    currentEngine.parseEpisodePlayer(responseForParsing, episodeId)
                } else null
                
                // Bounded to three hops. Example: an embed page leads to a POST step, which leads
                // to a direct stream, and the loop stops when the result is neither a POST step
                // nor an embed.
                var depth = 0
                while (resolved != null && depth < 3) {
                    // A POST step needs both a body and a target URL; the response is parsed as an
                    // embed player page.
                    if (!resolved.postBody.isNullOrEmpty() && !resolved.streamUrl.isNullOrEmpty()) {
                        val respBody = PluginApiClient.fetchContentPost(resolved.streamUrl, resolved.postBody!!, resolved.headers)
                        val next: PlayerUrlInfo? = if (respBody != null && currentEngine != null) currentEngine.parseEmbedPlayer(respBody, resolved.streamUrl) else null
                        if (next != null) {
                            resolved = next
                            depth++
                        } else break
                    } else if (resolved.isEmbed && !resolved.streamUrl.isNullOrEmpty()) {
                        // An embed is followed only while it yields a non-empty URL different from
                        // the current one, which stops a page that points to itself.
                        val embedResponse = PluginApiClient.fetchContentString(resolved.streamUrl, resolved.headers)
                        val nextResolved: PlayerUrlInfo? = if (embedResponse != null && currentEngine != null) currentEngine.parseEmbedPlayer(embedResponse, resolved.streamUrl) else null
                        if (nextResolved != null && !nextResolved.streamUrl.isNullOrEmpty() && nextResolved.streamUrl != resolved.streamUrl) {
                            resolved = nextResolved
                            depth++
                        } else break
                    } else break
                }
                
                // The posted block only reads the final resolved value, so the loop's result
                // reaches the main thread unchanged.
                handler.post {
                    showLoading(false)
                    // An empty or missing stream URL falls back to the raw episode id.
                    val finalUrl = resolved?.streamUrl?.ifEmpty { null } ?: episodeId
                    val finalHeaders = resolved?.headers
                    val finalIsEmbed = resolved?.isEmbed ?: false
                    val drmType = resolved?.drmLicenseType
                    val drmKey = resolved?.drmLicenseKey
                    val drmUuid = resolved?.drmUuid
                    val manifestType = resolved?.manifestType
                    showPlayerChoiceDialog(finalUrl, displayName, finalHeaders, finalIsEmbed, serverName, serverEpisodes, episodeIndex, drmType, drmKey, drmUuid, manifestType)
                }
            }.start()
        } else {
            // The episode slug is preferred; an empty slug falls back to the id, and both empty
            // gives an empty slug.
            resolveAndPlay(episode.slug.ifEmpty { episode.id ?: "" })
        }
    }

    /**
     * Asks which player to use, stores the choice, adds the movie to watch history, then launches.
     * The history entry is written only after the user picks an option, so dismissing the dialog
     * records nothing.
     */
    private fun showPlayerChoiceDialog(url: String, title: String, headers: Map<String, String>?, isEmbed: Boolean, serverName: String, episodes: List<Episode>, episodeIndex: Int, drmLicenseType: String? = null, drmLicenseKey: String? = null, drmUuid: String? = null, manifestType: String? = null) {
        val ctx = context ?: return
        // options and modes are matched by position, so both arrays must keep the same order and
        // length.
        val options = arrayOf("Media3 (ExoPlayer)", "WebView (HLS.js)", "Trình phát ngoài (VLC, MX Player...)")
        val modes = arrayOf("media3", "webview", "external")

        AlertDialog.Builder(ctx)
            .setTitle("Chọn trình phát")
            .setItems(options) { dialog, which ->
                val mode = modes[which]
                // Remembers the picked player type through the plugin manager.
                pluginManager?.setMoviePlayerType(mode)

                val currentEpName = episodes.getOrNull(episodeIndex)?.name

                // Save movie to local history so it can be resumed later
                val currentMovie = movie ?: MovieItem(
                    slug = movie?.slug ?: "",
                    name = currentDetail?.name ?: ""
                )
                // Source name for history: matched source, else the movie's own source, else the
                // active source.
                val selectedSource = pluginManager?.findSourceForMovie(movie, sourceUrl)?.name
                    ?: movie?.source ?: pluginManager?.getActiveSource()?.name
                // The episode name is looked up by index in the list passed in; an index of -1 or
                // one past the end stores a null episode name.
                MovieHistoryManager.instance(ctx).addMovie(
                    currentMovie, selectedSource, sourceUrl ?: currentMovie.url, currentEpName)

                when (mode) {
                    "webview" -> {
                        // The argument movie is serialized when present, else the parsed detail.
                        val movieJson = Gson().toJson(movie ?: currentDetail)
                        WebPlayerActivity.play(
                            requireContext(), url, title, headers, isEmbed, serverName,
                            episodes, episodeIndex, movieJson, sourceUrl ?: movie?.source ?: ""
                        )
                    }
                    "media3" -> {
                        // DRM and manifest details are only forwarded on this path; the web and
                        // external players do not receive them.
                        launchExoPlayer(url, title, headers, serverName, episodes, episodeIndex,
                            drmLicenseType, drmLicenseKey, drmUuid, manifestType)
                    }
                    "external" -> launchExternalPlayer(url, title, headers)
                }
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Opens the stream in another app through a chooser. The MIME type is guessed from substrings
     * of the URL, in order, so "a.m3u8?f=x.mp4" is treated as HLS because ".m3u8" is checked
     * first.
     */
    private fun launchExternalPlayer(url: String, title: String, headers: Map<String, String>? = null) {
        val ctx = context ?: return
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, when {
                    url.contains(".m3u8", ignoreCase = true) -> "application/x-mpegURL"
                    url.contains(".mpd", ignoreCase = true) -> "application/dash+xml"
                    url.contains(".mp4", ignoreCase = true) -> "video/mp4"
                    url.contains(".mkv", ignoreCase = true) -> "video/x-matroska"
                    else -> "video/*"
                })
                putExtra(Intent.EXTRA_TITLE, title)
                putExtra("title", title)
                // The same headers are attached in several forms: a Bundle under the HTTP headers
                // extra, a flat array alternating key and value, and separate user-agent and
                // referrer extras, since receiving apps read different keys.
                headers?.let { hdr ->
                    val bundle = Bundle()
                    hdr.forEach { (k, v) -> bundle.putString(k, v) }
                    putExtra("android.media.intent.extra.HTTP_HEADERS", bundle)
                    // Example: {User-Agent: U, Referer: R} becomes ["User-Agent", "U", "Referer",
                    // "R"].
                    putExtra("headers", hdr.entries.flatMap { (k, v) -> listOf(k, v) }.toTypedArray())
                    hdr["User-Agent"]?.let { putExtra("user_agent", it) }
                    hdr["Referer"]?.let { putExtra("referrer", it) }
                }
                // NEW_TASK is set on both the target intent and the chooser so the start does not
                // depend on an activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val chooser = Intent.createChooser(intent, "Chọn trình phát")
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            // No app can handle the intent; other exceptions are logged and their message shown in
            // a toast.
            showToast("Không tìm thấy ứng dụng phát video nào (VLC, MX Player, ...)")
        } catch (e: Exception) {
            Log.e(tag, "launchExternalPlayer error", e)
            showToast("Lỗi khi mở trình phát ngoài: ${e.message}")
        }
    }

    /**
     * Starts the app's own player. Phone mode builds a Video playlist and hands it to
     * MobileIptvPlayerActivity; otherwise IptvPlayerActivity gets the episodes and servers as JSON
     * extras. Any other running players are stopped first.
     */
    private fun launchExoPlayer(url: String, title: String, headers: Map<String, String>?, serverName: String, episodes: List<Episode>, episodeIndex: Int, drmLicenseType: String? = null, drmLicenseKey: String? = null, drmUuid: String? = null, manifestType: String? = null) {
        val ctx = context ?: requireContext()
        GlobalPlaybackManager.instance().stopAllPlayers(ctx, null)

        // The phone-mode setting chooses between the two player activities.
        val isPhoneMode = GeneralData.instance(ctx).isPhoneMode
        val detail = currentDetail
        val showTitle = detail?.name.takeIf { !it.isNullOrEmpty() } ?: movie?.name ?: ""

        // The phone player takes its playlist from the static setPlaylist call, so the list must
        // be built and set before the activity starts.
        if (isPhoneMode) {
            val mobilePlaylist: List<Video>
            val clickedEpisodeIndex: Int

            // With more than one server every server's episodes are merged; the playlist entries
            // carry the raw episode id or slug as their URL, not a resolved stream.
            if (detail != null && detail.servers.size > 1) {
                // Combine episodes from all servers into one playlist
                val list = mutableListOf<Video>()
                var foundIdx = 0
                var isMatchFound = false

                // foundIdx counts entries before the clicked episode. Example: server 0 has 3
                // episodes, server 1 is active and episode 1 of it was clicked: 3 from server 0
                // plus 1 gives index 4. Without a match it ends equal to the list size.
                detail.servers.forEachIndexed { sIdx, serverGroup ->
                    val sName = serverGroup.serverName.ifEmpty { "Server ${sIdx + 1}" }
                    serverGroup.items.forEach { ep ->
                        val epId = ep.id ?: ep.slug
                        val epName = ep.name
                        val displayTitle = if (showTitle.isNotEmpty()) "$epName - $showTitle" else epName

                        val videoItem = Video().apply {
                            videoId = epId
                            videoUrl = epId
                            this.title = displayTitle
                            author = sName
                            description = detail?.description ?: movie?.description
                            val thumbUrl = detail?.posterUrl ?: detail?.backdropUrl ?: movie?.posterUrl ?: movie?.backdropUrl
                            cardImageUrl = thumbUrl
                            bgImageUrl = thumbUrl
                            logoUrl = thumbUrl
                        }

                        // Matching needs the active server index and equals with the clicked
                        // episode; the first match stops the counting.
                        if (!isMatchFound && sIdx == activeServerIndex && ep == episodes.getOrNull(episodeIndex)) {
                            isMatchFound = true
                        } else if (!isMatchFound) {
                            foundIdx++
                        }
                        list.add(videoItem)
                    }
                }
                mobilePlaylist = list
                clickedEpisodeIndex = foundIdx
            } else {
                // Single server: use the given episode list
                mobilePlaylist = episodes.map { ep ->
                    val epId = ep.id ?: ep.slug
                    val epName = ep.name
                    val displayTitle = if (showTitle.isNotEmpty()) "$epName - $showTitle" else epName

                    Video().apply {
                        videoId = epId
                        videoUrl = epId
                        this.title = displayTitle
                        author = serverName
                        description = detail?.description ?: movie?.description
                        val thumbUrl = detail?.posterUrl ?: detail?.backdropUrl ?: movie?.posterUrl ?: movie?.backdropUrl
                        cardImageUrl = thumbUrl
                        bgImageUrl = thumbUrl
                        logoUrl = thumbUrl
                    }
                }
                // In the single-server case the index from the caller is used unchanged.
                clickedEpisodeIndex = episodeIndex
            }

            // Set before startActivity so the player finds the list when it starts.
            MobileIptvPlayerActivity.setPlaylist(mobilePlaylist)
            val dialogIntent = Intent(requireContext(), MobileIptvPlayerActivity::class.java)
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // Only the clicked entry gets the resolved URL; an index outside the list leaves every
            // entry unchanged, and the extras fall back to the given title and server name.
            val selectedEpisode = mobilePlaylist.getOrNull(clickedEpisodeIndex)
            selectedEpisode?.videoUrl = url

            // Extras are read by MobileIptvPlayerActivity; only the User-Agent, Referer and Origin
            // headers are passed on.
            dialogIntent.putExtra("iptv_url", url)
            dialogIntent.putExtra("iptv_title", selectedEpisode?.title ?: title)
            dialogIntent.putExtra("is_movie_mode", true)
            dialogIntent.putExtra("author", selectedEpisode?.author ?: serverName)
            val desc = detail?.description ?: movie?.description
            if (!desc.isNullOrEmpty()) dialogIntent.putExtra("description", desc)
            val posterUrl = detail?.posterUrl ?: detail?.backdropUrl ?: movie?.posterUrl ?: movie?.backdropUrl
            if (!posterUrl.isNullOrEmpty()) {
                dialogIntent.putExtra("iptv_logo_url", posterUrl)
                dialogIntent.putExtra("logo_url", posterUrl)
            }
            if (headers != null) {
                headers["User-Agent"]?.let { dialogIntent.putExtra("user_agent", it) }
                headers["Referer"]?.let { dialogIntent.putExtra("referrer", it) }
                headers["Origin"]?.let { dialogIntent.putExtra("origin", it) }
            }
            if (drmLicenseType != null) dialogIntent.putExtra("drm_type", drmLicenseType)
            if (drmLicenseKey != null) dialogIntent.putExtra("drm_key", drmLicenseKey)
            if (drmUuid != null) dialogIntent.putExtra("drm_uuid", drmUuid)
            if (manifestType != null) dialogIntent.putExtra("manifest_type", manifestType)

            // Pass movie references to the player
            val movieJson = Gson().toJson(movie ?: detail)
            // Same source fallback as the web player: the argument sourceUrl, else the movie's
            // source, else empty.
            val movieSourceUrl = sourceUrl ?: movie?.source ?: ""
            dialogIntent.putExtra("movie_json", movieJson)
            dialogIntent.putExtra("source_url", movieSourceUrl)

            startActivity(dialogIntent)
        } else {
            // The TV player gets the clicked server's episode list, every server as JSON, and the
            // clicked index within that server, so it can build its own playlist.
            val intent = Intent(requireContext(), IptvPlayerActivity::class.java).apply {
                putExtra("iptv_url", url)
                putExtra("iptv_title", title)
                putExtra("iptv_movie_mode", true)
                putExtra("movie_name", showTitle)

                // Pass movie references to the player
                val movieJson = Gson().toJson(movie ?: currentDetail)
                val movieSourceUrl = sourceUrl ?: movie?.source ?: ""
                putExtra("movie_json", movieJson)
                putExtra("source_url", movieSourceUrl)

                val desc = currentDetail?.description ?: movie?.description
                if (!desc.isNullOrEmpty()) putExtra("iptv_description", desc)
                val posterUrl = detail?.posterUrl ?: detail?.backdropUrl ?: movie?.posterUrl ?: movie?.backdropUrl
                if (!posterUrl.isNullOrEmpty()) putExtra("iptv_logo_url", posterUrl)
                
                // Pass playlist
                if (episodes.isNotEmpty()) {
                    // Skipped when the list is empty, as happens for a slug resolved through
                    // resolveAndPlay.
                    val episodesJson = Gson().toJson(episodes)
                    putExtra("iptv_episodes_json", episodesJson)
                }
                
                // Pass servers list
                val allServers = currentDetail?.servers ?: emptyList()
                // Servers come from currentDetail, so nothing is sent when the detail has not
                // loaded.
                if (allServers.isNotEmpty()) {
                    putExtra("iptv_servers_json", Gson().toJson(allServers))
                }
                
                // Pass index of clicked episode in its server group
                putExtra("iptv_episode_index", episodeIndex)
                
                // Pass CURRENT active server name
                putExtra("iptv_server_name", serverName)
                
                // Header extras use their own "iptv_" keys here, distinct from the phone player's
                // keys.
                if (headers != null) {
                    headers["User-Agent"]?.let { putExtra("iptv_ua", it) }
                    headers["Referer"]?.let { putExtra("iptv_referrer", it) }
                    headers["Origin"]?.let { putExtra("iptv_origin", it) }
                }
                if (drmLicenseType != null) putExtra("iptv_drm_type", drmLicenseType)
                if (drmLicenseKey != null) putExtra("iptv_drm_key", drmLicenseKey)
                if (drmUuid != null) putExtra("iptv_drm_uuid", drmUuid)
                if (manifestType != null) putExtra("iptv_manifest_type", manifestType)
            }
            startActivity(intent)
        }
    }

    /**
     * Finds the engine for this movie's source, preferring its script URL when non-empty and else
     * the source URL; a missing source or engine gives null.
     */
    private fun getActiveEngine(): PluginEngine? {
        val source = pluginManager?.findSourceForMovie(movie, sourceUrl)
        val sourceUrlToUse = source?.scriptUrl?.ifEmpty { null } ?: source?.url
        return pluginManager?.getPluginEngine(sourceUrlToUse)
    }

    /**
     * Resolves a slug-style episode on a worker thread: the engine builds the episode URL, the
     * page is fetched and parsed, and the same three-hop POST and embed loop as playEpisode runs.
     * Without an engine nothing is fetched and the not-found toast is shown.
     */
    private fun resolveAndPlay(slug: String) {
        showLoading(true)
        Thread {
            try {
                val currentEngine = getActiveEngine()
                var resolved: PlayerUrlInfo? = null

                if (currentEngine != null) {
                    // Use plugin's own getDetailUrl to build the correct episode URL
                    val epUrl = currentEngine.getDetailUrl(slug)
                    // A null URL from the engine skips fetching, which leads to the not-found
                    // toast.
                    val response = if (epUrl != null) {
                        PluginApiClient.fetchContentString(epUrl)
                    } else null

                    if (response != null) {
                        val result = currentEngine.parseEpisodePlayer(response, epUrl ?: "")
                        // A first result counts only when it has a stream URL or a POST body;
                        // anything else is discarded.
                        if (result != null && (!result.streamUrl.isNullOrEmpty() || !result.postBody.isNullOrEmpty())) {
                            resolved = result
                        }
                    }

                    // Follow POST and embed steps (at most 3) until a direct stream is found
                    var depth = 0
                    while (resolved != null && depth < 3) {
                        if (!resolved.postBody.isNullOrEmpty() && !resolved.streamUrl.isNullOrEmpty()) {
                            val respBody = PluginApiClient.fetchContentPost(resolved.streamUrl, resolved.postBody!!, resolved.headers)
                            val next: PlayerUrlInfo? = if (respBody != null) currentEngine.parseEmbedPlayer(respBody, resolved.streamUrl) else null
                            if (next != null) {
                                resolved = next
                                depth++
                            } else break
                        } else if (resolved.isEmbed && !resolved.streamUrl.isNullOrEmpty()) {
                            val embedResponse = PluginApiClient.fetchContentString(resolved.streamUrl, resolved.headers)
                            val nextResolved: PlayerUrlInfo? = if (embedResponse != null) currentEngine.parseEmbedPlayer(embedResponse, resolved.streamUrl) else null
                            // The loop stops when an embed yields an empty URL or the same URL
                            // again.
                            if (nextResolved != null && !nextResolved.streamUrl.isNullOrEmpty() && nextResolved.streamUrl != resolved.streamUrl) {
                                resolved = nextResolved
                                depth++
                            } else break
                        } else break
                    }
                }

                // A result is played only with a non-empty stream URL; the player then gets no
                // server name, an empty episode list and index 0.
                handler.post {
                    showLoading(false)
                    val info = resolved
                    if (info != null && !info.streamUrl.isNullOrEmpty()) {
                        // The title is just the movie name, with no episode name added.
                        showPlayerChoiceDialog(info.streamUrl, movie?.name ?: "", info.headers, info.isEmbed, "", emptyList(), 0,
                            info.drmLicenseType, info.drmLicenseKey, info.drmUuid, info.manifestType)
                    } else {
                        showToast("Không tìm thấy link phát")
                    }
                }
            } catch (e: Exception) {
                // Errors are logged, hide the spinner and show a message.
                Log.e(tag, "resolveAndPlay error", e)
                // Same toast as an empty result, so exceptions and failed lookups look alike to
                // the user.
                handler.post {
                    showLoading(false)
                    showToast("Không tìm thấy link phát")
                }
            }
        }.start()
    }

    /**
     * Can be called from any thread because it only posts the visibility change to the main
     * handler.
     */
    private fun showLoading(show: Boolean) {
        handler.post { loadingView?.visibility = if (show) View.VISIBLE else View.GONE }
    }

    private fun showToast(message: String) {
        val ctx = context ?: return
        // Toasts are dropped when the fragment has no context or is not attached.
        if (!isAdded) return
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Removing every callback and message stops the load timeout, the focus request and any posted
     * UI updates from running against a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Grid adapter for one server's episodes; the list is fixed for the adapter's lifetime, and a
     * new adapter is made on each server switch.
     */
    private inner class EpisodesGridAdapter(
        private val episodes: List<Episode>,
        private val onEpisodeClick: (Episode) -> Unit
    ) : RecyclerView.Adapter<EpisodesGridAdapter.EpisodeVH>() {

        /**
         * Holds the view and its single episode-name TextView.
         */
        inner class EpisodeVH(val view: View) : RecyclerView.ViewHolder(view) {
            val numberText: TextView = view.findViewById(R.id.episode_number)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeVH {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.episode_item, parent, false)
            return EpisodeVH(view)
        }

        /**
         * Binds the name and attaches click and focus listeners per position, so each recycled
         * view gets listeners for its new episode.
         */
        override fun onBindViewHolder(holder: EpisodeVH, position: Int) {
            val episode = episodes[position]
            holder.numberText.text = episode.name
            holder.view.setOnClickListener { onEpisodeClick(episode) }
            // The focused cell is selected with black text; unfocused cells use white.
            holder.view.setOnFocusChangeListener { _, hasFocus ->
                holder.numberText.isSelected = hasFocus
                holder.numberText.setTextColor(if (hasFocus) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
        }

        /**
         * Listeners are cleared on recycle so a pooled view keeps no reference to its previous
         * episode's callback.
         */
        override fun onViewRecycled(holder: EpisodeVH) {
            holder.view.onFocusChangeListener = null
            holder.view.setOnClickListener(null)
        }

        override fun getItemCount(): Int = episodes.size
    }

    /**
     * The argument keys are the contract between newInstance and onCreate.
     */
    companion object {
        private const val ARG_MOVIE_JSON = "movie_json"
        private const val ARG_SOURCE_URL = "source_url"

        /**
         * Serializes the movie with Gson; onCreate decodes it back into a MovieItem, so the
         * fragment holds a new object, not the caller's.
         */
        fun newInstance(movie: MovieItem, sourceUrl: String): MovieDetailFragment {
            return MovieDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_MOVIE_JSON, Gson().toJson(movie))
                    putString(ARG_SOURCE_URL, sourceUrl)
                }
            }
        }
    }
}
