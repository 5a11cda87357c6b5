/*
 * A dialog for picking a PDF, previewing its pages as a thumbnail grid and acting on the selected
 * pages. It can merge them into a note through SelectPositionDialog, or set a single page as the
 * background of the current panel page. In import mode it can instead write each selected page to
 * its own one-page PDF in a template folder. The PDF is chosen with selectPDF, which starts a
 * file-picker activity, and loaded with showPDFPages. The dialog's `pages` list and the adapter's
 * own `pages` list hold the selection, and every dismiss clears both.
 */
package com.obtenor.draw.pdfmerge

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.pdf.PdfHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import java.io.File

class PdfPagesDialog(val activity: PadActivity) : AlertDialog(activity, R.style.XDialog) {
    private var pdfPath = ""
    private var pageListView: RecyclerView? = null
    private var pageAdapter: PageAdapter? = null
    /**
     * Selected page numbers, 1-based (thumbnail position + 1), in the order they were tapped. Its
     * size feeds the merge and import button labels.
     */
    private var pages = mutableListOf<Int>()
    private var btSelectPDF: Button? = null
    private var btMergeToNote: Button? = null
    private var btSetAsBG: Button? = null
    private var btImportAsBG: Button? = null
    private var btSelectAll: Button? = null
    /**
     * Toggled by the select-all button; clear and showPDFPages reset it to false.
     */
    private var selectAll = false
    private var title: TextView? = null
    /**
     * Destination folder for extracted pages; it stays empty until setImportMode sets it.
     */
    private var templatePath = ""

    /**
     * Resets the selection data right away but posts the label and button changes to the UI
     * thread. Only the adapter's path is emptied, so the dialog's pdfPath survives and show() can
     * load the same file again.
     */
    private fun clear() {
        pages.clear()
        pageAdapter?.pdfPath = ""
        pageAdapter?.pages?.clear()
        Utils.runInUIThread {
            selectAll = false
            btMergeToNote?.text = String.format(context.getString(R.string.pdf_merge_to_note), pages.size)
            btSelectAll?.text = context.getString(R.string.pdf_select_all)
            btSetAsBG?.isEnabled = false
            btSetAsBG?.setTextColor(context.getColor(R.color.icon_disabled_color))
        }
    }

    /**
     * Switches between the empty placeholder (iv_none) and the page grid, together with the
     * buttons that only make sense once a PDF is loaded.
     */
    private fun setPdfSelected(selected: Boolean) {
        if (selected) {
            findViewById<View>(R.id.iv_none).hide()
            pageListView?.show()
            btMergeToNote?.isEnabled = true
            btSelectAll?.show()
        } else {
            findViewById<View>(R.id.iv_none).show()
            pageListView?.hide()
            btMergeToNote?.isEnabled = false
            btSelectAll?.hide()
        }
    }

