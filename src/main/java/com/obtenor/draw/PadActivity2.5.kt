package com.obtenor.draw

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.edit
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.tools.TextMenuTool
import com.obtenor.draw.utils.FileUtil
import com.obtenor.draw.utils.PopToast
import com.obtenor.meetingpad.file.data.model.FileInfo
import com.obtenor.paint.core.Note
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.xujiaji.happybubble.Auto
import com.xujiaji.happybubble.BubbleDialog
import java.io.File

fun PadActivity.insertNote(isFirst: Boolean) {
    val intent = getIntent()
    val action: String? = intent.getAction()
    val activityPanelMgr: PanelManager = BaseActivity.getActivatedPanelManager()?: return
    XLog.info("start action :$action")
    if ("obtenor.intent.action.DRAW".equals(action)) {
        val bgPath = intent.getStringExtra("bg_path")
        intent.getBooleanExtra("check", false)
        XLog.dbg("image path:$bgPath")
        restoreNewNote(bgPath, isFirst)
        activityPanelMgr.reDraw()
        intent.setAction("")
    }
    intent.putExtra("bg_path", "")
}

fun PadActivity.isAutoShape(): Boolean {
    val pm: PanelManager = BaseActivity.getActivatedPanelManager()?: return false
    return pm.isAutoShape()
}

fun PadActivity.isCoverMark(): Boolean {
    val userData: NoteUserData = NoteBaseActivity.mUserData?: return false
    return userData.isCoverMark()
}

fun PadActivity.isLockMove(): Boolean {
    return getSharedPreferences().getBoolean("lock", false)
}

fun PadActivity.isPenMove(): Boolean {
    val pm: PanelManager = BaseActivity.getActivatedPanelManager()?: return false
    return pm.getMode() == 4
}

fun PadActivity.isZoomWritingMode(): Boolean {
    for (panelManger in BaseActivity.getPanelManagers()) {
        if (panelManger.isLinkZoom()) {
            return true
        }
    }
    return false
}

fun PadActivity.loadNoteFile() {
    val panelMgrSize: Int = BaseActivity.getPanelManagers().size
    if (panelMgrSize == 0) {
        return
    }
    if (panelMgrSize == 1) {
        val activityPanelMgr: PanelManager = BaseActivity.getActivatedPanelManager()?: return
        if (!PanelManager.isNotePath(activityPanelMgr.getNotePath())
            || activityPanelMgr.getCurrentPage() == null) {
            val noteDir = File(PanelManager.NOTE_FILE_DIR)
            if (noteDir.isFile()) {
                showToast(R.string.note_path_is_file)
                return
            }
            val config = NoteBaseActivity.mUserData!!.openErrorCount
            val path = NoteBaseActivity.mUserData!!.path
            val app = getApplication()
            var invalid: Boolean = config + 1 > 4
            if (!NoteBaseActivity.mUserData!!.isLaunchBookshelf) {
                NoteBaseActivity.mUserData!!.openErrorCount = config + 1
                saveNoteUserDataToFile()
            }
            if (app is XApplication) {
                if ((app as XApplication).crashTooMany()) {
                    invalid = true
                }
                (app as XApplication).clearCrashTime()
            }
            if (invalid) {
                createNewNote()
                return
            }
            if (File(path).exists()) {
                restoreNote(activityPanelMgr, path)
                return
            }
            if (noteDir.exists() && noteDir.isDirectory()) {
                val files: Array<File>? = noteDir.listFiles()
                if (files != null && files.size > 0) {
                    for (file in files) {
                        if (PanelManager.isNoteFile(file)) {
                            val path = file.getAbsolutePath()
                            if (activityPanelMgr.getNoteFileManager().openNote(path)) {
                                return
                            }
                        }
                    }
                }
            }
            createNewNote() //打开失败，新建笔记
        } else {
            XLog.dbg("already load....")
        }
    }
}

