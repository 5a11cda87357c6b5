/*
 * Shows a text-input dialog whose message, hint and button labels come from the public properties.
 * onCreate reads those properties once, so set them before the dialog is first shown. Both buttons
 * pass the current text to onEditorDoneListener with a cancel flag and close the dialog. Tapping
 * the root view or outside it closes the dialog with no callback.
 */
package com.obtenor.draw.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obtenor.draw.R
import com.obtenor.paint.utils.show

class EditorDialog(context: Context) : AlertDialog(context, R.style.XDialog) {
    var messageResource: Int? = null
    var messageString:String? = null
    var confirmResource: Int? = null
    var cancelResource:Int? = null
    var editorHint: Int? = null
    var onEditorDoneListener: OnEditorDoneListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared so the window can take focus and the soft keyboard can show for the EditText.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)


        setContentView(R.layout.editor_dialog)
        setCanceledOnTouchOutside(true)
        findViewById<View>(R.id.root)?.setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.message)?.let {
            messageResource?.let { res -> it.setText(res) }
            // Applied after the resource, so a set messageString wins when both are given.
            messageString?.let { str -> it.text = str }
        }

        val editText = findViewById<EditText>(R.id.editor)
        editorHint?.let { editText?.setHint(it) }

        findViewById<Button>(R.id.cancel)?.let { btn ->
            cancelResource?.let { btn.setText(it)}

            btn.setOnClickListener {
                // Cancel reports before dismissing, while confirm below dismisses first and then
                // reports. Both pass the text as typed, even if it is empty.
                onEditorDoneListener?.onDone(true, editText!!.text.toString())
                dismiss()
            }
        }

        findViewById<Button>(R.id.confirm)?.let { btn ->
            confirmResource?.let { btn.setText(it) }
            btn.setOnClickListener {
                dismiss()
                onEditorDoneListener?.onDone(false, editText!!.text.toString())
            }
        }
    }

    /**
     * Looks the button up in the layout that onCreate sets, so it only has an effect once the
     * dialog has been shown; before that nothing happens.
     */
    fun showMidButton(textResource: Int, listener: View.OnClickListener) {
        findViewById<Button>(R.id.middle)?.let {
            it.show()
            it.setText(textResource)
            it.setOnClickListener(listener)
        }
    }

    interface OnEditorDoneListener {
        fun onDone(isCancel: Boolean, text: String)
    }
}
