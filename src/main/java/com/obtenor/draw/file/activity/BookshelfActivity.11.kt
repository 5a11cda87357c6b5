/*
 * Drives the bookshelf screen: a two-column grid of notes, a toolbar whose buttons follow the
 * current selection, and drag-and-drop import of PDF files into the active panel manager. The
 * notes and selectedNotes lists are handed to the NoteBookAdapter, and setToolbarEnable reads
 * selectedNotes to decide which extra actions to show. Dropped PDFs are inserted on a worker
 * thread, and then the UI thread hides the loading view and calls update once. The rest of the
 * class shows transient UI: bubble hints, a countdown backup notice, the split-open popup menu, a
 * scale slider that persists bookScale, and the collapsible navigation menu.
 */
package com.obtenor.draw.file.activity

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.dialog.NoteInfoDialog
import com.obtenor.draw.file.adapter.NoteBookAdapter
import com.obtenor.draw.file.net.CloudSync
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.utils.PopToast
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.SideSpaceItemDecoration
import com.obtenor.draw.views.adapter.WrapContentGridLayoutManager
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.xujiaji.happybubble.BubbleDialog
import com.zhouyou.view.seekbar.SignSeekBar

/**
 * The toolbar view fields are nullable, but setToolbarEnable uses them with !!, so they must be
 * assigned before the selection changes.
 */
@SensorsDataIgnoreTrackAppClick
class BookshelfActivity : NoteBaseActivity() {

    /**
     * Stays null until assigned; setupGridVerticalRecyclerView returns early without building the
     * grid when it is null.
     */
    private var listView: RecyclerView? = null
    private var layoutManager: GridLayoutManager? = null

    /**
     * Toolbar buttons; each is enabled or disabled together with its matching layout container in
     * setToolbarEnable.
     */
    private var noteExport: View? = null
    private var noteShare: View? = null
    private var noteCopy: View? = null
    private var noteMove: View? = null
    private var noteDelete: View? = null
    private var noteRestore: View? = null
    private var noteCover: View? = null
    private var noteDetails: View? = null

    /**
     * Optional split-open action; it is visible only when exactly one note is selected and the
     * last registered panel manager holds a note path.
     */
    private var splitNote: View? = null

    /**
     * Clickable containers around the toolbar buttons, toggled in step with them.
     */
    private var noteExportLayout: View? = null
    private var noteShareLayout: View? = null
    private var noteCopyLayout: View? = null
    private var noteMoveLayout: View? = null
    private var noteDeleteLayout: View? = null
    /**
     * Cleared by onDetailDismissed when the details dialog closes.
     */
    private var noteInfoDialog: NoteInfoDialog? = null

    private var mainView: RelativeLayout? = null
    private var dialog: Dialog? = null
    /**
     * Hidden panel that showExportDialog makes visible and animates in.
     */
    private var exportNotesLayout: ViewGroup? = null

    private var noteBookAdapter: NoteBookAdapter? = null

    private enum class BookshelfMode {
        normal,     // normal notes
        search,
        favor,      // user favor
        histories,  // user open histories
        recycled    // Recycled notes
    }

    /**
     * True while the navigation menu shows its text labels; showLessNavMenu sets it to false and
     * showMoreNavMenu sets it to true.
     */
    private var navExtend = true

    /**
     * List interactive process
     */
    val selectedNotes = ArrayList<String>()

    /**
     * navigate the directory to source folder
     * the default note source directory is Local
     */
    private var currentDir: String = "Local Device"


    /**
     * The note paths displayed by the grid; this same list instance is passed to the adapter.
     */
    private val notes = ArrayList<String>()

