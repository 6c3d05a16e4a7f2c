/*
 * Keeps the persisted lists of movie plugin sources and JSON registries in shared preferences. It
 * sends browse, detail and search calls either to a JavaScript PluginEngine or to a built-in
 * PluginHandler for the chosen source. Sources and registries are read from JSON in the
 * constructor and written back by persistSources and persistRegistries after mutations. Engines
 * are created lazily by ensureEngine and keyed by scriptUrl and/or url, while destroyPluginEngine
 * drops an engine together with its cached filter config. Network work runs on new raw threads and
 * reports through callbacks, and the LRU list and detail caches are emptied by clearCaches after
 * plugin updates.
 */
package com.dortevo.smartyoutubetv2.common.prefs

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.util.LruCache
import com.google.gson.Gson
import com.dortevo.sharedutils.prefs.SharedPreferencesBase
import com.dortevo.smartyoutubetv2.common.plugin.api.PluginApiClient
import com.dortevo.smartyoutubetv2.common.plugin.engine.PluginEngine
import com.dortevo.smartyoutubetv2.common.plugin.handlers.OPhimPluginHandler
import com.dortevo.smartyoutubetv2.common.plugin.handlers.PluginHandler
import com.dortevo.smartyoutubetv2.common.plugin.models.CategoryItem
import com.dortevo.smartyoutubetv2.common.plugin.models.FilterConfig
import com.dortevo.smartyoutubetv2.common.plugin.models.HomeSection
import com.dortevo.smartyoutubetv2.common.plugin.models.JsonRegistry
import com.dortevo.smartyoutubetv2.common.plugin.models.ListResult
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieDetail
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieItem
import com.dortevo.smartyoutubetv2.common.plugin.models.PluginSource
import java.io.UnsupportedEncodingException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The constructor is private, so the only way to get an instance is through the companion's
 * instance(), which passes the application context.
 */
class PluginManager private constructor(context: Context) : SharedPreferencesBase(context) {
    private val gson = Gson()
    /**
     * Refers to the PluginApiClient object itself; every fetch in this class goes through its
     * fetchContentString, on whatever thread calls it.
     */
    private val apiClient = PluginApiClient

    /**
     * One engine may be stored under both the scriptUrl and the url of a source after an update.
     * destroyPluginEngine therefore also clears the source's scriptUrl key when it is given the
     * url.
     */
    private val pluginEngines = ConcurrentHashMap<String, PluginEngine>()

    /**
     * Filled once by registerHandlers during construction. Looked up by source id in
     * getHandlerForSource, or by key through getHandlerForUrl.
     */
    private val handlers = HashMap<String, PluginHandler>()

    /**
     * Keyed like getFilterConfig keys it (url first, then scriptUrl). Entries are removed whenever
     * the engine under the same key is rebuilt or destroyed, so a new script's config is fetched
     * again.
     */
    private val filterConfigCache = ConcurrentHashMap<String, FilterConfig>()

    /**
     * Holds up to 20 parsed details, and listCache below holds up to 50 list pages. Keys combine
     * source.url with the request URL and are built in fetchAndParseDetail and fetchAndParseList.
     */
    private val detailCache = LruCache<String, MovieDetail>(20)
    private val listCache = LruCache<String, ListResult>(50)

    /**
     * Ordered source list; activeSourceIndex points into this order, so removals and replacements
     * affect which source is active. Background update threads iterate it while other callers may
     * add or remove entries.
     */
    @Volatile
    private var sources: MutableList<PluginSource> = CopyOnWriteArrayList()

    /**
     * Registry entries, matched by URL ignoring case in every registry method, and stored as JSON
     * under PREF_KEY_REGISTRIES.
     */
    @Volatile
    private var registries: MutableList<JsonRegistry> = mutableListOf()
    /**
     * Position of the active source in sources, persisted together with the list. It can go stale
     * (out of range or pointing at a disabled source), and getActiveSource corrects that when it
     * is read.
     */
    private var activeSourceIndex = 0

    /**
     * Called once from the worker thread of updateEnabledSources, or synchronously with (0, 0, 0)
     * when no source is enabled.
     */
    interface UpdateCallback {
        fun onComplete(successCount: Int, failCount: Int, totalEnabled: Int)
    }

    /**
     * Handlers are registered before the stored data is read, and both lists are loaded
     * synchronously on the constructing thread.
     */
    init {
        registerHandlers()
        loadRegistries()
        loadSources()
    }

    /**
     * Returns a copy of the list so callers can iterate it while it changes. The PluginSource
     * objects are shared, so setting a field on one changes the stored source.
     */
    fun getSources(): List<PluginSource> = ArrayList(sources)

    /**
     * Returns the source at activeSourceIndex if it is enabled. Otherwise it falls back to the
     * first enabled source and moves the index to it; the move is saved only at the next
     * persistSources. Example: [A disabled, B enabled, C enabled] with index 0 returns B and sets
     * the index to 1. Returns null only when no source is enabled.
     */
    fun getActiveSource(): PluginSource? {
        val enabledSources = sources.filter { it.enabled }
        if (enabledSources.isEmpty()) return null

        // The index may be out of range after removals or after loading, so it is bounds-checked
        // before use.
        if (activeSourceIndex in sources.indices) {
            val active = sources[activeSourceIndex]
            if (active.enabled) return active
        }
        val first = enabledSources.first()
        activeSourceIndex = sources.indexOf(first)
        return first
    }

    /**
     * Tries these steps in order: match movie.source against a source's name or id ignoring case;
     * then an exact url/scriptUrl match; then a domain-substring match; then the active source.
     * Only enabled sources are considered, and null is returned when none is enabled.
     */
    fun findSourceForMovie(movie: MovieItem?, sourceUrl: String? = null): PluginSource? {
        val enabledSources = sources.filter { it.enabled }
        if (enabledSources.isEmpty()) return null

        val movieSourceName = movie?.source?.trim()
        val movieUrl = movie?.url?.trim()
        val overrideUrl = sourceUrl?.trim()

        if (!movieSourceName.isNullOrEmpty()) {
            enabledSources.firstOrNull { 
                it.name.equals(movieSourceName, ignoreCase = true) || it.id.equals(movieSourceName, ignoreCase = true) 
            }?.let { return it }
        }

        // An explicit sourceUrl wins over the movie's own URL for both URL-based steps.
        val urlCheck = if (!overrideUrl.isNullOrEmpty()) overrideUrl else movieUrl
        if (!urlCheck.isNullOrEmpty()) {
            enabledSources.firstOrNull { 
                it.url == urlCheck || it.scriptUrl == urlCheck 
            }?.let { return it }

            val matchByDomain = enabledSources.firstOrNull {
                val baseUrl = (it.url?.takeIf { u -> u.isNotEmpty() } ?: it.scriptUrl)?.removePrefix("http://")?.removePrefix("https://")?.trimEnd('/')
                !baseUrl.isNullOrEmpty() && urlCheck.contains(baseUrl, ignoreCase = true)
            }
            if (matchByDomain != null) return matchByDomain
        }

        // Nothing matched, so the active source is returned even if it belongs to a different
        // provider than the movie.
        return getActiveSource() ?: enabledSources.firstOrNull()
    }

