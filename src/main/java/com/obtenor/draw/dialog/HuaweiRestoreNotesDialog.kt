/*
 * Restores notes from a backup folder named "note(1)" under the PanelManager storage directory.
 * Tapping the right button sets manager.busy and works on a background thread. It moves the
 * current "note" folder aside to "note2", moves the backup into "note", and then merges note2/note
 * into the restored tree. The UI is updated afterwards. The left button closes the dialog, and if
 * the restore succeeded it calls activity.update() first.
 */
package com.obtenor.draw.dialog

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.obtenor.draw.R
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide


import java.io.File

class HuaweiRestoreNotesDialog(val manager: PanelManager, val activity: BookshelfActivity) : AlertDialog(activity, R.style.XDialog) {

    /**
     * Written on the worker thread and read by the left button; it is true only after the whole
     * swap and copy succeeded.
     */
    private var refresh = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.huawei_restore_notes_dialog)

        window!!.setWindowAnimations(R.style.DialogShow)
        val buttonNegative = findViewById<View>(R.id.button_right) as Button
        buttonNegative.setOnClickListener { v: View? ->
            manager.busy = true
            Utils.runInNewThread {
                var restored = false
                // Progress marker for rollback: 0 means nothing moved, 1 means the originals sit
                // in note2, and 2 means the backup is in place as note.
                var mark = 0
                val root = PanelManager.getStorageDirectory()
                val parent = root + "/note"
                try {
                    val backup = File(root + "/note(1)")
                    // Without a backup nothing is touched and the dialog just closes.
                    if (backup.exists()) {
                        // Move the current notes aside, then put the backup in their place
                        val origin = File(parent)
                        val tmp = File(root + "/note2")
                        if (FileUtils.moveDirectory(origin, tmp)) {
                            mark = 1
                            if (FileUtils.moveDirectory(backup, File(root + "/note"))) {
                                mark = 2
                                // commons-io copyDirectory copies into the existing destination,
                                // so the note subfolder of the moved-aside notes is merged into
                                // the restored tree.
                                org.apache.commons.io.FileUtils.copyDirectory(File("$root/note2/note"), File("$root/note/note"))
                                restored = true
                            }
                        }
                    } else {
                        manager.busy = false
                        Utils.runInUIThread { dismiss() }
                        return@runInNewThread
                    }
                } catch (e: Exception) {
                    XLog.errorCurrent(e)
                }
                if (!restored) {
                    // Undo the first move if the backup could not be put in place
                    if (mark == 1) {
                        val origin = File(parent)
                        val tmp = File("${parent}2")
                        if (!origin.exists() && tmp.exists()) FileUtils.moveDirectory(tmp, origin)
                    }
                }
                manager.busy = false
                refresh = restored
                // On success the message reads done and the right button is hidden; in every case
                // the left button becomes a confirm button.
                Utils.runInUIThread {
                    val view = findViewById<TextView>(R.id.message)
                    if (restored) view?.setText(R.string.done)
                    if (restored) hide(buttonNegative)
                    val left = findViewById<Button>(R.id.button_left)
                    left?.setText(R.string.confirm)
                }
            }
        }
        val neutral = findViewById<View>(R.id.button_left)!!
        neutral.setOnClickListener { v: View? ->
            if (refresh) activity.update()
            dismiss()
        }
    }
}
