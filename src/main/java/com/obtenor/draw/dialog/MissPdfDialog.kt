/*
 * Tells the user that a PDF is missing and offers two choices. Confirm dismisses the dialog.
 * Reimport calls the activity's showRefindPdfSelector and leaves the dialog open. refresh lets
 * other code relabel the confirm button from any thread.
 */
package com.obtenor.draw.dialog

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils

open class MissPdfDialog(activity: PadActivity) : AlertDialog(activity, R.style.XDialog) {

    private var activity: PadActivity? = activity

    private var panelManager: PanelManager? = BaseActivity.getActivatedPanelManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Let the dialog take focus and receive input method events
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

        setContentView(R.layout.miss_pdf_dialog)
        setCanceledOnTouchOutside(true)

        findViewById<View?>(R.id.confirm)?.setOnClickListener {
            dismiss()
        }

        // Reimport does not dismiss the dialog, so it stays visible while the selector is shown.
        findViewById<View?>(R.id.reimport)?.setOnClickListener {
            activity?.showRefindPdfSelector()
        }
    }

    /**
     * The update is posted through Utils.runInUIThread so callers can be on a worker thread, and
     * the safe call skips it if the button is not found.
     */
    fun refresh() {
        Utils.runInUIThread {
            findViewById<Button?>(R.id.confirm)?.setText(R.string.confirm)
        }
    }
}
