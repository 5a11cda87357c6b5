package com.obtenor.draw

import android.app.Dialog
import android.view.View
import com.britefen.net.HuaweiDriveSyncManager
import com.britefen.net.ShareSyncManager
import com.britefen.net.WebDavSyncManager
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.baidusync.BaiduSyncManager
import com.obtenor.draw.dialog.CreateFolderDialog
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.drawable.Selector
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.gson.NoteInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.File

/**
 * Wires this activity and the board into the manager. Board width and height are read just before
 * init, so the board must already be sized.
 */
fun PadActivity.initPanelManager(manager: PanelManager, board: PadWhiteBoard) {
    manager.run {
        unregisterReciever()
        context = this@initPanelManager
        setBoard(board)
        board.addPageListener = addFirstLastPageListener
        board.setPanelManager(this)
        board.init(this)
        board.onSelectListener = onSelectListener
        val _width = board.getWidth()
        val _height = board.getHeight()
        init(board.surfaceHolder, _width, _height)
        board.initDone()
        board.setOnTextChanged(object : PadWhiteBoard.OnTextChanged{
            override fun onChanged(text: Text?) {
                textMenuTool?.refreshFontStatus(false)
            }
        })

        NoteBaseActivity.mUserData?.let {
            setNoteUserData(it)
            board.swipeOrientation = toPanelSwipeOrientation(it.panelSwipeOrientation)
        }

        penWidth = NoteConstants.DEFAULT_PEN_WIDTH * density
        if (!enableAutoMode) {
            onceDrawShape = false
        }
        val colorCursor = resources.getColor(R.color.app_color)
        Selector.setSelectPaintColor(colorCursor)
        Selector.setBorderPaintColor(colorCursor)

        // From here on mUserData is assumed non-null, and the !! throws if it is not. The earlier
        // ?.let blocks tolerate null, but this line does not.
        val userData = NoteBaseActivity.mUserData!!
        longPressedDistance = 8
        offsetThreshold = userData.lateralMovementResistance
        minZoomOfInfinite = userData.minZoomPage
        supportMultiFingerMoveImage = false
        pressureEraseSize = userData.isPressureSize
        onUpgradeProListener = {
            Utils.runInNewThread {
                checkHwModel()
            }
        }
        eraseRealtime = true
        NoteBaseActivity.mUserData?.let {
            // Only the value 1 selects left-handed mode. Every other value falls back to
            // right-handed.
            handWriteMode = if (it.handWriteMode == 1)
                PanelManager.HandWriteMode.LEFT_HAND else PanelManager.HandWriteMode.RIGHT_HAND
        }

        // 添加笔风颜色监听器
        addOnPenColorChangedListener(onPenColorChangedListener)
        addOnModeChangedListener(onModeChangedListener)

        // 云同步账户登录校验
        Utils.runInNewThread(2000) {
            NoteBaseActivity.mUserData?.let {
                XLog.dbg("user cloud drive: ${it.cloudServer} #")
                var needRelogin = NoteSyncHelper.isNeedRelogin()
                // When a relogin is needed, only a Huawei Drive manager is re-authorised. Any
                // other manager skips all sync setup below.
                if (needRelogin) {
                    XLog.dbg("relogin")
                    if (NoteSyncHelper.currentSyncManager() is HuaweiDriveSyncManager) { // 华为网盘需重新授权
                        it.cloudServer = "hwDrive"
                    } else {
                        return@runInNewThread
                    }
                    (NoteSyncHelper.currentSyncManager() as HuaweiDriveSyncManager).accessToken().let { accessToken ->
                        if (!accessToken.isNullOrEmpty()) {
                            XLog.dbg("not empty")
                            return@runInNewThread
                        }
                    }
                }

                // An empty cloudServer means no cloud account, so no sync manager is installed.
                if (it.cloudServer.isNotEmpty()) {
                    if (HuaweiDriveSyncManager.isHuawei(it.cloudServer)) { // 华为网盘
                        val huaweiDrive = HuaweiDriveSyncManager()
                        NoteSyncHelper.setSyncManager(huaweiDrive, this@initPanelManager)
                        huaweiDrive.setActivity(this@initPanelManager)
                        HuaweiDriveSyncManager.startAuth(this@initPanelManager, huaweiDrive)
                    } else if (BaiduSyncManager.isBaidu(it.cloudServer)) { // 百度网盘
                        var baiduSyncManager = BaiduSyncManager(this@initPanelManager)
                        baiduSyncManager.setToken(it.cloudUser)
                        baiduSyncManager.setUid(it.cloudPwd)
                        NoteSyncHelper.setSyncManager(baiduSyncManager, applicationContext)
                    } else if (ShareSyncManager.isShare(it.cloudServer)) {
                        val shareManager = ShareSyncManager(this@initPanelManager, null)
                        shareManager.start()
                        NoteSyncHelper.setSyncManager(shareManager, applicationContext)
                    } else { // WebDav
                        val webdavManager = WebDavSyncManager()
                        // The remote folder name is fixed. Only the server address comes from user
                        // data.
                        val config = WebDavSyncManager.Companion.ServerConfig(it.cloudServer, "/\u4eab\u505a\u7b14\u8bb05")
                        webdavManager.setServerConfig(config)
                        val userName = it.cloudUserDecrypt
                        val password = it.cloudPasswordDecrypt
                        webdavManager.login(this@initPanelManager, userName, password)
                        NoteSyncHelper.setSyncManager(webdavManager, this@initPanelManager)
                    }
                }
            }
        }

        // Deferred 500 ms so the undo/redo buttons reflect the state after setup.
        Utils.runInUIThread(500) {
            updateUndoRedoButtons(this@initPanelManager)
        }

        longPressedTime = 900
        onActionChangedListener = this@initPanelManager.onActionChangedListener
        onPageChangedListener = this@initPanelManager.onPageChangeListener
        onLayerChangedListener = this@initPanelManager.onLayerChangedListener
        supportSizeErase = false
        val eraseScale = 1 * density
        // There is a single eraser size entry. With density 2.0 the width and height are both 40 ×
        // 2 = 80.
        val eraseSizes = arrayOf(floatArrayOf(0.5f, 40 * eraseScale, 40 * eraseScale))
        stdEraseSize = eraseSizes
        eraseSize = eraseSizes
        removeAfterUp = false
        tripleFlash = false
        // Shows or hides the loading view on busy changes. This is a no-op while loading is null.
        onBusyListener = {
            loading?.run {
                if (it) {
                    showLoading()
                } else {
                    dismissLoading()
                }
            }
        }
        supportMutltiPen = false
        transparentBackground = false
        pageRecycle = false
        signelVersion = true
        supportEraseDraw = false
        autoShape = false
        isEnableDoubleClickZoom = NoteBaseActivity.mUserData!!.isEnableDoubleClickZoom
        setContinuousPages(NoteBaseActivity.mUserData!!.isContinousPages)
        isMoveAnyWhere = NoteBaseActivity.mUserData!!.isMoveAnyWhere
        selectedEdgeColor = colorCursor
        // Wider views get a larger minimum auto-shape distance: above 3000 it is 30, otherwise 18.
        if (viewWidth > 3000) {
            minAutoShapeDistance = 30
        } else {
            minAutoShapeDistance = 18
        }

        initPanelManagerListener(this,board)
        // 设置仅阅读模式
        onlyRead = isReadMode
        // The pen state is copied from the active manager last, so it overrides the density-based
        // penWidth set earlier. A new panel keeps the current pen, colour and mode. If no manager
        // is active, the defaults stay.
        val activatedPanelManager = BaseActivity.getActivatedPanelManager()
        if (null != activatedPanelManager) {
            penWidth = activatedPanelManager.penWidth
            penColor = activatedPanelManager.penColor
            mode = activatedPanelManager.getMode()
            mainPenType = activatedPanelManager.getPenType()
            subMode = activatedPanelManager.getSubMode()
        }
    }
}

