/*
 * Runs the bookshelf screen: a folder tree panel beside a grid of notebooks. initNoteTreeView
 * builds the tree on a background thread in two passes: parseNote first with 0 and then with
 * Integer.MAX_VALUE as its last argument. Each result is swapped into the view on the UI thread,
 * and the node matching currentDir is re-expanded. Choosing a different folder in the tree changes
 * currentDir and reloads the list. Dragging the slide handle, or showing or hiding the panel,
 * recomputes the grid's span count in updateItemSpace.
 */
package com.obtenor.draw.file.activity

import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.SortDialog
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.notetree.NoteTreeItem
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.NoteListUtils
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView

@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {
    private enum class BookshelfMode {
        normal, search, favor, histories, recycled
    }

    private var sortDialog: SortDialog? = null

    /**
     * Folder whose notes are listed. The tree lambda compares the chosen value against it, and it
     * is used to find the node to re-expand after the full rebuild.
     */
    private var currentDir: String = "Local Device"

    /**
     * Note paths handed to NoteListUtils.exportNotes by exportNzAction.
     */
    private val selectedNotes: ArrayList<String> = arrayListOf<String>()

    private var noteTreeView: AndroidTreeView? = null
    private var noteSort: SvgView? = null
    private var listView: RecyclerView? = null
    private var noteActionLayout: LinearLayout? = null
    private var noteBookAdapter: NoteBookAdapter? = null


    private var layoutManager: GridLayoutManager? = null

    private var rootNode: TreeNode? = null
    /**
     * Only read in the shown code, where it decides whether a tap on an expanded node collapses
     * it.
     */
    private var preNode: TreeNode? = null

    /**
     * Last raw x of the slide handle. Each ACTION_MOVE applies the delta from it and then stores
     * the new rawX, so the width changes in small steps rather than from a fixed start point.
     */
    private var downX: Float = 0f

    /**
     * 导出nz文件
     */
    private fun exportNzAction(newPath: String) {
        XLog.dbg("newPath: $newPath")
        // The export runs on the calling thread, and only the UI reset is posted to the main
        // thread. noteBookAdapter and noteActionLayout must be non-null by then, or the !! calls
        // throw.
        NoteListUtils.exportNotes(selectedNotes, newPath)
        Utils.runInUIThread {
            dismissLoading()
            hideExportDialog()
            noteBookAdapter!!.showFavorView(true)
            noteActionLayout!!.visibility = View.GONE
            setMode(NoteBookAdapter.Mode.normal)
        }
    }

    private fun initNoteTreeView() {
        // Each call builds a fresh tree and clears the note_tree container, so calling it again
        // replaces rather than duplicates the views.
        val treeView = AndroidTreeView(applicationContext, TreeNode.root())
        noteTreeView = treeView
        val contentView  = findViewById<FrameLayout>(R.id.note_tree)
        contentView?.removeAllViews()
        val root = TreeNode(PanelManager.NOTE_FILE_DIR).root
        treeView.s(root)
        val mainRoot = TreeNode(PanelManager.NOTE_FILE_DIR)
        mainRoot.viewHolder = NoteTreeItem(this, treeView)

        // The first pass is attached and shown as soon as it is built. A second pass, started only
        // after that, later replaces it.
        Utils.runInNewThread {
            XLog.dbg("init tree")
            root.addChild(parseNote(PanelManager.NOTE_FILE_DIR, treeView, mainRoot,0))
            XLog.dbg("init tree 2")
            rootNode = mainRoot
            Utils.runInUIThread {
                contentView.addView(treeView.l())
                XLog.dbg("###1")
                treeView.p(false)
                treeView.t(false)
                XLog.dbg("###2")
                findViewById<RelativeLayout>(R.id.rv_tree_layout).let {
                    // A null mUserData counts as hidden.
                    it.visibility = if (mUserData?.isShowCatalogInBookshelf == true) View.VISIBLE else View.GONE
                }
                XLog.dbg("show>>>")
                // The span count is recomputed only when the panel is visible, after a short delay
                // through Utils.runInUIThread(5).
                if (findViewById<RelativeLayout>(R.id.rv_tree_layout).visibility == View.VISIBLE) {
                    Utils.runInUIThread(5) {
                        updateItemSpace()
                    }
                }
                Utils.runInNewThread {
                    val treeNode2 = TreeNode(PanelManager.NOTE_FILE_DIR).root
                    val mainRoot2 = TreeNode(PanelManager.NOTE_FILE_DIR)
                    mainRoot2.viewHolder = NoteTreeItem(this, treeView)

                    // This pass uses Integer.MAX_VALUE. rootNode, the tree content and the
                    // container views are all swapped together on the UI thread. The currentDir
                    // node is then expanded and highlighted again; if no node matches, nothing is
                    // highlighted.
                    treeNode2.addChild(parseNote(PanelManager.NOTE_FILE_DIR, treeView, mainRoot2, Integer.MAX_VALUE))
                    Utils.runInUIThread {
                        rootNode = mainRoot2
                        treeView.s(treeNode2)
                        contentView.removeAllViews()
                        contentView.addView(treeView.l())
                        val node = findNode(mainRoot2, currentDir)
                        if (node != null) {
                            expandNode(node)
                            highlightNode(node)
                        }
                    }
                }
            }
        }
        treeView.q { node, value ->
            XLog.dbg(value.toString())
            // A tap on the node that is both expanded and equal to preNode collapses it. Any other
            // tap expands the tapped node.
            if (node.isExpanded && preNode == node) {
                collapseNode(node)
            } else {
                expandNode(node)
            }
            // Only a change of folder reloads. If selection mode is active it backs out first,
            // then resets to normal mode and calls update(). Tapping the current folder again only
            // toggles expansion.
            if (value != currentDir) {
                currentDir = value as String
                if (noteBookAdapter?.mode == NoteBookAdapter.Mode.selection) {
                    backToParent()
                }
                setMode(BookshelfMode.normal)
                update()
            }
        }
        treeView.r { node, value ->
            // 判断如果拖动的是根节点，就不执行任何操作
            if (node != mainRoot) {
                // 获取点击到的View
                val view = node.viewHolder.getView()
                // 只能在 Android 7.0 以上使用，低版本运行会闪退
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // startDragAndDrop 方法为开始执行拖动
                    view.startDragAndDrop(null, View.DragShadowBuilder(view), node, 0)
                    // 收起当前节点，可以实现拖动时让数据结构层级分明
                    collapseNode(node)
                    // 处于拖动状态的标识
                    onDragNode(true)
                }
            }
            // The lambda returns true in every case, including for the root and below API 24.
            true
        }


        val llTreeLayout = findViewById<View?>(R.id.ll_tree_layout)
        val svSlide = findViewById<SvgView>(R.id.sv_slide)
        // Lower bound for the tree panel width; the upper bound is three times this value.
        val dialogMinWidth =
            resources.getDimensionPixelOffset(R.dimen.note_book_tree_width)
        svSlide.setOnClickListener { v -> SensorsDataAutoTrackHelper.trackViewOnClick(v) }
        svSlide.setOnTouchListener(View.OnTouchListener { v, event ->
            if (llTreeLayout == null) {
                return@OnTouchListener true
            }
            if (event.action == MotionEvent.ACTION_MOVE) {
                val moveX = event.rawX - downX
                event.rawY
                val layoutParams = llTreeLayout.layoutParams
                // Worked example with a 200px minimum: width 250 moved by -80 gives 170, clamped
                // to 200. Width 560 moved by +100 gives 660, clamped to 600.
                layoutParams.width = layoutParams.width + moveX.toInt()
                if (layoutParams.width < dialogMinWidth) {
                    layoutParams.width = dialogMinWidth
                }
                if (layoutParams.width > 3 * dialogMinWidth) {
                    layoutParams.width = 3 * dialogMinWidth
                }
                llTreeLayout.layoutParams = layoutParams
                downX = event.rawX

                updateItemSpace()
            }
            // Every touch event is reported as handled, including when llTreeLayout is missing.
            true
        })
        // The icon paths are collected once. They are tinted with the theme color while the panel
        // is shown and with icon_color1 while it is hidden.
        val allLineRichPaths = findViewById<SvgView>(R.id.sv_note_tree).findAllRichPaths()
        Utils.runInUIThread(5) {
            val themeColor = if(mUserData != null && mUserData!!.isShowCatalogInBookshelf) SkinManager.getThemeColor(this)
            else getColor(R.color.icon_color1)
            for (path in allLineRichPaths) {
                path.setFillColor(themeColor)
            }
        }
        // Toggles the panel, recolors the icon, then stores the resulting visibility in mUserData
        // and saves it, so the setting persists.
        findViewById<SvgView>(R.id.sv_note_tree).setOnClickListener { v ->
            if (findViewById<RelativeLayout>(R.id.rv_tree_layout).visibility != View.VISIBLE) {
                findViewById<RelativeLayout>(R.id.rv_tree_layout).show()
                for (path in allLineRichPaths) {
                    path.setFillColor(SkinManager.getThemeColor(this))
                }
            } else {
                findViewById<RelativeLayout>(R.id.rv_tree_layout).hide()
                for (path in allLineRichPaths) {
                    path.setFillColor(getColor(R.color.icon_color1))
                }
            }
            Utils.runInUIThread(5) {
                updateItemSpace()
            }
            mUserData?.let {
                it.isShowCatalogInBookshelf = findViewById<RelativeLayout>(R.id.rv_tree_layout).visible()
            }
            saveNoteUserData()
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
        // Always hides the panel and records false, unlike the toggle above.
        findViewById<SvgView>(R.id.hide_tree).setOnClickListener { v ->
            val llTreeLayout2 = findViewById<RelativeLayout>(R.id.rv_tree_layout)
            llTreeLayout2.hide()
            mUserData?.let {
                it.isShowCatalogInBookshelf = false
            }
            saveNoteUserData()
            for (path in allLineRichPaths) {
                path.setFillColor(getColor(R.color.icon_color1))
            }
            Utils.runInUIThread(5) {
                updateItemSpace()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)

        }
        // 全部收起
        findViewById<SvgView>(R.id.expand_all).setOnClickListener { v ->
            collapseAll()
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
    }

    /**
     * Span count is floor((listWidth - book) / (book + 2*pad)) + 1, with both sizes scaled by
     * bookScale, and never below 1. Example: book 100, pad 20, width 900 gives 800/140 = 5.7, so
     * 5, then 6 columns. Width 0 gives -0.7, so 0, then 1 column. mUserData must be non-null.
     */
    private fun updateItemSpace() {
        val bookpadding =
            resources.getDimensionPixelOffset(R.dimen.note_book_width).toFloat() * mUserData!!.bookScale
        val baspadding =
            resources.getDimensionPixelOffset(R.dimen.default_padding_x4).toFloat() * mUserData!!.bookScale
        val width = listView?.width ?: 0
        var count = ((width - bookpadding) / (bookpadding + baspadding * 2)).toInt()
        count += 1
        if (count <= 0) {
            count = 1
        }
        layoutManager?.spanCount = count
    }

    private fun initSortButton() {
        noteSort = findViewById<SvgView?>(R.id.note_sort)
        // One click opens the dialog and the next dismisses it. The dialog is created lazily once
        // and reused.
        noteSort?.setOnClickListener { v ->
            if (sortDialog?.isShowing != true) {
                if (sortDialog == null) {
                    sortDialog = SortDialog(this)
                }
                sortDialog?.show()
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            } else {
                sortDialog?.dismiss()
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        }
    }

    /**
     * Shared by every instance of the activity and mutable from anywhere, so these values outlive
     * a single screen.
     */
    companion object {
        var downloadingNetNoteCount = 0
        val downloadingNotes: MutableList<String> = ArrayList()
        var forceShowMoreAction = false

        private fun getMimeType(fileName: String) = NoteBaseActivity.getMimeType(fileName)
    }
}
