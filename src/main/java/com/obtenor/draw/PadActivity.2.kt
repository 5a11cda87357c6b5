/*
 * PadActivity holds the drawing screen's state and wires PanelManager callbacks to its views.
 * Listeners for mode, page, action and layer changes refresh the history view, page buttons,
 * toolbars and the page preview adapter. Multi-finger taps are routed through the user's
 * per-finger settings to Key. Feature helpers such as Cloud, EraserUtils, PenSettings and
 * PageButtons are each built with this activity as their owner. Toolbar views are looked up
 * lazily, so each one is found on its first access.
 */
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
import com.obtenor.draw.padActivityFeatures.Key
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
import com.obtenor.paint.listener.LayerChangedListener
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

/**
 * The two analytics annotations keep this activity out of the SDK's automatic click and
 * screen-view tracking. The lint suppression covers touch listeners that are set without a
 * performClick override.
 */
@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

    private lateinit var cloudSyncView: SvgView
    private var path: String = ""
    private val play = Play(this)
    private val newMessage: NewMessage = NewMessage(this)
    /**
     * Helpers can read this value, but only this class can assign it.
     */
    var saveOrientation = 2
        private set
    private val cloud: Cloud = Cloud(this)
    private var cloudSyncNormalColor = 0x00
    private var lastStopTime = 0L
    private var url: String = ""
    private var previewListLastState = 0
    private var mQrPassword = ""
    private val eraser: EraserUtils = EraserUtils(this)
    private val customToolAction: CustomToolAction = CustomToolAction(this)
    private var lastMoreWindowState = 0
    private val moreSettings: MoreSettings = MoreSettings(this)
    private var fileName: String = ""
    private var currentDir: String = ""
    private val activityResult: ActivityResult = ActivityResult(this)
    /**
     * Default canvas size of 1920 by 1080 until another value is assigned.
     */
    private var mWidth = 1920
    private var mHeight = 1080
    private var lastUpdateNoteString = ""

    /**
     * Keeps the highlighted pen swatch in step with the pen color, whichever code changed it.
     */
    private val onPenColorChangedListener = PanelManager.OnPenColorChangedListener { color ->
        updateSelectIndicator(color, penColorViews)
    }
    private val cloudCheckNotes = ArrayMap<String, Long>()
    /**
     * Evaluates to 1000 * 600 = 600000 ms, which is ten minutes. The product is computed as an Int
     * and then widened, and it fits in an Int.
     */
    private val checkCloudIntervalTime: Long = (1000 * 600 * 1).toLong()

    private val onNoteChangedListener: NoteChangeNotifier.OnNoteChangedListener
    private val userLoginListener: PanelUserManager.UserLoginListener = PadActivityUserLoginListener()
    /**
     * Every step is posted through Utils.runInUIThread because each one touches views.
     */
    private val onModeChangedListener: PanelManager.OnModeChangedListener = PanelManager.OnModeChangedListener { panelManager: PanelManager, newMode: Int ->
        Utils.runInUIThread {
            // The first-use guide is changed only while its status is STATUS_SHOWED. A widget near
            // the top-left corner (for example top 120, left 250, both under 300) restarts the
            // auto-show figure. Otherwise an auto-show figure is dismissed, or a shown figure
            // moves on to the mode guide.
            if (FirstLeadView.STATUS_SHOWED == FirstLeadView.getInstance(this).getStatus()) {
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
            // The settings, page, selection and more-settings views are refreshed before
            // updateProperties so that they show the new mode first.
            updateSettingsLayout(true)
            refreshWorkMode(panelManager, panelManager!!.workMode)
            updatePageManageView()
            updatePageButtonState()
            updateSelectTypeState()
            updateMoreSettingsView()
            notePageAdapater?.also {
                // A full refresh is skipped only for a manual-page panel whose page menu is in
                // search or notes mode or shows the search or path layout. For example, a manual
                // page with the search layout visible keeps its filtered list.
                if (!panelManager.isManualPage || !pageMenuSearchLayout.visible() && !pageMenuPathLayout.visible()
                        && pageMenuMode != PageMenuMode.search && pageMenuMode != PageMenuMode.notes) {
                    notePageAdapater?.notifyDataSetChanged()
                }
            }
            updateProperties(panelManager, newMode)
        }
    }
    /**
     * Handles the whiteboard's add-page buttons and their long-press forms.
     */
    private val addFirstLastPageListener: PadWhiteBoard.AddPageListener = object : PadWhiteBoard.AddPageListener {
        override fun onAddFirst(manager: PanelManager) {
            // Inserts at the front and passes the current page as the reference page. With no
            // current page, nothing is added.
            val page = manager.currentPage ?: return
            addPage(manager, 0, 0, page)
        }

        override fun onAddLast(manager: PanelManager) {
            // With 5 pages, index is 4, the reference is page 4 and the new page goes to position
            // 5. If getPage returns null, nothing is added.
            val index = manager.pageCount() - 1
            val lastPage = manager.getPage(index) ?: return
            addPage(manager, index, index + 1, lastPage)
        }

        // Long-press variants call the two-argument addPage with only a position.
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
    private var hvToolbarMode: HvToolbarMode? = null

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
    /**
     * Two, three and four fingers map to the user's fingerTap2, fingerTap3 and fingerTap4
     * settings. Any other finger count, or missing user data, returns false.
     */
    private val multiTabListener: PanelManager.MultiTapListener = object : PanelManager.MultiTapListener {
        override fun canHandleTap(manager: PanelManager, fingerCoint: Int): Boolean {
            return when (fingerCoint) {
                // canHandleTap passes false, so Key is only asked whether the setting can be
                // handled and nothing is run.
                2 -> mUserData?.let { Key.handleDoubleClickFunction(this@PadActivity, it.fingerTap2, false) } ?: false
                3 -> mUserData?.let { Key.handleDoubleClickFunction(this@PadActivity, it.fingerTap3, false) } ?: false
                4 -> mUserData?.let { Key.handleDoubleClickFunction(this@PadActivity, it.fingerTap4, false) } ?: false
                else -> false
            }
        }

        override fun onTapListener(manager: PanelManager, fingerCount: Int): Boolean {
            when (fingerCount) {
                // onTapListener passes true, so the configured function is run and its result is
                // returned.
                2 -> mUserData?.let { return Key.handleDoubleClickFunction(this@PadActivity, it.fingerTap2, true) }
                3 -> mUserData?.let { return Key.handleDoubleClickFunction(this@PadActivity, it.fingerTap3, true) }
                4 -> mUserData?.let { return Key.handleDoubleClickFunction(this@PadActivity, it.fingerTap4, true) }
            }
            return false
        }
    }

    private val onTouchListener: PanelManager.OnTouchListener
    var dragingNotePath = ""

    /**
     * Ignores page changes from any panel except the activated one.
     */
    private val onPageChangeListener = PanelManager.OnPageChangedListener { manager, pageIndex ->
        if (manager === getActivatedPanelManager()) {
            XLog.dbg("onPageChange: dismiss popup windows")
            popupWindowsDismiss()
            notePageAdapater?.also {
                // Resets the group index and stops both scroll kinds before onPageChanged, so the
                // preview list does not keep moving toward the old page.
                groupPageIndex = -1
                pagePreviewList.stopScroll()
                pagePreviewList.stopMyScroll()
                it.onPageChanged()
            }
        }
    }
    private val onActionChangedListener = PanelManager.OnActionChangedListener { manager, newAction, flag ->

        if (manager === getActivatedPanelManager()) {
            // The history view is refreshed for these six actions, and only for the activated
            // panel manager.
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
            // Adapter updates use a separate check, mModel.currentPanelManager, which can differ
            // from the activated manager checked above.
            if (manager !== mModel.currentPanelManager) {
                return@OnActionChangedListener
            }
            if (newAction == PanelManager.ACTION_CHANGE || newAction == PanelManager.ACTION_CHANGE_BACKGROUND ||
                    newAction == PanelManager.ACTION_BOOKMARK) {
                // For change, background and bookmark actions, the flag holds the page index. An
                // index outside 0 until itemCount, such as -1 or 12 with 12 items, is skipped.
                val index = flag
                if (index in 0 until it.itemCount) {
                    it.notifyItemChanged(index)
                }
            } else if (newAction == PanelManager.ACTION_ADD_ITEMS) {
                // Adding or removing items can shift every position, so the whole list is
                // refreshed and the group index is reset.
                groupPageIndex = -1
                it.notifyDataSetChanged()
            } else if (newAction == PanelManager.ACTION_REMOVE_ITEMS) {
                groupPageIndex = -1
                it.notifyDataSetChanged()
            }

        }
    }
    private val onLayerChangedListener: LayerChangedListener = object : LayerChangedListener {
        override fun onLayerChanged() {
            // Layer changes are posted to the UI thread before page buttons update their layer
            // display.
            Utils.runInUIThread { pageButtons.notifyLayers(false) }
        }
    }
    private val pageButtons: PageButtons = PageButtons(this)
    private lateinit var menuItemList: List<View>
    private lateinit var eraseSizeList: List<View>
    /**
     * These are declared as read-only Lists, but the values are ArrayLists.
     */
    private val penColorViews: List<SvgView> = ArrayList()
    private val shapeColorViews: List<SvgView> = ArrayList()
    private val fillColorViews: List<SvgView> = ArrayList()
    /**
     * Both arrays start empty.
     */
    private var shapeIds = IntArray(0)

    private var shapeTypes = IntArray(0)
    private var pdfPath: String? = null
    var jpgPath = ""
    var lastExportPdfRange = ""

    protected val penSettings: PenSettings = PenSettings(this)

    private var penBoxGuideTime = -1
    private var penWidth = 0f
    private val penBoxUtils = PenBox(this)
    private val onSelectListener: PadWhiteBoard.OnSelectListener
    private val mCaptureRect = Rect()
    private val floatingCapture = FloatingCapture(this)
    private var penType: PanelManager.PenType? = null
    private val mHandle: NoteHandler = NoteHandler(this)
    private var pageMenuMode: PageMenuMode? = null
    /** page list size */
    private var pageListSpanCount = 0

    private val changePageListAdapterTime: Int = 30
    private var showPageDisplayComplex = true
    /**
     * Holds the pages selected in the page menu.
     */
    private val selectPages: ArrayList<Page> = ArrayList()
    private val audioManager: AudioManager = AudioManager.instance
    /**
     * The page list starts with zero side spacing on every edge.
     */
    private val sideSpaceItemDecoration: SideSpaceItemDecoration = SideSpaceItemDecoration(0, 0, 0, 0)
    private var preScale = 0f

    private var pagePreview: PagePreview? = null
    private var normalSystemUiFlag = 0

    /**
     * ROOT_DIR is read from PanelManager.getStorageDirectory on each access and is never cached.
     */
    companion object {
        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }
    enum class HvToolbarMode {
        free, left, right, bottom,
        nc, fixed_left, fixed_right
    }
    /**
     * pageMenuMode holds one of these values. The search and notes modes keep the mode-change
     * listener from fully refreshing the adapter of a manual-page panel.
     */
    enum class PageMenuMode {
        pageList, pageExtend,
        notes, search, bookmark, catalog
    }
}
