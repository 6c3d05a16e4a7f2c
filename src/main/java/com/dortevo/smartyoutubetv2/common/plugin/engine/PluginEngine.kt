/*
 * Runs a JavaScript plugin in Rhino and exposes its functions as typed calls that build request
 * URLs and parse fetched pages into list, detail, category, filter and player models.
 * initializeWithContent rewrites newer syntax with text passes, then a worker thread evaluates
 * polyfills and the script into one shared scope. Public methods go through callFunction, which
 * runs a named function on a new thread under the engine's lock for up to 10 seconds, trying
 * alternative names while the result is null. Rhino results become maps and lists, then JSON read
 * by Gson. Calls need a successful initialization; a timeout or destroy clears the scope and later
 * calls return null.
 */
package com.dortevo.smartyoutubetv2.common.plugin.engine

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dortevo.smartyoutubetv2.common.plugin.api.PluginApiClient
import com.dortevo.smartyoutubetv2.common.plugin.models.CategoryItem
import com.dortevo.smartyoutubetv2.common.plugin.models.FilterConfig
import com.dortevo.smartyoutubetv2.common.plugin.models.HomeSection
import com.dortevo.smartyoutubetv2.common.plugin.models.ListResult
import com.dortevo.smartyoutubetv2.common.plugin.models.MovieDetail
import com.dortevo.smartyoutubetv2.common.plugin.models.PlayerUrlInfo
import com.dortevo.smartyoutubetv2.common.plugin.models.PluginManifest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.LambdaFunction
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Wrapper

/**
 * Each instance owns one JavaScript scope. Initialization and every function call synchronize on
 * the instance, so at most one script runs per engine at a time, while separate engines run
 * independently.
 */
class PluginEngine(private val pluginId: String) {
    private val TAG = "PluginEngine"
    private val gson = Gson()
    /**
     * Written by the initialization worker and cleared by destroy from any thread; volatile so the
     * caller's pre-check in callFunction sees the latest value without taking the lock.
     */
    @Volatile private var scope: Scriptable? = null
    /**
     * Becomes true only after the polyfills, the plugin and any fallback parser have all evaluated
     * without an exception; callFunction refuses to run while it is false.
     */
    @Volatile private var initialized = false
    private var scriptUrl: String? = null

    companion object {
        /**
         * Wait per function call, in milliseconds; initialization uses its own 15000 ms limit
         * instead.
         */
        private const val DEFAULT_TIMEOUT = 10000L

        /**
         * Escape static text so it can be embedded between double quotes
         * in a synthesized JavaScript string literal.
         */
        private fun escapeTemplateStatic(s: String): String {
            // A backslash and the character after it are copied together unchanged, so escapes
            // already written in the template, such as \t, survive and the quote in \" is not
            // escaped a second time; a lone trailing backslash is copied as is. Example: say "hi"
            // followed by a real line break becomes say \"hi\" followed by the two characters \
            // and n.
            val sb = StringBuilder()
            var i = 0
            while (i < s.length) {
                val c = s[i]
                if (c == '\\' && i + 1 < s.length) {
                    sb.append(c).append(s[i + 1])
                    i++
                } else if (c == '"') {
                    sb.append("\\\"")
                } else if (c == '\r') {
                    // Raw carriage returns and line feeds are legal inside a template literal but
                    // not inside a double-quoted literal, so they are written as escape sequences.
                    sb.append("\\r")
                } else if (c == '\n') {
                    sb.append("\\n")
                } else {
                    sb.append(c)
                }
                i++
            }
            return sb.toString()
        }
    }

    /**
     * The URL also serves as the source name in error logs. A failed fetch returns false before
     * any evaluation, so the current scope and flag are left as they were.
     */
    fun initialize(scriptUrl: String): Boolean {
        this.scriptUrl = scriptUrl

        val scriptContent = PluginApiClient.fetchContentString(scriptUrl)
            ?: return false

        return initializeWithContent(scriptUrl, scriptContent)
    }

