package com.dortevo.smartyoutubetv2.common.plugin.api

import android.util.Log
import com.dortevo.sharedutils.okhttp.OkHttpManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Blocking HTTP for plugin sources: fetches what the plugins' URLs point at and returns the body,
 * or null on any failure or non-2xx status. Its client derives from the app-wide one, so
 * [reset] picks up a changed network (DNS) setting.
 */
object PluginApiClient {
    private const val TAG = "PluginApiClient"
    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"

    @Volatile
    private var client: OkHttpClient? = null

    private fun client(): OkHttpClient =
        client ?: synchronized(this) {
            client ?: OkHttpManager.instance().client.newBuilder()
                .followRedirects(true).followSslRedirects(true).build().also { client = it }
        }

    fun reset() {
        client = null
    }

    fun fetchContentString(url: String, headers: Map<String, String>? = null): String? =
        execute(url, headers) { it.get() }

    fun fetchContentPost(url: String, body: String, headers: Map<String, String>?): String? {
        val type = if (body.trimStart().startsWith("{")) "application/json" else "application/x-www-form-urlencoded"
        return execute(url, headers) { it.post(body.toRequestBody(type.toMediaType())) }
    }

    private fun execute(url: String, headers: Map<String, String>?, method: (Request.Builder) -> Request.Builder): String? {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        return try {
            val builder = Request.Builder().url(url).header("User-Agent", USER_AGENT)
            headers?.forEach { (k, v) -> builder.header(k, v) }
            client().newCall(method(builder).build()).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string() else null
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetch failed: $url", e)
            null
        }
    }
}
