package com.obtenor.draw

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.util.ArrayMap
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.edit
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.padActivityFeatures.Export
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.EditPasswordDialog
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.PaintView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.xujiaji.happybubble.BubbleDialog
import java.io.File
import java.net.NetworkInterface
import java.net.SocketException
import kotlin.math.min

/**
 * Removes the selected pages and keeps the note valid. If nothing is left, a blank page is added
 * so the note never has zero pages.
 */
private fun deletePagesAndRefresh(panelManager: PanelManager, padActivity: PadActivity, arg: Any?) {
    panelManager.currentPage?.let { currentPage ->
        panelManager.pageManager.removePages(padActivity.selectPages)
        var newIndex = panelManager.currentPageIndex
        if (panelManager.pageCount() == 0) {
            panelManager.pageManager.addPage()
            panelManager.pageManager.setCurrentPageIndex(0)
            panelManager.reRenderAll(true)
        } else if (padActivity.selectPages.contains(currentPage)) {
            newIndex--
            if (newIndex < 0) newIndex = 0
            panelManager.pageManager.setCurrentPageIndex(newIndex)
            panelManager.reRenderAll(true)
        } else {
            // The current page survived, but deleting earlier pages shifts its index, so it is
            // looked up again by identity.
            panelManager.pageManager.setCurrentPageIndex(panelManager.pageIndexOf(currentPage))
            if (panelManager.isFixedPageMode) {
                panelManager.reRenderAll(true)
            }
        }
        // Cleared only after removePages has used it; clearing it earlier would remove nothing.
        padActivity.selectPages.clear()

        Utils.runInUIThread { refreshAfterDelete(panelManager, padActivity, it) }
    }
    // Also cleared when there is no current page, so an empty panel is never left busy. The UI
    // refresh clears it again.
    panelManager.isBusy = false
}

private fun refreshAfterDelete(panelManager: PanelManager, padActivity: PadActivity, it: Any?) {
    panelManager.isBusy = false
    padActivity.setToolbarEnable()
    panelManager.triggerPageChangeEvent()
    panelManager.triggerActionChanged()
    padActivity.notePageAdapater?.notifyDataSetChanged()
}

private fun closeDeleteDialog(customDialog: MessageDialog, view: View) {
    customDialog.dismiss()
}

fun PadActivity.doRestoreNote(manager: PanelManager, path: String) {
    try {
        // The path is written to the history before opening, so it is recorded even when the open
        // fails.
        NoteBaseActivity.historyNote.add(path)
        NoteBaseActivity.historyNote.updateToFile()

        // Encrypted notes are opened through the password dialog, which is created on the UI
        // thread.
        if (NoteFileHelper.isEncrypted(path)) {
            Utils.runInUIThread {
                val passwdDlg = EditPasswordDialog(this, manager, path)
                passwdDlg.show()
            }
        } else {
            doRestoreNoteFile(manager, path)
        }

    } catch (e: Exception) {
        XLog.error("restore Note: $path @ ", e)
        showOpenNoteFailed()
    }
}

fun PadActivity.enableOrientationSensor() {
    if (!isScreenLocked) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    } else {
        // The screen is currently locked, lock it down according to the last orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }
}

fun PadActivity.enterNoteList(mode: PadActivity.PageMenuMode) {
    BaseActivity.activatedPanelManager?.let {
        notePageAdapater?.let { adapter ->
            val prefer = sharedPreferences
            val count = prefer.getInt("guide_drag_for_split_note", 0)
            // The drag hint bubble is shown at most twice. The counter is committed synchronously
            // so it is saved before the activity can go away.
            if (count < 2) {
                val contentView = TextView(this).apply {
                    setTextColor(Color.BLACK)
                    setText(R.string.long_pressed_for_drag_split_note)
                }
                BubbleDialog(this)
                    .setBubbleContentView(contentView)
                    .setClickedView(notePageLayout)
                    .setPosition(BubbleDialog.Position.RIGHT)
                    .show()

                prefer.edit(commit = true) {
                    putInt("guide_drag_for_split_note", count + 1)
                }
            }

            if (mode == PadActivity.PageMenuMode.notes) {
                val filePath = it.notePath
                adapter.showType = 2
                var parentPath = FileUtils.getParentPath(filePath)
                // Only when the open file is a note path does the list start in its parent folder.
                // Otherwise the adapter keeps its current path.
                filePath?.let { path ->
                    if (PanelManager.isNotePath(path)) {
                        adapter.currentPath = parentPath
                    }
                }
                navPath = adapter.currentPath
            } else {
                adapter.showType = 5
            }
            Utils.runInUIThread(20) {
                adapter.scrollTo(0)
            }
        }
    }
}

