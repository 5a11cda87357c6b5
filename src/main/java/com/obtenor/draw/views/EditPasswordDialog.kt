/*
 * Asks for the password of an encrypted note file before it is opened. On confirm, the entered
 * text is checked with NoteFileHelper.checkPassword against notePath. A match dismisses the dialog
 * and passes manager, path and password to PadActivity.doRestoreNoteFile. An empty entry, a
 * mismatch or an exception only shows a hint and keeps the dialog open. Back press and outside
 * touches cannot cancel the dialog, and the button listeners are stored in fields that are read
 * only when a button is clicked.
 */
package com.obtenor.draw.views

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
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class EditPasswordDialog(
        private val mActivity: PadActivity,
        private val manager: PanelManager,
        private val notePath: String
) : AlertDialog(mActivity, R.style.XDialog) {

    private var mLeftListener: View.OnClickListener? = null
    private var mRightListener: View.OnClickListener? = null
    /**
     * -1 marks that no string resource was given, so the button keeps the text from its layout.
     */
    private var mLeftText = -1
    private var mRightText = -1
    private var mMessage = -1

    private var mPasswordEt: EditText? = null


    init {
        // AlertDialog can set FLAG_ALT_FOCUSABLE_IM, which keeps the soft keyboard away from the
        // EditText. It is cleared here and again in onCreate after the content view is set.
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }

    /**
     * Looks up the password field on first use and caches it. Reading this before onCreate has set
     * the content view fails on the !!, because the lookup returns null.
     */
    val editText: String
        get() {
            if (mPasswordEt == null) {
                mPasswordEt = findViewById(R.id.password_editor)
            }

            return mPasswordEt!!
                    .text
                    .toString()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_password_dialog)
        // Together with the next line, this blocks dismissal by back press and by outside touch.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        val buttonLeft = findViewById<Button>(R.id.button_left)


        window?.let {
            it.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            // Places the dialog at the top of the screen, shifted down by the default_padding_x16
            // dimension.
            it.setGravity(Gravity.TOP)
            val params = it.attributes
            params.y = context.resources
                    .getDimensionPixelSize(R.dimen.default_padding_x16)
            it.attributes = params
        }

        buttonLeft!!
                .setOnClickListener {
                    // mLeftListener is read at click time, so the listener assigned later in
                    // onCreate by setButtonLeftOnClickListener is the one that runs.
                    mLeftListener?.onClick(it)
                    com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper.trackViewOnClick(
                        it
                    )
                }

        if (mLeftText != -1) {
            buttonLeft.setText(mLeftText)
        }

        val buttonRight = findViewById<Button>(R.id.button_right)
        buttonRight!!
                .setOnClickListener {
                    mRightListener?.onClick(it)
                    com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper.trackViewOnClick(
                        it
                    )
                }

        if (mRightText != -1) {
            buttonRight.setText(mRightText)
        }

        val messageText = findViewById<TextView>(R.id.message)
        messageText?.visibility = View.VISIBLE
        messageText?.setText(R.string.hint_encrypted_note)

        var hintTextV = findViewById<TextView>(R.id.hint_message)
        var isShowPassword = false

        val showPassword = findViewById<SvgView>(R.id.show_password)
        showPassword?.setOnClickListener {
            // Each tap flips between plain and masked text and swaps the icon. When revealing, the
            // cursor is moved to the end of any existing text.
            isShowPassword = !isShowPassword
            val editText = findViewById<EditText>(R.id.password_editor)
            if (isShowPassword) {
                showPassword!!.setVectorDrawable(R.drawable.ic_show_pressed)
                editText!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
                val text = editText.text.toString()
                if (text.isNotEmpty()) {
                    editText.setSelection(text.length)
                }
            } else {
                showPassword!!.setVectorDrawable(R.drawable.ic_show_normal)
                editText!!.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper.trackViewOnClick(
                it
            )
        }

        setButtonLeftOnClickListener(R.string.cancel) {
            dismiss()
            com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        setButtonRightOnClickListener(R.string.confirm) {
            val password = editText
            // An empty entry is rejected before any file access, with the empty-password hint.
            if (password.isEmpty()) {
                hintTextV?.show()
                hintTextV?.setText(R.string.password_deny_empty)
                com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper.trackViewOnClick(it)
                return@setButtonRightOnClickListener
            }

            try {
                // If checkPassword throws, the catch below shows open_file_failed rather than the
                // wrong-password hint.
                val matched = NoteFileHelper.checkPassword(notePath, password)
                if (!matched) {
                    hintTextV?.show()
                    hintTextV?.setText(R.string.open_file_wrong_password)
                    com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper.trackViewOnClick(
                        it
                    )
                    return@setButtonRightOnClickListener
                } else {
                    // Dismissal is posted through Utils.runInUIThread, while doRestoreNoteFile is
                    // called directly on the current thread right after it.
                    Utils.runInUIThread { dismiss() }
                    mActivity.doRestoreNoteFile(manager, notePath, password)
                }
            } catch (e: Exception) {
                XLog.info(
                        "open note with password: " + Utils.getStackTrace(e)
                )
                hintTextV?.show()
                hintTextV?.setText(R.string.open_file_failed)
                com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper.trackViewOnClick(
                    it
                )
                return@setButtonRightOnClickListener
            }

            // Each exit path of this listener reports the click to the analytics helper exactly
            // once.
            com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

    }

    /**
     * Only stores the text and the listener. The listener takes effect when a button is clicked,
     * and the text is applied only if this is called before onCreate.
     */
    fun setButtonLeftOnClickListener(left: Int, listener: View.OnClickListener?) {
        mLeftText = left
        mLeftListener = listener
    }

    fun setButtonRightOnClickListener(right: Int, listener: View.OnClickListener?) {
        mRightText = right
        mRightListener = listener
    }

    fun setMessage(message: Int) {
        mMessage = message
    }
}
