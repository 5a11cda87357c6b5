/*
 * Shows a dialog with four ways to add a background. It can pick an image file, import from a PDF,
 * or create a new folder or custom template from a typed name. The caller must pass a
 * BackgroundSettingsDialog to show(). The confirm button and the PDF import hand their work to
 * that dialog, directly or through PDFMergeManager. The radio group decides which name field is
 * visible and focused. Losing focus in either field hides the soft keyboard.
 */
package com.obtenor.draw.pdfmerge.template

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RadioGroup
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.pdfmerge.PDFMergeManager
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import java.lang.ref.WeakReference

class BackgroundAddDialog(val activity: PadActivity) : AlertDialog(activity, R.style.XDialog) {
    /**
     * If this is null, the confirm actions are skipped by the safe calls but the dialog still
     * closes, and the PDF import passes null on to PDFMergeManager.
     */
    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bg_add_dialog_layout)
        // Allow the dialog's input fields to interact with the soft keyboard
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        window?.setWindowAnimations(R.style.DialogShow)
        setCanceledOnTouchOutside(true)
        initView()
    }

    private fun initView() {
        val dirName = findViewById<EditText>(R.id.et_dir_name)
        val customName = findViewById<EditText>(R.id.et_custom_name)

        dirName.hint = context.getString(R.string.bg_folder_name)
        customName.hint = context.getString(R.string.template_name)

        findViewById<View>(R.id.import_from_file).setOnClickListener {
            SensorsCollection.eventViewClick(it, "从图片导入模板")
            dirName.hide()
            customName.hide()
            // Any exception from building or starting the picker intent is ignored, and the dialog
            // is dismissed either way.
            try {
                val intent = Intent()
                intent.component = ComponentName(context, MobileFileSelectActivity::class.java)
                intent.putExtra("select_items", 128)
                intent.putExtra(
                    "suffixes", arrayOf(".png", ".jpg", ".jpeg", ".np")
                )
                // Started from the hosting activity, not the dialog, so the result with request
                // code 88 goes to PadActivity after this dialog has closed.
                activity.startActivityForResult(intent, 88)
            } catch (e: Exception) {

            }
            dismiss()
        }

        findViewById<View>(R.id.import_from_pdf).setOnClickListener {
            SensorsCollection.eventViewClick(it, "从PDF导入模板")
            dirName.hide()
            customName.hide()
            PDFMergeManager.instance.setBGDialog(backgroundSettingsDialog)
            PDFMergeManager.instance.showDialog(true)
            dismiss()
        }

        val rg = findViewById<RadioGroup>(R.id.group)
        // Only the two creation options change the fields; other ids leave them as they are.
        rg.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.new_dir -> {
                    dirName.show()
                    customName.hide()
                    dirName.isEnabled = true
                    // The field takes focus before the keyboard is asked for, so the keyboard
                    // request is aimed at it.
                    dirName.requestFocus()
                    with(context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager) {
                        showSoftInput(dirName, InputMethodManager.SHOW_IMPLICIT)
                    }
                }

                R.id.new_custom -> {
                    SensorsCollection.eventViewClick(findViewById(R.id.new_custom), "新建自定义模板")
                    dirName.hide()
                    customName.show()
                    customName.isEnabled = true
                    customName.requestFocus()
                    with(context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager) {
                        showSoftInput(customName, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
            }
        }

        // Shared by both fields, so the clearFocus calls in the confirm handler also hide the
        // keyboard.
        val autoHideKeyboard = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        dirName.onFocusChangeListener = autoHideKeyboard
        customName.onFocusChangeListener = autoHideKeyboard

        findViewById<View>(R.id.bt_confirm).setOnClickListener {
            // If neither creation option is checked, confirm does nothing and the dialog stays
            // open.
            when (rg.checkedRadioButtonId) {
                R.id.new_dir -> {
                    // The text is passed on as typed, and an empty name is not rejected here.
                    val dir = dirName.text.toString()
                    dirName.clearFocus()
                    backgroundSettingsDialog?.addBackgroundDir(dir)
                    dismiss()
                }

                R.id.new_custom -> {
                    val name = customName.text.toString()
                    customName.clearFocus()
                    backgroundSettingsDialog?.enterCreateTemplate(name)
                    dismiss()
                }
            }
        }

        findViewById<View>(R.id.bt_cancel).setOnClickListener { dismiss() }
    }

    fun show(backgroundSettingsDialog: BackgroundSettingsDialog) {
        super.show()

        // Assigned after super.show(), which runs onCreate on first display; the click handlers
        // read the field only when clicked, so they see this value.
        this.backgroundSettingsDialog = WeakReference(backgroundSettingsDialog).get()
    }
}
