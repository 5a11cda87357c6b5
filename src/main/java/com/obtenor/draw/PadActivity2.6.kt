package com.obtenor.draw

import android.app.Dialog
import android.view.View
import android.widget.RadioGroup
import android.widget.RelativeLayout
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.MessageDialog
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.show
import java.io.File

// Click handler of onLongAddPage: adds a blank page at the position picked in the radio group
private fun PadActivity.onAddBlankPageClick(group: RadioGroup, manager: PanelManager, current: Int, count: Int, view: View) {
    SensorsCollection.eventViewClick(view, "\u6dfb\u52a0\u7a7a\u767d\u9875")
    when (group.checkedRadioButtonId) {
        // Index maths for a picked position: with current 2 and count 5, after inserts at 3,
        // before at 2 (the current page moves to 3) and last appends at 5.
        R.id.after -> addPage(this, manager, current + 1, true)
        R.id.before -> addPage(this, manager, current, true)
        R.id.last -> addPage(this, manager, count, true)
    }
}

// Click handler of onLongAddPage: adds a page with the current PDF background at the picked position
private fun PadActivity.onAddPdfTemplatePageClick(group: RadioGroup, manager: PanelManager, current: Int, count: Int, view: View) {
    SensorsCollection.eventViewClick(view, "\u6dfb\u52a0\u5f53\u524dPDF\u6a21\u677f")
    // Throws if mUserData is null; the flag is passed on to every addPdfBackgroundPage call below.
    val addPageAndSet = NoteBaseActivity.mUserData!!.isAddPageAndSet
    when (group.checkedRadioButtonId) {
        R.id.after -> {
            val position = current + 1
            // The adapter is told of the insert only when the page was actually added, so it stays
            // in step with the manager's page list.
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
    dialog.dismiss()
    insertImage(this)
}

fun PadActivity.openFileMessageDialog(r: Int) {
    Utils.runInUIThread {
        // Skips the dialog once the activity is finishing.
        if (isFinishing) return@runInUIThread
        MessageDialog(this).apply {
            setTitle(R.string.open_file_failed)
            setMessage(r)
            setButtonLeftOnClickListener(R.string.cancel) {
                dismiss()
                BaseActivity.getActivatedPanelManager()?.run {
                    // Cancelling with no note open (null or empty path) creates a new note so the
                    // panel is not left empty.
                    if (notePath == null || notePath == "") {
                        createNewNote(this@openFileMessageDialog)
                    }
                }
            }
            show()
            // These run after show(), and leave the title visible and only the left (cancel)
            // button.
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
    // Returns false before any work if the feature check fails or the path is not a note path.
    if (!checkProFeature(R.string.note_split)) return false

    if (!PanelManager.isNotePath(path)) return false

    // Absolute form so it can be compared with each manager's notePath.
    val notePath = File(path).absolutePath

    XLog.dbg("open : $notePath")

    // 如果已经打开过, 获取打开的PM mOpenedPm
    var bOpened: Boolean = false
    var mOpenedPm: PanelManager? = null
    // Keeps the last manager holding this note, and refuses the open if any such manager is in
    // link zoom mode.
    for (pm in BaseActivity.panelManagers) {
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

    // With at most one panel open, the split is built from scratch on drawBoard1.
    if (BaseActivity.panelManagers.size <= 1) {
        Utils.runInUIThread {
            var data = NoteFileHelper.readNote(path)
            if (data == null) {
                return@runInUIThread
            }

            var newPm: PanelManager? = null

            // A note not yet open gets its own manager; an open one gets a side manager of the
            // existing one on drawBoard1.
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
            // All four rules are cleared first, because addRule below sets only the pair for the
            // current orientation and the other pair would otherwise remain.
            params.removeRule(RelativeLayout.ALIGN_RIGHT)
            params.removeRule(RelativeLayout.ALIGN_LEFT)
            params.removeRule(RelativeLayout.ALIGN_TOP)
            params.removeRule(RelativeLayout.ALIGN_BOTTOM)

            var alignBoard = drawBoard0
            // Both branches show the border; only the left case switches boards before aligning to
            // drawBoard0.
            if (isLeft) {
                activateBoarder.show()
                switchBoards(this@openNoteInSplitWindow)
                alignBoard = drawBoard0
            } else {
                activateBoarder.show()
                alignBoard = drawBoard1
            }

            // Landscape lays the boards side by side, so the border spans left to right; portrait
            // spans top to bottom.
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

            // newPm is null when the note was already open, so no restore is done then; only the
            // hint still shows.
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

    // Two panels are already open: the manager on the target board is replaced.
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
                // Both panels show the same note.
                if (oldPm.getNote() == openedPm.getNote()) {
                    XLog.dbg("It's opened same note in 2 panels")
                    // The requested path is already on the target board, so it is only activated.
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

                    // The side manager is removed and freed, and a fresh manager is put on its
                    // board.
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

                // The note is open in the other panel, so the target board gets a side manager of
                // that one.
                XLog.dbg("already opened, and replace pm is other one")
                BaseActivity.boardManager.removePanelManager(oldPm)
                oldPm.free()

                Utils.runInUIThread {
                    oldBoard.destroy()
                    initSidePanelManager(this@openNoteInSplitWindow, openedPm, targetBoard as PadWhiteBoard)

                    val newPm = (oldBoard as PadWhiteBoard).panelManager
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
                // The two panels point at each other as a pair.
                if (otherPm != null && otherPm.otherPanelManager == oldPm) {
                    XLog.dbg("open it with 2 same pm")
                    // A manager with a main manager is the side one and is replaced on its own
                    // board.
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
                        // The target is the main manager, so its side manager's board is reused
                        // and the boards are switched.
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
                // In all other cases the existing manager is reused and the note is restored into
                // it.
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

    // True means the request was accepted; the open itself runs later and may still stop, as when
    // readNote returns null.
    return true
}
