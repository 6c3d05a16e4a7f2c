/*
 * Shows the movies of one category from a plugin source as a row of category chips, a row of
 * filter chips and a paged poster grid. onCreate resolves the source and category from the intent,
 * builds the views, then starts the category-chip, filter-chip and first-page loads. Background
 * threads and PluginManager callbacks hand their results back through a main-looper Handler.
 * Category clicks and filter-dialog choices both reset paging, clear the grid and reload page 1,
 * and a request counter lets only the newest page-1 request and the pages that follow it touch the
 * grid. A scroll listener fetches further pages near the end, and key listeners move D-pad focus
 * between the back button, both chip rows and the first grid row.
 */
package com.dortevo.smartyoutubetv2.tv.ui.movie

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter
import com.dortevo.smartyoutubetv2.common.misc.MotherActivity
import com.dortevo.smartyoutubetv2.common.plugin.models.CategoryItem
import com.dortevo.smartyoutubetv2.common.plugin.models.FallbackFilters
import com.dortevo.smartyoutubetv2.common.plugin.models.FilterConfig
import com.dortevo.smartyoutubetv2.common.plugin.models.FilterSortItem
import com.dortevo.smartyoutubetv2.common.plugin.models.FilterState
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem
import com.dortevo.smartyoutubetv2.common.plugin.models.PluginSource
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData
import com.dortevo.smartyoutubetv2.common.prefs.PluginManager
import com.dortevo.smartyoutubetv2.tv.util.GlideImageHelper

/**
 * Activity hiển thị danh sách phim theo thể loại.
 *
 * - Category chips: chọn thể loại hiện tại
 * - Filter chips: Sắp xếp, Thể loại, Quốc gia, Năm, Loại (mỗi chip mở dialog chọn)
 * - Movie Grid với LazyLoad (khi scroll đến cuối → load thêm)
 */
class MovieCategoryActivity : MotherActivity() {

    // Backdrop & Header
    private var mCategoryBackdrop: android.widget.ImageView? = null
    private var mCategoryTitle: android.widget.TextView? = null
    private var mCategoryBackButton: View? = null
    
    // Chips tabs
    private var mCategoryChipsGrid: HorizontalGridView? = null
    /**
     * Backs the category chip row; loadCategories fills it on the main thread once the plugin
     * returns the primary categories.
     */
    private var mCategoryChipsAdapter: ArrayObjectAdapter? = null
    private var mPluginManager: PluginManager? = null
    private var mCurrentSource: PluginSource? = null
    
    // Filter
    private var mCategoryFilterChipsGrid: HorizontalGridView? = null
    private var mCategoryFilterChipsAdapter: ArrayObjectAdapter? = null
    /**
     * Cached after the first successful fetch so loadCategoryFilterChips can rebuild the chips
     * without asking the plugin again; it stays null while the first fetch is pending or if the
     * plugin returned null.
     */
    private var mFilterConfig: FilterConfig? = null
    
    // Movies grid
    private var mCategoryMoviesGrid: androidx.recyclerview.widget.RecyclerView? = null
    /**
     * Created in setupViews, so any load that runs before setupViews would see null and skip its
     * UI updates through the safe calls.
     */
    var mCategoryMovieAdapter: CategoryMovieAdapter? = null
    /**
     * The same list object is handed to CategoryMovieAdapter, which mutates it in place, so the
     * deduplication in loadCategoryMovies and the focus check in the chip key listener read
     * exactly what the grid shows.
     */
    val mCategoryMovieList: MutableList<MovieItem> = mutableListOf()
    
    // Loading
    private var mCategoryLoading: android.widget.ProgressBar? = null

    /**
     * Every result from a worker thread or plugin callback is posted through this handler so views
     * and adapters are only touched on the main thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    
    // Selected category from intent
    private var mSelectedCategory: CategoryItem? = null

    private var mCategories: List<CategoryItem> = emptyList()

    // State
    var mCategoryFilterState = FilterState()
    /**
     * Holds the last page whose result was applied; the lazy-load listener increments it before
     * requesting, and loadCategoryMovies writes the page back when the response arrives.
     */
    var mCategoryPage = 1
    private var mLastClickedFilterIndex = 0 // index of last used filter for focus restore
    /**
     * Set while a next-page request is in flight so repeated scroll events do not start duplicate
     * requests; cleared by every response path and by resets.
     */
    var mCategoryLoadingMore = false
    /**
     * Only true after a page returned new items; the scroll listener checks it before asking for
     * another page.
     */
    var mCategoryHasMore = false
    /**
     * Bumped on each page-1 load; responses carrying an older id are dropped, so a slow reply for
     * a previous category or filter cannot overwrite the current grid.
     */
    private var mCategoryRequestId = 0

