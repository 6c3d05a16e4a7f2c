/*
 * Decides whether two plugin sources count as the same, for example when deduplicating a source
 * list.
 */
package com.dortevo.smartyoutubetv2.common.prefs

import com.dortevo.smartyoutubetv2.common.plugin.models.PluginSource

internal class SourceDuplicatePredicate(private val source: PluginSource) : (PluginSource) -> Boolean {
    /**
     * Since && binds tighter than ||, a match on non-empty id, non-empty scriptUrl, non-null url,
     * or name alone is enough.
     */
    override fun invoke(it: PluginSource): Boolean = it.id.isNotEmpty() && source.id.isNotEmpty() && it.id == source.id ||
            it.scriptUrl.isNotEmpty() && source.scriptUrl.isNotEmpty() && it.scriptUrl == source.scriptUrl ||
            it.url != null && source.url != null && it.url == source.url ||
            it.name == source.name
}
