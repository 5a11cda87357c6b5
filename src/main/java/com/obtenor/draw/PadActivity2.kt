/*
 * Gathers the drawing screen's behaviour as extensions on PadActivity and as plain functions that
 * take it: adding and deleting pages, creating, importing and opening notes, the two-board split
 * view, panel manager setup, page list and scale popups, full screen and QR sharing. Nearly
 * everything acts on BaseActivity.getActivatedPanelManager and on NoteBaseActivity.mUserData,
 * which most paths force-unwrap. A manager is made by newPanelManager, wired by initPanelManager,
 * registered with boardManager and filled by restoreNote; closing runs removePanelManager,
 * freePanelManager and free. switchBoards swaps drawBoard0 and drawBoard1, and setupBoardParams
 * places them. File work runs on worker threads and view changes on the UI thread.
 */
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
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.ArrayMap
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.edit
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.padActivityFeatures.Export
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.EditPasswordDialog
import com.obtenor.paint.PaintView
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.xujiaji.happybubble.BubbleDialog
import java.io.File
import java.net.NetworkInterface
import java.net.SocketException
import kotlin.math.min
import com.britefen.net.HuaweiDriveSyncManager
import com.britefen.net.ShareSyncManager
import com.britefen.net.WebDavSyncManager
import com.obtenor.draw.baidusync.BaiduSyncManager
import com.obtenor.draw.dialog.CreateFolderDialog
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.drawable.Selector
import com.obtenor.paint.drawable.Text
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import com.obtenor.draw.adapter.ScaleAdapter
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.skin.SkinManager
import android.net.Uri
import android.widget.CheckBox
import android.widget.RadioGroup
import com.obtenor.draw.tools.TextMenuTool
import com.obtenor.draw.utils.FileUtil
import com.obtenor.draw.utils.PopToast
import com.obtenor.meetingpad.data.file.model.FileInfo
import com.obtenor.paint.core.Page
import com.obtenor.paint.gson.note.NoteUserData
import com.xujiaji.happybubble.Auto
import android.widget.RelativeLayout
import android.annotation.SuppressLint
import com.obtenor.draw.widget.AppWidget
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.PdfCatalog
import com.richpath.RichPath
import io.reactivex.functions.Consumer
import android.graphics.drawable.ColorDrawable
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.ImageView
import com.obtenor.draw.dialog.XPopupWindow
import android.text.method.HideReturnsTransformationMethod
import android.widget.PopupMenu
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.core.MaterialLinkHelper
import java.util.Collections
import android.view.MenuInflater
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.richpath.richpathanimator.RichPathAnimator
import com.xujiaji.happybubble.BubbleLayout
import androidx.core.content.res.ResourcesCompat
import com.obtenor.draw.tab.TabManager
import com.obtenor.paint.ocr.OcrHelper
import com.obtenor.paint.utils.RSA
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import java.net.URLEncoder
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import io.reactivex.Observer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

 private const val UNVALID_COLOR = 0xFFFFFD

private var noteBaseActivity: NoteBaseActivity? = null

private var mDrawType = 1

/**
 * These file-level variables exist once per process rather than once per activity, so every
 * PadActivity instance shares them. Each initPanelManager call overwrites selectedEdgeColor with
 * the app colour, and currentColor is the value setColorPickerSelect hands to the colour panel
 * view.
 */
private var selectedEdgeColor = -1
private var currentColor = -1

/**
 * fillAlphaText is written only by showFillAlphaText, which uses a safe call and so leaves the
 * text untouched while this is null.
 */
private var fillAlphaText: TextView? = null
private var fillAlphaSeekBar: SignSeekBar? = null

/**
 * setColorPickerSelect force-unwraps adapter and mColorPickerView, so both must be assigned before
 * that function runs or it throws a NullPointerException.
 */
private var adapter: SquareColorPickerAdapter? = null
private var mColorsView: RecyclerView? = null

private var mColorPickerView: ColorPanelView? = null

private var colorPickerClose: View? = null

/**
 * The styling comes from the shared NoteBaseActivity.activedPenView. The activated flag set
 * afterwards is the one unactivedPenView clears, so the two functions together switch a pen button
 * between selected and unselected.
 */
fun PadActivity.activedPenView(view: SvgView, id: Int) {
    NoteBaseActivity.activedPenView(resources, view, id)
    view.isActivated = true
}

/**
 * Inserts a page and keeps the page buttons and the preview list in step. A non-negative index
 * goes straight to insertPage at that position; a negative one lets pageManager.newPageIndex
 * choose the position. The isAddPageAndSet setting is passed through to the page manager on both
 * paths.
 */
fun PadActivity.addPage(manager: PanelManager, index: Int, animation: Boolean = false) {
    if (index >= 0) {
        // addLocation runs before the insert under the same condition that makes insertPage
        // receive true as its third argument.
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
            // The adapter and the page buttons are refreshed only when insertPage reports success,
            // so a failed insert leaves the list unchanged.
            notePageAdapater?.notifyDataSetChanged()
            updatePageButtonState()
        }
        // In the bookmark view of the page list, whichever page is current after the insert is
        // flagged as a bookmark before filterBookmarks rebuilds the list.
        if (notePageLayout.visibility == View.VISIBLE && pageMenuMode == PadActivity.PageMenuMode.bookmark) {
            manager.currentPage?.isBookmark = true
            manager.currentPage?.isModified = true // its page file holds the mark too: a reopened page reads its info from it
            notePageAdapater?.filterBookmarks()
        }
    } else {
        // newPageIndex supplies the position. A value below zero skips the insert and ends in the
        // failed_to_add_page toast further down.
        var pageIndex = manager.pageManager.newPageIndex
        if (NoteBaseActivity.mUserData!!.isAddPageAndSet) {
            manager.addLocation()
        }

        if (pageIndex >= 0) {
            // With isAddPageAndSet the page is placed by addPageAfter and pageIndex takes the
            // index it returns; without it only the background and the content are redrawn.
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
            showTost(R.string.failed_to_add_page)
        }

        updatePageButtonState()
        //自动滚动到某一页
        if (notePageAdapater != null && notePageLayout != null && notePageLayout.visibility == View.VISIBLE && pageMenuMode == PadActivity.PageMenuMode.pageList) {
            notifyPageUpdate()
            Utils.runInNewThread(100) {
                pagePreviewList.scrollToPosition(manager.currentPageIndex)
            }
        }
    }
}

/**
 * Attaches a CatagoryTreeItem holder and returns the same node, so paraseCatalog can build and
 * attach a node in one expression.
 */
fun TreeNode.bindViewHolder(treeView: AndroidTreeView, context: Context): TreeNode {
    setViewHolder(CatagoryTreeItem(treeView, context))
    return this
}

/**
 * Runs on the UI thread after 100 ms. Setting cloudSyncAnimator to null matters because
 * startCloudSyncAnimation returns early while it is set, so the next sync animation could not
 * start without it.
 */
fun PadActivity.cancelCloudSyncAnmation(){
    Utils.runInUIThread(100) {
        cloudSyncAnimator?.cancel()
        cloudSyncAnimator = null
    }
}
/**
 * 检测白板和board manager中的大小一致性
 */
fun PadActivity.checkBoardPanelManagerSize(board: PadWhiteBoard) {
    // Only one dimension is compared: width in landscape, height in portrait. In landscape, a 1200
    // x 800 board with a 1200 x 700 manager is left alone, while a 1100 x 800 board makes reSize
    // take the board's full size.
    val panelManager = board.panelManager
    if (panelManager != null) {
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
    // Utils.isNetworkAvailed receives the system ConnectivityManager. The toast appears only on
    // failure, and the same status is returned so the caller can stop.
    val status = Utils.isNetworkAvailed(getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    if(!status)
        showToast(R.string.wifi_is_disconnected)
    return status
}

fun PadActivity.clearAndResetTimer(){
    // Outside auto mode nothing happens and any queued message stays. In auto mode the pending
    // message is removed and setTimer is called again.
    if(enableAutoMode) {
        clearTimer()
        setTimer()
    }
}

fun PadActivity.clearTimer(){
    // Removes only the messages whose what is 6 from mHandle; a message that is already being
    // handled is not affected.
    mHandle.removeMessages(6)
}
/**
 * 关闭结束窗
 */
fun PadActivity.closeEndWindow() {
    // Closes drawBoard1 and leaves drawBoard0 as the only window, saving the closed note first
    // when it has unsaved changes. When this board's manager has a side manager and is not in link
    // zoom, the work goes to closeStartWindow instead.
    val board = drawBoard1
    // The count is read before removePanelManager, so it still includes the manager being closed;
    // the linked board below is destroyed only when more than one manager existed at that point.
    val count = BaseActivity.getPanelManagers().size
    val panelManager: PanelManager? = board.panelManager
    if (panelManager != null) {
        if (panelManager.sidePanelManager != null && !panelManager.isLinkZoom) {
            closeStartWindow()
            return
        }
        BaseActivity.boardManager.removePanelManager(panelManager)
        BaseActivity.setActivatedPanelManager(drawBoard0.panelManager, true)
        // In link zoom the side manager's board is destroyed on the UI thread and the other panel
        // manager is freed; both steps are skipped when the side manager has no board.
        if (panelManager.isLinkZoom) {
            val sidePanelManager = panelManager.sidePanelManager
            if (sidePanelManager != null) {
                val inWall = sidePanelManager.board
                if (inWall != null) {
                    if (count > 1 && inWall is PadWhiteBoard) {
                        Utils.runInUIThread {
                            inWall.destroy()
                        }
                    }
                    val outWall = panelManager.otherPanelManager
                    outWall?.free()
                }
            }
        }
        // Saving and freeing run off the UI thread. isDirty is checked first so an unchanged note
        // is not rewritten, and freePanelManager detaches the activity's listeners before free
        // releases the manager.
        Utils.runInNewThread {
            if (panelManager.isDirty) {
                panelManager.noteFileManager.save()
            }
            freePanelManager(panelManager)
            panelManager.free()
        }
    }
    // The board view is hidden at once, before the background save has finished, and
    // setupBoardParams then lays out the single remaining board.
    board.hide()
    setupBoardParams()
}

/**
 * 关闭开始窗
 */
fun PadActivity.closeStartWindow() {
    // Closes drawBoard0 with the same steps as closeEndWindow, but activates drawBoard1's manager
    // first and calls switchBoards at the end. The swap is needed because setupBoardParams shows
    // only drawBoard0 when one manager is left, so the surviving board has to take that name.
    val board = drawBoard0
    val count = BaseActivity.getPanelManagers().size
    val panelManager: PanelManager? = board.panelManager
    if (panelManager != null) {
        // As in closeEndWindow, a manager that has a side manager outside link zoom is closed from
        // the other board instead.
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
                            inWall.destroy()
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
    board.hide()
    switchBoards()
    setupBoardParams()
}

/**
 * Copies the selected pages of the active note on a worker thread, then reports the count and
 * updates the paste button on the UI thread. Without an active manager nothing happens.
 */
fun PadActivity.copyPages(){
    val panelManager = BaseActivity.getActivatedPanelManager()
    if(panelManager == null) return
    val selectPages = selectPages
    Utils.runInNewThread {
        panelManager.copyPages(selectPages)
        Utils.runInUIThread {
            // copy_pages is formatted with the number of selected pages; three selected pages fill
            // its placeholder with 3.
            val copyMsg = String.format(resources.getString(R.string.copy_pages), selectPages.size)
            // Any toast still on screen is cancelled before the new one is made, so repeated
            // copies show one message instead of a queue of them.
            if (toast == null) {
                toast = Toast.makeText(this, copyMsg, Toast.LENGTH_LONG)
            } else {
                toast?.cancel()
                toast = Toast.makeText(this, copyMsg, Toast.LENGTH_LONG)
            }
            toast?.show()
            // The paste button follows hasPastePage, so it is enabled only while the manager holds
            // pages to paste.
            pagePaste?.isEnabled = panelManager.hasPastePage()
        }
    }
}

/**
 * Note creation is delegated to Panel.createNewNote with this activity.
 */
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
    // Builds a NoteInfo named noteName for a new note in dir and hands it to the note file
    // manager, which returns the created Note or null. Only the limited type gets a fixed page
    // size, taken from NoteInfo.A4_Page; any other type is stored as infinite with no size set.
    val noteInfo = NoteInfo()
    if (type === NoteInfo.NoteType.limited) {
        noteInfo.type = NoteInfo.NoteType.limited
        noteInfo.width = NoteInfo.A4_Page.width.toFloat()
        noteInfo.height = NoteInfo.A4_Page.height.toFloat()
    } else {
        noteInfo.type = NoteInfo.NoteType.infinite
    }
    noteInfo.name = noteName
    return manager.noteFileManager.create(type, dir, noteInfo, false)
}

/**
 * Builds the storage key for a page's note file. With a device id the pattern is
 * note/images/<Build.DISPLAY>/<did>/<what>.p; without one the did segment is left out.
 * uploadImages calls this and createQiniuKey with the same what, so a page's image key and
 * note-file key differ only in their .png or .p ending.
 */
fun PadActivity.createNoteQiniuKey(what: String): String {
    val key = StringBuilder()
    if (NoteBaseActivity.mUserData != null && NoteBaseActivity.mUserData!!.did != null) {
        key.append(String.format("note/images/%s/%s/%s.p",
            Build.DISPLAY,
            NoteBaseActivity.mUserData!!.did,
            what))
    } else {
        key.append(String.format("note/images/%s/%s.p", Build.DISPLAY, what))
    }
    return key.toString()
}

/**
 * Joins XServiceImpl.BASE_URL and text with a slash; by Kotlin string templating rules a null text
 * becomes the four letters null.
 */
fun PadActivity.createNoteUrl(text: String?): String {
    return XServiceImpl.BASE_URL + "/" + text
}

/**
 * Same key layout as createNoteQiniuKey, ending in .png for the page image. For what K and device
 * id D the key is note/images/<Build.DISPLAY>/D/K.png.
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

/**
 * Encodes content as a black QR code bitmap through the QREncode builder.
 */
fun PadActivity.createQrBitmap(content: String): Bitmap{
    val qrEncode = QREncode.Builder(this)
        .setContents(content)
        .setColor(Color.BLACK)
        .build()
    return qrEncode.encodeAsBitmap()
}

/**
 * Asks for confirmation before removing one page. The dialog is built on the UI thread and nothing
 * happens when the active manager has no page at pageIndex. The message shows the 1-based number,
 * so pageIndex 2 appears as page 3, followed by the page name when the page has one.
 */
fun PadActivity.deletePage(pageIndex: Int) {
    Utils.runInUIThread {
        val messageDialog = MessageDialog(this)
        val panelManager = BaseActivity.getActivatedPanelManager()
        val page = panelManager?.getPage(pageIndex) ?: return@runInUIThread
        val pageName = page.name
        var pageNameMsg = ""
        if (pageName.isNotEmpty()) {
            pageNameMsg = ", " + resources.getString(R.string.page_name) + ": " + pageName
        }
        val msg = String.format(resources.getString(R.string.confirm_delete_page), pageIndex + 1)
        messageDialog.setMessage("$msg$pageNameMsg?")
        messageDialog.setButtonLeftOnClickListener(
            R.string.cancel
        ) { messageDialog.dismiss() }
        messageDialog.setButtonRightOnClickListener(
            R.string.confirm
        ) {
            messageDialog.dismiss()
            // The active manager is looked up again when the user confirms, so the page at that
            // index is removed from whichever note is active then.
            val panelManager2 = BaseActivity.getActivatedPanelManager()
            panelManager2?.pageManager?.removePage(pageIndex)
            // In the bookmark view the list is filtered again so the removed page leaves it.
            if (notePageLayout.visibility == View.VISIBLE && pageMenuMode == PadActivity.PageMenuMode.bookmark) {
                notePageAdapater?.filterBookmarks()
            }
        }
        messageDialog.show()
    }
}

/**
 * Deletes every page in selectPages after confirmation. The manager is captured before the dialog,
 * and the message uses the selection size at the moment the dialog is built.
 */
fun PadActivity.deletePages() {
    val panelManager = BaseActivity.getActivatedPanelManager() ?: return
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
            // The manager is marked busy on the UI thread before the worker starts, and the busy
            // listener installed by initPanelManager shows the loading view for the duration of
            // the deletion.
            panelManager.setBusy(true)
            Utils.runInNewThread {
                deletePagesAndRefresh(panelManager, this, null)
                panelManager.setBusy(false)
            }
        }
        messageDialog.show()
    }
}

/**
 * Runs on a worker thread and does nothing when the manager has no current page. After removePages
 * it picks the page to show: a fresh blank page at index 0 when no pages are left, one page back
 * when the current page was deleted, or the current page's new index when it survived.
 */
private fun deletePagesAndRefresh(panelManager: PanelManager, padActivity: PadActivity, arg: Any?) {
    panelManager.currentPage?.let { currentPage ->
        panelManager.pageManager.removePages(padActivity.selectPages)
        var newIndex = panelManager.currentPageIndex
        // An empty note always gets a page back, so the manager never ends this call with zero
        // pages.
        if (panelManager.pageCount() == 0) {
            panelManager.pageManager.addPage()
            panelManager.pageManager.setCurrentPageIndex(0)
            panelManager.reRenderAll(true)
        } else if (padActivity.selectPages.contains(currentPage)) {
            // Stepping back from index 0 gives -1, which is clamped to 0.
            newIndex--
            if (newIndex < 0) newIndex = 0
            panelManager.pageManager.setCurrentPageIndex(newIndex)
            panelManager.reRenderAll(true)
        } else {
            // The surviving current page may have moved: a current page at index 4 with pages 1
            // and 2 deleted is found again at index 2. Only fixed page mode re-renders here.
            panelManager.pageManager.setCurrentPageIndex(panelManager.pageIndexOf(currentPage))
            if (panelManager.isFixedPageMode) {
                panelManager.reRenderAll(true)
            }
        }
        // The selection is cleared before the UI refresh is posted, so the refreshed list shows no
        // selected pages.
        padActivity.selectPages.clear()

        Utils.runInUIThread { refreshAfterDelete(panelManager, padActivity, it) }
    }
    // busy is cleared here on the worker thread, and again by refreshAfterDelete on the UI thread.
    panelManager.isBusy = false
}

/**
 * Runs on the UI thread after a bulk delete. It re-enables the toolbar, fires the page and action
 * change events so listeners see the new page count, and rebinds the whole page list.
 */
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

/**
 * Opens a note file into manager. The path is added to the history and the history is written to
 * file first, so the path is recorded even if opening then fails. An encrypted file goes to
 * EditPasswordDialog on the UI thread; any other file goes straight to doRestoreNoteFile. Any
 * exception is logged and reported with showOpenNoteFailed.
 */
fun PadActivity.doRestoreNote(manager: PanelManager, path: String) {
    try {
        NoteBaseActivity.historyNote.add(path)
        NoteBaseActivity.historyNote.updateToFile()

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

/**
 * SCREEN_ORIENTATION_SENSOR lets the device's rotation sensor choose among the orientations.
 */
fun PadActivity.enableOrientationSensor() {
    if (!isScreenLocked()) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    } else {
        // The screen is currently locked, lock it down according to the last orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
    }
}

/**
 * Switches the page list to a mode and shows a bubble hint the first two times. In notes mode the
 * list shows the folder of the open note and the navigation path is set from it; every other mode
 * uses showType 5. Nothing happens without both an active manager and an adapter.
 */
fun PadActivity.enterNoteList(mode: PadActivity.PageMenuMode) {
    BaseActivity.getActivatedPanelManager()?.let {
        notePageAdapater?.let { adapter ->
            val prefer = sharedPreferences
            // The hint counter in shared preferences allows at most two showings: 0 shows and
            // stores 1, 1 shows and stores 2, and 2 or more shows nothing. commit = true writes
            // the value synchronously.
            val count = prefer.getInt("guide_drag_for_split_note", 0)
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
                // currentPath changes only when the open note's path is a note path; otherwise
                // setNavPath receives the folder the adapter showed before.
                var parentPath = FileUtils.getParentPath(filePath)
                filePath?.let { path ->
                    if (PanelManager.isNotePath(path)) {
                        adapter.currentPath = parentPath
                    }
                }
                setNavPath(adapter.currentPath)
            } else {
                adapter.showType = 5
            }
            // The list jumps back to its first item 20 ms later on the UI thread.
            Utils.runInUIThread(20) {
                pagePreviewList.scrollToPosition(0)
            }
        }
    }
}

/**
 * Widens the page list to pageListWidth with a 150 ms animation. It does nothing when the layout
 * is missing or is already at least that wide, which holds after every finished expansion because
 * the final width includes extra padding.
 */
