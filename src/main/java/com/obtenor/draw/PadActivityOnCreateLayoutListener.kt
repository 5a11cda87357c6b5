/*
 * Finishes PadActivity startup after the board's first layout pass, once view sizes are known. It
 * runs only once: it unregisters itself, places the split line and the active-panel border, and
 * creates a PanelManager for the board if none exists. It then binds one or two panel managers to
 * their boards. After 300 ms it sets up the views and then either requests storage permissions or
 * opens the file the launching intent names, or the note file. In both cases it enables the
 * orientation sensor.
 */
package com.obtenor.draw

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewTreeObserver
import com.obtenor.draw.widget.onWidgetOpen
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import kr.co.namee.permissiongen.PermissionGen

internal class PadActivityOnCreateLayoutListener(
    private val board: PadWhiteBoard,
    private val activity: PadActivity,
    private val zoomWriting: Boolean
) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // The listener is removed first so that later layout passes do not repeat the setup.
        board.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // The count is read before a manager may be added below. With zero or one panel the border
        // is hidden.
        val panelCount = BaseActivity.getPanelManagers().size
        val activedBorder = activity.findViewById<View>(R.id.activate_boarder)
        activity.setupSplitLineParams()
        if (panelCount <= 1) {
            activedBorder.hide()
        } else {
            activedBorder.show()
            activity.setupBoardParams()
        }

        activity.delayInit()

        // A new manager is created and registered with this board only when the list is empty.
        val first: PanelManager = BaseActivity.getPanelManagers().getOrNull(0) ?: newPanelManager(activity).also {
            BaseActivity.boardManager.addPanelManager(it, board)
        }
        activity.initPanelManager(first, board)

        // The second manager is bound to drawBoard1; only the first two managers are ever bound
        // here.
        if (panelCount == 2) {
            val second = BaseActivity.getPanelManagers()[1]
            val sec = activity.drawBoard1
            activity.initPanelManager(second, sec)
        }

        board.postDelayed({

            activity.initView()

            XLog.dbg("READ " + activity.mReadFilePermission)

            // Without read permission only the request is made, and this pass skips file loading.
            if (!activity.mReadFilePermission) {
                PermissionGen
                    .with(activity)
                    .addRequestCode(22)
                    .permissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                    .request()
            } else {
                XLog.dbg("action: " + activity.intent.action)

                // Intents that open a file wait for another layout pass. They then load after 10
                // ms for the open-note action and after 500 ms for the other actions.
                if ((Intent.ACTION_VIEW == activity.intent.action ||
                            Intent.ACTION_SEND == activity.intent.action ||
                            NoteConstants.INTENT_ACTION_OPEN_NOTE == activity.intent.action)
                    || activity.intent.action == "com.britefen.open_note"
                ) {
                    board.viewTreeObserver.addOnGlobalLayoutListener(object :
                        ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            val delay =
                                if (NoteConstants.INTENT_ACTION_OPEN_NOTE == activity.intent.action) 10L else 500L
                            activity.mRoot!!.postDelayed({
                                activity.loadViewFile()
                            }, delay)
                            activity.findViewById<View>(R.id.drawboard).viewTreeObserver.removeOnGlobalLayoutListener(
                                this
                            )
                        }
                    })
                    activity.updatePdfOcr()
                } else if (activity.mReadFilePermission) {
                    activity.loadNoteFile()
                    activity.updatePdfOcr()

                }

                activity.onWidgetOpen(activity.intent.action)

                if (zoomWriting) {
                    Utils.runInUIThread(100) {
                        activity.zoomService.show()
                    }
                }
            }

            // The orientation sensor is enabled on a background thread 500 ms later, in both
            // permission branches.
            Utils.runInNewThread(500) {
                activity.enableOrientationSensor()
            }

        }, 300)

    }

}
