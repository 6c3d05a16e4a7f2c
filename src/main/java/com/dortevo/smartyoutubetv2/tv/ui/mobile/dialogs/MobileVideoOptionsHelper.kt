/*
 * Builds two bottom-sheet dialogs for a video on the mobile screens: an options sheet and a
 * playlist picker. showOptions inflates the options layout, fills the title, subtitle and
 * thumbnail from the Video, and wires the playlist, share, copy-link and channel buttons. The
 * playlist, share and copy-link buttons act on the playlist when the item counts as a mix or
 * playlist, and on the single video otherwise. For a plain video, the playlist button opens
 * showPlaylistPickerDialog, which fetches the account's playlists on an IO thread, lists them
 * through PlaylistPickerAdapter, and disposes the request when the sheet closes. Each row tap
 * flips its check mark at once, then sends an add or remove request and reports the result in a
 * toast.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dortevo.mediaserviceinterfaces.data.PlaylistInfo
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu.VideoMenuPresenter
import com.dortevo.smartyoutubetv2.tv.R

import kotlin.jvm.JvmStatic

/**
 * Holds no fields, so each call builds its own dialog and views, and nothing carries over from one
 * call to the next.
 */
object MobileVideoOptionsHelper {
    @JvmStatic
    fun showOptions(context: Context, video: Video, callback: VideoMenuPresenter.VideoMenuCallback? = null) {
        val dialog = BottomSheetDialog(context, R.style.Theme_Mobile_Sheet)
        // Inflating with a null parent ignores the root's layout params; setContentView then hands
        // the view to the sheet.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_mobile_video_options, null)
        dialog.setContentView(view)

        val imgThumb = view.findViewById<ImageView>(R.id.img_dialog_video_thumb)
        val txtTitle = view.findViewById<TextView>(R.id.txt_dialog_video_title)
        val txtSub = view.findViewById<TextView>(R.id.txt_dialog_video_sub)
        
        val btnPlaylist = view.findViewById<View>(R.id.btn_action_playlist)
        val imgPlaylist = view.findViewById<ImageView>(R.id.img_action_playlist_icon)
        val txtPlaylist = view.findViewById<TextView>(R.id.txt_action_playlist_title)
        
        val btnShare = view.findViewById<View>(R.id.btn_action_share)
        val btnCopyLink = view.findViewById<View>(R.id.btn_action_copy_link)
        val btnChannel = view.findViewById<View>(R.id.btn_action_channel)

        // Bind data
        txtTitle.text = video.title ?: "YouTube Video"
        // Builds the subtitle: author "A" with secondTitle "1M views" gives "A • 1M views"; with
        // no secondTitle it is just "A"; with neither it is an empty string.
        val authorStr = video.author ?: ""
        val detailsStr = video.secondTitle?.toString() ?: ""
        txtSub.text = if (detailsStr.isNotEmpty()) "$authorStr • $detailsStr" else authorStr

        // Load thumbnail
        val thumbUrl = video.cardImageUrl ?: video.bgImageUrl
        if (!thumbUrl.isNullOrEmpty()) {
            Glide.with(context)
                .load(thumbUrl)
                .centerCrop()
                .placeholder(R.drawable.grid_bg)
                .into(imgThumb)
        } else {
            imgThumb.setImageResource(R.drawable.grid_bg)
        }

        // Setup Playlist / Mix button
        val isMix = video.isMix
        // True when the playlist-as-channel flag is set, or when the item has a playlist but no
        // video.
        val isPlaylist = video.isPlaylistAsChannel || (!video.hasVideo() && video.hasPlaylist())
        // A third, independent test that compares itemType with the raw value 3.
        val isPlaylistOnly = video.itemType == 3
        
        // Any one of the three tests selects the playlist-level actions; only when all three are
        // false do the buttons act on the single video.
        if (isMix || isPlaylist || isPlaylistOnly) {
            txtPlaylist.text = "Thêm danh sách phát vào thư viện"
            imgPlaylist.setImageResource(R.drawable.ic_playlist_add)
            
            btnPlaylist.setOnClickListener {
                // Every button closes the sheet first; the listener still holds context and video,
                // so the work after dismiss runs normally.
                dialog.dismiss()
                val playlistId = video.playlistId
                // An empty or missing playlistId shows an error toast and sends no request.
                if (!playlistId.isNullOrEmpty()) {
                    // Save playlist
                    val mediaItem = video.mediaItem ?: com.dortevo.smartyoutubetv2.common.app.models.data.SimpleMediaItem.from(video)
                    // RxHelper.execute gets the observable plus a success and an error handler;
                    // subscribeOn puts the network call on the IO scheduler and observeOn delivers
                    // results on the main thread, where Toasts can be shown.
                    com.dortevo.sharedutils.rx.RxHelper.execute(
                        (if (mediaItem != null && mediaItem.playlistId != null) {
                            com.dortevo.youtubeapi.service.YouTubeMediaItemService.instance().savePlaylistObserve(mediaItem)
                        } else {
                            com.dortevo.youtubeapi.service.YouTubeMediaItemService.instance().savePlaylistObserve(playlistId)
                        })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()),
                        com.dortevo.sharedutils.rx.OnResult<Void> {
                            android.widget.Toast.makeText(context, "Đã thêm danh sách phát vào thư viện", android.widget.Toast.LENGTH_SHORT).show()
                        },
                        io.reactivex.functions.Consumer { error ->
                            val errorMsg = error?.message ?: "Lỗi khi lưu danh sách phát (cần đăng nhập tài khoản)"
                            // Shows the throwable's message, or the fixed fallback text when the
                            // error or its message is null.
                            android.widget.Toast.makeText(context, errorMsg, android.widget.Toast.LENGTH_SHORT).show()
                        }
                    )
                } else {
                    android.widget.Toast.makeText(context, "Không tìm thấy mã danh sách phát", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            
            btnShare.setOnClickListener {
                dialog.dismiss()
                // A playlist id gives the playlist URL, e.g. playlistId "PLx" gives
                // ".../playlist?list=PLx"; without one, the video's youtu.be link is shared.
                val videoId = video.playlistId
                val shareUrl = if (!videoId.isNullOrEmpty()) {
                    "https://www.youtube.com/playlist?list=$videoId"
                } else {
                    "https://youtu.be/${video.videoId}"
                }
                // ACTION_SEND with a text/plain type and EXTRA_TEXT is the standard plain-text
                // share; createChooser makes the user pick the target app.
                val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl)
                context.startActivity(android.content.Intent.createChooser(shareIntent, "Chia sẻ danh sách phát"))
            }

            btnCopyLink.setOnClickListener {
                dialog.dismiss()
                // Same link as share.
                val videoId = video.playlistId
                val url = if (!videoId.isNullOrEmpty()) "https://www.youtube.com/playlist?list=$videoId" else "https://youtu.be/${video.videoId}"
                // The as? cast yields null instead of throwing; with no clipboard, nothing is
                // copied, but the confirmation toast still appears.
                val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
                val clip = android.content.ClipData.newPlainText("YouTube Playlist URL", url)
                clipboard?.setPrimaryClip(clip)
                android.widget.Toast.makeText(context, "Đã sao chép liên kết danh sách phát", android.widget.Toast.LENGTH_SHORT).show()
            }
        } else {
            // Normal Video options
            txtPlaylist.text = "Lưu vào danh sách phát"
            imgPlaylist.setImageResource(R.drawable.ic_playlist_add)
            
            btnPlaylist.setOnClickListener {
                dialog.dismiss()
                // The picker does its own loading and checks for a video id; the callback is
                // passed through unchanged to the row adapter.
                showPlaylistPickerDialog(context, video, callback)
            }
            
            btnShare.setOnClickListener {
                dialog.dismiss()
                // Here there is no playlist fallback: without a videoId the tap only closes the
                // sheet.
                if (!video.videoId.isNullOrEmpty()) {
                    val shareUrl = "https://youtu.be/${video.videoId}"
                    val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl)
                    context.startActivity(android.content.Intent.createChooser(shareIntent, "Chia sẻ video"))
                }
            }

            btnCopyLink.setOnClickListener {
                dialog.dismiss()
                // Same rule as share: with no videoId, nothing is copied and no toast appears.
                if (!video.videoId.isNullOrEmpty()) {
                    val url = "https://youtu.be/${video.videoId}"
                    val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
                    val clip = android.content.ClipData.newPlainText("YouTube Video URL", url)
                    clipboard?.setPrimaryClip(clip)
                    android.widget.Toast.makeText(context, "Đã sao chép liên kết video", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Channel view
        if (video.channelId.isNullOrEmpty() && video.author.isNullOrEmpty()) {
            // The channel button is hidden only when both channelId and author are missing; either
            // one keeps it visible.
            btnChannel.visibility = View.GONE
        } else {
            btnChannel.visibility = View.VISIBLE
            btnChannel.setOnClickListener {
                dialog.dismiss()
                // When a MobileYouTubeFragment is active, the channel opens inside it, using the
                // author (or a fixed fallback title) and channelId, which may be null; otherwise
                // ChannelPresenter opens it from the whole Video. The ?. on the next line repeats
                // the null check.
                if (com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileYouTubeFragment.activeFragment != null) {
                    com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileYouTubeFragment.activeFragment?.openChannelInFragment(video.author ?: "Kênh", video.channelId)
                } else {
                    com.dortevo.smartyoutubetv2.common.app.presenters.ChannelPresenter.instance(context).openChannel(video)
                }
            }
        }

        // Shown only after every view is bound and every listener is set.
        dialog.show()
    }

    /**
     * Hiển thị dialog xem danh sách phát để thêm/xóa video đang chọn (tương tự Youtube)
     */
    @JvmStatic
    fun showPlaylistPickerDialog(context: Context, video: Video, callback: VideoMenuPresenter.VideoMenuCallback? = null) {
        val videoId = video.videoId
        // The playlist lookup is keyed by video id, so without one the picker is never built and
        // only a toast is shown.
        if (videoId.isNullOrEmpty()) {
            android.widget.Toast.makeText(context, "Không có mã video", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        val dialog = BottomSheetDialog(context, R.style.Theme_Mobile_Sheet)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_mobile_playlist_picker, null)
        dialog.setContentView(view)

        val btnClose = view.findViewById<android.widget.ImageButton>(R.id.btn_picker_close)
        val progress = view.findViewById<android.widget.ProgressBar>(R.id.progress_playlist_loading)
        val txtEmpty = view.findViewById<TextView>(R.id.txt_playlist_empty)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_playlist_picker)
        
        // The RecyclerView needs a layout manager before it can lay out the adapter set in the
        // success handler.
        recyclerView.layoutManager = LinearLayoutManager(context)
        
        btnClose.setOnClickListener { dialog.dismiss() }

        // The request starts before the sheet is shown; both handlers hide the progress bar and
        // then show either the list or the message text.
        val disposable = com.dortevo.youtubeapi.service.YouTubeMediaItemService.instance()
            .getPlaylistsInfoObserve(videoId)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                { playlists ->
                    progress.visibility = View.GONE
                    // A null or empty result is treated as having nothing to list: the message
                    // replaces the RecyclerView.
                    if (playlists.isNullOrEmpty()) {
                        txtEmpty.text = "Không tìm thấy danh sách phát (hãy đăng nhập tài khoản)"
                        txtEmpty.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        txtEmpty.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        // The adapter is created once per successful load and reads each entry's
                        // isSelected as that row's starting check state.
                        recyclerView.adapter = PlaylistPickerAdapter(context, video, playlists, callback)
                    }
                },
                { error ->
                    progress.visibility = View.GONE
                    // Same rule as the empty case, with the error's message or a fixed fallback
                    // text in its place.
                    val errorMsg = error?.message ?: "Vui lòng đăng nhập tài khoản Google để sử dụng tính năng này"
                    txtEmpty.text = errorMsg
                    txtEmpty.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            )
        
        // Disposing when the sheet closes stops the pending request from delivering into the views
        // of a closed sheet.
        dialog.setOnDismissListener {
            com.dortevo.sharedutils.rx.RxHelper.disposeActions(disposable)
        }
        
        dialog.show()
    }

    /**
     * One row per PlaylistInfo in a fixed list; video and callback are kept so each row tap can
     * add or remove that video.
     */
    private class PlaylistPickerAdapter(
        private val context: Context,
        private val video: Video,
        private val playlists: List<PlaylistInfo>,
        private val callback: VideoMenuPresenter.VideoMenuCallback?
    ) : RecyclerView.Adapter<PlaylistPickerAdapter.ViewHolder>() {

        /**
         * Looks up the check image and title once per holder, so binding a row does no
         * findViewById calls.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgCheck: ImageView = view.findViewById(R.id.img_playlist_check)
            val txtTitle: TextView = view.findViewById(R.id.txt_playlist_title)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_mobile_playlist_picker_row, parent, false)
            return ViewHolder(view)
        }

        /**
         * Each bind sets the title, check state and a new click listener, replacing the one left
         * from the holder's previous position.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val playlist = playlists[position]
            holder.txtTitle.text = playlist.title ?: "Danh sách phát"

            updateCheckState(holder.imgCheck, playlist.isSelected)

            holder.itemView.setOnClickListener {
                // The toggle starts from the model's isSelected, not from the image shown.
                val oldSelected = playlist.isSelected
                val newSelected = !oldSelected
                if (playlist is com.dortevo.youtubeapi.playlist.impl.YouTubePlaylistInfo) {
                    playlist.isSelected = newSelected
                }
                updateCheckState(holder.imgCheck, newSelected)

                // Perform Add or Remove network request
                val mediaService = com.dortevo.youtubeapi.service.YouTubeMediaItemService.instance()
                // Same media-item fallback as the options sheet's save action.
                val mediaItem = video.mediaItem ?: com.dortevo.smartyoutubetv2.common.app.models.data.SimpleMediaItem.from(video)

                // Selecting sends add with the full media item; clearing sends remove with only
                // the playlistId and videoId.
                if (newSelected) {
                    com.dortevo.sharedutils.rx.RxHelper.execute(
                        mediaService.addToPlaylistObserve(playlist.playlistId, mediaItem)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()),
                        com.dortevo.sharedutils.rx.OnResult<Void> {
                            android.widget.Toast.makeText(context, "Đã thêm vào ${playlist.title}", android.widget.Toast.LENGTH_SHORT).show()
                        },
                        io.reactivex.functions.Consumer { error ->
                            val errorMsg = error?.message ?: "Lỗi thêm vào playlist"
                            android.widget.Toast.makeText(context, errorMsg, android.widget.Toast.LENGTH_SHORT).show()
                        }
                    )
                } else {
                    // Remove from playlist
                    // Notify the callback when removing from the video's own playlist
                    if (callback != null && playlist.playlistId == video.playlistId) {
                        // Passes action code 3 to the callback before the remove request is sent,
                        // so the callback runs whether or not the removal later succeeds.
                        callback.onItemAction(video, 3)
                    }
                    
                    com.dortevo.sharedutils.rx.RxHelper.execute(
                        mediaService.removeFromPlaylistObserve(playlist.playlistId, video.videoId)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()),
                        com.dortevo.sharedutils.rx.OnResult<Void> {
                            android.widget.Toast.makeText(context, "Đã xóa khỏi ${playlist.title}", android.widget.Toast.LENGTH_SHORT).show()
                        },
                        io.reactivex.functions.Consumer { error ->
                            val errorMsg = error?.message ?: "Lỗi xóa khỏi playlist"
                            android.widget.Toast.makeText(context, errorMsg, android.widget.Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            }
        }

        /**
         * Each state sets both the drawable and the tint, so a recycled row never keeps the other
         * state's look.
         */
        private fun updateCheckState(imgCheck: ImageView, isSelected: Boolean) {
            if (isSelected) {
                imgCheck.setImageResource(R.drawable.ic_option_check_on)
                imgCheck.setColorFilter(android.graphics.Color.parseColor("#FF6D00"))
            } else {
                imgCheck.setImageResource(R.drawable.ic_option_check_off)
                imgCheck.setColorFilter(android.graphics.Color.parseColor("#AAAAAA"))
            }
        }

        /**
         * The list is fixed at construction and is never changed, so the count stays constant for
         * the adapter's lifetime.
         */
        override fun getItemCount(): Int = playlists.size
    }
}
