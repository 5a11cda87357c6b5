/*
 * Keeps the ordered list of open note paths shown as tabs and persists it as JSON in tabs.json
 * under the note directory. A horizontal strip and a vertical list in a bubble dialog each get
 * their own TabAdapter over the same tabs list. Changes to the list are made and announced on the
 * UI thread, and each one is followed by saveTabs. showTabLayout then resizes the board layouts
 * around the strip. Dragging a tab below the top of the board highlights one half of it, and
 * dropping there opens the note in that half through openNoteInSplitWindow.
 */
package com.obtenor.draw.tab

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.view.PanelLayout
import com.obtenor.draw.inflateViewStub
import com.obtenor.draw.openNoteInSplitWindow
import com.obtenor.draw.setMarginTop
import com.obtenor.draw.setupActivatedBoader
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils.gsonToString
import com.obtenor.paint.utils.Utils.readFromFile
import com.obtenor.paint.utils.Utils.runInNewThread
import com.obtenor.paint.utils.Utils.runInUIThread
import com.obtenor.paint.utils.Utils.stringToGson
import com.obtenor.paint.utils.Utils.writeToFile
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.xujiaji.happybubble.BubbleDialog
import java.io.File
import java.lang.ref.WeakReference

/**
 * The constructor is private, so the only way to get an instance is the companion's instance
 * property. init must be called with the activity before any views or adapters exist.
 */
class TabManager private constructor() {

    private var activity: PadActivity? = null
    /**
     * Parent view of the horizontal strip; refreshTab and the removal listener only act on the
     * strip while it is visible.
     */
    internal var tabLayout: ViewGroup? = null
    private var tabListView: RecyclerView? = null

    /**
     * Adapter of the vertical list inside the bubble dialog; it is replaced each time the dialog
     * opens and stays null until the first time.
     */
    private var verticalAdapter: TabAdapter? = null
    private var tabAdapter: TabAdapter? = null
    /**
     * The open tab-list dialog, or null once its dismiss callback has run.
     */
    var dialog:Dialog?=null
    /**
     * saveLock guards saveCount and writtenCount, which together make sure a save never replaces
     * the file with an earlier save.
     */
    private val saveLock = Any()
    private var saveCount = 0
    private var writtenCount = 0