    private fun initView() {
        title = findViewById(R.id.tv_title)
        btSelectPDF = findViewById(R.id.bt_select_pdf)
        btMergeToNote = findViewById(R.id.bt_add)
        btSetAsBG = findViewById(R.id.bt_bg)
        btImportAsBG = findViewById(R.id.bt_import_as_bg)
        btSelectAll = findViewById(R.id.bt_select_all)
        pageListView = findViewById(R.id.rv_pages)
        val mergeText = context.getString(R.string.pdf_merge_to_note)
        pageAdapter = PageAdapter(context)
        pageListView?.adapter = pageAdapter
        pageAdapter?.setClickListener(object : PageAdapter.OnClickListener {
            override fun onClick(holder: PageAdapter.ViewHolder, position: Int) {
                // Kotlin's remove on a MutableList<Int> removes by value, not by index. Tapping
                // the thumbnail at position 2 adds or removes page 3, depending on the holder's
                // isSelect.
                if (holder.isSelect) {
                    pages.add(position + 1)
                } else {
                    pages.remove(position + 1)
                }
                btMergeToNote?.text = String.format(mergeText, pages.size)

                // Setting a background needs exactly one page: one selection enables the button,
                // while zero or two disable it. The colour is only reset when the button was
                // enabled before.
                if (pages.size == 1) {
                    btSetAsBG?.isEnabled = true
                    btSetAsBG?.setTextColor(SkinManager.getThemeColor(context))
                } else {
                    if (btSetAsBG?.isEnabled == true) {
                        btSetAsBG?.isEnabled = false
                        btSetAsBG?.setTextColor(context.getColor(R.color.icon_disabled_color))
                    }
                }

                // The import button follows the adapter's list, not this dialog's `pages`.
                btImportAsBG?.isEnabled = (pageAdapter?.pages?.isNotEmpty() == true)
                btImportAsBG?.text = String.format(context.getString(R.string.import_button_text), pages.size)
            }
        })
        btSelectPDF?.setOnClickListener {
            pageListView?.stopScroll()
            selectPDF()
        }

        // Select-all fills both lists with 1..adapter.count. Cancelling empties both and resets
        // the merge label to 0.
        btSelectAll?.setOnClickListener { view ->
            pageAdapter?.also { adapter ->
                selectAll = !selectAll
                if (selectAll) {
                    (view as Button).text = context.getString(R.string.cancel)
                    pages.clear()
                    for (i in 1..adapter.count) {
                        pages.add(i)
                    }
                    adapter.pages?.clear()
                    adapter.pages?.addAll(pages)
                    btMergeToNote?.text = String.format(mergeText, pages.size)
                } else {
                    (view as Button).text = context.getString(R.string.pdf_select_all)
                    pages.clear()
                    adapter.pages?.clear()
                    btMergeToNote?.text = String.format(mergeText, 0)
                }

                // Holders that are on screen are updated directly. Positions with no bound holder
                // are rebound through notifyItemChanged so that they show the new state when
                // scrolled into view.
                for (i in 0 until adapter.itemCount) {
                    var holder: RecyclerView.ViewHolder? = null
                    pageListView?.findViewHolderForLayoutPosition(i)?.also { vh ->
                        (vh as PageAdapter.ViewHolder).selectMode(selectAll)
                        holder = vh
                    }
                    if (holder == null) {
                        Utils.runInUIThread {
                            adapter.notifyItemChanged(i)
                        }
                    }
                }
            }
            btSetAsBG?.isEnabled = false
        }

        // Created on the first merge click and reused afterwards. It is shown only when it is not
        // already showing, and an empty selection does nothing.
        var positionDialog : SelectPositionDialog? = null
        btMergeToNote?.setOnClickListener { view ->
            SensorsCollection.eventViewClick(view, "合并到笔记")
            if (pages.isEmpty()) return@setOnClickListener
            if (positionDialog == null) {
                positionDialog = SelectPositionDialog(activity)
            }
            if (positionDialog?.isShowing == false) {
                positionDialog?.show(pages)
            }
        }

        btSetAsBG?.setOnClickListener { view ->
            SensorsCollection.eventViewClick(view, "设置为背景")
            // Without an active panel manager the click is ignored. The first page in the
            // adapter's list becomes the background of the panel's current page. A redraw happens
            // only when setPdfBackground returns true, but the dialog closes either way once a
            // page exists.
            val panelManager = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
            val currentPageIndex = panelManager.currentPageIndex
            pageAdapter?.also {
                it.pages?.getOrNull(0)?.also { page ->
                    val bgResult = panelManager.backgroundManager.setPdfBackground(pdfPath, page, currentPageIndex)
                    XLog.dbg("bgResult = $bgResult")
                    if (bgResult) panelManager.reDrawBackground()
                    dismiss()
                }
            }
        }

        btImportAsBG?.setOnClickListener { view ->
            // Extract each selected page into its own PDF in the template folder on a worker thread
            val pages = ArrayList<Int>()
            pageAdapter?.pages?.also {
                if (it.isNotEmpty()) {
                    pages.addAll(it)
                    // The selection was copied into a local list so that the worker thread
                    // iterates a snapshot. dismiss clears the adapter's list while the extraction
                    // may still be running.
                    val panelManager = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
                    Utils.runInNewThread {
                        // The panel is marked busy for the whole loop, and the finally block
                        // clears the flag even if an extraction throws.
                        panelManager.busy = true
                        try {
                            for (page in pages) {
                                val pagesS = ArrayList<Int>()
                                pagesS.add(page)
                                // Each page gets its own randomly named one-page PDF. If that name
                                // already exists, the page is skipped with no message. A failed
                                // extraction deletes the newly created file and shows a failure
                                // toast.
                                val targetNamePDF = Utils.getUUID(12) + ".pdf"
                                val targetPDF = File(templatePath, targetNamePDF)
                                if (!targetPDF.exists()) {
                                    if (targetPDF.createNewFile()) {
                                        val ok = PdfHelper.extractPages(pdfPath, pagesS, targetPDF.absolutePath)
                                        if (!ok) {
                                            targetPDF.delete()
                                            PopToast.showAuto(context, R.string.failed)
                                        }
                                    } else {
                                        PopToast.showAuto(context, R.string.failed)
                                    }
                                }
                            }
                        } finally {
                            panelManager.busy = false
                        }

                        // Templates in templatePath are refreshed once after all pages are
                        // processed, then the dialog closes.
                        PDFMergeManager.instance.updateTemplates(templatePath)
                        dismiss()
                    }
                }
            }
        }

        findViewById<SvgView>(R.id.sv_back).setOnClickListener {
            dismiss()
        }
    }

