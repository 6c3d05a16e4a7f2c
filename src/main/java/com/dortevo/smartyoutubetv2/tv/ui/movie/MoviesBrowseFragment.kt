/*
 * Builds a TV movie home screen as one vertical grid of rows: a toolbar of chips, a banner for the
 * first loaded movie, a watch-history row, a category row when categories exist, and one card row
 * per home section of the active plugin source. Loading runs in two stages. First, a background
 * thread fetches the source's categories and home sections. Then loadAllRows asks the plugin
 * manager for each section's list and appends rows on the main thread as results arrive.
 * Home-content and section callbacks carry the mLoadId they started with and check mLoadCanceled,
 * so a newer load, a source switch or the 8-second timeout makes older callbacks drop their
 * results. Cards and chips open detail, search or category activities, passing the source URL as
 * an extra.
 */
package com.dortevo.smartyoutubetv2.tv.ui.movie

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.VerticalGridView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.gson.Gson
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.DnsSettingsPresenter
import com.dortevo.smartyoutubetv2.common.plugin.models.CategoryItem
import com.dortevo.smartyoutubetv2.common.plugin.models.HomeSection
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem
import com.dortevo.smartyoutubetv2.common.plugin.models.PluginSource
import com.dortevo.smartyoutubetv2.common.prefs.MovieHistoryManager
import com.dortevo.smartyoutubetv2.common.prefs.PluginManager
import com.dortevo.smartyoutubetv2.tv.presenter.CustomListRowPresenter
import com.dortevo.smartyoutubetv2.tv.presenter.MovieCardPresenter
import com.dortevo.smartyoutubetv2.tv.util.GlideImageHelper

class MoviesBrowseFragment : Fragment() {
    /**
     * Image view filled by updateBackdrop whenever the banner is first inserted or gains focus.
     */
    private var mBackdropView: ImageView? = null
    /**
     * The single vertical grid that holds every row; internal, so code elsewhere in the module can
     * reach it.
     */
    internal var mMainGrid: VerticalGridView? = null
    internal var mLoadingProgress: ProgressBar? = null
    /**
     * Row list behind mMainGrid. Index 0 holds the ToolbarRowItem, and the history row is
     * positioned relative to the BannerItem found in this list.
     */
    private var mRowsAdapter: ArrayObjectAdapter? = null
    /**
     * Set while the toolbar row is bound and cleared on unbind, so DNS updates reach the chip only
     * while it is bound.
     */
    private var mDnsButton: TextView? = null

    /**
     * Registered in onCreate and removed in onDestroy. Posting through mHandler keeps the chip
     * update on the main looper whatever thread reports the change, and the null-safe call skips
     * the update while no toolbar is bound.
     */
    private val mDnsChangeListener = DnsSettingsPresenter.OnDnsChangeListener { newDnsShort ->
        mHandler.post {
            mDnsButton?.let { btn ->
                val arrow = "\uD83C\uDF10"
                btn.text = "$arrow $newDnsShort"
            }
        }
    }

    private var mPluginManager: PluginManager? = null

    /**
     * Primary categories of the last home-content fetch; it and mHomeSections are replaced
     * together on the main thread once the background fetch returns.
     */
    private var mCategories = emptyList<CategoryItem>()
    private var mHomeSections = emptyList<HomeSection>()
    /**
     * Kept so updateHistoryRow can update or remove the existing history row in place instead of
     * adding a second one; both fields are reset at the start of each load.
     */
    private var mHistoryListRow: ListRow? = null
    private var mHistoryAdapter: ArrayObjectAdapter? = null
    private var mCategoriesAdapter: ArrayObjectAdapter? = null
    /**
     * Null until loadSources picks a source, and onResume uses that to choose between a first load
     * and a history refresh.
     */
    private var mCurrentSource: PluginSource? = null
    /**
     * Grid selection saved in onPause. The value -1 means nothing was saved, and restoreFocus
     * ignores any value that is not a valid row index.
     */
    private var mSavedGridPosition: Int = -1
    /**
     * Set when the first non-empty section places the banner, which is followed by the history and
     * category rows; reset for each load. finishLoading adds history and categories itself only
     * while this stays false.
     */
    private var mBannerInserted = false