    /**
     * Returns true only when the worker finishes within 15 seconds and every evaluation succeeds.
     * The passes run in a fixed order: optional calls before optional members, because the member
     * pass would otherwise turn a?.(x) into __n(a).(x); template literals before the scanners that
     * follow, because those track only single and double quotes, and after conversion template
     * text sits inside double quotes.
     */
    fun initializeWithContent(sourceName: String, scriptContent: String): Boolean {
        // Pre-process the script to rewrite modern JavaScript syntax unsupported by Rhino
        var processedContent = scriptContent

        // 0. Optional call: a?.(args) => (a != null ? a(args) : void 0)
        processedContent = processedContent.replace(Regex("""([\w.()\[\]]+)\?\.\s*\(([^()]*)\)"""), "($1 != null ? $1($2) : void 0)")

        // 1. Optional chaining (?.): wrap the left side in __n(), which turns null into an empty object
        val optionalMember = Regex("""([\w.()\[\]]+?)\?\.""")
        // The lazy operand grows from the leftmost position up to the first ?., so obj.a?.b
        // becomes __n(obj.a).b; replacing repeats until no match remains in the text.
        while (optionalMember.containsMatchIn(processedContent)) {
            processedContent = processedContent.replace(optionalMember, "__n($1).")
        }
        val optionalIndex = Regex("""([\w.()\[\]]+?)\?\.\[""")
        while (optionalIndex.containsMatchIn(processedContent)) {
            processedContent = processedContent.replace(optionalIndex, "__n($1)[")
        }

        // 2. Convert template literals to string concatenation
        val templateRegex = Regex("`([^`]*)`")
        // Code between templates is copied verbatim and each backtick literal is replaced by a
        // parenthesized concatenation. Example: `Hi ${user.name}!` becomes ("Hi " + (user.name) +
        // "!"), and a template without placeholders such as `abc` becomes ("abc").
        val sb = StringBuilder()
        var lastIdx = 0
        for (templateMatch in templateRegex.findAll(processedContent)) {
            sb.append(processedContent.substring(lastIdx, templateMatch.range.first))
            var content = templateMatch.groupValues[1]
            var innerLast = 0
            val innerRegex = Regex("\\$\\{([^}]+)\\}")
            val convertedSb = StringBuilder()
            convertedSb.append("(")
            var isFirst = true
            for (m in innerRegex.findAll(content)) {
                val strPart = content.substring(innerLast, m.range.first)
                if (!isFirst) convertedSb.append(" + ")
                // Each placeholder is preceded by its static text even when that text is empty, so
                // `${a}b` becomes ("" + (a) + "b"); the leading empty string makes + concatenate
                // as strings, so `${x}${y}` with two numbers still joins their digits instead of
                // adding them.
                convertedSb.append("\"").append(escapeTemplateStatic(strPart)).append("\" + (").append(m.groupValues[1]).append(")")
                innerLast = m.range.last + 1
                isFirst = false
            }
            val lastStr = content.substring(innerLast)
            if (isFirst) {
                convertedSb.append("\"").append(escapeTemplateStatic(lastStr)).append("\"")
            } else if (lastStr.isNotEmpty()) {
                convertedSb.append(" + \"").append(escapeTemplateStatic(lastStr)).append("\"")
            }
            convertedSb.append(")")
            sb.append(convertedSb)
            lastIdx = templateMatch.range.last + 1
        }
        // Text after the last template is copied; with no templates lastIdx stays 0 and the whole
        // text passes through unchanged.
        sb.append(processedContent.substring(lastIdx))
        processedContent = sb.toString()

        // 3. Convert modern block-scoping keywords (let, const) to var
        processedContent = processedContent.replace(Regex("""\blet\b"""), "var")
        // As with let above, the word boundaries leave identifiers such as constant or letter
        // unchanged.
        processedContent = processedContent.replace(Regex("""\bconst\b"""), "var")

        // 3b. Convert nullish coalescing (??):
        // the left expression may contain letters, digits, _, $, ., ] and )
        processedContent = replaceNullishCoalescing(processedContent)

        // 3c. Convert ES6 arrow functions to standard ES5 functions.
        processedContent = transpileArrowFunctions(processedContent)

        // 3d. Transpile regular expressions with the 's' flag:
        // replaces un-escaped '.' outside brackets with '[\s\S]' and drops the 's' flag.
        processedContent = transpileRegexDotAll(processedContent)

        // 4. Expand spread operator: [...array] => Array.from(array), [...a, ...b] => Array.from(a).concat(Array.from(b))
        processedContent = processedContent.replace(Regex("""\[\s*\.\.\.([^\]]+)\]""")) { m ->
            m.groupValues[1].split(Regex(""",\s*\.\.\.""")).map { "Array.from($it)" }.reduce { a, b -> "$a.concat($b)" }
        }

        // One-element holder the worker writes and this thread reads; the latch's countDown and
        // await order the write before the read.
        val initSuccess = booleanArrayOf(false)
        // Released in the worker's outer finally, so the waiting thread wakes on success and on
        // failure alike.
        val latch = CountDownLatch(1)

        // Evaluation runs on its own daemon thread so the caller can stop waiting after 15
        // seconds; a daemon thread does not keep the JVM alive if a script never returns.
        val thread = Thread {
            // Locking the engine makes initialization and callFunction workers mutually exclusive,
            // so no call runs against a half-built scope.
            synchronized(this@PluginEngine) {
                try {
                    // Context.enter binds a Rhino context to this worker thread; the inner finally
                    // exits it on the same thread, which Rhino requires.
                    val ctx = Context.enter()
                try {
                    // Optimization level -1 selects Rhino's interpreter, which runs scripts
                    // without generating JVM classes; callFunction sets the same level and ES6
                    // version on each call.
                    ctx.optimizationLevel = -1
                    ctx.languageVersion = Context.VERSION_ES6
                    // Safe standard objects: the plugin gets no Java packages or classes, and console writes through __print
                    scope = ctx.initSafeStandardObjects()
                    // __print takes the text and an optional flag: a second argument equal to true
                    // sends the line to standard error, otherwise it goes to standard output, and
                    // the script receives undefined.
                    ScriptableObject.putProperty(scope, "__print", LambdaFunction(scope, "__print", 2) { _, _, _, args ->
                        (if (args.size > 1 && args[1] == true) System.err else System.out).println(Context.toString(args[0]))
                        Context.getUndefinedValue()
                    })

                    // Polyfills are evaluated as a separate source, so the plugin transpilers are not applied to them.
                    val polyfills = """
                        var __n = function(o) { return o != null ? o : {}; };
                        var console = { log: function(msg) { __print(msg); }, warn: function(msg) { __print('WARN: '+msg); }, error: function(msg) { __print(msg, true); } };
                        
                        if (!String.prototype.includes) {
                            String.prototype.includes = function(search, start) {
                                'use strict';
                                if (typeof start !== 'number') { start = 0; }
                                if (start + search.length > this.length) { return false; }
                                return this.indexOf(search, start) !== -1;
                            };
                        }
                        if (!String.prototype.startsWith) {
                            String.prototype.startsWith = function(search, pos) {
                                pos = !pos || pos < 0 ? 0 : +pos;
                                return this.substring(pos, pos + search.length) === search;
                            };
                        }
                        if (!String.prototype.endsWith) {
                            String.prototype.endsWith = function(search, this_len) {
                                if (this_len === undefined || this_len > this.length) {
                                    this_len = this.length;
                                }
                                return this.substring(this_len - search.length, this_len) === search;
                            };
                        }
                        if (!Array.prototype.includes) {
                            Array.prototype.includes = function(searchElement, fromIndex) {
                                if (this == null) throw new TypeError('"this" is null or not defined');
                                var o = Object(this);
                                var len = o.length >>> 0;
                                if (len === 0) return false;
                                var n = fromIndex | 0;
                                var k = Math.max(n >= 0 ? n : len - Math.abs(n), 0);
                                while (k < len) {
                                    if (o[k] === searchElement || (typeof o[k] === 'number' && typeof searchElement === 'number' && isNaN(o[k]) && isNaN(searchElement))) return true;
                                    k++;
                                }
                                return false;
                            };
                        }
                        if (!Array.prototype.find) {
                            Array.prototype.find = function(predicate) {
                                if (this == null) throw new TypeError('Array.prototype.find called on null or undefined');
                                if (typeof predicate !== 'function') throw new TypeError('predicate must be a function');
                                var list = Object(this);
                                var length = list.length >>> 0;
                                var thisArg = arguments[1];
                                var value;
                                for (var i = 0; i < length; i++) {
                                    value = list[i];
                                    if (predicate.call(thisArg, value, i, list)) return value;
                                }
                                return undefined;
                            };
                        }
                        if (typeof Object.assign !== 'function') {
                            Object.assign = function(target, varArgs) {
                                'use strict';
                                if (target == null) throw new TypeError('Cannot convert undefined or null to object');
                                var to = Object(target);
                                for (var index = 1; index < arguments.length; index++) {
                                    var nextSource = arguments[index];
                                    if (nextSource != null) {
                                        for (var nextKey in nextSource) {
                                            if (Object.prototype.hasOwnProperty.call(nextSource, nextKey)) {
                                                to[nextKey] = nextSource[nextKey];
                                            }
                                        }
                                    }
                                }
                                return to;
                            };
                        }
                        if (!String.prototype.matchAll) {
                            String.prototype.matchAll = function(regex) {
                                var str = this;
                                var matches = [];
                                var match;
                                var flags = 'g';
                                if (regex.ignoreCase) flags += 'i';
                                if (regex.multiline) flags += 'm';
                                var globalRegex = new RegExp(regex.source, flags);
                                while ((match = globalRegex.exec(str)) !== null) {
                                    matches.push(match);
                                    if (!globalRegex.global) break;
                                }
                                return matches;
                            };
                        }
                        if (!Array.from) {
                            Array.from = function(iterable) {
                                if (iterable && typeof iterable.length === 'number') {
                                    return Array.prototype.slice.call(iterable);
                                }
                                return [];
                            };
                        }
                        if (typeof JSON !== 'object') {
                            JSON = {
                                parse: function(s) { return eval('(' + s + ')'); },
                                stringify: function(o) { 
                                    if (o === null) return 'null';
                                    if (typeof o === 'string') return '"' + o + '"';
                                    if (typeof o === 'number' || typeof o === 'boolean') return String(o);
                                    if (Array.isArray(o)) return '[' + o.map(JSON.stringify).join(',') + ']';
                                    var props = [];
                                    for (var k in o) props.push('"' + k + '":' + JSON.stringify(o[k]));
                                    return '{' + props.join(',') + '}';
                                }
                            };
                        }
                    """.trimIndent()

                    // Polyfills come first so the rewritten plugin can rely on __n for optional
                    // chaining and on console; each one installs only when the built-in is absent,
                    // so natively supported methods are kept.
                    ctx.evaluateString(scope, polyfills, "polyfill", 1, null)

                    // Evaluate the plugin script into scope
                    ctx.evaluateString(scope, processedContent, "plugin", 1, null)

                    // Fallback list parser for scripts that use _$( but define no parseListResponse
                    if (processedContent.contains("_\$(") && !processedContent.contains("function parseListResponse")) {
                        // The fallback collects div blocks whose class attribute starts with item,
                        // keeps only links whose href contains http, and returns a JSON string
                        // with a fixed pagination of page 1 of 999; a thrown error yields a single
                        // item whose id is the request URL. Evaluated after the plugin, it defines
                        // parseListResponse in the same global scope. The presence test is a plain
                        // text search on the rewritten script.
                        val fix = """
                            function parseListResponse(html, url) {
                                try {
                                    var items = [];
                                    var itemRegex = /<div[^>]*?class="item[^"]*?"[^>]*?>([\s\S]*?)<\/a>\s*?<\/div>/gi;
                                    var match;
                                    while ((match = itemRegex.exec(html)) !== null) {
                                        var inner = match[1];
                                        var hrefMatch = inner.match(/<a\s+href="([^"]+)"/);
                                        if (!hrefMatch) continue;
                                        var href = hrefMatch[1];
                                        if (href.indexOf("http") === -1) continue;
                                        
                                        var imgMatch = inner.match(/data-original="([^"]+)"/);
                                        var qualityMatch = inner.match(/<span[^>]*?class="is-hd[^"]*?"[^>]*?>([^<]*?)<\/span>/);
                                        var titleMatch = inner.match(/<strong[^>]*?class="title"[^>]*?>([\s\S]*?)<\/strong>/);
                                        
                                        items.push({
                                            "id": href,
                                            "title": (titleMatch ? titleMatch[1] : "").trim(),
                                            "posterUrl": imgMatch ? imgMatch[1].replace(/&amp;/g, '&') : "",
                                            "backdropUrl": imgMatch ? imgMatch[1].replace(/&amp;/g, '&') : "",
                                            "quality": qualityMatch ? qualityMatch[1].trim() : ""
                                        });
                                    }
                                    return JSON.stringify({
                                        "items": items,
                                        "pagination": {"currentPage": 1, "totalPages": 999}
                                    });
                                } catch (e) {
                                    return JSON.stringify({
                                        "items": [{"id": url, "title": "Lỗi: " + e, "posterUrl": ""}],
                                        "pagination": {"currentPage": 1, "totalPages": 1}
                                    });
                                }
                            }
                        """.trimIndent()
                        // The distinct source name tells Rhino errors in this code apart from
                        // errors in the plugin's own source.
                        ctx.evaluateString(scope, fix, "plugin_fix", 1, null)
                    }

                    // Both flags are set only after every evaluation above has returned; an
                    // exception skips them, leaving initialized false even though scope was
                    // already assigned.
                    initialized = true
                    initSuccess[0] = true
                } finally {
                    Context.exit()
                }
            } catch (e: Exception) {
                // Rhino reports script syntax and runtime errors as exceptions, so they end up
                // here and the method returns false.
                Log.e(TAG, "Failed to initialize plugin $sourceName: ${e.message}")
            } finally {
                latch.countDown()
            }
            }
        }
        thread.isDaemon = true
        thread.start()

        try {
            // The caller blocks up to 15 seconds, longer than the 10 seconds allowed to each later
            // call.
            val finished = latch.await(15000, TimeUnit.MILLISECONDS)
            if (finished) {
                return initSuccess[0]
            } else {
                Log.e(TAG, "initializeWithContent timed out after 15000ms")
                // The method reports failure here regardless of what the worker does afterwards.
                thread.interrupt()
                return false
            }
        } catch (e: InterruptedException) {
            // An interrupt of the waiting thread is also reported as failure; catching the
            // exception clears the thread's interrupt status.
            return false
        }
    }

