/*
 * Holds the views, dialogs, listeners and lazily built helpers of a note drawing screen, and hands
 * almost every one of them out through a getter so that feature helpers such as PenBox,
 * PagePreview, History and SplitPanelManager can reach the activity's state. Nullable view fields
 * start as null and stay null until assigned, so every caller of their getters must handle null.
 * The Lazy delegates look up views, inflate view stubs or build helpers on their first read, and
 * then return the same instance on every later read. The multi-tap listener maps two-, three- and
 * four-finger taps to the user's configured tap actions through Key.handleDoubleClickFunction.
 */
package com.obtenor.draw

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.activity.ZoomService
import com.obtenor.draw.adapter.SettingsMenuAdapter
import com.obtenor.draw.dialog.MissPdfDialog
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.padActivityFeatures.History
import com.obtenor.draw.padActivityFeatures.Key
import com.obtenor.draw.padActivityFeatures.PagePreview
import com.obtenor.draw.padActivityFeatures.Panel
import com.obtenor.draw.padActivityFeatures.PenBox
import com.obtenor.draw.padActivityFeatures.SplitPanelManager
import com.obtenor.draw.tools.TextMenuTool
import com.obtenor.draw.transfers.TransfersDialog
import com.obtenor.draw.views.ItemTouchHelper
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.draw.views.adapter.SideSpaceItemDecoration
import com.obtenor.draw.views.adapter.WrapContentGridLayoutManager
import com.obtenor.paint.listener.LayerChangedListener
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelUserManager
import com.obtenor.paint.core.NoteChangeListeners
import com.obtenor.paint.core.Page
import com.obtenor.paint.utils.visible
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import com.unnamed.b.atv.view.AndroidTreeView
import java.util.ArrayList

/**
 * The two Sensors Data annotations exclude this activity from that SDK's automatic click and
 * screen-view tracking, and the SuppressLint entry silences the lint warning for touch listeners
 * that do not call performClick.
 */
