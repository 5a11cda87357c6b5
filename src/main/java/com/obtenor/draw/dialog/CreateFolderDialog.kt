/*
 * A dialog that asks for a folder name, checks it as it is typed and creates that folder inside
 * currentDir. onCreate builds the views. A text watcher enables the confirm button only for a
 * non-empty name that has no reserved characters and no dot. The confirm click makes sure
 * currentDir exists, then asks the activated panel manager's note file manager to create the child
 * folder. onResultListener gets the new path on success, or null when the close button is used.
 */
package com.obtenor.draw.dialog

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import java.io.File

class CreateFolderDialog(private val activity: Activity) : AlertDialog(activity, R.style.XDialog) {

    /**
     * Parent directory for the new folder; it is read when confirm is clicked, so it can be
     * changed after the dialog is shown.
     */
    var currentDir: String = PanelManager.NOTE_FILE_DIR

    /**
     * Called with the created path, or with null from the close button; creation failures and
     * outside-touch cancels do not call it.
     */
    var onResultListener: OnResultListener? = null

    interface OnResultListener {
        fun onResult(result: String?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clearing these window flags lets the name field take focus and bring up the soft
        // keyboard inside the dialog.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        window!!.setWindowAnimations(R.style.DialogShow)
        setContentView(R.layout.new_note_layout)

        // An outside tap cancels the dialog without notifying onResultListener.
        setCanceledOnTouchOutside(true)

        findViewById<Button>(R.id.close_btn)?.apply {
            setOnClickListener { view ->
                onResultListener?.onResult(null)
                dismiss()
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }
        val noteEt = findViewById<View>(R.id.note_name) as EditText
        val tipsText = findViewById<View>(R.id.tips_text) as TextView
        val titleText = findViewById<View>(R.id.title) as TextView
        val confirmBtn = findViewById<View>(R.id.confirm) as Button
        with(noteEt) {
            setText("")
            // The field starts empty, so confirm starts disabled.
            confirmBtn.isEnabled = false
            titleText.text = this@CreateFolderDialog.context.resources.getString(R.string.create_new_folder)
            hint = this@CreateFolderDialog.context.resources.getString(R.string.create_new_folder)
            filters = NoteBaseActivity.getFileNameInputFilters()
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    var isOK = false
                    // Every edit first resets the tip and disables confirm, so only the checks
                    // below can enable it again.
                    tipsText.visibility = View.GONE
                    confirmBtn.isEnabled = false
                    text.toString().apply {
                        if (isEmpty()) {
                            return
                        }
                        // Reject names containing path separators or other reserved characters
                        isOK = !contains("\\") && !contains("/") && !contains(":")
                                && !contains("*") && !contains("?") && !contains("\"")
                                && !contains(">") && !contains("<") && !contains("|") && !contains(".")
                    }
                    // For example, "Ideas" passes and enables confirm, while "my.notes" fails on
                    // the dot and leaves it disabled.
                    if (!isOK) {
                        return
                    }
                    confirmBtn.isEnabled = true
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
            })
        }
        confirmBtn.apply {
            setOnClickListener { view ->
                val folder = noteEt.text.toString()
                val folderFile = File(currentDir)
                // mkdirs also creates any missing parents; if that fails, a toast is shown and the
                // click stops here with the dialog still open.
                if (!folderFile.exists()) {
                    if (!folderFile.mkdirs()) {
                        BaseActivity.showToast(activity, R.string.failed_to_create_folder)
                        SensorsDataAutoTrackHelper.trackViewOnClick(view)
                        return@setOnClickListener
                    }
                }
                // With currentDir "/x/notes" and the name "Ideas", this gives "/x/notes/Ideas".
                val folderPath: String = folderFile.absolutePath + "/" + folder
                val folderFile2 = File(folderPath)
                XLog.dbg("newPath: $folderPath")
                if (!folderFile2.exists()) {
                    // If there is no activated panel manager or note file manager, nothing is
                    // created and the dialog stays open without a toast.
                    BaseActivity.getActivatedPanelManager()?.noteFileManager?.apply {
                        if (createFolder(folderFile2.absolutePath)) {
                            onResultListener?.onResult(folderPath)
                            dismiss()
                        } else {
                            BaseActivity.showToast(activity, R.string.failed_to_create_folder)
                            XLog.error("error for create dir")
                        }

                    }
                } else {
                    // An existing file or folder with that name blocks creation and keeps the
                    // dialog open.
                    BaseActivity.showToast(activity, R.string.name_already_exists)
                }
                // Every path that reaches here records the click, including failures; the early
                // return above records it on its own.
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
        }

    }
}
