package com.dortevo.smartyoutubetv2.common.plugin.models

/**
 * A sort option of a plugin's filter config: display name and the value sent to the plugin.
 */
data class FilterSortItem(
    val name: String = "",
    val value: String = ""
)
