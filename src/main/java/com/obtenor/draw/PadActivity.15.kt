package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Color
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.capture.ColorSnap
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.padActivityFeatures.CustomToolAction
import com.obtenor.draw.padActivityFeatures.NoteHandler
import com.obtenor.draw.padActivityFeatures.PageButtons
import com.obtenor.draw.padActivityFeatures.PagePreview
import com.obtenor.draw.padActivityFeatures.ShapeFeatures
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

@SuppressLint("ClickableViewAccessibility")
@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
class PadActivity : NoteBaseActivity() {

    companion object {

        val defaultPenColorPickerSpanCount = 0

        var mBucket = "paint"

        var showTextCollection = false

        /**
         * This is read from PanelManager on every access, not cached.
         */
        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }

    private lateinit var context: Context

    private var tvNoteName: TextView? = null

    private lateinit var fillColorViews: List<SvgView>

    private var webSearch: SearchWebView? = null

    private var webSearchUrl: String? = null

    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null

    lateinit var mHandle: NoteHandler
        private set

    /**
     * 笔盒布局
     */
    private var penBox: PenBoxLayout? = null

    private var cornellView: SvgView? = null

    private lateinit var pagePreview: PagePreview
    private lateinit var pageButtons: PageButtons

    private lateinit var customToolAction: CustomToolAction


    var drawBoard0: PadWhiteBoard? = null
    var drawBoard1: PadWhiteBoard? = null
    private lateinit var mRoot: ViewGroup


    fun updateCornellButton() {
        val panelManager = getActivatedPanelManager() ?: return
        cornellView?.let { view ->
            Utils.runInUIThread {
                updateCornellButtonOnView(panelManager, view, it)
            }
        }
    }

    fun updateHvToolbarPosition() {
        val hvToolbar = hvToolbar
        // The toolbar counts as enabled unless the user data hides the pen toolbar. Missing user
        // data counts as enabled. A read-only note hides it either way.
        val toolbarEnable = mUserData?.isHidePenToolbar?.not() ?: true
        hvToolbar.visibility = if (toolbarEnable && getActivatedPanelManager()?.isOnlyRead != true) View.VISIBLE else View.GONE
        if (hvToolbar.visibility == View.VISIBLE) {
            moveHvToolbar(hvToolbar.x, hvToolbar.y)
        } else {
            // With the toolbar gone, the board margins go back to zero so the board fills the
            // space the toolbar used.
            val boardLayout = findViewById<RelativeLayout>(R.id.board_layout)
            setMarginLeft(boardLayout, 0)
            setMarginRight(boardLayout, 0)
            setMarginBottom(boardLayout, 0)
        }
    }

    private fun checkNetworkAndRegister() {
    }

    fun updateNoteName(refresh: Boolean) {
        val panelManager = getActivatedPanelManager() ?: return
        tvNoteName?.let {
            Utils.runInUIThread {
                updateNoteNameOnManager(panelManager, this, it)
            }
        }
        Utils.runInUIThread {
            updateNoteNameOnActivity(this, it)
        }
    }

    fun updatePageButtonState() {
        // Debounces page-button refreshes: each call drops any pending message 11 and queues a new
        // one, so a burst of calls leads to a single update 100 ms after the last one.
        mHandle.removeMessages(11)
        mHandle.sendEmptyMessageDelayed(11, 100)
    }

    fun updatePageButtonView(paperMode: Int) {
        pageButtons.updatePageButtonView(paperMode)
    }


    fun updatePageMenuBar() {
        pagePreview.updatePageMenuBar()
    }

    fun updatePagePreviewFixed () {
        pagePreview.updatePagePreviewFixed()
    }

    fun updatePenBox() {
        penBox?.updatePenBox()
    }

    fun updatePreviewPosition(previewList: RecyclerView) {
        pagePreview.updatePreviewPosition(previewList)
    }

