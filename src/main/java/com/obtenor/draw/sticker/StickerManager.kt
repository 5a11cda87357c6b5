/*
 * Coordinates sticker import and export for a PadActivity through a single shared instance. init
 * stores weak references to the context and activity and resets any earlier dialog or export
 * popup, so it must run before the other methods, several of which dereference the context with
 * !!. Import and export work on the stickers folder under PanelManager.NOTE_DIR. Each runs on a
 * new thread and marks the active panel manager busy while it works. Folder and file pickers are
 * started with the two request codes, and setExportPath writes a chosen folder back into the
 * export popup.
 */
package com.obtenor.draw.sticker

import com.obtenor.draw.dialog.StickerDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.XPopupWindow
import com.obtenor.draw.file.activity.DirectionSelectorActivity
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.getDir
import com.obtenor.draw.utils.FileUtil
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.show
import java.io.File
import java.lang.ref.WeakReference

class StickerManager private constructor() {

    /**
     * Held weakly so the process-wide singleton does not keep a destroyed context reachable; the
     * getter returns null once the referent is collected.
     */
    private var contextRef: WeakReference<Context>? = null
    private var context: Context?
        get() = contextRef?.get()
        set(value) { contextRef = if (value == null) null else WeakReference(value) }
    private var activityRef: WeakReference<PadActivity>? = null
    private var activity: PadActivity?
        get() = activityRef?.get()
        set(value) { activityRef = if (value == null) null else WeakReference(value) }
    /**
     * Both fields are set only by showExportStickersDialog, so setExportPath throws through its !!
     * if the popup has never been shown.
     */
    private var mStickersZipName:EditText? = null
    private var mStickersZipPath:EditText? = null

    var stickerDialog: StickerDialog? = null
    private var exportStickersWindow: PopupWindow?=null

    companion object {
        /**
         * SYNCHRONIZED lazy means concurrent first accesses still create exactly one
         * StickerManager.
         */
        val instance: StickerManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            StickerManager()
        }

