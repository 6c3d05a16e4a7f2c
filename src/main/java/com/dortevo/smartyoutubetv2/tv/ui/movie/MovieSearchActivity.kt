/*
 * Runs a movie search screen for a TV or phone against one plugin source, and shows the matches in
 * a focusable grid of poster cards. A query typed in the input goes through performSearch, which
 * resets paging and calls fetchSearchPage; each reply is posted back to the main thread and either
 * replaces or extends the shared result list. When a page brings new items, a scroll listener is
 * installed that asks for the next page near the end of the grid. A generation counter drops
 * replies from earlier searches. D-pad key listeners move focus between the back button, the input
 * and the first grid row, and picking a card opens the detail screen.
 */
package com.dortevo.smartyoutubetv2.tv.ui.movie

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.gson.Gson
import com.dortevo.smartyoutubetv2.common.misc.MotherActivity
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem
import com.dortevo.smartyoutubetv2.common.plugin.models.PluginSource
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData
import com.dortevo.smartyoutubetv2.common.prefs.PluginManager
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.util.GlideImageHelper

/**
 * Holds the search state in fields that are read and written only on the main thread: the key
 * listeners, the fetch callback after its post, and the scroll listener all run there.
 */
class MovieSearchActivity : MotherActivity() {

    private var mPluginManager: PluginManager? = null
    /**
     * Stays null when no plugin source matches, and then every search call returns without doing
     * anything.
     */
    private var mCurrentSource: PluginSource? = null

    private var mSearchBackButton: View? = null
    private var mSearchInput: EditText? = null
    private var mSearchResultsGrid: RecyclerView? = null
    private var mSearchLoading: ProgressBar? = null
    private var mSearchEmpty: TextView? = null

    private var mSearchResultsAdapter: SearchMovieAdapter? = null

