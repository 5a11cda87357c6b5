/*
 * Runs a dialog that sets, changes or removes the password of the note open in a PanelManager. At
 * construction it records the note path, and onCreate uses NoteFileHelper.hasPassword to choose
 * between "set" and "change" mode; in "set" mode the old-password field is hidden. On confirm, the
 * old password is checked if one exists. Empty new and confirm fields then remove the password;
 * otherwise the two must match and be 6–20 characters long. Before any password is stored, the
 * note's cached thumbnails are deleted. Then noteFileManager saves and the listener is told. The
 * optional resource fields must be assigned before the dialog is first shown, because onCreate
 * reads them.
 */
package com.obtenor.draw.dialog

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import java.io.File

open class NotePasswordDialog(context: Context, private val panelManager: PanelManager) :
        AlertDialog(context, R.style.XDialog) {
    /**
     * Captured once in init, so hasPassword and checkPassword test the note that was open when the
     * dialog was built.
     */
    private val notePath: String
    var editorHint: Int? = null
    var messageResource: Int? = null
    var messageString: String? = null
    var confirmResource: Int? = null
    var cancelResource: Int? = null
    var onEditorDoneListener: OnEditorDoneListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.note_password_dialog)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            setGravity(Gravity.TOP)
            val lp = this.attributes
            lp.y = this@NotePasswordDialog.context.resources.getDimensionPixelSize(R.dimen.default_padding_x16)
            this.attributes = lp
        }

        val hasPassword = NoteFileHelper.hasPassword(notePath)
        findViewById<TextView>(R.id.message)?.apply {
            if (hasPassword) {
                setText(R.string.change_note_password)
            } else {
                setText(R.string.set_note_password)
            }
        }
        val editText = findViewById<EditText>(R.id.file_name)
        // The left button reports cancel=true along with the file_name text and then closes.
        findViewById<Button>(R.id.left)?.apply {
            cancelResource?.let { setText(it) }
            setOnClickListener {
                onEditorDoneListener?.onDone(true, editText!!.text.toString())
                dismiss()
            }
        }
        editorHint?.let { editText?.setHint(it) }

        // If any of these views is missing from the layout, setup stops here and the confirm
        // button gets no handler.
        val old = findViewById<EditText>(R.id.old_password) ?: return
        val newPwd = findViewById<EditText>(R.id.new_password) ?: return
        val confirm = findViewById<EditText>(R.id.confirm_password) ?: return
        val hintMessage = findViewById<TextView>(R.id.hint_message) ?: return

        if (!hasPassword) {
            hide(old)
            newPwd.setHint(R.string.hint_input_password)
        }

        var newStr = newPwd.text.toString()
        var confirmStr = confirm.text.toString()

        // The first state matches unchecked, drawn in gray; the second matches checked, drawn in
        // the app colour.
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
        val colors = intArrayOf(Color.GRAY, context.getColor(R.color.app_color))

        findViewById<CheckBox>(R.id.password_null)!!.apply {
            this.buttonTintList = ColorStateList(states, colors)
            // Either branch leaves both fields empty, so ticking the box and confirming takes the
            // password-removal path below.
            this.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    newPwd.setText("")
                    confirm.setText("")
                } else {
                    newPwd.setText(null)
                    confirm.setText(null)
                }
            }
        }

        findViewById<Button>(R.id.confirm)?.apply {
            confirmResource?.let { setText(it) }
            setOnClickListener {
                // The fields are read again at click time; the values captured when the dialog was
                // created are not used.
                newStr = newPwd.text.toString()
                confirmStr = confirm.text.toString()

                // The old password is checked before anything else, so a wrong old password blocks
                // both removal and change.
                if (hasPassword && !NoteFileHelper.checkPassword(notePath, old.text.toString())) {
                    show(hintMessage)
                    hintMessage.setText(R.string.open_file_wrong_password)
                    return@setOnClickListener
                }

                // The thumbnail cache is keyed on the manager's current notePath, read when the
                // button is clicked.
                val path = panelManager.notePath

                // Both fields empty: remove the password
                if (newStr.isEmpty() && confirmStr.isEmpty()) {
                    try {
                        // Cached previews are stored under NOTE_THUMB as the MD5 of the path, with
                        // a "_little" variant. Both are deleted, and any exception is ignored so
                        // the password update still goes ahead.
                        val file = File(BaseActivity.NOTE_THUMB + Utils.getMD5(path))
                        if (file.exists()) {
                            file.delete()
                        }
                        val littleFile = File(BaseActivity.NOTE_THUMB + Utils.getMD5(path) + "_little")
                        if (littleFile.exists()) {
                            littleFile.delete()
                        }
                    } catch (e: Exception) {
                    }

                    // An empty string clears the password. On this path the dialog closes without
                    // calling onEditorDoneListener.
                    panelManager.noteFileManager.setPassword("")
                    panelManager.noteFileManager.save()
                    dismiss()
                    return@setOnClickListener
                }

                // Matching is checked before length, so "abc"/"abd" reports a mismatch, while
                // "abc"/"abc" gets past this check and fails the length rule.
                if (newStr != confirmStr) {
                    show(hintMessage)
                    hintMessage.setText(R.string.password_do_not_match)
                    return@setOnClickListener
                }

                // The allowed range is 6 to 20 characters inclusive: "abcdef" passes, and a
                // 21-character password is rejected.
                if (newStr.length < 6 || newStr.length > 20) {
                    show(hintMessage)
                    hintMessage.setText(R.string.password_limit)
                    return@setOnClickListener
                }


                try {
                    val file = File(BaseActivity.NOTE_THUMB + Utils.getMD5(path))
                    if (file.exists()) {
                        file.delete()
                    }
                    val littleFile = File(BaseActivity.NOTE_THUMB + Utils.getMD5(path) + "_little")
                    if (littleFile.exists()) {
                        littleFile.delete()
                    }
                } catch (e: Exception) {
                }

                panelManager.noteFileManager.setPassword(newStr)
                panelManager.noteFileManager.save()

                dismiss()

                // The listener runs after dismiss with cancel=false and the file_name text, not
                // the password.
                onEditorDoneListener?.onDone(false, editText!!.text.toString())
            }
        }
    }


    /**
     * Shows the middle button with the given text and click listener; it does nothing if
     * findViewById finds no middle button.
     */
    fun showMidButton(resource: Int, listener: View.OnClickListener) {
        val button: Button = findViewById(R.id.middle) ?: return
        button.let {
            show(it)
            it.setText(resource)
            it.setOnClickListener(listener)
        }
    }

    /**
     * cancel is true only from the left button, and false after a password was set or changed.
     */
    interface OnEditorDoneListener {
        fun onDone(cancel: Boolean, text: String)
    }

    init {
        notePath = panelManager.notePath
    }
}
