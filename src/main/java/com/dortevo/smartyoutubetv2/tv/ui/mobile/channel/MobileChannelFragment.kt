/*
 * Shows a channel screen made of a header (title, subscriber text, avatar, banner) above a
 * ViewPager2 of tabs, all driven by ChannelPresenter. The fragment binds its views, then registers
 * itself as the presenter's view. The presenter pushes VideoGroup objects through update, which
 * refreshes the header and appends each group to ChannelTabsAdapter, and TabLayoutMediator labels
 * the tabs. Pull-to-refresh clears the tabs and reopens the same channel id. Scrolling to the end
 * of a tab is passed back to the presenter through onScrollEnd.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.channel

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.dortevo.sharedutils.rx.RxHelper
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup
import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelPresenter
import com.dortevo.smartyoutubetv2.common.app.views.ChannelView
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobilePlaybackHelper
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobileShortsPlayerActivity
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.ShortsHelper
import com.dortevo.youtubeapi.service.YouTubeMediaItemService

/**
 * Channel screen implementing ChannelView on top of ChannelPresenter.
 * Uses ViewPager2 + TabLayout for the channel tabs.
 */
class MobileChannelFragment : Fragment(), ChannelView {
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var pager: ViewPager2
    private lateinit var tabs: TabLayout
    private lateinit var imgBanner: ImageView
    private lateinit var imgAvatar: ImageView
    private lateinit var txtTitle: TextView
    private lateinit var txtSubs: TextView
    private lateinit var btnSubscribe: android.widget.TextView
    private lateinit var btnBack: ImageButton
    private lateinit var tabsAdapter: ChannelTabsAdapter
    /**
     * Nullable so that adapter or refresh callbacks firing without a presenter do nothing instead
     * of throwing.
     */
    private var presenter: ChannelPresenter? = null
    /**
     * Starts false each time the fragment is created and is not filled from the channel data, so
     * the first tap always takes the subscribe path.
     */
    private var isSubscribed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.mobile_fragment_channel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before setView, so the lateinit fields are bound before the presenter can call
        // update, showProgressBar or clear on this view.
        initViews(view)
        presenter = ChannelPresenter.instance(context)
        presenter?.setView(this)
        setupListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.onViewDestroyed()
    }

    private fun initViews(view: View) {
        swipeRefresh = view.findViewById(R.id.swipe_channel_refresh)
        progressBar = view.findViewById(R.id.progress_channel)
        pager = view.findViewById(R.id.pager_channel)
        tabs = view.findViewById(R.id.tabs_channel)
        imgBanner = view.findViewById(R.id.img_channel_banner)
        imgAvatar = view.findViewById(R.id.img_channel_avatar)
        txtTitle = view.findViewById(R.id.txt_channel_title)
        txtSubs = view.findViewById(R.id.txt_channel_subs)
        btnSubscribe = view.findViewById(R.id.btn_channel_subscribe)
        btnBack = view.findViewById(R.id.btn_channel_back)

        // The lambdas read presenter when they fire, not when they are created, so they use the
        // instance assigned in onViewCreated after initViews returns.
        tabsAdapter = ChannelTabsAdapter(
            onVideoClick = { video -> openVideo(video) },
            onScrollEnd = { item -> presenter?.onScrollEnd(item) }
        )
        pager.adapter = tabsAdapter

        // Tab titles come from the adapter by position, so each added group gets its label from
        // getTitle.
        TabLayoutMediator(tabs, pager) { tab, pos ->
            tab.text = tabsAdapter.getTitle(pos)
        }.attach()

        swipeRefresh.setProgressBackgroundColorSchemeColor(
            android.graphics.Color.parseColor("#22222E")
        )
        swipeRefresh.setColorSchemeColors(
            android.graphics.Color.parseColor("#FF6D00")
        )
        swipeRefresh.setOnRefreshListener {
            // The swipe spinner is dismissed at once, and any loading indicator comes from
            // showProgressBar. clear drops every group, and openChannel with the current channelId
            // refills the tabs through update.
            swipeRefresh.isRefreshing = false
            clear()
            presenter?.openChannel(presenter?.channelId)
        }
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        btnSubscribe.setOnClickListener {
            // With no channel id the tap is ignored, and neither isSubscribed nor the button look
            // changes.
            val chId = presenter?.channelId ?: return@setOnClickListener
            isSubscribed = !isSubscribed
            // As in the player: the look flips first, and the service's refusal (signed out) only
            // shows a toast.
            val service = YouTubeMediaItemService.instance()
            // Copied into a val so the success callback keeps the state from this tap, even if a
            // later tap flips isSubscribed before the request finishes.
            val subscribed = isSubscribed
            // On success a toast appears only for subscribe. On error the toast shows the error's
            // message, or fixed text when the message is null.
            RxHelper.execute(if (subscribed) service.subscribeObserve(chId) else service.unsubscribeObserve(chId),
                { if (subscribed) Toast.makeText(context, "Đã đăng ký kênh", Toast.LENGTH_SHORT).show() },
                { error -> Toast.makeText(context, error?.message ?: "Vui lòng đăng nhập tài khoản Google", Toast.LENGTH_SHORT).show() })
            // The look follows the already-flipped flag and is set right after the request starts.
            // For example, a tap from false to true gives the active pill with grey text.
            if (isSubscribed) {
                btnSubscribe.text = "Đã đăng ký"
                btnSubscribe.setBackgroundResource(R.drawable.bg_subscribe_pill_active)
                btnSubscribe.setTextColor(android.graphics.Color.parseColor("#AAAAAA"))
            } else {
                btnSubscribe.text = "Đăng ký"
                btnSubscribe.setBackgroundResource(R.drawable.bg_btn_cta_orange)
                btnSubscribe.setTextColor(android.graphics.Color.WHITE)
            }
        }
    }

    private fun openVideo(video: Video) {
        // When the fragment is detached, context is null and the click is dropped.
        val ctx = context ?: return
        // ShortsHelper decides which of the two player screens opens.
        if (ShortsHelper.isShorts(video)) {
            MobileShortsPlayerActivity.open(ctx, video)
        } else {
            MobilePlaybackHelper.open(ctx, video)
        }
    }

    // ==================== ChannelView Implementation ====================

    override fun update(videoGroup: VideoGroup?) {
        // A null group is ignored, leaving the progress bar, header and tabs unchanged. The header
        // is refreshed for every non-null group.
        if (videoGroup == null) return

        // Hide initial loading
        progressBar.visibility = View.GONE

        // Update header with channel info (avatar, subscriber count)
        updateChannelHeader()

        // Add the group to the tabs adapter
        tabsAdapter.addGroup(videoGroup)
    }

    private fun updateChannelHeader() {
        val ch = presenter?.channel
        val id = presenter?.channelId

        // Title, falling back to the channel id
        val name: String = ch?.title ?: ch?.author ?: presenter?.channelId ?: "Kênh YouTube"
        txtTitle.text = name

        // Subscriber count
        val subsText: String? = ch?.subscriberCount ?: ch?.secondTitle?.toString()
        if (!subsText.isNullOrEmpty()) {
            txtSubs.visibility = View.VISIBLE
            txtSubs.text = subsText
        } else {
            txtSubs.visibility = View.GONE
        }

        // Load avatar and banner with Glide
        // Avatar: logoUrl, then cardImageUrl, then ChannelAvatarCache
        val avatarUrl: String? = ch?.logoUrl
            ?: ch?.cardImageUrl
            ?: com.dortevo.smartyoutubetv2.common.app.models.data.ChannelAvatarCache.get(id, name)
        if (!avatarUrl.isNullOrEmpty()) {
            // Cleared because the fallback branch tints this same view, and the header can be
            // refreshed many times.
            imgAvatar.colorFilter = null
            Glide.with(this)
                .load(avatarUrl)
                .circleCrop()
                .placeholder(R.drawable.ic_user)
                .error(R.drawable.ic_user)
                .into(imgAvatar)
        } else {
            imgAvatar.setImageResource(R.drawable.ic_user)
            // This tint stays until a later refresh finds a non-empty URL.
            imgAvatar.setColorFilter(android.graphics.Color.parseColor("#FF6D00"))
        }

        val bannerUrl: String? = ch?.bgImageUrl
        if (!bannerUrl.isNullOrEmpty()) {
            imgBanner.colorFilter = null
            Glide.with(this)
                .load(bannerUrl)
                .centerCrop()
                .into(imgBanner)
        } else {
            imgBanner.setImageResource(R.drawable.grid_bg)
            imgBanner.colorFilter = null
        }
    }

    override fun setPosition(index: Int) {
        // Indexes outside the current tab count are ignored, including one that arrives before
        // enough groups exist.
        if (index >= 0 && index < tabsAdapter.itemCount) {
            pager.currentItem = index
        }
    }

    override fun showProgressBar(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun clear() {
        // Removes every tab. The header keeps whatever the last update set.
        tabsAdapter.setGroups(emptyList())
    }
}
