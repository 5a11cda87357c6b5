package com.obtenor.draw

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mylhyl.zxing.scanner.encode.QREncode
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.padActivityFeatures.Panel
import com.obtenor.draw.views.CatagoryTreeItem
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.Note
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.network.XServiceImpl
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import com.zhouyou.view.seekbar.SignSeekBar

 private const val UNVALID_COLOR = 0xFFFFFD

private var noteBaseActivity: NoteBaseActivity? = null

private var mDrawType = 1

private var selectedEdgeColor = -1
private var currentColor = -1


private var fillAlphaText: TextView? = null
private var fillAlphaSeekBar: SignSeekBar? = null

private var adapter: SquareColorPickerAdapter? = null
private var mColorsView: RecyclerView? = null

private var mColorPickerView: ColorPanelView? = null

private var colorPickerClose: View? = null

fun PadActivity.activedPenView(view: SvgView, id: Int) {
    NoteBaseActivity.activedPenView(resources, view, id)
}

fun PadActivity.addPage(manager: PanelManager, index: Int, animation: Boolean = false) {
    // A non-negative index inserts at that position. A negative index appends at
    // pageManager.newPageIndex instead.
    if (index >= 0) {
        if (NoteBaseActivity.mUserData!!.isAddPageAndSet) {
            manager.addLocation()
        }
        if (manager.pageManager.insertPage(
                index,
                true,
                NoteBaseActivity.mUserData!!.isAddPageAndSet,
                animation
            )
        ) {
            notePageAdapater?.notifyDataSetChanged()
            updatePageButtonState()
        }
        if (notePageLayout.visibility == View.VISIBLE && pageMenuMode == PadActivity.PageMenuMode.bookmark) {
            manager.currentPage?.isBookmark = true
            notePageAdapater?.filterBookmarks()
        }
    } else {
        // newPageIndex is read before addLocation runs.
        var pageIndex = manager.pageManager.newPageIndex
        if (NoteBaseActivity.mUserData!!.isAddPageAndSet) {
            manager.addLocation()
        }

        if (pageIndex >= 0) {
            if (NoteBaseActivity.mUserData!!.isAddPageAndSet) {
                pageIndex = manager.pageManager.addPageAfter(pageIndex)
            } else {
                manager.reDrawBackground()
                manager.reDraw()
            }
            if (pageIndex == 0) {
                updatePageButtonState()
            }
        } else {
            // A negative newPageIndex means no page can be added.
            showTost(R.string.failed_to_add_page)
        }

        updatePageButtonState()
        //自动滚动到某一页
        if (notePageAdapater != null && notePageLayout != null && notePageLayout.visibility == View.VISIBLE && pageMenuMode == PadActivity.PageMenuMode.pageList) {
            notifyPageUpdate()
            // The scroll waits 100 ms, giving the page list time to apply notifyPageUpdate first.
            Utils.runInNewThread(100) {
                pagePreviewList.scrollToPosition(manager.currentPageIndex)
            }
        }
    }
}

fun TreeNode.bindViewHolder(treeView: AndroidTreeView, context: Context): TreeNode {
    setViewHolder(CatagoryTreeItem(treeView, context))
    return this
}

fun PadActivity.cancelCloudSyncAnmation(){
    // The cancel runs 100 ms later on the UI thread. The field is nulled so a later call finds no
    // animator.
    Utils.runInUIThread(100) {
        cloudSyncAnimator?.cancel()
        cloudSyncAnimator = null
    }
}
/**
 * 检测白板和board manager中的大小一致性
 */
fun PadActivity.checkBoardPanelManagerSize(board: PadWhiteBoard) {
    val panelManager = board.panelManager
    if (panelManager != null) {
        // Landscape checks only the width and portrait only the height, but any mismatch resizes
        // both dimensions to the board's current size.
        if (isLandscape) {
            if (board.width != panelManager.width) {
                panelManager.reSize(board.width, board.height)
            }
        } else {
            if (board.height != panelManager.height) {
                panelManager.reSize(board.width, board.height)
            }
        }
    }
}

