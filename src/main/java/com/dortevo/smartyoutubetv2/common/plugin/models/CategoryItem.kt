/*
 * Mutable pair of a display name and a slug, both defaulting to empty strings.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

class CategoryItem(
    var name: String = "",
    var slug: String = ""
)
