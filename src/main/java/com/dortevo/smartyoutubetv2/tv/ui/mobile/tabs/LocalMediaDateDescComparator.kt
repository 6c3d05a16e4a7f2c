/*
 * Sorts local media items newest first by comparing dateAdded with the two arguments swapped, so a
 * later date comes ahead.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs

import java.util.Comparator

private class LocalMediaDateDescComparator<T> : Comparator<MobileLocalVideosFragment.LocalMediaItem> {
    override fun compare(o1: MobileLocalVideosFragment.LocalMediaItem, o2: MobileLocalVideosFragment.LocalMediaItem): Int =
        compareValues(o2.dateAdded, o1.dateAdded)
}
