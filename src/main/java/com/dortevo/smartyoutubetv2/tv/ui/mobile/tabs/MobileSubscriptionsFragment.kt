/*
 * Shows the subscriptions tab: one request loads the subscription feed, which fills a horizontal
 * row of channel chips and a vertical list of video cards. The result handler rebuilds both lists
 * from scratch. allVideos is the master copy, and subscribedChannels is shared by reference with
 * the chip adapter. Tapping a chip either filters the feed from allVideos or opens that channel's
 * page. Tapping a card starts the shorts player or the regular player. onViewCreated must run
 * initViews before loading, because the result handler writes into adapters and views that
 * initViews assigns.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.dortevo.sharedutils.rx.RxHelper
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileVideoOptionsHelper
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobilePlaybackHelper
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobileShortsPlayerActivity
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobileYouTubeSearchActivity
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.ShortsHelper
import com.dortevo.youtubeapi.service.YouTubeServiceManager
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MobileSubscriptionsFragment : Fragment() {

    private lateinit var recyclerChannels: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressFeed: ProgressBar
    private lateinit var recyclerFeed: RecyclerView
    
    private lateinit var channelAdapter: SubscribedChannelAdapter
    private lateinit var feedAdapter: FeedAdapter
    
    /**
     * Backing list of the chip adapter itself, not a copy. Any clear or add here needs a notify on
     * channelAdapter to show up.
     */
    private val subscribedChannels = mutableListOf<SubscribedChannel>()
    /**
     * Unfiltered feed from the last successful load; chip filtering and the shorts queue are both
     * taken from it.
     */
    private val allVideos = mutableListOf<Video>()
    private var selectedChannelId: String? = null
    
    private var subsDisposable: Disposable? = null
    private var feedDisposable: Disposable? = null

    /**
     * An entry with a null id and null video is the placeholder chip that means all channels.
     * Every other entry carries the first feed video seen for its channel, which supplies its
     * title and avatar.
     */
    data class SubscribedChannel(
        val id: String?,
        val title: String?,
        val avatarUrl: String?,
        val video: Video?
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mobile_fragment_subscriptions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        loadSubscribedChannelsAndFeed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here stops a request that finishes after the view is gone from touching views
        // and adapters of a destroyed layout.
        RxHelper.disposeActions(subsDisposable)
        RxHelper.disposeActions(feedDisposable)
    }

    private fun initViews(view: View) {
        recyclerChannels = view.findViewById(R.id.recycler_subscribed_channels)
        swipeRefresh = view.findViewById(R.id.swipe_sub_refresh)
        progressFeed = view.findViewById(R.id.progress_sub_feed)
        recyclerFeed = view.findViewById(R.id.recycler_sub_feed)

        // Lắng nghe tìm kiếm
        view.findViewById<ImageButton>(R.id.btn_sub_search).setOnClickListener {
            startActivity(Intent(context, MobileYouTubeSearchActivity::class.java))
        }

        // Adapter Kênh đăng ký cuộn ngang xinh đẹp
        recyclerChannels.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // The adapter keeps the same list object as subscribedChannels, so later rebuilds of that
        // list reach it without passing a new list.
        channelAdapter = SubscribedChannelAdapter(subscribedChannels) { channel ->
            onChannelSelected(channel)
        }
        recyclerChannels.adapter = channelAdapter

        // Feed video theo phong cách YouTube Card
        recyclerFeed.layoutManager = LinearLayoutManager(context)
        // The feed adapter owns its own separate list; setVideos copies into it, so passing
        // allVideos or a filtered list never aliases the source.
        feedAdapter = FeedAdapter(mutableListOf()) { video ->
            openVideo(video)
        }
        recyclerFeed.adapter = feedAdapter

        // Refresh
        swipeRefresh.setProgressBackgroundColorSchemeColor(Color.parseColor("#22222E"))
        swipeRefresh.setColorSchemeColors(Color.parseColor("#FF6D00"))
        swipeRefresh.setOnRefreshListener {
            // The swipe spinner is dismissed at once; progressFeed serves as the loading indicator
            // for the reload instead.
            swipeRefresh.isRefreshing = false
            loadSubscribedChannelsAndFeed()
        }
    }

    private fun onChannelSelected(channel: SubscribedChannel) {
        // The chip adapter keeps its own selectedId, so both copies must be set to keep the
        // highlight and the fragment state in step.
        selectedChannelId = channel.id
        channelAdapter.setSelectedId(channel.id)
        
        if (channel.id == null) {
            // Khi chọn "Tất cả"
            feedAdapter.setVideos(allVideos)
        } else {
            // Lọc video của kênh đã chọn
            if (channel.video != null) {
                // A video matches if its author equals the chip title or its channelId equals the
                // chip id. So a video whose channelId differs still appears when the author names
                // match.
                val filtered = allVideos.filter { video ->
                    video.author == channel.title || video.channelId == channel.id
                }
                
                // When nothing in the loaded feed matches, the feed is left as it was and the
                // channel page opens instead. If there is no active MobileYouTubeFragment, the tap
                // has no visible effect beyond the highlight.
                if (filtered.isNotEmpty()) {
                    feedAdapter.setVideos(filtered)
                } else {
                    // Không có video nào của kênh -> mở trang kênh
                    val activeFrag = MobileYouTubeFragment.activeFragment
                    if (activeFrag != null) {
                        activeFrag.openChannelInFragment(channel.title ?: "Kênh", channel.id)
                    }
                }
            }
        }
    }

    private fun loadSubscribedChannelsAndFeed() {
        progressFeed.visibility = View.VISIBLE
        recyclerChannels.visibility = View.GONE
        
        // Without a content service this returns before any request, and the visibility changes
        // made just above remain.
        val contentService = YouTubeServiceManager.instance().getContentService() ?: return
        
        // Lấy feed video của các kênh đăng ký
        RxHelper.disposeActions(subsDisposable)
        // Any earlier subscription is disposed first, so two overlapping refreshes cannot both
        // clear and refill the shared lists.
        subsDisposable = contentService.getSubscriptionsObserve()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { grp ->
                    progressFeed.visibility = View.GONE
                    // A null group leaves the previous channels and feed untouched; only the
                    // spinner is hidden.
                    if (grp != null) {
                        subscribedChannels.clear()
                        allVideos.clear()
                        
                        val mediaItems = grp.mediaItems
                        if (!mediaItems.isNullOrEmpty()) {
                            for (item in mediaItems) {
                                val video = Video.from(item)
                                // Items that fail conversion or have no videoId are dropped. They
                                // never reach the feed, the chips or the shorts queue.
                                if (video != null && !video.videoId.isNullOrEmpty()) {
                                    allVideos.add(video)
                                }
                            }
                        }
                        
                        // The placeholder chip is always first, so index 0 means all channels
                        // after every load.
                        subscribedChannels.add(SubscribedChannel(null, "Tất cả", null, null))
                        val seenChannelIds = mutableSetOf<String>()
                        for (video in allVideos) {
                            val channelId = video.channelId
                            // seenChannelIds.add returns false for a repeat, so each channel gets
                            // one chip, built from its first video in feed order. Example: videos
                            // A(ch1), B(ch2), C(ch1) give chips [all, ch1 from A, ch2 from B].
                            if (!channelId.isNullOrEmpty() && seenChannelIds.add(channelId)) {
                                subscribedChannels.add(SubscribedChannel(channelId, video.author, video.logoUrl, video))
                            }
                        }
                        selectedChannelId = null
                        channelAdapter.setSelectedId(null)
                        // A size of 1 means only the placeholder exists, so the row stays hidden
                        // when no video has a channelId.
                        recyclerChannels.visibility = if (subscribedChannels.size > 1) View.VISIBLE else View.GONE
                        
                        // Mặc định hiển thị toàn bộ feed
                        feedAdapter.setVideos(allVideos)
                    }
                },
                { err ->
                    progressFeed.visibility = View.GONE
                    Toast.makeText(context, "Lỗi tải kênh đăng ký: ${err.message}", Toast.LENGTH_SHORT).show()
                }
            )
    }

    private fun openVideo(video: Video) {
        val context = context ?: return
        if (ShortsHelper.isShorts(video)) {
            // The shorts queue comes from the whole feed, not the chip-filtered list, so swiping
            // in the shorts player can reach shorts from other channels.
            val shortsList = allVideos.filter { ShortsHelper.isShorts(it) }
            MobileShortsPlayerActivity.open(context, video, shortsList)
        } else {
            MobilePlaybackHelper.open(context, video)
        }
    }

    // --- Subscribed Channels Adapter ---
    private inner class SubscribedChannelAdapter(
        private val channels: List<SubscribedChannel>,
        private val onClick: (SubscribedChannel) -> Unit
    ) : RecyclerView.Adapter<SubscribedChannelAdapter.ViewHolder>() {
        
        /**
         * Mirrors the fragment's selectedChannelId. It is null both before any tap and when the
         * placeholder is chosen.
         */
        private var selectedId: String? = null

        fun setSelectedId(id: String?) {
            selectedId = id
            // A full refresh is needed because the highlight can move between any two rows.
            notifyDataSetChanged()
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgAvatar: ImageView = view.findViewById(R.id.img_sub_avatar)
            val txtName: TextView = view.findViewById(R.id.txt_sub_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.item_mobile_sub_channel_avatar, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val channel = channels[position]
            holder.txtName.text = channel.title ?: ""
            
            // A null selectedId makes the placeholder (id null) match, so it is highlighted by
            // default after a load.
            val isSelected = (channel.id == selectedId) || (channel.id == null && selectedId == null)
            holder.txtName.setTextColor(if (isSelected) Color.parseColor("#FF6D00") else Color.WHITE)
            
            if (channel.id == null) {
                // Thẻ "Tất cả kênh"
                Glide.with(holder.itemView.context).clear(holder.imgAvatar)
                holder.imgAvatar.setImageResource(R.drawable.ic_youtube_logo)
                holder.imgAvatar.colorFilter = null
            } else {
                val avatarUrl = channel.avatarUrl
                if (!avatarUrl.isNullOrEmpty()) {
                    // Recycled rows may still hold the tint from the no-avatar branch, so it is
                    // removed before loading a real image.
                    holder.imgAvatar.colorFilter = null
                    Glide.with(holder.itemView.context)
                        .load(channel.avatarUrl)
                        .circleCrop()
                        .placeholder(R.drawable.ic_user)
                        .error(R.drawable.ic_user)
                        .into(holder.imgAvatar)
                } else {
                    Glide.with(holder.itemView.context).clear(holder.imgAvatar)
                    holder.imgAvatar.setImageResource(R.drawable.ic_user)
                    holder.imgAvatar.setColorFilter(Color.parseColor("#FF6D00"))
                }
            }
            
            holder.itemView.setOnClickListener { onClick(channel) }
            
            // Long click: đóng thẻ nhóm kênh
            holder.itemView.setOnLongClickListener {
                val context = holder.itemView.context
                val title = channel.title ?: "Kênh"
                AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage("Bạn có muốn đóng / xóa thẻ nhóm kênh '$title' này không?")
                    .setPositiveButton("Xóa thẻ nhóm") { dialog, _ ->
                        subscribedChannels.clear()
                        channelAdapter.notifyDataSetChanged()
                        recyclerChannels.visibility = View.GONE
                        selectedChannelId = null
                        // The chip adapter's own selectedId is not reset here, but the list is
                        // empty, so no row shows a highlight.
                        feedAdapter.setVideos(allVideos)
                        dialog.dismiss()
                        Toast.makeText(context, "Đã đóng nhóm kênh $title", Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton("Hủy") { dialog, _ -> dialog.dismiss() }
                    .show()
                // Returning true consumes the long press, so the normal click listener does not
                // also fire.
                true
            }
        }

        override fun getItemCount() = channels.size
    }

    // --- Vertical feed adapter ---
    private inner class FeedAdapter(
        private val videos: MutableList<Video>,
        private val onClick: (Video) -> Unit
    ) : RecyclerView.Adapter<FeedAdapter.ViewHolder>() {
        
        fun setVideos(list: List<Video>) {
            // The list is cleared before the copy. Passing this adapter's own list would leave it
            // empty, and the fragment never does that.
            videos.clear()
            videos.addAll(list)
            notifyDataSetChanged()
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgThumbnail: ImageView = view.findViewById(R.id.img_yt_thumbnail)
            val txtTitle: TextView = view.findViewById(R.id.txt_yt_title)
            val txtSub: TextView = view.findViewById(R.id.txt_yt_sub)
            val txtDuration: TextView = view.findViewById(R.id.txt_yt_duration)
            val imgAvatar: ImageView = view.findViewById(R.id.img_yt_avatar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.mobile_item_youtube_card, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val video = videos[position]
            holder.txtTitle.text = video.title ?: ""
            
            val viewsStr = video.secondTitle?.toString() ?: ""
            val authorStr = video.author ?: "YouTube"
            // Example: author "Chan" and secondTitle "1K views" give "Chan • 1K views". With no
            // author and no secondTitle, the line shows just "YouTube".
            holder.txtSub.text = if (viewsStr.isNotEmpty()) "$authorStr • $viewsStr" else authorStr
            // A badge wins when present. Otherwise live videos show LIVE and the rest show
            // nothing.
            holder.txtDuration.text = video.badge ?: if(video.isLive) "LIVE" else ""
            
            // Khung hình
            val thumbUrl = video.cardImageUrl ?: video.bgImageUrl
            if (!thumbUrl.isNullOrEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(thumbUrl)
                    .centerCrop()
                    .placeholder(R.drawable.grid_bg)
                    .into(holder.imgThumbnail)
            } else {
                // Clearing first cancels any request still bound to this recycled view before the
                // placeholder is set.
                Glide.with(holder.itemView.context).clear(holder.imgThumbnail)
                holder.imgThumbnail.setImageResource(R.drawable.grid_bg)
            }
            
            // Avatar
            val avatarUrl = video.logoUrl
            if (!avatarUrl.isNullOrEmpty()) {
                holder.imgAvatar.colorFilter = null
                Glide.with(holder.itemView.context)
                    .load(avatarUrl)
                    .circleCrop()
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .into(holder.imgAvatar)
            } else {
                Glide.with(holder.itemView.context).clear(holder.imgAvatar)
                holder.imgAvatar.setImageResource(R.drawable.ic_user)
                holder.imgAvatar.setColorFilter(Color.parseColor("#FF6D00"))
            }

            // Nút 3 chấm
            val btnMore = holder.itemView.findViewById<ImageButton>(R.id.btn_yt_more)
            // The button is looked up on every bind with safe calls, so a card layout without it
            // still binds without error.
            btnMore?.visibility = View.VISIBLE
            btnMore?.setOnClickListener {
                MobileVideoOptionsHelper.showOptions(holder.itemView.context, video)
            }
            
            // Listeners are reassigned on each bind so a recycled card always acts on the video
            // now shown in it.
            holder.itemView.setOnClickListener { onClick(video) }
        }

        override fun getItemCount() = videos.size
    }
}