fun PadActivity.extendPageListView() {
    if (pageListViewLayout == null) {
        return
    }

    val pageListMove: View? = findViewById(R.id.pagelist_move)
    if (pageListMove != null) {
        pageListMove.show()
    }
    val listViewLayout: View = pageListViewLayout!!
    // The update listener below adds twice default_padding_x4 to each animated value. With
    // pageListWidth 600 and a padding of 16 the list ends at 632, so the next call returns here.
    if (listViewLayout.width >= pageListWidth.toInt()) {
        return
    }

    // The grid switches to the wide span count before the animation starts.
    pagePreviewLayoutManager?.spanCount = pageListSpanCount

    val ll = pageListViewLayout!!.layoutParams
    val animator = ValueAnimator.ofInt(ll.width, pageListWidth.toInt())
        .setDuration(150)
    animator.interpolator = AccelerateInterpolator()
    animator.addListener(object : AnimatorListenerAdapter() {
        // After the animation the list scrolls to one before the current page. With a fixed
        // preview, resizing is switched back on for every manager, and 50 ms later the floating
        // toolbar is placed again: at the list's right edge when fixed left, or just left of the
        // list when fixed right.
        override fun onAnimationEnd(animation: Animator) {
            BaseActivity.getActivatedPanelManager()?.let {
                pagePreviewList.scrollToPosition(it.currentPageIndex - 1)
            }
            if (!NoteBaseActivity.mUserData!!.isFixedPreview) {
                return
            }

            for (pm in BaseActivity.getPanelManagers()) {
                pm.noResize = false
            }
            Utils.runInUIThread(50) {
                when (hvToolbarMode) {
                    PadActivity.HvToolbarMode.fixed_left -> {
                        hvToolbar.x = notePageLayout.width.toFloat()
                        hvToolbar.show()
                    }
                    PadActivity.HvToolbarMode.fixed_right -> {
                        // The toolbar is moved left by its smaller side; a list at x 1400 and a 60
                        // x 600 toolbar give x 1340.
                        hvToolbar.x = notePageLayout.x - min(hvToolbar.width, hvToolbar.height)
                        hvToolbar.show()
                    }
                    else -> {}
                }
            }
        }

        // With a fixed preview, noResize is set on every manager for the length of the animation,
        // and a toolbar fixed to either side is hidden while the list width changes on every
        // frame.
        override fun onAnimationStart(animation: Animator) {
            super.onAnimationStart(animation)
            if (!NoteBaseActivity.mUserData!!.isFixedPreview) {
                return
            }

            for (pm in BaseActivity.getPanelManagers()) {
                pm.noResize = true
            }
            if ((hvToolbarMode == PadActivity.HvToolbarMode.fixed_right) ||
                (hvToolbarMode == PadActivity.HvToolbarMode.fixed_left)
            ) {
                hvToolbar.hide()
            }
        }
    })
    // The header above the list is kept as wide as the list plus the pl_bg2 view, recomputed on
    // every frame.
    val pageListHead = findViewById<View>(R.id.pagelist_head)
    val llHead = pageListHead.layoutParams
    animator.addUpdateListener { valueAnimator ->
        ll.width =
            valueAnimator.animatedValue as Int + (resources.getDimension(R.dimen.default_padding_x4).toInt() * 2)
        listViewLayout.layoutParams = ll

        llHead.width = ll.width + findViewById<ViewGroup>(R.id.pl_bg2).width
        pageListHead.layoutParams = llHead
    }
    animator.start()
}

/**
 * Undoes the registrations made by initPanelManager and initPanelManagerListener. The mode change
 * and user login listeners are removed only when the manager is not a side manager. A
 * PadWhiteBoard is destroyed on the UI thread, and other board types or a missing board are left
 * alone. The manager itself is not freed here; callers call free afterwards.
 */
fun PadActivity.freePanelManager(manager: PanelManager) {
    manager.removeOnPenColorChangedListener(onPenColorChangedListener)
    if (!manager.isSidePanelManager) {
        manager.removeOnModeChangedListener(onModeChangedListener)
        manager.panelUserManager.removeOnUserLoginListener(userLoginListener)
    }
    manager.multiMediaManager.removeEventListener(AudioManager.instance.multiMediaEventListener)

    val whiteBoard = manager.board
    if (whiteBoard != null) {
        if (whiteBoard is PadWhiteBoard) {
            Utils.runInUIThread { whiteBoard.destroy() }
        }
    }
}

/**
 * The directory comes from Export.getDir with the given text field.
 */
fun PadActivity.getDir(text: EditText?): String {
    return Export.getDir(this, text)
}

/**
 * Chooses how the MAC address of interface macIf is read. With acceleration off it scans the
 * network interfaces and turns a SocketException into an empty result; with acceleration on it
 * uses PanelUtils.getMac.
 */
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
    // Scans every network interface and returns the hardware address of the one named macIf as
    // upper-case hex pairs joined by colons, or an empty string when no interface matches.
    // Interfaces without a hardware address are skipped.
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
            // %02X on a Byte prints two unsigned hex digits, so the bytes 10 and -1 become 0A:FF:
            // and the trailing colon is then removed.
            for (b in macBytes) {
                sb.append(String.format("%02X:", b))
            }
            if (sb.isNotEmpty()) {
                sb.deleteCharAt(sb.length - 1)
            }
            tmp = sb.toString()

            // Only the interface named macIf is stored; when the enumeration yields no such
            // interface the map stays empty and the function returns an empty string.
            if (ni.name == macIf) {
                wifiList[macIf] = tmp
            }
        }
    }

    if (wifiList.size <= 0) {
        return ""
    }

    WifiMac = wifiList[macIf] ?: ""

    return WifiMac
}

/**
 * Returns the active manager's bitmap for pageIndex from getSuitBitmap, or null when no manager is
 * active.
 */
fun PadActivity.getPageBitmap(pageIndex: Int): Bitmap? {
    BaseActivity.getActivatedPanelManager()?.let {
        return it.getSuitBitmap(pageIndex)
    }
    return null
}

/**
 * Builds the PDF path from the chosen directory and the name typed in mPdfName, passed through
 * Utils.filenameFilter, and creates the directory along the way. mPdfName must be set. For
 * directory D and the name Notes the result is D/Notes.pdf.
 */
fun PadActivity.getPdfPath(): String {
    val dir = getDir(pdfPathView)
    val fileName = "${Utils.filenameFilter(mPdfName!!.text.toString())}.pdf"

    val pdfPath = "$dir/$fileName"

    val file = File(dir)
    file.mkdirs()

    return pdfPath
}

/**
 * Looks up the pen of the current penType and returns its colour at index color, resolved against
 * customColors; def is returned when no such pen exists.
 */
fun PadActivity.getPenColorViewColorForLocal(color: Int, def: Int): Int {
    val pen = NoteBaseActivity.mUserData!!.getPen(penType) ?: return def
    return pen.getColor(color, NoteBaseActivity.mUserData!!.customColors)
}

/**
 * Reads the fill colour of the sub-path named path; Color.WHITE is returned when the SVG has no
 * such path.
 */
fun PadActivity.getPenViewColor(view: SvgView): Int {
    val path = view.findRichPathByName("path") ?: return Color.WHITE
    return path.fillColor
}

/**
 * Same lookup as getPenColorViewColorForLocal, with shapeType used as the colour index.
 */
fun PadActivity.getShapeColorForLocal(shapeType: Int, def: Int): Int {
    val pen = NoteBaseActivity.mUserData!!.getPen(penType) ?: return def
    return pen.getColor(shapeType, NoteBaseActivity.mUserData!!.customColors)
}

/**
 * Moves one page forward with gotoPage. At the last page nothing happens: with 5 pages and current
 * index 4, the target 5 is not below the count.
 */
fun PadActivity.goNextPage() {
    BaseActivity.getActivatedPanelManager()?.let {
        val pageIndex = it.currentPageIndex + 1
        if (pageIndex >= it.pageCount()) {
            return
        }

        it.pageManager.gotoPage(pageIndex, false, true)
    }
}

/**
 * Moves one page back; index 0 is the first page, so nothing happens there.
 */
fun PadActivity.goPrevPage() {
    BaseActivity.getActivatedPanelManager()?.let {
        var pageIndex = it.currentPageIndex
        if (pageIndex <= 0) {
            return
        }

        pageIndex--
        it.pageManager.gotoPage(pageIndex, false, true)
    }
}

/**
 * HIDE_NOT_ALWAYS closes the keyboard unless it was opened with SHOW_FORCED; clearFocus then drops
 * the field's focus.
 */
fun PadActivity.hideSearchInputMethod(editText: View?) {
    if (editText != null) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        editText.clearFocus()
    }
}

/**
 * After the first inflate the stub is replaced in the view tree, so a later lookup can find
 * nothing and the safe call then skips inflating.
 */
fun PadActivity.inflateViewStub(viewStubId: Int) {
    val stub = findViewById<ViewStub>(viewStubId)
    stub?.inflate()
}

/**
 * Wires the five entries of the new-note popup. Creating a note and creating an A4 note both get
 * the localised no_title_note name as default, and each handler decides itself when to dismiss
 * dialog.
 */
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

/**
 * Opens MobileFileSelectActivity limited to .np files, and the result comes back to the activity
 * with request code 12. The popup is dismissed only after the activity has started; a failure is
 * only logged. The click is reported through both SensorsCollection and
 * SensorsDataAutoTrackHelper.
 */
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
        dialog.dismiss()
    } catch (e: Exception) {
        XLog.error("Cannot get images: ${Utils.getStackTrace(e)}")
    }
    SensorsDataAutoTrackHelper.trackViewOnClick(v)
}

/**
 * Attaches manager to board and applies the user's settings. The order at the top matters: the
 * receiver is unregistered, the context and board are set, the board is initialised with this
 * manager, and init receives the board's surface holder and current size before initDone. Later
 * steps set pen, erase, gesture and page options, register listeners, log in to the configured
 * cloud drive 2 s later on a worker thread, and copy the pen state of the manager that is active
 * at the end.
 */
fun PadActivity.initPanelManager(manager: PanelManager, board: PadWhiteBoard) {
    manager.run {
        unregisterReciever()
        context = this@initPanelManager
        setBoard(board)
        board.addPageListener = addFirstLastPageListener
        board.setPanelManager(this)
        board.init(this)
        board.onSelectListener = onSelectListener
        val _width = board.getWidth()
        val _height = board.getHeight()
        init(board.surfaceHolder, _width, _height)
        board.initDone()
        // Every text change on the board refreshes the font state of the text menu, when one
        // exists.
        board.setOnTextChanged(object : PadWhiteBoard.OnTextChanged{
            override fun onChanged(text: Text?) {
                textMenuTool?.refreshFontStatus(false)
            }
        })

        NoteBaseActivity.mUserData?.let {
            setNoteUserData(it)
            board.swipeOrientation = toPanelSwipeOrientation(it.panelSwipeOrientation)
        }

        // The starting width is NoteConstants.DEFAULT_PEN_WIDTH times density, so density 3
        // triples it. The block at the end replaces it when another manager is active.
        penWidth = NoteConstants.DEFAULT_PEN_WIDTH * density
        if (!enableAutoMode) {
            setOnceDrawShape(false)
        }
        // The app colour is used for both the selection and border paints of Selector and is kept
        // in selectedEdgeColor further down.
        val colorCursor = resources.getColor(R.color.app_color)
        Selector.setSelectPaintColor(colorCursor)
        Selector.setBorderPaintColor(colorCursor)

        // From here on mUserData is force-unwrapped, so this function throws if the user data has
        // not been loaded.
        val userData = NoteBaseActivity.mUserData!!
        longPressedDistance = 8
        offsetThreshold = userData.lateralMovementResistance
        minZoomOfInfinite = userData.minZoomPage
        setSupportMultiFingerMoveImage(false)
        setPressureEraseSize(userData.isPressureSize)
        // The upgrade-to-pro callback runs checkHwModel on a worker thread.
        setOnUpgradeProListener {
            Utils.runInNewThread {
                checkHwModel()
            }
        }
        setEraseRealtime(true)
        NoteBaseActivity.mUserData?.let {
            // A stored handWriteMode of 1 selects the left hand; every other value, 0 included,
            // selects the right hand.
            handWriteMode = if (it.handWriteMode == 1)
                PanelManager.HandWriteMode.LEFT_HAND else PanelManager.HandWriteMode.RIGHT_HAND
        }

        // 添加笔风颜色监听器
        addOnPenColorChangedListener(onPenColorChangedListener)
        addOnModeChangedListener(onModeChangedListener)

        // 云同步账户登录校验
        Utils.runInNewThread(2000) {
            NoteBaseActivity.mUserData?.let {
                XLog.dbg("user cloud drive: ${it.cloudServer} #")
                var needRelogin = NoteSyncHelper.isNeedRelogin()
                if (needRelogin) {
                    XLog.dbg("relogin")
                    if (NoteSyncHelper.currentSyncManager() is HuaweiDriveSyncManager) { // 华为网盘需重新授权
                        it.cloudServer = "hwDrive"
                    } else {
                        return@runInNewThread
                    }
                    (NoteSyncHelper.currentSyncManager() as HuaweiDriveSyncManager).accessToken().let { accessToken ->
                        if (!accessToken.isNullOrEmpty()) {
                            XLog.dbg("not empty")
                            return@runInNewThread
                        }
                    }
                }

                if (it.cloudServer.isNotEmpty()) {
                    if (HuaweiDriveSyncManager.isHuawei(it.cloudServer)) { // 华为网盘
                        val huaweiDrive = HuaweiDriveSyncManager()
                        NoteSyncHelper.setSyncManager(huaweiDrive, this@initPanelManager)
                        huaweiDrive.setActivity(this@initPanelManager)
                        HuaweiDriveSyncManager.startAuth(this@initPanelManager, huaweiDrive)
                    } else if (BaiduSyncManager.isBaidu(it.cloudServer)) { // 百度网盘
                        // The stored cloudUser becomes this manager's token and cloudPwd its uid.
                        var baiduSyncManager = BaiduSyncManager(this@initPanelManager)
                        baiduSyncManager.token = it.cloudUser
                        baiduSyncManager.uid = it.cloudPwd
                        NoteSyncHelper.setSyncManager(baiduSyncManager, applicationContext)
                    } else if (ShareSyncManager.isShare(it.cloudServer)) {
                        val shareManager = ShareSyncManager(this@initPanelManager, null)
                        shareManager.start()
                        NoteSyncHelper.setSyncManager(shareManager, applicationContext)
                    } else { // WebDav
                        // WebDav gets cloudServer as its server together with a fixed remote
                        // folder, then logs in with the decrypted user name and password before it
                        // is registered with NoteSyncHelper.
                        val webdavManager = WebDavSyncManager()
                        val config = WebDavSyncManager.Companion.ServerConfig(it.cloudServer, "/\u4eab\u505a\u7b14\u8bb05")
                        webdavManager.setServerConfig(config)
                        val userName = it.cloudUserDecrypt
                        val password = it.cloudPasswordDecrypt
                        webdavManager.login(this@initPanelManager, userName, password)
                        NoteSyncHelper.setSyncManager(webdavManager, this@initPanelManager)
                    }
                }
            }
        }

        // The undo and redo buttons are refreshed 500 ms later on the UI thread, for whichever
        // manager is active by then.
        Utils.runInUIThread(500) {
            updateUndoRedoButtons(this@initPanelManager)
        }

        longPressedTime = 900
        setOnActionChangedListener(this@initPanelManager.onActionChangedListener)
        setOnPageChangedListener(this@initPanelManager.onPageChangeListener)
        setOnLayerChangedListener(this@initPanelManager.onLayerChangedListener)
        setSupportSizeErase(false)
        // A single erase size entry is set and scaled by density, so at density 2 it is {0.5, 80,
        // 80}; the same array serves as both the standard and the current erase size.
        val eraseScale = 1 * density
        val eraseSizes = arrayOf(floatArrayOf(0.5f, 40 * eraseScale, 40 * eraseScale))
        setStdEraseSize(eraseSizes)
        setEraseSize(eraseSizes)
        setRemoveAfterUp(false)
        setTripleFlash(false)
        // The busy flag drives the loading view: setBusy(true), as called by deletePages and
        // importPdfNote, shows it, and false dismisses it. Nothing happens while loading is null.
        setOnBusyListener {
            loading?.run {
                if (it) {
                    showLoading()
                } else {
                    dismissLoading()
                }
            }
        }
        setSupportMutltiPen(false)
        setTransparentBackground(false)
        setPageRecycle(false)
        setSignelVersion(true)
        setSupportEraseDraw(false)
        setAutoShape(false)
        isEnableDoubleClickZoom = NoteBaseActivity.mUserData!!.isEnableDoubleClickZoom
        setContinuousPages(NoteBaseActivity.mUserData!!.isContinousPages)
        setMoveAnyWhere(NoteBaseActivity.mUserData!!.isMoveAnyWhere)
        selectedEdgeColor = colorCursor
        // The manager's width picks the minimum auto-shape distance: a width of 3200 px gives 30
        // and 2560 px gives 18.
        if (width > 3000) {
            setMinAutoShapeDistance(30)
        } else {
            setMinAutoShapeDistance(18)
        }

        initPanelManagerListener(this,board)
        // 设置仅阅读模式
        setOnlyRead(isReadMode())
        // A new manager takes pen width, colour, mode, pen type and sub mode from the manager
        // active at this point, so a second window starts with the same tool. With no active
        // manager, the values set above stay.
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        if (null != activatedPanelManager) {
            penWidth = activatedPanelManager.penWidth
            penColor = activatedPanelManager.penColor
            mode = activatedPanelManager.getMode()
            setMainPenType(activatedPanelManager.getPenType())
            subMode = activatedPanelManager.getSubMode()
        }
    }
}

/**
 * Registers the event listeners that every manager needs, main or side. simpleVersion leaves out
 * the scale listener and the multimedia listener. The login listener added here is the one
 * freePanelManager removes from main managers.
 */
fun PadActivity.initPanelManagerListener(manager: PanelManager, board: PadWhiteBoard, simpleVersion:Boolean=false) {
    manager.run {
        if (!simpleVersion) {
            // Each scale change restarts a 2 s save timer: pending MSG_SAVE_NOTE messages are
            // removed and one is queued again, so a pinch that fires many changes saves once, 2 s
            // after the last one.
            setOnScaleChangedListener { scale ->
                mHandle.removeMessages(PadActivity.MSG_SAVE_NOTE)
                mHandle.sendEmptyMessageDelayed(PadActivity.MSG_SAVE_NOTE, 2000)
                showScaleHint(this@initPanelManagerListener, scale)
            }
        }
        XLog.dbg("init P: $manager")
        setOnTouchListener(this@initPanelManagerListener.onTouchListener)
        // The activity's multi-tab listener is copied onto the manager as a property.
        multiTabListener = this@initPanelManagerListener.multiTabListener
        // A double tap undoes when double tap to undo is on; otherwise the manager zooms, if that is on.
        setOnDoubleClickListener { _, _ ->
            if (isDoubleClickForUndo) {
                this@initPanelManagerListener.undo(this)
            }
            isDoubleClickForUndo
        }
        // Every manager that passes through here reports login events to userLoginListener.
        panelUserManager.addOnUserLoginListener(userLoginListener)
        if (!simpleVersion) {
            multiMediaManager.addMultiMediaEventListener(AudioManager.instance.multiMediaEventListener)
        }

        // NoteBaseActivity.setupDragListener sets up drag handling for this manager and board.
        NoteBaseActivity.setupDragListener(this@initPanelManagerListener, manager, board)
    }
}

/**
 * Creates an A4-sized limited note in the folder shown by the note list and opens it. The folder
 * is currentPath, or its parent when currentPath names a file. Without an active manager the
 * dialog stays open; without a current path nothing is created. The note list is reloaded 300 ms
 * after restoreNote is called.
 */
fun onCreateA4PageClick(activity : PadActivity, dialog: Dialog, newNoteName : String, v : View) {
    SensorsCollection.eventViewClick(v, activity.getString(R.string.create_a4_page))
    BaseActivity.getActivatedPanelManager()?.let { manager ->
        var curPath = activity.notePageAdapater?.currentPath
        dialog.dismiss()
        curPath?.let {
            var file = File(it)
            if (!file.isDirectory) {
                curPath = file.parent
            }
            curPath?.let {
                val note = createNote(activity, manager, it, NoteInfo.NoteType.limited, newNoteName)
                note?.let {
                    val path = it.notePath
                    activity.restoreNote(manager, path)
                    Utils.runInUIThread(300) {
                        activity.notePageAdapater?.updateNoteFiles()
                    }
                }
            }
        }
    }
}

/**
 * Same flow as onCreateA4PageClick for an infinite note, except that the dialog is dismissed
 * first, before any check.
 */
fun onCreateNoteClick(activity : PadActivity, dialog: Dialog, newNoteName : String, v : View) {
    SensorsCollection.eventViewClick(v, activity.getString(R.string.create_new_note))
    dialog.dismiss()
    BaseActivity.getActivatedPanelManager()?.let { manager ->
        var curPath = activity.notePageAdapater?.currentPath
        curPath?.let {
            var file = File(it)
            if (!file.isDirectory) {
                curPath = file.parent
            }
            curPath?.let {
                val note = createNote(activity, manager, it, NoteInfo.NoteType.infinite, newNoteName)
                note?.let {
                    val path = it.notePath
                    activity.restoreNote(manager, path)
                    Utils.runInUIThread(300) {
                        activity.notePageAdapater?.updateNoteFiles()
                    }
                }
            }
        }
    }
}

/**
 * Dismisses the popup and opens CreateFolderDialog in the note list's folder, using the parent
 * when currentPath is a file. The list is reloaded only when the dialog reports a non-null result;
 * without a current path, currentDir keeps the dialog's own value.
 */
fun onCreateFolderClick(activity : PadActivity, dialog: Dialog, v : View) {
    SensorsCollection.eventViewClick(v, activity.getString(R.string.create_new_folder))
    dialog.dismiss()

    val dlg = CreateFolderDialog(activity)
    dlg.onResultListener = (object : CreateFolderDialog.OnResultListener {
        override fun onResult(dlg: String?) {
            dlg?.let {
                Utils.runInUIThread {
                    activity.notePageAdapater?.updateNoteFiles()
                }
            }
        }
    })
    var curPath = activity.notePageAdapater?.currentPath
    curPath?.let {
        var file = File(it)
        if (!file.isDirectory) {
            curPath = file.parent
        }
        curPath?.let {
            dlg.currentDir = it
        }
    }
    dlg.show()
}

/**
 * Closes the popup and hands over to showImportPdfSelector.
 */
fun onImportPdfClick(activity : PadActivity, dialog: Dialog, v : View) {
    SensorsCollection.eventViewClick(v, activity.getString(R.string.import_pdf))
    dialog.dismiss()
    activity.showImportPdfSelector()
}

/**
 * 初始化缩放比例提示框
 */
