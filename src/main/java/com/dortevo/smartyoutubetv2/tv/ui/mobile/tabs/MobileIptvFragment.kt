/*
 * Shows the channels of the active M3U source and lets the user search, filter by category, play,
 * favorite and hide them. loadChannelsData reads the cache or the network on a worker thread, then
 * on the main thread fills allChannels, rebuilds the category chips in buildCategories and narrows
 * the list through filterChannels into displayedChannels, which ChannelAdapter renders. Chip taps
 * and horizontal swipes both set selectedCategory, rebuild the chips and refilter inside an
 * animated transition. Favorites and hidden channels or groups are reread from their stores on
 * every filter pass, so changes made in the long-press dialog show once buildCategories and
 * filterChannels run again.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uSource
import com.dortevo.smartyoutubetv2.common.m3u.parser.M3uParser
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.prefs.IptvChannelVisibilityPrefs
import com.dortevo.smartyoutubetv2.common.prefs.IptvFavoritesStore
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvBrowseFragment
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobileIptvPlayerActivity
import com.dortevo.smartyoutubetv2.tv.ui.mobile.widgets.HorizontalGroupSwipeHelper

/**
 * Mobile IPTV tab — Danh sách kênh truyền hình từ M3U.
 * - Hỗ trợ lưu cache M3uCache để hiện kênh khi mở lại tab/app.
 * - Lọc kênh theo từ khóa tìm kiếm và theo nhóm, hỗ trợ "Yêu thích".
 */
class MobileIptvFragment : Fragment() {

    /**
     * The lateinit views are assigned in initViews during onCreateView. setupSearch,
     * setupRecyclerView and every filter or chip rebuild depend on them, so reading one before the
     * view exists throws.
     */
    private lateinit var edtSearch: EditText
    private lateinit var btnClearSearch: ImageView
    private lateinit var btnSwitchSource: ImageView
    private lateinit var btnRefreshSource: ImageView
    private lateinit var hsvCategoryChips: HorizontalScrollView
    private lateinit var chipContainer: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Created in setupRecyclerView around displayedChannels itself, not a copy. filterChannels
     * therefore clears and refills that same list in place, and must never assign a new list to
     * it.
     */
    private lateinit var adapter: ChannelAdapter

    // Dialog tải dữ liệu khi chuyển nguồn
    private var loadingDialog: androidx.appcompat.app.AlertDialog? = null

    // Tất cả kênh cache sau khi parse M3U
    private val allChannels = mutableListOf<M3uSource>()
    
    // Danh sách đang hiển thị sau lọc
    private val displayedChannels = mutableListOf<M3uSource>()

    /**
     * Ordered chip labels: index i here is child i of chipContainer, which switchCategory and the
     * scroll-to-center step rely on.
     */
    private val categoriesList = mutableListOf<String>()
    /**
     * Kept across chip rebuilds and view recreation; it may name a category that no longer has a
     * chip, in which case indexOf returns -1.
     */
    private var selectedCategory = "Tất cả"
    /**
     * Posts worker-thread and EPG callback results back to the UI thread, where the views and
     * channel lists are touched.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set after the first load finishes; these fields outlive the view, so onCreateView can skip
     * reloading when the fragment instance is reused.
     */
    private var isDataLoaded = false

    /**
     * Builds a non-cancelable progress dialog in code; it does nothing if the fragment is
     * detached. The dialog stays up until a posted result from loadChannelsData calls
     * hideLoadingDialog.
     */
    private fun showLoadingDialog() {
        val context = this.context ?: return
        
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            setPadding(60, 40, 60, 40)
            val background = GradientDrawable().apply {
                setColor(Color.parseColor("#2A2A35"))
                // A 16dp corner converted to pixels, e.g. density 2.0 gives 32px; the padding
                // values above are raw pixels.
                cornerRadius = 16f * context.resources.displayMetrics.density
            }
            this.background = background
            
            val progress = ProgressBar(context).apply {
                indeterminateTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FF9800"))
            }
            addView(progress)
            
            val text = TextView(context).apply {
                text = "Đang chuyển nguồn..."
                setTextColor(Color.WHITE)
                textSize = 15f
                setPadding(30, 0, 0, 0)
            }
            addView(text)
        }
        
