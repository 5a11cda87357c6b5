package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.padActivityFeatures.Export
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.widget.AppWidget
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.gson.PdfCatalog
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import f.a.p.d_2
import java.io.File


private var adapter: SquareColorPickerAdapter? = null
private var mColorPickerView: ColorPanelView? = null

private var currentColor = 0

private fun PadActivity.onSplitWindowOpened() {
    setupActivatedBoader()
}

// Opens the link in a new panel on drawBoard1 and lays the boards out side by side.
private fun PadActivity.prepareSplitWindowNote(
    info: LinkInfo,
    board: View,
    boardContainer: ViewGroup,
    activatedBorder: View,
    switchBoard: Boolean
) {
    val manager = newPanelManager()
    show(drawBoard1)
    initPanelManager(manager, drawBoard1)

    // Loading the material runs off the UI thread and only layout work is posted back. If the jump
    // fails, the new manager is freed and the boards keep their layout.
    Utils.runInNewThread {
        if (!manager.jumpToMaterial(info, true)) {
            XLog.error("jump link in split window failed")
            freePanelManager(manager)
            return@runInNewThread
        }
        Utils.runInUIThread {
            val drawBoardLayout = board.layoutParams as RelativeLayout.LayoutParams
            if (isLandscape) {
                drawBoardLayout.topMargin = 0
                // The second board starts halfway across the container. With a 1200 px wide
                // container, leftMargin is 600, so it takes the right half in landscape. In
                // portrait it takes the bottom half.
                drawBoardLayout.leftMargin = boardContainer.width / 2
            } else {
                drawBoardLayout.leftMargin = 0
                drawBoardLayout.topMargin = boardContainer.height / 2
            }
            board.layoutParams = drawBoardLayout

            BaseActivity.boardManager.addPanelManager(manager, drawBoard1)

            val activatedBorderLayout = activatedBorder.layoutParams as RelativeLayout.LayoutParams

            // addRule only adds. All four alignments are cleared first so a rule left from the
            // other orientation or board can't stretch the border.
            activatedBorderLayout.removeRule(RelativeLayout.ALIGN_RIGHT)
            activatedBorderLayout.removeRule(RelativeLayout.ALIGN_LEFT)
            activatedBorderLayout.removeRule(RelativeLayout.ALIGN_TOP)
            activatedBorderLayout.removeRule(RelativeLayout.ALIGN_BOTTOM)

            // With switchBoard the boards are swapped, so the border follows drawBoard0. Otherwise
            // it surrounds the new drawBoard1.
            val targetBoard = if (switchBoard) {
                show(activatedBorder)
                switchBoards()
                drawBoard0
            } else {
                show(activatedBorder)
                drawBoard1
            }

            if (isLandscape) {
                activatedBorderLayout.addRule(RelativeLayout.ALIGN_LEFT, targetBoard.id)
                activatedBorderLayout.addRule(RelativeLayout.ALIGN_RIGHT, targetBoard.id)
            } else {
                activatedBorderLayout.addRule(RelativeLayout.ALIGN_TOP, targetBoard.id)
                activatedBorderLayout.addRule(RelativeLayout.ALIGN_BOTTOM, targetBoard.id)
            }
            setupBoardParams()
            activatedBorder.setBackgroundResource(R.drawable.rect_border)
            activatedBorder.layoutParams = activatedBorderLayout
            BaseActivity.setActivatedPanelManager(manager, true)
            setupSplitLineParams()
        }
    }
}

private fun PadActivity.jumpToNoteInSplitWindow(side: Boolean, info: LinkInfo) {
    if (side) {
        // side true targets drawBoard0, false drawBoard1. A board without a manager is left alone.
        // The jump runs on the calling thread, and only activation is posted to the UI thread.
        drawBoard0.panelManager?.let { pm ->
            pm.jumpToMaterial(info, true)
            Utils.runInUIThread {
                BaseActivity.setActivatedPanelManager(pm, true)
            }
        }
    } else {
        drawBoard1.panelManager?.let { pm ->
            pm.jumpToMaterial(info, true)
            Utils.runInUIThread {
                BaseActivity.setActivatedPanelManager(pm, true)
            }
        }
    }
}

fun PadActivity.outSearch() {
    // Search state is cleared in every open manager, not just the active one.
    for (manager in BaseActivity.panelManagers) {
        manager.showSearchHint = false
        manager.setSearchPattern("")
    }
    Utils.runInUIThread {
        notePageAdapater?.outSearch()
    }
}