fun PadActivity.extendPageListView() {
    if (pageListViewLayout == null) {
        return
    }

    val pageListMove: View? = findViewById(R.id.pagelist_move)
    if (pageListMove != null) {
        pageListMove.show()
    }
    val listViewLayout: View = pageListViewLayout!!
    // Already at full width, so there is nothing to animate. The span count is left unchanged in
    // this case.
    if (listViewLayout.width >= pageListWidth.toInt()) {
        return
    }

    pagePreviewLayoutManager?.spanCount = pageListSpanCount

    val ll = pageListViewLayout!!.layoutParams
    val animator = ValueAnimator.ofInt(ll.width, pageListWidth.toInt())
        .setDuration(150)
    animator.interpolator = AccelerateInterpolator()
    animator.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            BaseActivity.activatedPanelManager?.let {
                pagePreviewList.scrollToPosition(it.currentPageIndex - 1)
            }
            if (!NoteBaseActivity.mUserData!!.isFixedPreview) {
                return
            }

            for (pm in BaseActivity.panelManagers) {
                pm.noResize = false
            }
            Utils.runInUIThread(50) {
                when (hvToolbarMode) {
                    PadActivity.HvToolbarMode.fixed_left -> {
                        hvToolbar.x = notePageLayout.width.toFloat()
                        hvToolbar.show()
                    }
                    PadActivity.HvToolbarMode.fixed_right -> {
                        // Using the shorter side places the toolbar flush left of the page list
                        // whether it is laid out horizontally or vertically.
                        hvToolbar.x = notePageLayout.x - min(hvToolbar.width, hvToolbar.height)
                        hvToolbar.show()
                    }
                    else -> {}
                }
            }
        }

        override fun onAnimationStart(animation: Animator) {
            super.onAnimationStart(animation)
            if (!NoteBaseActivity.mUserData!!.isFixedPreview) {
                return
            }

            for (pm in BaseActivity.panelManagers) {
                // Panels stop resizing while the list widens so they are not laid out again on
                // every frame. onAnimationEnd turns this back on, and only in fixed-preview mode.
                pm.noResize = true
            }
            if ((hvToolbarMode == PadActivity.HvToolbarMode.fixed_right) ||
                (hvToolbarMode == PadActivity.HvToolbarMode.fixed_left)
            ) {
                hvToolbar.hide()
            }
        }
    })
    val pageListHead = findViewById<View>(R.id.pagelist_head)
    val llHead = pageListHead.layoutParams
    animator.addUpdateListener { valueAnimator ->
        ll.width =
            valueAnimator.animatedValue as Int + (resources.getDimension(R.dimen.default_padding_x4).toInt() * 2)
        listViewLayout.layoutParams = ll

        // The header tracks the list width plus the width of pl_bg2, so both grow together.
        llHead.width = ll.width + findViewById<ViewGroup>(R.id.pl_bg2).width
        pageListHead.layoutParams = llHead
    }
    animator.start()
}

fun PadActivity.freePanelManager(manager: PanelManager) {
    // Mode and login listeners are removed only for managers that are not side panels. The
    // pen-color and media listeners are always removed.
    manager.removeOnPenColorChangedListener(onPenColorChangedListener)
    if (!manager.isSidePanelManager) {
        manager.removeOnModeChangedListener(onModeChangedListener)
        manager.panelUserManager.removeOnUserLoginListener(userLoginListener)
    }
    manager.multiMediaManager.removeEventListener(AudioManager.instance.multiMediaEventListener)

    val whiteBoard = manager.board
    if (whiteBoard != null) {
        if (whiteBoard is PadWhiteBoard) {
            // The board is destroyed on the UI thread, and only when it is a PadWhiteBoard.
            Utils.runInUIThread { whiteBoard.destroy() }
        }
    }
}

fun PadActivity.getDir(text: EditText?): String {
    return Export.getDir(this, text)
}

fun PadActivity.getMac(macIf: String): String {
    var mac = ""
    if (!PaintView.isAccelerate()) {
        try {
            mac = getMacAdress(this, macIf)
        } catch (e: SocketException) {
        }
    } else {
        mac = PanelUtils.getMac(macIf)
    }
    return mac
}

/**
 * 获取MAC地址
 *
 * @throws SocketException
 */
@Throws(SocketException::class)
fun PadActivity.getMacAdress(context: Context?, macIf: String): String {
    var WifiMac = ""

    val nis = NetworkInterface.getNetworkInterfaces()
    var sb: StringBuilder? = null
    var tmp: String? = null
    val dir = filesDir
    dir.mkdirs() //在/data/data/包名/目录下创建文件夹

    val wifiList = ArrayMap<String, String>()
    while (nis.hasMoreElements()) {
        val ni = nis.nextElement()
        val macBytes = ni.hardwareAddress
        if (macBytes != null && macBytes.isNotEmpty()) {
            sb = StringBuilder()
            for (b in macBytes) {
                // Each byte becomes two upper-case hex digits and a colon. The trailing colon is
                // then dropped, so bytes 0x0A, 0x1B give "0A:1B".
                sb.append(String.format("%02X:", b))
            }
            if (sb.isNotEmpty()) {
                sb.deleteCharAt(sb.length - 1)
            }
            tmp = sb.toString()

            // Only the interface whose name equals macIf is kept. Any other interface never
            // affects the result.
            if (ni.name == macIf) {
                wifiList[macIf] = tmp
            }
        }
    }

    // An empty string means no interface named macIf had a hardware address.
    if (wifiList.size <= 0) {
        return ""
    }

    WifiMac = wifiList[macIf] ?: ""

    return WifiMac
}

