/*
 * Confirmation dialog on the panel's context that passes confirm and cancel clicks to optional
 * listeners, closes itself afterward and exposes the state of a never checkbox.
 */
package com.obtenor.paint.others

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.obtenor.paint.R
import com.obtenor.paint.core.PanelManager
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

open class ScanOcrDialog(panelManager: PanelManager) : AlertDialog(panelManager.context, R.style.RDialog) {

    private var panelManager = panelManager

    var confirmListener: View.OnClickListener? = null
    var cancelListener: View.OnClickListener? = null

    /**
     * False when the checkbox is absent, including before onCreate sets the content view.
     */
    fun isNever() = findViewById<CheckBox>(R.id.never)?.isChecked ?: false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clearing these window flags lets the dialog take focus and keyboard input.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        setContentView(R.layout.scan_ocr)
        setCanceledOnTouchOutside(true)
        // The listener runs before dismiss and click tracking.
        findViewById<View>(R.id.confirm)?.setOnClickListener { v ->
            confirmListener?.onClick(v)
            dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        findViewById<View>(R.id.cancel)?.setOnClickListener { v ->
            cancelListener?.onClick(v)
            dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
    }
}
