/*
 * Lets the web player load pages, run scripts and follow the activity lifecycle without depending
 * on a concrete web view. Callback reports page events back and decides which URLs are blocked.
 */
package com.dortevo.smartyoutubetv2.tv.ui.movie.engine

import android.app.Activity
import android.view.View

/** The web page engine that WebPlayerActivity drives. */
interface WebEngine {
    interface Callback {
        fun onPageFinished(url: String?)
        fun onProgressChanged(progress: Int)
        fun onReceivedError()
        /**
         * Returning true blocks the URL.
         */
        fun shouldInterceptAd(url: String): Boolean
    }

    fun init(activity: Activity, userAgent: String?, callback: Callback)
    fun getView(): View?
    fun loadUrl(url: String)
    fun loadUrl(url: String, headers: Map<String, String>)
    fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String, encoding: String, historyUrl: String?)
    fun evaluateJavascript(script: String, callback: ((String?) -> Unit)? = null)
    fun addJavascriptInterface(obj: Any, name: String)
    fun onPause()
    fun onResume()
    fun destroy()
}