    /**
     * Reads the volatile flag, so it reflects a destroy or a timed-out call from any thread.
     */
    val isInitialized: Boolean
        get() = initialized

    /**
     * Null when the function is missing, throws, or returns an empty or unparsable value; JSON
     * strings and plain JS objects are both accepted through parseJson.
     */
    fun getManifest(): PluginManifest? {
        val result = callFunction("getManifest")
        return result?.let { parseJson(it, PluginManifest::class.java) }
    }

    /**
     * A Boolean result is returned as is, false included, and a value whose text is true also
     * counts; only null or some other value, such as the string false, falls back to the manifest
     * flag, which costs a second script call.
     */
    fun isChannelSource(): Boolean {
        val result = callFunction("isChannelSource")
        if (result != null && result is Boolean) return result
        if (result != null && result.toString() == "true") return true
        // Fallback: check manifest for channelSource property
        val manifest = getManifest()
        return manifest?.isChannelSource == true
    }

    /**
     * Same conversion as isChannelSource without a manifest fallback: anything other than true or
     * the text true, including a missing function, gives false.
     */
    fun isChannelItem(slug: String): Boolean {
        val result = callFunction("isChannelItem", arrayOf(slug))
        if (result != null && result is Boolean) return result
        if (result != null && result.toString() == "true") return true
        return false
    }

