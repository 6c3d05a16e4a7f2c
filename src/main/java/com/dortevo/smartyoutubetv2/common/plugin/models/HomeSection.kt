/*
 * Mutable holder for one home section's slug, title, layout and path.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

class HomeSection(
    var slug: String = "",
    var title: String = "",
    var type: String = "Horizontal",
    var path: String = "danh-sach"
)
