/*
 * Implements the bookshelf screen's note import, user manual opening, click handlers, first-launch
 * bookkeeping, folder tree building and view mode switching. Imports go through the activated
 * PanelManager and land in currentDir or a given root, then refresh the list or open the imported
 * note. The click handlers log to analytics and report the click to the tracking helper as their
 * last step. setMode is the one place that keeps the sidebar highlights and the sort, clean,
 * restore, float button, path bar and search views in step with the current BookshelfMode.
 */
package com.obtenor.draw.file.activity

import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.CloudSyncSettingsActivity
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.PathNavigationAdapter
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.notetree.NoteTreeItem
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.notes.NoteFileHelper
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.richpath.RichPathView
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

// Note import handlers, click and startup handlers, the view mode switching and the
// note tree building of BookshelfActivity. The members it relies on are declared in
// the other parts of this class:
//   private fun resetSearchState(activity: BookshelfActivity, value: Any?)
//   private fun showBackupInfo(view: View, z: Boolean)
//   private fun showCloudDialog(view: View)
//   private fun showThemeDialog()
//   fun update(z: Boolean)
//   fun backToParent()
//   fun openNote(path: String)
//   fun setMode(mode: NoteBookAdapter.Mode, z: Boolean)
@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {
    private var allNoteItem: View? = null
    private var cleanAllIcon: SvgView? = null
    private var cloudView: ImageView? = null
    private var favorItem: View? = null
    var floatButton: RichPathView? = null
    private var historiesItem: View? = null
    private var layoutManager: GridLayoutManager? = null
    private var listView: RecyclerView? = null
    private var noteBookAdapter: NoteBookAdapter? = null
    private var noteRestore: View? = null
    private var noteSort: SvgView? = null
    private var pathListView: RecyclerView? = null
    private var recycledItem: View? = null
    private var searchBox: View? = null
    private var searchResult: View? = null
    /**
     * setMode sets this to true on every switch to a mode other than search.
     */
    private var stopSearch = false
    /**
     * Target folder for importNote; onPathItemClick replaces the starting label with an absolute
     * path under NOTE_FILE_DIR.
     */
    private var currentDir = "Local Device"
    /**
     * Entry 0 stands for the root; onPathItemClick joins the path fields of entries 1 through the
     * clicked position.
     */
    private var pathList: MutableList<PathNavigationAdapter.PathData> = ArrayList()
    /**
     * Starts as null, so the first setMode call always applies, even for normal.
     */
    private var _mode: BookshelfMode? = null

    private enum class BookshelfMode { normal, search, favor, histories, recycled }

    companion object {
        /**
         * Companion members are shared by every instance of this activity in the process.
         */
        var downloadingNetNoteCount: Int = 0
        var forceShowMoreAction = false
        val downloadingNotes = mutableListOf<String>()

        private fun getMimeType(path: String) = NoteBaseActivity.getMimeType(path)
    }

    private fun unpackFile(srcFile: String, rootPath: String, name: String) {
        // Without an activated panel it returns at once and touches neither the busy flag nor the
        // loading indicator.
        val panel = BaseActivity.getActivatedPanelManager() ?: return
        try {
            // The flag is set inside try, so the finally block clears it and dismisses loading
            // after success, an exception or an early return.
            panel.isBusy = true
            if (PanelManager.isNotePath(srcFile)) {
                panel.noteFileManager.attachNote(srcFile, rootPath)
                update()
                showToast(R.string.done)
            } else {
                // 其他文件按笔记包解压到新目录，重名时加上序号
                var destPath = rootPath + "/" + name
                // The parent of rootPath/name is rootPath itself, so this makes sure the import
                // root exists before numbering starts.
                val parent = File(destPath).parentFile
                if (parent.exists() || parent.mkdirs()) {
                    // Numbering starts at 2: if "Trip" exists it tries "Trip-2", then "Trip-3",
                    // until a free name is found.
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
            // Failures are only logged, with no toast; the finally block still runs.
            XLog.error("UnZipFolder error", e)
            return
        } finally {
            dismissLoading()
            panel.isBusy = false
        }
    }

    private fun importNote(fileName: String) {
        val panel = BaseActivity.getActivatedPanelManager() ?: return

        // Loading is dismissed on the UI thread whether or not a path comes back, and only a
        // result recognised as a note path is opened.
        val notePath = panel.noteFileManager.importNoteToDir(fileName, this@BookshelfActivity.currentDir, true)
        notePath?.let {
            Utils.runInUIThread {
                dismissLoading()
                if (PanelManager.isNotePath(notePath)) {
                    openNote(notePath)
                }
            }
        }
        if (notePath == null) {
            Utils.runInUIThread {
                dismissLoading()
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
        val sp = sharedPreferences
        // Counts automatic showings; once the stored value reaches 1, the notice is no longer
        // shown automatically.
        val notesInfoShowTimes = sp.getInt("guide_note_files_notice", 0)
        if (notesInfoShowTimes < 1) {
            showBackupInfo(backupInfo, true)
            val editor = sp.edit()
            editor.putInt("guide_note_files_notice", notesInfoShowTimes + 1)
            // commit writes synchronously, so the count is stored before the method returns.
            editor.commit()
        }
    }

    private fun showDeleteNoteDirectoryMessage() {
        DialogUtils.showMessage(this, R.string.are_you_delete_note_directory)
    }

    @SensorsDataInstrumented
    private fun onCloudClick(view: View) {
        // A logged-in user gets the sync dialog; otherwise the cloud sync settings screen opens so
        // they can log in.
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
        var path = PanelManager.NOTE_FILE_DIR
        // Drops the last character of NOTE_FILE_DIR so that each level can be appended with a
        // leading "/".
        path = path.substring(0, path.length - 1)
        // With position 0 the loop is empty and the root is used; with position 2 and entries
        // root, "a", "b" the result is the trimmed root + "/a/b".
        for (i in 1..position) {
            path = path + "/" + pathList[i].path
        }
        currentDir = path
        // Selection mode is left first through backToParent before the list switches to normal
        // mode.
        if (noteBookAdapter?.mode == NoteBookAdapter.Mode.selection) {
            backToParent()
        }
        setMode(BookshelfMode.normal)
        update()
    }

    @SensorsDataInstrumented
    private fun onUserManualClick(view: View) {
        SensorsCollection.eventViewClick(view, "用户手册")
        val userManualPath = PanelManager.NOTE_USER_MANUAL_DIR + "/note"

        val list = NoteFileHelper.listNotes(userManualPath)

        val userManualImageDir = PanelManager.NOTE_USER_MANUAL_DIR + "/note/note_1636615321832822a3f__res__/note_pageeacc014c03394843b400a65564329efd/image"
        var finished = false
        // If the manual's notes exist but its image folder is missing or empty, the manual folder
        // is deleted and reinstalled below.
        if (!list.isEmpty()) {
            val imageDir = File(userManualImageDir)
            // File.list() returns null when the folder does not exist, which counts as empty here.
            if (imageDir.list() == null || imageDir.list().isEmpty()) {
                FileUtils.deleteDirectory(File(userManualPath))
                finished = true
            }
        }

        if (finished || list.isEmpty()) {
            // The asset is chosen by the app language.
            val userManualRes: String = if (Utils.isZh(applicationContext)) {
                "note/user_manual_cn.np"
            } else {
                "note/user_manual_en.np"
            }
            //将用户手册复制到缓存目录
            try {
                val `is`: InputStream = assets.open(userManualRes)
                // use closes the asset stream after copying and importing, even if an exception is
                // thrown.
                `is`.use {
                    val panel: PanelManager? = BaseActivity.getActivatedPanelManager()
                    if (panel != null) {
                        val manual = PanelManager.TEMP_DIR + "/note.np"
                        File(manual).getParentFile().mkdirs()
                        val os: OutputStream = FileOutputStream(manual)
                        os.use { FileUtils.copyFile(`is`, os) }

                        //解压到用户手册目录
                        val dir = PanelManager.NOTE_USER_MANUAL_DIR
                        File(dir).mkdirs()
                        // The package is copied to TEMP_DIR and then imported into
                        // NOTE_USER_MANUAL_DIR; the note opens only when the import returns a
                        // file.
                        val noteFile = NoteBaseActivity.importNotePackage(panel, manual, dir, true)
                        if (noteFile != null)
                            this.openNote(noteFile)
                    }
                }
            } catch (e: Exception) {
                XLog.error("open user manual error", e)
            }

        } else {
            // The manual is already installed and complete, so its note file is opened directly.
            openNote(PanelManager.NOTE_USER_MANUAL_DIR + "/note/note_1636615321832822a3f.ncc")
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    // 拖动时启用或禁用可见条目的名称
    private fun onDragNode(enabled: Boolean) {
        // Only view holders that are currently visible are updated; holders bound later are not
        // touched here.
        val manager = layoutManager ?: return
        val first = manager.findFirstVisibleItemPosition()
        val last = manager.findLastVisibleItemPosition()
        for (position in first..last) {
            val holder = listView!!.findViewHolderForLayoutPosition(position) as NoteBookAdapter.ViewHolder?
            holder?.name?.isEnabled = enabled
        }
    }

    private fun markLaunchDone() {
        // launchDone is a static flag, so "launch_failed" is reset to 0 at most once per process.
        if (!NoteBaseActivity.launchDone) {
            val editor = sharedPreferences.edit()
            editor.putInt("launch_failed", 0)
            editor.commit()
            NoteBaseActivity.launchDone = true
        }
    }

    // 把目录下的子目录逐层加入树节点，最多 depth 层
    private fun parseNote(path: String, view: AndroidTreeView, node: TreeNode, depth: Int = Int.MAX_VALUE): TreeNode {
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

    private fun setMode(m: BookshelfMode) {
        // Choosing the current mode again does nothing, so the list is not scrolled back or
        // animated again.
        if (_mode == m) return
        _mode = m

        favorItem?.isActivated = (_mode == BookshelfMode.favor)
        historiesItem?.isActivated = (_mode == BookshelfMode.histories)
        recycledItem?.isActivated = (_mode == BookshelfMode.recycled)
        allNoteItem?.isActivated = (_mode == BookshelfMode.normal)

        listView?.scrollToPosition(0)

        // Defaults are set first (sort shown, clean icon hidden), and the when block below
        // overrides them for each mode.
        noteSort?.visibility = View.VISIBLE


        cleanAllIcon?.hide()



        XLog.dbg("set mode: ${_mode}")
        // Any mode other than search stops the running search and resets the search state on the
        // UI thread.
        if (_mode != BookshelfMode.search) {
            stopSearch = true
            Utils.runInUIThread {
                resetSearchState(this, it)
            }
        }
        when (_mode) {
            // Favorites, histories and recycled replay the list's layout animation; normal and
            // search do not.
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

        // Restore is shown only in recycled, the float button only in normal, and the path bar is
        // hidden in search while the search result and box are shown.
        noteRestore?.visibility = if (_mode == BookshelfMode.recycled) View.VISIBLE else View.GONE
        floatButton?.visibility =if (_mode == BookshelfMode.normal) View.VISIBLE else View.GONE
        pathListView?.visibility =if (_mode == BookshelfMode.search) View.GONE else View.VISIBLE
        searchResult?.visibility =if (_mode == BookshelfMode.search) View.VISIBLE else View.GONE
        searchBox?.visibility =if (_mode == BookshelfMode.search) View.VISIBLE else View.GONE
    }

}
