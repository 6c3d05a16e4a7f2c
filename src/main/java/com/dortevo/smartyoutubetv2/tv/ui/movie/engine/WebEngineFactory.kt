/*
 * create hands out the WebView engine. init builds the WebView with scripts, DOM storage, autoplay
 * and mixed content turned on, and it routes page, progress and error events to the Callback.
 * Every navigation and every resource request is first offered to shouldInterceptAd. The other
 * methods forward to the WebView and do nothing before init or after destroy.
 */
package com.dortevo.smartyoutubetv2.tv.ui.movie.engine

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

object WebEngineFactory {
    @JvmStatic
    fun create(): WebEngine = SystemWebEngine()
}

/** The WebEngine over Android's WebView. */
private class SystemWebEngine : WebEngine {
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun init(activity: Activity, userAgent: String?, callback: WebEngine.Callback) {
        val view = WebView(activity)
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // A null or empty agent keeps the WebView's default.
            if (!userAgent.isNullOrEmpty()) userAgentString = userAgent
        }
        view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(v: WebView?, url: String?) = callback.onPageFinished(url)

            // True cancels the navigation, so a blocked link is not followed; a missing request is
            // checked as an empty URL.
            override fun shouldOverrideUrlLoading(v: WebView?, request: WebResourceRequest?): Boolean =
                callback.shouldInterceptAd(request?.url?.toString() ?: "")

            override fun shouldInterceptRequest(v: WebView?, request: WebResourceRequest?): WebResourceResponse? =
                if (callback.shouldInterceptAd(request?.url?.toString() ?: ""))
                    // A blocked resource gets an empty body instead of the network reply; null
                    // lets the WebView load it as usual.
                    WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
                else null

            override fun onReceivedError(v: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame errors are reported; a null request also counts, since null !=
                // false holds.
                if (request?.isForMainFrame != false) callback.onReceivedError()
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(v: WebView?, newProgress: Int) = callback.onProgressChanged(newProgress)
        }
        webView = view
    }

    override fun getView(): View? = webView

    override fun loadUrl(url: String) { webView?.loadUrl(url) }

    override fun loadUrl(url: String, headers: Map<String, String>) { webView?.loadUrl(url, headers) }

    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String, encoding: String, historyUrl: String?) {
        webView?.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    override fun evaluateJavascript(script: String, callback: ((String?) -> Unit)?) {
        // The Kotlin lambda is wrapped in a ValueCallback; with no callback the script's result is
        // dropped.
        webView?.evaluateJavascript(script, callback?.let { cb -> android.webkit.ValueCallback<String> { cb(it) } })
    }

    override fun addJavascriptInterface(obj: Any, name: String) {
        webView?.addJavascriptInterface(obj, name)
    }

    override fun onPause() { webView?.onPause() }

    override fun onResume() { webView?.onResume() }

    override fun destroy() {
        // The view is taken out of its parent before destroy, and the field is cleared so later
        // calls do nothing.
        webView?.let { (it.parent as? android.view.ViewGroup)?.removeView(it); it.destroy() }
        webView = null
    }
}
