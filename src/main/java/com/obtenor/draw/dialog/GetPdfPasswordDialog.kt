/*
 * Asks for the password of an encrypted PDF in a dialog that neither the back key nor an outside
 * touch can close. It is placed near the top of the screen. Each button wrapper calls the listener
 * held in mLeftListener or mRightListener when clicked. onCreate assigns those listeners: left
 * dismisses, and right either shows an inline hint for an empty entry or saves the entry in
 * notePassword and dismisses. A toggle icon switches the field between masked and plain text.
 * notePassword is null after dismissal unless a non-empty password was confirmed.
 */
package com.obtenor.draw.dialog

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.show

class GetPdfPasswordDialog(private val mActivity: NoteBaseActivity, private val manager: PanelManager) : AlertDialog(mActivity, R.style.XDialog) {
    private var mPasswordEt: EditText? = null

    /**
     * Holds the confirmed PDF password; it is set only on confirm, and never to an empty string.
     */
    var notePassword: String? = null
        private set
    private var mLeftListener: View.OnClickListener? = null
    private var mRightListener: View.OnClickListener? = null

    /**
     * -1 is the "no label" value checked in onCreate, in which case the layout's text stays.
     */
    private var mLeftText = -1
    private var mRightText = -1
    private var mMessage = -1

    init {
        // Lets the soft keyboard appear for the password field; onCreate clears the flag again
        // once the layout is set.
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }

    /**
     * Caches the EditText after the first lookup. Reading it before onCreate finds no view, and
     * the !! then throws.
     */
    val editText: String
        get() {
            if (mPasswordEt == null) {
                mPasswordEt = findViewById(R.id.password_editor)
            }

            return mPasswordEt!!.text.toString()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_password_dialog)

        //点击空白处不消失
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        val buttonLeft = findViewById<Button>(R.id.button_left)
        window?.also {
            it.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            // TOP gravity makes params.y below a distance from the top of the screen rather than
            // from the centre.
            it.setGravity(Gravity.TOP)

            val params = it.attributes
            params.y = context.resources.getDimensionPixelSize(R.dimen.default_padding_x16)
            it.attributes = params
        }
        /**
         * 指定左按钮点击事件处理
         */
        buttonLeft!!.setOnClickListener {
            // The wrapper looks up mLeftListener on each click, so a listener set after this point
            // still runs.
            mLeftListener?.onClick(it)
        }
        if (mLeftText != -1) {
            buttonLeft.setText(mLeftText)
        }

        val buttonRight = findViewById<Button>(R.id.button_right)
        /**
         * 指定右按钮点击事件处理
         */
        buttonRight!!.setOnClickListener {
            mRightListener?.onClick(it)
        }
        if (mRightText != -1) {
            buttonRight.setText(mRightText)
        }

        findViewById<TextView?>(R.id.message)?.let {
            it.visibility = View.VISIBLE
            it.setText(R.string.hint_encrypted_pdf)
        }

        val hintMessage: TextView? = findViewById<TextView?>(R.id.hint_message)
        // Toggled by each tap on the icon; starting at false matches the masked field.
        var showPassword = false
        // 设置显示密码/隐藏密码
        findViewById<SvgView?>(R.id.show_password)?.let {
            it.setOnClickListener {view ->
                showPassword = !showPassword
                val editText = findViewById<EditText>(R.id.password_editor)
                if (showPassword) {
                    it.setVectorDrawable(R.drawable.ic_show_pressed)

                    // Switches the field to show the characters unmasked.
                    editText!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    val txt = editText.text.toString()
                    val position = txt.length
                    if (position > 0) {
                        // Puts the cursor after the last character: "abcd" (length 4) gives index
                        // 4.
                        editText.setSelection(position)
                    }
                } else {
                    it.setVectorDrawable(R.drawable.ic_show_normal)
                    editText!!.transformationMethod = PasswordTransformationMethod.getInstance()
                }
            }
        }

        // The label here only reaches the button on a later onCreate, because the text was already
        // applied above, but the listener is used right away.
        setButtonLeftOnClickListener(R.string.cancel, View.OnClickListener {
            this.dismiss()
        })

        setButtonRightOnClickListener(R.string.confirm, View.OnClickListener {
            val password = editText
            if (password.isEmpty()) {
                //无密码不做响应
                hintMessage?.let { hint -> hint.show() }
                // The hint is shown and stays shown; a later valid entry dismisses the dialog
                // rather than hiding it.
                hintMessage?.setText(R.string.password_deny_empty)
                return@OnClickListener
            }
            // The getter is read a second time and gives the same text that was checked above.
            this@GetPdfPasswordDialog.notePassword = editText
            dismiss()
        })
    }

    fun setButtonLeftOnClickListener(text: Int, listener: View.OnClickListener?) {
        mLeftText = text
        mLeftListener = listener
    }

    fun setButtonRightOnClickListener(text: Int, listener: View.OnClickListener?) {
        mRightText = text
        mRightListener = listener
    }

    fun setMessage(message: Int) {
        mMessage = message
    }
}
