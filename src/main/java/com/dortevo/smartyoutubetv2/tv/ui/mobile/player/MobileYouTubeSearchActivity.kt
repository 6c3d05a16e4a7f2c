/*
 * Runs a portrait search screen in which typing fetches suggestion tags and a submitted query
 * fetches and lists matching videos. Text edits, the search button, the keyboard search action and
 * tag taps all lead into fetchSearchTags or performSearch. Each of those runs its request on the
 * IO scheduler and applies the reply on the main thread. The two Disposable fields are the shared
 * state that lets a newer request cancel an older one, and onDestroy cancels both. Results live in
 * one ResultsAdapter whose list is also handed to the Shorts player when a row is tapped.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dortevo.sharedutils.rx.RxHelper
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileVideoOptionsHelper
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity
import com.dortevo.smartyoutubetv2.tv.ui.tabs.TabNavigationActivity
import com.dortevo.youtubeapi.service.YouTubeServiceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Màn tìm kiếm YouTube trên mobile.
 * - Khi CHỮ THAY ĐỔI (từ 2 ký tự): fetch và hiện gợi ý tìm kiếm (tags)
 * - Khi người dùng nhấn Execute/Search hoặc chọn tag: hiển thị danh sách Video kết quả
 */
class MobileYouTubeSearchActivity : AppCompatActivity() {

    /**
     * These lateinit views are assigned in initViews, so reading any of them before onCreate has
     * run it throws UninitializedPropertyAccessException.
     */
    private lateinit var btnBack: ImageButton
    private lateinit var editSearch: EditText
    private lateinit var btnClear: ImageButton
    private lateinit var btnExecute: ImageButton
    private lateinit var progressSearch: ProgressBar
    private lateinit var recyclerTags: RecyclerView
    private lateinit var recyclerResults: RecyclerView

    /**
     * Each request kind has its own handle so it can be cancelled on its own: Clear cancels only
     * the search, while short or new text cancels only the tag request.
     */
    private var searchDisposable: Disposable? = null
    private var tagsDisposable: Disposable? = null

    /**
     * Created once in initViews and reused; each new search swaps the contents of its list rather
     * than building a new adapter.
     */
    private lateinit var resultsAdapter: ResultsAdapter

