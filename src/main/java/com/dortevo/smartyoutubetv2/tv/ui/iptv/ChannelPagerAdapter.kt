package com.dortevo.smartyoutubetv2.tv.ui.iptv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.tv.R

/**
 * Vertical-page adapter for the channel list.
 *
 * One page per entry in [categories]; every page lists all of [allChannels].
 */
class ChannelPagerAdapter(
    private val categories: List<String>,
    private val allChannels: List<Video>,
    currentChannelId: Int = -1,
    private var onChannelClick: ((Video) -> Unit)? = null,
    private var onChannelLongClick: ((Video) -> Unit)? = null
) : RecyclerView.Adapter<ChannelPagerAdapter.PageViewHolder>() {

    /**
     * Passed to every page's ChannelAdapter at bind time, so a new value reaches pages only
     * through updateCurrentChannel, which rebinds them all.
     */
    var currentChannelId: Int = currentChannelId
        private set

    // Track active page to control focus on inactive pages
    private var activePage = 0

    /** Set the active page, controlling which page's RecyclerView can receive focus. */
    fun setActivePage(position: Int) {
        // Focus flags are applied only in onBindViewHolder, so every page is rebound; otherwise
        // the previously active page would stay focusable.
        activePage = position
        notifyDataSetChanged()  // Refresh all pages to apply focus settings
    }

    /** Get the active page index. */
    fun getActivePage(): Int = activePage

    /** Constructor without a highlighted channel. */
    constructor(
        activity: android.app.Activity,
        categories: List<String>,
        channels: List<Video>
    ) : this(categories, channels, -1)

    /** Constructor with the currently highlighted channel ID. */
    constructor(
        activity: android.app.Activity,
        categories: List<String>,
        channels: List<Video>,
        currentChannelId: Int
    ) : this(categories, channels, currentChannelId)

    /** Set click listeners after construction. */
    fun setOnChannelClickListener(listener: (Video) -> Unit) {
        // Each bind creates a new ChannelAdapter that captures the current listeners, so pages
        // that are already bound keep the old listener until they are rebound.
        onChannelClick = listener
    }

    fun setOnChannelLongClickListener(listener: (Video) -> Unit) {
        onChannelLongClick = listener
    }

    /**
     * The page count follows categories only; an empty categories list gives no pages, whatever
     * allChannels holds.
     */
    override fun getItemCount(): Int = categories.size

    class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val recyclerView: RecyclerView = view.findViewById(R.id.page_channel_list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel_page, parent, false)
        return PageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        // A null click listener becomes a no-op, while a null long-click listener is passed
        // through unchanged.
        val adapter = ChannelAdapter(
            allChannels,
            currentChannelId,
            onChannelClick = onChannelClick ?: {},
            onChannelLongClick = onChannelLongClick
        )

        holder.recyclerView.layoutManager = LinearLayoutManager(holder.itemView.context)
        holder.recyclerView.adapter = adapter

        // Only the active page can receive focus
        if (position == activePage) {
            holder.recyclerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            holder.recyclerView.isFocusable = true
            holder.recyclerView.isFocusableInTouchMode = true
        } else {
            // Blocking descendants stops D-pad navigation from moving into rows of pages that are
            // not active.
            holder.recyclerView.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            holder.recyclerView.isFocusable = false
            holder.recyclerView.isFocusableInTouchMode = false
            // Clear any existing focus on non-active pages
            holder.recyclerView.clearFocus()
        }
    }

    /** Update the currently highlighted channel ID and refresh all pages. */
    fun updateCurrentChannel(videoId: Int) {
        currentChannelId = videoId
        notifyDataSetChanged()
    }
}
