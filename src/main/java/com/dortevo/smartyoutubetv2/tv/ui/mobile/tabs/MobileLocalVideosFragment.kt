/*
 * Shows the device's local video and audio files in a searchable, filterable list and opens a
 * tapped item in the player activity together with the visible list as its playlist. A scan runs
 * on a background thread. It queries MediaStore, walks a set of storage folders up to a fixed
 * depth, merges both results (MediaStore entries win when the normalized path or the
 * name-plus-size signature matches), sorts them newest first and posts the list to the main
 * thread. filterVideos then rebuilds displayedMedia from the chip mode and the search text. The
 * adapter reads displayedMedia by reference and, on a four-thread pool, fills in missing
 * thumbnails, durations and tags, caching JPEGs under the app cache keyed by a hash of the file
 * path. onCreateView must set up the views and adapter before the first scan, because every scan
 * ends in filterVideos, which touches both.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dortevo.smartyoutubetv2.common.app.models.data.Video
import com.dortevo.smartyoutubetv2.common.misc.GlobalPlaybackManager
import com.dortevo.smartyoutubetv2.common.prefs.LocalVideosPrefs
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobileIptvPlayerActivity

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds the scan results across view recreation, since the lists, the filter mode and the executor
 * are fragment fields rather than view state.
 */
class MobileLocalVideosFragment : Fragment() {

    /**
     * Assigned in onCreateView. filterVideos reads edtSearch and adapter, so any scan result
     * posted before the view exists would fail on these lateinit fields.
     */
    private lateinit var edtSearch: EditText
    private lateinit var btnClearSearch: ImageView
    /**
     * Only the adapter is attached here; the layout manager has to come from the layout, because
     * this code never sets one.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: LocalAdapter
    
    /**
     * The complete merged and sorted output of the latest finished scan. It is replaced wholesale
     * on the main thread and never filtered in place.
     */
    private val allLocalMedia = ArrayList<LocalMediaItem>()
    /**
     * The adapter keeps this exact list instance, so filterVideos clears and refills it rather
     * than assigning a new list; a new reference would leave the adapter showing stale rows.
     */
    private val displayedMedia = ArrayList<LocalMediaItem>()
    
    /**
     * Carries results from the scan thread and the thumbnail pool back to the UI thread, and also
     * delivers ContentObserver callbacks, so refreshVideos always starts on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Blocks overlapping scans, for example when the observer fires several times during one scan.
     * It is set on the calling thread and cleared only inside a main-thread post.
     */
    private var isScanning = false
    /**
     * Nullable so that onDestroyView can shut it down and drop it; every submit goes through ?.
     * and is skipped while no pool exists.
     */
    private var thumbnailExecutor: ExecutorService? = null
    /**
     * Kept so that onDestroyView can unregister the same instance that registerContentObserver
     * added.
     */
    private var contentObserver: ContentObserver? = null

    companion object {
        /**
         * Chip modes stored in currentFilterMode. Only FILTER_VIDEO and FILTER_AUDIO exclude
         * anything; every other value shows all items.
         */
        const val FILTER_ALL = 0
        const val FILTER_VIDEO = 1
        const val FILTER_AUDIO = 2

        /**
         * 100 * 1024 = 102400 bytes. The MediaStore selection uses a strict greater-than while the
         * file walk uses greater-or-equal, so a file of exactly this size can enter only through
         * the walk.
         */
        private const val MIN_VIDEO_FILE_SIZE = 100 * 1024L // 100 KB
        private const val MIN_AUDIO_FILE_SIZE = 30 * 1024L  // 30 KB
        /**
         * Matched as lowercase suffixes of the file name, so "Clip.MP4" counts as video. The two
         * lists share no entry, and the video check wins when classifying.
         */
        private val VIDEO_EXTENSIONS = arrayOf(".mp4", ".mkv", ".webm", ".avi", ".mov", ".flv", ".wmv", ".3gp", ".ts", ".m4v", ".mpg", ".mpeg", ".ogv", ".divx")
        private val AUDIO_EXTENSIONS = arrayOf(".mp3", ".flac", ".m4a", ".aac", ".ogg", ".opus", ".wav", ".wma", ".alac", ".ape", ".amr", ".aiff", ".mid", ".midi")
        
        /**
         * Folders relative to the primary external storage root; each one that exists becomes its
         * own walk root. Nested entries such as "DCIM" and "DCIM/Camera" both get walked, and the
         * walker's shared path set keeps each file only once.
         */
        private val SCAN_DIRECTORIES = arrayOf(
            "Movies", "Download", "DCIM/Camera", "DCIM", "Videos", "Music", "Podcasts", "Audio", "Audiobooks",
            "Recordings", "WhatsApp/Media/WhatsApp Video", "WhatsApp/Media/WhatsApp Audio",
            "Telegram/Telegram Video", "Telegram/Telegram Audio", "Pictures", "Android/media",
            "ScreenRecorder", "Film", "Video", "Camera", "ScreenRecordings", "Captures",
            "Downloads/Video", "Downloads/Music", "Movies/Shows", "Movies/Films"
        )
    }

    /**
     * Optional views looked up with findViewById and used through ?., so a layout that lacks any
     * of them simply loses that control.
     */
    private var btnRepeatMode: View? = null
    private var icRepeatMode: ImageView? = null
    private var chipAll: TextView? = null
    private var chipVideo: TextView? = null
    private var chipAudio: TextView? = null
    /**
     * Lives on the fragment rather than the view, so the chip choice survives view recreation but
     * not process death, because it is never saved to a Bundle.
     */
    private var currentFilterMode: Int = FILTER_ALL

    /**
     * Creates the thumbnail and metadata pool early, so the first bind already has somewhere to
     * submit work.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        thumbnailExecutor = Executors.newFixedThreadPool(4)
    }

    /**
     * The setup order matters: the views are found first, then the adapter and listeners are
     * attached, and only after that does refreshVideos start a scan whose posted result calls
     * filterVideos.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.mobile_fragment_local_videos, container, false)

        edtSearch = view.findViewById(R.id.edt_local_search)
        btnClearSearch = view.findViewById(R.id.btn_local_clear_search)
        recyclerView = view.findViewById(R.id.recycler_local_videos)
        // onDestroyView shuts the pool down while the fragment instance can live on, for example
        // on a back stack, so a returning view needs a fresh pool.
        if (thumbnailExecutor == null) thumbnailExecutor = Executors.newFixedThreadPool(4)

        setupRecyclerView()
        setupSearch()
        setupFilterChips(view)
        setupRepeatModeButton(view)
        // Registered once per view and unregistered in onDestroyView, so observer registrations do
        // not pile up across view recreations.
        registerContentObserver()

        refreshVideos()

        return view
    }

    /**
     * Reapplies the stored repeat mode to the icon on every resume. It rescans only when the last
     * scan produced nothing, so an empty result, such as one from before media access was granted,
     * is retried on return without rescanning a full list.
     */
    override fun onResume() {
        super.onResume()
        val ctx = context
        if (ctx != null) {
            updateRepeatModeUi(LocalVideosPrefs.getRepeatMode(ctx))
        }
        if (allLocalMedia.isEmpty()) {
            refreshVideos()
        }
    }