fun PadActivity.getPageBitmap(pageIndex: Int): Bitmap? {
    // Returns null when no panel manager is active.
    BaseActivity.activatedPanelManager?.let {
        return it.getSuitBitmap(pageIndex)
    }
    return null
}

fun PadActivity.getPdfPath(): String {
    val dir = getDir(pdfPathView)
    // The user-entered name is passed through filenameFilter before ".pdf" is appended.
    val fileName = "${Utils.filenameFilter(mPdfName!!.text.toString())}.pdf"

    val pdfPath = "$dir/$fileName"

    val file = File(dir)
    // The target directory is created here, so callers can write to the returned path directly.
    file.mkdirs()

    return pdfPath
}

fun PadActivity.getPenColorViewColorForLocal(color: Int, def: Int): Int {
    val pen = NoteBaseActivity.mUserData!!.getPen(penType) ?: return def
    return pen.getColor(color, NoteBaseActivity.mUserData!!.customColors)
}

fun PadActivity.getPenViewColor(view: SvgView): Int {
    val path = view.findRichPathByName("path") ?: return Color.WHITE
    return path.fillColor
}

fun PadActivity.getShapeColorForLocal(shapeType: Int, def: Int): Int {
    val pen = NoteBaseActivity.mUserData!!.getPen(penType) ?: return def
    return pen.getColor(shapeType, NoteBaseActivity.mUserData!!.customColors)
}

fun PadActivity.goNextPage() {
    BaseActivity.activatedPanelManager?.let {
        val pageIndex = it.currentPageIndex + 1
        // Does nothing on the last page. goPrevPage likewise stops at index 0.
        if (pageIndex >= it.pageCount()) {
            return
        }

        it.pageManager.gotoPage(pageIndex, false, true)
    }
}

fun PadActivity.goPrevPage() {
    BaseActivity.activatedPanelManager?.let {
        var pageIndex = it.currentPageIndex
        if (pageIndex <= 0) {
            return
        }

        pageIndex--
        it.pageManager.gotoPage(pageIndex, false, true)
    }
}

fun PadActivity.hideSearchInputMethod(editText: View?) {
    if (editText != null) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        editText.clearFocus()
    }
}

fun PadActivity.inflateViewStub(viewStubId: Int) {
    val stub = findViewById<ViewStub>(viewStubId)
    // A stub that was already inflated is no longer found by this id, so a second call does
    // nothing.
    stub?.inflate()
}

fun PadActivity.initNewNoteList(dialog: Dialog, view: ViewGroup) {
    val activity = this
    (view.findViewById(R.id.note_import) as View).setOnClickListener { v ->
        activity.onImportNoteClick(dialog, v)
    }

    val newNoteName =
        activity.resources.getString(R.string.no_title_note)

    (view.findViewById(R.id.import_a4) as View).setOnClickListener { v ->
        activity.onImportA4Click(dialog, newNoteName, v)
    }
    (view.findViewById(R.id.new_note_layout) as View).setOnClickListener { v ->
        activity.onNewNoteClick(dialog, newNoteName, v)
    }
    (view.findViewById(R.id.new_folder_layout) as View).setOnClickListener { v ->
        activity.onNewFolderClick(dialog, v)
    }
    (view.findViewById(R.id.import_pdf) as View).setOnClickListener { v ->
        activity.onImportPdfClick(dialog, v)
    }
}

@SensorsDataInstrumented
private fun PadActivity.onImportNoteClick(
    dialog: Dialog,
    v: View
) {
    SensorsCollection.eventViewClick(v, getString(R.string.import_nz))
    try {
        val intent = Intent().apply {
            setComponent(ComponentName(this@onImportNoteClick, MobileFileSelectActivity::class.java))
            putExtra("select_items", 128)
            putExtra("suffixes", arrayOf(".np"))
        }

        startActivityForResult(intent, 12)
        startActivityDialogTransition()
        // The dialog is dismissed only after the picker starts. If starting it throws, the dialog
        // stays open and the error is logged.
        dialog.dismiss()
    } catch (e: Exception) {
        XLog.error("Cannot get images: ${Utils.getStackTrace(e)}")
    }
    SensorsDataAutoTrackHelper.trackViewOnClick(v)
}
