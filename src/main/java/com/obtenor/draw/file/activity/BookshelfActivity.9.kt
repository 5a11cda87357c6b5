/*
 * Handles the bookshelf screen's file actions: a reusable dialog that names and creates a note or
 * a folder inside currentDir, a paste handler that moves or copies existing paths into currentDir,
 * a recursive rewrite of folder-tree node paths, and the hand-off of a sign-in result to the sync
 * helper. The dialog views are inflated on the first newFile call and kept in lateinit fields, so
 * later calls only reset their text and state. New folders reach the UI through the notes list,
 * the adapter and tree-node updates. Note and folder creation and account binding stop early when
 * BaseActivity has no active PanelManager.
 */
package com.obtenor.draw.file.activity

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.britefen.net.HuaweiAuthHelper
import com.huawei.hms.support.hwid.result.AuthHuaweiId
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.meetingpad.file.model.bean.FileInfo
import com.obtenor.paint.core.Note
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.unnamed.b.atv.model.TreeNode
import java.io.File
import java.lang.reflect.Field

@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {

    private lateinit var setNewFileLayout: View
    /**
     * Target directory for new and pasted items; the confirm handler and handlePastedNotes both
     * build destination paths from it.
     */
    private var currentDir = "Local Device"
    /**
     * Paths shown by noteBookAdapter; a newly created folder is inserted at index 0 so it is
     * listed first.
     */
    private val notes = ArrayList<String>()
    private lateinit var noteBookAdapter: NoteBookAdapter
    private lateinit var mFileName: EditText
    private lateinit var mTitle: TextView
    private lateinit var mTipsText: TextView
    private lateinit var mConfirm: Button
    /**
     * Mirrors the name field: the text watcher keeps it in step on every edit, and the confirm
     * handler trims it before building the path.
     */
    private lateinit var noteName: String


    private enum class BookshelfMode {
        normal, search, favor, histories, recycled
    }

    companion object {
        var downloadingNetNoteCount = 0
        val downloadingNotes: MutableList<String> = ArrayList()
        var forceShowMoreAction = false

        /**
         * Forwards to NoteBaseActivity.getMimeType unchanged.
         */
        private fun getMimeType(path: String) = NoteBaseActivity.getMimeType(path)
    }

    /**
     * isNote true creates a note, false a folder; file is only read when isNote is true and, when
     * given, is reused as the note's FileInfo.
     */
    private fun newFile(isNote: Boolean, file: FileInfo?) {
        // The isInitialized check guards the lateinit views, so the layout is inflated once and
        // the same views are reused by every later dialog.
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
        // Resets the state left by a previous dialog before new defaults are filled in.
        mFileName.setText("")
        mConfirm.isEnabled = true
        noteName = ""
        // The dialog is shown before its fields get their defaults, so the title and text below
        // decide what it displays.
        val dialog = DialogUtils.showDialog(this, setNewFileLayout,
                resources.getDimensionPixelOffset(R.dimen.dialog_margin_top)) {
        }

        if (isNote) {
            // A FileInfo of type 10 gets the A4-page title and default name; a null file or any
            // other type gets the new-note defaults.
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
            // Note names get an empty filter array, so any character is accepted; folder names go
            // through getFileNameInputFilters instead.
            mFileName.setFilters(arrayOf<InputFilter>())
        } else {
            mFileName.filters = getFileNameInputFilters()
            mTitle.text = resources.getString(R.string.create_new_folder)
            mFileName.hint = resources.getString(R.string.create_new_folder)
            mFileName.setText(R.string.create_new_folder)
            noteName = mFileName.text.toString()
        }

        // Selecting the whole default name lets the first keystroke replace it.
        mFileName.requestFocus()
        mFileName.selectAll()

        mFileName.addTextChangedListener (object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                mTipsText.visibility = View.GONE
                mConfirm.isEnabled = true
                noteName = mFileName.text.toString()
                if (noteName == resources.getString(R.string.create_new_folder) || noteName.equals(R.string.create_new_note) || noteName.equals(R.string.create_a4_page)) {
                    mConfirm.isEnabled = true
                }
                // An empty name disables confirm, whatever the checks above set.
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
                        // Example: the folder name "a.b" or "x/y" disables confirm, while the same
                        // text as a note name is accepted because isNote skips this check.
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
        })

        mConfirm.setOnClickListener {
            val currentDir = currentDir
            noteName = noteName.trim()
            // Adds a slash only when currentDir doesn't already end with one: "/notes" or
            // "/notes/" with name "A" both give "/notes/A".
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

            // A note goes ahead even when the path exists; a folder only when nothing exists
            // there, otherwise the tips text shows and the dialog stays open.
            if ((!f.exists() && !isNote) || isNote) {

                dialog.dismiss()
                mTipsText.visibility = View.GONE

                // The dialog is already dismissed here, so with no active panel manager the click
                // just closes it.
                val panelMgr = BaseActivity.getActivatedPanelManager() ?: return@setOnClickListener

                if (isNote) {
                    // A given FileInfo is changed in place (parentPath and name); otherwise a new
                    // one of type 7 is used.
                    val finalFile = file ?: FileInfo().also { fileInfo ->
                        fileInfo.type = 7
                    }
                    finalFile.parentPath = FileUtils.getParentPath(newPath)
                    finalFile.name = noteName

                    val noteInfo = NoteInfo()
                    // Type 10 makes a limited note sized from the file's width and height; any
                    // other type makes an infinite note.
                    if (finalFile.type == 10) {
                        noteInfo.type = NoteInfo.NoteType.limited
                        noteInfo.width = finalFile.width
                        noteInfo.height = finalFile.height
                    } else {
                        noteInfo.type = NoteInfo.NoteType.infinite
                    }
                    noteInfo.name = noteName
                    val note: Note?

                    val curNotePath = panelMgr.notePath
                    // Any open note is closed first, so only the new note stays open.
                    if (curNotePath != null && curNotePath != "") {
                        panelMgr.noteFileManager.closeNote()
                    }
                    // The first argument is always the limited type; the chosen type travels in
                    // noteInfo.
                    note = panelMgr.noteFileManager.createNote(
                            NoteInfo.NoteType.limited, finalFile.filePath, noteInfo, true
                    )

                    // The note is opened only when its returned path is accepted by
                    // PanelManager.isNotePath.
                    if (note != null && PanelManager.isNotePath(note.notePath)) {
                        val panelName = note.notePath
                        openNote(panelName)
                    }
                } else {
                    // create folder
                    if (panelMgr.noteFileManager.createFolder(newPath)) {
                        // On success the list, the adapter and the folder tree are all updated; on
                        // failure nothing changes.
                        notes.add(0, newPath)
                        notifyData(noteBookAdapter, notes)
                        addNode(newPath)
                    }
                }
            } else {
                mTipsText.visibility = View.VISIBLE
            }
            // The keyboard is hidden after every confirm click, including when the tips text stays
            // visible.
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
     * Moves (isCopy false) or copies each path in pasted into currentDir; paths that no longer
     * exist are skipped silently, and tree updates are posted to the UI thread.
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
                        // A folder is moved only when no item of the same name exists at the
                        // destination; otherwise it is skipped without a log line.
                        if (file.isDirectory && !destFile.exists()) {
                            if (panelMgr.noteFileManager.moveNoteDir(note, activity.currentDir)) {
                                // The tree node is moved only after the folder move succeeds.
                                Utils.runInUIThread(5) { activity.moveToNode(note, activity.currentDir) }
                            } else {
                                XLog.dbg("move note dir $file failed")
                            }
                        }
                    }
                } else {
                    // copyNote returns the new path or null; only directory copies get a tree node
                    // here.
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
        // The caller's list is emptied in place, so the same paths aren't pasted twice.
        pasted.clear()
        // Loading is dismissed and the screen refreshed only after every path has been handled.
        Utils.runInUIThread { _ ->
            activity.dismissLoading()
            activity.update()
        }
    }

    /**
     * Redraws the whole list rather than a changed range.
     */
    private fun refreshNoteAdapter(adapter: NoteBookAdapter, o: Any?) {
        adapter.notifyDataSetChanged()
    }

    private fun notifyChildNodes(oldValue: String, newValue: String, node: TreeNode) {
        // Every node value in the subtree must be a String, or this cast throws
        // ClassCastException.
        val oldTemp = node.value as String
        // Only a case-sensitive leading oldValue is replaced. For example,
        // "/a/b/c" with "/a/b" → "/x/b" gives "/x/b/c". Children are then updated recursively.
        val tempValue = if (oldTemp.startsWith(oldValue)) newValue + oldTemp.substring(oldValue.length) else oldTemp
        setNodeValue(node, tempValue)
        for (child in node.children) {
            notifyChildNodes(oldValue, newValue, child)
        }
    }

    // TreeNode has no setter for its value, so it is written through reflection
    private fun setNodeValue(node: TreeNode, value: Any) {
        // Depends on a field named mValue being declared in the TreeNode class itself;
        // getDeclaredField throws NoSuchFieldException otherwise, and this method doesn't catch
        // it.
        val field: Field = node.javaClass.getDeclaredField("mValue")
        field.isAccessible = true
        field.set(node, value)
    }


    /**
     * Copies the unionId and access token from the sign-in result onto the helper, sets the
     * activity as its context, activity and result listener, then attaches it to NoteSyncHelper.
     */
    private fun bindHuaweiAccount(
            huaweiAuthHelper: HuaweiAuthHelper,
            authHuaweiId: AuthHuaweiId,
            activity: BookshelfActivity,
            o: Any?
    ) {
        // Without an active panel manager the helper is left untouched and nothing is attached.
        if (BaseActivity.getActivatedPanelManager() == null) {
            return
        }
        huaweiAuthHelper.unionId = authHuaweiId.unionId
        huaweiAuthHelper.accessToken = authHuaweiId.accessToken
        huaweiAuthHelper.context = activity
        huaweiAuthHelper.activity = activity
        huaweiAuthHelper.resultListener = activity
        // Attaching comes last so the helper is fully filled in before the sync helper receives
        // it.
        NoteSyncHelper.attachHuaweiHelper(huaweiAuthHelper, activity)
    }

}
