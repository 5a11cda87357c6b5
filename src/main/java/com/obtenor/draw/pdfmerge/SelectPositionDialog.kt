/*
 * Shows a dialog that asks where to put a list of chosen pages in the active note: in front, at
 * the end, or behind the current page. The caller passes the pages to show(). The confirm button
 * reads the checked radio button, works out a page index from the activated panel manager, and
 * hands both to PDFMergeManager.addPageToNote before closing.
 */
package com.obtenor.draw.pdfmerge

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RadioGroup
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.paint.utils.show

class SelectPositionDialog(val activity: PadActivity) : AlertDialog(activity, R.style.XDialog) {
    /**
     * Assigned by show() and read only by the confirm handler, so an empty or missing list closes
     * the dialog without adding anything.
     */
    private var pages: List<Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Allow the dialog's input fields to interact with the soft keyboard
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        setContentView(R.layout.pdf_page_select_layout)
        window?.setWindowAnimations(R.style.DialogShow)
        setCanceledOnTouchOutside(true)
        initView()
    }

    private fun initView() {
        val back = findViewById<View>(R.id.back)
        back.show()
        val rg: RadioGroup? = findViewById(R.id.group)

        findViewById<Button>(R.id.bt_confirm).setOnClickListener {
            // With no activated panel manager, the click returns early and the dialog stays open.
            val pdfManager = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
            // The current page index is kept when no radio button is checked.
            var page = pdfManager.currentPageIndex
            rg?.apply {
                when(checkedRadioButtonId) {
                    R.id.front -> page = -1
                    // For example, a 10-page note gives index 9, the last page.
                    R.id.back -> page = pdfManager.pageCount() - 1
                    R.id.behind -> page = pdfManager.currentPageIndex
                    else -> {}
                }
            }
            pages?.let { if (it.isNotEmpty()) PDFMergeManager.instance.addPageToNote(it, page) }
            dismiss()
        }

        findViewById<Button>(R.id.bt_cancel).setOnClickListener { dismiss() }
    }

    fun show(pages: List<Int>) {
        super.show()
        // Set after super.show(), but before any click can reach the confirm handler.
        this.pages = pages
    }
}
