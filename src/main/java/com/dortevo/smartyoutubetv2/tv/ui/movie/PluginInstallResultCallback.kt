package com.dortevo.smartyoutubetv2.tv.ui.movie

import android.view.View

import com.dortevo.smartyoutubetv2.common.plugin.models.PluginSource

/**
 * Reports a plugin install result to the dialog. The handling is posted to the dialog's handler,
 * which hides the loading progress, then either toasts success and redraws the plugin list at the
 * given key and index, or toasts failure.
 */
internal class PluginInstallResultCallback(
    private val dialog: JsonSourceManagerDialog,
    private val item: PluginSource,
    private val targetItemKey: String,
    private val currentIdx: Int
) : Function1<Boolean, Unit> {

    override operator fun invoke(success: Boolean) {
        dialog.handler.post {
            dialog.loadingProgress.visibility = View.GONE
            if (success) {
                dialog.showToast("Đã cài đặt: ${item.name}")
                dialog.renderPluginsList(targetItemKey, currentIdx)
            } else {
                dialog.showToast("Cài đặt thất bại: ${item.name}")
            }
        }
    }
}