fun PadActivity.loadViewFile() {
    closeSideMenu()
    var path: String? = null
    val intent = getIntent()
    if (NoteConstants.INTENT_ACTION_OPEN_NOTE == intent.getAction()) {
        // 笔记阅读器方式打开笔记
        val split = intent.getStringExtra("noteSplit")
        if (split != null) {
            if (split == "start" || split == "end") {
                path = intent.getStringExtra(NoteConstants.NOTE_PATH)
                if (path != null) {
                    openNoteInSplitWindow(path, split == "start")
                }
                return
            }
        }
    }
    val data: Uri?
    if ("android.intent.action.VIEW" == intent.getAction()) {
        data = intent.getData()
    } else {
        data = intent.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?
    }
    if (data != null) {
        if ("xiang" == data.getScheme() && "note" == data.getHost()) {
            XLog.dbg("xiang: " + data.getPath())
            if ("/rights.huawei" == data.getPath()) {
                Utils.runInUIThread({ showHuaweiGiftsDialog(true) })
            }
            val activityPanelMgr: PanelManager? = BaseActivity.getActivatedPanelManager()
            if (activityPanelMgr != null) {
                /**************************************************************
                如果当前绘制界面path为空，尝试恢复笔记
                 */
                val activatedPath: String = activityPanelMgr.getNotePath()
                if (activatedPath.length == 0) {
                    val notePath: String = NoteBaseActivity.mUserData!!.path
                    restoreNote(activityPanelMgr, notePath)
                }
                return
            }
        }
    }
    showLoading()
    path = FileUtil.getFilePath(data, this, intent.getType())
    dismissLoading()
    XLog.dbg("action #### : " + intent.getAction() + ", " + intent.getType())
    if (NoteConstants.INTENT_ACTION_OPEN_NOTE == intent.getAction() || "com.britefen.open_note" == intent.getAction()) {
        path = intent.getStringExtra(NoteConstants.NOTE_PATH)
    }
    XLog.dbg("path: $path")
    intent.setAction("")
    if (path == null || path == "") {
        openFileMessageDialog(R.string.cannot_open_reason)
        return
    }
    if (path.endsWith(".apk")) {
        // 此段代码用于清除安装器上次配置的默认选项
        val pm = getPackageManager()
        pm.clearPackagePreferredActivities(this.packageName)
        ActivityUtils.installApk(this, path)
        return
    }
    var type: String? = intent.getType()
    if (type == null) {
        type = ""
    }
    val pm: PanelManager = BaseActivity.getActivatedPanelManager()?: return
    val fileExt = File(path).extension.toLowerCase()
    if (Utils.isPdf(path) || "application/pdf" == intent.getType() ||
        "application/x-pdf" == type) {
        val activePanelMgrPath: String = pm.getNotePath()
        if (activePanelMgrPath.length > 0) {
            pm.getNoteFileManager().saveCurrentNote()
        }
        val activePanelManager: PanelManager = pm
        val filePath: String = path
        Utils.runInNewThread({ importPdfNote(activePanelManager, filePath, this) })
        return
    } else if ("ttf" == fileExt) { //判断文件类型
        val result: Boolean = TextMenuTool.importTtfToDir(path)
        if (result) {
            PopToast.showAuto(this, R.string.add_font_successful)
        }
    } else if ("gif" == fileExt) {
        pm.addGif(path)
        pm.drawScreen()
    } else if (Utils.isImageFile(path) || type.contains("image")) {
        setPanelMode(3)
        val activePath: String? = pm.getNotePath()
        if (activePath != null && activePath != "") {
            pm.insertImage(path, true, true)
        } else { // 尚无笔记文件
            if (newNote(path)) {
                pm.insertImage(path, true, true)
            }
        }
        return
    } else if (PanelManager.isNotePackage(path)) { // 笔记包格式
        var noteParentPath: String = PanelManager.NOTE_FILE_DIR
        if (PanelManager.isInNoteDir(pm.getNotePath())) {
            noteParentPath = FileUtils.getParentPath(pm.getNotePath())
        }
        val notePath: String? = NoteBaseActivity.importNotePackage(pm, path, noteParentPath)
        if (notePath != null) {
            Utils.runInUIThread({ notePageAdapater?.updateNoteFiles() })
            restoreNote(pm, notePath)
        }
    } else if (PanelManager.isNotePath(path)) {
        setPanelMode(0)
        fileName = File(path).getName()
        fileInfo = FileInfo()
        fileInfo!!.setPath(path)
        fileInfo!!.setName(fileName)
        fileInfo!!.setType(7)
        restoreNote(pm, path)
        return
    } else {
        openFileMessageDialog(R.string.format_is_not_supported)
    }
}

private fun importPdfNote(notePM: PanelManager, path: String, activity: PadActivity) {
    var defDir = PanelManager.NOTE_FILE_DIR
    if (!notePM.getNotePath().isNullOrEmpty()) {
        // 如果当前已经正常打开了笔记，默认导入文件建到同级目录
        defDir = FileUtils.getParentPath(notePM.getNotePath())
        if (!File(defDir).exists()) {
            if (!File(defDir).mkdirs()) {
                defDir = PanelManager.NOTE_FILE_DIR
            }
        }
    }
    notePM.setBusy(true)
    val tempNewPath: String? = notePM.getNoteFileManager().importFile(path, defDir, true)
    if (tempNewPath != null && PanelManager.isNotePath(tempNewPath)) {
        activity.restoreNote(BaseActivity.getActivatedPanelManager(), tempNewPath)
    }
    if (path.contains(BaseActivity.OPEN_FILE)) {
        File(path).delete()
    }
    notePM.setBusy(false)
}