    /**
     * Picks the first stored source whose id, url or scriptUrl equals the given one's, each
     * compared only when both sides are non-blank, so two empty ids never match. If none matches,
     * it falls back to name equality. When nothing is found, the index and preferences stay
     * unchanged.
     */
    fun setActiveSource(source: PluginSource) {
        var index = sources.indexOfFirst {
            (it.id.isNotBlank() && source.id.isNotBlank() && it.id == source.id) ||
            (!it.url.isNullOrEmpty() && !source.url.isNullOrEmpty() && it.url == source.url) ||
            (it.scriptUrl.isNotBlank() && source.scriptUrl.isNotBlank() && it.scriptUrl == source.scriptUrl)
        }
        if (index == -1 && sources.isNotEmpty()) {
            index = sources.indexOfFirst { it.name == source.name }
        }
        if (index != -1) {
            activeSourceIndex = index
            // The new index is written together with the list so the choice survives a restart.
            persistSources()
        }
    }

    /**
     * Upserts by url. An existing entry is replaced in place by a copy that keeps its id,
     * scriptUrl, version and local script, takes the new name and kind, and is re-enabled. In that
     * case the method returns false, so the result means "newly added", not success. Otherwise a
     * new source with default fields is appended and true is returned.
     */
    fun addSource(name: String, url: String, isJsPlugin: Boolean): Boolean {
        val existing = sources.firstOrNull { TextUtils.equals(it.url, url) }
        if (existing != null) {
            val newSource = PluginSource(
                id = existing.id,
                name = name,
                enabled = true,
                url = url,
                scriptUrl = existing.scriptUrl,
                version = existing.version,
                localJsContent = existing.localJsContent,
                isEnabled = true,
                isJsPlugin = isJsPlugin
            )
            val idx = sources.indexOf(existing)
            // Runs while the old entry is still in the list, because destroyPluginEngine looks the
            // source up by url to clear its scriptUrl key too.
            destroyPluginEngine(url)
            sources[idx] = newSource
            persistSources()
            return false
        }
        val source = PluginSource(
            name = name,
            url = url,
            isJsPlugin = isJsPlugin
        )
        sources.add(source)
        persistSources()
        return true
    }

    /**
     * Same upsert-by-url rule as the other overload, but the given object replaces the old one
     * wholesale, so the old enabled state and local script are not carried over. Returns true only
     * when the source was appended.
     */
    fun addSource(source: PluginSource): Boolean {
        val existing = sources.firstOrNull { TextUtils.equals(it.url, source.url) }
        if (existing != null) {
            val idx = sources.indexOf(existing)
            destroyPluginEngine(existing.url)
            sources[idx] = source
            persistSources()
            return false
        }
        sources.add(source)
        persistSources()
        return true
    }

    /**
     * Entries with the same scriptUrl are dropped first, so importing the same file again replaces
     * it instead of duplicating it. The new source is appended at the end, and the method always
     * returns true.
     */
    fun addLocalSource(name: String, scriptUrl: String, jsContent: String): Boolean {
        sources.removeAll { it.scriptUrl == scriptUrl }

        val source = PluginSource(
            name = name,
            scriptUrl = scriptUrl,
            enabled = true,
            isEnabled = true,
            isJsPlugin = true,
            localJsContent = jsContent
        )
        sources.add(source)
        persistSources()
        return true
    }

    /**
     * Remembers the active source object, removes every source whose url or scriptUrl equals the
     * argument, then finds the active source's new position. Example: [A, B, C] with C active (2);
     * removing B moves C to 1. If the active source itself was removed, indexOf gives -1 and
     * coerceAtLeast turns that into 0.
     */
    fun removeSource(url: String?) {
        if (url == null) return
        val active = sources.getOrNull(activeSourceIndex)
        // Called before the removal so the lookup inside destroyPluginEngine can still find the
        // source's scriptUrl.
        destroyPluginEngine(url)
        sources.removeAll { it.url == url || it.scriptUrl == url }

        activeSourceIndex = active?.let { sources.indexOf(it) }?.coerceAtLeast(0) ?: 0
        persistSources()
    }

    /**
     * Removes by PluginSource equality and destroys the engine under url, or under scriptUrl when
     * url is null. activeSourceIndex is left as is; getActiveSource corrects it when it no longer
     * fits.
     */
    fun removeSource(source: PluginSource) {
        sources.removeAll { it == source }

        destroyPluginEngine(source.url ?: source.scriptUrl)
        persistSources()
    }

    /**
     * Clears the list, destroys every engine and empties all caches before saving. getActiveSource
     * returns null while the list is empty.
     */
    fun removeAllSources() {
        sources.clear()
        pluginEngines.values.forEach { it.destroy() }
        pluginEngines.clear()
        clearCaches()
        persistSources()
    }

    /**
     * The index is reset to 0 only when it no longer fits the new list. All engines and caches are
     * dropped so that no engine or result built from an old script is reused under a key the new
     * list may still use.
     */
    fun replaceAllSources(newSources: List<PluginSource>) {
        sources.clear()
        sources.addAll(newSources)
        if (activeSourceIndex >= sources.size) activeSourceIndex = 0
        pluginEngines.values.forEach { it.destroy() }
        pluginEngines.clear()
        clearCaches()
        persistSources()
    }

