/*
 * Matches a source when one string equals its url, scriptUrl, non-empty id or name, so a caller
 * can look it up by any of them.
 */
package com.dortevo.smartyoutubetv2.common.prefs

import android.text.TextUtils
import com.dortevo.smartyoutubetv2.common.plugin.models.PluginSource

internal class SourceMatchesUrlPredicate(private val url: String) : (PluginSource) -> Boolean {
    override fun invoke(it: PluginSource): Boolean = TextUtils.equals(it.url, url) ||
            TextUtils.equals(it.scriptUrl, url) ||
            it.id.isNotEmpty() && TextUtils.equals(it.id, url) ||
            TextUtils.equals(it.name, url)
}
