package com.obtenor.draw

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Handler
import android.provider.Settings
import android.util.ArrayMap
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.recyclerview.widget.RecyclerView
import com.hitomi.cmlibrary.CircleMenu
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.CustomPenColorAdapter
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.dialog.MissPdfDialog
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.padActivityFeatures.ActivityResult
import com.obtenor.draw.padActivityFeatures.Cloud
import com.obtenor.draw.padActivityFeatures.CustomToolAction
import com.obtenor.draw.padActivityFeatures.EraserUtils
import com.obtenor.draw.padActivityFeatures.FloatingCapture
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
import com.obtenor.draw.tools.TextMenuTool
import com.obtenor.draw.transfers.TransfersDialog
import com.obtenor.draw.views.CatagoryTreeItem
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.ItemTouchHelper
import com.obtenor.draw.views.SavePanelDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.draw.views.adapter.SideSpaceItemDecoration
import com.obtenor.meetingpad.core.file.model.FileInfo
import com.obtenor.paint.listener.LayerChangedListener
import com.obtenor.paint.core.Note
import com.obtenor.paint.core.NoteChangeNotifier
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelUserManager
import com.richpath.RichPath
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import com.unnamed.b.atv.view.AndroidTreeView
import com.zhouyou.view.seekbar.SignSeekBar

import h.a0

/**
 * Exempts this activity's screen views and view clicks from the analytics SDK's automatic
 * tracking.
 */