    /**
     * Snapshots the enabled sources, then rebuilds them one by one on a new thread. JS plugins
     * with an http(s) address are downloaded fresh, other JS plugins are rebuilt from
     * localJsContent, and for non-JS sources only the engine under url is cleared. A failure
     * counts but never stops the loop. No source fields change and nothing is persisted.
     */
    fun updateEnabledSources(callback: UpdateCallback) {
        val toUpdate = sources.filter { it.enabled }
        val total = toUpdate.size
        // With nothing to update, the callback runs immediately on the caller's thread.
        if (total == 0) {
            callback.onComplete(0, 0, 0)
            return
        }

        Thread {
            var success = 0
            var fail = 0

            for (source in toUpdate) {
                val scriptUrl = source.scriptUrl ?: ""
                val url = source.url

                val targetUrl = if (scriptUrl.isNotEmpty()) scriptUrl else url ?: ""
                val isHttpUrl = targetUrl.startsWith("http://") || targetUrl.startsWith("https://")

                // Plugin JS có URL http(s): luôn tải lại nội dung mới từ targetUrl
                if (source.isJsPlugin && isHttpUrl) {
                    try {
                        val content = apiClient.fetchContentString(targetUrl)
                        if (content.isNullOrEmpty()) {
                            fail++
                            continue
                        }
                        // Hủy engine cũ để nạp code mới
                        destroyPluginEngine(targetUrl)
                        // The old engine may have been registered under url alone, so that key is
                        // cleared as well.
                        destroyPluginEngine(url)

                        val engine = PluginEngine(targetUrl)
                        val initialized = engine.initializeWithContent(targetUrl, content)
                        if (!initialized) {
                            fail++
                            continue
                        }
                        // The new engine is registered under both keys so lookups by either url or
                        // scriptUrl find it.
                        pluginEngines[targetUrl] = engine
                        if (!url.isNullOrEmpty() && url != targetUrl) {
                            pluginEngines[url] = engine
                        }
                        // Cached filter configs were built by the old engine, so they are dropped
                        // for both keys.
                        filterConfigCache.remove(targetUrl)
                        if (url != null) filterConfigCache.remove(url)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to update source: ${source.name}", e)
                        fail++
                        continue
                    }
                } else {
                    // Nếu không phải là JS plugin từ URL, sử dụng localJsContent nếu có (phục vụ Local file hoặc mã inline)
                    val localContent = source.localJsContent
                    if (source.isJsPlugin && !localContent.isNullOrEmpty()) {
                        try {
                            // Falls back to the source name when the source has neither scriptUrl
                            // nor url.
                            val key = if (targetUrl.isNotEmpty()) targetUrl else source.name
                            destroyPluginEngine(key)
                            val engine = PluginEngine(key)
                            val initialized = engine.initializeWithContent(key, localContent)
                            if (!initialized) {
                                fail++
                                continue
                            }
                            pluginEngines[key] = engine
                            filterConfigCache.remove(key)
                        } catch (e: Exception) {
                            fail++
                            continue
                        }
                    } else if (url != null) {
                        destroyPluginEngine(url)
                    }
                }
                // Reached only when nothing above hit continue.
                success++
            }

            // Cached lists and details came from the old engines, so they are cleared before the
            // caller is told the update finished.
            clearCaches()
            callback.onComplete(success, fail, total)
        }.start()
    }

    /**
     * Merges registry entries into the source list. An incoming entry matches an existing one by
     * id when both ids are non-blank, otherwise by url (or scriptUrl when url is null). A match is
     * replaced by the incoming object after it inherits the enabled state, the local script and,
     * if missing, the url; the old engine is destroyed. Returns [added, updated]; for example, 3
     * incoming with 1 match gives [2, 1]. The incoming objects are changed in place.
     */
    fun mergeRegistrySources(newSources: List<PluginSource>): IntArray {
        var added = 0
        var updated = 0

        for (newSrc in newSources) {
            val url = newSrc.url ?: newSrc.scriptUrl
            val existing = sources.firstOrNull {
                if (it.id.isNotBlank() && newSrc.id.isNotBlank()) {
                    TextUtils.equals(it.id, newSrc.id)
                } else {
                    TextUtils.equals(it.url ?: it.scriptUrl, url)
                }
            }

            if (existing != null) {
                val wasEnabled = existing.enabled
                val wasContent = existing.localJsContent

                newSrc.enabled = wasEnabled
                newSrc.isEnabled = wasEnabled
                newSrc.localJsContent = wasContent
                if (newSrc.url == null) newSrc.url = existing.url

                // The existing entry's key is used while it is still stored, so
                // destroyPluginEngine can also find its scriptUrl.
                val key = existing.url ?: existing.scriptUrl
                destroyPluginEngine(key)

                val idx = sources.indexOf(existing)
                sources[idx] = newSrc
                updated++
            } else {
                sources.add(newSrc)
                added++
            }
        }
        // Saved once after the whole batch, then caches are cleared so no stale results survive
        // the merge.
        persistSources()
        clearCaches()
        return intArrayOf(added, updated)
    }

    /**
     * Flips the first source whose url or scriptUrl equals the argument and copies the result into
     * isEnabled. Disabling also destroys the engines under both keys. An unknown or null url
     * changes and saves nothing.
     */
    fun toggleSource(url: String?) {
        if (url == null) return
        sources.firstOrNull { TextUtils.equals(it.url, url) || TextUtils.equals(it.scriptUrl, url) }?.apply {
            enabled = !enabled
            isEnabled = enabled
            if (!enabled) {
                destroyPluginEngine(this.url)
                destroyPluginEngine(this.scriptUrl)
            }
            persistSources()
        }
    }

    /**
     * Does nothing (no write, no engine teardown) when the source is already in the requested
     * state or is not found.
     */
    fun setSourceEnabled(url: String?, enabled: Boolean) {
        if (url == null) return
        sources.firstOrNull { TextUtils.equals(it.url, url) || TextUtils.equals(it.scriptUrl, url) }?.let {
            if (it.enabled != enabled) {
                it.enabled = enabled
                it.isEnabled = enabled
                if (!enabled) {
                    destroyPluginEngine(it.url)
                    destroyPluginEngine(it.scriptUrl)
                }
                persistSources()
            }
        }
    }

    /**
     * Always saves, even when nothing changed. Disabling destroys the engines of every source
     * under both keys.
     */
    fun setAllSourcesEnabled(enabled: Boolean) {
        for (source in sources) {
            source.enabled = enabled
            source.isEnabled = enabled
            if (!enabled) {
                destroyPluginEngine(source.url)
                destroyPluginEngine(source.scriptUrl)
            }
        }
        persistSources()
    }

    /**
     * Downloads the script text and returns it, but builds the engine with
     * engine.initialize(pluginUrl), which is given only the URL. The engine is registered only if
     * initialize returns true. The text is returned even if initialization fails; null means the
     * download gave nothing.
     */
    fun loadJsPlugin(pluginUrl: String): String? {
        val jsContent = apiClient.fetchContentString(pluginUrl)
        if (jsContent != null) {
            val engine = PluginEngine(pluginUrl)
            if (engine.initialize(pluginUrl)) {
                pluginEngines[pluginUrl] = engine
                filterConfigCache.remove(pluginUrl)
            }
        }
        return jsContent
    }

