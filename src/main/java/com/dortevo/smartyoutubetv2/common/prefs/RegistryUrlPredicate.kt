/*
 * Matches a registry whose url equals the given one, ignoring letter case.
 */
package com.dortevo.smartyoutubetv2.common.prefs

import com.dortevo.smartyoutubetv2.common.plugin.models.JsonRegistry

internal class RegistryUrlPredicate(private val url: String) : (JsonRegistry) -> Boolean {
    override fun invoke(it: JsonRegistry): Boolean = it.url.equals(url, ignoreCase = true)
}