@SensorsDataIgnoreTrackAppViewScreen
@SensorsDataIgnoreTrackAppClick
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {
    companion object {
        val defaultPenColorPickerSpanCount = 7
        /**
         * Preference keys are stored under their string value, not the constant name. Editing a
         * value orphans whatever was already saved under the old key.
         */
        const val PREFERENCES_NOTE_SINGED = "noteSigned"
        const val PREFERENCES_NOTE_PAGE_SLIDE_DEMO = "notePaegSlideDemo"
        /**
         * Separator sign. A field joined with it that itself contains "~" would split into extra
         * parts.
         */
        const val SIGN_SPLIT = "~"

        const val VERSION_CODE = "version_code"

        /** activity result for start local picture selector */
        const val ACTIVITY_RESULT_PICTURE = 1

        /** activity result for start note selector */
        const val ACTIVITY_RESULT_NOTE = 2

        /**
         * The request codes in this companion object (1 to 12, 14, 3003, 1011 to 1013 and 1015)
         * are all distinct, so a returned code maps back to one request. New codes must stay clear
         * of these.
         */
        const val ACTIVITY_RESULT_MEETING = 10
        const val ACTIVITY_RESULT_SETTINGS = 11
        const val ACTIVITY_IMPORT_NOTE_PACKAGE = 12
        const val ACTIVITY_RESULT_GOOGLE_LOGIN = 3003

        /** activity result for start local files selector */
        const val ACTIVITY_SELECTOR_PATH = 3

        /** activity result for convert note to PDF file */
        const val ACTIVITY_SELECTOR_PDF_PATH = 4

        /** activity result for convert note to Image file */
        const val ACTIVITY_SELECTOR_JPG_PATH = 5

        const val ACTIVITY_RESULT_GIF = 14

        const val ACTIVITY_RESULT_ALL_NCC = 7

        private const val SAVE_NOTE_ACTION_COUNT = 100

        /**
         * Keys into the saved-state Bundle. If a string is renamed, a recreated activity reads
         * nothing back for that entry.
         */
        private const val SAVE_BUNDLE_PEN_TYPE = "save_pen_width"
        private const val SAVE_BUNDLE_PEN_COLOR_INDEX = "save_pen_color_index"
        private const val SAVE_BUNDLE_PEN_WIDTH = "save_pen_width"
        private const val SAVE_BUNDLE_PEN_COLOR = "save_pen_color"
        const val SAVE_TEMPLATE = "template"
        const val SAVE_TEMPLATE_PATH = "template_path"
        const val SAVE_READ_MODE = "read_mode"
        private const val SAVE_BUNDLE_STATE = "saveState"

        const val USER_PACKAGE_EVENT = "user.package.event"
        const val USER_PACKAGE_EVENT_KEY = "event"
        /**
         * Broadcast action strings are matched by value. Changing one breaks any sender that still
         * uses the old string.
         */
        const val NOTE_OPEN_NOTE = "com.britefen.open_note"
        const val NOTE_OPEN_LINKER_IN_WINDOW = "com.britefen.open_linker_in_window"
        const val NOTE_CAPTURE_DONE = "com.britefen.capture_done"
        const val NOTE_MESSAGE_CAPTURE = "com.britefen.note_capture"
        const val NOTE_SETTING_SET = "com.britefen.settings_set"

        /**
         * Stylus double-click broadcast actions sent by the device. Matching is on the string
         * value, so the value must stay verbatim; only the Kotlin name may change.
         */
        const val NOTE_HONOR_PEN_DOUBLE_CLICK = "com.hihonor.stylus.action.STYLUS_DOUBLE_CLICK"
        const val NOTE_OPPO_PEN_DOUBLE_CLICK = "com.oplus.ipemanager.action.PENCIL_DOUBLE_CLICK"
        const val NOTE_HUAWEI_PEN_DOUBLE_CLICK = "com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED"

        const val MESSAGE_NOTE_OPEN_LINKER_START = "start_side"
        const val MESSAGE_NOTE_OPEN_LINKER_INFO = "info"

        const val ACTIVITY_RESULT_USER_INFO = 8
        const val ACTIVITY_RESULT_USER_LOGIN = 9

        const val ACTIVITY_RESULT_FILE = 6
        /**
         * These are read as handler delays in milliseconds: 5000 is five seconds and 100 is a
         * tenth of a second. The Long ones pass straight to a Long parameter. The Int ones need
         * toLong(), since Kotlin does not widen Int to Long implicitly.
         */
        const val DELAY_MSG_HIDE_PAGE_BUTTONS = 5000L
        const val DELAY_MSG_HIDE_REDO_BUTTON = 5000
        const val DELAY_MSG_MANUAL_TURN_PAGE = 1000L
        const val DELAY_MSG_SAVE_NOTE = 2000
        const val DELAY_MSG_UPDATE_PAGE_BUTTONS = 100
        const val DELAY_MSG_UPDATE_PAGE_PREVIEW = 1500
        const val EXPORT = "export"
        const val EXPORT_AND_SHARE = "export_and_share"
        const val FILE_INFO = "fileInfo"
        private const val MAC_DEFAULT_INTERFACE = "wlan0"
        private const val MAC_INTERFACE = "wlan0"
        /**
         * Message codes share one what space on the handler, so each must stay distinct. The
         * current values, 0, 2 and 6 to 18, do not collide, and new codes need unused numbers.
         */
        const val MSG_CHECK_NEW_VERSION = 2
        const val MSG_CHECK_ROOM = 0
        const val MSG_CLEAR_OPERATOR = 6
        const val MSG_HIDE_PAGE_BUTTONS = 12
        const val MSG_HIDE_REDO_BUTTON = 13
        const val MSG_HIDE_SCALE_INFO = 17
        const val MSG_HUAWEI_DOUBLE_CLICK = 16
        const val MSG_MANUAL_TURN_PAGE = 14
        const val MSG_PEN_CLICK = 15
        const val MSG_SAVE_NOTE = 9
        const val MSG_SAVE_USER_DATA = 8
        const val MSG_SET_BACKGROUND_COLOR = 7
        const val MSG_SHOW_REDO_BUTTON = 18
        const val MSG_UPDATE_PAGE_BUTTONS = 11
        const val MSG_UPDATE_PAGE_PREVIEW = 10
        const val NITE_WRITER_WIDTH_FACTOR = 4.0f
        const val REQUEST_MEDIA_PROJECTION = 1011
        const val REQUEST_REQUST_OVERLAY_PERMISSION = 1012
        const val REQUEST_REQUST_OVERLAY_PERMISSION_FOR_COLOR_SNAP = 1015
        const val REQUST_LOGIN_HW_DIRVE = 1013
        const val SETTINGS_LOCK = "lock"
        const val SETTINGS_SCALE_LOCK = "scaleLock"
        const val SHARE = "share"
        private const val TEMP_NOTE_FILE_SUFFIX = ".b"
        /**
         * Android system properties whose names start with "persist." are kept across reboots.
         */
        const val TOUCH_SIZE_PROP = "persist.sys.touch_size"
        const val TOUCH_SIZE_SET = "persist.sys.touch_size_set"
        const val TOUCH_STD_SIZE_PROP = "persist.sys.std_touch_size"

        /**
         * Companion vars are shared by every PadActivity instance in the process. A change made by
         * one instance is seen by the next one created.
         */
        var mBucket = "paint"
        var showTextCollection = true

        /**
         * This is a getter, not a stored value: each read calls PanelManager.getStorageDirectory()
         * again, so a change of storage directory is picked up without restarting.
         */
        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }

    /**
     * The constants keep their lower-case names. Enum.valueOf is case-sensitive, so any name
     * looked up must match exactly, and reordering the constants changes their ordinals.
     */
    enum class HvToolbarMode {
        free,
        left,
        right,
        bottom,
        nc,
        fixed_left,
        fixed_right
    }

    /**
     * As with HvToolbarMode, lookups by name are case-sensitive, and the declaration order fixes
     * each constant's ordinal.
     */
    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        catalog
    }

    //inited view items
    private var initedView = false
    private var mCaptureFullWidth = 0
    private var mCaptureFullHeight = 0
    private var fileInfo: FileInfo? = null

    //屏幕尺寸
    private var widthPixels = 0
    private var heightPixels = 0
    private var leftPadding = 0
    private var topPadding = 0

    //pad white board
    lateinit var mRoot: ViewGroup
    /**
     * Reading a lateinit view before it is assigned throws UninitializedPropertyAccessException.
     * initedView records whether the view items have been set up.
     */
    private lateinit var padWhiteBoard: PadWhiteBoard

    private lateinit var navTool: SvgView
    private var navToolMark = true

    private lateinit var pencilView: SvgView
    private lateinit var markPenView: SvgView
    private lateinit var steelPenView: SvgView
    private lateinit var shapePenView: SvgView
    private lateinit var fullScreenView: SvgView
    private lateinit var eraseView: SvgView
    private lateinit var penLayout: ViewGroup

    private var eraseMode = 1
    private lateinit var mPageMoveView: View
    private lateinit var pagePaste: SvgView
    private lateinit var mPasteView: View
    private lateinit var pageDelete: SvgView
    private lateinit var pageCopy: SvgView
    private lateinit var pagesOperation: SvgView

    private lateinit var mPenSettingsView: ViewGroup
    private lateinit var pageBookmarks: View

    private lateinit var layer: SvgView
    private lateinit var cornellView: SvgView
    private lateinit var viewCapture: View
    /**
     * A val, so this single Rect is reused and changed in place. It starts empty, with all edges
     * at 0.
     */
    private val mCaptureRect = Rect()

    /** toolbox */
    private lateinit var penBox: PenBoxLayout

    /** rotation observer */
    private var mRotationObserver: RotationObserver? = null

    /**
     * Watches the system auto-rotate setting. onChange runs on the looper of the Handler passed
     * in, and any change, whether auto-rotate is turned on or off, re-runs enableOrientationSensor
     * for this activity.
     */
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        private var resolver: ContentResolver
        /**
         * notifyForDescendants is false, so only the exact ACCELEROMETER_ROTATION setting URI
         * triggers onChange. Each register call needs a matching unregister. Otherwise the
         * resolver keeps a reference to this observer, and through the inner class to the
         * activity.
         */
        fun register() {
            /** 注册屏幕自动旋转的observer  */
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false,
                this)
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            //开启方向传感器
            enableOrientationSensor(this@PadActivity)
        }

        /**
         * resolver has no initializer, so this block is what assigns it. It runs when the observer
         * is constructed, so register and unregister always find a resolver. The activity's
         * contentResolver must already be available at that point.
         */
        init {
            resolver = contentResolver
        }
    }

    private lateinit var mShapeButton: View
    private lateinit var mTextButton: View
    private lateinit var mUndoView: SvgView
    private lateinit var mRedoView: SvgView
    private lateinit var mNextPageView: SvgView
    private lateinit var mPrevPageView: SvgView
    private lateinit var mSelection: View

    private lateinit var pageNoteCatalog: View

    private var mNoteBroadcastReceiver: PadActivity.NoteActionReceiver? = null

    private var signSeekBar: SignSeekBar? = null
    private val onSelectListener: PadWhiteBoard.OnSelectListener
    private val floatingCapture: FloatingCapture
    private lateinit var lateralMovementResistanceSeekbar: AppCompatSeekBar

    /** 清除墨水按钮 */
    private lateinit var eraserLayout: View

    lateinit var drawBoard1: PadWhiteBoard
    lateinit var drawBoard0: PadWhiteBoard
    /**
     * A Lazy computes its value once, on the first read of .value, and returns the same object
     * afterwards. Nothing behind it is built until that first read.
     */
    private val notePageLayoutDelegate: Lazy<*>
    private var pageMenuMode: PageMenuMode? = null

    /** page list size */
    private var pageListSpanCount = 0

    /** 页面编号输入框 */
    private lateinit var mIndexPageView: EditText

    /** 页面数量 */
    private var mMaxPageView: TextView? = null

    private lateinit var searchView: EditText

    //页面搜索布局委派
    private val pageMenuSearchLayoutDelegate: Lazy<*>

    /** context */
    private var context: Context? = null

    private var mPrevPageMoveX = 0f
    private var mPrevPageMoveY = 0f

    var dragingNotePath: String? = null


    private var cloudSyncView: SvgView? = null //云同步动画加载View
    private var cloudSyncAnimator: e.j.c_2? = null //动画构造
    private var cloudSyncRichPath: RichPath? = null //云同步动画提供
    private var cloudAnimationBuilder: e.j.a? = null //动画构造
    private val cloud: Cloud
    /**
     * Read as an ARGB colour int, 0x00 has alpha 0, so it is fully transparent until reassigned.
     */
    private var cloudSyncNormalColor = 0x00

    //pen width
    private lateinit var penWidthDialog: Dialog
    private lateinit var mPenWidthIns: SvgView
    private lateinit var mPenWidthDes: SvgView
    private lateinit var mPenWidthSeekBarLayout: View
    private lateinit var mPenWidthSeekBar: SignSeekBar

    //pen colors
    private lateinit var penColorDialog: Dialog
    private var penColorsWindow: View? = null
    private lateinit var colorPickerView: ColorPanelView

    //color picker
    private var colorPicker: RecyclerView? = null

    //save confirm dialog
    private var mSaveConfirmDialog: SavePanelDialog? = null
    private var mEditSuccess: TextView? = null
    private var webSearch: SearchWebView? = null
    private var webSearchShow = false

    private var icon: Drawable? = null

    //qr menu
    private var mQrSetPasswordWindow: PopupWindow? = null
    private lateinit var mQrPasswordLayout: View
    private lateinit var mQrPasswordEditor: EditText
    private lateinit var mQrShowPassword: ImageView
    private lateinit var mQrBitmap: Bitmap
    private var shareQrButton: View? = null

    //pdf/jpg exporter
    private lateinit var exportPdfButton: View
    private lateinit var exportPdfButtonWindow: PopupWindow
    private lateinit var exportImageButton: View
    private lateinit var exportImageButtonWindow: PopupWindow
    private lateinit var exportWindow: PopupWindow
    private lateinit var penBoxBase: LinearLayout
    private lateinit var exportAsPdfLayout: ViewGroup
    private lateinit var exportAsImageLayout: ViewGroup
    private lateinit var mMoreLayout: View
    private lateinit var colorPickerAdapter: SquareColorPickerAdapter

    //jpg name
    private var mJpgPath: EditText? = null
    private var mJpgName: EditText? = null
    private var mJpgCancel: SvgView? = null

    //pdf name
    private var mPdfPath: EditText? = null
    private var mPdfName: EditText? = null
    private var mPdfCancel: SvgView? = null

    //file name
    private var mfileName: EditText? = null
    private var mfileDir: EditText? = null

    //label
    private var touchingNoteName = false
    private lateinit var edtingNoteName: EditText
    private lateinit var tvNoteName: TextView
    private lateinit var mEraseLargeLayout: View
    private lateinit var mEraseMediumLayout: View
    private lateinit var mEraseSmallLayout: View

    //pdf/image exporter
    private var lastExportPdfRange: String? = null
    private var lastExportPdfCheckId = 0

    private var modeEraseMaterial: View? = null
    private var modeEraseSize: View? = null
    private var eraseBox: LinearLayout? = null

    //width and height
    private var mWidth = 0
    private var mHeight = 0

    private var mReadFilePermission = false

    private var barHeight = 0

    private var path = ""

    /**
     * Starting values only, used until real sizes are assigned; 1920 by 1080 is a landscape size.
     */
    private var mScreenWidth: Int = 1920
    private var mScreenHeight: Int = 1080

    private var mFirstCheck = true

    private var isVerticalScreen = true

    private val zoomServiceDelegate: Lazy<*>
    private val play: Play
    private val newMessage: NewMessage

    private var _editingToolbar = false
    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null
    private var captureType = 0
    private var circleMenu: CircleMenu? = null
    private var contentView: FrameLayout? = null
    private var customColorAddView: View? = null
    private var customColorBackView: View? = null
    private var customColorConfirmView: View? = null
    private var customColorEditView: View? = null
    private var customColorText: EditText? = null
    private var customDefaultColorTools: View? = null
    private var customPenColorAdapter: CustomPenColorAdapter? = null
    private var customPenColorAdd: View? = null
    private var customPenColorList: RecyclerView? = null
    private var dragItem: CatagoryTreeItem? = null
    private var drawbgcolor = 0
    private var editView: SvgView? = null
    private var enableAutoMode = false
    private var guestureMargin = 0f
    private var historyNotesAdapter: NotePageAdapater? = null
    private var historyNotesButton: SvgView? = null
    private var historyNotesItemHelperCallback: ItemHelperCallback? = null
    private var historyNotesItemTouchHelper: ItemTouchHelper? = null
    private var isHistoryShow = false
    private var isPreviewShow = false
    private var lastCatalogNote: Note? = null
    private var lastModeBeforeQuckChange = 0
    private var lastSaveTime = 0L
    private var mBackgroundColorWindow: PopupWindow? = null
    private var mClient: a0? = null
    private var mConnectivityManager: ConnectivityManager? = null
    private var mDemoNotePageSlideDownTime = 0L
    private var mEraseSizeView: LinearLayout? = null
    private var mLinkView: View? = null
    private var mMoreFunction: SvgView? = null
    private var mPageToolsView: ViewGroup? = null
    private var mReadModeImageView: ImageView? = null
    private var mSaveNoteDisposable: f.a.n.b_2? = null
    private var mScaleEditDialog: Dialog? = null
    private var mScaleHint: ViewGroup? = null
    private var mScaleHintHideAnimation: ValueAnimator? = null
    private var mScaleLock: SvgView? = null
    private var mScaleReset: TextView? = null
    private var mScaleSelect: SvgView? = null
    private var mScaleText: TextView? = null
    private var mShapeList: RecyclerView? = null
    private var mShapeListView: ViewGroup? = null
    private var mWifiReceiver: WifiLoginReceiver? = null
    private var manualTurnPage = false
    private var missPdfDialog: MissPdfDialog? = null
    private var noteCatalogTree: AndroidTreeView? = null
    private var noteCatalogView: ViewGroup? = null
    private var notePagesItemHelperCallback: ItemHelperCallback? = null
    private var noteRestored = false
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
    private var pagePreviewItemTouchHelper: ItemTouchHelper? = null
    private var pageScaleMin = 0
    private var penLargeView: SvgView? = null
    private var penMediumView: SvgView? = null
    private var penMoveMode = false
    private var penSmallView: SvgView? = null
    private var penViewGroup: ViewGroup? = null
    private var previewButton: View? = null
    private var previewList: RecyclerView? = null
    private var previewPageIsOut = false
    private var qrDialog: AlertDialog? = null
    private var splitLineDown = 0f
    private var textMenuGroup: ViewGroup? = null
    private var textMenuTool: TextMenuTool? = null
    private var toast: Toast? = null
    private var transfersDialog: TransfersDialog? = null
    private var userDragging = false
    private var webSearchUrl: String? = null
    private var saveOrientation = 0
    private var lastStopTime = 0L
    private var url: String? = null
    private var previewListLastState = 0
    private var mQrPassword: String? = null
    private val eraser: EraserUtils
    private val customToolAction: CustomToolAction
    private var lastMoreWindowState = 0
    private val moreSettings: MoreSettings
    private var fileName: String? = null
    private var currentDir: String? = null
    private val activityResult: ActivityResult
    private var lastUpdateNoteString: String? = null
    private val onPenColorChangedListener: PanelManager.OnPenColorChangedListener
    /**
     * ArrayMap keeps its keys in a sorted array and finds them by binary search, which suits small
     * maps. It is not synchronized, so access has to stay on one thread.
     */
    private val cloudCheckNotes: ArrayMap<String, Long>
    private val checkCloudIntervalTime: Long
    private val onNoteChangedListener: NoteChangeNotifier.OnNoteChangedListener
    private val hvToolbarLineDelegate: Lazy<*>
    private val userLoginListener: PanelUserManager.UserLoginListener
    private val onModeChangedListener: PanelManager.OnModeChangedListener
    private val settingsMenuAdapterDelegate: Lazy<*>
    private val addFirstLastPageListener: PadWhiteBoard.AddPageListener
    private var textSelectedGuideTime = 0
    private val splitPanelManager: SplitPanelManager
    private val hvToolbarDelegate: Lazy<*>
    private var hvToolbarMode: HvToolbarMode? = null
    private val hvScrollViewDelegate: Lazy<*>
    private val hvHorizontalScrollViewDelegate: Lazy<*>
    private val hvLinearLayoutDelegate: Lazy<*>
    private val hvToolbarUtils: HvToolbar
    private val multiTabListener: PanelManager.MultiTapListener
    private val onTouchListener: PanelManager.OnTouchListener
    private val onPageChangeListener: PanelManager.OnPageChangedListener
    private val onActionChangedListener: PanelManager.OnActionChangedListener
    private val onLayerChangedListener: LayerChangedListener
    private val pageButtons: PageButtons
    private lateinit var menuItemList: List<View>
    private lateinit var eraseSizeList: List<View>
    private val penColorViews: List<SvgView>
    private val shapeColorViews: List<SvgView>
    private val fillColorViews: List<SvgView>
    private lateinit var shapeIds: IntArray
    private lateinit var shapeTypes: IntArray
    private var pdfPath: String? = null
    private var jpgPath: String? = null
    private val penSettings: PenSettings
    private var penBoxGuideTime = 0
    private var penWidth = 0f
    private val penBoxUtils: PenBox
    private var penType: PanelManager.PenType? = null
    private val mHandle: NoteHandler
    private val pageMenuPathLayoutDelegate: Lazy<*>
    private val changePageListAdapterTime: Int
    private var showPageDisplayComplex = false
    private val slideInAnimatorDelegate: Lazy<*>
    private val slideOutAnimatorDelegate: Lazy<*>
    private val selectPages: ArrayList<Page>
    private val noteHistoryLayoutDelegate: Lazy<*>
    private val historyNotesListDelegate: Lazy<*>
    private val audioManager: AudioManager
    private val sideSpaceItemDecoration: SideSpaceItemDecoration
    private var preScale = 0f
    private var pagePreview: PagePreview? = null
    private val pagePreviewListDelegate: Lazy<*>
    private var normalSystemUiFlag = 0

}
