/*
 * Lets the user pick a document either by browsing folders (inner storage and USB devices) or from
 * a media gallery, then hands the choice back to the host activity as a result and finishes it. A
 * single pick returns one file's path, name and folder; in multi-select mode the collected files
 * are returned together as one JSON string. onCreateView binds the views and sets the starting
 * directory, the first layout pass attaches the list adapter and shows the first listing, and
 * onViewCreated wires the folder-item and breadcrumb listeners. Each navigation step changes
 * currentDir (and sometimes allPath), then calls update() to refill fileInfoList and
 * updateDirRecyclerView() to rebuild the breadcrumb in dirList. setType, setFileTypes,
 * showMulModeButton and setDir are read while the view is being created, so they must be set
 * before that.
 */
package com.obtenor.draw.file.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.R
import com.obtenor.draw.adapter.LinearLayoutManagerWrap
import com.obtenor.draw.file.adapter.FileItemAdapter
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.file.utils.MediaFileTool
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.WrapContentGridLayoutManager
import com.obtenor.meetingpad.file.selector.adapter.PathAdapter
import com.obtenor.meetingpad.data.file.model.FileInfo
import com.obtenor.meetingpad.common.storage.InnerFileDirs
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FilenameFilter

/**
 * 可选择mul
 */
class PadDocFragment : Fragment() {


    /**
     * Backing list shared with FileItemAdapter; showHome, showFiles and updateMedia clear and
     * refill it in place, so the adapter keeps the same reference and only needs
     * notifyDataSetChanged.
     */
    private val fileInfoList = mutableListOf<FileInfo>()

    /**
     * Files picked in multi-select mode, matched by filePath both when removed and when compare()
     * re-marks them after a reload, so a selection survives moving between folders.
     */
    var fileSelectList = mutableListOf<FileInfo>()

    /**
     * Breadcrumb segments drawn by pathAdapter; updateDirRecyclerView clears and rebuilds it from
     * allPath.
     */
    private val dirList = mutableListOf<PathAdapter.DirItem>()

    private var adapter: FileItemAdapter? = null

    /**
     * Folder being listed; holds the home label for the root view of storage devices, otherwise a
     * real path. onCreateView swaps in the localized home label before anything is listed.
     */
    private var currentDir: String = "Local Device"

    private lateinit var mPathListView: RecyclerView

    private var mLocalDevice: String? = ""

    private val fileInfoListUSB = mutableListOf<FileInfo>()


    private var fileInfoInner: FileInfo? = null

    /**
     * Absolute inner storage path; it is the root entry on the home screen and the prefix that the
     * breadcrumb replaces with the localized inner storage label.
     */
    private var fileInnerPath: String? = null

    /**
     * Stays null until setFileTypes is called, and showFiles only uses it when baseType is 7.
     */
    private var filenameFilter: FilenameFilter? = null

    /**
     * Path the breadcrumb is built from. Opening a folder sets it together with currentDir, but a
     * breadcrumb tap changes only currentDir, so the trail keeps its deeper segments after the
     * user moves back up.
     */
    private var allPath: String? = "Local Device"

    private lateinit var tile: ImageView

    private lateinit var list: ImageView

    private lateinit var svMulMode: SvgView

    private var systemSelectorOrMulImport: Button? = null

    private lateinit var tvMulMode: TextView

    /**
     * Read in onCreateView and in onViewCreated; when false the multi-select icon and label are
     * hidden and the guide hint is not shown.
     */
    var showMulModeButton = false

    private lateinit var imageView: ImageView

    /**
     * Flipped by svMulMode. When true, tapping a file adds it to or removes it from
     * fileSelectList, and the bottom button imports that list instead of opening the system
     * picker.
     */
    var isMulMode = false

    private var itemListView: RecyclerView? = null

    private lateinit var mediaFileTool: MediaFileTool

    /**
     * Breadcrumb index to highlight; -1 means highlight the last segment.
     */
    private var selectorNum = -1

    private lateinit var pathAdapter: PathAdapter

