package com.obtenor.draw

import android.annotation.SuppressLint
import android.graphics.Rect
import android.util.ArrayMap
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.activity.ZoomService
import com.obtenor.draw.adapter.SettingsMenuAdapter
import com.obtenor.draw.dialog.GetNotePasswordDialog
import com.obtenor.draw.dialog.GetPdfPasswordDialog
import com.obtenor.draw.padActivityFeatures.ActivityResult
import com.obtenor.draw.padActivityFeatures.Cloud
import com.obtenor.draw.padActivityFeatures.CustomToolAction
import com.obtenor.draw.padActivityFeatures.EraserUtils
import com.obtenor.draw.padActivityFeatures.FloatingCapture
import com.obtenor.draw.padActivityFeatures.History
import com.obtenor.draw.padActivityFeatures.HvToolbar
import com.obtenor.draw.padActivityFeatures.MoreSettings
import com.obtenor.draw.padActivityFeatures.NewMessage
import com.obtenor.draw.padActivityFeatures.NoteHandler
import com.obtenor.draw.padActivityFeatures.PageButtons
import com.obtenor.draw.padActivityFeatures.PagePreview
import com.obtenor.draw.padActivityFeatures.PenBox
import com.obtenor.draw.padActivityFeatures.PenSettings
import com.obtenor.draw.padActivityFeatures.Play
import com.obtenor.draw.padActivityFeatures.SplitPanelManager
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.service.UploadNotesService
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.draw.views.adapter.SideSpaceItemDecoration
import com.obtenor.paint.c.LayerChangedListener
import com.obtenor.paint.core.NoteChangeListeners
import com.obtenor.paint.core.NoteStore
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelUserManager
import com.obtenor.paint.d.OcrHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.visible
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import java.io.File
import java.util.concurrent.Semaphore

