package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.file.view.PanelLayout
import com.obtenor.draw.padActivityFeatures.SplitPanelManager
import com.obtenor.draw.pdfmerge.PDFMergeManager
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.sticker.StickerManager
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.SelectionManager
import com.obtenor.paint.drawable.AreaSelector
import com.obtenor.paint.drawable.DocumentSelector
import com.obtenor.paint.drawable.EraseMaterial
import com.obtenor.paint.drawable.Selector
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import h.a0
import java.io.File

@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {
    internal var mRoot: ViewGroup? = null
    private var mUndoView: SvgView? = null
    private var mRedoView: SvgView? = null
    private var eraseView: SvgView? = null
    private var mSelection: View? = null
    var mPasteView: View? = null
    var mLinkView: View? = null
    private var mShapeButton: View? = null
    private var mTextButton: View? = null
    private var contentView: FrameLayout? = null
    private var penLayout: ViewGroup? = null
    private var webSearch: SearchWebView? = null
    var cornellView: SvgView? = null
    private var tvNoteName: TextView? = null
    private var webSearchShow: Boolean = false
    val splitPanelManager: SplitPanelManager = SplitPanelManager(this)
    private var mClient: a0? = null
    private var initedView: Boolean = false
    private var mWidth: Int = 0
    private var mHeight: Int = 0
    private var webSearchUrl: String? = null
    private var menuItemList = mutableListOf<View>()
    private var notePagesItemHelperCallback: ItemHelperCallback? = null
    private var historyNotesItemHelperCallback: ItemHelperCallback? = null
    private var pageMenuMode: PageMenuMode = PageMenuMode.pageList
    private val audioManager: AudioManager = AudioManager()

    companion object {
        val defaultPenColorPickerSpanCount = 6
        var mBucket: String = ""
        var showTextCollection: Boolean = false

        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }

    /**
     * Watches the system auto-rotate setting and re-applies the orientation sensor state when it changes.
     */
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        private var resolver: ContentResolver = this@PadActivity.contentResolver

        fun register() {
            // Only the auto-rotate setting's own URI is watched (notifyForDescendants is false).
            resolver.registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), false, this)
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        /**
         * Any change to the auto-rotate setting re-applies the orientation sensor state for this
         * activity.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }

    enum class PageMenuMode {
        pageList, pageExtend, notes, search, bookmark, catalog
    }

    fun initView() {
        refreshUndoRedoPosition()
        tvNoteName = findViewById<View>(R.id.note_name) as TextView
        mClient = a0.a().d()

        penLayout = findViewById(R.id.pen_layout)

        findViewById<View>(R.id.left_menu_view).setOnClickListener {
            hideMoreWindow()
            showSideMenu()
            val panelManager = getActivatedPanelManager()
            // The note is saved on a background thread only when the activated panel has unsaved
            // changes.
            if (panelManager != null && panelManager.isDirty) {
                Utils.runInNewThread {
                    saveCurrentNote(this, panelManager)
                }
            }
        }

        cornellView = findViewById(R.id.cornell)
        updateCornellButton()
        cornellView?.setOnClickListener {
            if (!checkProFeature(R.string.cornel_cover)) {
                return@setOnClickListener
            }
            val panelManager = getActivatedPanelManager() ?: return@setOnClickListener
            // The new Cornell state is the inverse of the activated panel's state and is applied
            // to every panel, so all panels end up with the same mode.
            val enable = !panelManager.backgroundManager.isCornell()
            for (pm in getPanelManagers()) {
                 pm.backgroundManager.setCornellMode(enable)
            }
            if (enable) {
                cornellView?.setVectorDrawable(R.drawable.ic_cornell_cover)
            } else {
                cornellView?.setVectorDrawable(R.drawable.ic_cornell_normal)
            }
        }

        mUndoView = findViewById(R.id.undo_board)
        mRedoView = findViewById(R.id.redo_board)
        mUndoView!!.setOnClickListener { undo(getActivatedPanelManager()) }
        mRedoView!!.setOnClickListener { redo(getActivatedPanelManager()) }

        initShrinkTool(this)

        mSelection = findViewById(R.id.selection)
        menuItemList.add(mSelection!!)
        mSelection!!.setOnClickListener {
            penBox?.updateCurrentToolInfo(null)
            showSelectionMode(it)
            setPanelMode(this, 3)
        }

        mPasteView = findViewById(R.id.paste)
        val pasteListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                getActivatedPanelManager()?.paste()
            }
        }
        mPasteView!!.setOnClickListener(pasteListener)
        // hasCopy lives on NoteBaseActivity, so a copy made before this screen was built still
        // shows the paste button.
        if (NoteBaseActivity.hasCopy) {
            mPasteView!!.show()
        }

        mLinkView = findViewById(R.id.link)
        val linkListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                SensorsCollection.eventViewClick(view, "\u7c98\u8d34\u8d85\u94fe\u63a5")
                getActivatedPanelManager()?.pasteLink()
                mLinkView?.hide()
            }
        }
        if (PanelManager.hasLinkInfo()) {
            mLinkView?.show()
        }
        mLinkView?.setOnClickListener(linkListener)

        // When the "lock" preference is true, moving and scaling are turned off on every panel.
        // The default is unlocked.
        val lock = sharedPreferences.getBoolean("lock", false)

        initPenBox()

        if (NoteBaseActivity.mUserData == null) {
            updateFullScreenState(this)
        } else {
            showFullScreen(this, NoteBaseActivity.mUserData!!.isFullScreen)
        }

        for (pm in getPanelManagers()) {
            pm.enableMoveAndScale(!lock)
        }

        SelectionManager.setOnCopyListener(object : SelectionManager.CopyListener {
            override fun onCopyListener(copied: Boolean) {
                // Copy events are ignored while loading is null. The paste button only appears on
                // a true copy; a false one never hides it.
                if (loading == null) return
                if (copied) {
                    NoteBaseActivity.hasCopy = true
                    if (mPasteView != null) {
                        mPasteView!!.show()
                        mPasteView!!.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.scale_show))
                    }
                }
            }
        })

        // Unlike paste, the link button is hidden again when the link info goes away.
        PanelManager.setOnLinkListener { hasLink ->
            if (hasLink) {
                mLinkView?.apply {
                    show()
                    startAnimation(AnimationUtils.loadAnimation(this@PadActivity, R.anim.scale_show))
                }
            } else {
                mLinkView?.hide()
            }
        }

        mShapeButton = findViewById(R.id.shape)
        menuItemList.add(mShapeButton!!)
        mTextButton = findViewById(R.id.text)
        menuItemList.add(mTextButton!!)
        mTextButton!!.setOnClickListener {
            penBox?.updateCurrentToolInfo(null)
            // The text collection opens when the static flag is set or the button is already
            // active. The flag is then cleared, so a flag-triggered open happens once.
            if (showTextCollection || it.isActivated) {
                showTextCollectionLayout(it)
                showTextCollection = false
            }
            setTextMode()
        }
        eraseView = findViewById<View>(R.id.clean_board) as SvgView
        menuItemList.add(eraseView!!)
        File(PICTURE_DIR).mkdirs()

        contentView = findViewById<View>(R.id.content_view) as FrameLayout

        initPenSettingView()
        initShapeView()
        initTextEditor()

        initPreviewPageToolbar()
        initCustomToolbar()
        initEraseWindow()
        initHVToolbar()
        changeNoteTile()
        showUpdateContent()
        // Undo and redo start disabled until the activated panel has history.
        mUndoView!!.setEnabled(false)
        mRedoView!!.setEnabled(false)
        setPanelMode(this, 0)

        insertNote(this, false)

        PanelUtils.init()
        // The left menu, view stubs and more-function window are built 500 ms after the rest, so
        // code running during that delay must not expect them to exist.
        mRoot!!.postDelayed({
            initLeftMenuView()
            initViewStub()
            initMoreFunctionWindow()
        }, 500)
        initPageButtons()

        if (webSearchShow) {
            val url = webSearchUrl
            if (url != null) {
                webSearch()
                // Loading is queued with post, so the URL is loaded on a later main-thread pass
                // after webSearch() returns.
                webSearch?.post {
                    webSearch?.loadUrl(url)
                }
            }
        }

        val splitLine = findViewById<SvgView>(R.id.split_line)
        val root = findViewById<View>(R.id.root)
        if (root is PanelLayout) {
            root.padActivity = this
        }
        splitPanelManager.initSplitLineTouchEvent(splitLine)

        val group = findViewById<ViewGroup>(R.id.root)
        val panelCount = getPanelManagers().size
        val activatedBoarder = findViewById<View>(R.id.activate_boarder)

        val borderWidth = resources.getDimensionPixelSize(R.dimen.split_window_line_width)

        // Before the first layout pass these are 0, so the values depend on whether the root has
        // been measured by the time this runs.
        mWidth = mRoot!!.width
        mHeight = mRoot!!.height

        // Each callback is created only on the first call and reused if initView runs again.
        if (notePagesItemHelperCallback == null) {
            notePagesItemHelperCallback = ItemHelperCallback(boardManager)
        }
        setDrawListener(notePagesItemHelperCallback)
        if (historyNotesItemHelperCallback == null) {
            historyNotesItemHelperCallback = ItemHelperCallback(boardManager)
        }
        setDrawListener(historyNotesItemHelperCallback)

        findViewById<View>(R.id.exchange_board).setOnClickListener {
            // Swapping boards needs at least two panels; with one panel the click does nothing.
            if (getPanelManagers().size <= 1) return@setOnClickListener
            switchBoards(this)
            setupBoardParams(this)
        }

        setOnPanelManagerEvent(object : BaseActivity.OnPanelManagerEvent {
            override fun onActivatedChanged(panelManager: PanelManager) {
                splitPanelManager.onActivatedPanelManagerChanged(panelManager)
            }

            override fun onRemoved(panelManager: PanelManager) {
            }
        })
        if (getPanelManagers().size > 1) {
            setActivatedPanelManager(getActivatedPanelManager(), true);
        }
        getActivatedPanelManager()?.apply {
            refreshWorkMode(this, this.workMode)
            // On a read-only panel the drawing tools are hidden after the work mode is refreshed.
            if (isOnlyRead) {
                setToolsVisibility(View.GONE);
            }
        }
        initHistoryNotesButton()
        StickerManager.getInstance().init(this)
        PDFMergeManager.getInstance().init(this)
        audioManager.init(this)
        TabManager.getInstance().init(this)
        initedView = true
        initZoomBoard()
        // These setters are static, so the app colour applies to every selector and eraser
        // drawing, not just this screen.
        val appColor = getColor(R.color.app_color)
        Selector.setBorderPaintColor(appColor)
        Selector.setHandleColor(appColor)
        Selector.setSelectPaintColor(appColor)
        DocumentSelector.setAreaColor3(appColor)
        AreaSelector.setAreaColor2(appColor)
        EraseMaterial.setStrokeColor(appColor)
    }

    private fun initViewStub() {
        inflateViewStub(this, R.id.vs_tools_settings);
        inflateViewStub(this, R.id.vs_pen_settings);
        inflateViewStub(this, R.id.vs_scale_info_layout);
    }

    /**
     * Reading this property has a side effect: the first read returns true and commits false
     * synchronously, so every later read returns false. Read it once and keep the result.
     */
    private val isFirstOpen: Boolean
        get() {
            val preferences = sharedPreferences
            val result = preferences.getBoolean("IS_FIRST_OPEN", true)
            XLog.dbg("isfirst:get = $result")
            if (result) {
                preferences.edit().let {
                    it.putBoolean("IS_FIRST_OPEN", false)
                    it.commit()
                }
            }
            XLog.dbg("isfirst:return = $result")
            return result
        }

    private fun notifyPageUpdateCallback(activity: PadActivity, parameter: Any?) {
        // The whole list is refreshed; notePageAdapater must be set before this is called.
        activity.notePageAdapater!!.notifyDataSetChanged()
    }

    private fun isPageMenuShowingPages(): Boolean {
        // Both the plain and extended page views count as showing pages.
        return pageMenuMode == PageMenuMode.pageList || pageMenuMode == PageMenuMode.pageExtend
    }
}
