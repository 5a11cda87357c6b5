package com.obtenor.draw

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupMenu
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PaintView
import com.obtenor.paint.core.MaterialLinkHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import java.util.Collections

private var fillAlphaText : TextView? = null

fun PadActivity.shareQr() {
    mShareRadio?.setOnCheckedChangeListener { radioGrp, checkId->
        when(checkId) {
            R.id.all -> mShareCustomPageEditor?.hide()
            R.id.current_page -> mShareCustomPageEditor?.hide()
            R.id.custom_page -> mShareCustomPageEditor?.show()
        }
    }
    // The page editor starts hidden and only appears while "custom page" is checked.
    mShareCustomPageEditor?.hide()
    mQRCodeCancelBtn?.setOnClickListener(View.OnClickListener {
        mQrSetPasswordWindow!!.dismiss()
    })
    mQRCodeOkBtn?.setOnClickListener {
        val text = mQrPasswordEditor?.text?.toString()
        // Without an active panel manager the click does nothing, and the window stays open.
        val pm = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener
        when (mShareRadio?.checkedRadioButtonId) {
            R.id.all -> {
                // The "all" choice passes a null page list rather than every index.
                showQr(text, null)
            }
            R.id.current_page -> showQr(text, Collections.singletonList(pm.currentPageIndex))
            R.id.custom_page -> {
                val pageText = mShareCustomPageEditor?.text?.toString()
                if (pageText != null) {
                    val pageList = ArrayList<Int>()
                    // Entries are 1-based page numbers or ranges, e.g. "1-3,5"
                    val segments = pageText.split(",")
                    for (segment in segments) {
                        try {
                            if (segment.contains("-")) {
                                val parts = segment.split("-")
                                if (parts.size >= 2) {
                                    // Entries are 1-based, so "2-4" adds indices 1, 2 and 3. Only
                                    // the first and last numbers count, so "2-3-5" gives 1..4. A
                                    // reversed range such as "5-2" adds nothing.
                                    val start = parts.first().toInt() - 1
                                    val end = parts.last().toInt() - 1
                                    for (i in start..end) {
                                        pageList.add(i)
                                    }
                                }
                            } else {
                                pageList.add(segment.toInt() - 1)
                            }
                        }catch (pe:Exception) {
                            XLog.error("parse page", pe)
                        }
                    }
                    // If no page parsed, no QR is shown, but the window is still dismissed below.
                    if(!pageList.isEmpty()){
                        showQr(text, pageList)
                    }
                }
            }
        }
        mQrSetPasswordWindow!!.dismiss()
    }
    mQrShowPassword!!.setOnClickListener {
        // The activated state tracks "password visible". HideReturnsTransformationMethod shows the
        // text plainly, and PasswordTransformationMethod masks it again.
        if (mQrShowPassword!!.isActivated) {
            mQrPasswordEditor!!.transformationMethod = PasswordTransformationMethod.getInstance()
            mQrShowPassword?.isActivated = false
        } else {
            mQrPasswordEditor!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
            mQrShowPassword?.isActivated = true
        }
    }
}

val PadActivity.lastInputMethod get() = mLastInputMethod

private fun showFillAlphaText(alpha : Int) {
    // Maps alpha 0..255 to a whole percent with integer division, e.g. 128 -> 50, 255 -> 100.
    val percent = alpha * 100 / 255
    fillAlphaText?.text = PaintView.context.getString(R.string.opacity) + String.format(": %2d%%", percent)
}

