package com.dortevo.smartyoutubetv2.common.prefs

import com.sun.net.httpserver.HttpServer
import webhost.OPhimHandler
import webhost.StubWebHost
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * For the movie-source tests: the stand-in web host with its OPhim API, a local server on
 * 127.0.0.1 for the files a user types the URL of (registries, plugin scripts), and fresh singletons.
 */
object PluginTestSite {
    val files = ConcurrentHashMap<String, String>()
    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = files[ex.requestURI.path]?.toByteArray()
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { ex.responseBody.use { out -> out.write(it) } }
                ex.close()
            }
            start()
        }
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun demoScript(): String = javaClass.getResource("/plugins/demo.js")!!.readText()

    fun start() {
        StubWebHost.start()
        OPhimHandler.register()
        files.clear()
        for (single in listOf(PluginManager::class.java, MovieHistoryManager::class.java)) {
            single.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    fun <T> await(call: ((T) -> Unit) -> Unit): T? {
        val latch = CountDownLatch(1)
        var result: T? = null
        call { result = it; latch.countDown() }
        latch.await(30, TimeUnit.SECONDS)
        return result
    }
}