    /**
     * Tears down what onCreateView set up. shutdown lets queued tasks finish but accepts no new
     * ones, and nulling the field makes later ?.submit calls no-ops.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val ctx = context
        // Skipped when the fragment is already detached; contentObserver then keeps its value.
        if (contentObserver != null && ctx != null) {
            ctx.contentResolver.unregisterContentObserver(contentObserver!!)
            contentObserver = null
        }
        thumbnailExecutor?.shutdown()
        thumbnailExecutor = null
    }

    /**
     * Any insert, update or delete under the external video or audio collections triggers a full
     * rescan, because notifyForDescendants is true. Calls that arrive mid-scan are dropped by the
     * isScanning guard.
     */
    private fun registerContentObserver() {
        val ctx = context ?: return
        contentObserver = object : ContentObserver(mainHandler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                refreshVideos()
            }
        }
        // If registration throws, the failure is swallowed and the list refreshes only through
        // onResume or explicit refreshVideos calls.
        try {
            ctx.contentResolver.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true,
                contentObserver!!
            )
            ctx.contentResolver.registerContentObserver(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                true,
                contentObserver!!
            )
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Wires the three chips to setFilterMode and paints their initial state from
     * currentFilterMode, which may already hold a mode from before the view was recreated.
     */
    private fun setupFilterChips(view: View) {
        chipAll = view.findViewById(R.id.chip_filter_all)
        chipVideo = view.findViewById(R.id.chip_filter_video)
        chipAudio = view.findViewById(R.id.chip_filter_audio)

        chipAll?.setOnClickListener { setFilterMode(FILTER_ALL) }
        chipVideo?.setOnClickListener { setFilterMode(FILTER_VIDEO) }
        chipAudio?.setOnClickListener { setFilterMode(FILTER_AUDIO) }

        updateFilterChipsUi()
    }

    /**
     * Returns early when the chip is already active. Otherwise it repaints the chips, swaps the
     * hint and reruns the filter with the current search text, so the search and the chip work
     * together.
     */
    private fun setFilterMode(mode: Int) {
        if (currentFilterMode == mode) return
        currentFilterMode = mode
        updateFilterChipsUi()
        updateSearchHint()
        filterVideos(edtSearch.text.toString())
    }

    /**
     * The active chip gets the active background with black text; the others get the inactive
     * background with grey text at full opacity.
     */
    private fun updateFilterChipsUi() {
        val tvInactiveColor = Color.parseColor("#AAAAAA")
        val tvActiveColor = Color.BLACK
        
        chipAll?.setBackgroundResource(if (currentFilterMode == FILTER_ALL) R.drawable.bg_mobile_chip_active else R.drawable.bg_mobile_chip_inactive)
        chipAll?.setTextColor(if (currentFilterMode == FILTER_ALL) tvActiveColor else tvInactiveColor)

        chipVideo?.setBackgroundResource(if (currentFilterMode == FILTER_VIDEO) R.drawable.bg_mobile_chip_active else R.drawable.bg_mobile_chip_inactive)
        chipVideo?.setTextColor(if (currentFilterMode == FILTER_VIDEO) tvActiveColor else tvInactiveColor)

        chipAudio?.setBackgroundResource(if (currentFilterMode == FILTER_AUDIO) R.drawable.bg_mobile_chip_active else R.drawable.bg_mobile_chip_inactive)
        chipAudio?.setTextColor(if (currentFilterMode == FILTER_AUDIO) tvActiveColor else tvInactiveColor)
    }

    /**
     * Picks the search hint for the current chip; any mode other than audio or video falls through
     * to the combined hint.
     */
    private fun updateSearchHint() {
        when (currentFilterMode) {
            FILTER_AUDIO -> edtSearch.hint = "Tìm bài hát, ca sĩ..."
            FILTER_VIDEO -> edtSearch.hint = "Tìm video..."
            else -> edtSearch.hint = "Tìm video, bài hát..."
        }
    }