    /**
     * Page number of the last requested page for the current query. It is reset to 1 for each new
     * search and raised by one for each lazy-load request.
     */
    private var mCurrentPage = 1
    /**
     * True only after a reply that added at least one item, so the scroll listener stops asking
     * for pages once a page comes back empty or holds only duplicates.
     */
    private var mHasMore = false
    /**
     * Guards against overlapping page requests: it is set before a next-page fetch and cleared
     * when any reply for the current generation arrives.
     */
    private var mIsLoadingMore = false
    private val mHandler = Handler(Looper.getMainLooper())
    private var mCurrentQuery: String = ""
    /**
     * Raised on every new search; fetchSearchPage captures it so that replies from an older query
     * can be told apart and ignored.
     */
    private var mSearchGeneration = 0
    /**
     * The same list object is handed to the adapter, so the key listeners' isNotEmpty checks and
     * the slug de-duplication see exactly what the grid shows.
     */
    private val mSearchResultsList = mutableListOf<MovieItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation follows the phone-mode preference: portrait in phone mode, landscape
        // otherwise.
        requestedOrientation = if (GeneralData.instance(this).isPhoneMode)
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_search)

        mPluginManager = PluginManager.instance(this)

        // The extra is matched against a source's url, scriptUrl or id, in that order per source.
        // Without the extra, the active source is used.
        val sourceUrl = intent.getStringExtra("source_url")
        mCurrentSource = if (!sourceUrl.isNullOrEmpty()) {
            mPluginManager?.getSources()?.find { it.url == sourceUrl || it.scriptUrl == sourceUrl || it.id == sourceUrl }
        } else {
            mPluginManager?.getActiveSource()
        }

        mSearchBackButton = findViewById(R.id.btn_search_back)
        mSearchInput = findViewById(R.id.movies_search_input)
        mSearchResultsGrid = findViewById(R.id.movies_search_results_grid)
        mSearchLoading = findViewById(R.id.movies_search_loading)
        mSearchEmpty = findViewById(R.id.movies_search_empty)

        setupViews()
    }

    /**
     * Fits as many 170dp columns as the screen width allows, with a floor of two. For example,
     * 1920px at density 2.0 is 960dp, 960/170 is 5.6, which truncates to 5 columns; a 300dp-wide
     * screen gives 1, which is raised to 2.
     */
    private fun calculateNoOfColumns(): Int {
        val displayMetrics = resources.displayMetrics
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        val columnWidth = 170f
        val num = (dpWidth / columnWidth).toInt()
        return kotlin.math.max(2, num)
    }

    private fun setupViews() {
        // Setup back button
        mSearchBackButton?.setOnClickListener { finish() }
        
        // Handle remote navigation for back button
        mSearchBackButton?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // UP is consumed so focus cannot leave the top bar. DOWN goes to the grid only
                // when it has items and is visible; otherwise default focus search runs.
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        mSearchInput?.requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (mSearchResultsList.isNotEmpty() && mSearchResultsGrid?.visibility == View.VISIBLE) {
                            mSearchResultsGrid?.requestFocus()
                            true
                        } else {
                            false
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> true
                    else -> false
                }
            } else false
        }

        // Setup search input
        mSearchInput?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                // The action is consumed even when the trimmed query is empty, so an empty submit
                // does nothing and the keyboard stays open.
                val query = mSearchInput?.text?.toString()?.trim() ?: ""
                if (query.isNotEmpty()) {
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(mSearchInput?.windowToken, 0)
                    performSearch(query)
                }
                true
            } else false
        }

        mSearchInput?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> true
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // LEFT jumps to the back button only when the caret is at the start of the
                        // text. At any other position the key falls through and moves the caret.
                        if ((mSearchInput?.selectionStart ?: 0) == 0) {
                            mSearchBackButton?.requestFocus()
                            true
                        } else false
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (mSearchResultsList.isNotEmpty() && mSearchResultsGrid?.visibility == View.VISIBLE) {
                            mSearchResultsGrid?.requestFocus()
                            true
                        } else false
                    }
                    // Hides the keyboard before closing the screen, so the soft input does not
                    // linger over the previous screen.
                    KeyEvent.KEYCODE_BACK -> {
                        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(mSearchInput?.windowToken, 0)
                        finish()
                        true
                    }
                    else -> false
                }
            } else false
        }

        // Setup search results grid
        val columnCount = calculateNoOfColumns()
        // The click callback opens the detail screen for the tapped card's item.
        mSearchResultsAdapter = SearchMovieAdapter(mSearchResultsList) { movie ->
            openMovieDetail(movie)
        }
        val layoutManager = GridLayoutManager(this, columnCount)
        // With no item animator, the full refreshes and range inserts from the adapter are applied
        // without change animations.
        mSearchResultsGrid?.itemAnimator = null
        mSearchResultsGrid?.layoutManager = layoutManager
        mSearchResultsGrid?.adapter = mSearchResultsAdapter

        mSearchResultsGrid?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    // Only items in the first row send focus back up to the input. With 5 columns,
                    // position 3 returns true and focuses the input, while position 7 returns
                    // false and default navigation moves up one row. A position of -1, when
                    // nothing is focused, also falls through.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        val lm = mSearchResultsGrid?.layoutManager as? GridLayoutManager
                        val focus = mSearchResultsGrid?.findFocus()
                        val focusedView = if (focus != null) {
                            // The focused view may be a child inside a card, such as the card
                            // wrapper. It is mapped to the grid's item view so the layout manager
                            // can report its adapter position.
                            mSearchResultsGrid?.findContainingItemView(focus) ?: focus
                        } else null
                        
                        val position = if (focusedView != null && lm != null) lm.getPosition(focusedView) else -1
                        val spanCount = lm?.spanCount ?: columnCount
                        if (position in 0..<spanCount) {
                            mSearchInput?.requestFocus()
                            true
                        } else false
                    }
                    else -> false
                }
            } else false
        }

        // Auto focus search input
        mSearchInput?.post {
            // Posted so that focus and the keyboard request run once the input is attached and
            // laid out, rather than during onCreate.
            mSearchInput?.requestFocus()
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(mSearchInput, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Starts a fresh query. It resets paging and clears the list and the old scroll listener
     * before fetching page 1. The old scroll listener is removed so it cannot request further
     * pages for the previous query.
     */
    private fun performSearch(query: String) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return

        if (mCurrentSource == null) return

        Log.d("MovieDebug", "[USER_ACTION] [SEARCH] -> Từ khóa tìm kiếm: '$trimmed'")

        mCurrentQuery = trimmed
        // Raising the generation here makes any reply still in flight for the previous query a
        // no-op when it lands.
        mSearchGeneration++
        mCurrentPage = 1
        mHasMore = false
        mIsLoadingMore = false

        mSearchResultsAdapter?.clear()
        mSearchLoading?.visibility = View.VISIBLE
        mSearchEmpty?.visibility = View.GONE
        mSearchResultsGrid?.clearOnScrollListeners()

        fetchSearchPage(trimmed, 1)
    }

    /**
     * Requests one page and applies the reply on the main thread. Page 1 replaces the list or
     * shows the empty message; later pages append only items whose slug is not already listed.
     */
    private fun fetchSearchPage(query: String, page: Int) {
        val source = mCurrentSource ?: return

        if (page == 1) mSearchLoading?.visibility = View.VISIBLE

        val generation = mSearchGeneration
        // The reply is posted through the main-thread handler before any view or list is touched.
        mPluginManager?.fetchAndSearch(source, query, page, null) { result ->
            mHandler.post {
                // Replies that belong to an earlier search are ignored.
                if (generation != mSearchGeneration) return@post
                // The spinner and the loading guard are cleared for every current-generation
                // reply, including a null result, so a failed page does not block further
                // requests.
                mSearchLoading?.visibility = View.GONE
                mIsLoadingMore = false

                val results = result?.items
                if (!results.isNullOrEmpty()) {
                    if (page == 1) {
                        // Page 1 replaces everything, so any items left from before are discarded.
                        mSearchResultsAdapter?.setItems(results)
                        mHasMore = true
                    } else {
                        // De-duplicates by slug against what is already shown. If a source repeats
                        // page 2 as page 1, unique is empty and mHasMore turns false, which ends
                        // paging instead of looping.
                        val existingSlugs = mSearchResultsList.map { it.slug }.toSet()
                        val unique = results.filter { it.slug !in existingSlugs }
                        if (unique.isNotEmpty()) {
                            mSearchResultsAdapter?.addItems(unique)
                            mHasMore = true
                        } else {
                            mHasMore = false
                        }
                    }
                } else {
                    mHasMore = false
                    // An empty later page leaves the shown items in place and only stops paging;
                    // the empty message is shown just for a first page with no items.
                    if (page == 1) {
                        mSearchResultsAdapter?.clear()
                        mSearchEmpty?.visibility = View.VISIBLE
                    }
                }

                if (mHasMore) {
                    // Reinstalled after every productive page; setupSearchLazyLoad clears
                    // listeners first, so there is never more than one.
                    setupSearchLazyLoad(query)
                }
            }
        }
    }

    /**
     * Installs the listener that fetches the next page when the grid scrolls near its end. The
     * query is captured so that later pages use the same text.
     */
    private fun setupSearchLazyLoad(query: String) {
        val rv = mSearchResultsGrid ?: return
        rv.clearOnScrollListeners()
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lm = recyclerView.layoutManager as? GridLayoutManager ?: return
                val total = lm.itemCount
                val lastVisible = lm.findLastVisibleItemPosition()
                // Triggers within the last six positions. For example, with 20 items, a visible
                // position of 14 or more requests the next page, unless a request is already
                // running or mHasMore is false.
                if (!mIsLoadingMore && mHasMore && total > 0 && lastVisible >= total - 6) {
                    mIsLoadingMore = true
                    mCurrentPage++
                    fetchSearchPage(query, mCurrentPage)
                }
            }
        })
    }

    /**
     * Sends the whole item as JSON plus its slug. The source URL prefers the item's url, then its
     * source, then the current plugin source's url.
     */
    private fun openMovieDetail(movie: MovieItem) {
        val intent = Intent(this, MovieDetailActivity::class.java).apply {
            putExtra("movie_json", Gson().toJson(movie))
            putExtra("movie_slug", movie.slug)
            putExtra("source_url", movie.url ?: movie.source ?: mCurrentSource?.url)
            // CLEAR_TOP with SINGLE_TOP reuses a detail screen already in the task stack instead
            // of stacking a new one on top.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val options = androidx.core.app.ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out)
        startActivity(intent, options.toBundle())
    }

    /**
     * Adapter over the activity's shared result list. setItems and clear notify a full refresh,
     * while addItems notifies only the appended range so that existing cards keep their focus.
     */
    private inner class SearchMovieAdapter(
        private val items: MutableList<MovieItem>,
        private val onItemClick: (MovieItem) -> Unit
    ) : RecyclerView.Adapter<SearchMovieAdapter.MovieVH>() {

        fun setItems(newItems: List<MovieItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        fun addItems(newItems: List<MovieItem>) {
            // Returns early on an empty list, so notifyItemRangeInserted is never called with a
            // count of zero.
            if (newItems.isEmpty()) return
            val start = items.size
            items.addAll(newItems)
            notifyItemRangeInserted(start, newItems.size)
        }

        fun clear() {
            items.clear()
            notifyDataSetChanged()
        }

        inner class MovieVH(val view: View) : RecyclerView.ViewHolder(view) {
            val cardWrapper: androidx.cardview.widget.CardView = view.findViewById(R.id.movie_card_wrapper)
            val imageView: ImageView = view.findViewById(R.id.movie_poster)
            val titleText: TextView = view.findViewById(R.id.movie_title)
            val yearText: TextView = view.findViewById(R.id.movie_year)
            val qualityText: TextView = view.findViewById(R.id.movie_quality_badge)
            val sourceBadge: TextView? = view.findViewById(R.id.movie_source_badge)
            val episodeBadge: TextView? = view.findViewById(R.id.movie_episode_badge)
            val infoContainer: View? = view.findViewById(R.id.movie_info_container)
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieVH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.movie_card, parent, false)
            // Set height to 272dp
            val displayMetrics = parent.context.resources.displayMetrics
            // Converts the card height from dp to pixels. For example, at density 2.0 the height
            // is 272 × 2 = 544px. The height is applied only if the inflated view already has
            // layout params.
            val heightPx = (272 * displayMetrics.density).toInt()
            val layoutParams = view.layoutParams
            if (layoutParams != null) {
                layoutParams.height = heightPx
                view.layoutParams = layoutParams
            }
            return MovieVH(view)
        }

        override fun onBindViewHolder(holder: MovieVH, position: Int) {
            val item = items[position]
            holder.titleText.text = item.name
            
            if (!item.year.isNullOrEmpty()) {
                holder.yearText.visibility = View.VISIBLE
                holder.yearText.text = item.year
            } else {
                // Without a year, the year line is kept as blank space when a quality badge
                // exists, so cards stay aligned; it is removed entirely when there is neither.
                holder.yearText.visibility = if (item.quality.isNullOrEmpty()) View.GONE else View.INVISIBLE
            }

            if (!item.quality.isNullOrEmpty()) {
                holder.qualityText.visibility = View.VISIBLE
                holder.qualityText.text = item.quality
            } else {
                holder.qualityText.visibility = View.GONE
            }

            // Source Badge
            if (!item.source.isNullOrEmpty()) {
                // Removes every parenthesised part and the spaces before it. For example, "Name
                // (extra)" becomes "Name".
                val cleanSource = item.source!!.replace(Regex("\\s*\\(.*?\\)"), "").trim()
                holder.sourceBadge?.visibility = View.VISIBLE
                holder.sourceBadge?.text = cleanSource
            } else {
                holder.sourceBadge?.visibility = View.GONE
            }

            // Episode Badge
            if (!item.episodeCurrent.isNullOrEmpty()) {
                holder.episodeBadge?.visibility = View.VISIBLE
                holder.episodeBadge?.text = item.episodeCurrent
            } else {
                holder.episodeBadge?.visibility = View.GONE
            }

            // Reset image padding, background and scale type
            holder.imageView.setPadding(0, 0, 0, 0)
            // Views are recycled, so padding, background and scale type are set again on every
            // bind rather than left from an earlier item.
            holder.imageView.setBackgroundColor(Color.TRANSPARENT)
            holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP

            // Fallback to posterURL if thumbnailURL is missing
            val thumbUrl = if (!item.thumbnailUrl.isNullOrEmpty()) item.thumbnailUrl else item.posterUrl
            if (!thumbUrl.isNullOrEmpty()) {
                Glide.with(holder.imageView.context)
                    .load(GlideImageHelper.getGlideUrl(thumbUrl))
                    .placeholder(R.drawable.ic_movie_placeholder)
                    .error(R.drawable.ic_movie_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imageView)
            } else {
                holder.imageView.setImageResource(R.drawable.ic_movie_placeholder)
            }

            // View click
            holder.cardWrapper.isFocusable = true
            // Focus and clicks live on the card wrapper, not on the root item view. The grid's
            // DPAD_UP handler therefore maps the focused wrapper back to its item view.
            holder.cardWrapper.isClickable = true
            holder.view.isFocusable = false
            holder.view.isClickable = false
            holder.cardWrapper.setOnClickListener { onItemClick(item) }

            holder.cardWrapper.setOnFocusChangeListener { v, hasFocus ->
                holder.titleText.isSelected = hasFocus
                if (hasFocus) {
                    // Bring the whole card to the front of the RecyclerView's children drawing order!
                    holder.view.bringToFront()
                    // Both the item view and the card are raised in drawing order, so the
                    // scaled-up focused card draws over its neighbours instead of under them.
                    v.bringToFront()

                    v.animate().scaleX(1.08f).scaleY(1.08f).translationZ(12f).setDuration(150).start()
                    holder.cardWrapper.setCardBackgroundColor(0xFF1A1A2E.toInt())
                    holder.infoContainer?.setBackgroundColor(Color.WHITE)
                    holder.titleText.setTextColor(Color.BLACK)
                    holder.yearText.setTextColor(0xFF333333.toInt())
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(150).start()
                    holder.cardWrapper.setCardBackgroundColor(0xFF1A1A2E.toInt())
                    holder.infoContainer?.setBackgroundColor(0xFF161528.toInt())
                    holder.titleText.setTextColor(Color.WHITE)
                    holder.yearText.setTextColor(0xFFAAAAAA.toInt())
                }
            }
        }

        /**
         * Clears the listeners on the root item view when it is recycled; onBindViewHolder sets
         * the card wrapper's listeners again on the next bind.
         */
        override fun onViewRecycled(holder: MovieVH) {
            super.onViewRecycled(holder)
            holder.view.onFocusChangeListener = null
            holder.view.setOnClickListener(null)
        }
    }
}