fun PadActivity.initScaleHint() {
    // Builds the scale hint once; later calls return here. It inflates the view stub and wires
    // three controls: reset puts the board back in its default position, the percentage opens an
    // editable list of scales read from scalelist.json, and the lock switches zooming for all
    // managers. It also creates the fade-out animator kept in mScaleHintHideAnimation.
    if (mScaleHint != null)
        return

    inflateViewStub(R.id.vs_scale_info_layout)

    mScaleHint = findViewById<View>(R.id.scale_info_layout) as ViewGroup
    mScaleText = findViewById<View>(R.id.board_scale_hint) as TextView
    mScaleReset = findViewById<View>(R.id.board_scale_reset) as TextView
    mScaleLock = findViewById(R.id.scale_lock)

    mScaleReset!!.setOnClickListener {
        SensorsCollection.eventViewClick(it, "重置位置")
        BaseActivity.getActivatedPanelManager()?.resetBoard(true)
    }

    mScaleSelect = findViewById(R.id.sv_scale_select)
    // One listener serves both the scale text and the whole hint. Opening the popup cancels any
    // pending hide, so the hint stays visible while the list is in use.
    val scaleSetListener = View.OnClickListener {
        mHandle.removeMessages(PadActivity.MSG_HIDE_SCALE_INFO)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.scale_set_layout, null) as ViewGroup
        val recyclerViewForScales = view.findViewById<RecyclerView>(R.id.scale_list)
        SkinManager.setListViewScrollBarTheme(this, recyclerViewForScales)
        val scales = ArrayList<String>()

        // The list is stored in scalelist.json under PanelManager.NOTE_DIR as a JSON array of
        // percent strings. A missing file is created empty, an empty file yields an empty list,
        // and errors while creating it are ignored.
        val scaleJson = File(PanelManager.NOTE_DIR, "scalelist.json")
        if (!scaleJson.exists()) {
            try {
                FileUtils.checkAndCreateParent(scaleJson)
                scaleJson.createNewFile()
            } catch (ignored: Exception) {
            }

        }
        if (scaleJson.exists() && scaleJson.canRead()) {
            val gsonStr = Utils.readFromFile(scaleJson.absolutePath)
            if (gsonStr != "") {
                scales.addAll(Utils.stringToGson(gsonStr, ArrayList::class.java) as ArrayList<String>)
            }
        }

        val adapter = ScaleAdapter(this, scales)
        adapter.setOnItemClickedListener(object : ScaleAdapter.OnItemClickedListener {
            // A tapped entry such as 150 becomes scale 1.5. The target offsets are found by
            // scaling and then shifting so that the image point under the view centre stays there;
            // the old scale and offsets are then restored, and moveAnimation runs from old to new
            // over 300 ms. A string that is not a number is swallowed by the catch.
            override fun onItemClicked(position: Int) {
                recyclerViewForScales?.focusedChild?.clearFocus()
                val scaleStr = scales.getOrNull(position)
                if (scaleStr != null) {
                    try {
                        val scaleFloat = scaleStr.toFloat()
                        val panelManager = BaseActivity.getActivatedPanelManager()
                        if (panelManager != null) {
                            val oldScale = panelManager.scale
                            val oldOffsetX = panelManager.offsetX
                            val oldOffsetY = panelManager.offsetY

                            // 先计算新比例下保持中心点不变的偏移，再恢复原状态并以动画过渡
                            val oldCenterX = panelManager.toImagePosX(panelManager.width / 2f)
                            val oldCenterY = panelManager.toImagePosY(panelManager.height / 2f)
                            panelManager.scale(scaleFloat / 100)
                            panelManager.offset(
                                panelManager.getOffsetX(oldCenterX, panelManager.width / 2f, panelManager.shapeMatrix),
                                panelManager.getOffsetY(oldCenterY, panelManager.height / 2f, panelManager.shapeMatrix)
                            )

                            val newOffsetX = panelManager.offsetX
                            val newOffsetY = panelManager.offsetY
                            val newScale = panelManager.scale

                            panelManager.cancelMoveAnimation()
                            panelManager.scale(oldScale)
                            panelManager.offset(oldOffsetX, oldOffsetY)
                            panelManager.moveAnimation(oldOffsetX, oldOffsetY, newOffsetX, newOffsetY, oldScale, newScale, false, 300, true)

                            // The note is marked dirty, so the changed view position counts as an
                            // unsaved change.
                            panelManager.setDirty(true)
                        }
                        // 50 ms later on the UI thread, the hint is set to fade again 3200 ms
                        // after the choice.
                        Utils.runInUIThread(50) {
                            mHandle.removeMessages(PadActivity.MSG_HIDE_SCALE_INFO)
                            mHandle.sendEmptyMessageDelayed(PadActivity.MSG_HIDE_SCALE_INFO, 3200L)
                        }
                    } catch (ignored: Exception) {

                    }
                }
            }
        })

        recyclerViewForScales.adapter = adapter

        view.findViewById<View>(R.id.add_scale)?.setOnClickListener { v ->
            SensorsCollection.eventViewClick(v, "添加缩放比例")
            // The current percentage is taken from the hint text without its % sign and added at
            // the top, so a text of 125% adds 125. The selected row index moves down by one to
            // follow its entry, and the whole list is written back to scalelist.json.
            scales.add(0, mScaleText?.text.toString().removeSuffix("%"))
            adapter.notifyItemInserted(0)
            recyclerViewForScales?.smoothScrollToPosition(0)
            if (adapter.current != -1) {
                adapter.current += 1
            }
            Utils.writeToFile(scaleJson.absolutePath, Utils.gsonToString(scales))
        }

        view.findViewById<Button>(R.id.edit)?.let { editBtn ->
            editBtn.setOnClickListener {
                // Edit mode flips for every row: rows on screen switch through their holders, and
                // rows off screen are rebound with notifyItemChanged.
                adapter.isEditMode = !adapter.isEditMode
                editBtn.setText(if (adapter.isEditMode) R.string.confirm else R.string.edit)

                val scaleCount = scales.size
                if (scaleCount > 0) {
                    for (i in 0 until scaleCount) {
                        (recyclerViewForScales?.findViewHolderForAdapterPosition(i) as ScaleAdapter.ViewHolder?)?.apply {
                            setEditMode(adapter.isEditMode)
                        } ?: let {
                            adapter.notifyItemChanged(i)
                        }
                    }
                }

                // The rename guide hint is anchored to the first row when it is laid out, with
                // scale_edit_name as its preference key.
                recyclerViewForScales?.findViewHolderForLayoutPosition(0)?.itemView?.let {
                    ActivityUtils.showGuidHint(
                        this,
                        getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE),
                        it,
                        R.string.scale_edit_name,
                        1,
                        "scale_edit_name"
                    )
                }
            }
        }

        // Only one scale popup exists at a time. Its dismiss callback clears the field and
        // restarts the 3200 ms hide timer.
        mScaleEditDialog?.dismiss()
        mScaleEditDialog = DialogUtils.showDialog(this, view, mScaleHint!!, false) {
            mScaleEditDialog = null

            mHandle.removeMessages(PadActivity.MSG_HIDE_SCALE_INFO)
            mHandle.sendEmptyMessageDelayed(PadActivity.MSG_HIDE_SCALE_INFO, 3200L)
        }
    }
    mScaleSelect?.setOnClickListener(scaleSetListener)
    mScaleHint!!.setOnClickListener(scaleSetListener)

    // The lock's activated state shows whether zooming is locked. Scaling is enabled with the old
    // state, which is the opposite of the new one, so clicking an unlocked lock activates it,
    // shows the locked icon and calls setEnableScale(false). The scaleLock preference stores that
    // same enable value, so false there means locked.
    mScaleLock!!.setOnClickListener {
        val originActivated = mScaleLock!!.isActivated
        mScaleLock!!.isActivated = !originActivated
        if (mScaleLock!!.isActivated) {
            mScaleLock!!.setVectorDrawable(R.drawable.ic_lock_locked)
        } else {
            mScaleLock!!.setVectorDrawable(R.drawable.ic_lock_unlocked)
        }

        BaseActivity.getPanelManagers().forEach {
            it.setEnableScale(originActivated)
        }
        BaseActivity.getActivatedPanelManager()?.let {
            showScaleHint(it.scale)
        }
        sharedPreferences.edit {
            putBoolean("scaleLock", originActivated)
        }
    }

    val showAnimation = AnimationUtils.loadAnimation(this, R.anim.show) as AlphaAnimation
    showAnimation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {}

        override fun onAnimationRepeat(animation: Animation) {}
    })

    // The hint fades over 3200 ms through the keyframes 1.0, 0.9 and 0.0, placed at fractions 0,
    // 0.5 and 1. AccelerateInterpolator squares the elapsed fraction, so 0.5 is reached at about
    // 0.71 of the time: alpha stays at 0.9 or above for roughly 2263 ms and falls to zero in the
    // last 937 ms.
    mScaleHintHideAnimation = ValueAnimator.ofFloat(1.0f, 0.9f, 0.0f)
    mScaleHintHideAnimation!!.let {
        it.interpolator = AccelerateInterpolator()
        it.duration = 3200L
        it.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            val f = animation.animatedValue as Float
            // Every frame forces the hint visible, so restarting the animator shows it again. At
            // zero the hint is hidden and its three controls stop taking clicks.
            mScaleHint!!.visibility = View.VISIBLE
            mScaleHint!!.alpha = f

            if (Utils.isZero(f)) {
                mScaleHint!!.visibility = View.GONE
                mScaleHint!!.isClickable = false
                mScaleReset!!.isClickable = false
                mScaleLock!!.isClickable = false
            }
        })
    }
}

/**
 * 折叠工具的处理
 */
fun PadActivity.initShrinkTool() {
    // The shrink button flips isHideToolBar, saves the user data and rebuilds the toolbar through
    // updateShrinkTools; nothing happens when the button or the user data is missing.
    findViewById<SvgView>(R.id.tool_shrink)?.let {
        it.setOnClickListener {
            NoteBaseActivity.mUserData?.let {
                it.isHideToolBar = !it.isHideToolBar
                saveNoteUserData()
                updateShrinkTools()
            }
        }
    }
}

/*
 * 初始化侧边白板
 * */
fun PadActivity.initSidePanelManager(manager: PanelManager, board: PadWhiteBoard) {
    // After sideInit(manager), the manager the board holds gets a reduced setup: a single pen, no
    // multi-finger image moves, a 900 ms long press, the user's minimum zoom and the shared
    // listeners from initPanelManagerListener.
    board.sideInit(manager)
    board.panelManager?.let { panelManager ->
        panelManager.setSupportMutltiPen(false)
        panelManager.setSupportMultiFingerMoveImage(false)
        panelManager.setLongPressedTime(900)
        NoteBaseActivity.mUserData?.let {
            panelManager.setMinZoomOfInfinite(it.minZoomPage)
        }
        initPanelManagerListener(panelManager, board)
    }
}

/**
 * Closes the more-menu and opens the file picker limited to .gif files. The chosen file comes back
 * with request code 14, and errors are only logged.
 */
fun PadActivity.insertGif() {
    hideMoreWindow()
    try {
        val intent = Intent()
        intent.component = ComponentName(this, MobileFileSelectActivity::class.java)
        intent.putExtra("select_items", 128)
        intent.putExtra("suffixes", arrayOf(".gif"))
        startActivityForResult(intent, 14)
        startActivityDialogTransition()
    } catch (e: Exception) {
        XLog.error("Cannot get images: " + Utils.getStackTrace(e))
    }

}

/**
 * Opens the image picker in the last used image folder, with GIFs allowed and the library flag
 * taken from the user data; the result comes back with request code 1.
 */
fun PadActivity.insertImage() {
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    hideMoreWindow()
    try {
        val i = Intent()
        i.component = ComponentName(this, MobileFileSelectActivity::class.java)
        i.putExtra("select_type", 1)
        i.putExtra("dir", NoteBaseActivity.mUserData!!.lastImageDir)
        i.putExtra("gif", true)
        i.putExtra("lib", NoteBaseActivity.mUserData!!.isLastImageLib)
        startActivityForResult(i, 1)
        startActivityDialogTransition()
    } catch (e: java.lang.Exception) {
        XLog.error("Cannot get images: " + Utils.getStackTrace(e))
    }

}

/**
 * Handles an intent whose action is obtenor.intent.action.DRAW by inserting the image named in
 * bg_path and redrawing. The action is then cleared, and bg_path is emptied on every call, so a
 * later call on the same intent inserts nothing.
 */
fun PadActivity.insertNote(isFirst: Boolean) {
    val intent = getIntent()
    val action: String? = intent.getAction()
    val activityPanelMgr: PanelManager = BaseActivity.getActivatedPanelManager()?: return
    XLog.info("start action :$action")
    if ("obtenor.intent.action.DRAW".equals(action)) {
        val bgPath = intent.getStringExtra("bg_path")
        intent.getBooleanExtra("check", false)
        XLog.dbg("image path:$bgPath")
        restoreNewNote(bgPath, isFirst)
        activityPanelMgr.reDraw()
        intent.setAction("")
    }
    intent.putExtra("bg_path", "")
}

fun PadActivity.isAutoShape(): Boolean {
    val pm: PanelManager = BaseActivity.getActivatedPanelManager()?: return false
    return pm.isAutoShape()
}

/**
 * Without user data the cover mark counts as off.
 */
fun PadActivity.isCoverMark(): Boolean {
    val userData: NoteUserData = NoteBaseActivity.mUserData?: return false
    return userData.isCoverMark()
}

/**
 * The lock preference is written by toggleLockMove, where true means moving and scaling were
 * switched off.
 */
fun PadActivity.isLockMove(): Boolean {
    return sharedPreferences.getBoolean("lock", false)
}

fun PadActivity.isPenMove(): Boolean {
    val pm: PanelManager = BaseActivity.getActivatedPanelManager()?: return false
    return pm.getMode() == 4
}

/**
 * True when any open manager is in link zoom. setupBoardParams and setupSplitLineParams use it to
 * decide which board sits above zoom_layout and where the split line goes.
 */
val PadActivity.isZoomWritingMode: Boolean get() {
    for (panelManger in BaseActivity.getPanelManagers()) {
        if (panelManger.isLinkZoom()) {
            return true
        }
    }
    return false
}

/**
 * Opens a note at start-up when exactly one manager exists and it has no note or no current page;
 * otherwise it returns or only logs. It tries the last note path, then the first file in
 * PanelManager.NOTE_FILE_DIR that opens, then a new note. After repeated failures or crashes it
 * goes straight to a new note.
 */
fun PadActivity.loadNoteFile() {
    val panelMgrSize: Int = BaseActivity.getPanelManagers().size
    if (panelMgrSize == 0) {
        return
    }
    if (panelMgrSize == 1) {
        val activityPanelMgr: PanelManager = BaseActivity.getActivatedPanelManager()?: return
        if (!PanelManager.isNotePath(activityPanelMgr.getNotePath())
            || activityPanelMgr.getCurrentPage() == null) {
            val noteDir = File(PanelManager.NOTE_FILE_DIR)
            // A plain file where the notes folder should be stops the whole load with a toast and
            // creates no new note.
            if (noteDir.isFile()) {
                showToast(R.string.note_path_is_file)
                return
            }
            val config = NoteBaseActivity.mUserData!!.openErrorCount
            val path = NoteBaseActivity.mUserData!!.path
            val app = getApplication()
            // openErrorCount counts opening attempts and is raised and saved before each try,
            // except for a bookshelf launch. Once the stored value is 4 or more, 4 + 1 > 4 marks
            // the attempt invalid; a stored 3 still tries and leaves 4 behind.
            var invalid: Boolean = config + 1 > 4
            if (!NoteBaseActivity.mUserData!!.isLaunchBookshelf) {
                NoteBaseActivity.mUserData!!.openErrorCount = config + 1
                saveNoteUserDataToFile()
            }
            // The application's crash record can also force a new note, and its crash times are
            // cleared on every call.
            if (app is XApplication) {
                if (app.crashTooMany()) {
                    invalid = true
                }
                app.clearCrashTime()
            }
            if (invalid) {
                createNewNote()
                return
            }
            if (File(path).exists()) {
                restoreNote(activityPanelMgr, path)
                return
            }
            if (noteDir.exists() && noteDir.isDirectory()) {
                val files: Array<File>? = noteDir.listFiles()
                if (files != null && files.size > 0) {
                    // Files are tried in listFiles order, which is unsorted, and the first one
                    // that openNote accepts wins.
                    for (file in files) {
                        if (PanelManager.isNoteFile(file)) {
                            val path = file.getAbsolutePath()
                            if (activityPanelMgr.getNoteFileManager().openNote(path)) {
                                return
                            }
                        }
                    }
                }
            }
            createNewNote() //打开失败，新建笔记
        } else {
            XLog.dbg("already load....")
        }
    }
}

/**
 * Opens whatever the launching intent points to. A split request with noteSplit start or end opens
 * the note beside the current one. A link with scheme xiang and host note only restores the last
 * note into an empty active manager. Otherwise the path is resolved and dispatched by type: APK
 * install, PDF import, font import, GIF insert, image insert, note package import or note opening,
 * with a message dialog for anything else.
 */
fun PadActivity.loadViewFile() {
    closeSideMenu()
    var path: String? = null
    val intent = getIntent()
    if (NoteConstants.INTENT_ACTION_OPEN_NOTE == intent.getAction()) {
        // 笔记阅读器方式打开笔记
        val split = intent.getStringExtra("noteSplit")
        if (split != null) {
            // Any other noteSplit value falls through to normal opening; start and end return even
            // when the path extra is missing.
            if (split == "start" || split == "end") {
                path = intent.getStringExtra(NoteConstants.NOTE_PATH)
                if (path != null) {
                    openNoteInSplitWindow(path, split == "start")
                }
                return
            }
        }
    }
    // A VIEW intent carries the file as its data; any other action is read from EXTRA_STREAM.
    val data: Uri?
    if ("android.intent.action.VIEW" == intent.getAction()) {
        data = intent.getData()
    } else {
        data = intent.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?
    }
    if (data != null) {
        if ("xiang" == data.getScheme() && "note" == data.getHost()) {
            XLog.dbg("xiang: " + data.getPath())
            // This path literal also opens the gifts dialog on the UI thread before the usual link
            // handling.
            if ("/rights.huawei" == data.getPath()) {
                Utils.runInUIThread({ showHuaweiGiftsDialog(true) })
            }
            val activityPanelMgr: PanelManager? = BaseActivity.getActivatedPanelManager()
            // With an active manager, the link restores the last saved note only when nothing is
            // open, and then returns. Without an active manager the link falls through to the file
            // handling below.
            if (activityPanelMgr != null) {
                /**************************************************************
                如果当前绘制界面path为空，尝试恢复笔记
                 */
                val activatedPath: String = activityPanelMgr.getNotePath()
                if (activatedPath.length == 0) {
                    val notePath: String = NoteBaseActivity.mUserData!!.path
                    restoreNote(activityPanelMgr, notePath)
                }
                return
            }
        }
    }
    // Loading is shown while FileUtil.getFilePath turns the data URI and MIME type into a file
    // path.
    showLoading()
    path = FileUtil.getFilePath(data, this, intent.getType())
    dismissLoading()
    XLog.dbg("action #### : " + intent.getAction() + ", " + intent.getType())
    // For the two open-note actions, the path extra replaces the resolved path.
    if (NoteConstants.INTENT_ACTION_OPEN_NOTE == intent.getAction() || "com.britefen.open_note" == intent.getAction()) {
        path = intent.getStringExtra(NoteConstants.NOTE_PATH)
    }
    XLog.dbg("path: $path")
    // The action is cleared so the same intent is not handled again by a later call.
    intent.setAction("")
    if (path == null || path == "") {
        openFileMessageDialog(R.string.cannot_open_reason)
        return
    }
    // For an APK, the package's preferred activities are cleared first, then installation starts
    // and nothing else is done.
    if (path.endsWith(".apk")) {
        // 此段代码用于清除安装器上次配置的默认选项
        val pm = getPackageManager()
        pm.clearPackagePreferredActivities(this.packageName)
        ActivityUtils.installApk(this, path)
        return
    }
    var type: String? = intent.getType()
    if (type == null) {
        type = ""
    }
    val pm: PanelManager = BaseActivity.getActivatedPanelManager()?: return
    val fileExt = File(path).extension.lowercase()
    // A PDF is detected by the file name or by either MIME type. A note that is already open is
    // saved before the import, which then runs on a worker thread.
    if (Utils.isPdf(path) || "application/pdf" == intent.getType() ||
        "application/x-pdf" == type) {
        val activePanelMgrPath: String = pm.getNotePath()
        if (activePanelMgrPath.length > 0) {
            pm.getNoteFileManager().saveCurrentNote()
        }
        val activePanelManager: PanelManager = pm
        val filePath: String = path
        Utils.runInNewThread({ importPdfNote(activePanelManager, filePath, this) })
        return
    } else if ("ttf" == fileExt) { //判断文件类型
        val result: Boolean = TextMenuTool.importTtfToDir(path)
        if (result) {
            PopToast.showAuto(this, R.string.add_font_successful)
        }
    } else if ("gif" == fileExt) {
        pm.addGif(path)
        pm.drawScreen()
    } else if (Utils.isImageFile(path) || type.contains("image")) {
        setPanelMode(3)
        val activePath: String? = pm.getNotePath()
        if (activePath != null && activePath != "") {
            pm.insertImage(path, true, true)
        } else { // 尚无笔记文件
            if (newNote(path)) {
                pm.insertImage(path, true, true)
            }
        }
        return
    } else if (PanelManager.isNotePackage(path)) { // 笔记包格式
        var noteParentPath: String = PanelManager.NOTE_FILE_DIR
        if (PanelManager.isInNoteDir(pm.getNotePath())) {
            noteParentPath = FileUtils.getParentPath(pm.getNotePath())
        }
        val notePath: String? = NoteBaseActivity.importNotePackage(pm, path, noteParentPath)
        if (notePath != null) {
            Utils.runInUIThread({ notePageAdapater?.updateNoteFiles() })
            restoreNote(pm, notePath)
        }
    } else if (PanelManager.isNotePath(path)) {
        // A note file switches every manager to panel mode 0, records its name and path in
        // fileInfo with type 7, and is opened.
        setPanelMode(0)
        fileName = File(path).getName()
        fileInfo = FileInfo()
        fileInfo!!.setPath(path)
        fileInfo!!.setName(fileName)
        fileInfo!!.setType(7)
        restoreNote(pm, path)
        return
    } else {
        openFileMessageDialog(R.string.format_is_not_supported)
    }
}