    /**
     * A JS string is used as JSON directly; anything else, such as an object or array, goes
     * through toJson. Unlike parseJson, this path does not catch Gson errors, so a malformed
     * result throws to the caller, and an empty array comes back as an empty list rather than
     * null.
     */
    fun getHomeSections(): List<HomeSection>? {
        val result = callFunction("getHomeSections") ?: return null
        val json = if (result is String) result else toJson(result)
        val type = object : TypeToken<List<HomeSection>>() {}.getType()
        return gson.fromJson(json, type)
    }

    /**
     * Same conversion as getHomeSections, into category items.
     */
    fun getPrimaryCategories(): List<CategoryItem>? {
        val result = callFunction("getPrimaryCategories") ?: return null
        val json = if (result is String) result else toJson(result)
        val type = object : TypeToken<List<CategoryItem>>() {}.getType()
        return gson.fromJson(json, type)
    }

    /**
     * Generate the URL to fetch a paginated list.
     * Tries getUrlList with a JSON options argument, then with the page number, then getHomeUrl.
     */
    fun getUrlList(sectionSlug: String, page: Int): String? {
        // The options object carries only the page: page 2 gives the JSON text {"page":2}, passed
        // as a string that the script has to parse itself.
        val filterMap = mutableMapOf<String, Any>()
        filterMap["page"] = page
        val filterParam = gson.toJson(filterMap)
        Log.d(TAG, "getUrlList(slug=$sectionSlug, page=$page)")
        var result = callFunction("getUrlList", arrayOf(sectionSlug, filterParam))
        // Each fallback runs only on a null result, which callFunction returns for a missing
        // function, a thrown error, a timeout or a JS null; any other value, even an empty string,
        // stops the chain. After a timeout the engine is destroyed, so the remaining attempts
        // return null at once.
        if (result == null) {
            result = callFunction("getUrlList", arrayOf(sectionSlug, page))
            if (result == null) {
                result = callFunction("getHomeUrl", arrayOf(sectionSlug, page))
            }
        }
        Log.d(TAG, "getUrlList -> ${result?.toString()}")
        // The result is returned as its text, so a number or other non-string value is
        // stringified.
        return result?.toString()
    }

    /**
     * Parse list response (works for home, filter, search, category, channel)
     * @param response The HTML/JSON response
     * @param url The URL the response was fetched from
     */
    fun parseList(response: String, url: String = ""): ListResult? {
        // Try parseListResponse first, then parseList, then parseHomeResponse
        var result = callFunction("parseListResponse", arrayOf(response, url))
        // The choice among the three functions is made on the raw result, before parseJson's
        // emptiness check: a first function that returns {} stops the chain, and the method then
        // returns null.
        if (result == null) {
            result = callFunction("parseList", arrayOf(response, url))
            if (result == null) {
                result = callFunction("parseHomeResponse", arrayOf(response, url))
            }
        }
        // Only the first 200 characters of the raw result are logged, keeping large page-derived
        // payloads out of the log.
        Log.d(TAG, "parseList: rawResult=${result?.toString()?.take(200)}")
        val parsed = result?.let { parseJson(it, ListResult::class.java) }
        Log.d(TAG, "parseList: parsedItems=${parsed?.items?.size}")
        return parsed
    }

    /**
     * Generate the URL to fetch a movie's detail page.
     * Tries getUrlDetail then getDetailUrl.
     */
    fun getDetailUrl(slug: String): String? {
        // Both names receive only the slug; the second runs only if the first gives null.
        var result = callFunction("getUrlDetail", arrayOf(slug))
        if (result == null) result = callFunction("getDetailUrl", arrayOf(slug))
        return result?.toString()
    }

    /**
     * Parse detail page response
     * @param response The HTML response
     * @param url The detail URL used
     */
    fun parseDetail(response: String, url: String = ""): MovieDetail? {
        // Try parseMovieDetail first, then parseDetail, then parseDetailResponse
        var result = callFunction("parseMovieDetail", arrayOf(response, url))
        // Each candidate receives the page text and its URL, which is an empty string when the
        // caller passes none.
        if (result == null) {
            result = callFunction("parseDetail", arrayOf(response, url))
            if (result == null) {
                result = callFunction("parseDetailResponse", arrayOf(response, url))
            }
        }
        return result?.let { parseJson(it, MovieDetail::class.java) }
    }

    /**
     * Generate the URL to search for movies.
     * Tries getUrlSearch and getSearchUrl with a JSON options argument, then with the page number.
     */
    fun getSearchUrl(query: String, page: Int, filters: Map<String, Any?>? = null): String? {
        // Caller filters are added after the page, so a page entry in filters overrides the page
        // argument: page 1 with filters {page=3} sends {"page":3}. getUrlListWithFilters does the
        // reverse.
        val filterParam = mutableMapOf<String, Any?>()
        filterParam["page"] = page
        filters?.let { filterParam.putAll(it) }
        val json = gson.toJson(filterParam)
        // Both function names are tried with the JSON options first, then both with the bare page
        // number.
        var result = callFunction("getUrlSearch", arrayOf(query, json))
        if (result == null) {
            result = callFunction("getSearchUrl", arrayOf(query, json))
            if (result == null) {
                result = callFunction("getSearchUrl", arrayOf(query, page))
                if (result == null) {
                    result = callFunction("getUrlSearch", arrayOf(query, page))
                }
            }
        }
        return result?.toString()
    }

