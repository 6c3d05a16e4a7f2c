package com.dortevo.smartyoutubetv2.tv.ui.movie

import android.graphics.Color
import android.widget.TextView

/**
 * Colors a tab label from the focus flag passed to invoke: black when focused, otherwise white if
 * the tab is selected, otherwise light gray 0xFFDDDDDD.
 */
internal class TabTextColorUpdater(private val tabView: TextView) : Function1<Boolean, Unit> {

    override operator fun invoke(isFocused: Boolean) {
        if (isFocused) {
            tabView.setTextColor(Color.BLACK)
        } else if (tabView.isSelected) {
            tabView.setTextColor(Color.WHITE)
        } else {
            tabView.setTextColor(0xFFDDDDDD.toInt())
        }
    }
}