/**
 * Runs on a worker thread. Imports the PDF as a note into the folder of the open note, or into
 * PanelManager.NOTE_FILE_DIR when no note is open or that folder cannot be created. The busy flag
 * is set around the import, and the result is opened only when importFile returns a note path. A
 * source file under BaseActivity.OPEN_FILE is deleted afterwards.
 */
private fun importPdfNote(notePM: PanelManager, path: String, activity: PadActivity) {
    var defDir = PanelManager.NOTE_FILE_DIR
    if (!notePM.getNotePath().isNullOrEmpty()) {
        // 如果当前已经正常打开了笔记，默认导入文件建到同级目录
        defDir = FileUtils.getParentPath(notePM.getNotePath())
        if (!File(defDir).exists()) {
            if (!File(defDir).mkdirs()) {
                defDir = PanelManager.NOTE_FILE_DIR
            }
        }
    }
    notePM.setBusy(true)
    val tempNewPath: String? = notePM.getNoteFileManager().importFile(path, defDir, true)
    if (tempNewPath != null && PanelManager.isNotePath(tempNewPath)) {
        // The imported note opens in the manager that is active at this moment, which can differ
        // from notePM.
        activity.restoreNote(BaseActivity.getActivatedPanelManager(), tempNewPath)
    }
    if (path.contains(BaseActivity.OPEN_FILE)) {
        File(path).delete()
    }
    notePM.setBusy(false)
}

/**
 * Creates an infinite note from filePath and opens it. Returns true only when a note with a note
 * path was created and restoreNote was called. It returns false when there is no active manager,
 * no note is created, the path is not a note path, or an exception occurs, which is logged. The
 * finally block dismisses the loading view in every case.
 */
fun PadActivity.newNote(filePath: String): Boolean {
    val activatedPanelManager: PanelManager = BaseActivity.getActivatedPanelManager()?: return false;
    try {
        showLoading()
        noteRestored = false
        val newNote: Note? = activatedPanelManager.getNoteFileManager()
            .createNote(NoteInfo.NoteType.infinite, filePath, null, true)
        if (newNote != null) {
            if (PanelManager.isNotePath(newNote.notePath)) {
                Thread.sleep(10)
                restoreNote(activatedPanelManager, newNote.notePath)
                return true
            }
        } else {
            return false
        }
    } catch (e: Exception) {
        XLog.error("save note", e)
        return false
    } finally {
        dismissLoading()
    }
    return false
}

/**
 * Makes a manager with the user's background colour, mode and line spacing, the spacing converted
 * from dp to pixels, with setPhone(true) and office documents disabled. The result is not yet tied
 * to a board, so initPanelManager has to follow.
 */
fun PadActivity.newPanelManager(): PanelManager {
    val bgColor = NoteBaseActivity.mUserData!!.backgroundColor
    val bgMode = NoteBaseActivity.mUserData!!.backgroundMode
    val defaultInterval = NoteBaseActivity.mUserData!!.backgroundDensity
    val panelMgr: PanelManager = PanelManager().setDefaultBackgroundColor(bgColor)
        .setDefaultBackgroundMovable(true)
        .setDefaultBackgroudInterval(Utils.dpiTopixel(this, defaultInterval))
        .setDefaultBackgroundMode(bgMode).setPhone(true).setSignelVersion(true)
        .setShowFullOffice(false).setEnableOffice(false).create(this, true)
    return panelMgr
}

/**
 * Adds a page right after the current one through the four-argument addPage, which uses the
 * current page's PDF template when the user chose that as default. The first two clicks also show
 * a hint about the long press, counted in guide_add_page2.
 */
fun PadActivity.onAddPage(view: View) {
    val pm: PanelManager = BaseActivity.getActivatedPanelManager()?: return
    val currentPage: Page? = pm.getCurrentPage()
    addPage(pm, pm.getCurrentPageIndex(), pm.getCurrentPageIndex() + 1, currentPage)
    //显示快捷菜单提示
    val sharedPreferences = sharedPreferences
    var guideClick = sharedPreferences.getInt("guide_add_page2", 0)
    if (guideClick < 2) {
        val contentTextView = TextView(this)
        contentTextView.setTextColor(Color.BLACK)
        contentTextView.setText(R.string.long_pressed_for_more)
        val bubbleDialog = BubbleDialog(this)
            .setBubbleContentView(contentTextView)
            .setClickedView(view)
            .autoPosition(Auto.UP_AND_DOWN)
        bubbleDialog.show()
        guideClick++
        sharedPreferences.edit(commit = true) { putInt("guide_add_page2", guideClick) }
    }
}

/**
 * Shows the long-press popup for adding pages and consumes the long press whenever a current page
 * exists. The template checkbox is saved as soon as it changes. The current index and the page
 * count are read once when the popup opens, and the position buttons use those values.
 */
fun PadActivity.onLongAddPage(view: View): Boolean {
    val tmpView: View = LayoutInflater.from(this).inflate(R.layout.add_page_settings, null)
    val addEmptyView: View = tmpView.findViewById(R.id.add_empty_page)
    val addTemplateView: View = tmpView.findViewById(R.id.add_template)
    val templateCheckBox = tmpView.findViewById<CheckBox>(R.id.add_template_default)
    templateCheckBox.setChecked(NoteBaseActivity.mUserData!!.isAddTemplateDefault)
    templateCheckBox.setOnCheckedChangeListener { button, isChecked ->
        NoteBaseActivity.mUserData!!.isAddTemplateDefault = isChecked
        saveNoteUserData()
        SensorsDataAutoTrackHelper.trackViewOnClick(button)
    }
    val pm: PanelManager = BaseActivity.getActivatedPanelManager()?: return false
    val currentPage: Page = pm.getCurrentPage()?: return false
    // When isTemplateSupported is false the template entry is disabled, and a disabled view does
    // not deliver its click.
    if (!currentPage.isTemplateSupported()) {
        addTemplateView.setEnabled(false)
    }
    val groupView: RadioGroup = tmpView.findViewById<RadioGroup>(R.id.page_location_group)
    val currentPageIndex: Int = pm.getCurrentPageIndex()
    val totalPages: Int = pm.pageCount()
    addEmptyView.setOnClickListener { view2 ->
        onAddBlankPageClick(groupView, pm, currentPageIndex, totalPages, view2)
    }
    addTemplateView.setOnClickListener { view2 ->
        onAddPdfTemplatePageClick(groupView, pm, currentPageIndex, totalPages, view2)
    }
    val dialog = DialogUtils.showDialog(
        this, tmpView, view, BubbleDialog.Position.BOTTOM, null, true, false
    ) { }
    //增加图片插入功能
    val insertImageGroup: View = tmpView.findViewById(R.id.insert_image_layout)
    insertImageGroup.setOnClickListener { v -> onInsertImageClick(dialog) }
    return true
}

// Click handler of onLongAddPage: adds a blank page at the position picked in the radio group
private fun PadActivity.onAddBlankPageClick(group: RadioGroup, manager: PanelManager, current: Int, count: Int, view: View) {
    // Positions come from the radio group: for current 2 and count 5, after inserts at 3, before
    // at 2 and last at 5. With no button checked nothing is added. These inserts are animated.
    SensorsCollection.eventViewClick(view, "\u6dfb\u52a0\u7a7a\u767d\u9875")
    when (group.checkedRadioButtonId) {
        R.id.after -> addPage(this, manager, current + 1, true)
        R.id.before -> addPage(this, manager, current, true)
        R.id.last -> addPage(this, manager, count, true)
    }
}

// Click handler of onLongAddPage: adds a page with the current PDF background at the picked position
private fun PadActivity.onAddPdfTemplatePageClick(group: RadioGroup, manager: PanelManager, current: Int, count: Int, view: View) {
    // addPdfBackgroundPage adds a page with the current page's PDF background at the chosen
    // position, and only on success is the adapter told about exactly that position.
    // isAddPageAndSet decides whether the new page becomes current.
    SensorsCollection.eventViewClick(view, "\u6dfb\u52a0\u5f53\u524dPDF\u6a21\u677f")
    val addPageAndSet = NoteBaseActivity.mUserData!!.isAddPageAndSet
    when (group.checkedRadioButtonId) {
        R.id.after -> {
            val position = current + 1
            if (manager.addPdfBackgroundPage(current, position, addPageAndSet)) {
                notePageAdapater?.notifyItemInserted(position)
            }
        }
        R.id.before -> {
            if (manager.addPdfBackgroundPage(current, current, addPageAndSet)) {
                notePageAdapater?.notifyItemInserted(current)
            }
        }
        R.id.last -> {
            if (manager.addPdfBackgroundPage(current, count, addPageAndSet)) {
                notePageAdapater?.notifyItemInserted(count)
            }
        }
    }
}

// Click handler of onLongAddPage: closes the dialog and inserts an image
private fun PadActivity.onInsertImageClick(dialog: Dialog) {
    // The popup is dismissed before the image picker opens.
    dialog.dismiss()
    insertImage(this)
}

/**
 * Shows an open-failure message on the UI thread unless the activity is finishing. Only the cancel
 * button remains. It closes the dialog and creates a new note when the active manager has no note
 * path, so the board is not left without a note.
 */
fun PadActivity.openFileMessageDialog(messageRes: Int) {
    Utils.runInUIThread {
        if (isFinishing) return@runInUIThread
        MessageDialog(this).apply {
            setTitle(R.string.open_file_failed)
            setMessage(messageRes)
            setButtonLeftOnClickListener(R.string.cancel) {
                dismiss()
                BaseActivity.getActivatedPanelManager()?.run {
                    if (notePath == null || notePath == "") {
                        createNewNote(this@openFileMessageDialog)
                    }
                }
            }
            show()
            rootView.findViewById<View>(R.id.title).visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.button_right).visibility = View.GONE
        }
    }
}

/**
 * open note as split window
 *
 */
fun PadActivity.openNoteInSplitWindow(path: String, isLeft: Boolean): Boolean {
    // Shows the note at path in one of two boards. With one manager the note goes to drawBoard1,
    // as a side view when it is already open. With two managers the board chosen by isLeft
    // receives it, reusing or replacing managers depending on where the note is already open.
    // Returns false for a non-pro user, a path that is not a note path, or a note open in link
    // zoom; true means the work has been scheduled.
    if (!checkProFeature(R.string.note_split)) return false

    if (!PanelManager.isNotePath(path)) return false

    val notePath = File(path).absolutePath

    XLog.dbg("open : $notePath")

    // 如果已经打开过, 获取打开的PM mOpenedPm
    var bOpened: Boolean = false
    var mOpenedPm: PanelManager? = null
    // The last manager holding this exact absolute path is remembered, and one in link zoom blocks
    // the request at once.
    for (pm in BaseActivity.getPanelManagers()) {
        if (pm.notePath.equals(notePath)) {
            bOpened = true
            mOpenedPm = pm
            if (pm.isLinkZoom) {
                showToast(R.string.zoom_mode_note_cannot_opened)
                return false
            }
        }
    }

    val activateBoarder = findViewById<View>(R.id.activate_boarder)

    if (BaseActivity.getPanelManagers().size <= 1) {
        Utils.runInUIThread {
            // The note is read first; if it cannot be read nothing changes.
            var data = NoteFileHelper.readNote(path)
            if (data == null) {
                return@runInUIThread
            }

            var newPm: PanelManager? = null

            // A note that is not open yet gets a new manager on drawBoard1; an open one gets a
            // side manager there, so both boards show the same note.
            if (!bOpened) {
                newPm = newPanelManager(this)
                initPanelManager(this@openNoteInSplitWindow, newPm, drawBoard1)
                BaseActivity.boardManager.addPanelManager(newPm, drawBoard1)
            }
            else {
                if (mOpenedPm == null) {
                    return@runInUIThread
                }
                mOpenedPm?.run {
                    initSidePanelManager(this@openNoteInSplitWindow, this, drawBoard1)
                    drawBoard1.panelManager?.run {
                        BaseActivity.boardManager.addPanelManager(this, drawBoard1)
                    }
                }
            }

            SensorsCollection.doubleNote()

            setupSplitLineParams(this)

            val params = activateBoarder.layoutParams as RelativeLayout.LayoutParams
            params.removeRule(RelativeLayout.ALIGN_RIGHT)
            params.removeRule(RelativeLayout.ALIGN_LEFT)
            params.removeRule(RelativeLayout.ALIGN_TOP)
            params.removeRule(RelativeLayout.ALIGN_BOTTOM)

            var alignBoard = drawBoard0
            // Until here the new board is drawBoard1. For the left side switchBoards makes it
            // drawBoard0, which setupBoardParams places on the left or at the top, and in both
            // cases the border is aligned to the board that holds the new note.
            if (isLeft) {
                activateBoarder.show()
                switchBoards(this@openNoteInSplitWindow)
                alignBoard = drawBoard0
            } else {
                activateBoarder.show()
                alignBoard = drawBoard1
            }

            // The border follows that board along the split: left and right edges in landscape,
            // top and bottom in portrait.
            if (isLandscape) {
                params.addRule(RelativeLayout.ALIGN_LEFT, alignBoard.id)
                params.addRule(RelativeLayout.ALIGN_RIGHT, alignBoard.id)
            } else {
                params.addRule(RelativeLayout.ALIGN_TOP, alignBoard.id)
                params.addRule(RelativeLayout.ALIGN_BOTTOM, alignBoard.id)
            }

            setupBoardParams(this)
            activateBoarder.setBackgroundResource(R.drawable.rect_border)
            activateBoarder.layoutParams = params

            // 100 ms later on a worker thread, the note is loaded into the new manager and made
            // active; in the side-view case newPm stays null and this step is skipped.
            Utils.runInNewThread(100) {
                newPm?.run {
                    restoreNote(this@openNoteInSplitWindow, this, path)
                    BaseActivity.setActivatedPanelManager(this, true)
                }
                Utils.runInUIThread(10) {
                    ActivityUtils.showGuidHint(
                        this@openNoteInSplitWindow, sharedPreferences,
                        findViewById(R.id.split_line), R.string.hint_close_split_note,
                        1, "close_split_note"
                    )
                }
            }
        }

        return true
    }

    // Two managers already exist. The target board is drawBoard0 for the left side and drawBoard1
    // for the right.
    Utils.runInNewThread {
        var targetBoard: View = drawBoard0
        if (!isLeft) {
            targetBoard = drawBoard1
        }
        XLog.dbg("already opened: ${bOpened}, ${mOpenedPm == null}")
        val openedPm = mOpenedPm
        if (bOpened && openedPm != null) {
            XLog.dbg("It's opened")
            var oldBoard: PadWhiteBoard = targetBoard as PadWhiteBoard
            val oldPm = oldBoard.panelManager
            if (oldPm != null) {
                // Both boards show one note as main and side view. If the requested path is that
                // note, the target board is only activated; otherwise the side manager is removed
                // and freed, and its board is rebuilt with a new manager and redrawn.
                if (oldPm.getNote() == openedPm.getNote()) {
                    XLog.dbg("It's opened same note in 2 panels")
                    if (notePath.equals(oldPm.notePath)) {
                        XLog.dbg("open new note path is same with this two")
                        BaseActivity.setActivatedPanelManager(oldPm, true)
                        return@runInNewThread
                    }

                    // 替换掉
                    val removePm = if (oldPm.isSidePanelManager()) oldPm else oldPm.sidePanelManager!!

                    XLog.dbg("###########")

                    XLog.dbg("pm: ${oldPm.sidePanelManager == null}, ${oldPm.mainPanelManager == null}")
                    XLog.dbg("pm: ${oldPm.otherPanelManager?.sidePanelManager == null}, ${oldPm.otherPanelManager?.mainPanelManager == null}")

                    BaseActivity.boardManager.removePanelManager(removePm)
                    removePm.free()
                    val newBoard = removePm.board
                    if (newBoard != null && newBoard is PadWhiteBoard) {
                        Utils.runInUIThread {
                            newBoard.destroy()
                            val newPm = newPanelManager(this@openNoteInSplitWindow)
                            initPanelManager(this@openNoteInSplitWindow, newPm, newBoard)
                            BaseActivity.boardManager.addPanelManager(newPm, newBoard)

                            Utils.runInNewThread {
                                newPm.reDrawBackground()
                                newPm.reDraw()
                            }
                        }
                    }
                    return@runInNewThread
                }

                // The note is open on the other board, so the target board's manager is dropped
                // and the board becomes a side view of the open note's manager, which is then
                // redrawn and activated.
                XLog.dbg("already opened, and replace pm is other one")
                BaseActivity.boardManager.removePanelManager(oldPm)
                oldPm.free()

                Utils.runInUIThread {
                    oldBoard.destroy()
                    initSidePanelManager(this@openNoteInSplitWindow, openedPm, targetBoard as PadWhiteBoard)

                    val newPm = oldBoard.panelManager
                    newPm?.run {
                        BaseActivity.boardManager.addPanelManager(this, targetBoard as PadWhiteBoard)

                        newPm.reDrawBackground()
                        newPm.reDraw()

                        BaseActivity.setActivatedPanelManager(newPm, true)
                    }
                }
            }
        } else {
            val oldBoard: PadWhiteBoard = targetBoard as PadWhiteBoard
            val oldPm = oldBoard.panelManager
            if (oldPm != null) {
                val otherPm = BaseActivity.getOtherPanelManager(oldPm)
                // The two boards show one note as main and side view while a different note is
                // requested. If the target is the side view, it is replaced by a new manager that
                // loads the note. If it is the main view, the side board gets the new manager and
                // switchBoards moves it to the requested side: for isLeft, the side board
                // drawBoard1 becomes drawBoard0.
                if (otherPm != null && otherPm.otherPanelManager == oldPm) {
                    XLog.dbg("open it with 2 same pm")
                    if (oldPm.mainPanelManager != null) {
                        XLog.dbg("current is side")
                        oldPm.free()
                        BaseActivity.boardManager.removePanelManager(oldPm)

                        val newPm = newPanelManager(this@openNoteInSplitWindow)
                        Utils.runInUIThread {
                            oldBoard.destroy()
                            initPanelManager(this@openNoteInSplitWindow, newPm, targetBoard as PadWhiteBoard)
                            BaseActivity.boardManager.addPanelManager(newPm, targetBoard as PadWhiteBoard)

                            Utils.runInNewThread {
                                restoreNote(this@openNoteInSplitWindow, newPm, path)
                            }

                            BaseActivity.setActivatedPanelManager(newPm, true)
                        }
                    } else {
                        XLog.dbg("current is main")
                        val sidePm = oldPm.sidePanelManager
                        if (sidePm != null) {
                            sidePm.free()
                            BaseActivity.boardManager.removePanelManager(sidePm)
                            val sideBoard = sidePm.board
                            if (sideBoard is PadWhiteBoard) {
                                Utils.runInUIThread {
                                    sideBoard.destroy()
                                    val newPm = newPanelManager(this@openNoteInSplitWindow)
                                    initPanelManager(this@openNoteInSplitWindow, newPm, sideBoard)
                                    BaseActivity.boardManager.addPanelManager(newPm, sideBoard)
                                    switchBoards(this@openNoteInSplitWindow)
                                    setupBoardParams(this@openNoteInSplitWindow)
                                    BaseActivity.setActivatedPanelManager(newPm, true)

                                    Utils.runInNewThread {
                                        restoreNote(this@openNoteInSplitWindow, newPm, path)
                                    }
                                }
                            }
                        }
                    }
                    return@runInNewThread
                }
                // In the plain case the target board's manager loads the note and becomes active.
                restoreNote(this@openNoteInSplitWindow, oldPm, path)
                BaseActivity.setActivatedPanelManager(oldPm, true)
            }
        }

        Utils.runInUIThread {
            ActivityUtils.showGuidHint(
                this@openNoteInSplitWindow, sharedPreferences,
                findViewById(R.id.split_line), R.string.hint_close_split_note,
                1, "close_split_note"
            )
        }
    }

    return true
}

private fun PadActivity.onSplitWindowOpened() {
    setupActivatedBoader()
}

