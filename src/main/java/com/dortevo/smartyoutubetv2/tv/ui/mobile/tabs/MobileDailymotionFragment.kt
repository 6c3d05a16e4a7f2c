/*
 * Shows a Dailymotion tab with a search box, four type chips and a paged list of videos, channels
 * or playlists. Every load goes through fetchDailymotionPage: it reads the active query, channel
 * id, playlist id, page and chip type, calls DailymotionApiService on a worker thread, and posts
 * the result back to the main handler. There the result replaces or extends feedItems, the list
 * that FeedAdapter renders. Searching, swipe-to-refresh, clearing and chip taps restart at page
 * one, while scrolling near the end appends the next page. Tapping a channel or playlist row
 * switches to that source's videos, and tapping a video builds a queue of Video objects and opens
 * MobileIptvPlayerActivity.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.dailymotion.DailymotionApiService
import com.dortevo.smartyoutubetv2.common.dailymotion.DailymotionModels
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobileIptvPlayerActivity

import java.util.regex.Pattern

/**
 * Fragment state lives in plain fields rather than a bundle, so feedItems and the paging fields
 * survive a view rebuild only while the same fragment instance is kept.
 */
class MobileDailymotionFragment : Fragment() {

    private lateinit var edtSearch: EditText
    private lateinit var btnClearSearch: ImageView
    private lateinit var btnSpinner: ProgressBar
    private lateinit var txtHeaderTitle: TextView
    private lateinit var hsvTypeChips: HorizontalScrollView
    private lateinit var chipContainer: LinearLayout

    private lateinit var recyclerFeed: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var adapter: FeedAdapter
    /**
     * Shared by reference with FeedAdapter. Every change to it must happen on the main thread and
     * be followed by an adapter notify call.
     */
    private val feedItems = ArrayList<FeedItem>()
    /**
     * Worker threads use this handler to post UI updates and feed changes back to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds one of the SEARCH_TYPE_ constants. It is also the index of the highlighted chip.
     */
    private var currentSearchType = SEARCH_TYPE_VIDEO
    /**
     * Becomes true after the first page result is applied. Together with an empty feed, it decides
     * whether onCreateView triggers a fresh load.
     */
    private var isDataLoaded = false
    /**
     * One-based page number sent to the API. loadNextPage raises it, and every restart sets it
     * back to 1.
     */
    private var currentPage = 1
    /**
     * True from the start of a fetch until a current-generation result is applied. It keeps the
     * scroll listener and loadNextPage from starting overlapping page loads.
     */
    private var isLoading = false
    /**
     * Cleared when a page comes back empty or with fewer than 10 items, which stops further
     * paging.
     */
    private var hasMore = true
    private var activeQuery = ""
    /**
     * When set, it overrides the search type and query, and the feed shows that channel's videos.
     * activePlaylistId works the same way but ranks below it.
     */
    private var activeChannelId: String? = null
    private var activePlaylistId: String? = null
    /**
     * Bumped by each fetch. A worker result is applied only if its number still matches, so an
     * older, slower request cannot overwrite newer results.
     */
    private var loadGeneration = 0

    /**
     * One row of the feed. The subtype picks the view type in FeedAdapter and the click callback
     * the row triggers.
     */
    sealed class FeedItem {
        data class VideoItem(val video: DailymotionModels.Video) : FeedItem()
        data class ChannelItem(val channel: DailymotionModels.Channel) : FeedItem()
        data class PlaylistItem(val playlist: DailymotionModels.Playlist) : FeedItem()
    }