fun PadActivity.initPanelManagerListener(manager: PanelManager, board: PadWhiteBoard, simpleVersion:Boolean=false) {
    manager.run {
        if (!simpleVersion) {
            // Each scale change cancels any pending message 9 and re-posts it. It is delivered
            // once, 2000 ms after the last change.
            onScaleChangedListener = { scale ->
                mHandle.removeMessages(9)
                mHandle.sendEmptyMessageDelayed(9, 2000)
                showScaleHint(this@initPanelManagerListener, scale)
            }
        }
        XLog.dbg("init P: $manager")
        onTouchListener = this@initPanelManagerListener.onTouchListener
        multiTabListener = this@initPanelManagerListener.multiTabListener
        panelUserManager.addOnUserLoginListener(userLoginListener)
        if (!simpleVersion) {
            // Audio events are only hooked up in the full version, not when simpleVersion is set.
            multiMediaManager.addMultiMediaEventListener(AudioManager.getInstance().multiMediaEventListener)
        }

        NoteBaseActivity.setupDragListener(this@initPanelManagerListener, manager, board)
    }
}

/**
 * Creates a limited (A4) note in the current folder and opens it. The dialog stays open when no
 * panel manager is active.
 */
fun onCreateA4PageClick(activity : PadActivity, dialog: Dialog, newNoteName : String, v : View) {
    SensorsCollection.eventViewClick(v, activity.getString(R.string.create_a4_page))
    BaseActivity.getActivatedPanelManager()?.let { manager ->
        var curPath = activity.notePageAdapater?.currentPath
        dialog.dismiss()
        curPath?.let {
            var file = File(it)
            // If the current path is a file, its parent folder is used. A null parent means
            // nothing is created.
            if (!file.isDirectory) {
                curPath = file.parent
            }
            curPath?.let {
                val note = createNote(activity, manager, it, NoteInfo.NoteType.limited, newNoteName)
                note?.let {
                    val path = it.notePath
                    activity.restoreNote(manager, path)
                    // The file list is refreshed 300 ms after the note is restored.
                    Utils.runInUIThread(300) {
                        activity.notePageAdapater?.updateNoteFiles()
                    }
                }
            }
        }
    }
}