// Opens the link in a new panel on drawBoard1 and lays the boards out side by side.
private fun PadActivity.prepareSplitWindowNote(
    info: LinkInfo,
    board: View,
    boardContainer: ViewGroup,
    activatedBorder: View,
    switchBoard: Boolean
) {
    // The manager is initialised on drawBoard1 before the jump and registered with boardManager
    // only after jumpToMaterial succeeds. On failure it is released with freePanelManager and
    // free, and there is nothing to unregister.
    val manager = newPanelManager()
    show(drawBoard1)
    initPanelManager(manager, drawBoard1)

    Utils.runInNewThread {
        if (!manager.jumpToMaterial(info, true)) {
            XLog.error("jump link in split window failed")
            freePanelManager(manager)
            manager.free()
            return@runInNewThread
        }
        Utils.runInUIThread {
            val drawBoardLayout = board.layoutParams as RelativeLayout.LayoutParams
            // The view passed as board is moved to the middle of boardContainer along the split;
            // in landscape a container 1600 px wide gives a left margin of 800.
            if (isLandscape) {
                drawBoardLayout.topMargin = 0
                drawBoardLayout.leftMargin = boardContainer.width / 2
            } else {
                drawBoardLayout.leftMargin = 0
                drawBoardLayout.topMargin = boardContainer.height / 2
            }
            board.layoutParams = drawBoardLayout

            BaseActivity.boardManager.addPanelManager(manager, drawBoard1)

            val activatedBorderLayout = activatedBorder.layoutParams as RelativeLayout.LayoutParams

            activatedBorderLayout.removeRule(RelativeLayout.ALIGN_RIGHT)
            activatedBorderLayout.removeRule(RelativeLayout.ALIGN_LEFT)
            activatedBorderLayout.removeRule(RelativeLayout.ALIGN_TOP)
            activatedBorderLayout.removeRule(RelativeLayout.ALIGN_BOTTOM)

            // switchBoard moves the new panel into drawBoard0 before the border is aligned, so in
            // both branches the border marks the new panel.
            val targetBoard = if (switchBoard) {
                show(activatedBorder)
                switchBoards()
                drawBoard0
            } else {
                show(activatedBorder)
                drawBoard1
            }

            if (isLandscape) {
                activatedBorderLayout.addRule(RelativeLayout.ALIGN_LEFT, targetBoard.id)
                activatedBorderLayout.addRule(RelativeLayout.ALIGN_RIGHT, targetBoard.id)
            } else {
                activatedBorderLayout.addRule(RelativeLayout.ALIGN_TOP, targetBoard.id)
                activatedBorderLayout.addRule(RelativeLayout.ALIGN_BOTTOM, targetBoard.id)
            }
            setupBoardParams()
            activatedBorder.setBackgroundResource(R.drawable.rect_border)
            activatedBorder.layoutParams = activatedBorderLayout
            BaseActivity.setActivatedPanelManager(manager, true)
            setupSplitLineParams()
        }
    }
}

/**
 * Jumps to the link in an existing board, drawBoard0 when side is true and drawBoard1 otherwise,
 * on the caller's thread, then activates that manager on the UI thread. A board without a manager
 * is skipped.
 */
private fun PadActivity.jumpToNoteInSplitWindow(side: Boolean, info: LinkInfo) {
    if (side) {
        drawBoard0.panelManager?.let { pm ->
            pm.jumpToMaterial(info, true)
            Utils.runInUIThread {
                BaseActivity.setActivatedPanelManager(pm, true)
            }
        }
    } else {
        drawBoard1.panelManager?.let { pm ->
            pm.jumpToMaterial(info, true)
            Utils.runInUIThread {
                BaseActivity.setActivatedPanelManager(pm, true)
            }
        }
    }
}

/**
 * Clears the search pattern and hint on every open manager, then takes the list out of search on
 * the UI thread.
 */
fun PadActivity.outSearch() {
    for (manager in BaseActivity.getPanelManagers()) {
        manager.isShowSearchHint = false
        manager.setSearchPattern("")
    }
    Utils.runInUIThread {
        notePageAdapater?.outSearch()
    }
}

/**
 * Builds tree nodes for catalog's children under node. Each child's own children are attached
 * directly, and any grandchild with children recurses with its own node as the parent, so A > B >
 * C places C under B. catalog.kids itself must not be null.
 */
fun PadActivity.paraseCatalog(catalog: PdfCatalog, t: AndroidTreeView, node : TreeNode, level : Int = 0) {
    for (child in catalog.kids) {
        val childNode = TreeNode(child)
        val nodeView = childNode.bindViewHolder(t, this)
        if (child.kids != null) {
            for (catalog1 in child.kids) {
                val node1 = TreeNode(catalog1)
                val nodeView1 = node1.bindViewHolder(t, this)
                nodeView.addChild(nodeView1)
                if (catalog1.kids != null && catalog1.kids.isNotEmpty()) {
                    paraseCatalog(catalog1, t, nodeView1, level + 1)
                }
            }
        }
        node.addChild(nodeView)

    }
}

/**
 * Pastes the copied pages after the current page on a worker thread. Unlike the paste item in
 * showPageMenu, the result code is not checked here.
 */
fun PadActivity.pastePages() {
    val manager = BaseActivity.getActivatedPanelManager() ?: return
    Utils.runInNewThread {
        manager.pastePages(manager.currentPageIndex + 1)
        Utils.runInUIThread {
            notePageAdapater?.notifyDataSetChanged()
        }
    }
}

/**
 * Inverse of setPenWidthStrokeWidth, which stores the width times 10, so a stroke of 30 reads back
 * as 3.0. The default pen width is returned when the SVG has no path named path.
 */
fun SvgView.penWidth() : Float {
    val richPath: RichPath = findRichPathByName("path") ?: return NoteConstants.DEFAULT_PEN_WIDTH
    return richPath.strokeWidth / 10
}

/**
 * Inserts the image at path, optionally after resetting the page manager and going to the last
 * page, then switches every manager to panel mode 3. A missing file or no active manager does
 * nothing, and errors are logged.
 */
fun PadActivity.restoreNewNote(path: String?, page: Boolean) {
    val manager = BaseActivity.getActivatedPanelManager() ?: return
    if (path == null || !File(path).exists())
        return
    try {
        if (page) {
            manager.getPageManager().reset()
            manager.getPageManager().goToPage(manager.pageCount() - 1)
            updatePageButtonState()
        }
        manager.insertImage(path, true, true)
        setPanelMode(3)
    } catch (ex: Exception) {
        XLog.error("open bg file: "+ Utils.getStackTrace(ex))
    }
}

/**
 * Entry point for opening a note into a manager, and a no-op when that note is already open there.
 * The request goes to openNoteInSplitWindow instead when the note is open in another manager, when
 * the target is a side manager, or when the target has a side manager outside link zoom. Otherwise
 * doRestoreNote loads it, and AppWidget is told to refresh.
 */
fun PadActivity.restoreNote(
    panelManager: PanelManager?,
    path: String,
    backupName: String? = null,
    isCopy: Boolean = false
) {
    if (panelManager == null) {
        return
    }

    val restoreFile = File(path)
    val openFile = File(panelManager.notePath)
    val notePath = restoreFile.absolutePath
    // The absolute form of path is compared with the stored path. A stored path in another form,
    // such as a relative one, passes here and is caught by the openFile check below, which only
    // redraws.
    if (notePath == panelManager.notePath)
        return

    if (BaseActivity.getPanelManagers().size > 1) {
        for (mManager in BaseActivity.getPanelManagers()) {
            if (mManager != panelManager) {
                val f = File(mManager.notePath)
                // A note shown elsewhere in link zoom stays where it is; otherwise it opens in
                // split view, on the left when the other manager's board is not drawBoard0.
                if (f.exists() && f.absolutePath == notePath) {
                    if (!mManager.isLinkZoom)
                        openNoteInSplitWindow(notePath, mManager.board != drawBoard0)
                    return
                }
            }
        }
    }

    // A side manager never loads a note here; the request becomes a split-window open, on the left
    // when this board is drawBoard0.
    if (panelManager.isSidePanelManager) {
        openNoteInSplitWindow(notePath, panelManager.board == drawBoard0)
        return
    }

    if (!panelManager.isLinkZoom) {
        val sidePanelManager = panelManager.sidePanelManager
        if (sidePanelManager != null) {
            openNoteInSplitWindow(notePath, sidePanelManager.board != drawBoard0)
            return
        }
    }

    if (notePath == openFile.absolutePath) {
        panelManager.reDrawBackground()
        panelManager.reDraw()
    } else {
        doRestoreNote(panelManager, path)
    }
    // refresh widgets
    val refreshIntent = Intent(this@restoreNote, AppWidget::class.java)
    // The action_refresh broadcast goes out after every restore that gets this far, a redraw of
    // the same file included.
    refreshIntent.action = "action_refresh"
    sendBroadcast(refreshIntent)
}

@SuppressLint("CheckResult")
fun PadActivity.saveAllAsPdf(fileName: String?, mNotePaths: List<Int>?, share: Consumer<String?>?, showResultToast: Boolean = false, exportOrShare: String) {
    Export.saveAllAsPdf(this, fileName, mNotePaths, share, showResultToast, exportOrShare)
}

@SuppressLint("CheckResult")
fun PadActivity.saveAsPicture(path: String?, mNotePaths: List<Int>?, share: Consumer<*>? , exportOrShare: String) {
    Export.saveAsPicture(this, path, mNotePaths, share, exportOrShare)
}

/**
 * Saves the note of manager while holding a lock on that manager, so two calls through this
 * function never save it at the same time. Notes in the backup area only get a toast, notes
 * without changes are not rewritten, and errors are logged.
 */
fun PadActivity.saveCurrentNote(manager: PanelManager) {
    synchronized(manager) {
        try {
            if (PanelManager.inBackup(manager.notePath)) {
                showToast(R.string.note_is_backup)
                return
            }
            if (manager.isDirty()) {
                manager.noteFileManager.save()
            }
        } catch (ex: Exception) {
            XLog.error("save current note", ex)
        }
    }
}

/**
 * The view's position in penColorViews decides where the colour goes. Positions above 0 overwrite
 * that slot of the current pen. Position 0, or -1 for an unknown view, writes the custom pen
 * colour slot picked by customColorIndex when that index is in range. The user data is saved
 * afterwards unless the pen lookup returned early.
 */
fun PadActivity.savePenColorViewColorToLocal(view: View, color: Int) {
    val pos = penColorViews.indexOf(view)

    if (pos > 0) {
        val penUserData = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
        penUserData.setColor(pos, color)
    } else {
        val mUserData = NoteBaseActivity.mUserData
        if (mUserData != null) {
            val penUserData = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
            if (penUserData.customColorIndex >= 0 && penUserData.customColorIndex < mUserData.customPenColors.size) {
                mUserData.customPenColors[penUserData.customColorIndex] =
                    color
            }
        }
    }

    saveNoteUserData()
}

fun PadActivity.sendNoteByEmail() {
    Export.sendNoteByEmail(this)
}

/**
 * The adapter selects the entry that matches selectedColor, while the panel view receives the
 * file-level currentColor. Both adapter and mColorPickerView must already be set.
 */
internal fun setColorPickerSelect(selectedColor: Int) {
    adapter!!.updatePositionWithColor(selectedColor)
    mColorPickerView!!.currentColor = currentColor
    adapter!!.notifyDataSetChanged()
}

/**
 * Replaces only the bottom margin. The cast requires MarginLayoutParams or it throws, and
 * assigning layoutParams back makes the view lay out again.
 */
fun View.setMarginBottom(margin: Int) {
    val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
    layoutParams.setMargins(
        layoutParams.leftMargin,
        layoutParams.topMargin,
        layoutParams.rightMargin,
        margin
    )
    this.layoutParams = layoutParams
}

/**
 * Same as setMarginBottom, for the left margin.
 */
fun View.setMarginLeft(margin: Int) {
    val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
    layoutParams.setMargins(margin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin)
    this.layoutParams = layoutParams
}

/**
 * Same as setMarginBottom, for the right margin.
 */
fun View.setMarginRight(margin: Int) {
    val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
    layoutParams.setMargins(
        layoutParams.leftMargin,
        layoutParams.topMargin,
        margin,
        layoutParams.bottomMargin
    )
    this.layoutParams = layoutParams
}

/**
 * Same as setMarginBottom, for the top margin.
 */
fun View.setMarginTop(margin: Int) {
    val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
    layoutParams.setMargins(
        layoutParams.leftMargin,
        margin,
        layoutParams.rightMargin,
        layoutParams.bottomMargin
    )
    this.layoutParams = layoutParams
}

/**
 * Applies the colour to the active note's background and stores it as backgroundColor, which
 * newPanelManager uses as the default for managers created later.
 */
fun PadActivity.setPanelBackgroundColor(color: Int) {
    val panelManager = BaseActivity.getActivatedPanelManager() ?: return
    panelManager.backgroundManager.applyColor(color, true, true)
    NoteBaseActivity.mUserData!!.backgroundColor = color
    saveNoteUserData()
    panelManager.reDraw()
}

/**
 * Restarts the auto-mode timer and sets mode on every open manager through setPanelMode(mode,
 * false), which ends in setPanelMode(activity, mode, false, true).
 */
fun PadActivity.setPanelMode(mode: Int) {
    clearAndResetTimer()
    setPanelMode(mode, false)
}

/**
 * The colour index is stored per pen type; without a pen for the current type nothing changes.
 */
fun PadActivity.setPenColorIndex(index: Int) {
    val penUserData = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
    penUserData.colorIndex = index
    saveNoteUserData()
}

/**
 * Sets only the fill of the sub-path named path; setPenWidthColor also sets the stroke and
 * invalidates the view.
 */
fun PadActivity.setPenViewColor(view: SvgView, color: Int) {
    val richPath = view.findRichPathByName("path")
    if (richPath != null) {
        richPath.fillColor = color
    }
}

fun PadActivity.setPenWidthColor(view: SvgView, color: Int) {
    val richPath = view.findRichPathByName("path")
    if (richPath != null) {
        richPath.fillColor = color
        richPath.strokeColor = color
        view.invalidate()
    }
}

fun PadActivity.setPenWidthIndex(penWidthIndex: Int) {
    val penUserData = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
    penUserData.widthIndex = penWidthIndex
    saveNoteUserData()
}

/**
 * Stores scale times 10 as the stroke width, so 2.5 becomes 25, and penWidth divides it back.
 */
fun PadActivity.setPenWidthStrokeWidth(view: SvgView, scale: Float) {
    val richPath = view.findRichPathByName("path")
    if (richPath != null) {
        richPath.strokeWidth = scale * 10
        view.invalidate()
    }
}

fun PadActivity.setShapeViewColor(view: SvgView, color: Int) {
    val richPath = view.findRichPathByName("path")
    if (richPath != null) {
        richPath.fillColor = color
    }
}

/**
 * Aligns the activated border with the board of the activated panel manager;
 * hidden while only one panel is open.
 */
fun PadActivity.setupActivatedBoader() {
    val activatedBorder = findViewById<View>(R.id.activate_boarder)
    if (BaseActivity.getPanelManagers().size <= 1) {
        activatedBorder.hide()
    } else {
        activatedBorder.show()
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        if (activatedPanelManager != null) {
            val activatedPanel = activatedPanelManager.board
            if (activatedPanel != null) {
                val lineLayoutParams = activatedBorder.layoutParams as RelativeLayout.LayoutParams?
                if (lineLayoutParams != null) {
                    // Only the rules on the split axis are reset: left and right in landscape, top
                    // and bottom in portrait. Rules on the other axis set in an earlier
                    // orientation stay on the view.
                    if (isLandscape) {
                        lineLayoutParams.width = MATCH_PARENT
                        lineLayoutParams.height = MATCH_PARENT
                        lineLayoutParams.removeRule(RelativeLayout.ALIGN_LEFT)
                        lineLayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
                        lineLayoutParams.leftMargin = 0
                        lineLayoutParams.rightMargin = 0
                        lineLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, activatedPanel.id)
                        lineLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, activatedPanel.id)

                    } else {
                        lineLayoutParams.height = MATCH_PARENT
                        lineLayoutParams.width = MATCH_PARENT
                        lineLayoutParams.topMargin = 0
                        lineLayoutParams.bottomMargin = 0
                        lineLayoutParams.removeRule(RelativeLayout.ALIGN_TOP)
                        lineLayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
                        lineLayoutParams.addRule(RelativeLayout.ALIGN_TOP, activatedPanel.id)
                        lineLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, activatedPanel.id)
                    }
                    activatedBorder.layoutParams = lineLayoutParams
                }
            }
        }
    }
}

/**
 * Lays out the draw boards: side by side in landscape, stacked in portrait.
 * With a single panel only drawBoard0 is shown.
 */
fun PadActivity.setupBoardParams() {
    val splitLine = findViewById<View>(R.id.split_line)
    val switchButton = findViewById<View>(R.id.exchange_board)

    // In landscape with two managers, drawBoard0 runs from the parent's left to the split line's
    // right edge minus the line width, and drawBoard1 runs from right of the line to the parent's
    // right, both above zoom_layout. With one manager, the split line is moved past the container
    // by the container width plus the line width and hidden, drawBoard0 fills the width, and
    // drawBoard1 is cleared and hidden.
    if (isLandscape) {
        if (BaseActivity.getPanelManagers().size >= 2) {
            drawBoard1.show()
            switchButton.show()

            drawBoard0.show()
            splitLine.show()

            val drawBoard0LayoutParams = drawBoard0.layoutParams as RelativeLayout.LayoutParams?
            if (drawBoard0LayoutParams != null) {

                drawBoard0LayoutParams.removeRule(RelativeLayout.RIGHT_OF)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, splitLine.id)
                drawBoard0LayoutParams.addRule(
                    RelativeLayout.ABOVE,
                    findViewById<View>(R.id.zoom_layout).id
                )
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                drawBoard0LayoutParams.leftMargin = 0
                drawBoard0LayoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.split_window_line_width)
                drawBoard0.layoutParams = drawBoard0LayoutParams
                drawBoard0.show()
            }

            val drawBoard1LayoutParams = drawBoard1.layoutParams as RelativeLayout.LayoutParams?
            if (drawBoard1LayoutParams != null) {
                drawBoard1LayoutParams.removeRule(RelativeLayout.RIGHT_OF)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                drawBoard1LayoutParams.addRule(RelativeLayout.RIGHT_OF, splitLine.id)
                drawBoard1LayoutParams.addRule(
                    RelativeLayout.ABOVE,
                    findViewById<View>(R.id.zoom_layout).id
                )
                drawBoard1LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                drawBoard1LayoutParams.leftMargin = 0
                drawBoard1LayoutParams.rightMargin = 0
                drawBoard1.layoutParams = drawBoard1LayoutParams
                drawBoard1.show()
            }

        } else {
            val outerContainer = findViewById<ViewGroup>(R.id.outer_container)
            val activatedBorder = findViewById<View>(R.id.activate_boarder)
            val splitWindowLineWidth = resources.getDimensionPixelSize(R.dimen.split_window_line_width)
            val padParams = splitLine.layoutParams as RelativeLayout.LayoutParams
            var left = splitWindowLineWidth
            left += outerContainer.width
            padParams.leftMargin = left
            splitLine.layoutParams = padParams
            splitLine.hide()
            switchButton.hide()
            activatedBorder.hide()

            val drawBoard0LayoutParams = drawBoard0.layoutParams as RelativeLayout.LayoutParams?
            if (drawBoard0LayoutParams != null) {
                drawBoard0LayoutParams.removeRule(RelativeLayout.RIGHT_OF)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
                drawBoard0LayoutParams.addRule(
                    RelativeLayout.ABOVE,
                    findViewById<View>(R.id.zoom_layout).id
                )
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                drawBoard0LayoutParams.leftMargin = 0
                drawBoard0LayoutParams.rightMargin = 0
                drawBoard0.layoutParams = drawBoard0LayoutParams
                drawBoard0.show()
            }

            val drawBoard1LayoutParams = drawBoard1.layoutParams as RelativeLayout.LayoutParams?
            if (drawBoard1LayoutParams != null) {
                drawBoard1LayoutParams.removeRule(RelativeLayout.RIGHT_OF)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                drawBoard1LayoutParams.addRule(
                    RelativeLayout.ABOVE,
                    findViewById<View>(R.id.zoom_layout).id
                )
                drawBoard1.layoutParams = drawBoard1LayoutParams
            }
            drawBoard1.hide()
        }
    } else {
        // In portrait, drawBoard0 runs from the top down to the split line with the line width as
        // its bottom margin, and drawBoard1 sits below the line. In zoom writing mode drawBoard0
        // loses its ABOVE rule and drawBoard1 gains one; otherwise drawBoard0 gets it.
        if (BaseActivity.getPanelManagers().size >= 2) {
            drawBoard1.show()
            drawBoard0.show()
            splitLine.show()
            switchButton.show()

            val drawBoard0LayoutParams = drawBoard0.layoutParams as RelativeLayout.LayoutParams?
            if (drawBoard0LayoutParams != null) {
                drawBoard0LayoutParams.removeRule(RelativeLayout.BELOW)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                drawBoard0LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, splitLine.id)
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                drawBoard0LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                drawBoard0LayoutParams.rightMargin = 0
                drawBoard0LayoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.split_window_line_width)
                if (!isZoomWritingMode) {
                    drawBoard0LayoutParams.addRule(RelativeLayout.ABOVE, findViewById<View>(R.id.zoom_layout).id)
                } else {
                    drawBoard0LayoutParams.removeRule(RelativeLayout.ABOVE)
                }
                drawBoard0.layoutParams = drawBoard0LayoutParams
                drawBoard0.show()
            }

            val drawBoard1LayoutParams = drawBoard1.layoutParams as RelativeLayout.LayoutParams?
            if (drawBoard1LayoutParams != null) {

                drawBoard1LayoutParams.removeRule(RelativeLayout.BELOW)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                drawBoard1LayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                drawBoard1LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                drawBoard1LayoutParams.addRule(RelativeLayout.BELOW, splitLine.id)
                if (isZoomWritingMode) {
                    drawBoard1LayoutParams.addRule(
                        RelativeLayout.ABOVE,
                        findViewById<View>(R.id.zoom_layout).id
                    )
                }
                drawBoard1.layoutParams = drawBoard1LayoutParams
                drawBoard1LayoutParams.rightMargin = 0
                drawBoard1LayoutParams.bottomMargin = 0
                drawBoard1.show()
            }
        } else {
            // With one manager in portrait, drawBoard0 spans the parent from top to bottom with
            // zero vertical margins, and drawBoard1 is cleared and hidden.
            val outerContainer = findViewById<ViewGroup>(R.id.outer_container)
            val activatedBorder = findViewById<View>(R.id.activate_boarder)
            val splitWindowLineWidth = resources.getDimensionPixelSize(R.dimen.split_window_line_width)
            val padParams = splitLine.layoutParams as RelativeLayout.LayoutParams
            var left = splitWindowLineWidth
            left += outerContainer.width
            padParams.leftMargin = left
            splitLine.layoutParams = padParams
            splitLine.hide()
            switchButton.hide()
            activatedBorder.hide()

            val drawBoard0LayoutParams = drawBoard0.layoutParams as RelativeLayout.LayoutParams?
            drawBoard0LayoutParams?.run {
                removeRule(RelativeLayout.BELOW)
                removeRule(RelativeLayout.ALIGN_BOTTOM)
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                topMargin = 0
                bottomMargin = 0
                drawBoard0.layoutParams = this
                drawBoard0.show()
            }
            val drawBoard1LayoutParams = drawBoard1.layoutParams as RelativeLayout.LayoutParams?
            drawBoard1LayoutParams?.run {
                removeRule(RelativeLayout.BELOW)
                removeRule(RelativeLayout.ALIGN_BOTTOM)
                removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                drawBoard1.layoutParams = this
            }
            drawBoard1.hide()
        }
    }
}

