/*
 * Backs up the note folder to a zip and then converts every note file on a worker thread, showing
 * per-file progress. The dialog opens on confirm_layout. Confirm switches to convert_layout and
 * starts the work, while Cancel finishes the whole activity. For each file, the worker posts a
 * progress update to the UI thread and runs NoteFileHelper.convertNote with the activated
 * PanelManager. It then deletes the PDF and thumbnail directories, shows a close button, and
 * finally creates the marker file at getNoteWareInfoFilePath.
 */
package com.obtenor.draw.dialog

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import java.io.File

open class ConvertNoteDialog(private var activity: NoteBaseActivity) : AlertDialog(activity, R.style.XDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        XLog.dbg("show convert")

        setContentView(R.layout.convert_note_dialog)

        setCanceledOnTouchOutside(false)

        val info = findViewById<TextView>(R.id.info)

        val resources = context.resources
        val converting = resources.getText(R.string.converting).toString()


        val progressBar = findViewById<RoundCornerProgressBar>(R.id.progress)
        val button = findViewById<Button>(R.id.button)

        // The same name is appended to the message text and used for the zip under NOTE_DIR.
        val name = "note_" + resources.getText(R.string.backup).toString() +".zip"
        val message = findViewById<TextView>(R.id.message)
        if (message != null){
            message.text = message.text.toString()+name
        }
        // A starting value of 1 keeps the bar from looking empty before the first update.
        progressBar?.progress = 1f

        val convertLayout = findViewById<View>(R.id.convert_layout)
        val confirmLayout = findViewById<View>(R.id.confirm_layout)


        val confirm = findViewById<View>(R.id.confirm)
        confirm?.setOnClickListener {
            convertLayout?.show()
            confirmLayout?.hide()

            Utils.runInNewThread {
                val doneTagFile = File(PanelManager.getNoteWareInfoFilePath())
                val backupPath = PanelManager.NOTE_DIR + "/" + name
                // An existing zip with this name is left in place, so a repeated run keeps the
                // first backup.
                if (!File(backupPath).exists()) {
                    FileUtils.zipFolder(context, backupPath, listOf(File(PanelManager.NOTE_FILE_DIR)), null)
                }

                val files = NoteFileHelper.listNoteFiles(File(PanelManager.NOTE_FILE_DIR))
                val total = files.size
                XLog.dbg("size: " + files.size)
                val begin = Utils.currentTime()
                var current = 0
                // With no activated PanelManager the worker stops here, after the backup and
                // before any conversion, and no marker file is created.
                val manager: PanelManager = BaseActivity.getActivatedPanelManager() ?: return@runInNewThread
                files.forEach {
                    XLog.dbg("convert: " + it.absolutePath)
                    val noteFilePath = it.absolutePath
                    current++
                    if (info != null) {
                        Utils.runInUIThread {
                            // current is a captured var read when the posted block runs, not when
                            // it was posted, so it may already be ahead; with 4 files and current
                            // 3 this gives 75.
                            val percent = (current.toFloat() / total * 100).toInt()
                            // Because progress only rises, stale or repeated percentages never
                            // move the bar backward.
                            if (percent > progress) {
                                progress = percent
                                progressBar?.progress = percent.toFloat()
                            }
                            // noteFilePath is a per-iteration val, so the label names this
                            // iteration's file even if current has moved on.
                            val noteInfo = manager.getNoteInfo(noteFilePath)
                            if (noteInfo == null)
                                info.text = converting + " " + FileUtils.getFileNameWithoutSuffix(noteFilePath)
                            else
                                info.text = converting + " " + noteInfo.name
                        }
                    }
                    NoteFileHelper.convertNote(
                            manager,
                            noteFilePath,
                            true)
                }

                FileUtils.deleteDirectory(File(PanelManager.PDF_DOC_DIR))
                FileUtils.deleteDirectory(File(BaseActivity.NOTE_THUMB))
                XLog.dbg("####### done (${Utils.currentTime() - begin})")
                Utils.runInUIThread {
                    info?.hide()
                    button?.show()
                    button?.setOnClickListener {
                        this.dismiss()
                    }
                }
                doneTagFile.parentFile.mkdirs()
                // The marker is written only after every listed file is converted and both
                // directories are deleted.
                doneTagFile.createNewFile()
            }
        }

        val cancel = findViewById<View>(R.id.cancel)
        cancel?.setOnClickListener {
            activity.finish()
        }

    }

    /**
     * Highest percentage shown so far; it is read and written only inside UI-thread blocks.
     */
    var progress = 0

}
