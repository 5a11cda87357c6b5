/*
 * Shows a non-cancelable password prompt, pinned near the top of the screen, for the note held by
 * the PanelManager, and checks the entered text against the note file at manager.notePath. Button
 * labels and handlers are stored by the two setter methods, and the buttons built in onCreate
 * forward each click to whatever handler is stored at that moment. onCreate installs Cancel, which
 * only dismisses, and Confirm, which rejects empty input and sets passwordMatched and dismisses
 * only on a match. A mismatch leaves the dialog open with a hint.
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
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.show

/**
 * Asks for the password of an encrypted note. After it closes, callers read passwordMatched; it is
 * true only when NoteFileHelper.checkPassword accepted the entered text.
 */
class CheckNotePasswordDialog(private val mActivity: PadActivity,
                              private val manager: PanelManager) : AlertDialog(mActivity, R.style.XDialog){

    /**
     * -1 means no label resource has been set, and onCreate skips the early setText calls for that
     * value.
     */
    private var mLeftText = -1
    private var mRightText = -1

    private var mLeftListener: View.OnClickListener? = null
    private var mRightListener: View.OnClickListener? = null

    private var mPasswordEt: EditText? = null
    /**
     * Looks up the password field once and caches it; before setContentView runs in onCreate,
     * findViewById returns null and the !! throws.
     */
    fun getEditText() : String {
        if (mPasswordEt == null)
            mPasswordEt = findViewById(R.id.password_editor)
        return mPasswordEt!!.text.toString()
    }

    private var mMessage = -1

    var passwordMatched = false
        private set
    var notePassword:String? = null
        private set

    init {
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard attach to the password field;
        // onCreate clears it again once the content view is set.
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_password_dialog)
        // With back press and outside touches disabled, the dialog closes only through Cancel or a
        // matching password.
        setCancelable(false)
        setCanceledOnTouchOutside(false)


        // setbutton
        val left = findViewById<Button>(R.id.button_left)

        val window = window
        if (null != window) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            // Anchors the dialog at the top, pushed down by the default_padding_x16 dimension.
            window.setGravity(Gravity.TOP)
            val lp = window.attributes
            lp.y = context.resources.getDimensionPixelSize(R.dimen.default_padding_x16)
            window.attributes = lp
        }

        left!!.setOnClickListener {
            // The stored listener is read on each click, so the handlers set further down in
            // onCreate still take effect.
            mLeftListener?.onClick(it)
        }

        if (mLeftText != -1) {
            left.setText(mLeftText)
        }

        val right = findViewById<Button>(R.id.button_right)
        right!!.setOnClickListener {
            mRightListener?.onClick(it)
        }

        if (mRightText != -1) {
            right.setText(mRightText)
        }
        val message = findViewById<TextView>(R.id.message)
        if (null != message) {
            message?.visibility= View.VISIBLE
        }
        val noteInfo = manager.noteInfo
        if (noteInfo?.name!=null && message!=null)
            message.text = noteInfo.name + " " + context.resources.getString(R.string.hint_encrypted_note)

        val tipView = findViewById<TextView>(R.id.hint_message)
        val showView = findViewById<SvgView>(R.id.show_password)
        var showPassword = false
        showView?.setOnClickListener {
            // Each tap flips between plain and masked text and swaps the eye icon to match.
            showPassword = !showPassword
            val text = findViewById<EditText>(R.id.password_editor)
            if (showPassword){
                showView.setVectorDrawable(R.drawable.ic_show_pressed)
                text!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
                val length = text.text.toString().length

                // The cursor goes after the last character.
                if (length>0)
                    text.setSelection(length)

            }
            else{
                showView.setVectorDrawable(R.drawable.ic_show_normal)
                text!!.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        setButtonLeftOnClickListener(R.string.cancel) {
            this.dismiss()
        }

        setButtonRightOnClickListener(R.string.confirm) {

            // Empty input shows the empty-password hint and returns without touching the note
            // file.
            val editable = getEditText()
            if (editable.isEmpty()) {
                tipView?.show()
                tipView?.setText(R.string.password_deny_empty)
                return@setButtonRightOnClickListener
            }
            // notePassword is set before the check, so after a mismatch it still holds the
            // rejected text.
            notePassword = getEditText()
            if(NoteFileHelper.checkPassword(manager.notePath,notePassword)){
                passwordMatched = true
                this.dismiss()
            } else {
                tipView?.show()
                tipView?.setText(R.string.password_do_not_match)
            }
        }
        // By this point both labels come from the setter calls above, so these calls override the
        // conditional setText calls earlier.
        left.setText(mLeftText)
        right.setText(mRightText)

    }

    fun setButtonLeftOnClickListener(text:Int,listener: View.OnClickListener){
        mLeftText = text
        mLeftListener = listener
    }

    fun setButtonRightOnClickListener(text:Int,listener: View.OnClickListener){
        mRightText = text
        mRightListener = listener
    }

    fun setMessage(message:Int){
        mMessage = message
    }
}