/**
 * Same flow as the A4 page, but it creates an infinite note, and the dialog is always dismissed
 * first.
 */
fun onCreateNoteClick(activity : PadActivity, dialog: Dialog, newNoteName : String, v : View) {
    SensorsCollection.eventViewClick(v, activity.getString(R.string.create_new_note))
    dialog.dismiss()
    BaseActivity.getActivatedPanelManager()?.let { manager ->
        var curPath = activity.notePageAdapater?.currentPath
        curPath?.let {
            var file = File(it)
            if (!file.isDirectory) {
                curPath = file.parent
            }
            curPath?.let {
                val note = createNote(activity, manager, it, NoteInfo.NoteType.infinite, newNoteName)
                note?.let {
                    val path = it.notePath
                    activity.restoreNote(manager, path)
                    Utils.runInUIThread(300) {
                        activity.notePageAdapater?.updateNoteFiles()
                    }
                }
            }
        }
    }
}

fun onCreateFolderClick(activity : PadActivity, dialog: Dialog, v : View) {
    SensorsCollection.eventViewClick(v, activity.getString(R.string.create_new_folder))
    dialog.dismiss()

    val dlg = CreateFolderDialog(activity)
    dlg.setOnResultListener(object : CreateFolderDialog.OnResultListener {
        override fun onResult(dlg: String?) {
            // A null result leaves the file list unchanged.
            dlg?.let {
                Utils.runInUIThread {
                    activity.notePageAdapater?.updateNoteFiles()
                }
            }
        }
    })
    var curPath = activity.notePageAdapater?.currentPath
    curPath?.let {
        var file = File(it)
        // The dialog is given the folder, using the parent when the current path is a file. If no
        // path is known, no current dir is set.
        if (!file.isDirectory) {
            curPath = file.parent
        }
        curPath?.let {
            dlg.setCurrentDir(it)
        }
    }
    dlg.show()
}

fun onImportPdfClick(activity : PadActivity, dialog: Dialog, v : View) {
    SensorsCollection.eventViewClick(v, activity.getString(R.string.import_pdf))
    dialog.dismiss()
    activity.showImportPdfSelector()
}
