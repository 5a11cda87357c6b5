/*
 * Shows the note bookshelf: a path bar, a note list, a folder tree of notes, and handlers for
 * results that other screens send back. onCreate sets up the views and waits briefly for panel
 * managers. It picks the current directory only after the first layout pass and then calls
 * initView. It also registers a broadcast receiver for colour-snap events. onActivityResult routes
 * each result by request code: Huawei sign-in, directory pick, note import, cover image, PDF
 * import and the screen colour-capture service. moveToNode and notifyNode keep the tree's stored
 * paths in step with moves and renames, and onDestroy undoes the registrations unless
 * rebootForNewName is set.
 */
package com.obtenor.draw.file.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.britefen.net.HuaweiAuthHelper
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.activity.UserManualActivity
import com.obtenor.draw.adapter.PathNavigationAdapter
import com.obtenor.draw.capture.ColorSnap
import com.obtenor.draw.dialog.CoverSelectDialog
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.file.fragment.MobilePictureFragment
import com.obtenor.draw.file.net.CloudSync
import com.obtenor.draw.notetree.NoteTreeItem
import com.obtenor.draw.service.ColorSnapService
import com.obtenor.draw.views.adapter.WrapContentLinearLayoutManager
import com.obtenor.paint.core.NoteStore
import com.obtenor.paint.core.NoteChangeListeners
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import java.io.File

/**
 * Sensors Analytics annotation that excludes this activity from the SDK's automatic click
 * tracking.
 */
