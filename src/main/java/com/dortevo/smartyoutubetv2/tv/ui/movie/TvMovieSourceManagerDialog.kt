package com.dortevo.smartyoutubetv2.tv.ui.movie

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import kotlin.jvm.JvmStatic

/**
 * Opens the source manager dialog and, when the context is a FragmentActivity, runs onDismiss once
 * that manager fragment is destroyed while being removed. Pending transactions are executed first
 * so the fragment tagged json_source_manager can be found at once; if it is not found, onDismiss
 * never runs. The lifecycle callback unregisters itself on that fragment's first destruction, even
 * one where the fragment is not being removed.
 */
object TvMovieSourceManagerDialog {

    @JvmStatic
    fun show(context: Context, onDismiss: Runnable? = null) {
        JsonSourceManagerDialog.show(context, false)
        // onDismiss runs once the manager is closed (removed), not when show returns.
        val fm = (context as? FragmentActivity)?.supportFragmentManager ?: return
        fm.executePendingTransactions()
        val manager = fm.findFragmentByTag("json_source_manager") ?: return
        fm.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f !== manager) return
                fm.unregisterFragmentLifecycleCallbacks(this)
                if (f.isRemoving) onDismiss?.run()
            }
        }, false)
    }
}