fun PadActivity.paraseCatalog(catalog: PdfCatalog, t: AndroidTreeView, node : TreeNode, level : Int = 0) {
    for (child in catalog.kids) {
        val childNode = TreeNode(child)
        // Each call attaches children and grandchildren itself, then recurses from a grandchild
        // that has kids. Each call covers two levels of the tree.
        val nodeView = bindViewHolder(childNode, t, this)
        if (child.kids != null) {
            for (catalog1 in child.kids) {
                val node1 = TreeNode(catalog1)
                val nodeView1 = bindViewHolder(node1, t, this)
                nodeView.addChild(nodeView1)
                if (catalog1.kids != null && catalog1.kids.isNotEmpty()) {
                    paraseCatalog(catalog1, t, nodeView1, level + 1)
                }
            }
        }
        node.addChild(nodeView)

    }
}

fun PadActivity.pastePages() {
    val manager = BaseActivity.activatedPanelManager ?: return
    Utils.runInNewThread {
        // Pasted pages go directly after the current page.
        manager.pastePages(manager.currentPageIndex + 1)
        Utils.runInUIThread {
            notePageAdapater?.notifyDataSetChanged()
        }
    }
}

fun SvgView.penWidth() : Float {
    val richPath: RichPath = findRichPathByName("path") ?: return NoteConstants.DEFAULT_PEN_WIDTH
    // The inverse of setPenWidthStrokeWidth: a scale of 2.5 is stored as stroke width 25 and read
    // back as 2.5. A view without a path named "path" reports DEFAULT_PEN_WIDTH.
    return richPath.strokeWidth / 10
}

fun PadActivity.restoreNewNote(path: String?, page: Boolean) {
    val manager = BaseActivity.activatedPanelManager ?: return
    if (path == null || !File(path).exists())
        return
    try {
        if (page) {
            // In page mode the image goes onto the last page, after the page manager is reset.
            manager.getPageManager().reset()
            manager.getPageManager().goToPage(manager.pageCount() - 1)
            updatePageButtonState()
        }
        manager.insertImage(path, true, true)
        setPanelMode(3)
    } catch (ex: Exception) {
        XLog.error("open bg file: "+ Utils.getStackTrace(ex))
    }
}

fun PadActivity.restoreNote(
    panelManager: PanelManager?,
    path: String,
    backupName: String? = null,
    isCopy: Boolean = false
) {
    if (panelManager == null) {
        return
    }

    val restoreFile = File(path)
    val openFile = File(panelManager.notePath)
    val notePath = restoreFile.absolutePath
    // The note is already open in this manager, so there is nothing to restore and no widget
    // refresh.
    if (notePath == panelManager.notePath)
        return

    // If another manager already has this file open, the note is not loaded a second time. The
    // call is handed to openNoteInSplitWindow, unless that manager is in link zoom, and the method
    // returns either way.
    if (BaseActivity.panelManagers.size > 1) {
        for (mManager in BaseActivity.panelManagers) {
            if (mManager != panelManager) {
                val f = File(mManager.notePath)
                if (f.exists() && f.absolutePath == notePath) {
                    if (!mManager.isLinkZoom)
                        openNoteInSplitWindow(notePath, mManager.board != drawBoard0)
                    return
                }
            }
        }
    }

    if (panelManager.isSidePanelManager) {
        openNoteInSplitWindow(notePath, panelManager.board == drawBoard0)
        return
    }

    if (!panelManager.isLinkZoom) {
        val sidePanelManager = panelManager.sidePanelManager
        if (sidePanelManager != null) {
            openNoteInSplitWindow(notePath, sidePanelManager.board != drawBoard0)
            return
        }
    }

    // notePath is absolute while panelManager.notePath may not be. When both resolve to the same
    // file, the note is only redrawn instead of reloaded.
    if (notePath == openFile.absolutePath) {
        panelManager.reDrawBackground()
        panelManager.reDraw()
    } else {
        doRestoreNote(panelManager, path)
    }
    // refresh widgets
    val refreshIntent = Intent(this@restoreNote, AppWidget::class.java)
    // Sent after every restore that gets this far, so widgets show the current note.
    refreshIntent.action = "action_refresh"
    sendBroadcast(refreshIntent)
}

@SuppressLint("CheckResult")
fun PadActivity.saveAllAsPdf(fileName: String?, mNotePaths: List<Int>?, share: d_2<String>?, showResultToast: Boolean = false, exportOrShare: String) {
    Export.saveAllAsPdf(this, fileName, mNotePaths, share, showResultToast, exportOrShare)
}

@SuppressLint("CheckResult")
fun PadActivity.saveAsPicture(path: String?, mNotePaths: List<Int>?, share: d_2<*>? , exportOrShare: String) {
    Export.saveAsPicture(this, path, mNotePaths, share, exportOrShare)
}