    /**
     * Builds an engine from in-memory script text. On success it is registered under key and that
     * key's cached filter config is dropped. On failure nothing is registered and false is
     * returned.
     */
    fun loadLocalJsPlugin(key: String, jsContent: String): Boolean {
        val engine = PluginEngine(key)
        if (engine.initializeWithContent(key, jsContent)) {
            pluginEngines[key] = engine
            filterConfigCache.remove(key)
            return true
        }
        return false
    }

    /**
     * Looks up the given key first, then the matching source's other key (its scriptUrl if the
     * argument was its url, otherwise its url), and finally builds an engine through ensureEngine.
     * Returns null for null input, a URL no source has, or a failed build.
     */
    fun getPluginEngine(pluginUrl: String?): PluginEngine? {
        if (pluginUrl == null) return null
        val engine = pluginEngines[pluginUrl]
        if (engine != null) return engine

        val source = sources.firstOrNull { TextUtils.equals(it.url, pluginUrl) || TextUtils.equals(it.scriptUrl, pluginUrl) }
        if (source != null) {
            val fallbackKey = if (TextUtils.equals(source.url, pluginUrl)) source.scriptUrl else source.url
            if (!fallbackKey.isNullOrEmpty()) {
                pluginEngines[fallbackKey]?.let { return it }
            }
            return ensureEngine(source)
        }
        return null
    }

    /**
     * Clears the engine and filter config under the given key and, when a stored source has that
     * url, under its scriptUrl as well. Passing a scriptUrl clears only that key, because the
     * lookup compares url alone. Errors are logged, not thrown.
     */
    fun destroyPluginEngine(pluginUrl: String?) {
        if (pluginUrl == null) return
        try {
            val source = sources.firstOrNull { TextUtils.equals(it.url, pluginUrl) }
            // distinct keeps the same key from being processed twice when url and scriptUrl are
            // equal.
            val keysToClear = listOfNotNull(pluginUrl, source?.scriptUrl).distinct()
            for (key in keysToClear) {
                pluginEngines.remove(key)?.destroy()
                filterConfigCache.remove(key)
            }
        } catch (e: Exception) {
            Log.e(TAG, "destroyPluginEngine error for url: $pluginUrl", e)
        }
    }

    /**
     * Registers one built-in handler under the id "ophim"; getHandlerForSource looks handlers up
     * by source id.
     */
    private fun registerHandlers() {
        handlers["ophim"] = OPhimPluginHandler()
    }

    /**
     * A URL that does not end with ".js" and contains the fixed host substring maps to the
     * built-in handler; any other URL, and null, gets null.
     */
    fun getHandlerForUrl(pluginUrl: String?): PluginHandler? {
        if (pluginUrl == null) return null
        if (!pluginUrl.endsWith(".js") && pluginUrl.contains("ophim1.com")) {
            return handlers["ophim"]
        }
        return null
    }

    /**
     * The source id is tried first; the URL rule is the fallback.
     */
    private fun getHandlerForSource(source: PluginSource): PluginHandler? {
        return handlers[source.id] ?: getHandlerForUrl(source.url)
    }

    /**
     * The key prefers a non-empty scriptUrl, then url; it returns null when both are missing. The
     * first read takes no lock. Creation happens inside synchronized(pluginEngines) with a second
     * lookup, so concurrent ensureEngine calls for one key build the engine once. Local script
     * text is used before downloading, and a non-JS source with no local text gets no engine.
     */
    private fun ensureEngine(source: PluginSource): PluginEngine? {
        val key = source.scriptUrl?.takeIf { it.isNotEmpty() } ?: source.url ?: return null
        val existingEngine = pluginEngines[key]
        if (existingEngine != null) return existingEngine

        synchronized(pluginEngines) {
            pluginEngines[key]?.let { return it }

            val localContent = source.localJsContent
            if (!localContent.isNullOrEmpty()) {
                // Both loaders register the engine themselves, so the result is read back from the
                // map; it is null if loading failed.
                loadLocalJsPlugin(key, localContent)
            } else if (source.isJsPlugin) {
                loadJsPlugin(key)
            }
            return pluginEngines[key]
        }
    }

    /**
     * The cache key prefers url, then scriptUrl, which is the reverse of ensureEngine's order. For
     * JS plugins the engine's base config is taken first; its category, country and year lists are
     * then replaced with lists fetched from URLs the engine supplies and parsed by the engine.
     * Each replacement is skipped if its URL is empty, the fetch returns null or parsing returns
     * null. Non-JS sources use their handler's config. All fetches run synchronously on the
     * calling thread.
     */
    fun getFilterConfig(source: PluginSource): FilterConfig? {
        val key = source.url ?: source.scriptUrl ?: return null
        val cached = filterConfigCache[key]
        if (cached != null) return cached

        var config: FilterConfig? = null
        if (source.isJsPlugin) {
            val engine = ensureEngine(source) ?: return null
            val baseConfig = engine.getFilterConfig() ?: return null

            var modifiedConfig = baseConfig

            val catUrl = engine.getUrlCategories()
            if (!catUrl.isNullOrEmpty()) {
                val content = apiClient.fetchContentString(catUrl)
                if (content != null) {
                    engine.parseCategoriesResponse(content)?.let {
                        // One parsed list fills both genres and type, just as the country and year
                        // steps fill both of their field pairs.
                        modifiedConfig = modifiedConfig.copy(genres = it, type = it)
                    }
                }
            }

            val countUrl = engine.getUrlCountries()
            if (!countUrl.isNullOrEmpty()) {
                val content = apiClient.fetchContentString(countUrl)
                if (content != null) {
                    engine.parseCountriesResponse(content)?.let {
                        modifiedConfig = modifiedConfig.copy(countries = it, country = it)
                    }
                }
            }

            val yrUrl = engine.getUrlYears()
            if (!yrUrl.isNullOrEmpty()) {
                val content = apiClient.fetchContentString(yrUrl)
                if (content != null) {
                    engine.parseYearsResponse(content)?.let {
                        modifiedConfig = modifiedConfig.copy(years = it, year = it)
                    }
                }
            }

            config = modifiedConfig
        } else {
            config = getHandlerForSource(source)?.getFilterConfig()
        }

        // Only a non-null config is cached, so a failed build is retried on the next call.
        config?.let { filterConfigCache[key] = it }
        return config
    }

    /**
     * Only JS plugins can be channel sources; if the engine cannot be built, the answer is false.
     */
    fun isChannelSource(source: PluginSource): Boolean {
        if (source.isJsPlugin) {
            return ensureEngine(source)?.isChannelSource() ?: false
        }
        return false
    }

