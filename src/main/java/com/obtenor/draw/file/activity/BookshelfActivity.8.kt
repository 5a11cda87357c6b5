/*
 * Switches one shared list of note paths between normal, favorite, history and recycled views, and
 * acts on the notes the user has selected. Most view switches follow the same steps: fetch paths
 * through NoteFileHelper on a background thread, then on the UI thread replace `notes`, sometimes
 * sort it, notify the adapter and set `mode` last. Because `mode` is set last, a repeated tap on
 * the view already shown returns early, and `mode` also decides what a clean-up deletes. Other
 * handlers toggle the floating new-file menu, the search box and the collapsible action row, or
 * open cleaning, backup and sync dialogs.
 */
package com.obtenor.draw.file.activity

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import br.com.mauker.materialsearchview.MaterialSearchView
import com.britefen.net.SyncManager
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.BackupNotesDialog
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.data.NoteFileHelper
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the screen state that the handlers read and change; each handler receives the activity
 * explicitly and works through that reference.
 */
@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {

    private var noteBookAdapter: NoteBookAdapter? = null
    private var floatMenuLayout: View? = null
    private var floatBackgroundView: View? = null
    private var searchView: MaterialSearchView? = null
    /**
     * Set to true only when the close button clears non-empty search text.
     */
    private var stopSearch = false

    /**
     * Tells which listing `notes` holds right now; refreshClick returns it to normal.
     */
    private enum class BookshelfMode {
        normal, search, favor, histories, recycled
    }

    private var mode = BookshelfMode.normal

    /**
     * Paths acted on by delete and share; share locks this list while it reads it.
     */
    private val selectedNotes = ArrayList<String>()
    /**
     * Backing list of the adapter; every handler changes it on the UI thread and then calls
     * notifyDataSetChanged.
     */
    private val notes: ArrayList<String> = ArrayList()
    private var searchBox: View? = null
    /**
     * True while the action row is expanded by extendAction, false after collectAction.
     */
    private var actionMore = false
    /**
     * Set before the favorites load starts and cleared in its UI callback, so taps during the load
     * are ignored.
     */
    private val listingFavor = AtomicBoolean()
    private val isSelectionMode: Boolean
        get() {
            // Before the adapter exists the screen counts as not selecting.
            val adapter = noteBookAdapter ?: return false
            return adapter.mode == NoteBookAdapter.Mode.selection
        }

    companion object {
        var downloadingNetNoteCount = 0
        var forceShowMoreAction = false
        val downloadingNotes: List<String> = ArrayList()

        private fun getMimeType(path: String) = NoteBaseActivity.getMimeType(path)
    }

    private fun deleteSelectedClick(activity: BookshelfActivity, view: View) {
        // A disabled button does nothing.
        if (view.isEnabled) activity.deleteNotes(view, activity.selectedNotes)
    }

    private fun shareSelectedClick(activity: BookshelfActivity, view: View) {
        if (!view.isEnabled) return
        synchronized(activity.selectedNotes) {
            // Only the first selected path decides the branch: if it is an existing regular file,
            // every selected path is shared; otherwise the folder toast is shown and nothing is
            // shared.
            val firstNote = activity.selectedNotes[0] ?: return

            val firstNoteFile = File(firstNote)
            if (firstNoteFile.exists() && firstNoteFile.isFile) {
                activity.showLoading()
                // Sharing runs off the UI thread, and the loading indicator is dismissed back on
                // the UI thread once shareFile returns.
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

    private fun refreshTask(activity: BookshelfActivity, view: Any?) {
        // Ignores its argument and forces a full update.
        activity.update(true)
    }

    private fun hideFloatMenuClick(activity: BookshelfActivity, view: View) {
        activity.floatMenuLayout?.let {
            // The menu is toggled only while visible, but the background is hidden whenever the
            // menu view exists.
            if (it.visibility == View.VISIBLE) {
                activity.triggerNewFileLyout()
            }
            activity.floatBackgroundView!!.visibility = View.GONE
        }
    }

    private fun cleanClick(activity: BookshelfActivity, view: View) {
        val messageDialog = MessageDialog(activity)
        // Any mode other than recycled gets the history wording.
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

    private fun confirmCleanClick(
        messageDialog: MessageDialog,
        activity: BookshelfActivity,
        view: View
    ) {
        messageDialog.dismiss()
        activity.showLoading()
        Utils.runInNewThread { _: Any? ->
            var cleaned = false
            // Only recycled and histories delete anything; in another mode, e.g. favor, `cleaned`
            // stays false, `notes` is kept and the adapter is merely re-notified.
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

    private fun searchClick(activity: BookshelfActivity, view: View) {
        SensorsCollection.eventViewClick(view, "搜索笔记")
        activity.hideFloatMenu()
        activity.searchBox!!.show()
    }

    private fun searchCloseClick(
        searchText: EditText,
        activity: BookshelfActivity,
        view: View
    ) {
        // The first tap clears typed text and flags the search as stopped; a second tap, with the
        // text now empty, hides the box.
        if (searchText.text.toString().isNotEmpty()) {
            searchText.setText("")
            activity.stopSearch = true
        } else {
            activity.searchBox!!.visibility = View.GONE
        }
    }

    private fun favorClick(activity: BookshelfActivity, view: View) {
        SensorsCollection.eventViewClick(view, "收藏夹")
        activity.hideFloatMenu()
        // Both guards are needed: `mode` becomes favor only after the load ends, so `listingFavor`
        // covers the gap while it runs.
        if (activity.mode == BookshelfMode.favor) return
        if (activity.listingFavor.get()) return
        activity.listingFavor.set(true)
        // Clearing first empties the old listing on screen while the favorites load.
        activity.notes.clear()
        activity.noteBookAdapter?.notifyDataSetChanged()

        Utils.runInNewThread { _: Any? ->
            val favor = NoteFileHelper.listFavorNotes(PanelManager.NOTE_FILE_DIR)
            Utils.runInUIThread {
                activity.listingFavor.set(false)
                // Cleared again because the list may have changed between the first clear and this
                // callback.
                activity.notes.clear()
                activity.notes.addAll(favor)
                activity.sortNoteList(true)
                activity.noteBookAdapter?.notifyDataSetChanged()
                activity.searchView!!.closeSearch()
                activity.mode = BookshelfMode.favor
            }
        }
    }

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
                activity.mode = BookshelfMode.histories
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
                activity.mode = BookshelfMode.recycled
            }
        }
    }

    private fun refreshClick(activity: BookshelfActivity, view: View) {
        Utils.runInUIThread {
            // Leaving a special view resets to normal and reloads through update(); in normal mode
            // the current list is only re-notified.
            if (activity.mode != BookshelfMode.normal) {
                activity.mode = BookshelfMode.normal
                activity.update()
            } else {
                activity.notifyData(activity.noteBookAdapter!!, activity.notes)
            }
        }
    }

    // Signs in with the stored cloud account, then hands the sync manager on to the sync helper.
    private fun syncTask(sync: SyncManager, activity: BookshelfActivity, info: NoteUserData, view: Any?) {
        // The account name and password come from the decrypted fields of the stored user data;
        // login is called before the sync starts.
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

    /**
     * Lazy values are resolved here on first access, so the views are looked up only when the row
     * is actually toggled.
     */
    private fun collectAction(
        activity: BookshelfActivity,
        ivMoreAction: Lazy<SvgView>,
        collectAction: Lazy<ViewGroup>
    ) {
        ivMoreAction.value.setVectorDrawable(R.drawable.ic_left_collect)
        activity.actionMore = false
        // 收起所有按钮
        for (view in collectAction.value.children) {
            // Only ViewGroup children are hidden; plain View children keep their state.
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
            // The user manual entry is skipped, so expanding never changes its visibility.
            if (view.id == R.id.user_manual) {
                continue
            }
            if (view is ViewGroup) {
                view.show()
            }
        }
    }

}
