/*
 * Runs the widget's button actions inside PadActivity. The two create actions make an untitled
 * note of limited or infinite type through the activated panel manager and then restore it on a
 * new thread. The import action opens the file picker. Once handled, the action is overwritten so
 * it does not run again.
 */
package com.obtenor.draw.widget

import android.content.ComponentName
import android.content.Intent
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.createNote
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.restoreNote
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

fun PadActivity.onWidgetOpen(action: String?) {

    val noTitle = resources.getString(R.string.no_title_note)

    if (AppWidget.ACTION_CREATE_A4 == action) {
        val panelManager = BaseActivity.getActivatedPanelManager()
        if (panelManager != null) {
            val note = createNote(panelManager, PanelManager.NOTE_FILE_DIR, NoteInfo.NoteType.limited, noTitle)
            if (note != null) {
                // Restoring waits on Utils.runInNewThread(50). Nothing happens without an
                // activated panel manager or when createNote returns null.
                Utils.runInNewThread(50) {
                    restoreNote(panelManager, note.notePath)
                }
            }
        }
    }

    if (AppWidget.ACTION_CREATE_UNLIMITED == action) {
        val panelManager = BaseActivity.getActivatedPanelManager()
        if (panelManager != null) {
            val note = createNote(panelManager, PanelManager.NOTE_FILE_DIR, NoteInfo.NoteType.infinite, noTitle)
            if (note != null) {
                Utils.runInNewThread(50) {
                    restoreNote(panelManager, note.notePath)
                }
            }
        }
    }

    // A null mUserData or a failed launch is caught here and only logged.
    if (AppWidget.ACTION_IMPORT_PDF == action) {
        try {
            val intentChoose = Intent()
            intentChoose.component = ComponentName(this, MobileFileSelectActivity::class.java)
            intentChoose.putExtra("select_items", 32)
            intentChoose.putExtra("mul_select_mode", false)
            intentChoose.putExtra("widget_import", true)
            intentChoose.putExtra("dir", NoteBaseActivity.mUserData!!.lastPdfDir)
            startActivityForResult(intentChoose, 257)
            startActivityDialogTransition()
        } catch (e: Exception) {
            XLog.error("Cannot get images: ${Utils.getStackTrace(e)}")
        }

    }

    // Only the three actions handled above are cleared. ACTION_OPEN and null leave the activity's
    // intent as is, and a later read of intent.action after clearing sees ACTION_NULL.
    if (action?.let {
                when (it) {
                    AppWidget.ACTION_CREATE_A4, AppWidget.ACTION_CREATE_UNLIMITED, AppWidget.ACTION_IMPORT_PDF -> true
                    else -> false
                }
            } == true) {
        // mark the widget action as handled
        intent.action = AppWidget.ACTION_NULL
    }


}