        loadingDialog = androidx.appcompat.app.AlertDialog.Builder(context)
            .setView(layout)
            .setCancelable(false)
            .create()
            
        // A transparent window background lets only the rounded GradientDrawable show as the
        // dialog's shape.
        loadingDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        loadingDialog?.show()
        
        // Đặt chiều rộng dialog bằng 70% màn hình
        loadingDialog?.window?.let {
            // For example, a screen 1080px wide gives a dialog 756px wide, with height following
            // the content.
            val width = (context.resources.displayMetrics.widthPixels * 0.7f).toInt()
            it.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Does nothing when no dialog is showing. Clearing the reference means the next
     * showLoadingDialog always creates a fresh dialog.
     */
    private fun hideLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.mobile_fragment_iptv, container, false)
        // initViews must come first: setupSearch and setupRecyclerView use the views it assigns,
        // and the adapter must exist before a load can call filterChannels.
        initViews(root)
        setupSearch()
        setupRecyclerView()

        // Nếu dữ liệu chưa được tải thì mới load từ Cache/Server
        if (!(isDataLoaded && allChannels.isNotEmpty())) {
            // Passing false makes the load use a valid cache first and go to the network only when
            // the cache is missing or empty.
            loadChannelsData(false)
        } else {
            buildCategories()
            filterChannels(edtSearch.text.toString())
        }
        return root
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A source switched in the settings raises this flag (consumed once): the tab shown again
        // loads the new source's channels.
        if (!hidden && IptvBrowseFragment.sSourceChanged) {
            IptvBrowseFragment.sSourceChanged = false
            loadChannelsData(true)
        }
    }

    private fun initViews(root: View) {
        edtSearch = root.findViewById(R.id.edt_iptv_search)
        btnClearSearch = root.findViewById(R.id.btn_clear_search)
        btnSwitchSource = root.findViewById(R.id.btn_switch_source)
        btnRefreshSource = root.findViewById(R.id.btn_refresh_source)
        hsvCategoryChips = root.findViewById(R.id.hsv_category_chips)
        chipContainer = root.findViewById(R.id.container_category_chips)
        recyclerView = root.findViewById(R.id.recycler_iptv_channels)
        swipeRefresh = root.findViewById(R.id.swipe_refresh_iptv)

        swipeRefresh.setProgressBackgroundColorSchemeColor(Color.parseColor("#22222E"))
        swipeRefresh.setColorSchemeColors(Color.parseColor("#FF9800"))
        swipeRefresh.setOnRefreshListener {
            // The spinner is hidden at once; the load below runs in the background, and its posted
            // result also resets isRefreshing.
            swipeRefresh.isRefreshing = false // Thu spinner
            loadChannelsData(true) // Refresh ngầm
        }

        btnSwitchSource.setOnClickListener { showSourceSelectorDialog() }
        btnRefreshSource.setOnClickListener {
            android.widget.Toast.makeText(context, "Đang tải lại danh sách kênh...", android.widget.Toast.LENGTH_SHORT).show()
            loadChannelsData(true)
        }
    }

    /**
     * Picks the channel list in order: a valid cache unless forced, then a fresh fetch from the
     * active source, then loadChannels again without the isCacheValid check. Work runs on a plain
     * Thread, and the UI update is posted through mainHandler. Calls can overlap; each one
     * replaces allChannels when its result is posted.
     */
    private fun loadChannelsData(forceRefresh: Boolean) {
        // The context is captured once and used both on the worker thread and in the posted
        // runnable.
        val ctx = context ?: return
        
        // Khởi tạo EPG
        com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgManager.getInstance().init(ctx)

        Thread {
            val m3uCache = com.dortevo.smartyoutubetv2.common.m3u.cache.M3uCache(ctx)
            // When forceRefresh is true, parsed starts as null, so the network branch below always
            // runs.
            var parsed = if (!forceRefresh && m3uCache.isCacheValid()) {
                m3uCache.loadChannels()
            } else null

            if (parsed == null || parsed.isEmpty() || forceRefresh) {
                val source = M3uSourceManager.instance(ctx).getActiveSource()
                val m3uUrl = source?.url
                // With no active source or an empty URL, the fetch is skipped and only the cache
                // fallback remains.
                if (!m3uUrl.isNullOrEmpty()) {
                    try {
                        // A local source is a file path or a content:// link, as on the TV screen.
                        val freshList = if (source?.isLocalFile == true) {
                            (if (m3uUrl.startsWith("content:")) ctx.contentResolver.openInputStream(android.net.Uri.parse(m3uUrl))
                                else java.io.FileInputStream(m3uUrl))!!.use { M3uParser.fetchChannels(it) }
                        } else M3uParser.fetchChannels(m3uUrl)
                        freshList.forEach { it.playlistSource = m3uUrl }
                        // Only a non-empty result is saved, so an empty playlist response never
                        // overwrites a cached list.
                        if (!freshList.isNullOrEmpty()) {
                            m3uCache.saveChannels(freshList)
                            parsed = freshList
                        }
                    } catch (e: Exception) {
                        // A fetch failure is only logged; control continues to the cache fallback
                        // below.
                        e.printStackTrace()
                    }
                }
            }

            if (parsed == null || parsed.isEmpty()) {
                // This second read skips isCacheValid, so a failed forced refresh can still show
                // whatever loadChannels returns.
                parsed = m3uCache.loadChannels()
            }

            val finalList = parsed ?: emptyList()
            // Everything in this runnable touches views or the shared lists, so it must run on the
            // main thread.
            mainHandler.post {
                // Ẩn ProgressDialog và spinner kéo tải khi load xong
                hideLoadingDialog()
                // swipeRefresh is lateinit; the check avoids a throw if this result arrives before
                // initViews has run.
                if (::swipeRefresh.isInitialized) swipeRefresh.isRefreshing = false
                
                isDataLoaded = true
                allChannels.clear()
                // allChannels is replaced as a whole, so duplicates never build up across reloads.
                allChannels.addAll(finalList)

                if (finalList.isEmpty()) {
                    android.widget.Toast.makeText(
                        ctx,
                        "Chưa có kênh nào. Vào Cài đặt → Quản lý Nguồn Stream để thêm.",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                }

                // Chips are rebuilt before filtering so the favorites chip and hidden groups
                // reflect the latest stores; the filter then reapplies the current search text.
                buildCategories()
                filterChannels(edtSearch.text.toString())

                // Fetch thông tin lịch chiếu EPG ngầm
                com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgManager.getInstance().fetchEpg {
                    mainHandler.post {
                        // A full rebind lets every visible row call getCurrentProgram again now
                        // that EPG data has arrived.
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }.start()
    }

    /**
     * mutableSetOf keeps insertion order and drops duplicates. For groups [News, Sports, News,
     * empty] with Sports hidden and a non-empty favorites store, the chips are "Tất cả", "Yêu
     * thích", News. Each call throws away all chip views and recreates them with the current
     * selection highlighted.
     */
    private fun buildCategories() {
        val categories = mutableSetOf<String>()
        // If the fragment is detached this returns before touching any view or categoriesList.
        val ctx = context ?: return
        val store = IptvFavoritesStore.instance(ctx)
        
        // Kiểm tra Yêu thích có trống không
        val favs = store.load()
        val isEmpty = favs.isEmpty()

        // Lấy tập các nhóm bị ẩn
        val hiddenGroups = IptvChannelVisibilityPrefs.instance(ctx).getHiddenGroupNames()

        categories.add("Tất cả")
        if (!isEmpty) {
            categories.add("Yêu thích")
        }

        // Gom chỉ những nhóm được bật
        for (ch in allChannels) {
            val g = ch.groupTitle
            // Empty or null group titles and hidden groups never get a chip.
            if (!g.isNullOrEmpty() && !hiddenGroups.contains(g)) {
                categories.add(g)
            }
        }
        categoriesList.clear()
        categoriesList.addAll(categories)

        // Old chips are removed first; otherwise every rebuild would append a second copy of each
        // chip.
        chipContainer.removeAllViews()

        for (cat in categoriesList) {
            val isSel = cat == selectedCategory
            val chipLayout = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                // Padding values are raw pixels, not dp.
                setPadding(28, 14, 28, 8)
                isClickable = true
                isFocusable = true
                background = null
            }

            val txt = TextView(chipLayout.context).apply {
                text = cat
                textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(if (isSel) Color.parseColor("#FF9800") else Color.WHITE)
            }
            chipLayout.addView(txt)

            val divider = View(chipLayout.context).apply {
                // A 6px underline bar with an 8px top margin. It is orange only under the selected
                // chip and transparent elsewhere, so every chip keeps the same height.
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 6)
                lp.topMargin = 8
                layoutParams = lp
                background = GradientDrawable().apply {
                    cornerRadius = 3f
                    setColor(if (isSel) Color.parseColor("#FF9800") else Color.TRANSPARENT)
                }
            }
            chipLayout.addView(divider)

            chipLayout.setOnClickListener {
                if (selectedCategory != cat) {
                    val oldIndex = categoriesList.indexOf(selectedCategory)
                    val newIndex = categoriesList.indexOf(cat)
                    // Direction for the slide: old index 1 and new index 3 give 1, new index 0
                    // gives -1. A stale selection has oldIndex -1, so it always gives 1.
                    val dir = if (newIndex >= oldIndex) 1 else -1

                    selectedCategory = cat
                    // The rebuild replaces every chip, including the one just tapped, so the
                    // highlight and the centering scroll follow the new selection.
                    buildCategories()

                    // Chạy hiệu ứng lướt ngang khi đổi nhóm
                    HorizontalGroupSwipeHelper.animateTransition(recyclerView, dir) {
                        // The list is refiltered inside the animation callback passed to
                        // animateTransition, not before the animation starts.
                        filterChannels(edtSearch.text.toString())
                    }
                }
            }
            chipContainer.addView(chipLayout)
        }
        
        // Tự động cuộn chip được chọn vào chính giữa thanh chip
        hsvCategoryChips.post {
            val activeIndex = categoriesList.indexOf(selectedCategory)
            if (activeIndex >= 0 && activeIndex < chipContainer.childCount) {
                val childView = chipContainer.getChildAt(activeIndex)
                // Centers the chip: with left 500, width 120 and a bar 400 wide, scrollX = 500 -
                // 200 + 60 = 360. Chips near the start give a negative value, which is clamped to
                // 0.
                val scrollX = childView.left - (hsvCategoryChips.width / 2) + (childView.width / 2)
                hsvCategoryChips.smoothScrollTo(scrollX.coerceAtLeast(0), 0)
            }
        }
    }

    private fun setupRecyclerView() {
        // A tap plays the channel and a long press opens its options dialog; the adapter only
        // forwards the M3uSource.
        adapter = ChannelAdapter(displayedChannels, { ch -> openChannelPlayer(ch) },
            { ch -> showChannelOptionsDialog(ch) })
        recyclerView.adapter = adapter

        // The swipe helper reports a direction, and switchCategory moves one chip in that
        // direction.
        HorizontalGroupSwipeHelper.attach(recyclerView) { dir ->
            switchCategory(dir)
        }
    }

    /**
     * Returns whether the category changed. There is no wrap-around: with 4 chips at index 3,
     * direction 1 clamps to 3 and returns false. A stale selection (index -1) moves to the first
     * chip for either direction.
     */
    private fun switchCategory(direction: Int): Boolean {
        if (categoriesList.isEmpty()) return false
        val idx = categoriesList.indexOf(selectedCategory)
        val nextIndex = (idx + direction).coerceIn(0, categoriesList.size - 1)
        if (nextIndex == idx) return false

        selectedCategory = categoriesList[nextIndex]
        buildCategories()

        HorizontalGroupSwipeHelper.animateTransition(recyclerView, direction) {
            filterChannels(edtSearch.text.toString())
        }
        return true
    }

    private fun openChannelPlayer(channel: M3uSource) {
        val ctx = context ?: return
        // Channels without a URL cannot be played, so a tap on them does nothing.
        val url = channel.url ?: return

        // Dừng tất cả player đang chạy trước khi mở player
        GlobalPlaybackManager.instance().stopAllPlayers(ctx, null)

        val intent = Intent(ctx, MobileIptvPlayerActivity::class.java).apply {
            putExtra("iptv_url", url)
            // The title falls back to the stream URL when the channel has no name.
            putExtra("iptv_title", channel.name ?: url)
            putExtra("iptv_logo_url", channel.getEffectiveLogoUrl())
            putExtra("iptv_tvg_id", channel.tvgId)
            putExtra("user_agent", channel.userAgent)
            putExtra("referrer", channel.referrer)
            putExtra("origin", channel.origin)
            putExtra("drm_type", channel.drmLicenseType)
            putExtra("drm_key", channel.drmLicenseKey)
            putExtra("drm_uuid", channel.drmUuid)
            putExtra("manifest_type", channel.manifestType)
            putExtra("playlist_url", channel.playlistSource)
            putExtra("catchup_source", channel.catchupSource)
            putExtra("catchup_type", channel.catchupType)
            putExtra("catchup_days", channel.catchupDays)
            // Truyền thêm cờ nhận diện catchup
            putExtra("has_catchup", !channel.catchupSource.isNullOrEmpty() || !channel.catchupDays.isNullOrEmpty() || channel.catchupType != null)
            putExtra("group_title", channel.groupTitle)
            // NEW_TASK with CLEAR_TOP makes an existing MobileIptvPlayerActivity in the task come
            // to the top, clearing the activities above it, instead of stacking another player.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
    }

    /**
     * Every text change refilters at once on the UI thread; the clear button is shown only while
     * there is text.
     */
    private fun setupSearch() {
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                btnClearSearch.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                filterChannels(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // Setting empty text fires onTextChanged, which hides the button and refilters with an
        // empty query.
        btnClearSearch.setOnClickListener { edtSearch.setText("") }
    }

    /**
     * Rebuilds displayedChannels from allChannels. A hidden channel is always dropped, and a
     * hidden group is dropped unless it is the selected category. After that, a channel must match
     * both the search text and the selected category.
     */
    fun filterChannels(query: String) {
        val ctx = context ?: return
        
        // Load danh sách ID các kênh Yêu thích
        val favs = IptvFavoritesStore.instance(ctx).load()
        // Favorite ids are tvgId, or title when tvgId is null; entries with neither are dropped.
        val favIds = favs.mapNotNull { entry -> entry.tvgId ?: entry.title }.toSet()

        // Load các kênh/nhóm đang bị ẩn
        val visibilityPrefs = IptvChannelVisibilityPrefs.instance(ctx)
        val hiddenChannels = visibilityPrefs.getHiddenChannelUrls()
        val hiddenGroups = visibilityPrefs.getHiddenGroupNames()

        displayedChannels.clear()
        // Trimming and lowercasing make "  News " match a channel named "NEWS 24".
        val q = query.trim().lowercase()
        for (ch in allChannels) {
            val chUrl = ch.url
            val chTvgId = ch.tvgId
            val chGroup = ch.groupTitle

            // 1. Ẩn Kênh nếu nằm trong hiddenChannels HOẶC nhóm của nó bị ẩn (trừ khi đang chọn đúng nhóm đó ở tab)
            val isChannelHidden = (chUrl != null && hiddenChannels.contains(chUrl)) ||
                    (chTvgId != null && hiddenChannels.contains(chTvgId))
            // Checking both URL and tvgId matches the key that hiding stores, which is url, or
            // tvgId when the URL is null.
            if (isChannelHidden) continue

            val isGroupHidden = (chGroup != null && hiddenGroups.contains(chGroup))
            // So if a group is hidden while it is selected, its channels stay listed until another
            // category is chosen, even though its chip is gone.
            if (isGroupHidden && selectedCategory != chGroup) continue

            // 2. Gõ tìm kiếm
            val textMatch = q.isEmpty() ||
                    ch.name?.lowercase()?.contains(q) == true ||
                    ch.groupTitle?.lowercase()?.contains(q) == true

            // 3. Phân loại
            val isFav = favIds.contains(ch.tvgId) || favIds.contains(ch.name)
            // A channel counts as a favorite when either its tvgId or its name is in favIds. Group
            // comparison ignores case, so "news" matches the chip "News".
            val groupMatch = when (selectedCategory) {
                "Tất cả" -> true
                "Yêu thích" -> isFav
                else -> ch.groupTitle.equals(selectedCategory, ignoreCase = true)
            }

            if (textMatch && groupMatch) {
                displayedChannels.add(ch)
            }
        }
        // A full refresh is used because the list may shrink, grow or reorder arbitrarily.
        adapter.notifyDataSetChanged()
    }

    /**
     * Offers the configured sources as a radio list. Picking one sets it active by index, shows
     * the loading dialog and forces a network reload, and that reload's posted result closes the
     * dialog.
     */
    private fun showSourceSelectorDialog() {
        val ctx = context ?: return
        val sourceManager = M3uSourceManager.instance(ctx)
        val sources = sourceManager.getSources()

        val options = mutableListOf<com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem>()

        // With no sources, a single item with an empty action only explains where to add one.
        if (sources.isEmpty()) {
            options.add(
                com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem.from(
                    "Chưa có nguồn nào. Vào Cài đặt → Quản lý Nguồn Stream để thêm."
                ) {})
        } else {
            sources.forEachIndexed { index, source ->
                val isSelected = sourceManager.getActiveSource()?.url == source.url
                options.add(
                    com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem.from(
                        source.name ?: "Nguồn IPTV",
                        source.url,
                        { _ ->
                            sourceManager.setActiveSource(index)
                            showLoadingDialog()
                            loadChannelsData(true)
                        },
                        isSelected
                    )
                )
            }
        }

        val sheetOptions = listOf(
            com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory.radioList("CHỌN NGUỒN PHÁT", options)
        )
        val dialog = com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileSettingsSheetDialog.newInstance(sheetOptions, "CHỌN NGUỒN PHÁT", true)
        dialog.show(childFragmentManager, "source_selector_sheet")
    }

    /**
     * Long-press dialog offering to toggle favorite, hide the channel, and hide its group when it
     * has one. Each action writes to its store, refreshes the chips and list, and then closes the
     * dialog.
     */
    private fun showChannelOptionsDialog(channel: M3uSource) {
        val ctx = context ?: return
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_mobile_popup, null)

        val txtTitle = view.findViewById<TextView>(R.id.txt_popup_title)
        val imgLogo = view.findViewById<ImageView>(R.id.img_popup_logo)
        val btnClose = view.findViewById<View>(R.id.btn_popup_close)
        val btnDismiss = view.findViewById<View>(R.id.btn_popup_dismiss)
        val containerItems = view.findViewById<LinearLayout>(R.id.container_popup_items)

        txtTitle.text = channel.name ?: "Kênh Truyền Hình"
        
        val logoUrl = channel.getEffectiveLogoUrl()
        if (!logoUrl.isNullOrEmpty()) {
            imgLogo.visibility = View.VISIBLE
            Glide.with(ctx)
                .load(logoUrl)
                .placeholder(R.drawable.iptv_channel_placeholder)
                .error(R.drawable.iptv_channel_placeholder)
                .into(imgLogo)
        } else {
            // Both branches show the logo view; without a logo URL, the placeholder is shown
            // directly.
            imgLogo.visibility = View.VISIBLE
            imgLogo.setImageResource(R.drawable.iptv_channel_placeholder)
        }

        val dialog = androidx.appcompat.app.AlertDialog.Builder(ctx)
            .setView(view)
            .create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        btnClose.setOnClickListener { dialog.dismiss() }
        btnDismiss.visibility = View.GONE // Ẩn nút Đóng cuối cùng
        containerItems.removeAllViews()

        val store = IptvFavoritesStore.instance(ctx)
        val currentFavs = store.load()
        // The same tvgId, then name, then url key used when saving a favorite. isFav also accepts
        // a title match, so a favorite saved under a name is found after a tvgId appears.
        val chId = channel.tvgId ?: channel.name ?: channel.url ?: ""
        
        val isFav = currentFavs.any { it.tvgId == chId || (channel.name != null && it.title == channel.name) }
        // Labels double as the keys the click handler matches on, so each must stay distinct from
        // the others.
        val toggleFavLabel = if (isFav) "❌ Bỏ Yêu thích" else "❤️ Thêm Yêu thích"

        val groupName = channel.groupTitle
        // No group means no hide-group option; filterNotNull removes the null entry.
        val hideGroupLabel = if (!groupName.isNullOrEmpty()) "🙈 Ẩn Nhóm ($groupName)" else null

        val items = listOf(
            toggleFavLabel,
            "🙈 Ẩn Kênh Này",
            hideGroupLabel
        ).filterNotNull()

        for (optLabel in items) {
            val tv = TextView(ctx).apply {
                text = optLabel
                setTextColor(Color.WHITE)
                textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
                setPadding(16, 24, 16, 24)
                setOnClickListener {
                    // Matching is by label text, and toggleFavLabel is checked first.
                    when (optLabel) {
                        toggleFavLabel -> {
                            // 1. Lưu Favorites
                            val newFavIds = currentFavs.mapNotNull { e -> e.tvgId ?: e.title }.toMutableSet()
                            val favId = channel.tvgId ?: channel.name ?: channel.url ?: ""
                            if (isFav) {
                                newFavIds.remove(favId)
                            } else {
                                newFavIds.add(favId)
                            }
                            // The store receives the full channel list plus the chosen ids. The
                            // reload that follows reruns buildCategories, so the favorites chip
                            // appears or disappears to match the store.
                            store.save(allChannels, newFavIds)
                            
                            // Tải lại danh sách kênh, ưu tiên cache nội bộ
                            loadChannelsData(false)
                            android.widget.Toast.makeText(ctx, "Đã cập nhật yêu thích", android.widget.Toast.LENGTH_SHORT).show()
                        }
                        "🙈 Ẩn Kênh Này" -> {
                            // The URL is preferred and tvgId is the fallback, matching the two
                            // keys filterChannels checks.
                            val chUrlToHide = channel.url ?: channel.tvgId
                            if (chUrlToHide != null) {
                                IptvChannelVisibilityPrefs.instance(ctx).setChannelHidden(chUrlToHide, true)
                                // Chips are rebuilt first and then the list is refiltered with the
                                // current search text.
                                buildCategories()
                                filterChannels(edtSearch.text.toString())
                                android.widget.Toast.makeText(ctx, "Đã ẩn kênh: ${channel.name}", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                        hideGroupLabel -> {
                            if (groupName != null) {
                                // A hidden group loses its chip on the rebuild, and its channels
                                // drop out of every other category.
                                IptvChannelVisibilityPrefs.instance(ctx).setGroupHidden(groupName, true)
                                buildCategories()
                                filterChannels(edtSearch.text.toString())
                                android.widget.Toast.makeText(ctx, "Đã ẩn nhóm: $groupName", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    // Every action, including one whose key is null and so does nothing, closes
                    // the dialog.
                    dialog.dismiss()
                }
            }
            containerItems.addView(tv)
        }

        dialog.show()
    }

    /**
     * An inner class, so it can use the fragment's layoutInflater. It reads items live from
     * displayedChannels, so notifyDataSetChanged is its only refresh signal.
     */
    inner class ChannelAdapter(
        private val items: List<M3uSource>,
        private val onClick: (M3uSource) -> Unit,
        private val onLongClick: (M3uSource) -> Unit
    ) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val channelItemRoot: View = view.findViewById(R.id.channel_item_root)
            val txtName: TextView = view.findViewById(R.id.txt_channel_name)
            val imgCatchup: ImageView = view.findViewById(R.id.img_catchup_icon)
            val txtEpg: TextView = view.findViewById(R.id.txt_epg_title)
            val txtStartTime: TextView = view.findViewById(R.id.txt_epg_start_time)
            val txtStopTime: TextView = view.findViewById(R.id.txt_epg_stop_time)
            val progressEpg: ProgressBar = view.findViewById(R.id.progress_epg)
            val layoutTimeBar: View = view.findViewById(R.id.layout_epg_time_bar)
            val imgLogo: ImageView = view.findViewById(R.id.img_channel_logo)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(layoutInflater.inflate(R.layout.mobile_item_iptv_channel, parent, false))

        /**
         * Each bind looks up the current EPG program by tvgId and name, so rows update after
         * fetchEpg or any later rebind.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val ch = items[position]
            holder.txtName.text = ch.name ?: "Kênh Live"

            // Hiển thị icon Tua lại (Catchup) nếu có hỗ trợ Timeshift
            val hasCatchup = !ch.catchupSource.isNullOrEmpty() || !ch.catchupDays.isNullOrEmpty() || ch.catchupType != null
            // The same catchup rule used for the has_catchup extra when opening the player.
            holder.imgCatchup.visibility = if (hasCatchup) View.VISIBLE else View.GONE

            // Hiển thị chương trình EPG & Thời gian
            val epgItem = com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgManager.getInstance()
                .getCurrentProgram(ch.tvgId, ch.name)

            // A row shows its program title and time bar only when the program has a non-empty
            // title.
            if (epgItem != null && !epgItem.title.isNullOrEmpty()) {
                holder.txtEpg.visibility = View.VISIBLE
                holder.layoutTimeBar.visibility = View.VISIBLE
                holder.txtEpg.text = epgItem.title

                // Both values are milliseconds taken from the program's start and stop times.
                val duration = epgItem.stopTime.time - epgItem.startTime.time
                val elapsed = System.currentTimeMillis() - epgItem.startTime.time

                val timeFormat = com.dortevo.smartyoutubetv2.common.exoplayer.iptv.EpgManager.getInstance().epgTimeFormat
                holder.txtStartTime.text = timeFormat.format(epgItem.startTime)
                holder.txtStopTime.text = timeFormat.format(epgItem.stopTime)

                // For a program from 20:00 to 21:00 viewed at 20:15, 900000 / 3600000 gives 25. A
                // zero or negative duration shows 50. Clamping to 5..100 keeps a sliver visible
                // before or right at the start and caps past the end.
                val percent = if (duration > 0) ((elapsed.toDouble() / duration.toDouble()) * 100).toInt() else 50
                holder.progressEpg.progress = percent.coerceIn(5, 100)
            } else {
                // Ẩn nguyên khối layout timebar nếu không có dữ liệu EPG
                holder.txtEpg.visibility = View.GONE
                holder.layoutTimeBar.visibility = View.GONE
            }

            val effectiveLogoUrl = ch.getEffectiveLogoUrl()
            if (!effectiveLogoUrl.isNullOrEmpty()) {
                // Glide shows the placeholder while loading and on error; rows without a logo get
                // the placeholder directly, so a recycled row never keeps the previous channel's
                // image.
                Glide.with(holder.itemView.context)
                    .load(effectiveLogoUrl)
                    .placeholder(R.drawable.iptv_channel_placeholder)
                    .error(R.drawable.iptv_channel_placeholder)
                    .into(holder.imgLogo)
            } else {
                holder.imgLogo.setImageResource(R.drawable.iptv_channel_placeholder)
            }

            holder.txtName.text = ch.name ?: "Kênh Live"

            // Listeners are reset on every bind so a recycled holder reports the channel it now
            // shows.
            holder.channelItemRoot.setOnClickListener { onClick(ch) }
            holder.channelItemRoot.setOnLongClickListener {
                onLongClick(ch)
                true
            }
        }

        /**
         * The count tracks displayedChannels as it is at the moment of the call.
         */
        override fun getItemCount(): Int = items.size
    }
}
