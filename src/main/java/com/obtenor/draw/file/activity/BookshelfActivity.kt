/*
 * Runs the bookshelf screen, which shows the notes and folders of currentDir in a grid and mirrors
 * the folder structure in a side tree. update() calls getFileInfoList(), which rebuilds the shared
 * notes list with sortNoteList() on a worker and posts the adapter refresh; switchFolderMode()
 * then makes the path bar and tree follow currentDir. setMode(BookshelfMode) switches between the
 * normal, search, favourite, history and recycled listings. setMode(NoteBookAdapter.Mode) enters
 * or leaves selection, which drives the toolbar acting on selectedNotes. onCreate defers initView
 * until the list area is laid out, so most view fields are null before that.
 */
package com.obtenor.draw.file.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.DragEvent
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.mauker.materialsearchview.MaterialSearchView
import com.britefen.net.HuaweiAuthHelper
import com.britefen.net.LegacySyncClient
import com.britefen.net.NetDiskClient
import com.britefen.net.SyncManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.huawei.hms.support.hwid.result.AuthHuaweiId
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.CloudSyncSettingsActivity
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.PathNavigationAdapter
import com.obtenor.draw.baidusync.BaiduSyncManager
import com.obtenor.draw.capture.ColorSnap
import com.obtenor.draw.dialog.CoverSelectDialog
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.dialog.GetPdfPasswordDialog
import com.obtenor.draw.dialog.HuaweiRestoreNotesDialog
import com.obtenor.draw.dialog.NoteInfoDialog
import com.obtenor.draw.dialog.SortDialog
import com.obtenor.draw.dialog.XPopupWindow
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.file.fragment.MobilePictureFragment
import com.obtenor.draw.file.net.CloudSync
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.file.utils.MediaFileTool
import com.obtenor.draw.gson.NoteCover
import com.obtenor.draw.notetree.NoteTreeItem
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.service.ColorSnapService
import com.obtenor.draw.service.UploadNotesService
import com.obtenor.draw.setMarginLeft
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.skin.ThemeColorSelectDialog
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.BackupNotesDialog
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.SideSpaceItemDecoration
import com.obtenor.draw.views.adapter.WrapContentGridLayoutManager
import com.obtenor.draw.views.adapter.WrapContentLinearLayoutManager
import com.obtenor.meetingpad.data.file.model.FileInfo
import com.obtenor.meetingpad.util.text.PinyinUtils
import com.obtenor.paint.core.Note
import com.obtenor.paint.core.NoteChangeListeners
import com.obtenor.paint.core.NoteListUtils
import com.obtenor.paint.core.NoteStore
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.io.HandwritingIndex
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.BitmapUtils
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.richpath.RichPath
import com.richpath.RichPathView
import com.richpath.richpathanimator.AnimationBuilder
import com.richpath.richpathanimator.RichPathAnimator
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import com.xujiaji.happybubble.BubbleDialog
import com.zhouyou.view.seekbar.SignSeekBar
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Field
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Most work leaves the UI thread through Utils.runInNewThread and comes back through
 * Utils.runInUIThread. Changes to notes are followed by an adapter notify on the UI thread, and
 * some workers lock notes or selectedNotes while they change them.
 */
