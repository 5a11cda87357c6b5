/*
 * Builds one row of the note folder tree held by an AndroidTreeView, where each node's value is a
 * file path. The row is indented by its depth and toggles expansion through the tree view. For a
 * directory it shows a label, and the expand arrow appears only when that directory holds
 * subdirectories. The row is also a drop target. Dragging another node over it highlights the row
 * and auto-scrolls the enclosing ScrollView near its edges. Dropping moves the dragged file into
 * this row's path on a worker thread, then asks the BookshelfActivity to reparent the node.
 */
package com.obtenor.draw.notetree

import android.content.Context
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import java.io.File

class NoteTreeItem(context: Context, val androidTreeView: AndroidTreeView) :
    TreeNode.BaseNodeViewHolder<String>(context) {
    // 前端箭头展开时为down，否则为right
    var expand: SvgView? = null
    var itemView: View? = null
    var name: TextView? = null
    /**
     * Set at the end of createNodeView so the drop handler knows the target path. Rows whose path
     * does not exist return early, so they never record a node and get no drag listener.
     */
    var node:TreeNode? = null
    override fun createNodeView(node: TreeNode, value: String): View {
        val view = LayoutInflater.from(context).inflate(R.layout.note_tree_item_layout, null, false)
        itemView = view
        expand = view.findViewById(R.id.expand)
        val image = view.findViewById<SvgView>(R.id.image)
        val expandContainer = view.findViewById<View>(R.id.ll_expand)
        name = view.findViewById<TextView>(R.id.name)
        val params = expandContainer.layoutParams as RelativeLayout.LayoutParams
        val level = node.level
        // Each level past the first adds half of tools_icon_size to the left margin. At level 3
        // with a 48px size, the margin grows by 2 × 24 = 48px.
        if (level > 1) {
            run {
                var i = 1
                while (i < level) {
                    params.leftMargin += (context.resources.getDimension(R.dimen.tools_icon_size) / 2).toInt()
                    i++
                }
            }
        }
        expandContainer.layoutParams = params
        // The arrow icon is swapped before the tree view collapses or expands, so it shows the
        // node's new state.
        expand?.let { e ->
            e.setOnClickListener { view1 ->
                if (node.isExpanded) {
                    e.setVectorDrawable(R.drawable.ic_tree_node_right)
                    androidTreeView.collapseNode(node)
                } else {
                    e.setVectorDrawable(R.drawable.ic_tree_node_down)
                    androidTreeView.expandNode(node)
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view1)
            }
        }
        val dir = File(value)
        if (!dir.exists()) {
            return view
        }
        if (dir.isDirectory) {
            // The root notes directory shows the localized "all notes" label instead of its folder
            // name.
            name?.text =
                if (value == PanelManager.NOTE_FILE_DIR) context.getString(R.string.note_all) else dir.name
            val files = NoteFileHelper.listFiles(dir.absolutePath)
            val dirFiles = ArrayList<String>()
            for (file in files) {
                if (File(file).isDirectory) {
                    dirFiles.add(file)
                }
            }
            // Only subdirectories count, so a folder holding only files hides its arrow. Paths
            // that are not directories keep the layout's default arrow visibility.
            if (dirFiles.size <= 0) {
                expand?.let { hide(it) }
            } else {
                expand?.let { show(it) }
            }
        }

        this.node = node
        view.setOnDragListener(dragListener)
        return view
    }

    // 设置文件拖动事件
    private var dragListener = View.OnDragListener { view, dragEvent ->
        when(dragEvent.action){
            DragEvent.ACTION_DRAG_STARTED -> {
                XLog.dbg("onDrag: ACTION_DRAG_STARTED")
            }
            DragEvent.ACTION_DRAG_LOCATION -> {
                XLog.dbg("onDrag: ACTION_DRAG_LOCATION")
                // The row must be created with a BookshelfActivity context, or this cast throws.
                var container = (context as BookshelfActivity).findViewById<ViewGroup>(R.id.note_tree)
                container?.let {
                    var scrollView = container.getChildAt(0)
                    if(scrollView is ScrollView){
                        var top = IntArray(2)
                        scrollView.getLocationOnScreen(top)
                        var current = IntArray(2)
                        view.getLocationOnScreen(current)
                        // Scrolls 5px per location event. It scrolls up while the row is within
                        // one row height of the scroll view's top, and down within two row heights
                        // of the container's bottom. With the top at 200 and a row height of 60, a
                        // row at y ≤ 260 scrolls up.
                        if(current[1] <= top[1] + view.height){
                            scrollView.smoothScrollBy(0, -5)
                        }
                        if(current[1] >= top[1] + container.height - view.height * 2){
                            scrollView.smoothScrollBy(0, 5)
                        }
                    }
                }
            }
            DragEvent.ACTION_DROP -> {
                XLog.dbg("onDrag: ACTION_DROP")
                // Clears the highlight set on DRAG_ENTERED.
                view.isActivated = false
                // The drag's local state must be the dragged TreeNode; its value is the source
                // path.
                val node = dragEvent.localState as TreeNode
                val fromFile = node.value as String
                // Without a target node or an active panel manager, the drop is consumed and no
                // move happens.
                var toFile = this.node?.value ?: return@OnDragListener true
                var panelManager = BaseActivity.getActivatedPanelManager() ?: return@OnDragListener true
                // Marked busy while the move runs off the UI thread; cleared on the UI thread
                // once the move finishes, and the tree updated after a successful move.
                panelManager.busy = true
                Utils.runInNewThread {
                    // moveFile runs off the UI thread and only its boolean result is passed back.
                    var result = panelManager.noteFileManager.moveFile(fromFile, toFile as String)
                    Utils.runInUIThread {
                        panelManager.busy = false
                        // Reparenting waits for a successful move on disk, so a failed move leaves
                        // the tree unchanged.
                        if(result){
                            (context as BookshelfActivity).dragNode(node, this.node!!)
                        }
                    }
                }
            }
            DragEvent.ACTION_DRAG_ENTERED -> {
                XLog.dbg("onDrag: ACTION_DRAG_ENTERED")
                // Highlights the hovered drop target until the drag exits or drops.
                view.isActivated = true
            }
            DragEvent.ACTION_DRAG_EXITED -> {
                XLog.dbg("onDrag: ACTION_DRAG_EXITED")
                view.isActivated = false
            }
        }
        // Returning true for every action, including DRAG_STARTED, keeps this row receiving the
        // rest of the drag.
        true
    }

}
