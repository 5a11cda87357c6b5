/*
 * Shows the user's notes and folders in a grid under a breadcrumb bar and a folder tree, all kept
 * in step with currentDir. updateDirRecyclerView rebuilds the breadcrumbs and highlights the
 * matching tree node. updateGridLayouts sizes the grid columns from the list width and the user's
 * book scale. backToParent handles back in a fixed order: close search, leave selection, go up a
 * directory, then exit. dispatchTouchEvent watches each gesture so that a drag released over the
 * target tree node moves items on a background thread.
 */
package com.obtenor.draw.file.activity

import android.app.Dialog
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.mauker.materialsearchview.MaterialSearchView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.PathNavigationAdapter
import com.obtenor.draw.dialog.CoverSelectDialog
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.gson.NoteCover
import com.obtenor.draw.notetree.NoteTreeItem
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.setMarginLeft
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.SideSpaceItemDecoration
import com.obtenor.meetingpad.data.file.model.FileInfo
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import com.xujiaji.happybubble.BubbleDialog
import java.io.File

@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {

    /**
     * Bookshelf-level mode passed to setMode; it is separate from NoteBookAdapter.Mode, which
     * tracks selection.
     */
    private enum class BookshelfMode {
        normal, search, favor, histories, recycled
    }

    companion object {

        /**
         * Kept in the companion, so it outlives any one activity instance; moreActions clears it
         * on every call.
         */
        var forceShowMoreAction = false
        var downloadingNetNoteCount = 0
        val downloadingNotes: MutableList<String> = ArrayList()

        private fun getMimeType(path: String) = NoteBaseActivity.getMimeType(path)
    }

    /**
     * When true, back at the root needs a second press, and finish also sets
     * BaseActivity.finishAll.
     */
    private var asMain = false

    /**
     * Directory being shown; breadcrumbs, tree highlighting, addNode and drag moves all read it,
     * and backToParent turns it into an absolute path.
     */
    private var currentDir = "Local Device"

    private var searchView: MaterialSearchView? = null
    private var layoutManager: GridLayoutManager? = null
    private var listView: RecyclerView? = null
    private var pathAdapter: PathNavigationAdapter? = null
    private var noteTreeView: AndroidTreeView? = null
    private var rootNode: TreeNode? = null
    private var itemsView: View? = null
    private var noteBookAdapter: NoteBookAdapter? = null
    private val notes = ArrayList<String>()
    /**
     * Back presses at the root; a background thread resets it to 0 one second after the first
     * press.
     */
    private var keyBackCount = 0

    private var coverSelectDialog: CoverSelectDialog? = null
    private val sideSpaceItemDecoration = SideSpaceItemDecoration()
    /**
     * Notes gathered by changeCover and handed to setCover on confirm; callers outside can read it
     * but not replace it.
     */
    var notesToCover: ArrayList<String> = ArrayList()
        private set
    private var pathList: MutableList<PathNavigationAdapter.PathData> = ArrayList()
    /**
     * Filled only when the delete dialog is confirmed, just before the adapter returns to normal
     * mode.
     */
    private val removeItemArray = ArrayList<String>()
    private val removeFileInfoList = ArrayList<FileInfo>()
    private var noteCover: View? = null

    private var isDragToNode = false
    private var downX = 0.0f
    private var downY = 0.0f
    private var moveX = 0.0f
    private var moveY = 0.0f
    /**
     * While true, the next breadcrumb or grid update skips its layout animation; only
     * updateDirRecyclerView clears it.
     */
    private var firstLoad = false

    var searchContents: String? = null
        private set

    /**
     * Tree node that a dragged item is heading for; on release, dispatchTouchEvent tests the
     * pointer against this node's view.
     */
    private var toNode: TreeNode? = null

    var actionMore = false
        private set

    private var dialog: Dialog? = null

    /**
     * Builds one breadcrumb for the notes root plus one per path segment, and selects the last
     * one. For example, a remainder of "A/B" gives [root, A, B] with B selected. Empty segments
     * from leading or trailing slashes are skipped.
     */
    private fun updateDirRecyclerView() {
        var filterDir = PanelManager.removeNoteDir(this.currentDir)

        val paths = if (filterDir.isNotEmpty()) filterDir.split("/") else listOf()

        val array = ArrayList<PathNavigationAdapter.PathData>()

        val rootPathData = PathNavigationAdapter.PathData()
        rootPathData.path = resources.getString(R.string.note_folder)
        rootPathData.selector = 0
        array.add(rootPathData)

        if (paths.isNotEmpty()) {
            paths.indices.forEach { i ->
               // 过滤note_folder根目录
               if (paths[i].isNotEmpty()) {
                   val pathData = PathNavigationAdapter.PathData()
                   pathData.path = paths[i]
                   pathData.selector = 0
                   array.add(pathData)
               }
            }
            array.lastOrNull()?.selector = 1
        }

        // Only the root entry is left (empty path, or only slashes), so the root becomes the
        // selected crumb.
        if (array.size == 1) {
            array.firstOrNull()?.selector = 1
        }

        pathList.clear()
        pathList.addAll(array)
        // pathAdapter must be set before this runs, or the !! throws.
        pathAdapter!!.notifyDataSetChanged()

        if (!firstLoad){
            listView?.scheduleLayoutAnimation()
        }else{
            firstLoad = false
        }

        // 目录树高亮
        this.rootNode?.also { root ->
            findNode(root, currentDir)?.also { node ->
                highlightNode(node)
                expandNode(node.parent)
                expandNode(node)
            } ?: run {
                highlightNode(root)
            }
        }

    }

    /**
     * 调整图标大小和排布方式
     */
    private fun updateGridLayouts() {
        val listView = this.listView ?: return
        if (itemsView == null) return
        // Throws if the user data has not been loaded; bookScale scales both the book width and
        // the spacing.
        val userData = NoteBaseActivity.mUserData!!
        val scale = userData.bookScale

        noteBookAdapter!!.setScale(scale)

        val width = resources.getDimensionPixelOffset(R.dimen.note_book_width) * scale
        val padding = resources.getDimensionPixelOffset(R.dimen.default_padding)
        var extend = resources.getDimensionPixelOffset(R.dimen.default_padding_x4) * scale
        val iconHeight = resources.getDimensionPixelSize(R.dimen.tools_icon_size_little)

        val navigationBar = findViewById<View>(R.id.nav_menu)

        // The first column needs only one book width, and each further column needs width plus
        // 2*extend. Example: list width 1000, width 200, extend 20 gives floor(800/240)+1 = 4
        // columns.
        var spanCount = ((listView.width - width) / (extend * 2 + width)).toInt() + 1
        if (spanCount <= 0) spanCount = 1

        // With two columns the gaps are cut to a quarter, so the books get more of the row.
        if (spanCount == 2) {
            extend /= 4
        }

        XLog.dbg("spanCount: " + spanCount + ", " + width + " " + listView.width + ", " + navigationBar.width)
        // Spare space per column. In the example, (1000-800)/4 = 50, which is more than 40, so
        // side becomes 10; if side were not more than 2*extend it would fall back to extend.
        var side = (listView.width - spanCount * width) / spanCount
        if (side > 2 * extend) {
            side -= 2 * extend
        } else {
            side = extend
        }

        layoutManager?.spanCount = spanCount

        // Left and right insets are capped at 12 default paddings; top and bottom use 2*extend
        // with no cap.
        sideSpaceItemDecoration.mLeft = side.run {
            if (this > padding * 12) padding * 12f
            else this
        }.toInt()
        sideSpaceItemDecoration.mTop = (2 * extend).toInt()
        sideSpaceItemDecoration.mRight = side.run {
            if (this > padding * 12) padding * 12f
            else this
        }.toInt()
        sideSpaceItemDecoration.mBottom = (2 * extend).toInt()
        sideSpaceItemDecoration.spanCount = spanCount

        // Left margin is half of extend, capped at 6 default paddings.
        setMarginLeft(listView, (extend / 2).run {
            if (this > padding * 6) padding * 6f
            else this
        }.toInt())

        // Skipped while firstLoad is true; otherwise the adapter rescale and the animation are
        // posted to the UI thread.
        if (!firstLoad)
            Utils.runInUIThread {
                noteBookAdapter?.updateScale()
                listView.scheduleLayoutAnimation()
            }
    }

    /**
     * Adds a child under the tree node for currentDir. Nothing happens if the tree is not built or
     * if currentDir has no node.
     */
    fun addNode(value: String) {
        val root = rootNode ?: return
        val treeView = noteTreeView ?: return
        val mTreeItem = NoteTreeItem(this, treeView)
        val node = TreeNode(value)
        node.setViewHolder(mTreeItem)
        val target = findNode(root, this.currentDir)
        if (target != null) {
            treeView.addNode(target, node)
            (target.viewHolder as NoteTreeItem).expand?.show()
            expandNode(target)
        }
    }

    fun backToParent() {
        val sv = this.searchView
        if (sv != null && sv.isOpen) {
            sv.closeSearch()
            return
        }
        if (this.noteBookAdapter?.mode == NoteBookAdapter.Mode.selection) {
            setMode(NoteBookAdapter.Mode.normal)
            return
        }

        // Normalised so that it can be compared with the root's absolute path below.
        this.currentDir = File(this.currentDir).absolutePath
        val rootPath = File(PanelManager.NOTE_FILE_DIR).absolutePath

        if (this.currentDir == rootPath) {
            if (!asMain) finish()
            else {
                // Double press to exit: the first press shows a toast and sets the count to 1; a
                // second press within one second finishes; otherwise the reset thread sets the
                // count back to 0.
                if (keyBackCount < 1) {
                    showToast(R.string.back_again_for_exit)
                    Utils.runInNewThread(1000) { keyBackCount = 0 }
                } else {
                    finish()
                }
                keyBackCount += 1
            }
        } else {
            // A directory with no parent leaves currentDir unchanged and skips the refresh.
            val parent = File(this.currentDir).parent ?: return
            this.currentDir = parent
            if (this.currentDir == File(PanelManager.NOTE_FILE_DIR).absolutePath) {

            }
            this.update()
        }
    }

    fun cancelCloudSyncAnmation() {
        Utils.runInUIThread(100) { }
    }

    /**
     * The confirm listener is bound when the dialog is created, so it uses the pos of that call.
     * Dismissing the dialog clears the field, so the next call builds a new dialog.
     */
    fun changeCover(pos: Int) {
        notesToCover.add(notes[pos])
        if (coverSelectDialog == null) {
            coverSelectDialog = CoverSelectDialog(this)
            coverSelectDialog!!.setOnConfirmListener(object : CoverSelectDialog.OnConfirmListener {
                override fun onConfirm(noteCover: NoteCover) {
                    setCover(noteCover, notesToCover, notes[pos])
                    XLog.dbg("封面：  " + notes[pos])
                }
            })
        }
        coverSelectDialog?.setOnDismissListener { coverSelectDialog = null }
        coverSelectDialog!!.showDialog(notes[pos])
    }

    /**
     * 删除文件
     */
    fun deleteFolder(filePath: String): Boolean {

        if (!File(filePath).exists()) {
            return false
        }

        val panelManager = BaseActivity.getActivatedPanelManager() ?: return false

        return panelManager.noteFileManager.deleteFile(filePath)
    }

    /**
     * Both lists are cleared first, so nothing is left over from an earlier request; the given
     * paths are queued only if the user confirms.
     */
    fun deleteNotes(view: View?, position: List<String>) {
        removeItemArray.clear()
        removeFileInfoList.clear()

        val confirmListener = View.OnClickListener {
            removeItemArray.addAll(position)
            setMode(NoteBookAdapter.Mode.normal)
        }
        val dismissListener = DialogInterface.OnDismissListener { }
        DialogUtils.showMessageDialog(this, view, R.string.delete_selected_notes, BubbleDialog.Position.BOTTOM,
                neutralResId = R.string.note_delete, confirmCallback = confirmListener,
                dismissCallback = dismissListener)
    }

    /**
     * Both buttons go through newFile, with true for a note and false for a folder, then close the
     * floating menu.
     */
    fun triggerNewFileLyout(newNoteView: View, newFolderView: View) {
        newNoteView.setOnClickListener { view ->
            SensorsCollection.eventViewClick(view, "新建无界笔记")
            this.newFile(true, null)
            this.hideFloatMenu()
        }
        newFolderView.setOnClickListener { view ->
            SensorsCollection.eventViewClick(view, "新建文件夹")
            this.newFile(false, null)
            this.hideFloatMenu()
        }
    }

    /**
     * Every event is still passed to super; this method only records the gesture. The down
     * position and the latest move position are kept in raw screen coordinates.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            touchUp(ev)
            if (isDragToNode) {
                val toNode = this.toNode ?: return super.dispatchTouchEvent(ev)
                isDragToNode = false
                val holder = toNode.viewHolder as NoteTreeItem
                holder.itemView?.also { view ->
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    val x = location[0].toFloat()
                    val y = location[1].toFloat()
                    val maxX = x + view.width
                    val maxY = y + view.height

                    // The release counts only when its raw point lies inside the node view's
                    // on-screen rectangle, edges included.
                    if (x <= ev.rawX && ev.rawX <= maxX && y <= ev.rawY && ev.rawY <= maxY) {
                        XLog.dbg("node path = " + this.toNode?.value)
                        BaseActivity.getActivatedPanelManager()
                                ?: return super.dispatchTouchEvent(ev)
                        Utils.runInNewThread {
                            // The field is read again when the worker thread runs, rather than
                            // being captured at release.
                            val node = this.toNode ?: return@runInNewThread
                            moveToNode(currentDir, node.value as String)
                        }
                    }
                }
            }
        } else if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            touchDown(ev)
            downX = ev.rawX
            downY = ev.rawY
        } else if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
            moveX = ev.rawX
            moveY = ev.rawY
        }
        return super.dispatchTouchEvent(ev)
    }


    /**
     * After the move, the view switches to the destination. In selection mode, backToParent only
     * returns the adapter to normal mode and does not climb a directory, because the selection
     * check comes before the directory step.
     */
    fun dragNode(fromNode: TreeNode, toNode: TreeNode) {
        val startPath = fromNode.value as String
        val endPath = toNode.value as String
        moveToNode(startPath, endPath)
        this.currentDir = endPath
        if (noteBookAdapter?.mode == NoteBookAdapter.Mode.selection) {
            backToParent()
        }
        setMode(BookshelfMode.normal)
        update()

        onDragNode(false)
    }

    /**
     * With asMain, finishAll is set right away and again after 100 ms on a background thread.
     */
    override fun finish() {
        super.finish()
        if (asMain) {
            BaseActivity.finishAll = true
            Utils.runInNewThread(100) { BaseActivity.finishAll = true }
        }
    }

    /**
     * Toggles the extra-actions panel: the icon's selected state, the panel's visibility and
     * actionMore always change together. The views are looked up lazily, only when a branch first
     * uses them.
     */
    fun moreActions(view: View) {
        forceShowMoreAction = false
        val action by lazy { findViewById<SvgView>(R.id.action_bookshelf_more) }
        val more by lazy { findViewById<ViewGroup>(R.id.action_more) }

        fun collectAction() {
            action.isSelected = false
            more.visibility = View.GONE
            actionMore = false
        }

        fun extendAction() {
            action.isSelected = true
            more.visibility = View.VISIBLE
            actionMore = true
        }

        if (this.actionMore) {
            collectAction()
        } else {
            extendAction()
        }
    }

}