/**
 * Places the split line and the exchange button between the two boards:
 * a vertical line in landscape, a horizontal one in portrait.
 */
fun PadActivity.setupSplitLineParams() {
    val splitLine = findViewById<SvgView>(R.id.split_line)
    val splitLineLayoutParams = splitLine.layoutParams as RelativeLayout.LayoutParams

    val outerContainer = findViewById<ViewGroup>(R.id.outer_container)
    val exchange = findViewById<View>(R.id.exchange_board)

    // With one manager or none, the line and the exchange button are hidden and nothing else
    // changes.
    if (BaseActivity.getPanelManagers().size <= 1) {
        exchange.hide()
        splitLine.hide()
        return
    }

    splitLine.show()
    exchange.show()

    val margin = resources.getDimensionPixelOffset(R.dimen.default_padding)

    val exchangeParams = exchange.layoutParams as RelativeLayout.LayoutParams
    // In landscape the line is vertical, 180 dp tall, centred vertically at half the container
    // width. The exchange button sits at the top, aligned to the line's right edge, with four
    // default paddings above it.
    if (isLandscape) {
        splitLine.setVectorDrawable(R.drawable.ic_vertical_line)
        splitLineLayoutParams.topMargin = 0
        splitLineLayoutParams.leftMargin = outerContainer.width / 2
        splitLineLayoutParams.width = resources.getDimensionPixelOffset(R.dimen.split_window_line_width)
        splitLineLayoutParams.height = Utils.dpiTopixel(this, 180)
        splitLineLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        splitLineLayoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL)
        splitLineLayoutParams.addRule(RelativeLayout.ABOVE, findViewById<View>(R.id.zoom_layout).id)

        exchangeParams.removeRule(RelativeLayout.ALIGN_TOP)
        exchangeParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
        exchangeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        exchangeParams.addRule(RelativeLayout.ALIGN_RIGHT, splitLine.id)
        exchange.setMarginTop(margin * 4)
        exchange.setMarginLeft(0)
    } else {
        // In portrait the line is horizontal, 180 dp wide, at half the container height, or in
        // zoom writing mode at half of the height left after the zoom area: a 2000 px container
        // with zoomHeight 600 gives a top margin of 700.
        splitLine.setVectorDrawable(R.drawable.ic_horizontal_line)
        splitLineLayoutParams.leftMargin = 0
        splitLineLayoutParams.height = resources.getDimensionPixelOffset(R.dimen.split_window_line_width)
        splitLineLayoutParams.width = Utils.dpiTopixel(this, 180)
        splitLineLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        splitLineLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL)
        if (isZoomWritingMode) {
            splitLineLayoutParams.topMargin = ((outerContainer.height - NoteBaseActivity.mUserData!!.zoomHeight) / 2).toInt()
            splitLineLayoutParams.removeRule(RelativeLayout.ABOVE)
        } else {
            splitLineLayoutParams.topMargin = outerContainer.height / 2
            splitLineLayoutParams.addRule(RelativeLayout.ABOVE, findViewById<View>(R.id.zoom_layout).id)
        }

        // setMarginLeft and setMarginTop edit the same params object as exchangeParams, so the
        // final assignment carries both the margins and the rules.
        exchange.setMarginLeft(margin * 4)
        exchange.setMarginTop(0)

        exchangeParams.addRule(RelativeLayout.ALIGN_TOP, splitLine.id)
        exchangeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        exchangeParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
        exchangeParams.removeRule(RelativeLayout.ALIGN_RIGHT)
    }
    splitLine.layoutParams = splitLineLayoutParams
    exchange.layoutParams = exchangeParams
}

fun PadActivity.shareFile(file: File): Boolean {
    return NoteBaseActivity.shareFile(this, listOf(file.absolutePath))
}

/**
 * Shows the password popup for QR sharing; the window is marked secure while the popup is open.
 */
