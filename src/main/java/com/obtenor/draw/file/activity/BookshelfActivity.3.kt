/*
 * Runs a bookshelf screen with a grid RecyclerView of notes and folders next to a folder tree.
 * Taps open notes, toggle favorites or toggle selection, and a tap on a cloud note starts a
 * background download. Selected notes can be deleted, and a note can be dragged onto a tree folder
 * to move it there. The list is driven by currentDir and notes, and the pointer position during a
 * drag is kept in moveX/moveY. dragOver calls findTreeFolder, which picks toNode; moveSelectedNote
 * later reads toNode together with selectedPath, so both must be set before a move. Download
 * bookkeeping lives in the companion object, so it is shared by every instance of this screen.
 */
package com.obtenor.draw.file.activity

import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.notetree.NoteTreeItem
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import java.io.File

@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {

    /**
     * Only two modes are compared in the code shown: clickItem refuses to enter folders in
     * recycled mode, and moveSelectedNote switches back to normal after a move.
     */
    private enum class BookshelfMode {
        normal, search, favor, histories, recycled
    }

    private var listView: RecyclerView? = null
    private var noteTreeView: AndroidTreeView? = null
    private var layoutManager: GridLayoutManager? = null
    /**
     * Screen coordinates of the pointer during a drag; dragOver compares moveX with the list's
     * left screen edge to decide whether the pointer is over the tree.
     */
    private var moveX = 0f
    private var moveY = 0f
    /**
     * Set to true while the pointer is left of the list, over the tree, and to false when it
     * returns over the list.
     */
    private var isDragToNode = false
    /**
     * lateinit, so reading it before assignment throws; findTreeFolder and moveSelectedNote both
     * read it.
     */
    private lateinit var selectedPath: String
    /**
     * Drop target chosen by findTreeFolder and cleared by dragOver when the pointer leaves the
     * tree; moveSelectedNote dereferences it with !!.
     */
    private var toNode: TreeNode? = null
    /**
     * findTreeFolder keeps this node highlighted even when the pointer is not over it.
     */
    private var preNode: TreeNode? = null
    private var rootNode: TreeNode? = null
    /**
     * Paths picked in selection mode; clickSelect changes it only while holding its lock.
     */
    val selectedNotes = ArrayList<String>()
    private var noteBookAdapter: NoteBookAdapter? = null

    /**
     * Moves selectedPath into the folder held by toNode. Only when the move succeeds does it post
     * a block, 100 ms later, that hides the loading view, updates the tree, and opens the target
     * folder if it differs from currentDir, leaving selection mode first. toNode is read again
     * inside that delayed block, so it must stay non-null until the block runs.
     */
    private fun moveSelectedNote(activity: BookshelfActivity, manager: PanelManager) {
        activity.showLoading()
        // The source path is captured before the move so the delayed block still sees the original
        // location.
        val src = activity.selectedPath
        if (manager.noteFileManager.moveNote(src, activity.toNode!!.value as String)) {
            Utils.runInUIThread(100) {
                activity.dismissLoading()
                activity.moveToNode(src, activity.toNode!!.value as String)
                if (activity.toNode!!.value != activity.currentDir) {
                    activity.currentDir = activity.toNode!!.value as String
                    if (activity.noteBookAdapter?.mode == NoteBookAdapter.Mode.selection) {
                        activity.backToParent()
                    }
                    activity.mode = BookshelfMode.normal
                    activity.update()
                }
            }
        }
    }

    /**
     * Flips the favor flag on note info read from disk, saves it through PanelManager and redraws
     * only that row; if the info cannot be read, nothing changes.
     */
    private fun clickFavor(position: Int, path: String) {
        val note = NoteFileHelper.readNoteInfo(path) ?: return
        note.favor = !note.favor
        PanelManager.updateNoteInfo(note, path, BaseActivity.getActivatedPanelManager())
        noteBookAdapter?.notifyItemChanged(position)
        return
    }

    /**
     * Toggles path membership and enables the toolbar only while at least one path is selected.
     * Example: tapping note A twice leaves the list empty, so the toolbar is disabled.
     */
    private fun clickSelect(position: Int, path: String) {
        synchronized(selectedNotes) {
            if (selectedNotes.contains(path)) {
                selectedNotes.remove(path)
            } else {
                selectedNotes.add(path)
            }
            if (selectedNotes.size > 0) {
                setToolbarEnable(true)
            } else {
                setToolbarEnable(false)
            }
            // Only a row whose holder is currently laid out is redrawn here; its highlight follows
            // its own path, not the position passed in.
            listView?.findViewHolderForAdapterPosition(position)?.let {
                (it as NoteBookAdapter.ViewHolder).selectMode(selectedNotes.contains(it.path))
            }
        }
    }

    /**
     * The currentDir parameter is the path of the tapped item. A folder is entered unless in
     * recycled mode; a cloud note is downloaded; any other file is opened.
     */
    private fun clickItem(position: Int, currentDir: String) {
        var item = currentDir
        val file = File(item)
        if (file.isDirectory) {
            if (mode == BookshelfMode.recycled) {
                return
            }
            this.currentDir = item
            update()
            return
        }
        try {
            val manager = BaseActivity.getActivatedPanelManager()
            if (manager != null) {
                val note = manager.getNoteInfo(item)
                note?.let {
                    // A cloud note is never opened from here: the method returns after starting a
                    // download, or does nothing when sync is off.
                    if (note.isCloudFile) {
                        if (NoteSyncHelper.isSyncEnabled(this)) {
                            startCloudSyncAnimation()
                            synchronized(downloadingNotes) {
                                // The counter is raised before the thread starts so it covers a
                                // pending download; every exit path below lowers it again.
                                downloadingNetNoteCount++
                            }
                            Utils.runInNewThread {
                                synchronized(downloadingNotes) {
                                    // A path that is already downloading undoes the increment and
                                    // stops, so each path has at most one download at a time.
                                    if (downloadingNotes.contains(item)) {
                                        downloadingNetNoteCount--
                                        return@runInNewThread
                                    }
                                    downloadingNotes.add(item)
                                }
                                try {
                                    val noteFileRealPath = PanelManager.removeNoteDir(item)
                                    if (NoteSyncHelper.downloadNote(manager, noteFileRealPath, item, NoteSyncHelper.SyncMode.download)) {
                                        Utils.runInUIThread {
                                            noteBookAdapter?.notifyDataSetChanged()
                                        }
                                    } else {
                                        // On success the whole list is refreshed on the UI thread;
                                        // on failure a toast is shown.
                                        showToast(R.string.failed_to_download_note)
                                    }
                                } finally {
                                    synchronized(downloadingNotes) {
                                        downloadingNotes.remove(item)
                                        downloadingNetNoteCount--
                                    }
                                }
                            }
                        }
                        return
                    }
                }
            }
            //start openNote
            openNote(item)
        } catch (e: Exception) {
            // Exceptions while opening are logged and not rethrown.
            XLog.error("start OPEN_NOTE", e)
        }
    }

    private val notes = ArrayList<String>()
    private var currentDir = "Local Device"
    /**
     * Does nothing for a node that is already collapsed; otherwise it turns the arrow icon to
     * point right.
     */
    private fun collapseNode(node: TreeNode) {
        if (!node.isExpanded) {
            return
        }
        (node.viewHolder as NoteTreeItem).expand?.let {
            it.setVectorDrawable(R.drawable.ic_tree_node_right)
        }
        noteTreeView?.g(node)
    }

    /**
     * Ancestors are expanded first, stopping below the root, so a deep node becomes visible.
     * Example: for root > A > B, expandNode(B) expands A and then B.
     */
    private fun expandNode(node: TreeNode) {
        if (node.parent?.isRoot == false && !node.isExpanded) {
            expandNode(node.parent)
        }
        if (node.isExpanded) {
            return
        }
        (node.viewHolder as NoteTreeItem).expand?.let {
            it.setVectorDrawable(R.drawable.ic_tree_node_down)
        }
        noteTreeView?.j(node)
    }

    /**
     * Children are collapsed before their parent; leaves are passed to collapseNode too.
     */
    private fun collapseAll(node: TreeNode? = rootNode) {
        node?.let {
            for (n in node.children) {
                if (!n.isLeaf) {
                    collapseAll(n)
                }
                collapseNode(n)
            }
        }
    }

    /**
     * Nothing happens if the tree is not built or the path is not found.
     */
    private fun deleteNode(path: String) {
        if (rootNode == null) {
            return
        }
        val node = findNode(rootNode!!, path)
        node?.let {
            val parent = it.parent
            noteTreeView?.o(it)
            // The count is read after removal, so a parent left with no children has its expand
            // arrow hidden.
            if (parent.children.size <= 0) {
                (parent.viewHolder as NoteTreeItem).expand?.let {
                    it.hide()
                }
            }
        }
    }

    private fun findNode(root: TreeNode, path: String): TreeNode? {
        // A path that equals NOTE_FILE_DIR once a slash is appended maps to rootNode, whatever
        // root is passed.
        if (path + "/" == PanelManager.NOTE_FILE_DIR) {
            return rootNode
        } else if (root.value == path) {
            return root
        }
        // Depth-first search that returns the first match.
        for (n in root.children) {
            val node = findNode(n, path)
            if (node != null) {
                return node
            }
        }
        return null
    }

    /**
     * Hit-tests every laid-out tree item at all levels against screen coordinates. A hit on a
     * valid target is highlighted and becomes toNode; other items stay highlighted only if they
     * are preNode. A miss never clears toNode.
     */
    private fun findTreeFolder(touchX: Float, touchY: Float, node: TreeNode? = rootNode) {
        node?.let {
            for (n in node.children) {
                // An item without a view is skipped along with its whole subtree, because continue
                // comes before the recursive call.
                val item = (n.viewHolder as NoteTreeItem).itemView ?: continue
                val pts = IntArray(2)
                item.getLocationOnScreen(pts)
                val left = pts[0].toFloat()
                val top = pts[1].toFloat()
                val right = left + item.width
                val bottom = top + item.height
                XLog.dbg("item location = ${pts[0]} ${pts[1]} ${pts[0] + item.width} ${pts[1] + item.height}")
                if (left <= touchX && touchX <= right && top <= touchY && touchY <= bottom) {
                    val path = n.value as String
                    // The prefix match is textual. Example: with selectedPath "/a/note", "/a/note"
                    // itself is rejected, "/a/note/x" is rejected because its parent differs, and
                    // "/a" is rejected because its parent is "/". "/a/note2" is accepted, since it
                    // shares the parent "/a".
                    if (path.startsWith(selectedPath) || path == File(selectedPath).parent
                    ) {
                        if (path == selectedPath || File(path).parent != File(selectedPath).parent) {
                            item.isActivated = false
                        } else {
                            item.isActivated = true
                            toNode = n
                        }
                    } else {
                        item.isActivated = true
                        toNode = n
                    }
                } else {
                    item.isActivated = n == preNode
                }
                findTreeFolder(touchX, touchY, n)
            }
        }
    }

    /**
     * Bounds come from itemView x/y, which are relative to the RecyclerView, so the touch point
     * must be given in those coordinates. The dragged holder is ignored. If no visible item
     * contains the point, it falls back to the last item when the point is in that item's row and
     * to its right. It returns null if there is no layout manager.
     */
    private fun findViewHolder(
        curVh: RecyclerView.ViewHolder,
        touchX: Float,
        touchY: Float
    ): NoteBookAdapter.ViewHolder? {
        val adapter = layoutManager ?: return null
        val first = adapter.findFirstVisibleItemPosition()
        val last = adapter.findLastVisibleItemPosition()
        if (first <= last) {
            for (i in first..last) {
                val item = listView!!.findViewHolderForLayoutPosition(i) as NoteBookAdapter.ViewHolder?
                if (item != null && item != curVh) {
                    val bounds = RectF(
                        item.itemView.x,
                        item.itemView.y,
                        item.itemView.x + item.itemView.width,
                        item.itemView.y + item.itemView.height
                    )
                    if (bounds.contains(touchX, touchY)) {
                        return item
                    }
                }
            }
        }
        val item = listView!!.findViewHolderForLayoutPosition(adapter.itemCount - 1) as NoteBookAdapter.ViewHolder?
        if (item != null && item != curVh) {
            val bounds = RectF(
                item.itemView.x,
                item.itemView.y,
                item.itemView.x + item.itemView.width,
                item.itemView.y + item.itemView.height
            )
            if (touchY > bounds.top && touchY < bounds.bottom && touchX > item.itemView.x + item.itemView.width) {
                return item
            }
        }
        return null
    }

    /**
     * Runs for each drag update. Left of the list, it hides the item's content, keeps the view
     * centered on the pointer, refreshes the drop target and auto-scrolls the tree. Anywhere else,
     * it restores the content and clears the target.
     */
    private fun dragOver(holder: RecyclerView.ViewHolder, listView: View) {
        val noteHolder = holder as NoteBookAdapter.ViewHolder
        val item = noteHolder.itemView
        val recyclerLocation = IntArray(2)
        val itemLocation = IntArray(2)

        listView.getLocationOnScreen(recyclerLocation)
        item.getLocationOnScreen(itemLocation)
        val cx = recyclerLocation[0]
        val cy = recyclerLocation[1]

        if (moveX < cx) {
            isDragToNode = true
            val draggedHolder = holder
            draggedHolder.itemLayout.hide()
            draggedHolder.info.hide()
            // Integer halves of the size. Example: pointer (100, 500), list at (300, 200), item
            // 200×240: x = 100 − 100 − 300 = −300, y = 500 − 120 − 200 = 180.
            holder.itemView.x = moveX - item.width / 2 - cx
            holder.itemView.y = moveY - item.height / 2 - cy
            findTreeFolder(moveX, moveY)
            val treeLayout = findViewById<ViewGroup>(R.id.note_tree)
            if (treeLayout != null) {
                // Auto-scroll works only if the tree container's first child is a ScrollView.
                val scrollView = treeLayout.getChildAt(0)
                if (scrollView != null && scrollView is ScrollView) {
                    val pts = IntArray(2)
                    scrollView.getLocationOnScreen(pts)
                    // Scroll the tree while dragging near its top or bottom edge
                    if (moveY <= pts[1] + 50) {
                        scrollView.smoothScrollBy(0, -20)
                    }
                    if (moveY >= pts[1] + treeLayout.height - 50) {
                        scrollView.smoothScrollBy(0, 20)
                    }
                }
            }
        } else {
            isDragToNode = false
            this.toNode = null
            val draggedHolder = holder
            draggedHolder.itemLayout.show()
            draggedHolder.info.show()
        }
    }

    @SensorsDataInstrumented
    private fun deleteNotesOnClick(activity: BookshelfActivity, position: MutableList<String>, view: View) {
        // The mode is captured before the async work, so the reset later reflects the mode at the
        // time of the click.
        val selection = activity.noteBookAdapter!!.mode == NoteBookAdapter.Mode.selection
        activity.showLoading()
        Utils.runInNewThread {
            // The position parameter holds note paths. Deletion runs off the UI thread under the
            // list's lock, and each successful delete posts removal of its list row and tree node.
            synchronized(position) {
                val list = ArrayList<Int>()
                for (path in position) {
                    XLog.dbg("delete: $path")
                    val note = NoteFileHelper.readNoteInfo(path)
                    if (note != null) {
                        XLog.dbg("note: " + note.name)
                    }
                    if (activity.deleteFolder(path)) {
                        //delete success
                        Utils.runInUIThread {
                            // The index is looked up when the posted block runs, so it already
                            // accounts for earlier removals.
                            val pos = activity.notes.indexOf(path)
                            if (pos >= 0) {
                                activity.notes.removeAt(pos)
                                activity.noteBookAdapter?.notifyItemRemoved(pos)
                            }
                            activity.deleteNode(path)
                        }
                    }
                }
                Utils.runInUIThread {
                    for (i in list) {
                        activity.noteBookAdapter?.notifyItemRemoved(i)
                    }
                }
            }
            // After the loop, loading is dismissed, the favor view is shown and selection mode is
            // left if it was active.
            Utils.runInUIThread {
                activity.dismissLoading()
                activity.noteBookAdapter!!.showFavorView(true)
                if (selection) {
                    activity.setMode(NoteBookAdapter.Mode.normal)
                }
            }
            synchronized(position) {
                // The paths are cleared after deletion, under a separate lock.
                position.clear()
            }
        }
        // Reports the click to the analytics SDK.
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    companion object {
        /**
         * Resets the global finishAll flag; the argument is ignored.
         */
        private fun resetFinishAll(unused: Any?) {
            BaseActivity.finishAll = false
        }

        /**
         * Shared by all instances; the list and downloadingNetNoteCount are both changed only
         * under this list's lock.
         */
        private val downloadingNotes = ArrayList<String>()
        private var downloadingNetNoteCount = 0
    }
}
