/*
 * Stores one M3U channel's attributes as nullable mutable fields. Helpers derive a logo, a URL
 * stripped of auth parameters, and flags for DRM or token presence, reading fields at call time.
 */
package com.dortevo.smartyoutubetv2.common.m3u.models

data class M3uSource(
    var name: String? = null,
    var url: String? = null,
    var logoUrl: String? = null,
    var groupTitle: String? = null,
    var tvgId: String? = null,
    var tvgName: String? = null,
    var tvgLogo: String? = null,
    var tvgNumber: String? = null,
    var userAgent: String? = null,
    var referrer: String? = null,
    var origin: String? = null,
    var drmLicenseType: String? = null,
    var drmLicenseKey: String? = null,
    var drmUuid: String? = null,
    var manifestType: String? = null,
    var customTags: Map<String, String>? = null,
    var qualities: List<String>? = null,
    var isActive: Boolean = false,
    var playlistSource: String? = null,
    var macToken: String? = null,
    var catchupSource: String? = null,
    var catchupType: String? = null,
    var catchupDays: String? = null,
    var description: String? = null
) {
    /**
     * tvgLogo is used only when logoUrl is null, so an empty logoUrl still wins.
     */
    fun getEffectiveLogoUrl(): String? {
        return logoUrl ?: tvgLogo
    }

    // Strips expires/token/mac/signature query parameters and tidies the leftover separators
    fun getBaseUrl(): String? {
        // Returns null for a null url; key matching is case-sensitive, so TOKEN= stays.
        return url?.let {
            // Example: a?token=x&b=1 becomes a?&b=1, then a?b=1; a?b=1&mac=z keeps a trailing &
            // that a later step strips, giving a?b=1.
            it.replace(Regex("([?&])(expires|token|mac|signature)=[^&]*"), "$1")
                .replace(Regex("&+"), "&")
                .replace("?&", "?")
                .replace(Regex("[?&]$"), "")
        }
    }

    /**
     * True if any of the three DRM fields is set, even to an empty string.
     */
    fun hasDrm(): Boolean {
        return drmLicenseType != null || drmLicenseKey != null || drmUuid != null
    }

    /**
     * Checks raw url text, not parsed keys, so ?xmac=1 also returns true.
     */
    fun hasMacToken(): Boolean {
        return macToken != null || url?.contains("mac=") == true || url?.contains("token=") == true
    }
    
    override fun toString(): String {
        return "M3uSource(name=$name, url=$url, groupTitle=$groupTitle, tvgId=$tvgId)"
    }
}