    /**
     * The SEARCH_TYPE_ values follow the order of the chip labels in buildTypeChips, so a chip's
     * index can be stored directly as currentSearchType. The TYPE_ values are RecyclerView view
     * types.
     */
    companion object {
        const val SEARCH_TYPE_VIDEO = 0
        const val SEARCH_TYPE_CHANNEL = 1
        const val SEARCH_TYPE_PLAYLIST = 2
        const val SEARCH_TYPE_HASHTAG = 3

        const val TYPE_VIDEO = 0
        const val TYPE_CHANNEL = 1
        const val TYPE_PLAYLIST = 2
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // All views are looked up here before the setup helpers run, because those helpers use the
        // lateinit fields.
        val view = inflater.inflate(R.layout.mobile_fragment_dailymotion, container, false)

        edtSearch = view.findViewById(R.id.edt_dm_search)
        btnClearSearch = view.findViewById(R.id.btn_dm_clear_search)
        btnSpinner = view.findViewById(R.id.btn_dm_spinner)
        txtHeaderTitle = view.findViewById(R.id.txt_dm_header_title)
        hsvTypeChips = view.findViewById(R.id.hsv_dm_type_chips)
        chipContainer = view.findViewById(R.id.container_dm_type_chips)
        
        recyclerFeed = view.findViewById(R.id.recycler_dm_feed)
        swipeRefresh = view.findViewById(R.id.swipe_refresh_dm)

        setupSearchInput()
        setupRecyclerView()
        buildTypeChips()

        swipeRefresh.setProgressBackgroundColorSchemeColor(Color.parseColor("#22222E"))
        swipeRefresh.setColorSchemeColors(Color.parseColor("#FF9800"))

        // The pull indicator is hidden at once and the spinner in the header shows progress
        // instead. A refresh reloads page one with the current search text and drops any channel
        // or playlist being browsed.
        swipeRefresh.setOnRefreshListener {
            swipeRefresh.isRefreshing = false
            loadDailymotionContent(edtSearch.text.toString().trim())
        }

        // When the view is rebuilt for a fragment that already has rows, the new adapter is bound
        // to the same list, and no request is sent.
        if (!isDataLoaded || feedItems.isEmpty()) {
            loadDailymotionContent("")
        }

        return view
    }