fun PadActivity.shareQr() {
    hideMoreWindow()
    // Requires a network. The popup is created once and reused, and each call resets the password
    // field to hidden and empty and attaches the listeners again. Dismissing the popup clears
    // FLAG_SECURE.
    if (mConnectivityManager == null) {
        mConnectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    if (!Utils.isNetworkAvailed(mConnectivityManager)) {
        showToast(R.string.unaviled_network)
        return
    }
    if (mQrSetPasswordWindow == null) {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupViewGroup = layoutInflater.inflate(R.layout.mobile_qr_setting_layout, null) as ViewGroup
        mQrSetPasswordWindow = XPopupWindow(popupViewGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        mQrPasswordLayout = popupViewGroup
        mQrSetPasswordWindow!!.isOutsideTouchable = true
        mQrSetPasswordWindow!!.isFocusable = true
        mQrSetPasswordWindow!!.isTouchable = true
        mQrSetPasswordWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        BaseActivity.setPopupWindowTouchModal(mQrSetPasswordWindow, false)
        mQrSetPasswordWindow!!.setOnDismissListener { window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
    // Showing is posted to the root view, so FLAG_SECURE, added at the end of this function, is
    // already set when the popup appears; errors while showing are ignored.
    rootView!!.post {
        try {
            mQrSetPasswordWindow!!.showAtLocation(rootView, Gravity.CENTER, 0, 0)
        } catch (e: Exception) {
        }
    }
    mQrPasswordLayout!!.findViewById<View>(R.id.qr_password_title_layout).visibility = View.VISIBLE
    mQrPasswordEditor = mQrPasswordLayout!!.findViewById<View>(R.id.qr_password_editor) as EditText
    mQrPasswordEditor!!.requestFocus()
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_FORCED keeps the keyboard open against a HIDE_NOT_ALWAYS request such as the one in
    // hideSearchInputMethod.
    imm.showSoftInput(mQrPasswordEditor, InputMethodManager.SHOW_FORCED)
    mQrShowPassword = mQrPasswordLayout!!.findViewById<View>(R.id.qr_show_password) as ImageView
    mQrShowPassword?.isActivated = false
    val confirmButton = mQrPasswordLayout!!.findViewById<View>(R.id.qr_confirm_password) as Button
    val mPageGroup = mQrPasswordLayout!!.findViewById<RadioGroup>(R.id.page_group)
    val pageRange = mQrPasswordLayout!!.findViewById<EditText>(R.id.page_range_tv)
    // Only the custom option enables the range field and moves focus to it; the all and
    // current-page options disable it.
    mPageGroup?.setOnCheckedChangeListener { group, checkedId ->
        when (checkedId) {
            R.id.all -> {
                pageRange?.isEnabled = false
            }
            R.id.current_page -> {
                pageRange?.isEnabled = false
            }
            R.id.custom_page -> {
                pageRange?.isEnabled = true
                pageRange?.requestFocus()
            }
        }
        SensorsDataAutoTrackHelper.trackRadioGroup(group, checkedId)
    }

    confirmButton.setOnClickListener { shareQrConfirmClick(this, mPageGroup, pageRange, it) }
    mQrPasswordLayout!!.findViewById<View>(R.id.set_password_back).setOnClickListener { shareQrBackClick(this, it) }
    mQrPasswordEditor!!.transformationMethod = PasswordTransformationMethod.getInstance()
    mQrShowPassword!!.setOnClickListener { shareQrShowPasswordClick(this, it) }
    mQrPasswordEditor!!.setText("")
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
}

/**
 * Converts an alpha of 0 to 255 into a whole percent with integer division: 128 gives 50, 255
 * gives 100 and 12 gives 4. %2d pads one-digit values with a space, so 4 shows as a space followed
 * by 4%.
 */
private fun showFillAlphaText(alpha : Int) {
    val percent = alpha * 100 / 255
    fillAlphaText?.text = PaintView.context.getString(R.string.opacity) + String.format(": %2d%%", percent)
}

/**
 * Sets or clears FLAG_FULLSCREEN, updates the layout through updateFullScreenState and stores the
 * choice in the user data.
 */
fun PadActivity.showFullScreen(full: Boolean) {
    XLog.dbg("showFullScreen $full")
    if (full == false) {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    } else {
        window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    updateFullScreenState()

    NoteBaseActivity.mUserData?.run {
        isFullScreen = full
        saveNoteUserData()
    }
}

/**
 * Builds the open-on-left and open-on-right menu in its landscape or portrait variant; the history
 * entry at index is read when an item is clicked. Without an active manager no menu appears.
 */
fun PadActivity.showHistoryNotePopMenu(index: Int, anchor: View) {
    BaseActivity.getActivatedPanelManager() ?: return
    val menu = PopupMenu(this, anchor)
    val inflater = menu.menuInflater
    if(isLandscape) {
        inflater.inflate(R.menu.note, menu.menu)
    }else{
        inflater.inflate(R.menu.vertical_note, menu.menu)
    }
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

/**
 * Same menu for an entry of the note list, read from notePageAdapater when an item is clicked.
 */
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

/**
 * Builds the bubble menu for page index of the active manager and hides entries that do not apply:
 * paste without copied pages, template copy for non-PDF pages, and the two scroll entries unless
 * the page is current and fixed page mode is off.
 */
fun PadActivity.showPageMenu(rview: View, index: Int) {
    var view = LayoutInflater.from(PaintView.context).inflate(R.layout.page_menu_layout, null) as ViewGroup
    val dialog = DialogUtils.showDialog(this, view, rview, false) { }
    val pm = BaseActivity.getActivatedPanelManager()
    if(!pm.hasPastePage()) {
        view.findViewById<View>(R.id.paste_page).hide()
    }

    pm.getPage(index)?.run {
        if (!pm.isPdfPageMode(this)) {
            view.findViewById<View>(R.id.copy_pdf_page).hide()
        }
    }
    if(pm.isFixedPageMode  || pm.currentPageIndex != index) {
        view.findViewById<View>(R.id.scroll_to_right_bottom).hide()
        view.findViewById<View>(R.id.scroll_to_left_top).hide()
    }

    // Rename moves focus to the name field of the page's row, and only when that row is bound on
    // screen.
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
    // The link entry requires the pro feature; when the check fails the menu stays open.
    view.findViewById<View>(R.id.link_page).setOnClickListener {
        SensorsCollection.eventMenuItemClick("生成链接")
        if(!checkProFeature(R.string.hyperlink)){
            return@setOnClickListener
        }
        dialog.dismiss()
        MaterialLinkHelper.createLink(pm, index)
    }
    // The page is copied on a worker thread, after which this menu's paste entry is shown.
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
        // Copies the page's PDF template into a new page right after it, and the menu stays open.
        if(pm.addPdfBackgroundPage(index, index + 1, true)) {
            notePageAdapater?.notifyItemInserted(index + 1)
        }
    }
    view.findViewById<View>(R.id.paste_page).setOnClickListener {
        Utils.runInNewThread {
            // pastePages returns a code: 0 refreshes the list and the bookmarks on the UI thread,
            // 1 and 2 show their own copy-failed messages, 3 shows nothing, and any other value
            // shows the general copy_page_failed.
            when(pm.pastePages(index + 1)) {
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
    // Adds a page after this one at index + 1 with the index-based addPage.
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

/**显示笔记纸比例窗口*/
fun PadActivity.showPageSaleWindows(view: View) {
    // Lets the user set the preview scale between 0.5 and 1.5. Each user change that differs from
    // the stored value re-lays the grid through updatePageScale and saves. updatePageScale passes
    // a scale to the adapter only when the grid fits, so on release a larger stored scale is
    // pulled back to the adapter's. pageScaleMin is min_note_nav_width, scaled for values above 1:
    // 120 px at 1.25 gives 150.
    val scaleLayout = inflaterLayout(R.layout.note_scale_layout)
    val seekbar: SignSeekBar = scaleLayout.findViewById(R.id.note_scale_seekbar)
    scaleLayout.findViewById<TextView>(R.id.tv_size).setText(R.string.preview_size_scale)
    seekbar.configBuilder.min(0.5f).max(1.5f).build()
    seekbar.setProgress(NoteBaseActivity.mUserData?.pageScale!!)
    SkinManager.setSignSeekbarTheme(this, seekbar)
    seekbar.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
        override fun onProgressChanged(
            signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean
        ) {
            if (fromUser) {
                if (!Utils.isFloatEqual(NoteBaseActivity.mUserData?.pageScale!!, progressFloat)) {
                    NoteBaseActivity.mUserData?.pageScale = progressFloat
                    updatePageScale(this@showPageSaleWindows)
                    saveNoteUserData()
                }
            }
        }

        override fun getProgressOnActionUp(
            signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float
        ) {
            //最小值的处理
            if (NoteBaseActivity.mUserData?.pageScale!! > notePageAdapater?.scale!!) {
                NoteBaseActivity.mUserData?.pageScale = notePageAdapater?.scale!!
                seekbar.setProgress(NoteBaseActivity.mUserData?.pageScale!!)
                saveNoteUserData()
            }
            val width = resources.getDimensionPixelSize(R.dimen.min_note_nav_width)
            pageScaleMin = if (NoteBaseActivity.mUserData?.pageScale!! > 1f) {
                (width * NoteBaseActivity.mUserData?.pageScale!!).toInt()
            } else {
                width
            }
        }

        override fun getProgressOnFinally(
            signSeekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean
        ) {
        }
    })
    DialogUtils.showDialog(this, scaleLayout, view, false) { dialog ->
    }
}

/**页标题操作菜单*/
fun PadActivity.showPagesOperation(view: View) {
    // Builds the page list header menu without scale outside complex thumbnails, without name
    // refresh outside the page list, and without display mode in search. Fixed preview toggles and
    // is saved, name refresh asks for confirmation first, and display mode switches thumbnails and
    // recomputes the grid.
    val pop = PopupMenu(this, view)
    val inflater: MenuInflater = pop.getMenuInflater()
    inflater.inflate(R.menu.pages, pop.getMenu())
    if (!showPageDisplayComplex) {
        pop.menu.removeItem(R.id.pages_scale);
    }
    if (pageMenuMode != PadActivity.PageMenuMode.pageList) {
        pop.menu.removeItem(R.id.pages_name_flush);
    }
    if (pageMenuMode == PadActivity.PageMenuMode.search) {
        pop.menu.removeItem(R.id.pages_display_mode);
    }
    //页面固定menu
    val fixedMenu = pop.menu.findItem(R.id.pages_fixed)
    fixedMenu.setTitle(
        if (NoteBaseActivity.mUserData!!.isFixedPreview)
            resources.getString(R.string.pages_fixed_cancel) else resources.getString(R.string.pages_fixed)
    )
    pop.setOnMenuItemClickListener { item ->
        val adapater = notePageAdapater ?: run {
            SensorsDataAutoTrackHelper.trackMenuItem(item)
            return@setOnMenuItemClickListener true
        }
        when (item.itemId) {
            R.id.pages_selection -> {
                pagesSelection()
            }
            R.id.pages_fixed -> {
                NoteBaseActivity.mUserData?.let {
                    it.isFixedPreview = !it.isFixedPreview
                    NoteBaseActivity.saveUserData()
                    updatePagePreviewFixed()
                }
            }
            R.id.pages_name_flush -> {
                SensorsCollection.eventMenuItemClick("刷新页标题")
                Utils.runInUIThread {
                    MessageDialog(this).let { dialog ->
                        dialog.setMessage(resources.getString(R.string.pages_refresh_confirm))
                        dialog.setButtonLeftOnClickListener(R.string.cancel) {
                            dialog.dismiss()
                        }
                        dialog.setButtonRightOnClickListener(R.string.confirm) {
                            dialog.dismiss()
                            adapater.updatePageName()
                        }
                        dialog.show()
                    }
                }
            }
            R.id.pages_scale -> {
                showPageSaleWindows(view)
            }
            R.id.pages_display_mode -> {
                SensorsCollection.eventMenuItemClick("简易/复杂缩略图")
                // Switching to simple thumbnails saves pageScale in preScale and uses 1; switching
                // back restores it. The item width is (5 paddings + page_preview_width) times
                // scale and the span is (list width - 8 paddings) / item width, at least 1:
                // padding 8, preview 200 and scale 1 give 240, and an 800 px list gets 3 columns.
                showPageDisplayComplex = !showPageDisplayComplex
                adapater.pageDisplayComplex = showPageDisplayComplex
                if (!showPageDisplayComplex) {
                    preScale = NoteBaseActivity.mUserData?.pageScale!!
                    NoteBaseActivity.mUserData?.pageScale = 1f
                } else {
                    NoteBaseActivity.mUserData?.pageScale = preScale
                }
                val padding = resources.getDimensionPixelSize(R.dimen.default_padding);
                val sideMargin =
                    (resources.getDimensionPixelOffset(R.dimen.default_padding_x4) * NoteBaseActivity.mUserData?.pageScale!! * 2).toInt()
                sideSpaceItemDecoration.mTop = sideMargin
                sideSpaceItemDecoration.mBottom = sideMargin

                val itemWidth = (padding * 5 + resources.getDimensionPixelOffset(R.dimen.page_preview_width)) * NoteBaseActivity.mUserData?.pageScale!!
                var spanCount = (pagePreviewList.width - padding * 8) / itemWidth.toInt()
                if (spanCount < 1) spanCount = 1
                pageListSpanCount = spanCount;
                pagePreviewLayoutManager?.setSpanCount(spanCount)
            }
        }
        SensorsDataAutoTrackHelper.trackMenuItem(item);
        return@setOnMenuItemClickListener true
    }
    pop.show()
}

/**
 * Offers the same actions as showPagesOperation in a bubble layout, where hidden views stand in
 * for removed menu items and every action dismisses the bubble first.
 */
@SuppressLint("InflateParams")
fun PadActivity.showPreviewPagesMenu(view: View) {
    val menu = LayoutInflater.from(PaintView.context).inflate(R.layout.preview_pages_menu, null) as ViewGroup
    val dialog = DialogUtils.showDialog(this, menu, view, false) {
    }
    BaseActivity.getActivatedPanelManager()
    if (!showPageDisplayComplex) {
        menu.findViewById<View>(R.id.pages_scale).hide()
    }
    if (pageMenuMode != PadActivity.PageMenuMode.pageList) {
        menu.findViewById<View>(R.id.pages_name_flush).hide()
    }
    if (pageMenuMode == PadActivity.PageMenuMode.search) {
        menu.findViewById<View>(R.id.pages_display_mode).hide()
    }
    // 选择功能
    menu.findViewById<View>(R.id.pages_selection).setOnClickListener {
        dialog.dismiss()
        pagesSelection()
        SensorsDataAutoTrackHelper.trackViewOnClick(it);
    }
    //简易/复杂缩略图
    menu.findViewById<View>(R.id.pages_display_mode).setOnClickListener {
        dialog.dismiss()
        SensorsCollection.eventMenuItemClick("简易/复杂缩略图")
        showPageDisplayComplex = !showPageDisplayComplex
        notePageAdapater?.pageDisplayComplex = showPageDisplayComplex
        if (!showPageDisplayComplex) {
            preScale = NoteBaseActivity.mUserData?.pageScale!!
            NoteBaseActivity.mUserData?.pageScale = 1f
        } else {
            NoteBaseActivity.mUserData?.pageScale = preScale
        }
        val padding = resources.getDimensionPixelSize(R.dimen.default_padding);
        val sideMargin = (resources.getDimensionPixelOffset(R.dimen.default_padding_x4) * NoteBaseActivity.mUserData?.pageScale!! * 2).toInt()
        sideSpaceItemDecoration.mTop = sideMargin
        sideSpaceItemDecoration.mBottom = sideMargin

        val itemWidth = (padding * 5 + resources.getDimensionPixelOffset(R.dimen.page_preview_width)) * NoteBaseActivity.mUserData?.pageScale!!
        var spanCount = (pagePreviewList.width - padding * 8) / itemWidth.toInt()
        if (spanCount < 1) spanCount = 1
        pageListSpanCount = spanCount;
        pagePreviewLayoutManager?.setSpanCount(spanCount)
        SensorsDataAutoTrackHelper.trackViewOnClick(it);
    }
    //页面比例
    menu.findViewById<View>(R.id.pages_scale).setOnClickListener {
        dialog.dismiss()
        showPageSaleWindows(view)
        SensorsDataAutoTrackHelper.trackViewOnClick(it);
    }
    //刷新页标题
    menu.findViewById<View>(R.id.pages_name_flush).setOnClickListener {
        dialog.dismiss();
        val adapater = notePageAdapater ?: run {
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            return@setOnClickListener
        }
        SensorsCollection.eventMenuItemClick("刷新页标题")
        Utils.runInUIThread {
            MessageDialog(this).let { confirmDialog ->
                confirmDialog.setMessage(resources.getString(R.string.pages_refresh_confirm))
                confirmDialog.setButtonLeftOnClickListener(R.string.cancel) {
                    confirmDialog.dismiss()
                }
                confirmDialog.setButtonRightOnClickListener(R.string.confirm) {
                    confirmDialog.dismiss()
                    adapater.updatePageName()
                }
                confirmDialog.show()
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(it);
    }
    //页面固定选项
    menu.findViewById<TextView>(R.id.pages_fixed).let{
        val fixedPreview = NoteBaseActivity.mUserData!!.isFixedPreview
        it.text = resources.getString(if(fixedPreview) R.string.pages_fixed_cancel else R.string.pages_fixed)
        it.setOnClickListener {
            dialog.dismiss()
            NoteBaseActivity.mUserData?.let {
                it.isFixedPreview = !it.isFixedPreview
                NoteBaseActivity.saveUserData()
                updatePagePreviewFixed()
            }
        }
    }

}

/**
 * Applies a shape colour to every open manager, recolours the view and stores the colour at
 * position in the shape colour list when that position is in range. The user data is saved either
 * way.
 */
fun PadActivity.showShapePenColorPickerAction(view: SvgView, position: Int, color: Int) {
  for (panelManager in BaseActivity.getPanelManagers()) {
    panelManager.setPenColor(color, false)
  }
  setPenWidthColor(this, view, color)

  val userData = NoteBaseActivity.mUserData
  if (userData != null) {
    val shapeColors = userData.getShapeColors()
    if (shapeColors != null && position >= 0 && position < shapeColors.size) {
      shapeColors[position] = color
    }
  }
  this.saveNoteUserData()
}

/**
 * Shows a bubble with upload and download. Each choice saves a changed note first and then runs
 * NoteSyncHelper.syncNote in that direction on a worker thread with the activity's conflict
 * handler. Returns true so the long click is consumed.
 */
fun PadActivity.showSyncNoteSelection(view: View): Boolean {
  val bubbleLayout = BubbleLayout(this)
  bubbleLayout.setBubbleColor(this.resources.getColor(R.color.dialog_background_color))
  val root = LayoutInflater.from(this).inflate(R.layout.sync_note_selection, null)
  val dialog = BubbleDialog(this)
    .setBubbleContentView(root)
    .setClickedView(view)
    .setPosition(BubbleDialog.Position.BOTTOM)
    .setTransParentBackground()
    .setBubbleLayout(bubbleLayout)

  root.findViewById<View?>(R.id.upload_note)?.setOnClickListener {
    dialog.dismiss()
    Utils.runInNewThread {
      val panelManager = BaseActivity.getActivatedPanelManager() ?: return@runInNewThread
      if (panelManager.isDirty()) {
        panelManager.getNoteFileManager().save()
      }
      NoteSyncHelper.syncNote(panelManager, this.syncNoteConflictHandle, NoteSyncHelper.SyncMode.upload)
    }
  }

  root.findViewById<View?>(R.id.download_note)?.setOnClickListener {
    dialog.dismiss()
    Utils.runInNewThread {
      val panelManager = BaseActivity.getActivatedPanelManager() ?: return@runInNewThread
      if (panelManager.isDirty()) {
        panelManager.getNoteFileManager().save()
      }
      NoteSyncHelper.syncNote(panelManager, this.syncNoteConflictHandle, NoteSyncHelper.SyncMode.download)
    }
  }
  dialog.show()
  return true
}

/**
 * Narrows the page list to min_note_nav_width over 200 ms and switches the grid to one column at
 * once. Returns early when the layout is missing or already has that width. Unlike
 * extendPageListView no padding is added, so the final width equals the minimum.
 */
fun PadActivity.shrinkPageListView() {
  val pageListContainer = pageListViewLayout ?: return

  findViewById<View?>(R.id.pagelist_move)?.hide()
  pageListMinWidth = resources.getDimensionPixelSize(R.dimen.min_note_nav_width).toFloat()

  val layoutParams = pageListContainer.layoutParams
  pagePreviewLayoutManager?.setSpanCount(1)

  if (pageListContainer.width == pageListMinWidth.toInt()) {
    return
  }

  // The animation starts from the preview list's width, not from the container's.
  val animator = ValueAnimator.ofInt(pagePreviewList.width, pageListMinWidth.toInt()).setDuration(200L)
  animator.interpolator = DecelerateInterpolator()
  animator.addListener(object : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
      super.onAnimationStart(animation)
      if (!NoteBaseActivity.mUserData!!.isFixedPreview) {
        return
      }
      for (panelManager in BaseActivity.getPanelManagers()) {
        panelManager.noResize = true
      }
      if (hvToolbarMode == PadActivity.HvToolbarMode.fixed_right || hvToolbarMode == PadActivity.HvToolbarMode.fixed_left) {
        hvToolbar.hide()
      }
    }

    override fun onAnimationEnd(animation: Animator) {
      super.onAnimationEnd(animation)
      if (!NoteBaseActivity.mUserData!!.isFixedPreview) {
        return
      }
      for (panelManager in BaseActivity.getPanelManagers()) {
        panelManager.noResize = false
      }
      Utils.runInUIThread(50) {
        when (hvToolbarMode) {
          PadActivity.HvToolbarMode.fixed_left -> {
            hvToolbar.x = notePageLayout.width.toFloat()
            hvToolbar.show()
          }
          PadActivity.HvToolbarMode.fixed_right -> {
            hvToolbar.x = notePageLayout.x - min(hvToolbar.width, hvToolbar.height)
            hvToolbar.show()
          }
          else -> Unit
        }
      }
    }
  })

  val verticalBar = findViewById<View>(R.id.pagelist_head)
  val verticalBarParams = verticalBar.layoutParams
  animator.addUpdateListener { animation ->
    layoutParams.width = animation.animatedValue as Int
    var targetWidth = layoutParams.width
    pageListContainer.layoutParams = layoutParams

    verticalBarParams.width = targetWidth + findViewById<ViewGroup>(R.id.pl_bg2).width
    verticalBar.layoutParams = verticalBarParams
  }
  animator.start()
}

/**
 * Starts rotating the cloud icon unless it has no path or an animation is already running. The
 * builder is created once and reused. At 1000 ms per turn, 100000 repeats last about 27.8 hours;
 * cancelCloudSyncAnmation stops it earlier.
 */
fun PadActivity.startCloudSyncAnimation() {
  XLog.dbg("start cloudsyn ani")
  if (this.cloudSyncRichPath == null || cloudSyncAnimator != null) {
    return
  }
  cloudSyncRichPath?.let { path ->
    Utils.runInUIThread {
      path.setFillColor(cloudSyncNormalColor)
      if (cloudAnimationBuilder == null) {
        cloudAnimationBuilder = RichPathAnimator.animate(path).rotation(360f).duration(1000L).interpolator(LinearInterpolator()).repeatCount(100000)
      }
      cloudSyncAnimator = cloudAnimationBuilder?.start()
    }
  }
}

/**
 * Swaps only the two references. The views stay where they are until setupBoardParams and the
 * other layout functions place them under their new names.
 */
fun PadActivity.switchBoards() {
  val temp = drawBoard1
  drawBoard1 = drawBoard0
  drawBoard0 = temp
}

/**
 * The sync state is checked on a worker thread, and the bubble appears only when sync is enabled
 * and idle; otherwise the tap does nothing.
 */
fun PadActivity.syncCurrentNote(view: View) {
  Utils.runInNewThread {
    if (BaseActivity.getActivatedPanelManager() != null && NoteSyncHelper.isSyncEnabled() && !NoteSyncHelper.isSyncing()) {
      Utils.runInUIThread {
        this.showSyncNoteSelection(view)
      }
    }
  }
}

/**
 * Same steps as showFullScreen, applied to the inverse of the current state.
 */
fun PadActivity.toggleFullScreen() {
  val enableFullScreen = !this.isFullScreen
  if (!enableFullScreen) {
    window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
  } else {
    window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
  }
  updateFullScreenState()
  NoteBaseActivity.mUserData?.let {
    it.setFullScreen(enableFullScreen)
    saveNoteUserData()
  }
}

/**
 * The active manager's state decides the new state, which is applied to every manager, so managers
 * that differed end up the same. The lock preference stores the old enable value, so if moving was
 * allowed before, lock is now true.
 */
fun PadActivity.toggleLockMove() {
  val panelManager = BaseActivity.getActivatedPanelManager() ?: return
  val enableMove = panelManager.isEnableMoveAndScale()
  for (manager in BaseActivity.getPanelManagers()) {
    manager.enableMoveAndScale(!enableMove)
  }
  sharedPreferences.edit().apply {
    putBoolean("lock", enableMove)
    apply()
  }
  updateToolbarState()
}

/**
 * The activated flag is cleared first. Sub-paths named activated get half alpha, and the one named
 * path gets the pen_unactivated colour.
 */
fun PadActivity.unactivedPenView(view: SvgView) {
  view.isActivated = false
  val richPaths = view.findAllRichPaths()
  val selectedId = resources.getColor(R.color.text_color)
  val unselectedId = resources.getColor(R.color.pen_unactivated)
  for (richPath in richPaths) {
    if ("activated" == richPath.getName()) {
      richPath.setFillAlpha(0.5f)
    } else if ("path" == richPath.getName()) {
      richPath.setFillColor(unselectedId)
    }
  }
}

/**
 * Applies the full-screen state to the window, the side menus and the system bars. In full screen
 * a side menu may be moved away from the screen edge, on some models by display rotation and from
 * Android P onward by a display cutout near the top. The system UI flags are saved before
 * immersive mode and restored on leaving it, and barHeight becomes 0 or the status bar height.
 */
fun PadActivity.updateFullScreenState() {
  val isFullScreen = this.isFullScreen
  XLog.dbg("updateFullScreen")

  val p4 = resources.getDimensionPixelSize(R.dimen.default_padding_x4)
  val iconSize = resources.getDimensionPixelSize(R.dimen.tools_icon_size)
  var safeLineL = p4 + iconSize
  val leftMenu = findViewById<View>(R.id.left_menu_view)
  val rightMenu = findViewById<View>(R.id.more_function)

  if (isFullScreen) {
    fullScreenView?.setVectorDrawable(R.drawable.ic_full_screen_shrink)

    // position 0 pushes the right menu in by safeLineL, and 1 pushes the left menu in; -1 or any
    // other value leaves both margins unchanged. On the listed models the display rotation is used
    // directly, so ROTATION_0 pushes the right menu and ROTATION_90 the left one.
    var position = -1
    if (Build.MODEL.contains("MRX-")) {
      position = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
    } else if (Build.MODEL.contains("GOT")) {
      position = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Keep the side menus clear of a display cutout along the top edge
      try {
        val cutoutLoc = intArrayOf(0, 0)
        rootView!!.getLocationOnScreen(cutoutLoc)
        // The cutout check runs only when the root view starts at the top of the screen. A first
        // cutout rectangle whose top lies within the icon size pushes the left menu when it
        // overlaps the left zone, or the right menu when it overlaps the right zone. With padding
        // 16 and icon 48 the safe line is 64; on a 2000 px root, a cutout from 1960 to 2000 gives
        // position 0 and a right margin of 56.
        if (cutoutLoc[1] < 1) {
          val cutout = window?.decorView?.rootWindowInsets?.displayCutout
          val rect = cutout?.boundingRects?.firstOrNull()
          if (rect != null && rect.top < iconSize) {
            if (rect.left < safeLineL) {
              position = 1
              safeLineL = rect.right + p4
            } else if (rect.right > rootView!!.width - safeLineL) {
              position = 0
              safeLineL = rootView!!.width - rect.left + p4
            }
          }
        }
      } catch (e: Exception) {
        XLog.error("cutout", e)
      }
    }

    when (position) {
      0 -> {
        setMarginRight(rightMenu, safeLineL)
        setMarginLeft(leftMenu, p4)
      }
      1 -> {
        setMarginRight(rightMenu, p4)
        setMarginLeft(leftMenu, safeLineL)
      }
    }
    window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    barHeight = 0
    window?.decorView?.apply {
      // The current flags are saved before the full-screen flags are added; the branch below
      // restores them only when a value other than -1 has been saved.
      normalSystemUiFlag = systemUiVisibility
      systemUiVisibility = normalSystemUiFlag or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
  } else {
    val identifier = resources.getIdentifier("status_bar_height", "dimen", "android")
    fullScreenView?.setVectorDrawable(R.drawable.ic_full_screen_expand)
    window?.decorView?.apply {
      if (normalSystemUiFlag != -1) {
        systemUiVisibility = normalSystemUiFlag
      }
    }
    if (Build.MODEL.contains("MRX-") || Build.MODEL.contains("MRR")) {
      setMarginRight(rightMenu, p4)
      setMarginLeft(leftMenu, p4)
    } else if (Build.MODEL.contains("GOT")) {
      setMarginRight(rightMenu, p4)
      setMarginLeft(leftMenu, p4)
    }

    window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    // Outside full screen, barHeight comes from the system status_bar_height dimension.
    barHeight = resources.getDimensionPixelSize(identifier)
  }

  // The pen box is repositioned 36 ms later, after the layout changes above.
  Utils.runInUIThread(36) {
    penBox?.updateXY()
  }
  updateToolbarState()
}

fun updateMediaContents(pad: PadActivity, file: String) {
    Utils.updateMediaContents(pad, file)
}
fun setTimer(activity: PadActivity) {}
/**
 * Lays out the page preview grid for the stored pageScale. The count is (width - item) / (item + 2
 * hPadding) + 1. The per-column gap is then reduced by 2 hPadding, or set to hPadding, and capped
 * at 12 default paddings. With preview 200, padding 8, padding_x4 32, scale 1 and width 700: count
 * 2, raw gap 150, final gap 86. Scale and gaps apply only when count * (item + gap) is below
 * pageListWidth; the span count always applies.
 */
fun updatePageScale(activity: PadActivity) {
    val rlPreview = activity.previewList
    val conf = NoteBaseActivity.mUserData?.pageScale!!
    // 1. layout
    val itemWidth = activity.resources.getDimensionPixelOffset(R.dimen.page_preview_width) * conf
    val pad = activity.resources.getDimensionPixelOffset(R.dimen.default_padding) // max left and right padding = pad * 12
    var hPadding = activity.resources.getDimensionPixelOffset(R.dimen.default_padding_x4) * conf
    val width = activity.findViewById<View>(R.id.page_list_layout).width.toFloat()
    // For any width of zero or more the count is at least 1, because (width - item) / (item + 2
    // hPadding) is then above -1 and toInt truncates toward zero.
    val count = ((width - itemWidth) / (itemWidth + 2 * hPadding)).toInt() + 1
    var gap = (width - count * itemWidth) / count
    if (gap > 2 * hPadding) {
        gap -= 2 * hPadding
    } else {
        gap = hPadding
    }
    if (gap > pad * 12) { // prevent too big left and right padding
        gap = pad * 12f
    }
    activity.pagePreviewLayoutManager?.spanCount = count
    if (count * (itemWidth + gap) < activity.pageListWidth) {
        activity.notePageAdapater?.setScale(conf)
        activity.sideSpaceItemDecoration.mLeft = gap.toInt()
        activity.sideSpaceItemDecoration.mTop = (2 * hPadding).toInt()
        activity.sideSpaceItemDecoration.mRight = gap.toInt()
        activity.sideSpaceItemDecoration.mBottom = (2 * hPadding).toInt()
        // 2. margin left
        if (hPadding > pad * 6) {
            // The preview list's left margin is hPadding, capped at 6 default paddings, which is
            // 48 at a padding of 8.
            hPadding = pad * 6f
        }
        if (rlPreview != null) {
            setMarginLeft(rlPreview, hPadding.toInt())
        }
        Utils.runInUIThread(10) { _ ->
            activity.notePageAdapater?.notifyDataSetChanged()
        }
    }
}
/**
 * Forwards to the four-argument form with execAll set to true.
 */
fun setPanelMode(activity: PadActivity, mode: Int, vertScroll: Boolean) {
    setPanelMode(activity, mode, vertScroll, true)
}
/**
 * Sets mode on every open manager, with true as the third argument to setMode.
 */
fun setPanelMode(activity: PadActivity, mode: Int, vertScroll: Boolean, execAll: Boolean) {
    for (pm in BaseActivity.getPanelManagers()) {
        pm.setMode(mode, vertScroll, true)
    }
}
/**
 * Runs once per process, and only with read permission. It marks the OCR as started, passes
 * BaseActivity.OPEN_FILE and 3600000 ms (one hour) to FileUtils.checkDirTimeAndDelete, and 60 s
 * later, at low priority, starts PDF OCR on whichever manager is active then.
 */
fun updatePdfOcr(activity: PadActivity) {
    if (!activity.mReadFilePermission || BaseActivity.initPanelManagerOcr) {
        return
    }

    FileUtils.checkDirTimeAndDelete(File(BaseActivity.OPEN_FILE), 3600000)
    BaseActivity.initPanelManagerOcr = true
    Utils.runInNewThreadLow(60000) { _ ->
        val pm = BaseActivity.getActivatedPanelManager()
        if (pm != null) {
            OcrHelper.startPdfOcr(activity, pm)
        }
    }
}
/**
 * Switches the toolbar between its full and shrunk looks according to isHideToolBar. Shrunk gives
 * top margin 0, an indented second menu, both button groups at 0.6 alpha on rounded backgrounds, a
 * hidden note name, and left buttons no longer placed left of the second menu. Full reverses all
 * of that using the toolbar colour. Icons, the note page layout, the floating toolbar, the pen box
 * and the tab layout are updated afterwards.
 */
fun updateShrinkTools(activity: PadActivity) {
    val conf = NoteBaseActivity.mUserData ?: return
    val resources = activity.resources
    activity.findViewById<View>(R.id.second_menu)
    val toolbarLayout = activity.findViewById<View>(R.id.toolbar_layout)
    val shrinkBtn = activity.findViewById<SvgView>(R.id.tool_shrink) ?: return
    val layoutParams = toolbarLayout.layoutParams as RelativeLayout.LayoutParams?
    if (layoutParams != null) {
        if (conf.isHideToolBar) {
            val lm = layoutParams
            lm.topMargin = 0
        }
        toolbarLayout.layoutParams = layoutParams
    }
    val toolbarBackgroundColor = ResourcesCompat.getColor(resources, R.color.panel_toolbar, null)

    if (conf.isHideToolBar) {
        setMarginLeft(activity.findViewById(R.id.second_menu), resources.getDimensionPixelSize(R.dimen.default_padding_x4))
        activity.findViewById<View>(R.id.left_buttons).alpha = 0.6f
        activity.findViewById<View>(R.id.second_menu).alpha = 0.6f
        activity.findViewById<View>(R.id.note_name).hide()
        activity.findViewById<View>(R.id.name_et).hide()
        val layoutLeftButtons = activity.findViewById<View>(R.id.left_buttons)
        if (layoutLeftButtons != null) {
            layoutLeftButtons.setBackgroundResource(R.drawable.toolbar_background_left)
            val lm = layoutLeftButtons.layoutParams as RelativeLayout.LayoutParams
            lm.removeRule(RelativeLayout.LEFT_OF)
            layoutLeftButtons.layoutParams = lm
        }
        activity.findViewById<View>(R.id.second_menu)?.setBackgroundResource(R.drawable.toolbar_background_right)
    } else {
        setMarginLeft(activity.findViewById(R.id.second_menu), 0)
        activity.findViewById<View>(R.id.left_buttons).alpha = 1f
        activity.findViewById<View>(R.id.second_menu).alpha = 1f
        activity.findViewById<View>(R.id.note_name).show()
        activity.findViewById<View>(R.id.name_et).show()
        val secondMenu = activity.findViewById<View>(R.id.second_menu)
        if (secondMenu != null) {
            secondMenu.setBackgroundColor(toolbarBackgroundColor)
            val layoutLeftButtons = activity.findViewById<View>(R.id.left_buttons)
            if (layoutLeftButtons != null) {
                layoutLeftButtons.setBackgroundColor(toolbarBackgroundColor)
                val lm = layoutLeftButtons.layoutParams as RelativeLayout.LayoutParams
                lm.addRule(RelativeLayout.LEFT_OF, secondMenu.id)
                layoutLeftButtons.layoutParams = lm
            }
        }
    }
    updateUndoRedoButtons(activity)
    // In shrunk mode the shrink, redo and undo icons get a stroke of width 10 in the background
    // colour; in full mode their stroke width is 0.
    if (conf.isHideToolBar) {
        shrinkBtn.setVectorDrawable(R.drawable.ic_tool_expand)
        val color = resources.getColor(R.color.base_background_color)
        var richPath = shrinkBtn.findRichPathByName("path")
        richPath?.setStrokeWidth(10f)
        richPath?.setStrokeColor(color)

        richPath = activity.mRedoView?.findRichPathByName("path")
        richPath?.setStrokeWidth(10f)
        richPath?.setStrokeColor(color)

        richPath = activity.mUndoView?.findRichPathByName("path")
        richPath?.setStrokeWidth(10f)
        richPath?.setStrokeColor(color)
    } else {
        shrinkBtn.setVectorDrawable(R.drawable.ic_tool_shrink)
        var richPath = shrinkBtn.findRichPathByName("path")
        richPath?.setStrokeWidth(0f)

        richPath = activity.mRedoView?.findRichPathByName("path")
        richPath?.setStrokeWidth(0f)

        richPath = activity.mUndoView?.findRichPathByName("path")
        richPath?.setStrokeWidth(0f)
    }
    // set layout to fullscreen
    var lm = activity.notePageLayout?.layoutParams as RelativeLayout.LayoutParams?
    if (lm != null) {
        // Both branches put the note page content at toolbar height from the top: shrunk uses
        // margin 0 with that much top padding, full uses it as margin with no padding, so only in
        // shrunk mode does the layout itself extend under the toolbar.
        if (conf.isHideToolBar) {
            lm.topMargin = 0
            activity.notePageLayout!!.setPadding(0, resources.getDimensionPixelSize(R.dimen.toolbar_height), 0, 0)
        } else {
            lm.topMargin = resources.getDimensionPixelSize(R.dimen.toolbar_height)
            activity.notePageLayout!!.setPadding(0, 0, 0, 0)
        }
        activity.notePageLayout!!.layoutParams = lm
        activity.rootView?.requestLayout()
    }
    // The floating toolbar is repositioned only after the views have been initialised.
    if (activity.initedView) {
        activity.updateHvToolbarPosition()
    }
    activity.penBox?.updateXY()
    TabManager.instance.showTabLayout()
}
/**
 * Enables undo by canUndo, and redo by canRedo or text-move mode. An enabled redo button is shown
 * at once. For a disabled one, MSG_HIDE_REDO_BUTTON is queued 5 s later, but only when undo and
 * redo are not placed on the right, and each call restarts that delay. The icon strokes follow the
 * shrunk toolbar as in updateShrinkTools.
 */
fun updateUndoRedoButtons(activity: PadActivity) {
    val pm = BaseActivity.getActivatedPanelManager() ?: return
    activity.mUndoView?.isEnabled = pm.canUndo()

    val redoView = activity.mRedoView
    if (redoView != null) {
        if (pm.mode == PanelManager.MODE_TEXT_MOVE || pm.canRedo()) {
            redoView.isEnabled = true
        } else {
            redoView.isEnabled = false
        }
        if (redoView.isEnabled) {
            redoView.show()
        } else {
            if (!NoteBaseActivity.mUserData!!.isUndoRedoRight) {
                activity.mHandle.removeMessages(PadActivity.MSG_HIDE_REDO_BUTTON)
                activity.mHandle.sendEmptyMessageDelayed(PadActivity.MSG_HIDE_REDO_BUTTON, 5000)
            }
        }
    }

    if (NoteBaseActivity.mUserData!!.isHideToolBar) {
        val color = activity.resources.getColor(R.color.base_background_color)
        var richPath = activity.mRedoView?.findRichPathByName("path")
        richPath?.setStrokeWidth(10f)
        richPath?.setStrokeColor(color)

        richPath = activity.mUndoView?.findRichPathByName("path")
        richPath?.setStrokeWidth(10f)
        richPath?.setStrokeColor(color)
    } else {
        activity.mRedoView?.findRichPathByName("path")?.setStrokeWidth(0f)
        activity.mUndoView?.findRichPathByName("path")?.setStrokeWidth(0f)
    }
}
/**
 * Refreshes the Cornell button, note name, page buttons, undo and redo buttons and page menu bar,
 * in that order.
 */
fun updateViewsInfo(activity: PadActivity) {
    activity.updateCornellButton()
    activity.updateNoteName(false)
    activity.updatePageButtonState()
    updateUndoRedoButtons(activity)
    activity.updatePageMenuBar()
}
/**
 * Uploads the page images of the active note and their page files, then posts the note record.
 * Pages come from images, or all pages when it is null, and indices outside 0 until pageCount are
 * skipped. A missing bitmap or an image upload status other than 200 shows a toast on the main
 * thread and returns null. Success returns an empty string once the request is subscribed, and the
 * response goes to subscriber.
 */
@Throws(JSONException::class, NoSuchAlgorithmException::class)
fun uploadImages(activity: PadActivity, pwd: String?, images: List<Int>?, subscriber: Observer<ResponseBody>): String? {
    val pm = BaseActivity.getActivatedPanelManager() ?: return null
    val jsonObject = JSONObject()
    val shit = URLEncoder.encode("234")
    val noteTime = System.currentTimeMillis()
    val imageNameArray = JSONArray()
    val date1 = Date(noteTime)
    // The title joins note_record, Build.MODEL and the time in yyyy/MM/dd-k_mm. k is the hour from
    // 1 to 24, so five past midnight prints as 24_05.
    val sdf1 = SimpleDateFormat("yyyy/MM/dd-k_mm")
    val noteName = activity.resources.getString(R.string.note_record) + "-" + Build.MODEL + "-" + sdf1.format(date1)
    jsonObject.put("title", URLEncoder.encode(noteName))
    val count = pm.pageCount()
    // Without a list every index from 0 to pageCount - 1 is used; an empty note gives an empty
    // list, and only the record is posted.
    val list = images ?: ArrayList<Int>().apply {
        if (count > 0) {
            var i = 0
            while (true) {
                add(i)
                i++
                if (i >= count) {
                    break
                }
            }
        }
    }
    for (i in list) {
        if (i in 0..(count - 1)) {
            val bitmap = getPageBitmap(activity, i) ?: run {
                Observable.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe { _ -> activity.showToast(R.string.no_more_memory) }
                return null
            }
            // The millisecond time is the key stem shared by the page image (.png) and the page
            // file (.p).
            val key = System.currentTimeMillis().toString() + ""
            val qiniuKey = createQiniuKey(activity, key)
            // The bucket and the form of the images entry depend on Utils.isZh: a non-Chinese
            // locale uses the foreign bucket and a full address, a Chinese one uses the paint
            // bucket and only the key.
            if (!Utils.isZh(activity)) {
                PadActivity.mBucket = "noteforeign"
                imageNameArray.put("http://noteforeign.files.example/$qiniuKey")
            } else {
                PadActivity.mBucket = "paint"
                imageNameArray.put(qiniuKey)
            }
            // A fresh upload token is requested for the chosen bucket before each page.
            activity.mToken = activity.mAuth!!.uploadToken(PadActivity.mBucket)
            XLog.dbg("sync put")
            val info = activity.mUploadManager!!.syncPut(NoteHelp.bitmapToBytes(bitmap), qiniuKey, activity.mToken, null)
            XLog.dbg("status=${info.statusCode}; error=${info.error}")
            // The bitmap is recycled right after the image upload and must not be used after this
            // point.
            bitmap.recycle()
            if (info.statusCode != 200) {
                Observable.just(info.statusCode).observeOn(AndroidSchedulers.mainThread()).subscribe { _ -> activity.showToast(R.string.upload_image_failed) }
                return null
            }
            val qiniuKeyNote = createNoteQiniuKey(activity, key)
            val page = pm.getPage(i)
            // The page file upload reuses the same token, and its result is not checked.
            page?.apply {
                activity.mUploadManager!!.syncPut(path, qiniuKeyNote, activity.mToken, null)
            }

            XLog.dbg("key=$qiniuKey,info=$info" + "res=${info.response}")
        }
    }
    jsonObject.put("images", imageNameArray)
    jsonObject.put("name", Build.MODEL)
    jsonObject.put("time", noteTime)
    // A non-empty password is stored as its MD5; without one, psw holds the URL-encoded RSA
    // encryption of the note name.
    if (pwd != null && pwd.isNotEmpty()) {
        jsonObject.put("psw", Utils.getMD5(pwd))
    } else {
        jsonObject.put("psw", URLEncoder.encode(RSA.encryptByPublic(noteName)))
    }
    val body = jsonObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
    NoteBaseActivity.mService.uploadNote(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(subscriber)
    return ""
}
/**
 * Opens a material link in a split window. With one manager, prepareSplitWindowNote builds a new
 * panel on the UI thread and receives the split line as the view to move and the toolbar layout as
 * the container. With two managers, the link opens on a worker thread in drawBoard0 when
 * backgroundLinkData is true and in drawBoard1 otherwise. Returns false only for a non-pro user.
 */
fun openNoteInSplitWindow(pad: PadActivity, info: LinkInfo, backgroundLinkData: Boolean): Boolean {
    if (!pad.checkProFeature(R.string.note_split)) {
        return false
    }
    val lineView = pad.findViewById<View>(R.id.split_line)
    val toolbarLayout = pad.findViewById<ViewGroup>(R.id.toolbar_layout)
    val activateBoarder = pad.findViewById<View>(R.id.activate_boarder)

    if (BaseActivity.getPanelManagers().size <= 1) {
        Utils.runInUIThread { _ ->
            pad.prepareSplitWindowNote(info, lineView, toolbarLayout, activateBoarder, backgroundLinkData)
        }
    } else {
        Utils.runInNewThread { _ ->
            pad.jumpToNoteInSplitWindow(backgroundLinkData, info)
        }
    }
    return true
}
/**
 * Adds a page at selectPage. When the reference page has a PDF background and the user wants
 * templates by default, addPdfBackgroundPage(pageId, selectPage) adds it and the adapter is told
 * about the insert on success; otherwise the index-based addPage inserts a blank page.
 */
fun addPage(activity: PadActivity, manager: PanelManager, pageId: Int, selectPage: Int, page: Page?) {
    if (page?.hasPdfBackground() == true && NoteBaseActivity.mUserData!!.isAddTemplateDefault) {
        if (manager.addPdfBackgroundPage(pageId, selectPage, NoteBaseActivity.mUserData!!.isAddPageAndSet)) {
            activity.notePageAdapater?.notifyItemInserted(selectPage)
        }
    } else {
        addPage(activity, manager, selectPage)
    }
}

// The same functions in the form fn(activity, ...) and activity.fn(...), as callers write them.
@JvmName("activedPenViewOf") fun activedPenView(activity: PadActivity, view: SvgView, id: Int) = activity.activedPenView(view, id)
@JvmName("addPageOf") fun addPage(activity: PadActivity, manager: PanelManager, index: Int, animation: Boolean = false) = activity.addPage(manager, index, animation)
@JvmName("cancelCloudSyncAnmationOf") fun cancelCloudSyncAnmation(activity: PadActivity) = activity.cancelCloudSyncAnmation()
@JvmName("checkBoardPanelManagerSizeOf") fun checkBoardPanelManagerSize(activity: PadActivity, board: PadWhiteBoard) = activity.checkBoardPanelManagerSize(board)
@JvmName("clearTimerOf") fun clearTimer(activity: PadActivity) = activity.clearTimer()
@JvmName("closeEndWindowOf") fun closeEndWindow(activity: PadActivity) = activity.closeEndWindow()
@JvmName("closeStartWindowOf") fun closeStartWindow(activity: PadActivity) = activity.closeStartWindow()
@JvmName("copyPagesOf") fun copyPages(activity: PadActivity) = activity.copyPages()
@JvmName("createNewNoteOf") fun createNewNote(activity: PadActivity) = activity.createNewNote()
@JvmName("deletePageOf") fun deletePage(activity: PadActivity, pageIndex: Int) = activity.deletePage(pageIndex)
@JvmName("deletePagesOf") fun deletePages(activity: PadActivity) = activity.deletePages()
@JvmName("doRestoreNoteOf") fun doRestoreNote(activity: PadActivity, manager: PanelManager, path: String) = activity.doRestoreNote(manager, path)
@JvmName("enableOrientationSensorOf") fun enableOrientationSensor(activity: PadActivity) = activity.enableOrientationSensor()
@JvmName("enterNoteListOf") fun enterNoteList(activity: PadActivity, mode: PadActivity.PageMenuMode) = activity.enterNoteList(mode)
@JvmName("extendPageListViewOf") fun extendPageListView(activity: PadActivity) = activity.extendPageListView()
@JvmName("freePanelManagerOf") fun freePanelManager(activity: PadActivity, manager: PanelManager) = activity.freePanelManager(manager)
@JvmName("getPenColorViewColorForLocalOf") fun getPenColorViewColorForLocal(activity: PadActivity, color: Int, def: Int) = activity.getPenColorViewColorForLocal(color, def)
@JvmName("hideSearchInputMethodOf") fun hideSearchInputMethod(activity: PadActivity, editText: View?) = activity.hideSearchInputMethod(editText)
@JvmName("inflateViewStubOf") fun inflateViewStub(activity: PadActivity, viewStubId: Int) = activity.inflateViewStub(viewStubId)
@JvmName("initNewNoteListOf") fun initNewNoteList(activity: PadActivity, dialog: Dialog, view: ViewGroup) = activity.initNewNoteList(dialog, view)
@JvmName("initPanelManagerOf") fun initPanelManager(activity: PadActivity, manager: PanelManager, board: PadWhiteBoard) = activity.initPanelManager(manager, board)
@JvmName("initShrinkToolOf") fun initShrinkTool(activity: PadActivity) = activity.initShrinkTool()
@JvmName("initSidePanelManagerOf") fun initSidePanelManager(activity: PadActivity, manager: PanelManager, board: PadWhiteBoard) = activity.initSidePanelManager(manager, board)
@JvmName("insertGifOf") fun insertGif(activity: PadActivity) = activity.insertGif()
@JvmName("insertImageOf") fun insertImage(activity: PadActivity) = activity.insertImage()
@JvmName("insertNoteOf") fun insertNote(activity: PadActivity, isFirst: Boolean) = activity.insertNote(isFirst)
@JvmName("isZoomWritingModeOf") fun isZoomWritingMode(activity: PadActivity) = activity.isZoomWritingMode
@JvmName("loadNoteFileOf") fun loadNoteFile(activity: PadActivity) = activity.loadNoteFile()
@JvmName("newPanelManagerOf") fun newPanelManager(activity: PadActivity) = activity.newPanelManager()
@JvmName("onAddPageOf") fun onAddPage(activity: PadActivity, view: View) = activity.onAddPage(view)
@JvmName("onLongAddPageOf") fun onLongAddPage(activity: PadActivity, view: View) = activity.onLongAddPage(view)
@JvmName("outSearchOf") fun outSearch(activity: PadActivity) = activity.outSearch()
@JvmName("pastePagesOf") fun pastePages(activity: PadActivity) = activity.pastePages()
@JvmName("saveCurrentNoteOf") fun saveCurrentNote(activity: PadActivity, manager: PanelManager) = activity.saveCurrentNote(manager)
@JvmName("savePenColorViewColorToLocalOf") fun savePenColorViewColorToLocal(activity: PadActivity, view: View, color: Int) = activity.savePenColorViewColorToLocal(view, color)
@JvmName("setPanelModeOf") fun setPanelMode(activity: PadActivity, mode: Int) = activity.setPanelMode(mode)
@JvmName("setPenViewColorOf") fun setPenViewColor(activity: PadActivity, view: SvgView, color: Int) = activity.setPenViewColor(view, color)
@JvmName("setPenWidthColorOf") fun setPenWidthColor(activity: PadActivity, view: SvgView, color: Int) = activity.setPenWidthColor(view, color)
@JvmName("setPenWidthStrokeWidthOf") fun setPenWidthStrokeWidth(activity: PadActivity, view: SvgView, scale: Float) = activity.setPenWidthStrokeWidth(view, scale)
@JvmName("setupActivatedBoaderOf") fun setupActivatedBoader(activity: PadActivity) = activity.setupActivatedBoader()
@JvmName("setupBoardParamsOf") fun setupBoardParams(activity: PadActivity) = activity.setupBoardParams()
@JvmName("setupSplitLineParamsOf") fun setupSplitLineParams(activity: PadActivity) = activity.setupSplitLineParams()
@JvmName("shareFileOf") fun shareFile(activity: PadActivity, file: File) = activity.shareFile(file)
@JvmName("showFullScreenOf") fun showFullScreen(activity: PadActivity, full: Boolean) = activity.showFullScreen(full)
@JvmName("showNotePopMenuOf") fun showNotePopMenu(activity: PadActivity, x: Float, y: Float, index: Int, anchor: View) = activity.showNotePopMenu(x, y, index, anchor)
@JvmName("showPageMenuOf") fun showPageMenu(activity: PadActivity, rview: View, index: Int) = activity.showPageMenu(rview, index)
@JvmName("shrinkPageListViewOf") fun shrinkPageListView(activity: PadActivity) = activity.shrinkPageListView()
@JvmName("startCloudSyncAnimationOf") fun startCloudSyncAnimation(activity: PadActivity) = activity.startCloudSyncAnimation()
@JvmName("switchBoardsOf") fun switchBoards(activity: PadActivity) = activity.switchBoards()
@JvmName("toggleFullScreenOf") fun toggleFullScreen(activity: PadActivity) = activity.toggleFullScreen()
@JvmName("toggleLockMoveOf") fun toggleLockMove(activity: PadActivity) = activity.toggleLockMove()
@JvmName("unactivedPenViewOf") fun unactivedPenView(activity: PadActivity, view: SvgView) = activity.unactivedPenView(view)
@JvmName("updateFullScreenStateOf") fun updateFullScreenState(activity: PadActivity) = activity.updateFullScreenState()
@JvmName("setTimerOf") fun PadActivity.setTimer() = setTimer(this)
@JvmName("updateShrinkToolsOf") fun PadActivity.updateShrinkTools() = updateShrinkTools(this)
@JvmName("updatePdfOcrOf") fun PadActivity.updatePdfOcr() = updatePdfOcr(this)
@JvmName("uploadImagesOf") fun PadActivity.uploadImages(pwd: String?, images: List<Int>?, subscriber: Observer<ResponseBody>) = uploadImages(this, pwd, images, subscriber)
@JvmName("getPageBitmapOf") fun getPageBitmap(activity: PadActivity, pageIndex: Int) = activity.getPageBitmap(pageIndex)
@JvmName("createQiniuKeyOf") fun createQiniuKey(activity: PadActivity, what: String) = activity.createQiniuKey(what)
@JvmName("createNoteQiniuKeyOf") fun createNoteQiniuKey(activity: PadActivity, what: String) = activity.createNoteQiniuKey(what)
@JvmName("createNoteOf") fun createNote(activity: PadActivity, manager: PanelManager, dir: String, type: NoteInfo.NoteType, noteName: String) = activity.createNote(manager, dir, type, noteName)
@JvmName("onImportA4ClickOf") private fun PadActivity.onImportA4Click(dialog: Dialog, newNoteName: String, v: View) = onCreateA4PageClick(this, dialog, newNoteName, v)
@JvmName("onNewNoteClickOf") private fun PadActivity.onNewNoteClick(dialog: Dialog, newNoteName: String, v: View) = onCreateNoteClick(this, dialog, newNoteName, v)
@JvmName("onNewFolderClickOf") private fun PadActivity.onNewFolderClick(dialog: Dialog, v: View) = onCreateFolderClick(this, dialog, v)
@JvmName("onImportPdfClickOf") private fun PadActivity.onImportPdfClick(dialog: Dialog, v: View) = onImportPdfClick(this, dialog, v)
@JvmName("setMarginLeftOf") fun setMarginLeft(view: View, margin: Int) = view.setMarginLeft(margin)
@JvmName("setMarginRightOf") fun setMarginRight(view: View, margin: Int) = view.setMarginRight(margin)
@JvmName("setMarginTopOf") fun setMarginTop(view: View, margin: Int) = view.setMarginTop(margin)
@JvmName("setMarginBottomOf") fun setMarginBottom(view: View, margin: Int) = view.setMarginBottom(margin)
@JvmName("penWidthOf") fun penWidth(view: SvgView) = view.penWidth()
@JvmName("restoreNoteOf") fun restoreNote(activity: PadActivity, panelManager: PanelManager?, path: String, backupName: String? = null, isCopy: Boolean = false) = activity.restoreNote(panelManager, path, backupName, isCopy)
@JvmName("addPageAt") fun PadActivity.addPage(manager: PanelManager, pageId: Int, selectPage: Int, page: Page?) = addPage(this, manager, pageId, selectPage, page)
@JvmName("openNoteInSplitWindowOf") fun openNoteInSplitWindow(activity: PadActivity, path: String, isLeft: Boolean) = activity.openNoteInSplitWindow(path, isLeft)
@JvmName("showScaleHintOf") fun showScaleHint(activity: PadActivity, scale: Float) = activity.showScaleHint(scale)
@JvmName("setPanelModeScroll") fun PadActivity.setPanelMode(mode: Int, vertScroll: Boolean) = setPanelMode(this, mode, vertScroll)

// Click handlers of the QR password popup built by shareQr.
private fun shareQrConfirmClick(activity: PadActivity, pageGroup: RadioGroup?, pageRange: EditText?, v: View) {
    // Reads the password, builds the page list from the chosen option and, once an active manager
    // exists, dismisses the popup in every case.
    val password = activity.mQrPasswordEditor?.text?.toString()
    // Without an active panel manager the click does nothing and the popup stays open.
    val pm = BaseActivity.getActivatedPanelManager() ?: return
    when (pageGroup?.checkedRadioButtonId) {
        R.id.all -> activity.showQr(password, null)
        R.id.current_page -> activity.showQr(password, Collections.singletonList(pm.currentPageIndex))
        R.id.custom_page -> {
            // 1-based page numbers or ranges, e.g. "1-3,5"
            val pageList = ArrayList<Int>()
            // Each comma-separated part is a single number or a from-to range, converted to
            // 0-based indices, so "1-3,5" gives 0, 1, 2 and 4. A part that fails to parse is
            // logged and skipped, a reversed range such as 3-1 adds nothing, and duplicates are
            // kept. If nothing parses, showQr is not called, but the popup still closes.
            for (segment in pageRange?.text?.toString().orEmpty().split(",")) {
                try {
                    val parts = segment.split("-")
                    for (i in parts.first().trim().toInt() - 1..parts.last().trim().toInt() - 1) pageList.add(i)
                } catch (e: Exception) {
                    XLog.error("parse page", e)
                }
            }
            if (pageList.isNotEmpty()) activity.showQr(password, pageList)
        }
    }
    activity.mQrSetPasswordWindow?.dismiss()
}

private fun shareQrBackClick(activity: PadActivity, v: View) {
    // Dismissing runs the listener set in shareQr, which clears FLAG_SECURE.
    activity.mQrSetPasswordWindow?.dismiss()
}

// The activated state of the eye button means the password is shown in plain text.
private fun shareQrShowPasswordClick(activity: PadActivity, v: View) {
    // HideReturnsTransformationMethod shows the characters as they were typed.
    v.isActivated = !v.isActivated
    activity.mQrPasswordEditor?.transformationMethod = if (v.isActivated) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
}