@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {
    /**
     * Read from the launching intent's "main" extra in onCreate.
     */
    private var asMain = false
    private var coverSelectDialog: CoverSelectDialog? = null
    private var mainView: RelativeLayout? = null
    private var itemsView: View? = null
    private var noteBookAdapter: NoteBookAdapter? = null
    private var pathListView: RecyclerView? = null
    private var pathAdapter: PathNavigationAdapter? = null
    /**
     * Reset to false in onCreate and set to true only when the saved state supplies a "path".
     */
    private var hasLastDir = false

    /**
     * List handed to PathNavigationAdapter in onCreate.
     */
    private var pathList: MutableList<PathNavigationAdapter.PathData>? = null
    /**
     * Directory chosen through request code 3; mNzPath shows it with ROOT_DIR replaced by the
     * inner-storage label.
     */
    private var nzPath: String? = null


    private var fileOperationCopy = true

    /**
     * Directory the list shows. The first layout pass replaces it with the saved "path", else the
     * parent of the active note, else NOTE_FILE_DIR.
     */
    private var currentDir: String = "Local Device"
    private var rightMenu: View? = null
    /**
     * Hidden together with notePaste once a paste starts, while rightMenu becomes visible again.
     */
    private var pasteOrMove: View? = null
    private var notePaste: View? = null
    private var noteTreeView: AndroidTreeView? = null
    private var rootNode: TreeNode? = null
    /**
     * Set to true in onDestroy.
     */
    private var stopSearch: Boolean = false

    /**
     * Refreshes the note list whenever a note changes; noteBookAdapter!! throws if the adapter has
     * not been created yet.
     */
    private val onNoteChangedListener = object : NoteChangeListeners.OnNoteChangedListener {
        override fun onNoteChanged(notePath: String) {
            XLog.dbg("note changed: $notePath")
            notifyData(noteBookAdapter!!, mNoteList)
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so both must run as a pair.
     */
    private val mNoteBroadcastReceiver = NoteBroadcastReceiver()

    private enum class ShowMode {
        normal,
        search,
        favor,
        histories,
        recycled
    }

    /**
     * Mirrors a file move in the tree. Null targets and ".ncc" sources are ignored. The old node
     * is removed, then a node for toValue + "/" + source name is built and filled by parseNote.
     * For example, "/n/a/b.note" moved to "/n/c" becomes "/n/c/b.note". It is attached under the
     * node whose value is toValue, and that parent's expand icon is shown.
     */
    fun moveToNode(fromValue: String, toValue: String?) {
        if (toValue == null) {
            return
        }
        if (fromValue.endsWith(".ncc")) {
            return
        }
        val root = rootNode ?: return
        deleteNode(fromValue)
        val treeView = noteTreeView ?: return
        val item = NoteTreeItem(this, treeView)
        val value = toValue + "/" + File(fromValue).name
        XLog.dbg("value = $value")
        val node = TreeNode(value)
        node.viewHolder = item
        parseNote(value, treeView, node)
        val parentNode = findNode(root, toValue) ?: return
        treeView.addNode(parentNode, node)
        (parentNode.viewHolder as NoteTreeItem).expand?.show()
    }

    /**
     * Does nothing for an empty list; otherwise shows loading and pastes on a worker thread with
     * the panel manager captured on the calling thread.
     */
    fun notePaste(pasted: ArrayList<String>, isCopy: Boolean) {
        XLog.dbg("paste: " + pasted.size + ", " + fileOperationCopy)
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        if (pasted.size > 0) {
            showLoading()
            Utils.runInNewThread {
                pasteNotes(pasted, isCopy, activatedPanelManager)
            }
            // The copy marker and paste menus are reset right away, without waiting for the
            // background paste to finish.
            noteBookAdapter?.singleCopyPath = ""
            notePaste?.visibility = View.GONE
            pasteOrMove?.visibility = View.GONE
            rightMenu?.visibility = View.VISIBLE
        }
    }

    /**
     * Posts notifyDataSetChanged to the UI thread, so callers on worker threads can use it.
     */
    fun notifyData(adapter: NoteBookAdapter, list: List<String>) {
        Utils.runInUIThread(10) {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Applies a rename to the tree. It does nothing unless newValue exists on disk and a node
     * holds oldValue. Then it sets that node's label to the new file name and rewrites its stored
     * path and those of its descendants.
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun notifyNode(oldValue: String, newValue: String) {
        // Rewrites the stored path of a tree node and all of its children after a rename.
        @Throws(IllegalAccessException::class, NoSuchFieldException::class)
        fun notifyChild(oldPath: String, newPath: String, treeNode: TreeNode) {
            // Only values starting with oldPath are rewritten, keeping the suffix. For example,
            // oldPath "/n/old", newPath "/n/new" and value "/n/old/x.note" give "/n/new/x.note".
            val value = treeNode.value as? String
            if (value != null && value.startsWith(oldPath)) {
                // The value is written through reflection on the declared field "mValue"; if
                // TreeNode has no such field, NoSuchFieldException reaches the caller.
                val field = TreeNode::class.java.getDeclaredField("mValue")
                field.isAccessible = true
                field.set(treeNode, newPath + value.substring(oldPath.length))
            }
            // Recurses into every child, whether or not the parent's value matched.
            for (child in treeNode.children) {
                notifyChild(oldPath, newPath, child)
            }
        }

        val file = File(newValue)
        if (!file.exists()) {
            return
        }
        val root = rootNode ?: return
        val node = findNode(root, oldValue) ?: return
        (node.viewHolder as NoteTreeItem).name?.text = file.name
        notifyChild(oldValue, newValue, node)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        XLog.dbg("all note onActivityResult: $requestCode, $resultCode")
        // A result without data returns here, before super.onActivityResult.
        if (data == null) {
            return
        }
        // Huawei sign-in is handled whatever the result code. It stores "hwDrive" and the access
        // token in the user data, signs in on a worker thread and returns without calling super.
        if (requestCode == 1902) {
            HuaweiAuthHelper.setAuthResultArrived(true)
            val cloudHelper = NoteStore.getCloudHelper()
            if (cloudHelper is HuaweiAuthHelper) {
                val task = HuaweiIdAuthManager.parseAuthResultFromIntent(data)
                XLog.dbg("allnote huawei: " + task.isSuccessful)
                if (task.isSuccessful) {
                    val huaweiHelper: HuaweiAuthHelper = cloudHelper
                    val authId = task.result
                    NoteBaseActivity.mUserData?.let {
                        it.cloudServer = "hwDrive"
                        it.cloudPwd = authId.accessToken
                        saveNoteUserDataToFile(it)
                    }
                    Utils.runInNewThread {
                        huaweiHelper.signIn(authId, this@BookshelfActivity)
                    }
                }
            }
            return
        }
        // All other request codes are acted on only when the result is RESULT_OK.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // Directory pick: the path shown replaces the ROOT_DIR prefix with the localized
                // inner-storage name.
                3 -> {
                    val dir = data.getStringExtra("currentDir") ?: return
                    nzPath = dir
                    if (dir.startsWith(PadActivity.ROOT_DIR!!)) {
                        mNzPath!!.setText(dir.replace(PadActivity.ROOT_DIR!!, resources.getString(R.string.inner_storage)))
                    } else {
                        mNzPath!!.setText(nzPath)
                    }
                }
                // Note import into currentDir, or NOTE_FILE_DIR when that is empty; the loading
                // indicator gets a far larger argument than the plain showLoading call.
                4 -> {
                    val path = data.getStringExtra("file_path") ?: return
                    val name = FileUtils.getFileNameWithoutSuffix(path)
                    val dir = if (currentDir.isEmpty()) PanelManager.NOTE_FILE_DIR else currentDir
                    showLoading(3000000)
                    Utils.runInNewThread {
                        importNoteFile(path, dir, name)
                    }
                }
                // Cover image: saves MobilePictureFragment.resultBitmap as a PNG with a
                // 12-character UUID name under NOTE_DIR/cover, then adds it to the open cover
                // dialog.
                5 -> {
                    val resultBitmap = MobilePictureFragment.resultBitmap
                    val coverDir = File(PanelManager.NOTE_DIR, "cover")
                    val coverPNG = File(coverDir.path, Utils.getUUID(12) + ".png")
                    BitmapUtils.saveBitmapToPngFile(resultBitmap, coverPNG.path)
                    coverSelectDialog?.insertCover(coverPNG.path)
                }
                // PDF import: importMorePDF may handle the result and stop here. Otherwise a
                // single path ending in "pdf", in any letter case, is imported in the background.
                // An existing "dir" extra is saved as lastPdfDir.
                257 -> {
                    if (importMorePDF(data)) {
                        return
                    }
                    XLog.dbg("import pdf: $currentDir")
                    val path = data.getStringExtra("file_path") ?: return
                    XLog.dbg("pdf path: $path")
                    val fileName = FileUtils.getFileName(path)
                    if (fileName.toLowerCase().endsWith("pdf")) {
                        showLoading()
                        if (data.hasExtra("dir")) {
                            val dir = data.getStringExtra("dir")
                            if (File(dir).exists()) {
                                NoteBaseActivity.mUserData!!.lastPdfDir = dir
                                saveNoteUserData()
                            }
                        }
                        Utils.runInNewThread {
                            importPdf(path)
                        }
                    }
                }
                // Screen-capture result: sends the app to the background when mShowing is false
                // and needs an active panel manager. It then passes the result code and data to
                // the colour-capture service. From API 26 that is a foreground service, which
                // Android requires for services started while the app is in the background.
                1014 -> {
                    if (!mShowing) {
                        moveTaskToBack(true)
                    }
                    if (BaseActivity.getActivatedPanelManager() == null) {
                        return
                    }
                    if (Build.VERSION.SDK_INT >= 26) {
                        val serviceIntent = Intent(this, ColorSnapService::class.java)
                        serviceIntent.putExtra("code", resultCode)
                        serviceIntent.putExtra("data", data)
                        serviceIntent.putExtra("activity", true)
                        startForegroundService(serviceIntent)
                    } else {
                        XLog.dbg("start color spap")
                        val serviceIntent = Intent(applicationContext, ColorSnap::class.java)
                        serviceIntent.putExtra("data", data)
                        serviceIntent.putExtra("code", resultCode)
                        serviceIntent.putExtra("activity", true)
                        startService(serviceIntent)
                    }
                }
            }
        }
        // Reached by every result that did not return early above.
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        XLog.dbg("start mobile note.")

        hasLastDir = false

        setContentView(R.layout.bookshelf_layout)
        asMain = intent.getBooleanExtra("main", false)


        // User data is loaded on a worker thread when missing, so code below may still see it as
        // null.
        if (NoteBaseActivity.mUserData == null) {
            Utils.runInNewThread {
                initNoteUserData()?.let {
                    PanelManager.setUserData(it)
                }
            }
        }

        val displayMetrics = DisplayMetrics()
        // Give the panel managers a short moment to be created.
        if (NoteBaseActivity.initPanelManager && BaseActivity.getPanelManagers().isEmpty()) {
            // Waits up to 30 rounds of Utils.sleep(10) when panel managers are expected but none
            // exist yet, stopping early if sleep throws.
            var i = 30
            while (i > 0) {
                --i
                try {
                    Utils.sleep(10)
                } catch (ex: Exception) {
                    break
                }

            }
        }

        windowManager.defaultDisplay.getMetrics(displayMetrics)

        findViewById<View>(R.id.path_view_layout)

        XLog.dbg("isMain: $asMain")


        mainView = findViewById(R.id.root)
        itemsView = findViewById(R.id.content_list)
        pathListView = findViewById(R.id.path_view)

        // Tapping position 1 in the path bar jumps back to NOTE_FILE_DIR and reloads the list.
        pathAdapter = PathNavigationAdapter(pathList)
        pathListView!!.layoutManager = WrapContentLinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        pathListView?.adapter = pathAdapter
        pathAdapter?.setOnItemClickListener { _, position ->
            if (position == 1) {
                currentDir = PanelManager.NOTE_FILE_DIR
                flushFileList()
            }
        }

        // Chooses the full or short nav menu from user data; when user data is still null, neither
        // is applied.
        NoteBaseActivity.mUserData?.let {
            if (it.isShowBookshelfMoreMenu) {
                showMoreNavMenu()
            } else {
                showLessNavMenu()
            }
        }

        // The listener removes itself first, so it runs only on the first layout pass. For
        // example, an active note "/n/a/b.note" sets currentDir to "/n/a". initView is then posted
        // with an argument of 30.
        itemsView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                itemsView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)

                var init = false
                savedInstanceState?.getString("path")?.let {
                    currentDir = it
                    hasLastDir = true
                    init = true
                }
                if (!init) {
                    val notePath = BaseActivity.getActivatedPanelManager()?.notePath
                    if (notePath != null) {
                        currentDir = File(notePath).parent ?: PanelManager.NOTE_FILE_DIR
                    } else {
                        currentDir = PanelManager.NOTE_FILE_DIR
                    }
                }

                XLog.dbg("currentDir: $currentDir")

                Utils.runInUIThread(30) {
                    initView(mainView!!)
                }
            }
        })

        val filter = IntentFilter()
        filter.addAction("com.britefen.settings_set")
        filter.addAction(ColorSnap.SNAP_COLOR_SELECTED)
        // From API 33 the receiver is registered as not exported, so other apps cannot send it
        // these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mNoteBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mNoteBroadcastReceiver, filter)
        }

        val subView = findViewById<View>(R.id.user_manual)
        if (subView != null) {
            subView.setOnClickListener {
                startActivity(Intent(this@BookshelfActivity, UserManualActivity::class.java))
            }
        }

        // Backup-status visibility is checked once, 500 after creation, and is not updated later
        // here.
        val backupInfoLayout = findViewById<View>(R.id.backup_info_layout)
        if (backupInfoLayout != null) {
            backupInfoLayout.setOnClickListener { CloudSync.show(this) }
            Utils.runInUIThread(500) {
                backupInfoLayout.visibility = if (CloudSync.isInBackup) View.VISIBLE else View.GONE
            }
        }

        // The hint flag is cleared before showing the tip, so it appears only once.
        if (NoteBaseActivity.showMissNoteHint) {
            NoteBaseActivity.showMissNoteHint = false
            Utils.runInUIThread {
                showTips(R.string.auto_saved_note)
            }
        }

        val cloudBtn = findViewById<View>(R.id.cloud_note)
        cloudBtn?.setOnClickListener { view -> showCloudDialog(view) }

        val arrBtn = findViewById<View>(R.id.change_theme)
        arrBtn?.setOnClickListener { view -> showThemeMenu(view) }

        val sharedPreferences = this.sharedPreferences

        // Once the notice count is at least 1, it is set to 2 after a 5000 delay, unless the
        // activity is finishing by then.
        if (sharedPreferences.getInt("guide_note_files_notice", 0) >= 1) {
            Utils.runInUIThread(5000) {
                if (!isFinishing) {
                    sharedPreferences.edit().putInt("guide_note_files_notice", 2).apply()
                }
            }
        }

        initNoteTreeView()

        setupDragPdfFile()

    }

    override fun onDestroy() {
        super.onDestroy()
        // When rebootForNewName is set, all cleanup below is skipped.
        if (rebootForNewName) {
            return
        }

        stopSearch = true
        PanelManager.removeOnNoteChangedListener(onNoteChangedListener)
        unregisterReceiver(mNoteBroadcastReceiver)

        CloudSync.dismiss()

        // The dialog is recycled and then dismissed, but only while it is showing.
        if (coverSelectDialog?.isShowing == true) {
            coverSelectDialog?.recycle()
            coverSelectDialog?.dismiss()
        }
    }

    /**
     * Back on key-up moves to the parent directory and consumes the event instead of finishing the
     * activity.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToParent()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Handles only SNAP_COLOR_SELECTED. A positive "stroke" becomes the default colour. "stroke1"
     * and "stroke2" replace pen colours for "penType", or "all_pen" when it is missing, unless
     * both are 0.
     */
    private inner class NoteBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == ColorSnap.SNAP_COLOR_SELECTED) {
                val stroke = intent.getIntExtra("stroke", 0)
                if (stroke > 0) {
                    PanelManager.saveColorAsDefaultColor(stroke)
                }

                val stroke1 = intent.getIntExtra("stroke1", 0)
                val stroke2 = intent.getIntExtra("stroke2", 0)
                if (stroke1 == 0 && stroke2 == 0)
                    return
                PanelManager.replaceColorByPenName(intent.getStringExtra("penType") ?: "all_pen", stroke1, stroke2)
            }
        }
    }

    /**
     * Companion fields are shared by every instance of this activity.
     */
    companion object {
        var forceShowMoreAction = false
        var downloadingNetNoteCount = 0
        val downloadingNotes: MutableList<String> = ArrayList()

        /**
         * Delegates to NoteBaseActivity.getMimeType.
         */
        private fun getMimeType(path: String): String {
            return NoteBaseActivity.getMimeType(path)
        }
    }
}
