/*
 * Handles the bookshelf screen's click actions: collapsing the navigation menu, opening a selected
 * note in split screen, changing covers, showing note details, copying or moving notes, creating
 * an A4 note and importing notes or PDFs. Most actions read the shared selectedNotes list. A copy
 * or move is armed by onCopyClick, which fills pasteNotes and fileOperationCopy, and is carried
 * out later by onPasteClick. onCopyMoveToDirClick copies the selection on a new thread and posts
 * the result to onCopyMoveFinished on the UI thread. Every handler marked @SensorsDataInstrumented
 * calls trackViewOnClick before returning, early returns included.
 */
package com.obtenor.draw.file.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.CoverSelectDialog
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.dialog.NoteInfoDialog
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.SvgView
import com.obtenor.meetingpad.common.file.model.FileInfo
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import java.io.File
import java.util.ArrayList

@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {

    /**
     * Screen mode given to setMode after a bulk copy succeeds; the selection handlers pass
     * NoteBookAdapter.Mode to setMode instead.
     */
    private enum class BookshelfMode {
        normal, search, favor, histories, recycled
    }


    /**
     * Base time in milliseconds for the paste bar animation: it starts after one unit (250 ms) and
     * runs for two units (500 ms).
     */
    private val animationDuration = 250L

    companion object {

        var forceShowMoreAction = false


        /**
         * Kept in the companion object, so every instance of this activity reads and writes the
         * same count and list.
         */
        var downloadingNetNoteCount = 0
        // 记录正在下载的网络笔记
        val downloadingNotes: MutableList<String> = ArrayList()

        /**
         * Only delegates to NoteBaseActivity.getMimeType, so both give the same result for a path.
         */
        private fun getMimeType(path: String) = NoteBaseActivity.getMimeType(path)

    }

    private var navExtend = true

    /**
     * Chooses the direction from navExtend and stores the new state in
     * mUserData.showBookshelfMoreMenu before persisting it with saveNoteUserData; mUserData must
     * be non-null here, or the !! throws.
     */
    @SensorsDataInstrumented
    private fun onNavExtendClick(view: View) {
        if (navExtend) {
            showLessNavMenu()
            mUserData!!.showBookshelfMoreMenu = false
        } else {
            showMoreNavMenu()
            mUserData!!.showBookshelfMoreMenu = true
        }
        saveNoteUserData()

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }


    private var dialog: Dialog? = null

    /**
     * Paths of the currently selected notes; split and info actions use only the first entry.
     */
    val selectedNotes = ArrayList<String>()

    private var coverSelectDialog: CoverSelectDialog? = null

    private var noteInfoDialog: NoteInfoDialog? = null

    @SensorsDataInstrumented
    private fun onScaleClick(view: View) {
        hideFloatMenu()
        showNoteScaleWindow(view)

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Both layouts are inflated and wired, but only the one for the current orientation is shown,
     * so only its buttons can be clicked.
     */
    @SensorsDataInstrumented
    private fun onSplitClick(view: View) {
        val inflater = LayoutInflater.from(this)
        val layout = inflater.inflate(R.layout.split_layout, null) as ViewGroup
        val verticalLayout = inflater.inflate(R.layout.split_vetical_layout, null) as ViewGroup

        if (isLandscape()) {
            DialogUtils.showDialog(this, layout, view, true) { onSplitLandscapeDismiss(it) }
        } else {
            DialogUtils.showDialog(this, verticalLayout, view, true) { onSplitPortraitDismiss(it) }
        }

        // 左分屏
        val openOnLeft = layout.findViewById<View>(R.id.open_on_left)
        // 右分屏
        val openOnRight = layout.findViewById<View>(R.id.open_on_right)
        // 上分屏
        val openOnUp = verticalLayout.findViewById<View>(R.id.open_on_above)
        // 下分屏
        val openOnDown = verticalLayout.findViewById<View>(R.id.open_on_down)

        // The first selected path is captured now; if nothing is selected it is null and all four
        // buttons do nothing. Left and above pass true to openNoteInSplit, right and down pass
        // false.
        val selectPath = selectedNotes.firstOrNull()
        openOnLeft.setOnClickListener { onOpenLeftClick(selectPath, it) }
        openOnRight.setOnClickListener { onOpenRightClick(selectPath, it) }
        openOnUp.setOnClickListener { onOpenAboveClick(selectPath, it) }
        openOnDown.setOnClickListener { onOpenDownClick(selectPath, it) }

        dialog?.show()

        showSplit()
        XLog.dbg("分屏——")

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onSplitLandscapeDismiss(dialog: DialogInterface) {
    }

    private fun onSplitPortraitDismiss(dialog: DialogInterface) {
    }

    private fun onOpenLeftClick(selectPath: String?, v: View) {
        if (selectPath != null) {
            openNoteInSplit(selectPath, true)
        }
    }

    private fun onOpenRightClick(selectPath: String?, v: View) {
        if (selectPath != null) {
            openNoteInSplit(selectPath, false)
        }
    }

    private fun onOpenAboveClick(selectPath: String?, v: View) {
        if (selectPath != null) {
            openNoteInSplit(selectPath, true)
        }
    }

    private fun onOpenDownClick(selectPath: String?, v: View) {
        if (selectPath != null) {
            openNoteInSplit(selectPath, false)
        }
    }

    /**
     * The dialog is built only while the field is null, so its confirm listener is bound to the
     * first path. With paths A and B selected, showDialog runs for A and then for B on the same
     * instance, which still has A's listener.
     */
    @SensorsDataInstrumented
    private fun onCoverClick(view: View) {
        SensorsCollection.eventViewClick(view, "封面")

        for (selectPath in this.selectedNotes) {
            XLog.dbg("selectPath = $selectPath")

            if (coverSelectDialog == null) {
                coverSelectDialog = CoverSelectDialog(this)
                coverSelectDialog!!.setOnConfirmListener(CoverConfirmListener(selectPath))
            }

            coverSelectDialog?.setOnDismissListener { onCoverDismiss(it) }
            coverSelectDialog!!.showDialog(selectPath)
        }

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Clearing the field makes the next cover click build a fresh dialog with a listener for the
     * path selected at that time.
     */
    private fun onCoverDismiss(it: DialogInterface) {
        coverSelectDialog = null
    }

    /**
     * Reuses the dialog until it is dismissed; selectedNotes[0] throws IndexOutOfBoundsException
     * if nothing is selected.
     */
    @SensorsDataInstrumented
    private fun onInfoClick(view: View) {
        SensorsCollection.eventViewClick(view, "详情")

        if (noteInfoDialog == null) {
            noteInfoDialog = NoteInfoDialog(this)
        }
        noteInfoDialog?.setOnDismissListener { onInfoDismiss(it) }
        noteInfoDialog?.show(selectedNotes[0])

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onInfoDismiss(it: DialogInterface) {
        noteInfoDialog = null
    }

    /**
     * True for copy and false for move; set in onCopyClick and read by onPasteClick.
     */
    private var fileOperationCopy = true
    private var pasteOrMove: View? = null
    private var rightMenu: View? = null
    private var floatMenuLayout: View? = null
    private var noteActionLayout: LinearLayout? = null
    private var noteBookAdapter: NoteBookAdapter? = null
    private var noteCopy: View? = null
    private var noteCopyLayout: View? = null
    private var notePaste: View? = null
    private var pasteSvg: SvgView? = null
    private var pasteTv: TextView? = null
    private var currentDir = "Local Device"
    private val notes = ArrayList<String>()


    /**
     * A separate list filled from selectedNotes, so later changes to the selection do not change
     * what gets pasted.
     */
    private val pasteNotes = ArrayList<String>()

    /**
     * Shared by the copy and move buttons: the operation is a copy only when the clicked view is
     * noteCopyLayout or noteCopy, and any other view arms a move.
     */
    @SensorsDataInstrumented
    private fun onCopyClick(view: View) {
        if (selectedNotes.size <= 0) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }

        pasteNotes.clear()
        pasteNotes.addAll(selectedNotes)

        fileOperationCopy = (view == noteCopyLayout || view == noteCopy)
        if (pasteNotes.isNotEmpty()) {
            if (!fileOperationCopy) {
                pasteTv?.setText(R.string.move)
                pasteSvg?.setVectorDrawable(R.drawable.ic_move_down)
            } else {
                pasteSvg?.setVectorDrawable(R.drawable.ic_note_paste)
                pasteTv?.setText(R.string.paste)
            }
            notePaste?.visibility = View.VISIBLE

            pasteOrMove?.visibility = View.VISIBLE
            rightMenu?.visibility = View.GONE

            // The paste bar slides in from one toolbar icon width to its place while
            // floatMenuLayout fades from transparent to opaque.
            val animatorSet = AnimatorSet()

            val width = resources.getDimensionPixelOffset(R.dimen.tool_bar_icon_width).toFloat()
            val pasteOrMoveAnimator = ObjectAnimator.ofFloat(pasteOrMove!!, View.TRANSLATION_X, width, 0f)
            val alphaAnim = ObjectAnimator.ofFloat(floatMenuLayout, View.ALPHA, 0f, 1f)
            animatorSet.playTogether(pasteOrMoveAnimator, alphaAnim)
            animatorSet.duration = animationDuration * 2
            animatorSet.startDelay = animationDuration
            animatorSet.start()

            showCopyMoveFileHint(notePaste)
        } else {
            notePaste?.visibility = View.GONE
        }

        // Leaves selection mode once the paste is armed, so the user can move to a target
        // directory.
        setMode(NoteBookAdapter.Mode.normal)

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Needs an active PanelManager. The loading indicator stays up until onCopyMoveFinished
     * dismisses it on the UI thread.
     */
    @SensorsDataInstrumented
    private fun onCopyMoveToDirClick(view: View) {
        val panelManager = BaseActivity.getActivatedPanelManager()
        if (panelManager == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }

        if (selectedNotes.size > 0) {
            showLoading()
            Utils.runInNewThread { copyNotesInBackground(panelManager, it) }
        }

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Directories are copied to NOTE_FILE_DIR/<name> and do not affect success. A file without
     * NoteInfo is skipped. For other files the target is originalPath if it is in the note
     * directory, else notePath if that is, else NOTE_FILE_DIR/<name>. The loop stops at the first
     * failed copy. toDir ends as the last successful target, or its parent when that target is not
     * a directory. Example: a.np with both paths outside the note directory goes to
     * NOTE_FILE_DIR/a.np, and toDir becomes NOTE_FILE_DIR.
     */
    private fun copyNotesInBackground(mgr: PanelManager, o: Any?) {
        var success = true
        var toDir = PanelManager.NOTE_FILE_DIR

        for (selectPath in this.selectedNotes) {
            val srcPath = File(selectPath)
            XLog.dbg("handle: $srcPath")
            if (srcPath.isDirectory) {
                XLog.dbg("copy dir")
                FileUtils.copyDirectory(mgr, srcPath, File(PanelManager.NOTE_FILE_DIR + "/" + srcPath.name))

            } else {
                val info = mgr.getNoteInfo(srcPath.absolutePath)
                if (info != null) {
                    XLog.dbg("info: ${info.originalPath}, ${info.name}")
                    var dstDir = info.originalPath
                    if (!PanelManager.isInNoteDir(dstDir)) {
                        if (PanelManager.isInNoteDir(info.notePath)) {
                            dstDir = info.notePath
                        } else {
                            dstDir = PanelManager.NOTE_FILE_DIR + "/" + srcPath.name
                        }
                    }

                    // Whether the target already exists is passed to copyNoteFile as its third
                    // argument; a null return counts as failure.
                    val exists = File(dstDir).exists()
                    if (mgr.noteFileManager.copyNoteFile(srcPath.absolutePath, dstDir, exists) != null) {

                        toDir = if (File(dstDir).isDirectory) {
                            dstDir
                        } else {
                            FileUtils.getParentPath(dstDir)
                        }

                    } else {
                        success = false
                    }
                }
            }

            if (!success) {
                break
            }
        }

        // The loading dialog, the list and the toasts are views, so the result is posted back to
        // the UI thread.
        Utils.runInUIThread {
            onCopyMoveFinished(success, toDir, it)
        }

    }

    /**
     * On success the shelf jumps to the directory the notes were copied into and refreshes; on
     * failure currentDir stays unchanged.
     */
    private fun onCopyMoveFinished(success: Boolean, toDir: String, o: Any?) {
        dismissLoading()
        if (success) {
            currentDir = toDir
            setMode(BookshelfMode.normal)
            update()
            PopToast.showAuto(this, R.string.success)
        } else {
            PopToast.showAuto(this, R.string.failed)
        }
    }

    /**
     * Copies or moves depending on the flag set when the operation was armed.
     */
    @SensorsDataInstrumented
    private fun onPasteClick(view: View) {
        notePaste(pasteNotes, fileOperationCopy)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Hides the paste bar and restores the right menu; pasteNotes keeps its entries.
     */
    @SensorsDataInstrumented
    private fun onCancelPasteClick(view: View) {
        pasteOrMove?.visibility = View.GONE
        rightMenu?.visibility = View.VISIBLE
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Switches the adapter between normal and selection mode.
     */
    @SensorsDataInstrumented
    private fun onSelectToggleClick(view: View) {
        hideFloatMenu()
        if (isSelectionMode()) {
            setMode(NoteBookAdapter.Mode.normal)
        } else {
            setMode(NoteBookAdapter.Mode.selection)
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onCancelSelectClick(view: View) {
        hideFloatMenu()
        setMode(NoteBookAdapter.Mode.normal)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onImportNoteClick(view: View) {
        SensorsCollection.eventViewClick(view, "导入笔记")

        // When already in selection mode, puts the adapter back in selection mode with the
        // favourite view, hides the note actions, disables the toolbar and reloads notes before
        // the picker opens.
        if (isSelectionMode()) {
            val adapter = noteBookAdapter!!
            noteBookAdapter!!.setMode(NoteBookAdapter.Mode.selection)
            adapter.showFavorView(true)
            noteActionLayout!!.visibility = View.GONE
            setToolbarEnable(false)
            notifyData(adapter, notes)
        }

        // Opens the in-app file picker limited to .np files; request code 4 identifies its result.
        // Any failure to start it is only logged.
        try {
            val intent = Intent()

            val cName = ComponentName(this, MobileFileSelectActivity::class.java)
            intent.component = cName

            intent.putExtra("select_items", 128)
            intent.putExtra("suffixes",
                    arrayOf(".np"))
            startActivityForResult(intent, 4)
            startActivityDialogTransition()
        } catch (e: Exception) {
            XLog.error("Cannot get images: " + Utils.getStackTrace(e))
        }

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }


    /**
     * Does nothing without an active PanelManager. The new note uses the A4 page width and height
     * from NoteInfo.A4_Page. If newFile throws, the exception is dropped and the float menu stays
     * open.
     */
    @SensorsDataInstrumented
    private fun onNewA4NoteClick(view: View) {
        SensorsCollection.eventViewClick(view, "新建A4笔记")

        if (BaseActivity.getActivatedPanelManager() == null) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }

        try {
            val fileInfo = FileInfo()
            fileInfo.setType(10)
            fileInfo.setWidth(NoteInfo.A4_Page.width)
            fileInfo.setHeight(NoteInfo.A4_Page.height)
            newFile(true, fileInfo)

            hideFloatMenu()

        } catch (e: Exception) {

        }

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }


    /**
     * Only records the event and opens the PDF import selector.
     */
    @SensorsDataInstrumented
    private fun onImportPdfClick(view: View) {
        SensorsCollection.eventViewClick(view, "导入PDF")

        showImportPdfSelector()

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }


}