fun PadActivity.saveCurrentNote(manager: PanelManager) {
    // Holding the manager's lock keeps this save from overlapping other code that locks the same
    // manager. Notes under backup are never saved. Errors are logged, not rethrown.
    synchronized(manager) {
        try {
            if (PanelManager.inBackup(manager.notePath)) {
                showToast(R.string.note_is_backup)
                return
            }
            if (manager.isDirty()) {
                manager.noteFileManager.save()
            }
        } catch (ex: Exception) {
            XLog.error("save current note", ex)
        }
    }
}

fun PadActivity.savePenColorViewColorToLocal(view: View, color: Int) {
    val pos = penColorViews.indexOf(view)

    // Positive positions set a preset color of the current pen. Position 0, and a view missing
    // from penColorViews (-1), write the pen's custom color slot instead, and only when
    // customColorIndex is in range.
    if (pos > 0) {
        val penUserData = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
        penUserData.setColor(pos, color)
    } else {
        val mUserData = NoteBaseActivity.mUserData
        if (mUserData != null) {
            val penUserData = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
            if (penUserData.customColorIndex >= 0 && penUserData.customColorIndex < mUserData.customPenColors.size) {
                mUserData.customPenColors[penUserData.customColorIndex] =
                    color
            }
        }
    }

    saveNoteUserData()
}

fun PadActivity.sendNoteByEmail() {
    Export.sendNoteByEmail(this)
}

private fun setColorPickerSelect(selectedColor: Int) {
    adapter!!.updatePositionWithColor(selectedColor)
    mColorPickerView!!.currentColor = currentColor
    adapter!!.notifyDataSetChanged()
}

fun View.setMarginBottom(margin: Int) {
    // Throws ClassCastException if the view's layout params lack margins. Assigning them back
    // requests a new layout.
    val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
    layoutParams.setMargins(
        layoutParams.leftMargin,
        layoutParams.topMargin,
        layoutParams.rightMargin,
        margin
    )
    this.layoutParams = layoutParams
}

fun View.setMarginLeft(margin: Int) {
    val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
    layoutParams.setMargins(margin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin)
    this.layoutParams = layoutParams
}

fun View.setMarginRight(margin: Int) {
    val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
    layoutParams.setMargins(
        layoutParams.leftMargin,
        layoutParams.topMargin,
        margin,
        layoutParams.bottomMargin
    )
    this.layoutParams = layoutParams
}

fun View.setMarginTop(margin: Int) {
    val layoutParams = this.layoutParams as ViewGroup.MarginLayoutParams
    layoutParams.setMargins(
        layoutParams.leftMargin,
        margin,
        layoutParams.rightMargin,
        layoutParams.bottomMargin
    )
    this.layoutParams = layoutParams
}

fun PadActivity.setPanelBackgroundColor(color: Int) {
    val panelManager = BaseActivity.activatedPanelManager ?: return
    panelManager.backgroundManager.applyColor(color, true, true)
    // The color is also kept as the saved default background for new notes.
    NoteBaseActivity.mUserData!!.backgroundColor = color
    saveNoteUserData()
    panelManager.reDraw()
}

fun PadActivity.setPanelMode(mode: Int) {
    // The timer is cleared before every mode change made through this overload.
    clearAndResetTimer()
    setPanelMode(mode, false)
}

fun PadActivity.setPenColorIndex(index: Int) {
    val penUserData = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
    penUserData.colorIndex = index
    saveNoteUserData()
}

fun PadActivity.setPenViewColor(view: SvgView, color: Int) {
    val richPath = view.findRichPathByName("path")
    if (richPath != null) {
        richPath.fillColor = color
    }
}

fun PadActivity.setPenWidthColor(view: SvgView, color: Int) {
    val richPath = view.findRichPathByName("path")
    if (richPath != null) {
        richPath.fillColor = color
        richPath.strokeColor = color
        view.invalidate()
    }
}

fun PadActivity.setPenWidthIndex(penWidthIndex: Int) {
    val penUserData = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
    penUserData.widthIndex = penWidthIndex
    saveNoteUserData()
}

fun PadActivity.setPenWidthStrokeWidth(view: SvgView, scale: Float) {
    val richPath = view.findRichPathByName("path")
    if (richPath != null) {
        // Stored at ten times the scale. penWidth divides by 10 to recover it.
        richPath.strokeWidth = scale * 10
        view.invalidate()
    }
}

fun PadActivity.setShapeViewColor(view: SvgView, color: Int) {
    val richPath = view.findRichPathByName("path")
    if (richPath != null) {
        richPath.fillColor = color
    }
}
