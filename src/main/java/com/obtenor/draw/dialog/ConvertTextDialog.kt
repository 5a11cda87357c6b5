/*
 * Shows the given text in an editable field with two actions. Copy puts the original string on the
 * clipboard. Convert, shown only when canConvert is true, turns the edited text into a text box
 * through the selection manager and closes the dialog if creation succeeds.
 */
package com.obtenor.draw.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.obtenor.draw.R
import com.obtenor.draw.utils.PopToast
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.hide

class ConvertTextDialog(val manager: PanelManager,
                        val info: String,
                        context: Context,
                        val canConvert: Boolean = false ) : AlertDialog(context, R.style.XDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        setContentView(R.layout.convert_text_layout)
        window?.setWindowAnimations(R.style.DialogShow)

        setCanceledOnTouchOutside(true)

        val edit = findViewById<EditText>(R.id.info)
        edit!!.setText(info)

        val convert = findViewById<View>(R.id.convert_to_textbox)
        if (!canConvert && convert != null){
            convert.hide()
        }

        val copy = findViewById<View>(R.id.copy_to_clipboard)
        copy?.setOnClickListener {
            val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the info passed to the constructor, not any edits made in the field.
            val clip = ClipData.newPlainText("document", info)
            cmb.setPrimaryClip(clip)
            PopToast.showAuto(context, R.string.copy_done)
        }

        convert?.setOnClickListener {
            val textList = edit.text.toString().lines()
            var newTex = ""
            var lines = 0
            for (i in 0..textList.size - 1) {
                var line = textList[i]
                if (!(line.isEmpty() && (i == 0 || i == textList.size - 1)))/*删除首尾空行*/{
                    if (lines != 0)
                        newTex += "\n"
                    newTex += line
                    lines++
                }
            }
            // A field holding only an empty string keeps no lines, so a toast is shown and no text
            // box is created.
            if (newTex.isEmpty() || lines == 0){
                PopToast.showAuto(context, R.string.cannot_be_empty)

                return@setOnClickListener
            }
            // The dialog stays open when createTextBox returns false.
            if (manager.selectionManager.createTextBox(newTex,lines)){
                dismiss()
            }
        }
    }

}