fun PadActivity.checkNetworkAndWarning(): Boolean{
    val status = Utils.isNetworkAvailed(getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    if(!status)
        showToast(R.string.wifi_is_disconnected)
    return status
}

fun PadActivity.clearAndResetTimer(){
    // The timer is restarted only in auto mode. Otherwise any pending timer message is left as it
    // is.
    if(enableAutoMode) {
        clearTimer()
        setTimer()
    }
}

fun PadActivity.clearTimer(){
    // Message 6 is the auto-mode timer that setTimer schedules.
    mHandle.removeMessages(6)
}
/**
 * 关闭结束窗
 */
fun PadActivity.closeEndWindow() {
    val board = drawBoard1
    val count = BaseActivity.panelManagers.size
    val panelManager: PanelManager? = board.panelManager
    if (panelManager != null) {
        // A side panel without linked zoom is closed from the start window instead, so the whole
        // close is handed over and the end board is not hidden here.
        if (panelManager.sidePanelManager != null && !panelManager.isLinkZoom) {
            closeStartWindow()
            return
        }
        BaseActivity.boardManager.removePanelManager(panelManager)
        BaseActivity.setActivatedPanelManager(drawBoard0.panelManager, true)
        if (panelManager.isLinkZoom) {
            val sidePanelManager = panelManager.sidePanelManager
            if (sidePanelManager != null) {
                val inWall = sidePanelManager.board
                if (inWall != null) {
                    // count was taken before removePanelManager, so the linked board is destroyed
                    // only if more than one panel manager existed when closing began.
                    if (count > 1 && inWall is PadWhiteBoard) {
                        Utils.runInUIThread {
                            (inWall as PadWhiteBoard).destroy()
                        }
                    }
                    val outWall = panelManager.otherPanelManager
                    outWall?.free()
                }
            }
        }
        // Saving and freeing run off the UI thread, after the board has been unlinked above; the
        // note is written only when the manager is dirty, and it is always saved before it is
        // freed.
        Utils.runInNewThread {
            if (panelManager.isDirty) {
                panelManager.noteFileManager.save()
            }
            freePanelManager(panelManager)
            panelManager.free()
        }
    }
    board.hide()
    setupBoardParams()
}



/**
 * 关闭开始窗
 */
fun PadActivity.closeStartWindow() {
    val board = drawBoard0
    val count = BaseActivity.panelManagers.size
    val panelManager: PanelManager? = board.panelManager
    if (panelManager != null) {
        // The mirror of closeEndWindow: an unlinked side panel hands the close to the end window.
        if (panelManager.sidePanelManager != null && !panelManager.isLinkZoom) {
            closeEndWindow()
            return
        }
        BaseActivity.setActivatedPanelManager(drawBoard1.panelManager, true)
        BaseActivity.boardManager.removePanelManager(panelManager)
        if (panelManager.isLinkZoom) {
            val sidePanelManager = panelManager.sidePanelManager
            if (sidePanelManager != null) {
                val inWall = sidePanelManager.board
                if (inWall != null) {
                    if (count > 1 && inWall is PadWhiteBoard) {
                        Utils.runInUIThread {
                            (inWall as PadWhiteBoard).destroy()
                        }
                    }
                    val outWall = panelManager.otherPanelManager
                    outWall?.free()
                }
            }
        }
        Utils.runInNewThread {
            if (panelManager.isDirty) {
                panelManager.noteFileManager.save()
            }
            freePanelManager(panelManager)
            panelManager.free()
        }
    }
    // These steps run even when the board has no panel manager. switchBoards is called only when
    // the start window closes.
    board.hide()
    switchBoards()
    setupBoardParams()
}

fun PadActivity.copyPages(){
    val panelManager = BaseActivity.activatedPanelManager
    if(panelManager == null) return
    // The selection is copied to a local before the background thread starts, and the same list is
    // used for both the copy and the count shown in the toast.
    val selectPages = selectPages
    Utils.runInNewThread {
        panelManager.copyPages(selectPages)
        Utils.runInUIThread {
            val copyMsg = String.format(resources.getString(R.string.copy_pages), selectPages.size)
            if (toast == null) {
                toast = Toast.makeText(this, copyMsg, Toast.LENGTH_LONG)
            } else {
                // Any toast still showing is cancelled so messages do not queue up behind each
                // other.
                toast?.cancel()
                toast = Toast.makeText(this, copyMsg, Toast.LENGTH_LONG)
            }
            toast?.show()
            pagePaste?.isEnabled = panelManager.hasPastePage()
        }
    }
}

fun PadActivity.createNewNote() {
    Panel.createNewNote(this)
}

/**
 * 创建一本笔记
 */
fun PadActivity.createNote(
    manager: PanelManager,
    dir: String,
    type: NoteInfo.NoteType,
    noteName: String
): Note? {
    val noteInfo = NoteInfo()
    // Limited notes get the fixed A4 page size. Infinite notes get no width or height.
    if (type === NoteInfo.NoteType.limited) {
        noteInfo.type = NoteInfo.NoteType.limited
        noteInfo.width = NoteInfo.A4_Page.width
        noteInfo.height = NoteInfo.A4_Page.height
    } else {
        noteInfo.type = NoteInfo.NoteType.infinite
    }
    noteInfo.name = noteName
    return manager.noteFileManager.create(type, dir, noteInfo, false)
}

fun PadActivity.createNoteQiniuKey(what: String): String {
    val key = StringBuilder()
    if (NoteBaseActivity.mUserData != null && NoteBaseActivity.mUserData!!.did != null) {
        key.append(String.format("note/images/%s/%s/%s.p",
            Build.DISPLAY,
            NoteBaseActivity.mUserData!!.did,
            what))
    } else {
        key.append(String.format("note/images/%s/%s.png", Build.DISPLAY, what))
    }
    return key.toString()
}

fun PadActivity.createNoteUrl(text: String?): String {
    return XServiceImpl.BASE_URL + "/" + text
}

/**
 * For example, a display id of "X", a did of "d1" and what = "abc" give
 * "note/images/X/d1/abc.png". Without a did, the did segment is dropped: "note/images/X/abc.png".
 */
fun PadActivity.createQiniuKey(what: String): String {
    if (NoteBaseActivity.mUserData != null && NoteBaseActivity.mUserData!!.did != null) {
        return String.format("note/images/%s/%s/%s.png",
            Build.DISPLAY,
            NoteBaseActivity.mUserData!!.did,
            what)
    } else {
        return String.format("note/images/%s/%s.png", Build.DISPLAY, what)
    }
}

fun PadActivity.createQrBitmap(content: String): Bitmap{
    val qrEncode = QREncode.Builder(this)
        .setContents(content)
        .setColor(Color.BLACK)
        .build()
    return qrEncode.encodeAsBitmap()
}

fun PadActivity.deletePage(pageIndex: Int) {
    Utils.runInUIThread {
        val messageDialog = MessageDialog(this)
        val panelManager = BaseActivity.activatedPanelManager
        val page = panelManager?.getPage(pageIndex) ?: return@runInUIThread
        val pageName = page.name
        var pageNameMsg = ""
        if (pageName.isNotEmpty()) {
            pageNameMsg = ", " + resources.getString(R.string.page_name) + ": " + pageName
        }
        // pageIndex is zero-based, so the number shown to the user is one more.
        val msg = String.format(resources.getString(R.string.confirm_delete_page), pageIndex + 1)
        messageDialog.setMessage("$msg$pageNameMsg?")
        messageDialog.setButtonLeftOnClickListener(
            R.string.cancel
        ) { messageDialog.dismiss() }
        messageDialog.setButtonRightOnClickListener(
            R.string.confirm
        ) {
            messageDialog.dismiss()
            // The manager is read again when confirm is clicked, because the activated manager may
            // have changed while the dialog was open.
            val panelManager2 = BaseActivity.activatedPanelManager
            panelManager2?.pageManager?.removePage(pageIndex)
            if (notePageLayout.visibility == View.VISIBLE && pageMenuMode == PadActivity.PageMenuMode.bookmark) {
                notePageAdapater?.filterBookmarks()
            }
        }
        messageDialog.show()
    }
}

fun PadActivity.deletePages() {
    val panelManager = BaseActivity.activatedPanelManager ?: return
    Utils.runInUIThread {
        val messageDialog = MessageDialog(this)
        val msg = String.format(
            resources.getString(R.string.confirm_delete_pages),
            selectPages.size
        )
        messageDialog.setMessage(msg)
        messageDialog.setButtonLeftOnClickListener(
            R.string.cancel
        ) { messageDialog.dismiss() }
        messageDialog.setButtonRightOnClickListener(
            R.string.confirm
        ) {
            messageDialog.dismiss()
            // The manager stays busy for the whole background delete. selectPages is read only
            // when that thread runs.
            panelManager.setBusy(true)
            Utils.runInNewThread {
                panelManager.deletePages(selectPages)
                panelManager.setBusy(false)
            }
        }
        messageDialog.show()
    }
}