    fun updateShapeViews(colorViews: List<SvgView>, fillColorViews: List<SvgView>) {
        ShapeFeatures.updateShapeViews(this, colorViews, fillColorViews)
    }

    fun updateToolbarState() {
        settingsMenuAdapter?.updateToolbars()
        customToolAction.toolbarItemAdapter?.notifyDataSetChanged()
    }

    fun webSearch() {
        if (!checkProFeature(R.string.web_search)) return

        hideMoreWindow()

        var url: String? = null

        // A live search view is reused: it is bound to the current panel manager, given a web
        // view, sent back to the stored webSearchUrl, and the method returns here.
        webSearch?.let {
            if (it.isDestroyed.not()) {
                it.setPanelManager(getActivatedPanelManager())
                it.addWebView()

                this.webSearchUrl?.let {url ->
                    webSearch?.let {webSearch ->
                        webSearch.loadUrl(url)
                        SensorsDataAutoTrackHelper.loadUrl2(webSearch, url)
                    }

                } ?: Unit

                return
            } else {
                // A destroyed search view is replaced below. Its last URL is kept so the new view
                // can reopen that page.
                url = it.lastUrl
            }
        }

        webSearch = SearchWebView(this, mRoot)
        webSearch?.let {
            it.setPanelManager(getActivatedPanelManager())
            // The new view loads only a non-empty carried-over URL. Otherwise it starts blank.
            url?.let { url -> if (url.isNotEmpty()) {
                it.loadUrl(url)
                SensorsDataAutoTrackHelper.loadUrl2(it, url)
            }}
        }
    }

    private fun initZoomBoard() {
    }

    private fun showBackgroundSettingsDialog(u: Page) {
        // The settings are applied only when the dialog is dismissed, not while it is open.
        backgroundSettingsDialog = BackgroundSettingsDialog(this, u)
        if (backgroundSettingsDialog != null) {
            backgroundSettingsDialog!!.show()
        }
        backgroundSettingsDialog?.setOnDismissListener {_: DialogInterface? ->
            val settings = backgroundSettingsDialog ?: return@setOnDismissListener
            val page = getActivatedPanelManager()?.activatedPage ?: return@setOnDismissListener
            val group = settings.getBackgroundGroup()
            group.backgroundPic = settings.backgroundPicPath
            // With forAll set, every group on the active page gets the picture. If the note has a
            // path, every page's groups get it too and all pages are saved.
            if (settings.forAllPage) {
                group.useForAll = true
                for (g1 in page.notePage.mPageGroup) {
                    g1.backgroundPic = settings.backgroundPicPath
                }
                if (page.panelManager.notePath != null) {
                    for (page1 in page.panelManager.pages) {
                        for (g1 in page1.notePage.mPageGroup) {
                            g1.backgroundPic = settings.backgroundPicPath
                        }
                    }
                    page.panelManager.saveAllPages()
                }
            }
            // Screen variant, line color, width and height are applied to other pages here but not
            // saved, unlike the picture above.
            val variant = settings.screenVariant
            group.screenVariant = variant.intType
            if (settings.isForAllScreenVariant) {
                group.useScreenVariantForAll = true
                for (g1 in page.panelManager.pages) {
                    for (gg in g1.notePage.mPageGroup) {
                        gg.screenVariant = variant.intType
                    }
                }
            }
            group.backgroundLineColor = settings.backgroundLineColor
            if (settings.isForLineColorAll) {
                // The line color is kept on the note page itself, not on the groups, for the panel
                // and for each page.
                page.panelManager.notePage.lineColorForAll = true
                page.panelManager.notePage.lineColor = settings.backgroundLineColor
                for (page1 in page.panelManager.pages) {
                    page1.notePage.lineColorForAll = true
                    page1.notePage.lineColor = settings.backgroundLineColor
                }
            }
            // toInt drops any fraction, so 1080.7 becomes 1080. Pages set "for all" copy this
            // already truncated value.
            group.customScreenWidth = settings.screenWidth.toInt()
            if (settings.isForWidthAll) {
                group.customScreenWidthForAll = true
                for (g1 in page.panelManager.pages) {
                    for (gg in g1.notePage.mPageGroup) {
                        gg.customScreenWidth = group.customScreenWidth
                        gg.customScreenWidthForAll = true
                    }
                }
            }
            group.customScreenHeight = settings.screenHeight.toInt()
            if (settings.isForHeightAll) {
                group.customScreenHeightForAll = true
                for (g1 in page.panelManager.pages) {
                    for (gg in g1.notePage.mPageGroup) {
                        gg.customScreenHeight = group.customScreenHeight
                        gg.customScreenHeightForAll = true
                    }
                }
            }

            // The page is marked updated and its screen variant reset before the redraw, so the
            // redraw uses the new size and variant.
            page.setUpdated()
            page.panelManager.resetScreenVariant(page)
            draw(null)
        }
        // This runs right after the dialog is shown, not when it is dismissed.
        hideMoreWindow()
    }