    /**
     * Same rule per item: a non-JS source, or a missing engine, answers false.
     */
    fun isChannelItem(source: PluginSource, slug: String): Boolean {
        if (source.isJsPlugin) {
            return ensureEngine(source)?.isChannelItem(slug) ?: false
        }
        return false
    }

    /**
     * Asks the engine for JS plugins and the handler otherwise, and returns an empty list when
     * neither gives one.
     */
    fun getPrimaryCategories(source: PluginSource): List<CategoryItem> {
        if (source.isJsPlugin) {
            return ensureEngine(source)?.getPrimaryCategories() ?: emptyList()
        }
        return getHandlerForSource(source)?.getPrimaryCategories() ?: emptyList()
    }

    /**
     * Same dispatch as getPrimaryCategories, with an empty list as the fallback.
     */
    fun getHomeSections(source: PluginSource): List<HomeSection> {
        if (source.isJsPlugin) {
            return ensureEngine(source)?.getHomeSections() ?: emptyList()
        }
        return getHandlerForSource(source)?.getHomeSections() ?: emptyList()
    }

    /**
     * Builds the list URL on a new thread because ensureEngine may have to download the script.
     * The callback runs on that thread and receives null when there is no engine or handler. Null
     * or empty filters select the plain list URL; handlers always get a map, which is empty when
     * filters is null.
     */
    fun getUrlList(source: PluginSource, slug: String, path: String, page: Int, filters: Map<String, Any?>? = null, callback: (String?) -> Unit) {
        Log.d(TAG, "[API_REQUEST] [LIST_URL] -> Nguồn: '${source.name}', Slug: '$slug', Trang: $page, Bộ lọc: $filters")
        Thread {
            val url = if (source.isJsPlugin) {
                val engine = ensureEngine(source)
                if (filters.isNullOrEmpty()) {
                    engine?.getUrlList(slug, page)
                } else {
                    engine?.getUrlListWithFilters(slug, page, filters)
                }
            } else {
                getHandlerForSource(source)?.getUrlList(slug, page, filters ?: emptyMap())
            }
            Log.d(TAG, "[API_URL] [LIST_URL] -> Tạo URL danh sách thành công: '$url'")
            callback(url)
        }.start()
    }

    /**
     * Runs on the caller's thread, and ensureEngine may load or download the script first.
     */
    fun getDetailUrl(source: PluginSource, slug: String): String? {
        val detailUrl = if (source.isJsPlugin) {
            ensureEngine(source)?.getDetailUrl(slug)
        } else {
            getHandlerForSource(source)?.getDetailUrl(slug)
        }
        Log.d(TAG, "[API_URL] [DETAIL_URL] -> Nguồn: '${source.name}', Slug: '$slug' => URL chi tiết: '$detailUrl'")
        return detailUrl
    }

    /**
     * JS engines also receive the request URL; handlers get only the body. Items with a blank
     * source are given this source's name, which findSourceForMovie later matches to route the
     * movie back.
     */
    fun parseList(source: PluginSource, response: String, url: String = ""): ListResult? {
        val result = if (source.isJsPlugin) {
            ensureEngine(source)?.parseList(response, url)
        } else {
            getHandlerForSource(source)?.parseList(response)
        }
        result?.items?.forEach {
            if (it.source.isNullOrBlank()) it.source = source.name
        }
        return result
    }

    /**
     * Same dispatch as parseList, and related movies with a blank source are given this source's
     * name.
     */
    fun parseDetail(source: PluginSource, response: String, url: String = ""): MovieDetail? {
        val detail = if (source.isJsPlugin) {
            ensureEngine(source)?.parseDetail(response, url)
        } else {
            getHandlerForSource(source)?.parseDetail(response)
        }
        detail?.relatedMovies?.forEach {
            if (it.source.isNullOrBlank()) it.source = source.name
        }
        return detail
    }

    /**
     * The cache key joins source.url and the request URL, for example "U_detail_D". On a hit the
     * callback runs synchronously on the caller's thread; otherwise it runs on a new thread after
     * download and parsing. Only non-null results are cached, and exceptions are reported as null.
     */
    fun fetchAndParseDetail(source: PluginSource, url: String, callback: (MovieDetail?) -> Unit) {
        val cacheKey = "${source.url}_detail_$url"
        val cached = detailCache.get(cacheKey)
        if (cached != null) {
            Log.d(TAG, "[CACHE_HIT] [DETAIL] -> Lấy thông tin chi tiết từ Cache cho URL: '$url'")
            callback(cached)
            return
        }

        Thread {
            try {
                Log.d(TAG, "[HTTP_FETCH] [DETAIL] -> Gửi Yêu Cầu HTTP GET Chi Tiết Phim tới Server: '$url'")
                val response = apiClient.fetchContentString(url)
                Log.d(TAG, "[HTTP_RESPONSE] [DETAIL] -> Nhận Phản Hồi từ Server (Độ dài: ${response?.length ?: 0} ký tự)")
                val detail = response?.let { parseDetail(source, it, url) }
                
                if (detail != null) {
                    detailCache.put(cacheKey, detail)
                    val movieName = detail.name
                    val episodeCurrent = detail.episodeCurrent
                    val serverCount = detail.servers.size
                    val episodeDetails = detail.servers.map { "${it.serverName}: ${it.items.size} tập" }
                    Log.d(TAG, "[PARSER_SUCCESS] [DETAIL] -> Phân Giải Chi Tiết Thành Công: Tên='$movieName', Tập='$episodeCurrent', Số Server=$serverCount, Tập/Server=$episodeDetails")
                } else {
                    Log.e(TAG, "[PARSER_ERROR] [DETAIL] -> Không phân giải được thông tin chi tiết phim từ URL: '$url'")
                }
                callback(detail)
            } catch (e: Exception) {
                Log.e(TAG, "[HTTP_ERROR] [DETAIL] Lỗi gửi request chi tiết phim URL: '$url'", e)
                callback(null)
            }
        }.start()
    }

