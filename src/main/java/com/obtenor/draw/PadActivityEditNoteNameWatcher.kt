/*
 * Keeps a note-name dialog's confirm button disabled until the name field holds text, and hides
 * the tip text on every edit. Only afterTextChanged acts, and it reads the EditText rather than
 * the passed Editable.
 */
package com.obtenor.draw

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

internal class PadActivityEditNoteNameWatcher(
    private val mTipsText: TextView,
    private val mConfirm: Button,
    private val mNoteName: EditText
) :
    TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        mTipsText.visibility = View.GONE
        mConfirm.isEnabled = false
        val name = mNoteName.text.toString()
        if (name.isEmpty() || name == "") {
            return
        }
        mConfirm.isEnabled = true
    }
}
