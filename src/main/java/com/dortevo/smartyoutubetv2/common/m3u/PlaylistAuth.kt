package com.dortevo.smartyoutubetv2.common.m3u

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import java.security.MessageDigest

/**
 * Cung cấp auth headers cho các URL thuộc host protected.
 *
 *  - X-Auth-Token : decode từ hằng số trong APK (key 0x5A = 90)
 *  - X-App-Signature : SHA-256 signature của app đang chạy
 */
object PlaylistAuth {
    private const val TAG = "PlaylistAuth"

    // Token đã encode (hex) bằng quy tắc XOR với key 0x5A
    private const val TOKEN_ENCODED = "3e396f6f686b3c6b3c3f6e6b6b3e6c3c683f62693968383c6a6e6d3e6c68636e"
    private const val TOKEN_KEY = 0x5A

    // Hosts cần auth headers
    private val PROTECTED_HOSTS = arrayOf(
        "playlist-proxy-one.example",
        "playlist-proxy-two.example"
    )

    @Volatile private var sContext: Context? = null
    @Volatile private var sSignature: String? = null

    @JvmStatic
    fun init(context: Context) {
        // Only the first call takes effect. Keeping the application context stops this singleton
        // from holding a short-lived Activity.
        if (sContext == null) sContext = context.applicationContext
    }

    /** true nếu URL chứa một host trong danh sách protected. */
    fun isProtectedUrl(url: String): Boolean {
        // The host can match anywhere in the string, including the path or query, not just the
        // authority part.
        for (host in PROTECTED_HOSTS) if (url.contains(host)) return true
        return false
    }

    /** Trả về map headers cần gắn vào request. */
    fun buildHeaders(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        map["X-Auth-Token"] = decodeToken()
        val sig = getSignature()
        // The token header is always sent. The signature header is left out when no signature can
        // be read.
        if (sig != null) map["X-App-Signature"] = sig
        return map
    }

    fun getToken(): String = decodeToken()

    /** Decode token từ hằng số (XOR từng byte hex). */
    fun decodeToken(): String {
        val sb = StringBuilder()
        var i = 0
        // Each two hex digits become one char, so the 64-digit constant gives 32 chars and an odd
        // trailing digit is skipped. For example, "00" becomes 0x5A.
        while (i + 1 < TOKEN_ENCODED.length) {
            val byte = TOKEN_ENCODED.substring(i, i + 2).toInt(16)
            sb.append((byte xor TOKEN_KEY).toChar())
            i += 2
        }
        return sb.toString()
    }

    /** SHA-256 signature của chính app này (lấy từ PackageManager). */
    fun getSignature(): String? {
        // The result is cached only after success, so a failed lookup, or one made before init, is
        // retried on the next call.
        sSignature?.let { return it }
        val ctx = sContext ?: return null
        return try {
            val pm = ctx.packageManager
            val pkg = ctx.packageName
            // GET_SIGNATURES is deprecated from API 28, so the signing-certificate API is used
            // there. Only the first signer is hashed.
            val sigBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                info.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                info.signatures?.firstOrNull()?.toByteArray()
            } ?: return null
            val d = MessageDigest.getInstance("SHA-256")
            val hash = d.digest(sigBytes)
            // This gives lowercase hex with two digits per byte, so 32 hash bytes make 64 chars.
            val hex = hash.joinToString("") { "%02x".format(it) }
            sSignature = hex
            Log.d(TAG, "app signature: $hex")
            hex
        } catch (e: Exception) {
            Log.e(TAG, "signature error: ${e.message}")
            null
        }
    }
}