@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {
    /**
     * Every nullable view, dialog and window field below starts as null and is only read through
     * the getters further down, so a reader must expect null until the field is assigned.
     */
    private var mMoreLayout: View? = null
    private var mPageToolsView: ViewGroup? = null
    private var mPasteView: View? = null
    private var mPdfCancel: SvgView? = null
    private var mPdfName: EditText? = null
    private var mPdfPath: EditText? = null
    private var mPenSettingsView: ViewGroup? = null
    private var mPrevPageMoveX = 0f
    private var mPrevPageMoveY = 0f
    private var mPrevPageView: SvgView? = null
    private var mQrBitmap: Bitmap? = null
    private var mQrPasswordEditor: EditText? = null
    private var mQrPasswordLayout: View? = null
    private var mQrSetPasswordWindow: PopupWindow? = null
    private var mQrShowPassword: ImageView? = null
    private var mReadFilePermission = false
    private var mRedoView: SvgView? = null
    internal var mRoot: ViewGroup? = null
    private var mScaleEditDialog: Dialog? = null
    private var mScaleHint: ViewGroup? = null
    private var mScaleHintHideAnimation: ValueAnimator? = null
    private var mScaleLock: SvgView? = null
    private var mScaleReset: TextView? = null
    private var mScaleSelect: SvgView? = null
    private var mScaleText: TextView? = null
    private var mSelection: View? = null
    private var mShapeButton: View? = null
    private var mShapeList: RecyclerView? = null
    private var mShapeListView: ViewGroup? = null
    private var mUndoView: SvgView? = null
    private var manualTurnPage = false
    private var markPenView: SvgView? = null
    private var mfileDir: EditText? = null
    private var mfileName: EditText? = null
    private var missPdfDialog: MissPdfDialog? = null
    private var modeEraseMaterial: View? = null
    private var modeEraseSize: View? = null
    private var noteCatalogTree: AndroidTreeView? = null
    private var noteCatalogView: ViewGroup? = null
    private var notePagesItemHelperCallback: ItemHelperCallback? = null
    private var noteRestored = false
    private var pageBookmarks: View? = null
    private var pageCopy: SvgView? = null
    private var pageDelete: SvgView? = null
    private var pageListMinWidth = 0f
    private var pageListMoveDownWidth = 0f
    private var pageListMoveDownX = 0f
    private var pageListMoveDownY = 0f
    private var pageListViewLayout: View? = null
    private var pageListWidth = 0f
    private var pageMenuHistoryNotes: View? = null
    private var pageMenuPageExtend: View? = null
    private var pageMenuPageList: View? = null
    private var pageMenuPageNotes: View? = null
    private var pageMenuPageSearch: View? = null
    private var pageMenuPathView: TextView? = null
    private var pageMenuSecondBar: View? = null
    private var pageNoteCatalog: View? = null
    private var pagePaste: SvgView? = null
    private var pagePreviewItemTouchHelper: ItemTouchHelper? = null
    private var pageScaleMin = 0
    private var pagesOperation: SvgView? = null
    private var penBox: PenBoxLayout? = null
    private var penBoxBase: LinearLayout? = null
    private var penColorDialog: Dialog? = null
    private var penColorsWindow: View? = null
    private var penLargeView: SvgView? = null
    private var penLayout: ViewGroup? = null
    private var penMediumView: SvgView? = null
    private var penSmallView: SvgView? = null
    private var penViewGroup: ViewGroup? = null
    //pen width
    private lateinit var penWidthDialog: Dialog
    private var pencilView: SvgView? = null
    private var previewButton: View? = null
    private var previewList: RecyclerView? = null
    private var previewPageIsOut = false
    private var qrDialog: AlertDialog? = null
    private var searchView: EditText? = null
    private var shapePenView: SvgView? = null
    private var splitLineDown = 0f
    private var steelPenView: SvgView? = null
    private var textMenuTool: TextMenuTool? = null
    private var toast: Toast? = null
    private var tvNoteName: TextView? = null
    /**
     * The screen size fields start at 1920 and 1080 and keep those values until they are
     * reassigned, and getMScreenWidth and getMScreenHeight return whatever values are current.
     */
    private var mScreenWidth = 1920
    private var mScreenHeight = 1080
    private var mQrPassword: String? = null
    private var mWidth = 0
    /**
     * These listener vals have no initializer on their declaration, so Kotlin requires each one to
     * be assigned during construction before it can be read, and their getters then return them as
     * non-null.
     */
    private val onPenColorChangedListener: PanelManager.OnPenColorChangedListener
    private val onNoteChangedListener: NoteChangeListeners.OnNoteChangedListener
    private val onModeChangedListener: PanelManager.OnModeChangedListener
    /**
     * The settings menu adapter is built only on the first call of getSettingsMenuAdapter, and
     * every later call returns that same adapter.
     */
    private val settingsMenuAdapterDelegate: Lazy<SettingsMenuAdapter> = lazy { SettingsMenuAdapter(this) }
    /**
     * This manager is created while the activity object is being constructed, before any lifecycle
     * callback runs, so at that moment every nullable view field of this class is still null.
     */
    private val splitPanelManager: SplitPanelManager = SplitPanelManager(this)
    private val multiTabListener: PanelManager.MultiTapListener = object : PanelManager.MultiTapListener {
        // The flag passed as false asks whether a tap can be handled without acting on it. For
        // example, a three-finger tap with user data present returns
        // handleDoubleClickFunction(fingerTap3, false), while a five-finger tap, or any tap while
        // mUserData is null, returns false.
        override fun canHandleTap(manager: PanelManager, fingerCoint: Int): Boolean {
            return when (fingerCoint) {
                2 -> mUserData?.let { Key.handleDoubleClickFunction(this@PadActivity, it.fingerTap2, false) } ?: false
                3 -> mUserData?.let { Key.handleDoubleClickFunction(this@PadActivity, it.fingerTap3, false) } ?: false
                4 -> mUserData?.let { Key.handleDoubleClickFunction(this@PadActivity, it.fingerTap4, false) } ?: false
                else -> false
            }
        }

        // This method uses the same finger-to-setting mapping as canHandleTap but passes true.
        // When mUserData is null the let block is skipped, the when statement falls through and
        // the method returns false, and any finger count other than 2, 3 or 4 also ends at that
        // return.
        override fun onTapListener(manager: PanelManager, fingerCount: Int): Boolean {
            when (fingerCount) {
                2 -> mUserData?.let { return Key.handleDoubleClickFunction(this@PadActivity, it.fingerTap2, true) }
                3 -> mUserData?.let { return Key.handleDoubleClickFunction(this@PadActivity, it.fingerTap3, true) }
                4 -> mUserData?.let { return Key.handleDoubleClickFunction(this@PadActivity, it.fingerTap4, true) }
            }
            return false
        }
    }
    private val onTouchListener: PanelManager.OnTouchListener
    private val onPageChangeListener: PanelManager.OnPageChangedListener
    private val onActionChangedListener: PanelManager.OnActionChangedListener
    private val onLayerChangedListener: LayerChangedListener
    private var menuItemList: List<View>? = null
    /**
     * Both color view lists are declared with the read-only List type, so holders of the getter
     * results cannot add views through that type.
     */
    private val penColorViews: List<SvgView> = ArrayList()
    private val shapeColorViews: List<SvgView> = ArrayList()
    private var shapeIds: IntArray? = null
    private var shapeTypes: IntArray? = null
    private var pdfPath: String? = null
    private var penBoxGuideTime = 0
    /**
     * Like splitPanelManager, this helper receives the activity during construction, so its
     * constructor runs before any view field has been assigned.
     */
    private val penBoxUtils: PenBox = PenBox(this)
    /**
     * This listener forwards the selection state to textMenuTool and does nothing while that tool
     * is null.
     */
    private val onSelectListener: PadWhiteBoard.OnSelectListener = object : PadWhiteBoard.OnSelectListener {
        override fun onSelected(isSelected: Boolean) {
            textMenuTool?.onSelected(isSelected)
        }
    }
    private var penType: PanelManager.PenType? = null
    /**
     * This delegate is declared without an initializer, so it must be assigned during
     * construction, and getNotePageLayout reads its value.
     */
    private val notePageLayoutDelegate: Lazy<ViewGroup>
    /**
     * The page menu mode is null until a mode is chosen, and getPageMenuMode returns that null.
     */
    private var pageMenuMode: PageMenuMode? = null
    private var pageListSpanCount = 0
    //页面搜索布局委派
    private val pageMenuSearchLayoutDelegate: Lazy<View> = lazy { findViewById<View>(R.id.search_layout) }
    private val pageMenuPathLayoutDelegate: Lazy<View> = lazy { findViewById<View>(R.id.note_path_layout) }
    private var showPageDisplayComplex = false
    /**
     * Each animation is loaded from its resource once, on first read, and the same Animation
     * object is returned on every later read.
     */
    private val slideInAnimatorDelegate: Lazy<Animation> = lazy { AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left) }
    private val slideOutAnimatorDelegate: Lazy<Animation> = lazy { AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left) }
    /**
     * This is a single mutable list, and getSelectPages returns it directly, so every helper that
     * adds or removes pages changes the same selection.
     */
    private val selectPages: ArrayList<Page> = ArrayList()
    /**
     * The first read inflates the history view stub, finds the history layout and hides it with
     * GONE, so the layout must be made visible explicitly before it shows. Later reads return the
     * same hidden-or-shown layout without inflating again.
     */
    private val noteHistoryLayoutDelegate: Lazy<ViewGroup> = lazy {
        inflateViewStub(this, R.id.vs_history_layout)
        findViewById<ViewGroup>(R.id.layout_list_history).also {
            it.visibility = View.GONE
        }
    }
    /**
     * A single decoration instance is created here and returned by getSideSpaceItemDecoration, so
     * all users share its settings.
     */
    private val sideSpaceItemDecoration: SideSpaceItemDecoration = SideSpaceItemDecoration(0, 0, 0, 0)
    private var preScale = 0f
    private var pagePreview: PagePreview? = null
    /**
     * The first read inflates the page list stub, finds the preview RecyclerView and then calls
     * pagePreview!!.initPagePreviewList(). pagePreview must therefore be assigned before the first
     * call of getPagePreviewList, or the !! throws a NullPointerException.
     */
    private val pagePreviewListDelegate: Lazy<RecyclerView> = lazy {
        inflateViewStub(this, R.id.vs_pagelist_layout)
        findViewById<RecyclerView>(R.id.preview_list).also {
            pagePreview!!.initPagePreviewList()
        }
    }
    private var normalSystemUiFlag = 0

    /**
     * These are the six modes the page menu can take. A mode is stored in pageMenuMode, which is
     * null while no mode is set.
     */
    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        catalog
    }

    /**
     * The getters from here on return the stored field or delegate value itself, so a caller that
     * changes a returned view, list or dialog changes this activity's state directly.
     */
    fun getMPageToolsView(): ViewGroup? {
        return mPageToolsView
    }

    fun getMPasteView(): View? {
        return mPasteView
    }

    fun getMPdfCancel(): SvgView? {
        return mPdfCancel
    }

    fun getMPdfName(): EditText? {
        return mPdfName
    }

    fun getMPdfPath(): EditText? {
        return mPdfPath
    }

    fun getMPenSettingsView(): ViewGroup? {
        return mPenSettingsView
    }

    fun getMPrevPageMoveX(): Float {
        return mPrevPageMoveX
    }

    fun getMPrevPageMoveY(): Float {
        return mPrevPageMoveY
    }

    fun getMPrevPageView(): SvgView? {
        return mPrevPageView
    }

    fun getMQrBitmap(): Bitmap? {
        return mQrBitmap
    }

    fun getMQrPassword(): String? {
        return mQrPassword
    }

    fun getMQrPasswordEditor(): EditText? {
        return mQrPasswordEditor
    }

    fun getMQrPasswordLayout(): View? {
        return mQrPasswordLayout
    }

    fun getMQrSetPasswordWindow(): PopupWindow? {
        return mQrSetPasswordWindow
    }

    fun getMQrShowPassword(): ImageView? {
        return mQrShowPassword
    }

    fun getMReadFilePermission(): Boolean {
        return mReadFilePermission
    }

    fun getMRedoView(): SvgView? {
        return mRedoView
    }

    fun getMScaleEditDialog(): Dialog? {
        return mScaleEditDialog
    }

    fun getMScaleHint(): ViewGroup? {
        return mScaleHint
    }

    fun getMScaleHintHideAnimation(): ValueAnimator? {
        return mScaleHintHideAnimation
    }

    fun getMScaleLock(): SvgView? {
        return mScaleLock
    }

    fun getMScaleReset(): TextView? {
        return mScaleReset
    }

    fun getMScaleSelect(): SvgView? {
        return mScaleSelect
    }

    fun getMScaleText(): TextView? {
        return mScaleText
    }

    fun getMScreenHeight(): Int {
        return mScreenHeight
    }

    fun getMScreenWidth(): Int {
        return mScreenWidth
    }

    fun getMSelection(): View? {
        return mSelection
    }

    fun getMShapeButton(): View? {
        return mShapeButton
    }

    fun getMShapeList(): RecyclerView? {
        return mShapeList
    }

    fun getMShapeListView(): ViewGroup? {
        return mShapeListView
    }

    fun getMUndoView(): SvgView? {
        return mUndoView
    }

    fun getMWidth(): Int {
        return mWidth
    }

    fun getManualTurnPage(): Boolean {
        return manualTurnPage
    }

    fun getMarkPenView(): SvgView? {
        return markPenView
    }

    fun getMenuItemList(): List<View>? {
        return menuItemList
    }

    fun getMfileDir(): EditText? {
        return mfileDir
    }

    fun getMfileName(): EditText? {
        return mfileName
    }

    fun getMissPdfDialog(): MissPdfDialog? {
        return missPdfDialog
    }

    fun getModeEraseMaterial(): View? {
        return modeEraseMaterial
    }

    fun getModeEraseSize(): View? {
        return modeEraseSize
    }

    /**
     * Despite its name, this getter returns the mMoreLayout view rather than a window object.
     */
    fun getMoreWindow(): View? {
        return mMoreLayout
    }

    fun getMultiTabListener(): PanelManager.MultiTapListener {
        return multiTabListener
    }

    fun getNormalSystemUiFlag(): Int {
        return normalSystemUiFlag
    }

    fun getNoteCatalogTree(): AndroidTreeView? {
        return noteCatalogTree
    }

    fun getNoteCatalogView(): ViewGroup? {
        return noteCatalogView
    }

    /**
     * The first call inflates the history stub as a side effect, through
     * noteHistoryLayoutDelegate.
     */
    fun getNoteHistoryLayout(): ViewGroup {
        return noteHistoryLayoutDelegate.value
    }

    /**
     * This reads through pagePreview!!, so it throws a NullPointerException if it is called while
     * pagePreview is still null.
     */
    fun getNotePageAdapater(): NotePageAdapater {
        return pagePreview!!.notePageAdapater
    }

    fun getNotePageLayout(): ViewGroup {
        return notePageLayoutDelegate.value
    }

    fun getNotePagesItemHelperCallback(): ItemHelperCallback? {
        return notePagesItemHelperCallback
    }

    fun getNoteRestored(): Boolean {
        return noteRestored
    }

    fun getOnActionChangedListener(): PanelManager.OnActionChangedListener {
        return onActionChangedListener
    }

    fun getOnLayerChangedListener(): LayerChangedListener {
        return onLayerChangedListener
    }

    fun getOnModeChangedListener(): PanelManager.OnModeChangedListener {
        return onModeChangedListener
    }

    fun getOnNoteChangedListener(): NoteChangeListeners.OnNoteChangedListener {
        return onNoteChangedListener
    }

    fun getOnPageChangeListener(): PanelManager.OnPageChangedListener {
        return onPageChangeListener
    }

    fun getOnPenColorChangedListener(): PanelManager.OnPenColorChangedListener {
        return onPenColorChangedListener
    }

    fun getOnSelectListener(): PadWhiteBoard.OnSelectListener {
        return onSelectListener
    }

    fun getOnTouchListener(): PanelManager.OnTouchListener {
        return onTouchListener
    }

    fun getPageBookmarks(): View? {
        return pageBookmarks
    }

    fun getPageCopy(): SvgView? {
        return pageCopy
    }

    fun getPageDelete(): SvgView? {
        return pageDelete
    }

    fun getPageListMinWidth(): Float {
        return pageListMinWidth
    }

    fun getPageListMoveDownWidth(): Float {
        return pageListMoveDownWidth
    }

    fun getPageListMoveDownX(): Float {
        return pageListMoveDownX
    }

    fun getPageListMoveDownY(): Float {
        return pageListMoveDownY
    }

    fun getPageListSpanCount(): Int {
        return pageListSpanCount
    }

    fun getPageListViewLayout(): View? {
        return pageListViewLayout
    }

    fun getPageListWidth(): Float {
        return pageListWidth
    }

    fun getPageMenuHistoryNotes(): View? {
        return pageMenuHistoryNotes
    }

    fun getPageMenuMode(): PageMenuMode? {
        return pageMenuMode
    }

    fun getPageMenuPageExtend(): View? {
        return pageMenuPageExtend
    }

    fun getPageMenuPageList(): View? {
        return pageMenuPageList
    }

    fun getPageMenuPageNotes(): View? {
        return pageMenuPageNotes
    }

    fun getPageMenuPageSearch(): View? {
        return pageMenuPageSearch
    }

    fun getPageMenuPathLayout(): View {
        return pageMenuPathLayoutDelegate.value
    }

    fun getPageMenuPathView(): TextView? {
        return pageMenuPathView
    }

    fun getPageMenuSearchLayout(): View {
        return pageMenuSearchLayoutDelegate.value
    }

    fun getPageMenuSecondBar(): View? {
        return pageMenuSecondBar
    }

    fun getPageNoteCatalog(): View? {
        return pageNoteCatalog
    }

    fun getPagePaste(): SvgView? {
        return pagePaste
    }

    fun getPagePreview(): PagePreview? {
        return pagePreview
    }

    fun getPagePreviewItemTouchHelper(): ItemTouchHelper? {
        return pagePreviewItemTouchHelper
    }

    /**
     * Like getNotePageAdapater, this goes through pagePreview!! and fails in the same way while
     * pagePreview is null.
     */
    fun getPagePreviewLayoutManager(): WrapContentGridLayoutManager {
        return pagePreview!!.pagePreviewLayoutManager
    }

    /**
     * The first call inflates the page list stub and initializes the list through pagePreview, and
     * later calls return the same RecyclerView.
     */
    fun getPagePreviewList(): RecyclerView {
        return pagePreviewListDelegate.value
    }

    fun getPageScaleMin(): Int {
        return pageScaleMin
    }

    fun getPagesOperation(): SvgView? {
        return pagesOperation
    }

    /**
     * This returns the stored path string, whereas getPdfPathView and getMPdfPath both return the
     * mPdfPath EditText.
     */
    fun getPdfPath(): String? {
        return pdfPath
    }

    fun getPdfPathView(): EditText? {
        return mPdfPath
    }

    fun getPenBox(): PenBoxLayout? {
        return penBox
    }

    fun getPenBoxBase(): LinearLayout? {
        return penBoxBase
    }

    fun getPenBoxGuideTime(): Int {
        return penBoxGuideTime
    }

    fun getPenBoxUtils(): PenBox {
        return penBoxUtils
    }

    fun getPenColorDialog(): Dialog? {
        return penColorDialog
    }

    fun getPenColorViews(): List<SvgView> {
        return penColorViews
    }

    fun getPenColorsWindow(): View? {
        return penColorsWindow
    }

    fun getPenLargeView(): SvgView? {
        return penLargeView
    }

    fun getPenLayout(): ViewGroup? {
        return penLayout
    }

    fun getPenMediumView(): SvgView? {
        return penMediumView
    }

    fun getPenSmallView(): SvgView? {
        return penSmallView
    }

    fun getPenType(): PanelManager.PenType? {
        return penType
    }

    fun getPenViewGroup(): ViewGroup? {
        return penViewGroup
    }

    /**
     * penWidthDialog is lateinit, so calling this before the dialog is assigned throws an
     * UninitializedPropertyAccessException even though the return type is nullable.
     */
    fun getPenWidthDialog(): Dialog? {
        return penWidthDialog
    }

    fun getPencilView(): SvgView? {
        return pencilView
    }

    fun getPreScale(): Float {
        return preScale
    }

    fun getPreviewButton(): View? {
        return previewButton
    }

    fun getPreviewList(): RecyclerView? {
        return previewList
    }

    fun getPreviewPageIsOut(): Boolean {
        return previewPageIsOut
    }

    fun getQrDialog(): AlertDialog? {
        return qrDialog
    }

    /**
     * This returns mRoot, which the zoom service delegate reads with !! when it builds its
     * ZoomService.
     */
    fun getRootView(): ViewGroup? {
        return mRoot
    }

    fun getSearchView(): EditText? {
        return searchView
    }

    /**
     * This returns the live selection list itself, not a copy.
     */
    fun getSelectPages(): ArrayList<Page> {
        return selectPages
    }

    fun getSettingsMenuAdapter(): SettingsMenuAdapter {
        return settingsMenuAdapterDelegate.value
    }

    fun getShapeColorViews(): List<SvgView> {
        return shapeColorViews
    }

    fun getShapeIds(): IntArray? {
        return shapeIds
    }

    fun getShapePenView(): SvgView? {
        return shapePenView
    }

    fun getShapeTypes(): IntArray? {
        return shapeTypes
    }

    fun getShowPageDisplayComplex(): Boolean {
        return showPageDisplayComplex
    }

    fun getSideSpaceItemDecoration(): SideSpaceItemDecoration {
        return sideSpaceItemDecoration
    }

    /**
     * Both slide getters load their animation on the first call only and share that one Animation
     * instance after that.
     */
    fun getSlideInAnimator(): Animation {
        return slideInAnimatorDelegate.value
    }

    fun getSlideOutAnimator(): Animation {
        return slideOutAnimatorDelegate.value
    }

    fun getSplitLineDown(): Float {
        return splitLineDown
    }

    fun getSplitPanelManager(): SplitPanelManager {
        return splitPanelManager
    }

    fun getSteelPenView(): SvgView? {
        return steelPenView
    }

    internal fun getTextMenuTool(): TextMenuTool? {
        return textMenuTool
    }

    fun getToast(): Toast? {
        return toast
    }

    fun getTransfersDialog(): TransfersDialog? {
        return transfersDialog
    }

    fun getTvNoteName(): TextView? {
        return tvNoteName
    }

    fun getUrl(): String? {
        return url
    }

    fun getUserDragging(): Boolean {
        return userDragging
    }

    fun getUserLoginListener(): PanelUserManager.UserLoginListener {
        return userLoginListener
    }

    fun getViewCapture(): View? {
        return viewCapture
    }

    /**
     * The delegate is typed Lazy<*>, so its value is cast to ZoomService here. The first call
     * builds the service and requires getRootView() to be non-null at that moment.
     */
    fun getZoomService(): ZoomService {
        return zoomServiceDelegate.value as ZoomService
    }

    fun isHistoryShow(): Boolean {
        return isHistoryShow
    }

    fun isPreviewShow(): Boolean {
        return isPreviewShow
    }
    /**
     * The service is built on first read with this activity and the root view, and getRootView()!!
     * throws a NullPointerException if mRoot is still null at that point.
     */
    private val zoomServiceDelegate: Lazy<*> = lazy { ZoomService(this, getRootView()!!) }
    /**
     * The hv delegates are typed Lazy<*>, so a reader must cast each value to its view type, as
     * getZoomService does. Each one runs findViewById only on its first read, so that read must
     * come after the matching views exist.
     */
    private val hvToolbarLineDelegate: Lazy<*> = lazy { findViewById<View>(R.id.hv_toolbar_line) }
    private val hvToolbarDelegate: Lazy<*> = lazy { findViewById<LinearLayout>(R.id.hv_toolbar) }
    private val hvScrollViewDelegate: Lazy<*> = lazy { findViewById<ViewGroup>(R.id.hv_scroll_view) }
    private val hvHorizontalScrollViewDelegate: Lazy<*> = lazy { findViewById<ViewGroup>(R.id.hv_horizontal_scroll_view) }
    private val hvLinearLayoutDelegate: Lazy<*> = lazy { findViewById<LinearLayout>(R.id.hv_linear_layout) }
    /**
     * The first read inflates the same history stub that noteHistoryLayoutDelegate uses, finds the
     * history RecyclerView and then runs History.initHistoryLayout for this activity once. Later
     * reads return the same list without initializing it again.
     */
    private val historyNotesListDelegate: Lazy<*> = lazy {
        inflateViewStub(this, R.id.vs_history_layout)
        findViewById<RecyclerView>(R.id.history_list).also {
            History.initHistoryLayout(this@PadActivity)
        }
    }
}
