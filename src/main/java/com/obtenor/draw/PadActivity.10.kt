package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.ContentObserver
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.Toast
import com.example.wifi_dircct.WifiDirectManager
import com.obtenor.draw.action.UserAction
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.CustomPenColorAdapter
import com.obtenor.draw.capture.ColorSnap
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.padActivityFeatures.ActivityResult
import com.obtenor.draw.padActivityFeatures.Cloud
import com.obtenor.draw.padActivityFeatures.HvToolbar
import com.obtenor.draw.padActivityFeatures.Key
import com.obtenor.draw.padActivityFeatures.NoteHandler
import com.obtenor.draw.padActivityFeatures.PageButtons
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.transfers.TransfersDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PaintView
import com.obtenor.paint.core.NoteChangeNotifier
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import es.dmoral.toasty.Toasty
import kr.co.namee.permissiongen.PermissionGen

@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

    private var fullScreenView: SvgView? = null
    var steelPenView: SvgView? = null
    var markPenView: SvgView? = null
    var pencilView: SvgView? = null

    private var barHeight = 0

    private var widthPixels = 0
    private var heightPixels = 0
    private var leftPadding = 0
    private var topPadding = 0

    var isVerticalScreen = true
        private set

    var customPenColorAdapter: CustomPenColorAdapter? = null
    private var mReadFilePermission = false
    private var noteRestored = false
    private var webSearchShow = false
    private var webSearchUrl: String? = null

    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null
    private var mNoteBroadcastReceiver: NoteActionReceiver? = null
    private var mRotationObserver: RotationObserver? = null
    private var mSaveNoteDisposable: f.a.n.b_2? = null
    private var penBox: PenBoxLayout? = null
    private var transfersDialog: TransfersDialog? = null
    private var webSearch: SearchWebView? = null

    private val cloud = Cloud()
    private var lastStopTime: Long = 0

    private val activityResult = ActivityResult()
    private var mRoot: ViewGroup? = null
    private var mWidth = 0
    private var mHeight = 0

    private val onNoteChangedListener = object : NoteChangeNotifier.OnNoteChangedListener() {
        override fun apply(activity: BaseActivity?) {
            notifyPageUpdate()
        }
    }

    private val hvToolbarUtils: HvToolbar = HvToolbar()
    private val pageButtons: PageButtons = PageButtons()
    private val mHandle: NoteHandler = NoteHandler(this)
    private val audioManager: AudioManager = AudioManager(this)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        XLog.dbg("onActivityResult: $requestCode, $resultCode")
        // The overlay-permission result is judged by Settings.canDrawOverlays rather than
        // resultCode. Below Android M nothing happens for this request code.
        if (requestCode == 1012) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    this.showToast(R.string.float_permission_failed)
                } else {
                    this.showToast(R.string.float_permission_success)
                    createFloatingCapture()
                }
            }
        } else {
            when (requestCode) {
                88 -> {
                    // A template import without a "file_path" extra is ignored.
                    val path = data?.getStringExtra("file_path") ?: return
                    backgroundSettingsDialog?.importTemplate(path)
                }
                else -> {
                    activityResult.handle(requestCode, resultCode, data)
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    /**最后一次保存*/
    private var saveOrientation = Configuration.ORIENTATION_UNDEFINED

    override fun onCreate(savedInstanceState: Bundle?) {
        val startTime = System.currentTimeMillis()
        XLog.info("start.2022-10-24-09:06:17, pad, debug=false")
        // Saved values are read before super.onCreate. "last_time" falls back to the current time
        // when the key is absent.
        savedInstanceState?.let {
            (it["web_search"] as? String)?.let { url ->
                webSearchUrl = url
            }
            lastStopTime = it.getLong("last_time", Utils.currentTime())
            webSearchShow = it.getBoolean("web_search_show")
        }
        UserAction.createDefaultActionList(this)

        super.onCreate(savedInstanceState)
        noteRestored = false
        PanelManager.setCustomer("pad")
        Utils.dumpLine("# " + (Utils.currentTime() - startTime))

        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        barHeight = resources.getDimensionPixelSize(resourceId)
        val dm = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(dm)
        val curDpi = dm.widthPixels
        widthPixels = dm.widthPixels
        heightPixels = dm.heightPixels

        XLog.dbg("dp: " + Utils.pixelTodpi(this, curDpi))

        // In portrait the toolbars stack above the board, so the top offset is two toolbar heights
        // and the left offset is zero. In landscape each offset is one toolbar height. With a 48
        // px toolbar, portrait gives top 96 and left 0, and landscape gives 48 and 48.
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                isVerticalScreen = true
                topPadding = resources.getDimensionPixelOffset(R.dimen.toolbar_height) * 2
                leftPadding = 0
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                isVerticalScreen = false
                topPadding = resources.getDimensionPixelOffset(R.dimen.toolbar_height)
                leftPadding = resources.getDimensionPixelOffset(R.dimen.toolbar_height)
            }
        }

        if (NoteBaseActivity.mUserData == null) {
            initNoteUserData()
        }
        if (BaseActivity.getPanelManagers().isEmpty()) {
            if (NoteBaseActivity.initPanelManager) {
                // While initPanelManager is set, this waits up to 30 × 10 ms = 300 ms for panel
                // managers to appear. It stops waiting early if the sleep throws.
                var index = 30
                while (index > 0) {
                    index--
                    try {
                        Utils.sleep(10)
                    } catch (e: Exception) {
                        break
                    }
                }
            }
            // Emptiness is checked again after the wait, so a new panel manager is created only if
            // none arrived meanwhile.
            if (BaseActivity.getPanelManagers().isEmpty()) {
                val panelManager = newPanelManager(this)
                boardManager.panelManagers.add(panelManager)
                BaseActivity.setActivatedPanelManager(panelManager, true)
            }
        }
        // This throws if mUserData is still null after initNoteUserData.
        val mUserData = NoteBaseActivity.mUserData!!
        penType = PanelManager.PenType.get(mUserData.penIndex)

        setContentView(R.layout.panel_layout)
        mRoot = findViewById<View>(R.id.activity_main) as ViewGroup
        drawBoard0 = this.findViewById(R.id.drawboard)
        drawBoard1 = this.findViewById(R.id.drawboard2)
        XLog.dbg("onCreate size: " + BaseActivity.getPanelManagers().size)

        var zoomWriting = false
        savedInstanceState?.let {
            // Switching panels needs more than one panel manager. A missing "start_panel" key
            // counts as true, which keeps the current panel.
            if (BaseActivity.getPanelManagers().size > 1) {
                val startMainScreen = it.getBoolean("start_panel", true)
                if (!startMainScreen) {
                    BaseActivity.switchPanelManagerIndex()
                }
            }
            zoomWriting = it.getBoolean("zoom_writing", false)
        }

        XLog.dbg("zoomWriting: $zoomWriting, " + BaseActivity.getPanelManagers().size)

        PaintView.initDraw(1)
        drawBoard0.apply {

            registerReceiverForSign()
            updateShrinkTools()
            mReadFilePermission = NoteBaseActivity.checkReadFilePermission(this@PadActivity)
            XLog.dbg("read permission: $mReadFilePermission")

            // This listener runs on the first layout only and then removes itself. The removal
            // method was renamed at Jelly Bean, hence the version branch.
            this.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    layoutChanged()
                    XLog.dbg("page child count: ${pagePreviewList.childCount} ($mWidth, $mHeight, $widthPixels, $widthPixels)")
                    // The page menu is shown again only when the root size differs from the
                    // display metrics and the preview list already has children.
                    if ((zoomWriting || pageMenuMode == PageMenuMode.pageList)
                            && (mWidth != widthPixels || mHeight != heightPixels)
                            && pagePreviewList.childCount > 0) {
                        showPageMenu(A_MOVE)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        drawBoard0.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    } else {
                        drawBoard0.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                }
            })
        }

        // 监听屏幕旋转
        mRotationObserver = RotationObserver(Handler())

        val filter = IntentFilter().apply {
            addAction("com.britefen.note_capture")
            addAction("com.britefen.settings_set")
            addAction("com.britefen.open_note")
            addAction("com.britefen.capture_done")
            addAction("com.britefen.open_linker_in_window")
            addAction("com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED") //华为笔
            addAction("com.hihonor.stylus.action.STYLUS_DOUBLE_CLICK") //荣耀笔
            addAction("com.oplus.ipemanager.action.PENCIL_DOUBLE_CLICK") //OPPO笔
            addAction(ColorSnap.SNAP_COLOR_SELECTED)
        }

        if (null == mNoteBroadcastReceiver) {
            mNoteBroadcastReceiver = NoteActionReceiver()
        }

        // The receiver is registered on every create and unregistered in onDestroy.
        registerReceiver(mNoteBroadcastReceiver, filter)

        XLog.dbg("Main: " + (System.currentTimeMillis() - startTime))
        saveOrientation = resources.configuration.orientation

        Utils.runInNewThread {
        }
        checkHuaweiGift()

        Utils.runInUIThread {
            first = false
        }

        Utils.runInNewThread(1000) {
        }

        // Pen box setup and opening the notebook from the launch intent are delayed by 1000 ms.
        Utils.runInUIThread(1000) {
            addHuaweiGift()
            updatePenBox()
            openNotebookFromIntent(this@PadActivity, intent)
        }

        if (!mReadFilePermission) {
            // The firmware tip is considered only when read permission was missing at create time.
            // It is checked 7000 ms later.
            Utils.runInUIThread(7000) {
                if (isSeewoDevice && SystemUtils.readHwPcMode() == 0) {
                    val tips = getString(R.string.seewo_update_firmware_tips)
                    Toasty.warning(this@PadActivity, tips, Toast.LENGTH_LONG).show()
                }
            }
        }

        PanelManager.addOnNoteChangedListener(onNoteChangedListener)
        val manager = WifiDirectManager
        manager.attach(this)
        // The transfers dialog is created only when a transfer task exists and no dialog is held
        // yet.
        if (manager.hasTransferTask(this) && transfersDialog == null) {
            transfersDialog = TransfersDialog.get(this)
            transfersDialog?.create()
        }
        if (transfersDialog?.isShowing == true) {
            transfersDialog?.cancel()
        }
    }

    override fun onDestroy() {
        XLog.dbg("main onDestroy")
        super.onDestroy()
        // A reboot for a new name returns here, skipping all the cleanup below.
        if (rebootForNewName) {
            return
        }
        PanelManager.removeOnNoteChangedListener(onNoteChangedListener)

        NoteBaseActivity.mUserData?.let {
                data -> if (!data.isLaunchBookshelf) {
            killApp = true
            // If the "always_finish_activities" setting cannot be read, it is treated as 0,
            // meaning activities are not always finished.
            val notAlwaysFinish = try {
                Settings.System.getInt(contentResolver, "always_finish_activities") == 0
            } catch (e: Exception) {
                true
            }
            if (notAlwaysFinish) {
                Utils.runInNewThread(10 * 1000) {
                }
            }
        } else {
            // When the bookshelf is launched, killApp stays untouched and only the activity status
            // is set.
            NoteBaseActivity.setActivityStatus(2)
        }
    }
        if (mSaveNoteDisposable != null) {
            mSaveNoteDisposable!!.a()
        }
        webSearch?.destroyWebView()
        for (panelManager in BaseActivity.getPanelManagers()) {
            // Template editing is exited before the panel manager is freed. It uses the last note
            // path when that is a valid note path, and the user data path otherwise.
            if (panelManager.workMode == PanelManager.WorkMode.templateEditing) {
                val path = if (PanelManager.isNotePath(panelManager.lastNotePath)) {
                    panelManager.lastNotePath
                } else {
                    NoteBaseActivity.mUserData!!.path
                }
                panelManager.exitTemplateEditingMode(path, true)
            }
            freePanelManager(this, panelManager)
        }
        dismissPopupWindow()

        // The receiver is set to null after unregistering, so a second pass does not unregister it
        // twice.
        mNoteBroadcastReceiver?.let {
            unregisterReceiver(it)
            mNoteBroadcastReceiver = null
        }
        cloud.waitUpdateDialog()
        if (null != notePageAdapater) {
            pagePreviewList.stopScroll()
            val adapter = pagePreviewList.adapter
            if (adapter != null && adapter is NotePageAdapater) {
                adapter.releaseResource()
            }
        }

        WifiDirectManager.controller().detach(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (Key.onKeyDown(this, keyCode, event)) {
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return if (Key.onKeyUp(this, keyCode, event)) {
            true
        } else super.onKeyUp(keyCode, event)
    }

    fun moveHvToolbar(posX: Float, posY: Float, isMove: Boolean) {
        hvToolbarUtils.moveHvToolbar(posX, posY, isMove)
    }

    private var penType: PanelManager.PenType? = null

    /**
     * 切换画笔颜色
     */
    fun nextPenColor() {
        val panelManager = BaseActivity.getActivatedPanelManager()
                ?: return
        val userData = NoteBaseActivity.mUserData ?: return

        // Outside pen mode, this switches to panel mode 0 and leaves the colour unchanged.
        if (!panelManager.isPenMode) {
            setPanelMode(0)
            return
        }
        val steelPenView = steelPenView ?: return
        val markPenView = markPenView ?: return
        val pencilView = pencilView ?: return
        // Colour cycling applies only while one of the three pen views is activated.
        if (!(steelPenView.isActivated || markPenView.isActivated || pencilView.isActivated)) {
            return
        }
        val pen = userData.getPen(penType) ?: return
        // The index runs over the built-in colours followed by the custom colours and wraps to 0.
        // With 8 built-in and 2 custom colours, index 9 goes to 0.
        var index = pen.colorIndex + 1
        if (index >= pen.colors.size + userData.customPenColors.size) {
            index = 0
        }
        setPenColorIndex(index)
        setPenColorViewSelected(penColorViews)
        customPenColorAdapter?.let {
            // -1 clears the custom colour highlight when a built-in colour is selected.
            if (isCustomPenColor()) {
                it.activatedPosition = pen.customColorIndex
            } else {
                it.activatedPosition = -1
            }
            it.notifyDataSetChanged()
        }
        setPenColor(pen.getColor(index, userData.customPenColors))
    }

    @SuppressLint("NewApi")
    fun isScreenLocked(): Boolean {
        return try {
            // An ACCELEROMETER_ROTATION value of 0 means auto-rotate is off. A read failure is
            // also treated as locked.
            val rotationLocked = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION)
            rotationLocked == 0
        } catch (e: Exception) {
            true
        }
    }

    fun isShowLayers(): Boolean {
        return NoteBaseActivity.mUserData?.isShowLayer ?: false
    }

    fun notifyLayers(show: Boolean) {
        pageButtons.notifyLayers(show)
    }

    fun notifyPageUpdate() {
        // Refreshes are skipped in notes mode. They are posted to the UI thread because adapter
        // notifications must run there.
        if (notePageAdapater != null && pageMenuMode != PageMenuMode.notes) {
            Utils.runInUIThread {
                notePageAdapater?.notifyDataSetChanged()
            }
        }
    }

    companion object {
        //设备默认颜色选择器GridView的列数
        val defaultPenColorPickerSpanCount: Int = if (com.obtenor.paint.utils.Utils.isSmallScreen()) 5 else 6
        var mBucket: String = ""
        var showTextCollection = false
        val ROOT_DIR: String
            get () = PanelManager.getStorageDirectory()
    }

    fun layoutChanged() {
        // This requires setContentView to have run, since mRoot is dereferenced with !!.
        mWidth = mRoot!!.width
        mHeight = mRoot!!.height

        updatePenBox()
        penBox?.updateXY()

        setupPageToolsPosition()
    }

    private var pageMenuMode: PageMenuMode? = null

    enum class PageMenuMode {
        pageList,   //页面管理
        pageExtend, //平铺页面
        notes,
        search,     //网页搜索
        bookmark,   //笔记书签
        catalog;    //笔迹目录
    }

    /**
     * 观察者 观察屏幕切换
     */
    private inner class RotationObserver(handler: Handler?) : ContentObserver(handler) {
        private val resolver: ContentResolver = contentResolver
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }

        // 开始监听
        fun register() {
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this
            )
        }

        // 解除监听
        fun unregister() {
            resolver.unregisterContentObserver(this)
        }
    }

    @SuppressLint("CheckResult")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        XLog.dbg("on new intent: " + intent.action)
        // The "key" flag is cleared on the intent before it is stored by setIntent. Later reads of
        // intent therefore see false.
        if (mShowing && intent.getBooleanExtra("key", false)) {
            intent.putExtra("key", false)
            moveTaskToBack(true)
        }
        setIntent(intent)
        // This reads this.intent, which setIntent has just replaced with the new intent.
        Utils.runInNewThread(0) {
            openNotebookFromIntent(this, this.intent)
        }
    }

    override fun onPause() {
        super.onPause()
        // This depends on onCreate having created the observer.
        mRotationObserver!!.unregister()
        disableKeepScreenOn()

        // Every panel is marked stopped and saved on its own thread. Pending message 9 is dropped
        // first.
        for (panel in BaseActivity.getPanelManagers()) {
            panel.isStop = true
            mHandle.removeMessages(9)
            Utils.runInNewThread {
                panel.saveUpdateAll()
                panel.logger("#4")
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        XLog.dbg("requestCode: $requestCode")
        for (item in permissions) {
            XLog.dbg("## : $item")
        }
        // PermissionGen handles the result first. Request 23 then retries starting the recording.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        when (requestCode) {
            23 -> {
                audioManager.checkAndStartRecord()
            }
            else -> {
            }
        }
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        XLog.dbg("mul:$isInMultiWindowMode")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fullScreenView?.apply {
                // The full-screen button is hidden while in multi-window mode, on API N and later
                // only.
                if (this@PadActivity.isInMultiWindowMode) {
                    hide()
                } else {
                    show()
                }
            }
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode)
    }

}