    /**
     * 0 while folders are listed, baseType while the gallery tab is shown.
     */
    private var type = 4

    private var isGrid = false

    /**
     * Set by setType to 4, 6 or 7. It chooses the file list loaded for a folder and the
     * MediaFileTool mode, and 7 also hides the gallery tab.
     */
    private var baseType = 4

    /**
     * Returned unchanged as the "widget_import" extra of a single-file result.
     */
    var isWidgetImport = false

    /**
     * Optional start folder; if it exists when the list is first laid out, browsing opens there.
     */
    @JvmField
    var setDir = ""

    /**
     * Default used when no context is available. It is both the currentDir value for the root view
     * and the first breadcrumb segment.
     */
    private var home = "Home";

    companion object {
        /**
         * Request code matched in onActivityResult for the system PDF picker.
         */
        private const val ACTIVITY_REQUEST_PDF = 1
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a context the English default is kept.
        home = context?.getString(R.string.home) ?: home
        XLog.dbg("create PadDocFragment")
        val rootView = inflater.inflate(R.layout.fragment_pad_doc, container, false)

        tile = rootView.findViewById(R.id.doc_icon_tile)
        list = rootView.findViewById(R.id.doc_icon_list)
        imageView = rootView.findViewById(R.id.doc_image_empty)
        itemListView = rootView.findViewById(R.id.list)


        // Grid mode takes its column count from the list's current width, so see gridLayoutManager
        // for how a zero width is handled.
        tile.setOnClickListener {
            isGrid = true
            list.isActivated = false
            tile.isActivated = true
            adapter?.showType = FileItemAdapter.ShowType.grid
            val manager = gridLayoutManager(itemListView)
            itemListView?.layoutManager = manager
            adapter?.notifyDataSetChanged()
        }

        list.setOnClickListener {
            isGrid = false
            tile.isActivated = false
            list.isActivated = true
            adapter?.showType = FileItemAdapter.ShowType.list
            itemListView?.layoutManager = linearLayoutManager()
            adapter?.notifyDataSetChanged()
        }

        // The scrollbar drawable setters exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            itemListView?.verticalScrollbarThumbDrawable =
                context?.getDrawable(R.drawable.scroller_thumb_drawable)
            itemListView?.setVerticalScrollbarTrackDrawable(
                context?.getDrawable(R.drawable.scroller_drawable)
            )
        }

        svMulMode = rootView.findViewById(R.id.doc_icon_mulMode)
        systemSelectorOrMulImport = rootView.findViewById(R.id.use_system)
        tvMulMode = rootView.findViewById(R.id.doc_mul_mode)
        if (!showMulModeButton) {
            svMulMode?.hide()
            tvMulMode?.hide()
        }

        // The label forwards its click to the icon, so both toggle the mode in one place.
        tvMulMode.setOnClickListener {
            svMulMode.callOnClick()
        }
        // Turning the mode off keeps fileSelectList, so turning it back on shows the same count
        // again through showImportSum.
        svMulMode.setOnClickListener {
            isMulMode = !isMulMode
            if (isMulMode) {
                svMulMode.isActivated = true
                showImportSum()
                tvMulMode.setTextColor(resources.getColor(R.color.app_color))
            } else {
                svMulMode.isActivated = false
                systemSelectorOrMulImport?.text =
                    resources.getString(R.string.user_system_image_pick)
                tvMulMode.setTextColor(resources.getColor(R.color.text_hint_color))
            }
            adapter?.isShow = isMulMode
            adapter?.notifyDataSetChanged()
        }