fun PadActivity.newNote(filePath: String): Boolean {
    val activatedPanelManager: PanelManager = BaseActivity.getActivatedPanelManager()?: return false;
    try {
        showLoading()
        noteRestored = false
        val newNote: Note? = activatedPanelManager.getNoteFileManager()
            .createNote(NoteInfo.NoteType.infinite, filePath, null, true)
        if (newNote != null) {
            if (PanelManager.isNotePath(newNote.notePath)) {
                Thread.sleep(10)
                restoreNote(activatedPanelManager, newNote.notePath)
                return false
            }
        } else {
            return false
        }
    } catch (e: Exception) {
        XLog.error("save note", e)
        return false
    } finally {
        dismissLoading()
    }
    return false
}

fun PadActivity.newPanelManager(): PanelManager {
    val bgColor = NoteBaseActivity.mUserData!!.backgroundColor
    val bgMode = NoteBaseActivity.mUserData!!.backgroundMode
    val defaultInterval = NoteBaseActivity.mUserData!!.backgroundDensity
    val panelMgr: PanelManager = PanelManager().setDefaultBackgroundColor(bgColor)
        .setDefaultBackgroundMovable(true)
        .setDefaultBackgroudInterval(Utils.dpiTopixel(this, defaultInterval))
        .setDefaultBackgroundMode(bgMode).setPhone(true).setSignelVersion(true)
        .setShowFullOffice(false).setEnableOffice(false).create(this, true)
    return panelMgr
}

fun PadActivity.onAddPage(view: View) {
    val pm: PanelManager = BaseActivity.getActivatedPanelManager()?: return
    val currentPage: Page? = pm.getCurrentPage()
    addPage(pm, pm.getCurrentPageIndex(), pm.getCurrentPageIndex() + 1, currentPage)
    //显示快捷菜单提示
    val sharedPreferences = sharedPreferences
    var guideClick = sharedPreferences.getInt("guide_add_page2", 0)
    if (guideClick < 2) {
        val contentTextView = TextView(this)
        contentTextView.setTextColor(Color.BLACK)
        contentTextView.setText(R.string.long_pressed_for_more)
        val bubbleDialog = BubbleDialog(this)
            .setBubbleContentView(contentTextView)
            .setClickedView(view)
            .autoPosition(Auto.UP_AND_DOWN)
        bubbleDialog.show()
        guideClick++
        sharedPreferences.edit(commit = true) { putInt("guide_add_page2", guideClick) }
    }
}

fun PadActivity.onLongAddPage(view: View): Boolean {
    val tmpView: View = LayoutInflater.from(this).inflate(R.layout.add_page_settings, null)
    val addEmptyView: View = tmpView.findViewById(R.id.add_empty_page)
    val addTemplateView: View = tmpView.findViewById(R.id.add_template)
    val templateCheckBox = tmpView.findViewById<CheckBox>(R.id.add_template_default)
    templateCheckBox.setChecked(NoteBaseActivity.mUserData!!.isAddTemplateDefault)
    templateCheckBox.setOnCheckedChangeListener { button, isChecked ->
        NoteBaseActivity.mUserData!!.isAddTemplateDefault = isChecked
        saveNoteUserData()
        SensorsDataAutoTrackHelper.trackViewOnClick(button)
    }
    val pm: PanelManager = BaseActivity.getActivatedPanelManager()?: return false
    val currentPage: Page = pm.getCurrentPage()?: return false
    if (!currentPage.isTemplateSupported()) {
        addTemplateView.setEnabled(false)
    }
    val groupView: RadioGroup = tmpView.findViewById<RadioGroup>(R.id.page_location_group)
    val currentPageIndex: Int = pm.getCurrentPageIndex()
    val totalPages: Int = pm.pageCount()
    addEmptyView.setOnClickListener { view2 ->
        onAddEmptyPageClick(groupView, this, pm, currentPageIndex, totalPages, view2)
    }
    addTemplateView.setOnClickListener { view2 ->
        onAddTemplatePageClick(groupView, pm, currentPageIndex, this, totalPages, view2)
    }
    val dialog = DialogUtils.showDialog(
        this, tmpView, view, BubbleDialog.Position.BOTTOM, null, true, false
    ) { dialog1 -> onAddPageDialogClose(dialog1) }
    //增加图片插入功能
    val insertImageGroup: View = tmpView.findViewById(R.id.insert_image_layout)
    insertImageGroup.setOnClickListener { v -> onInsertImageClick(dialog, this, v) }
    return true
}
