/*
 * Note helpers for PadActivity: create an infinite note, open a note file with a fallback, import
 * one or more PDFs into the current note folder, and send undo/redo to either the text editor or
 * the panel history. createNewNote runs on the caller's thread and always dismisses the loading
 * indicator in its finally block. doRestoreNoteFile and importPdfs do their work on a new thread
 * and post view updates through Utils.runInUIThread. importPdfs calls importPDF once per listed
 * file and collects the paths it returns.
 */
package com.obtenor.draw.padActivityFeatures

import android.content.Intent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.PadWhiteBoard
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.MissPdfDialog
import com.obtenor.draw.createNewNote
import com.obtenor.draw.restoreNote
import com.obtenor.draw.setPanelMode
import com.obtenor.meetingpad.data.file.model.FileInfo
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.visible
import java.io.File

object Panel {
    @JvmStatic
    fun createNewNote(activity: PadActivity) {
        // With no active panel this returns before the loading indicator is shown, so nothing
        // needs dismissing.
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return

        activity.showLoading()

        try {
            // An early return here still runs the finally block. After a null result or a non-note
            // path, noteRestored is left unchanged.
            val noteInfo = panelManager.noteFileManager.createNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true) ?: return

            if(!PanelManager.isNotePath(noteInfo.notePath)) return

            // noteRestored stays false during the restore, and also stays false if restoreNote or
            // updateNote throws.
            activity.noteRestored = false

            val path = noteInfo.notePath
            activity.restoreNote(panelManager, path)

            panelManager.updateNote()
            activity.noteRestored = true

        } catch (e: Exception) {
            XLog.error("restore note", e)
        } finally {
            activity.dismissLoading()
        }
    }

    @JvmStatic
    fun doRestoreNoteFile(activity: PadActivity, panelManager: PanelManager, path: String, password: String = "") {
        Utils.runInNewThread {
            try {

                val notePath = path.replace("file://", "")
                // Captured before openNote so the fallback below can reopen the note that was
                // shown before.
                val oldPath = panelManager.notePath
                // On failure reopen the previous note, or create a new one if there is none
                if (!panelManager.noteFileManager.openNote(notePath, password)) {
                    if (oldPath != null && File(oldPath).exists()) {

                        // The failure toast says whether the requested note is an incomplete cloud
                        // note or a plain open failure.
                        if (panelManager.getNoteInfo(notePath).isCloudFile) {
                            activity.showToast(R.string.cloud_note_not_complete)
                        } else {
                            activity.showToast(R.string.open_file_failed)
                        }

                        panelManager.noteFileManager.openNote(oldPath, password)
                    } else {
                        // When no earlier note file exists on disk, a fresh note is created
                        // instead.
                        activity.createNewNote()
                    }
                }
                activity.notifyPageUpdate()
                // When no note was open before, the panel mode is reset to 0.
                if (oldPath == null || oldPath.isEmpty()) {
                    activity.setPanelMode(0, true)
                }

                activity.penBox?.updateCurrentToolInfo(null)
                Utils.runInUIThread {
                    activity.updatePageButtonState()
                }

                // mUserData must be non-null here; otherwise the !! throws and the catch below
                // reports an open failure.
                NoteBaseActivity.mUserData!!.backgroundColor = panelManager.getBackgroundManager().backgroundColor()
                activity.saveNoteUserData()

                if (activity.cornellView != null) {
                    // The opened path is stored in user data only when fileName is non-empty.
                    if (activity.fileName.isNotEmpty()) {
                        NoteBaseActivity.mUserData!!.path = path
                        activity.saveNoteUserData()
                    } else {
                        NoteBaseActivity.mUserData!!.path
                    }
                }

                activity.noteRestored = true

                if (panelManager.isPdfPageMode) {
                    val pdfPath = panelManager.noteInfo.pdfPath
                    // In PDF page mode, a missing PDF file or an unloaded document opens
                    // MissPdfDialog on the UI thread.
                    if (!File(pdfPath).exists() || panelManager.currentDocument == null) {
                        Utils.runInUIThread {
                            activity.missPdfDialog = MissPdfDialog(activity)
                            activity.missPdfDialog!!.show()
                        }
                    }
                }
            } catch (e: Exception) {
                XLog.error("open note failed", e)
                activity.showOpenNoteFailed()
            } catch (e: OutOfMemoryError) {
                activity.showOpenNoteFailed()
            }
        }
    }


    @JvmStatic
    fun importPDF(activity: PadActivity, srcPath: String, data: Intent): String? {
        XLog.dbg("pdf path: $srcPath")
        val filename = FileUtils.getFileName(srcPath)
        // A case-insensitive substring test on the name, not an extension check; for example,
        // "Report.PDF" becomes "report.pdf" and passes.
        if (filename.lowercase().contains("pdf")) {

            // The "dir" extra is remembered as lastPdfDir only when that folder exists.
            if (data.hasExtra("dir")) {
                val lastPdfDir = data.getStringExtra("dir")!!
                if (File(lastPdfDir).exists()) {
                    NoteBaseActivity.mUserData!!.lastPdfDir = lastPdfDir
                    activity.saveNoteUserData()
                }
            }

            val panelManager = BaseActivity.getActivatedPanelManager() ?: return null
            var currentDir : String? = activity.notePageAdapater?.currentPath

            // By default the target folder is the page list's current path. A widget import
            // instead uses the folder that holds the current note.
            if (data.getBooleanExtra("widget_import", false)) {
                currentDir = File(panelManager.notePath).parent
            }

            if (currentDir != null) {
                var file = File(currentDir)
                // When the path is not a directory (a file, or nothing at all), its parent is used
                // instead; for example, "/notes/a.note" gives "/notes".
                if (!file.isDirectory) {
                    currentDir = file.parent
                }

                if (currentDir != null) {
                    // Returns the path reported by importPdf, or null when it produced none.
                    return panelManager.noteFileManager.importPdf(srcPath, currentDir, true)
                }
            }
        }

        return null
    }

    @JvmStatic
    fun importPdfs(activity: PadActivity, data: Intent?): Boolean {

        // "import_more" carries a JSON list of FileInfo. Without it, this returns false and
        // nothing is imported.
        val text = data?.getStringExtra("import_more") ?: return false

        val gson = Gson()
        // The JSON is parsed on the caller's thread, so malformed text throws here, before any
        // import starts.
        val pdfList = gson.fromJson<List<FileInfo>>(text, object : TypeToken<List<FileInfo?>?>() {}.type)

        XLog.dbg("importPdfs: pdfList = $pdfList")
        // Returns true at once; the imports finish later on the new thread.
        Utils.runInNewThread {
            activity.showLoading()

            val noteList = ArrayList<String>()
            for(oldPdf in pdfList) {
                // Every file is imported with the same intent, so its "dir" and "widget_import"
                // extras apply to all of them.
                val newPdf = importPDF(activity, oldPdf.path, data)
                if (newPdf != null) {
                    noteList.add(newPdf)
                }
            }

            Utils.runInUIThread {
                // The note list is refreshed and success reported only when at least one import
                // returned a path. The toast appears only while the page list is hidden.
                if (noteList.size > 0) {
                    activity.notePageAdapater?.updateNoteFiles()
                    if (!activity.notePageLayout.visible()) {
                        activity.showToast(R.string.success)
                    }
                }

                activity.dismissLoading()
            }
        }

        return true

    }


    @JvmStatic
    fun redo(panelManager: PanelManager?, activity: PadActivity) {
        if (panelManager == null) return

        if (panelManager.mode == PanelManager.MODE_TEXT_MOVE) {
            val board = panelManager.board
            if (board is PadWhiteBoard && board.isEditing()) {
                board.redoText()
                return
            }
        }
        panelManager.redo(true)
    }

    @JvmStatic
    fun undo(panelManager: PanelManager?, activity: PadActivity) {
        if (panelManager == null) return

        if (panelManager.mode == PanelManager.MODE_TEXT_MOVE) {
            val board = panelManager.board
            if (board is PadWhiteBoard && board.isEditing()) {
                board.undoText()
                return
            }
        }
        panelManager.undo(true)
    }
}
