/*
 * Matches a plugin source whose scriptUrl equals the given string exactly, case-sensitively.
 */
package com.dortevo.smartyoutubetv2.common.prefs

import com.dortevo.smartyoutubetv2.common.plugin.models.PluginSource

internal class LocalSourceScriptUrlPredicate(private val scriptUrl: String) : (PluginSource) -> Boolean {
    override fun invoke(it: PluginSource): Boolean = it.scriptUrl == scriptUrl
}
