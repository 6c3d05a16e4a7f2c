package com.dortevo.smartyoutubetv2.common.plugin.api

/**
 * Placeholder until the plugin area's client is merged: only what the DNS settings call.
 */
object PluginApiClient {
    fun reset() {}
}