    fun setColorPickerSelect(currentView: SvgView) {
    }

    /**
     * Handles note broadcasts: capture, settings changes, opening notes, stylus double clicks,
     * snapped colors and links opened in a split window.
     */
    private inner class NoteActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
            val action = intent.action
            XLog.dbg("note receiver: $action")
            if (action == "com.britefen.note_capture") {
                createFloatingCapture()
            } else if (action == "com.britefen.settings_set") {
                val key = intent.getStringExtra("key")
                if ("key_panel_swipe_orientation" == key) {
                    // A missing value falls back to the VERTICAL ordinal. It is stored as an int
                    // and converted again for each board, and either board may be null.
                    val value = intent.getIntExtra("value", PanelManager.SwipeOrientation.VERTICAL.ordinal)
                    mUserData!!.panelSwipeOrientation = value
                    drawBoard0?.swipeOrientation = toPanelSwipeOrientation(mUserData!!.panelSwipeOrientation)
                    drawBoard1?.swipeOrientation = toPanelSwipeOrientation(mUserData!!.panelSwipeOrientation)
                    saveNoteUserData()
                } else {
                    this@PadActivity.handleSettingsIntent(intent)
                }
                // This runs after the branch above for every settings key. Keys not listed fall
                // through to the empty branch.
                when (key) {
                    "key_undo_redo_right" -> {
                        this@PadActivity.refreshUndoRedoPosition()
                        saveNoteUserData()
                    }
                    "key_page_preview_right" -> {
                        this@PadActivity.updatePreviewPosition(pagePreviewList)
                        saveNoteUserData()
                    }
                    "key_page_buttons" -> {
                        this@PadActivity.refreshPageButtonsVisible()
                        saveNoteUserData()
                    }
                    "key_keep_screen_on" -> {
                        if (mUserData != null) {
                            if (mUserData!!.isKeepScreenOn) this@PadActivity.keepScreenOn()
                            else this@PadActivity.disableKeepScreenOn()
                        }
                        saveNoteUserData()
                    }
                    "key_pen_box_stroke" -> {
                        updatePenBox()
                        saveNoteUserData()
                    }
                    else -> { }
                }
            } else if (action == "com.britefen.open_note") {
                closeSideMenu()

                getActivatedPanelManager()?.let {
                    // Without a path the receiver stops here. The note is restored only when the
                    // path differs from the note already open, so the current note is not
                    // reloaded.
                    val notePath = intent.getStringExtra(NoteConstants.NOTE_PATH) ?: return
                    if (notePath != it.notePath) {
                        this@PadActivity.restoreNote(it, notePath)
                    }
                }
            } else if (action == "com.britefen.capture_done") {
                removeFloatCapture()
            } else if ("com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED" == action
                || "com.oplus.ipemanager.action.PENCIL_DOUBLE_CLICK" == action
                || "com.hihonor.stylus.action.STYLUS_DOUBLE_CLICK" == action
            ) {
                // The pen-clicked flag is cleared and the double-click flag set before message 16
                // is queued again. Each further press within 300 ms pushes that message back.
                mHandle.setPenClicked(false)
                mHandle.setHuaweiDoubleClick(true)
                mHandle.removeMessages(16)
                mHandle.sendEmptyMessageDelayed(
                        16
                        , 300
                )
                handleDoubleClickFunction(mUserData!!.doubleClickHuaweiPen)
            } else if (ColorSnap.SNAP_COLOR_SELECTED==action) {
                    // Broadcasts that carry a "cover" extra are ignored.
                    if (intent.hasExtra("cover")) {
                        return
                    }
                    // This logs the snapped color. With no extra it logs white with the alpha byte
                    // removed.
                    XLog.dbg("snap: %x",intent.getIntExtra(ColorSnap.SNAP_COLOR_INTENT,Color.WHITE and 0xffffff))
                    // The color goes to the first place that is open: the pen info window, then
                    // the background dialog, and only if neither is open to the custom colors and
                    // the current pen.
                    if(intent.hasExtra(ColorSnap.SNAP_COLOR_INTENT)) {
                        val color=intent.getIntExtra(ColorSnap.SNAP_COLOR_INTENT, Color.WHITE)
                        if (penBox?.isPenInfoWindowShowing() == true) {
                            penBox?.addCustomColor(color)
                        } else if(backgroundSettingsDialog?.isShowing ==true)
                            backgroundSettingsDialog!!.addCustomBackgroundColor(color)
                        else {
                            this@PadActivity.addCustomColor(color)
                            setCurrentPenColor(color,penColorViews)
                        }
                    }
                } else if (action == "com.britefen.open_linker_in_window") {

                    val isLeft = intent.getBooleanExtra("start_side", true)
                    // A missing "info" extra, or one that does not parse into LinkInfo, ends
                    // handling with no split window.
                    val linkInfo = Utils.stringToGson(intent.getStringExtra("info")?: return
                        , LinkInfo::class.java) ?: return

                    if (linkInfo is LinkInfo) {
                        openNoteInSplitWindow(this@PadActivity, linkInfo, isLeft)
                    }
                }
            }
    }

    /**
     * Re-applies the orientation sensor setting when the system auto-rotate setting changes.
     */
    private inner class RotationObserver constructor(handler: Handler) : ContentObserver(handler) {

        /**
         * The resolver is taken once, when the observer is built.
         */
        private var resolver: ContentResolver = this@PadActivity.contentResolver

        fun register() {
            // Passing false means only changes to this exact auto-rotate setting are reported, not
            // changes under it.
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)
                , false, this)
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        /**
         * Any change to auto-rotate re-applies the activity's orientation sensor setting.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }

    /**
     * Tries a saved auto login when connectivity changes, and stops listening once logged in.
     */
    private inner class WifiLoginReceiver : BroadcastReceiver() {

        private fun autoLogin2(panelManager: PanelManager, data: Any?) {
            panelManager.panelUserManager.autoLogin()
        }

        override fun onReceive(context: Context, intent: Intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
            XLog.dbg("wifi receiver: " + intent.action)
            val panelManager = getActivatedPanelManager()
            if (panelManager != null) {
                // Once logged in, the receiver unregisters itself, so later connectivity changes
                // no longer reach it.
                if (panelManager.panelUserManager.isLogin) {
                    unregisterReceiverForSign()
                } else {
                    val auto = panelManager.panelUserManager.hasLoginSaved()
                    XLog.dbg("auto $auto")
                    if (auto) {
                        // A saved login is tried 3000 ms later on a new thread. Each broadcast
                        // received while logged out schedules its own attempt.
                        Utils.runInNewThread(3000) {
                            autoLogin2(panelManager, it)
                        }
                    }
                }
            }
        }
    }

    enum class HvToolbarMode {
        free,
        left,
        right,
        bottom,
        nc,
        fixed_left,
        fixed_right
    }

    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        catalog
    }
}
