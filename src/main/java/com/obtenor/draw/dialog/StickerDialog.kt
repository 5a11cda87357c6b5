/*
 * Shows the sticker folders under the note directory. In ADD mode the user places a chosen sticker
 * onto the panel; in SAVE mode the panel's selected materials are written as a new sticker file
 * into a chosen folder. onCreate runs initView (binds views and buttons), then initAddView for
 * ADD, then initData, which scans folders into stickerList and fills showList. Selection lives in
 * each adapter's currentListPath and in currentDir, and list changes are pushed to the adapters
 * through Utils.runInUIThread. initData branches on mode, so mode must be set before the dialog is
 * created.
 */
package com.obtenor.draw.dialog

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.StickerAdapter
import com.obtenor.draw.file.activity.MobileFileSelectActivity
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.StickerFile
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

import java.io.File

class StickerDialog(val manager: PanelManager, context: Context) :
    AlertDialog(context, R.style.XDialog) {

    /**
     * SAVE shows the save button, hides the button bar and the folder list, and keeps the delete
     * button hidden; ADD shows both and re-binds the import, export and add-folder buttons.
     */
    enum class Mode {
        SAVE, // 控制按钮显示，隐藏
        ADD
    }

    private var activity: PadActivity? = null

    private var stickerListView: RecyclerView? = null // 贴图列表
    private var stickerDirsView: RecyclerView? = null // 贴图目录列表
    private var save: View? = null       // 保存
    var add: View? = null        // 添加
    var delete: TextView? = null     // 删除
    private var stickersName: EditText? = null  // 目录名称
    var stickerAdapter: StickerAdapter? = null // Stickers 图片列表
    var stickerDirsAdapter: StickerAdapter? = null  // Stickers 目录列表
    var isDeleteDir = false // 是否删除目录

    /**
     * Folder whose stickers are shown and whose name is in the title field; rename, importGif,
     * saveSticker and the import-from-image intent all act on it.
     */
    var currentDir: File? = null

    private var showList = ArrayList<String>() // 当前显示的贴图文件（保存模式下为目录）
    private var stickerList = ArrayList<String>() // 贴图目录 path 数组
    /**
     * Root of every sticker folder, NOTE_DIR followed by STICKERS_DIR.
     */
    private val stickersPath = PanelManager.NOTE_DIR + STICKERS_DIR

    var mode: Mode = Mode.ADD
        set(value) {
            field = value
            Utils.runInUIThread {
                when (value) {
                    Mode.SAVE -> {
                        save?.show()

                        // 隐藏
                        findViewById<View>(R.id.ll_stickers_bts)?.hide()
                        findViewById<View>(R.id.ll_sticker_dirs)?.hide()

                        delete?.hide()
                    }

                    Mode.ADD -> {
                        save?.hide()

                        // 全部显示
                        findViewById<View>(R.id.ll_stickers_bts)?.show()
                        findViewById<View>(R.id.ll_sticker_dirs)?.show()

                        initAddView()
                    }
                }
            }
        }

    init {
        if (context is PadActivity) {
            activity = context
        }
    }

    /**
     * Only adds when the picture adapter has a current path that still exists on disk; the dialog
     * closes either way.
     */
    private fun addSticker() {
        if (stickerAdapter != null) {
            val currentPath = stickerAdapter!!.currentListPath
            if (currentPath != null && File(currentPath).exists()) {
                StickerFile.addSticker(manager, currentPath, true)
            }
        }
        dismiss()
    }

    private fun addStickerDir() {

        // list() can return null, for example when the folder cannot be read; the name loop then
        // never runs.
        val files = File(stickersPath).list()
        XLog.dbg(" dirs = $files")
        // 名字为 new_stickers_dir_name 加序号 N，N 依次加 1，直到没有同名文件夹时停止
        var name = ""
        files?.let {
            // Example: if the folder holds names built from the resource string plus 1 and plus 2,
            // the loop stops at 3 and that name is used.
            var i = 1
            while (true) {
                name = context.resources.getString(R.string.new_stickers_dir_name) + i
                if (!it.contains(name)) {
                    break
                }
                i++
            }
        }

        val dir = File("${PanelManager.NOTE_DIR}$STICKERS_DIR", name)
        dir.mkdirs()

        // Appending at the end keeps earlier indices valid, so the row of the previously current
        // folder can still be found and redrawn.
        stickerList.add(stickerList.size, dir.absolutePath)

        // Index of the folder that was current before the switch, so its row is refreshed and
        // drops its selection; 0 is used when it is not in the list.
        var currentPosition = stickerList.indexOf(currentDir?.absolutePath)
        if (currentPosition == -1) {
            currentPosition = 0
        }
        stickerDirsAdapter?.currentListPath = dir.absolutePath
        currentDir = dir
        showList.clear()
        // Clearing the picture selection before notifying stops a sticker from the old folder
        // staying selected in the empty new one.
        stickerAdapter?.currentListPath = ""
        Utils.runInUIThread {
            stickerDirsAdapter?.notifyItemInserted(stickerList.size - 1)
            stickerDirsAdapter?.notifyItemChanged(currentPosition)

            // 目录列表滚动到底部
            stickerDirsView?.smoothScrollToPosition(stickerList.size - 1)

            stickersName?.setText(currentDir?.name)
            stickerAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Deletes the file or folder at path and removes it from whichever list displays it. The
     * position is read before removal, because notifyItemRemoved needs the old index.
     */
    fun deleteSticker(path: String) {
        val file = File(path)
        if (!file.isDirectory) {
            // 删除图片
            val position = showList.indexOf(path)
            showList.remove(path)
            FileUtils.deleteFile(file)
            Utils.runInUIThread {
                stickerAdapter?.notifyItemRemoved(position)
                // Rebinding every remaining row updates the positions held by rows after the
                // removed one.
                stickerAdapter?.notifyItemRangeChanged(0, showList.size)
            }
        } else {
            // 删除目录
            FileUtils.deleteDirectory(file)
            // In SAVE mode the folders are the items in showList; in ADD mode they sit in
            // stickerList, and showList holds the deleted folder's pictures.
            when (mode) {
                Mode.SAVE -> {
                    // 保存界面修改预览的图片
                    val position = showList.indexOf(path)
                    showList.remove(path)
                    Utils.runInUIThread {
                        stickerAdapter?.notifyItemRemoved(position)
                        stickerAdapter?.notifyItemRangeChanged(0, showList.size)
                    }
                }

                Mode.ADD -> {
                    // 添加界面删除对应文件夹并且目录名字显示为空
                    val position = stickerList.indexOf(path)
                    stickerList.remove(path)
                    showList.clear()
                    // Read by afterTextChanged when setText("") fires below: the name field is
                    // disabled once, then the flag is reset to false.
                    isDeleteDir = true
                    stickersName?.setText("")
                    Utils.runInUIThread {
                        stickerDirsAdapter?.notifyItemRemoved(position)
                        stickerDirsAdapter?.notifyItemRangeChanged(0, stickerList.size)
                        stickerAdapter?.notifyDataSetChanged()
                    }

                }
            }
        }
    }

    /**
     * Called from onCreate and from the mode setter, so each call replaces the listeners rather
     * than adding more.
     */
    private fun initAddView() {

        // 导入导出图片
        findViewById<View>(R.id.bt_sticker_export)?.setOnClickListener {
            dismiss()
            activity?.showExportStickersDialog(true)
        }

        findViewById<View>(R.id.bt_sticker_import)?.setOnClickListener {
            dismiss()
            activity?.showExportStickersDialog(false)
        }

        findViewById<View>(R.id.bt_sticker_import_from_image)?.setOnClickListener {
            val intent = Intent()
            intent.component = ComponentName(context, MobileFileSelectActivity::class.java)
            // The picker opens at the last image folder from the user data; mUserData must be
            // non-null here, or the !! throws.
            intent.putExtra("select_type", MobileFileSelectActivity.SELECT_TYPE_PICTURE)
            intent.putExtra(
                "dir",
                NoteBaseActivity.mUserData!!.lastImageDir
            )
            intent.putExtra("lib", NoteBaseActivity.mUserData!!.isLastImageLib)

            intent.putExtra("split_pictures", true)
            // When a folder is current, its path goes to the picker as the target for the split
            // pictures.
            currentDir?.let {
                intent.putExtra("split_pictures_dir", it.absolutePath)
            }

            if (activity != null) {
                // Started for a result with request code 13 so the activity receives it; without a
                // PadActivity the picker is started without a result.
                activity!!.startActivityForResult(
                    intent,
                    13
                )
                activity!!.overridePendingTransition(R.anim.dialog_show, R.anim.dialog_hide)
            } else {
                context.startActivity(intent)
            }
        }

        // 添加目录
        findViewById<SvgView>(R.id.sv_add_dir)?.setOnClickListener { addStickerDir() }
    }

    /**
     * Builds stickerList from the folders on disk, then fills showList and currentDir for the
     * current mode, then creates the picture adapter. The stickers root is created first, so
     * listFiles has a folder to read.
     */
    private fun initData() {

        val stickersFile = File(stickersPath)
        // 若文件夹路径不存在 创建
        if (!stickersFile.exists()) {
            stickersFile.mkdirs()
        }

        val dirs = stickersFile.listFiles()

        dirs?.let { it ->
            var hasDir = false
            for (file in it) {
                if (file.isDirectory) {
                    hasDir = true
                    break
                }
            }
            // With no folders at all, a default folder is created and becomes the only entry. The
            // later loop adds nothing, because dirs was listed before the default folder was
            // created.
            if (!hasDir) {
                // 若文件夹下没有任何文件夹 创建默认文件夹
                val defaultName = context.resources.getString(R.string.default_sticker_dir_name)
                val dir = File(stickersPath, defaultName)
                if (!dir.exists()) {
                    dir.mkdir()
                }
                stickerList.add(dir.absolutePath)
            }

            // 将贴图目录 path 添加入列表
            for (file in it) {
                if (file.isDirectory) {
                    stickerList.add(file.absolutePath)
                }
            }
        }

        when (mode) {
            Mode.SAVE -> {
                // In SAVE mode the grid shows folders, so showList is a copy of stickerList and
                // the first folder is preselected.
                showList.addAll(stickerList)
                currentDir = File(showList[0])
            }

            Mode.ADD -> {
                // 显示第一个文件夹中的贴图
                val firstDirFiles = File(stickerList[0]).listFiles()

                firstDirFiles?.let {
                    for (file in it) {
                        // 贴图文件添加入 showList
                        if (isStickerFile(file)) {
                            showList.add(file.absolutePath)
                        }
                    }
                }

                // 目录列表
                currentDir = File(stickerList[0])
                stickerDirsAdapter = StickerAdapter(manager, context, stickerList)
                stickerDirsAdapter?.isList = true
                stickerDirsAdapter?.currentListPath = currentDir?.absolutePath.toString()
                // A click on a folder row takes the new current folder from the folder adapter's
                // currentListPath, clears the picture selection, disables Add, and reloads the
                // grid.
                stickerDirsAdapter?.setOnItemClickListener(object : StickerAdapter.OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        currentDir = File(stickerDirsAdapter!!.currentListPath)
                        stickerAdapter?.currentListPath = ""
                        add?.isEnabled = false
                        refresh()
                    }

                })

                stickerDirsView?.adapter = stickerDirsAdapter
            }
        }

        initStickerAdapter()

        // 初始化编辑框名
        stickersName?.setText(currentDir?.name)
    }

    /**
     * Renaming happens when the name field loses focus. The name held at focus gain is kept in
     * preName and compared with the name at focus loss.
     */
    private fun initNameEditText() {
        // 编辑框点击 失去焦点时更名
        stickersName?.let { editText ->
            var preName = ""
            editText.setOnFocusChangeListener { view, hasFocus ->
                delete?.isEnabled = !hasFocus

                if (hasFocus) {
                    preName = editText.text.toString()
                } else {
                    val foldName = editText.text.toString()
                    // An unchanged name does nothing. An empty or already used name shows a toast
                    // and restores preName, and setText fires afterTextChanged again.
                    if (foldName == preName) return@setOnFocusChangeListener

                    if (foldName == "") {
                        Toast.makeText(context, R.string.stickers_name_is_empty, Toast.LENGTH_SHORT)
                            .show()
                        editText.setText(preName)
                        return@setOnFocusChangeListener
                    }

                    // 更名已存在
                    val dir = File(stickersPath, foldName)
                    if (dir.exists()) {
                        Toast.makeText(
                            context,
                            R.string.stickers_name_already_exists,
                            Toast.LENGTH_SHORT
                        ).show()
                        editText.setText(preName)
                        return@setOnFocusChangeListener
                    }

                    rename(dir)

                    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(
                            view.windowToken,
                            InputMethodManager.HIDE_NOT_ALWAYS
                        )
                }
            }

            // 点击编辑框时清除焦点
            editText.setOnClickListener {
                it.clearFocus()
                // 隐藏输入法
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(
                        it.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS
                    )
            }

            // Done or Enter only clears focus, and that leads to the rename through the focus
            // listener. Returning true consumes every editor action, including ones that do
            // nothing here.
            editText.setOnEditorActionListener(TextView.OnEditorActionListener { view, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {

                    view.clearFocus()

                    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(
                            view.windowToken,
                            InputMethodManager.HIDE_NOT_ALWAYS
                        )
                }
                true
            })

            // 编辑框(文件夹名)内容变化
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                // Runs after every text change, including the setText calls in initData, rename
                // and refresh. In SAVE mode the first change disables the field, so the folder
                // name cannot be edited there.
                override fun afterTextChanged(p0: Editable?) {
                    if (mode == Mode.SAVE) {
                        editText.isEnabled = false
                    } else {
                        editText.isEnabled = !isDeleteDir
                        isDeleteDir = false
                    }
                }
            })
        }
    }

    /**
     * The grid adapter gets showList. In SAVE mode its items are folders, so its selection starts
     * on currentDir.
     */
    private fun initStickerAdapter() {
        stickerAdapter = StickerAdapter(manager, context, showList)

        if (mode == Mode.SAVE) {
            stickerAdapter?.isSaveMode = true
            stickerAdapter?.currentListPath = currentDir?.absolutePath.toString()
        }

        stickerAdapter?.setOnItemClickListener(object :StickerAdapter.OnItemClickListener{
            override fun onItemClick(position: Int) {
                when (mode) {
                    Mode.SAVE -> {
                        currentDir = File(stickerAdapter!!.currentListPath)
                        stickersName?.setText(currentDir?.name)
                    }

                    Mode.ADD -> {
                        // The selected state is read from the item view after the adapter has
                        // handled the click. Add and Delete are only offered while a picture is
                        // selected.
                        val selected =
                            stickerListView?.findViewHolderForAdapterPosition(position)?.itemView?.isSelected == true
                        if (selected) {
                            add?.isEnabled = true
                            delete?.show()
                        } else {
                            delete?.hide()
                            add?.isEnabled = false
                        }
                    }
                }
            }
        })
        stickerListView?.adapter = stickerAdapter
    }

    private fun initView() {

        stickerListView = findViewById(R.id.rv_sticker)
        val width = context.resources.getDimension(R.dimen.sticker_dialog_width)
        val itemWidth = context.resources.getDimension(R.dimen.sticker_item_width)
        val padding = context.resources.getDimension(R.dimen.default_padding_x4)
        // Number of grid columns that fit the dialog width after integer division. Example: 600 /
        // (100 + 20) gives 5 columns. GridLayoutManager needs at least 1, so item width plus
        // padding must not be wider than the dialog.
        val spanSize = width.toInt() / (itemWidth + padding).toInt()
        val layoutManager = GridLayoutManager(context, spanSize, GridLayoutManager.VERTICAL, false)
        stickerListView?.layoutManager = layoutManager
        stickerDirsView = findViewById(R.id.rv_sticker_dirs)
        OverScrollDecoratorHelper.setUpOverScroll(stickerListView, 0)
        OverScrollDecoratorHelper.setUpOverScroll(stickerDirsView, 1)

        //保存
        save = findViewById(R.id.bt_save_sticker)
        save?.setOnClickListener {
            saveSticker()
        }

        // 添加
        add = findViewById(R.id.bt_add_sticker)
        add?.isEnabled = false
        add?.setOnClickListener {
            addSticker()
        }

        stickersName = findViewById(R.id.tv_title)
        initNameEditText()

        findViewById<View>(R.id.sticker_dialog_cancel)?.setOnClickListener { dismiss() }

        // Holds the confirmation dialog that is open, so repeated taps on Delete while it shows do
        // not open a second one.
        var dialog: MessageDialog? = null
        delete = findViewById(R.id.delete)
        delete?.setOnClickListener {
            Utils.runInUIThread {
                if (dialog?.isShowing == true) return@runInUIThread
                dialog = MessageDialog(context)

                // 删除文件或者文件夹 根据目录显示信息
                var result = ""
                var pathStr = ""
                val currentStickerPath = stickerAdapter?.currentListPath
                val currentDirPath = stickerDirsAdapter?.currentListPath
                // A selected picture takes priority over the folder. The folder is deleted only
                // when no picture is selected in the grid.
                if (!currentStickerPath.isNullOrEmpty()) {
                    result = context.resources.getString(R.string.delete_sticker)
                    pathStr = currentStickerPath
                } else if (!currentDirPath.isNullOrEmpty()) {
                    result = context.resources.getString(R.string.delete_stickers)
                    pathStr = currentDirPath
                }

                dialog?.setMessage(result)
                dialog?.setButtonLeftOnClickListener(R.string.cancel, View.OnClickListener {
                    dialog?.dismiss()
                    dialog = null
                })
                dialog?.setButtonRightOnClickListener(R.string.confirm, View.OnClickListener {
                    dialog?.dismiss()
                    deleteSticker(pathStr)
                    dialog = null
                    delete?.hide()
                })
                dialog?.show()
            }
        }
    }

    /**
     * The first check matches names containing the suffix or an image word anywhere, not only as
     * the extension. The second accepts any 12-character name with no extension.
     */
    private fun isStickerFile(file: File): Boolean {
        val fileName = file.name
        val extension = file.extension
        if (!file.isDirectory) {
            if (fileName.contains(STICKER_SUF) || fileName.contains("png")
                || fileName.contains("jpeg") || fileName.contains("jpg") || fileName.contains("gif")
            ) {
                return true
            }
        }
        if (fileName.length == 12 && extension.isEmpty()) {
            return true
        }
        return false
    }

    /**
     * Moves currentDir to dir and updates both lists only if renameTo returns true. A failed
     * rename leaves everything unchanged.
     */
    fun rename(dir: File) {
        val result = currentDir?.renameTo(dir)
        XLog.dbg("result = $result")
        if (result == true) {
            // The index is found with the old path, so it must be read before currentDir is
            // replaced.
            val position = stickerList.indexOf(currentDir?.absolutePath)
            if (position < 0 || position >= stickerList.size) return

            stickerList[position] = dir.absolutePath.toString()
            stickerDirsAdapter?.currentListPath = dir.absolutePath.toString()
            currentDir = dir
            // Every picture path changes with the folder name, so showList is rebuilt from the
            // renamed folder.
            showList.clear()
            dir.listFiles()?.let {
                for (file in it) {
                    if (isStickerFile(file)) {
                        showList.add(file.absolutePath)
                    }
                }
            }

            Utils.runInUIThread {
                stickerDirsAdapter?.notifyItemChanged(position)
                stickerAdapter?.currentListPath = ""

                stickerAdapter?.notifyItemRangeChanged(0, showList.size)
            }
        }
    }

    private fun saveSticker() {
        // 文件名避免重复
        val name = Utils.getUUID(12) + STICKER_SUF
        if (currentDir?.absolutePath == "") {
            dismiss()
            return
        }
        val file = File(currentDir?.absolutePath, name)
        // The target file is created empty if absent, before saveSticker is given its path.
        if (!file.exists()) {
            file.createNewFile()
        }

        StickerFile.saveSticker(
            manager, manager.selectedMaterials,
            file.absolutePath, name
        )
        dismiss()
    }

    /**
     * A touch outside the focused EditText's window rectangle clears its focus. This sends the
     * name through the rename check and hides the keyboard before normal dispatch goes on.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val view = currentFocus

        if (view is EditText) {
            val local = IntArray(2)
            for (i in local.indices) {
                local[i] = 0
            }
            //获取窗口内位置
            view.getLocationInWindow(local)
            val left = local[0]
            val top = local[1]
            val bottom = view.height + top
            val right = view.width + left
            if (!(ev.x > left && ev.x < right && ev.y > top && ev.y < bottom)) {
                view.clearFocus()

                // 隐藏输入法
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(
                        view.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS
                    )
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Copies the file into currentDir under an 8-character UUID name ending in .gif, then reloads
     * the grid. It does nothing if no folder is current or the source file is missing.
     */
    fun importGif(path: String) {
        val file = File(path)
        currentDir?.let {
            if (file.exists()) {
                val newPath = it.toString() + "/" + Utils.getUUID(8) + ".gif"
                FileUtils.copyFile(file, File(newPath))
                refresh()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clearing these flags lets the dialog window take focus and show the soft keyboard for
        // the name field.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        setContentView(R.layout.sticker_dialog_layout)
        window?.setWindowAnimations(R.style.DialogShow)
        setCanceledOnTouchOutside(true)
        initView()
        if (mode == Mode.ADD) {
            initAddView()
        }
        initData()
    }

    /**
     * Reloads the pictures of currentDir into the grid.
     */
    fun refresh() {
        updateStickerList()
    }

    fun updateStickerList() {
        val list = ArrayList<String>()

        // The new list is built first, then showList is cleared and refilled in place. showList
        // stays the same ArrayList instance that was handed to StickerAdapter.
        currentDir?.let { dir ->
            dir.listFiles()?.let {
                for (i in it) {
                    if (isStickerFile(i)) {
                        list.add(i.absolutePath)
                    }
                }
            }
        }

        showList.clear()

        showList.addAll(list)

        Utils.runInUIThread {
            // Delete is shown again after each reload, even when the folder has no pictures.
            delete?.show()
            stickersName?.setText(currentDir?.name)
            stickerListView?.stopScroll()
            stickerAdapter?.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Appended to PanelManager.NOTE_DIR to form the sticker root path.
         */
        const val STICKERS_DIR = "/stickers"

        /**
         * Added to saved sticker names, and used by isStickerFile to recognise them.
         */
        private const val STICKER_SUF = "_sticker"
    }
}
