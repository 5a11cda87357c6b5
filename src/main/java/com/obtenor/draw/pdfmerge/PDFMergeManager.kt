/*
 * Process-wide singleton that links the PDF page picker dialog to the drawing screen and to the
 * note's page manager. Callers run init with the hosting context first, because showDialog only
 * acts when that context is a PadActivity. showPDFPages then records the chosen file, and
 * addPageToNote later reads that same path to insert the selected pages.
 */
package com.obtenor.draw.pdfmerge

import android.content.Context
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.utils.PopToast
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.lang.ref.WeakReference

class PDFMergeManager private constructor() {

    companion object {

        const val ACTIVITY_RESULT_PDF_MERGE = 99

        /**
         * Created on first access and shared by every caller, so the fields below outlive any
         * single screen until init runs again.
         */
        val instance: PDFMergeManager by lazy { PDFMergeManager() }
    }


    private var context: Context? = null
    private var activity: PadActivity? = null
    private var pdfMergeDialog: PdfPagesDialog? = null
    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null

    /**
     * Set by showPDFPages and read by addPageToNote; it stays empty until a file is chosen.
     */
    private var pdfPath = ""

    private fun initView() {

    }

    fun addPageToNote(pages: List<Int>, toIndex: Int) {
        val panelManager: PanelManager = BaseActivity.getActivatedPanelManager() ?: return

        Utils.runInNewThread {

            // The panel is flagged busy for the whole insert and is cleared only after the redraws
            // below.
            panelManager.isBusy = true

            val mergeResult = panelManager.pageManager.insertPdfPages(toIndex + 1, pdfPath, pages)

            XLog.dbg("mergeResult = $mergeResult , toIndex = $toIndex , pages.size = ${pages.size}")

            // The result message, dialog dismissal, redraw and toast all depend on the stored
            // context. On success the message reports how many pages were selected.
            context?.let {
                val message = if (mergeResult) String.format(
                    it.resources?.getString(R.string.page_merge_success).toString(), pages.size
                ) else {
                    it.resources?.getString(R.string.failed)!!
                }

                pdfMergeDialog?.dismiss()

                panelManager.reDraw()

                panelManager.reDrawBackground()

                panelManager.isBusy = false

                PopToast.showAuto(it, message)
            }
        }
    }

    fun init(context: Context) {

        this.context = WeakReference(context).get()

        if (context is PadActivity) {
            activity = this.context as PadActivity
        }

        // Dropping the old dialog means the next showDialog builds one for this context.
        pdfMergeDialog = null

        initView()
    }

    fun setBGDialog(dialog: BackgroundSettingsDialog?) {
        backgroundSettingsDialog = WeakReference(dialog).get()
    }

    fun showDialog(isImportMode: Boolean = false) {

        activity?.run {

            hideMoreWindow()

            // The dialog is built lazily and discarded on dismiss, so each show after a dismissal
            // gets a fresh instance.
            if (pdfMergeDialog == null) {
                pdfMergeDialog = PdfPagesDialog(this)
            }

            if (pdfMergeDialog?.isShowing == false) {
                pdfMergeDialog?.show()

                var currentFolder: String? = ""

                // Import mode hands the dialog the folder open in the background settings dialog,
                // which is null if none was registered through setBGDialog.
                if (isImportMode) {
                    currentFolder = backgroundSettingsDialog?.getCurrentFolder()

                    pdfMergeDialog?.setImportMode(currentFolder)
                }
            }

            pdfMergeDialog?.setOnDismissListener {
                pdfMergeDialog?.recycle()
                pdfMergeDialog = null
            }
        }
    }

    fun showPDFPages(path: String) {
        pdfPath = path
        pdfMergeDialog?.showPDFPages(path)
    }

    fun updateTemplates(path: String) {
        backgroundSettingsDialog?.updateTemplates(path)
    }


}