        systemSelectorOrMulImport?.setOnClickListener {
            if (isMulMode) {
                importPDFs(fileSelectList)
            } else {
                val getContentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "application/pdf"
                }
                startActivityForResult(getContentIntent, ACTIVITY_REQUEST_PDF)
            }
        }

        // The list layout is the default view mode.
        tile.isActivated = false
        list.isActivated = true

        //关闭
        rootView.findViewById<View>(R.id.back).setOnClickListener {
            requireActivity()?.finish()
        }

        // showDocLibrary marks the gallery tab active, but the tab states set a few lines below
        // override it, so the folder tab starts out active.
        showDocLibrary(rootView)
        showCurrentDir(rootView)

        currentDir = home
        allPath = home
        mLocalDevice = home
        fileInnerPath = InnerFileDirs.getInnerStorageDir(context).absolutePath
        //筛选路径
        mPathListView = rootView.findViewById(R.id.category_path_select_view)
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        mPathListView.layoutManager = linearLayoutManager
        // pathAdapter holds the dirList reference, so updateDirRecyclerView only has to refill
        // that list and notify.
        pathAdapter = PathAdapter(dirList)
        mPathListView?.adapter = pathAdapter

        rootView.findViewById<View>(R.id.doc_library_layout).isActivated = false
        rootView.findViewById<View>(R.id.current_dir_layout).isActivated = true
        rootView.findViewById<View>(R.id.path_select_layout).visibility = View.VISIBLE

        // Stays null when the fragment has no context, and every later adapter call is null-safe
        // or asserts on it.
        adapter = context?.let { FileItemAdapter(it, fileInfoList) }
        adapter?.galleryMode = false
        adapter?.showType = FileItemAdapter.ShowType.list

        // The listener removes itself, so this setup runs only on the first layout pass.
        itemListView?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                itemListView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                itemListView?.layoutManager = linearLayoutManager()
                itemListView?.adapter = adapter
                itemListView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // A start folder that does not exist is ignored, and showCategory then lists the
                // home root.
                if (setDir != null && File(setDir).exists()) {
                    currentDir = setDir
                    allPath = currentDir
                    rootView.findViewById<View>(R.id.path_select_layout).visibility = View.VISIBLE
                    updateDirRecyclerView()
                }
                showCategory()
            }
        })

        return rootView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The gallery mode is fixed here from baseType, so a later setType call does not change
        // what the gallery shows.
        mediaFileTool = if (baseType == 6) {
            MediaFileTool(context, 5)
        } else {
            MediaFileTool(context, 3)
        }
        context?.let {
            this.view?.findViewById<View>(R.id.dir_underline)!!.setBackgroundColor(
                it.getColor(
                    R.color.app_color
                )
            )
        }

        // Builds the folder path by joining the names of segments 1..position with "/", leaving
        // out segment 0, the home label. Example with dirList [Home, Inner, Docs, A] and position
        // 2: s is "Inner/Docs", then the label is replaced by fileInnerPath, giving
        // "<inner>/Docs". For a USB trail [Home, "", mnt, usb] and position 3, the empty segment
        // gives the leading slash: "/mnt/usb".
        pathAdapter.setOnItemClickListener { view, position ->
            var s = ""
            if (position > 0) {
                var i = 1
                while (i <= position) {
                    if (i == position) {
                        s += dirList[i].name
                    } else {
                        s += "${dirList[i].name}/"
                    }
                    i++
                }
                currentDir = s
            } else {
                currentDir = home
            }
            if (currentDir.contains(resources.getString(R.string.inner_storage))) {
                fileInnerPath?.let {
                    currentDir = s.replace(resources.getString(R.string.inner_storage), it)
                }
            }
            update()
            updateDirRecyclerView()
        }

        // FileInfo types 0, 1 and 2 are opened as folders, and selectorNum is reset so the new
        // last breadcrumb segment is highlighted.
        adapter?.setOnItemClickListener(object :
            FileItemAdapter.OnItemClickListener {
            override fun onItemClicked(pos: Int, view: View, fileInfo: FileInfo) {
                if (fileInfo.type == 2 || fileInfo.type == 0 || fileInfo.type == 1) { //文件夹
                    currentDir = fileInfo.filePath
                    allPath = currentDir
                    selectorNum = -1
                    update()
                    updateDirRecyclerView()
                } else {
                    if (isMulMode) {
                        // isSelected is read as the item's new state: true adds the file, false
                        // removes the stored entry with the same path.
                        if (fileInfo.isSelected) {
                            fileSelectList.add(fileInfo)
                        } else {
                            var removeFile: FileInfo? = null
                            for (selected in fileSelectList) {
                                if (selected.filePath == fileInfo.filePath) {
                                    removeFile = selected
                                }
                            }
                            removeFile?.let { fileSelectList.remove(it) }
                        }
                        showImportSum()
                    } else {
                        handlePath(fileInfo.filePath)
                    }
                }
            }
        })

        // The multi-select guide hint is only offered when the mode button is visible.
        Utils.runInUIThread(1) { _ ->
            if (showMulModeButton) {
                activity?.run {
                    val sharedPreferences = getSharedPreferences(
                        NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE
                    )
                    ActivityUtils.showGuidHint(
                        this,
                        sharedPreferences,
                        tvMulMode,
                        R.string.hint_multiple_selection,
                        1,
                        "multiple_selection"
                    )
                }
            }
        }

    }

    /**
     * The picked content URI is turned into a file path and handled exactly like a file tapped in
     * the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ACTIVITY_REQUEST_PDF && resultCode == Activity.RESULT_OK) {
            val uri = data!!.data
            val path = Utils.getContentPath(context, uri)
            handlePath(path)
        }
    }

    /**
     * 选择
     */
    private fun handlePath(path: String?) {
        // Returns without a result when the path is null or the file is missing, so the picker
        // stays open. On success it sets the result extras, also stores them as the activity's
        // intent, and finishes the activity.
        if (path == null) return
        val file = File(path)
        if (!file.exists()) return
        val activity = requireActivity() ?: return
        val result = Intent().apply {
            putExtra("file_path", file.absolutePath)
            putExtra("file_name", file.name)
            putExtra("dir", file.parent)
            putExtra("widget_import", isWidgetImport)
        }
        activity.setResult(Activity.RESULT_OK, result)
        activity.intent = result
        activity.finish()
    }

    /**
     * 导入
     */
    private fun importPDFs(fileInfos: MutableList<FileInfo>) {
        // Does nothing when no file is selected. Note that it serializes the fileSelectList field
        // to JSON, not the argument.
        if (fileInfos.size <= 0) return
        val path = Utils.gsonToString(fileSelectList)

        val activity = requireActivity() ?: return
        val result = Intent().apply {
            putExtra("import_more", path)
        }
        activity.setResult(Activity.RESULT_OK, result)
        activity.intent = result
        activity.finish()
    }

    /**
     * Lists storage roots when at home, otherwise the contents of currentDir.
     */
    private fun update() {
        XLog.dbg("currentDir: $currentDir")
        if (currentDir.equals(home)) {
            showHome()
        } else {
            showFiles()
        }
    }

    fun setFileTypes(types: Array<String?>?) {
        if (types == null) return
        // Directories always pass. A file passes when its name ends with any of the given
        // suffixes, ignoring case, so [".pdf"] accepts "A.PDF". With an empty array the loop never
        // runs and every entry is rejected, directories included.
        filenameFilter = FilenameFilter { dir, filename ->
            val sel = File(dir, filename)
            for (type in types) {
                if (sel.isDirectory) return@FilenameFilter true
                if (filename.lowercase().endsWith(type!!.lowercase())) return@FilenameFilter true
            }
            false
        }

    }


    /**
     * Column count is width divided by item width, for example 1000 / 240 gives 4. A width smaller
     * than one item, or zero before layout, falls back to 1 column.
     */
    private fun gridLayoutManager(view: View?): GridLayoutManager {
        val width = view!!.width
        val itemWidth = resources.getDimensionPixelOffset(R.dimen.file_item_width)
        var spanCount = width / itemWidth
        if (spanCount <= 0) {
            spanCount = 1
        }
        return WrapContentGridLayoutManager(requireContext(), spanCount)
    }

    private fun linearLayoutManager(): LinearLayoutManager {
        return LinearLayoutManagerWrap(requireContext(), RecyclerView.VERTICAL, false)
    }

    private fun showDocLibrary(rootView: View) {
        val docLibraryLayout = rootView.findViewById<View>(R.id.doc_library_layout)
        if (baseType == 7) {
            docLibraryLayout.visibility = View.GONE
        }

        docLibraryLayout.isActivated = true
        rootView.findViewById<View>(R.id.current_dir_layout).isActivated = false
        docLibraryLayout.setOnClickListener {
            docLibraryLayout?.isActivated = true
            rootView.findViewById<View>(R.id.current_dir_layout)?.isActivated = false
            rootView.findViewById<View>(R.id.path_select_layout).visibility = View.GONE
            showDocGallery()
            context?.let {
                view?.findViewById<View>(R.id.doc_underline)!!.setBackgroundColor(
                    it.getColor(
                        R.color.app_color
                    )
                )
                view?.findViewById<View>(R.id.dir_underline)!!.setBackgroundColor(
                    it.getColor(
                        R.color.transparent
                    )
                )
            }

        }
    }

    private fun showCurrentDir(rootView: View) {
        val currentDirLayout = rootView.findViewById<View>(R.id.current_dir_layout)
        currentDirLayout.setOnClickListener {
            rootView.findViewById<View>(R.id.doc_library_layout).isActivated = false
            rootView.findViewById<View>(R.id.current_dir_layout).isActivated = true
            rootView.findViewById<View>(R.id.path_select_layout).visibility = View.VISIBLE
            showCategory()
            context?.let {
                view?.findViewById<View>(R.id.doc_underline)!!.setBackgroundColor(
                    it.getColor(
                        R.color.transparent
                    )
                )
                view?.findViewById<View>(R.id.dir_underline)!!.setBackgroundColor(
                    it.getColor(
                        R.color.app_color
                    )
                )
            }

        }
    }

    /**
     * The first entry is inner storage, shown as a type 0 folder, followed by the USB devices
     * found at this moment.
     */
    private fun showHome() {
        fileInfoList.clear()
        fileInfoInner = FileInfo()
        if (fileInnerPath != "") {
            fileInfoInner!!.type = 0
            fileInfoInner!!.name = resources.getString(R.string.inner_storage)
            //默认设置自带SD卡
            fileInfoInner!!.filePath = fileInnerPath
        }
        fileInfoList.add(fileInfoInner!!)
        fileInfoListUSB.clear()
        fileInfoListUSB.addAll(InnerFileDirs.getUSBDevicesL(context))
        fileInfoList.addAll(fileInfoListUSB)
        adapter!!.notifyDataSetChanged()
        updateDirRecyclerView()
    }

    fun updateMedia() {
        // Loads the media list on the io scheduler and applies it on the main thread; an empty
        // result shows the empty placeholder image.
        Observable.create<MutableList<FileInfo>> {
            val childFileList = mediaFileTool.mediaFileList
            it.onNext(childFileList)
            it.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe { list ->
                fileInfoList.clear()
                if (list.size != 0) {
                    fileInfoList.addAll(list)
                    imageView.visibility = View.GONE
                } else {
                    imageView.visibility = View.VISIBLE
                }
                adapter?.notifyDataSetChanged()
            }
    }

    /**
     * Leaves gallery mode and lists either the home root or currentDir.
     */
    private fun showCategory() {
        type = 0
        adapter?.galleryMode = false
        fileInfoList.clear()
        if (currentDir == home) {
            showHome()
        } else {
            update()
        }
    }

    /**
     * Switches the adapter to gallery mode and loads media files asynchronously through
     * updateMedia.
     */
    private fun showDocGallery() {
        fileInfoList.clear()
        type = baseType
        adapter?.galleryMode = true
        updateMedia()
    }

    /**
     * baseType 7 lists currentDir through the filename filter, 6 asks InnerFileDirs for list type
     * 7 and anything else for type 4. compare() then re-marks files that are already selected
     * before the adapter refreshes.
     */
    private fun showFiles() {
        fileInfoList.clear()
        if (baseType == 7) {
            fileInfoList.addAll(
                InnerFileDirs.getFileList(currentDir, filenameFilter, false)
            )
        } else if (baseType == 6) {
            fileInfoList.addAll(getFileInfoList(7))
        } else {
            fileInfoList.addAll(getFileInfoList(4))
        }
        if (fileInfoList.size != 0) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
        }
        compare()
        adapter!!.notifyDataSetChanged()
        pathAdapter.notifyDataSetChanged()
    }

    fun setType(type: Int) {
        // Any other value is ignored, and the previous baseType stays.
        if (type == 4 || type == 6 || type == 7) {
            baseType = type;
        }
    }

    private fun getFileInfoList(type: Int): MutableList<FileInfo> {
        return InnerFileDirs.getFileList(
            currentDir, type, false
        )
    }

    /**
     * Rebuilds the breadcrumb from allPath. Example with fileInnerPath "/x" and allPath "/x/Docs":
     * realAllPath "Home//x/Docs" becomes "Home/Inner/Docs" and splits into [Home, Inner, Docs].
     * preDir starts at "/x" and only segments from index 2 are appended, so it runs in step with
     * the real path. The segment whose path equals currentDir becomes selectedPosition.
     */
    private fun updateDirRecyclerView() {
        dirList.clear()
        var preDir = fileInnerPath!!
        var realAllPath = allPath
        if (!realAllPath.equals(home)) {
            realAllPath = "$home/$allPath"
        }
        val isInnerDev: Boolean
        val split: List<String>
        if (allPath!!.contains(fileInnerPath!!)) {
            isInnerDev = true
            split =
                realAllPath!!.replace(
                    fileInnerPath!!,
                    resources.getString(R.string.inner_storage)
                )
                    .split(File.separator)
        } else {
            isInnerDev = false
            preDir = File.separator
            split = realAllPath!!.split(File.separator)
        }
        val currentPath = File(currentDir).absolutePath
        pathAdapter.selectedPosition = -1
        val size = split.size
        var i = 0
        while (i < size) {
            val dirInfo = PathAdapter.DirItem()
            dirInfo.name = split[i]
            // For inner storage, segments 0 and 1 (home and the storage label) are already covered
            // by the starting preDir; for any other device every segment is appended to "/".
            if (i > 1 || !isInnerDev) {
                preDir += "/" + dirInfo.name
            }
            if (File(preDir).absolutePath == currentPath) {
                pathAdapter.selectedPosition = i
            }
            dirInfo.selected = 0
            // With no explicit index, the last segment is highlighted.
            if (-1 == selectorNum) {
                if (i == split.size - 1) {
                    dirInfo.selected = 1
                    selectorNum = -1
                }
            } else {
                if (i == selectorNum) {
                    dirInfo.selected = 1
                }
            }
            dirList.add(dirInfo)
            ++i
        }
        // At the home root the trail is scrolled to the start and its first item is selected;
        // otherwise it scrolls to the newest segment.
        if (currentPath == "/" + home && !dirList.isEmpty()) {
            mPathListView.smoothScrollToPosition(0)
            pathAdapter.selectedPosition = 0
        } else if (dirList.size > 1) {
            mPathListView.smoothScrollToPosition(dirList.size - 1)
        }
        pathAdapter.notifyDataSetChanged()
    }

    private fun compare() {
        // Only sets flags to true and never clears them, comparing every listed file with every
        // selection by filePath.
        for (i in fileInfoList.indices) {
            for (selected in fileSelectList) {
                if (fileInfoList[i].filePath == selected.filePath) fileInfoList[i].isSelected = true
            }
        }
    }

    private fun showImportSum() {
        // The import_more string is formatted with the number of selected files.
        val string: String = resources.getString(R.string.import_more)
        if (systemSelectorOrMulImport != null) {
            systemSelectorOrMulImport?.text = String.format(string, fileSelectList.size)
        }
    }

}