    private fun setupRecyclerView() {
        // The adapter gets the fragment's own feedItems list, so later changes made in
        // fetchDailymotionPage show up after each notify call.
        adapter = FeedAdapter(feedItems, onVideoClick = { openVideoPlayer(it) }, onChannelClick = { openChannelVideos(it) }, onPlaylistClick = { openPlaylistVideos(it) })
        recyclerFeed.adapter = adapter

        recyclerFeed.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Paging is checked only while scrolling down. Once the last visible position
                // comes within four rows of the end, the next page is requested. For example, 6
                // visible rows starting at position 20 of 30 gives 26 >= 26, so the next page
                // loads.
                if (dy > 0) {
                    val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoading && hasMore && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 4) {
                        loadNextPage()
                    }
                }
            }
        })
    }

    private fun setupSearchInput() {
        // Both the search and the done keyboard actions start a search, and the event is consumed.
        // Any other action is passed on.
        edtSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                performSearch()
                true
            } else {
                false
            }
        }
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear button is shown only while the box holds text.
                btnClearSearch.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        btnClearSearch.setOnClickListener {
            edtSearch.setText("")
            // Channel and playlist searches return nothing for an empty query, so clearing
            // switches back to Videos. The empty Videos load then shows trending. Hashtag mode
            // stays as it is and loads the "trending" tag.
            if (currentSearchType == SEARCH_TYPE_CHANNEL || currentSearchType == SEARCH_TYPE_PLAYLIST) {
                currentSearchType = SEARCH_TYPE_VIDEO
                updateSearchTypeUI()
                buildTypeChips()
            }
            loadDailymotionContent("")
        }
    }

    /**
     * Each call removes every chip and builds the full set again, which is how the selected colour
     * and underline move after a change. If the fragment is detached, it returns without changing
     * anything.
     */
    private fun buildTypeChips() {
        val ctx = context ?: return
        chipContainer.removeAllViews()
        val options = listOf("Videos", "Channels", "Playlists", "Hashtags")

        for (i in options.indices) {
            val text = options[i]
            val isSelected = (i == currentSearchType)

            val chip = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                setPadding(8, 12, 8, 6)
                isClickable = true
                isFocusable = true
                // A width of 0 with weight 1 makes the four chips share the row width equally.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                background = null
            }

            val textView = TextView(ctx).apply {
                this.text = text
                textSize = 14f
                gravity = android.view.Gravity.CENTER
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.parseColor(if (isSelected) "#FF9800" else "#FFFFFF"))
            }
            chip.addView(textView)

            // The underline bar is always laid out, and it is coloured only for the selected chip,
            // so switching selection does not change the height.
            val lineView = View(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6).apply {
                    topMargin = 6
                }
                background = GradientDrawable().apply {
                    cornerRadius = 3f
                    setColor(if (isSelected) Color.parseColor("#FF9800") else Color.TRANSPARENT)
                }
            }
            chip.addView(lineView)

            chip.setOnClickListener {
                // Tapping the chip that is already selected does nothing. Otherwise the chip
                // becomes the type, the hint and chips are refreshed, and the current text is
                // searched again.
                if (currentSearchType != i) {
                    currentSearchType = i
                    updateSearchTypeUI()
                    buildTypeChips()
                    performSearch()
                }
            }
            chipContainer.addView(chip)
        }
    }

    /**
     * Trims the text, so a query of only spaces counts as empty, which means trending videos or
     * the trending tag.
     */
    private fun performSearch() {
        val query = edtSearch.text.toString().trim()
        loadDailymotionContent(query)
    }

    // --- Data Loading and Pagination ---

    private fun loadDailymotionContent(query: String) {
        activeQuery = query
        activeChannelId = null
        activePlaylistId = null
        currentPage = 1
        hasMore = true
        fetchDailymotionPage(append = false)
    }

    /**
     * The page number goes up before the fetch, so the worker requests the following page.
     */
    private fun loadNextPage() {
        if (isLoading || !hasMore) return
        currentPage++
        fetchDailymotionPage(append = true)
    }

    /**
     * Uses the channel id, or the username when the id is null. If both are null, it returns
     * without changing anything. The chips switch to Videos because the feed will now hold the
     * channel's videos.
     */
    private fun openChannelVideos(channel: DailymotionModels.Channel) {
        val channelId = channel.id ?: channel.username ?: return
        currentSearchType = SEARCH_TYPE_VIDEO
        updateSearchTypeUI()
        buildTypeChips()
        activeQuery = ""
        activeChannelId = channelId
        activePlaylistId = null
        currentPage = 1
        hasMore = true
        fetchDailymotionPage(append = false)
    }

    /**
     * Playlists with no id are ignored. Otherwise it works like openChannelVideos, with the
     * playlist as the source of videos.
     */
    private fun openPlaylistVideos(playlist: DailymotionModels.Playlist) {
        val playlistId = playlist.id ?: return
        currentSearchType = SEARCH_TYPE_VIDEO
        updateSearchTypeUI()
        buildTypeChips()
        activeQuery = ""
        activeChannelId = null
        activePlaylistId = playlistId
        currentPage = 1
        hasMore = true
        fetchDailymotionPage(append = false)
    }

    private fun fetchDailymotionPage(append: Boolean) {
        isLoading = true
        // This request's number. Any later fetch makes it stale before its result is posted.
        val generation = ++loadGeneration
        mainHandler.post { btnSpinner.visibility = View.VISIBLE }
        Thread {
            val service = DailymotionApiService.instance()
            val newItems = ArrayList<FeedItem>()

            // The worker reads the paging fields once, at its start, and the later main-thread
            // step checks the empty query from this copy.
            val query = activeQuery
            val page = currentPage
            val channelId = activeChannelId
            val playlistId = activePlaylistId
            val searchType = currentSearchType

            // Source order: a channel first, then a playlist, then the chip type with the query.
            // Every call asks for 30 items per page, and a null response adds nothing, so it
            // counts as an empty page.
            if (channelId != null) {
                service.getUserVideos(channelId, page, 30)?.forEach { newItems.add(FeedItem.VideoItem(it)) }
            } else if (playlistId != null) {
                service.getPlaylistVideos(playlistId, page, 30)?.forEach { newItems.add(FeedItem.VideoItem(it)) }
            } else {
                when (searchType) {
                    SEARCH_TYPE_VIDEO -> {
                        // With an empty query, Videos shows trending videos instead of search
                        // results.
                        val videos = if (query.isEmpty()) service.getTrendingVideos(page, 30) else service.searchVideos(query, page, 30)
                        videos?.forEach { newItems.add(FeedItem.VideoItem(it)) }
                    }
                    SEARCH_TYPE_CHANNEL -> {
                        // An empty query adds no rows, so the feed ends up empty and paging stops.
                        if (query.isNotEmpty()) service.searchUsers(query, page, 30)?.forEach { newItems.add(FeedItem.ChannelItem(it)) }
                    }
                    SEARCH_TYPE_PLAYLIST -> {
                        // Only page one is fetched, without paging arguments. A later page
                        // therefore comes back empty and sets hasMore to false.
                        if (query.isNotEmpty() && page == 1) service.searchPlaylists(query)?.forEach { newItems.add(FeedItem.PlaylistItem(it)) }
                    }
                    SEARCH_TYPE_HASHTAG -> {
                        service.searchVideosByTag(if (query.isEmpty()) "trending" else query, page, 30)?.forEach { newItems.add(FeedItem.VideoItem(it)) }
                    }
                }
            }

            mainHandler.post {
                // A result from a request that a newer fetch has replaced is dropped, and the
                // spinner and loading flag are left to the newer request.
                if (generation != loadGeneration) return@post
                isLoading = false
                btnSpinner.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                isDataLoaded = true

                // For a fresh load, the old rows go even if nothing new arrived, so a search with
                // no results shows an empty list.
                if (!append) feedItems.clear()
                if (newItems.isNotEmpty()) {
                    val startIndex = feedItems.size
                    feedItems.addAll(newItems)
                    // Appends notify only the new range, so scroll position and existing rows are
                    // kept. Replacements redraw everything.
                    if (append) adapter.notifyItemRangeInserted(startIndex, newItems.size) else adapter.notifyDataSetChanged()
                    // For example, a full page of 30 keeps paging on, while a page of 9 ends it.
                    hasMore = newItems.size >= 10
                } else {
                    hasMore = false
                    if (!append) {
                        adapter.notifyDataSetChanged()
                        if (query.isNotEmpty()) {
                            // The toast appears only for an empty first page of a non-empty query.
                            // Empty trending loads and empty later pages show nothing.
                            Toast.makeText(context, "Không tìm thấy kết quả phù hợp", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }.start()
    }

    /**
     * The player gets a queue: the playlist linked to this video when one can be found, otherwise
     * the videos currently in the feed. The queue is built off the main thread before the player
     * starts.
     */
    private fun openVideoPlayer(item: DailymotionModels.Video) {
        val ctx = context ?: return
        val title = item.title ?: "Dailymotion Video"
        
        // Lấy tên tác giả theo thứ tự ưu tiên, bỏ qua giá trị rỗng
        val author = listOf(item.ownerName, item.ownerScreenname, item.channelName, item.ownerUsername)
            .firstOrNull { !it.isNullOrEmpty() } ?: "Dailymotion"
        
        // The small thumbnail is preferred, and the 360 version is used when it is null.
        val thumbnailUrl = item.thumbnailUrl ?: item.thumbnail360Url
        // Videos with no url get a watch url built from their id.
        val watchUrl = item.url ?: "https://www.dailymotion.com/video/${item.id}"

        // While a playlist is being browsed, that playlist becomes the queue. Otherwise the
        // description is checked for a playlist link.
        var targetPlaylistId = activePlaylistId
        if (targetPlaylistId == null) {
            targetPlaylistId = extractPlaylistId(item.description)
        }

        // Hiện loader trong lúc chuẩn bị danh sách phát
        btnSpinner.visibility = View.VISIBLE
        // The feed's video rows are read here on the main thread, before the worker starts.
        val listTargetVideos = feedItems.filterIsInstance<FeedItem.VideoItem>().map { it.video }

        Thread {
            var playlistVideos: List<Video>? = null
            
            // Tải tối đa 100 video đầu tiên của playlist
            if (!targetPlaylistId.isNullOrEmpty()) {
                try {
                    val service = DailymotionApiService.instance()
                    // Up to 100 videos from page one of the playlist are requested. A failure or
                    // empty answer leaves the feed videos as the queue.
                    val res = service.getPlaylistVideos(targetPlaylistId, 1, 100)
                    if (!res.isNullOrEmpty()) {
                        // The queue ids are positions in the list, starting at 0, not Dailymotion
                        // ids.
                        playlistVideos = res.mapIndexed { index, dmVideo -> toVideo(dmVideo, index) }
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }

            // Nếu không có playlist, dùng các video đang hiển thị trong feed
            if (playlistVideos.isNullOrEmpty()) {
                if (listTargetVideos.isNotEmpty()) {
                    playlistVideos = listTargetVideos.mapIndexed { index, dmVideo -> toVideo(dmVideo, index) }
                }
            }

            mainHandler.post {
                btnSpinner.visibility = View.GONE
                // The spinner is hidden first, then the launch is skipped if the fragment has left
                // its activity while the worker ran.
                if (!isAdded) return@post
                // Other players are stopped before the new one starts.
                GlobalPlaybackManager.instance().stopAllPlayers(ctx, null)

                // Truyền danh sách phát cho IPTV Player qua bộ nhớ tĩnh
                MobileIptvPlayerActivity.setPlaylist(playlistVideos)
                
                val intent = Intent(ctx, MobileIptvPlayerActivity::class.java)
                // The same url and title are sent under two keys each, iptv_ and plain. The
                // is_dailymotion flag marks the url as a watch page rather than a direct stream.
                intent.putExtra("iptv_url", watchUrl)
                intent.putExtra("media_url", watchUrl)
                intent.putExtra("iptv_title", title)
                intent.putExtra("title", title)
                intent.putExtra("iptv_logo_url", thumbnailUrl)
                intent.putExtra("is_dailymotion", true)
                intent.putExtra("description", item.description ?: "")
                intent.putExtra("author", author)
                
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }.start()
    }

    /**
     * Maps a Dailymotion item to the app's Video model. The id argument is the item's position in
     * the queue, while videoId keeps the Dailymotion id.
     */
    private fun toVideo(dmVideo: DailymotionModels.Video, id: Int): Video {
        val author = listOf(dmVideo.ownerName, dmVideo.ownerScreenname, dmVideo.channelName, dmVideo.ownerUsername)
            .firstOrNull { !it.isNullOrEmpty() } ?: "Dailymotion"
        // Items with zero or negative views get an empty badge instead of a count.
        val badge = if (dmVideo.viewsTotal > 0) formatViews(dmVideo.viewsTotal) else ""
        val date = if (!dmVideo.uploadDate.isNullOrEmpty()) dmVideo.uploadDate else ""

        return Video().apply {
            this.id = id
            this.title = dmVideo.title
            this.author = author
            this.badge = badge
            this.secondTitle = date
            this.logoUrl = dmVideo.ownerAvatarUrl
            this.cardImageUrl = dmVideo.thumbnailUrl ?: dmVideo.thumbnail360Url
            this.bgImageUrl = dmVideo.thumbnailUrl ?: dmVideo.thumbnail360Url
            this.videoId = dmVideo.id
            this.isIptv = false
            this.videoUrl = dmVideo.url ?: "https://www.dailymotion.com/video/${dmVideo.id}"
            // Playback requests for queue items carry a desktop user agent and the Dailymotion
            // referrer.
            this.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
            this.referrer = "https://www.dailymotion.com/"
            this.description = dmVideo.description
        }
    }

    /**
     * Returns the id from the first link of the form dailymotion.com/playlist/x followed by
     * lowercase letters or digits, ignoring case. For example, "see
     * dailymotion.com/playlist/x6abc" gives "x6abc". It returns null when there is no match or the
     * description is empty.
     */
    private fun extractPlaylistId(description: String?): String? {
        if (description.isNullOrEmpty()) return null
        val pattern = Pattern.compile("dailymotion\\.com/playlist/(x[0-9a-z]+)", Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(description)
        return if (matcher.find()) matcher.group(1) else null
    }

    /**
     * The title stays the same, and only the search hint follows the selected type. The modeName
     * parameter is not read.
     */
    private fun updateSearchTypeUI(modeName: String? = null) {
        txtHeaderTitle.text = "DAILYMOTION"
        if (currentSearchType == SEARCH_TYPE_VIDEO) {
            edtSearch.hint = "Tìm kiếm video..."
        } else if (currentSearchType == SEARCH_TYPE_CHANNEL) {
            edtSearch.hint = "Tìm kiếm kênh..."
        } else if (currentSearchType == SEARCH_TYPE_PLAYLIST) {
            edtSearch.hint = "Tìm kiếm playlist..."
        } else if (currentSearchType == SEARCH_TYPE_HASHTAG) {
            edtSearch.hint = "Tìm kiếm hashtag..."
        }
    }

    /**
     * Shortens counts with one decimal place, using the default locale's format. For example,
     * 1,500,000 becomes 1.5M, 2,500 becomes 2.5K and 42 stays 42. Zero or negative counts show the
     * Dailymotion label.
     */
    private fun formatViews(views: Long): String {
        return when {
            views >= 1000000L -> String.format("%.1fM lượt xem", views / 1000000.0)
            views >= 1000L -> String.format("%.1fK lượt xem", views / 1000.0)
            views > 0L -> "$views lượt xem"
            else -> "Dailymotion"
        }
    }

    /**
     * Minutes are not folded into hours. For example, 125 seconds gives "02:05" and 3725 seconds
     * gives "62:05".
     */
    private fun formatDuration(durationSec: Long): String {
        val m = durationSec / 60
        val s = durationSec % 60
        return String.format("%02d:%02d", m, s)
    }

    /**
     * An inner class, so it can use the fragment's layoutInflater and its formatting helpers. Row
     * clicks are passed to the lambdas given by the fragment.
     */
    private inner class FeedAdapter(
        private val items: List<FeedItem>,
        private val onVideoClick: (DailymotionModels.Video) -> Unit,
        private val onChannelClick: (DailymotionModels.Channel) -> Unit,
        private val onPlaylistClick: (DailymotionModels.Playlist) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemViewType(position: Int): Int {
            // The sealed class makes this when exhaustive, and each subtype maps to its own view
            // type.
            return when (items[position]) {
                is FeedItem.VideoItem -> TYPE_VIDEO
                is FeedItem.ChannelItem -> TYPE_CHANNEL
                is FeedItem.PlaylistItem -> TYPE_PLAYLIST
            }
        }

        /**
         * Any view type that is not a channel or playlist gets the video card layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_CHANNEL -> ChannelVH(layoutInflater.inflate(R.layout.mobile_item_dailymotion_channel, parent, false))
                TYPE_PLAYLIST -> PlaylistVH(layoutInflater.inflate(R.layout.mobile_item_dailymotion_playlist, parent, false))
                else -> VideoVH(layoutInflater.inflate(R.layout.mobile_item_dailymotion_card, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // The casts hold because the holder was created from the view type of the same row.
            when (item) {
                is FeedItem.VideoItem -> (holder as VideoVH).bind(item.video)
                is FeedItem.ChannelItem -> (holder as ChannelVH).bind(item.channel)
                is FeedItem.PlaylistItem -> (holder as PlaylistVH).bind(item.playlist)
            }
        }

        override fun getItemCount(): Int = items.size

        inner class VideoVH(view: View) : RecyclerView.ViewHolder(view) {
            val imgThumbnail: ImageView = view.findViewById(R.id.img_dm_thumbnail)
            val imgBgBlur: ImageView = view.findViewById(R.id.img_dm_bg_blur)
            private val txtTitle: TextView = view.findViewById(R.id.txt_dm_title)
            private val txtViewsDate: TextView = view.findViewById(R.id.txt_dm_views_date)
            private val txtDuration: TextView = view.findViewById(R.id.txt_dm_duration)
            private val imgChannelAvatar: ImageView = view.findViewById(R.id.img_dm_channel_avatar)

            /**
             * Rows are recycled, so every bind resets the blur view, the scale types and the
             * images. Otherwise a previous video's state could show through.
             */
            fun bind(video: DailymotionModels.Video) {
                txtTitle.text = video.title ?: "Dailymotion Video"
                val channelName = listOf(video.ownerName, video.ownerScreenname, video.channelName, video.ownerUsername)
                    .firstOrNull { !it.isNullOrEmpty() } ?: "Dailymotion"
                val views = formatViews(video.viewsTotal)
                val dateText = if (video.uploadDate.isNullOrEmpty()) "Gần đây" else video.uploadDate
                txtViewsDate.text = "$channelName • $views • $dateText"
                txtDuration.text = formatDuration(video.duration)

                val avatarUrl = video.ownerAvatarUrl
                val hasAvatar = !avatarUrl.isNullOrEmpty()

                // Used only as the thumbnail's error fallback. It tries the owner avatar and then
                // the logo, or goes straight to the logo when there is no avatar.
                val thumbRequest = if (hasAvatar) {
                    Glide.with(itemView.context).load(avatarUrl).fitCenter().error(R.drawable.ic_dailymotion_logo)
                } else {
                    Glide.with(itemView.context).load(R.drawable.ic_dailymotion_logo).fitCenter()
                }

                // 1. Tải ảnh chính, lỗi thì dùng avatar kênh hoặc logo
                val finalUrl = video.thumbnailUrl ?: video.thumbnail360Url
                if (!finalUrl.isNullOrEmpty()) {
                    Glide.with(itemView.context)
                        .load(finalUrl)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
                            ): Boolean {
                                // A failed thumbnail is shown fitted, so the fallback avatar or
                                // logo is not cropped. Returning false lets Glide go on to the
                                // error request.
                                imgBgBlur.visibility = View.GONE
                                imgBgBlur.setColorFilter(null)
                                imgThumbnail.scaleType = ImageView.ScaleType.FIT_CENTER
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean
                            ): Boolean {
                                imgBgBlur.visibility = View.GONE
                                imgBgBlur.setColorFilter(null)
                                // A real thumbnail fills the card with center crop.
                                imgThumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                                return false
                            }
                        })
                        .placeholder(R.drawable.card_placeholder)
                        .error(thumbRequest)
                        .fallback(R.drawable.ic_dailymotion_logo)
                        .into(imgThumbnail)
                } else {
                    imgBgBlur.visibility = View.GONE
                    imgBgBlur.setColorFilter(null)
                    imgThumbnail.scaleType = ImageView.ScaleType.FIT_CENTER
                    if (hasAvatar) {
                        Glide.with(itemView.context).load(avatarUrl).fitCenter().error(R.drawable.ic_dailymotion_logo).into(imgThumbnail)
                    } else {
                        // Pending Glide loads are cancelled before the logo is set, so a request
                        // left over from the recycled row cannot replace it later.
                        Glide.with(itemView.context).clear(imgThumbnail)
                        imgThumbnail.setImageResource(R.drawable.ic_dailymotion_logo)
                    }
                }

                // 2. Xử lý avatar kênh
                imgChannelAvatar.setColorFilter(null)
                imgChannelAvatar.scaleType = ImageView.ScaleType.FIT_CENTER
                if (hasAvatar) {
                    // The avatar is drawn as a circle, and the logo is used when loading fails.
                    Glide.with(itemView.context).load(avatarUrl).circleCrop().error(R.drawable.ic_dailymotion_logo).into(imgChannelAvatar)
                } else {
                    Glide.with(itemView.context).clear(imgChannelAvatar)
                    imgChannelAvatar.setImageResource(R.drawable.ic_dailymotion_logo)
                }

                itemView.setOnClickListener { onVideoClick(video) }
            }
        }

        inner class ChannelVH(view: View) : RecyclerView.ViewHolder(view) {
            private val imgAvatar: ImageView = view.findViewById(R.id.img_channel_avatar)
            private val txtTitle: TextView = view.findViewById(R.id.txt_channel_title)
            private val txtMeta: TextView = view.findViewById(R.id.txt_channel_meta)
            private val txtDesc: TextView = view.findViewById(R.id.txt_channel_desc)

            fun bind(channel: DailymotionModels.Channel) {
                // The screen name is shown first, then the username, then a default label.
                val display = channel.screenname ?: channel.username ?: "Kênh Dailymotion"
                txtTitle.text = display
                // The video and follower totals are shown as they are, without the shortening used
                // for video views.
                txtMeta.text = "${channel.videosTotal} video • ${channel.followersTotal} người theo dõi"
                txtDesc.text = channel.description ?: ""

                val avatarUrl = channel.avatarUrl
                if (!avatarUrl.isNullOrEmpty()) {
                    Glide.with(itemView.context).load(avatarUrl).placeholder(R.drawable.ic_user).error(R.drawable.ic_dailymotion_logo).into(imgAvatar)
                } else {
                    Glide.with(itemView.context).clear(imgAvatar)
                    imgAvatar.setImageResource(R.drawable.ic_dailymotion_logo)
                }
                itemView.setOnClickListener { onChannelClick(channel) }
            }
        }

        inner class PlaylistVH(view: View) : RecyclerView.ViewHolder(view) {
            private val imgThumb: ImageView = view.findViewById(R.id.img_playlist_thumb)
            private val txtTitle: TextView = view.findViewById(R.id.txt_playlist_title)
            private val txtMeta: TextView = view.findViewById(R.id.txt_playlist_meta)

            fun bind(playlist: DailymotionModels.Playlist) {
                txtTitle.text = playlist.name ?: "Playlist"
                val author = playlist.ownerName ?: "Dailymotion"
                txtMeta.text = "$author • ${playlist.videosTotal} video"

                val thumbUrl = playlist.thumbnailUrl
                // The thumbnail is loaded with a placeholder when a url exists. Otherwise the row
                // shows the logo after clearing any pending load for the recycled view.
                if (!thumbUrl.isNullOrEmpty()) {
                    Glide.with(itemView.context).load(thumbUrl).placeholder(R.drawable.card_placeholder).error(R.drawable.ic_dailymotion_logo).into(imgThumb)
                } else {
                    Glide.with(itemView.context).clear(imgThumb)
                    imgThumb.setImageResource(R.drawable.ic_dailymotion_logo)
                }
                itemView.setOnClickListener { onPlaylistClick(playlist) }
            }
        }
    }
}