fun PadActivity.showFullScreen(full: Boolean) {
    XLog.dbg("showFullScreen $full")
    if (full == false) {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    } else {
        window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    // Called after the window flag changes, so the refresh sees the new state.
    updateFullScreenState()

    // The choice is saved in user data only when it exists.
    NoteBaseActivity.mUserData?.run {
        fullScreen = full
        saveNoteUserData()
    }
}

fun PadActivity.showHistoryNotePopMenu(index: Int, anchor: View) {
    BaseActivity.getActivatedPanelManager() ?: return
    val menu = PopupMenu(this, anchor)
    val inflater = menu.menuInflater
    if(isLandscape) {
        inflater.inflate(R.menu.note, menu.menu)
    }else{
        inflater.inflate(R.menu.vertical_note, menu.menu)
    }
    // The adapter is read when an item is clicked, not when the menu opens. Returning true marks
    // the click handled even with no adapter.
    menu.setOnMenuItemClickListener { item ->
        val data = historyNotesAdapter ?: return@setOnMenuItemClickListener true
        val path = data.getItem(index)
        when (item.itemId) {
            R.id.open_on_left -> openNoteInSplitWindow(path, true)
            R.id.open_on_right -> openNoteInSplitWindow(path, false)
        }
        true
    }
    menu.show()
}

fun PadActivity.showNotePopMenu(x: Float, y: Float, index: Int, anchor: View) {
    BaseActivity.getActivatedPanelManager() ?: return

    val menu = PopupMenu(this, anchor)
    val inflater = menu.menuInflater

    if(isLandscape) {
        inflater.inflate(R.menu.note, menu.menu)
    } else {
        inflater.inflate(R.menu.vertical_note, menu.menu)
    }

    menu.setOnMenuItemClickListener { item ->
        val data = notePageAdapater ?: return@setOnMenuItemClickListener true
        val path = data.getItem(index)
        XLog.dbg("Path: $path")

        when (item.itemId) {
            R.id.open_on_left -> openNoteInSplitWindow(path, true)
            R.id.open_on_right -> openNoteInSplitWindow(path, false)
        }
        true
    }
    menu.show()
}

fun PadActivity.showPageMenu(rview: View, index: Int) {
    var view = LayoutInflater.from(PaintView.context).inflate(R.layout.page_menu_layout, null) as ViewGroup
    val dialog = DialogUtils.showDialog(this, view, rview, false) { }
    val pm = BaseActivity.getActivatedPanelManager()
    // Paste is offered only after something has been copied. A copy below shows it again.
    if(!pm.hasPastePage()) {
        view.findViewById<View>(R.id.paste_page).hide()
    }

    pm.getPage(index)?.run {
        if (!pm.isPdfPageMode(this)) {
            view.findViewById<View>(R.id.copy_pdf_page).hide()
        }
    }
    // The scroll shortcuts apply only to the current page, and only when not in fixed-page mode.
    if(pm.isFixedPageMode  || pm.currentPageIndex != index) {
        view.findViewById<View>(R.id.scroll_to_right_bottom).hide()
        view.findViewById<View>(R.id.scroll_to_left_top).hide()
    }

    view.findViewById<View>(R.id.edit_name).setOnClickListener {
        dialog.dismiss()

        previewList?.run {
            val holder = findViewHolderForAdapterPosition(index)
            holder?.run {
                (holder as NotePageAdapater.ViewHolder).name?.requestFocus()
            }
        }
    }
    view.findViewById<View>(R.id.delete_page).setOnClickListener {
        dialog.dismiss()
        this.deletePage(index)
    }
    view.findViewById<View>(R.id.scroll_to_left_top).setOnClickListener {
        pm.scrollToLeftTop(index)
    }
    view.findViewById<View>(R.id.scroll_to_right_bottom).setOnClickListener {
        pm.scrollToRightBottom(index)
    }
    view.findViewById<View>(R.id.link_page).setOnClickListener {
        SensorsCollection.eventMenuItemClick("生成链接")
        // The dialog stays open if the pro check fails, and is dismissed only once a link is
        // created.
        if(!checkProFeature(R.string.hyperlink)){
            return@setOnClickListener
        }
        dialog.dismiss()
        MaterialLinkHelper.createLink(pm, index)
    }
    view.findViewById<View>(R.id.copy_page).setOnClickListener {
        dialog.dismiss()

        Utils.runInNewThread {
            pm?.getPage(index)?.run {
                pm.copyPages(Collections.singletonList(this))
                pm.hasPastePage()
                view.findViewById<View>(R.id.paste_page).show()
            }

        }
    }
    view.findViewById<View>(R.id.copy_pdf_page).setOnClickListener {
        SensorsCollection.eventMenuItemClick("复制模板")
        // The template copy goes right after this page, so the adapter is told about an insert at
        // index + 1.
        if(pm.addPdfBackgroundPage(index, index + 1, true)) {
            notePageAdapater?.notifyItemInserted(index + 1)
        }
    }
    view.findViewById<View>(R.id.paste_page).setOnClickListener {
        Utils.runInNewThread {
            // Pasted pages go after this page. 0 means success and refreshes the list on the UI
            // thread; 1 and 2 are page-mode mismatches, 3 shows nothing, and anything else is a
            // generic failure.
            val ret = pm.pastePages(index + 1)
            when(ret) {
                3 -> {}
                0 -> {
                    Utils.runInUIThread {
                        notePageAdapater?.notifyDataSetChanged()
                        if(pm.board is PadWhiteBoard) {
                        }
                        notePageAdapater?.filterBookmarks()
                    }
                }
                2 -> {
                    showToast(R.string.copy_page_failed_infinite_to_limited)
                }
                1 -> {
                    showToast(R.string.copy_page_failed_limited_to_infinite)
                }
                else -> {
                    showToast(R.string.copy_page_failed)
                }
            }

        }
    }
    view.findViewById<View>(R.id.add_page_behind).setOnClickListener {
        Utils.runInUIThread {
            addPage(pm, index + 1)
        }
    }
    if(pm.hasPastePage()) {
        view.findViewById<View>(R.id.paste_page).show()
    }

    pm.getPage(index)?.run {
        if (pm.isPdfPageMode(this)) {
            view.findViewById<View>(R.id.copy_pdf_page).show()
        }
    }
}