    /**
     * Volatile because the loader thread reads it and mLoadId. Setting it aborts the running load,
     * while bumping mLoadId makes callbacks from earlier loads compare unequal and drop out.
     */
    @Volatile
    internal var mLoadCanceled = false
    @Volatile
    internal var mLoadId = 0L
    /**
     * Main-looper handler that moves plugin callbacks and thread results onto the UI thread and
     * runs the load timeout.
     */
    internal val mHandler = Handler(Looper.getMainLooper())
    /**
     * Posted 8000 ms after loadHomeContent starts and removed once home content arrives. If it
     * fires first, it cancels the load, keeps a toolbar, and adds whatever history and category
     * rows finishLoading can. It then shows the grid, returns focus to it and shows a toast asking
     * the user to pick another source.
     */
    private val mLoadTimeoutRunnable = Runnable {
        mLoadCanceled = true
        mLoadingProgress?.visibility = View.GONE
        ensureToolbarRow()
        finishLoading()
        if (mMainGrid?.visibility != View.VISIBLE) {
            mMainGrid?.visibility = View.VISIBLE
        }
        mMainGrid?.post { mMainGrid?.requestFocus() }
        context?.let {
            Toast.makeText(
                it,
                "Nguồn phim không phản hồi, hãy chọn nguồn khác",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Gets the shared PluginManager and registers for DNS changes; the matching removal in
     * onDestroy keeps the listener from outliving the fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPluginManager = PluginManager.instance(requireContext())
        DnsSettingsPresenter.addListener(mDnsChangeListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        DnsSettingsPresenter.removeListener(mDnsChangeListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The views must be looked up before setupRows runs, because it attaches its bridge
        // adapter to mMainGrid through a null-safe call that would otherwise do nothing.
        val view = inflater.inflate(
            com.dortevo.smartyoutubetv2.tv.R.layout.fragment_movies_modern,
            container, false
        )

        mBackdropView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.movies_backdrop)
        mMainGrid = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.movies_main_grid)
        mLoadingProgress = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.movies_loading_progress)

        setupRows()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Retitles the DNS chip, which otherwise keeps the text it had when it was bound.
        context?.let {
            mDnsButton?.text = "🌐 ${DnsSettingsPresenter.getShortDnsName(it)}"
        }
        // The first resume starts loading. Later resumes, such as returning from a detail screen,
        // only refresh the history row, so newly watched movies appear without reloading the
        // sections.
        if (mCurrentSource == null) {
            loadSources()
        } else {
            updateHistoryRow()
        }
    }

    override fun onPause() {
        super.onPause()
        // Remembers the selected row so restoreFocus can return to it.
        mMainGrid?.let { mSavedGridPosition = it.selectedPosition }
    }

    /**
     * Returns false when the grid or rows are not ready, so the caller can handle focus. Otherwise
     * it selects the saved row if it is still in range and focuses the grid. For example, a saved
     * 5 with 4 rows leaves the current selection.
     */
    fun restoreFocus(): Boolean {
        val grid = mMainGrid ?: return false
        val adapter = mRowsAdapter ?: return false
        if (adapter.size() > 0) {
            val count = adapter.size()
            if (mSavedGridPosition in 0 until count) {
                grid.selectedPosition = mSavedGridPosition
            }
            grid.requestFocus()
            return true
        }
        return false
    }

    /**
     * Maps each row object type to its presenter through ClassPresenterSelector, and seeds the
     * list with a toolbar so the grid starts with a focusable first row.
     */
    private fun setupRows() {
        val classPresenterSelector = ClassPresenterSelector()
        classPresenterSelector.addClassPresenter(ToolbarRowItem::class.java, ToolbarRowPresenter())
        classPresenterSelector.addClassPresenter(BannerItem::class.java, BannerPresenter())
        classPresenterSelector.addClassPresenter(ListRow::class.java, CustomListRowPresenter())
        classPresenterSelector.addClassPresenter(LoadMoreItem::class.java, LoadMorePresenter())

        mRowsAdapter = ArrayObjectAdapter(classPresenterSelector)
        mRowsAdapter!!.add(ToolbarRowItem())

        val bridgeAdapter = ItemBridgeAdapter(mRowsAdapter as ArrayObjectAdapter)
        // Adjusts each row's root view at bind time. The banner root becomes a click and focus
        // target that opens its movie, while list rows and the toolbar leave focus to their
        // children.
        bridgeAdapter.setAdapterListener(object : ItemBridgeAdapter.AdapterListener() {
            override fun onBind(viewHolder: ItemBridgeAdapter.ViewHolder) {
                val item = viewHolder.item
                when (item) {
                    is BannerItem -> {
                        viewHolder.itemView.isFocusable = true
                        viewHolder.itemView.isClickable = true
                        viewHolder.itemView.setOnClickListener {
                            openMovieDetail(item.movie)
                        }
                    }
                    is ListRow, is ToolbarRowItem -> {
                        viewHolder.itemView.isFocusable = false
                    }
                }

                // Chains onto any listener already on the view, then reloads the backdrop whenever
                // the banner takes focus.
                val originalFocusListener = viewHolder.itemView.onFocusChangeListener
                viewHolder.itemView.setOnFocusChangeListener { v, hasFocus ->
                    originalFocusListener?.onFocusChange(v, hasFocus)
                    if (hasFocus && item is BannerItem) {
                        updateBackdrop(item.movie)
                    }
                }
            }

            // Drops the click listener so a recycled view does not open the previous banner's
            // movie.
            override fun onUnbind(viewHolder: ItemBridgeAdapter.ViewHolder) {
                viewHolder.itemView.setOnClickListener(null)
            }
        })

        mMainGrid?.adapter = bridgeAdapter
    }

    /**
     * Adds a toolbar at index 0 only when none is present, so calls from the timeout after a load
     * has reset the rows never add a second one.
     */
    private fun ensureToolbarRow() {
        val adapter = mRowsAdapter ?: return
        var hasToolbar = false
        for (i in 0 until adapter.size()) {
            if (adapter.get(i) is ToolbarRowItem) {
                hasToolbar = true
                break
            }
        }
        if (!hasToolbar) {
            adapter.add(0, ToolbarRowItem())
        }
    }

    // ========== LOAD DATA ==========
    private fun loadSources() {
        // Prefers the source stored as active and falls back to the first configured one. With no
        // sources, the spinner is hidden and only the toolbar row remains.
        val sources = mPluginManager?.getSources() ?: emptyList()
        if (sources.isNotEmpty()) {
            mCurrentSource = mPluginManager?.getActiveSource() ?: sources.first()
            loadHomeContent()
        } else {
            mLoadingProgress?.visibility = View.GONE
            ensureToolbarRow()
        }
    }

    /**
     * Starts a new load generation. Bumping mLoadId makes callbacks that compare it ignore earlier
     * loads, and the row list is reset to just a toolbar.
     */
    private fun loadHomeContent() {
        mLoadCanceled = false
        mLoadId++
        val currentLoadId = mLoadId

        mLoadingProgress?.visibility = View.VISIBLE

        mRowsAdapter?.clear()
        mRowsAdapter?.add(ToolbarRowItem())
        mHistoryListRow = null
        mHistoryAdapter = null
        mBannerInserted = false

        mCategories = emptyList()
        // Clearing the old adapter empties it, so finishLoading skips the category row until new
        // categories are installed.
        mCategoriesAdapter?.clear()

        val source = mCurrentSource ?: run {
            mLoadingProgress?.visibility = View.GONE
            return
        }

        // Removing the pending timeout first keeps a single timeout pending when loads start back
        // to back.
        mHandler.removeCallbacks(mLoadTimeoutRunnable)
        mHandler.postDelayed(mLoadTimeoutRunnable, 8000)

        // Plugin calls run on a plain thread. The generation check before each call lets a
        // canceled or superseded load stop early.
        Thread {
            try {
                if (mLoadCanceled || currentLoadId != mLoadId) return@Thread
                val primaryCategories = mPluginManager?.getPrimaryCategories(source) ?: emptyList()
                
                if (mLoadCanceled || currentLoadId != mLoadId) return@Thread
                val homeSections = mPluginManager?.getHomeSections(source) ?: emptyList()
                
                // The category adapter is built here but only installed on the main thread after
                // the freshness check.
                val categoriesAdapter = ArrayObjectAdapter(CategoryPresenter())
                categoriesAdapter.addAll(0, primaryCategories)
                
                // Runs only if this load is still current and the fragment is attached. It cancels
                // the timeout, publishes categories and sections, then starts per-section loading.
                mHandler.post {
                    if (mLoadCanceled || currentLoadId != mLoadId || !isAdded) return@post
                    
                    mHandler.removeCallbacks(mLoadTimeoutRunnable)
                    mCategories = primaryCategories
                    mHomeSections = homeSections
                    mCategoriesAdapter = categoriesAdapter
                    loadAllRows()
                }
            } catch (e: Exception) {
                // Any exception from the plugin calls ends this load. On the main thread, if the
                // load is still current, it is marked canceled, the spinner is hidden and the grid
                // is shown with an error toast.
                Log.e("MoviesBrowse", "loadHomeContent thread error", e)
                mHandler.post {
                    if (isAdded && currentLoadId == mLoadId) {
                        mLoadCanceled = true
                        mLoadingProgress?.visibility = View.GONE
                        mMainGrid?.visibility = View.VISIBLE
                        mMainGrid?.requestFocus()
                        Toast.makeText(context, "Lỗi tải dữ liệu nguồn phim", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    }

    /**
     * Requests page 1 of every home section and appends a row for each non-empty result as
     * callbacks land. processed and total are captured locals. Every increment of processed
     * happens in a posted runnable, and this runs on the main thread, so the loop has finished
     * counting total before any completion check. Example: with 3 sections, one lacking a URL and
     * two with items, two rows are added; on the third completion processed = 3 >= total = 3, so
     * finishLoading runs and the spinner hides.
     */
    private fun loadAllRows() {
        val source = mCurrentSource ?: return
        val currentLoadId = mLoadId
        var processed = 0
        var total = 0  // ★ Đếm số section thực tế
        
        for (section in mHomeSections) {
            total++
            
            mPluginManager?.getUrlList(source, section.slug, section.path, 1, emptyMap()) { url ->
                if (mLoadCanceled || mLoadId != currentLoadId) {
                    mHandler.post {
                        processed++
                        if (processed >= total && isAdded) mLoadingProgress?.visibility = View.GONE
                    }
                    return@getUrlList
                }
                // No list URL for this section: it counts as done and, if it was the last one,
                // finishes as a normal result would; a superseded load is not counted.
                if (url == null) {
                    mHandler.post {
                        if (!isAdded || mLoadId != currentLoadId) return@post
                        processed++
                        if (processed >= total) {
                            finishLoading()
                            mLoadingProgress?.visibility = View.GONE
                            // Focus is requested only when the grid lacks it, so a user already
                            // navigating keeps their place.
                            if (mMainGrid?.hasFocus() == false) {
                                mMainGrid?.requestFocus()  // ★ focus sau khi xong
                            }
                        }
                    }
                    return@getUrlList
                }

                // Second hop: fetch and parse the list. Freshness is checked in the callback and
                // again in the posted runnable, because a new load can start between the two.
                mPluginManager?.fetchAndParseList(source, url) { result ->
                    if (mLoadCanceled || mLoadId != currentLoadId) {
                        mHandler.post {
                            processed++
                            if (processed >= total && isAdded) mLoadingProgress?.visibility = View.GONE
                        }
                        return@fetchAndParseList
                    }
                    mHandler.post {
                        if (mLoadCanceled || mLoadId != currentLoadId || !isAdded) {
                            processed++
                            if (processed >= total && isAdded) mLoadingProgress?.visibility = View.GONE
                            return@post
                        }
                        // Sections with null or empty results add nothing but still count toward
                        // completion.
                        val items = result?.items
                        if (!items.isNullOrEmpty()) {
                            addSectionRow(section, items)
                        }
                        processed++
                        if (processed >= total) {
                            finishLoading()
                            mLoadingProgress?.visibility = View.GONE
                            // Request focus sau khi load xong
                            if (mMainGrid?.hasFocus() == false) {
                                mMainGrid?.requestFocus()
                            }
                        }
                    }
                }
            }
        }
        
        // ★ Nếu không có section nào, tắt loading
        if (total == 0) {
            // With no home sections no callback ever runs, so completion is handled here directly.
            finishLoading()
            mLoadingProgress?.visibility = View.GONE
        }
    }

    /**
     * Appends one section's movies as a card row. On the first non-empty section of a load, it
     * first adds, in order, the banner for that section's first movie, the history row and the
     * category row. The list then reads toolbar, banner, history, categories, then sections.
     */
    internal fun addSectionRow(section: HomeSection, items: List<MovieItem>) {
        // Chèn BannerItem + Categories CHỈ MỘT LẦN tại vị trí ngay sau Toolbar (index 0)
        if (!mBannerInserted && items.isNotEmpty()) {
            mBannerInserted = true

            // 1. Chèn Banner
            val firstMovie = items.first()
            // Fills a missing source from the current source URL, so the banner movie still has a
            // source when opened.
            if (firstMovie.source.isNullOrEmpty()) {
                firstMovie.source = mCurrentSource?.url
            }
            val bannerItem = BannerItem(firstMovie)
            mRowsAdapter?.add(bannerItem)
            updateBackdrop(firstMovie)

            val currentSrc = mCurrentSource
            currentSrc?.let { src ->
                val detailUrl = mPluginManager?.getDetailUrl(src, firstMovie.slug)
                if (detailUrl != null) {
                    mPluginManager?.fetchAndParseDetail(src, detailUrl) { detail ->
                        if (detail != null) {
                            mHandler.post {
                                if (mLoadCanceled) return@post
                                firstMovie.description = detail.description
                                firstMovie.quality = detail.quality
                                firstMovie.year = detail.year.toString()
                                firstMovie.episodeCurrent = detail.episodeCurrent
                                
                                if (firstMovie.backdropUrl == null) {
                                    firstMovie.backdropUrl = detail.backdropUrl
                                }
                                
                                // Replacing the banner with itself at its current index makes the
                                // adapter rebind it and show the new details. If the banner is
                                // gone, the index is -1 and nothing happens.
                                val index = mRowsAdapter?.indexOf(bannerItem) ?: -1
                                if (index != -1) {
                                    mRowsAdapter?.replace(index, bannerItem)
                                }
                            }
                        }
                    }
                }
            }

            // 2. Chèn History ngay lập tức ở DƯỚI Banner
            updateHistoryRow()

            // 3. Chèn Categories (Thể loại) ngay dưới History/Banner
            val catAdapter = mCategoriesAdapter
            // Reuses the adapter filled by loadHomeContent; no row is added when the source
            // returned no categories.
            if (catAdapter != null && catAdapter.size() > 0) {
                val categoryRow = HeaderItem("Thể loại")
                val catListRow = ListRow(categoryRow, catAdapter)
                mRowsAdapter?.add(catListRow)
            }

            // Focus sẽ được request sau khi TẤT CẢ rows đã load xong
        }

        // Thêm Row mới vào cuối danh sách
        context?.let { ctx ->
            val cardPresenter = MovieCardPresenter(ctx)
            // A fresh presenter per row routes card clicks to openMovieDetail; no row is added
            // while the fragment has no context.
            cardPresenter.setOnItemClickListener { item ->
                if (item is MovieItem) openMovieDetail(item)
            }
            val listRowAdapter = ArrayObjectAdapter(cardPresenter)
            listRowAdapter.addAll(0, items)
            val header = HeaderItem(section.title)
            val listRow = ListRow(header, listRowAdapter)
            mRowsAdapter?.add(listRow)
        }
    }

    /**
     * Takes the first non-null of backdrop, poster and thumbnail URL. If that chosen URL is empty,
     * the old image stays even when another URL is set. Glide gets the application context, so the
     * request follows the application lifecycle, and load errors are swallowed.
     */
    private fun updateBackdrop(movie: MovieItem) {
        val backdropView = mBackdropView ?: return
        val url = movie.backdropUrl ?: movie.posterUrl ?: movie.thumbnailUrl
        if (!url.isNullOrEmpty()) {
            try {
                Glide.with(backdropView.context.applicationContext)
                    .load(GlideImageHelper.getGlideUrl(url))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(backdropView)
            } catch (_: Exception) { }
        }
    }

    /**
     * Lists enabled sources plus the current one even if it is disabled. The entry whose url, id
     * and name all match the current source is marked as selected.
     */
    private fun showSourceSelectorDialog() {
        val manager = mPluginManager ?: return
        val allSources = manager.getSources() ?: return
        
        // Lọc chỉ các nguồn được bật để hiển thị cho người dùng chọn,
        // ngoại trừ nguồn đang active hiện tại phải luôn hiển thị để người dùng biết đang xem nguồn nào.
        val sources = allSources.filter { 
            it.enabled || (mCurrentSource != null && it.url == mCurrentSource!!.url && it.id == mCurrentSource!!.id)
        }

        if (sources.isEmpty()) {
            Toast.makeText(context, "Không có nguồn phim khả dụng", Toast.LENGTH_SHORT).show()
            return
        }

        val context = this.context ?: return
        val dialogPresenter = AppDialogPresenter.instance(context)
        val optionList = mutableListOf<OptionItem>()

        for (source in sources) {
            val prefix = if (source.isJsPlugin) "🎬 " else "📋 "
            val isSelected = mCurrentSource?.url == source.url &&
                    mCurrentSource?.id == source.id &&
                    mCurrentSource?.name == source.name

            // Choosing the current source only closes the dialog. Otherwise the running load is
            // canceled at once, the new source is stored as active, caches are cleared and home
            // content reloads.
            val option = UiOptionItem.from(
                "$prefix${source.name}",
                { _ ->
                    dialogPresenter.closeDialog()
                    val currentSrc = mCurrentSource
                    if (currentSrc?.url == source.url && currentSrc?.id == source.id && currentSrc?.name == source.name) return@from

                    // ★ Lưu URL/scriptUrl của nguồn cũ để clear cache engine
                    val oldSourceUrl = currentSrc?.url ?: currentSrc?.scriptUrl

                    // ★ Huỷ load cũ NGAY
                    mLoadCanceled = true
                    mHandler.removeCallbacks(mLoadTimeoutRunnable)
                    mLoadingProgress?.visibility = View.VISIBLE

                    mCurrentSource = source
                    manager.setActiveSource(source)
                    manager.clearCaches()
                    // The old engine key is the old url, or its scriptUrl when url is null. The
                    // engine is destroyed only when that key differs from both url and scriptUrl
                    // of the new source.
                    if (!oldSourceUrl.isNullOrEmpty() && oldSourceUrl != source.url && oldSourceUrl != source.scriptUrl) {
                        manager.destroyPluginEngine(oldSourceUrl)
                    }

                    mCategories = emptyList()
                    mCategoriesAdapter?.clear()

                    loadHomeContent()
                },
                isSelected
            )
            optionList.add(option)
        }

        dialogPresenter.appendRadioCategory("Chọn nguồn phim", optionList)
        dialogPresenter.showDialog("Chọn nguồn phim")
    }

    /**
     * Fallback for loads that never placed a banner, because no section returned items or the
     * timeout fired: it adds history and categories under the toolbar. When a banner exists,
     * addSectionRow has already added them, so nothing happens.
     */
    internal fun finishLoading() {
        if (!mBannerInserted) {
            // Chèn History Row trước tiên (Nếu không có phim nào thì nó sẽ tự xoá)
            updateHistoryRow()

            // Chèn Categories sau đó
            val catAdapter = mCategoriesAdapter
            if (catAdapter != null && catAdapter.size() > 0) {
                val categoryRow = HeaderItem("Thể loại")
                val catListRow = ListRow(categoryRow, catAdapter)
                mRowsAdapter?.add(catListRow)
            }
        }
    }

    /**
     * Asks for confirmation before wiping all history. On confirm, the history row is refreshed,
     * which removes it if no history remains.
     */
    private fun promptClearAllHistory() {
        val ctx = context ?: return
        AlertDialog.Builder(ctx, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Xóa lịch sử xem phim")
            .setMessage("Bạn có chắc chắn muốn xóa toàn bộ lịch sử các phim đã xem không?")
            .setPositiveButton("Xóa tất cả") { _, _ ->
                MovieHistoryManager.instance(ctx).clearHistory()
                updateHistoryRow()
                Toast.makeText(ctx, "Đã xóa toàn bộ lịch sử xem phim", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Hủy", null)
            .show()
    }

    /**
     * Long-press menu for a history card: choice 0 removes this movie, choice 1 opens the
     * clear-all confirmation, and choice 2 only closes, because no branch handles it.
     */
    private fun showHistoryItemDialog(movie: MovieItem) {
        val ctx = context ?: return
        val options = arrayOf("🗑️ Xóa phim này khỏi lịch sử", "🧹 Xóa toàn bộ lịch sử (tối đa 10 phim)", "Đóng")
        AlertDialog.Builder(ctx, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(movie.name?.takeIf { it.isNotEmpty() } ?: "Quản lý lịch sử")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        MovieHistoryManager.instance(ctx).removeMovieAndResume(movie.slug, null, movie.name)
                        updateHistoryRow()
                        Toast.makeText(ctx, "Đã xóa khỏi lịch sử: ${movie.name}", Toast.LENGTH_SHORT).show()
                    }
                    1 -> {
                        promptClearAllHistory()
                    }
                }
            }
            .show()
    }

    /**
     * Keeps the history row in sync with MovieHistoryManager. It removes the row when history is
     * empty and creates it below the banner the first time. After that it rewrites the cards only
     * when the slug sequence changed, which avoids rebinding on every resume.
     */
    private fun updateHistoryRow() {
        val ctx = context ?: return
        val historyManager = MovieHistoryManager.instance(ctx)
        val recent = historyManager.getHistoryMovies()
        val adapter = mRowsAdapter ?: return

        if (recent.isEmpty()) {
            val existingRow = mHistoryListRow ?: return
            val index = adapter.indexOf(existingRow)
            if (index != -1) {
                adapter.remove(existingRow)
            }
            mHistoryListRow = null
            mHistoryAdapter = null
            return
        }

        // The last card is an action card marked by slug __clear_history__, and its label carries
        // the count. For example, 3 movies give 4 cards with the label "3/10 phim".
        val itemsList = ArrayList<MovieItem>(recent)
        itemsList.add(
            MovieItem(
                "__clear_history__",
                "Xóa tất cả lịch sử",
                null,
                null,
                "",
                null,
                null,
                "${recent.size}/10 phim",
                0, null, null, null, null, null, null, 0, null, false, null, null, "Xóa", null, "Dọn dẹp", false
            )
        )

        val currentAdapter = mHistoryAdapter
        if (currentAdapter == null) {
            val presenter = MovieCardPresenter(ctx)
            // Clicks and long clicks on the action card open the clear-all prompt; other cards
            // open details or the per-movie menu. Returning true consumes the long click.
            presenter.setOnItemClickListener { item ->
                if (item is MovieItem) {
                    if (item.slug == "__clear_history__") {
                        promptClearAllHistory()
                    } else {
                        openMovieDetail(item)
                    }
                }
            }
            presenter.setOnItemLongClickListener { item ->
                if (item is MovieItem) {
                    if (item.slug == "__clear_history__") {
                        promptClearAllHistory()
                    } else {
                        showHistoryItemDialog(item)
                    }
                    true
                } else false
            }
            val newAdapter = ArrayObjectAdapter(presenter)
            newAdapter.addAll(0, itemsList)
            val header = HeaderItem("🕒 Phim đã xem gần đây")
            val newRow = ListRow(header, newAdapter)
            mHistoryAdapter = newAdapter
            mHistoryListRow = newRow

            // Chèn History row ngay sau BannerItem,
            // KHÔNG chèn vào vị trí 0 (trước Toolbar)
            var insertPos = 1 // mặc định sau toolbar
            // Inserts just below the banner, or at index 1 under the toolbar when there is no
            // banner. For example, [toolbar, banner, row] gives position 2, and [toolbar] gives 1,
            // which equals the size and so appends.
            for (i in 0 until adapter.size()) {
                if (adapter.get(i) is BannerItem) {
                    insertPos = i + 1
                    break
                }
            }
            // Only an empty list has a size below 1; then the row is appended instead of being
            // placed at an out-of-range index.
            if (insertPos <= adapter.size()) {
                adapter.add(insertPos, newRow) // Chèn trực tiếp ngay sau Banner -> nằm dưới Toolbar
            } else {
                adapter.add(newRow) // Chèn vào cuối nếu danh sách trống
            }
        } else {
            // Compares slugs in order, so a change to other fields of a movie whose slug is
            // unchanged does not trigger a refresh.
            val currentSlugs = mutableListOf<String?>()
            for (i in 0 until currentAdapter.size()) {
                currentSlugs.add((mHistoryAdapter?.get(i) as? MovieItem)?.slug)
            }
            val newSlugs = itemsList.map { it.slug }
            if (currentSlugs != newSlugs) {
                mHistoryAdapter?.clear()
                mHistoryAdapter?.addAll(0, itemsList)
            }
        }
    }

    /**
     * Serializes the whole movie with Gson for the detail screen and sends the first non-null of
     * its url, its source and the current source URL. CLEAR_TOP with SINGLE_TOP brings an existing
     * detail activity in the task to the top instead of stacking another one.
     */
    private fun openMovieDetail(movie: MovieItem) {
        val context = context ?: return
        Log.d("MovieDebug", "[USER_ACTION] [OPEN_MOVIE] -> Xem chi tiết phim: '${movie.name}' (Slug: '${movie.slug}')")
        val intent = Intent(context, MovieDetailActivity::class.java)
        intent.putExtra("movie_json", Gson().toJson(movie))
        intent.putExtra("movie_slug", movie.slug)
        val sourceUrl = movie.url ?: movie.source ?: mCurrentSource?.url
        intent.putExtra("source_url", sourceUrl)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val options = ActivityOptionsCompat.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out)
        startActivity(intent, options.toBundle())
    }

    private fun openCategory(cat: CategoryItem) {
        openCategoryBrowser(cat)
    }

    /**
     * Passes the current source url, or its scriptUrl when url is null, as the source_url extra;
     * openCategoryBrowser does the same.
     */
    private fun enterSearchMode() {
        val context = context ?: return
        val intent = Intent(context, MovieSearchActivity::class.java)
        intent.putExtra("source_url", mCurrentSource?.url ?: mCurrentSource?.scriptUrl)
        val options = ActivityOptionsCompat.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out)
        startActivity(intent, options.toBundle())
    }

    private fun openCategoryBrowser(cat: CategoryItem) {
        val context = context ?: return
        val intent = Intent(context, MovieCategoryActivity::class.java)
        intent.putExtra("category_slug", cat.slug)
        intent.putExtra("category_name", cat.name)
        intent.putExtra("source_url", mCurrentSource?.url ?: mCurrentSource?.scriptUrl)
        val options = ActivityOptionsCompat.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out)
        startActivity(intent, options.toBundle())
    }

    /**
     * Public entry for a full reload of the current source: it resets the rows and starts a new
     * load generation.
     */
    fun refresh() {
        loadHomeContent()
    }

    fun isInSubMode(): Boolean = false

    fun onTabSelected() {
    }

    // ========== INNER TYPES ==========

    private inner class CategoryPresenter : Presenter() {
        /**
         * Category chips: a click opens the chip's category, and focus turns the text black,
         * otherwise white. Unbind clears both listeners so a recycled chip keeps no old category.
         */
        override fun onCreateViewHolder(parent: android.view.ViewGroup): ViewHolder {
            val inflater = android.view.LayoutInflater.from(parent.context)
            val view = inflater.inflate(com.dortevo.smartyoutubetv2.tv.R.layout.item_category_chip, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            val cat = item as CategoryItem
            val view = viewHolder.view
            val nameView = view.findViewById<TextView>(com.dortevo.smartyoutubetv2.tv.R.id.category_name)

            nameView.text = cat.name
            view.setOnClickListener { openCategory(cat) }
            view.setOnFocusChangeListener { _, hasFocus ->
                nameView.setTextColor(if (hasFocus) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            viewHolder.view.onFocusChangeListener = null
            viewHolder.view.setOnClickListener(null)
        }
    }

    /**
     * Marker object for the toolbar row; only its type matters to the presenter selector.
     */
    private inner class ToolbarRowItem

    private inner class ToolbarRowPresenter : Presenter() {
        /**
         * FOCUS_AFTER_DESCENDANTS lets the chips take focus before the layout itself.
         */
        override fun onCreateViewHolder(parent: android.view.ViewGroup): ViewHolder {
            val layout = android.widget.LinearLayout(parent.context)
            layout.orientation = android.widget.LinearLayout.HORIZONTAL
            layout.setPadding(48, 8, 48, 4)
            layout.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
            return ViewHolder(layout)
        }

        /**
         * Rebuilds the three chips on every bind after removing the old children, so the source
         * chip shows the source name current at bind time. loadHomeContent adds a fresh toolbar
         * item, which rebinds the toolbar after a source switch.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            val layout = viewHolder.view as android.widget.LinearLayout
            layout.removeAllViews()
            val context = layout.context
            
            // Shared by all chips. DPAD_DOWN moves the grid selection to row 1 and consumes the
            // key when other rows exist; otherwise it returns false and default focus handling
            // applies. For example, a list holding only the toolbar has size 1, so the key is not
            // consumed.
            val onKeyDownListener = View.OnKeyListener { _, keyCode, event ->
                if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                    keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (mRowsAdapter?.size() ?: 0 > 1) {
                        mMainGrid?.setSelectedPositionSmooth(1)
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }

            // Chip 1: Chọn nguồn
            val sourceChip = TextView(context)
            val sourceName = mCurrentSource?.name ?: "Chọn nguồn"
            sourceChip.text = "🎬 $sourceName"
            sourceChip.setTextColor(android.graphics.Color.WHITE)
            sourceChip.setBackgroundResource(com.dortevo.smartyoutubetv2.tv.R.drawable.filter_chip_bg)
            sourceChip.gravity = android.view.Gravity.CENTER
            sourceChip.setPadding(28, 10, 28, 10)
            sourceChip.minHeight = 52
            sourceChip.textSize = 15f
            sourceChip.isFocusable = true
            sourceChip.isClickable = true
            sourceChip.setOnFocusChangeListener { _, hasFocus ->
                sourceChip.setTextColor(if (hasFocus) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
            sourceChip.setOnClickListener {
                showSourceSelectorDialog()
            }
            sourceChip.setOnKeyListener(onKeyDownListener)
            val sourceParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
            sourceParams.marginEnd = 12
            layout.addView(sourceChip, sourceParams)

            // Chip 2: Tìm phim
            val searchChip = TextView(context)
            searchChip.text = "🔍 Tìm phim"
            searchChip.setTextColor(android.graphics.Color.WHITE)
            searchChip.setBackgroundResource(com.dortevo.smartyoutubetv2.tv.R.drawable.filter_chip_bg)
            searchChip.gravity = android.view.Gravity.CENTER
            searchChip.setPadding(28, 10, 28, 10)
            searchChip.minHeight = 52
            searchChip.textSize = 15f
            searchChip.isFocusable = true
            searchChip.isClickable = true
            searchChip.setOnFocusChangeListener { _, hasFocus ->
                searchChip.setTextColor(if (hasFocus) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
            searchChip.setOnClickListener {
                enterSearchMode()
            }
            searchChip.setOnKeyListener(onKeyDownListener)
            val searchParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
            searchParams.marginEnd = 12
            layout.addView(searchChip, searchParams)

            // Chip 3: DNS
            val currentDnsShort = DnsSettingsPresenter.getShortDnsName(context)
            val dnsButton = TextView(context)
            dnsButton.text = "🌐 $currentDnsShort"
            dnsButton.setTextColor(android.graphics.Color.WHITE)
            dnsButton.setBackgroundResource(com.dortevo.smartyoutubetv2.tv.R.drawable.filter_chip_bg)
            dnsButton.gravity = android.view.Gravity.CENTER
            dnsButton.setPadding(28, 10, 28, 10)
            dnsButton.minHeight = 52
            dnsButton.textSize = 15f
            dnsButton.isFocusable = true
            dnsButton.isClickable = true
            dnsButton.setOnFocusChangeListener { _, hasFocus ->
                dnsButton.setTextColor(if (hasFocus) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
            dnsButton.setOnClickListener {
                // When the DNS dialog reports back, the label is re-read on the main thread.
                DnsSettingsPresenter.instance(context).show {
                    mHandler.post {
                        dnsButton.text = "🌐 ${DnsSettingsPresenter.getShortDnsName(context)}"
                    }
                }
            }
            dnsButton.setOnKeyListener(onKeyDownListener)
            // Exposes this chip to mDnsChangeListener and onResume until unbind clears it.
            mDnsButton = dnsButton
            val dnsParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layout.addView(dnsButton, dnsParams)
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            mDnsButton = null
        }
    }

    /**
     * Wraps the movie shown as the banner; addSectionRow keeps this instance to find and rebind it
     * after details load.
     */
    private class BannerItem(val movie: MovieItem)

    private inner class BannerPresenter : Presenter() {
        override fun onCreateViewHolder(parent: android.view.ViewGroup): ViewHolder {
            val inflater = android.view.LayoutInflater.from(parent.context)
            val view = inflater.inflate(com.dortevo.smartyoutubetv2.tv.R.layout.item_movie_banner, parent, false)
            return ViewHolder(view)
        }

        /**
         * Fills the banner text from the movie, with fixed fallbacks when quality or
         * current-episode status is null.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            val banner = item as BannerItem
            val movie = banner.movie
            val view = viewHolder.view

            view.findViewById<TextView>(com.dortevo.smartyoutubetv2.tv.R.id.banner_title).text = movie.name
            view.findViewById<TextView>(com.dortevo.smartyoutubetv2.tv.R.id.banner_year).text = movie.year
            view.findViewById<TextView>(com.dortevo.smartyoutubetv2.tv.R.id.banner_quality).text = movie.quality ?: "FHD"
            view.findViewById<TextView>(com.dortevo.smartyoutubetv2.tv.R.id.banner_status).text = movie.episodeCurrent ?: "Hoàn tất"
            view.findViewById<TextView>(com.dortevo.smartyoutubetv2.tv.R.id.banner_desc).text = movie.description

            val watchButton = view.findViewById<View>(com.dortevo.smartyoutubetv2.tv.R.id.btn_banner_watch)
            val watchText = watchButton.findViewById<TextView>(com.dortevo.smartyoutubetv2.tv.R.id.banner_watch_text)
            val watchIcon = watchButton.findViewById<ImageView>(com.dortevo.smartyoutubetv2.tv.R.id.banner_watch_icon)

            watchButton.setOnClickListener {
                openMovieDetail(movie)
            }

            // Focus recolors both the label and the icon; the SRC_IN color filter keeps the icon's
            // shape while changing its color.
            watchButton.setOnFocusChangeListener { _, hasFocus ->
                val fgColor = if (hasFocus) android.graphics.Color.BLACK else android.graphics.Color.WHITE
                watchText.setTextColor(fgColor)
                watchIcon.setColorFilter(fgColor, android.graphics.PorterDuff.Mode.SRC_IN)
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) { }
    }

    /**
     * Marker type mapped to LoadMorePresenter in setupRows.
     */
    private inner class LoadMoreItem

    /**
     * A single button whose click calls loadAllRows again. That fetches page 1 of every current
     * section and appends rows under the unchanged mLoadId.
     */
    private inner class LoadMorePresenter : Presenter() {
        override fun onCreateViewHolder(parent: android.view.ViewGroup): ViewHolder {
            val button = android.widget.Button(parent.context)
            button.text = "Tải thêm..."
            button.setTextColor(android.graphics.Color.WHITE)
            button.setBackgroundColor(0x66FFC107)
            button.textSize = 16f
            button.isFocusable = true
            button.isClickable = true
            button.setOnClickListener {
                loadAllRows()
            }
            return ViewHolder(button)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) { }
        override fun onUnbindViewHolder(viewHolder: ViewHolder) { }
    }
}
