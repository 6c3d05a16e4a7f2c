package com.dortevo.smartyoutubetv2.common.m3u

import android.util.Base64
import android.util.Log

import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Giải mã M3U playlist được mã hoá AES-256-CBC.
 *
 * Format ciphertext (base64): 16 bytes IV || PKCS5 encrypted text.
 * Key = SHA-256(token), mặc định token = PlaylistAuth.getToken().
 *
 * Nếu input đã là plaintext (bắt đầu bằng `#EXTM3U` hoặc chứa `#EXTINF`), trả về bản đã trim.
 * Nếu decrypt lỗi, trả về input gốc (fail-safe) và log.
 */
object PlaylistDecryptor {
    private const val TAG = "PlaylistDecryptor"
    private const val ALGORITHM = "AES/CBC/PKCS5Padding"

    @JvmStatic
    fun decryptIfNeeded(content: String?, token: String? = null): String {
        if (content.isNullOrBlank()) return ""
        val trimmed = content.trim()
        // Đã là plaintext M3U → return ngay
        if (trimmed.startsWith("#EXTM3U", ignoreCase = true) || trimmed.contains("#EXTINF", ignoreCase = true)) {
            return trimmed
        }
        val tk = token ?: PlaylistAuth.getToken()
        return try {
            val raw = Base64.decode(trimmed, Base64.DEFAULT)
            // With 16 bytes or fewer, nothing is left after the IV. For example, 48 bytes split
            // into a 16-byte IV and 32 ciphertext bytes.
            if (raw.size <= 16) return trimmed
            val iv = raw.copyOfRange(0, 16)
            val cipherBytes = raw.copyOfRange(16, raw.size)
            val sha = MessageDigest.getInstance("SHA-256")
            // SHA-256 always yields 32 bytes, which selects AES-256 whatever the token length.
            val key = sha.digest(tk.toByteArray(Charsets.UTF_8))
            val secret = SecretKeySpec(key, "AES")
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, secret, IvParameterSpec(iv))
            val plain = cipher.doFinal(cipherBytes)
            val result = String(plain, Charsets.UTF_8)
            // A wrong key usually fails padding and lands in the catch. This check rejects output
            // that unpadded by chance but is not a playlist.
            if (!result.contains("#EXTM3U", ignoreCase = true) && !result.contains("#EXTINF", ignoreCase = true)) {
                Log.w(TAG, "Decrypted text does not contain M3U header, returning original")
                return trimmed
            }
            Log.d(TAG, "Successfully decrypted AES-256 M3U playlist (${result.length} chars)")
            result
        } catch (e: Exception) {
            Log.e(TAG, "Decryption failed: ${e.message}")
            // Invalid Base64, bad padding and key errors all return the trimmed input.
            trimmed
        }
    }
}
