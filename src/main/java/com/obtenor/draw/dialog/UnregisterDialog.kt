/*
 * Asks the user to confirm unregistering by typing a fixed phrase. The confirm button becomes
 * enabled only while the input equals the confirm_text string. Confirm calls confirmListener, if
 * one is set, and then dismisses the dialog; cancel only dismisses.
 */
package com.obtenor.draw.dialog

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.obtenor.draw.R

class UnregisterDialog @JvmOverloads constructor(context: Context) :
    AlertDialog(context, R.style.XDialog) {
    private var cancel: View? = null
    private var confirm: View? = null
    private var etEnter: EditText? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.unregister_dialog_layout)
        // Clearing these window flags lets the dialog take focus and the input method, so the
        // EditText can get the soft keyboard.
        window?.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        cancel = findViewById(R.id.cancel)
        confirm = findViewById(R.id.confirm)
        etEnter = findViewById(R.id.et_confirm_delete)
        cancel?.setOnClickListener {
            dismiss()
        }
        // The listener runs before dismiss, so it still sees the dialog showing; with no listener
        // set, confirm just closes the dialog.
        confirm?.setOnClickListener {
            if(confirmListener != null){
                confirmListener?.onClick(it)
            }
            dismiss()
        }
        // The phrase is read once at creation and compared on every edit.
        val text = context.getString(R.string.confirm_text)
        etEnter?.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Confirm is only enabled once the typed text matches the confirmation text
                val confirmText = etEnter?.text.toString()
                confirm?.isEnabled = confirmText == text
            }

        })
    }

    var confirmListener: View.OnClickListener? = null
}
