/*
 * Adapts the activity's channel category filter into a no-argument callable.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player

class FilterChannelsByCategoryAction(private val activity: MobileIptvPlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.filterChannelsByCategory()
    }
}