    /**
     * Same flow as fetchAndParseDetail, using listCache and a "_list_" key. A cache hit calls back
     * on the caller's thread.
     */
    fun fetchAndParseList(source: PluginSource, url: String, callback: (ListResult?) -> Unit) {
        val cacheKey = "${source.url}_list_$url"
        val cached = listCache.get(cacheKey)
        if (cached != null) {
            Log.d(TAG, "[CACHE_HIT] [LIST] -> Lấy danh sách phim từ Cache cho URL: '$url'")
            callback(cached)
            return
        }

        Thread {
            try {
                Log.d(TAG, "[HTTP_FETCH] [LIST] -> Gửi Yêu Cầu HTTP GET Danh Sách Phim tới Server: '$url'")
                val response = apiClient.fetchContentString(url)
                Log.d(TAG, "[HTTP_RESPONSE] [LIST] -> Nhận Phản Hồi từ Server (Độ dài: ${response?.length ?: 0} ký tự)")
                val data = response?.let { parseList(source, it, url) }
                
                if (data != null) {
                    listCache.put(cacheKey, data)
                    val itemCount = data.items.size
                    val hasNext = data.pagination?.hasNext
                    Log.d(TAG, "[PARSER_SUCCESS] [LIST] -> Phân Giải Danh Sách Thành Công: Tìm thấy $itemCount phim (Trang kế: $hasNext)")
                } else {
                    Log.e(TAG, "[PARSER_ERROR] [LIST] -> Không phân giải được danh sách phim từ URL: '$url'")
                }
                callback(data)
            } catch (e: Exception) {
                Log.e(TAG, "[HTTP_ERROR] [LIST] Lỗi gửi request danh sách phim URL: '$url'", e)
                callback(null)
            }
        }.start()
    }

    /**
     * Filters reach JS engines only; handlers receive just the query and page. The declared
     * exception is visible to Java callers.
     */
    @Throws(UnsupportedEncodingException::class)
    fun getSearchUrl(source: PluginSource, query: String, page: Int, filters: Map<String, Any>? = null): String? {
        val searchUrl = if (source.isJsPlugin) {
            ensureEngine(source)?.getSearchUrl(query, page, filters)
        } else {
            getHandlerForSource(source)?.getSearchUrl(query, page)
        }
        Log.d(TAG, "[API_URL] [SEARCH_URL] -> Nguồn: '${source.name}', Từ khóa: '$query', Trang: $page => URL: '$searchUrl'")
        return searchUrl
    }

    /**
     * Same dispatch and source-name filling as parseList, using the search parser.
     */
    fun parseSearchResult(source: PluginSource, response: String, url: String = ""): ListResult? {
        val result = if (source.isJsPlugin) {
            ensureEngine(source)?.parseSearchResult(response, url)
        } else {
            getHandlerForSource(source)?.parseSearchResult(response)
        }
        result?.items?.forEach {
            if (it.source.isNullOrBlank()) it.source = source.name
        }
        return result
    }

    /**
     * Unlike lists and details, search results are not cached. The callback always runs on the
     * worker thread and gets null when no URL can be built, the download gives nothing, parsing
     * fails or an exception is thrown.
     */
    fun fetchAndSearch(source: PluginSource, query: String, page: Int, filters: Map<String, Any>? = null, callback: (ListResult?) -> Unit) {
        Log.d(TAG, "[SEARCH_REQUEST] -> Nguồn: '${source.name}', Từ khóa: '$query', Trang: $page, Bộ lọc: $filters")
        Thread {
            try {
                val url = getSearchUrl(source, query, page, filters)
                if (url != null) {
                    Log.d(TAG, "[HTTP_FETCH] [SEARCH] -> Gửi request tìm kiếm tới URL: '$url'")
                    val response = apiClient.fetchContentString(url)
                    Log.d(TAG, "[HTTP_RESPONSE] [SEARCH] -> Nhận phản hồi kết quả tìm kiếm (Độ dài: ${response?.length ?: 0})")
                    val result = response?.let { parseSearchResult(source, it, url) }
                    val size = result?.items?.size ?: 0
                    Log.d(TAG, "[PARSER_SUCCESS] [SEARCH] -> Tìm kiếm thành công: Lấy được $size kết quả")
                    callback(result)
                } else {
                    Log.e(TAG, "[SEARCH_ERROR] -> Không tạo được URL tìm kiếm cho từ khóa: '$query'")
                    callback(null)
                }
            } catch (e: Exception) {
                Log.e(TAG, "[HTTP_ERROR] [SEARCH] Lỗi khi thực hiện tìm kiếm từ khóa '$query'", e)
                callback(null)
            }
        }.start()
    }

    /**
     * The synchronous counterpart of getUrlList's filtered branch; here filters is never null.
     */
    fun getFilteredListUrl(
        source: PluginSource,
        slug: String,
        page: Int,
        filters: Map<String, Any>
    ): String? {
        return if (source.isJsPlugin) {
            ensureEngine(source)?.getUrlListWithFilters(slug, page, filters)
        } else {
            getHandlerForSource(source)?.getUrlList(slug, page, filters)
        }
    }

    /**
     * Builds the URL on a new thread, then hands off to fetchAndParseList. That call answers from
     * the cache on this worker thread or starts yet another thread, so the callback can arrive on
     * either one.
     */
    fun fetchFilteredList(
        source: PluginSource,
        slug: String,
        page: Int,
        filters: Map<String, Any>,
        callback: (ListResult?) -> Unit
    ) {
        Thread {
            val url = getFilteredListUrl(source, slug, page, filters)
            if (url != null) {
                fetchAndParseList(source, url, callback)
            } else {
                callback(null)
            }
        }.start()
    }

    /**
     * Returns a copy of the list; the registry objects themselves are shared.
     */
    fun getRegistries(): List<JsonRegistry> = ArrayList(registries)

    /**
     * The URL is trimmed and matched ignoring case. An existing registry is renamed and
     * re-enabled, and false is returned. A new one gets an id from the current time in
     * milliseconds and uses the URL as its name when the name is empty; true is returned.
     */
    fun addRegistry(name: String, url: String): Boolean {
        val trimmedUrl = url.trim()
        val existing = registries.firstOrNull { it.url.equals(trimmedUrl, ignoreCase = true) }
        if (existing != null) {
            existing.name = name
            existing.isEnabled = true
            persistRegistries()
            return false
        }
        val registry = JsonRegistry(
            id = "reg_${System.currentTimeMillis()}",
            name = name.ifEmpty { trimmedUrl },
            url = trimmedUrl,
            isEnabled = true
        )
        registries.add(registry)
        persistRegistries()
        return true
    }

    /**
     * Matches ignoring case but without trimming, so pass the stored URL. Saves even when nothing
     * was removed.
     */
    fun removeRegistry(url: String) {
        registries.removeAll { it.url.equals(url, ignoreCase = true) }
        persistRegistries()
    }

    /**
     * Saves only when a registry matched; an unknown URL is ignored.
     */
    fun toggleRegistry(url: String) {
        registries.firstOrNull { it.url.equals(url, ignoreCase = true) }?.apply {
            isEnabled = !isEnabled
            persistRegistries()
        }
    }

    fun setRegistryEnabled(url: String, enabled: Boolean) {
        registries.firstOrNull { it.url.equals(url, ignoreCase = true) }?.apply {
            isEnabled = enabled
            persistRegistries()
        }
    }