    /**
     * Plain RecyclerView adapter over a caller-owned list: it mutates that list directly and
     * reports clicks and focus changes back through the two lambdas.
     */
    class CategoryMovieAdapter(
        private val items: MutableList<MovieItem>,
        private val onItemClick: (MovieItem) -> Unit,
        private val onItemFocus: (MovieItem, Boolean) -> Unit
    ) : androidx.recyclerview.widget.RecyclerView.Adapter<CategoryMovieAdapter.MovieVH>() {

        /**
         * Replaces the whole content and rebinds everything; used for page 1 results.
         */
        fun setItems(newItems: List<MovieItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        /**
         * Appends a page and notifies only the inserted range, so cards already on screen are not
         * rebound; for example 20 existing items plus 20 new gives an insert at 20 with count 20.
         * An empty list returns before notifying.
         */
        fun addItems(newItems: List<MovieItem>) {
            if (newItems.isEmpty()) return
            val startPos = items.size
            items.addAll(newItems)
            notifyItemRangeInserted(startPos, newItems.size)
        }

        /**
         * Empties the shared list, so the grid shows nothing until the next setItems.
         */
        fun clear() {
            items.clear()
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        /**
         * The last three views are nullable and read with safe calls, so binding keeps working
         * when the inflated layout does not contain them.
         */
        class MovieVH(val view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
            val cardWrapper: androidx.cardview.widget.CardView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.movie_card_wrapper)
            val imageView: android.widget.ImageView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.movie_poster)
            val titleText: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.movie_title)
            val yearText: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.movie_year)
            val qualityText: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.movie_quality_badge)
            val sourceBadge: android.widget.TextView? = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.movie_source_badge)
            val episodeBadge: android.widget.TextView? = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.movie_episode_badge)
            val infoContainer: android.view.View? = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.movie_info_container)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieVH {
            val view = android.view.LayoutInflater.from(parent.context)
                .inflate(com.dortevo.smartyoutubetv2.tv.R.layout.movie_card, parent, false)
            
            // Lock card height.
            val height = (272 * parent.context.resources.displayMetrics.density).toInt()
            // The height is 272 dp converted to pixels, e.g. 544 px at density 2.0; it is only
            // applied when the inflated view already carries layout params.
            view.layoutParams?.apply {
                this.height = height
                view.layoutParams = this
            }
            
            return MovieVH(view)
        }

        override fun onBindViewHolder(holder: MovieVH, position: Int) {
            // Every visual property below is set in both branches because holders are reused and
            // would otherwise keep values from a previous movie.
            val movie = items[position]
            
            // Title
            holder.titleText.text = movie.name
            
            // Year
            if (!movie.year.isNullOrEmpty()) {
                // When the year is missing, the else branch keeps it INVISIBLE if a quality badge
                // is present and GONE if both are empty.
                holder.yearText.visibility = View.VISIBLE
                holder.yearText.text = movie.year
            } else {
                // Keep it invisible but taking up space for layout stability
                holder.yearText.visibility = if (movie.quality.isNullOrEmpty()) View.GONE else View.INVISIBLE
            }
            
            // Quality badge
            if (!movie.quality.isNullOrEmpty()) {
                holder.qualityText.visibility = View.VISIBLE
                holder.qualityText.text = movie.quality
            } else {
                holder.qualityText.visibility = View.GONE
            }

            // Source badge — strip parenthesized suffix
            if (!movie.source.isNullOrEmpty()) {
                // The non-greedy regex drops every parenthesized group together with the spaces
                // before it, so "Alpha (v2)" becomes "Alpha"; trim removes any leftover edge
                // spaces.
                val cleanSource = movie.source!!.replace(Regex("""\s*\(.*?\)"""), "").trim()
                holder.sourceBadge?.visibility = View.VISIBLE
                holder.sourceBadge?.text = cleanSource
            } else {
                holder.sourceBadge?.visibility = View.GONE
            }

            // Episode badge
            if (!movie.episodeCurrent.isNullOrEmpty()) {
                holder.episodeBadge?.visibility = View.VISIBLE
                holder.episodeBadge?.text = movie.episodeCurrent
            } else {
                holder.episodeBadge?.visibility = View.GONE
            }
            
            // Thumbnail - with fade-in for smooth loading
            holder.imageView.setPadding(0, 0, 0, 0)
            // Padding, background and scale type are reset each bind so a reused image view cannot
            // keep styling from an earlier item.
            holder.imageView.setBackgroundColor(0x00000000)
            holder.imageView.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            // takeIf turns an empty thumbnail string into null, so an empty thumbnail falls back
            // to the poster URL just like a missing one.
            val imgUrl = movie.thumbnailUrl?.takeIf { it.isNotEmpty() } ?: movie.posterUrl
            if (!imgUrl.isNullOrEmpty()) {
                // Glide shows the placeholder while loading and on error, and cross-fades the real
                // image in once it arrives.
                Glide.with(holder.imageView.context)
                    .load(GlideImageHelper.getGlideUrl(imgUrl))
                    .placeholder(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_movie_placeholder)
                    .error(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_movie_placeholder)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(holder.imageView)
            } else {
                holder.imageView.setImageResource(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_movie_placeholder)
            }

            // Focus - phóng to khi focus, chỉ ở cardWrapper
            holder.cardWrapper.isFocusable = true
            // Only the card wrapper takes focus and clicks; the root item view is made
            // non-focusable so D-pad focus and the scale effect land on the card itself.
            holder.cardWrapper.isClickable = true
            holder.view.isFocusable = false
            holder.view.isClickable = false
            
            holder.cardWrapper.setOnClickListener { onItemClick(movie) }
            // Focused cards grow to 108 percent and rise in Z over 150 ms; losing focus animates
            // back to scale 1 and Z 0.
            val focusScale = 1.08f
            
            holder.cardWrapper.setOnFocusChangeListener { cardView, hasFocus ->
                holder.titleText.isSelected = hasFocus
                if (hasFocus) {
                    // Both the item view and the card are brought to the front so the enlarged
                    // card is drawn over its neighbours instead of under them.
                    holder.view.bringToFront()
                    cardView.bringToFront()
                    cardView.animate()
                        .scaleX(focusScale).scaleY(focusScale)
                        .translationZ(12f).setDuration(150).start()
                    // Focused: white info panel, black titles
                    holder.cardWrapper.setCardBackgroundColor(0xFF1A1A2E.toInt()) // Consistent Dark Card
                    holder.infoContainer?.setBackgroundColor(0xFFFFFFFF.toInt())
                    holder.titleText.setTextColor(0xFF000000.toInt())
                    holder.yearText.setTextColor(0xFF333333.toInt())
                } else {
                    cardView.animate()
                        .scaleX(1.0f).scaleY(1.0f)
                        .translationZ(0f).setDuration(150).start()
                    holder.cardWrapper.setCardBackgroundColor(0xFF1A1A2E.toInt()) // Force Dark card restoration
                    holder.infoContainer?.setBackgroundColor(0xFF161528.toInt())
                    holder.titleText.setTextColor(0xFFFFFFFF.toInt())
                    holder.yearText.setTextColor(0xFFAAAAAA.toInt())
                }
                // The activity uses this callback to swap the backdrop image when a card gains
                // focus.
                onItemFocus(movie, hasFocus)
            }
        }

        override fun onViewRecycled(holder: MovieVH) {
            super.onViewRecycled(holder)
            holder.view.onFocusChangeListener = null
            holder.view.setOnClickListener(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation is requested before super.onCreate and setContentView so the layout is
        // inflated for the chosen orientation.
        requestedOrientation = if (GeneralData.instance(this).isPhoneMode)
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        super.onCreate(savedInstanceState)
        setContentView(com.dortevo.smartyoutubetv2.tv.R.layout.activity_movie_category)

        mPluginManager = PluginManager.instance(this)

        // Get source from intent or active
        val sourceTitle = intent.getStringExtra("source_url")
        // The extra is compared with each source's url, scriptUrl and id; if nothing matches,
        // mCurrentSource stays null and every load method below returns early, leaving an empty
        // screen.
        mCurrentSource = if (!sourceTitle.isNullOrEmpty()) {
            mPluginManager?.getSources()?.find { 
                it.url == sourceTitle || it.scriptUrl == sourceTitle || it.id == sourceTitle 
            }
        } else {
            mPluginManager?.getActiveSource()
        }

        // Get selected category from intent
        val categorySlug = intent.getStringExtra("category_slug") ?: ""
        // A missing name falls back to the slug, and a missing slug becomes an empty string.
        val categoryName = intent.getStringExtra("category_name") ?: categorySlug
        mSelectedCategory = CategoryItem(categoryName, categorySlug)

        // Initialize views
        mCategoryBackdrop = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.category_backdrop)
        mCategoryTitle = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.category_title)
        mCategoryBackButton = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.btn_category_back)
        mCategoryChipsGrid = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.category_chips_grid)
        mCategoryFilterChipsGrid = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.category_filter_chips_grid)
        mCategoryMoviesGrid = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.category_movies_grid)
        mCategoryLoading = findViewById(com.dortevo.smartyoutubetv2.tv.R.id.category_loading)

        mCategoryTitle?.text = "Thể loại: $categoryName"

        // setupViews must run first because the loads write into adapters it creates; the three
        // loads then run independently and may finish in any order.
        setupViews()
        loadCategories()
        loadCategoryFilterChips()
        loadCategoryMovies(categorySlug, page = 1)
    }

    private fun calculateNoOfColumns(): Int {
        val displayMetrics = resources.displayMetrics
        // Columns come from the screen width in dp divided by 170 and truncated, never below 2: a
        // 960 dp wide screen gives 5 columns, a 300 dp screen gives 2.
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density
        val targetCardWidthDp = 170f 
        return (screenWidthDp / targetCardWidthDp).toInt().coerceAtLeast(2)
    }

    private fun setupViews() {
        // Back button
        mCategoryBackButton?.setOnClickListener { finish() }
        // From the back button, DOWN goes to the category chips, RIGHT to the filter chips, and UP
        // is consumed so focus cannot leave the screen upward.
        mCategoryBackButton?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> { mCategoryChipsGrid?.requestFocus(); true }
                    KeyEvent.KEYCODE_DPAD_UP -> true
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { mCategoryFilterChipsGrid?.requestFocus(); true }
                    else -> false
                }
            } else false
        }
        
        // Filter chips grid and category chips grid
        val filterSpacingPx = (10 * resources.displayMetrics.density).toInt()
        // Both chip rows share the same 10 dp spacing and vertical centering.
        mCategoryFilterChipsGrid?.setItemSpacing(filterSpacingPx)
        mCategoryFilterChipsGrid?.setGravity(Gravity.CENTER_VERTICAL)
        
        mCategoryChipsGrid?.setItemSpacing(filterSpacingPx)
        mCategoryChipsGrid?.setGravity(Gravity.CENTER_VERTICAL)

        val categoryChipPresenter = CategoryChipPresenter()
        mCategoryChipsAdapter = ArrayObjectAdapter(categoryChipPresenter)
        // The leanback ItemBridgeAdapter lets a HorizontalGridView show an ArrayObjectAdapter
        // through the given presenter.
        mCategoryChipsGrid?.adapter = ItemBridgeAdapter(mCategoryChipsAdapter)

        val filterPresenter = CategoryFilterChipPresenter()
        mCategoryFilterChipsAdapter = ArrayObjectAdapter(filterPresenter)
        mCategoryFilterChipsGrid?.adapter = ItemBridgeAdapter(mCategoryFilterChipsAdapter)
        
        // In the filter row, UP is consumed, DOWN jumps to the category chips, and LEFT on the
        // first chip goes to the back button; every other key keeps default handling.
        mCategoryFilterChipsGrid?.setOnKeyInterceptListener { event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) return@setOnKeyInterceptListener true
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { mCategoryChipsGrid?.requestFocus(); return@setOnKeyInterceptListener true }
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && (mCategoryFilterChipsGrid?.selectedPosition ?: 0) <= 0) {
                    mCategoryBackButton?.requestFocus(); return@setOnKeyInterceptListener true
                }
            }
            false
        }

        mCategoryChipsGrid?.setOnKeyInterceptListener { event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) { mCategoryFilterChipsGrid?.requestFocus(); return@setOnKeyInterceptListener true }
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Focus only moves down into the grid when it has items and is visible;
                    // otherwise the event falls through to default focus search.
                    if (mCategoryMovieList.isNotEmpty() && mCategoryMoviesGrid?.visibility == View.VISIBLE) {
                        mCategoryMoviesGrid?.requestFocus(); return@setOnKeyInterceptListener true
                    }
                } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && (mCategoryChipsGrid?.selectedPosition ?: 0) <= 0) {
                    mCategoryBackButton?.requestFocus(); return@setOnKeyInterceptListener true
                }
            }
            false
        }

        // Movies grid (GridLayoutManager + internal adapter)
        mCategoryMovieAdapter = CategoryMovieAdapter(
            items = mCategoryMovieList,
            onItemClick = { movie -> openMovieDetail(movie) },
            onItemFocus = { movie, hasFocus -> if (hasFocus) updateCategoryBackdrop(movie) }
        )

        val spanCount = calculateNoOfColumns()
        val layoutManager = androidx.recyclerview.widget.GridLayoutManager(this, spanCount)
        // Without an item animator, setItems and addItems update the grid immediately with no
        // change animations.
        mCategoryMoviesGrid?.setItemAnimator(null)
        mCategoryMoviesGrid?.layoutManager = layoutManager
        mCategoryMoviesGrid?.adapter = mCategoryMovieAdapter

        // DPAD_UP from first row → move focus to category chips grid
        mCategoryMoviesGrid?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // The focused view may be a child inside a card, so it is mapped to the containing
                // item view before asking the layout manager for its adapter position.
                val lm = mCategoryMoviesGrid?.layoutManager as? androidx.recyclerview.widget.GridLayoutManager
                val focusedView = mCategoryMoviesGrid?.findFocus()?.let { v ->
                    mCategoryMoviesGrid?.findContainingItemView(v) ?: v
                }
                // With 5 columns, positions 0 to 4 send UP to the category chips; position 7, or
                // no focused view (-1), keeps default handling.
                val pos = if (focusedView != null && lm != null) lm.getPosition(focusedView) else -1
                val columns = lm?.spanCount ?: spanCount
                // First row = position 0..(columns-1)
                if (pos in 0 until columns) {
                    mCategoryChipsGrid?.requestFocus()
                    return@setOnKeyListener true
                }
            }
            false
        }
    }

    /**
     * Called on every card focus gain and loads that movie's backdrop into the header image.
     */
    private fun updateCategoryBackdrop(movie: MovieItem) {
        val backdrop = mCategoryBackdrop ?: return
        // The backdrop URL is preferred; an empty one falls back to the poster, and if both are
        // empty the current backdrop stays.
        val url = if (!movie.backdropUrl.isNullOrEmpty()) movie.backdropUrl else movie.posterUrl
        if (!url.isNullOrEmpty()) {
            try {
                // The application context is used for this request rather than the image view's
                // context.
                Glide.with(backdrop.context.applicationContext)
                    .load(GlideImageHelper.getGlideUrl(url))
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(backdrop)
            } catch (e: Exception) {}
        }
    }

    private fun loadCategories() {
        val source = mCurrentSource ?: return
        // The category fetch runs on a plain worker thread, and only the adapter update is posted
        // back to the main thread.
        Thread {
            val categories = mPluginManager?.getPrimaryCategories(source) ?: emptyList()
            mCategories = categories
            mHandler.post {
                mCategoryChipsAdapter?.clear()
                mCategoryChipsAdapter?.addAll(0, categories.toList())
                // Select current category
                val index = categories.indexOfFirst { it.slug == mSelectedCategory?.slug }
                if (index >= 0) mCategoryChipsGrid?.setSelectedPosition(index)
            }
        }.start()
    }

    // ─── Category filter chips ───────────────────────────────────

    private fun loadCategoryFilterChips() {
        // Without a source nothing is fetched, so no filter chips are shown.
        val source = mCurrentSource ?: return
        // If we already have the config, use it directly
        mCategoryFilterChipsAdapter?.clear()
        
        // Once the config is cached, chips are rebuilt synchronously with the current filter state
        // and no new fetch.
        mFilterConfig?.let {
            populateCategoryFilterChips(it)
            return
        }
        
        Thread {
            // The fetch may return null; the post below then caches null and populates with
            // fallbacks, so the next call fetches again.
            val fc = mPluginManager?.getFilterConfig(source)
            mHandler.post {
                mFilterConfig = fc
                populateCategoryFilterChips(fc)
            }
        }.start()
    }

    /**
     * Adds exactly five chips in the fixed order sort, genre, country, year, type; these positions
     * 0 to 4 match the indices the filter chip presenter passes to onCategoryFilterChanged.
     */
    private fun populateCategoryFilterChips(fc: FilterConfig?) {
        // Sort
        val sortOpts = fc?.sort?.map { s: FilterSortItem -> CategoryItem(s.name, s.value) } ?: emptyList()
        val sortLabel = if (mCategoryFilterState.selectedSort != null) "Sắp xếp: ${mCategoryFilterState.selectedSort?.name}" else "Sắp xếp"
        // The selected sort is converted into a CategoryItem so the dialog can compare it by slug
        // like the other filters.
        mCategoryFilterChipsAdapter?.add(FilterChipData("sort", sortLabel, sortOpts, mCategoryFilterState.selectedSort?.let { CategoryItem(it.name, it.value) }))

        // Genre (Thể loại)
        val genreOpts = fc?.effectiveGenres()?.takeIf { it.isNotEmpty() } ?: FallbackFilters.defaultGenres
        val genreLabel = if (mCategoryFilterState.selectedGenre != null) "Thể loại: ${mCategoryFilterState.selectedGenre?.name}" else "Thể loại"
        mCategoryFilterChipsAdapter?.add(FilterChipData("genre", genreLabel, genreOpts, mCategoryFilterState.selectedGenre))

        // Country (Quốc gia)
        val countryOpts = fc?.effectiveCountries()?.takeIf { it.isNotEmpty() } ?: FallbackFilters.defaultCountries
        val countryLabel = if (mCategoryFilterState.selectedCountry != null) "Quốc gia: ${mCategoryFilterState.selectedCountry?.name}" else "Quốc gia"
        mCategoryFilterChipsAdapter?.add(FilterChipData("country", countryLabel, countryOpts, mCategoryFilterState.selectedCountry))

        // Year (Năm)
        val yearOpts = fc?.effectiveYears()?.takeIf { it.isNotEmpty() } ?: FallbackFilters.defaultYears
        val yearLabel = if (mCategoryFilterState.selectedYear != null) "Năm: ${mCategoryFilterState.selectedYear?.name}" else "Năm"
        mCategoryFilterChipsAdapter?.add(FilterChipData("year", yearLabel, yearOpts, mCategoryFilterState.selectedYear))

        // Type (Loại phim)
        val typeOpts = fc?.effectiveTypes()?.takeIf { it.isNotEmpty() } ?: listOf(
            CategoryItem("Phim bộ", "series"),
            CategoryItem("Phim lẻ", "single")
        )
        val typeLabel = if (mCategoryFilterState.selectedType != null) "Loại: ${mCategoryFilterState.selectedType?.name}" else "Loại"
        mCategoryFilterChipsAdapter?.add(FilterChipData("type", typeLabel, typeOpts, mCategoryFilterState.selectedType))

        // After all items added, select the last used filter chip
        mHandler.post {
            val gridSize = mCategoryFilterChipsAdapter?.size() ?: 0
            if (gridSize > 0) {
                val targetPos = mLastClickedFilterIndex.coerceIn(0, gridSize - 1)
                mCategoryFilterChipsGrid?.setSelectedPosition(targetPos)
            }
        }
    }

    /**
     * Resets paging and empties the grid before reloading, remembering which chip was used so
     * focus returns to it after the chips are rebuilt.
     */
    fun onCategoryFilterChanged(filterIndex: Int = 0) {
        mLastClickedFilterIndex = filterIndex
        mCategoryPage = 1
        mCategoryHasMore = false
        mCategoryLoadingMore = false
        mCategoryMovieAdapter?.clear()
        val slug = mSelectedCategory?.slug ?: return
        // Rebuilds the chips so their labels show the new selection, then fetches page 1 with the
        // updated filters.
        loadCategoryFilterChips()
        loadCategoryMovies(slug, page = 1)
    }

    private fun loadCategoryMovies(slug: String, page: Int) {
        val source = mCurrentSource ?: return
        // Only page 1 shows the full-screen spinner; later pages load silently.
        if (page == 1) { mCategoryLoading?.visibility = View.VISIBLE; mCategoryLoadingMore = false }
        // Filters are sent only when at least one is active; otherwise null is passed and the
        // plugin builds an unfiltered URL.
        val filterParams = if (mCategoryFilterState.hasActiveFilters()) mCategoryFilterState.toMap() else null
        // Page 1 takes a fresh id and later pages reuse the current one: if the id is 3, page 2
        // also carries 3, and a filter change in between raises it to 4 so the page-2 reply is
        // ignored.
        val requestId = if (page == 1) ++mCategoryRequestId else mCategoryRequestId
        // Two async steps: the plugin first resolves the list URL, then fetches and parses it; a
        // null URL goes to the else branch below.
        mPluginManager?.getUrlList(source, slug, "", page, filterParams) { url ->
            if (url != null) {
                mPluginManager?.fetchAndParseList(source, url) { result ->
                    mHandler.post {
                        // A reply from an outdated request returns before touching any state,
                        // including the spinner and the loading flag.
                        if (requestId != mCategoryRequestId) return@post
                        mCategoryLoading?.visibility = View.GONE
                        mCategoryLoadingMore = false
                        val items = result?.items
                        if (!items.isNullOrEmpty()) {
                            if (page == 1) {
                                mCategoryMovieAdapter?.setItems(items)
                                // A non-empty first page always enables lazy loading; the stop
                                // condition is only detected on a later page.
                                mCategoryHasMore = true // assume has more until next pageful is confirmed
                            } else {
                                // Deduplicate by slug before adding 
                                val existingSlugs = mCategoryMovieList.map { it.slug }.toSet()
                                val newItems = items.filter { it.slug !in existingSlugs }
                                if (newItems.isNotEmpty()) {
                                    mCategoryMovieAdapter?.addItems(newItems)
                                    mCategoryHasMore = true
                                } else {
                                    mCategoryHasMore = false
                                }
                            }
                        } else {
                            // No new items — end of list
                            if (page == 1) mCategoryMovieAdapter?.clear()
                            // An empty or null result ends paging; on page 1 it also clears any
                            // items still in the grid.
                            mCategoryHasMore = false
                        }
                        // Records the applied page even when nothing was added, keeping it in line
                        // with the increment done by the scroll listener.
                        mCategoryPage = page
                        // The scroll listener is reinstalled after each page that may have more,
                        // so it always captures the current slug.
                        if (mCategoryHasMore) setupCategoryLazyLoad(slug)
                    }
                }
            } else {
                // A null URL ends loading with no more pages, again only for the current request.
                mHandler.post {
                    if (requestId != mCategoryRequestId) return@post
                    mCategoryLoading?.visibility = View.GONE
                    mCategoryLoadingMore = false
                    mCategoryHasMore = false
                }
            }
        }
    }

    /**
     * Existing scroll listeners are removed first so exactly one listener drives paging and a
     * previous category's slug is not reused.
     */
    fun setupCategoryLazyLoad(slug: String) {
        val grid = mCategoryMoviesGrid ?: return
        grid.clearOnScrollListeners()
        grid.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lm = recyclerView.layoutManager as? androidx.recyclerview.widget.GridLayoutManager ?: return
                val totalItems = lm.itemCount
                val lastVisiblePos = lm.findLastVisibleItemPosition()
                // A new page starts once the last visible position reaches six before the end:
                // with 40 items, position 34 triggers it and 33 does not.
                if (!mCategoryLoadingMore && mCategoryHasMore && totalItems > 0 && lastVisiblePos >= totalItems - 6) {
                    // The flag is set and the page incremented before the request starts so later
                    // scroll events in the same gesture see the load as in flight.
                    mCategoryLoadingMore = true
                    mCategoryPage++
                    loadCategoryMovies(slug, mCategoryPage)
                }
            }
        })
    }

    // ─── Dialog helpers ──────────────────────────────────────────

    private fun showFilterOptionDialog(
        title: String,
        options: List<CategoryItem>,
        currentSelection: CategoryItem?,
        onSelected: (CategoryItem?) -> Unit
    ) {
        // A leading "all" option with an empty slug is added; picking it is reported as null,
        // which clears that filter.
        val allOpts = listOf(CategoryItem("Tất cả", "")) + options
        val presenter = AppDialogPresenter.instance(this)
        
        val items = allOpts.map { opt ->
            val isSelected = if (currentSelection == null) opt.slug.isNullOrEmpty() else opt.slug == currentSelection.slug
            com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem.from(
                opt.name,
                {
                    // The dialog is closed before the callback, which starts a reload and rebuilds
                    // the chips.
                    presenter.closeDialog()
                    onSelected(if (opt.slug.isNullOrEmpty()) null else opt)
                },
                isSelected
            )
        }
        // All options go into one radio group titled by the filter name, then the dialog is shown.
        presenter.appendRadioCategory(title, items)
        presenter.showDialog(title)
    }

    // ─── Open movie detail ───────────────────────────────────────

    private fun openMovieDetail(movie: MovieItem) {
        // The whole movie is passed as JSON together with its slug, so the detail screen can
        // render before loading more.
        val intent = Intent(this, MovieDetailActivity::class.java).apply {
            putExtra("movie_json", Gson().toJson(movie))
            putExtra("movie_slug", movie.slug)
            // The source extra prefers the movie's own URL, then its source field, then the
            // current source's URL.
            putExtra("source_url", movie.url ?: movie.source ?: mCurrentSource?.url)
            // CLEAR_TOP with SINGLE_TOP reuses an existing detail activity in the task instead of
            // stacking another copy.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Standard fade in and fade out animations replace the default transition.
        val options = androidx.core.app.ActivityOptionsCompat.makeCustomAnimation(
            this, android.R.anim.fade_in, android.R.anim.fade_out)
        startActivity(intent, options.toBundle())
    }

    // ─── Category chip presenter (for category_chips_grid — plain text chips) ─

    inner class CategoryChipPresenter : Presenter() {
        /**
         * Builds a 34 dp high pill TextView with 14 dp side padding and a 10 dp end margin,
         * focusable and clickable so leanback focus and OK presses reach it.
         */
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val density = parent.context.resources.displayMetrics.density

            val textView = TextView(parent.context)
            val widthPx = FrameLayout.LayoutParams.WRAP_CONTENT
            val heightPx = (34 * density).toInt()
            textView.layoutParams = FrameLayout.LayoutParams(widthPx, heightPx).apply {
                marginEnd = (10 * density).toInt()
                gravity = Gravity.CENTER_VERTICAL
            }
            val hPad = (14 * density).toInt()
            textView.setPadding(hPad, 0, hPad, 0)
            textView.textSize = 14f
            textView.gravity = Gravity.CENTER
            textView.isFocusable = true
            textView.isClickable = true
            textView.setBackgroundResource(com.dortevo.smartyoutubetv2.tv.R.drawable.filter_chip_bg)
            return ViewHolder(textView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            val category = item as CategoryItem
            val textView = viewHolder.view as TextView
            // The chip is marked selected when its slug matches the active category; the selected
            // state is also read by the chip background drawable.
            val isSelected = category.slug == mSelectedCategory?.slug

            textView.text = category.name
            textView.isSelected = isSelected

            // Focus always gets the focused text color; it is re-evaluated on every focus change
            // and once when bound.
            fun updateColors(hasFocus: Boolean) {
                when {
                    hasFocus -> textView.setTextColor(0xFF000000.toInt())
                    textView.isSelected -> textView.setTextColor(0xFFFFFFFF.toInt())
                    else -> textView.setTextColor(0xFFFFFFFF.toInt())
                }
            }
            updateColors(textView.hasFocus())
            textView.setOnFocusChangeListener { _, hasFocus -> updateColors(hasFocus) }

            // Clicking the chip of the category already shown does nothing; any other chip
            // switches category and starts over from page 1.
            textView.setOnClickListener {
                if (category.slug != mSelectedCategory?.slug) {
                    mSelectedCategory = category
                    mCategoryTitle?.text = "Thể loại: ${category.name}"
                    mCategoryPage = 1
                    mCategoryHasMore = false
                    mCategoryLoadingMore = false
                    mCategoryMovieAdapter?.clear()
                    // Filters are cleared on a category switch, so the new category loads
                    // unfiltered and the chips rebuild with plain labels.
                    mCategoryFilterState.clear()
                    // Refresh chips to update selection style
                    mCategoryChipsAdapter?.notifyArrayItemRangeChanged(0, mCategoryChipsAdapter?.size() ?: 0)
                    // Reload filter chips for new category
                    loadCategoryFilterChips()
                    loadCategoryMovies(category.slug, page = 1)
                }
            }
        }

        /**
         * Listeners are removed on unbind so a recycled chip cannot fire callbacks for the
         * category it showed before.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            viewHolder.view.onFocusChangeListener = null
            viewHolder.view.setOnClickListener(null)
        }
    }

    // ─── Category filter chip presenter ─

    inner class CategoryFilterChipPresenter : Presenter() {
        /**
         * Builds the same pill-shaped TextView as the category chips.
         */
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val density = parent.context.resources.displayMetrics.density
            val textView = TextView(parent.context)
            val widthPx = FrameLayout.LayoutParams.WRAP_CONTENT
            val heightPx = (34 * density).toInt()
            textView.layoutParams = FrameLayout.LayoutParams(widthPx, heightPx).apply {
                marginEnd = (10 * density).toInt()
                gravity = Gravity.CENTER_VERTICAL
            }
            val hPad = (14 * density).toInt()
            textView.setPadding(hPad, 0, hPad, 0)
            textView.textSize = 14f
            textView.gravity = Gravity.CENTER
            textView.isFocusable = true
            textView.isClickable = true
            textView.setBackgroundResource(com.dortevo.smartyoutubetv2.tv.R.drawable.filter_chip_bg)
            return ViewHolder(textView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            val chip = item as FilterChipData
            val textView = viewHolder.view as TextView
            textView.text = chip.label
            
            // A filter chip shows as selected whenever that filter has a value.
            val hasSelected = chip.current != null
            textView.isSelected = hasSelected
            
            // Unfocused, unselected chips use a dimmer text color than selected ones.
            fun updateColors(hasFocus: Boolean) {
                if (hasFocus) {
                    textView.setTextColor(0xFF000000.toInt())
                } else if (textView.isSelected) {
                    textView.setTextColor(0xFFFFFFFF.toInt())
                } else {
                    textView.setTextColor(0xFFE0E0E0.toInt())
                }
            }
            updateColors(textView.hasFocus())
            textView.setOnFocusChangeListener { _, hasFocus -> updateColors(hasFocus) }
            
            textView.setOnClickListener {
                // The dialog title is the label up to the first colon, so "Năm: 2020" gives "Năm";
                // each choice writes one field of the filter state and reloads with that chip's
                // fixed index 0 to 4 so focus returns to it.
                showFilterOptionDialog(chip.label.substringBefore(":"), chip.options, chip.current) { selected ->
                    // Update state
                    when (chip.kind) {
                        "sort" -> { mCategoryFilterState.selectedSort = selected?.let { FilterSortItem(it.name, it.slug) }; onCategoryFilterChanged(0) }
                        "genre" -> { mCategoryFilterState.selectedGenre = selected; onCategoryFilterChanged(1) }
                        "country" -> { mCategoryFilterState.selectedCountry = selected; onCategoryFilterChanged(2) }
                        "year" -> { mCategoryFilterState.selectedYear = selected; onCategoryFilterChanged(3) }
                        "type" -> { mCategoryFilterState.selectedType = selected; onCategoryFilterChanged(4) }
                    }
                }
            }
        }

        /**
         * Clears listeners so a recycled filter chip cannot open a dialog for an old chip.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            viewHolder.view.onFocusChangeListener = null
            viewHolder.view.setOnClickListener(null)
        }
    }

    // Chip class holding a filter's label, options and current selection
    class FilterChipData(val kind: String, val label: String, val options: List<CategoryItem>, val current: CategoryItem?)
}
