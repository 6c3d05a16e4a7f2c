/*
 * Shows a channel's video groups as pages, one page per group, each page a vertical RecyclerView
 * built in code. Groups arrive through setGroups or addGroup. PageViewHolder binds each page as
 * either a two-column Shorts grid or a single-column card list, with the matching nested adapter.
 * It also adds a scroll listener that reports the group's last video once the page cannot scroll
 * further down. Both nested adapters pass taps on a video to onVideoClick.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.channel

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileVideoOptionsHelper
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.ShortsHelper

class ChannelTabsAdapter(
    private val onVideoClick: (Video) -> Unit,
    private val onScrollEnd: (Video?) -> Unit
) : RecyclerView.Adapter<ChannelTabsAdapter.PageViewHolder>() {

    /**
     * Page index equals position in this list; only setGroups and addGroup change it, and each
     * sends the matching change notification.
     */
    private val groups = mutableListOf<VideoGroup>()

    fun setGroups(newGroups: List<VideoGroup>) {
        groups.clear()
        groups.addAll(newGroups)
        notifyDataSetChanged()
    }

    fun addGroup(group: VideoGroup) {
        // A group replaces an existing page when ids match (an id of -1 never matches) or when
        // non-empty titles match, so a group titled "Videos" with id -1 overwrites the page
        // already titled "Videos" in place instead of adding a second page.
        val index = groups.indexOfFirst { (it.id != -1 && it.id == group.id) || (!it.title.isNullOrEmpty() && it.title == group.title) }
        if (index >= 0) {
            groups[index] = group
            notifyItemChanged(index)
        } else {
            groups.add(group)
            notifyItemInserted(groups.size - 1)
        }
    }

    fun getTitle(position: Int): String {
        // When the position has no group or the group has no title, the label ends in the 1-based
        // page number, so position 2 gives a label ending in 3.
        return groups.getOrNull(position)?.title ?: "Mục ${position + 1}"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        // Each page is a bare RecyclerView; its layout manager and adapter depend on the group, so
        // they are set in bind rather than here.
        val recyclerView = RecyclerView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            clipToPadding = false
            // Padding is in raw pixels, and with clipToPadding off the items scroll through the
            // padded area instead of being cut at it.
            setPadding(16, 16, 16, 16)
        }
        return PageViewHolder(recyclerView)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        holder.bind(groups[position])
    }

    override fun getItemCount(): Int = groups.size

    inner class PageViewHolder(val recyclerView: RecyclerView) : RecyclerView.ViewHolder(recyclerView) {
        fun bind(group: VideoGroup) {
            val videos = group.videos ?: emptyList()

            // A page counts as Shorts when its title contains Shorts in any case, or when it has
            // videos and every one passes ShortsHelper.isShorts; an empty group without such a
            // title gets the list layout.
            val isShorts = group.title?.contains("Shorts", ignoreCase = true) == true || 
                           (videos.isNotEmpty() && videos.all { ShortsHelper.isShorts(it) })

            if (isShorts) {
                // A new adapter and layout manager are created on every bind, so a recycled page
                // that last showed a Shorts grid switches correctly to a list and back.
                val adapter = ShortsGridAdapter(videos) { onVideoClick(it) }
                recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 2)
                recyclerView.adapter = adapter
            } else {
                val adapter = ChannelGridAdapter(videos) { onVideoClick(it) }
                recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
                recyclerView.adapter = adapter
            }

            // Xóa các scroll listeners cũ trước khi thêm mới để tránh trùng lặp
            recyclerView.clearOnScrollListeners()
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    // canScrollVertically(1) is false at the bottom edge, so onScrollEnd fires on
                    // each scroll event that ends there, passing the group's last video or null
                    // when it has none.
                    if (!rv.canScrollVertically(1)) {
                        // Truyền item cuối cùng của nhóm
                        onScrollEnd(group.videos?.lastOrNull())
                    }
                }
            })
        }
    }

    private inner class ChannelGridAdapter(
        private val videos: List<Video>,
        private val onClick: (Video) -> Unit
    ) : RecyclerView.Adapter<ChannelGridAdapter.CardViewHolder>() {

        private inner class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgThumbnail: ImageView = view.findViewById(R.id.img_yt_thumbnail)
            val txtTitle: TextView = view.findViewById(R.id.txt_yt_title)
            val txtSub: TextView = view.findViewById(R.id.txt_yt_sub)
            val txtDuration: TextView = view.findViewById(R.id.txt_yt_duration)
            val imgAvatar: ImageView = view.findViewById(R.id.img_yt_avatar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.mobile_item_youtube_card, parent, false)
            return CardViewHolder(view)
        }

        override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
            val video = videos[position]
            holder.txtTitle.text = video.title ?: ""
            val secondTitle = video.secondTitle?.toString() ?: ""
            val author = video.author
            
            // Author and secondTitle are joined with a bullet, with "YouTube" used when author is
            // null; for example, a null author and secondTitle "3 views" give "YouTube • 3 views",
            // and without a secondTitle only the author part is shown.
            val subText = if (secondTitle.isNotEmpty()) {
                "${author ?: "YouTube"} • $secondTitle"
            } else {
                author ?: "YouTube"
            }
            holder.txtSub.text = subText
            // A badge takes precedence; without one, a live video shows LIVE, and otherwise the
            // text is blanked so a recycled row does not keep old text.
            holder.txtDuration.text = video.badge ?: if (video.isLive) "LIVE" else ""

            val cardUrl = video.cardImageUrl ?: video.bgImageUrl
            if (!cardUrl.isNullOrEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(cardUrl)
                    .centerCrop()
                    .placeholder(R.drawable.grid_bg)
                    .into(holder.imgThumbnail)
            } else {
                // Clearing cancels any load still pending for this recycled view, so an earlier
                // video's thumbnail cannot arrive after the placeholder is set.
                Glide.with(holder.itemView.context).clear(holder.imgThumbnail)
                holder.imgThumbnail.setImageResource(R.drawable.grid_bg)
            }

            val logoUrl = video.logoUrl
            if (!logoUrl.isNullOrEmpty()) {
                // Removes the orange tint the fallback branch may have left on this recycled
                // avatar view before the logo loads.
                holder.imgAvatar.colorFilter = null
                Glide.with(holder.itemView.context)
                    .load(logoUrl)
                    .circleCrop()
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .into(holder.imgAvatar)
            } else {
                Glide.with(holder.itemView.context).clear(holder.imgAvatar)
                holder.imgAvatar.setImageResource(R.drawable.ic_user)
                holder.imgAvatar.setColorFilter(Color.parseColor("#FF6D00"))
            }

            // The options button is looked up on each bind and is optional; if the layout has no
            // such view, this step is skipped.
            holder.itemView.findViewById<ImageButton>(R.id.btn_yt_more)?.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    MobileVideoOptionsHelper.showOptions(holder.itemView.context, video)
                }
            }

            holder.itemView.setOnClickListener { onClick(video) }
        }

        override fun getItemCount(): Int = videos.size
    }

    /**
     * Grid cells for Shorts pages; unlike the card list, they have no avatar or options button.
     */
    private inner class ShortsGridAdapter(
        private val videos: List<Video>,
        private val onClick: (Video) -> Unit
    ) : RecyclerView.Adapter<ShortsGridAdapter.ShortsCardViewHolder>() {

        private inner class ShortsCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgThumbnail: ImageView = view.findViewById(R.id.img_shorts_card_thumb)
            val txtTitle: TextView = view.findViewById(R.id.txt_shorts_card_title)
            val txtViews: TextView = view.findViewById(R.id.txt_shorts_card_views)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortsCardViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.mobile_item_shorts_card, parent, false)
            return ShortsCardViewHolder(view)
        }

        override fun onBindViewHolder(holder: ShortsCardViewHolder, position: Int) {
            val video = videos[position]
            holder.txtTitle.text = video.title ?: ""
            // The caption uses secondTitle, then badge, then the literal Shorts.
            holder.txtViews.text = video.secondTitle?.toString() ?: video.badge ?: "Shorts"

            val cardUrl = video.cardImageUrl ?: video.bgImageUrl
            if (!cardUrl.isNullOrEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(cardUrl)
                    .centerCrop()
                    .placeholder(R.drawable.grid_bg)
                    .into(holder.imgThumbnail)
            } else {
                Glide.with(holder.itemView.context).clear(holder.imgThumbnail)
                holder.imgThumbnail.setImageResource(R.drawable.grid_bg)
            }

            holder.itemView.setOnClickListener { onClick(video) }
        }

        override fun getItemCount(): Int = videos.size
    }
}
