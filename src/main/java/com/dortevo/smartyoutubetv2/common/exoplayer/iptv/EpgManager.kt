/*
 * Keeps a process-wide list of XMLTV guide sources, downloads the selected one and answers which
 * programme is on for an IPTV channel. Sources and display settings live in shared preferences,
 * and init must run first to load them; the mutators save and then notify registered listeners.
 * fetchEpgFromUrl downloads on a worker thread, and parseEpg fills the programme cache and the
 * lookup maps, after which queued callbacks run on the main thread. Queries resolve a tvg-id or
 * channel title through those maps, remember the result, and read the cached programme lists;
 * clearCache empties all of them together.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.iptv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Xml
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import org.xmlpull.v1.XmlPullParser

/**
 * Singleton reached through getInstance; the private constructor means every caller shares one
 * cache, one source list and one fetch queue.
 */
class EpgManager private constructor() {

    companion object {
        private const val TAG = "EpgManager"
        private const val PREFS_KEY = "epg_sources"
        private const val PREF_KEY_ACTIVE_INDEX = "current_epg_source_index"
        private const val PREF_KEY_TIME_SHIFT = "epg_time_shift_hours"
        private const val PREF_KEY_USE_24H = "epg_use_24h_format"
        private const val PREF_KEY_M3U_DETECTED = "m3u_detected_epg_url"

        /**
         * Used as the url of the automatic entry; getCurrentEpgUrl swaps it for m3uDetectedUrl, so
         * this value itself is never requested.
         */
        const val M3U_AUTO_TOKEN = "m3u_auto"
        const val M3U_AUTO_NAME = "📡 Theo Playlist M3U (Tự động)"

        @Volatile
        private var instance: EpgManager? = null

        @JvmStatic
        fun getInstance(): EpgManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads that both saw null from
            // building two instances.
            return instance ?: synchronized(this) {
                instance ?: EpgManager().also { instance = it }
            }
        }
    }

    /**
     * One client shared by every fetch; redirects are followed, including switches between http
     * and https, with a 15 second connect and 30 second read timeout.
     */
    private val client = okhttp3.OkHttpClient.Builder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    private var appContext: Context? = null
    /**
     * Guarded, with fetchingUrl and pendingUrl, by the callbacks lock in fetchEpgFromUrl; true
     * while a worker thread is downloading or parsing.
     */
    private var isUpdating = false
    var m3uDetectedUrl: String? = null
        private set
    /**
     * Added to every parsed start and stop time while parsing, so a new value only shows after a
     * fresh download.
     */
    var timeShiftHours: Int = 0
        private set
    private var use24HourFormat: Boolean = true
    /**
     * Index into epgSources, where 0 is the automatic playlist entry that init always puts first;
     * it is reset to 0 when it falls out of range.
     */
    private var currentSourceIndex = 0
    private val epgSources = mutableListOf<EpgSource>()

    /**
     * XMLTV channel id to its programmes in document order, unsorted; the four maps below all
     * point back to these keys.
     */
    private val epgCache = ConcurrentHashMap<String, List<EpgData.EpgProgram>>()
    /**
     * Filled by parseEpg: lowercased channel id, normalizeTitle of the id, lowercased display-name
     * and normalizeTitle of the display-name, each mapped to a channel id. When two entries
     * collapse to the same key, the later one wins.
     */
    private val lowercaseKeyMap = ConcurrentHashMap<String, String>()
    private val normalizedKeyMap = ConcurrentHashMap<String, String>()
    private val channelAliasMap = ConcurrentHashMap<String, String>()
    private val normalizedAliasMap = ConcurrentHashMap<String, String>()
    /**
     * Remembers each trimmed input of resolveId; a miss is stored as NULL_SENTINEL so failed
     * lookups are not repeated. Emptied by clearCache and at the end of every parse.
     */
    private val resolvedIdCache = ConcurrentHashMap<String, String>()

    val sources: List<EpgSource>
        get() = synchronized(epgSources) { epgSources.toList() }

    val currentSource: EpgSource?
        get() = synchronized(epgSources) {
            val size = epgSources.size
            // Null when the index is out of range, for example when the list is still empty before
            // init.
            if (currentSourceIndex in 0 until size) epgSources[currentSourceIndex] else null
        }

    val activeIndex: Int get() = currentSourceIndex

    fun isUse24HourFormat(): Boolean = use24HourFormat

    /**
     * A new formatter on every read, so callers never share one instance; the 12-hour form takes
     * its AM/PM marker from the Vietnamese locale.
     */
    val epgTimeFormat: SimpleDateFormat
        get() {
            return if (use24HourFormat) {
                SimpleDateFormat("HH:mm", Locale.getDefault())
            } else {
                SimpleDateFormat("h:mm a", Locale("vi", "VN"))
            }
        }

    /**
     * Must run before the other methods: it loads settings from the same preferences file save
     * writes, rebuilds the list with the automatic entry first, and drops filtered entries.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        val prefs = context.getSharedPreferences("oktivi_prefs", Context.MODE_PRIVATE)
        m3uDetectedUrl = prefs.getString(PREF_KEY_M3U_DETECTED, null)
        timeShiftHours = prefs.getInt(PREF_KEY_TIME_SHIFT, 0)
        use24HourFormat = prefs.getBoolean(PREF_KEY_USE_24H, true)
        currentSourceIndex = prefs.getInt(PREF_KEY_ACTIVE_INDEX, 0)

        val json = prefs.getString(PREFS_KEY, null)
        val loadedSources = mutableListOf<EpgSource>()
        
        if (!json.isNullOrBlank()) {
            try {
                val type = object : TypeToken<List<EpgSource>>() {}.type
                val parsed: List<EpgSource>? = Gson().fromJson(json, type)
                if (parsed != null) {
                    loadedSources.addAll(parsed)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading EPG sources from prefs", e)
            }
        }

        // Set when any stored entry is dropped, so preferences are rewritten only in that case.
        var modified = false
        synchronized(epgSources) {
            epgSources.clear()
            // 1. Đảm bảo "Theo Playlist M3U (Tự động)" luôn có ở Index 0
            epgSources.add(EpgSource(M3U_AUTO_NAME, M3U_AUTO_TOKEN, true))

            // 2. Lọc bỏ các nguồn mặc định bị vô hiệu hóa hoặc trùng lặp trong danh sách tải từ Prefs
            for ((pos, src) in loadedSources.withIndex()) {
                // Entries with either default name or pointing at either listed host are dropped.
                // Example: stored [X, Y] with active index 2 (Y); X is dropped at pos 0, 0 + 1 <
                // 2, so the index becomes 1, where Y now sits. If the dropped entry was the active
                // one, the index is left alone and either lands on the next kept entry or is reset
                // to 0 below.
                if (src.name.equals("Mặc định (VN)", ignoreCase = true) ||
                    src.name.equals("Mặc định", ignoreCase = true) ||
                    src.url.contains("lichphatsong.io.vn/epgu.xml") ||
                    src.url.contains("vnepg.site")) {
                    modified = true
                    // Saved indexes count the auto entry at 0, so stored position pos was index pos + 1.
                    if (pos + 1 < currentSourceIndex) {
                        currentSourceIndex--
                    }
                    continue // Loại bỏ hoàn toàn khỏi bộ nhớ
                }
                // Stored copies of the automatic entry are skipped, so index 0 stays the only one.
                if (src.isM3uAuto || src.url == M3U_AUTO_TOKEN) {
                    continue // Không thêm trùng lặp
                }
                epgSources.add(src)
            }

            // 3. Kiểm tra Index an toàn
            val size = epgSources.size
            // For example, an index saved as 5 with only 3 entries left becomes 0, the automatic
            // entry.
            if (currentSourceIndex !in 0 until size) {
                currentSourceIndex = 0
            }
        }
        
        if (modified) {
            save(context)
        }
    }

    /**
     * Falls back to appContext, and writes nothing when both are null, as before init.
     */
    private fun save(context: Context?) {
        val ctx = context ?: appContext ?: return
        val toSave: List<EpgSource>
        synchronized(epgSources) {
            // Chỉ lưu các nguồn do người dùng tự thêm (bỏ qua mục cấu trúc đặc biệt index 0)
            toSave = epgSources.filter { !it.isM3uAuto && it.url != M3U_AUTO_TOKEN }
        }
        
        val prefs = ctx.getSharedPreferences("oktivi_prefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString(PREFS_KEY, Gson().toJson(toSave))
            // The stored index counts the automatic entry at 0 even though that entry is not
            // stored, which is how init reads it back.
            putInt(PREF_KEY_ACTIVE_INDEX, currentSourceIndex)
            putInt(PREF_KEY_TIME_SHIFT, timeShiftHours)
            putBoolean(PREF_KEY_USE_24H, use24HourFormat)
            // putString returns the editor, so the elvis branch runs only when m3uDetectedUrl is
            // null and then removes the old key; apply writes in the background.
            m3uDetectedUrl?.let {
                putString(PREF_KEY_M3U_DETECTED, it)
            } ?: remove(PREF_KEY_M3U_DETECTED)
            apply()
        }
    }

    fun setTimeShiftHours(context: Context?, hours: Int) {
        // Clamped to -12..12, so 15 becomes 12; refreshEpg re-downloads because the shift is
        // already applied to every cached programme.
        timeShiftHours = hours.coerceIn(-12, 12)
        save(context)
        refreshEpg()
    }

    /**
     * Only epgTimeFormat reads this flag, so listeners are told to redraw and nothing is
     * downloaded.
     */
    fun setUse24HourFormat(context: Context?, value: Boolean) {
        use24HourFormat = value
        save(context)
        notifyListeners()
    }

    /**
     * Cập nhật URL EPG lấy tự động từ file M3U
     */
    fun setM3uEpgUrl(detectedUrl: String, context: Context? = null) {
        // An empty or unchanged url returns early, so loading the same playlist again starts no
        // new download.
        val normalized = detectedUrl.trim()
        if (normalized.isEmpty()) return
        if (normalized == m3uDetectedUrl) return
        
        Log.d(TAG, "setM3uEpgUrl: new detected EPG URL -> $normalized")
        m3uDetectedUrl = normalized
        save(context)
        
        // Nếu hiện tại đang chọn "Tự động", tự động nạp EPG xml mới tìm được
        if (currentSourceIndex == 0) {
            // Index 0 is the automatic entry; clearCache is needed because fetchEpg returns early
            // while the cache holds data.
            clearCache()
            fetchEpg()
        }
        notifyListeners()
    }

    fun addSource(context: Context?, name: String, url: String) {
        // A blank name gets a default label and a blank url adds nothing; the new source is
        // neither selected nor fetched.
        val cleanName = name.trim().ifEmpty { "EPG Tùy chọn" }
        val cleanUrl = url.trim()
        if (cleanUrl.isEmpty()) return
        
        synchronized(epgSources) {
            epgSources.add(EpgSource(cleanName, cleanUrl, false))
        }
        save(context)
        notifyListeners()
    }

    fun updateSource(context: Context?, index: Int, name: String, url: String) {
        synchronized(epgSources) {
            // The automatic entry cannot be replaced; the refetch below happens only when the
            // edited index is the selected one.
            if (index in 0 until epgSources.size && !epgSources[index].isM3uAuto) {
                epgSources[index] = EpgSource(name.trim(), url.trim(), false)
            }
        }
        save(context)
        if (index == currentSourceIndex) {
            clearCache()
            fetchEpg()
        }
        notifyListeners()
    }

    fun deleteSource(context: Context?, index: Int) {
        var reloadRequired = false
        synchronized(epgSources) {
            // Example: sources [auto, A, B, C] with C active at 3; deleting 1 shifts the index to
            // 2, still C. Deleting the active entry selects the automatic one and reloads.
            if (index in 0 until epgSources.size && !epgSources[index].isM3uAuto) {
                epgSources.removeAt(index)
                if (currentSourceIndex == index) {
                    currentSourceIndex = 0 // Revert to Auto
                    reloadRequired = true
                } else if (currentSourceIndex > index) {
                    currentSourceIndex--
                }
            }
        }
        save(context)
        if (reloadRequired) {
            clearCache()
            fetchEpg()
        }
        notifyListeners()
    }

    fun switchSource(context: Context?, index: Int, onComplete: EpgCallback? = null) {
        var valid = false
        synchronized(epgSources) {
            // onComplete(true) comes once the fetch ends, whether or not the download succeeded;
            // false is reported only for an out-of-range index.
            if (index in 0 until epgSources.size) {
                currentSourceIndex = index
                valid = true
            }
        }
        if (valid) {
            save(context)
            clearCache()
            fetchEpg {
                onComplete?.onComplete(true)
            }
            notifyListeners()
        } else {
            onComplete?.onComplete(false)
        }
    }

    /**
     * Chọn nguồn có URL này, hoặc thêm nguồn mới nếu chưa có
     */
    fun setEpgUrl(url: String, context: Context? = null) {
        val clean = url.trim()
        if (clean.isBlank()) return
        synchronized(epgSources) {
            // Tìm xem URL đã có chưa
            val existingIdx = epgSources.indexOfFirst { it.url == clean }
            if (existingIdx >= 0) {
                currentSourceIndex = existingIdx
            } else {
                epgSources.add(EpgSource("Nguồn tùy chỉnh", clean, false))
                currentSourceIndex = epgSources.size - 1
            }
        }
        save(context)
        clearCache()
        fetchEpg()
        notifyListeners()
    }

    /**
     * The automatic entry resolves to m3uDetectedUrl, which stays null until a playlist supplied
     * one.
     */
    fun getCurrentEpgUrl(): String? {
        val src = currentSource ?: return null
        return if (src.isM3uAuto || src.url == M3U_AUTO_TOKEN) {
            m3uDetectedUrl
        } else {
            src.url
        }
    }

    /**
     * Callbacks waiting for the running fetch; this list's lock also guards isUpdating,
     * fetchingUrl and pendingUrl.
     */
    private val callbacks = mutableListOf<(() -> Unit)>()
    private var fetchingUrl: String? = null
    private var pendingUrl: String? = null
    /**
     * Bound to the main looper, so callbacks and listener calls after a fetch run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val externalListeners = mutableListOf<() -> Unit>()

    /**
     * Duplicates are found by equals, so unregistering needs the same function object that was
     * registered.
     */
    fun registerListener(listener: () -> Unit) {
        synchronized(externalListeners) {
            if (!externalListeners.contains(listener)) {
                externalListeners.add(listener)
            }
        }
    }

    fun unregisterListener(listener: () -> Unit) {
        synchronized(externalListeners) {
            externalListeners.remove(listener)
        }
    }

    private fun notifyListeners() {
        // Works on a copy, so a listener may register or unregister during the loop; a throwing
        // listener is logged and the rest still run.
        val listeners = synchronized(externalListeners) { externalListeners.toList() }
        for (listener in listeners) {
            try {
                listener.invoke()
            } catch (e: Exception) {
                Log.e(TAG, "Error in EPG listener", e)
            }
        }
    }

    /**
     * Tải dữ liệu EPG XMLTV theo URL/nguồn đang lựa chọn hiện tại
     */
    fun fetchEpg(callback: (() -> Unit)? = null) {
        // With no url, the cache is emptied and the callback and listeners run at once on the
        // caller's thread instead of after a download.
        val url = getCurrentEpgUrl()
        if (url.isNullOrBlank()) {
            clearCache()
            callback?.invoke()
            notifyListeners()
            return
        }
        fetchEpgFromUrl(url, callback = callback)
    }

    fun interface EpgCallback {
        fun onComplete(success: Boolean)
    }

    /**
     * Bắt buộc làm mới dữ liệu EPG (xóa bộ đệm và tải lại từ URL đang chọn)
     */
    fun refreshEpg(onComplete: EpgCallback? = null) {
        // Reports false when no url is known; otherwise force skips the loaded-cache shortcut, and
        // true is reported once the fetch ends, whatever its outcome.
        val url = getCurrentEpgUrl()
        if (url.isNullOrBlank()) {
            clearCache()
            onComplete?.onComplete(false)
            notifyListeners()
            return
        }
        clearCache()
        fetchEpgFromUrl(url, {
            onComplete?.onComplete(true)
        }, true)
    }

    /**
     * Tải dữ liệu EPG XMLTV từ URL (hỗ trợ GZIP).
     */
    fun fetchEpgFromUrl(url: String, callback: (() -> Unit)? = null, force: Boolean = false) {
        // A non-forced call returns at once while any data is cached, running the callback on the
        // caller's thread; the url is not compared, so data from another source counts as loaded.
        if (!force && epgCache.isNotEmpty()) {
            callback?.invoke()
            return
        }

        synchronized(callbacks) {
            callback?.let { callbacks.add(it) }
            // A call made while a fetch is running queues its callback and returns; a different
            // url is fetched after the running fetch ends, and the callbacks run after that.
            if (isUpdating) {
                // Example: while A is fetched, calls for B then C leave pendingUrl at C; a further
                // call for A clears it.
                pendingUrl = if (url != fetchingUrl) url else null
                return
            }
            isUpdating = true
            fetchingUrl = url
        }

        // A new thread per fetch, since execute blocks until the response arrives.
        Thread {
            try {
                Log.d("EpgManager", "Fetching EPG data from: $url")
                val request = okhttp3.Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Android TV; SmartTube)")
                    .header("Accept-Encoding", "gzip, deflate")
                    .build()

                // use closes the response; a non-2xx code is only logged and leaves the cache as
                // it was.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body
                        if (body != null) {
                            val stream = body.byteStream()
                            parseEpg(stream)
                        }
                        Log.d("EpgManager", "EPG data parsed successfully. Channels in cache: ${epgCache.size}")
                    } else {
                        Log.w("EpgManager", "EPG request returned code ${response.code} for $url")
                    }
                }
            } catch (e: Exception) {
                Log.e("EpgManager", "EPG Fetch Error from $url", e)
            } finally {
                // Gọi các callback đang chờ
                var next: String? = null
                synchronized(callbacks) {
                    next = pendingUrl
                    pendingUrl = null
                    // With a pending url the queued callbacks stay queued and isUpdating is
                    // dropped so the call below can start the next fetch; the callbacks run when
                    // the last fetch in the chain ends.
                    if (next != null) {
                        isUpdating = false
                        return@synchronized
                    }
                    isUpdating = false
                    // Copied and cleared before posting, so callbacks added afterwards wait for
                    // the next fetch.
                    val toNotify = ArrayList(callbacks)
                    callbacks.clear()
                    handler.post {
                        for (cb in toNotify) {
                            try {
                                cb()
                            } catch (e: Exception) {
                                Log.e("EpgManager", "Error in EPG callback", e)
                            }
                        }
                        notifyListeners()
                    }
                }
                // Runs after the lock is released: the finished url's data is dropped and the
                // pending url is fetched on a new thread.
                next?.let {
                    clearCache()
                    fetchEpgFromUrl(it, null, true)
                }
            }
        }.start()
    }

    /**
     * Xóa bộ đệm lịch phát sóng cũ
     */
    fun clearCache() {
        // All six maps are emptied together, so no lookup map points at ids from older data.
        epgCache.clear()
        lowercaseKeyMap.clear()
        normalizedKeyMap.clear()
        channelAliasMap.clear()
        normalizedAliasMap.clear()
        resolvedIdCache.clear()
    }

    private fun parseEpg(inputStream: InputStream) {
        // Tự động nhận dạng và bung lớp nén GZIP nếu có
        val actualStream = try {
            // The whole body is read into memory to check the first two bytes for the gzip header
            // 0x1F 0x8B. If reading throws, the original stream is parsed instead, which may
            // already be partly consumed.
            val bytes = inputStream.readBytes()
            if (bytes.size >= 2 && bytes[0].toInt() == 0x1F && bytes[1].toInt() == 0x8B.toByte().toInt()) {
                java.util.zip.GZIPInputStream(java.io.ByteArrayInputStream(bytes))
            } else {
                java.io.ByteArrayInputStream(bytes)
            }
        } catch (e: Exception) {
            Log.e(TAG, "parseEpg: error detecting GZIP, fallback to raw stream", e)
            inputStream
        }

        try {
            val parser = Xml.newPullParser()
            // Namespace processing is off, so names such as programme and display-name match as
            // written.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(actualStream, null)

            var eventType = parser.eventType
            var currentId: String? = null
            var currentStart: String? = null
            var currentStop: String? = null
            var currentTitle: String? = null
            var currentDesc: String? = null

            val channelAliases = mutableMapOf<String, String>()
            var currentChannelId: String? = null

            var isReadingProgramme = false
            val tempCache = mutableMapOf<String, MutableList<EpgData.EpgProgram>>()

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // name is null for text events, which match no branch and are skipped.
                val tagName = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (tagName) {
                            "channel" -> {
                                currentChannelId = parser.getAttributeValue(null, "id")
                            }
                            "display-name" -> {
                                if (currentChannelId != null) {
                                    // nextText moves the parser to the matching end tag; the
                                    // loop's next() then continues after it.
                                    val dispName = parser.nextText()?.trim()
                                    if (!dispName.isNullOrEmpty()) {
                                        // Keyed in lower case; a display-name used by two channels
                                        // maps to the later channel.
                                        channelAliases[dispName.lowercase(Locale.ROOT)] = currentChannelId
                                    }
                                }
                            }
                            "programme" -> {
                                isReadingProgramme = true
                                // Attributes are kept until the programme end tag, when title and
                                // both times are known.
                                currentId = parser.getAttributeValue(null, "channel")
                                currentStart = parser.getAttributeValue(null, "start")
                                currentStop = parser.getAttributeValue(null, "stop")
                                currentTitle = null
                                currentDesc = null
                            }
                            "title" -> {
                                // Title and desc count only inside a programme; with several title
                                // elements the last one wins.
                                if (isReadingProgramme) {
                                    currentTitle = parser.nextText()
                                }
                            }
                            "desc" -> {
                                if (isReadingProgramme) {
                                    currentDesc = parser.nextText()
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when (tagName) {
                            "programme" -> {
                                // A programme missing channel, title, start or stop is dropped;
                                // desc is optional.
                                if (isReadingProgramme && currentId != null && currentTitle != null && currentStart != null && currentStop != null) {
                                    val program = buildProgram(
                                        channelId = currentId,
                                        title = currentTitle,
                                        description = currentDesc,
                                        startStr = currentStart,
                                        stopStr = currentStop
                                    )
                                    if (program != null) {
                                        val idKey = currentId
                                        tempCache.getOrPut(idKey) { mutableListOf() }.add(program)
                                    }
                                }
                                // Reset so a title or desc appearing after this programme is not
                                // attached to it.
                                isReadingProgramme = false
                                currentId = null
                                currentStart = null
                                currentStop = null
                                currentTitle = null
                                currentDesc = null
                            }
                            "channel" -> {
                                currentChannelId = null
                            }
                        }
                    }
                }
                eventType = parser.next()
            }

            // Chuyển dữ liệu tạm sang bộ nhớ cache chính thức
            epgCache.clear()
            // Shared maps are replaced only after the whole document parsed; an exception inside
            // the loop jumps to catch before these lines and leaves the previous contents.
            epgCache.putAll(tempCache)

            // Cập nhật các khóa tra cứu (lookup maps)
            lowercaseKeyMap.clear()
            normalizedKeyMap.clear()
            for (key in tempCache.keys) {
                lowercaseKeyMap[key.lowercase(Locale.ROOT)] = key
                // Example: id "Sport One HD" is stored under "sport one hd" and under "sportone".
                normalizedKeyMap[normalizeTitle(key)] = key
            }

            channelAliasMap.clear()
            channelAliasMap.putAll(channelAliases)
            
            normalizedAliasMap.clear()
            for ((aliasName, targetId) in channelAliases) {
                normalizedAliasMap[normalizeTitle(aliasName)] = targetId
            }

            // Drops misses remembered before this data arrived, so those channels are looked up
            // again.
            resolvedIdCache.clear()

        } catch (e: Exception) {
            Log.e("EpgManager", "Error parsing EPG XMLTV", e)
        }
    }

    /**
     * Pattern "Z" reads an offset such as +0700 after the space; both formatters are shared by
     * every parse.
     */
    private val dateFormatWithTz = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
    private val dateFormatNoTz = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT+7") // Mặc định theo giờ Việt Nam
    }

    private fun parseDate(dateStr: String): Date? {
        val cleanStr = dateStr.trim()
        // Anything shorter than the 14 digits yyyyMMddHHmmss returns null, which drops the
        // programme.
        if (cleanStr.length < 14) return null
        return try {
            // No space, plus or minus means no offset, so only the first 14 characters are read as
            // GMT+7.
            if (!cleanStr.contains(" ") && !cleanStr.contains("+") && !cleanStr.contains("-")) {
                dateFormatNoTz.parse(cleanStr.substring(0, 14))
            } else {
                // Xử lý trường hợp timezone dính liền không có khoảng trắng (VD: "+0700" thay vì " +0700")
                val paddedStr = if (cleanStr.length >= 15 && cleanStr[14] != ' ') {
                    cleanStr.substring(0, 14) + " " + cleanStr.substring(14)
                } else {
                    cleanStr
                }
                dateFormatWithTz.parse(paddedStr)
            }
        } catch (e: Exception) {
            // If the offset part cannot be parsed, the first 14 characters are read as GMT+7
            // instead.
            try {
                dateFormatNoTz.parse(cleanStr.substring(0, 14))
            } catch (e2: Exception) {
                null
            }
        }
    }

    private fun buildProgram(
        channelId: String,
        title: String,
        description: String?,
        startStr: String,
        stopStr: String
    ): EpgData.EpgProgram? {
        // Either time unreadable returns null, so the programme is skipped.
        val startTime = parseDate(startStr) ?: return null
        val endTime = parseDate(stopStr) ?: return null

        val finalStart = if (timeShiftHours != 0) {
            // The Long literal keeps the product in Long; a shift of -2 subtracts 7,200,000 ms
            // from both times.
            Date(startTime.time + timeShiftHours * 3600_000L)
        } else startTime

        val finalEnd = if (timeShiftHours != 0) {
            Date(endTime.time + timeShiftHours * 3600_000L)
        } else endTime

        return EpgData.EpgProgram(title, finalStart, finalEnd, description, channelId)
    }

    /**
     * Example: "Sport One HD" becomes "sport one hd", then "sport one", then "sportone"; the
     * suffix removals run before spaces are stripped.
     */
    private fun normalizeTitle(title: String): String {
        return title.trim().lowercase(Locale.ROOT)
            .replace(" hd", "")
            .replace(" sd", "")
            .replace(" fhd", "")
            .replace(" 4k", "")
            .replace(" k+", "")
            .replace(" ", "")
    }

    /**
     * Phân giải/so khớp TVG-ID của kênh IPTV với ID trong file EPG XMLTV
     */
    private fun resolveId(tvgId: String?): String? {
        // A blank input returns null and is not cached.
        if (tvgId.isNullOrBlank()) return null
        val cleanTvgId = tvgId.trim()

        // Kiểm tra bộ nhớ đệm phân giải
        val cachedId = resolvedIdCache[cleanTvgId]
        if (cachedId != null) {
            return if (cachedId == "NULL_SENTINEL") null else cachedId
        }

        val resolved = performResolveId(cleanTvgId)
        resolvedIdCache[cleanTvgId] = resolved ?: "NULL_SENTINEL"
        return resolved
    }

    /**
     * Tries the id case-insensitively, then display-names, then the normalized display-name, then
     * the normalized id. Example: tvg-id "sport one hd" misses the first two, normalizes to
     * "sportone" and finds channel "SportOne" through normalizedKeyMap.
     */
    private fun performResolveId(tvgId: String): String? {
        val lowerId = tvgId.lowercase(Locale.ROOT)

        // 1. Khớp chính xác
        lowercaseKeyMap[lowerId]?.let { return it }

        // 2. Khớp theo dạng Alias (từ <display-name>)
        channelAliasMap[lowerId]?.let { return it }

        // 3. Khớp mờ (Fuzzy match theo dạng Chuẩn hóa)
        val normId = normalizeTitle(tvgId)
        
        normalizedAliasMap[normId]?.let { return it }
        normalizedKeyMap[normId]?.let { return it }

        return null
    }

    fun getCurrentProgram(tvgId: String?, channelTitle: String? = null): EpgData.EpgProgram? {
        // The tvg-id is tried first; the channel title goes through the same resolveId chain only
        // when the tvg-id gives no match.
        val id = resolveId(tvgId) ?: channelTitle?.let { resolveId(it) } ?: return null
        // Returns the first programme in document order whose isCurrent holds.
        return epgCache[id]?.firstOrNull { it.isCurrent }
    }

    fun getPrograms(tvgId: String?, channelTitle: String? = null): List<EpgData.EpgProgram> {
        val id = resolveId(tvgId) ?: channelTitle?.let { resolveId(it) } ?: return emptyList()
        return epgCache[id] ?: emptyList()
    }

    fun getNextProgram(tvgId: String?, channelTitle: String? = null): EpgData.EpgProgram? {
        val id = resolveId(tvgId) ?: channelTitle?.let { resolveId(it) } ?: return null
        val programs = epgCache[id] ?: return null
        val now = Date()
        // Filters and takes the minimum, so the list order does not matter; null when nothing
        // starts after now.
        return programs.filter { it.startTime.after(now) }.minByOrNull { it.startTime }
    }
}