@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

    private lateinit var cloudSyncView: SvgView
    private var path: String = ""
    /**
     * rootView must be non-null on first access, or the !! throws. The service is created once and
     * reused after that.
     */
    protected val zoomService: ZoomService by lazy {
        ZoomService(this, rootView!!)
    }
    private val play = Play(this)
    val newMessage = NewMessage(this)
    /**
     * Readable by anyone, but only this class can change it.
     */
    var saveOrientation = 2
        private set
    val cloud = Cloud(this)
    private var cloudSyncNormalColor = -0xdedfdf
    private var lastStopTime = Utils.currentTime()
    private var url: String = ""
    private var previewListLastState = View.GONE
    private var mQrPassword = ""
    private val eraser: EraserUtils = EraserUtils(this)
    val customToolAction: CustomToolAction = CustomToolAction(this)
    private var lastMoreWindowState = View.GONE
    val moreSettings = MoreSettings(this)
    private var fileName: String = ""
    private var currentDir: String = ""
    private val activityResult = ActivityResult(this)
    private var mWidth = 1920
    private var mHeight = 1080
    private var lastUpdateNoteString = ""

    private val onPenColorChangedListener = PanelManager.OnPenColorChangedListener { color ->
        updateSelectIndicator(color, penColorViews)
    }
    private val cloudCheckNotes = ArrayMap<String, Long>()
    /**
     * 1000 * 600 * 1 = 600000 ms, which is ten minutes.
     */
    private val checkCloudIntervalTime: Long = (1000 * 600 * 1).toLong()

    private val onNoteChangedListener = object : NoteChangeListeners.OnNoteChangedListener {

        // Tools are hidden whenever the note becomes read-only and shown again when it stops being
        // read-only. This always happens on the UI thread.
        override fun onOnlyReadChanged(manager: PanelManager) {
            Utils.runInUIThread {
                if (manager.isOnlyRead) {
                    setToolsVisibility(View.GONE)
                } else {
                    setToolsVisibility(View.VISIBLE)
                }
            }
        }

        // Stopping the preview scroll is posted to the UI thread. Saving runs on the calling
        // thread, so a dirty note is written out before the switch goes ahead.
        override fun beforeNoteChanged(manager: PanelManager?, newNotePath: String?) {
            Utils.runInUIThread {
                if (notePageAdapater != null) {
                    pagePreviewList.stopScroll()
                }
            }
            audioManager.beforeNoteChange()
            if (manager != null && manager.isDirty) {
                val noteFileManager = manager.noteFileManager
                noteFileManager?.save()
            }
        }

        override fun onWorkModeChanged(manager: PanelManager, workMode: PanelManager.WorkMode) {
            refreshWorkMode(manager, workMode)
        }

        override fun onCloudAutoUpload(manager: PanelManager, notePath: String) {
            cloud.onCloudAutoUpload(manager, notePath)
        }

        override fun onCloudSyncStart() {
            XLog.dbg("cloud syn start")
            Utils.runInUIThread {
                getCloudSyncView()?.visibility = View.VISIBLE
                startCloudSyncAnimation(this@PadActivity)
            }
        }

        override fun onCloudSyncEnd(isUploadData: Boolean, result: Boolean) {
            XLog.dbg("cloud sync end $isUploadData")
            cloud.onCloudSyncEnd(isUploadData, result)
        }

        override fun onCloudSyncLogin() {
            XLog.dbg("cloud sync login")
            cloud.onCloudSyncLogin()
        }

        override fun onCloudSyncLogout() {
            XLog.dbg("cloud sync logout")
            cloud.onCloudSyncLogout()
        }

        override fun onPageDeleted(manager: PanelManager, index: Int, page: Page) {
            notePageAdapater?.notifyPageRemove(index)
            notePageAdapater?.updateIndex()
            val snackbar = Snackbar.make(findViewById(R.id.page_snackbar), resources.getString(R.string.page_deleted), Snackbar.LENGTH_LONG)
            val view = snackbar.view.findViewById<View>(R.id.snackbar_text)
            (view as TextView).let {
                it.setTextColor(resources.getColor(R.color.text_color))
                it.setTextSize(20f)
            }
            // This replaces the LENGTH_LONG passed to make(), so the undo action stays available
            // for 8000 ms.
            snackbar.setDuration(8000)
            snackbar.view.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            snackbar.setAction(resources.getString(R.string.undo)) {
                val backAt = manager.currentPageIndex
                // flag is the restored page index, or negative when nothing was restored. The
                // adapter position used is one past that index. The preview updates only if this
                // manager is still the activated one when undo is tapped.
                val flag = manager.pageManager.restoreDeletedPage(true, false)
                if (notePageAdapater != null && flag >= 0 && manager == getActivatedPanelManager()) {
                    notePageAdapater!!.notifyItemInserted(flag + 1)
                    notePageAdapater?.updateIndex()
                }

            }
            snackbar.show()
            snackbar.addCallback(PageDeletedCallback())
        }

        override fun onTempPageChanged(suggestDirection: Int) {
            updatePageButtonView(suggestDirection)
        }

        override fun onSizedChanged(manager: PanelManager) {

        }

        // Called from a worker thread that needs the note password. It shows the dialog on the UI
        // thread and blocks the caller until the dialog is dismissed. It returns null at once on
        // the main thread, because blocking there would stop the dialog from ever running. The
        // busy flag is cleared while the dialog is up and restored afterwards only if it was set
        // before.
        override fun needNotePassword(manager: PanelManager, retryCount: Int): String? {
            var notePassword: String? = null
            val isBusy = manager.isBusy
            if (Utils.isMainThread()) {
                XLog.error("needNotePassword in UI thread")
                return null
            }

            if (isBusy) {
                manager.setBusy(false)
            }
            Utils.runInUIThread {
                val dialog = GetNotePasswordDialog(this@PadActivity, manager)
                dialog.show()
                dialog.setOnDismissListener {
                    notePassword = dialog.notePassword
                    passwordSem.release()
                }
            }
            // If the wait is interrupted, the exception is swallowed and notePassword is returned
            // as it stands, which is null unless the dismiss listener has already run.
            try {
                passwordSem.acquire()
            } catch (e: Exception) {
            }

            if (isBusy) {
                manager.setBusy(true)
            }
            return notePassword
        }

        // Same blocking handshake as needNotePassword, but on its own semaphore. It gives up with
        // null unless activityStatus is 1. A retryCount of 0 only shows the wrong-password toast
        // and never opens the dialog.
        override fun needPdfPassword(manager: PanelManager, retryCount: Int): String? {
            if (activityStatus != 1) {
                return null
            }
            if (retryCount == 0) {
                showToast(R.string.wrong_password)
                return null
            }
            var notePassword: String? = null
            val isBusy = manager.isBusy
            if (Utils.isMainThread()) {
                XLog.error("needNotePassword in UI thread")
                return null
            }

            // Busy is cleared here even if it was not set, but it is restored below only when it
            // was set before.
            manager.setBusy(false)
            Utils.runInUIThread {
                val dialog = GetPdfPasswordDialog(this@PadActivity, manager)
                dialog.show()
                dialog.setOnDismissListener {
                    notePassword = dialog.notePassword
                    pdfPasswordSem.release()
                }
            }
            try {
                pdfPasswordSem.acquire()
            } catch (e: Exception) {
            }

            if (isBusy) {
                manager.setBusy(true)
            }
            return notePassword
        }

        override fun onAutoUploadNotes() {
            XLog.dbg("onAutoUploadNotes")
            UploadNotesService.startService(this@PadActivity,true)
        }

        // Both semaphores start with zero permits, so acquire() always waits for the matching
        // release() in the dismiss listener. Each dismissal hands over exactly one permit.
        private val passwordSem = Semaphore(0)
        private val pdfPasswordSem = Semaphore(0)

        override fun onShapeMatrixMoved(manager: PanelManager) {
            // Runs 100 ms later on the UI thread. Removing message 10 before re-sending it means
            // repeated moves leave only one pending message, which fires 1500 ms after the last
            // move.
            Utils.runInUIThread(100) {
                if (notePageAdapater != null && !manager.isTouching && manager == getActivatedPanelManager()) {
                    if (!manualTurnPage) {
                        mHandle.removeMessages(10)
                        mHandle.sendEmptyMessageDelayed(10, 1500)
                    }
                }
            }
        }

        override fun onNewNote(manager: PanelManager, notePath: String, isPdf: Boolean) {
            if (isPdf) {
                // OCR starts 180000 ms (3 minutes) after the PDF opens, and only if that note is
                // still open by then.
                Utils.runInNewThread(180000) {
                    val path = manager.notePath
                    // only if the same note is still open
                    if (path == notePath) {
                        OcrHelper.processPdf(null, manager.context, manager, File(manager.noteInfo.pdfPath))
                    }
                }
            }
        }

        override fun onNotePageInfoChanged(manager: PanelManager, currentPage: Page?, notePageNum: Int) {
            Utils.runInUIThread {
                if (currentPage != null) {
                    XLog.dbg("onNotePageInfo: $manualTurnPage")
                    if (!manualTurnPage) { //Is this necessary?
                        mHandle.removeMessages(10)
                        mHandle.sendEmptyMessageDelayed(10, 1500)
                    }
                }
                updateNoteName(false)
                updatePageButtonState()
            }
        }

        // The note file is updated off the UI thread. Any active search is cleared first, because
        // its results may no longer match the content.
        override fun onNoteContentChanged(manager: PanelManager) {
            XLog.dbg("onNoteContentChanged")
            outSearch(this@PadActivity)
            Utils.runInNewThread {
                val noteFileManager = manager.noteFileManager
                val notePath = manager.notePath
                noteFileManager.updateNote(notePath)
            }
        }

        override fun onNotePathChanged(manager: PanelManager, notePath: String) {
            // A successful open resets the stored open-error count. The user data is then saved 3
            // s later on a worker thread.
            mUserData?.also {
                if (it.openErrorCount > 0) {
                    it.openErrorCount = 0
                    Utils.runInNewThread(3000) {
                        saveNoteUserData()
                    }
                }
            }

            Utils.runInUIThread {
                if (notePageAdapater != null) {
                    pagePreviewList.stopScroll()
                }
                hintTooBigPage(manager)
            }
            updateNoteName(true)
            updateCornellButton()
            outSearch(this@PadActivity)
            notePageAdapater?.also {
                Utils.runInUIThread {
                    it.checkAndUpdateNoteFiles(notePath)
                }
            }
            // The catalog is rebuilt only when it is the mode being shown. The 50 ms delay lets
            // the path change settle first.
            if (pageMenuMode == PageMenuMode.catalog && notePageLayout.visible()) {
                Utils.runInUIThread(50) {
                    catalogRefresh()
                }
            }
            if (NoteStore.isCloudSyncEnabled()) {
                // The cloud check runs 2 s later and only when cloud sync is enabled.
                Utils.runInNewThread(2000) {
                    cloud.checkCloudHasNew(manager, notePath)
                }
            }
            audioManager.onNotePathChange()
            TabManager.instance.addTab(notePath)
            notifyLayers()
        }

    }
    private val userLoginListener: PanelUserManager.UserLoginListener = PadActivityUserLoginListener()
    private val onModeChangedListener: PanelManager.OnModeChangedListener = PanelManager.OnModeChangedListener { panelManager: PanelManager, newMode: Int ->
        Utils.runInUIThread {
            if (FirstLeadView.STATUS_SHOWED == FirstLeadView.getInstance(this).getStatus()) {
                // mUserData!! means this branch needs user data to be loaded before any mode
                // change happens while the lead is shown.
                if (mUserData!!.widgetTop < 300 && mUserData!!.widgetLeft < 300) {
                    FirstLeadView.getInstance(this).setLeadStatus(FirstLeadView.TYPE_AUTO_SHOW_FIG)
                    FirstLeadView.getInstance(this).show()
                } else if (FirstLeadView.TYPE_AUTO_SHOW_FIG == FirstLeadView.getInstance(this).getLeadStatus()) { //to close
                    FirstLeadView.getInstance(this).dismiss(FirstLeadView.STATUS_END)
                } else if (FirstLeadView.TYPE_SHOW_FIG == FirstLeadView.getInstance(this).getLeadStatus()) {
                    FirstLeadView.getInstance(this).setLeadStatus(FirstLeadView.TYPE_SHOW_MODE)
                    FirstLeadView.getInstance(this).showModeLead()
                }
            }
            updateSettingsLayout(true)
            // panelManager!! assumes the mode callback always passes a manager.
            refreshWorkMode(panelManager, panelManager!!.workMode)
            updatePageManageView()
            updatePageButtonState()
            updateSelectTypeState()
            updateMoreSettingsView()
            notePageAdapater?.also {
                // && binds tighter than ||. The list is refreshed whenever paging is not manual.
                // In manual paging it is refreshed only if neither search nor path layout is
                // visible and the mode is neither search nor notes.
                if (!panelManager.isManualPage || !pageMenuSearchLayout.visible() && !pageMenuPathLayout.visible()
                        && pageMenuMode != PageMenuMode.search && pageMenuMode != PageMenuMode.notes) {
                    notePageAdapater?.notifyDataSetChanged()
                }
            }
            updateProperties(panelManager, newMode)
        }
    }
    private val addFirstLastPageListener = object : PadWhiteBoard.AddPageListener {

        override fun onAddFirst(manager: PanelManager) {
            // A note with no current page adds nothing.
            val page = manager.currentPage ?: return
            addPage(manager, 0, 0, page)
        }

        override fun onAddLast(manager: PanelManager) {
            // On an empty note index is -1, getPage returns null here and nothing is added.
            val index = manager.pageCount() - 1
            val lastPage = manager.getPage(index) ?: return
            addPage(manager, index, index + 1, lastPage)
        }

        override fun onLongPressedAddFirst(manager: PanelManager) {
            addPage(manager, 0)
        }

        override fun onLongPressedAddLast(manager: PanelManager) {
            addPage(manager, manager.pageCount() - 1)
        }

    }
    var textSelectedGuideTime = -1
    private val splitPanelManager = SplitPanelManager(this)
    private val hvToolbar: LinearLayout by lazy {
        findViewById<LinearLayout>(R.id.hv_toolbar)
    }
    private val hvToolbarLine: View by lazy {
        findViewById<View>(R.id.hv_toolbar_line)
    }
    private var hvToolbarMode = HvToolbarMode.nc

    private val settingsMenuAdapter: SettingsMenuAdapter by lazy {
        SettingsMenuAdapter(this)
    }

    private val hvScrollView: ViewGroup by lazy {
        findViewById<ViewGroup>(R.id.hv_scroll)
    }
    private val hvHorizontalScrollView: ViewGroup by lazy {
        findViewById<ViewGroup>(R.id.hv_horizontal_scroll)
    }
    private val hvLinearLayout: LinearLayout by lazy {
        findViewById<LinearLayout>(R.id.hv_toolbar_linear)
    }
    private val hvToolbarUtils = HvToolbar(this)
    private val multiTabListener = object : PanelManager.MultiTapListener {
        // Returns false when there is no user data or the finger count is not 2, 3 or 4. The extra
        // false argument is passed only from this check, not from onTapListener.
        override fun canHandleTap(manager: PanelManager, fingerCoint: Int): Boolean {
            return when (fingerCoint) {
                2 -> mUserData?.let {
                    this@PadActivity.handleDoubleClickFunction(it.fingerTap2, false)
                } ?: false

                3 -> mUserData?.let {
                    this@PadActivity.handleDoubleClickFunction(it.fingerTap3, false)
                } ?: false

                4 -> mUserData?.let {
                    this@PadActivity.handleDoubleClickFunction(it.fingerTap4, false)
                } ?: false

                else -> false
            }
        }

        // Falls through to false when mUserData is null or the finger count is outside 2..4.
        override fun onTapListener(manager: PanelManager, fingerCount: Int): Boolean {
            when (fingerCount) {
                2 -> {
                    mUserData?.let {
                        return this@PadActivity.handleDoubleClickFunction(it.fingerTap2)
                    }
                }

                3 -> {
                    mUserData?.let {
                        return this@PadActivity.handleDoubleClickFunction(it.fingerTap3)
                    }
                }

                4 -> {
                    mUserData?.let {
                        return this@PadActivity.handleDoubleClickFunction(it.fingerTap4)
                    }
                }
            }
            return false
        }
    }

    private val onTouchListener = PanelManager.OnTouchListener { manager,
                                                                 event ->


        when (event) {
            // A new touch drops any page grouping and stops preview scrolling. In manual page-turn
            // mode the first two visible preview items are locked.
            MotionEvent.ACTION_DOWN -> {
                groupPageIndex = -1
                pagePreviewList.stopMyScroll()
                pagePreviewList.stopScroll()
                notePageAdapater?.let {
                    // The layout manager is assumed to be a FlexboxLayoutManager; the !! throws
                    // otherwise.
                    val firstItem = (pagePreviewList.layoutManager as FlexboxLayoutManager?)!!.findFirstVisibleItemPosition()
                    if (manualTurnPage) {
                        for (i in firstItem..firstItem + 1) {
                            val vh = pagePreviewList.findViewHolderForAdapterPosition(i)
                            if (vh != null && vh is NotePageAdapater.PageViewHolder) {
                                vh.lockView()
                            }
                        }
                    }
                }

            }

            // Grouping starts from the first visible preview item only when the preview list was
            // showing at the last layout pass. previewListLastState is kept by the notePageLayout
            // layout listener.
            MotionEvent.ACTION_UP -> {
                if (notePageAdapater != null
                        && previewListLastState != View.GONE) {
                    pagePreviewList.stopMyScroll()
                    pagePreviewList.stopScroll()
                    val firstItem = (pagePreviewList.layoutManager as FlexboxLayoutManager?)!!.findFirstVisibleItemPosition()
                    val child = pagePreviewList.findViewHolderForAdapterPosition(firstItem)
                    if (child != null && child is NotePageAdapater.PageViewHolder) {
                        groupPageIndex = child.adapterPosition
                        notePageAdapater?.groupStartPage(child, pagePreviewList)
                    }
                }
            }
        }


    }
    var dragingNotePath = ""

    private val onPageChangeListener = PanelManager.OnPageChangedListener { manager, pageIndex ->
        if (manager === getActivatedPanelManager()) {
            XLog.dbg("onPageChange: dismiss popup windows")
            popupWindowsDismiss()
            notePageAdapater?.also {
                groupPageIndex = -1
                pagePreviewList.stopScroll()
                pagePreviewList.stopMyScroll()
                it.onPageChanged()
            }
        }
    }
    private val onActionChangedListener = PanelManager.OnActionChangedListener { manager, newAction, flag ->

        if (manager === getActivatedPanelManager()) {
            when (newAction) {
                PanelManager.ACTION_UNDO -> updateHistoryView()
                PanelManager.ACTION_REDO -> updateHistoryView()
                PanelManager.ACTION_ADD_ITEMS -> updateHistoryView()
                PanelManager.ACTION_REMOVE_ITEMS -> updateHistoryView()
                PanelManager.ACTION_REDO_REMOVE_ITEMS -> updateHistoryView()
                PanelManager.ACTION_CHANGE -> updateHistoryView()
            }
        }
        notePageAdapater?.also {
            // Adapter updates follow mModel.currentPanelManager. History updates above follow
            // getActivatedPanelManager().
            if (manager !== mModel.currentPanelManager) {
                return@OnActionChangedListener
            }
            if (newAction == PanelManager.ACTION_CHANGE || newAction == PanelManager.ACTION_CHANGE_BACKGROUND ||
                    newAction == PanelManager.ACTION_BOOKMARK) {
                // For change, background and bookmark actions, flag is a page index. Out-of-range
                // values are ignored rather than passed to notifyItemChanged.
                val index = flag
                if (index in 0 until it.itemCount) {
                    it.notifyItemChanged(index)
                }
            } else if (newAction == PanelManager.ACTION_ADD_ITEMS) {
                // Adding or removing items can shift pages, so grouping is reset and the whole
                // list is rebound.
                groupPageIndex = -1
                it.notifyDataSetChanged()
            } else if (newAction == PanelManager.ACTION_REMOVE_ITEMS) {
                groupPageIndex = -1
                it.notifyDataSetChanged()
            }

        }
    }
    private val onLayerChangedListener = object : LayerChangedListener {
        override fun onLayerChanged() {
            Utils.runInUIThread {
                notifyLayers()

            }
        }
    }
    private val pageButtons: PageButtons = PageButtons(this)
    private var menuItemList: MutableList<View> = ArrayList()
    private var eraseSizeList: MutableList<View> = ArrayList()
    private val penColorViews: MutableList<SvgView> = ArrayList()
    private val shapeColorViews: MutableList<SvgView> = ArrayList()
    private val fillColorViews: MutableList<SvgView> = ArrayList()
    private var shapeIds = IntArray(0)

    private var shapeTypes = IntArray(0)
    var pdfPath: String = ""
    var jpgPath = ""
    var lastExportPdfRange = ""

    protected val penSettings: PenSettings = PenSettings(this)


    private var penBoxGuideTime = -1
    var penWidth = 0.1f
    private val penBoxUtils = PenBox(this)
    private val onSelectListener = object : PadWhiteBoard.OnSelectListener {
        override fun onSelected(isSelected: Boolean) {
            textMenuTool?.onSelected(isSelected)
        }
    }
    private val mCaptureRect = Rect()
    private val floatingCapture = FloatingCapture(this)
    private var penType = PanelManager.PenType.TYPE_STEEL_PEN
    val mHandle = NoteHandler(this)
    val notePageLayout: ViewGroup by lazy {
        // Both this property and pagePreviewList inflate the same stub, so either one may be
        // accessed first.
        inflateViewStub(this, R.id.vs_pagelist_layout)
        pagePreviewList.setClickable(false)
        findViewById<ViewGroup>(R.id.page_layout).also { layout ->
            val params = layout.layoutParams as RelativeLayout.LayoutParams
            // This runs on every layout pass. Comparing with previewListLastState limits the
            // margin changes to the passes where visibility has changed.
            layout.viewTreeObserver.addOnGlobalLayoutListener {
                if (previewListLastState != notePageLayout.visibility) {
                    val leftButtons = findViewById<View>(R.id.left_buttons)
                    val secondMenu = findViewById<View>(R.id.second_menu)
                    if (notePageLayout.visible()) {
                        // With the toolbar shown, the list sits below it by margin. With it
                        // hidden, the margin is zero and the same height becomes top padding, so
                        // the list content keeps the same offset.
                        if (!mUserData!!.isHideToolBar) {
                            params.topMargin = resources.getDimensionPixelSize(R.dimen.toolbar_height)
                            layout.setPadding(0, 0, 0, 0)
                        } else {
                            params.topMargin = 0
                            layout.setPadding(0, resources.getDimensionPixelSize(R.dimen.toolbar_height), 0, 0)
                        }
                        layout.layoutParams = params
                    } else {
                        rootView?.requestLayout()
                    }
                }
                // Updated on every pass, including ones that change nothing. ACTION_UP reads this
                // value.
                previewListLastState = notePageLayout.visibility
            }
        }
    }
    var pageMenuMode = PageMenuMode.pageList
    var pageListSpanCount = 1
    private val pageMenuSearchLayout: View by lazy {
        findViewById<View>(R.id.search_layout)
    }
    private val pageMenuPathLayout: View by lazy {
        findViewById<View>(R.id.note_path_layout)
    }

    private val changePageListAdapterTime = 30
    private var showPageDisplayComplex = true
    private val slideInAnimator: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left)
    }
    private val slideOutAnimator: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left)
    }
    val selectPages = ArrayList<Page>()
    val noteHistoryLayout: ViewGroup by lazy {
        // This stub is also inflated by historyNotesList. Accessing the layout here keeps the
        // history panel hidden.
        inflateViewStub(this, R.id.vs_history_layout)
        findViewById<ViewGroup>(R.id.layout_list_history).also {
            it.visibility = View.GONE
        }
    }
    val historyNotesList: RecyclerView by lazy {
        inflateViewStub(this, R.id.vs_history_layout)
        findViewById<RecyclerView>(R.id.history_list).also {
            // Accessing the list for the first time also runs History's setup of the history
            // layout.
            History.initHistoryLayout(this@PadActivity)
        }
    }
    val audioManager = AudioManager.instance
    private val sideSpaceItemDecoration = SideSpaceItemDecoration(0, 0, 0, 0)
    var preScale = 1f

    var pagePreview = PagePreview(this)
    val pagePreviewList: RecyclerView by lazy {
        inflateViewStub(this, R.id.vs_pagelist_layout)
        findViewById<RecyclerView>(R.id.preview_list).also {
            // Accessing the list for the first time also runs PagePreview setup.
            pagePreview.initPagePreviewList()
        }
    }
    private var normalSystemUiFlag = -1


    companion object {
        /**
         * Read from PanelManager on every access and never cached.
         */
        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }
    enum class HvToolbarMode {
        free, left, right, bottom,
        nc, fixed_left, fixed_right
    }
    enum class PageMenuMode {
        pageList, pageExtend,
        notes, search, bookmark, catalog
    }
}
