/*
 * Runs a bookshelf screen that lists note file paths in a RecyclerView, imports PDFs passed in by
 * intent, and exports selected notes to a .np file named and placed through an inflated overlay.
 * The notes list is the shared state: background threads sort it or insert imported PDFs at its
 * front while holding its lock, and the adapter is then told of the change. initExportNz must run
 * after mainView and noteExportLayout are set, because it attaches the overlay to the first and
 * wires a click on the second. A highlighted tree node and a floating menu that animates closed
 * complete the screen state.
 */
package com.obtenor.draw.file.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.HuaweiRestoreNotesDialog
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.notetree.NoteTreeItem
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.SvgView
import com.obtenor.meetingpad.file.model.bean.FileInfo
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.richpath.RichPathView
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.unnamed.b.atv.model.TreeNode
import e.j.c_2
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {

    private enum class BookshelfMode { normal, search, favor, histories, recycled }

    /**
     * These members live in the companion, so every instance of the activity shares one count, one
     * flag and one list.
     */
    companion object {
        var downloadingNetNoteCount = 0
        var forceShowMoreAction = false
        val downloadingNotes: MutableList<String> = ArrayList()

        private fun getMimeType(fileName: String) = NoteBaseActivity.getMimeType(fileName)
    }

    private var animationSetOut: AnimatorSet? = null
    private var exportNotesLayout: ViewGroup? = null
    private var floatBackgroundView: View? = null
    internal var floatButton: RichPathView? = null
    private var floatMenuLayout: View? = null
    private var listView: RecyclerView? = null
    internal var mNzName: EditText? = null
    private var mainView: RelativeLayout? = null
    private var noteBookAdapter: NoteBookAdapter? = null
    private var noteExportLayout: View? = null
    private var preNode: TreeNode? = null
    /**
     * Holds the paths that the export click reads to pick a default file name: one path gives its
     * own name, and several give the first path's parent folder name.
     */
    internal val selectedNotes = ArrayList<String>()
    private var currentDir = "Local Device"
    /**
     * Holds the note paths shown in the list. Code that sorts it or inserts into it locks on this
     * list, because that code runs on worker threads.
     */
    private val notes = ArrayList<String>()

    /**
     * The lookup runs only once, on first access. If it is read before initExportNz has inflated
     * exportNotesLayout, it stays null for the rest of the activity's life.
     */
    private val mNzPath: EditText? by lazy {
        exportNotesLayout?.findViewById(R.id.save_file_path) as? EditText
    }

    /**
     * Holds the real directory that confirm joins with nzName. initExportNz starts it at
     * PadActivity.ROOT_DIR, while the path field shows the inner-storage label instead.
     */
    private var nzPath = ""
    /**
     * Holds the export file name with ".np" already added. The text watcher and the export click
     * both set it, for example typing "abc" gives "abc.np".
     */
    internal var nzName: String? = null

    private val navController: SvgView by lazy {
        findViewById<SvgView>(R.id.nav_controller)
    }

    private val navMenuView: ViewGroup by lazy {
        findViewById<ViewGroup>(R.id.nav_menu)
    }

    /**
     * Writes go only to this backing field, so the rest of the class can read mode but not change
     * it.
     */
    private var _mode: BookshelfMode = BookshelfMode.normal
    private val mode: BookshelfMode
        get() = _mode

    private val slideInAnimator: Animation by lazy {
        AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left)
    }

    private val slideOutAnimator: Animation by lazy {
        AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right)
    }

    private val normalBackgroundColor: Int by lazy { Color.TRANSPARENT }
    private val warningBackgroundColor: Int by lazy { Color.RED }

    private var checkHuaweiRestoreNote: Boolean = false

    /**
     * Reading this sets the layout manager once. If listView is still null on that first read, no
     * manager is set, and later reads do not try again.
     */
    private val layoutNoteManager: Unit by lazy {
        listView?.layoutManager = LinearLayoutManager(this)
    }

    /**
     * Stops any fling on the UI thread first, then sorts notes on a worker thread under the list
     * lock. The adapter is notified only when isNeedUpdate is true, and noteBookAdapter must be
     * non-null by then because it is unwrapped with !!.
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
     * Returns null for any index below zero or at or past the end, for example index 5 on a list
     * of 5 paths, instead of throwing.
     */
    private fun getItem(ind: Int): String? {
        return if (ind < 0) null else {
            if (notes.size <= ind) null else notes[ind]
        }
    }

    /**
     * Returns null when the index is out of range. Otherwise it returns whatever NoteFileHelper
     * reads from that path.
     */
    private fun getNoteInfo(ind: Int): NoteInfo? {
        return getItem(ind)?.let { file ->
            NoteFileHelper.readNoteInfo(file)
        }
    }

    /**
     * Maps an ordinal back to its mode: 1 gives search, 2 favor, 3 histories and 4 recycled. Zero
     * and every other value, negatives included, fall back to normal.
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
     * Does nothing when the overlay is null or already GONE. Otherwise it plays the hide animation
     * on the content child and sets the whole overlay to GONE only once the animation ends.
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
     * Clicking the node that is already highlighted does nothing. Otherwise the previous node
     * loses its activated state and bold name, and the new node gains both. Every node passed in
     * must carry a NoteTreeItem view holder, or the cast throws.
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

    private fun hideFloatMenu() {
        // start() returns Unit, so the elvis return happens only when animationSetOut is null, and
        // then no listener is added.
        animationSetOut?.start()?:return
        animationSetOut!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            // Once the closing animation finishes, the menu and its background are hidden and the
            // float button can be pressed again.
            override fun onAnimationEnd(animation: Animator) {
                floatMenuLayout!!.visibility = View.GONE
                floatButton!!.setEnabled(true)
                floatBackgroundView?.visibility = View.GONE
            }
        })
        floatButton?.findRichPathByName("content")?.run {
            c_2.e(this).h(0f).l()
        }
    }

    /**
     * Returns false when the intent has no "import_more" extra. Otherwise it returns true at once,
     * while the JSON list of FileInfo is processed on a worker thread.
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
                // Only paths whose lowercased file name ends in "pdf" are imported, and all other
                // entries are skipped silently.
                if (fileName.toLowerCase().endsWith("pdf")) {
                    // The chosen folder is saved as lastPdfDir only when it exists on disk. This
                    // check runs again for each PDF in the list.
                    if (srcIntent.hasExtra("dir")) {
                        val dir = srcIntent.getStringExtra("dir")
                        val f = File(dir)
                        if (f.exists()) {
                            NoteBaseActivity.mUserData!!.lastPdfDir = dir
                            saveNoteUserData()
                        }
                    }

                    // If there is no active panel manager, or the import returns null, the entry
                    // is skipped and not counted.
                    val pm = BaseActivity.getActivatedPanelManager() ?: return@forEach
                    val pdfPath = pm.noteFileManager.importPdf(path, currentDir, true)
                    if (pdfPath == null) {
                        return@forEach
                    } else {
                        synchronized(notes) {
                            // Each imported PDF goes to index 0, so the last one imported ends up
                            // on top.
                            notes.add(0, pdfPath)
                        }
                        added++
                    }
                }
            }
            Utils.runInUIThread {
                // added counts only the imports that worked. For example, with three PDFs of which
                // one fails, added is 2 and rows 0 and 1 are reported as inserted.
                noteBookAdapter?.notifyItemRangeInserted(0, added)
                listView?.smoothScrollToPosition(0)
                hideFloatMenu()
                dismissLoading()
            }
        }

        return true
    }

    /**
     * Builds the export overlay, hidden, and stretches it to fill mainView. It then wires the name
     * field, the path picker, back, confirm, and the button that opens the overlay.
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
        // Limits which characters can be typed into the export name field.
        mNzName!!.filters = fileNameInputFilters

        mNzName?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                tip.visibility = View.GONE
                // An empty name disables confirm, and any edit hides the "file exists" tip again.
                confirm.isEnabled = !s.isNullOrEmpty()
                nzName = "$s.np"
            }
        })
        // A tap on the overlay outside any control that handles its own clicks closes the dialog.
        content.setOnClickListener{
            hideExportDialog()

            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }
        // a single selected note gives its own name to the export file, several notes their folder's name
        noteExportLayout!!.setOnClickListener {
            val curTime = System.currentTimeMillis()
            val date = Date(curTime)
            // The default name comes from the current time, with k as the hour from 1 to 24 and s
            // as the second without padding, so 14:03:09 becomes "14-03_9".
            val formatter = SimpleDateFormat("k-mm_s")
            var nzName: String? = formatter.format(date)
            if (selectedNotes.isNotEmpty()) {
                if (selectedNotes.size == 1) {
                    val file = File(selectedNotes[0])
                    XLog.dbg("file: ${file.exists()}")
                    if (file.exists()) {
                        // For a note file, the name stored in its note info is used. For a folder,
                        // the folder's own name is used. A path that does not exist keeps the
                        // time-based name.
                        if(file.isFile) {
                            NoteFileHelper.readNoteInfo(file.absolutePath)?.run { nzName = this.name }
                        } else {
                            nzName = file.name
                        }
                    }
                } else {
                    nzName = File(selectedNotes.first()).parentFile?.name
                }
            }
            // Falls back to "note" when no name was found, for example when the first path has no
            // parent folder.
            nzName = if (nzName == null) "note" else nzName
            mNzName?.setText(nzName)
            this.nzName = "$nzName.np"
            showExportDialog()

            SensorsDataAutoTrackHelper.trackViewOnClick(it);
        }
        val mNzPathSelectView = content.findViewById<View>(R.id.file_path_select)
        mNzPathSelectView.setOnClickListener {
            // Request code 3 marks the result of this path picker when it comes back to the
            // activity.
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
            // Joins the folder and name with exactly one slash, so "/data/x" and "/data/x/" both
            // give "/data/x/abc.np" for the name "abc.np".
            nzFile = (if(nzPath.endsWith("/")) nzPath + nzName else "$nzPath/$nzName")

            // Replace the mNzPath "Inner Storage" to ROOT_DIR. if user don't modify the path
            val innerStorage = resources.getString(R.string.inner_storage)
            if (nzFile.contains(innerStorage)) {
                nzFile = nzFile.replace(innerStorage, PadActivity.ROOT_DIR)
            }
            val file = File(nzFile)
            // An existing target is never overwritten: the tip is shown, and the click is tracked
            // before returning early.
            if (file.exists()) {
                tip.visibility = View.VISIBLE

                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return@setOnClickListener
            }

            showLoading()

            // The export file is written on a worker thread, with the loading indicator shown just
            // before.
            Utils.runInNewThread {
                createExportedNoteFile(nzFile)
            }

            SensorsCollection.exportNote("以np文件分享")

            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }
}
