/*
 * Holds the state of the bookshelf screen: the list of note paths shown by the adapter, a listener
 * for note and cloud-sync events, and the search machinery. A query is submitted on the UI thread,
 * which clears the list; a new thread then tells any running search to stop, waits under
 * searchLock for searchEnd, and starts the backend search. Each hit is posted back to the UI
 * thread and appended once. onEnd sets searchEnd and wakes the waiter, so searches run one at a
 * time. needPdfPassword blocks a worker thread on a semaphore until a password dialog shown on the
 * UI thread is dismissed.
 */
package com.obtenor.draw.file.activity

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import br.com.mauker.materialsearchview.MaterialSearchView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.PathNavigationAdapter
import com.obtenor.draw.dialog.CoverSelectDialog
import com.obtenor.draw.dialog.GetPdfPasswordDialog
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.service.UploadNotesService
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.SideSpaceItemDecoration
import com.obtenor.meetingpad.file.data.model.FileInfo
import com.obtenor.paint.core.NoteChangeListeners
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.io.HandwritingIndex
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.richpath.RichPath
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import anim.svg.CloudSyncAnimator
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {
    companion object {
        /**
         * Lives in the companion, so it is shared by every instance of the activity.
         */
        var downloadingNetNoteCount = 0

        var forceShowMoreAction = false
        /**
         * Shared by every instance of the activity, like the counter above.
         */
        val downloadingNotes: MutableList<String> = ArrayList()

        private fun getMimeType(fileName: String): String? {
            return NoteBaseActivity.getMimeType(fileName)
        }
    }

    private enum class BookshelfMode {
        normal, search, favor, histories, recycled
    }

    private var currentDir = "Local Device"
    private var coverSelectDialog: CoverSelectDialog? = null
    private var dialog: Dialog? = null
    private var keyBackCount = 0
    private val notes = ArrayList<String>()
    private var exportNotesLayout: ViewGroup? = null
    /**
     * Lazy caches its first result, including null, so the first read must come after
     * exportNotesLayout is assigned.
     */
    private val mNzPath: EditText? by lazy { exportNotesLayout?.let { it.findViewById<View>(R.id.file_path) as EditText } }
    private var nzPath = ""
    var nzName = ""

    /**
     * Events reach this object from the panel code; any view work is posted through
     * Utils.runInUIThread.
     */
    private val onNoteChangedListener: NoteChangeListeners.OnNoteChangedListener = object : NoteChangeListeners.OnNoteChangedListener {
        override fun onCloudProgress(current: Int, total: Int, noteName: String) {
        }

        override fun onNotePathChanged(pm: PanelManager, path: String) {
            Utils.runInUIThread { update() }
        }

        override fun onNoteContentChanged(pm: PanelManager) {
        }

        // Starts with zero permits, so acquire blocks until the dialog's dismiss listener releases
        // one.
        private val pdfPasswordSem = Semaphore(0)

        override fun needPdfPassword(pm: PanelManager, state: Int): String? {
            // Returns null without asking unless getActivityStatus() reports 2.
            if (getActivityStatus() != 2) {
                return null
            }
            if (state == 0) {
                showToast(R.string.wrong_password)
                return null
            }
            // Saved because the busy flag is cleared while the dialog is up; it is set back to
            // true afterwards only if it was true before.
            val flag = pm.isBusy
            // The caller is blocked until the dialog closes, so this must run off the main thread;
            // on the main thread it would wait on a dialog that cannot be shown.
            if (Utils.isMainThread()) {
                XLog.error("needNotePassword in UI thread")
                return null
            }
            // A one-slot array lets the dismiss lambda hand the password back to this waiting
            // thread.
            val resultArr = arrayOfNulls<String>(1)
            Utils.runInUIThread {
                val dialog = GetPdfPasswordDialog(this@BookshelfActivity, pm).apply {
                    dismissLoading()
                    pm.isBusy = false
                    show()
                    setOnDismissListener {
                        resultArr[0] = getNotePassword()
                        pdfPasswordSem.release()
                    }
                }
            }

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

        override fun onCloudSyncEnd(success: Boolean, sync: Boolean) {
            XLog.dbg("cloud syn end")
            // 结束动画
            Utils.runInUIThread {
                cancelCloudSyncAnmation()
                val path = cloudSyncRichPath
                if (null != path) {
                    // The original fill is captured here so it can be restored after the result
                    // flash.
                    val color = path.fillColor
                    // Timing: after 200 ms the icon turns green on success or red on failure, then
                    // 1000 ms later the old colour returns and the status view hides.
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

                // The list is reloaded only when the sync both succeeded and the sync flag is
                // true.
                if (success && sync) {
                    update()
                }
            }
        }


        override fun onCloudSyncLogout() {
            Utils.runInUIThread { if (null != cloudTextView) cloudTextView!!.setText(R.string.login_netdisk) }
        }

        override fun onCloudSyncLogin() {
            Utils.runInUIThread {
                if (null != cloudTextView) cloudTextView!!.setText(R.string.network_disk_sync)
                showCloudColorInfo(cloudView)
            }
        }

        override fun onAutoUploadNotes() {
            UploadNotesService.startService(this@BookshelfActivity, true)
        }
    }

    /**
     * Starts true so the first search does not wait; it is read and written under searchLock.
     */
    private var searchEnd = true
    private val searchLock = Object()
    private val searchResultListener = object : PanelManager.OnSearchNoteListener {
        override fun onNext(info: NoteInfo?): Boolean {
            // Returns the current stopSearch value to the search backend.
            return stopSearch
        }

        override fun onFound(info: NoteInfo?): Boolean {
            // The duplicate check, add and notify are posted to the UI thread. This keeps the
            // adapter change on the thread that owns the list view.
            if (null != info) {
                Utils.runInUIThread {
                    if (!notes.contains(info.notePath)) {
                        notes.add(info.notePath!!)
                        // The new row is the last one, e.g. after a fourth path is added the
                        // insert is reported at position 3.
                        noteBookAdapter?.notifyItemInserted(notes.size - 1)
                    }
                }
            }
            return stopSearch
        }

        override fun onEnd(result: MutableList<String>?) {
            // Runs under the lock so the waiting thread in onQueryTextSubmit sees searchEnd and
            // wakes from notifyAll.
            synchronized(searchLock) {
                searchEnd = true
                HandwritingIndex.finishSearch()
                searchLock.notifyAll()
            }
            Utils.runInUIThread { cancelSearchAnmation() }
        }

    }

    private var searchView: MaterialSearchView? = null
    private fun hideSearchAni(s: Any?) {
        if (null != searchAni) searchAni?.hide()
    }

    /**
     * 搜索动画
     */
    private var searchAnima: SvgView? = null
    private var searchAni: SvgView? = null
    private var searchAnimator: CloudSyncAnimator? = null
    private fun cancelSearchAnmation() {
        // Posted with a 100 ms delay, and it clears the animator field so a later search starts a
        // fresh one.
        Utils.runInUIThread(100) {
            if (null != searchAnimator) searchAnimator?.cancel()
            searchAnimator = null
            if (null != searchAni) searchAni?.hide()
        }
    }

    private val EnterListenter = TextView.OnEditorActionListener { v, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            setMode(BookshelfMode.search)
            searchListenter.onQueryTextSubmit(v.text.toString())
        }
        // Returning false leaves the editor action unconsumed.
        return@OnEditorActionListener false
    }
    private var noteList: ArrayList<String> = ArrayList()
    @Volatile
    private var stopSearch = false
    private val searchListenter: MaterialSearchView.OnQueryTextListener = object : MaterialSearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(key: String?): Boolean {
            // A null or empty query returns true without searching; a missing active panel manager
            // returns false.
            if (key.isNullOrEmpty()) return true
            val panelManager = BaseActivity.getActivatedPanelManager() ?: return false
            // 进入搜索页面
            Utils.runInUIThread {
                // Clearing here, before the new search starts, keeps results of the previous query
                // out of the new list.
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
                synchronized(searchLock) {
                    // 等待上次的搜索线程结束
                    var c = 40
                    while (c-- > 0 && !searchEnd) {
                        searchLock.wait(1000)
                    }
                    searchEnd = false
                }
                // Reset only after the wait, so the new search is not told to stop at once.
                stopSearch = false
                HandwritingIndex.startSearch()
                if (Utils.isZh(applicationContext) && !HandwritingIndex.isReady()) {
                    showToast(R.string.handwriting_index_not_realdy)
                }
                // Searches within currentDir; the key is trimmed first, so "  ink " is searched as
                // "ink".
                panelManager.searchNoteFiles(currentDir, key.trim(), searchResultListener)
            }
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            return true
        }
    }
    private var cloudTextView: TextView? = null
    private var cloudView: ImageView? = null
    private var cloudStatusView: SvgView? = null
    private var cloudSyncRichPath: RichPath? = null
    private var cloudSyncAnimator: CloudSyncAnimator? = null
    private fun stopCloudSyncAnimator(s: Any?) {
        // Cancels any running animator and drops the reference, so the next sync builds a new one.
        if (null != cloudSyncAnimator) cloudSyncAnimator!!.cancel()
        cloudSyncAnimator = null
    }

    private fun resetKeyBackCount(s: Any?) {
        keyBackCount = 0
    }

    private fun onCoverSelectDialogDismissed(dialogInterface: DialogInterface?) {
        // Only the reference is cleared here; the dialog itself has already been dismissed.
        coverSelectDialog = null
    }

    /**
     * Atomic so the favourites flag can be checked and set from more than one thread.
     */
    private val listingFavor = AtomicBoolean(false)
    private var noteBookAdapter: NoteBookAdapter? = null
    private val navController: SvgView? by lazy { findViewById(R.id.nav_controller) }
    private val navMenuView: ViewGroup? by lazy { findViewById(R.id.nav_menu) }
    private var pathList: List<PathNavigationAdapter.PathData> = ArrayList()
    private var _mode = BookshelfMode.normal
    private val slideInAnimator: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right) }
    private val slideOutAnimator: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right) }
    private val sideSpaceItemDecoration = SideSpaceItemDecoration(0, 0, 0, 0)
    private var targetDirPos = -1
    private var selectedPos = -1
    private var selectedPath = ""
    private var lastVisibilityPosition = -1
    /**
     * Lazy because the colour can only be read once the activity has a context.
     */
    private val normalBackgroundColor: Int by lazy { ContextCompat.getColor(this, R.color.normal_icon_color) }
    private val warningBackgroundColor: Int by lazy { ContextCompat.getColor(this, R.color.warning_icon_color) }
    private var noteName = ""
    private val removeItemArray = ArrayList<String>()
    private val removeFileInfoList: MutableList<FileInfo> = ArrayList()
    private val animationDuration = 150L
    private var firstLoad = true
    private var checkHuaweiRestoreNote = true
    private val mNoteBroadcastReceiver = NoteBroadcastReceiver()
    /**
     * The value is Unit; the first read calls setContentView, and later reads do nothing.
     */
    private val layoutNoteManager by lazy { setContentView(R.layout.note_detail) }
}
