/*
 * Shows a shelf of notes and folders, held as full paths in `notes`, and lets the user open a note
 * in full or split view, set covers, copy or move, sort, and switch the list between normal and
 * selection mode. onResume rebuilds user data and a panel manager when none is active, then
 * schedules a delayed check that starts the cloud sync animation. Opening a note stores its path
 * in the user data and saves it before the note intent is started. Sorting persists its choice in
 * shared preferences and then calls update, which reloads the file list and re-applies the folder
 * mode on the UI thread.
 */
package com.obtenor.draw.file.activity

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.NoteInfoDialog
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.gson.NoteCover
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.data.NoteFileHelper
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.richpath.RichPath
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import e.j.c
import java.io.File

@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {

    private enum class BookshelfMode {
        normal, search, favor, histories, recycled
    }

    /**
     * setCover finds rows in this list with indexOf, and showDetail reads it by position, so its
     * order must match the adapter's rows.
     */
    private val notes = ArrayList<String>() // full path
    private var noteBookAdapter: NoteBookAdapter? = null
    /**
     * setMode clears this list while locking on the list itself, so other code that writes to it
     * should take the same lock.
     */
    val selectedNotes = ArrayList<String>()
    /**
     * setMode uses this as the slide-in duration, so at 0 the action bar appears at once.
     */
    private val animationDuration = 0L
    /**
     * When true, onResume does not open the more-actions panel again.
     */
    private var actionMore = false
    /**
     * Must be assigned before setCover runs, because setCover clears it at the end and a lateinit
     * read before assignment throws.
     */
    lateinit var notesToCover: ArrayList<String>
    private var rightMenu: View? = null

    private var noteInfoDialog: NoteInfoDialog? = null
    /**
     * When true, opening a note keeps this activity and plays the translate animations; otherwise
     * the shelf finishes.
     */
    private var asMain = false
    /**
     * Saved under the "path" key in onSaveInstanceState.
     */
    private var currentDir = "Local Device"

    var searchContents: String? = null
    private var searchIcon: SvgView? = null

    private var cloudTextView: TextView? = null
    private var cloudSyncAnimator: c? = null
    private var cloudSyncRichPath: RichPath? = null


    override fun onResume() {
        super.onResume()
        currentIsNoteActivity = false
        activityStatus = 2
        // Without an active panel manager, user data is reloaded and one panel manager is created,
        // so later calls such as setCover have one to pass on.
        if (getActivatedPanelManager() == null) {
            initNoteUserData(false)
            boardManager.initOnePanelManager(this);
        }
        updateUserName()
        killApp = false
        // The download check runs 5000 ms later, so it sees the download state at that time, not
        // at resume.
        Utils.runInUIThread(5000) {
            if (checkDownloading()) {
                startCloudSyncAnimation()
            }
        }
        if (NoteSyncHelper.isNetworkDiskSync()) {
            this.cloudTextView?.setText(R.string.network_disk_sync)
        }

        // The more-actions panel opens when the guide hint is shown or when the shared flag is
        // set; the flag lives in the companion, so later resumes keep opening it while actionMore
        // is false.
        if (ActivityUtils.showGuidHint(
                this,
                getSharedPreferences(),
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

    /**
     * Both the directory and the mode ordinal are written before the superclass saves its own
     * state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("path", currentDir)
        outState.putInt("mode", getMode().ordinal)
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
        val intent = Intent(NoteConstants.INTENT_ACTION_OPEN_NOTE)
        intent.putExtra("notePath", path)

        // 对用户数据进行更新
        mUserData?.let {
            it.setPath(path)
        }
        // The path is set and saved before the intent is sent, so the saved path matches the note
        // being opened.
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
        XLog.dbg("调用openNoteInSplit-----------")
        val intent = Intent(NoteConstants.INTENT_ACTION_OPEN_NOTE)
        intent.putExtra("notePath", path)
        // The noteSplit extra is "start" when isStart is true and "end" otherwise; the rest
        // matches openNote.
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
     * @param position
     * 设置封面
     */
    fun setCover(noteCover: NoteCover, position: ArrayList<String>, posi: String) {

        // Both values are read once before the loop, so later folders still copy from the original
        // image even after setCover rewrites noteCover's cover path.
        val coverPath = noteCover.getCover()
        val coverColor = noteCover.getColor()
        position.forEach { name ->

            val noteFile = File(name)
            // Folders get their cover written to cover.json, while note files get the cover stored
            // in their note info.
            if (noteFile.isDirectory) {
                val coverFile = File(noteFile, "cover.json")
                if (coverFile.exists().not()) {
                    coverFile.createNewFile()
                }
                // The same noteCover object is reused, so each folder's JSON carries its own path
                // only because it is set again on each pass.
                noteCover.setNotePath(name)
                File(coverPath).let { imageFile ->
                    if (imageFile.exists() && imageFile.isFile) {
                        val imagePath = imageFile.parent
                        if (imagePath != null) {
                            // For example, an image at /a/b/x.png applied to folder /n/f has
                            // parent /a/b, which is not /n/f, so it is copied into /n/f and the
                            // cover becomes a path relative to the folder.
                            if (imagePath != noteFile.absolutePath ||
                                imageFile.name != NoteInfo.COVER_FILE_NAME
                            ) {
                                // 将封面复制到文件夹
                                val savePath = "$name/${NoteInfo.COVER_FILE_NAME}"
                                FileUtils.copyFile(imageFile, File(savePath))

                                noteCover.setCover("/${NoteInfo.COVER_FILE_NAME}")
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

                // Note files get the original cover path, not the folder-relative one.
                noteInfo.noteCover = coverPath
                noteInfo.coverColor = coverColor

                PanelManager.updateNoteInfo(noteInfo, name, getActivatedPanelManager())
            }

            val index = notes.indexOf(name)
            noteBookAdapter?.notifyItemChanged(index)
        }

        // The pending list is emptied whatever was passed as position, so the next cover choice
        // starts fresh.
        notesToCover.clear()
    }

    private val pasteNotes = ArrayList<String>()
    private var pasteTv: TextView? = null
    private var pasteSvg: SvgView? = null
    private var fileOperationCopy = true
    private var noteActionLayout: LinearLayout? = null
    private var notePaste: View? = null
    private var pasteOrMove: View? = null
    private var noteSelect: SvgView? = null


    fun showCopyMoveFileHint(cancelView: View?) {
        // The paste hint appears 500 ms later, anchored to cancelView.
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
     * Holds the last sort type passed to sortNote.
     */
    private var currentMode = 0

    /**
     * @param position
     * 显示笔记详情
     */
    fun showDetail(position: Int) {
        // The dialog is created on first use and reused afterwards.
        if (noteInfoDialog == null)
            noteInfoDialog = NoteInfoDialog(this)
        noteInfoDialog?.setOnDismissListener(DialogInterface.OnDismissListener {

        })
        val notePath = notes.get(position) ?: ""
        noteInfoDialog?.show(notePath)
    }

    fun singleCopyOrMove(path: String, isCopy: Boolean) {
        // A single path replaces any earlier paste list.
        pasteNotes.clear()
        pasteNotes.add(path)
        notePaste?.visibility = View.VISIBLE
        pasteOrMove?.visibility = View.VISIBLE
        // Records whether the pending operation copies or moves, and the label and icon are
        // switched to match.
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

    @SuppressLint("CommitPrefEdits")
    fun sortNote(type: Int, up: Boolean) {
        currentMode = type
        val preferences = getSharedPreferences()
        preferences.edit().apply {
            putInt("SORT_TYPE", type)
            putBoolean("UP", up)
            apply()
        }

        // A forced reload shows the new order at once.
        update(true)

        // For example, type 3 and any unlisted value fall back to the custom label in the profile.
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
        // Returns when there is no path to animate or an animator is already set.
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
                // The text and the path's trim end are each changed through runInUIThread.
                richPath.trimPathEnd = 0f
            }
        }
    }

    fun touchUp(event: MotionEvent) {
        noteBookAdapter?.let {
            // A touch that ends outside the name field while a name is being edited clears its
            // focus and hides the keyboard.
            if (!it.touchingNoteName && it.edtingNoteName != null) {
                it.edtingNoteName!!.clearFocus()
                hideInputMethod(it.edtingNoteName!!)
            }
        }
    }


    fun update(force: Boolean) {
        // Loads the file list with force passed through, then switches the folder mode on the UI
        // thread.
        getFileInfoList(5, force)
        Utils.runInUIThread {
            switchFolderMode()
        }
    }

    fun setMode(mode: NoteBookAdapter.Mode, animate: Boolean) {
        // The selection is cleared even when no adapter exists yet.
        synchronized(selectedNotes) {
            selectedNotes.clear()
        }
        if (noteBookAdapter == null) return
        if (mode == NoteBookAdapter.Mode.normal) {
            noteBookAdapter!!.mode = NoteBookAdapter.Mode.normal
            noteBookAdapter!!.showFavorView(true)
            // Normal mode hides the action bar and enables the toolbar; selection mode does the
            // reverse and may slide the bar in.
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
            // Holders are told to show selection marks only when the adapter ended up in selection
            // mode.
            it.setHolderSelectMode(it.mode == NoteBookAdapter.Mode.selection)
        }
    }

    companion object {
        /**
         * Kept in the companion, so it outlives a single activity instance.
         */
        var forceShowMoreAction = false

        /**
         * Counts note downloads that run at the same time.
         */
        var downloadingNetNoteCount = 0 //同时下载多个笔记
        /**
         * Holds the paths of notes that are downloading.
         */
        val downloadingNotes: MutableList<String> = ArrayList() //保存正在下载的笔记path

        private fun getMimeType(url: String): String {
            // Delegates to NoteBaseActivity.getMimeType.
            return NoteBaseActivity.getMimeType(url)
        }
    }

}
