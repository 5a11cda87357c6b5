/*
 * Dispatches PadActivity message codes on the Looper of the thread that created the handler. The
 * activity is held through a WeakReference, so queued messages do not keep it alive; once it has
 * been collected, every message is dropped. The two public flags link a pen click to a
 * double-click: MSG_PEN_CLICK acts only when penClicked is set and no double-click is pending, and
 * MSG_HUAWEI_DOUBLE_CLICK clears the pending double-click. Note saves go to background threads,
 * one per panel manager, and each of them removes any MSG_SAVE_NOTE still queued.
 */
package com.obtenor.draw.padActivityFeatures

import android.os.Handler
import android.os.Message
import android.view.View
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.saveCurrentNote
import com.obtenor.draw.setPanelBackgroundColor
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import java.lang.ref.WeakReference

class NoteHandler(activity: PadActivity) : Handler() {
    private var wActivity : WeakReference<PadActivity> = WeakReference(activity)

    /**
     * While true, a queued MSG_PEN_CLICK does nothing. Only MSG_HUAWEI_DOUBLE_CLICK resets it
     * here.
     */
    public var huaweiDoubleClick : Boolean = false
    /**
     * Must be true for MSG_PEN_CLICK to act. It is cleared before penClick runs, so one set
     * produces at most one penClick call.
     */
    public var penClicked : Boolean = false
    override fun handleMessage(msg: Message) {
        val activity = wActivity.get() ?: return
        when (msg.what) {
            PadActivity.MSG_CHECK_NEW_VERSION -> {
                activity.checkNewVersion()
            }
            PadActivity.MSG_SET_BACKGROUND_COLOR -> {
                activity.setPanelBackgroundColor(activity.drawbgcolor)
            }
            PadActivity.MSG_HUAWEI_DOUBLE_CLICK -> {
                huaweiDoubleClick = false
            }
            PadActivity.MSG_PEN_CLICK -> {
                // Example: with penClicked true and huaweiDoubleClick true, this returns and
                // leaves penClicked true. A later MSG_PEN_CLICK, arriving after
                // MSG_HUAWEI_DOUBLE_CLICK has cleared the double-click flag, still fires penClick.
                if (!penClicked || huaweiDoubleClick) {
                    return
                }

                penClicked = false

                activity.penClick()
            }
            6 -> {
                if (!activity.enableAutoMode) {
                    return
                }
            }
            PadActivity.MSG_SAVE_USER_DATA -> {
                activity.saveNoteUserDataToFile()
            }
            PadActivity.MSG_SAVE_NOTE -> {
                // Gesture handling on the root view is turned off before any panel is saved.
                activity.disableGestureRect(activity.rootView, false)
                for (panelManager in BaseActivity.getPanelManagers()) {
                    // When this panel is already saving, sendSaveNote is called instead of
                    // starting a second save of the same panel.
                    if (panelManager.isSavingCurrentNote) {
                        activity.sendSaveNote()
                        continue
                    }

                    // A side panel is saved together with its other panel when that one is still open
                    if (panelManager.isSidePanelManager) {
                        val otherPanelManager = panelManager.otherPanelManager
                        // A side panel is skipped only while its other panel manager is still in
                        // the list of panel managers.
                        if (otherPanelManager != null && BaseActivity.getPanelManagers().contains(otherPanelManager)) {
                            continue
                        }
                    }

                    // Each panel that remains is saved on its own thread. lastSaveTime is stamped
                    // before saveCurrentNote runs, and removeMessages drops any MSG_SAVE_NOTE
                    // still queued on this handler.
                    Utils.runInNewThread {
                        removeMessages(PadActivity.MSG_SAVE_NOTE)
                        activity.lastSaveTime = Utils.currentTime()
                        activity.saveCurrentNote(panelManager)
                    }
                }
            }
            PadActivity.MSG_UPDATE_PAGE_PREVIEW -> {
                // No preview refresh while a page is being dragged in the page list.
                if (activity.notePagesItemHelperCallback != null && activity.notePagesItemHelperCallback!!.isDragging) {
                    return
                }
                val panelManager = BaseActivity.getActivatedPanelManager() ?: return
                // Only the current page's preview is refreshed, and only while the page list is
                // visible.
                if (activity.notePageAdapater != null && activity.notePageLayout?.visibility == View.VISIBLE) {
                    activity.notePageAdapater!!.notifyPageUpdate(panelManager.currentPageIndex)
                }
            }
            PadActivity.MSG_UPDATE_PAGE_BUTTONS -> {
                activity.updatePageButtonView()
            }
            PadActivity.MSG_HIDE_PAGE_BUTTONS -> {
                // Dims the page tools instead of hiding them.
                activity.mPageToolsView?.alpha = 0.3f
            }
            PadActivity.MSG_HIDE_REDO_BUTTON -> {
                val manager = BaseActivity.getActivatedPanelManager()
                // Redo is hidden only outside text-move mode and when the active panel has nothing
                // left to redo.
                if (manager != null && manager.mode != PanelManager.MODE_TEXT_MOVE && !manager.canRedo()) {
                    val redoView = activity.mRedoView
                    redoView?.hide()
                }
            }
            PadActivity.MSG_MANUAL_TURN_PAGE -> {
                activity.manualTurnPage = false
            }
            PadActivity.MSG_SHOW_REDO_BUTTON -> {
                val manager = BaseActivity.getActivatedPanelManager()
                if (manager != null && manager.canRedo()) {
                    val redoView = activity.mRedoView
                    redoView?.show()
                }
            }
            PadActivity.MSG_HIDE_SCALE_INFO -> {
                val mScaleHint = activity.mScaleHint
                if (mScaleHint != null && mScaleHint.visible()) {
                    val panelManager = BaseActivity.getActivatedPanelManager()
                    // The hint stays visible while the active panel's status is 3.
                    if (panelManager == null || panelManager.status != 3) {
                        mScaleHint.hide()
                    }
                }
                val mScaleEditDialog = activity.mScaleEditDialog
                if (mScaleEditDialog != null) {
                    mScaleEditDialog.dismiss()
                    // Clearing the reference stops a later message from dismissing the same dialog
                    // again.
                    activity.mScaleEditDialog = null
                }

            }
        }
    }
}
