/*
 * Builds the bookshelf screen that lists notes and folders. initView looks up the toolbar, menu,
 * search and side-menu widgets from the inflated layout and wires each to its click handler. It
 * then sets up the note grid and its adapter and picks the starting folder from the active panel's
 * open note. A search is split across two threads: the UI thread resets the list and mode, and a
 * worker thread waits for the previous search to release searchEnd before asking the panel manager
 * to search the current folder. A cloud sync driver is chosen from the stored user data, and a
 * note-change listener is registered when a panel manager is active.
 */
package com.obtenor.draw.file.activity

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.mauker.materialsearchview.MaterialSearchView
import com.britefen.net.HuaweiAuthHelper
import com.britefen.net.LegacySyncClient
import com.britefen.net.NetDiskClient
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.baidusync.BaiduSyncManager
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.file.utils.MediaFileTool
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.NoteChangeListeners
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.handwriting.HandwritingIndex
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import com.richpath.RichPathView
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import java.io.File

/**
 * Keeps this activity's clicks out of the analytics SDK's automatic click tracking.
 */
@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {

    // bottom action
    private var noteShare: View? = null
    private var noteCopy: View? = null
    private var noteMove: View? = null
    private var noteDelete: View? = null
    private var noteExport: View? = null
    private var noteRestore: View? = null
    private var splitNote: View? = null
    private var noteExportLayout: View? = null
    private var noteMoveLayout: View? = null
    private var noteCopyLayout: View? = null
    private var noteShareLayout: View? = null
    private var noteDeleteLayout: View? = null
    private var noteImport: LinearLayout? = null
    private var importA4: LinearLayout? = null

    private var noteCover: View? = null

    private var noteDetails: View? = null

    private var notePaste: View? = null
    private var pasteTv: TextView? = null
    private var pasteSvg: SvgView? = null
    private var pasteOrMove: View? = null
    private var pasteOrMoveCancel: View? = null
    private var noteSelect: SvgView? = null
    private var noteActionLayout: LinearLayout? = null

    internal var floatButton: RichPathView? = null
    private var mNewFolder: View? = null
    private var mNewNote: View? = null
    private var floatMenuLayout: View? = null

    private var favorItem: View? = null
    private var historiesItem: View? = null
    private var recycledItem: View? = null
    private var allNoteItem: View? = null
    private var rightMenu: View? = null

    private var cloudView: ImageView? = null
    private var cloudTextView: TextView? = null
    private var cloudStatusView: SvgView? = null
    private var cloudSyncRichPath: RichPath? = null

    private var itemsView: View? = null

    private var listView: RecyclerView? = null

    // search
    private var cleanAllIcon: SvgView? = null
    private var searchView: MaterialSearchView? = null
    private var searchResult: View? = null
    private var searchIcon: SvgView? = null
    private var searchAni: SvgView? = null
    private var searchAnima: SvgView? = null
    private var searchBox: View? = null
    /**
     * Set to true to ask a running search to stop, both when a new query is submitted and when the
     * search view closes. It is cleared again once the new search has claimed its turn.
     */
    private var stopSearch = false

    /**
     * When true, the back-to-note button is hidden instead of being wired up.
     */
    private var asMain: Boolean = false
    private var dragingItem = false
    private var hasLastDir = false
    private var noteBookAdapter: NoteBookAdapter? = null
    /**
     * Placeholder folder, kept only when hasLastDir is true or no panel manager is active.
     * Otherwise initView replaces it with a real notes path.
     */
    private var currentDir = "Local Device"

    /**
     * Holds the search results. A new query clears it on the UI thread before the worker thread
     * starts the search.
     */
    private val notes = ArrayList<String>()
    private var mediaFileTool: MediaFileTool? = null

    private val onNoteChangedListener: NoteChangeListeners.OnNoteChangedListener
    private var floatBackgroundView: View? = null

    /**
     * Selects which note set the grid shows. The search entry is switched on by a query submit.
     */
    private enum class BookshelfMode {
        normal,
        search,
        favor,
        histories,
        recycled
    }

    /**
     * True while no search is running. The submit worker waits for it and then sets it to false to
     * claim the next search.
     */
    private var searchEnd = true
    private val searchResultListener: PanelManager.OnSearchNoteListener
    private val EnterListenter: TextView.OnEditorActionListener

    companion object {
        private fun getMimeType(name: String) = NoteBaseActivity.getMimeType(name)

        /**
         * Lives in the companion object, so this state is shared by all bookshelf instances, not
         * reset per activity.
         */
        var downloadingNetNoteCount = 0
        val downloadingNotes: List<String> = ArrayList()
        var forceShowMoreAction = false
    }

    /**
     * Every `!!` and `as` cast below needs its id to exist in the layout with the expected type,
     * or it throws. itemsView must already be set by the caller, because its size is read for the
     * grid setup.
     */
    private fun initView(view: View) {

        noteExport = view.findViewById(R.id.note_export)
        noteDelete = view.findViewById(R.id.note_delete)
        noteRestore = view.findViewById(R.id.note_restore_layout)
        noteShare = view.findViewById(R.id.note_share)
        noteCopy = view.findViewById(R.id.note_copy)
        noteMove = view.findViewById(R.id.note_move)
        notePaste = view.findViewById(R.id.note_paste)
        pasteTv = view.findViewById(R.id.paste_tv)
        pasteSvg = view.findViewById(R.id.paste_img)
        pasteOrMove = view.findViewById(R.id.paste_move_l)
        pasteOrMoveCancel = view.findViewById(R.id.paste_cancel)

        noteExportLayout = view.findViewById(R.id.note_export_layout)
        rightMenu = view.findViewById(R.id.right_menu)
        noteMoveLayout = view.findViewById(R.id.note_move_layout)
        noteCopyLayout = view.findViewById(R.id.note_copy_layout)
        noteShareLayout = view.findViewById(R.id.note_share_layout)
        noteDeleteLayout = view.findViewById(R.id.note_delete_layout)
        splitNote = view.findViewById(R.id.note_split_layout)
        noteCover = view.findViewById(R.id.note_cover_layout)
        noteDetails = view.findViewById(R.id.note_details_layout)
        setToolbarEnable(false)

        showSplit()

        // Looked up from the activity content rather than from view, although it uses the same id
        // that splitNote was read from.
        findViewById<View>(R.id.note_split_layout).setOnClickListener { onSplitNoteClick(it) }

        noteCover?.setOnClickListener { onNoteCoverClick(it) }

        noteDetails?.setOnClickListener { onNoteDetailsClick(it) }

        // shared by the copy and move entries
        val mMenuClickListener = View.OnClickListener { onCopyOrMoveClick(it) }

        noteRestore?.setOnClickListener { onNoteRestoreClick(it) }
        noteCopyLayout?.setOnClickListener(mMenuClickListener)
        noteMoveLayout?.setOnClickListener(mMenuClickListener)

        notePaste?.setOnClickListener { onNotePasteClick(it) }

        pasteOrMoveCancel?.setOnClickListener { onPasteCancelClick(it) }

        // The explicit casts throw ClassCastException if the layout declares a different widget
        // type for these ids.
        noteImport = view.findViewById<View>(R.id.note_import) as LinearLayout
        importA4 = view.findViewById<View>(R.id.import_a4) as LinearLayout
        noteSelect = view.findViewById<View>(R.id.note_select) as SvgView

        floatButton = view.findViewById<View>(R.id.new_file) as RichPathView
        floatMenuLayout = view.findViewById<View>(R.id.new_file_layout) as View
        mNewNote = view.findViewById<View>(R.id.new_note_layout) as View
        mNewFolder = view.findViewById<View>(R.id.new_folder_layout) as View

        noteActionLayout = view.findViewById<LinearLayout>(R.id.note_action_layout)

        noteSelect!!.setOnClickListener { onNoteSelectClick(it) }
        view.findViewById<View?>(R.id.close_note_action)?.setOnClickListener { onCloseNoteActionClick(it) }
        noteImport!!.setOnClickListener { onNoteImportClick(it) }
        importA4!!.setOnClickListener { onImportA4Click(it) }

        view.findViewById<View>(R.id.import_pdf).setOnClickListener { onImportPdfClick(it) }

        noteDeleteLayout!!.setOnClickListener { onNoteDeleteClick(it) }

        noteShareLayout!!.setOnClickListener { onNoteShareClick(it) }

        floatButton!!.setOutlineProvider(FloatButtonOutlineProvider())
        floatButton!!.setOnClickListener { onFloatButtonClick(it) }

        listView = view.findViewById<View>(R.id.list_view) as RecyclerView

        // The grid is sized from itemsView's current width and height. noteBookAdapter is
        // dereferenced with `!!` right after, so this setup has to leave the adapter non-null.
        setupGridVerticalRecyclerView(itemsView!!.width, itemsView!!.height)
        mediaFileTool = MediaFileTool(applicationContext, 4)
        noteBookAdapter!!.setScale(NoteBaseActivity.mUserData!!.bookScale)
        noteBookAdapter!!.setOnItemClickListener(object : NoteBookAdapter.OnItemClickListener {

            override fun onItemClicked(position: Int, path: String) {
                // Taps that arrive while an item is being dragged are dropped, so a drag does not
                // also open the item.
                if (dragingItem) {
                    return
                }
                // Here `this` is the anonymous listener object, so item clicks and favor clicks
                // through this listener run one at a time.
                synchronized(this) {
                    clickItem(position, path)
                }
            }

            override fun onFavorClick(position: Int, path: String) {
                synchronized(this) {
                    clickFavor(position, path)
                }
            }

            override fun onSelectClick(position: Int, path: String) {
                clickSelect(position, path)
            }

        })
        // The starting folder comes from the note open in the active panel. For example, if
        // notePath is /n/work/a under NOTE_FILE_DIR /n/ and is a note path, currentDir becomes
        // /n/work. Otherwise the notes root is used with its trailing separator removed.
        if (!hasLastDir) {
            val manager = BaseActivity.getActivatedPanelManager()
            if (manager != null) {
                if (manager.notePath.contains(PanelManager.NOTE_FILE_DIR) && PanelManager.isNotePath(manager.notePath)) {
                    currentDir = File(manager.notePath).parent
                } else {
                    currentDir = FileUtils.removeLastSeparator(PanelManager.NOTE_FILE_DIR)
                }
                currentDir.equals(File(PanelManager.NOTE_FILE_DIR).absolutePath)
            }
        }

        Utils.runInNewThread(1) { initInBackground(it) }

        initExportNz()

        floatBackgroundView = view.findViewById(R.id.float_background)
        floatBackgroundView!!.setOnClickListener { onFloatBackgroundClick(it) }

        searchView = view.findViewById(R.id.search_view)
        cleanAllIcon = view.findViewById(R.id.clean_all)
        cleanAllIcon?.setOnClickListener { onCleanAllClick(it) }

        searchResult = view.findViewById(R.id.search_result)
        searchIcon = view.findViewById(R.id.ic_search)
        searchAni = view.findViewById(R.id.ic_search_ani)
        searchBox = view.findViewById(R.id.search_rv)
        val searchEdit = view.findViewById<EditText>(R.id.et_search)
        val cleanView = view.findViewById<View>(R.id.action_clear)
        searchAnima = searchBox!!.findViewById(R.id.search_ani)
        searchIcon?.setOnClickListener { onSearchIconClick(it) }

        searchEdit.setOnEditorActionListener(EnterListenter)
        cleanView.setOnClickListener { onSearchClearClick(searchEdit, it) }
        // Each submit first resets the UI on the main thread and then searches on a separate
        // thread.
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // A null or empty query is reported as handled without starting a search.
                if (query != null && query.isEmpty() || query == null) {
                    return true
                }
                val panelManager = BaseActivity.getActivatedPanelManager()
                    ?: return false

                Utils.runInUIThread {
                    notes.clear()
                    startSearchAni(searchAni!!)
                    noteBookAdapter?.notifyDataSetChanged()
                    setMode(BookshelfMode.search)
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(searchView!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }


                Utils.runInNewThread {
                    // Signals a search that may still be running to stop before this one waits for
                    // its turn.
                    stopSearch = true
                    // wait up to 40 seconds for the previous search to finish
                    synchronized(searchEnd) {
                        var i = 40
                        // Polls once a second for at most 40 tries. If the earlier search never
                        // sets searchEnd back to true, this search starts anyway after about 40
                        // seconds.
                        while (i > 0 && !searchEnd) {
                            Thread.sleep(1000)
                            i--
                        }
                        searchEnd = false
                    }

                    // Cleared only after the wait, so the stop request reaches the old search but
                    // not this new one.
                    stopSearch = false

                    HandwritingIndex.init()
                    // On a Chinese locale the user is told when the handwriting index is not ready
                    // yet. The search still goes ahead.
                    if (Utils.isZh(applicationContext) && !HandwritingIndex.isReady()) {
                        showToast(R.string.handwriting_index_not_realdy)
                    }
                    // The folder is read at this point on the worker thread, so the search uses
                    // whatever currentDir holds when the wait ends. The query is trimmed before it
                    // is sent.
                    val path = currentDir
                    panelManager.searchNoteFiles(path, query.trim(), searchResultListener)
                }

                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return true
            }
        })
        searchView!!.setSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewOpened() {
            }

            override fun onSearchViewClosed() {

                stopSearch = true
            }
        })


        favorItem = view.findViewById(R.id.favorites)
        favorItem!!.setOnClickListener { onFavoritesClick(it) }

        historiesItem = view.findViewById(R.id.histories)
        historiesItem!!.setOnClickListener { onHistoriesClick(it) }

        view.findViewById<View>(R.id.notification).setOnClickListener { v -> onNotificationClick(v) }

        val returnToNote = view.findViewById<View>(R.id.back_to_note)

        // Layouts without this button skip it. When the screen runs as the main activity there is
        // no note to return to, so the button is hidden.
        if (returnToNote != null) {
            if (asMain) {
                returnToNote.hide()
            } else {
                returnToNote.show()
                returnToNote.setOnClickListener { onBackToNoteClick(it) }
            }
        }

        recycledItem = view.findViewById(R.id.recycled)
        recycledItem!!.setOnClickListener { onRecycledClick(it) }

        allNoteItem = view.findViewById(R.id.all_note)
        allNoteItem!!.setOnClickListener { onAllNoteClick(it) }
        // The all-notes entry starts highlighted as the default view.
        allNoteItem?.isActivated = true

        cloudView = view.findViewById(R.id.cloud)
        cloudTextView = view.findViewById(R.id.cloud_text)

        val data = NoteBaseActivity.mUserData
        if (data != null) {
            XLog.dbg("all note: " + data.getCloudServer())
            // An already enabled sync helper only needs its label and color. Otherwise, a
            // non-empty cloudServer picks a driver: the branches are tried in order, the first
            // whose static server check accepts the address wins, and any other address falls back
            // to NetDiskClient.
            if (NoteSyncHelper.isCloudEnabled()) {
                if (cloudTextView != null) {
                    cloudTextView!!.setText(R.string.network_disk_sync)
                }
                showCloudColorInfo(cloudView)

            } else if (data.getCloudServer().isNotEmpty()) {
                if (HuaweiAuthHelper.isHuawei(data.cloudServer)) {
                    XLog.dbg("drive huawei")
                    val driver = HuaweiAuthHelper()
                    // This driver is registered with the activity itself, while the two branches
                    // after it register theirs with the application context.
                    NoteSyncHelper.setSyncDriver(driver, this)
                    driver.init(this)
                    HuaweiAuthHelper.connect(this, driver)
                    if (cloudView != null) {
                        cloudView!!.show()
                    }
                    if (cloudTextView != null) {
                        cloudTextView!!.setText(R.string.network_disk_sync)
                    }
                } else if (LegacySyncClient.isSupportedServer(data.cloudServer)) {
                    val driver = LegacySyncClient(this, null)
                    driver.init()
                    NoteSyncHelper.setSyncDriver(driver, applicationContext)
                    if (cloudTextView != null) {
                        cloudTextView!!.setText(R.string.network_disk_sync)
                    }
                } else if (BaiduSyncManager.isBaidu(data.cloudServer)) {
                    val driver = BaiduSyncManager(this)
                    // The stored cloudUser and cloudPwd fields are passed to this driver as its
                    // token and uid.
                    driver.token = data.cloudUser
                    driver.uid = data.cloudPwd
                    NoteSyncHelper.setSyncDriver(driver, applicationContext)
                    if (cloudTextView != null) {
                        cloudTextView!!.setText(R.string.network_disk_sync)
                    }
                } else {
                    val request = NetDiskClient()
                    request.setTarget(NetDiskClient.Target.Server(data.cloudServer, "/\u4eab\u505a\u7b14\u8bb05"))

                    // Connecting to the disk runs off the UI thread. The cloud icon and label are
                    // updated right away, without waiting for the connection.
                    Utils.runInNewThread { connectNetDisk(request, data) }

                    if (cloudView != null) {
                        cloudView!!.visibility = View.VISIBLE
                    }

                    if (cloudTextView != null) {
                        cloudTextView!!.setText(R.string.network_disk_sync)
                    }

                    showCloudColorInfo(cloudView)
                }
            }
        }

        cloudStatusView = view.findViewById(R.id.cloud_status)
        // The path named circle inside the status icon is kept, presumably for use by the sync
        // animation.
        cloudSyncRichPath = cloudStatusView!!.findRichPathByName("circle")
        // The sync status and the note-change listener depend on an active panel manager. Without
        // one, the status view keeps its layout state and no listener is added.
        if (BaseActivity.getActivatedPanelManager() != null) {
            XLog.dbg("######## >>> " + NoteSyncHelper.isSyncing())
            if (NoteSyncHelper.isSyncing()) {
                startCloudSyncAnimation()
            } else {
                cloudStatusView?.hide()
            }
            PanelManager.addOnNoteChangedListener(onNoteChangedListener)
        }

        initLeftMenuView()

        // The open-note entry is hidden on this screen.
        findViewById<View>(R.id.open_note_layout)?.hide()

        val sideMenuView = findViewById<View>(R.id.side_menu)
        sideMenuView.setOnClickListener { v -> onSideMenuClick(v) }

        getNavController().setOnClickListener { v -> onNavControllerClick(v) }

        findViewById<View>(R.id.note_scale).setOnClickListener { v -> onNoteScaleClick(v) }

        initSortButton()
    }
}