    /**
     * Every touch or key interaction on this screen is also passed on to ScreenKeepAliveManager.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        ScreenKeepAliveManager.instance(this).onUserInteraction(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The screen is locked to portrait before super.onCreate and before the layout is
        // inflated.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)

        setContentView(R.layout.mobile_activity_youtube_search)

        initViews()
        setupListeners()

        // A launching intent may carry a "query" extra; when it is null or empty the screen opens
        // with an empty field and no request.
        val query = intent?.getStringExtra("query")
        if (!query.isNullOrEmpty()) {
            editSearch.setText(query)
            editSearch.setSelection(query.length)
            // The watcher is already attached, so setText with two or more characters starts a tag
            // fetch, which performSearch then cancels.
            performSearch(query)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both requests are cancelled so that no late reply touches views after the activity is
        // destroyed.
        RxHelper.disposeActions(tagsDisposable)
        RxHelper.disposeActions(searchDisposable)
    }

    override fun onBackPressed() {
        val intent = Intent(this, MobileNavigationActivity::class.java)
        // REORDER_TO_FRONT brings an existing navigation activity forward instead of stacking a
        // new one, and finish() then removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("tab_id", R.id.btn_nav_youtube)
        // The tab type is sent as an ordinal, so whoever reads it must map it back with the same
        // TabType order.
        intent.putExtra("tab_type", TabNavigationActivity.TabType.SMARTTUBE.ordinal)
        startActivity(intent)
        finish()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_search_back)
        editSearch = findViewById(R.id.edit_search_input)
        btnClear = findViewById(R.id.btn_search_clear)
        btnExecute = findViewById(R.id.btn_search_execute)
        progressSearch = findViewById(R.id.progress_search)
        recyclerTags = findViewById(R.id.recycler_search_tags)
        recyclerResults = findViewById(R.id.recycler_search_results)

        recyclerTags.layoutManager = LinearLayoutManager(this)
        recyclerResults.layoutManager = LinearLayoutManager(this)

        // Row taps go to openPlayer, and the overflow button opens the video options dialog for
        // that row.
        resultsAdapter = ResultsAdapter(mutableListOf(),
            onClick = { video -> openPlayer(video) },
            onMoreClick = { video -> MobileVideoOptionsHelper.showOptions(this, video) }
        )
        recyclerResults.adapter = resultsAdapter

        // Focus comes first because the soft keyboard is shown for the focused field.
        editSearch.requestFocus()
        showKeyboard()
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            hideKeyboard()
            // Routing through onBackPressed makes this button behave the same as the system Back
            // key.
            onBackPressed()
        }

        btnClear.setOnClickListener {
            RxHelper.disposeActions(searchDisposable)
            progressSearch.visibility = View.GONE
            // Setting empty text fires the watcher with length 0, which hides the clear button and
            // cancels any tag request.
            editSearch.setText("")
            recyclerTags.visibility = View.GONE
            recyclerResults.visibility = View.GONE
        }

        btnExecute.setOnClickListener {
            // Trimming means input of only spaces does nothing.
            val q = editSearch.text.toString().trim()
            if (q.isNotEmpty()) {
                performSearch(q)
            }
        }

        editSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val q = editSearch.text.toString().trim()
                if (q.isNotEmpty()) {
                    performSearch(q)
                }
                // The search action is consumed even when the text is blank, so the default editor
                // handling is skipped; any other action returns false and is left to the default
                // handling.
                true
            } else {
                false
            }
        }

        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = s?.toString() ?: ""
                btnClear.visibility = if (q.isNotEmpty()) View.VISIBLE else View.GONE
                // Example: "a" cancels and hides tags, while "ab" fetches them; typing "abc" then
                // cancels the "ab" request and starts one for "abc".
                if (q.length >= 2) {
                    fetchSearchTags(q)
                } else {
                    RxHelper.disposeActions(tagsDisposable)
                    recyclerTags.visibility = View.GONE
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun fetchSearchTags(query: String) {
        // Without this cancel, a slower reply for older text could overwrite the suggestions for
        // newer text.
        RxHelper.disposeActions(tagsDisposable)
        tagsDisposable = YouTubeServiceManager.instance().contentService.getSearchTagsObserve(query)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { tags ->
                    if (!tags.isNullOrEmpty()) {
                        recyclerTags.visibility = View.VISIBLE
                        // Showing suggestions hides the result list, which only becomes visible
                        // again after the next search succeeds.
                        recyclerResults.visibility = View.GONE
                        // A new adapter is built for each reply, and a tag tap fills the field
                        // with that tag and searches it.
                        recyclerTags.adapter = TagAdapter(tags) { clickedTag ->
                            editSearch.setText(clickedTag)
                            editSearch.setSelection(clickedTag.length)
                            // setText triggers the watcher and a tag fetch for the new text, and
                            // performSearch cancels that fetch right away.
                            performSearch(clickedTag)
                        }
                    } else {
                        recyclerTags.visibility = View.GONE
                    }
                },
                {
                    // A failed tag request only hides the suggestions, with no message to the
                    // user.
                    recyclerTags.visibility = View.GONE
                }
            )
    }

    private fun performSearch(query: String) {
        hideKeyboard()
        // Same for searches: only the latest query's reply reaches the screen, and no pending tag
        // reply replaces it. Tags and results start hidden, and the spinner shows until the reply
        // or an error.
        RxHelper.disposeActions(searchDisposable, tagsDisposable)
        recyclerTags.visibility = View.GONE
        recyclerResults.visibility = View.GONE
        progressSearch.visibility = View.VISIBLE

        searchDisposable = YouTubeServiceManager.instance().contentService.getSearchObserve(query)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { groups ->
                    progressSearch.visibility = View.GONE
                    // Flattens all groups into one list, skipping groups whose mediaItems is null
                    // and items with no videoId; two groups of 3 and 2 items with one missing id
                    // give 4 videos.
                    val videos = mutableListOf<Video>()
                    if (!groups.isNullOrEmpty()) {
                        for (group in groups) {
                            val items = group.mediaItems ?: continue
                            for (item in items) {
                                val v = Video.from(item)
                                if (v != null && !v.videoId.isNullOrEmpty()) {
                                    videos.add(v)
                                }
                            }
                        }
                    }

                    // With no videos, only a toast appears; the result list stays hidden and the
                    // adapter keeps the previous results.
                    if (videos.isNotEmpty()) {
                        recyclerResults.visibility = View.VISIBLE
                        resultsAdapter.setVideos(videos)
                    } else {
                        Toast.makeText(this, "Không tìm thấy kết quả phù hợp", Toast.LENGTH_SHORT).show()
                    }
                },
                { err ->
                    progressSearch.visibility = View.GONE
                    // The error message is put into the text as is, so a throwable with no message
                    // shows "null".
                    Toast.makeText(this, "Lỗi tìm kiếm: ${err.message}", Toast.LENGTH_SHORT).show()
                }
            )
    }

    private fun openPlayer(video: Video) {
        if (ShortsHelper.isShorts(video)) {
            // The list passed here is the adapter's own mutable list, which setVideos later clears
            // and refills in place.
            MobileShortsPlayerActivity.open(this, video, resultsAdapter.videos)
        } else {
            MobilePlaybackHelper.open(this, video)
        }
    }

    private fun showKeyboard() {
        // The safe cast returns quietly if the input method service is not available.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // Uses the field's window token, so it works whichever view inside the window has focus.
        imm.hideSoftInputFromWindow(editSearch.windowToken, 0)
    }

    /**
     * Adapter cho danh sách tags
     */
    private inner class TagAdapter(
        private val tags: List<String>,
        private val onClick: (String) -> Unit
    ) : RecyclerView.Adapter<TagAdapter.ViewHolder>() {

        /**
         * Looks up the text view once per holder, not once per bind.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val txtTag: TextView = view.findViewById(R.id.txt_tag_text)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.mobile_item_search_tag, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val tag = tags[position]
            holder.txtTag.text = tag
            // The listener is set again on every bind so that a recycled row reports its current
            // tag.
            holder.itemView.setOnClickListener { onClick(tag) }
        }

        override fun getItemCount(): Int = tags.size
    }

    /**
     * Adapter cho danh sách Video kết quả dùng mobile_item_youtube_card
     */
    private inner class ResultsAdapter(
        val videos: MutableList<Video>,
        private val onClick: (Video) -> Unit,
        private val onMoreClick: (Video) -> Unit
    ) : RecyclerView.Adapter<ResultsAdapter.ViewHolder>() {

        /**
         * Replaces the contents in place and redraws every row.
         */
        fun setVideos(newVideos: List<Video>) {
            videos.clear()
            videos.addAll(newVideos)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.mobile_item_youtube_card, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val video = videos[position]

            // A null title shows as empty text.
            holder.txtTitle.text = video.title ?: ""

            // Combine author and meta if exists
            val meta = video.secondTitle?.toString() ?: ""
            // Example: author "X" with secondTitle "1M views" shows "X • 1M views"; a null author
            // falls back to "YouTube".
            if (meta.isNotEmpty()) {
                holder.txtSub.text = "${video.author ?: "YouTube"} • $meta"
            } else {
                holder.txtSub.text = video.author ?: "YouTube"
            }

            // A badge wins when present; without one, live videos show "LIVE" and all others show
            // nothing.
            holder.txtDuration.text = video.badge ?: if (video.isLive) "LIVE" else ""

            val context = holder.itemView.context

            // Load thumbnail
            val cardUrl = video.cardImageUrl ?: video.bgImageUrl
            // The card image is preferred, and the background image is used only when the card URL
            // is null.
            if (!cardUrl.isNullOrEmpty()) {
                Glide.with(context)
                    .load(cardUrl)
                    .centerCrop()
                    .placeholder(R.drawable.grid_bg)
                    .into(holder.imgThumbnail)
            } else {
                // Clearing first cancels any load still running for a recycled row, so an old
                // image cannot land after the placeholder is set.
                Glide.with(context).clear(holder.imgThumbnail)
                holder.imgThumbnail.setImageResource(R.drawable.grid_bg)
            }

            // Load avatar
            val logoUrl = video.logoUrl
            if (!logoUrl.isNullOrEmpty()) {
                // A recycled holder may still carry the tint set in the fallback branch below, so
                // it is removed before a real avatar loads.
                holder.imgAvatar.clearColorFilter()
                Glide.with(context)
                    .load(logoUrl)
                    .circleCrop()
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .into(holder.imgAvatar)
            } else {
                Glide.with(context).clear(holder.imgAvatar)
                holder.imgAvatar.setImageResource(R.drawable.ic_user)
                // Only the fallback user icon is tinted.
                holder.imgAvatar.setColorFilter(android.graphics.Color.parseColor("#FF6D00"))
            }

            holder.btnMore.setOnClickListener { onMoreClick(video) }
            holder.itemView.setOnClickListener { onClick(video) }
        }

        override fun getItemCount(): Int = videos.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Each view is looked up once when the holder is created and then reused on every
             * bind.
             */
            val imgThumbnail: ImageView = view.findViewById(R.id.img_yt_thumbnail)
            val txtTitle: TextView = view.findViewById(R.id.txt_yt_title)
            val txtSub: TextView = view.findViewById(R.id.txt_yt_sub)
            val txtDuration: TextView = view.findViewById(R.id.txt_yt_duration)
            val imgAvatar: ImageView = view.findViewById(R.id.img_yt_avatar)
            val btnMore: ImageButton = view.findViewById(R.id.btn_yt_more)
        }
    }
}