    /**
     * The toggle logic lives in LocalVideosPrefs: toggleRepeatMode stores and returns the next
     * mode, and this method only repaints the icon and toasts that mode's name.
     */
    private fun setupRepeatModeButton(view: View) {
        btnRepeatMode = view.findViewById(R.id.btn_mobile_repeat_mode)
        icRepeatMode = view.findViewById(R.id.ic_mobile_repeat_mode)
        
        // Without a context it returns before attaching the click listener, so the button stays
        // inert for this view.
        val ctx = context ?: return
        updateRepeatModeUi(LocalVideosPrefs.getRepeatMode(ctx))
        
        btnRepeatMode?.setOnClickListener {
            val c = context ?: return@setOnClickListener
            val newMode = LocalVideosPrefs.toggleRepeatMode(c)
            updateRepeatModeUi(newMode)
            // Show toast indicating the mode name
            Toast.makeText(c, LocalVideosPrefs.getRepeatModeName(c, newMode), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Mode 0 counts as off and gets a dim white tint; every other mode value gets the orange tint.
     * The icon drawable itself comes from LocalVideosPrefs.
     */
    private fun updateRepeatModeUi(mode: Int) {
        val icon = icRepeatMode ?: return
        icon.setImageResource(LocalVideosPrefs.getRepeatModeIcon(mode))
        
        // The ARGB literal exceeds Int range as a Long, and toInt keeps the low 32 bits, giving
        // the negative Int Android expects for opaque orange. "#88FFFFFF" is white at alpha 0x88,
        // which is 136 of 255.
        val orangeColor = 0xFFFF9800.toInt()
        val whiteAlphaColor = Color.parseColor("#88FFFFFF")
        
        if (mode == 0) {
            // OFF: semi-transparent white icon
            icon.imageTintList = ColorStateList.valueOf(whiteAlphaColor)
        } else {
            // Active state: highlight in orange
            icon.imageTintList = ColorStateList.valueOf(orangeColor)
        }
    }

    /**
     * Public entry point, so callers outside this fragment can request a rescan. It is subject to
     * the same isScanning guard.
     */
    fun refreshVideos() {
        scanLocalMediaEnhanced()
    }

    /**
     * Used only to explain an empty scan result. On API 33 and later, either READ_MEDIA_VIDEO or
     * READ_MEDIA_AUDIO is enough; from API 23 to 32 READ_EXTERNAL_STORAGE is checked; older
     * releases grant storage at install time, so the method returns true. It returns false when
     * detached.
     */
    private fun hasMediaPermission(): Boolean {
        val ctx = context ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_MEDIA_VIDEO) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_MEDIA_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Each click hands the bound LocalMediaItem to openLocalMediaPlayer.
     */
    private fun setupRecyclerView() {
        adapter = LocalAdapter(displayedMedia) { media ->
            openLocalMediaPlayer(media)
        }
        recyclerView.adapter = adapter
    }

    /**
     * Each text change refilters synchronously over allLocalMedia on the main thread and toggles
     * the clear button.
     */
    private fun setupSearch() {
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                btnClearSearch.visibility = if (!s.isNullOrEmpty()) View.VISIBLE else View.GONE
                filterVideos(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // setText("") fires onTextChanged, which hides this button and refilters with an empty
        // query, showing every item that the chip allows.
        btnClearSearch.setOnClickListener {
            edtSearch.setText("")
        }
    }

    /**
     * Flow: guard against overlap, then on a worker thread query MediaStore, walk storage, merge,
     * sort, and post the result to the main thread. The context is captured before the thread
     * starts, so the worker does not depend on the fragment staying attached.
     */
    private fun scanLocalMediaEnhanced() {
        if (isScanning) return
        isScanning = true

        // The flag is already set when this returns; detaching and reattaching the fragment does
        // not reset it.
        val context = context ?: return

        Thread {
            try {
                // 1. Dùng MediaStore (nhanh và bao quát các file được index)
                val mediaStoreFiles = queryMediaStore(context)

                // 2. Quét đệ quy các thư mục lưu trữ để tìm file video/audio đủ kích thước
                val fileWalkFiles = scanFileSystemDeep(context)

                // 3. Hợp nhất danh sách, chống trùng lặp theo đường dẫn chuẩn hóa và chữ ký tệp
                val combinedList = mergeMediaLists(mediaStoreFiles, fileWalkFiles)

                // 4. Sắp xếp theo ngày thêm gần nhất (Mới nhất lên đầu)
                if (combinedList.size > 1) {
                    // Both sources store dateAdded in seconds (MediaStore DATE_ADDED, and
                    // lastModified / 1000 in the walk), so mixed items sort consistently. sortWith
                    // is stable, so items with equal timestamps keep their merge order.
                    combinedList.sortWith(SortByDescending())
                }

                // The list swap, the flag reset and the refilter all happen on the main thread,
                // the only thread that reads allLocalMedia and the adapter.
                mainHandler.post {
                    allLocalMedia.clear()
                    allLocalMedia.addAll(combinedList)
                    isScanning = false

                    // If empty and WE don't have permission, show alert
                    if (combinedList.isEmpty() && !hasMediaPermission()) {
                        Toast.makeText(
                            context,
                            "Hãy cấp quyền truy cập bộ nhớ để xem media",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    // Reapplies the current chip and search text to the fresh list, so the user's
                    // filter survives a rescan.
                    filterVideos(edtSearch.text.toString())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mainHandler.post {
                    isScanning = false
                }
            }
        }.start()
    }

    /**
     * The same path always maps to the same file name, so the existence checks during scanning,
     * binding and playback all agree on one cache file per media file. The directory is created
     * lazily on each call. For a hash of Int.MIN_VALUE, abs stays negative, which still gives a
     * valid file name.
     */
    private fun getThumbnailCacheFile(ctx: Context, filePath: String): File {
        val dir = File(ctx.cacheDir, "media_thumbnails")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val fileName = "thumb_${kotlin.math.abs(filePath.hashCode())}.jpg"
        return File(dir, fileName)
    }

    /**
     * Runs the video query and then the audio query, each in its own try, so a failure in one
     * still leaves the other's rows. seenPaths is shared by both, so a path reported by both
     * collections is kept only as the video entry found first.
     */
    private fun queryMediaStore(ctx: Context): List<LocalMediaItem> {
        val items = ArrayList<LocalMediaItem>()
        val seenPaths = HashSet<String>() // Chống trùng lặp theo đường dẫn

        // Query videos
        val videoProjection = arrayOf(
            MediaStore.Video.Media._ID, //0
            MediaStore.Video.Media.DISPLAY_NAME, //1
            MediaStore.Video.Media.TITLE, //2
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_ADDED
        )
        // Both queries sort newest first, but the merged list is sorted again after merging, so
        // only the first-seen winner inside seenPaths depends on this order.
        val videoSortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"
        // Becomes a selection such as "_size > 102400", so files at or below the video threshold
        // are filtered out by the provider before any row is read.
        val videoMinSize = "${MediaStore.Video.Media.SIZE} > $MIN_VIDEO_FILE_SIZE"

        try {
            // query may return null, in which case ?.use skips the block; use closes the cursor
            // even if the loop throws. Any exception, including a missing permission, is swallowed
            // so the audio query still runs.
            ctx.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, videoMinSize, null, videoSortOrder)?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val titleCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)
                val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                val dataCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                val durCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idCol)
                    // Fallbacks: a null display name becomes "Video", and a null title reuses the
                    // name.
                    val name = cursor.getString(nameCol) ?: "Video"
                    val title = cursor.getString(titleCol) ?: name
                    val size = cursor.getLong(sizeCol)
                    // A null DATA column becomes an empty path. The first such row is kept, and
                    // later rows with null paths are dropped as duplicates of "".
                    val path = cursor.getString(dataCol) ?: ""
                    // HashSet.add returns false for a path already seen, which skips the row
                    // without reading its remaining columns.
                    if (seenPaths.add(path)) {
                        val duration = cursor.getLong(durCol)
                        val dateAdded = cursor.getLong(dateCol)
                        val contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                        // Records an existing cached thumbnail only; if none exists, thumbnailPath
                        // stays null and the adapter extracts one when the row is bound.
                        val cachedFile = getThumbnailCacheFile(ctx, path)
                        val cachedPath = if (cachedFile.exists()) cachedFile.absolutePath else null
                        // The item is tagged mediaType 1, which isAudio treats as video. No
                        // artist, album or album art is read for videos.
                        items.add(
                            LocalMediaItem(
                                id = id,
                                mediaType = 1,
                                fileName = name,
                                title = title,
                                artist = null,
                                album = null,
                                albumArtUri = null,
                                thumbnailPath = cachedPath,
                                sizeBytes = size,
                                filePath = path,
                                durationMs = duration,
                                dateAdded = dateAdded,
                                contentUri = contentUri
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }

        // Query audio
        val audioProjection = arrayOf(
            MediaStore.Audio.Media._ID, //0
            MediaStore.Audio.Media.DISPLAY_NAME, //1
            MediaStore.Audio.Media.TITLE, //2
            MediaStore.Audio.Media.ARTIST, //3
            MediaStore.Audio.Media.ALBUM, //4
            MediaStore.Audio.Media.ALBUM_ID, //5
            MediaStore.Audio.Media.SIZE, //6
            MediaStore.Audio.Media.DATA, //7
            MediaStore.Audio.Media.DURATION, //8
            MediaStore.Audio.Media.DATE_ADDED //9
        )
        val audioSortOrder = "${MediaStore.Audio.Media.DATE_ADDED} DESC"
        val audioMinSize = "${MediaStore.Audio.Media.SIZE} > $MIN_AUDIO_FILE_SIZE"

        try {
            ctx.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioProjection, audioMinSize, null, audioSortOrder)?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val titleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                val artistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val albumCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                val albumIdCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
                val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                val dataCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                val durCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idCol)
                    // Same fallback pattern as the video query, with "Audio" as the default name.
                    val name = cursor.getString(nameCol) ?: "Audio"
                    val title = cursor.getString(titleCol) ?: name
                    val artist = cursor.getString(artistCol)
                    val album = cursor.getString(albumCol)
                    val albumId = cursor.getLong(albumIdCol)
                    // An album-art URI is built only for a positive ALBUM_ID; otherwise it stays
                    // null, and binding or playback falls back to a cached or embedded picture.
                    val albumArtUri = if (albumId > 0) {
                        ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)
                    } else null
                    val size = cursor.getLong(sizeCol)
                    val path = cursor.getString(dataCol) ?: ""
                    // Paths already taken by the video query are skipped here, so no file appears
                    // twice from MediaStore.
                    if (seenPaths.add(path)) {
                        val duration = cursor.getLong(durCol)
                        val dateAdded = cursor.getLong(dateCol)
                        val contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                        val cachedFile = getThumbnailCacheFile(ctx, path)
                        val cachedPath = if (cachedFile.exists()) cachedFile.absolutePath else null
                        // The item is tagged mediaType 2, the value isAudio checks. It also
                        // carries the artist, the album and the optional art URI.
                        items.add(
                            LocalMediaItem(
                                id = id,
                                mediaType = 2,
                                fileName = name,
                                title = title,
                                artist = artist,
                                album = album,
                                albumArtUri = albumArtUri,
                                thumbnailPath = cachedPath,
                                sizeBytes = size,
                                filePath = path,
                                durationMs = duration,
                                dateAdded = dateAdded,
                                contentUri = contentUri
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }

        return items
    }

    /**
     * canonicalPath resolves symlinks and "..", and lowercasing makes the comparison
     * case-insensitive. For example, "/sdcard/Movies/A.mp4" becomes
     * "/storage/emulated/0/movies/a.mp4" when /sdcard links there. If canonicalization throws, a
     * literal "/sdcard/" prefix swap plus lowercasing is used instead. An empty input stays empty
     * so callers can skip it.
     */
    private fun normalizePath(path: String): String {
        if (path.isEmpty()) return ""
        return try {
            File(path).canonicalPath.lowercase()
        } catch (e: Exception) {
            path.replace("/sdcard/", "/storage/emulated/0/")
                .lowercase()
        }
    }

    /**
     * Example: "Clip.MP4" with 2048 bytes gives "clip.mp4_2048". Files with the same name and size
     * in different folders therefore count as one file during deduplication.
     */
    private fun getFileSignature(fileName: String, sizeBytes: Long): String {
        return "${fileName.lowercase()}_$sizeBytes"
    }

    /**
     * Quét đệ quy các thư mục lưu trữ để tìm file media có thể không có trong MediaStore
     */
    private fun scanFileSystemDeep(ctx: Context): List<LocalMediaItem> {
        // uniquePaths is shared across every root, so roots that overlap or nest still yield each
        // file at most once. It holds both normalized paths and signatures, which cannot collide
        // because paths start with "/".
        val items = ArrayList<LocalMediaItem>()
        val uniquePaths = HashSet<String>() // Đường dẫn chuẩn hoá và chữ ký tệp đã gặp

        // Roots that do not exist when the walk starts are skipped.
        val roots = getStorageRoots(ctx)

        for (root in roots) {
            if (root.exists()) {
                scanDirectoryRecursive(ctx, root, uniquePaths, items, 0)
            }
        }

        return items
    }

    /**
     * Thu thập tất cả cấu trúc thư mục lưu trữ cục bộ / cắm ngoài có quyền tra cứu
     */
    private fun getStorageRoots(ctx: Context): List<File> {
        // Gathers walk roots from four sources in order: the named folders under primary storage,
        // readable volumes under /storage, per-volume app media directories, and the parents of
        // per-volume app files directories. seenCanon keeps any directory that resolves to the
        // same normalized path from being added twice.
        val roots = ArrayList<File>()
        val seenCanon = HashSet<String>()

        // 1. External Storage standard paths
        val extDir = Environment.getExternalStorageDirectory()
        // Only the names from SCAN_DIRECTORIES are added for primary storage; the primary storage
        // root itself never becomes a root here.
        if (extDir != null && extDir.exists()) {
            for (scanDirName in SCAN_DIRECTORIES) {
                val target = File(extDir, scanDirName)
                if (target.exists() && target.isDirectory) {
                    val canon = normalizePath(target.absolutePath)
                    if (seenCanon.add(canon)) {
                        roots.add(target)
                    }
                }
            }
        }

        // 2. Check all standard Android storage roots (for USB, SD Card, OTG)
        try {
            // Lists /storage and keeps readable directories other than "emulated*", "self" and
            // "sdcard", so other mounted volumes are walked from their top level. Listing failures
            // are swallowed, leaving only the roots gathered so far.
            val storageDir = File("/storage")
            if (storageDir.exists() && storageDir.isDirectory) {
                val files = storageDir.listFiles()
                if (files != null) {
                    for (f in files) {
                        if (f.isDirectory && f.canRead()) {
                            val name = f.name
                            // SD Card usually doesn't start with "emulated"
                            if (!name.startsWith("emulated") && f.name != "self" && f.name != "sdcard") {
                                val canon = normalizePath(f.absolutePath)
                                if (seenCanon.add(canon)) {
                                    roots.add(f)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        // 3. App-specific external media directories on all volumes
        try {
            // Adds this app's own media directory on each volume; entries can be null for volumes
            // that are not available, hence the null check.
            val mediaDirs = ctx.externalMediaDirs
            if (mediaDirs != null) {
                for (dir in mediaDirs) {
                    if (dir != null && dir.exists()) {
                        val canon = normalizePath(dir.absolutePath)
                        if (seenCanon.add(canon)) {
                            roots.add(dir)
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        // 4. App files directories on other volumes
        try {
            // For each per-volume app files directory, the directory one level above it is added
            // as a root, so the whole app folder on that volume is walked, minus the folder names
            // the walker skips.
            val filesDirs = ctx.getExternalFilesDirs(null)
            if (filesDirs != null) {
                for (dir in filesDirs) {
                    if (dir != null && dir.exists()) {
                        // The parent of getExternalFilesDir is the volume root or top level
                        val parent = dir.parentFile
                        if (parent != null && parent.exists()) {
                            val canon = normalizePath(parent.absolutePath)
                            if (seenCanon.add(canon)) {
                                roots.add(parent)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        return roots
    }

    /**
     * depth is 0 at a root, and any call with depth above 5 returns at once. So root/a/b/c/d/e is
     * still listed (e is at depth 5), while a folder one level deeper is never opened.
     */
    private fun scanDirectoryRecursive(
        ctx: Context,
        directory: File,
        uniquePaths: HashSet<String>,
        result: ArrayList<LocalMediaItem>,
        depth: Int
    ) {
        if (depth > 5) return // Giới hạn độ sâu quét
        if (!directory.exists()) return

        // listFiles returns null for unreadable or non-directory paths, which ends this branch
        // quietly.
        val files = directory.listFiles() ?: return

        for (file in files) {
            if (file == null) continue
            if (file.isDirectory) {
                val name = file.name
                // Skip hidden and system reserved folders
                if (name.startsWith(".") || name.startsWith("_") || name == "cache" || name == "code_cache" || name == "lib" || name == "databases" || name == "shared_prefs" || name == "app_webview" || name == "app_textures") {
                    continue
                }
                scanDirectoryRecursive(ctx, file, uniquePaths, result, depth + 1)
            } else {
                val name = file.name
                // Classification is by extension only. When a name is video, it is typed 1 and the
                // video size threshold applies.
                val isVideo = isVideoFile(name)
                val isAudio = isAudioFile(name)

                if (isVideo || isAudio) {
                    val size = file.length()
                    // Example: a 40 KB ".mp3" passes the 30 KB audio floor, while a 40 KB ".mp4"
                    // fails the 100 KB video floor.
                    if (size >= if (isVideo) MIN_VIDEO_FILE_SIZE else MIN_AUDIO_FILE_SIZE) {
                        val absolutePath = file.absolutePath
                        val normalizedPath = normalizePath(absolutePath)
                        val fileSignature = getFileSignature(name, size)

                        // Because && short-circuits, a file seen under a new path but with an
                        // already-known signature still records its path and is rejected, and a
                        // repeated path never adds its signature. The item is kept only if both
                        // markers are new.
                        if (uniquePaths.add(normalizedPath) && uniquePaths.add(fileSignature)) {
                            // Đã đăng ký thêm path mới và signature duy nhất
                            val title = if (name.contains('.')) name.substringBeforeLast('.') else name
                            val type = if (isVideo) 1 else 2
                            // lastModified is in milliseconds; dividing by 1000 matches the
                            // seconds that MediaStore DATE_ADDED uses, which both the sort and
                            // dateAddedFormatted rely on.
                            val timeAdded = (file.lastModified() / 1000)

                            val cachedFile = getThumbnailCacheFile(ctx, absolutePath)
                            val cachedPath = if (cachedFile.exists()) cachedFile.absolutePath else null

                            // The id here is the path's hash rather than a MediaStore row id. The
                            // duration starts at 0 and is filled in later by the background task
                            // below.
                            val item = LocalMediaItem(
                                id = absolutePath.hashCode().toLong(),
                                mediaType = type,
                                fileName = name,
                                title = title,
                                artist = null,
                                album = null,
                                albumArtUri = null,
                                thumbnailPath = cachedPath,
                                sizeBytes = size,
                                filePath = absolutePath,
                                durationMs = 0L,
                                dateAdded = timeAdded,
                                contentUri = Uri.fromFile(file)
                            )

                            // The duration is read on the pool after the item exists, and the
                            // running task mutates the same object that the merge and list later
                            // hold. A full notifyDataSetChanged then refreshes the shown text.
                            // Without a pool the duration stays 0, shown as "00:00", until the
                            // adapter's bind-time extraction runs for that row.
                            thumbnailExecutor?.submit {
                                val retriever = MediaMetadataRetriever()
                                try {
                                    retriever.setDataSource(absolutePath)
                                    val durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                    if (durStr != null) {
                                        // A duration that is missing, non-numeric or zero leaves
                                        // durationMs at 0 and triggers no UI refresh.
                                        val dur = durStr.toLongOrNull() ?: 0L
                                        if (dur > 0L) {
                                            item.durationMs = dur
                                            mainHandler.post {
                                                adapter.notifyDataSetChanged()
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // ignore metadata extraction error
                                } finally {
                                    // The retriever holds native resources, so it is released on
                                    // every path, and release errors are ignored.
                                    try {
                                        retriever.release()
                                    } catch (e: Exception) {}
                                }
                            }

                            result.add(item)
                        }
                    }
                }
            }
        }
    }

    /**
     * Hợp nhất tối ưu hoá danh sách chống trùng mục với độ ưu tiên MediaStore
     */
    private fun mergeMediaLists(mediaStoreList: List<LocalMediaItem>, fileWalkList: List<LocalMediaItem>): ArrayList<LocalMediaItem> {
        // Every MediaStore item is kept as is, even if two of them share a signature. A walked
        // item is dropped when its normalized path or its name-plus-size signature matches
        // anything already kept. For example, "/sdcard/Movies/a.mp4" matches the MediaStore row
        // for "/storage/emulated/0/Movies/a.mp4", and a same-size "a.mp4" in Download matches by
        // signature.
        val merged = ArrayList<LocalMediaItem>()
        val occupiedMarkers = HashSet<String>()

        // Ưu tiên áp danh sách MediaStore vào cache list cục bộ
        for (item in mediaStoreList) {
            val normalizedPath = normalizePath(item.filePath)
            val fileSignature = getFileSignature(item.fileName, item.sizeBytes)
            // Empty paths are never recorded, so items without a path can only collide by
            // signature.
            if (normalizedPath.isNotEmpty()) occupiedMarkers.add(normalizedPath)
            occupiedMarkers.add(fileSignature)
            merged.add(item)
        }

        // Duyệt List 2 đối chiếu
        for (item in fileWalkList) {
            // Markers from accepted walked items are added too, so later walked items are also
            // checked against earlier ones, not only against MediaStore.
            val normalizedPath = normalizePath(item.filePath)
            val fileSignature = getFileSignature(item.fileName, item.sizeBytes)

            val alreadyExists = (normalizedPath.isNotEmpty() && occupiedMarkers.contains(normalizedPath)) ||
                                occupiedMarkers.contains(fileSignature)

            if (!alreadyExists) {
                if (normalizedPath.isNotEmpty()) {
                    occupiedMarkers.add(normalizedPath)
                }
                occupiedMarkers.add(fileSignature)
                merged.add(item)
            }
        }
        return merged
    }

    /**
     * A null name is never media. Matching is a case-insensitive suffix test against
     * VIDEO_EXTENSIONS.
     */
    private fun isVideoFile(name: String?): Boolean {
        if (name == null) return false
        val lower = name.lowercase()
        return VIDEO_EXTENSIONS.any { lower.endsWith(it) }
    }

    /**
     * Same suffix test as isVideoFile, against AUDIO_EXTENSIONS.
     */
    private fun isAudioFile(name: String?): Boolean {
        if (name == null) return false
        val lower = name.lowercase()
        return AUDIO_EXTENSIONS.any { lower.endsWith(it) }
    }

    /**
     * First applies the chip, where the video chip keeps everything that is not mediaType 2. Then
     * it applies a case-insensitive substring match of the trimmed query against the file name,
     * title, artist, album and full path. For example, " Rock " becomes "rock" and matches the
     * artist "Rockers"; "download" matches every file under a Download folder through the path.
     */
    private fun filterVideos(query: String) {
        displayedMedia.clear()
        val filter = query.trim().lowercase()

        for (video in allLocalMedia) {
            // Chip filtering
            if (currentFilterMode == FILTER_VIDEO && video.isAudio()) continue
            if (currentFilterMode == FILTER_AUDIO && !video.isAudio()) continue

            // Search query filtering
            if (filter.isNotEmpty()) {
                val matchFile = video.fileName.lowercase().contains(filter)
                val matchTitle = video.title.lowercase().contains(filter)
                val matchArtist = video.artist != null && video.artist!!.lowercase().contains(filter)
                val matchAlbum = video.album != null && video.album!!.lowercase().contains(filter)
                val matchPath = video.filePath.lowercase().contains(filter)
                
                if (!matchFile && !matchTitle && !matchArtist && !matchAlbum && !matchPath) {
                    continue
                }
            }
            displayedMedia.add(video)
        }
        // A full refresh is used because the list contents are rebuilt wholesale each time.
        adapter.notifyDataSetChanged()
    }

    /**
     * Builds the player's playlist from what is currently shown, stops other players, then starts
     * MobileIptvPlayerActivity with the tapped item's path and metadata as extras.
     */
    private fun openLocalMediaPlayer(item: LocalMediaItem) {
        val ctx = context ?: return
        
        // Display name: title for audio, otherwise the file name
        val displayName = if (item.isAudio() && item.title.isNotEmpty()) item.title else item.fileName
        
        // Pass robust metadata details to show along channel card details
        val cachedThumb = getThumbnailCacheFile(ctx, item.filePath)
        // Thumbnail priority: the item's recorded thumbnail file if it still exists, then the
        // cache file for this path, then the album-art URI, and an empty string when none applies.
        val thumbUrl = when {
            item.thumbnailPath != null && File(item.thumbnailPath!!).exists() -> item.thumbnailPath!!
            cachedThumb.exists() -> cachedThumb.absolutePath
            item.albumArtUri != null -> item.albumArtUri.toString()
            else -> ""
        }

        // Collect filtered media to support Skip/Previous/Shuffle and playlists consistently on local files
        val allFiltered = if (displayedMedia.isNotEmpty()) displayedMedia else allLocalMedia
        // Each entry uses the same thumbnail priority as the tapped item but yields null instead
        // of an empty string. The file path serves as the video URL.
        val localVideos = allFiltered.map { mediaItem ->
            Video().apply {
                title = if (mediaItem.isAudio() && mediaItem.title.isNotEmpty()) mediaItem.title else mediaItem.fileName
                videoUrl = mediaItem.filePath
                channelGroup = if (mediaItem.isAudio()) "Âm thanh" else "Video"
                val mThumb = mediaItem.thumbnailPath
                val thumbPath = if (mThumb != null && File(mThumb).exists()) {
                    mThumb
                } else if (getThumbnailCacheFile(ctx, mediaItem.filePath).exists()) {
                    getThumbnailCacheFile(ctx, mediaItem.filePath).absolutePath
                } else if (mediaItem.albumArtUri != null) {
                    mediaItem.albumArtUri.toString()
                } else null
                cardImageUrl = thumbPath
                logoUrl = thumbPath
                author = if (mediaItem.isAudio()) mediaItem.artist else ""
                // Packs the artist, size, duration, date and path into one multi-line description
                // string; the artist line is left blank for videos.
                description = "Nghệ sĩ: ${mediaItem.artist ?: ""}\nDung lượng: ${mediaItem.sizeFormatted}\nThời lượng: ${mediaItem.durationFormatted}\nNgày thêm: ${mediaItem.dateAddedFormatted}\nĐường dẫn:\n${mediaItem.filePath}"
            }
        }

        // Other playback is stopped before the shared playlist is replaced and the new activity
        // starts.
        GlobalPlaybackManager.instance().stopAllPlayers(ctx, null)
        
        // Điền danh sách media cục bộ hiện tại vào Playlist toàn cục của MobileIptvPlayerActivity
        MobileIptvPlayerActivity.setPlaylist(localVideos)
        
        // Most values are put under two key names each (iptv_title and title, iptv_url and
        // media_url, and three image keys), so either key set can be read by the player. The
        // is_local_video and is_audio flags describe the source.
        val intent = Intent(ctx, MobileIptvPlayerActivity::class.java).apply {
            putExtra("iptv_title", displayName)
            putExtra("title", displayName)
            putExtra("iptv_url", item.filePath)
            putExtra("media_url", item.filePath)
            putExtra("is_local_video", true)
            putExtra("is_audio", item.isAudio())
            putExtra("author", if (item.isAudio()) item.artist else "")
            putExtra("iptv_logo_url", thumbUrl)
            putExtra("logo_url", thumbUrl)
            putExtra("card_image_url", thumbUrl)
            // Detailed metadata to show along file properties in channel card
            putExtra("local_video_size", item.sizeFormatted)
            putExtra("local_video_duration", item.durationFormatted)
            putExtra("local_video_date", item.dateAddedFormatted)
            
            // Start in a new task, clearing activities above the player
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Launched from the fragment with NEW_TASK and CLEAR_TOP, so an existing player instance
        // in the task is brought forward with activities above it cleared.
        startActivity(intent)
    }

    /**
     * The fields stay mutable because background tasks fill in durationMs, artist, album, title
     * and thumbnailPath after the item is created and already listed. The id is a MediaStore row
     * id for queried items and a path hash for walked files.
     */
    data class LocalMediaItem(
        val id: Long,
        var mediaType: Int, // 1: video, 2: audio
        var fileName: String,
        var title: String,
        var artist: String?,
        var album: String?,
        var albumArtUri: Uri?,
        var thumbnailPath: String? = null,
        var sizeBytes: Long,
        var filePath: String,
        var durationMs: Long,
        var dateAdded: Long, // epoch timestamp in seconds
        var contentUri: Uri
    ) {
        /**
         * Only mediaType 2 counts as audio; every other value is treated as video throughout
         * filtering, binding and playback.
         */
        fun isAudio(): Boolean = mediaType == 2

        /**
         * Takes the text after the last dot of the path, or of the file name when the path is
         * empty, in upper case. For example "/x/Movie.mkv" gives "MKV". When there is no dot, or
         * the dot is the last character, it falls back to "AUDIO" or "VIDEO".
         */
        val fileExtension: String
            get() {
                val pathVal = if (filePath.isNotEmpty()) filePath else fileName
                val dotIndex = pathVal.lastIndexOf('.')
                return if (dotIndex >= 0 && dotIndex < pathVal.length - 1) {
                    pathVal.substring(dotIndex + 1).uppercase()
                } else {
                    if (isAudio()) "AUDIO" else "VIDEO"
                }
            }

        /**
         * Binary units: 1572864 bytes is 1.5 MB and gives "1.5 MB", while 2147483648 bytes is 2048
         * MB and gives "2.00 GB". The decimal separator follows the default locale.
         */
        val sizeFormatted: String
            get() {
                val sizeMb = sizeBytes / (1024.0 * 1024.0)
                return if (sizeMb >= 1024) {
                    String.format(Locale.getDefault(), "%.2f GB", sizeMb / 1024.0)
                } else {
                    String.format(Locale.getDefault(), "%.1f MB", sizeMb)
                }
            }

        /**
         * Example: 3725000 ms is 3725 s, which gives "1:02:05"; 65000 ms gives "01:05". Zero or
         * negative durations, such as walked files still waiting for metadata, show "00:00".
         */
        val durationFormatted: String
            get() {
                if (durationMs <= 0L) return "00:00"
                val seconds = durationMs / 1000
                val hours = seconds / 3600
                val minutes = (seconds % 3600) / 60
                val secs = seconds % 60
                return if (hours > 0) {
                    String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs)
                } else {
                    String.format(Locale.getDefault(), "%02d:%02d", minutes, secs)
                }
            }

        /**
         * dateAdded is stored in seconds, so it is multiplied by 1000 for Date. A new
         * SimpleDateFormat is built on each call and uses the default time zone.
         */
        val dateAddedFormatted: String
            get() {
                val dateMillis = dateAdded * 1000L
                val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                return sdf.format(Date(dateMillis))
            }
    }

    /**
     * An inner class so it can reach getThumbnailCacheFile, thumbnailExecutor, mainHandler and the
     * fragment's layoutInflater. It reads the list it is given without copying it, so the
     * fragment's in-place edits to displayedMedia show up after notifyDataSetChanged.
     */
    private inner class LocalAdapter(
        private val items: List<LocalMediaItem>,
        private val onClick: (LocalMediaItem) -> Unit
    ) : RecyclerView.Adapter<LocalAdapter.ViewHolder>() {

        /**
         * The type badge and extension badge are nullable lookups, so a card layout without them
         * still binds; the other views must exist in the layout.
         */
        private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgThumbnail: ImageView = view.findViewById(R.id.img_local_thumbnail)
            val imgTypeBadge: ImageView? = view.findViewById(R.id.img_local_type_badge)
            val txtExtensionBadge: TextView? = view.findViewById(R.id.txt_local_extension_badge)
            val imgVideoIcon: ImageView = view.findViewById(R.id.img_local_video_icon)
            val txtTitle: TextView = view.findViewById(R.id.txt_local_title)
            val txtSub: TextView = view.findViewById(R.id.txt_local_sub)
            val txtDuration: TextView = view.findViewById(R.id.txt_local_duration)
        }

        /**
         * Inflates with the fragment's layoutInflater rather than the parent's context.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.mobile_item_local_video_card, parent, false)
            return ViewHolder(view)
        }

        /**
         * Binds synchronously from whatever the item already knows, then, if no usable thumbnail
         * exists, starts a pool task that extracts art and metadata, caches a JPEG, mutates the
         * item and posts a UI update. The tag on imgThumbnail holds the file path, so a recycled
         * holder that now shows another file ignores late results.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val ctx = holder.itemView.context

            holder.txtDuration.text = item.durationFormatted
            holder.txtExtensionBadge?.text = item.fileExtension
            // This tag is the recycling check that every posted callback below compares against
            // the captured file path.
            holder.imgThumbnail.tag = item.filePath

            if (item.isAudio()) {
                holder.txtTitle.text = if (item.title.isNotEmpty()) item.title else item.fileName
                
                // MediaStore reports unknown tags as "<unknown>"; both that value and an empty
                // artist fall back to a fixed label, and the album part is simply omitted.
                val artist = if (!item.artist.isNullOrEmpty() && !item.artist.equals("<unknown>", true)) {
                    item.artist!!
                } else {
                    "Nhạc"
                }
                val album = if (!item.album.isNullOrEmpty() && !item.album.equals("<unknown>", true)) {
                    " • ${item.album}"
                } else {
                    ""
                }
                holder.txtSub.text = "$artist$album • ${item.sizeFormatted}"

                holder.imgVideoIcon.setImageResource(R.drawable.ic_audio_logo)
                holder.imgVideoIcon.imageTintList = ColorStateList.valueOf(0xFFFF9800.toInt())
                holder.imgTypeBadge?.setImageResource(R.drawable.ic_audio_logo)
                holder.imgTypeBadge?.imageTintList = ColorStateList.valueOf(0xFFFF9800.toInt())

                // Load album art thumbnail cache or album art
                val cachedFile = getThumbnailCacheFile(ctx, item.filePath)
                if (cachedFile.exists() && item.thumbnailPath == null) {
                    item.thumbnailPath = cachedFile.absolutePath
                }

                val mThumb = item.thumbnailPath
                // The recorded path is checked on disk again, because a cached file can be removed
                // after the item recorded it.
                if (mThumb != null && File(mThumb).exists()) {
                    holder.imgThumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                    holder.imgThumbnail.clearColorFilter()
                    Glide.with(ctx)
                        .load(item.thumbnailPath)
                        .placeholder(R.drawable.bg_audio_placeholder)
                        .error(R.drawable.bg_audio_placeholder)
                        .into(holder.imgThumbnail)
                } else {
                    // Shows the placeholder right away; clearing Glide first stops an earlier
                    // request for this recycled view from overwriting it.
                    holder.imgThumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                    Glide.with(ctx).clear(holder.imgThumbnail)
                    holder.imgThumbnail.setImageResource(R.drawable.bg_audio_placeholder)

                    val filePath = item.filePath
                    // Reads the embedded cover picture and, when they are present and non-empty,
                    // overwrites the artist, album and title with the file's own tags. The
                    // duration is read only if still unknown. A non-numeric duration makes toLong
                    // throw inside the try, which skips the tag reads that follow.
                    thumbnailExecutor?.submit {
                        var bitmap: Bitmap? = null
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(filePath)
                            val bytes = retriever.embeddedPicture
                            if (bytes != null && bytes.isNotEmpty()) {
                                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            }
                            if (item.durationMs <= 0L) {
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.let { item.durationMs = it.toLong() }
                            }
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)?.let { if (it.isNotEmpty()) item.artist = it }
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)?.let { if (it.isNotEmpty()) item.album = it }
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?.let { if (it.isNotEmpty()) item.title = it }
                        } catch (e: Exception) {
                            // ignore
                        } finally {
                            try {
                                retriever.release()
                            } catch (e: Exception) {}
                        }

                        // Writes the cover as a JPEG at quality 85 to the per-path cache file and
                        // records it on the item. If writing fails, the partial file is deleted so
                        // later exists checks do not pick up a broken image.
                        if (bitmap != null) {
                            try {
                                FileOutputStream(cachedFile).use { out ->
                                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
                                }
                                item.thumbnailPath = cachedFile.absolutePath
                            } catch (e: Exception) {
                                cachedFile.delete()
                            }

                            // Loads the decoded bitmap directly rather than the cache file, so the
                            // image appears even if the write failed; only a holder still tagged
                            // with this path is updated.
                            mainHandler.post {
                                if (holder.imgThumbnail.tag == filePath) {
                                    holder.imgThumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                                    Glide.with(ctx)
                                        .load(bitmap)
                                        .placeholder(R.drawable.bg_audio_placeholder)
                                        .error(R.drawable.bg_audio_placeholder)
                                        .into(holder.imgThumbnail)
                                }
                                // The text refresh needs the same recycling check on its own,
                                // because the image branch above does not return early.
                                if (holder.imgThumbnail.tag != filePath) return@post
                                holder.txtDuration.text = item.durationFormatted
                                holder.txtTitle.text = if (item.title.isNotEmpty()) item.title else item.fileName
                                val artistVal = if (!item.artist.isNullOrEmpty() && !item.artist.equals("<unknown>", true)) {
                                    item.artist!!
                                } else {
                                    "Nhạc"
                                }
                                val albumVal = if (!item.album.isNullOrEmpty() && !item.album.equals("<unknown>", true)) {
                                    " • ${item.album}"
                                } else {
                                    ""
                                }
                                holder.txtSub.text = "$artistVal$albumVal • ${item.sizeFormatted}"
                            }
                        } else {
                            // Without cover art, the text is still refreshed whenever a duration
                            // or a title is known, which picks up tags read from the file.
                            if (item.durationMs > 0L || item.title.isNotEmpty()) {
                                mainHandler.post {
                                    if (holder.imgThumbnail.tag != filePath) return@post
                                    holder.txtDuration.text = item.durationFormatted
                                    holder.txtTitle.text = if (item.title.isNotEmpty()) item.title else item.fileName
                                    val artistVal = if (!item.artist.isNullOrEmpty() && !item.artist.equals("<unknown>", true)) {
                                        item.artist!!
                                    } else {
                                        "Nhạc"
                                    }
                                    val albumVal = if (!item.album.isNullOrEmpty() && !item.album.equals("<unknown>", true)) {
                                        " • ${item.album}"
                                    } else {
                                        ""
                                    }
                                    holder.txtSub.text = "$artistVal$albumVal • ${item.sizeFormatted}"
                                }
                            }
                        }
                    }
                }
            } else {
                // Videos always show the file name as their title; the MediaStore title is not
                // used here.
                holder.txtTitle.text = item.fileName
                
                // Shows the immediate parent folder's name. For example,
                // "/storage/emulated/0/Movies/Shows/ep1.mp4" gives "Shows".
                val folderName = if (item.filePath.contains('/')) {
                    item.filePath.substringBeforeLast('/').substringAfterLast('/')
                } else {
                    "Video"
                }
                holder.txtSub.text = "$folderName • ${item.sizeFormatted} • ${item.durationFormatted}"

                holder.imgVideoIcon.setImageResource(R.drawable.ic_local_video)
                holder.imgVideoIcon.imageTintList = ColorStateList.valueOf(Color.WHITE)
                holder.imgTypeBadge?.setImageResource(R.drawable.ic_local_video)
                holder.imgTypeBadge?.imageTintList = ColorStateList.valueOf(0xFFFF9800.toInt())

                // Load video poster frame thumbnails cache
                val cachedFile = getThumbnailCacheFile(ctx, item.filePath)
                if (cachedFile.exists() && item.thumbnailPath == null) {
                    item.thumbnailPath = cachedFile.absolutePath
                }

                val mThumb = item.thumbnailPath
                if (mThumb != null && File(mThumb).exists()) {
                    holder.imgThumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                    holder.imgThumbnail.clearColorFilter()
                    Glide.with(ctx)
                        .load(item.thumbnailPath)
                        .placeholder(R.mipmap.app_logo)
                        .error(R.mipmap.app_logo)
                        .into(holder.imgThumbnail)
                } else {
                    // Load from the content URI (or show the app icon) while the frame is extracted in background
                    if (item.contentUri != Uri.EMPTY) {
                        // Glide can load a frame from the item's content or file URI while the
                        // background task extracts and caches a poster frame; the app logo is the
                        // placeholder and error image.
                        holder.imgThumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                        holder.imgThumbnail.clearColorFilter()
                        Glide.with(ctx)
                            .load(item.contentUri)
                            .placeholder(R.mipmap.app_logo)
                            .error(R.mipmap.app_logo)
                            .into(holder.imgThumbnail)
                    } else {
                        holder.imgThumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                        Glide.with(ctx).clear(holder.imgThumbnail)
                        holder.imgThumbnail.setImageResource(R.mipmap.app_logo)
                    }

                    val filePath = item.filePath
                    // Grabs the sync frame closest to 1000000 microseconds, one second in, and
                    // reads the duration if it is still unknown. Retriever errors leave bitmap
                    // null.
                    thumbnailExecutor?.submit {
                        val retriever = MediaMetadataRetriever()
                        var bitmap: Bitmap? = null
                        try {
                            retriever.setDataSource(filePath)
                            if (item.durationMs <= 0L) {
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.let { item.durationMs = it.toLong() }
                            }
                            bitmap = retriever.getFrameAtTime(1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        } catch (e: Exception) {
                            // ignore
                        } finally {
                            try {
                                retriever.release()
                            } catch (ignored: Exception) {}
                        }

                        // Same cache-and-record step as the audio branch; on failure, the partial
                        // file is deleted and thumbnailPath stays unchanged.
                        if (bitmap != null) {
                            try {
                                FileOutputStream(cachedFile).use { out ->
                                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
                                }
                                item.thumbnailPath = cachedFile.absolutePath
                            } catch (e: Exception) {
                                cachedFile.delete()
                            }

                            // Applies the frame only to a holder still showing this path, then
                            // refreshes the duration text and the subtitle, since the duration may
                            // have just been read.
                            mainHandler.post {
                                if (holder.imgThumbnail.tag == filePath) {
                                    holder.imgThumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
                                    Glide.with(ctx)
                                        .load(bitmap)
                                        .placeholder(R.mipmap.app_logo)
                                        .error(R.mipmap.app_logo)
                                        .into(holder.imgThumbnail)
                                }
                                // Show duration text once extracted
                                if (holder.imgThumbnail.tag != filePath) return@post
                                holder.txtDuration.text = item.durationFormatted
                                val fDir = if (item.filePath.contains('/')) {
                                    item.filePath.substringBeforeLast('/').substringAfterLast('/')
                                } else {
                                    "Video"
                                }
                                holder.txtSub.text = "$fDir • ${item.sizeFormatted} • ${item.durationFormatted}"
                            }
                        } else {
                            // With no frame, the text is still refreshed if a duration became
                            // known.
                            if (item.durationMs > 0L) {
                                mainHandler.post {
                                    if (holder.imgThumbnail.tag != filePath) return@post
                                    holder.txtDuration.text = item.durationFormatted
                                    val fDir = if (item.filePath.contains('/')) {
                                        item.filePath.substringBeforeLast('/').substringAfterLast('/')
                                    } else {
                                        "Video"
                                    }
                                    holder.txtSub.text = "$fDir • ${item.sizeFormatted} • ${item.durationFormatted}"
                                }
                            }
                        }
                    }
                }
            }

            // Passes the bound item, which by then may have been enriched by the background tasks,
            // to the fragment's click handler.
            holder.itemView.setOnClickListener { onClick(item) }
        }

        /**
         * Reflects displayedMedia's current size, since the adapter reads that list by reference.
         */
        override fun getItemCount(): Int = items.size
    }
}

/**
 * Orders items newest first by dateAdded in seconds. For example, an item at 1700 is placed before
 * one at 1600, and items with equal values compare as 0.
 */
private class SortByDescending : Comparator<MobileLocalVideosFragment.LocalMediaItem> {
    override fun compare(o1: MobileLocalVideosFragment.LocalMediaItem, o2: MobileLocalVideosFragment.LocalMediaItem): Int {
        // Comparing o2 against o1 reverses the natural ascending order. Long.compareTo avoids the
        // overflow that subtracting the two values could cause.
        return o2.dateAdded.compareTo(o1.dateAdded)
    }
}