@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {

    companion object {
        /**
         * Sort types that sortNote stores under SORT_TYPE and sortNoteList reads back. Default (0)
         * keeps the listing order with folders first. Size (3) has no label of its own in
         * sortNote's analytics mapping, so it reports the custom label.
         */
        const val SORT_BY_DEFAULT = 0
        const val SORT_BY_NAME = 1
        const val SORT_BY_DATE = 2
        const val SORT_BY_SIZE = 3
        const val SORT_BY_TYPE = 4

        /**
         * These are the same numbers SortInfo.noteType gives: 0 for entries built without a type,
         * which are the folders, then document 1, limited 2 and infinite 3. Sorting by type
         * compares these numbers, so document notes come first when the order is ascending.
         */
        const val SORT_NOTE_TYPE_DIR = 0
        const val SORT_NOTE_TYPE_DOCUMENT = 1
        const val SORT_NOTE_TYPE_LIMITED = 2
        const val SORT_NOTE_TYPE_INFINITE = 3

        const val SORT_NOTE_NAME_CHINESE = 1
        /**
         * The intent extra key and its values for split opening. openNoteInSplit writes the same
         * text as literals ("noteSplit", "start", "end"), so changing one side means changing the
         * other too.
         */
        const val NOTE_SPLIT = "noteSplit"
        const val NOTE_NAME = "noteName"
        const val NOTE_PATH = "notePath"
        /**
         * Preference keys that sortNoteList reads. sortNote writes the literals "SORT_TYPE" and
         * "UP", which equal these values, so the reads and writes use the same entries.
         */
        const val SORT_TYPE = "SORT_TYPE"
        const val SORT_UP = "UP"
        const val EVENT_TYPE_IMPORT_NZ = 4
        const val SPLIT_START = "start"
        const val SPLIT_END = "end"

        private const val EVENT_TYPE_EXPORT_JPG = 1
        private const val EVENT_TYPE_EXPORT_PDF = 2
        private const val EVENT_TYPE_EXPORT_NZ = 3

        const val CHANGE_THEME = "change_theme"
        /**
         * Request code whose result is the picture left in MobilePictureFragment.resultBitmap.
         * onActivityResult saves it as a PNG under the note cover folder and hands it to the open
         * cover dialog.
         */
        const val ACTIVITY_RESULT_PICTURE = 5

        /**
         * Kept in the companion, so every instance of this screen in the process shares it.
         * clickItem increments it on the UI thread before the download worker starts. The worker
         * decrements it exactly once, on the duplicate path or in its finally block, always under
         * the downloadingNotes lock. checkDownloading reports true while it is above zero.
         */
        var downloadingNetNoteCount = 0
        /**
         * Paths of cloud notes whose download worker is running. A second tap on a note still in
         * this list ends the new worker at once, so each note is fetched by one worker at a time.
         */
        val downloadingNotes = mutableListOf<String>()
        /**
         * A companion flag, so it survives the activity being recreated. onResume opens the
         * more-actions panel when it is closed and either this flag or the catalog hint asks for
         * it, then sets the flag. moreActions clears it on every toggle, so a panel the user
         * closed is not reopened.
         */
        var forceShowMoreAction = false

        private fun getMimeType(url: String): String? {
            return NoteBaseActivity.getMimeType(url)
        }

        private fun resetFinishAll(unused: Any?) {
            BaseActivity.finishAll = false
        }
    }

    /**
     * Null until the first setMode(BookshelfMode) call, and the mode getter reads null as normal.
     * setMode returns early only when _mode equals its argument, so a first setMode(normal) still
     * runs in full and sets up all the views.
     */
    private var _mode: BookshelfMode? = null

    /**
     * Ordinals are written to the saved state under "mode", and getModeFromValue maps an ordinal
     * back. Reordering these constants therefore changes what a stored value means.
     */
    private enum class BookshelfMode {
        normal,
        search,
        favor,
        histories,
        recycled,
    }
    /**
     * Absolute path of the folder shown in normal mode. New notes and folders, pastes, imports and
     * searches all go here. The placeholder text is replaced in onCreate's first layout callback,
     * before initView runs.
     */
    private var currentDir = "Local Device"


    /**
     * Paths chosen in selection mode, handed to the adapter when it is built. clickSelect,
     * shareSelectedClick and setMode(NoteBookAdapter.Mode) lock on this list. Every
     * setMode(NoteBookAdapter.Mode) call empties it, so any action that outlives a mode change
     * copies it first.
     */
    val selectedNotes = arrayListOf<String>()
    /**
     * Copy of the selection taken when copy or move is tapped, or the single path passed to
     * singleCopyOrMove. It survives the selection being cleared, so the user can change folder
     * before pasting. handlePastedNotes empties it once the paste has run.
     */
    private val pasteNotes = arrayListOf<String>()


    /**
     * Set while favorClick's worker is loading favourites. A second tap during the load returns at
     * once instead of starting a second listing.
     */
    private val listingFavor = AtomicBoolean(false)
    private var pathAdapter: PathNavigationAdapter? = null
    private var rightMenu: View? = null
    private var navExtend = true
    private var lastViewWidth: Int = 0

    /**
     * True while a dragged grid item is held to the left of the list, over the tree.
     * dispatchTouchEvent checks it on release to decide whether to move the item into toNode.
     */
    private var isDragToNode = false
    /**
     * Set when currentDir came from the saved state. initView then keeps it, instead of taking the
     * folder of the note open in the active panel manager.
     */
    private var hasLastDir = false

    /**
     * Read from the "main" intent extra; when true this screen is the app's root. At the note
     * root, back then needs a second press. openNote keeps this activity in the stack, and finish
     * raises BaseActivity.finishAll.
     */
    private var asMain = false


    var floatButton: RichPathView? = null
    private var floatMenuLayout: View? = null
    private var floatBackgroundView: View? = null
    /**
     * Counts back presses at the root in main mode. A worker resets it to 0 one second after the
     * first press, so the second press must come within that second to exit.
     */
    private var keyBackCount = 0
    private var actionMore = false



    /**
     * Tree node under the finger while a grid item is dragged over the tree. findTreeFolder sets
     * it, and dragOver clears it once the finger is back over the list. moveSelectedNote reads it
     * as the destination folder.
     */
    private var toNode: TreeNode? = null
    /**
     * True for copy, false for move. onCopyClick decides it by which toolbar view was tapped, and
     * singleCopyOrMove takes it as an argument. onPasteClick passes it on to notePaste.
     */
    private var fileOperationCopy = true
    /**
     * The "circle" path of cloudStatusView, which onCloudSyncEnd tints for a moment to show how a
     * sync ended. The animation builders below are cached once built and reused by later starts.
     */
    private var cloudSyncRichPath: RichPath? = null
    private var cloudAnimationBuilder: AnimationBuilder? = null
    private var searchRichPath: RichPath? = null
    private var searchAnimationBuilder: AnimationBuilder? = null


    // 默认按照时间排序
    private var mOrderByDate = true
    private var noteImport: LinearLayout? = null
    private var importA4: LinearLayout? = null
    private var exportNotesLayout: ViewGroup? = null

    private var searchBox: View? = null
    private var preNode: TreeNode? = null
    private var rootNode: TreeNode? = null
    private var noteTreeView: AndroidTreeView? = null
    private var searchView: MaterialSearchView? = null
    private var mainView: RelativeLayout? = null
    private var mNewFolder: View? = null
    private var mNewNote: View? = null
    private var allNoteItem: View? = null
    private var favorItem: View? = null
    private var noteMove: View? = null
    private var noteMoveLayout: View? = null
    private var noteShareLayout: View? = null
    private var searchContents: String? = null
    private var searchAni: SvgView? = null
    private var searchAnima: SvgView? = null
    /**
     * The search backend reads this through the values searchResultListener returns; true asks a
     * running search to stop. It is set by setMode when leaving search mode, by closing the search
     * view, by clearing the search text and by onDestroy. A new search clears it only after the
     * previous one has ended.
     */
    @Volatile
    private var stopSearch = false

    private var recycledItem: View? = null
    private var historiesItem: View? = null
    private var searchIcon: SvgView? = null
    private var cleanAllIcon: SvgView? = null
    var mNzName: EditText? = null
    private var noteExportLayout: View? = null
    private var noteDeleteLayout: View? = null
    private var noteDetailLayout: LinearLayout? = null
    private var noteDetail: Button? = null
    private var noteCopyLayout: View? = null
    private var noteCover: View? = null
    private var searchResult: View? = null
    private var horizontalOpen: View? = null
    /**
     * Split popup built by showSplit. splitWindow plays the hide animation on its content and then
     * dismisses it.
     */
    private var mHorizontalOpen: PopupWindow? = null
    private var OpenInLeft: TextView? = null
    private var OpenInRight: TextView? = null
    private var setSplitOpen: View? = null
    private var splitNote: View? = null
    /**
     * Export file name with ".np" appended. The name field's text watcher keeps it in step, and it
     * is also set when the export dialog opens.
     */
    var nzName: String? = null

    /**
     * Paths shown in the grid, in display order. The adapter was constructed with this list, so
     * every change to it must be followed by an adapter notify on the UI thread.
     */
    private val notes = arrayListOf<String>()

    private var sortDialog: SortDialog? = null
    /**
     * Set back to null by its dismiss listener, so each details request builds a new dialog.
     */
    private var noteInfoDialog: NoteInfoDialog? = null
    private var noteDetails: View? = null
    private var noteExport: View? = null
    private var noteDelete: View? = null

    private var noteBookAdapter: NoteBookAdapter? = null
    private var noteCopy: View? = null
    private var notePaste: View? = null
    private var pasteTv:TextView?=null
    private var pasteOrMove : View? = null
    private var noteRestore: View? = null
    private var noteShare: View? = null
    private var noteActionLayout: LinearLayout? = null
    private var searchAnimator: RichPathAnimator? = null

    private var cloudView:ImageView? = null
    private var cloudTextView: TextView? = null
    
    private var cloudStatusView: SvgView? = null
    private var cloudSyncAnimator: RichPathAnimator? = null

    /**
     * The open cover dialog, if any. Dismiss listeners set it back to null, so its confirm
     * listener, which captures the note being covered, is built anew each time. onActivityResult
     * and the colour-snap receiver pass it a picked image or colour.
     */
    private var coverSelectDialog: CoverSelectDialog? = null

    /**
     * Sort type last read from preferences by sortNoteList or set by sortNote. When it is not 0
     * (custom order), clearView moves a dragged item back to its start position.
     */
    private var currentMode = SORT_BY_DEFAULT

    private var dialog: Dialog? = null
    private var listView: RecyclerView? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    private var pathListView: RecyclerView? = null

    // 此变量记录选中的Item位置
    private var selectedPos = 0


    private var noteSort: SvgView? = null
    private var pasteSvg: SvgView? = null
    private var noteSelect: SvgView? = null
    /**
     * Grid manager made in setupGridVerticalRecyclerView with two columns. updateGridLayouts and
     * updateItemSpace reset spanCount from the list width, and the drag code reads its visible
     * range.
     */
    private var layoutManager: GridLayoutManager? = null
    private var pasteOrMoveCancel: View? = null

    private var itemsView: View? = null

    /**
     * Raw screen coordinates of the last ACTION_DOWN, recorded by dispatchTouchEvent. The
     * tree-width handle also uses downX as its previous x and moves it forward on every
     * ACTION_MOVE.
     */
    private var downX = 0f
    private var downY = 0f

    /**
     * Raw screen coordinates of the latest ACTION_MOVE seen by dispatchTouchEvent. dragOver
     * compares them with the list's screen position to tell whether a dragged item is over the
     * tree.
     */
    private var moveX = 0f
    private var moveY = 0f


    /**
     * Y position of the first visible item at the last onMove. onMove treats a change in it as a
     * scroll and relaxes its throttle.
     */
    private var lastVisibilityPosition = 0

    // RecycleItem 正在被拖动
    private var dragingItem = false
    /**
     * Folder item currently enlarged as the drop target. dragToDir says whether a release should
     * move the dragged item into it, and dragToTime is the time of the last onMove that was acted
     * on.
     */
    private var dragDirViewHolder: NoteBookAdapter.ViewHolder? = null
    private var dragToDir = false
    private var dragToTime: Long = 0

    // 移动目标目录选中item位置
    private var targetDirPos = 0

    /**
     * Every triggerNewFileLyout call builds these again from the current sizes. hideFloatMenu
     * returns at once while the out set is still null, that is, before the menu has ever been
     * toggled.
     */
    private var animationSetIn: AnimatorSet? = null
    private var animationSetOut: AnimatorSet? = null

    /**
     * Paths handed to deleteNotesOnClick. deleteNotes clears it before each confirmation, and the
     * delete worker empties it under its own lock once every path has been handled.
     */
    private val removeItemArray = arrayListOf<String>()
    private var mediaFileTool: MediaFileTool? = null

    //华为 Restore 下笔记
    private var checkHuaweiRestoreNote = false
    /**
     * Folder the export file goes to. It starts at PadActivity.ROOT_DIR while the path field shows
     * the inner storage label. It becomes the folder chosen through request code 3.
     */
    private var nzPath = ""

    /**
     * Registered in initView only when a panel manager is active, and removed in onDestroy.
     * Callbacks can arrive off the UI thread, so the ones that touch views post their work.
     */
    private val onNoteChangedListener: NoteChangeListeners.OnNoteChangedListener = object : NoteChangeListeners.OnNoteChangedListener {
        override fun onCloudProgress(current: Int, total: Int, noteName: String) {
        }

        override fun onNotePathChanged(pm: PanelManager, path: String) {
            Utils.runInUIThread { update() }
        }

        override fun onNoteChanged(notePath: String) {
            XLog.dbg("note changed: $notePath")
            notifyData(noteBookAdapter!!, notes)
        }

        override fun onNoteContentChanged(pm: PanelManager) {
        }

        // Starts with no permits, so the acquire in needPdfPassword blocks until the dialog's
        // dismiss listener releases one. Each dialog releases exactly one permit.
        private val pdfPasswordSem = Semaphore(0)

        // The panel manager calls this on a worker thread when a PDF needs a password. It shows
        // the dialog on the UI thread, blocks the calling thread until the dialog closes, and
        // returns the typed password. It returns null at once when the screen is not resumed
        // (onResume sets activityStatus to 2). It also returns null when state is 0, after a
        // wrong-password toast, and when called on the main thread, where waiting would block the
        // UI thread.
        override fun needPdfPassword(pm: PanelManager, state: Int): String? {
            if (activityStatus != 2) {
                return null
            }
            if (state == 0) {
                showToast(R.string.wrong_password)
                return null
            }
            // The manager's busy flag is cleared while the dialog shows. It is set again after the
            // dialog closes if it was set before.
            val flag = pm.isBusy
            if (Utils.isMainThread()) {
                XLog.error("needNotePassword in UI thread")
                return null
            }
            // A one-element array lets the UI-thread dismiss listener pass the password back. A
            // semaphore release happens-before the matching acquire returns, so the value written
            // before release is visible here.
            val resultArr = arrayOfNulls<String>(1)
            Utils.runInUIThread {
                val dialog = GetPdfPasswordDialog(this@BookshelfActivity, pm).apply {
                    dismissLoading()
                    pm.isBusy = false
                    show()
                    setOnDismissListener {
                        resultArr[0] = notePassword
                        pdfPasswordSem.release()
                    }
                }
            }

            // An interrupt is swallowed, and the method returns whatever resultArr holds; that is
            // null if the dialog never closed.
            try {
                pdfPasswordSem.acquire()
            } catch (e: Exception) {
            }

            if (flag) {
                pm.isBusy = true
            }
            return resultArr[0]
        }

        override fun onCloudSyncStart() {
            startCloudSyncAnimation()
        }

        // About 200 ms after this block runs, the circle turns green on success or red on failure.
        // 1000 ms after that, its colour is restored and the status icon hidden. The list is
        // reloaded only when the sync succeeded and sync is true.
        override fun onCloudSyncEnd(success: Boolean, sync: Boolean) {
            XLog.dbg("cloud syn end")
            // 结束动画
            Utils.runInUIThread {
                cancelCloudSyncAnmation()
                val path = cloudSyncRichPath
                if (null != path) {
                    // The colour is captured before tinting so the last step can restore it.
                    val color = path.fillColor
                    Utils.runInUIThread(200) {
                        if (success) {
                            path.fillColor = 0xFF00C853.toInt() // green
                        } else {
                            path.fillColor = 0xFFFF1744.toInt() // red
                        }
                        Utils.runInUIThread(1000) {
                            path.fillColor = color
                            if (null != cloudStatusView) cloudStatusView?.hide()
                        }
                    }
                }

                if (success && sync) {
                    update()
                }
            }
        }


        // Login and logout switch the label of the cloud entry. A login also shows the colour
        // guide hint next to the cloud icon.
        override fun onCloudSyncLogout() {
            Utils.runInUIThread { if (null != cloudTextView) cloudTextView!!.setText(R.string.login_netdisk) }
        }

        override fun onCloudSyncLogin() {
            Utils.runInUIThread {
                if (null != cloudTextView) cloudTextView!!.setText(R.string.network_disk_sync)
                showCloudColorInfo(cloudView)
            }
        }

        // When the note layer asks for automatic upload, starts the upload service with its second
        // argument true.
        override fun onAutoUploadNotes() {
            UploadNotesService.startService(this@BookshelfActivity, true)
        }
    }

    @Volatile
    private var searchEnd = true
    /**
     * Receives results from PanelManager.searchNoteFiles. onNext and onFound return stopSearch,
     * which the backend takes as its signal to stop. So a new search, a mode change or closing the
     * search view ends the running search at its next callback.
     */
    private val searchResultListener = object : PanelManager.OnSearchNoteListener {
        override fun onNext(info: NoteInfo?): Boolean {
            return stopSearch
        }

        override fun onFound(info: NoteInfo?): Boolean {
            // The duplicate check, add and notify are posted to the UI thread, where the search
            // start clears notes, so a note shown before the search is listed again.
            if (null != info) {
                Utils.runInUIThread {
                    if (notes.contains(info.notePath)) return@runInUIThread
                    notes.add(info.notePath!!)
                    noteBookAdapter?.notifyItemInserted(notes.size - 1)
                }
            }
            return stopSearch
        }

        // Marks the search slot free, which lets a new search waiting in onQueryTextSubmit go on.
        // It also ends the handwriting index search and stops the spinner.
        override fun onEnd(result: MutableList<String>?) {
            synchronized(searchEnd as Any) {
                searchEnd = true
                HandwritingIndex.finishSearch()
            }
            Utils.runInUIThread { cancelSearchAnmation() }
        }

    }
    private fun hideSearchAni(s: Any?) {
        if (null != searchAni) searchAni?.hide()
    }
    /**
     * After 100 ms on the UI thread, the spinner is cancelled and searchAnimator cleared, which
     * lets startSearchAni start a new one. searchAni is hidden as well.
     */
    private fun cancelSearchAnmation() {
        Utils.runInUIThread(100) {
            if (null != searchAnimator) searchAnimator?.cancel()
            searchAnimator = null
            if (null != searchAni) searchAni?.hide()
        }
    }

    /**
     * The keyboard's search key on the search box submits through searchListenter. Returning false
     * leaves the editor's own handling in place.
     */
    private val EnterListenter = TextView.OnEditorActionListener { v, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            setMode(BookshelfMode.search)
            searchListenter.onQueryTextSubmit(v.text.toString())
        }
        return@OnEditorActionListener false
    }
    private var noteList: ArrayList<String> = ArrayList()
    /**
     * Query handler used by the keyboard search action. The UI part empties the list and starts
     * searchAnima. The worker part waits for the previous search, then starts the new one in
     * currentDir.
     */
    private val searchListenter: MaterialSearchView.OnQueryTextListener = object : MaterialSearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(key: String?): Boolean {
            // An empty query is consumed without searching. Without an active panel manager, the
            // submit is reported as not handled.
            if (key.isNullOrEmpty()) return true
            val panelManager = BaseActivity.getActivatedPanelManager() ?: return false
            // 进入搜索页面
            Utils.runInUIThread {
                notes.clear()
                startSearchAni(searchAnima!!)
                noteBookAdapter?.notifyDataSetChanged()
                setMode(BookshelfMode.search)
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(searchView!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }

            Utils.runInNewThread {
                // 通知backend停止当前的搜索
                stopSearch = true
                // Waits up to 40 s (40 × 1000 ms) for the previous search to report onEnd, then
                // claims the search slot by clearing searchEnd.
                // 等待上次的搜索线程结束
                var c = 40
                while (c-- > 0 && !searchEnd) {
                    Thread.sleep(1000)
                }
                synchronized(searchEnd as Any) {
                    searchEnd = false
                }
                // Cleared only after the wait, because the previous search still reads this flag
                // and would otherwise keep running.
                stopSearch = false
                HandwritingIndex.startSearch()
                if (Utils.isZh(applicationContext) && !HandwritingIndex.isReady()) {
                    showToast(R.string.handwriting_index_not_realdy)
                }
                // The trimmed key searches currentDir. Each hit arrives through
                // searchResultListener.onFound, which appends it to notes.
                panelManager.searchNoteFiles(currentDir, key.trim(), searchResultListener)
            }
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            return true
        }
    }
    private fun stopCloudSyncAnimator(s: Any?) {
        if (null != cloudSyncAnimator) cloudSyncAnimator!!.cancel()
        cloudSyncAnimator = null
    }

    private fun resetKeyBackCount(s: Any?) {
        keyBackCount = 0
    }

    private fun onCoverSelectDialogDismissed(dialogInterface: DialogInterface?) {
        coverSelectDialog = null
    }
    /**
     * Loaded on first use. setMode sets its duration to animationDuration before each play.
     */
    private val slideInAnimator: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right) }
    private val slideOutAnimator: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right) }
    /**
     * Added to the list once. updateGridLayouts changes its fields in place, so the spacing
     * follows the scale without adding it again.
     */
    private val sideSpaceItemDecoration = SideSpaceItemDecoration(0, 0, 0, 0)
    /**
     * Path of the grid item being dragged, set in onSelectedChanged; empty means none.
     * findTreeFolder uses it to refuse invalid drop folders, and moveSelectedNote moves it.
     */
    private var selectedPath = ""
    private val normalBackgroundColor: Int by lazy { ContextCompat.getColor(this, R.color.normal_icon_color) }
    private val warningBackgroundColor: Int by lazy { ContextCompat.getColor(this, R.color.warning_icon_color) }
    /**
     * Current text of the new note or folder dialog. It is trimmed when confirm is pressed and
     * used as the new name.
     */
    private var noteName = ""
    private val removeFileInfoList: MutableList<FileInfo> = ArrayList()
    /**
     * The first updateDirRecyclerView call clears it without playing the layout animation. Until
     * then, updateGridLayouts also skips rescaling holders and animating.
     */
    private var firstLoad = true
    /**
     * Registered in onCreate for settings and colour-snap broadcasts, and unregistered in
     * onDestroy.
     */
    private val mNoteBroadcastReceiver = NoteBroadcastReceiver()

    /**
     * Runs on a worker from dispatchTouchEvent after a grid item is dropped on a tree row. After a
     * successful move, 100 ms later on the UI thread, the tree node is moved. If the target is not
     * the current folder, the target folder is then shown in normal mode. toNode is read again
     * inside the posted block, so it must still be set by then.
     */
    private fun moveSelectedNote(activity: BookshelfActivity, manager: PanelManager) {
        activity.showLoading()
        // Captured now because a later drag replaces selectedPath before the posted block runs.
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
                    activity.setMode(BookshelfMode.normal)
                    activity.update()
                }
            }
        } else {
            Utils.runInUIThread { activity.dismissLoading() }
        }
    }

    /**
     * Reads the note's info from disk, flips its favourite flag, writes it back through
     * PanelManager.updateNoteInfo and redraws the row. Folders, and notes whose info cannot be
     * read, return without change.
     */
    private fun clickFavor(position: Int, path: String) {
        val note = NoteFileHelper.readNoteInfo(path) ?: return
        note.favor = !note.favor
        PanelManager.updateNoteInfo(note, path, BaseActivity.getActivatedPanelManager())
        noteBookAdapter?.notifyItemChanged(position)
        return
    }

    /**
     * Toggles the path in the selection; the toolbar is enabled only while at least one path is
     * selected. Only the visible holder at position is rebound, checked against the holder's own
     * path, instead of refreshing the whole grid.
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
            listView?.findViewHolderForAdapterPosition(position)?.let {
                (it as NoteBookAdapter.ViewHolder).selectMode(selectedNotes.contains(it.path))
            }
        }
    }

    /**
     * The currentDir parameter is the tapped item's path and shadows the field. A folder becomes
     * the listed folder, except in the recycled listing, where folders are not entered. A
     * cloud-only note is downloaded in the background when sync is enabled, and this tap never
     * opens it. Any other note is opened. Errors are logged, not shown.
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
                    if (note.isCloudFile) {
                        if (NoteSyncHelper.isSyncEnabled(this)) {
                            startCloudSyncAnimation()
                            // The count goes up before the worker starts, so checkDownloading sees
                            // the download at once. The worker lowers it exactly once, on the
                            // duplicate path or in finally.
                            synchronized(downloadingNotes) {
                                downloadingNetNoteCount++
                            }
                            Utils.runInNewThread {
                                synchronized(downloadingNotes) {
                                    if (downloadingNotes.contains(item)) {
                                        downloadingNetNoteCount--
                                        return@runInNewThread
                                    }
                                    downloadingNotes.add(item)
                                }
                                try {
                                    // PanelManager.removeNoteDir gives the path relative to the
                                    // note directory; the path bar uses the same helper. The
                                    // download gets this relative path together with the local
                                    // one.
                                    val noteFileRealPath = PanelManager.removeNoteDir(item)
                                    // On success the grid is refreshed; on failure a toast is
                                    // shown. Either way, the finally block removes the path from
                                    // downloadingNotes.
                                    if (NoteSyncHelper.downloadNote(manager, noteFileRealPath, item, NoteSyncHelper.SyncMode.download)) {
                                        Utils.runInUIThread {
                                            noteBookAdapter?.notifyDataSetChanged()
                                        }
                                    } else {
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
            XLog.error("start OPEN_NOTE", e)
        }
    }
    /**
     * Does nothing for a node that is already collapsed. Otherwise the arrow turns right before
     * the tree view collapses the node.
     */
    private fun collapseNode(node: TreeNode) {
        if (!node.isExpanded) {
            return
        }
        (node.viewHolder as NoteTreeItem).expand?.let {
            it.setVectorDrawable(R.drawable.ic_tree_node_right)
        }
        noteTreeView?.collapseNode(node)
    }

    /**
     * Expands the ancestors first, recursing up until a direct child of the tree root, so a deep
     * node ends up visible. For a folder a/b/c, expandNode(c) expands a, then b, then c. A node
     * that is already expanded returns without redrawing its arrow.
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
        noteTreeView?.expandNode(node)
    }

    /**
     * Collapses depth first, children before their parent, starting from rootNode by default. With
     * no tree built yet, nothing happens.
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
     * Removes the node for path from the tree, and hides its parent's arrow when the parent has no
     * children left. Paths with no node are ignored.
     */
    private fun deleteNode(path: String) {
        if (rootNode == null) {
            return
        }
        val node = findNode(rootNode!!, path)
        node?.let {
            val parent = it.parent
            noteTreeView?.removeNode(it)
            if (parent.children.size <= 0) {
                (parent.viewHolder as NoteTreeItem).expand?.let {
                    it.hide()
                }
            }
        }
    }

    /**
     * Depth-first search by exact path string. A path equal to NOTE_FILE_DIR without its trailing
     * separator returns rootNode, whatever root was passed: if NOTE_FILE_DIR is "D/",
     * findNode(any, "D") gives rootNode.
     */
    private fun findNode(root: TreeNode, path: String): TreeNode? {
        if (path + "/" == PanelManager.NOTE_FILE_DIR) {
            return rootNode
        } else if (root.value == path) {
            return root
        }
        for (n in root.children) {
            val node = findNode(n, path)
            if (node != null) {
                return node
            }
        }
        return null
    }

    /**
     * Hit-tests every tree row against a raw screen point, recursing through all nodes and
     * skipping rows with no view. A row under the point is activated and becomes toNode, unless it
     * is the dragged folder, lies inside it, or is its current parent. Rows not under the point
     * stay activated only if they are the highlighted preNode.
     */
    private fun findTreeFolder(touchX: Float, touchY: Float, node: TreeNode? = rootNode) {
        node?.let {
            for (n in node.children) {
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
                    if (path.startsWith(selectedPath) || path == File(selectedPath).parent
                    ) {
                        // Example with selectedPath a/b: a/b and a/b/c stay inactive, and so does
                        // a, the parent. A sibling a/bc passes the prefix test but shares the
                        // parent a, so it is accepted.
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
     * Finds the visible holder, other than the dragged one, whose bounds contain the point, given
     * in RecyclerView coordinates. When none does, the last item counts if the point is in its row
     * band and to its right. A drop in the empty space after the last item therefore still targets
     * it, provided that item is laid out.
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
     * Called on each frame of a grid drag. recyclerLocation is the list's screen origin while
     * moveX and moveY are raw, so moveX < cx means the finger is left of the list, over the tree.
     * There the item's content is hidden, the item is centred under the finger in list
     * coordinates, and the tree is hit-tested and scrolled near its edges. Back over the list,
     * toNode is cleared and the content shown again.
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
            // Example: with the list at screen x 300, the finger at 250 and an item 200 wide, x =
            // 250 - 100 - 300 = -150. This centres the item on the finger, outside the list.
            holder.itemView.x = moveX - item.width / 2 - cx
            holder.itemView.y = moveY - item.height / 2 - cy
            findTreeFolder(moveX, moveY)
            val treeLayout = findViewById<ViewGroup>(R.id.note_tree)
            if (treeLayout != null) {
                val scrollView = treeLayout.getChildAt(0)
                if (scrollView != null && scrollView is ScrollView) {
                    val pts = IntArray(2)
                    scrollView.getLocationOnScreen(pts)
                    // Scroll the tree while dragging near its top or bottom edge
                    if (moveY <= pts[1] + 50) {
                        // The bands are 50 px inside each edge, and each step scrolls 20 px.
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

    /**
     * Deletes each path in the given list (removeItemArray) on a worker, under that list's lock.
     * Each successful delete posts its own removal from notes and the tree, looked up by path when
     * it runs, so indices stay right as earlier rows disappear. Afterwards the loading view
     * closes, and the adapter returns to normal if selection was active when this was called. The
     * list is emptied last.
     */
    @SensorsDataInstrumented
    private fun deleteNotesOnClick(activity: BookshelfActivity, position: MutableList<String>, view: View) {
        // Read before the worker starts, because deleteNotes calls setMode(normal) right after
        // this returns and would already show normal here.
        val selection = activity.noteBookAdapter!!.mode == NoteBookAdapter.Mode.selection
        activity.showLoading()
        Utils.runInNewThread {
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
            Utils.runInUIThread {
                activity.dismissLoading()
                activity.noteBookAdapter!!.showFavorView(true)
                if (selection) {
                    activity.setMode(NoteBookAdapter.Mode.normal)
                }
            }
            synchronized(position) {
                position.clear()
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Lazy, so its first read caches the field found in exportNotesLayout. initExportNz reads it
     * only after inflating that layout; a read before then would cache null for good.
     */
    private val mNzPath: EditText? by lazy {
        exportNotesLayout?.findViewById(R.id.save_file_path) as? EditText
    }

    private val navController: SvgView by lazy {
        findViewById<SvgView>(R.id.nav_controller)
    }

    private val navMenuView: ViewGroup by lazy {
        findViewById<ViewGroup>(R.id.nav_menu)
    }
    /**
     * The current BookshelfMode, which is normal while _mode is still null.
     */
    private val mode: BookshelfMode
        get() = _mode ?: BookshelfMode.normal

    private val layoutNoteManager: Unit by lazy {
        listView?.layoutManager = LinearLayoutManager(this)
    }

    /**
     * Stops any scroll on the UI thread, then after 10 ms rebuilds notes on a worker with
     * sortNoteList while holding the list's lock. Because this runs off the main thread,
     * sortNoteList posts its own swap and refresh. isNeedUpdate adds one more full refresh, posted
     * 10 ms later.
     */
    private fun getFileInfoList(page: Int, isNeedUpdate: Boolean) {

        Utils.runInUIThread { listView?.stopScroll() }

        Utils.runInNewThread(10) {
            synchronized(notes) {
                sortNoteList()
                checkHuaweiRestoreNote = false

                XLog.dbg("udpate: $currentDir @ ${notes.size}, $isNeedUpdate")

                if (isNeedUpdate) {
                    notifyData(noteBookAdapter!!, notes)
                }
            }
        }
    }

    private fun showHuaweiRestoreDialog() {
        Utils.runInUIThread {
            val panelManager: PanelManager = BaseActivity.getActivatedPanelManager()
            HuaweiRestoreNotesDialog(panelManager, this).show()
        }
    }

    /**
     * Returns null for a negative or too-large index instead of throwing.
     */
    private fun getItem(ind: Int): String? {
        return if (ind < 0) null else {
            if (notes.size <= ind) null else notes[ind]
        }
    }

    private fun getNoteInfo(ind: Int): NoteInfo? {
        return getItem(ind)?.let { file ->
            NoteFileHelper.readNoteInfo(file)
        }
    }

    /**
     * Maps a saved ordinal back to a mode. Any value other than search, favor, histories or
     * recycled, including normal's 0, gives normal.
     */
    private fun getModeFromValue(value: Int): BookshelfMode {
        return when (value) {
            BookshelfMode.search.ordinal -> BookshelfMode.search
            BookshelfMode.favor.ordinal -> BookshelfMode.favor
            BookshelfMode.histories.ordinal -> BookshelfMode.histories
            BookshelfMode.recycled.ordinal -> BookshelfMode.recycled
            else -> BookshelfMode.normal
        }
    }

    private fun hideInputMethod(v: View) {
        val mInputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        mInputMethodManager?.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Does nothing when the dialog is already gone. Otherwise the hide animation plays on the
     * inner content, and the overlay becomes GONE only when it ends, so the animation stays
     * visible.
     */
    private fun hideExportDialog() {
        exportNotesLayout?.let {
            when(it.visibility) {
                View.GONE -> return
            }

            val hideAnim = AnimationUtils.loadAnimation(this, R.anim.dialog_hide)
            hideAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    it.visibility = View.GONE
                }
            })
            val content = it.findViewById<View>(R.id.content)
            content.startAnimation(hideAnim)
        }

    }

    /**
     * Moves the highlight in the tree. The previous row is deactivated and its name unbolded; the
     * new row is activated and bolded through the TextView's paint. Passing the same node twice
     * returns early.
     */
    private fun highlightNode(node: TreeNode) {
        if (node == preNode){
            return
        }

        preNode?.run {
            (viewHolder as NoteTreeItem).itemView?.isActivated = false
            val itemView = (viewHolder as NoteTreeItem).itemView
            val textView = itemView?.findViewById<TextView>(R.id.name)
            val textViewPaint =
                if (itemView != null && textView != null)
                    textView.paint
                else
                    null
            textViewPaint?.isFakeBoldText = false
        }

        (node.viewHolder as NoteTreeItem).itemView?.isActivated = true
        val itemView = (node.viewHolder as NoteTreeItem).itemView
        val textView = itemView?.findViewById<TextView>(R.id.name)
        val textViewPaint =
            if (itemView != null && textView != null)
                textView.paint
            else
                null
        textViewPaint?.isFakeBoldText = true

        preNode = node
    }

    /**
     * Plays the out animation built by triggerNewFileLyout. When it ends, the menu and backdrop
     * are hidden and the new-file button is enabled again; meanwhile the plus icon rotates back to
     * 0. Before any toggle the set is null and nothing happens.
     */
    private fun hideFloatMenu() {
        animationSetOut?.start()?:return
        animationSetOut!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                floatMenuLayout!!.visibility = View.GONE
                floatButton!!.setEnabled(true)
                floatBackgroundView?.visibility = View.GONE
            }
        })
        floatButton?.findRichPathByName("content")?.run {
            RichPathAnimator.animate(this).rotation(0f).start()
        }
    }

    /**
     * Handles a multi-file PDF result. The "import_more" extra holds a JSON list of FileInfo;
     * without it, false is returned and onActivityResult takes the single-file path. Each name
     * ending in "pdf", checked case-insensitively, is imported into currentDir on a worker and put
     * at the top of notes. The grid is told about the whole range once, at the end.
     */
    private fun importMorePDF(srcIntent: Intent): Boolean {
        val mi = srcIntent.getStringExtra("import_more") ?: return false

        val gson = Gson()
        val list: List<FileInfo> = gson.fromJson(mi, object : TypeToken<List<FileInfo?>?>() {}.type)

        Utils.runInNewThread {
            showLoading()
            var added = 0
            list.forEach { fi ->
                val path = fi.path
                XLog.dbg("pdf path: $path")
                val fileName: String = FileUtils.getFileName(path)
                if (fileName.lowercase().endsWith("pdf")) {
                    if (srcIntent.hasExtra("dir")) {
                        val dir = srcIntent.getStringExtra("dir")
                        val f = File(dir)
                        // The picker's folder is remembered as lastPdfDir only when it still
                        // exists; this repeats for every PDF in the list.
                        if (f.exists()) {
                            NoteBaseActivity.mUserData!!.lastPdfDir = dir
                            saveNoteUserData()
                        }
                    }

                    val pm = BaseActivity.getActivatedPanelManager() ?: return@forEach
                    val pdfPath = pm.noteFileManager.importPdf(path, currentDir, true)
                    if (pdfPath == null) {
                        return@forEach
                    } else {
                        synchronized(notes) {
                            // Each import goes to index 0, so the last file imported ends up
                            // first: with three files A, B and C, the list starts C, B, A.
                            notes.add(0, pdfPath)
                        }
                        added++
                    }
                }
            }
            Utils.runInUIThread {
                noteBookAdapter?.notifyItemRangeInserted(0, added)
                listView?.smoothScrollToPosition(0)
                hideFloatMenu()
                dismissLoading()
            }
        }

        return true
    }

    /**
     * Inflates the export overlay once into mainView, full size and hidden. The path field shows
     * the inner storage label while nzPath holds the real folder. The toolbar export entry fills
     * in a name and shows the overlay, and the folder button asks for a folder with request code
     * 3. Confirm refuses an existing file and otherwise exports on a worker.
     */
    private fun initExportNz() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        exportNotesLayout = inflater.inflate(R.layout.mobile_exprot_nz_layout, null) as ViewGroup
        exportNotesLayout!!.visibility = View.GONE

        val lp =
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        mainView?.addView(exportNotesLayout, lp)

        val content = exportNotesLayout!!

        mNzName = content.findViewById<View>(R.id.save_file_name) as EditText
        val confirm = content.findViewById<Button>(R.id.confirm)
        val tip = content.findViewById<View>(R.id.tips_text) as TextView
        tip.visibility = View.GONE
        mNzPath?.setText(resources.getText(R.string.inner_storage))
        nzPath = PadActivity.ROOT_DIR
        mNzName!!.filters = fileNameInputFilters

        mNzName?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                tip.visibility = View.GONE
                confirm.isEnabled = !s.isNullOrEmpty()
                // Keeps nzName in step with the field. An empty field disables confirm, so the
                // bare ".np" it would give is never exported.
                nzName = "$s.np"
            }
        })
        content.setOnClickListener{
            hideExportDialog()

            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }
        // a single selected note gives its own name to the export file, several notes their folder's name
        noteExportLayout!!.setOnClickListener {
            val curTime = System.currentTimeMillis()
            val date = Date(curTime)
            // Builds a default name from the time: k is the hour from 1 to 24, mm the zero-padded
            // minute and s the unpadded second, so 09:05:07 gives "9-05_7".
            val formatter = SimpleDateFormat("k-mm_s")
            var nzName: String? = formatter.format(date)
            if (selectedNotes.isNotEmpty()) {
                if (selectedNotes.size == 1) {
                    val file = File(selectedNotes[0])
                    XLog.dbg("file: ${file.exists()}")
                    if (file.exists()) {
                        if(file.isFile) {
                            NoteFileHelper.readNoteInfo(file.absolutePath)?.run { nzName = this.name }
                        } else {
                            nzName = file.name
                        }
                    }
                } else {
                    // A null parent leaves nzName null, which becomes "note" below.
                    nzName = File(selectedNotes.first()).parentFile?.name
                }
            }
            nzName = if (nzName == null) "note" else nzName
            mNzName?.setText(nzName)
            this.nzName = "$nzName.np"
            showExportDialog()

            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }
        val mNzPathSelectView = content.findViewById<View>(R.id.file_path_select)
        mNzPathSelectView.setOnClickListener {
            startActivityForResult(Intent("britefen.intent.action.SELECT_PATH"), 3)

            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }

        val back = content.findViewById<View>(R.id.back)
        back.setOnClickListener {
            hideExportDialog()

            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }
        confirm.setOnClickListener { v ->
            var nzFile = ""
            // Joins folder and name with exactly one separator, whether or not nzPath ends in one.
            nzFile = (if(nzPath.endsWith("/")) nzPath + nzName else "$nzPath/$nzName")

            // Replace the mNzPath "Inner Storage" to ROOT_DIR. if user don't modify the path
            val innerStorage = resources.getString(R.string.inner_storage)
            if (nzFile.contains(innerStorage)) {
                nzFile = nzFile.replace(innerStorage, PadActivity.ROOT_DIR)
            }
            val file = File(nzFile)
            // An existing file is never overwritten: the tip shows and the dialog stays open.
            if (file.exists()) {
                tip.visibility = View.VISIBLE

                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return@setOnClickListener
            }

            showLoading()

            Utils.runInNewThread {
                exportNzAction(nzFile)
            }

            SensorsCollection.exportNote("以np文件分享")

            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }

    /**
     * 导出nz文件
     */
    private fun exportNzAction(newPath: String) {
        // Runs on a worker and packs all selected notes into one file at newPath. The export reads
        // selectedNotes before the posted reset leaves selection mode, which empties them.
        XLog.dbg("newPath: $newPath")
        NoteListUtils.exportNotes(selectedNotes, newPath)
        Utils.runInUIThread {
            dismissLoading()
            hideExportDialog()
            noteBookAdapter!!.showFavorView(true)
            noteActionLayout!!.visibility = View.GONE
            setMode(NoteBookAdapter.Mode.normal)
        }
    }

    /**
     * Builds the folder tree in two passes on workers. The first lists only the top-level folders
     * (depth 0) and attaches the view quickly. The second parses the whole hierarchy, swaps in the
     * new root, reattaches the view, and expands and highlights currentDir's node. rootNode refers
     * to the root of whichever pass finished last. The rest wires the tree's clicks, the width
     * handle, and the show, hide and collapse-all buttons.
     */
    private fun initNoteTreeView() {
        val treeView = AndroidTreeView(applicationContext, TreeNode.root())
        noteTreeView = treeView
        val contentView  = findViewById<FrameLayout>(R.id.note_tree)
        contentView?.removeAllViews()
        val root = TreeNode(PanelManager.NOTE_FILE_DIR).root
        treeView.setRoot(root)
        val mainRoot = TreeNode(PanelManager.NOTE_FILE_DIR)
        mainRoot.viewHolder = NoteTreeItem(this, treeView)

        Utils.runInNewThread {
            XLog.dbg("init tree")
            // Depth 0 adds the children of the note root but does not recurse into them.
            root.addChild(parseNote(PanelManager.NOTE_FILE_DIR, treeView, mainRoot,0))
            XLog.dbg("init tree 2")
            rootNode = mainRoot
            Utils.runInUIThread {
                contentView.addView(treeView.view)
                XLog.dbg("###1")
                treeView.setDefaultAnimation(false)
                treeView.setUseAutoToggle(false)
                XLog.dbg("###2")
                findViewById<RelativeLayout>(R.id.rv_tree_layout).let {
                    // Tree visibility comes from the saved isShowCatalogInBookshelf flag. When the
                    // tree is shown, the columns are recounted after 5 ms, since the list width
                    // may have changed.
                    it.visibility = if (mUserData?.isShowCatalogInBookshelf == true) View.VISIBLE else View.GONE
                }
                XLog.dbg("show>>>")
                if (findViewById<RelativeLayout>(R.id.rv_tree_layout).visibility == View.VISIBLE) {
                    Utils.runInUIThread(5) {
                        updateItemSpace()
                    }
                }
                Utils.runInNewThread {
                    val treeNode2 = TreeNode(PanelManager.NOTE_FILE_DIR).root
                    val mainRoot2 = TreeNode(PanelManager.NOTE_FILE_DIR)
                    mainRoot2.viewHolder = NoteTreeItem(this, treeView)

                    treeNode2.addChild(parseNote(PanelManager.NOTE_FILE_DIR, treeView, mainRoot2, Integer.MAX_VALUE))
                    Utils.runInUIThread {
                        rootNode = mainRoot2
                        treeView.setRoot(treeNode2)
                        contentView.removeAllViews()
                        contentView.addView(treeView.view)
                        // Here findNode falls back to rootNode for the note root path. rootNode
                        // already equals mainRoot2, because it was assigned just above.
                        val node = findNode(mainRoot2, currentDir)
                        if (node != null) {
                            expandNode(node)
                            highlightNode(node)
                        }
                    }
                }
            }
        }
        // Tapping the highlighted node while it is expanded collapses it; any other tap expands
        // it. Choosing a different folder leaves selection, returns to normal mode and reloads.
        treeView.setDefaultNodeClickListener { node, value ->
            XLog.dbg(value.toString())
            if (node.isExpanded && preNode == node) {
                collapseNode(node)
            } else {
                expandNode(node)
            }
            if (value != currentDir) {
                currentDir = value as String
                if (noteBookAdapter?.mode == NoteBookAdapter.Mode.selection) {
                    backToParent()
                }
                setMode(BookshelfMode.normal)
                update()
            }
        }
        treeView.setDefaultNodeLongClickListener { node, value ->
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
            // Returning true consumes the long click, including on the root, where no drag starts.
            true
        }


        val llTreeLayout = findViewById<View?>(R.id.ll_tree_layout)
        val svSlide = findViewById<SvgView>(R.id.sv_slide)
        val dialogMinWidth =
            resources.getDimensionPixelOffset(R.dimen.note_book_tree_width)
        svSlide.setOnClickListener { v -> SensorsDataAutoTrackHelper.trackViewOnClick(v) }
        // Resizes the tree panel with the handle. Each move adds the x distance since the last
        // event: dispatchTouchEvent sets downX on down, and this handler moves it forward. The
        // width is clamped between one and three times note_book_tree_width; with a 200 px
        // minimum, 550 + 80 = 630 is clamped to 600. The columns are recounted after every step.
        svSlide.setOnTouchListener(View.OnTouchListener { v, event ->
            if (llTreeLayout == null) {
                return@OnTouchListener true
            }
            if (event.action == MotionEvent.ACTION_MOVE) {
                val moveX = event.rawX - downX
                event.rawY
                val layoutParams = llTreeLayout.layoutParams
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
            true
        })
        // The catalog button's paths use the theme colour while the tree is shown and icon_color1
        // while it is hidden. The starting colour follows the saved preference after 5 ms.
        val allLineRichPaths = findViewById<SvgView>(R.id.sv_note_tree).findAllRichPaths()
        Utils.runInUIThread(5) {
            val themeColor = if(mUserData != null && mUserData!!.isShowCatalogInBookshelf) SkinManager.getThemeColor(this)
            else getColor(R.color.icon_color1)
            for (path in allLineRichPaths) {
                path.setFillColor(themeColor)
            }
        }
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
                // Stores the new visibility in the user data and saves it, so the next start
                // restores it.
                it.isShowCatalogInBookshelf = findViewById<RelativeLayout>(R.id.rv_tree_layout).visible()
            }
            saveNoteUserData()
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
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
     * Recounts the grid columns after the tree panel changes width: count = floor((width - item) /
     * (item + 2 * padding)) + 1, at least 1, with item and padding scaled by bookScale. For
     * example, a 1000 px list with 200 px items and 20 px padding gives floor(800 / 240) + 1 = 4.
     * Unlike updateGridLayouts, it leaves the item spacing unchanged.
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

    /**
     * The sort button toggles one SortDialog, which is kept for reuse after its first show.
     */
    private fun initSortButton() {
        noteSort = findViewById<SvgView?>(R.id.note_sort)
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
     * Runs once, 30 ms after the list area's first layout, and wires every widget. The toolbar
     * views are found before setToolbarEnable, which dereferences them. The adapter is built
     * before it is given a scale and a click listener. It then sets currentDir if none was saved,
     * starts the first load, sets up export, search and the side menu, picks a cloud sync driver
     * and registers the note change listener.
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

        // showSplit builds the split popup now. Nothing is selected at this point, so its buttons
        // do nothing until the popup is built again.
        showSplit()

        findViewById<View>(R.id.note_split_layout).setOnClickListener { onSplitClick(it) }

        noteCover?.setOnClickListener { onCoverClick(it) }

        noteDetails?.setOnClickListener { onInfoClick(it) }

        // shared by the copy and move entries
        val mMenuClickListener = View.OnClickListener { onCopyClick(it) }

        noteRestore?.setOnClickListener { onNoteRestoreClick(it) }
        noteCopyLayout?.setOnClickListener(mMenuClickListener)
        noteMoveLayout?.setOnClickListener(mMenuClickListener)

        notePaste?.setOnClickListener { onPasteClick(it) }

        pasteOrMoveCancel?.setOnClickListener { onCancelPasteClick(it) }

        noteImport = view.findViewById<View>(R.id.note_import) as LinearLayout
        importA4 = view.findViewById<View>(R.id.import_a4) as LinearLayout
        noteSelect = view.findViewById<View>(R.id.note_select) as SvgView

        floatButton = view.findViewById<View>(R.id.new_file) as RichPathView
        floatMenuLayout = view.findViewById<View>(R.id.new_file_layout) as View
        mNewNote = view.findViewById<View>(R.id.new_note_layout) as View
        mNewFolder = view.findViewById<View>(R.id.new_folder_layout) as View

        noteActionLayout = view.findViewById<LinearLayout>(R.id.note_action_layout)

        noteSelect!!.setOnClickListener { onSelectToggleClick(it) }
        view.findViewById<View?>(R.id.close_note_action)?.setOnClickListener { onCancelSelectClick(it) }
        noteImport!!.setOnClickListener { onImportNoteClick(it) }
        importA4!!.setOnClickListener { onNewA4NoteClick(it) }

        view.findViewById<View>(R.id.import_pdf).setOnClickListener { onImportPdfClick(it) }

        noteDeleteLayout!!.setOnClickListener { deleteSelectedClick(this, it) }

        noteShareLayout!!.setOnClickListener { shareSelectedClick(this, it) }

        floatButton!!.setOutlineProvider(OvalOutlineProvider())
        floatButton!!.setOnClickListener { newFileClick(this, it) }

        listView = view.findViewById<View>(R.id.list_view) as RecyclerView

        // Builds the layout manager, the adapter and drag support; the adapter must exist before
        // the calls below.
        setupGridVerticalRecyclerView(itemsView!!.width, itemsView!!.height)
        mediaFileTool = MediaFileTool(applicationContext, 4)
        noteBookAdapter!!.scale = NoteBaseActivity.mUserData!!.bookScale
        noteBookAdapter!!.setOnItemClickListener(object : NoteBookAdapter.OnItemClickListener {

            override fun onItemClicked(position: Int, path: String) {
                // Taps are ignored while an item is being dragged. Inside the object expression,
                // this is the listener itself, so item taps and favourite taps are serialized on
                // it.
                if (dragingItem) {
                    return
                }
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
        // Without a saved folder, the list opens on the folder of the note in the active panel
        // manager when that note lies in the note directory. Otherwise it opens on the note root
        // without its trailing separator.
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

        // The first load, started 1 ms later on a worker.
        Utils.runInNewThread(1) { refreshTask(this, it) }

        initExportNz()

        floatBackgroundView = view.findViewById(R.id.float_background)
        floatBackgroundView!!.setOnClickListener { hideFloatMenuClick(this, it) }

        searchView = view.findViewById(R.id.search_view)
        cleanAllIcon = view.findViewById(R.id.clean_all)
        cleanAllIcon?.setOnClickListener { cleanClick(this, it) }

        searchResult = view.findViewById(R.id.search_result)
        searchIcon = view.findViewById(R.id.ic_search)
        searchAni = view.findViewById(R.id.ic_search_ani)
        searchBox = view.findViewById(R.id.search_rv)
        val searchEdit = view.findViewById<EditText>(R.id.et_search)
        val cleanView = view.findViewById<View>(R.id.action_clear)
        searchAnima = searchBox!!.findViewById(R.id.search_ani)
        searchIcon?.setOnClickListener { searchClick(this, it) }

        searchEdit.setOnEditorActionListener(EnterListenter)
        cleanView.setOnClickListener { searchCloseClick(searchEdit, this, it) }
        // Handler for the search view's own submit. Unlike searchListenter, it runs the 40-second
        // wait inside the synchronized block and calls HandwritingIndex.init() instead of
        // startSearch().
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // True for a null or empty query, so both return without searching.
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
                    stopSearch = true
                    // wait up to 40 seconds for the previous search to finish
                    synchronized(searchEnd as Any) {
                        var i = 40
                        while (i > 0 && !searchEnd) {
                            Thread.sleep(1000)
                            i--
                        }
                        searchEnd = false
                    }

                    stopSearch = false

                    HandwritingIndex.init()
                    if (Utils.isZh(applicationContext) && !HandwritingIndex.isReady()) {
                        showToast(R.string.handwriting_index_not_realdy)
                    }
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

                // Closing the search view asks the running search to stop.
                stopSearch = true
            }
        })


        favorItem = view.findViewById(R.id.favorites)
        favorItem!!.setOnClickListener { favorClick(this, it) }

        historiesItem = view.findViewById(R.id.histories)
        historiesItem!!.setOnClickListener { historyClick(this, it) }

        val backupInfo = view.findViewById<View>(R.id.notification)
        backupInfo.setOnClickListener { v -> backupClick(this, v) }
        showBackupInfoNotice(backupInfo)

        val returnToNote = view.findViewById<View>(R.id.back_to_note)

        if (returnToNote != null) {
            // The back-to-note button shows only when this screen was not opened as the app's
            // root.
            if (asMain) {
                returnToNote.hide()
            } else {
                returnToNote.show()
                returnToNote.setOnClickListener { backClick(this, it) }
            }
        }

        recycledItem = view.findViewById(R.id.recycled)
        recycledItem!!.setOnClickListener { recycledClick(this, it) }

        allNoteItem = view.findViewById(R.id.all_note)
        allNoteItem!!.setOnClickListener { refreshClick(this, it) }
        allNoteItem?.isActivated = true

        cloudView = view.findViewById(R.id.cloud)
        cloudTextView = view.findViewById(R.id.cloud_text)

        // Picks the sync driver from the stored cloud server. If cloud sync is already enabled,
        // only the label and hint change. Otherwise a Huawei account connects through
        // HuaweiAuthHelper. A server that LegacySyncClient supports, or one that BaiduSyncManager
        // recognises, is handed the stored credentials. Any other server gets a NetDiskClient that
        // logs in on a worker through syncTask. An empty server leaves sync off.
        val data = NoteBaseActivity.mUserData
        if (data != null) {
            XLog.dbg("all note: " + data.getCloudServer())
            if (NoteSyncHelper.isCloudEnabled()) {
                if (cloudTextView != null) {
                    cloudTextView!!.setText(R.string.network_disk_sync)
                }
                showCloudColorInfo(cloudView)

            } else if (data.getCloudServer().isNotEmpty()) {
                if (HuaweiAuthHelper.isHuawei(data.cloudServer)) {
                    XLog.dbg("drive huawei")
                    val driver = HuaweiAuthHelper()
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
                    driver.token = data.cloudUser
                    driver.uid = data.cloudPwd
                    NoteSyncHelper.setSyncDriver(driver, applicationContext)
                    if (cloudTextView != null) {
                        cloudTextView!!.setText(R.string.network_disk_sync)
                    }
                } else {
                    val request = NetDiskClient()
                    request.setTarget(NetDiskClient.Target.Server(data.cloudServer, "/\u4eab\u505a\u7b14\u8bb05"))

                    Utils.runInNewThread { syncTask(request, this, data, it) }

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

        // The status icon spins only if a sync is already running when the screen opens. The note
        // change listener is registered only when a panel manager exists.
        cloudStatusView = view.findViewById(R.id.cloud_status)
        cloudSyncRichPath = cloudStatusView!!.findRichPathByName("circle")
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

        findViewById<View>(R.id.open_note_layout)?.hide()

        val sideMenuView = findViewById<View>(R.id.side_menu)
        sideMenuView.setOnClickListener { v -> sideMenuClick(this, v) }

        navController.setOnClickListener { v -> onNavExtendClick(v) }

        findViewById<View>(R.id.note_scale).setOnClickListener { v -> onScaleClick(v) }

        initSortButton()
    }


    private val animationDuration = 250L

    /**
     * Toggles the nav menu between labelled and icon-only and saves the choice, which onCreate
     * restores.
     */
    @SensorsDataInstrumented
    private fun onNavExtendClick(view: View) {
        if (navExtend) {
            showLessNavMenu()
            mUserData!!.isShowBookshelfMoreMenu = false
        } else {
            showMoreNavMenu()
            mUserData!!.isShowBookshelfMoreMenu = true
        }
        saveNoteUserData()

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onScaleClick(view: View) {
        hideFloatMenu()
        showNoteScaleWindow(view)

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Inflates both split layouts and shows the one matching the orientation, but wires the
     * buttons of both. Each button opens the first selected note in split: left and above use the
     * start side, right and below the end side. With no selection they do nothing.
     */
    @SensorsDataInstrumented
    private fun onSplitClick(view: View) {
        val inflater = LayoutInflater.from(this)
        val layout = inflater.inflate(R.layout.split_layout, null) as ViewGroup
        val verticalLayout = inflater.inflate(R.layout.split_vetical_layout, null) as ViewGroup

        if (isLandscape) {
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
     * Opens the cover dialog for each selected path. The dialog and its confirm listener are made
     * only once, for the first path. setToolbarEnable shows the cover entry only when exactly one
     * note is selected.
     */
    @SensorsDataInstrumented
    private fun onCoverClick(view: View) {
        SensorsCollection.eventViewClick(view, "封面")

        for (selectPath in this.selectedNotes) {
            XLog.dbg("selectPath = $selectPath")

            if (coverSelectDialog == null) {
                coverSelectDialog = CoverSelectDialog(this)
                coverSelectDialog!!.setOnConfirmListener(CoverConfirmListener(this, selectPath))
            }

            coverSelectDialog?.setOnDismissListener { onCoverDismiss(it) }
            coverSelectDialog!!.showDialog(selectPath)
        }

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun onCoverDismiss(it: DialogInterface) {
        coverSelectDialog = null
    }

    /**
     * Shows the details of the first selected note; the entry is visible only when exactly one
     * note is selected.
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
     * Copies the selection into pasteNotes and decides copy or move by which toolbar view was
     * tapped. It then swaps the right menu for the paste bar and leaves selection, which empties
     * selectedNotes; pasteNotes keeps the paths for the later paste. With nothing selected, only
     * the click is tracked.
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

            val animatorSet = AnimatorSet()

            // The paste bar slides in from one toolbar icon width to the right, over 500 ms after
            // a 250 ms delay.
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

        setMode(NoteBookAdapter.Mode.normal)

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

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

        Utils.runInUIThread {
            onCopyMoveFinished(success, toDir, it)
        }

    }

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

    @SensorsDataInstrumented
    private fun onPasteClick(view: View) {
        notePaste(pasteNotes, fileOperationCopy)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Hides the paste bar. pasteNotes is kept until the next copy or move replaces it.
     */
    @SensorsDataInstrumented
    private fun onCancelPasteClick(view: View) {
        pasteOrMove?.visibility = View.GONE
        rightMenu?.visibility = View.VISIBLE
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * The select button closes the new-file menu first, then toggles selection mode.
     */
    @SensorsDataInstrumented
    private fun onSelectToggleClick(view: View) {
        hideFloatMenu()
        if (isSelectionMode) {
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

    /**
     * Opens the file picker, limited to .np files, with request code 4. onActivityResult passes
     * the chosen file to unpackFile on a worker. A failure to open the picker is logged.
     */
    @SensorsDataInstrumented
    private fun onImportNoteClick(view: View) {
        SensorsCollection.eventViewClick(view, "导入笔记")

        if (isSelectionMode) {
            val adapter = noteBookAdapter!!
            noteBookAdapter!!.mode = NoteBookAdapter.Mode.selection
            adapter.showFavorView(true)
            noteActionLayout!!.visibility = View.GONE
            setToolbarEnable(false)
            notifyData(adapter, notes)
        }

        try {
            val intent = Intent()

            val cName = ComponentName(this, MobileFileSelectActivity::class.java)
            intent.component = cName

            intent.putExtra("select_items", MobileFileSelectActivity.SELECT_ITEM_OTHERS)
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
     * Type 10 marks an A4 request: newFile titles the dialog for A4 and creates a limited note of
     * the A4 page size. Any exception is dropped without a message.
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


    @SensorsDataInstrumented
    private fun onImportPdfClick(view: View) {
        SensorsCollection.eventViewClick(view, "导入PDF")

        showImportPdfSelector()

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }
    /**
     * False while the adapter does not exist yet.
     */
    private val isSelectionMode: Boolean
        get() {
            val adapter = noteBookAdapter ?: return false
            return adapter.mode == NoteBookAdapter.Mode.selection
        }

    /**
     * The entry is disabled while nothing is selected, and a tap on it is then ignored.
     */
    private fun deleteSelectedClick(activity: BookshelfActivity, view: View) {
        if (view.isEnabled) activity.deleteNotes(view, activity.selectedNotes)
    }

    /**
     * When the first selected path is a regular file, shares all selected paths on a worker; when
     * the first is a folder, a toast is shown instead. The loading view closes once sharing
     * returns.
     */
    private fun shareSelectedClick(activity: BookshelfActivity, view: View) {
        if (!view.isEnabled) return
        synchronized(activity.selectedNotes) {
            val firstNote = activity.selectedNotes[0] ?: return

            val firstNoteFile = File(firstNote)
            if (firstNoteFile.exists() && firstNoteFile.isFile) {
                activity.showLoading()
                Utils.runInNewThread { _: Any? ->
                    shareFile(activity.applicationContext, activity.selectedNotes)
                    SensorsCollection.shareNote("以np文件分享")
                    Utils.runInUIThread { activity.dismissLoading() }
                }
            } else {
                activity.showToast(R.string.unable_to_share_folder)
            }
        }
    }

    private fun newFileClick(activity: BookshelfActivity, view: View) {
        activity.triggerNewFileLyout()
    }

    /**
     * A full reload; update() defaults force to true anyway.
     */
    private fun refreshTask(activity: BookshelfActivity, view: Any?) {
        activity.update(true)
    }

    /**
     * A tap on the backdrop closes the new-file menu if it is open, and always hides the backdrop.
     */
    private fun hideFloatMenuClick(activity: BookshelfActivity, view: View) {
        activity.floatMenuLayout?.let {
            if (it.visibility == View.VISIBLE) {
                activity.triggerNewFileLyout()
            }
            activity.floatBackgroundView!!.visibility = View.GONE
        }
    }

    /**
     * Asks for confirmation before emptying the recycle bin or the history listing, with the
     * message chosen by the mode. The clean icon is visible only in those two modes.
     */
    private fun cleanClick(activity: BookshelfActivity, view: View) {
        val messageDialog = MessageDialog(activity)
        if (activity.mode == BookshelfMode.recycled) {
            messageDialog.setMessage(R.string.confirm_clean_recycled_all)
        } else {
            messageDialog.setMessage(R.string.confirm_clean_histories_all)
        }
        messageDialog.setButtonLeftOnClickListener(R.string.cancel) { cancelCleanClick(messageDialog, it) }
        messageDialog.setButtonRightOnClickListener(R.string.confirm) {
            confirmCleanClick(
                messageDialog,
                activity,
                it
            )
        }
        messageDialog.show()
    }

    private fun cancelCleanClick(messageDialog: MessageDialog, view: View) {
        messageDialog.dismiss()
    }

    /**
     * Cleans on a worker. The list is emptied only if a clean actually ran, which needs the mode
     * to still be recycled or histories. The grid is refreshed either way.
     */
    private fun confirmCleanClick(
        messageDialog: MessageDialog,
        activity: BookshelfActivity,
        view: View
    ) {
        messageDialog.dismiss()
        activity.showLoading()
        Utils.runInNewThread { _: Any? ->
            var cleaned = false
            if (activity.mode == BookshelfMode.recycled) {
                NoteFileHelper.cleanRecycledNotes()
                cleaned = true
            } else if (activity.mode == BookshelfMode.histories) {
                NoteFileHelper.cleanHistoryNotes()
                cleaned = true
            }
            Utils.runInUIThread {
                activity.dismissLoading()
                if (cleaned) activity.notes.clear()
                activity.noteBookAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Only opens the search box; the search itself starts from the keyboard action or the search
     * view.
     */
    private fun searchClick(activity: BookshelfActivity, view: View) {
        SensorsCollection.eventViewClick(view, "搜索笔记")
        activity.hideFloatMenu()
        activity.searchBox!!.show()
    }

    /**
     * The clear button works in two steps. If the field has text, it clears it and stops the
     * search; if the field is empty, it hides the search box.
     */
    private fun searchCloseClick(
        searchText: EditText,
        activity: BookshelfActivity,
        view: View
    ) {
        if (searchText.text.toString().isNotEmpty()) {
            searchText.setText("")
            activity.stopSearch = true
        } else {
            activity.searchBox!!.visibility = View.GONE
        }
    }

    /**
     * Returns if favourites are already shown or loading. The grid is emptied at once, then a
     * worker lists favourites across the whole note directory. Back on the UI thread they replace
     * notes, sortNoteList(true) sorts them in place, and the mode switches. Because sortNoteList
     * runs on the main thread here, it swaps notes without notifying, so the notify follows right
     * after.
     */
    private fun favorClick(activity: BookshelfActivity, view: View) {
        SensorsCollection.eventViewClick(view, "收藏夹")
        activity.hideFloatMenu()
        if (activity.mode == BookshelfMode.favor) return
        if (activity.listingFavor.get()) return
        activity.listingFavor.set(true)
        activity.notes.clear()
        activity.noteBookAdapter?.notifyDataSetChanged()

        Utils.runInNewThread { _: Any? ->
            val favor = NoteFileHelper.listFavorNotes(PanelManager.NOTE_FILE_DIR)
            Utils.runInUIThread {
                activity.listingFavor.set(false)
                activity.notes.clear()
                activity.notes.addAll(favor)
                activity.sortNoteList(true)
                activity.noteBookAdapter?.notifyDataSetChanged()
                activity.searchView!!.closeSearch()
                activity.setMode(BookshelfMode.favor)
            }
        }
    }

    /**
     * Lists the automatic history copies on a worker and shows them, unsorted, in history mode.
     * Returns if that mode is already shown.
     */
    private fun historyClick(activity: BookshelfActivity, view: View) {
        SensorsCollection.eventViewClick(view, "历史自动备份")
        activity.hideFloatMenu()
        if (activity.mode == BookshelfMode.histories) {
            return
        }
        Utils.runInNewThread { _: Any? ->
            val favor = NoteFileHelper.listHistoryNotes()
            Utils.runInUIThread {
                activity.notes.clear()
                activity.notes.addAll(favor)
                activity.noteBookAdapter?.notifyDataSetChanged()
                activity.setMode(BookshelfMode.histories)
            }
        }
    }

    private fun backupClick(activity: BookshelfActivity, view: View) {
        SensorsCollection.eventViewClick(view, "备份所有笔记")
        val dialog: Dialog = BackupNotesDialog(activity)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun backClick(activity: BookshelfActivity, view: View) {
        SensorsCollection.eventViewClick(view, "返回笔记")
        activity.finish()
    }

    /**
     * Lists recycled notes on a worker, sorts them in place and shows them in recycled mode.
     * Returns if that mode is already shown.
     */
    private fun recycledClick(activity: BookshelfActivity, view: View) {
        SensorsCollection.eventViewClick(view, "回收站")
        activity.hideFloatMenu()
        if (activity.mode == BookshelfMode.recycled) {
            return
        }
        Utils.runInNewThread { _: Any? ->
            val favor = NoteFileHelper.listRecycledNotes()
            Utils.runInUIThread {
                activity.notes.clear()
                activity.notes.addAll(favor)
                activity.sortNoteList(true)
                activity.noteBookAdapter?.notifyDataSetChanged()
                activity.setMode(BookshelfMode.recycled)
            }
        }
    }

    /**
     * From any other listing, returns to normal mode and reloads currentDir. Already in normal
     * mode, it only redraws the grid without reading the disk.
     */
    private fun refreshClick(activity: BookshelfActivity, view: View) {
        Utils.runInUIThread {
            if (activity.mode != BookshelfMode.normal) {
                activity.setMode(BookshelfMode.normal)
                activity.update()
            } else {
                activity.notifyData(activity.noteBookAdapter!!, activity.notes)
            }
        }
    }

    // Signs in with the stored cloud account, then hands the sync manager on to the sync helper.
    private fun syncTask(sync: SyncManager, activity: BookshelfActivity, info: NoteUserData, view: Any?) {
        sync.login(
            activity,
            info.cloudUserDecrypt,
            info.cloudPasswordDecrypt
        )
        NoteSyncHelper.startSync(sync, activity)
    }

    private fun sideMenuClick(activity: BookshelfActivity, view: View) {
        activity.showSideMenu()
    }

    private fun collectAction(
        activity: BookshelfActivity,
        ivMoreAction: Lazy<SvgView>,
        collectAction: Lazy<ViewGroup>
    ) {
        ivMoreAction.value.setVectorDrawable(R.drawable.ic_left_collect)
        activity.actionMore = false
        // 收起所有按钮
        for (view in collectAction.value.children) {
            if (view is ViewGroup) {
                view.hide()
            }
        }
    }

    private fun extendAction(
        activity: BookshelfActivity,
        ivMoreAction: Lazy<SvgView>,
        collectAction: Lazy<ViewGroup>
    ) {
        ivMoreAction.value.setVectorDrawable(R.drawable.ic_left_extend)
        activity.actionMore = true
        // 展开所有按钮
        for (view in collectAction.value.children) {
            if (view.id == R.id.user_manual) {
                continue
            }
            if (view is ViewGroup) {
                view.show()
            }
        }
    }


    /**
     * The new-file dialog is inflated on the first newFile call and reused; only its text watcher
     * is replaced each time.
     */
    private lateinit var setNewFileLayout: View
    private lateinit var mFileName: EditText
    private lateinit var mTitle: TextView
    private lateinit var mTipsText: TextView
    private lateinit var mConfirm: Button
    private var mFileNameWatcher: TextWatcher? = null

    /**
     * Shows the name dialog for a new note (isNote) or folder in currentDir. The previous watcher
     * is removed before the field is reset, so its closure does not run. Folder names are filtered
     * and checked for path characters; note names are not filtered. Confirm creates the folder if
     * the name is free, or creates and opens the note.
     */
    private fun newFile(isNote: Boolean, file: FileInfo?) {
        if (!::setNewFileLayout.isInitialized) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            )
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            setNewFileLayout = inflater.inflate(R.layout.new_note_layout, null).also {
                it as ViewGroup
            }
            mFileName = setNewFileLayout.findViewById(R.id.note_name)
            mTipsText = setNewFileLayout.findViewById(R.id.tips_text)
            mTitle = setNewFileLayout.findViewById(R.id.title)
            mConfirm = setNewFileLayout.findViewById(R.id.confirm)
        }
        mFileNameWatcher?.let { mFileName.removeTextChangedListener(it) }
        mFileName.setText("")
        mConfirm.isEnabled = true
        noteName = ""
        val dialog = DialogUtils.showDialog(this, setNewFileLayout,
                resources.getDimensionPixelOffset(R.dimen.dialog_margin_top)) {
        }

        if (isNote) {
            if (file != null && file.type == 10) {
                mTitle.text = resources.getString(R.string.create_a4_page)
                mFileName.hint = resources.getString(R.string.create_a4_page)
                mFileName.setText(R.string.create_a4_page)
                noteName = mFileName.text.toString()
            } else {
                mTitle.text = resources.getString(R.string.create_new_note)
                mFileName.hint = resources.getString(R.string.create_new_note)
                mFileName.setText(R.string.create_new_note)
                mFileName.setText(R.string.create_new_note)
                noteName = mFileName.text.toString()
            }
            mFileName.setFilters(arrayOf<InputFilter>())
        } else {
            mFileName.filters = getFileNameInputFilters()
            mTitle.text = resources.getString(R.string.create_new_folder)
            mFileName.hint = resources.getString(R.string.create_new_folder)
            mFileName.setText(R.string.create_new_folder)
            noteName = mFileName.text.toString()
        }

        mFileName.requestFocus()
        mFileName.selectAll()

        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                mTipsText.visibility = View.GONE
                mConfirm.isEnabled = true
                noteName = mFileName.text.toString()
                if (noteName == resources.getString(R.string.create_new_folder) || noteName.equals(R.string.create_new_note) || noteName.equals(R.string.create_a4_page)) {
                    mConfirm.isEnabled = true
                }
                // An empty name disables confirm.
                if (noteName.isEmpty() || noteName == "") {
                    mConfirm.isEnabled = false

                } else {
                    XLog.dbg("isNote: $isNote")
                    // folder names must not contain characters reserved in file paths
                    if (!isNote && (noteName.contains("\\") || noteName.contains("/") ||
                            noteName.contains(":") || noteName.contains("*") ||
                            noteName.contains("?") || noteName.contains("\"") || noteName.contains(">") ||
                            noteName.contains("<") || noteName.contains("|") ||
                            noteName.contains("."))
                    ) {
                        mConfirm.isEnabled = false

                    } else {
                        noteName = mFileName.text.toString()
                        mConfirm.isEnabled = true

                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        }
        mFileNameWatcher = watcher
        mFileName.addTextChangedListener(watcher)

        mConfirm.setOnClickListener {
            val currentDir = currentDir
            noteName = noteName.trim()
            // Joins currentDir and the name with one separator, by checking the folder's last
            // character.
            val newPath = if (currentDir.substring(
                            this.currentDir.length - 1,
                            this.currentDir.length
                    ) == "/"
            ) {
                "$currentDir$noteName"
            } else {
                "$currentDir/$noteName"
            }
            val f = File(newPath)
            XLog.dbg("newPath: $newPath")

            // A folder needs a name not yet in use; otherwise the tip shows and the dialog stays
            // open. A note goes ahead without that check.
            if ((!f.exists() && !isNote) || isNote) {

                dialog.dismiss()
                mTipsText.visibility = View.GONE

                val panelMgr = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener

                if (isNote) {
                    // Without a FileInfo the note is type 7. Type 10 (A4) gives a limited note
                    // with the FileInfo's width and height; anything else gives an infinite note.
                    val finalFile = file ?: FileInfo().also { fileInfo ->
                        fileInfo.type = 7
                    }
                    finalFile.parentPath = FileUtils.getParentPath(newPath)
                    finalFile.name = noteName

                    val noteInfo = NoteInfo()
                    if (finalFile.type == 10) {
                        noteInfo.type = NoteInfo.NoteType.limited
                        noteInfo.width = finalFile.width.toFloat()
                        noteInfo.height = finalFile.height.toFloat()
                    } else {
                        noteInfo.type = NoteInfo.NoteType.infinite
                    }
                    noteInfo.name = noteName
                    val note: Note?

                    val curNotePath = panelMgr.notePath
                    // Any note open in the panel manager is closed before the new one is created.
                    if (curNotePath != null && curNotePath != "") {
                        panelMgr.noteFileManager.closeNote()
                    }
                    note = panelMgr.noteFileManager.createNote(
                            NoteInfo.NoteType.limited, finalFile.filePath, noteInfo, true
                    )

                    // The new note is opened only if the manager returns a valid note path.
                    if (note != null && PanelManager.isNotePath(note.notePath)) {
                        val panelName = note.notePath
                        openNote(panelName)
                    }
                } else {
                    // create folder
                    if (panelMgr.noteFileManager.createFolder(newPath)) {
                        // A new folder is put at the top of the grid and added to the tree under
                        // the current folder's node.
                        notes.add(0, newPath)
                        notifyData(noteBookAdapter!!, notes)
                        addNode(newPath)
                    }
                }
            } else {
                mTipsText.visibility = View.VISIBLE
            }
            // The keyboard is hidden whenever confirm is pressed, including when the tip shows.
            val v = window.peekDecorView()
            if (v != null) {
                hideInputMethod(v)
            }

        }

        setNewFileLayout.findViewById<View>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
            mTipsText.visibility = View.GONE
            val v = window.peekDecorView()
            if (v != null) {
                hideInputMethod(v)
            }
        }

    }

    /**
     * Runs on a worker for notePaste. Missing paths are skipped, and so is moving an item onto its
     * own place. Moves use moveNote for notes and moveNoteDir for folders; a folder moves only
     * when currentDir has no item of that name. Copies use copyNote. Folder moves and copies
     * update the tree 5 ms later on the UI thread, and failures are only logged. The list, which
     * is pasteNotes, is then emptied and the folder reloaded.
     */
    private fun handlePastedNotes(
            pasted: ArrayList<String>,
            isCopy: Boolean,
            activity: BookshelfActivity,
            panelMgr: PanelManager,
            o: Any?
    ) {
        for (note in pasted) {
            val file = File(note)
            XLog.dbg("handle: $file")
            if (file.exists()) {
                // moving a note onto its own place does nothing
                if (!isCopy && file.absolutePath == File(activity.currentDir + "/" + file.name).absolutePath) {
                    continue
                }
                if (!isCopy) {
                    if (file.isFile) { // Files
                        if (!panelMgr.noteFileManager.moveNote(note, activity.currentDir)) {
                            XLog.dbg("move note $file failed")
                        }
                    } else { // Folder
                        val destFile = File(activity.currentDir + "/" + file.name)
                        if (file.isDirectory && !destFile.exists()) {
                            if (panelMgr.noteFileManager.moveNoteDir(note, activity.currentDir)) {
                                Utils.runInUIThread(5) { activity.moveToNode(note, activity.currentDir) }
                            } else {
                                XLog.dbg("move note dir $file failed")
                            }
                        }
                    }
                } else {
                    val newPath = panelMgr.noteFileManager.copyNote(note, activity.currentDir)
                    if (newPath != null) {
                        val newFile = File(newPath)
                        if (newFile.isDirectory) {
                            Utils.runInUIThread(5) { activity.addNode(newPath) }
                        }
                    }
                }
            }
        }
        pasted.clear()
        Utils.runInUIThread { _ ->
            activity.dismissLoading()
            activity.update()
        }
    }

    private fun refreshNoteAdapter(adapter: NoteBookAdapter, o: Any?) {
        adapter.notifyDataSetChanged()
    }

    private fun notifyChildNodes(oldValue: String, newValue: String, node: TreeNode) {
        val oldTemp = node.value as String
        val tempValue = oldTemp.replace(oldValue, newValue, false)
        setNodeValue(node, tempValue)
        for (child in node.children) {
            notifyChildNodes(oldValue, newValue, child)
        }
    }

    // TreeNode has no setter for its value, so it is written through reflection
    private fun setNodeValue(node: TreeNode, value: Any) {
        val field: Field = node.javaClass.getDeclaredField("mValue")
        field.isAccessible = true
        field.set(node, value)
    }


    private fun bindHuaweiAccount(
            huaweiAuthHelper: HuaweiAuthHelper,
            authHuaweiId: AuthHuaweiId,
            activity: BookshelfActivity,
            o: Any?
    ) {
        if (BaseActivity.getActivatedPanelManager() == null) {
            return
        }
        huaweiAuthHelper.unionId = authHuaweiId.unionId
        huaweiAuthHelper.accessToken = authHuaweiId.accessToken
        huaweiAuthHelper.context = activity
        huaweiAuthHelper.activity = activity
        huaweiAuthHelper.resultListener = activity
        NoteSyncHelper.attachHuaweiHelper(huaweiAuthHelper, activity)
    }

    /**
     * Imports the file picked with request code 4; it is called on a worker with the loading view
     * shown. A note file is attached into rootPath. Anything else is unpacked as a note package
     * into rootPath/name, appending -2, -3 and so on until the name is free: if Trip and Trip-2
     * exist, it uses Trip-3. The finally block always dismisses the loading view and clears the
     * manager's busy flag. Errors are logged.
     */
    private fun unpackFile(srcFile: String, rootPath: String, name: String) {
        val panel = BaseActivity.getActivatedPanelManager() ?: return
        try {
            panel.isBusy = true
            if (PanelManager.isNotePath(srcFile)) {
                panel.noteFileManager.attachNote(srcFile, rootPath)
                update()
                showToast(R.string.done)
            } else {
                // 其他文件按笔记包解压到新目录，重名时加上序号
                var destPath = rootPath + "/" + name
                // The parent is rootPath itself, and it is created if missing.
                val parent = File(destPath).parentFile
                if (parent.exists() || parent.mkdirs()) {
                    var idx = 2
                    while (File(destPath).exists()) {
                        destPath = rootPath + "/" + name + "-" + idx
                        idx++
                    }
                    FileUtils.unpackageNotes(srcFile, destPath)
                    update()
                    showToast(R.string.done)
                    return
                }
            }
        } catch (e: Exception) {
            XLog.error("UnZipFolder error", e)
            return
        } finally {
            dismissLoading()
            panel.isBusy = false
        }
    }

    private fun importNote(fileName: String) {
        val panel = BaseActivity.getActivatedPanelManager() ?: return

        val notePath = panel.noteFileManager.importNoteToDir(fileName, this@BookshelfActivity.currentDir, true)
        notePath?.let {
            Utils.runInUIThread {
                dismissLoading()
                if (PanelManager.isNotePath(notePath)) {
                    openNote(notePath)
                }
            }
        }
    }

    private fun loadNoteUserData() {
        initNoteUserData()
    }

    @SensorsDataInstrumented
    private fun onBackupInfoClick(view: View) {
        SensorsCollection.eventViewClick(view, "更换设备说明")
        showBackupInfo(view)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    // 备份说明只自动弹出一次
    private fun showBackupInfoNotice(backupInfo: View) {
        // commit() writes the raised count synchronously. onCreate later raises it to 2.
        val sp = sharedPreferences
        val notesInfoShowTimes = sp.getInt("guide_note_files_notice", 0)
        if (notesInfoShowTimes < 1) {
            showBackupInfo(backupInfo, true)
            val editor = sp.edit()
            editor.putInt("guide_note_files_notice", notesInfoShowTimes + 1)
            editor.commit()
        }
    }

    private fun showDeleteNoteDirectoryMessage() {
        DialogUtils.showMessage(this, R.string.are_you_delete_note_directory)
    }

    /**
     * When logged in, shows the cloud info popup at the button; otherwise opens the cloud sync
     * settings screen.
     */
    @SensorsDataInstrumented
    private fun onCloudClick(view: View) {
        if (NoteSyncHelper.isLoggedIn()) {
            SensorsCollection.eventViewClick(view, "网络同步")
            showCloudDialog(view)
        } else {
            SensorsCollection.eventViewClick(view, "登录网盘")
            startActivity(Intent(this, CloudSyncSettingsActivity::class.java))
            startActivityTransition()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onThemeClick(view: View) {
        showThemeDialog()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun showLoginNetdiskHint(sp: SharedPreferences) {
        ActivityUtils.showGuidHint(this, sp, cloudView, R.string.hint_login_netdisk, 1, "login_netdisk")
    }

    // 点击路径导航中的某一级，回到该目录
    private fun onPathItemClick(view: View, position: Int) {
        // Rebuilds the folder from the path bar entries: the note root without its trailing
        // separator, then entries 1 to position. With entries [root label, a, b, c], tapping
        // position 2 gives root + /a/b. Position 0 leaves the loop empty and gives the root. Entry
        // 0 holds a label, not a folder name, so it is never appended.
        var path = PanelManager.NOTE_FILE_DIR
        path = path.substring(0, path.length - 1)
        for (i in 1..position) {
            path = path + "/" + pathList[i].path
        }
        currentDir = path
        if (noteBookAdapter?.mode == NoteBookAdapter.Mode.selection) {
            backToParent()
        }
        setMode(BookshelfMode.normal)
        update()
    }

    /**
     * Opens the bundled user manual. If the manual is installed but its image folder is missing or
     * empty, the install is deleted and done again. Installing copies the language's package from
     * the app assets to a temp file, imports it into the manual folder and opens the result.
     * Otherwise the installed note is opened directly.
     */
    @SensorsDataInstrumented
    private fun onUserManualClick(view: View) {
        SensorsCollection.eventViewClick(view, "用户手册")
        val userManualPath = PanelManager.NOTE_USER_MANUAL_DIR + "/note"

        val list = NoteFileHelper.listNotes(userManualPath)

        val userManualImageDir = PanelManager.NOTE_USER_MANUAL_DIR + "/note/note_1636615321832822a3f__res__/note_pageeacc014c03394843b400a65564329efd/image"
        var finished = false
        if (!list.isEmpty()) {
            val imageDir = File(userManualImageDir)
            // list() returns null when the folder does not exist, and that counts as empty.
            if (imageDir.list() == null || imageDir.list().isEmpty()) {
                FileUtils.deleteDirectory(File(userManualPath))
                finished = true
            }
        }

        if (finished || list.isEmpty()) {
            val userManualRes: String = if (Utils.isZh(applicationContext)) {
                "note/user_manual_cn.np"
            } else {
                "note/user_manual_en.np"
            }
            //将用户手册复制到缓存目录
            try {
                val `is`: InputStream = assets.open(userManualRes)
                `is`.use {
                    val panel: PanelManager? = BaseActivity.getActivatedPanelManager()
                    if (panel != null) {
                        val manual = PanelManager.TEMP_DIR + "/note.np"
                        File(manual).getParentFile().mkdirs()
                        val os = FileOutputStream(manual)
                        os.use { FileUtils.copyFile(`is`, os) }

                        //解压到用户手册目录
                        val dir = PanelManager.NOTE_USER_MANUAL_DIR
                        File(dir).mkdirs()
                        val noteFile = NoteBaseActivity.importNotePackage(panel, manual, dir, true)
                        if (noteFile != null)
                            this.openNote(noteFile)
                    }
                }
            } catch (e: Exception) {
                XLog.error("open user manual failed", e)
                PopToast.showAuto(this, R.string.failed)
            }

        } else {
            openNote(PanelManager.NOTE_USER_MANUAL_DIR + "/note/note_1636615321832822a3f.ncc")
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    // 拖动时启用或禁用可见条目的名称
    private fun onDragNode(enabled: Boolean) {
        val manager = layoutManager ?: return
        val first = manager.findFirstVisibleItemPosition()
        val last = manager.findLastVisibleItemPosition()
        for (position in first..last) {
            val holder = listView!!.findViewHolderForLayoutPosition(position) as NoteBookAdapter.ViewHolder?
            holder?.name?.isEnabled = enabled
        }
    }

    private fun markLaunchDone() {
        if (!NoteBaseActivity.launchDone) {
            val editor = sharedPreferences.edit()
            editor.putInt("launch_failed", 0)
            editor.commit()
            NoteBaseActivity.launchDone = true
        }
    }

    // 把目录下的子目录逐层加入树节点，最多 depth 层
    private fun parseNote(path: String, view: AndroidTreeView, node: TreeNode, depth: Int = Int.MAX_VALUE): TreeNode {
        // Each level lowers depth by one and recursion stops at 0, but the children of path are
        // always added, so depth 0 gives one level. Only folders become nodes; note files are
        // skipped.
        Utils.currentTime()
        for (p in NoteFileHelper.listNotes(path)) {
            if (File(p).isDirectory) {
                val item = NoteTreeItem(this, view)
                val child = TreeNode(p)
                child.setViewHolder(item)
                if (depth > 0) {
                    parseNote(p, view, child, depth - 1)
                }
                node.addChild(child)
            }
        }
        return node
    }

    /**
     * Does nothing when m is already the mode. Otherwise it highlights the matching side menu
     * item, scrolls to the top and resets the sort and clean icons. For any mode but search, it
     * stops the search and resets its state. Histories hides the sort button, and histories and
     * recycled show the clean button. The restore entry shows only in recycled, the new-file
     * button only in normal, and the search views replace the path bar only in search.
     */
    private fun setMode(m: BookshelfMode) {
        if (_mode == m) return
        _mode = m

        favorItem?.isActivated = (_mode == BookshelfMode.favor)
        historiesItem?.isActivated = (_mode == BookshelfMode.histories)
        recycledItem?.isActivated = (_mode == BookshelfMode.recycled)
        allNoteItem?.isActivated = (_mode == BookshelfMode.normal)

        listView?.scrollToPosition(0)

        noteSort?.visibility = View.VISIBLE


        cleanAllIcon?.hide()



        XLog.dbg("set mode: ${_mode}")
        if (_mode != BookshelfMode.search) {
            stopSearch = true
            Utils.runInUIThread {
                resetSearchState(this, it)
            }
        }
        when (_mode) {
            BookshelfMode.favor -> listView?.scheduleLayoutAnimation()

            BookshelfMode.histories -> {
                noteSort?.visibility = View.GONE
                cleanAllIcon?.visibility = View.VISIBLE
                listView?.scheduleLayoutAnimation()
            }

            BookshelfMode.recycled -> {
                cleanAllIcon?.visibility = View.VISIBLE
                listView?.scheduleLayoutAnimation()
            }

            else -> {
            }
        }

        noteRestore?.visibility = if (_mode == BookshelfMode.recycled) View.VISIBLE else View.GONE
        floatButton?.visibility =if (_mode == BookshelfMode.normal) View.VISIBLE else View.GONE
        pathListView?.visibility =if (_mode == BookshelfMode.search) View.GONE else View.VISIBLE
        searchResult?.visibility =if (_mode == BookshelfMode.search) View.VISIBLE else View.GONE
        searchBox?.visibility =if (_mode == BookshelfMode.search) View.VISIBLE else View.GONE
    }

    /**
     * Enables or disables every toolbar entry together, dereferencing the views that initView
     * found. The split entry shows only with exactly one selection and when the last panel manager
     * has a note open. Cover and details show only with exactly one selection.
     */
    private fun setToolbarEnable(enable: Boolean) {
        findViewById<SvgView>(R.id.note_restore).isEnabled = enable
        findViewById<TextView>(R.id.tv_detail).isEnabled = enable
        findViewById<TextView>(R.id.tv_cover).isEnabled = enable
        findViewById<TextView>(R.id.tv_export).isEnabled = enable
        findViewById<TextView>(R.id.tv_share).isEnabled = enable
        findViewById<TextView>(R.id.tv_copyd).isEnabled = enable
        findViewById<TextView>(R.id.tv_moved).isEnabled = enable
        findViewById<TextView>(R.id.tv_delete).isEnabled = enable
        findViewById<TextView>(R.id.tv_restore).isEnabled = enable
        noteDelete!!.isEnabled = enable
        noteExport!!.isEnabled = enable
        noteShare!!.isEnabled = enable
        noteCopy!!.isEnabled = enable
        noteMove!!.isEnabled = enable
        noteDeleteLayout!!.isEnabled = enable
        noteExportLayout!!.isEnabled = enable
        noteShareLayout!!.isEnabled = enable
        noteCopyLayout!!.isEnabled = enable
        noteMoveLayout!!.isEnabled = enable
        noteRestore!!.isEnabled = enable

        splitNote?.let {
            val managers = BaseActivity.getPanelManagers()
            if (selectedNotes.size == 1 && !managers.isEmpty()) {
                val manager = managers.last()
                if (PanelManager.isNotePath(manager.notePath)) {
                    it.show()
                } else {
                    it.hide()
                }
            } else {
                it.hide()
            }
        }

        if(selectedNotes.size==1){
            noteCover?.show()
            noteDetails?.show()
        }else{
            noteCover?.hide()
            noteDetails?.hide()
        }

    }

    /**
     * Lets PDFs be dropped onto the screen. The listener returns whether the drag carries
     * application/pdf; under the platform's drag rules, false for ACTION_DRAG_STARTED means no
     * further events arrive for that drag. On drop, each item's URI is imported into currentDir on
     * a worker, then the folder is reloaded. A drop without PDF data gets a toast.
     */
    private fun setupDragPdfFile() {
        mainView?.setOnDragListener { _, event ->
            val action = event.action
            val clipData = event.clipData
            val clipDescription = event.clipDescription
            val activatedManager = BaseActivity.getActivatedPanelManager()
            var supportItem = false
            if (activatedManager != null && clipDescription != null) {
                supportItem = clipDescription.hasMimeType("application/pdf")

                //插入PDF，执行ACTION_DROP事件
                if (action == DragEvent.ACTION_DROP && clipData != null) {
                    // Only the first MIME type is checked, and it decides how every item in the
                    // drop is treated.
                    val mimeType = clipDescription.getMimeType(0)
                    if (mimeType != null) {
                        val itemCount = clipData.itemCount
                        showLoading()
                        Utils.runInNewThread {
                            if (itemCount > 0) {
                                for (i in 0..(itemCount - 1)) {
                                    val currentItem = clipData.getItemAt(i)
                                    when (mimeType) {
                                        "application/pdf" -> {
                                            val pdfUri = currentItem.uri
                                            pdfUri?.let { uri ->
                                                insertPdfByDrag(
                                                    activatedManager,
                                                    uri,
                                                    event,
                                                    currentDir,
                                                    false)
                                            }
                                        }
                                    }
                                }
                            }

                            Utils.runInUIThread {
                                dismissLoading()
                                update()
                            }
                        }
                    }
                }
            }

            if (action == DragEvent.ACTION_DROP && !supportItem) {
                PopToast.showAuto(activatedManager?.context ?: this, R.string.unsupport_item)
            }

            // Returns whether the dragged data is supported
            supportItem
        }
    }

    /**
     * Starts the grid with two columns, which updateGridLayouts then recounts from the list width.
     * The adapter is given notes and selectedNotes, and an ItemTouchHelper with
     * ItemDragHelperCallback drives long-press drags.
     */
    private fun setupGridVerticalRecyclerView(noteMode: Int, lastViewModeOpt: Int) {
        val listView = this.listView ?: return

        layoutManager = WrapContentGridLayoutManager(this, 2).also {
            listView.layoutManager = it
        }
        listView.addItemDecoration(sideSpaceItemDecoration)
        noteBookAdapter = NoteBookAdapter(this,
                BaseActivity.boardManager,
                notes, R.layout.grid_note_item, selectedNotes)

        val dragHelperCallback = ItemDragHelperCallback()

        itemTouchHelper = ItemTouchHelper(dragHelperCallback)
        itemTouchHelper?.attachToRecyclerView(listView)

        updateGridLayouts()
        listView.adapter = noteBookAdapter
    }

    /**
     * 通知
     */
    private fun showBackupInfo(anchor: View, more:Boolean = false): Dialog {

        // Shows the backup hint in a bubble to the right of anchor. With more, it counts down:
        // "(5)" first, then a worker shows (4), (3), (2) and (1) a second apart, then the plain
        // text. Until the countdown ends, the bubble cannot be cancelled.
        val textView = TextView(this)
        textView.setTextColor(resources.getColor(R.color.text_color))
        textView.setText(R.string.backup_hint)

        var bubbleLayout = DialogUtils.createBubbleLayoutArrow(this)
        var dialog =BubbleDialog(this)
                .setBubbleContentView(textView)
                .setBubbleLayout(bubbleLayout)
                .setClickedView(anchor)

        var hint = textView.text.toString()

        if( more){//增加更多提示
            textView.setText("$hint(5)\n")
        }

        dialog.setPosition(BubbleDialog.Position.RIGHT)
        dialog.setOnDismissListener {
        }
        if(more){
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)


            Utils.runInNewThread {
                for(i in 1..4){
                    Utils.runInUIThread {
                        textView.setText("$hint(${5-i})\n")
                    }
                    Utils.sleep(1000)
                }
                Utils.runInUIThread {
                    textView.setText("$hint\n")
                    dialog.setCanceledOnTouchOutside(true)
                    dialog.setCancelable(true)
                }
            }

        }

        dialog.show()
        return dialog;
    }

    private fun showCloudColorInfo(anchor: View?) {

        // A guide hint on the cloud icon, tracked in the shared preferences under
        // "guide_cloud_color2".
        ActivityUtils.showGuidHint(this,
                sharedPreferences,
                anchor,
                R.string.cloud_color_hint,
                1,
                "guide_cloud_color2");
    }

    private fun showCloudDialog(anchor: View) {
        CloudSync.showCloudInfo( this, anchor);
    }


    private fun onDetailDismissed(dialog: DialogInterface) {
        noteInfoDialog = null
    }


    private fun showExportDialog() {
        exportNotesLayout?.let { dialog ->
            dialog.setVisibility(View.VISIBLE)
            val anim = AnimationUtils.loadAnimation(this, R.anim.dialog_show)
            dialog.findViewById<View>(R.id.content).startAnimation(anim)
        }
    }

    private fun showLessNavMenu() {
        // The icon-only menu hides every TextView two levels below the nav menu, the mark action
        // and the menu padding. showMoreNavMenu shows the labels and mark action again.
        navController.setVectorDrawable(R.drawable.ic_nav_extend1)
        navExtend = false
        findViewById<SvgView>(R.id.mark_action).hide()
        navMenuView.setPadding(0,0,0,0)

        navMenuView.children.forEach { child1->
            if(child1 is ViewGroup){
                child1.children.forEach { child2->
                    if(child2 is TextView){
                        child2.hide()
                    }
                }
            }
        }
    }

    private fun showMoreNavMenu() {
        navController.setVectorDrawable(R.drawable.ic_nav_shrink1)
        navExtend = true
        findViewById<SvgView>(R.id.mark_action).show()
        navMenuView.children.forEach { child1->
            if(child1 is ViewGroup){
                child1.children.forEach { child2->
                    if(child2 is TextView){
                        XLog.dbg("111111111111 isShow")
                        child2.show()
                    }
                }
            }
        }
    }

    private fun showNotePopMenu(anchor: View) {
        if (BaseActivity.getActivatedPanelManager() == null) {
            return
        }

        val popupMenu = PopupMenu(this, anchor)
        val inflater = popupMenu.menuInflater

        if (isLandscape) {
            inflater.inflate(R.menu.note, popupMenu.menu)
        } else {
            inflater.inflate(R.menu.vertical_note, popupMenu.menu)
        }

        val activity = this
        popupMenu.setOnMenuItemClickListener {

            val path = selectedNotes.firstOrNull()
            if (path == null) {
                SensorsDataAutoTrackHelper.trackMenuItem(it)
                return@setOnMenuItemClickListener (false)
            }

            XLog.dbg("Path: $path")

            when (it.itemId) {
                R.id.open_on_left -> {
                    activity.openNoteInSplit(path, true)
                }
                R.id.open_on_right -> {
                    activity.openNoteInSplit(path, false)
                }
                else -> {
                }
            }
            SensorsDataAutoTrackHelper.trackMenuItem(it)
            true
        }
        popupMenu.show()
    }


    private fun showNoteScaleWindow(anchor: View) {
        // Scale popup whose seek bar runs from 0.5 to 1.5, starting at bookScale. Each user change
        // that differs from the stored value resizes the grid and is saved at once.
        val layout = inflaterLayout(R.layout.note_scale_layout)
        var seekbar = layout.findViewById<SignSeekBar>(R.id.note_scale_seekbar)
        SkinManager.setSignSeekbarTheme(this, seekbar)

        seekbar.configBuilder.run {
            min(0.5f)
            max(1.5f)
            progress(mUserData!!.bookScale)
            build()
        }

        seekbar.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(seekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
                if (fromUser && !Utils.isFloatEqual(mUserData!!.bookScale, progressFloat)) {
                    mUserData!!.bookScale = progressFloat
                    updateGridLayouts()
                    saveNoteUserData()
                }
            }

            override fun getProgressOnActionUp(seekBar: SignSeekBar?, progress: Int, progressFloat: Float) {}
            override fun getProgressOnFinally(seekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {}
        })

        DialogUtils.showDialog(this, layout, anchor, false) {
        }
    }

    private fun showSplit() {
        // Rebuilds the split popup after dismissing any popup already shown. openFile is the first
        // selected path at build time, so the buttons open that note even if the selection changes
        // later. With nothing selected, they only dismiss the popup.
        splitWindow()
        val openFile: String? = selectedNotes.firstOrNull()
        val mLayoutInflater =
            getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = mLayoutInflater.inflate(R.layout.split_layout, null)
        view.show()
        horizontalOpen = view
        // -2 is WRAP_CONTENT, used for both width and height.
        mHorizontalOpen = XPopupWindow(view, -2, -2, false)
        mHorizontalOpen!!.isOutsideTouchable = true
        mHorizontalOpen!!.isFocusable = true
        mHorizontalOpen!!.isTouchable = true
        mHorizontalOpen!!.setBackgroundDrawable(ColorDrawable(0))
        setPopupWindowTouchModal(mHorizontalOpen, false)

        val openLeft = horizontalOpen!!.findViewById<View>(R.id.open_on_left)
        val openRight = horizontalOpen!!.findViewById<View>(R.id.open_on_right)

        openLeft.setOnClickListener { v: View? ->
            splitWindow()
            openFile?.let { openNoteInSplit(it, true) }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        openRight.setOnClickListener { v: View? ->
            splitWindow()
            openFile?.let { openNoteInSplit(it, false) }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
    }

    private fun showThemeDialog() {
        // Leaves selection before showing the theme dialog.
        if (isSelectionMode) {
            setMode(NoteBookAdapter.Mode.normal)
        }

        ThemeColorSelectDialog(this).show()
    }

    private fun sortNoteList(isSearch: Boolean = false) {
        // Rebuilds notes for the current listing, or, when isSearch is true, re-sorts notes as
        // they are. Entries are split into folders and notes, each group is sorted by the stored
        // type and direction, and folders are placed before notes. Notes whose info cannot be read
        // are dropped. Custom order (0) and unknown types keep the listing order.
        val notesDir: MutableList<SortInfo> = ArrayList()
        val noteFiles: MutableList<SortInfo> = ArrayList()
        val fileList: MutableList<String> = ArrayList()
        if (isSearch) {
            fileList.addAll(notes)
        } else {
            mode.let { mode ->
                when (mode) {
                    BookshelfMode.favor -> {
                        fileList.addAll(NoteFileHelper.getFavoriteNotes(PanelManager.NOTE_FILE_DIR))
                    }

                    BookshelfMode.recycled -> {
                        fileList.addAll(NoteFileHelper.getRecycledNotes())
                    }

                    BookshelfMode.normal -> {
                        fileList.addAll(NoteFileHelper.listNotes(currentDir))
                    }
                    BookshelfMode.histories -> {
                        fileList.addAll(NoteFileHelper.getHistoryNotes())
                    }
                    else -> {}
                }
            }
        }

        for (path in fileList) {
            val file = File(path)
            if (file.isDirectory) {
                val date = Date(file.lastModified())
                notesDir.add(SortInfo(path, date, file.name, null, 0))
            } else {
                // A note whose info cannot be read is left out of the list.
                val noteInfo = NoteFileHelper.readNoteInfo(path) ?: continue
                val date = Date(noteInfo.date)
                val size = file.length()
                val panelManager = getActivatedPanelManager()
                // Document notes get NoteType.document whatever their stored type, so they rank 1
                // and come first in ascending type order.
                val sortInfo = if (panelManager?.isDocumentNote(
                        noteInfo
                    ) == true
                ) {
                    SortInfo(path, date, noteInfo.getName(path), NoteInfo.NoteType.document, size)
                } else {
                    SortInfo(path, date, noteInfo.getName(path), noteInfo.type, size)
                }
                noteFiles.add(sortInfo)
            }
        }


        // Defaults are custom order and ascending.
        currentMode = sharedPreferences.getInt(SORT_TYPE, SORT_BY_DEFAULT)
        val sortUp = sharedPreferences.getBoolean(SORT_UP, true)
        when (currentMode) {
            // Names are compared after SortInfo's pinyin conversion and number padding, and names
            // without Chinese come first.
            SORT_BY_NAME -> if (sortUp) {
                notesDir.sortWith(
                    compareBy<SortInfo>(
                        { it.nameHasChinese },
                        { it.name })
                )
                noteFiles.sortWith(
                    compareBy<SortInfo>(
                        { it.nameHasChinese },
                        { it.name })
                )
            } else {
                // The Chinese flag stays in ascending order while the name order is reversed, so
                // [a, b, 中] gives b, a, 中.
                val cpr = Comparator { o1: SortInfo, o2: SortInfo ->
                    if (o1.nameHasChinese != o2.nameHasChinese) {
                        return@Comparator o1.nameHasChinese.compareTo(o2.nameHasChinese)
                    }
                    -o1.name!!.compareTo(o2.name!!)
                }
                notesDir.sortWith(cpr)
                noteFiles.sortWith(cpr)
            }

            // Folders have no size, so they are sorted by name in the chosen direction.
            SORT_BY_SIZE -> if (sortUp) {
                if (notesDir.size > 1) {
                    notesDir.sortBy { it.name }
                }
                if (noteFiles.size > 1) {
                    noteFiles.sortBy { it.size }
                }
            } else {
                if (notesDir.size > 1) {
                    notesDir.sortByDescending { it.name }
                }
                if (noteFiles.size > 1) {
                    noteFiles.sortByDescending { it.size }
                }
            }

            SORT_BY_DATE -> {
                // No sorting here: reload the list in the order it is stored
                if (!isSearch) {
                    val records: MutableList<String> = ArrayList()
                    when (mode) {
                        BookshelfMode.favor -> {
                            records.addAll(NoteFileHelper.getFavoriteNotes(PanelManager.NOTE_FILE_DIR))
                        }

                        BookshelfMode.recycled -> {
                            records.addAll(NoteFileHelper.getRecycledNotes())
                        }

                        BookshelfMode.normal -> {
                            records.addAll(NoteFileHelper.listNotes(currentDir))
                        }
                        BookshelfMode.histories -> {
                            records.addAll(NoteFileHelper.getHistoryNotes())
                        }
                        else -> {}
                    }
                    // In search mode the list stays as it is; otherwise the listing replaces notes
                    // in its stored order.
                    replaceNotes(records)
                }
                return
            }

            // Notes are sorted by type number, then the Chinese flag, then name; descending
            // reverses only the type. Folders are always sorted ascending by name.
            SORT_BY_TYPE -> {
                if (sortUp) {
                    noteFiles.sortWith(
                        compareBy<SortInfo>(
                            { it.noteType },
                            { it.nameHasChinese },
                            { it.name })
                    )
                } else {
                    noteFiles.sortWith { o1: SortInfo, o2: SortInfo ->
                        if (o1.noteType != o2.noteType) {
                            return@sortWith -o1.noteType.compareTo(o2.noteType)
                        }
                        if (o1.nameHasChinese != o2.nameHasChinese) {
                            return@sortWith o1.nameHasChinese.compareTo(o2.nameHasChinese)
                        }
                        o1.name!!.compareTo(o2.name!!)
                    }
                }

                notesDir.sortWith(
                    compareBy<SortInfo>(
                        { it.nameHasChinese },
                        { it.name })
                )
            }
        }


        // Folders first, then notes, each group already in its sorted order.
        val records: MutableList<String> = ArrayList()
        for (info in notesDir) {
            val path = info.path ?: continue
            records.add(path)
        }

        for (info in noteFiles) {
            val path = info.path ?: continue
            records.add(path)
        }
        replaceNotes(records)
    }

    // Swaps in the rebuilt list; off the UI thread the swap and the adapter refresh are posted
    // there together.
    private fun replaceNotes(records: List<String>) {
        // On the main thread the caller must notify the adapter; favorClick and recycledClick do
        // so right after.
        if (Utils.isMainThread()) {
            notes.clear()
            notes.addAll(records)
            return
        }
        Utils.runInUIThread {
            notes.clear()
            notes.addAll(records)
            noteBookAdapter?.notifyDataSetChanged()
        }
    }

    // Plays the hide animation on the split popup, then dismisses it
    private fun splitWindow() {
        if (mHorizontalOpen != null && mHorizontalOpen!!.isShowing) {
            val animation = AnimationUtils.loadAnimation(this, R.anim.dialog_hide)
            horizontalOpen!!.startAnimation(animation)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    mHorizontalOpen!!.dismiss()
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
        }
    }

    private fun showCloudStatusView(
        activity: BookshelfActivity,
        arg: Any?
    ) {
        activity.cloudStatusView?.apply {
            show()
        }
    }

    private fun startCloudRotation(
        activity: BookshelfActivity,
        richPath: RichPath,
        arg: Any?
    ) {
        if (activity.cloudAnimationBuilder == null) {
            activity.cloudAnimationBuilder =
                RichPathAnimator.animate(richPath).rotation(360f).duration(1000L)
                    .interpolator(LinearInterpolator()).repeatCount(100000)
        }
        activity.cloudSyncAnimator = activity.cloudAnimationBuilder?.start()
    }

    /**
     * Shows svgView and starts a rotating spinner unless one is already running. The rotating path
     * is looked up once, in whichever view is passed first, and then reused. Each run turns 360
     * degrees per second, repeated 100000 times, until cancelSearchAnmation cancels it.
     */
    private fun startSearchAni(svgView: SvgView?) {
        svgView?.let {
            it.show()
        }
        if (searchRichPath == null) {
            searchRichPath = svgView?.findRichPathByName("path")
        }
        val richPath = searchRichPath ?: return
        if (searchAnimator != null) {
            return
        }
        Utils.runInUIThread {
            if (searchAnimationBuilder == null) {
                searchAnimationBuilder =
                    RichPathAnimator.animate(richPath)
                        .rotation(360f)
                        .duration(1000)
                        .interpolator(LinearInterpolator())
                        .repeatCount(100000)
            }
            searchAnimator = searchAnimationBuilder?.start()
        }
    }

    /**
     * Opens or closes the new-file menu. Both animator sets are rebuilt from the current sizes,
     * and the button is disabled while they run. Opening rotates the plus icon 135 degrees and
     * shows the menu and backdrop. After the next layout, once sizes are known, the menu starts
     * offset by half its size and animates in with fade and scale. Closing rotates the icon back
     * and plays the out set through hideFloatMenu. The menu entries' handlers are bound last.
     */
    private fun triggerNewFileLyout(animate: Boolean = true) {

        floatButton!!.isEnabled = false
        animationSetOut = AnimatorSet()
        // The out set moves the menu by half its size plus half the button's size, while it fades
        // and shrinks to nothing.
        val animatorMoveOutX = ObjectAnimator.ofFloat(
            floatMenuLayout, View.TRANSLATION_X,
            floatMenuLayout!!.width / 2 + floatButton!!.width / 2f
        )
        val animatorMoveOutY = ObjectAnimator.ofFloat(
            floatMenuLayout, View.TRANSLATION_Y,
            (floatMenuLayout!!.height / 2 + floatButton!!.height / 2).toFloat()
        )
        val animatorAlphaOut = ObjectAnimator.ofFloat(
            floatMenuLayout, View.ALPHA,
            1f, 0f
        )
        val animatorScaleXOut = ObjectAnimator.ofFloat(
            floatMenuLayout, View.SCALE_X,
            1f, 0f
        )
        val animatorScaleYOut = ObjectAnimator.ofFloat(
            floatMenuLayout, View.SCALE_Y,
            1f, 0f
        )
        animationSetOut!!.playTogether(
            animatorMoveOutX,
            animatorMoveOutY,
            animatorAlphaOut,
            animatorScaleXOut,
            animatorScaleYOut
        )
        animationSetOut!!.duration = animationDuration
        animationSetIn = AnimatorSet()
        val animatorMoveInX = ObjectAnimator.ofFloat(floatMenuLayout, View.TRANSLATION_X, 0f)
        val animatorMoveInY = ObjectAnimator.ofFloat(floatMenuLayout, View.TRANSLATION_Y, 0f)
        val animatorAlphaIn = ObjectAnimator.ofFloat(floatMenuLayout, View.ALPHA, 0f, 1f)
        val animatorScaleXIn = ObjectAnimator.ofFloat(floatMenuLayout, View.SCALE_X, 0f, 1f)
        val animatorScaleYIn = ObjectAnimator.ofFloat(floatMenuLayout, View.SCALE_Y, 0f, 1f)
        animationSetIn!!.playTogether(
            animatorMoveInX,
            animatorMoveInY,
            animatorAlphaIn,
            animatorScaleXIn,
            animatorScaleYIn
        )
        animationSetIn!!.duration = animationDuration
        if (floatMenuLayout!!.visibility == View.GONE) {
            val path = floatButton?.findRichPathByName("content")
            if (path != null) {
                RichPathAnimator.animate(path).rotation(135f).start()
            }
            floatMenuLayout!!.visibility = View.VISIBLE
            floatBackgroundView?.visibility = View.VISIBLE
            if (animate) {
                floatMenuLayout!!.viewTreeObserver
                    .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            floatMenuLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            floatMenuLayout!!.translationX = (floatMenuLayout!!.width / 2).toFloat()
                            floatMenuLayout!!.translationY = (floatMenuLayout!!.height / 2).toFloat()
                            animationSetIn!!.start()
                            animationSetIn!!.addListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    floatButton?.isEnabled = true
                                }
                            })
                        }
                    })
            }
        } else {
            floatButton?.findRichPathByName("content")?.let {
                RichPathAnimator.animate(it).rotation(0f).start()
            }
            if (animate) {
                hideFloatMenu()
            } else {
                floatMenuLayout!!.visibility = View.VISIBLE
            }
        }
        val activity = this
        triggerNewFileLyout(mNewNote!!, mNewFolder!!)
    }
    /**
     * Paths waiting for the cover chosen in changeCover's dialog. setCover empties it, and so does
     * dismissing the dialog.
     */
    var notesToCover: ArrayList<String> = ArrayList()
        private set
    /**
     * Path bar entries: index 0 is the root label, and the rest are the folder names below it, in
     * order.
     */
    private var pathList: MutableList<PathNavigationAdapter.PathData> = ArrayList()

    /**
     * Rebuilds the path bar from currentDir and highlights its tree node. The path relative to the
     * note directory is split on / and empty pieces are dropped, so a leading separator adds
     * nothing. For root/a/b the entries are [label, a, b] with b marked current; at the root, the
     * label is marked. The tree highlight falls back to the root when no node has the path.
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

        if (array.size == 1) {
            array.firstOrNull()?.selector = 1
        }

        pathList.clear()
        pathList.addAll(array)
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
        // With w the scaled item width and e the scaled padding_x4: columns = floor((L - w) / (2e
        // + w)) + 1, at least 1, and e is quartered when that gives 2. side = (L - n*w) / n,
        // reduced by 2e if larger than 2e, else set to e. side becomes the left and right spacing,
        // capped at 12 paddings, with 2e above and below. For example, L=1000, w=200, e=40 give 3
        // columns, side 133 - 80 = 53, and top and bottom 80.
        val listView = this.listView ?: return
        if (itemsView == null) return
        val userData = NoteBaseActivity.mUserData!!
        val scale = userData.bookScale

        noteBookAdapter!!.scale = scale

        val width = resources.getDimensionPixelOffset(R.dimen.note_book_width) * scale
        val padding = resources.getDimensionPixelOffset(R.dimen.default_padding)
        var extend = resources.getDimensionPixelOffset(R.dimen.default_padding_x4) * scale
        val iconHeight = resources.getDimensionPixelSize(R.dimen.tools_icon_size_little)

        val navigationBar = findViewById<View>(R.id.nav_menu)

        var spanCount = ((listView.width - width) / (extend * 2 + width)).toInt() + 1
        if (spanCount <= 0) spanCount = 1

        if (spanCount == 2) {
            extend /= 4
        }

        XLog.dbg("spanCount: " + spanCount + ", " + width + " " + listView.width + ", " + navigationBar.width)
        var side = (listView.width - spanCount * width) / spanCount
        if (side > 2 * extend) {
            side -= 2 * extend
        } else {
            side = extend
        }

        layoutManager?.spanCount = spanCount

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

        // The list's left margin is half of e, at most six paddings.
        listView.setMarginLeft((extend / 2).run {
            if (this > padding * 6) padding * 6f
            else this
        }.toInt())

        // After the first load, holders are rescaled and the layout animation plays again.
        if (!firstLoad)
            Utils.runInUIThread {
                noteBookAdapter?.updateScale()
                listView.scheduleLayoutAnimation()
            }
    }

    fun addNode(value: String) {
        // Adds a tree node for a folder and attaches it under currentDir's node, not under the
        // folder's own parent; callers pass folders created directly in currentDir. The parent's
        // arrow is shown and the parent expanded. Without a tree, or without a node for
        // currentDir, nothing is added.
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
        // Back handling, in order: close an open search view, leave selection, then go up one
        // folder. At the note root, a secondary screen finishes, while the root screen needs a
        // second press within a second. currentDir is first normalised through File, which drops a
        // trailing separator, so the root comparison works.
        val sv = this.searchView
        if (sv != null && sv.isOpen) {
            sv.closeSearch()
            return
        }
        if (this.noteBookAdapter?.mode == NoteBookAdapter.Mode.selection) {
            setMode(NoteBookAdapter.Mode.normal)
            return
        }

        this.currentDir = File(this.currentDir).absolutePath
        val rootPath = File(PanelManager.NOTE_FILE_DIR).absolutePath

        if (this.currentDir == rootPath) {
            if (!asMain) finish()
            else {
                if (keyBackCount < 1) {
                    showToast(R.string.back_again_for_exit)
                    Utils.runInNewThread(1000) { keyBackCount = 0 }
                } else {
                    finish()
                }
                keyBackCount += 1
            }
        } else {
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

    fun changeCover(pos: Int) {
        // Queues notes[pos] in notesToCover and shows the cover dialog for it. The dialog and its
        // confirm listener are built only when none exists, and confirm covers every queued path.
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
        // Dropping the reference on dismiss makes the next call build a new dialog and listener;
        // a cancelled note leaves notesToCover too, or the next confirm would cover it as well.
        coverSelectDialog?.setOnDismissListener { coverSelectDialog = null; notesToCover.clear() }
        coverSelectDialog!!.showDialog(notes[pos])
    }

    /**
     * 删除文件
     */
    fun deleteFolder(filePath: String): Boolean {

        // Returns false when the path does not exist or no panel manager is active; otherwise
        // returns the note file manager's result. Notes and folders both go through it.
        if (!File(filePath).exists()) {
            return false
        }

        val panelManager = BaseActivity.getActivatedPanelManager() ?: return false

        return panelManager.noteFileManager.deleteFile(filePath)
    }

    fun deleteNotes(view: View?, position: List<String>) {
        // Shows a confirmation bubble at view. On confirm, the paths are copied into
        // removeItemArray before deleting, because position may be selectedNotes, which
        // setMode(normal) empties right after.
        removeItemArray.clear()
        removeFileInfoList.clear()

        val confirmListener = View.OnClickListener {
            removeItemArray.addAll(position)
            deleteNotesOnClick(this, removeItemArray, it)
            setMode(NoteBookAdapter.Mode.normal)
        }
        val dismissListener = DialogInterface.OnDismissListener { }
        DialogUtils.showMessageDialog(this, view, R.string.delete_selected_notes, BubbleDialog.Position.BOTTOM,
                rightText = R.string.note_delete, rightClickListener = confirmListener,
                dismissListener = dismissListener)
    }

    fun triggerNewFileLyout(newNoteView: View, newFolderView: View) {
        // Binds the new-note and new-folder entries; both open the name dialog and close the menu.
        // The handlers are bound again on every toggle.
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

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        // Sees every touch before the children do, and records down and move positions for the
        // drag and width-handle code. On up or cancel, name editing ends. If a grid item was being
        // dragged over the tree and the finger is still inside toNode's row, the item is moved
        // there on a worker. The event is always passed on.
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

                    if (x <= ev.rawX && ev.rawX <= maxX && y <= ev.rawY && ev.rawY <= maxY) {
                        XLog.dbg("node path = " + this.toNode?.value)
                        val pm = BaseActivity.getActivatedPanelManager()
                                ?: return super.dispatchTouchEvent(ev)
                        Utils.runInNewThread {
                            this.toNode ?: return@runInNewThread
                            moveSelectedNote(this, pm)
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


    fun dragNode(fromNode: TreeNode, toNode: TreeNode) {
        // Updates the tree for a folder dragged from fromNode into toNode, then shows the target
        // folder in normal mode and calls onDragNode(false).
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

    override fun finish() {
        // When this is the root screen, finishing raises BaseActivity.finishAll, and raises it
        // again 100 ms later.
        super.finish()
        if (asMain) {
            BaseActivity.finishAll = true
            Utils.runInNewThread(100) { BaseActivity.finishAll = true }
        }
    }

    fun moreActions(view: View) {
        // Toggles the more-actions panel and clears forceShowMoreAction. The lazy locals look the
        // views up only when they are used.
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

    private enum class ShowMode {
        normal,
        search,
        favor,
        histories,
        recycled
    }

    fun moveToNode(fromValue: String, toValue: String?) {
        // Moves a folder's node under the folder toValue. Note files (.ncc) are ignored, since the
        // tree holds folders only. The old node is removed and the subtree rebuilt from disk by
        // parseNote under the new path, so the folder must already be in its new place.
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

    fun notePaste(pasted: ArrayList<String>, isCopy: Boolean) {
        // Pastes on a worker using the active panel manager and hides the paste bar at once. With
        // an empty list, nothing happens.
        XLog.dbg("paste: " + pasted.size + ", " + fileOperationCopy)
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        if (pasted.size > 0) {
            showLoading()
            Utils.runInNewThread {
                handlePastedNotes(pasted, isCopy, this, activatedPanelManager, it)
            }
            noteBookAdapter?.singleCopyPath = ""
            notePaste?.visibility = View.GONE
            pasteOrMove?.visibility = View.GONE
            rightMenu?.visibility = View.VISIBLE
        }
    }

    fun notifyData(adapter: NoteBookAdapter, list: List<String>) {
        // Refreshes the whole grid 10 ms later on the UI thread.
        Utils.runInUIThread(10) {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Updates the tree after a rename on disk. Nothing happens if newValue does not exist or no
     * node has oldValue. Otherwise the node's label becomes the new name, and the stored paths of
     * the node and its subtree get the new prefix. For example, renaming root/a to root/b turns
     * root/a/c into root/b/c.
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun notifyNode(oldValue: String, newValue: String) {
        // Rewrites the stored path of a tree node and all of its children after a rename.
        @Throws(IllegalAccessException::class, NoSuchFieldException::class)
        fun notifyChild(oldPath: String, newPath: String, treeNode: TreeNode) {
            val value = treeNode.value as? String
            if (value != null && value.startsWith(oldPath)) {
                val field = TreeNode::class.java.getDeclaredField("mValue")
                field.isAccessible = true
                field.set(treeNode, newPath + value.substring(oldPath.length))
            }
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
        // A null data intent returns before anything else, super included. Huawei sign-in results
        // are handled first, whatever the result code. The rest is handled only on RESULT_OK: 3 is
        // the export folder, 4 a .np import, ACTIVITY_RESULT_PICTURE a cover image,
        // ACTIVITY_RESULT_PDF one or more PDFs, and REQUEST_COLOR_SNAP a screen colour capture.
        XLog.dbg("all note onActivityResult: $requestCode, $resultCode")
        if (data == null) {
            return
        }
        if (requestCode == HuaweiAuthHelper.REQUEST_CODE_SIGN_IN) {
            HuaweiAuthHelper.setAuthResultArrived(true)
            val cloudHelper = NoteStore.getCloudHelper()
            if (cloudHelper is HuaweiAuthHelper) {
                val task = HuaweiIdAuthManager.parseAuthResultFromIntent(data)
                XLog.dbg("allnote huawei: " + task.isSuccessful)
                if (task.isSuccessful) {
                    val huaweiHelper: HuaweiAuthHelper = cloudHelper
                    val authId = task.result
                    NoteBaseActivity.mUserData?.let {
                        // The account is stored as cloud server "hwDrive" with the access token in
                        // cloudPwd, then saved and signed in on a worker.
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
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                3 -> {
                    val dir = data.getStringExtra("currentDir") ?: return
                    nzPath = dir
                    // A folder under ROOT_DIR is shown with the inner storage label, while nzPath
                    // keeps the real path.
                    if (dir.startsWith(PadActivity.ROOT_DIR!!)) {
                        mNzPath!!.setText(dir.replace(PadActivity.ROOT_DIR!!, resources.getString(R.string.inner_storage)))
                    } else {
                        mNzPath!!.setText(nzPath)
                    }
                }
                4 -> {
                    val path = data.getStringExtra("file_path") ?: return
                    val name = FileUtils.getFileNameWithoutSuffix(path)
                    val dir = if (currentDir.isEmpty()) PanelManager.NOTE_FILE_DIR else currentDir
                    showLoading(3000000)
                    Utils.runInNewThread {
                        unpackFile(path, dir, name)
                    }
                }
                ACTIVITY_RESULT_PICTURE -> {
                    val resultBitmap = MobilePictureFragment.resultBitmap
                    val coverDir = File(PanelManager.NOTE_DIR, "cover")
                    // Cover images go under NOTE_DIR/cover with a random 12-character name.
                    val coverPNG = File(coverDir.path, Utils.getUUID(12) + ".png")
                    BitmapUtils.saveBitmapToPngFile(resultBitmap, coverPNG.path)
                    coverSelectDialog?.insertCover(coverPNG.path)
                }
                ACTIVITY_RESULT_PDF -> {
                    if (importMorePDF(data)) {
                        return
                    }
                    XLog.dbg("import pdf: $currentDir")
                    val path = data.getStringExtra("file_path") ?: return
                    XLog.dbg("pdf path: $path")
                    val fileName = FileUtils.getFileName(path)
                    if (fileName.lowercase().endsWith("pdf")) {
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
                REQUEST_COLOR_SNAP -> {
                    if (!mShowing) {
                        moveTaskToBack(true)
                    }
                    if (BaseActivity.getActivatedPanelManager() == null) {
                        return
                    }
                    // From API 26 the capture runs as a foreground service; older versions start
                    // ColorSnap as a plain service.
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
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets the layout and asMain, loads user data on a worker if it is missing, and briefly
        // waits for panel managers. It prepares the path bar and nav menu, and defers initView
        // until the list area's first layout, since the grid needs its size. The broadcast
        // receiver, the user manual, backup, cloud and theme buttons, the tree and PDF drop are
        // set up right away.
        super.onCreate(savedInstanceState)

        XLog.dbg("start mobile note.")

        hasLastDir = false

        setContentView(R.layout.bookshelf_layout)
        asMain = intent.getBooleanExtra("main", false)


        if (NoteBaseActivity.mUserData == null) {
            Utils.runInNewThread {
                initNoteUserData()?.let {
                    PanelManager.setUserData(NoteBaseActivity.mUserData)
                }
            }
        }

        val displayMetrics = DisplayMetrics()
        // Give the panel managers a short moment to be created.
        if (NoteBaseActivity.initPanelManager && BaseActivity.getPanelManagers().isEmpty()) {
            // Up to 30 sleeps of 10 ms, about 300 ms. The loop ends early only on an exception,
            // not when a manager appears.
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

        pathAdapter = PathNavigationAdapter(pathList)
        pathListView!!.layoutManager = WrapContentLinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        pathListView?.adapter = pathAdapter
        pathAdapter?.setOnItemClickListener { v, position -> onPathItemClick(v, position) }

        NoteBaseActivity.mUserData?.let {
            if (it.isShowBookshelfMoreMenu) {
                showMoreNavMenu()
            } else {
                showLessNavMenu()
            }
        }

        itemsView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                itemsView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)

                var init = false
                // Folder choice: the saved path first, then the folder of the note open in the
                // active panel manager, then the note root.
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

                // initView runs 30 ms after this first layout.
                Utils.runInUIThread(30) {
                    initView(mainView!!)
                }
            }
        })

        val filter = IntentFilter()
        filter.addAction("com.britefen.settings_set")
        filter.addAction(ColorSnap.SNAP_COLOR_SELECTED)
        // On API 33 and above, the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mNoteBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mNoteBroadcastReceiver, filter)
        }

        val subView = findViewById<View>(R.id.user_manual)
        if (subView != null) {
            subView.setOnClickListener { onUserManualClick(it) }
        }

        val backupInfoLayout = findViewById<View>(R.id.backup_info_layout)
        if (backupInfoLayout != null) {
            backupInfoLayout.setOnClickListener { CloudSync.show(this) }
            Utils.runInUIThread(500) {
                backupInfoLayout.visibility = if (CloudSync.isInBackup) View.VISIBLE else View.GONE
            }
        }

        if (NoteBaseActivity.showMissNoteHint) {
            NoteBaseActivity.showMissNoteHint = false
            Utils.runInUIThread {
                showToast(R.string.auto_saved_note)
            }
        }

        val cloudBtn = findViewById<View>(R.id.cloud_note)
        cloudBtn?.setOnClickListener { view -> onCloudClick(view) }

        val arrBtn = findViewById<View>(R.id.change_theme)
        arrBtn?.setOnClickListener { view -> showThemeDialog() }

        val sharedPreferences = this.sharedPreferences

        // Once the backup notice has been shown, the counter is set to 2 after five seconds,
        // unless the screen is finishing.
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
        if (rebootForNewName) {
            return
        }

        // Stops any search, removes the note listener, unregisters the receiver, and closes the
        // cloud popup and any open cover dialog.
        stopSearch = true
        PanelManager.removeOnNoteChangedListener(onNoteChangedListener)
        unregisterReceiver(mNoteBroadcastReceiver)

        CloudSync.dismiss()

        if (coverSelectDialog?.isShowing == true) {
            coverSelectDialog?.recycle()
            coverSelectDialog?.dismiss()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Back is handled on key up by backToParent and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToParent()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }


    override fun onResume() {
        // Marks the screen as resumed (activityStatus 2, which needPdfPassword checks) and, if no
        // panel manager is active, calls initOnePanelManager. Five seconds later the sync
        // indicator restarts if cloud notes are still downloading. When the catalog hint shows, or
        // forceShowMoreAction is set, the more-actions panel is opened if it is closed.
        super.onResume()
        currentIsNoteActivity = false
        activityStatus = 2
        if (getActivatedPanelManager() == null) {
            initNoteUserData(false)
            boardManager.initOnePanelManager(this);
        }
        updateUserName()
        killApp = false
        Utils.runInUIThread(5000) {
            if (checkDownloading()) {
                startCloudSyncAnimation()
            }
        }
        if (NoteSyncHelper.isNetworkDiskSync()) {
            this.cloudTextView?.setText(R.string.network_disk_sync)
        }

        if (ActivityUtils.showGuidHint(
                this,
                sharedPreferences,
                findViewById<SvgView>(R.id.sv_note_tree),
                R.string.show_catalog_hint,
                1,
                "show_directory_catalog_hint",
                200
            ) { } || forceShowMoreAction
        ) {
            if (!actionMore) {
                findViewById<View?>(R.id.more_icon)?.let { mIv ->
                    moreActions(mIv)
                }
                forceShowMoreAction = true
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the folder and the mode ordinal; onCreate's layout callback restores the folder.
        outState.putString("path", currentDir)
        outState.putInt("mode", mode.ordinal)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * @param path
     * 打开笔记 - 从笔记目录中进行跳转
     */
    fun openNote(path: String) {
        // Records the path in the user data and writes it to file before starting the note screen.
        // When this is the root screen, it stays underneath with a slide transition; otherwise it
        // finishes.
        val intent = Intent(NoteConstants.INTENT_ACTION_OPEN_NOTE)
        intent.putExtra("notePath", path)

        // 对用户数据进行更新
        mUserData?.let {
            it.setPath(path)
        }
        saveNoteUserDataToFile()
        // 进行笔记跳转
        startActivity(intent)
        if (asMain) {
            overridePendingTransition(R.anim.translate_in, R.anim.translate_out)
        } else {
            finish()
        }
    }

    fun openNoteInSplit(path: String, isStart: Boolean) {
        // Works like openNote and adds the split extra: "start" for the left or upper side, "end"
        // for the right or lower side.
        XLog.dbg("调用openNoteInSplit-----------")
        val intent = Intent(NoteConstants.INTENT_ACTION_OPEN_NOTE)
        intent.putExtra("notePath", path)
        intent.putExtra("noteSplit", if (isStart) "start" else "end")

        // 对用户数据进行更新
        mUserData?.let {
            it.setPath(path)
        }
        saveNoteUserDataToFile()
        // 进行笔记跳转
        startActivity(intent)
        if (asMain) {
            overridePendingTransition(R.anim.translate_in, R.anim.translate_out)
        } else {
            finish()
        }
    }

    fun setActionMore(actionMore: Boolean) {
        this.actionMore = actionMore
    }


    /**
     * @param noteCover
     * @param notePaths
     * 设置封面
     */
    fun setCover(noteCover: NoteCover, notePaths: ArrayList<String>, notePath: String) {

        // coverPath is captured before the loop, so each folder copies from the original image
        // even after noteCover.cover has been rewritten. Each folder gets a cover.json holding the
        // NoteCover as JSON, and the image is copied in unless it already is the folder's cover
        // file. Notes get the cover path and colour in their info. Each row is redrawn, and
        // notesToCover is emptied at the end.
        val coverPath = noteCover.cover
        val coverColor = noteCover.color
        notePaths.forEach { name ->

            val noteFile = File(name)
            if (noteFile.isDirectory) {
                val coverFile = File(noteFile, "cover.json")
                if (coverFile.exists().not()) {
                    coverFile.createNewFile()
                }
                noteCover.notePath = name
                File(coverPath).let { imageFile ->
                    if (imageFile.exists() && imageFile.isFile) {
                        val imagePath = imageFile.parent
                        if (imagePath != null) {
                            if (imagePath != noteFile.absolutePath ||
                                imageFile.name != NoteInfo.COVER_FILE_NAME
                            ) {
                                // 将封面复制到文件夹
                                val savePath = "$name/${NoteInfo.COVER_FILE_NAME}"
                                FileUtils.copyFile(imageFile, File(savePath))

                                noteCover.cover = "/${NoteInfo.COVER_FILE_NAME}"
                            }
                        }
                    }
                }
                val json = Utils.gsonToString(noteCover)
                Utils.writeToFile(coverFile.path, json)
            } else {

                // A note whose info can't be read is skipped, and the loop goes on with the
                // remaining paths.
                val noteInfo = NoteFileHelper.readNoteInfo(name) ?: return@forEach

                XLog.dbg(" setCover---- $name")

                noteInfo.noteCover = coverPath
                noteInfo.coverColor = coverColor

                PanelManager.updateNoteInfo(noteInfo, name, getActivatedPanelManager())
            }

            val index = notes.indexOf(name)
            noteBookAdapter?.notifyItemChanged(index)
        }

        notesToCover.clear()
    }


    fun showCopyMoveFileHint(cancelView: View?) {
        // After 500 ms, shows a hint with the paste picture next to cancelView.
        Utils.runInUIThread(500) {
            val width = resources.getDimensionPixelSize(R.dimen.hint_width);
            val pictureSize = resources.getDimensionPixelSize(R.dimen.font_size_mini)
            val layoutTransition = LayoutTransition()
            ActivityUtils.showHint(
                this,
                getString(R.string.paste_hint),
                cancelView,
                width,
                false,
                R.drawable.paste,
                pictureSize,
                pictureSize,
                layoutTransition
            )
        }
    }

    /**
     * @param position
     * 显示笔记详情
     */
    fun showDetail(position: Int) {
        // Shows the details dialog for notes[position], reusing a dialog that is already built.
        if (noteInfoDialog == null)
            noteInfoDialog = NoteInfoDialog(this)
        noteInfoDialog?.setOnDismissListener(DialogInterface.OnDismissListener {

        })
        val notePath = notes.get(position) ?: ""
        noteInfoDialog?.show(notePath)
    }

    fun singleCopyOrMove(path: String, isCopy: Boolean) {
        // Single-item form of onCopyClick: queues one path, sets copy or move, and shows the paste
        // bar and hint. The selection and mode stay as they are.
        pasteNotes.clear()
        pasteNotes.add(path)
        notePaste?.visibility = View.VISIBLE
        pasteOrMove?.visibility = View.VISIBLE
        fileOperationCopy = isCopy
        if (!isCopy) {
            pasteTv?.setText(R.string.move)
            pasteSvg?.setVectorDrawable(R.drawable.ic_move_down)
        } else {
            pasteSvg?.setVectorDrawable(R.drawable.ic_note_paste)
            pasteTv?.setText(R.string.paste)
        }
        rightMenu?.visibility = View.GONE
        showCopyMoveFileHint(notePaste)
    }

    fun touchDown(event: MotionEvent) {
    }

    /**
     * Saves the sort type and direction, reloads, and reports the mode label to analytics. Type 3
     * has no label of its own and reports the custom one.
     */
    @SuppressLint("CommitPrefEdits")
    fun sortNote(type: Int, up: Boolean) {
        currentMode = type
        val preferences = sharedPreferences
        preferences.edit().apply {
            putInt("SORT_TYPE", type)
            putBoolean("UP", up)
            apply()
        }

        update(true)

        val sortMode = when (type) {
            0 -> getString(R.string.sort_by_custom)
            1 -> getString(R.string.sort_by_name)
            2 -> getString(R.string.sort_by_date)
            4 -> getString(R.string.sort_by_type)
            else -> getString(R.string.sort_by_custom)
        }

        SensorsCollection.profileSet("notes_sort_mode", sortMode)
    }

    fun startCloudSyncAnimation() {
        // Returns when the status path is missing or an animator is already recorded. Otherwise,
        // on the UI thread, it sets the sync label and resets the path's trim end to 0.
        if (cloudSyncRichPath == null)
            return
        if (cloudSyncAnimator != null) {
            return
        }
        Utils.runInUIThread {
            cloudTextView?.setText(R.string.network_disk_sync)
        }
        cloudSyncRichPath?.let { richPath ->
            Utils.runInUIThread {
                richPath.trimPathEnd = 0f
            }
        }
    }

    fun touchUp(event: MotionEvent) {
        // Ends name editing when a touch is released outside the name being edited: focus is
        // cleared and the keyboard hidden.
        noteBookAdapter?.let {
            if (!it.touchingNoteName && it.edtingNoteName != null) {
                it.edtingNoteName!!.clearFocus()
                hideInputMethod(it.edtingNoteName!!)
            }
        }
    }


    fun update(force: Boolean = true) {
        // Reloads on a worker and posts switchFolderMode at once. switchFolderMode only reads
        // currentDir, so it does not wait for the reload.
        getFileInfoList(5, force)
        Utils.runInUIThread {
            switchFolderMode()
        }
    }

    fun setMode(mode: NoteBookAdapter.Mode, animate: Boolean = true) {
        // Always empties selectedNotes, even before the adapter exists. Normal mode hides the
        // action bar and enables the toolbar. Selection shows the bar, sliding it in over 250 ms
        // when animate is set, and disables the toolbar until something is chosen. Visible holders
        // are then told the new mode.
        synchronized(selectedNotes) {
            selectedNotes.clear()
        }
        if (noteBookAdapter == null) return
        if (mode == NoteBookAdapter.Mode.normal) {
            noteBookAdapter!!.mode = NoteBookAdapter.Mode.normal
            noteBookAdapter!!.showFavorView(true)
            noteActionLayout!!.hide()
            setToolbarEnable(true)
            searchIcon?.visibility = View.VISIBLE
            noteSelect?.setVectorDrawable(R.drawable.ic_selection)
        } else {
            noteBookAdapter!!.mode = NoteBookAdapter.Mode.selection
            noteBookAdapter!!.showFavorView(true)
            setToolbarEnable(false)
            noteActionLayout!!.show()
            slideInAnimator.duration = animationDuration
            if (animate) {
                noteActionLayout!!.startAnimation(slideInAnimator)
            }
            searchIcon?.visibility = View.GONE
            noteSelect?.setVectorDrawable(R.drawable.ic_circle_close)
        }
        noteBookAdapter?.let {
            it.setHolderSelectMode(it.mode == NoteBookAdapter.Mode.selection)
        }
    }

    private inner class NoteBroadcastReceiver : BroadcastReceiver() {
        /**
         * Settings broadcasts go to handleSettingsIntent. A snapped colour meant for a cover is
         * passed to the open cover dialog.
         */
        override fun onReceive(context: Context, intent: Intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
            val action = intent.action
            XLog.dbg("note bookshelf receiver: $action")
            if (action == "com.britefen.settings_set") {
                handleSettingsIntent(intent)
            } else if (action == ColorSnap.SNAP_COLOR_SELECTED) {
                XLog.dbg("activity = " + intent.hasExtra("cover").toString())
                if (intent.hasExtra("cover")) {
                    XLog.dbg("snap: %x", intent.getIntExtra(ColorSnap.SNAP_COLOR_INTENT, 0xFFFFFF))
                    if (intent.hasExtra(ColorSnap.SNAP_COLOR_INTENT)) {
                        val color =
                            intent.getIntExtra(ColorSnap.SNAP_COLOR_INTENT, 0xFFFFFFFF.toInt())
                        coverSelectDialog?.setCoverColor(color)
                    }
                }
            }
        }
    }

    /**
     * Allows long-press drags in every direction, with no swiping. It keeps the activity's
     * drop-state fields up to date. On release it decides whether the item was reordered, dropped
     * into a folder or just long-pressed.
     */
    inner class ItemDragHelperCallback : ItemTouchHelper.Callback() {
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

        }

        private fun moveItem(fromPosition: Int, toPosition: Int) {
            // Ignores positions outside notes. Clears any folder drop target, then reorders only
            // in the normal or search listing, and only when NoteFileHelper.updateNoteOrder
            // accepts the new position; notes and the adapter change together.
            if (fromPosition < 0 || fromPosition >= notes.size || toPosition < 0 || toPosition >= notes.size) {
                return
            }

            val fromValue = notes[fromPosition]
            dragDirViewHolder?.itemView?.scaleX = 1f
            dragDirViewHolder?.itemView?.scaleY = 1f
            dragToDir = false
            dragDirViewHolder = null
            if (mode != BookshelfMode.favor &&
                mode != BookshelfMode.histories &&
                mode != BookshelfMode.recycled &&
                NoteFileHelper.updateNoteOrder(fromValue, toPosition)
            ) {
                notes.removeAt(fromPosition)
                notes.add(toPosition, fromValue)
                noteBookAdapter?.notifyItemMoved(fromPosition, toPosition)
            }
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Throttles reordering. While the dragged item is visible, a move within 200 ms of the
            // last accepted one is skipped, unless the list has scrolled and 50 ms have passed.
            // For example, moves at 0, 120 and 250 ms without scrolling act at 0 and 250. Skipped
            // moves still return true.
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition
            viewHolder as NoteBookAdapter.ViewHolder
            var needUpdate = true

            if (recyclerView.layoutManager is GridLayoutManager) {
                val OverFrame = 200
                val currentDragToTime = Utils.currentTime()
                // GridLayoutManager extends LinearLayoutManager, so this cast holds inside the
                // check.
                val manager = recyclerView.layoutManager as LinearLayoutManager
                val span = if (fromPosition >= manager.findFirstVisibleItemPosition() && fromPosition <= manager.findLastVisibleItemPosition()) OverFrame else 0
                val oldTime = currentDragToTime - dragToTime
                val ly = recyclerView.findViewHolderForAdapterPosition(manager.findFirstVisibleItemPosition())
                val nowvisibilityPosition = ly?.itemView?.y?.toInt() ?: lastVisibilityPosition

                needUpdate = oldTime > span || (nowvisibilityPosition != lastVisibilityPosition &&
                        oldTime > 50)
                lastVisibilityPosition = nowvisibilityPosition
                if (!needUpdate) return true
                dragToTime = currentDragToTime
            }
            moveItem(fromPosition, toPosition)
            return true
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            return makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                        ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or
                        ItemTouchHelper.START or ItemTouchHelper.END, 0
            )
        }

        override fun isLongPressDragEnabled(): Boolean {
            return true
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // When a drag starts, records the item's position and path and scales the item up to
            // 1.1 over 200 ms.
            dragingItem = true
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
                viewHolder as NoteBookAdapter.ViewHolder
                selectedPos = viewHolder.adapterPosition
                selectedPath = viewHolder.path

                val animator = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleX", 1.0f, 1.1f)
                val animator1 = ObjectAnimator.ofFloat(viewHolder.itemView, "scaleY", 1.0f, 1.1f)
                val set = AnimatorSet()
                set.duration = 200
                set.interpolator = DecelerateInterpolator()
                set.play(animator).with(animator1)
                set.start()
            }
            super.onSelectedChanged(viewHolder, actionState)
        }

        override fun clearView(recyclerView: RecyclerView, vh: RecyclerView.ViewHolder) {
            // Scales the item back and shows the content that dragOver hid, then decides. A folder
            // drop moves the item into that folder. A release at the start position enters
            // selection with that note. Any other release moves the item back to its start
            // position when currentMode is not 0.
            val animator = ObjectAnimator.ofFloat(vh.itemView, "scaleX", 1.1f, 1.0f)
            val animator1 = ObjectAnimator.ofFloat(vh.itemView, "scaleY", 1.1f, 1.0f)
            val set = AnimatorSet()
            set.duration = 200
            set.play(animator).with(animator1)
            set.start()

            dragingItem = false
            vh as NoteBookAdapter.ViewHolder

            vh.itemLayout.show()
            vh.info.show()

            // A drop onto a directory moves the note on a worker thread. The list entry is removed
            // and the UI updated 100 ms later on the UI thread.
            if (dragToDir && selectedPath != "") {
                XLog.dbg("fromNote: $selectedPath")
                // Without an activated panel manager no move is made; the scale reset and
                // super.clearView below still run.
                val pm = BaseActivity.getActivatedPanelManager()
                if (targetDirPos in (0 until notes.size) && pm != null) {
                    val toNote = notes[targetDirPos]
                    val v = BaseActivity.boardManager.getActivatedPanelManager()
                    val fromNote = v?.notePath
                    Utils.runInNewThread {
                        showLoading()
                        if (pm.noteFileManager.moveToDirectory(selectedPath, toNote)) {
                            noteBookAdapter?.apply {
                                Utils.runInUIThread(100) {
                                    val oldfrom_pos = this@BookshelfActivity.notes.indexOf(selectedPath)
                                    this@BookshelfActivity.notes.remove(selectedPath)
                                    notifyItemRemoved(oldfrom_pos)
                                    dismissLoading()
                                    moveToNode(selectedPath,toNote)
                                }
                            }
                            dragToDir = false
                        } else {
                            Utils.runInUIThread { dismissLoading() }
                            dragToDir = false
                        }
                    }
                }
            } else {
                if (selectedPos == vh.adapterPosition) {
                    if (listView?.isComputingLayout == true) {
                        listView?.post {
                            setMode(NoteBookAdapter.Mode.selection)
                        }
                    } else {
                        setMode(NoteBookAdapter.Mode.selection)
                    }

                    // Applied right away whenever the adapter is not yet in selection mode and no
                    // layout is being computed.
                    if (listView?.isComputingLayout != true && noteBookAdapter?.mode != NoteBookAdapter.Mode.selection) {
                        setMode(NoteBookAdapter.Mode.selection)
                    }
                    // setMode above empties selectedNotes, so the pressed note is added after it.
                    // Its holder is ticked 100 ms later and the toolbar is enabled.
                    if (selectedPath != "") {
                        selectedNotes.add(selectedPath)
                        Utils.runInUIThread(100) {
                            vh.selectMode(true)
                        }
                        setToolbarEnable(true)
                        selectedPath = ""
                    }
                } else {
                    if (currentMode != 0) {
                        moveItem(vh.adapterPosition, selectedPos)
                    }
                }
            }

            dragDirViewHolder?.itemView?.scaleX = 1f
            dragDirViewHolder?.itemView?.scaleY = 1f
            dragDirViewHolder = null
            super.clearView(recyclerView, vh)
        }

        override fun onChildDrawOver(
            cs: Canvas,
            rv: RecyclerView,
            viewHolder: RecyclerView.ViewHolder?,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            // On each drag frame, dragOver handles the tree side, then the item under the dragged
            // centre is found. A folder item becomes the drop target only when the centre is
            // inside its inner box, inset by a sixth of its size: a 180 by 240 item is inset 30
            // and 40, leaving 120 by 160. The target is enlarged to 1.05 and reset once the centre
            // leaves it.
            super.onChildDrawOver(cs, rv, viewHolder, dX, dY, actionState, isCurrentlyActive)
            if (isCurrentlyActive && !rv.isComputingLayout) {
                viewHolder ?: return
                val dragHolder = viewHolder
                val x = dragHolder.itemView.x + dragHolder.itemView.width / 2
                val y = dragHolder.itemView.y + dragHolder.itemView.height / 2
                dragOver(dragHolder, rv)
                val viewholder = findViewHolder(dragHolder, x, y)
                viewholder?.apply {
                    val lm = rv.layoutManager as GridLayoutManager

                    // Only the inner part of a directory item counts as a drop target
                    val contractRatio = 6
                    val ww = itemView.width / contractRatio
                    val hh = itemView.height / contractRatio
                    val toRect = RectF(
                        itemView.x + ww,
                        itemView.y + hh,
                        itemView.x + itemView.width - ww,
                        itemView.y + itemView.height - hh
                    )
                    if (File(path).isDirectory && toRect.contains(x, y)) {
                        dragDirViewHolder = viewholder
                        dragToDir = true
                        targetDirPos = adapterPosition
                        itemView.scaleX = 1.05f
                        itemView.scaleY = 1.05f
                    } else {
                        dragToDir = false
                        targetDirPos = -1
                        dragDirViewHolder?.also {
                            it.itemView.scaleX = 1f
                            it.itemView.scaleY = 1f
                        }
                    }
                } ?: dragDirViewHolder?.also {
                    it.itemView.scaleX = 1f
                    it.itemView.scaleY = 1f
                }
            }
        }

    }

    /**
     * Sort key for one entry. The name is converted to pinyin, and nameHasChinese records whether
     * it held Chinese. A leading number is zero-padded to eight digits so numbers sort by value:
     * 9abc gives 00000009abc, which comes before 00000010abc. A name whose prefix does not parse
     * keeps its text.
     */
    inner class SortInfo(
        var path: String?,
        var date: Date?,
        name: String?,
        type: NoteInfo.NoteType?,
        var size: Long
    ) {
        var name: String = ""
        var nameHasChinese = 0

        init {
            if (PinyinUtils.containsChinese(name)) {
                nameHasChinese = 1
            }
            this.name = PinyinUtils.getPingYin(name)
            // Pad a leading number to eight digits so that names sort numerically
            try {
                val numberPrefix = PinyinUtils.getLeadingNumber(this.name)
                val number = numberPrefix.toInt()
                this.name = String.format("%08d", number) + this.name.substring(numberPrefix.length)
            } catch (e: Exception) {
            }
        }

        /**
         * 0 for entries without a type (folders), then document 1, limited 2 and infinite 3.
         */
        var noteType: Int = when (type) {
            NoteInfo.NoteType.document -> 1
            NoteInfo.NoteType.limited -> 2
            NoteInfo.NoteType.infinite -> 3
            null -> 0
        }
    }

    /**
     * Puts the selected recycled notes back into the folder they were deleted from (the folder of
     * their original path when it lies in the note directory, otherwise the note root) and
     * reloads the list.
     */
    private fun onNoteRestoreClick(view: View) {
        val panelManager = BaseActivity.getActivatedPanelManager() ?: return
        // The paths are copied first, because leaving selection afterwards empties selectedNotes.
        // A failed move is logged, and the rest go on.
        val paths = ArrayList(selectedNotes)
        if (paths.isEmpty()) return
        showLoading()
        Utils.runInNewThread {
            for (path in paths) {
                val original = panelManager.getNoteInfo(path)?.originalPath
                val dir = if (original != null && PanelManager.isInNoteDir(original)) {
                    FileUtils.getParentPath(original)
                } else {
                    PanelManager.NOTE_FILE_DIR
                }
                if (!panelManager.noteFileManager.moveNote(path, dir)) {
                    XLog.dbg("restore note $path failed")
                }
            }
            Utils.runInUIThread {
                dismissLoading()
                setMode(NoteBookAdapter.Mode.normal)
                update()
            }
        }
    }

    /**
     * Imports one PDF into the current folder off the UI thread; the new note is put at the top
     * of the list. The loading view shown by the caller is dismissed either way.
     */
    private fun importPdf(path: String) {
        val pm = BaseActivity.getActivatedPanelManager()
        val pdfPath = pm?.noteFileManager?.importPdf(path, currentDir, true)
        Utils.runInUIThread {
            // A path that is already listed is not added a second time.
            if (pdfPath != null && !notes.contains(pdfPath)) {
                notes.add(0, pdfPath)
                noteBookAdapter?.notifyItemInserted(0)
                listView?.smoothScrollToPosition(0)
            }
            dismissLoading()
        }
    }

    /**
     * Leaving search: the query is dropped and the search animation stopped. stopSearch is set by
     * the caller.
     */
    private fun resetSearchState(activity: BookshelfActivity, value: Any?) {
        activity.searchContents = null
        activity.cancelSearchAnmation()
    }

    /**
     * True while any cloud note is still being downloaded by a bookshelf screen.
     */
    private fun checkDownloading(): Boolean {
        return downloadingNetNoteCount > 0
    }

    /**
     * After a reload in normal mode the path bar and the folder tree follow currentDir.
     */
    private fun switchFolderMode() {
        if (mode == BookshelfMode.normal && pathAdapter != null) {
            updateDirRecyclerView()
        }
    }
}
