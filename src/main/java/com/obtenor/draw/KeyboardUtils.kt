package com.obtenor.draw

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {
    /** Hides the soft keyboard a dialog's window has open (used when the dialog is dismissed). */
    @JvmStatic
    fun hideKeyboard(dialog: DialogInterface?) {
        val window = (dialog as? Dialog)?.window ?: return
        val view = window.currentFocus ?: window.decorView
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
