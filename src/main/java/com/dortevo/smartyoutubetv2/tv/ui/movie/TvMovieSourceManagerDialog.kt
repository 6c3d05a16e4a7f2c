package com.dortevo.smartyoutubetv2.tv.ui.movie

import android.content.Context

import kotlin.jvm.JvmStatic

object TvMovieSourceManagerDialog {

    @JvmStatic
    fun show(context: Context, onDismiss: Runnable? = null) {
        JsonSourceManagerDialog.show(context, false)
        // onDismiss runs as soon as show returns, not when the dialog closes.
        onDismiss?.run()
    }
}
