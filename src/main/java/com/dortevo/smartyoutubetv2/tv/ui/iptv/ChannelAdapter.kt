/*
 * Binds a list of Video channels into RecyclerView rows for an IPTV list. Each row shows a
 * numbered name, an animated border and orange text for the currently playing channel, the current
 * EPG program with a progress bar, a catch-up icon, and a logo. The logo comes through Glide from
 * logoUrl, cardImageUrl or bgImageUrl, or from a thumbnail built on a three-thread pool for local
 * media files. The adapter keeps the channel list and current id, and changing either rebinds
 * every row. A finished thumbnail is written back into the item's logoUrl, so later binds load the
 * cached file through Glide; shutdown stops the pool.
 */
package com.dortevo.smartyoutubetv2.tv.ui.iptv

import android.content.Context
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.widget.AnimatedGradientBorderView

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.math.absoluteValue

/**
 * ChannelAdapter: Đổ dữ liệu vào Recycler View với ảnh logo, hiệu ứng viền highlight cho kênh đang phát,
 * và chương trình hiện tại từ EPG.
 */
class ChannelAdapter(
    private var channels: List<Video>,
    private var currentChannelId: Int,
    private val onChannelClick: (Video) -> Unit,
    private val onChannelLongClick: ((Video) -> Unit)? = null
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    /**
     * Looks up every view of one row once, so binding never calls findViewById again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val channelItemRoot: View = view.findViewById(R.id.channel_item_root)
        val txtName: TextView = view.findViewById(R.id.txt_channel_name)
        val txtEpg: TextView = view.findViewById(R.id.txt_epg_title)
        val txtStartTime: TextView = view.findViewById(R.id.txt_epg_start_time)
        val txtStopTime: TextView = view.findViewById(R.id.txt_epg_stop_time)
        val progressEpg: ProgressBar = view.findViewById(R.id.progress_epg)
        val layoutTimeBar: View = view.findViewById(R.id.layout_epg_time_bar)
        val imgLogo: ImageView = view.findViewById(R.id.img_channel_logo)
        val imgCatchupIcon: ImageView = view.findViewById(R.id.img_catchup_icon)
        val gradientBorder: AnimatedGradientBorderView = view.findViewById(R.id.channel_gradient_border)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; the parent is still
     * passed so the layout params of the row root apply.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.mobile_item_iptv_channel, parent, false)
        return ViewHolder(view)
    }

    /**
     * Runs steps 1 to 7 for every bind, and sets both branches of each choice, because recycled
     * holders keep the state of whatever row they showed before.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = channels[position]

        // 1. Xác định trạng thái đang phát
        val isCurrentChannel: Boolean = channel.id == currentChannelId

        // 2. Format số thứ tự và tên kênh
        val chanNum = channel.channelNumber
        // For an IPTV channel numbered 7 titled "VTV1" this gives "7. VTV1", and with a null title
        // "7. Kênh 7". A non-IPTV channel, or a number of 0 or less, shows only the title or "Kênh
        // Live".
        val channelName = if (channel.isIptv && chanNum > 0) {
            "$chanNum. ${channel.title ?: ("Kênh $chanNum")}"
        } else {
            channel.title ?: "Kênh Live"
        }

        holder.txtName.text = channelName
        // Orange marks the playing channel; every other row is reset to white.
        holder.txtName.setTextColor(if (isCurrentChannel) Color.parseColor("#FF9800") else Color.WHITE)

        // The animation is stopped on the else branch too, so a recycled holder that showed the
        // old current channel stops animating.
        if (isCurrentChannel) {
            holder.gradientBorder.visibility = View.VISIBLE
            holder.gradientBorder.startBorderAnimation()
        } else {
            holder.gradientBorder.visibility = View.GONE
            holder.gradientBorder.stopBorderAnimation()
        }

        // 3. Ánh xạ EPG Matcher
        val currentProgram = EpgManager.getCurrentProgram(channel.tvgId, channel.title)
        // A program with no title, or whose title is exactly the placeholder text "Mô tả video",
        // counts as no EPG data, and the EPG line and time bar are hidden.
        if (currentProgram != null && currentProgram.title != "Mô tả video" && !currentProgram.title.isNullOrEmpty()) {
            holder.txtEpg.visibility = View.VISIBLE
            holder.layoutTimeBar.visibility = View.VISIBLE
            holder.txtEpg.text = currentProgram.title

            val dateFormat = EpgManager.displayFormat
            holder.txtStartTime.text = dateFormat.format(currentProgram.startTime)
            holder.txtStopTime.text = dateFormat.format(currentProgram.stopTime)

            // Example: a program from 10:00 to 11:00, viewed at 10:15, gives duration 3,600,000 ms
            // and elapsed 900,000 ms, so progress is 25.
            val duration = currentProgram.stopTime.time - currentProgram.startTime.time
            val elapsed = System.currentTimeMillis() - currentProgram.startTime.time

            // Results are clamped to 5..100, so a program that starts in the future or just began
            // shows 5, and one already past its stop time shows 100. A zero or negative duration
            // shows 50.
            val progressPercent = if (duration > 0) {
                ((elapsed.toDouble() / duration) * 100).toInt().coerceIn(5, 100)
            } else 50

            holder.progressEpg.progress = progressPercent
        } else {
            holder.txtEpg.visibility = View.GONE
            holder.layoutTimeBar.visibility = View.GONE
        }

        // 4. Hiển thị biểu tượng Video Tua Lại (Catch-up)
        val hasCatchupIcon: Boolean = channel.hasCatchup ||
                !channel.catchupSource.isNullOrEmpty() ||
                !channel.catchupDays.isNullOrEmpty() ||
                channel.catchupType != null

        // The icon appears if any one of the four catch-up fields is set; an empty catchupSource
        // or catchupDays string counts as unset.
        holder.imgCatchupIcon.visibility = if (hasCatchupIcon) View.VISIBLE else View.GONE

        // 5. Tải ảnh Logo Channel
        val isMusicCategory = channel.category == "Âm thanh" || channel.channelGroup == "Âm thanh"
        // Audio-category channels fall back to the audio placeholder, and all others to the app
        // logo.
        val fallbackRes = if (isMusicCategory) R.drawable.bg_audio_placeholder else R.mipmap.app_logo

        val localFilePath: String?
        val webImageUrl = channel.logoUrl ?: channel.cardImageUrl ?: channel.bgImageUrl
        // Only a videoUrl that is an absolute path counts as a local media file that can get a
        // generated thumbnail.
        localFilePath = channel.videoUrl?.takeIf { it.startsWith("/") }

        // Branch order: an image URL that is an existing absolute file comes first. Any other
        // non-empty URL, including an absolute path whose file is missing, goes to the remote
        // branch. After that comes a local media file, then the plain fallback. Once a thumbnail
        // is cached, logoUrl points to it, so later binds take the first branch.
        if (!webImageUrl.isNullOrEmpty() && webImageUrl.startsWith("/") && File(webImageUrl).exists()) {
            // Local logo file có sẵn
            holder.imgLogo.scaleType = ImageView.ScaleType.CENTER_CROP
            // Clearing the tag makes any pending thumbnail post for this holder fail its tag
            // check, so it cannot overwrite the logo Glide loads here.
            holder.imgLogo.tag = null
            Glide.with(holder.itemView.context)
                .load(webImageUrl)
                .placeholder(fallbackRes)
                .error(fallbackRes)
                .into(holder.imgLogo)
        } else if (!webImageUrl.isNullOrEmpty()) {
            // Remote URL logo
            holder.imgLogo.scaleType = ImageView.ScaleType.CENTER_INSIDE
            holder.imgLogo.tag = null
            Glide.with(holder.itemView.context)
                .load(webImageUrl)
                .placeholder(fallbackRes)
                .error(fallbackRes)
                .into(holder.imgLogo)
        } else if (localFilePath != null) {
            // Local media file chưa có logo: Lazy-load thumbnail async
            // Hiển thị placeholder trước, sau đó trích xuất/tạo thumbnail ở background thread
            holder.imgLogo.scaleType = ImageView.ScaleType.CENTER_CROP
            // Cancels any Glide request left from this holder's previous row, so it cannot replace
            // the placeholder or the thumbnail that follows.
            Glide.with(holder.itemView.context).clear(holder.imgLogo)
            holder.imgLogo.setImageResource(fallbackRes)
            loadLocalThumbnailAsync(holder, localFilePath, isMusicCategory, fallbackRes, channel)
        } else {
            // Không có bất kỳ resource ảnh nào
            holder.imgLogo.scaleType = ImageView.ScaleType.CENTER_INSIDE
            holder.imgLogo.tag = null
            Glide.with(holder.itemView.context).clear(holder.imgLogo)
            holder.imgLogo.setImageResource(fallbackRes)
        }

        // 6. Click Events
        holder.channelItemRoot.setOnClickListener { onChannelClick(channel) }
        // Returning true consumes the long press even when no long-click callback was given, so a
        // click is not fired after it.
        holder.channelItemRoot.setOnLongClickListener {
            onChannelLongClick?.invoke(channel)
            true
        }

        // 7. Hiệu ứng đổi màu khi focus
        holder.channelItemRoot.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // The focused row gets the focus background and grows to 103% over 120 ms; losing
                // focus reverses both.
                view.setBackgroundResource(R.drawable.bg_item_focused_tv)
                view.animate().scaleX(1.03f).scaleY(1.03f).translationZ(0f).setDuration(120).start()
                // Selecting the TextViews lets them scroll if their layout uses marquee
                // ellipsizing.
                holder.txtName.isSelected = true
                holder.txtEpg.isSelected = true
            } else {
                view.setBackgroundColor(Color.TRANSPARENT)
                view.animate().scaleX(1.0f).scaleY(1.0f).translationZ(0f).setDuration(120).start()
                holder.txtName.isSelected = false
                holder.txtEpg.isSelected = false
            }
        }
    }

    // --- Local Media Thumbnail Cache, Lazy-Load & Async Extractor ---
    private val thumbnailExecutor = Executors.newFixedThreadPool(3)
    /**
     * Worker tasks post their UI updates through this handler, because the views may only be
     * touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Tải thumbnail cục bộ bất đồng bộ (background thread).
     * - Âm thanh: Trích xuất ảnh bìa nhúng trong file
     * - Video: Tạo thumbnail từ khung hình tại giây thứ 1 của video
     */
    private fun loadLocalThumbnailAsync(
        holder: ViewHolder,
        filePath: String,
        isAudio: Boolean,
        fallbackRes: Int,
        item: Video
    ) {
        // The tag holds the path this holder is waiting for. Each main-thread post checks it, so a
        // holder rebound to another row, which changes or clears the tag, ignores the late result.
        holder.imgLogo.tag = filePath // Gắn tag để chống mismatch khi cuộn (RecyclerView recycling)

        // Everything inside runs on the pool, and only the blocks posted to mainHandler touch the
        // views.
        thumbnailExecutor.submit {
            // With the application context, the Glide load below is tied to the application
            // lifecycle, not to the row's view.
            val context: Context = holder.itemView.context.applicationContext
            val cacheDir: File = File(context.cacheDir, "media_thumbnails")
            // This name must match the one built in saveThumbnailToCache, or cached files would
            // never be found again.
            val safeHash: String = filePath.hashCode().absoluteValue.toString()
            val cacheFile: File = File(cacheDir, "thumb_$safeHash.jpg")

            // 1. Kiểm tra cache trước
            if (cacheFile.exists()) {
                // Decoding the file here checks that it is readable. An unreadable file falls
                // through to regeneration, and saveThumbnailToCache then overwrites it.
                val bmp: android.graphics.Bitmap? = android.graphics.BitmapFactory.decodeFile(cacheFile.absolutePath)
                if (bmp != null) {
                    mainHandler.post {
                        // If the tag no longer matches, the row shows something else, and neither
                        // the image nor logoUrl is updated.
                        if (holder.imgLogo.tag == filePath) {
                            holder.imgLogo.scaleType = ImageView.ScaleType.CENTER_CROP
                            Glide.with(context)
                                .load(cacheFile.absolutePath)
                                .placeholder(fallbackRes)
                                .into(holder.imgLogo)
                            item.logoUrl = cacheFile.absolutePath
                        }
                    }
                    // Returns from the submitted task only, which skips extraction because the
                    // cache was good.
                    return@submit
                }
            }

            // 2. Trích xuất hoặc tạo mới thumbnail
            val bmp: android.graphics.Bitmap? = if (isAudio) {
                // Audio files use only their embedded cover art and never get a frame grab.
                extractEmbeddedCover(filePath)
            } else {
                generateVideoThumbnail(filePath)
            }

            // 3. Lưu cache và cập nhật UI trên Main thread
            if (bmp != null) {
                // A failed save leaves logoUrl unchanged, so the next bind generates the thumbnail
                // again, but the bitmap is still shown now.
                val savedPath: String? = saveThumbnailToCache(context, bmp, filePath)
                if (savedPath != null) {
                    item.logoUrl = savedPath
                }
                // Shows the fresh bitmap directly instead of reloading the saved file, so the
                // image still appears when saving failed.
                mainHandler.post {
                    if (holder.imgLogo.tag == filePath) {
                        holder.imgLogo.scaleType = ImageView.ScaleType.CENTER_CROP
                        holder.imgLogo.setImageBitmap(bmp)
                    }
                }
            }
        }
    }

    /**
     * Trích xuất ảnh bìa (Album/Embedded picture) từ file nhạc
     */
    private fun extractEmbeddedCover(audioPath: String): android.graphics.Bitmap? {
        // Reads the embedded picture bytes and decodes them. It returns null when there is no
        // picture, the bytes are empty or invalid, or any step throws.
        val retriever: MediaMetadataRetriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(audioPath)
            val data: ByteArray? = retriever.embeddedPicture
            if (data != null && data.isNotEmpty()) {
                android.graphics.BitmapFactory.decodeByteArray(data, 0, data.size)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        } finally {
            // Runs on success and on failure, so every retriever is released, and an error from
            // release itself is ignored.
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    /**
     * Tạo thumbnail từ frame tại giây thứ 1 của video (OPTION_CLOSEST_SYNC), crop về tỷ lệ 16:9
     */
    private fun generateVideoThumbnail(videoPath: String): android.graphics.Bitmap? {
        // Exceptions from the retriever path reach the outer catch only after the inner finally
        // has released the retriever, and they lead to the ThumbnailUtils fallback.
        return try {
            // Dùng MediaMetadataRetriever với OPTION_CLOSEST_SYNC
            val retriever: MediaMetadataRetriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(videoPath)
                // The time is in microseconds, so 1_000_000 means one second in. CLOSEST_SYNC
                // returns the nearest keyframe, which may not be exactly at that second.
                val frame: android.graphics.Bitmap? = retriever.getFrameAtTime(
                    1_000_000, // Frame tại giây thứ 1
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC // Nhanh: dùng keyframe gần nhất
                )
                // Crop về tỷ lệ 16:9 nếu cần
                if (frame != null) {
                    val targetRatio: Float = 16f / 9f
                    val srcWidth: Int = frame.width
                    val srcHeight: Int = frame.height
                    if (srcWidth > 0 && srcHeight > 0) {
                        val srcRatio: Float = srcWidth.toFloat() / srcHeight.toFloat()
                        val cropX: Int
                        val cropY: Int
                        val cropW: Int
                        val cropH: Int
                        // Example: a 1920x800 frame (ratio 2.4) keeps width 800*16/9 = 1422 and
                        // cropX (1920-1422)/2 = 249. A 1440x1080 frame keeps the full width and
                        // about 810 rows, trimming about 135 rows from the top and the bottom.
                        if (srcRatio > targetRatio) {
                            // Nguồn rộng hơn -> crop 2 bên
                            cropW = (srcHeight * targetRatio).toInt()
                            cropH = srcHeight
                            cropX = (srcWidth - cropW) / 2
                            cropY = 0
                        } else {
                            // Nguồn cao hơn -> crop trên dưới
                            cropW = srcWidth
                            cropH = (srcWidth / targetRatio).toInt()
                            cropX = 0
                            cropY = (srcHeight - cropH) / 2
                        }
                        // The coercions keep the crop rectangle inside the frame, so createBitmap
                        // is not given bounds past the source edges.
                        android.graphics.Bitmap.createBitmap(
                            frame,
                            cropX.coerceAtLeast(0),
                            cropY.coerceAtLeast(0),
                            cropW.coerceAtMost(srcWidth),
                            cropH.coerceAtMost(srcHeight)
                        )
                    } else {
                        // A frame that reports zero width or height is returned uncropped.
                        frame
                    }
                } else {
                    null
                }
            } finally {
                try { retriever.release() } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            // Fallback: ThumbnailUtils
            try {
                // Runs only when the retriever path threw; a null frame does not reach here.
                // MINI_KIND asks for the small thumbnail size, and an exception here also yields
                // null.
                ThumbnailUtils.createVideoThumbnail(
                    videoPath,
                    android.provider.MediaStore.Images.Thumbnails.MINI_KIND
                )
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Lưu Bitmap thumbnail vào cacheDir/media_thumbnails/ và trả về đường dẫn tuyệt đối
     */
    private fun saveThumbnailToCache(context: Context, bitmap: android.graphics.Bitmap, sourcePath: String): String? {
        return try {
            val cacheDir: File = File(context.cacheDir, "media_thumbnails")
            // Creates the folder on first save; the cache check in loadLocalThumbnailAsync does
            // not create it.
            if (!cacheDir.exists()) cacheDir.mkdirs()
            val safeHash: String = sourcePath.hashCode().absoluteValue.toString()
            val thumbFile: File = File(cacheDir, "thumb_$safeHash.jpg")
            // An existing readable file with this name is returned as is; an unreadable one is overwritten.
            if (thumbFile.exists() && android.graphics.BitmapFactory.decodeFile(thumbFile.absolutePath) != null) {
                thumbFile.absolutePath
            } else {
                // Writes JPEG at quality 85, and use closes the stream even if compress throws.
                FileOutputStream(thumbFile).use { out ->
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
                }
                thumbFile.absolutePath
            }
        } catch (e: Exception) {
            // Any I/O or decode failure yields null, and the caller then keeps its in-memory
            // bitmap.
            null
        }
    }

    /**
     * Item count follows whatever list updateData last assigned.
     */
    override fun getItemCount(): Int = channels.size

    /**
     * Cập nhật vị trí kênh đang chiếu
     */
    fun updateCurrentChannel(videoId: Int) {
        this.currentChannelId = videoId
        // Rebinds every row, so the old channel loses its highlight and the new one gains it.
        notifyDataSetChanged()
    }

    /**
     * Lấy vị trí của kênh đang chiếu để focus
     */
    fun getCurrentChannelPosition(): Int {
        // Returns -1 when no channel in the list has the current id.
        return channels.indexOfFirst { it.id == currentChannelId }
    }

    /**
     * Cập nhật dữ liệu danh sách mới
     */
    fun updateData(newChannels: List<Video>) {
        // Replaces the list without copying it and rebinds all rows; pending thumbnail tasks still
        // write into the old Video items.
        this.channels = newChannels
        notifyDataSetChanged()
    }

    /**
     * Dọn dẹp thread pool khi không cần dùng nữa
     */
    fun shutdown() {
        // Interrupts running thumbnail tasks and drops queued ones. Any later bind that needs a
        // thumbnail would throw RejectedExecutionException at submit.
        thumbnailExecutor.shutdownNow()
    }
}