        /**
         * Request codes passed to startActivityForResult: the first for the export folder picker,
         * the second for the import file picker.
         */
        const val ACTIVITY_SELECTOR_STICKERS_ZIP_PATH = 33
        const val ACTIVITY_SELECTOR_STICKERS_IMPORT = 44
    }

    /**
     * Picks the branch by lower-cased extension, so "Pack.ZIP" gives "zip" and is unzipped; any
     * other extension does nothing apart from setting and clearing busy. Returns at once when no
     * panel manager is active.
     */
    fun importStickers(path: String){
        var VIDEO_SUFFIX = "gif"
        var STICKER_SUFFIX = "zip"

        val targetSuffix = File(path).extension.lowercase()

        val panelManager = BaseActivity.getActivatedPanelManager() ?: return
        Utils.runInNewThread {
            panelManager.busy = true
            when(targetSuffix){
                VIDEO_SUFFIX->{
                    // A GIF is handled only while a sticker dialog exists; otherwise it is
                    // ignored.
                    stickerDialog?.importGif(path)
                }
                STICKER_SUFFIX -> {
                    val targetDir = path
                    val outDir = PanelManager.NOTE_DIR + "stickers"

                    XLog.dbg("import:targetDir = $targetDir , outDir = $outDir")
                    try {
                        // Extracts the archive into the same stickers folder that export zips; any
                        // exception shows the failure toast, and no toast appears once the
                        // activity has been collected.
                        FileUtil.unZipFolder(targetDir, outDir)
                        activity?.showToast(R.string.import_sticker_succeed)
                    }catch (e:Exception){
                        activity?.showToast(R.string.import_sticker_failed)
                    }
                }
            }
            panelManager.busy = false
        }
    }

    fun init(context: Context) : StickerManager{
        // The setter wraps the value in a fresh weak reference; the cast on the next line throws
        // ClassCastException unless the context is a PadActivity.
        this.context = WeakReference<Context>(context).get()
        activity = WeakReference<Context>(context).get() as PadActivity
        // Drops the dialog reference without dismissing it, so showStickerDialog will build a new
        // one.
        if(null != stickerDialog){
            stickerDialog = null
        }
        if(exportStickersWindow?.isShowing == true){
            exportStickersWindow?.dismiss()
            exportStickersWindow = null
        }
        return this
    }

    /**
     * Refreshes only while the dialog is visible; a closed dialog has already cleared its
     * reference through the dismiss listener.
     */
    fun refreshStickers(){
        stickerDialog?.apply {
            if(isShowing)
                refresh()
        }
    }

    /**
     * Paths under ROOT_DIR are shown with that prefix replaced by the localized internal-storage
     * label, for example ROOT_DIR + "/Notes" becomes label + "/Notes"; other paths are shown
     * unchanged.
     */
    fun setExportPath(path:String){
        XLog.dbg("selectPath = $path")
        if(path.startsWith(PadActivity.ROOT_DIR)) {
            var localPath:String? = context?.resources?.getString(R.string.inner_storage)
            val displayPath = path.replace(PadActivity.ROOT_DIR, localPath.toString())
            mStickersZipPath!!.setText(displayPath)
        }else{
            mStickersZipPath!!.setText(path)
        }
    }

    /**
     * The early return keeps a second export popup from opening over one that is already showing.
     */
    fun showExportStickersDialog(){
        if(exportStickersWindow?.isShowing == true){
            return
        }
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogLayout = inflater.inflate(R.layout.stickers_export_layout,null) as ViewGroup

        exportStickersWindow = XPopupWindow(dialogLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,false)

        exportStickersWindow!!.isOutsideTouchable = true
        exportStickersWindow!!.isFocusable = true
        exportStickersWindow!!.isTouchable = true
        exportStickersWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Makes the popup non-modal for touch, which works together with isOutsideTouchable.
        BaseActivity.setPopupWindowTouchModal(exportStickersWindow, false)

        val padActivity = context as PadActivity
        val anchorView = padActivity.rootView!!

        // Posting defers the show to the root view's message queue; any exception there is
        // swallowed, so the popup may simply not appear.
        anchorView.post {
            try {
                exportStickersWindow!!.showAtLocation(anchorView, Gravity.CENTER, 0, 0)
            } catch (e: Exception) {
            }
        }

        val tvDilogTitle = dialogLayout.findViewById<TextView>(R.id.tv_title)
        val mFileNameLayout:View = dialogLayout.findViewById(R.id.save_file_name_layout)

        mStickersZipName = dialogLayout.findViewById<View>(R.id.save_file_name) as EditText
        mStickersZipName?.filters = NoteBaseActivity.getFileNameInputFilters()
        val fileName = context?.resources?.getString(R.string.export_file_default_name)
        mStickersZipName?.setText(fileName)

        mStickersZipPath = dialogLayout.findViewById<View>(R.id.file_path) as EditText

        tvDilogTitle.setText(R.string.export_stickers)
        mFileNameLayout.show()

        val local_storage_name = context?.resources?.getString(R.string.inner_storage)
        // The default location shown is the internal-storage label followed by "/" and
        // APP_NOTE_NAME.
        mStickersZipPath!!.setText(local_storage_name + "/" + PanelManager.APP_NOTE_NAME)

        val selectPathBtn:View = dialogLayout.findViewById(R.id.file_path_select)
        // The folder picker opens at the parent of NOTE_DIR.
        selectPathBtn.setOnClickListener{
            val mIntent = Intent()
            mIntent.setComponent(ComponentName(context!!, DirectionSelectorActivity::class.java))
            mIntent.putExtra("dir",File(PanelManager.NOTE_DIR).parent)

            activity?.startActivityForResult(mIntent, ACTIVITY_SELECTOR_STICKERS_ZIP_PATH)
            activity?.startActivityDialogTransition()
        }

        val btnBack = dialogLayout.findViewById<View>(R.id.back)
        btnBack.setOnClickListener {
            exportStickersWindow!!.dismiss()
        }

        val btnConfirm = dialogLayout.findViewById<View>(R.id.confirm)
        // Rejects an empty name with a toast. Otherwise it converts the displayed path through
        // getDir and appends the filtered name plus ".zip". The popup is dismissed at once while
        // zipping continues on the background thread.
        btnConfirm.setOnClickListener {
            val fileName = mStickersZipName?.text?.toString()
            if (fileName == null) return@setOnClickListener
            if (fileName.isEmpty()) {
                activity?.showToast(R.string.cannot_be_empty)
                return@setOnClickListener
            }

            val targetDir = activity?.getDir(mStickersZipPath)
            val path = targetDir+"/"+Utils.filenameFilter(fileName)
            val outDir = PanelManager.NOTE_DIR+"stickers"

            Utils.runInNewThread {
                val panelManager = BaseActivity.getActivatedPanelManager() ?: return@runInNewThread
                try {
                    // Setting busy inside try ensures the finally clears it even if zipping
                    // throws.
                    panelManager.busy = true
                    var files = ArrayList<File>()

                    val sticker = File(outDir)
                    files.add(sticker)
                    // Zips only the stickers folder; the returned boolean selects the success or
                    // failure toast.
                    val b = FileUtils.zipFolder(context, path + ".zip", files, null)
                    activity?.showToast(if (b) R.string.export_sticker_succeed else R.string.export_sticker_failed)
                } finally {
                    panelManager.busy = false
                }
            }

            exportStickersWindow!!.dismiss()
        }
    }

    /**
     * Opens the mobile file selector restricted to ".zip" files, passing 128 as select_items.
     */
    fun showImportSelector(){
        val mIntent = Intent()
        mIntent.setComponent(ComponentName(context!!, MobileFileSelectActivity::class.java))
        mIntent.putExtra("select_items", 128)
        var suffix:Array<String> = arrayOf(".zip")
        mIntent.putExtra("suffixes", suffix)

        activity?.startActivityForResult(mIntent, ACTIVITY_SELECTOR_STICKERS_IMPORT)
        activity?.startActivityDialogTransition()
    }

    /**
     * The more window is hidden before the showing check, so it closes even when the sticker
     * dialog is already open. isAdd selects ADD mode and false selects SAVE. The dismiss listener
     * clears stickerDialog so the next call builds a fresh dialog.
     */
    fun showStickerDialog(manager: PanelManager, isAdd: Boolean) {
        activity?.hideMoreWindow()

        if (stickerDialog?.isShowing == true) {
            return
        }

        stickerDialog = StickerDialog(manager, context!!)
        if (isAdd) {
            stickerDialog!!.mode = StickerDialog.Mode.ADD
        } else {
            stickerDialog!!.mode = StickerDialog.Mode.SAVE
        }
        stickerDialog!!.setOnDismissListener {
            stickerDialog = null
        }
        stickerDialog!!.show()
    }
}