    /**
     * Parse search results
     * @param response The HTML response
     * @param url The search URL used
     */
    fun parseSearchResult(response: String, url: String = ""): ListResult? {
        // Try parseSearchResult first, then parseSearchResponse, then parseList
        var result = callFunction("parseSearchResult", arrayOf(response, url))
        // The script's general parseList is the last candidate, so a single list parser also
        // serves search pages.
        if (result == null) {
            result = callFunction("parseSearchResponse", arrayOf(response, url))
            if (result == null) {
                result = callFunction("parseList", arrayOf(response, url))
            }
        }
        return result?.let { parseJson(it, ListResult::class.java) }
    }

    /**
     * Parse player URL(s) from a movie detail page
     * Tries parsePlayerUrl first, then parsePlayerResponse, then parseDetailResponse
     */
    fun parsePlayerUrl(response: String): PlayerUrlInfo? {
        // Only the page text is passed, with no URL; with parseDetailResponse as last candidate, a
        // detail parser's result is read as player info.
        var result = callFunction("parsePlayerUrl", arrayOf(response))
        if (result == null) {
            result = callFunction("parsePlayerResponse", arrayOf(response))
            if (result == null) {
                result = callFunction("parseDetailResponse", arrayOf(response))
            }
        }
        return result?.let { parseJson(it, PlayerUrlInfo::class.java) }
    }

    /**
     * Unlike the list methods, this goes through parseJson, so {} or a parse error gives null
     * instead of an exception.
     */
    fun getFilterConfig(): FilterConfig? {
        val result = callFunction("getFilterConfig") ?: return null
        return parseJson(result, FilterConfig::class.java)
    }

    /**
     * Returned as text, or null when the script lacks the function; the country and year URL
     * getters below follow the same pattern.
     */
    fun getUrlCategories(): String? {
        val result = callFunction("getUrlCategories")
        return result?.toString()
    }

    /**
     * Same conversion as getHomeSections: strings are parsed as JSON, objects go through toJson,
     * and Gson errors are not caught here.
     */
    fun parseCategoriesResponse(response: String): List<CategoryItem>? {
        val result = callFunction("parseCategoriesResponse", arrayOf(response)) ?: return null
        val json = if (result is String) result else toJson(result)
        val type = object : TypeToken<List<CategoryItem>>() {}.getType()
        return gson.fromJson(json, type)
    }

    fun getUrlCountries(): String? {
        val result = callFunction("getUrlCountries")
        return result?.toString()
    }

    /**
     * Country entries use the same CategoryItem model as categories.
     */
    fun parseCountriesResponse(response: String): List<CategoryItem>? {
        val result = callFunction("parseCountriesResponse", arrayOf(response)) ?: return null
        val json = if (result is String) result else toJson(result)
        val type = object : TypeToken<List<CategoryItem>>() {}.getType()
        return gson.fromJson(json, type)
    }

    fun getUrlYears(): String? {
        val result = callFunction("getUrlYears")
        return result?.toString()
    }

    /**
     * Year entries also map onto CategoryItem.
     */
    fun parseYearsResponse(response: String): List<CategoryItem>? {
        val result = callFunction("parseYearsResponse", arrayOf(response)) ?: return null
        val json = if (result is String) result else toJson(result)
        val type = object : TypeToken<List<CategoryItem>>() {}.getType()
        return gson.fromJson(json, type)
    }

    /**
     * Generate the URL to fetch a paginated list with filters.
     * Tries getUrlList with a JSON options argument, then with the page number, then getHomeUrl.
     */
    fun getUrlListWithFilters(
        sectionSlug: String,
        page: Int,
        filters: Map<String, Any?>
    ): String? {
        // The filters are copied into a new HashMap, leaving the caller's map untouched, and page
        // is put last, so it replaces any page key in filters: page 2 with {page=5, genre=x} sends
        // page 2.
        val fullFilters = HashMap<String, Any?>(filters).apply { put("page", page) }
        val filterParam = gson.toJson(fullFilters)
        // Fallbacks match getUrlList; the bare-number attempts pass no filters.
        var result = callFunction("getUrlList", arrayOf(sectionSlug, filterParam))
        if (result == null) {
            result = callFunction("getUrlList", arrayOf(sectionSlug, page))
            if (result == null) {
                result = callFunction("getHomeUrl", arrayOf(sectionSlug, page))
            }
        }
        return result?.toString()
    }

    /**
     * Parse episode playback info
     * Tries parseDetailResponse, then parsePlayerUrl, then parseEpisodePlayer
     */
    fun parseEpisodePlayer(response: String, url: String = ""): PlayerUrlInfo? {
        // Unlike parsePlayerUrl, the detail parser is tried first and every candidate also
        // receives the URL.
        var result = callFunction("parseDetailResponse", arrayOf(response, url))
        if (result == null) {
            result = callFunction("parsePlayerUrl", arrayOf(response, url))
            if (result == null) {
                result = callFunction("parseEpisodePlayer", arrayOf(response, url))
            }
        }
        return result?.let { parseJson(it, PlayerUrlInfo::class.java) }
    }

    /**
     * Parse embed player response to extract the real stream URL
     */
    fun parseEmbedPlayer(response: String, url: String): PlayerUrlInfo? {
        // No alternative name is tried: a missing parseEmbedResponse or a null result gives null.
        val result = callFunction("parseEmbedResponse", arrayOf(response, url))
            ?: return null
        return parseJson(result, PlayerUrlInfo::class.java)
    }

    /**
     * Generate the URL to fetch a series episode's player data
     * Tries getUrlEpisodePlayer then getEpisodeUrl
     */
    fun getUrlEpisodePlayer(
        slug: String,
        episodeSlug: String,
        serverName: String?
    ): String? {
        // A missing server name is passed as an empty string, so the script always receives three
        // string arguments.
        var result = callFunction("getUrlEpisodePlayer", arrayOf(slug, episodeSlug, serverName ?: ""))
        if (result == null) {
            result = callFunction("getEpisodeUrl", arrayOf(slug, episodeSlug, serverName ?: ""))
        }
        return result?.toString()
    }

    // ========================================================================
    // INTERNAL HELPERS
    // ========================================================================