    /**
     * Records the plugin count and stamps lastUpdated with the current time in milliseconds.
     */
    fun updateRegistryCount(url: String, count: Int) {
        registries.firstOrNull { it.url.equals(url, ignoreCase = true) }?.apply {
            pluginCount = count
            lastUpdated = System.currentTimeMillis()
            persistRegistries()
        }
    }

    /**
     * A TypeToken gives Gson the generic list type. Malformed JSON leaves the list empty, and when
     * nothing is stored the list keeps its initial empty state.
     */
    private fun loadRegistries() {
        val json = getString(PREF_KEY_REGISTRIES, null)
        if (!json.isNullOrEmpty()) {
            try {
                val type = object : com.google.gson.reflect.TypeToken<MutableList<JsonRegistry>>() {}.type
                val loaded = gson.fromJson<MutableList<JsonRegistry>>(json, type)
                registries.clear()
                loaded?.let { registries.addAll(it) }
            } catch (e: Exception) {
                registries.clear()
            }
        }
    }

    /**
     * The whole list is serialized again on every change.
     */
    private fun persistRegistries() {
        putString(PREF_KEY_REGISTRIES, gson.toJson(registries))
    }

    /**
     * Both methods are called on the worker thread of batchUpdatePlugins. onProgress comes before
     * each plugin with a 1-based position.
     */
    interface BatchUpdateCallback {
        fun onProgress(current: Int, total: Int, pluginName: String)
        fun onComplete(successCount: Int, failCount: Int)
    }

    /**
     * Updates plugins one after another on a single thread; for 3 plugins, onProgress gets (1,3),
     * (2,3), (3,3). Empty input calls onComplete(0, 0) synchronously. Caches are cleared once,
     * after the last plugin.
     */
    fun batchUpdatePlugins(outdatedPlugins: List<PluginSource>, callback: BatchUpdateCallback) {
        if (outdatedPlugins.isEmpty()) {
            callback.onComplete(0, 0)
            return
        }

        Thread {
            val total = outdatedPlugins.size
            var successCount = 0
            var failCount = 0

            for ((index, source) in outdatedPlugins.withIndex()) {
                callback.onProgress(index + 1, total, source.name ?: "")

                if (updateSinglePluginInternal(source)) {
                    successCount++
                } else {
                    failCount++
                }
            }

            clearCaches()
            callback.onComplete(successCount, failCount)
        }.start()
    }

    /**
     * Caches are cleared only on success, and the callback runs on the worker thread.
     */
    fun installOrUpdatePlugin(plugin: PluginSource, callback: (Boolean) -> Unit) {
        Thread {
            val success = updateSinglePluginInternal(plugin)
            if (success) {
                clearCaches()
            }
            callback(success)
        }.start()
    }

