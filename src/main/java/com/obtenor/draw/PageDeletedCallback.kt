package com.obtenor.draw

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.obtenor.paint.utils.XLog

/**
 * Follows the "page deleted" snackbar of PadActivity, whose action restores the page: logs how it
 * was closed.
 */
class PageDeletedCallback : BaseTransientBottomBar.BaseCallback<Snackbar>() {
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        XLog.dbg("page deleted snackbar dismissed: $event")
    }
}
