/*
 * Shows a mobile YouTube-style feed: a row of category chips above a list of video cards, plus
 * search and profile entry points. Choosing a chip calls loadFeedForCategory, which cancels any
 * pending loads. It then either subscribes to a content-service observable on an IO thread, fills
 * the list from local data, or opens settings. Results are turned into Video objects and pushed
 * into the inner adapter. lastMediaGroup remembers which group to continue, so scrolling near the
 * end calls loadMoreFeed to append the next page. onCreateView runs initViews and setupFeed before
 * the first load, because every load touches those views and the adapter.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dortevo.mediaserviceinterfaces.data.MediaGroup
import com.dortevo.sharedutils.rx.RxHelper
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelPresenter
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.VideoMenuPresenter
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager
import com.dortevo.smartyoutubetv2.common.prefs.BlockedChannelData
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.channel.MobileChannelActivity
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobilePlayerActivity
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobileYouTubeSearchActivity
import com.dortevo.youtubeapi.service.YouTubeServiceManager

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MobileYouTubeFragment : Fragment() {

    companion object {
        /**
         * Holds the instance most recently created or resumed, so code without a reference can
         * reach it. onDestroyView clears it only when it still points to this instance.
         */
        var activeFragment: MobileYouTubeFragment? = null
    }

    private lateinit var chipContainer: LinearLayout
    private lateinit var recyclerFeed: RecyclerView
    private lateinit var progressLoading: ProgressBar
    private lateinit var imgProfile: ImageView
    private lateinit var feedAdapter: YouTubeAdapter
    /**
     * The disposables for the current category load and the current continuation page. Both are
     * cancelled on a category switch and in onDestroyView.
     */
    private var feedDisposable: Disposable? = null
    private var continuationDisposable: Disposable? = null
    /**
     * The group whose continuation the next scroll-triggered load requests. It is null when
     * nothing can be continued, for example after local lists or settings.
     */
    private var lastMediaGroup: MediaGroup? = null
    /**
     * Guards against firing several continuation requests while one is in flight. It is reset on
     * success, on error and on every category switch.
     */
    private var isLoadingMore = false

    /**
     * channelName is not used here; only channelId is passed to the channel presenter. This does
     * nothing if the fragment is not attached to a context.
     */
    fun openChannelInFragment(channelName: String, channelId: String?) {
        val ctx = context ?: return
        ChannelPresenter.instance(ctx).openChannel(channelId)
    }

    private val categories = listOf(
            "Trang chủ", "Shorts", "Trẻ em", "Thịnh hành",
            "Thể thao", "Trực tiếp", "Trò chơi",
            "Tin tức", "Âm nhạc", "Kênh",
            "Kênh đăng ký", "Lịch sử", "Kênh đã chặn",
            "Danh sách phát", "Video của bạn", "Hàng chờ phát lại",
            "Cài đặt SmartTube"
    )
    /**
     * Decides which chip is drawn as selected, and is compared by string against the names in
     * categories and in loadFeedForCategory.
     */
    private var selectedCategory = "Trang chủ"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.mobile_fragment_youtube, container, false)
        // Registered before the views are built, so the static reference is set even while the
        // first load is still pending.
        activeFragment = this
        initViews(view)
        setupCategories()
        setupFeed()
        loadFeedForCategory(selectedCategory)
        return view
    }

    override fun onResume() {
        super.onResume()
        activeFragment = this
        // Re-applies the profile image each time the fragment returns to the foreground.
        loadProfileAvatar()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The identity check keeps a newer instance that already registered itself from being
        // unregistered. The disposals stop Rx callbacks from touching this fragment's views after
        // they are gone.
        if (activeFragment === this) activeFragment = null
        RxHelper.disposeActions(feedDisposable)
        RxHelper.disposeActions(continuationDisposable)
    }

    private fun initViews(view: View) {
        chipContainer = view.findViewById(R.id.container_yt_chips)
        recyclerFeed = view.findViewById(R.id.recycler_yt_feed)
        progressLoading = view.findViewById(R.id.progress_yt_loading)
        imgProfile = view.findViewById(R.id.img_yt_profile)

        // Search bar -> open search activity
        view.findViewById<View>(R.id.container_yt_search)?.setOnClickListener {
            startActivity(Intent(context, MobileYouTubeSearchActivity::class.java))
        }
        // The listener returns true even for a blank query, so the editor action is always
        // consumed. Only a non-empty trimmed query starts the search screen, with the text passed
        // as the "query" extra.
        view.findViewById<android.widget.EditText>(R.id.edt_yt_search)?.setOnEditorActionListener { v, _, _ ->
            val q = v.text.toString().trim()
            if (q.isNotEmpty()) {
                val intent = Intent(context, MobileYouTubeSearchActivity::class.java)
                intent.putExtra("query", q)
                startActivity(intent)
            }
            true
        }

        // Profile -> account settings
        imgProfile.setOnClickListener {
            context?.let { ctx ->
                com.dortevo.smartyoutubetv2.common.app.presenters.settings.AccountSettingsPresenter
                        .instance(ctx).show()
            }
        }

        loadProfileAvatar()
    }

    private fun loadProfileAvatar() {
        try {
            // Any exception from the account lookup is swallowed, and its result is not used. The
            // icon below is set whatever happens here.
            MediaServiceManager.instance().getSelectedAccount()
        } catch (_: Exception) {
        }
        imgProfile.setImageResource(R.drawable.ic_user)
        imgProfile.setColorFilter(Color.parseColor("#FF6D00"))
    }

    private fun setupCategories() {
        // Every chip is rebuilt on each selection, so styles are recomputed from selectedCategory
        // and no stale selection highlight remains.
        chipContainer.removeAllViews()
        categories.forEach { name ->
            val chip = TextView(context)
            chip.text = name
            chip.textSize = 13f
            // setPadding and setMargins take raw pixels, so the chip spacing does not scale with
            // screen density.
            chip.setPadding(32, 16, 32, 16)
            val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(8, 0, 8, 0)
            chip.layoutParams = params

            val isSelected = (name == selectedCategory)
            // The selected chip gets a filled rounded background with a stroke. The others get
            // only a fill colour.
            val bg = GradientDrawable()
            bg.cornerRadius = 32f
            if (isSelected) {
                bg.setColor(Color.parseColor("#000000"))
                bg.setStroke(3, Color.parseColor("#FFD700"))
            } else {
                bg.setColor(Color.parseColor("#1C1C1E"))
            }
            chip.background = bg
            chip.setTextColor(if (isSelected) Color.parseColor("#FFD700") else Color.parseColor("#AAAAAA"))

            chip.setOnClickListener {
                // Tapping the chip that is already selected does nothing, so the feed is not
                // reloaded. The settings chip is the exception, since it only opens settings.
                if (selectedCategory != name || name == "Cài đặt SmartTube") {
                    selectedCategory = name
                    setupCategories()
                    loadFeedForCategory(name)
                }
            }
            chipContainer.addView(chip)
        }
    }

    private fun setupFeed() {
        recyclerFeed.layoutManager = LinearLayoutManager(context)
        // A tap on a card opens the player, except when the item has no videoId. The entries built
        // by loadBlockedChannels set only channelId and title, so a tap on one of those opens the
        // channel.
        feedAdapter = YouTubeAdapter(mutableListOf(), { video -> if (video.videoId.isNullOrEmpty()) openChannel(video) else openPlayer(video) }, { video -> openChannel(video) })
        recyclerFeed.adapter = feedAdapter

        recyclerFeed.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0) {
                    val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                    val totalItemCount = layoutManager.itemCount
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // A page is requested when the last visible position is within four of the
                    // end. For example, with 20 items, the request fires once position 16 is
                    // visible. It only fires on downward scrolls (dy > 0) and when no request is
                    // already running.
                    if (!isLoadingMore && totalItemCount <= (lastVisibleItem + 4)) {
                        loadMoreFeed()
                    }
                }
            }
        })
    }

    private fun loadFeedForCategory(category: String) {
        // Both subscriptions are disposed first, so a late result from the previous category
        // cannot overwrite the new list. The resets keep scrolling from continuing a group that
        // belongs to another category.
        RxHelper.disposeActions(feedDisposable)
        RxHelper.disposeActions(continuationDisposable)
        lastMediaGroup = null
        isLoadingMore = false
        progressLoading.visibility = View.VISIBLE

        // Each category maps to one content-service observable. Feeds made of several rows use
        // observeGroupList, and single groups use observeSingleGroup. Unknown names fall back to
        // the home feed.
        val service = YouTubeServiceManager.instance().getContentService()
        when (category) {
            "Trang chủ" -> observeGroupList(service.getHomeObserve())
            "Shorts" -> observeSingleGroup(service.getShortsObserve())
            "Thịnh hành" -> observeGroupList(service.getTrendingObserve())
            "Âm nhạc" -> observeGroupList(service.getMusicObserve())
            "Trò chơi" -> observeGroupList(service.getGamingObserve())
            "Trực tiếp" -> observeGroupList(service.getLiveObserve())
            "Lịch sử" -> observeSingleGroup(service.getHistoryObserve())
            "Kênh đăng ký" -> observeSingleGroup(service.getSubscriptionsObserve())
            "Video của bạn" -> observeSingleGroup(service.getMyVideosObserve())
            "Danh sách phát" -> observeGroupList(service.getPlaylistRowsObserve())
            "Tin tức" -> observeGroupList(service.getNewsObserve())
            "Thể thao" -> observeGroupList(service.getSportsObserve())
            "Trẻ em" -> observeGroupList(service.getKidsHomeObserve())
            "Kênh" -> observeSingleGroup(service.getSubscribedChannelsByNewContentObserve())
            "Cài đặt SmartTube" -> openSmartTubeSettings()
            "Kênh đã chặn" -> loadBlockedChannels()
            "Hàng chờ phát lại" -> loadPlaybackQueue()
            else -> observeGroupList(service.getHomeObserve())
        }
    }

    private fun loadBlockedChannels() {
        val ctx = context ?: return
        // This list is built synchronously, so the spinner that loadFeedForCategory just showed is
        // hidden at once.
        progressLoading.visibility = View.GONE
        val blocked = BlockedChannelData.instance(ctx).getChannelIdsWithNames()
        val videos = mutableListOf<Video>()
        for (pair in blocked) {
            val v = Video()
            // Each pair becomes a Video with only channelId and title set. onBindViewHolder then
            // shows an empty subtitle suffix, and the click handler treats the item as a channel.
            v.channelId = pair.first as String?
            v.title = pair.second as String?
            videos.add(v)
        }
        feedAdapter.setVideos(videos)
    }

    private fun loadPlaybackQueue() {
        progressLoading.visibility = View.GONE
        // The queue is read synchronously from the shared playlist in the order getAllReversed
        // returns it. No continuation is possible because lastMediaGroup stays null.
        val videos = com.dortevo.smartyoutubetv2.common.app.models.data.Playlist.instance().getAllReversed()
        feedAdapter.setVideos(videos)
    }

    private fun openSmartTubeSettings() {
        progressLoading.visibility = View.GONE
        context?.let {
            com.dortevo.smartyoutubetv2.common.app.presenters.settings.AccountSettingsPresenter
                    .instance(it).show()
        }
    }

    private fun observeGroupList(observable: Observable<List<MediaGroup>>) {
        feedDisposable = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ groups ->
                    progressLoading.visibility = View.GONE
                    // An empty result clears the list and leaves lastMediaGroup null, so scrolling
                    // cannot request more.
                    if (groups.isNullOrEmpty()) {
                        feedAdapter.setVideos(mutableListOf())
                        return@subscribe
                    }
                    // Only the first group that has items is continued later, even though every
                    // group's videos are shown. For example, with groups [A empty, B 5 items, C 3
                    // items], B is continued, and B's and C's valid videos are listed.
                    lastMediaGroup = groups.firstOrNull { !it.mediaItems.isNullOrEmpty() }
                    val videos = extractVideosFromGroupList(groups)
                    feedAdapter.setVideos(videos)
                }, { e ->
                    progressLoading.visibility = View.GONE
                    // Errors only hide the spinner and show a toast; the previous list contents
                    // stay in place.
                    Toast.makeText(context, "Lỗi tải dữ liệu: ${e.message}", Toast.LENGTH_SHORT).show()
                })
    }

    private fun observeSingleGroup(observable: Observable<MediaGroup>) {
        feedDisposable = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ group ->
                    progressLoading.visibility = View.GONE
                    // The null check only matters if the observable emits null; RxJava 2 does not
                    // normally allow null items.
                    if (group == null) {
                        feedAdapter.setVideos(mutableListOf())
                        return@subscribe
                    }
                    lastMediaGroup = group
                    val videos = extractVideosFromGroup(group)
                    feedAdapter.setVideos(videos)
                }, { e ->
                    progressLoading.visibility = View.GONE
                    Toast.makeText(context, "Lỗi tải dữ liệu: ${e.message}", Toast.LENGTH_SHORT).show()
                })
    }

    private fun loadMoreFeed() {
        // Returns without setting isLoadingMore when nothing can be continued, so later scrolls
        // keep trying cheaply.
        val group = lastMediaGroup ?: return
        isLoadingMore = true
        continuationDisposable = YouTubeServiceManager.instance()
                .getContentService()
                .continueGroupObserve(group)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ nextGroup ->
                    isLoadingMore = false
                    if (nextGroup != null) {
                        lastMediaGroup = nextGroup
                        val videos = extractVideosFromGroup(nextGroup)
                        // A page that yields no playable videos still advances lastMediaGroup, so
                        // the next scroll asks for the following page rather than the same one.
                        if (videos.isNotEmpty()) feedAdapter.addVideos(videos)
                    }
                }, {
                    // Errors are ignored apart from clearing the flag, so the next qualifying
                    // scroll retries the same group.
                    isLoadingMore = false
                })
    }

    private fun extractVideosFromGroupList(groups: List<MediaGroup>): MutableList<Video> {
        val result = mutableListOf<Video>()
        // The groups' videos are joined in group order into one flat list, with no separators
        // between rows.
        groups.forEach { result.addAll(extractVideosFromGroup(it)) }
        return result
    }

    private fun extractVideosFromGroup(group: MediaGroup): MutableList<Video> {
        val result = mutableListOf<Video>()
        group.mediaItems?.forEach { item ->
            val video = Video.from(item)
            // Items that cannot be converted, or that have no videoId, are dropped. For example,
            // 10 items with 2 lacking IDs yield 8 videos.
            if (video != null && !video.videoId.isNullOrEmpty()) {
                result.add(video)
            }
        }
        return result
    }

    private fun openPlayer(video: Video) {
        val intent = Intent(context, MobilePlayerActivity::class.java)
        intent.putExtra("video_id", video.videoId)
        intent.putExtra("title", video.title ?: "")
        intent.putExtra("channel", video.author ?: "")
        intent.putExtra("channel_id", video.channelId)
        intent.putExtra("subtitle", video.secondTitle?.toString() ?: "")
        // The card image falls back to the background image and then to an empty string, so the
        // extra is never null.
        intent.putExtra("card_url", video.cardImageUrl ?: video.bgImageUrl ?: "")
        startActivity(intent)
    }

    private fun openChannel(video: Video) {
        context?.let {
            ChannelPresenter.instance(it).openChannel(video)
        }
    }

    private fun showVideoOptions(video: Video) {
        context?.let {
            VideoMenuPresenter.instance(it).showMenu(video)
        }
    }

    /**
     * The adapter owns its list and changes it in place, so callers pass new data through
     * setVideos or addVideos and never share the list reference.
     */
    private inner class YouTubeAdapter(
            private val videos: MutableList<Video>,
            private val onClick: (Video) -> Unit,
            private val onChannelClick: (Video) -> Unit
    ) : RecyclerView.Adapter<YouTubeAdapter.ViewHolder>() {

        fun setVideos(newVideos: MutableList<Video>) {
            videos.clear()
            videos.addAll(newVideos)
            // A full replace notifies a whole-dataset change, because the old and new lists are
            // not compared.
            notifyDataSetChanged()
        }

        fun addVideos(newVideos: MutableList<Video>) {
            val oldSize = videos.size
            videos.addAll(newVideos)
            // Only the appended range is announced. For example, 20 existing plus 10 new items
            // gives notifyItemRangeInserted(20, 10), which keeps the scroll position.
            notifyItemRangeInserted(oldSize, newVideos.size)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Inflates with the fragment's layoutInflater, which this inner class can reach
            // through its outer instance.
            val view = layoutInflater.inflate(R.layout.mobile_item_youtube_card, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val video = videos[position]
            holder.txtTitle.text = video.title ?: ""
            val meta = video.secondTitle?.toString() ?: ""
            holder.txtSub.text = meta.let {
                // For example, author "A" with second title "1 view" gives "A • 1 view". A null
                // author is shown as "YouTube", and an empty second title drops the separator.
                if (it.isNotEmpty()) "${video.author ?: "YouTube"} • $it"
                else video.author ?: "YouTube"
            }
            // The badge wins when it is non-null. Otherwise live items show "LIVE" and the rest
            // show nothing.
            holder.txtDuration.text = video.badge ?: if (video.isLive) "LIVE" else ""

            val context = holder.itemView.context
            val thumbUrl = video.cardImageUrl ?: video.bgImageUrl
            if (!thumbUrl.isNullOrEmpty()) {
                Glide.with(context)
                        .load(thumbUrl)
                        .centerCrop()
                        .placeholder(R.drawable.grid_bg)
                        .into(holder.imgThumbnail)
            } else {
                // Clearing cancels any Glide load still pending for this recycled holder, so an
                // older image cannot arrive after the placeholder is set.
                Glide.with(context).clear(holder.imgThumbnail)
                holder.imgThumbnail.setImageResource(R.drawable.grid_bg)
            }

            // Avatar kênh: icon mặc định màu cam
            holder.imgAvatar.setImageResource(R.drawable.ic_user)
            holder.imgAvatar.setColorFilter(Color.parseColor("#FF6D00"))

            // Tap vào avatar -> mở kênh
            holder.imgAvatar.setOnClickListener { onChannelClick(video) }
            // Tap vào card -> mở player
            holder.itemView.setOnClickListener { onClick(video) }
        }

        override fun getItemCount() = videos.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgThumbnail: ImageView = view.findViewById(R.id.img_yt_thumbnail)
            val txtTitle: TextView = view.findViewById(R.id.txt_yt_title)
            val txtSub: TextView = view.findViewById(R.id.txt_yt_sub)
            val txtDuration: TextView = view.findViewById(R.id.txt_yt_duration)
            val imgAvatar: ImageView = view.findViewById(R.id.img_yt_avatar)
        }
    }
}