    private fun callFunction(name: String, args: Array<out Any?> = emptyArray()): Any? {
        // Checked on the caller's thread before spawning a worker, so calls after a destroy or
        // timeout return null at once instead of queuing on the lock.
        if (!initialized || scope == null) {
            Log.w(TAG, "callFunction($name): not initialized or scope null")
            return null
        }

        // Holder the worker writes and the caller reads after the latch opens; it stays null when
        // the function is missing or throws.
        val resultRef = arrayOf<Any?>(null)
        val latch = CountDownLatch(1)

        // Each call gets a fresh daemon thread that enters its own Rhino context; the engine lock
        // serializes it with initialization and other calls, so a call can wait for an earlier one
        // while its own 10 seconds run.
        val thread = Thread {
            synchronized(this@PluginEngine) {
                // Checked again under the lock because destroy may have run while this worker
                // waited for it; this early exit still releases the latch.
                if (!initialized || scope == null) {
                    latch.countDown()
                    return@synchronized
                }
                val ctx = Context.enter()
                try {
                    ctx.optimizationLevel = -1
                ctx.languageVersion = Context.VERSION_ES6
                // A return here still runs the finally below, which exits the context and releases
                // the latch.
                val jsScope = scope ?: return@synchronized
                // The name is looked up as a property of the shared global scope, so any global
                // the script defines as a function qualifies; an absent name or a non-function
                // value leaves the result null.
                val func = jsScope.get(name, jsScope)
                if (func is Function) {
                    // javaToJS converts each Kotlin argument for the script: strings stay strings
                    // and numbers are seen as JS numbers.
                    val jsArgs = args.map { Context.javaToJS(it, jsScope) }.toTypedArray()
                    Log.d(TAG, "callFunction($name): calling JS with args=${args.map { it.toString().take(100) }}")
                    // The scope serves as both the lookup scope and this, so the function runs as
                    // a plain global call.
                    val retVal = func.call(ctx, jsScope, jsScope, jsArgs)
                    resultRef[0] = retVal
                } else {
                    Log.w(TAG, "callFunction($name): function not found in scope!")
                }
            } catch (e: Exception) {
                // Script errors are logged and swallowed, leaving null, which lets the public
                // methods move on to their next candidate name.
                Log.e(TAG, "callFunction($name) error: ${e.message}")
            } finally {
                // The context is exited before the latch is released, so it is freed before the
                // waiting thread resumes.
                Context.exit()
                latch.countDown()
            }
            }
        }
        thread.isDaemon = true
        thread.start()

        try {
            // The wait also covers time spent blocked on the engine lock, not only script time.
            val finished = latch.await(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
            if (finished) {
                return resultRef[0]
            } else {
                Log.e(TAG, "callFunction($name) timed out after ${DEFAULT_TIMEOUT}ms")
                thread.interrupt()
                // After a timeout the engine is torn down: every later call returns null at the
                // pre-check.
                destroy()
                return null
            }
        } catch (e: InterruptedException) {
            // An interrupted caller gets null while its worker keeps going.
            return null
        }
    }

    /**
     * Text is taken as JSON as it is, and any other value, such as a JS object, array or wrapped
     * Java value, is serialized first. Blank text and the literals null, {} and [] count as no
     * result, and any Gson failure is logged and turned into null.
     */
    private fun <T> parseJson(obj: Any, clazz: Class<T>): T? {
        return try {
            val json = when (obj) {
                is CharSequence -> obj.toString()
                else -> toJson(obj)
            }
            if (json.isNullOrBlank() || json == "null" || json == "{}" || json == "[]") {
                null
            } else {
                gson.fromJson(json, clazz)
            }
        } catch (e: Exception) {
            Log.e(TAG, "parseJson error for class ${clazz.simpleName}: ${e.message}")
            null
        }
    }

    /**
     * A JS object or array is first flattened into Kotlin maps and lists, which Gson writes as
     * JSON objects and arrays; other values, such as a Boolean or Double, are serialized by Gson
     * directly.
     */
    private fun toJson(obj: Any?): String {
        return when (obj) {
            is CharSequence -> obj.toString()
            is Scriptable -> {
                // Convert JS objects to JSON via Gson
                gson.toJson(convertJsObject(obj))
            }
            else -> gson.toJson(obj)
        }
    }

    /**
     * Recursive: undefined and not-found become null, Java wrappers are unwrapped, arrays become
     * lists by index, other objects become maps keyed by their ids, strings become plain text, and
     * numbers and booleans pass through.
     */
    private fun convertJsObject(obj: Any?): Any? {
        if (obj == null || obj == Context.getUndefinedValue() || obj == Scriptable.NOT_FOUND) {
            return null
        }
        when (obj) {
            is Wrapper -> return convertJsObject(obj.unwrap())
            is NativeArray -> {
                val list = mutableListOf<Any?>()
                // length is a Long in Rhino; an array of length 3 has indices 0, 1 and 2 read in
                // order.
                for (i in 0 until obj.length.toInt()) {
                    list.add(convertJsObject(obj[i, obj]))
                }
                return list
            }
            is Scriptable -> {
                val map = mutableMapOf<String, Any?>()
                // ids holds the object's own enumerable property ids; each is turned into a string
                // key, so nested objects become nested maps.
                val ids = obj.ids
                for (id in ids) {
                    val key = id.toString()
                    map[key] = convertJsObject(obj[key, obj])
                }
                return map
            }
            is CharSequence -> return obj.toString()
            else -> return obj
        }
    }

    /**
     * Clearing both volatile fields makes every later callFunction return null at its first check.
     */
    fun destroy() {
        // Not synchronized: a call that timed out still holds the engine's lock while its script runs
        scope = null
        initialized = false
    }

    @Suppress("deprecation")
    protected fun finalize() {
        destroy()
    }

    /**
     * Rewrites one arrow per pass and rescans from the start of the replacement, so arrows nested
     * in a rewritten body are found on later passes; at most 500 arrows are rewritten. Examples: x
     * => x * 2 becomes function(x) { return x * 2; }, and (a, b) => { return a + b; } becomes
     * function(a, b) { return a + b; }.
     */
    private fun transpileArrowFunctions(src: String): String {
        val sb = StringBuilder(src)
        var iter = 500
        var i = 0
        while (iter-- > 0) {
            val arrow = findArrowOutsideStrings(sb, i)
            if (arrow < 0) break
            // Only spaces are skipped between the parameters and =>.
            var j = arrow - 1
            while (j >= 0 && sb[j] == ' ') j--
            val paramStr: String
            var paramStart: Int
            // Walking back from the ), each ) raises the balance and each ( lowers it, stopping at
            // the ( that brings it to zero, so paramStart lands on the opening parenthesis and
            // paramStr includes both parentheses.
            if (j >= 0 && sb[j] == ')') {
                // Walk back to the matching '(' of the parameter list
                paramStart = j
                var bal = 0
                while (paramStart >= 0) {
                    val c = sb[paramStart]
                    if (c == ')') bal++
                    else if (c == '(' && --bal == 0) break
                    paramStart--
                }
                paramStr = sb.substring(paramStart, j + 1)
            } else {
                // A bare parameter is the run of letters, digits, _ and $ before =>; wrapping it
                // in parentheses gives both forms the same function text.
                paramStart = j
                while (paramStart >= 0
                    && (Character.isLetterOrDigit(sb[paramStart])
                        || sb[paramStart] == '_' || sb[paramStart] == '$'
                    )
                ) {
                    paramStart--
                }
                paramStart++
                paramStr = "(" + sb.substring(paramStart, j + 1) + ")"
            }
            // => is two characters long, so the body begins after them plus any whitespace.
            var bodyStart = arrow + 2
            while (bodyStart < sb.length && sb[bodyStart].isWhitespace()) bodyStart++
            var bodyEnd = bodyStart
            if (bodyStart < sb.length && sb[bodyStart] == '{') {
                // The block body runs to the brace that returns the count to zero; the increment
                // after the loop includes that closing brace in the copied body.
                var curlyBal = 0
                while (bodyEnd < sb.length) {
                    val c = sb[bodyEnd]
                    if (c == '{') curlyBal++
                    else if (c == '}' && --curlyBal == 0) break
                    bodyEnd++
                }
                bodyEnd++
                val newFunc = "function" + paramStr + " " + sb.substring(bodyStart, bodyEnd)
                sb.replace(paramStart, bodyEnd, newFunc)
            } else {
                // Expression body ends at an unmatched closing bracket or a top-level ',', ';' or newline
                var parenBal = 0
                // A bracket opened inside the body must close before the body can end, so in f(x
                // => g(x, 1), 2) the body is g(x, 1), the result being f(function(x) { return g(x,
                // 1); }, 2).
                while (bodyEnd < sb.length) {
                    val c = sb[bodyEnd]
                    if (c == '(' || c == '[' || c == '{') parenBal++
                    else if (c == ')' || c == ']' || c == '}') {
                        if (parenBal == 0) break
                        parenBal--
                    } else if ((c == ',' || c == ';' || c == '\n') && parenBal == 0) {
                        break
                    }
                    bodyEnd++
                }
                val exp = sb.substring(bodyStart, bodyEnd).trimEnd()
                val newFunc = "function" + paramStr + " { return " + exp + "; }"
                // The expression is wrapped in a return statement; trimEnd drops spaces before the
                // terminator, which stays in place after the new function.
                sb.replace(paramStart, bodyEnd, newFunc)
            }
            // Scanning resumes at the new function's first character, which holds no further arrow
            // unless one was nested in the body.
            i = paramStart
        }
        return sb.toString()
    }

    /**
     * Returns the index of the = in the first => at or after start that lies outside quotes and
     * comments, or -1. The loop stops one character before the end because each step also reads
     * the next character. Backticks are not tracked; template literals have already become
     * double-quoted strings by the time this runs.
     */
    private fun findArrowOutsideStrings(sb: StringBuilder, start: Int): Int {
        var i = start
        var inSingle = false
        var inDouble = false
        var inLineComment = false
        var inBlockComment = false
        while (i < sb.length - 1) {
            val c = sb[i]
            val nextC = sb[i + 1]
            // Handle line comment termination
            if (inLineComment) {
                if (c == '\n') inLineComment = false
                i++
                continue
            }
            // Handle block comment termination
            if (inBlockComment) {
                if (c == '*' && nextC == '/') {
                    inBlockComment = false
                    i++
                }
                i++
                continue
            }
            // Handle string escape
            if (c == '\\' && (inSingle || inDouble)) {
                // A backslash inside a string skips the escaped character too, so \" does not end
                // the string.
                i++
                i++
                continue
            }
            // Handle quotes outside comments
            if (c == '\'' && !inDouble) {
                // A quote of the other kind inside a string is plain text: ' inside double quotes
                // does not toggle single-quote state.
                inSingle = !inSingle
                i++
                continue
            }
            if (c == '"' && !inSingle) {
                inDouble = !inDouble
                i++
                continue
            }
            // Detect line comment start
            if (c == '/' && nextC == '/' && !inSingle && !inDouble) {
                // Both marker characters are skipped together so the second slash is not examined
                // again.
                inLineComment = true
                i++
                i++
                continue
            }
            // Detect block comment start
            if (c == '/' && nextC == '*' && !inSingle && !inDouble) {
                inBlockComment = true
                i++
                i++
                continue
            }
            // Detect arrow outside strings and comments
            if (c == '=' && !inSingle && !inDouble && nextC == '>') {
                // Only = immediately followed by > counts, so >= and == are passed over.
                return i
            }
            i++
        }
        return -1
    }

    /**
     * Copies the code character by character, treating string literals as opaque and trying, at
     * each slash, to read a regex literal up to an unescaped slash outside a character class on
     * the same line. Only when it is followed by the flag s is the literal rewritten; otherwise
     * just the slash is copied and scanning continues with the next character, so nothing is lost.
     * Example: /a.b/s becomes /a[\s\S]b/, since [\s\S] matches line breaks as the s flag would.
     */
    private fun transpileRegexDotAll(code: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < code.length) {
            val c = code[i]
            if (c == '"' || c == '\'') {
                // A string literal is copied as it is, so a slash inside it starts no regex
                var j = i + 1
                // A string ends at its matching quote or at a line break; a backslash skips the
                // next character, and the closing quote is included in the copy.
                while (j < code.length && code[j] != c && code[j] != '\n') {
                    if (code[j] == '\\') j++
                    j++
                }
                val end = minOf(j + 1, code.length)
                sb.append(code, i, end)
                i = end
                continue
            }
            if (c == '/') {
                if (i + 1 < code.length && (code[i + 1] == '/' || code[i + 1] == '*')) {
                    sb.append(c)
                    i++
                    continue
                }

                // The pattern body is collected without its delimiters; escaped characters are
                // kept in pairs, and a slash inside [...] does not end the literal, so /[/]/ reads
                // as one regex.
                val regexSb = StringBuilder()
                var j = i + 1
                var inClass = false
                var foundEnd = false
                while (j < code.length) {
                    val cur = code[j]
                    // A line break before the closing slash means this slash does not start a
                    // regex literal, and nothing is rewritten.
                    if (cur == '\n' || cur == '\r') break
                    if (cur == '\\') {
                        regexSb.append(cur)
                        if (j + 1 < code.length) {
                            regexSb.append(code[j + 1])
                            j++
                        }
                    } else if (cur == '[') {
                        regexSb.append(cur)
                        inClass = true
                    } else if (cur == ']') {
                        regexSb.append(cur)
                        inClass = false
                    } else if (cur == '/' && !inClass) {
                        foundEnd = true
                        break
                    } else {
                        regexSb.append(cur)
                    }
                    j++
                }

                if (foundEnd) {
                    // Only a lone 's' flag is handled
                    val k = j + 1
                    if (k < code.length && code[k] == 's') {
                        // At the end of the text afterFlag is a space, so /x/s as the last token
                        // still qualifies; s followed by a letter, digit or underscore is not
                        // treated as a flag.
                        val afterFlag = if (k + 1 < code.length) code[k + 1] else ' '
                        if (!Character.isLetterOrDigit(afterFlag) && afterFlag != '_') {
                            // Replace un-escaped '.' outside brackets with '[\s\S]'
                            val rawPattern = regexSb.toString()
                            val pSb = StringBuilder()
                            var outInClass = false
                            var m = 0
                            while (m < rawPattern.length) {
                                val cPattern = rawPattern[m]
                                // Escape pairs are copied untouched and dots inside a class
                                // already match only a dot, so /a\.b[.]c.d/s becomes
                                // /a\.b[.]c[\s\S]d/.
                                if (cPattern == '\\') {
                                    pSb.append(cPattern)
                                    if (m + 1 < rawPattern.length) {
                                        pSb.append(rawPattern[m + 1])
                                        m++
                                    }
                                } else if (cPattern == '[') {
                                    pSb.append(cPattern)
                                    outInClass = true
                                } else if (cPattern == ']') {
                                    pSb.append(cPattern)
                                    outInClass = false
                                } else if (cPattern == '.' && !outInClass) {
                                    pSb.append("[\\s\\S]")
                                } else {
                                    pSb.append(cPattern)
                                }
                                m++
                            }

                            // The rewritten literal carries no flags, and scanning resumes just
                            // after the s.
                            val newRegex = "/" + pSb.toString() + "/"
                            sb.append(newRegex)
                            i = k + 1
                            continue
                        }
                    }
                }
            }
            sb.append(c)
            i++
        }
        return sb.toString()
    }