    /**
     * Created lazily, so resources are read only on first use, after the activity exists. The
     * spacing values are one third of dialog_width_xx_small and the full file_item_height_small.
     */
    private val sideSpaceItemDecoration by lazy { SideSpaceItemDecoration(
            resources.getDimensionPixelOffset(R.dimen.dialog_width_xx_small) / 3,
            resources.getDimensionPixelOffset(R.dimen.file_item_height_small)) }
    /**
     * Created and attached to the grid in setupGridVerticalRecyclerView.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Applies one enabled state to every toolbar control, then sets visibility from the selection
     * size. For example, with two notes selected, the split, cover and details actions are all
     * hidden. With one note selected, cover and details are shown, and split depends on the last
     * panel manager.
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
            // Both conditions are needed: a single selection, and at least one panel manager to
            // take the note.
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
     * The listener's return value tells the framework whether this view accepts the drag. It is
     * true only when an activated panel manager exists and the clip declares a PDF type.
     */
    private fun setupDragPdfFile() {
        mainView?.setOnDragListener { _, event ->
            val action = event.action
            val clipData = event.clipData
            val clipDescription = event.clipDescription
            val activatedManager = BaseActivity.getActivatedPanelManager()
            var supportItem = false
            // With no activated manager or no clip description, supportItem stays false, so a drop
            // falls through to the unsupported-item toast.
            if (activatedManager != null && clipDescription != null) {
                supportItem = clipDescription.hasMimeType("application/pdf")

                //插入PDF，执行ACTION_DROP事件
                if (action == DragEvent.ACTION_DROP && clipData != null) {
                    // The first MIME type of the clip decides how every item is handled, and only
                    // the "application/pdf" case inserts anything.
                    val mimeType = clipDescription.getMimeType(0)
                    if (mimeType != null) {
                        val itemCount = clipData.itemCount
                        // The loading view is shown on the UI thread before the worker starts. For
                        // a drop of three PDF items, insertPdfByDrag runs three times into
                        // currentDir, and afterwards a single UI-thread step hides the loading
                        // view and calls update.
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

            // Falls back to this activity as the toast context when no panel manager is active.
            if (action == DragEvent.ACTION_DROP && !supportItem) {
                PopToast.showAuto(activatedManager?.context ?: this, R.string.unsupport_item)
            }

            // Returns whether the dragged data is supported
            supportItem
        }
    }

    /**
     * Builds a two-span grid whose adapter reads notes and selectedNotes, and attaches an
     * ItemTouchHelper for item dragging.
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

        // updateGridLayouts also runs whenever the scale slider changes bookScale, so both paths
        // share the same grid sizing.
        updateGridLayouts()
        listView.adapter = noteBookAdapter
    }

    /**
     * 通知
     */
    private fun showBackupInfo(anchor: View, more:Boolean = false): Dialog {

        // Shows the backup hint in a bubble pointing from the right of the anchor. With more set,
        // the hint counts down and cannot be dismissed until the count ends.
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
        // The worker thread shows (4), (3), (2) and (1) in turn, about one second apart, after the
        // initial (5). It then restores the plain hint and allows the dialog to be cancelled
        // again. Each text change is posted to the UI thread because the loop runs off it.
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

        // The shown dialog is returned so the caller can dismiss it.
        dialog.show()
        return dialog;
    }

    private fun showCloudColorInfo(anchor: View) {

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

    /**
     * Posts its work to the UI thread, so it can be called from any thread. The counter under
     * "guide_copy_note" starts at 0; after the first display it is stored as 1, so the hint
     * appears only once per install.
     */
    private fun showCopyMoveFileHint(anchor: View) {
        Utils.runInUIThread {
            val prefs = sharedPreferences
            val hintCount = prefs.getInt("guide_copy_note", 0)

            if (hintCount < 1) {

                val textView = TextView(this)
                textView.setTextColor(Color.BLACK)
                textView.setText(R.string.copy_note_hint)
                val leftRight = resources.getDimensionPixelSize(R.dimen.default_padding_x4)
                textView.setPaddingRelative(leftRight, 0, leftRight, 0)
                val dialog = BubbleDialog(this)
                        .setBubbleContentView(textView)
                        .setClickedView(anchor)

                dialog.setPosition(BubbleDialog.Position.BOTTOM)
                dialog.show()

                val editor = prefs.edit()
                editor.putInt("guide_copy_note", hintCount + 1)
                // commit writes synchronously, so the count is stored before the block returns.
                editor.commit()
            }
        }
    }


    /**
     * Drops the reference so no closed details dialog is kept.
     */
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

    /**
     * Collapses the navigation menu by hiding each TextView found one level inside a ViewGroup
     * child. Deeper or top-level text views are left as they are.
     */
    private fun showLessNavMenu() {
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

    /**
     * Reverses the label hiding of showLessNavMenu and shows the mark action again, using the same
     * two-level walk.
     */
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

    /**
     * Does nothing unless a panel manager is active. The menu resource depends on orientation.
     * Either choice opens the first selected note in a split, with true for the left side and
     * false for the right.
     */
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
            // With nothing selected, the click is still tracked but is reported as unhandled.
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


    /**
     * The slider starts from the stored bookScale and writes changes back into the user data.
     */
    private fun showNoteScaleWindow(anchor: View) {
        val layout = inflaterLayout(R.layout.note_scale_layout)
        var seekbar = layout.findViewById<SignSeekBar>(R.id.note_scale_seekbar)
        SkinManager.setSignSeekbarTheme(this, seekbar)

        seekbar.configBuilder.run {
            d(mUserData!!.bookScale)
            a()
        }

        seekbar.setOnProgressChangedListener(object : SignSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(seekBar: SignSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
                // Only changes made by the user that differ from the stored value trigger a
                // relayout and a save, so repeated reports of the same value write nothing.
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

    /**
     * Companion fields are shared by every instance of this activity for the life of the process.
     */
    companion object {
        var downloadingNetNoteCount = 0
        var forceShowMoreAction = false
        val downloadingNotes: MutableList<String> = ArrayList()

        private fun getMimeType(path: String) = NoteBaseActivity.getMimeType(path)
    }
}