    // 清除在pdf界面的缓存
    override fun dismiss() {
        // After closing, scrolling is stopped and the selection state is dropped so that the next
        // show starts with nothing selected.
        super.dismiss()
        pageListView?.stopScroll()
        clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initView must run after setContentView, because every findViewById in it depends on the
        // inflated layout.
        setContentView(R.layout.pdf_merge_layout)
        window?.setWindowAnimations(R.style.DialogShow)
        setCanceledOnTouchOutside(true)

        initView()
    }

    fun recycle() {
        pageAdapter?.recycle()
    }

    /**
     * A null path falls back to PanelManager.TEMPLATE_DIR. The view fields are null until onCreate
     * has run, so calling this earlier only stores the folder. After onCreate it swaps the merge
     * and background buttons for the import button.
     */
    fun setImportMode(templatePath: String?) {
        this.templatePath = templatePath ?: PanelManager.TEMPLATE_DIR
        title?.text = context.getString(R.string.bg_import_as_bg)
        btSelectAll?.hide()
        btSetAsBG?.hide()
        btMergeToNote?.hide()
        btImportAsBG?.show()
        Utils.runInUIThread {
            pageAdapter?.notifyDataSetChanged()
        }
    }
    /**
     * The window is sized to 80% of the display in each direction, and the grid uses 6 columns
     * when wider than tall, otherwise 4. For example, a 2000x1200 display gives a 1600x960 window
     * and 6 columns. Integer division 1600/6 = 266, times 0.8 gives an item width of 212, and
     * 212.8 × 1.3207… gives a height of 281. Without a window both sizes are 0, so there are 4
     * columns and zero-sized items.
     */
    override fun show() {
        super.show()

        // The adapter's path is restored here because the previous dismiss emptied it.
        setPdfSelected(pdfPath != "")
        if (pdfPath != "") {
            pageAdapter?.pdfPath = pdfPath
        }

        var h = 0
        val w = window?.let {
            val windowManager = it.windowManager
            val display = windowManager.defaultDisplay
            val layoutParams = it.attributes
           val size = Point()
           display.getSize(size)
            layoutParams.width = (size.x * 0.8).toInt()
            layoutParams.height = (size.y * 0.8).toInt()
            it.attributes = layoutParams
            h = layoutParams.height
            layoutParams.width
        } ?: 0
        val columnCount = if (w > h) 6 else 4
        val layoutManager = GridLayoutManager(context, columnCount, RecyclerView.VERTICAL, false)
        pageListView?.also {
            it.layoutManager = layoutManager
            SkinManager.setListViewScrollBarTheme(context, it)
        }
        OverScrollDecoratorHelper.setUpOverScroll(pageListView, 0)

        val imgWidth = w.div(columnCount) * 0.8
        val imgHeight = 1.320754716981132 * imgWidth
        pageAdapter?.setItemSize(imgWidth.toInt(), imgHeight.toInt())
        btMergeToNote?.text = String.format(context.getString(R.string.pdf_merge_to_note), 0)
    }

    /**
     * When a PDF was already loaded, both selection lists are cleared and the adapter's
     * currentIndex is set to -1 before switching. The label, button resets and full adapter
     * refresh are posted to the UI thread.
     */
    fun showPDFPages(path: String) {
        if (pdfPath != "") {
            pages.clear()
            pageAdapter?.pages?.clear()
            pageAdapter?.currentIndex = -1
            Utils.runInUIThread {
                selectAll = false
                btMergeToNote?.text = String.format(context.getString(R.string.pdf_merge_to_note), pages.size)
                btSelectAll?.text = context.getString(R.string.pdf_select_all)
                btSetAsBG?.isEnabled = false
                btSetAsBG?.setTextColor(context.getColor(R.color.icon_disabled_color))
                pageAdapter?.notifyDataSetChanged()
            }
        }
        XLog.dbg("PDFPath = $path")
        pdfPath = path
        pageAdapter?.pdfPath = path
        // Only the file name, not the full path, is shown in the header.
        findViewById<TextView>(R.id.pdf_name).text = File(path).name

        setPdfSelected(true)
    }

    /**
     * Starts MobileFileSelectActivity for result with request code 99 for a single selection,
     * opening at the user's last PDF folder. A null mUserData makes the `!!` throw, which the
     * catch below only prints.
     */
    private fun selectPDF() {
        try {

            val intent = Intent()
            intent.component = ComponentName(context, MobileFileSelectActivity::class.java)
            intent.putExtra("select_items", 32)
            intent.putExtra("mul_select_mode", false)
            intent.putExtra("dir", NoteBaseActivity.mUserData!!.lastPdfDir)
            activity.startActivityForResult(intent, 99)
            activity.startActivityDialogTransition()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