    /**
     * Copies the source while tracking quotes and comments, and rewrites each ?? found outside
     * them into a conditional on != null, which in JavaScript is true for neither null nor
     * undefined. Example: var n = opts.size ?? 10; becomes var n = (opts.size != null ? opts.size
     * : 10);.
     */
    private fun replaceNullishCoalescing(src: String): String {
        val sb = StringBuilder()
        var idx = 0
        var inSingle = false
        var inDouble = false
        var inLineComment = false
        var inBlockComment = false
        while (idx < src.length) {
            val c = src[idx]
            // At the last character nextC is NUL, so the two-character checks need no separate
            // bounds test.
            val nextC = if (idx + 1 < src.length) src[idx + 1] else '\u0000'

            if (inLineComment) {
                sb.append(c)
                if (c == '\n') inLineComment = false
                idx++
                continue
            }
            if (inBlockComment) {
                sb.append(c)
                if (c == '*' && nextC == '/') {
                    sb.append('/')
                    idx += 2
                    inBlockComment = false
                    continue
                }
                idx++
                continue
            }
            // Escape pairs inside strings are copied together so an escaped quote does not toggle
            // string state.
            if (c == '\\' && (inSingle || inDouble)) {
                sb.append(c)
                if (idx + 1 < src.length) {
                    sb.append(src[idx + 1])
                    idx += 2
                    continue
                }
                idx++
                continue
            }
            if (c == '\'' && !inDouble) {
                sb.append(c)
                inSingle = !inSingle
                idx++
                continue
            }
            if (c == '"' && !inSingle) {
                sb.append(c)
                inDouble = !inDouble
                idx++
                continue
            }
            // Only the first / of a comment opener is copied here; the next character is copied by
            // the comment branch on the following step.
            if (c == '/' && nextC == '/' && !inSingle && !inDouble) {
                sb.append(c)
                inLineComment = true
                idx++
                continue
            }
            if (c == '/' && nextC == '*' && !inSingle && !inDouble) {
                sb.append(c)
                inBlockComment = true
                idx++
                continue
            }
            if (c == '?' && nextC == '?' && !inSingle && !inDouble) {
                var j = idx - 1
                while (j >= 0 && src[j] == ' ') j--
                val end = j + 1
                while (j >= 0 && (src[j].isLetterOrDigit() || src[j] == '_' || src[j] == '$' || src[j] == '.' || src[j] == ']' || src[j] == ')')) {
                    j--
                }
                val start = j + 1
                val leftExpr = src.substring(start, end)

                var k = idx + 2
                while (k < src.length && src[k] == ' ') k++
                val startRight = k
                // The right operand runs to the first ;, comma, line break, :, ) or ], so f(a ??
                // b, c) becomes f((a != null ? a : b), c).
                while (k < src.length) {
                    val rc = src[k]
                    if (rc == ';' || rc == ',' || rc == '\n' || rc == '\r' || rc == ':' || rc == ')' || rc == ']') {
                        break
                    }
                    k++
                }
                val rightExpr = src.substring(startRight, k).trimEnd()

                // If either side is empty, the ?? is copied unchanged and scanning moves past both
                // characters.
                if (leftExpr.isNotEmpty() && rightExpr.isNotEmpty()) {
                    // The left operand has already been copied out: it is taken back before the rewrite
                    sb.setLength(sb.length - (idx - start))
                    // Parentheses make the conditional bind as one operand; in the opts.size
                    // example, the ten characters opts.size plus the space are removed from sb
                    // before this append. Scanning resumes at the terminator, which the next step
                    // copies.
                    sb.append("($leftExpr != null ? $leftExpr : $rightExpr)")
                    idx = k
                } else {
                    sb.append("??")
                    idx += 2
                }
            } else {
                sb.append(c)
                idx++
            }
        }
        return sb.toString()
    }
}
