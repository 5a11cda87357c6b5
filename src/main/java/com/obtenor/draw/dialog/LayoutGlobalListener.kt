/*
 * Delays the dialog's template loading until the recycler has finished its first layout.
 */
package com.obtenor.draw.dialog

import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.paint.utils.Utils

/**
 * 布局完成后，在后台线程加载默认模版并更新模版
 */
class LayoutGlobalListener(private val content: RecyclerView, private val dialog: BackgroundSettingsDialog) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The listener removes itself first, so later layout passes do not start another load.
        content.viewTreeObserver.removeOnGlobalLayoutListener(this)
        Utils.runInNewThread {
            dialog.loadDefaultTemplate()
            dialog.updateTemplates()

        }
    }
}
