/*
 * Shows a video's comments in a bottom sheet and pages through them as the user scrolls. The
 * fragment reads a comments key from its arguments, binds its views, then fetches the first page
 * through the comments service on an IO thread and handles results on the main thread. Every page,
 * first or later, drops entries without an author name or message and stores the returned
 * continuation key in nextCommentsKey. A scroll listener uses that key to append later pages into
 * the same commentItems list the inner adapter reads, so the adapter is told about the inserted
 * range rather than rebuilt. The add-comment row appears only when a signed-in account is found.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dortevo.mediaserviceinterfaces.data.CommentItem
import com.dortevo.sharedutils.rx.RxHelper
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.youtubeapi.service.YouTubeServiceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MobileCommentsBottomSheetDialog : BottomSheetDialogFragment() {
    /**
     * Set in onCreate from the arguments written by newInstance; null or empty makes loadComments
     * skip the fetch and show a toast.
     */
    private var commentsKey: String? = null

    // Views
    private lateinit var progressComments: ProgressBar
    private lateinit var recyclerComments: RecyclerView
    private lateinit var layoutAddComment: View
    private lateinit var edtAddComment: EditText
    private lateinit var btnSendComment: ImageButton

    // Adapters & State
    private var commentAdapter: CommentAdapter? = null
    /**
     * Shared with the adapter by reference: loadComments clears and refills it and
     * loadMoreComments appends to it, so the adapter reads whatever is here.
     */
    private val commentItems = mutableListOf<CommentItem>()
    /**
     * Holds the latest subscription only; onDestroyView disposes it.
     */
    private var commentsDisposable: Disposable? = null
    /**
     * Continuation key from the last received page; null or empty stops paging in both the scroll
     * listener and loadMoreComments.
     */
    private var nextCommentsKey: String? = null
    /**
     * Prevents overlapping page requests; set before a page request and reset in both its success
     * and error handlers.
     */
    private var isLoadingMore = false

    companion object {
        /**
         * Passes the key through the fragment arguments under "comments_key", which onCreate reads
         * back; a null key is stored as is and later makes loadComments skip the fetch.
         */
        fun newInstance(commentsKey: String?): MobileCommentsBottomSheetDialog {
            val dialog = MobileCommentsBottomSheetDialog()
            val args = Bundle()
            args.putString("comments_key", commentsKey)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        commentsKey = arguments?.getString("comments_key")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_mobile_comments_bottom_sheet, container, false)
        initViews(view)
        // The fetch starts only after initViews has bound the lateinit views that its callbacks
        // use.
        loadComments()
        return view
    }

    override fun onStart() {
        super.onStart()
        // Styling happens here because the dialog window and its design_bottom_sheet container
        // exist by onStart; the window turns transparent with a 0.4 dim.
        val dialog = dialog
        if (dialog != null) {
            dialog.window?.let { window ->
                window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                window.setDimAmount(0.4f)
            }
            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                bottomSheet.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                val behavior = BottomSheetBehavior.from(bottomSheet)
                // Opens fully expanded; skipCollapsed makes a downward drag hide the sheet instead
                // of stopping at a collapsed height.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                behavior.isHideable = true

                // Pads the sheet's bottom by the navigation bar height so the last comments and
                // the input row are not drawn under it; the other padding sides are kept.
                ViewCompat.setOnApplyWindowInsetsListener(bottomSheet) { v, insets ->
                    val navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                    v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, navBar.bottom)
                    insets
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops delivery of a pending page so its callbacks do not touch the destroyed views.
        RxHelper.disposeActions(commentsDisposable)
    }

    private fun initViews(view: View) {
        view.findViewById<ImageButton>(R.id.btn_close_comments).setOnClickListener {
            dismiss()
        }

        progressComments = view.findViewById(R.id.progress_shorts_comments)
        recyclerComments = view.findViewById(R.id.recycler_shorts_comments)
        recyclerComments.layoutManager = LinearLayoutManager(context)

        recyclerComments.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls, with positive dy, can trigger paging.
                if (dy > 0) {
                    val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                    val totalItemCount = lm.itemCount
                    val lastVisibleItemPosition = lm.findLastVisibleItemPosition()
                    // Loads the next page when the last visible item is within three of the end:
                    // with 20 items, last visible position 17 gives 20 <= 20 and loads, while
                    // position 16 gives 20 <= 19 and does not.
                    if (!isLoadingMore && !nextCommentsKey.isNullOrEmpty() && (totalItemCount <= lastVisibleItemPosition + 3)) {
                        loadMoreComments()
                    }
                }
            }
        })

        layoutAddComment = view.findViewById(R.id.layout_add_shorts_comment)
        edtAddComment = view.findViewById(R.id.edt_add_shorts_comment)
        btnSendComment = view.findViewById(R.id.btn_send_shorts_comment)

        // Any exception while reading accounts counts as signed out, which hides the input row.
        val isSignedIn = try {
            val accounts = com.dortevo.googleapi.oauth2.impl.GoogleSignInService.instance().accounts
            accounts != null && !accounts.isEmpty()
        } catch (e: Exception) {
            false
        }
        layoutAddComment.visibility = if (isSignedIn) View.VISIBLE else View.GONE

        btnSendComment.setOnClickListener { sendComment() }
        // Returning true consumes the send action; other actions fall through to default handling.
        edtAddComment.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendComment()
                true
            } else false
        }
    }

    // Only confirms and clears the input; the comment isn't posted anywhere
    private fun sendComment() {
        // Whitespace-only input trims to empty and gets the second toast.
        val text = edtAddComment.text?.toString()?.trim() ?: ""
        if (text.isNotEmpty()) {
            Toast.makeText(context, "Đã gửi bình luận!", Toast.LENGTH_SHORT).show()
            edtAddComment.setText("")
        } else {
            Toast.makeText(context, "Vui lòng nhập nội dung bình luận", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadComments() {
        val key = commentsKey
        if (key.isNullOrEmpty()) {
            progressComments.visibility = View.GONE
            Toast.makeText(context, "Bình luận bị tắt cho video này", Toast.LENGTH_SHORT).show()
            return
        }
        progressComments.visibility = View.VISIBLE
        commentsDisposable = YouTubeServiceManager.instance().commentsService.getCommentsObserve(key)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ commentGroup ->
                progressComments.visibility = View.GONE
                val comments = commentGroup?.comments
                // Keeps only comments with a non-blank author name and message; a null group or
                // null comment list yields an empty list.
                val validComments = if (commentGroup != null && comments != null) {
                    comments.filter {
                        it.authorName != null && !it.authorName.isBlank() &&
                        it.message != null && !it.message.isBlank()
                    }
                } else {
                    emptyList()
                }
                // A null group sets the key to null, so no further pages are requested.
                nextCommentsKey = commentGroup?.nextCommentsKey

                commentItems.clear()
                commentItems.addAll(validComments)

                // A new adapter over the shared list is attached on each first load, so the list
                // starts from the top.
                commentAdapter = CommentAdapter(commentItems)
                recyclerComments.adapter = commentAdapter

                if (validComments.isEmpty()) {
                    Toast.makeText(context, "Chưa có bình luận nào", Toast.LENGTH_SHORT).show()
                }
            }, { error ->
                progressComments.visibility = View.GONE
                // On failure nextCommentsKey keeps its value, which is still null on the first
                // load, so scrolling requests no pages.
                Toast.makeText(context, "Lỗi tải bình luận: ${error.message}", Toast.LENGTH_SHORT).show()
            })
    }

    private fun loadMoreComments() {
        val key = nextCommentsKey
        if (key.isNullOrEmpty() || isLoadingMore) return
        isLoadingMore = true
        progressComments.visibility = View.VISIBLE
        // The key is only advanced when the response arrives, so isLoadingMore is what blocks
        // repeat requests in the meantime.
        commentsDisposable = YouTubeServiceManager.instance().commentsService.getCommentsObserve(key)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ commentGroup ->
                isLoadingMore = false
                progressComments.visibility = View.GONE
                val comments = commentGroup?.comments
                val validComments = if (commentGroup != null && comments != null) {
                    comments.filter {
                        it.authorName != null && !it.authorName.isBlank() &&
                        it.message != null && !it.message.isBlank()
                    }
                } else {
                    emptyList()
                }
                // The key is replaced by the new page's key, or by null, which ends paging.
                nextCommentsKey = commentGroup?.nextCommentsKey

                // startIndex is read before appending: with 20 items and 8 valid new comments,
                // positions 20 to 27 are reported as inserted; an empty page reports a zero-size
                // range.
                val startIndex = commentItems.size
                commentItems.addAll(validComments)
                commentAdapter?.notifyItemRangeInserted(startIndex, validComments.size)
            }, {
                // The key is left unchanged, so a later downward scroll near the end retries the
                // same page.
                isLoadingMore = false
                progressComments.visibility = View.GONE
            })
    }

    /**
     * Reads commentItems directly instead of a copy, which lets loadMoreComments append and then
     * report only the new range.
     */
    private inner class CommentAdapter(private val comments: List<CommentItem>) : RecyclerView.Adapter<CommentAdapter.ViewHolder>() {
        private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgAvatar: ImageView = view.findViewById(R.id.img_comment_avatar)
            val txtAuthor: TextView = view.findViewById(R.id.txt_comment_author)
            val txtDate: TextView = view.findViewById(R.id.txt_comment_date)
            val txtText: TextView = view.findViewById(R.id.txt_comment_text)
            val txtLikes: TextView = view.findViewById(R.id.txt_comment_likes)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Uses the fragment's layoutInflater, reachable because the adapter is an inner class.
            val view = layoutInflater.inflate(R.layout.mobile_item_comment, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val c = comments[position]
            holder.txtAuthor.text = c.authorName ?: ""
            holder.txtDate.text = c.publishedDate ?: ""
            holder.txtText.text = c.message ?: ""
            // Shows the like count with a thumbs-up prefix, or nothing when it is null or empty.
            holder.txtLikes.text = if (!c.likeCount.isNullOrEmpty()) "👍 ${c.likeCount}" else ""

            if (!c.authorPhoto.isNullOrEmpty()) {
                // Removes a tint that a recycled holder may keep from the no-photo branch.
                holder.imgAvatar.colorFilter = null
                Glide.with(holder.itemView.context)
                    .load(c.authorPhoto)
                    .circleCrop()
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .into(holder.imgAvatar)
            } else {
                // Cancels any load still pending for a recycled holder so it cannot later replace
                // the default icon, which is then tinted with a fixed color.
                Glide.with(holder.itemView.context).clear(holder.imgAvatar)
                holder.imgAvatar.setImageResource(R.drawable.ic_user)
                holder.imgAvatar.setColorFilter(android.graphics.Color.parseColor("#FF6D00"))
            }
        }

        override fun getItemCount(): Int = comments.size
    }
}