    companion object {
        /**
         * The instance is created once, on first access, under a lock, so every caller shares one
         * tab list.
         */
        val instance: TabManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            TabManager()
        }
        val tabFilePath: String = PanelManager.NOTE_DIR + "/tabs.json"
    }
    /**
     * Ordered note paths, one per tab; a path appears at most once because addTab checks for it
     * before adding.
     */
    val tabs = arrayListOf<String>()

    /**
     * Runs on the UI thread. A path that is already open is only made current; a new path is
     * appended at the end and saved. Either way, showTabLayout runs so the strip appears once
     * there are two tabs.
     */
    fun addTab(path: String) {
        runInUIThread {
            if (tabs.contains(path)) {
                tabAdapter?.current = path
            } else {
                tabs.add(path)
                tabAdapter?.let {
                    it.current = path
                    it.notifyItemInserted(tabs.size - 1)
                    it.notifyChange()
                }
                // The save happens even while no adapter exists yet, so tabs opened before init
                // are still written.
                saveTabs()
            }
            showTabLayout()
        }
    }

    /**
     * Replaces the current tab's path with the active panel's note path, which keeps the tab at
     * the same position after the note's path changes. The change is saved even when the active
     * panel has no path.
     */
    fun editName(){
        // A current value that is not in the list gives -1 from indexOf, and the method then
        // returns without doing anything.
        val index=tabs.indexOf(tabAdapter?.current)
        if (index<0||index>=tabs.size)return
        BaseActivity.getActivatedPanelManager()?.notePath?.let {
            tabs[index]=it
            runInUIThread { _ ->
                tabAdapter?.current = it
                verticalAdapter?.current = it
                tabAdapter?.notifyItemChanged(index)
                verticalAdapter?.notifyItemChanged(index)
            }
        }
        saveTabs()
    }

    fun getTabAdapter(): TabAdapter? {
        return tabAdapter
    }

    fun getTabLayout(): ViewGroup? {
        return tabLayout
    }

    fun getTabListView(): RecyclerView? {
        return tabListView
    }

    /**
     * Stores the activity, inflates the tab views and starts loading saved tabs; the instance is
     * returned so the call can be chained.
     */
    fun init(activity: PadActivity): TabManager {
        this.activity = WeakReference(activity).get()
        initTabs()
        return this
    }

    /**
     * Builds the strip from the vr_tab_layout stub, wires both tab buttons to the dialog, and
     * loads tabs.json on a background thread. Paths opened while the file loads are kept after the
     * saved ones.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun initTabs() {

        activity ?: return
        activity?.run {
            inflateViewStub(this, R.id.vs_tab_layout)
            this@TabManager.tabLayout = findViewById<ViewGroup>(R.id.tab_layout)
            val tabList = findViewById<RecyclerView>(R.id.rv_tabs).also { this@TabManager.tabListView = it }
            // This strip adapter is draggable, so a tab can be dropped onto one half of the board.
            val adapter = TabAdapter(this, tabs)
            tabAdapter = adapter
            tabList.adapter = adapter
            setTabItemDragListener(tabList)
            var tabsJson: String?
            val showTabsClick = View.OnClickListener { v ->
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.tabs_list_layout, null) as ViewGroup
                val tv = view.findViewById<SvgView>(R.id.sv_remove_other_tabs)
                val tabList = view.findViewById<RecyclerView>(R.id.rv_tabs_list)
                // In the dialog list, dragging is done with a floating copy of the tab name; see
                // setTabItemDragListener.
                setTabItemDragListener(tabList, false)
                tabList.adapter = TabAdapter(this, tabs, false)


                (tabList.adapter as TabAdapter).let {
                    // The dialog's highlight starts from the strip's current tab, or from an empty
                    // path when there is no strip adapter.
                    it.current = tabAdapter?.current ?: ""
                    it.onItemClickedListener = object : TabAdapter.OnItemClickedListener {
                        override fun onRemoveClicked(index: Int) {
                            // The strip is only told about the removed index while it is visible.
                            // A hidden strip is brought up to date by its next full refresh.
                            if (this@TabManager.tabLayout?.visibility == View.VISIBLE) {
                                tabAdapter?.notifyItemRemoved(index)
                                tabAdapter?.notifyChange()
                            }
                            // Once one tab or none is left, the dialog closes, since showTabLayout
                            // shows no tab controls in that case.
                            if (tabs.size <= 1) {
                                dialog?.dismiss()
                            }
                        }
                    }
                    verticalAdapter = it
                }

                
                // Removing the other tabs leaves only the strip's current tab. showTabLayout then
                // hides the strip and the show_tabs button because one tab remains.
                tv.setOnClickListener {
                    tabs.clear()
                    tabs.add(adapter.current)
                    adapter.notifyDataSetChanged()
                    tabList.adapter?.notifyDataSetChanged()
                    saveTabs()
                    dialog?.dismiss()
                    showTabLayout()
                }

                // The whole row forwards its click to the icon, so both run the same code.
                view.findViewById<View>(R.id.ll_remove_other_tabs).setOnClickListener { tv.performClick() }
                dialog = DialogUtils.showDialog(this, view, v, BubbleDialog.Position.BOTTOM,
                    null, true, false) {
                    // Clearing the field on dismiss lets later dismiss calls know the dialog is
                    // gone.
                    dialog = null
                }
            }

            findViewById<SvgView>(R.id.show_tabs).setOnClickListener(showTabsClick)
            findViewById<SvgView>(R.id.sv_tab).setOnClickListener(showTabsClick)

            // File reading happens off the UI thread; only the list merge is posted back to the UI
            // thread.
            runInNewThread {
                val tabFile = File(tabFilePath)
                if (tabFile.exists()) {
                    tabsJson = readFromFile(tabFilePath)
                    // An empty or unreadable file leaves the tabs as they are.
                    if (tabsJson != "" && tabsJson != null) {
                        val savedTabs:ArrayList<String> = stringToGson(tabsJson!!, ArrayList::class.java) as ArrayList<String>
                        
                        runInUIThread {
                            // Tabs opened while the file was loading are kept after the saved ones.
                            val openedTabs = tabs.filter { path -> !savedTabs.contains(path) }
                            tabs.clear()
                            tabs.addAll(savedTabs)
                            tabs.addAll(openedTabs)
                            // A null active path becomes the string "null" here, which matches no
                            // tab, so no tab is highlighted.
                            adapter.current = BaseActivity.getActivatedPanelManager()?.notePath.toString()
                            adapter.run {
                                notifyDataSetChanged()
                                showTabLayout()
                                // The short wait lets the list lay out before scrolling. Saved
                                // tabs come first in the merged list, so their index in savedTabs
                                // is also their position here. For example, saved [a, b] plus
                                // opened [c] gives [a, b, c], and b scrolls to position 1.
                                tabListView?.postDelayed({
                                    if (savedTabs.contains(current)) {
                                        tabListView?.smoothScrollToPosition(savedTabs.indexOf(current))
                                    }
                                }, 300)
                            }
                        }
                    }
                } else {
                    // When there is no file, an empty one is created so later saves have a target.
                    // A failure here is ignored, and the tabs simply stay unsaved.
                    try {
                        FileUtils.checkAndCreateParent(tabFile)
                        tabFile.createNewFile()
                    } catch (e:Exception) {
                    }
                }
            }
        }
    }

    /**
     * Drops tabs whose note NoteFileHelper.findNote no longer returns. The search runs on a worker
     * thread, and the removal and save run on the UI thread.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun refreshTab() {
        runInUIThread {
            // The worker checks a copy taken on the UI thread; the list itself changes only there.
            val snapshot = ArrayList(tabs)
            runInNewThread(5) {
                // Nothing is checked when the list is empty, or when the strip exists but is
                // hidden.
                if (snapshot.size <= 0) return@runInNewThread
                if (this.tabLayout != null && this.tabLayout?.visibility != View.VISIBLE) {
                    return@runInNewThread
                }
                var foundNote: Any?
                val removedList = mutableListOf<String>()
                // Each path is looked up on its own. A null result marks that path for removal,
                // and any other result keeps it.
                variables@ for (path in snapshot) {
                    foundNote = NoteFileHelper.findNote(path)
                    if (foundNote != null) {
                        continue@variables
                    } else {
                        removedList.add(path)
                    }
                }
                // When the current tab is removed, the active panel's note is added back as a tab,
                // but only if findNote still finds it.
                if (removedList.contains(tabAdapter?.current)) {
                    runInUIThread(50) {
                        BaseActivity.getActivatedPanelManager().notePath.let {
                            if (NoteFileHelper.findNote(it) != null) {
                                addTab(it)
                            }
                        }
                    }
                }
                // removeAll drops every stored copy of each missing path. Both adapters are then
                // fully refreshed and the shorter list is saved.
                runInUIThread {
                    tabs.removeAll(removedList)
                    tabAdapter?.notifyDataSetChanged()
                    verticalAdapter?.notifyDataSetChanged()
                    saveTabs()
                }
            }
        }
    }

    /**
     * Turns the whole list into JSON on the calling thread and writes it on a new thread,
     * replacing the file's contents. A save never overwrites the file with an older one.
     */
    fun saveTabs() {
        val json = gsonToString(tabs)
        // Each call takes the next sequence number while holding the lock, so numbers follow the
        // order in which the JSON snapshots were taken.
        val count = synchronized(saveLock) { ++saveCount }
        runInNewThread {
            synchronized(saveLock) {
                // For example, saves 1 and 2 start together and thread 2 writes first, setting
                // writtenCount to 2. Thread 1 then sees that 1 > 2 is false and skips its write,
                // so the newer JSON stays in the file.
                if (count > writtenCount) {
                    writeToFile(tabFilePath, json)
                    writtenCount = count
                }
            }
        }
    }

    /**
     * Updates the highlighted tab in both the strip and the dialog list, on the UI thread.
     */
    fun setCurrent(path: String) {
        runInUIThread(20) {
            tabAdapter?.current = path
            verticalAdapter?.current = path
        }
    }

    fun setTabAdapter(tabAdapter: TabAdapter?) {
        this.tabAdapter = tabAdapter
    }

    fun setTabLayout(tabLayout: ViewGroup?) {
        this.tabLayout = tabLayout
    }

    fun setTabListView(tabListView: RecyclerView?) {
        this.tabListView = tabListView
    }

    /**
     * Positions the board, page, audio, scale and history views for three cases: tabs turned off
     * in user data, one tab or fewer, and several tabs. Only the last case with the toolbar shown
     * makes the strip visible.
     */
    fun showTabLayout() {
        runInUIThread(5) {
            activity?.run {
                val toolBarHeight = resources?.getDimensionPixelSize(R.dimen.toolbar_height) ?: 0
                val tabHeight = resources?.getDimensionPixelSize(R.dimen.tab_height) ?: 0
                val scaleMargin = resources?.getDimensionPixelSize(R.dimen.scale_margin) ?: 0

                
                // With tabs turned off, the board and page sit at the top when the toolbar is
                // hidden, and below the toolbar otherwise. The note name is shown in place of the
                // strip.
                if (NoteBaseActivity.mUserData != null && !NoteBaseActivity.mUserData!!.isShowTabs) {
                    tabLayout?.hide()
                    var marginTop = if(NoteBaseActivity.mUserData!=null&&NoteBaseActivity.mUserData!!.isHideToolBar){
                        0
                    }else{
                        toolBarHeight
                    }
                    findViewById<PanelLayout>(R.id.board_layout).setMarginTop(marginTop)
                    findViewById<RelativeLayout>(R.id.note_page_layout)?.setMarginTop(marginTop)
                    findViewById<RelativeLayout>(R.id.note_name_view)?.show()
                    findViewById<RelativeLayout>(R.id.audio_layout).setMarginTop(toolBarHeight)
                    findViewById<LinearLayout>(R.id.scale_info)?.setMarginTop(scaleMargin)
                    findViewById<RelativeLayout>(R.id.note_history_layout)?.setMarginTop(0)
                    return@runInUIThread
                }
                
                // With one tab there is nothing to switch between, so the strip and the show_tabs
                // button are both hidden. Margins below the toolbar are only set while the toolbar
                // is shown.
                if (tabs.size <= 1) {
                    tabLayout?.hide()
                    findViewById<SvgView>(R.id.show_tabs)?.hide()
                    findViewById<LinearLayout>(R.id.scale_info)?.setMarginTop(scaleMargin)
                    findViewById<RelativeLayout>(R.id.note_history_layout)?.setMarginTop(0)
                    // When there is no user data, this block is skipped and the views keep their
                    // current margins.
                    if (NoteBaseActivity.mUserData!=null&&!NoteBaseActivity.mUserData!!.isHideToolBar){
                        findViewById<RelativeLayout>(R.id.note_name_view)?.show()
                        findViewById<PanelLayout>(R.id.board_layout)?.setMarginTop(toolBarHeight)
                        findViewById<RelativeLayout>(R.id.note_page_layout)?.setMarginTop(toolBarHeight)
                        findViewById<RelativeLayout>(R.id.audio_layout)?.setMarginTop(toolBarHeight)
                    }

                    
                } else {
                    if (NoteBaseActivity.mUserData!=null&&!NoteBaseActivity.mUserData!!.isHideToolBar){
                        tabLayout?.show()
                        findViewById<SvgView>(R.id.show_tabs)?.hide()
                        findViewById<RelativeLayout>(R.id.note_name_view)?.hide()
                        // Content is pushed below both the toolbar and the strip. For example, if
                        // toolbar_height were 48 px and tab_height 36 px, the board's top margin
                        // would be 84 px.
                        findViewById<PanelLayout>(R.id.board_layout).setMarginTop(toolBarHeight + tabHeight)
                        findViewById<RelativeLayout>(R.id.note_page_layout).setMarginTop(toolBarHeight + tabHeight)
                        findViewById<RelativeLayout>(R.id.audio_layout).setMarginTop(toolBarHeight + tabHeight)
                        findViewById<LinearLayout>(R.id.scale_info)?.setMarginTop(scaleMargin + tabHeight)
                        findViewById<RelativeLayout>(R.id.note_history_layout)?.setMarginTop(tabHeight)
                        updateHvToolbarPosition()
                    }else{
                        // With the toolbar hidden, or with no user data, the strip stays hidden
                        // and the show_tabs button opens the dialog list instead.
                        tabLayout?.hide()
                        findViewById<SvgView>(R.id.show_tabs)?.show()
                        findViewById<RelativeLayout>(R.id.audio_layout).setMarginTop(toolBarHeight)
                        findViewById<LinearLayout>(R.id.scale_info)?.setMarginTop(scaleMargin)
                        findViewById<RelativeLayout>(R.id.note_history_layout)?.setMarginTop(0)
                        updateHvToolbarPosition()
                    }
                    
                }
            }
        }
    }

    /**
     * Attaches an ItemTouchHelper whose listener highlights the half of the board under the finger
     * and opens the dragged note there on drop. canDrag is true for the strip and false for the
     * dialog list.
     */
    private fun setTabItemDragListener(tabList: RecyclerView, canDrag: Boolean = true) {
        val activity = this.activity ?: return
        val callback = TabItemTouchHelperCallback()
        val activateBorder = activity.findViewById<View>(R.id.activate_boarder)
        val params = activateBorder.layoutParams as RelativeLayout.LayoutParams
        val mainBoardLayout = activity.findViewById<PanelLayout>(R.id.board_layout)
        val splitLine = activity.findViewById<View>(R.id.split_line)
        val lineWidth: Int =
            activity.resources.getDimensionPixelSize(R.dimen.split_window_line_width)
        var dragStartX = 0f
        var dragStartY = 0f
        val tabListWidth: Int = activity.resources.getDimensionPixelOffset(R.dimen.tab_list_width)
        // Floating label that follows the finger for drags started in the dialog list; it is added
        // to the board layout only for that list.
        val dragTab = TextView(activity)

        callback.setDragListener(object : TabItemTouchHelperCallback.DragListener {
            // dragging ignores move events before a drag starts. shadowBackground makes the shadow
            // drawable get set only once per entry into a half.
            private var dragging = false
            private var shadowBackground = false

            override fun onDragStart(x: Float, y: Float, viewHolder: RecyclerView.ViewHolder?) {
                dragging = true
                dragStartX = x
                dragStartY = y
                if (!canDrag) {
                    dragTab.x = x - tabListWidth / 2
                    if (viewHolder is TabAdapter.ViewHolder) {
                        val tvName = viewHolder.tabName
                        if (tvName != null) {
                            val location = IntArray(2)
                            // The label's y is taken in screen coordinates when the toolbar is
                            // hidden, and in window coordinates otherwise.
                            if (NoteBaseActivity.mUserData!=null&&NoteBaseActivity.mUserData!!.isHideToolBar) {
                                tvName.getLocationOnScreen(location)
                            } else {
                                tvName.getLocationInWindow(location)
                                
                            }
                            dragTab.y = location[1].toFloat()
                            dragTab.text = tvName.text
                            dragTab.gravity = Gravity.CENTER
                            mainBoardLayout.addView(dragTab, LinearLayout.LayoutParams(tvName.width, tvName.height))
                        }
                    }
                }
            }

            // Tabs whose path fails PanelManager.isNotePath end the callback here. For the strip,
            // a finger still at or above the board's top keeps the normal border around the active
            // board.
            override fun onDragging(x: Float, y: Float, currentDragPosition: Int) {
                if (!dragging) return
                activateBorder.show()
                tabs.getOrNull(currentDragPosition)?.let {
                    if (!PanelManager.isNotePath(it)) return
                    if (canDrag && y <= mainBoardLayout.y) {
                        activateBorder.setBackgroundResource(R.drawable.rect_border)
                        setupActivatedBoader(activity)
                        shadowBackground = false
                        return
                    }
                    if (!canDrag) {
                        dragTab.x = dragTab.x + (x - dragStartX)
                        dragTab.y = dragTab.y + (y - dragStartY)
                        dragStartX = x
                        dragStartY = y
                    }
                    // The alignment rules are cleared so that only the margins and size set below
                    // decide where the highlight sits.
                    params.removeRule(RelativeLayout.ALIGN_RIGHT)
                    params.removeRule(RelativeLayout.ALIGN_LEFT)
                    params.removeRule(RelativeLayout.ALIGN_TOP)
                    params.removeRule(RelativeLayout.ALIGN_BOTTOM)
                    // In landscape the board splits left and right at its midpoint, or at the
                    // split line's margin when two panel managers exist. The right half starts
                    // after the line's width.
                    if (activity.isLandscape) {
                        var splitX = mainBoardLayout.width / 2
                        if (BaseActivity.getPanelManagers().size == 2) {
                            val lp = splitLine.layoutParams as RelativeLayout.LayoutParams?
                            lp?.let {
                                splitX = it.leftMargin
                            }
                        }
                        // For example, with one panel on a 2000 px wide board, splitX is 1000. A
                        // finger at x 1400 puts the highlight at leftMargin 1000 plus lineWidth,
                        // 1000 px wide.
                        if (x < splitX) {
                            params.width = splitX
                            params.leftMargin = 0
                        } else {
                            params.leftMargin = splitX + lineWidth
                            if (BaseActivity.getPanelManagers().size == 2) {
                                params.width = activity.drawBoard1.width
                            } else {
                                params.width = splitX
                            }
                        }
                    } else {
                        // In portrait the same rule applies to the vertical axis: the top half
                        // counts as the left side.
                        var splitY = mainBoardLayout.height / 2
                        if (BaseActivity.getPanelManagers().size == 2) {
                            val lp = splitLine.layoutParams as RelativeLayout.LayoutParams?
                            lp?.let {
                                splitY = it.topMargin
                            }
                        }
                        if (y < splitY) {
                            params.height = splitY
                            params.topMargin = 0
                        } else {
                            params.topMargin = splitY + lineWidth
                            if (BaseActivity.getPanelManagers().size == 2) {
                                params.height = activity.drawBoard1.height
                            } else {
                                params.height = splitY
                            }
                        }
                    }
                    activateBorder.show()
                    if (!shadowBackground) {
                        activateBorder.setBackgroundResource(R.drawable.rect_shadow)
                    }
                    shadowBackground = true
                    activateBorder.layoutParams = params
                }
            }

            // Removes the floating label and resets the flags and border. A tab that passes the
            // note-path check and is dropped below the board's top is opened on the side under the
            // finger.
            override fun onDropped(x: Float, y: Float, currentDragPosition: Int) {
                if (!canDrag) {
                    mainBoardLayout.removeView(dragTab)
                }
                var leftSide = false
                shadowBackground = false
                dragging = false
                runInUIThread(5) {
                    activateBorder.setBackgroundResource(R.drawable.rect_border)
                }
                tabs.getOrNull(currentDragPosition)?.let {
                    // A non-note path returns from onDropped here, which also skips the border and
                    // dialog handling at the end.
                    if (!PanelManager.isNotePath(it)) return
                    if (y > mainBoardLayout.y) {
                        if (activity.isLandscape) {
                            var splitX = mainBoardLayout.width / 2
                            if (BaseActivity.getPanelManagers().size == 2) {
                                val lp = splitLine.layoutParams as RelativeLayout.LayoutParams?
                                lp?.let { splitX = lp.leftMargin }
                            }
                            if (x < splitX) {
                                leftSide = true
                            }
                        } else {
                            var splitY = mainBoardLayout.height / 2
                            if (BaseActivity.getPanelManagers().size == 2) {
                                val lp = splitLine.layoutParams as RelativeLayout.LayoutParams?
                                lp?.let { splitY = lp.topMargin }
                            }
                            if (y < splitY) {
                                leftSide = true
                            }
                        }
                        // The result of openNoteInSplitWindow replaces leftSide. False redraws the
                        // active board's border, and true closes the tab dialog.
                        leftSide = openNoteInSplitWindow(activity, it, leftSide)
                    }
                }
                if (!leftSide) {
                    setupActivatedBoader(activity)
                } else {
                    dialog?.dismiss()
                }
            }
        })
        // The callback only starts drags on the RecyclerView it is attached to here.
        ItemTouchHelper(callback).attachToRecyclerView(tabList)
    }
}
