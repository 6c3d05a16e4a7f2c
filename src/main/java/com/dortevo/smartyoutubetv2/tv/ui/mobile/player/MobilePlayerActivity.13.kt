package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dortevo.mediaserviceinterfaces.data.CommentItem
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileVideoOptionsHelper

class MobilePlayerActivity : AppCompatActivity(), GlobalPlaybackManager.KillablePlayer {
    private var txtTitle: TextView? = null
    /**
     * Adapters compare each item's videoId with this to mark the card that is playing.
     */
    private var currentVideoId: String? = null

    /**
     * Inner class so it can use the activity's layoutInflater.
     */
    private inner class CommentAdapter(private val comments: List<CommentItem>) : androidx.recyclerview.widget.RecyclerView.Adapter<CommentAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(com.dortevo.smartyoutubetv2.tv.R.layout.mobile_item_comment, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = comments[position]
            // Only a null name falls back; an empty name is shown as empty.
            holder.txtAuthor.text = item.authorName ?: "YouTube User"
            holder.txtDate.text = item.publishedDate ?: ""
            holder.txtText.text = item.message ?: ""
            // A null or empty count leaves the field blank rather than showing the icon alone.
            holder.txtLikes.text = if (item.likeCount.isNullOrEmpty()) "" else "👍 ${item.likeCount}"
            
            if (!item.authorPhoto.isNullOrEmpty()) {
                // The else branch below tints the fallback icon, and holders are recycled, so the
                // tint is cleared first or it would colour the loaded photo.
                holder.imgAvatar.colorFilter = null
                Glide.with(holder.itemView.context)
                    .load(item.authorPhoto)
                    .circleCrop()
                    .placeholder(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_user)
                    .error(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_user)
                    .into(holder.imgAvatar)
            } else {
                holder.imgAvatar.setImageResource(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_user)
                // The fallback icon is tinted orange; the branch above clears this tint for real
                // photos.
                holder.imgAvatar.setColorFilter(android.graphics.Color.parseColor("#FF6D00"))
            }
        }

        override fun getItemCount(): Int = comments.size

