package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hitomi.cmlibrary.CircleMenu
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.dialog.CheckNotePasswordDialog
import com.obtenor.draw.padActivityFeatures.PageButtons
import com.obtenor.draw.padActivityFeatures.PenSettings
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelManager.PenType
import com.obtenor.paint.core.PanelManager.WorkMode
import com.obtenor.paint.helpers.NoteFileHelper
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isStylus
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import java.io.File
import java.util.concurrent.Semaphore

@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

    private val pageButtons: PageButtons = PageButtons(this)
    private val penSettings: PenSettings = PenSettings(this)
    private var circleMenu: CircleMenu? = null
    var mIndexPageView: EditText? = null

    internal var mRoot: ViewGroup? = null
    var mMoreLayout: View? = null
    var cornellView: SvgView? = null
    var mEditSuccess: TextView? = null
    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null

    var mRedoView: SvgView? = null

    internal fun setupPageToolsPosition() {
        pageButtons.setupPageToolsPosition()
    }

    private fun setPageToolsPosition(x: Float, y: Float, move: Boolean = true) {
        pageButtons.setPageToolsPosition(x, y, move)
    }

    private fun onBackgroundSettingsDismissed(dialog: DialogInterface) {
        // The background type may have changed in the dialog, so the cornell button is refreshed.
        // Clearing the reference lets a new dialog be created next time.
        updateCornellButton()
        backgroundSettingsDialog = null
    }

    private fun updateNavPath(path: String?, param: Any?) {
        val rootNoteFolder = File(PanelManager.NOTE_FILE_DIR).absolutePath
        val backButton = findViewById<View>(R.id.note_path_back)
        // Back is disabled only when the path equals the absolute root folder string exactly.
        if (backButton != null) backButton.isEnabled = path != rootNoteFolder

        pageMenuPathView?.text = File(path).name
    }

    var mPageToolsView: ViewGroup? = null

    var previewButton: View? = null

    private fun refreshPageButtonsVisible() {
        val userData = mUserData ?: return
        if (userData.isShowPageButtons) {
            mPageToolsView!!.show()
            sendHidePageTools()
            mPageToolsView?.let { pageToolsView ->
                pageToolsView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Runs only once. The screen position is read after the next layout pass,
                        // when the just-shown view has real coordinates.
                        pageToolsView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val pos = IntArray(2)
                        pageToolsView.getLocationOnScreen(pos)

                        val x = pos[0].toFloat()
                        val y = pos[1].toFloat()
                        // `move` is false: this passes the position the tools already have rather
                        // than moving them.
                        setPageToolsPosition(x, y, false)
                    }
                })
            }
        } else {
            mPageToolsView?.let { it.hide() }
        }
    }

    private fun refreshUndoRedoPosition() {
        val undoGroup = findViewById<View>(R.id.undoredo)
        val leftButtons = findViewById<LinearLayout>(R.id.left_buttons)
        val secondButtons = findViewById<LinearLayout>(R.id.second_menu)

        val userData = mUserData ?: return
        if (userData.isUndoRedoRight) {
            mRedoView?.let { it.show() }
            val undoptionIndex = leftButtons.indexOfChild(undoGroup)
            // Remove from one container before adding to the other. `addView` throws if the view
            // still has a parent, and the index checks keep repeated calls from doing anything
            // twice.
            if (undoptionIndex >= 0) leftButtons.removeView(undoGroup)

            val secondOptionIndex = secondButtons.indexOfChild(undoGroup)
            // Fixed slot index. `addView` throws if the container has fewer children than this
            // index.
            if (secondOptionIndex < 0) secondButtons.addView(undoGroup, 5)
        } else {
            val undoptionIndex = secondButtons.indexOfChild(undoGroup)
            if (undoptionIndex >= 0) secondButtons.removeView(undoGroup)

            val secondOptionIndex = leftButtons.indexOfChild(undoGroup)
            if (secondOptionIndex < 0) leftButtons.addView(undoGroup, 3)
        }
    }

    internal fun notifyShapeAdapterChanged(shapeAdapter: RecyclerView.Adapter<*>, sth: Any?) {
        shapeAdapter.notifyDataSetChanged()
    }

    private var penType: PenType? = null

    private fun setPenType(type: PenType) {
        penSettings.setPenType(type)
    }

    private fun updatePenBoxOnUi(activity: PadActivity, param: Any?) {
        activity.penBox?.updatePenBox()
    }

    private fun handleTouchEvent(panelManager: PanelManager, event: MotionEvent) {
        if (PanelManager.isDownEvent(event.actionMasked)) {
            if(event.isStylus()){
                // Compares screen X with both edges. For example, with a margin of 40 and a width
                // of 1080, a stylus down below 40 or above 1040 passes true.
                if(event.rawX<guestureMargin || event.rawX>mScreenWidth-guestureMargin){
                    disableGestureRect(rootView,true)
                }else{
                    disableGestureRect(rootView,false)
                }
            }

            if (mIndexPageView != null) mIndexPageView!!.clearFocus()

            if (moreWindow != null && moreWindow!!.visible()) {
                hideMoreWindow()
            }

            if (circleMenu != null) {
                if (circleMenu!!.isOpened()) {
                    circleMenu!!.closeMenu()
                }

                if (circleMenu!!.visible()) {
                    circleMenu!!.hide()
                }
            }

            if (!mUserData!!.isFixedPreview) {
                // 0 is `View.VISIBLE`. The preview list closes on any down event unless the user
                // fixed it open.
                if (0 == notePageLayout.visibility) {
                    pagePreviewList.stopScroll()
                    notePageLayout.visibility = View.GONE
                    if (previewButton != null) {
                        previewButton!!.isActivated = false
                    }

                    previewPageAnimation(true)
                }
            }

            hideHistoryLayout()
        } else if (PanelManager.isUpEvent(event.actionMasked)) {
        }

    }

    private fun penDoubleClick() {
        mUserData?.let {
            handleDoubleClickFunction(it.doubleClickPenFunction)
        }
    }

    private var guestureMargin = 0f
    private var mWifiReceiver: WifiLoginReceiver? = null

    private fun registerReceiverForSign() {
        XLog.dbg("register network")
        // The lock needs `mRoot` to be set. The null check inside the lock means only one receiver
        // is ever registered.
        synchronized(mRoot!!) {
            if (mWifiReceiver == null) {
                mWifiReceiver = WifiLoginReceiver()
                val intentFilter = IntentFilter()
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                registerReceiver(mWifiReceiver, intentFilter)
            }
        }
    }

    private fun setDrawListener(itemHelperCallback: ItemHelperCallback?) {
        val linkImg = findViewById<View>(R.id.activate_boarder)
        val splitImg = findViewById<SvgView>(R.id.split_line)
        val removeButton = findViewById<View>(R.id.rl_remove)
        itemHelperCallback?.setDrawListener(DrawListener(itemHelperCallback, this, linkImg, removeButton, splitImg))
    }

    private fun notifyHistoryChanged(activity: PadActivity, param: Any?) {
        if (activity.historyNotesAdapter != null) {
            activity.historyNotesAdapter!!.notifyDataSetChanged()
        }
    }

    private fun shareNoteInBackground(panelManager: PanelManager, activity: PadActivity, param: Any?) {
        try {
            // Unsaved changes are written first, so the shared file holds the current content.
            if (panelManager.isDirty) {
                panelManager.noteFileManager.save()
            }

            val file = File(panelManager.notePath)
            if (file.exists() && file.isFile) {
                activity.shareFile(file)
            }
        } catch (e: Exception) {
            XLog.errorCurrent(e)
        }

        // Runs on both success and failure, so the loading indicator never stays up.
        Utils.runInUIThread { activity.dismissLoading() }
    }

    private fun saveNoteInBackground(panelManager: PanelManager, activity: PadActivity, param: Any?) {
        try {
            val result = panelManager.noteFileManager.save()
            Utils.runInUIThread {
                if (result) {
                    activity.showToast(R.string.save_note_successs)
                } else {
                    activity.showToast(R.string.save_note_fail)
                }
                activity.dismissLoading()
            }
        } catch (e: Exception) {
            XLog.errorCurrent(e)
            // Save errors dismiss the loading indicator without showing a toast.
            Utils.runInUIThread { activity.dismissLoading() }
        }

    }

    // Asks for the password of each locked note in turn, waiting for each dialog to close.
    private fun checkNotePasswords(activity: PadActivity, param: Any?) {
        // Starts at zero, so each acquire below blocks the calling thread until that note's dialog
        // is dismissed. The dialog is shown on the UI thread, so calling this on the UI thread
        // would wait forever.
        val semaphore = Semaphore(0)
        for (panelManager in panelManagers) {
            if (NoteFileHelper.isNoteLocked(panelManager.notePath)) {
                // Hides the board before the dialog appears, so a locked note's content stays
                // hidden until the password dialog ends.
                panelManager.hideBoard(true)
                Utils.runInUIThread {
                    val dialog = CheckNotePasswordDialog(activity, panelManager)
                    dialog.show()
                    dialog.setOnDismissListener {
                        // Dismissing without `work` set closes the note. Otherwise the board is
                        // shown again.
                        if (!dialog.work) {
                            panelManager.closeNote()
                        } else {
                            panelManager.hideBoard(false)
                        }
                        // Release after the note has been closed or shown, so the loop moves on
                        // only once this note is settled.
                        semaphore.release()
                    }
                }

                semaphore.acquire()
            }
        }
    }

    @SensorsDataInstrumented
    private fun onCloudSyncClick(activity: PadActivity, view: View?) {
        activity.syncCurrentNote(activity.cloudSyncView!!)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun refreshWorkMode(panelManager: PanelManager, workMode: WorkMode) {
        val activity = this
        Utils.runInUIThread {
            if (activity.mEditSuccess == null) {
                // The stub is inflated and its click listener attached only the first time. Later
                // calls reuse `mEditSuccess`.
                activity.inflateViewStub(R.id.vs_edit_success)
                activity.mEditSuccess = activity.findViewById(R.id.edit_success)
                activity.mEditSuccess!!.setOnClickListener(View.OnClickListener {
                    val panelManager1 = activatedPanelManager
                            ?: return@OnClickListener
                    showLoading()
                    Utils.runInNewThread {
                        try {
                            var path = panelManager1.lastNotePath
                            // Falls back to the user's stored path when the last path isn't a note
                            // path.
                            if (!PanelManager.isNotePath(path)) {
                                path = mUserData!!.path
                            }
                            val result = panelManager1.exitTemplateEditingMode(path, true)
                            XLog.dbg("exit template $result")
                        } catch (e: Exception) {
                            XLog.error("exit template", e)
                        } finally {
                            // Always runs, so a failed exit still clears the loading indicator.
                            Utils.runInUIThread { dismissLoading() }
                        }
                    }
                })
            }

            if (workMode == WorkMode.templateEditing) {
                // With two panels open, the window not holding the board being edited is closed.
                if (panelManagers.size == 2) {
                    if (panelManager.board == activity.drawBoard0) {
                        activity.closeEndWindow()
                    } else {
                        activity.closeStartWindow()
                    }
                }

                activity.mEditSuccess!!.visibility = View.VISIBLE
                activity.findViewById<View>(R.id.left_menu_view).visibility = View.GONE
                activity.cornellView!!.visibility = View.GONE
                activity.previewButton!!.visibility = View.GONE
                activity.mMoreLayout?.findViewById<View>(R.id.read_mode_layout)?.visibility = View.GONE

                activity.previewButton!!.isActivated = false
                activity.notePageLayout.hide()
                activity.pageButtons.setEditBgMode(true)
                activity.pageButtons.showLayersLayout(false)
            } else if (workMode == WorkMode.normal) {
                activity.mEditSuccess!!.visibility = View.GONE
                activity.findViewById<View>(R.id.left_menu_view).visibility = View.VISIBLE
                val manager = activatedPanelManager
                // With no activated manager, the cornell button keeps its current state.
                if (manager != null) {
                    if (manager.backgroundManager.backgroundType() == BackgroundAssist.cornell) {
                        activity.cornellView?.show()
                    } else {
                        activity.cornellView?.hide()
                    }
                }

                activity.previewButton!!.visibility = View.VISIBLE
                activity.mMoreLayout?.findViewById<View>(R.id.read_mode_layout)?.visibility = View.VISIBLE
                activity.pageButtons.setEditBgMode(false)
            }
        }
    }

    private fun shapeViewStroke(views: MutableList<SvgView>) {
        for (view in views) {
            // Flips each view's activated state.
            if (!view.isActivated) {
                view.isActivated = true
            } else if (view.isActivated) {
                view.isActivated = false
            }
        }
    }

    private fun setPenPathColor(color: Int) {
        val pen = mUserData!!.getPen(penType)
                ?: return
        if (pen.isCustomColor) {
            setPenViewColor(penType, color, true)

            mUserData?.let { userData ->
                val colors = userData.customPenColors
                // A custom-color pen takes its color from the shared `customPenColors` list. If
                // the index is out of range, the view still changes but nothing is stored or
                // saved.
                if (colors != null && pen.customColorIndex >= 0 && pen.customColorIndex < colors.size) {
                    colors[pen.customColorIndex] = color
                    saveNoteUserData()
                }
            }
        } else {
            setPenViewColor(penType, color, true)
            // A preset pen keeps its color on the pen itself.
            pen.color = color
            saveNoteUserData()
        }
    }

}
