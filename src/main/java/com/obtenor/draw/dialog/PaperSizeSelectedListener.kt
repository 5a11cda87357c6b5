/*
 * Reacts to the paper-size picker. Positions 0 to 5 load fixed page dimensions from NoteInfo.
 * Position 6 unlocks the width and height fields for manual entry and shows the apply button. The
 * resulting size is written to the dialog's current page through the page manager. The
 * first-selection flag, the chosen size and the original position are held in Ref boxes, so the
 * dialog sees every update.
 */
package com.obtenor.draw.dialog

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import kotlin.jvm.internal.Ref

class PaperSizeSelectedListener(
        private val firstSelect: Ref.BooleanRef,
        private val etWidth: EditText,
        private val etHeight: EditText,
        private val applyView: View,
        private val width: Ref.IntRef,
        private val height: Ref.IntRef,
        private val dialog: BackgroundSettingsDialog,
        private val originPosition: Ref.IntRef,
        private val restoreView: View?,
        private val panelManager: PanelManager
) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(view: AdapterView<*>?) {
    }

    override fun onItemSelected(view: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
        // The first callback is ignored, so the selection made while the dialog opens does not
        // resize the page.
        if (firstSelect.element) {
            firstSelect.element = false
            return
        }

        if (position == 6) {
            etWidth.isEnabled = true
            etHeight.isEnabled = true
            // Focus, cursor placement and the soft keyboard are posted to the UI thread, and the
            // cursor is placed after the existing width text.
            Utils.runInUIThread {
                etWidth.requestFocus()
                etWidth.setSelection(etWidth.text.toString().length)
                (dialog.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(etWidth, InputMethodManager.SHOW_IMPLICIT)
            }
            applyView.show()
        } else {
            etWidth.isEnabled = false
            etHeight.isEnabled = false
            applyView.hide()
        }

        // For position 6, width and height keep their previous values. The fields therefore start
        // from the last size, and the page is set to that size again.
        when (position) {
            0 -> {
                width.element = NoteInfo.A3_Page.width
                height.element = NoteInfo.A3_Page.height
            }
            1 -> {
                width.element = NoteInfo.A4_Page.width
                height.element = NoteInfo.A4_Page.height
            }
            2 -> {
                width.element = NoteInfo.A5_Page.width
                height.element = NoteInfo.A5_Page.height
            }
            3 -> {
                width.element = NoteInfo.B3_Page.width
                height.element = NoteInfo.B3_Page.height
            }
            4 -> {
                width.element = NoteInfo.B4_Page.width
                height.element = NoteInfo.B4_Page.height
            }
            5 -> {
                width.element = NoteInfo.B5_Page.width
                height.element = NoteInfo.B5_Page.height
            }
        }

        etWidth.setText(width.element.toString())
        etHeight.setText(height.element.toString())

        dialog.handlePage?.let {
            // The redraw and the change notification run only when setPageSize reports that the
            // size changed.
            if (panelManager.pageManager.setPageSize(it, width.element, height.element)) {
                panelManager.reDraw()
                panelManager.reDrawBackground()
                panelManager.triggerActionChanged()
            }
        }

        //与原始规格不同时显示恢复按钮
        if (position != originPosition.element) {
            // Returning to the original position does not hide the restore view again.
            restoreView?.show()
        }
    }
}