    /**
     * The key is a non-empty scriptUrl, else url; false when both are null. For an http(s) key,
     * the script is downloaded, the engine rebuilt under both keys, and a source holding the
     * downloaded text as localJsContent is upserted. It returns true once the download is
     * non-empty, even if the engine failed to start. Otherwise the plugin's own localJsContent is
     * used the same way. False means a failed or empty download, an exception, or no local text.
     */
    private fun updateSinglePluginInternal(plugin: PluginSource): Boolean {
        val scriptUrl = plugin.scriptUrl?.takeIf { it.isNotEmpty() } ?: plugin.url ?: return false
        val isHttpUrl = scriptUrl.startsWith("http://") || scriptUrl.startsWith("https://")

        // Plugin có URL http(s): tải nội dung mới từ scriptUrl
        if (isHttpUrl) {
            try {
                val newContent = apiClient.fetchContentString(scriptUrl)
                if (!newContent.isNullOrEmpty()) {
                    // The old engine may sit under either key, so both are cleared before the new
                    // one is built.
                    destroyPluginEngine(scriptUrl) 
                    destroyPluginEngine(plugin.url)

                    val engine = PluginEngine(scriptUrl)
                    var initialized = false
                    try {
                        initialized = engine.initializeWithContent(scriptUrl, newContent)
                    } catch (e: Throwable) {
                        Log.w(TAG, "PluginEngine initialize warning: ${e.message}")
                        initialized = false
                    }

                    if (initialized) {
                        pluginEngines[scriptUrl] = engine
                        if (!plugin.url.isNullOrEmpty() && plugin.url != scriptUrl) {
                            pluginEngines[plugin.url!!] = engine
                        }
                        filterConfigCache.remove(scriptUrl)
                        plugin.url?.let { filterConfigCache.remove(it) }
                    }

                    // The manifest is read only from an engine that started.
                    val meta = if (initialized) engine.getManifest() else null
                    // Version order: serverVersion, then the manifest version, then the plugin's
                    // version, then "1.0.0". Example: with no serverVersion and manifest "2.1",
                    // the result is "2.1".
                    val remoteVersion = plugin.serverVersion
                            ?: meta?.version
                            ?: if (plugin.version.isNullOrEmpty()) "1.0.0" else plugin.version

                    val pluginName = if (!plugin.name.isNullOrEmpty()) plugin.name else (meta?.name ?: extractFileName(scriptUrl))
                    val pluginId = if (!plugin.id.isNullOrEmpty()) plugin.id else (meta?.id ?: extractFileName(scriptUrl).lowercase())

                    // Matches by id when both ids are non-blank, by exact scriptUrl, or by url.
                    val existing = sources.firstOrNull {
                        (it.id.isNotBlank() && pluginId.isNotBlank() && it.id == pluginId) ||
                        (it.scriptUrl == scriptUrl) ||
                        (plugin.url != null && it.url == plugin.url)
                    }

                    // Updated in place, so the entry keeps its position and activeSourceIndex
                    // stays valid. Icon, author and description are replaced only by non-null
                    // incoming values.
                    if (existing != null) {
                        existing.version = remoteVersion
                        existing.serverVersion = remoteVersion
                        existing.localJsContent = newContent
                        existing.name = pluginName
                        existing.iconUrl = plugin.iconUrl ?: meta?.iconUrl ?: existing.iconUrl
                        existing.author = plugin.author ?: existing.author
                        existing.description = plugin.description ?: existing.description
                        existing.isInstalled = true
                        existing.enabled = true
                        existing.isEnabled = true
                    } else {
                        // A new source's url defaults to scriptUrl so both engine keys resolve.
                        val newSource = PluginSource(
                            id = pluginId,
                            name = pluginName,
                            version = remoteVersion,
                            scriptUrl = scriptUrl,
                            iconUrl = plugin.iconUrl ?: meta?.iconUrl,
                            enabled = true,
                            serverVersion = remoteVersion,
                            author = plugin.author,
                            description = plugin.description,
                            registryUrl = plugin.registryUrl,
                            isInstalled = true,
                            isEnabled = true,
                            isJsPlugin = true,
                            url = plugin.url ?: scriptUrl,
                            localJsContent = newContent
                        )
                        sources.add(newSource)
                    }
                    persistSources()
                    return true
                } else {
                    Log.e(TAG, "Plugin content empty or failed to download from $scriptUrl")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Lỗi update plugin: ${plugin.name}", e)
            }
            return false
        }

        // Plugin cục bộ: khởi tạo từ localJsContent (nếu có)
        val localContent = plugin.localJsContent
        if (!localContent.isNullOrEmpty()) {
            // scriptUrl is empty here only when url was an empty string; then the name is used as
            // the key.
            val key = if (scriptUrl.isEmpty()) plugin.name else scriptUrl
            destroyPluginEngine(key)
            val localEngine = PluginEngine(key)
            try {
                val initialized = localEngine.initializeWithContent(key, localContent)
                if (initialized) {
                    pluginEngines[key] = localEngine
                    filterConfigCache.remove(key)
                }
            } catch (e: Throwable) {
                // Ignore
            }

            // Matches by scriptUrl or by name. When nothing matches, the incoming object itself is
            // marked installed and stored.
            val existing = sources.firstOrNull { it.scriptUrl == scriptUrl || it.name == plugin.name }
            if (existing != null) {
                existing.isInstalled = true
                existing.enabled = true
                existing.isEnabled = true
            } else {
                plugin.isInstalled = true
                plugin.enabled = true
                plugin.isEnabled = true
                sources.add(plugin)
            }
            persistSources()
            return true
        }

        return false
    }

    private fun extractFileName(path: String?): String {
        if (path == null) return ""
        var loc = path
        val query = loc.indexOf('?')
        if (query >= 0) loc = loc.substring(0, query)
        val slash = maxOf(loc.lastIndexOf('/'), loc.lastIndexOf('\\'))
        if (slash >= 0) loc = loc.substring(slash + 1)
        val dot = loc.lastIndexOf('.')
        if (dot > 0) loc = loc.substring(0, dot)
        return loc
    }

    /**
     * Malformed JSON leaves the list empty. The index is read separately and may not fit the
     * loaded list.
     */
    private fun loadSources() {
        val json = getString(PREF_KEY_SOURCES, null)
        if (!json.isNullOrEmpty()) {
            try {
                val type = object : com.google.gson.reflect.TypeToken<MutableList<PluginSource>>() {}.type
                val loaded = gson.fromJson<MutableList<PluginSource>>(json, type)
                sources.clear()
                loaded?.let { sources.addAll(it) }
            } catch (e: Exception) {
                sources.clear()
            }
        }
        activeSourceIndex = getInt(PREF_KEY_ACTIVE_SOURCE, 0)
    }

    /**
     * The list and the index are always written together.
     */
    private fun persistSources() {
        putString(PREF_KEY_SOURCES, gson.toJson(sources))
        putInt(PREF_KEY_ACTIVE_SOURCE, activeSourceIndex)
    }

    /**
     * Returns PLAYER_TYPE_AUTO when nothing is stored.
     */
    fun getMoviePlayerType(): String {
        val value = getString(PREF_KEY_MOVIE_PLAYER_TYPE, PLAYER_TYPE_AUTO)
        return value ?: PLAYER_TYPE_AUTO
    }

    /**
     * Stores the value as given, without checking it against the PLAYER_TYPE constants.
     */
    fun setMoviePlayerType(type: String) {
        putString(PREF_KEY_MOVIE_PLAYER_TYPE, type)
    }

    /**
     * Engines are kept; only derived results are dropped, and filter configs are rebuilt on the
     * next getFilterConfig call.
     */
    fun clearCaches() {
        detailCache.evictAll()
        listCache.evictAll()
        filterConfigCache.clear()
    }

    companion object {
        private const val TAG = "MovieDebug"
        const val DEFAULT_REGISTRY_URL = "https://raw.githubusercontent.com/example-user/example-repo/refs/heads/main/movies.json"
        private const val PREF_KEY_SOURCES = "plugin_sources_list"
        private const val PREF_KEY_ACTIVE_SOURCE = "plugin_active_source_index"
        private const val PREF_KEY_REGISTRIES = "plugin_registries_list"
        private const val PREF_KEY_MOVIE_PLAYER_TYPE = "movie_player_type"

        /**
         * Values stored through setMoviePlayerType; "auto" is the default.
         */
        const val PLAYER_TYPE_AUTO = "auto"
        const val PLAYER_TYPE_MEDIA3 = "media3"
        const val PLAYER_TYPE_WEBVIEW = "webview"
        const val PLAYER_TYPE_EXTERNAL = "external"

        @Volatile
        private var instance: PluginManager? = null

        /**
         * Uses double-checked locking on the volatile field, so only the first caller's context is
         * used.
         */
        @JvmStatic
        fun instance(context: Context): PluginManager {
            return instance ?: synchronized(this) {
                instance ?: PluginManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * So sánh phiên bản SemVer (vd: 1.2.3).
         * @return Số dương nếu v1 > v2, số âm nếu v1 < v2, và 0 nếu v1 == v2
         */
        fun compareVersions(v1: String?, v2: String?): Int {
            // A null or blank version ranks below any non-blank one, and two blanks are equal.
            if (v1.isNullOrBlank()) return if (v2.isNullOrBlank()) 0 else -1
            if (v2.isNullOrBlank()) return 1

            // Removes every character except digits and dots, so "v1.2.3" becomes "1.2.3".
            val clean1 = v1.replace(Regex("[^0-9.]"), "")
            val clean2 = v2.replace(Regex("[^0-9.]"), "")

            // Segments that are not integers, such as the empty one in "1..2", are dropped, giving
            // [1, 2].
            val parts1 = clean1.split(".").mapNotNull { it.toIntOrNull() }
            val parts2 = clean2.split(".").mapNotNull { it.toIntOrNull() }
            // Missing parts count as 0, so "1.2" equals "1.2.0". Parts compare as numbers: "1.10"
            // vs "1.9" compares 10 with 9 and returns a positive value.
            val maxLen = maxOf(parts1.size, parts2.size)

            for (i in 0 until maxLen) {
                val p1 = if (i < parts1.size) parts1[i] else 0
                val p2 = if (i < parts2.size) parts2[i] else 0
                if (p1 != p2) return p1.compareTo(p2)
            }
            return 0
        }
    }
}
