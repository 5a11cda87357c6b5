package com.obtenor.draw.catalog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obtenor.draw.R
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.PdfCatalog
import com.obtenor.paint.utils.XLog

/**
 * Dialog for adding or editing one catalog entry. The page field shows a 1-based page number, and
 * confirm converts it back to a 0-based index.
 */
class CatalogAddDialog(val manager: PanelManager, context: Context) : AlertDialog(context, R.style.XDialog) {
    private var title: TextView? = null
    private var etName: EditText? = null
    private var etPage: EditText? = null

    private var mOnConfirmClickedListener: OnConfirmClickedListener? = null

    private fun initView() {
        etName = findViewById(R.id.et_name)
        etPage = findViewById(R.id.et_page)
        title = findViewById(R.id.tv_title)
        // The current 0-based index is shown plus one, so page index 0 appears as "1".
        etPage?.setText((manager.getCurrentPageIndex() + 1).toString())
        findViewById<View>(R.id.cancel)?.setOnClickListener {
            dismiss()
        }

        etPage?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Moves the caret to the end of the page number whenever the field gains focus.
                etPage?.setSelection(etPage?.text.toString().length)
            }
        }

        findViewById<View>(R.id.confirm)?.setOnClickListener {
            var name = etName?.text.toString()
            if (name == "") {
                name = context.resources.getString(R.string.catalog_new_name)
            }
            var pageStr = etPage?.text.toString()
            // An empty field falls back to the current page. Otherwise the text is read as
            // 1-based, so "3" becomes index 2.
            var page = if (pageStr == "") {
                manager.getCurrentPageIndex()
            } else {
                pageStr.toInt() - 1
            }

            dismiss()
            // The id is null when no page exists at that index. The listener receives both the
            // index and the id.
            val pageModel = manager.pageManager.getPageAt(page)
            val actualPageId = pageModel?.id
            mOnConfirmClickedListener?.onConfirmClicked(name, page, actualPageId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_catalog_layout)

        this.window?.setWindowAnimations(R.style.DialogShow)
        this.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        this.setCanceledOnTouchOutside(true)
        initView()

    }

    fun setOnConfirmClickedListener(onConfirmClickedListener: OnConfirmClickedListener) {
        mOnConfirmClickedListener = onConfirmClickedListener
    }

    fun showEdit(catalog: PdfCatalog) {
        // show() comes first because onCreate, and so initView, runs on the first show. Before
        // that the views are null and the setText calls below would do nothing.
        show()
        title?.text = context.resources.getString(R.string.catalog_action_edit)
        etName?.setText(catalog.title)

        var page: Page? = manager.pageManager.findPageById(catalog.pageId)
        XLog.dbg("page = $page, padeId = ${page?.id}, catalog.page = ${catalog.page}")

        // pageIndexOf is 0-based, so one is added for display.
        var pageIndex = manager.pageIndexOf(page) + 1
        var displayNumber = catalog.page + 1

        // When the stored id matches no page, the stored index is used instead. A stored index of
        // -1 (display 0) or -2 (display -1) leaves the field empty, so confirm uses the current
        // page.
        if (page == null) {
            if (displayNumber == -1 || displayNumber == 0) {
                etPage?.setText("")
            } else {
                etPage?.setText(displayNumber.toString())
            }
        } else {
            etPage?.setText(pageIndex.toString())
        }
    }

    interface OnConfirmClickedListener {
        fun onConfirmClicked(name: String?, page: Int, pageId: String?)
    }
}
