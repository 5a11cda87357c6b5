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

/**
 * The activity is held through a WeakReference, so queued messages do not keep it alive. Messages
 * that arrive after it is collected are dropped.
 */
class NoteHandler(activity: PadActivity) : Handler() {
    private var wActivity : WeakReference<PadActivity> = WeakReference(activity)

    public var huaweiDoubleClick : Boolean = false
    public var penClicked : Boolean = false
    override fun handleMessage(msg: Message) {
        val activity = wActivity.get() ?: return
        when (msg.what) {
            2 -> {
                activity.checkNewVersion()
            }
            7 -> {
                activity.setPanelBackgroundColor(activity.drawbgcolor)
            }
            // Message 15 is ignored while this flag is set, so clearing it lets the next pen click
            // through.
            16 -> {
                huaweiDoubleClick = false
            }
            15 -> {
                // Fires once per penClicked set, and never while a double click is flagged.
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
            8 -> {
                activity.saveNoteUserDataToFile()
            }
            // Each panel manager is saved on its own thread. A manager that is already saving gets
            // a new save request instead.
            9 -> {
                activity.disableGestureRect(activity.rootView, false)
                for (panelManager in BaseActivity.getPanelManagers()) {
                    if (panelManager.isSavingCurrentNote) {
                        activity.sendSaveNote()
                        continue
                    }

                    // A side panel is saved together with its other panel when that one is still open
                    if (panelManager.isSidePanelManager) {
                        val otherPanelManager = panelManager.otherPanelManager
                        if (otherPanelManager != null && BaseActivity.getPanelManagers().contains(otherPanelManager)) {
                            continue
                        }
                    }

                    Utils.runInNewThread {
                        // Drops queued save requests so they don't repeat the save that is
                        // starting now.
                        removeMessages(9)
                        activity.lastSaveTime = Utils.currentTime()
                        activity.saveCurrentNote(panelManager)
                    }
                }
            }
            10 -> {
                // The page thumbnail refresh is skipped during a drag so the list is not redrawn
                // under it.
                if (activity.notePagesItemHelperCallback != null && activity.notePagesItemHelperCallback!!.isDragging) {
                    return
                }
                val panelManager = BaseActivity.getActivatedPanelManager() ?: return
                if (activity.notePageAdapater != null && activity.notePageLayout?.visibility == View.VISIBLE) {
                    activity.notePageAdapater!!.notifyPageUpdate(panelManager.currentPageIndex)
                }
            }
            11 -> {
                activity.updatePageButtonView()
            }
            12 -> {
                activity.mPageToolsView?.alpha = 0.3f
            }
            13 -> {
                val manager = BaseActivity.getActivatedPanelManager()
                // In mode 6 the redo button is left visible. Message 18 shows it again once redo
                // is possible.
                if (manager != null && manager.mode != PanelManager.MODE_TEXT_MOVE && !manager.canRedo()) {
                    val redoView = activity.mRedoView
                    redoView?.hide()
                }
            }
            14 -> {
                activity.manualTurnPage = false
            }
            18 -> {
                val manager = BaseActivity.getActivatedPanelManager()
                if (manager != null && manager.canRedo()) {
                    val redoView = activity.mRedoView
                    redoView?.show()
                }
            }
            17 -> {
                val mScaleHint = activity.mScaleHint
                if (mScaleHint != null && mScaleHint.visible()) {
                    val panelManager = BaseActivity.getActivatedPanelManager()
                    // The scale hint stays visible only while the active manager's status is 3.
                    // The scale dialog is always dismissed and cleared.
                    if (panelManager == null || panelManager.status != 3) {
                        mScaleHint.hide()
                    }
                }
                val mScaleEditDialog = activity.mScaleEditDialog
                if (mScaleEditDialog != null) {
                    mScaleEditDialog.dismiss()
                    activity.mScaleEditDialog = null
                }

            }
        }
    }
}
