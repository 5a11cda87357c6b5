package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.draw.action.UserAction
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.padActivityFeatures.CustomToolAction
import com.obtenor.draw.padActivityFeatures.NoteHandler
import com.obtenor.draw.padActivityFeatures.PagePreview
import com.obtenor.draw.padActivityFeatures.Panel
import com.obtenor.draw.padActivityFeatures.PenBox
import com.obtenor.draw.penboxtools.ToolsInfo
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.sticker.StickerManager
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PaintView
import com.obtenor.paint.core.Note
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.richpath.RichPath
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen

/**
 * Note editing activity.
 */
@SensorsDataIgnoreTrackAppViewScreen
@SensorsDataIgnoreTrackAppClick
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

    internal var mRoot: ViewGroup? = null
    private var pagesOperation: SvgView? = null

    /** Pages picked while the page list is in selection mode. */
    private val selectPages: ArrayList<Page> = ArrayList()

    /** Page menu display modes. */
    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        catalog
    }

    private val customToolAction: CustomToolAction = CustomToolAction(this)

    private var previewButton: View? = null

    private var previewPageIsOut = false

    private val penBoxUtils: PenBox = PenBox(this)

    private var penType: PanelManager.PenType? = null

    private var penSmallView: SvgView? = null
    private var penMediumView: SvgView? = null
    private var penLargeView: SvgView? = null

    private var barHeight: Int = 0

    private val mHandle: NoteHandler = NoteHandler(this)

    private var cloudAnimationBuilder: e.j.a? = null

    private var cloudSyncView: SvgView? = null
    private var cloudSyncRichPath: RichPath? = null

    private var webSearch: SearchWebView? = null

    private var pageMenuMode: PageMenuMode? = null

    /** Observer that monitors system rotation lock state changes. */
    private var mRotationObserver: RotationObserver? = null

    private var lastCatalogNote: Note? = null
    private val audioManager: AudioManager = AudioManager()
    private var historyNotesButton: SvgView? = null
    private var viewCapture: View? = null
    private var searchView: EditText? = null
    private var lastStopTime = 0L
    private var lastSaveTime = 0L

    private var path = ""
    private var historyNotesAdapter: NotePageAdapater? = null

    private var pagePreview: PagePreview = PagePreview(this)

    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        private val resolver: ContentResolver = this@PadActivity.contentResolver

        fun register() {
            // Only the rotation setting URI itself is watched (notifyForDescendants is false).
            // Each change re-applies the orientation sensor policy.
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this
            )
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        XLog.dbg("onRestore: " +
                BaseActivity.getPanelManagers().size + " " + savedInstanceState.getLong("last_time",0))

        super.onRestoreInstanceState(savedInstanceState)

        val noteCount = savedInstanceState.getInt("note_count", 1)

        // Only a two-note split is restored, and only when exactly one manager survived. note1 and
        // note2 follow the manager order written in onSaveInstanceState, and start_panel records
        // whether the first manager owned drawBoard0.
        if (noteCount == 2) {
            if (BaseActivity.getPanelManagers().size == 1) {
                val path1 = savedInstanceState.getString("note1", "")
                val path2 = savedInstanceState.getString("note2", "")
                val manager = BaseActivity.getPanelManagers().first()
                XLog.dbg("path1: $path1")
                XLog.dbg("path2: $path2")

                if (path1.isNotEmpty() && path2.isNotEmpty()) {
                    var currentPath = manager.notePath

                    XLog.dbg("first: " + manager.notePath)

                    // A manager with no path yet stands for the last used note from user data, so
                    // that path is compared against the saved ones.
                    if (manager.notePath.isEmpty() && NoteBaseActivity.mUserData != null) {
                        if (!NoteFileHelper.exists(NoteBaseActivity.mUserData!!.path)) {
                            //上次使用的本地目录不存在时重新加载笔记文件
                            loadNoteFile(this@PadActivity)
                        }

                        currentPath = NoteBaseActivity.mUserData!!.path
                    }

                    var path = path2
                    var firstStart = savedInstanceState.getBoolean("start_panel", true)
                    // If the open note is note2, note1 is opened and start_panel is kept as saved.
                    // Otherwise the open note is taken to be note1, so note2 is opened and the
                    // saved flag is inverted.
                    if (currentPath == path2) {
                        path = path1
                    } else {
                        firstStart = !firstStart
                    }

                    val activity = this

                    // setStartPanel runs off the UI thread, so restoring returns before the second
                    // note is loaded.
                    Utils.runInNewThread {
                        manager.setStartPanel(firstStart, activity, path)
                    }
                }
            }
        }
    }


    /**
     * Called when the activity is resumed. This is called after onStart() and is the
     * foreground state of the activity.
     */
    override fun onResume() {
        super.onResume()
        NoteBaseActivity.currentIsNoteActivity = true

        XLog.dbg("onResume: " + NoteBaseActivity.noteUserDataFile)
        // When every activity is being closed, mark the status inactive and finish before any
        // resume work runs.
        if (BaseActivity.finishAll) {
            NoteBaseActivity.activityStatus = 0
            finish()
            return
        }
        if (!PanelUtils.isHuaweiDevice) SensorsCollection.trackActivityScreen(this)

        BaseActivity.killApp = false

        NoteBaseActivity.activityStatus = 1

        for (v in BaseActivity.getPanelManagers()) {
            v.setStop(false)
        }

        // The immersive flags are reapplied only when they differ, which avoids a redundant system
        // UI update on every resume.
        if (isFullScreen && window != null && window.decorView != null) {
            val right = normalSystemUiFlag or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            val decorView = window.decorView
            if (decorView.systemUiVisibility != right) {
                decorView.systemUiVisibility = right
            }
        }

        val activity = this

        // Runs 500 ms after resume. A note is saved first only while the root is GONE. The active
        // manager is then made writable, refreshed and resized to the pen box.
        mRoot!!.postDelayed({
            try {
                if (mRoot!!.visibility == View.GONE) {
                    saveCurrentNote(activity, BaseActivity.getActivatedPanelManager())
                }

                var noteManager: PanelManager?
                if (BaseActivity.getActivatedPanelManager() != null) {
                    noteManager = BaseActivity.getActivatedPanelManager()
                    noteManager!!.setPanelWritable()
                    noteManager.refresh()
                }

                // Read again because the active manager may change inside the block above.
                noteManager = BaseActivity.getActivatedPanelManager()
                if (noteManager != null) {
                    noteManager.updatePenBoxSize(activity)
                }

                PanelUtils.needUpdateNote = false
            } catch (e: Exception) {
                XLog.panic(e)
            }
        }, 500)

        Utils.runInUIThread(5000) {
            try {
                recoverWhiteboard()
            } catch (e: Exception) {
                XLog.panic(e)
            }
        }

        Utils.runInNewThread(5000) {
            try {
                if (!PaintView.isSigned()) {
                    PanelUtils.init()
                }
            } catch (e: Exception) {
                XLog.panic(e)
            }
        }

        PaintView.isSigned()
        PanelUtils.init()

        // mRotationObserver must exist before the first onResume, or the !! throws here.
        mRotationObserver!!.register()

        if (NoteBaseActivity.mUserData != null && NoteBaseActivity.mUserData!!.isKeepScreenOn) {
            keepScreenOn()
        }

        // The cloud sync view is looked up and wired once, and later resumes reuse it.
        if (cloudSyncView == null) {
            cloudSyncView = findViewById<View>(R.id.cloud_sync) as SvgView?
            if (cloudSyncView != null) {
                cloudSyncView!!.visibility = View.GONE
            }

            if (cloudSyncView != null) {
                cloudSyncView!!.setOnClickListener { v ->
                    val noteManager = BaseActivity.getActivatedPanelManager()
                    if (noteManager != null && !NoteSyncHelper.isSyncEnabled()) {
                        saveNote()
                    } else {
                        showToast(R.string.please_login)
                    }
                }
            }

            cloudSyncRichPath = cloudSyncView!!.findRichPathByName("circle")

            if (cloudSyncRichPath != null) {
                // The initial fill of the "circle" path is kept as the colour to return to.
                setCloudSyncNormalColor(cloudSyncRichPath!!.fillColor)
            }
        }

        if (BaseActivity.getActivatedPanelManager() != null) {
            if (NoteSyncHelper.isSyncing()) {
                startCloudSyncAnimation(this)
            }
            if (NoteSyncHelper.isSyncEnabled()) {
                getCloudSyncView()?.visibility = View.VISIBLE
            } else {
                getCloudSyncView()?.visibility = View.GONE
            }
        }

        updateUserName()

        val rootView = this.rootView
        if (rootView != null) {
            if (NoteBaseActivity.mUserData != null) {
                val guestureMode = NoteBaseActivity.mUserData!!.disableGuestureMode
                if (guestureMode != null) {
                    // This one-shot listener removes itself, so the exclusion rect is set once per
                    // resume, after layout, when width and height are known.
                    rootView.viewTreeObserver.addOnGlobalLayoutListener(
                        object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                // Keep system edge gestures from taking over drawing strokes
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && guestureMode != 0) {
                                    // A gestureMode of 0 leaves system edge gestures enabled. Any
                                    // other value excludes the whole root view.
                                    rootView.systemGestureExclusionRects =
                                        listOf(Rect(0, 0, rootView.width, rootView.height))
                                }
                            }
                        }
                    )
                }
            }
        }
        StickerManager.instance.refreshStickers()

        val listView = pagePreviewList
        SkinManager.setListViewScrollBarTheme(this, listView)

        TabManager.instance.refreshTab()

        if (historyNotesButton != null) {
            if (historyNotesButton!!.isActivated) {

                var noteAdapter = historyNotesAdapter
                if (noteAdapter != null) {
                    noteAdapter.updateHistoryList()
                }

                Utils.runInUIThread {
                    notePageAdapater?.updateNoteList()
                }
            }
        }
        XLog.dbg("TIME: " + (Utils.currentTime() - lastStopTime) + ", " + lastStopTime)

        // After more than an hour (3600000 ms) since onStop, the active note's history is cleared
        // in the background when NoteUserData does not match this user's id. lastStopTime starts
        // at 0, so the check also passes on a resume with no earlier stop whenever currentTime
        // exceeds 3600000.
        if (Utils.currentTime() - lastStopTime > 3600000L) {
            Utils.runInNewThread {
                Utils.sleep(4194304)
                val manager = BaseActivity.getActivatedPanelManager()
                if (manager != null) {
                    // The id is the uppercased MD5 of userId, noteName and notePath joined, so
                    // renaming or moving a note changes it.
                    val uid = manager.MD5OfString("" + userId + manager.noteName + manager.notePath)!!.toUpperCase()
                    if (!NoteUserData.isUserNoteData(manager.notePath, uid)) {
                        manager.clearHistory()
                        runOnUiThread { notePageAdapater!!.updateNoteList() }
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val currentTime = Utils.currentTime()

        XLog.dbg("onSave: " + BaseActivity.getPanelManagers().size + ", " + currentTime)

        val webSearch: SearchWebView?
        if (this.webSearch != null) {
            webSearch = this.webSearch
            outState.putBoolean("web_search_show", webSearch!!.isShowing)
            outState.putString("web_search", webSearch.url)
        }

        // Split-screen keys are written only with more than one manager. On restore note_count
        // defaults to 1, so single-note state skips the split path.
        if (BaseActivity.getPanelManagers().size > 1) {
            outState.putBoolean("start_panel", drawBoard0.id == BaseActivity.getPanelManagers().first().getBoard().id)
            outState.putInt("note_count", BaseActivity.getPanelManagers().size)

            val lineView = findViewById<SvgView>(R.id.split_line)
            if (lineView != null) {
                val params = lineView.layoutParams
                if (params is RelativeLayout.LayoutParams) {
                    // The split line's offset is leftMargin in landscape and topMargin in
                    // portrait, so isLandscape must be read back with split_line_margin.
                    if (isLandscape) {
                        outState.putBoolean("isLandscape", true)
                        outState.putInt("split_line_margin", params.leftMargin)
                    } else {
                        outState.putBoolean("isLandscape", false)
                        outState.putInt("split_line_margin", params.topMargin)
                    }
                }
            }

            // Keys are 1-based (note1, note2, ...) to match the names read in
            // onRestoreInstanceState.
            var index = 1
            for (noteManager in BaseActivity.getPanelManagers()) {
                outState.putString("note$index", noteManager.notePath)
                index++
            }
        }

        outState.putBoolean("zoom_writing", isZoomWritingMode(this))
        outState.putLong("last_time", currentTime)

        super.onSaveInstanceState(outState)
    }

    /**
     * Called when the activity is no longer visible; saves every open note.
     */
    override fun onStop() {
        super.onStop()

        // onResume compares against this time to decide on the one-hour history check.
        lastStopTime = Utils.currentTime()
        XLog.dbg("onStop")
        // Every open note is saved, not only the active one.
        for (note in BaseActivity.getPanelManagers()) {
            saveCurrentNote(this@PadActivity, note)
        }
    }

    /**
     * 更新设置项菜单
     */
    fun refreshSettingsMenu() {
        val noteManager = BaseActivity.getActivatedPanelManager()
        if (noteManager != null) settingsMenuAdapter.refreshSettings(noteManager)
    }

    /**
     * 在笔记中搜索输入的文字
     */
    fun searchPages() {
        val searchView = this.searchView ?: return
        val text = searchView.text.toString()
        if (text.isNotEmpty()) {
            hideSearchInputMethod(this@PadActivity, searchView)
            val word = text.trim()
            notePageAdapater?.setSearchAnimationView(findViewById<SvgView>(R.id.ic_search_ani))
            notePageAdapater?.setSearchInfoView(findViewById<TextView>(R.id.search_info))
            //搜索
            notePageAdapater?.searchInNote(word)
        }
    }

    /**
     * 页面选中设置
     */
    fun pagesSelection() {
        // Any earlier selection is dropped before entering selection mode. The bars only swap when
        // an adapter exists.
        selectPages.clear()
        setToolbarEnable()
        val llPageBar = findViewById<View>(R.id.ll_page_bar)
        val selectionBarView = findViewById<View>(R.id.ll_page_selection_bar)
        val adapter = notePageAdapater
        if (adapter != null) {
            adapter.setSelectionMode(true)
            adapter.showHolderSelect()
            llPageBar?.hide()
            selectionBarView?.show()
            slideInAnimator.duration = 150
            selectionBarView?.startAnimation(slideInAnimator)
            getPagesOperation()?.setVectorDrawable(R.drawable.ic_circle_close)
        }
    }

    /**
     * 点击页面图标
     */
    fun pageButtonClicked() {
        val v = previewButton!!

        // The activated state means the preview is shown, and previewPageIsOut is its inverse,
        // passed to the slide animation.
        v.isActivated = !v.isActivated
        if (v.isActivated) {
            // The right-hand preview shares space with the more window. The audio and history
            // panels are closed only when the preview is not fixed.
            if (NoteBaseActivity.mUserData!!.isShowPreviewOnRight) {
                //隐藏更多功能
                val moreWindow = moreWindow
                if (moreWindow != null && moreWindow.visible()) {
                    hideMoreWindow()
                }
                if (!NoteBaseActivity.mUserData!!.isFixedPreview) {
                    //隐藏音频面板
                    audioManager.hideAudio()
                    //隐藏查找历史留白
                    hideHistoryLayout()
                }
            }
            notePageLayout.visibility = View.VISIBLE
            // The catalog is reloaded only when the active note differs from lastCatalogNote.
            if (pageMenuMode == PageMenuMode.catalog) {
                if (lastCatalogNote != BaseActivity.getActivatedPanelManager()?.note) {
                    //文档已经未该展示的文档，加载文档目录
                    catalogRefresh()
                }
            }
            previewPageIsOut = false
        } else {
            previewPageIsOut = true
        }
        //页面缩略动画
        previewPageAnimation(previewPageIsOut)
    }


    fun sendHidePageTools() {
        // Each call restarts the 5000 ms timer, so page tools hide 5 s after the last call.
        mHandle.removeMessages(12)
        mHandle.sendEmptyMessageDelayed(12, 5000)
    }

    fun previewPageAnimation(isOut: Boolean) {
        pagePreview.previewPageAnimation(isOut)
    }

    fun penClick() {
        val mUserData = NoteBaseActivity.mUserData
        // With penButtonEraseMode set to SmartMode.none, the pen button does nothing.
        if (mUserData != null && mUserData.penButtonEraseMode == PanelManager.SmartMode.none.ordinal) return
        val noteManager = BaseActivity.getActivatedPanelManager()
        if (noteManager != null) {
            // Modes 1, 2 and 3 all return to mode 0. Otherwise only penButtonStatus 2, 6 and 7
            // act, and any other status is ignored.
            if (noteManager.mode == 2 || noteManager.mode == 3 || noteManager.mode == 1) {
                setPanelMode(this@PadActivity, 0)
            } else {
                when (noteManager.penButtonStatus) {
                    2 -> setEraseMode(1)

                    6 -> setPanelMode(this@PadActivity, 3)

                    7 -> setEraseMode(2)
                }
            }
        }
    }

    /**
     * 移除已添加的View
     */
    fun removeFloatCapture() {
        // Below API 23 nothing is removed and viewCapture is left as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        if (viewCapture != null) {
            val windowManager = windowManager
            if (windowManager != null) {
                windowManager.removeView(viewCapture)
            }
            // Cleared so a second call does nothing.
            viewCapture = null
        }
    }

    /**
     * 重做
     */
    fun redo(manager: PanelManager) {
        Panel.redo(manager, this)
    }

    /**
     * 笔盒保存工具
     * @param toolType
     */
    fun saveToolToPenBox(toolType: ToolsInfo.ToolsType) {
        penBoxUtils.saveToolToPenBox(toolType)
    }



    /**
     * Debounces message 9. Each call cancels the pending one. If the last explicit save was more
     * than 60 s ago, it fires after 100 ms whatever the delay. For example, a save 90 s ago with a
     * delay of 3000 fires at 100 ms, while a save 10 s ago waits the full 3000.
     */
    fun sendSaveNote(delay: Long) {
        mHandle.removeMessages(9)
        if (Utils.currentTime() - lastSaveTime > 60000) {
            mHandle.sendEmptyMessageDelayed(9, 100)
        } else {
            mHandle.sendEmptyMessageDelayed(9, delay)
        }
    }

    fun sendSettingsChange(key: String, value: Float) {
        // Any receiver for this action gets the key with a Float value.
        val intent = Intent("com.britefen.settings_set")
        intent.putExtra("key", key)
        intent.putExtra("value", value)
        sendBroadcast(intent)
    }

    fun setBarHeight(barHeight: Int) {
        this.barHeight = barHeight
    }

    fun removeToolAction(action: UserAction) {
        customToolAction.removeToolAction(action)
    }

    fun setCloudAnimationBuilder(cloudAnimationBuilder: e.j.a?) {
        this.cloudAnimationBuilder = cloudAnimationBuilder
    }


    fun saveNote() {
        val manager = BaseActivity.getActivatedPanelManager()
        if (manager == null) {
            return
        }
        // Notes being backed up are not saved, and the loading indicator is never shown for them.
        if (PanelManager.inBackup(manager.notePath)) {
            showToast(R.string.note_is_backup)
            return
        }
        showLoading(300000)
        val activity = this
        Utils.runInNewThread {
            try {
                // Cancels any queued delayed save so the note is not written twice, and stamps
                // lastSaveTime, which sendSaveNote's 60 s check reads.
                activity.mHandle.removeMessages(9)
                activity.lastSaveTime = Utils.currentTime()
                manager.invokeChange(activity, true)
                PanelUtils.saveNote(activity, manager, true)
            } catch (e: Exception) {
            }
        }
    }

    override fun saveNoteUserData() {
        // Bursts of calls collapse into one message 8, sent 100 ms after the last call.
        mHandle.removeMessages(8)
        mHandle.sendEmptyMessageDelayed(8, 100)
    }

    fun savePenWidthViewSize(penWidthView: SvgView, value: Float) {
        // Returns without saving when the current pen type has no pen data. mUserData must be
        // non-null.
        val penData = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
        // Slots 0, 1 and 2 map to the small, medium and large width views. Any other view changes
        // nothing, but user data is still queued for saving.
        if (penWidthView == penSmallView) {
            penData.setWidth(0, value)
        } else if (penWidthView == penMediumView) {
            penData.setWidth(1, value)
        } else if (penWidthView == penLargeView) {
            penData.setWidth(2, value)
        }
        saveNoteUserData()
    }

    companion object {

        val defaultPenColorPickerSpanCount: Int = 0
        var showTextCollection: Boolean = false
        var mBucket: String = ""

        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }
}