        inner class ViewHolder(view: android.view.View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
            val imgAvatar: android.widget.ImageView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.img_comment_avatar)
            val txtAuthor: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_comment_author)
            val txtDate: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_comment_date)
            val txtText: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_comment_text)
            val txtLikes: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_comment_likes)
        }
    }

    /**
     * Inner class so binding can read currentVideoId to mark the playing card.
     */
    private inner class FullscreenSuggestionAdapter(private val videos: List<Video>, private val onClick: (Video) -> Unit) : RecyclerView.Adapter<FullscreenSuggestionAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(com.dortevo.smartyoutubetv2.tv.R.layout.item_fullscreen_suggestion_card, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val video = videos[position]
            // The non-empty check stops a null or empty id from matching a null or empty
            // currentVideoId and marking every card as playing.
            val isPlaying = !video.videoId.isNullOrEmpty() && video.videoId == currentVideoId
            holder.txtTitle.text = video.title ?: ""
            // LIVE is shown only when badge is null; an empty badge stays blank even for a live
            // video.
            holder.txtDuration.text = video.badge ?: (if (video.isLive) "LIVE" else "")
            
            // Both branches set the badge, the animation and the title colour, because a recycled
            // holder keeps whatever the previous item left.
            if (isPlaying) {
                holder.layoutPlayingBadge.visibility = View.VISIBLE
                holder.wavePlaying.startAnimation()
                holder.txtTitle.setTextColor(Color.parseColor("#FF6D00"))
            } else {
                holder.layoutPlayingBadge.visibility = View.GONE
                holder.wavePlaying.stopAnimation()
                holder.txtTitle.setTextColor(Color.WHITE)
            }

            // bgImageUrl is used only when cardImageUrl is null; an empty cardImageUrl gets the
            // placeholder even if bgImageUrl is set.
            val cardUrl = video.cardImageUrl ?: video.bgImageUrl
            if (!cardUrl.isNullOrEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(cardUrl)
                    .centerCrop()
                    .placeholder(com.dortevo.smartyoutubetv2.tv.R.drawable.grid_bg)
                    .into(holder.imgThumbnail)
            } else {
                holder.imgThumbnail.setImageResource(com.dortevo.smartyoutubetv2.tv.R.drawable.grid_bg)
            }

            // The listener is set on every bind so a recycled holder reports its current video,
            // not an earlier one.
            holder.itemView.setOnClickListener { onClick(video) }
        }

        override fun getItemCount(): Int = videos.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgThumbnail: android.widget.ImageView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.img_fs_thumbnail)
            val txtDuration: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_fs_duration)
            val txtTitle: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_fs_title)
            val layoutPlayingBadge: android.view.View = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.layout_fs_playing_badge)
            val wavePlaying: com.dortevo.smartyoutubetv2.tv.ui.widgets.EqualizerWaveView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.wave_fs_playing)
        }
    }

    private inner class RelatedAdapter(private val videos: List<Video>, private val onClick: (Video) -> Unit) : androidx.recyclerview.widget.RecyclerView.Adapter<RelatedAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(com.dortevo.smartyoutubetv2.tv.R.layout.mobile_item_youtube_card, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val video = videos[position]
            // The non-empty check stops null == null or "" == "" from marking every card as
            // playing before any video is set.
            val isPlaying = !video.videoId.isNullOrEmpty() && video.videoId == currentVideoId
            holder.txtTitle.text = video.title ?: ""
            
            // Subtitle: author, followed by the second title when present
            val viewsText = video.secondTitle?.toString() ?: ""
            // For example, author "A" and secondTitle "1K views" give "A • 1K views"; with no
            // second title it is just "A", and a null author becomes "YouTube".
            val subText = if (viewsText.isNotEmpty()) {
                "${video.author ?: "YouTube"} • $viewsText"
            } else {
                video.author ?: "YouTube"
            }
            holder.txtSub.text = subText
            
            holder.txtDuration.text = video.badge ?: (if (video.isLive) "LIVE" else "")
            
            // Every field is set in both branches so a recycled holder never keeps the badge, the
            // wave animation or the orange title from another item.
            if (isPlaying) {
                holder.layoutPlayingBadge.visibility = View.VISIBLE
                holder.wavePlaying.startAnimation()
                holder.txtTitle.setTextColor(Color.parseColor("#FF6D00"))
            } else {
                holder.layoutPlayingBadge.visibility = View.GONE
                holder.wavePlaying.stopAnimation()
                holder.txtTitle.setTextColor(Color.WHITE)
            }
            
            // Load thumbnail
            val cardUrl = video.cardImageUrl ?: video.bgImageUrl
            if (!cardUrl.isNullOrEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(cardUrl)
                    .centerCrop()
                    .placeholder(com.dortevo.smartyoutubetv2.tv.R.drawable.grid_bg)
                    .into(holder.imgThumbnail)
            } else {
                holder.imgThumbnail.setImageResource(com.dortevo.smartyoutubetv2.tv.R.drawable.grid_bg)
            }

            // Load avatar from logoUrl
            val avatarUrl = video.logoUrl
            if (!avatarUrl.isNullOrEmpty()) {
                // The fallback branch tints the icon and holders are recycled, so the tint is
                // cleared here or it would colour the loaded channel image.
                holder.imgAvatar.colorFilter = null
                Glide.with(holder.itemView.context)
                    .load(avatarUrl)
                    .circleCrop()
                    .placeholder(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_user)
                    .error(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_user)
                    .into(holder.imgAvatar)
            } else {
                holder.imgAvatar.setImageResource(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_user)
                holder.imgAvatar.setColorFilter(android.graphics.Color.parseColor("#FF6D00"))
            }
            
            // "More" button for options
            holder.btnMore?.visibility = android.view.View.VISIBLE
            // btnMore is nullable, so the listener is attached only when the layout has that view.
            holder.btnMore?.setOnClickListener {
                MobileVideoOptionsHelper.showOptions(holder.itemView.context, video)
            }
            
            holder.itemView.setOnClickListener { onClick(video) }
        }

        override fun getItemCount(): Int = videos.size

        inner class ViewHolder(view: android.view.View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
            val imgThumbnail: android.widget.ImageView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.img_yt_thumbnail)
            val txtTitle: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_yt_title)
            val txtSub: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_yt_sub)
            val txtDuration: android.widget.TextView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.txt_yt_duration)
            val imgAvatar: android.widget.ImageView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.img_yt_avatar)
            val btnMore: android.view.View? = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.btn_yt_more)
            val layoutPlayingBadge: android.view.View = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.layout_yt_playing_badge)
            val wavePlaying: com.dortevo.smartyoutubetv2.tv.ui.widgets.EqualizerWaveView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.wave_yt_playing)
        }
    }
}
