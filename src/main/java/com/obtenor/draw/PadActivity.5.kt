package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import com.huawei.hms.jos.JosApps
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.dialog.UpdateCallBack
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.padActivityFeatures.PageButtons
import com.obtenor.draw.penboxtools.ToolsInfo
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.widget.onWidgetOpen
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.notefile.NoteFileHelper
import com.obtenor.paint.gson.note.EraserMode
import com.obtenor.paint.gson.note.PanelGlobalSettings
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen

@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {
    companion object {
        var mBucket: String = ""
        val defaultPenColorPickerSpanCount = 6
        var showTextCollection = false

        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }

    enum class PageMenuMode {
        pageList, pageExtend, notes, search, bookmark, catalog
    }

    private var guestureMargin = 0f
    var mRoot: ViewGroup? = null

    private var mTextButton: View? = null
    var penBox: PenBoxLayout? = null

    private var penMoveMode = false
    private var eraseMode = 1
    private val pageButtons = PageButtons(this)
    var mRedoView: SvgView? = null
    var penType: PanelManager.PenType? = null
        private set

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.runInUIThread {
            someStuff()
        }
        Utils.runInUIThread {
            val userData = mUserData
            if (userData != null && userData.isFullScreen) {
                window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        Utils.runInNewThread {
            if (PanelUtils.isHuaweiDevice) {
                var l: Long = 0
                try {
                    l = Utils.currentTime() - "1666573577105".toLong()
                } catch (e: Exception) {

                }
                // l is the elapsed time in milliseconds since a fixed reference time. If parsing
                // fails, l stays 0, so the update check still runs. The limit is 3 × 24 × 60 × 60
                // × 1000 = 259,200,000 ms.
                if (l < 3 * 24 * 60 * 60 * 1000L) { // 三天内自动检测华为应用市场是否有更新
                    JosApps.getAppUpdateClient(this).checkAppUpdate(this, UpdateCallBack(this))
                }
            }
        }
        Utils.runInUIThread {
            showHuaweiGiftsDialog()
        }
        Utils.runInUIThread {
            val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user chose not to be asked again. In either case, without the permission,
            // the dialog points the user to the app details screen.
            if (!mReadFilePermission && !shouldShowRationale) {
                DialogUtils.showMessageDialog(
                    this,
                    null,
                    resources.getString(R.string.need_files_permission),
                    showCancel = true,
                    onCancel = { },
                    showConfirm = true,
                    onConfirm = { startAppDetails() },
                    onDismiss = { }
                )
            }
        }
    }

    private val onActionChangedListener =
        PanelManager.OnActionChangedListener { activatedPanelManager, changeCount, oldPageIndex ->
            if (activatedPanelManager.isDirty) {
                //不到一分钟的
                if (Utils.currentTime() - lastSaveTime < 60000) {
                    mHandle.removeMessages(9)
                }
                // 0 % 20 == 0 as well, so a change count of 0 also shows the backup toast.
                // Otherwise it appears at 20, 40, 60 and so on.
                if (PanelManager.inBackup(activatedPanelManager.notePath) && changeCount % 20 == 0) {
                    showToast(R.string.note_is_backup)
                }
                // Every 100th change saves straight away on a worker thread. Other positive counts
                // go through sendSaveNote. A count of 0 triggers no save here.
                if (changeCount > 0 && changeCount % 100 == 0) {
                    Utils.runInNewThread {
                        saveCurrentNote(this, activatedPanelManager)
                    }
                } else if (changeCount > 0) {
                    sendSaveNote()
                }
            }

            Utils.runInUIThread {
                updateUndoRedoButtons(this)
            }
            if (!manualTurnPage) {
                // Removing message 10 before re-sending it means a burst of changes leaves one
                // message, fired 1500 ms after the last change.
                mHandle.removeMessages(10)

                mHandle.sendEmptyMessageDelayed(10, 1500L)
            }
            // 双页模式下，旧页仍在当前显示的两页之内时也刷新
            if (oldPageIndex == activatedPanelManager.currentPageIndex ||
                (activatedPanelManager.isDoublePageMode &&
                        oldPageIndex <= activatedPanelManager.currentPageIndex + 1 &&
                        activatedPanelManager.currentPageIndex <= oldPageIndex)
            ) {
                pageButtons.notifyCurrentLayer()
            }
        }

    private val onModeChangedListener = PanelManager.OnModeChangedListener { oldMode, mode ->
        Utils.runInUIThread {
            XLog.dbg("onModeChanged $oldMode -> $mode")
            // Toolbar buttons are reset first, and the when block below then re-activates only the
            // control for the new mode.
            if (oldMode == 7 || oldMode == 8 || mode == 0 || oldMode == 0) {
                updateToolbarState()
            }
            mSelection!!.isActivated = false
            mTextButton!!.isActivated = false
            mShapeButton!!.isActivated = false
            mShapeListView?.visibility = View.GONE
            eraseBox?.visibility = View.GONE
            mPenSettingsView?.visibility = View.GONE
            hide(hvToolbarLine)
            val erase = eraseView
            erase?.let {
                it.isActivated = false
                if (eraseMode == 2) {
                    it.setVectorDrawable(R.drawable.ic_erase2material)
                } else {
                    it.setVectorDrawable(R.drawable.ic_erase2size)
                }
            }
            val pm = getActivatedPanelManager() ?: return@runInUIThread
            if (!pm.isAutoCovertToText || mode != 0) {
                val board = pm.board
                if (board != null && board is PadWhiteBoard) {
                    board.updateMoveTextView()
                }
                if (mode != 6) {
                    hideTextMenu()
                }
            }
            unactivedPenView(this, steelPenView!!)
            unactivedPenView(this, markPenView!!)
            unactivedPenView(this, pencilView!!)
            // This still reads penMoveMode from the previous mode. It is cleared below, and only
            // mode 4 sets it again.
            if (penMoveMode && mode != 4) {
                updateToolbarState()
            }
            val userData = mUserData
            if (userData != null && mode == 0 && userData.isRevertToEraseAllAfterWriting) {
                PanelGlobalSettings.getInstance().eraserMode = EraserMode.all
            }
            penMoveMode = false
            when (mode) {
                3 -> {
                    mSelection!!.isActivated = true
                    //弹窗提示区域
                    val anchor = mSelection ?: mRoot!!
                    showLongPressedAreaGuide(anchor, isHVToolbarVertical())

                    if (mUserData != null && mUserData!!.isShowPenBox) {
                        penBox?.activatedTool(ToolsInfo.ToolsType.TYPE_SELECT)
                    }
                }
                1 -> {
                    eraseView!!.isActivated = true
                    showEraseGroup()
                    eraseBox?.findViewById<ViewGroup?>(R.id.buttons)?.let { hide(it) }
                    show(hvToolbarLine)
                }
                2 -> {
                    showEraseGroup()
                    eraseBox?.findViewById<ViewGroup?>(R.id.buttons)?.let { hide(it) }
                    show(hvToolbarLine)
                    eraseView?.isActivated = true
                }
                5 -> mShapeButton!!.isActivated = true
                6 -> {
                    mTextButton!!.isActivated = true
                    showTextMenu()
                    //刷新重新进来时的字体状态
                    textMenuTool?.refreshFontStatus(false)
                    mRedoView?.let {
                        show(it)
                    }
                }
                4 -> penMoveMode = true
                0 -> {
                    val manager = getActivatedPanelManager()
                    if (manager != null && manager.isAutoCovertToText) {
                        showTextMenu()
                    }
                    clearTimer()

                    var pinned = false
                    if (mUserData != null) {
                        val penBoxData = mUserData!!.penBoxData
                        if (penBoxData != null) {
                            // An empty pen list gives pinnedPen = -1, so no offset is in range and
                            // nothing is pinned. With 3 pens, activated must be 0..2.
                            val pinnedPen: Int = penBoxData.pens.size - 1
                            val pinnedOffset: Int = penBoxData.activated
                            if (pinnedOffset >= 0 && pinnedOffset <= pinnedPen) {
                                setCollectPen()
                                pinned = true
                            }
                        }
                    }
                    mPenSettingsView?.visibility =
                        if (mUserData == null || mUserData!!.isSimpleToolbar) View.GONE else View.VISIBLE
                    hvToolbarLine?.visibility =
                        if (mUserData == null || mUserData!!.isSimpleToolbar) View.GONE else View.VISIBLE
                    // Without a pinned pen-box pen, the panel's own pen type is restored instead.
                    if (!pinned) {
                        getActivatedPanelManager()?.let {
                            setPenType(it.penType)
                        }
                    }
                    setSimpleHvTool()
                }
            }
            findViewById<SvgView?>(R.id.nav_tool)?.setVisibility(if (mode == 0) View.VISIBLE else View.GONE)
            updateActivatedPen()
            clearAndResetTimer()
        }
    }

    private val onPageChangeListener = PanelManager.OnPageChangeListener { activatedPanelManager, index ->
        Utils.runInUIThread {
            hintTooBigPage(activatedPanelManager)
            if (notePageAdapater != null && pageMenuMode != PageMenuMode.notes) {
                notePageAdapater!!.notifyPageChanged(!manualTurnPage)
            }
            if (!manualTurnPage) {
                mHandle.removeMessages(10)
                sendSaveNote()
            }
            updateCornellButton()
            updatePageButtonState()
            notifyLayers()
        }
    }

    private val onPenColorChangedListener = PanelManager.OnPenColorChangedListener { color ->
        val penBoxData = mUserData!!.penBoxData
        // The path color follows the panel only when no pen-box pen is active, which is when
        // activated is negative.
        if (penBoxData.activated < 0) {
            setPenPathColor(color)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        Utils.runInNewThread {
            XLog.dbg("kill app: " + BaseActivity.killApp)
            // The process is killed only after super.onDestroy() has run, and off the UI thread.
            if (BaseActivity.killApp) {
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting to decorView defers reading the screen width until the window has been laid out.
        window.decorView.post {
            XLog.dbg("#: " + PanelUtils.chs(this, 3))
            setMScreenWidth(DeviceUtils.getScreenRealWidth(this))
            guestureMargin = Utils.dpiTopixel(this, 30f)
        }
        Utils.runInNewThread {
            // The launch_failed counter is reset to 0 once per launchDone cycle. commit() writes
            // synchronously, which is why it runs off the UI thread.
            if (!launchDone) {
                val prefs = sharedPreferences
                val editor = prefs.edit()
                editor.putInt("launch_failed", 0)
                editor.commit()
                launchDone = true
            }
        }
        Utils.runInUIThread {
            checkNewVersion()
        }
    }

    override fun onPause() {
        super.onPause()
        // The manager is captured on the UI thread, so the worker saves the note that was active
        // at pause time, even if another becomes active meanwhile.
        val manager = getActivatedPanelManager()
        Utils.runInNewThread {
            saveCurrentNote(this, manager)
        }
    }

    override
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        var currentPath: String? = null
        var path: String? = null
        val manager = getActivatedPanelManager()

        // firstStart is true only when a manager exists and it has no pages.
        var firstStart = if (manager == null) {
            false
        } else {
            manager.pageCount == 0
        }

        if (savedInstanceState.containsKey("currentPath")) {
            currentPath = savedInstanceState.getString("currentPath")
        }

        if (savedInstanceState.containsKey("filePath")) {
            path = savedInstanceState.getString("filePath")
        } else {
            path = manager?.notePath
        }

        if (!TextUtils.isEmpty(path) && manager != null) {
            // 等待笔记路径就绪后再在分屏中打开
            Utils.runInNewThread {
                val longLoading = NoteFileHelper.isLongLoading(currentPath)

                var i = 0
                // Polls every 50 ms. Unless the load is marked long, it gives up once i passes 80,
                // which is about 82 polls or roughly 4.1 s. For a long load it waits with no
                // limit.
                while (manager.notePath.length == 0) {
                    Utils.sleep(50)
                    if (i > 80 && !longLoading) {
                        return@runInNewThread
                    }
                    i++
                }

                openNoteInSplitWindow(this@PadActivity, path!!, firstStart)

                Utils.runInUIThread(100) {
                    // The saved split position is applied only if the orientation matches. A
                    // missing isLandscape key counts as landscape.
                    if (savedInstanceState.getBoolean("isLandscape", true) != isLandscape) {
                        return@runInUIThread
                    }

                    val splitView = findViewById<SvgView?>(R.id.split_line) ?: return@runInUIThread

                    val params = splitView.layoutParams
                    if (params == null || params !is RelativeLayout.LayoutParams) {
                        return@runInUIThread
                    }

                    val leftMargin = savedInstanceState.getInt("split_line_margin", 0)
                    // A missing or non-positive margin leaves the current split position
                    // untouched.
                    if (leftMargin <= 0) {
                        return@runInUIThread
                    }

                    // The one saved value is a left margin in landscape and a top margin in
                    // portrait.
                    if (isLandscape) {
                        params.leftMargin = leftMargin
                    } else {
                        params.topMargin = leftMargin
                    }
                    splitView.layoutParams = params
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Utils.runInUIThread {
            insertNote(this, false)

            val action = this.intent.action
            if (Intent.ACTION_VIEW == action || Intent.ACTION_SEND == action || NoteConstants.INTENT_ACTION_OPEN_NOTE == action || action == "com.britefen.open_note"
            ) {
                loadViewFile(this)
            }

            onWidgetOpen(this, action)
        }
    }
}
