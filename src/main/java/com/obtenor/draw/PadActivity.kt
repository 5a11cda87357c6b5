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

import okhttp3.OkHttpClient
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.obtenor.draw.activity.ZoomService
import com.obtenor.draw.adapter.SettingsMenuAdapter
import com.obtenor.draw.dialog.GetNotePasswordDialog
import com.obtenor.draw.dialog.GetPdfPasswordDialog
import com.obtenor.draw.padActivityFeatures.History
import com.obtenor.draw.service.UploadNotesService
import com.obtenor.draw.tab.TabManager
import com.obtenor.paint.core.NoteChangeListeners
import com.obtenor.paint.core.NoteStore
import com.obtenor.paint.ocr.OcrHelper
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.visible
import java.io.File
import java.util.concurrent.Semaphore
import android.view.LayoutInflater
import com.obtenor.draw.padActivityFeatures.Key
import com.obtenor.draw.padActivityFeatures.ShapeFeatures
import com.obtenor.draw.views.MessageDialog
import com.obtenor.paint.layer.LayerHelper
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.draw.file.view.PanelLayout
import com.obtenor.draw.pdfmerge.PDFMergeManager
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.sticker.StickerManager
import com.obtenor.paint.core.SelectionManager
import com.obtenor.paint.drawable.AreaSelector
import com.obtenor.paint.drawable.DocumentSelector
import com.obtenor.paint.drawable.EraseMaterial
import com.obtenor.paint.drawable.Selector
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import com.huawei.hms.jos.JosApps
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.dialog.UpdateCallBack
import com.obtenor.draw.penboxtools.ToolsInfo
import com.obtenor.draw.widget.onWidgetOpen
import com.obtenor.paint.gson.note.EraserMode
import com.obtenor.paint.gson.note.PanelGlobalSettings
import android.content.DialogInterface
import android.content.IntentFilter
import android.view.ViewTreeObserver
import com.obtenor.draw.dialog.CheckNotePasswordDialog
import com.obtenor.paint.core.PanelManager.PenType
import com.obtenor.paint.core.PanelManager.WorkMode
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.utils.isStylus
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import android.graphics.Color
import android.util.DisplayMetrics
import android.widget.CompoundButton
import androidx.core.content.edit
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.push.HmsMessaging
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.pay.HuaweiPay
import com.obtenor.draw.widget.AppWidget
import com.obtenor.paint.io.StartupTasks
import com.obtenor.draw.action.UserAction
import com.obtenor.draw.padActivityFeatures.Export
import com.obtenor.draw.padActivityFeatures.Panel
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isFinger
import com.obtenor.paint.utils.isUp
import com.obtenor.meetingpad.data.file.model.FileInfo
import com.xujiaji.happybubble.BubbleDialog
import kr.co.namee.permissiongen.PermissionFail
import kr.co.namee.permissiongen.PermissionSuccess
import com.obtenor.draw.views.adapter.WrapContentGridLayoutManager
import java.util.ArrayList
import android.content.res.Configuration
import android.os.Build
import android.view.KeyEvent
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import com.example.wifi_dircct.WifiDirectManager
import com.obtenor.draw.capture.ColorSnap
import com.obtenor.paint.PaintView
import es.dmoral.toasty.Toasty
import kr.co.namee.permissiongen.PermissionGen
import com.obtenor.draw.skin.SkinManager
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.io.NoteFileHelper
import com.richpath.richpathanimator.RichPathAnimator
import com.obtenor.paint.action.EraseAction
import com.obtenor.draw.views.adapter.ShapeAdapter
import com.obtenor.paint.core.MaterialLinkHelper
import android.media.projection.MediaProjectionManager
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.widget.Button
import android.widget.CheckBox
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.obtenor.paint.gson.note.PenBoxData
import android.content.BroadcastReceiver
import com.obtenor.paint.gson.LinkInfo
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import android.view.inputmethod.InputMethodManager
import com.richpath.richpathanimator.AnimationBuilder
import io.reactivex.disposables.Disposable

/**
 * The two SensorsData annotations keep the analytics SDK from recording this screen and its clicks
 * automatically; clicks that should be counted are reported explicitly, as in onCloudSyncClick and
 * the link paste listener.
 */
@SensorsDataIgnoreTrackAppViewScreen
@SensorsDataIgnoreTrackAppClick
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {
    /**
     * Shared constants: request codes, broadcast actions, preference keys and the MSG_* codes sent
     * to mHandle. The MSG_* values are all distinct, so removeMessages for one code never cancels
     * a message of another kind.
     */
    companion object {
        val defaultPenColorPickerSpanCount = 7
        const val PREFERENCES_NOTE_SINGED = "noteSigned"
        const val PREFERENCES_NOTE_PAGE_SLIDE_DEMO = "notePaegSlideDemo"
        const val SIGN_SPLIT = "~"

        const val VERSION_CODE = "version_code"

        /** activity result for start local picture selector */
        const val ACTIVITY_RESULT_PICTURE = 1

        /** activity result for start note selector */
        const val ACTIVITY_RESULT_NOTE = 2

        /**
         * Request codes other than 1012 and 88 are not handled here; onActivityResult passes them
         * to ActivityResult.handle, so a new code needs a branch there.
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

        /**
         * The same count as the literal 100 in onActionChangedListener, where every 100th change
         * to a dirty note is saved at once instead of on a delay.
         */
        private const val SAVE_NOTE_ACTION_COUNT = 100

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
         * onCreate registers these action strings as literals and NoteActionReceiver compares
         * against literals too, so a change to a value here has to be made in both places to keep
         * working.
         */
        const val NOTE_OPEN_NOTE = "com.britefen.open_note"
        const val NOTE_OPEN_LINKER_IN_WINDOW = "com.britefen.open_linker_in_window"
        const val NOTE_CAPTURE_DONE = "com.britefen.capture_done"
        const val NOTE_MESSAGE_CAPTURE = "com.britefen.note_capture"
        const val NOTE_SETTING_SET = "com.britefen.settings_set"

        /**
         * Stylus double-click actions broadcast by other packages; onCreate registers them without
         * the not-exported flag so that those senders can reach the receiver.
         */
        const val NOTE_HONOR_PEN_DOUBLE_CLICK = "com.hihonor.stylus.action.STYLUS_DOUBLE_CLICK"
        const val NOTE_OPPO_PEN_DOUBLE_CLICK = "com.oplus.ipemanager.action.PENCIL_DOUBLE_CLICK"
        const val NOTE_HUAWEI_PEN_DOUBLE_CLICK = "com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED"

        /**
         * Extra keys read from a NOTE_OPEN_LINKER_IN_WINDOW broadcast: a boolean for the side of
         * the split window and a JSON LinkInfo.
         */
        const val MESSAGE_NOTE_OPEN_LINKER_START = "start_side"
        const val MESSAGE_NOTE_OPEN_LINKER_INFO = "info"

        const val ACTIVITY_RESULT_USER_INFO = 8
        const val ACTIVITY_RESULT_USER_LOGIN = 9

        const val ACTIVITY_RESULT_FILE = 6
        /**
         * Delays in milliseconds for mHandle messages. sendSaveNote() uses DELAY_MSG_SAVE_NOTE;
         * other callers in this class pass the same values as literals: 5000 in sendHidePageTools,
         * 100 in updatePageButtonState and 1500 for page preview updates.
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
        /**
         * The same factor setPenWidth applies for TYPE_NITE_WRITER: width 2 at density 2 becomes 2
         * * 2 * 4 = 16 px instead of 4 px.
         */
        const val NITE_WRITER_WIDTH_FACTOR = 4.0f
        /**
         * startCapture starts the screen capture intent with the literal 1011 and onActivityResult
         * tests the literal 1012, so these constants and those literals have to agree.
         */
        const val REQUEST_MEDIA_PROJECTION = 1011
        const val REQUEST_REQUST_OVERLAY_PERMISSION = 1012
        const val REQUEST_REQUST_OVERLAY_PERMISSION_FOR_COLOR_SNAP = 1015
        const val REQUST_LOGIN_HW_DIRVE = 1013
        const val SETTINGS_LOCK = "lock"
        const val SETTINGS_SCALE_LOCK = "scaleLock"
        const val SHARE = "share"
        private const val TEMP_NOTE_FILE_SUFFIX = ".b"
        const val TOUCH_SIZE_PROP = "persist.sys.touch_size"
        const val TOUCH_SIZE_SET = "persist.sys.touch_size_set"
        const val TOUCH_STD_SIZE_PROP = "persist.sys.std_touch_size"

        var mBucket = "paint"
        /**
         * Process-wide flag: the text button shows its collection popup on the first tap after
         * start, then only when the button is already active.
         */
        var showTextCollection = true

        /**
         * Computed on every read. updatePicPdfDir replaces this prefix of a file directory with a
         * localized storage label before showing it.
         */
        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }

    /**
     * Placement of the floating toolbar. isCover never reports an overlap with the page list while
     * the mode is bottom.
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
     * Content of the page side panel. pageList and pageExtend count as showing pages, notes mode
     * skips page change notifications, and catalog mode reloads the catalog when the note or the
     * catalog note changes.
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
   * Set to true as the last step of initView.
   */
  @get:JvmName("getInitedView") var initedView: Boolean = false
  var mCaptureFullWidth: Int = 0

  var mCaptureFullHeight: Int = 0
  @get:JvmName("getFileInfo") var fileInfo: FileInfo? = null

    //屏幕尺寸
    private var widthPixels = 0
    private var heightPixels = 0
    /**
     * Set in onCreate by orientation: portrait gives topPadding two toolbar heights and no left
     * padding; landscape gives one toolbar height to each.
     */
    private var leftPadding = 0
    private var topPadding = 0

    //pad white board
    lateinit var mRoot: ViewGroup
    private lateinit var padWhiteBoard: PadWhiteBoard

    private lateinit var navTool: SvgView
    private var navToolMark = true
    var pencilView: SvgView? = null
    var markPenView: SvgView? = null
    var steelPenView: SvgView? = null
    var shapePenView: SvgView? = null
  var fullScreenView: SvgView? = null

    var eraseView : SvgView? = null
    private lateinit var penLayout: ViewGroup

    // 2 switches the eraser to selection mode, any other value to the sized eraser
    var eraseMode : Int = 1
        set(value) {
            // Value 2 shows the modeEraseSize toggle and hides the size list; any other value
            // shows the modeEraseMaterial toggle and the size list. mEraseSizeView and eraseView
            // are dereferenced with !!, so the setter may only run once the erase views are bound.
            if (value == 2) {
                modeEraseMaterial?.visibility = View.GONE
                modeEraseSize?.visibility = View.VISIBLE
                mEraseSizeView!!.visibility = View.GONE
                eraseView!!.setImageResource(R.drawable.ic_erase_selection)
            } else {
                modeEraseSize?.visibility = View.GONE
                modeEraseMaterial?.visibility = View.VISIBLE

                mEraseSizeView!!.visibility = View.VISIBLE
                setPanelMode(this, eraseMode)
            }

            // The stored value is passed to setPanelMode as the panel mode, so eraseMode 1 and 2
            // also select panel modes 1 and 2, which onModeChangedListener handles as its two
            // eraser branches.
            field = value
            setPanelMode(this, value)

            // Persisted only once user data exists; saveNoteUserData collapses rapid calls into
            // one write.
            val userData = mUserData
            if (userData != null) {
                userData.setEraseMode(value)
                saveNoteUserData()
            }
        }
  var mPageMoveView: View? = null
    var pagePaste: SvgView? = null
    private lateinit var mPasteView: View
    var pageDelete: SvgView? = null
    var pageCopy: SvgView? = null

    var pagesOperation: SvgView? = null

    var mPenSettingsView: ViewGroup? = null

    var pageBookmarks: View? = null
  var layer: SvgView? = null
    var cornellView: SvgView? = null

  /**
   * Filled by startCapture before the screen capture request so that the capture result can be
   * cropped to the chosen area.
   */
  val mCaptureRect: Rect = Rect()
    var penBox: PenBoxLayout? = null

    /** rotation observer */
    private var mRotationObserver: RotationObserver? = null

    /**
     * Observes the system auto-rotate setting and re-enables the orientation sensor each time it
     * changes. It is created in onCreate, registered in onResume and unregistered in onPause, so
     * it only reacts while the activity is in the foreground.
     */
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        private var resolver: ContentResolver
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
         * The resolver is fixed at construction, so register and unregister always act on the same
         * ContentResolver.
         */
        init {
            resolver = contentResolver
        }
    }
    var mShapeButton: View? = null
    private lateinit var mTextButton: View

    var mUndoView: SvgView? = null
    var mRedoView: SvgView? = null
  @get:JvmName("getMNextPageView") var mNextPageView: SvgView? = null
    var mPrevPageView: SvgView? = null
    private lateinit var mSelection: View
  @get:JvmName("getPageNoteCatalog") var pageNoteCatalog: View? = null

    private var mNoteBroadcastReceiver: PadActivity.NoteActionReceiver? = null

    private var signSeekBar: SignSeekBar? = null
    /**
     * Passes the board's selection state to the text menu. textMenuTool stays null until
     * initTextEditor builds it about a second after initView, and earlier callbacks are dropped.
     */
    val onSelectListener = object : PadWhiteBoard.OnSelectListener {
        override fun onSelected(isSelected: Boolean) {
            textMenuTool?.onSelected(isSelected)
        }
    }

  private val floatingCapture: FloatingCapture = FloatingCapture(this)
    private lateinit var lateralMovementResistanceSeekbar: AppCompatSeekBar

    /** 清除墨水按钮 */
    private lateinit var eraserLayout: View

    /**
     * The two boards from panel_layout. onSaveInstanceState compares drawBoard0's id with the
     * first manager's board to record which note was on the start side.
     */
    lateinit var drawBoard1: PadWhiteBoard
    lateinit var drawBoard0: PadWhiteBoard
    var pageMenuMode = PageMenuMode.pageList
    var pageListSpanCount = 1
    var mIndexPageView: EditText? = null
  var mMaxPageView: TextView? = null
    var searchView: EditText? = null

    /** context */
    private var context: Context? = null
    var mPrevPageMoveX = 0f
    var mPrevPageMoveY = 0f

    var dragingNotePath: String? = null

  var cloudSyncView: SvgView? = null

    // cloud sync status
    var cloudSyncAnimator: RichPathAnimator? = null

  var cloudSyncRichPath: RichPath? = null

  var cloudAnimationBuilder: AnimationBuilder? = null
    val cloud = Cloud(this)
    /**
     * Replaced in onResume by the fill color of the cloud icon's "circle" path when that path
     * exists.
     */
    var cloudSyncNormalColor = -0xdedfdf
    private var penWidthDialog: Dialog? = null
    private lateinit var mPenWidthIns: SvgView
    private lateinit var mPenWidthDes: SvgView
    private var mPenWidthSeekBarLayout: View? = null
    var mPenWidthSeekBar: SignSeekBar? = null
  var penColorDialog: Dialog? = null
    var penColorsWindow: View? = null

    var colorPickerView : ColorPanelView? = null
    var colorPicker : RecyclerView? = null

    //save confirm dialog
    private var mSaveConfirmDialog: SavePanelDialog? = null
    var mEditSuccess: TextView? = null
    private var webSearch: SearchWebView? = null
    /**
     * Restored from "web_search_show" in onCreate. initView reopens the web search view only when
     * this is true and a saved URL exists.
     */
    private var webSearchShow = false

    private var icon: Drawable? = null
    var mQrSetPasswordWindow: PopupWindow? = null
    var mQrPasswordLayout: View? = null
    var mQrPasswordEditor: EditText? = null

    var mQrShowPassword: ImageView? = null
    var mQrBitmap: Bitmap? = null
    private var shareQrButton: View? = null

    //pdf/jpg exporter
    private lateinit var exportPdfButton: View
  var exportPdfButtonWindow: PopupWindow? = null
    private lateinit var exportImageButton: View
  var exportImageButtonWindow: PopupWindow? = null
    private var exportWindow: PopupWindow? = null
    var penBoxBase: LinearLayout? = null

  var exportAsPdfLayout: ViewGroup? = null
  var exportAsImageLayout: ViewGroup? = null
    var mMoreLayout: View? = null
    var colorPickerAdapter : SquareColorPickerAdapter? = null

  var mJpgPath: EditText? = null
  var mJpgName: EditText? = null
  @get:JvmName("getMJpgCancel") var mJpgCancel: SvgView? = null
    var mPdfPath: EditText? = null
    var mPdfName: EditText? = null

    var mPdfCancel: SvgView? = null

    //file name
    private var mfileName: EditText? = null
    var mfileDir: EditText? = null

    //label
    private var touchingNoteName = false
    private lateinit var edtingNoteName: EditText

    var tvNoteName: TextView? = null
  var mEraseLargeLayout: View? = null
  var mEraseMediumLayout: View? = null
  var mEraseSmallLayout: View? = null
  var lastExportPdfRange: String = ""

    var lastExportPdfCheckId: Int = 0x00
    var modeEraseMaterial : View? = null

    var modeEraseSize: View? = null
    var eraseBox : LinearLayout? = null
    var mWidth = 0

  var mHeight: Int = 0
    var mReadFilePermission = false
  var barHeight: Int = 0

    private var path = ""

    /**
     * Defaults until someStuff reads the real display size; handleTouchEvent uses the width for
     * its screen-edge test.
     */
    private var mScreenWidth: Int = 1920
    var mScreenHeight : Int = 1080

    private var mFirstCheck = true

    /**
     * Set from the orientation in onCreate; toolbars uses it to choose between the vertical and
     * horizontal toolbar lists.
     */
    var isVerticalScreen = true
        private set
    private val play: Play = Play(this)
    val newMessage = NewMessage(this)

    /**
     * Backing field of editingToolbar; only setEditingToolbar changes it.
     */
    private var _editingToolbar = false
    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null
  var captureType: Int = 0
    private var circleMenu: CircleMenu? = null
  var contentView: FrameLayout? = null

  var customColorAddView: View? = null

  var customColorBackView: View? = null

  var customColorConfirmView: View? = null

  var customColorEditView: View? = null

  var customColorText: EditText? = null

  var customDefaultColorTools: View? = null
  var customPenColorAdapter: CustomPenColorAdapter? = null
  var customPenColorAdd: View? = null
  var customPenColorList: RecyclerView? = null
  var dragItem: CatagoryTreeItem? = null
  @get:JvmName("getDrawbgcolor") var drawbgcolor: Int = 0

  var editView: SvgView? = null
  var enableAutoMode: Boolean = false
    /**
     * Set in onResume to 30 dp in pixels. A stylus down within this distance of the left or right
     * screen edge turns on the gesture exclusion in handleTouchEvent.
     */
    private var guestureMargin = 0f

  var historyNotesAdapter: NotePageAdapater? = null

  var historyNotesButton: SvgView? = null

  var historyNotesItemHelperCallback: ItemHelperCallback? = null

  var historyNotesItemTouchHelper: ItemTouchHelper? = null
    private var isHistoryShow = false
    private var isPreviewShow = false
    var lastCatalogNote: Note? = null
    private var lastModeBeforeQuckChange = 0
  /**
   * Time of the last explicit save. onActionChangedListener and sendSaveNote compare against it
   * with a one minute window.
   */
  var lastSaveTime: Long = 0L
    private var mBackgroundColorWindow: PopupWindow? = null
    private var mClient: OkHttpClient? = null

  var mConnectivityManager: ConnectivityManager? = null
    private var mDemoNotePageSlideDownTime = 0L
  var mEraseSizeView: LinearLayout? = null
    private var mLinkView: View? = null

  var mMoreFunction: SvgView? = null

    var mPageToolsView: ViewGroup? = null
    private var mReadModeImageView: ImageView? = null
    private var mSaveNoteDisposable: Disposable? = null
  var mScaleEditDialog: Dialog? = null
  var mScaleHint: ViewGroup? = null
    var mScaleHintHideAnimation: ValueAnimator? = null
    var mScaleLock: SvgView? = null
    var mScaleReset: TextView? = null
    var mScaleSelect: SvgView? = null

    var mScaleText: TextView? = null
    var mShapeList: RecyclerView? = null

    var mShapeListView: ViewGroup? = null
    private var mWifiReceiver: WifiLoginReceiver? = null

    //是否真正翻页了
    var manualTurnPage = false
    var missPdfDialog: MissPdfDialog? = null
    var noteCatalogTree: AndroidTreeView? = null
    var noteCatalogView: ViewGroup? = null
    var notePagesItemHelperCallback: ItemHelperCallback? = null
    /**
     * Reset on every onCreate.
     */
    var noteRestored = false
    var pageListMinWidth = 0.0f
    var pageListMoveDownWidth = 0.0f
    var pageListMoveDownX = 0.0f
    var pageListMoveDownY = 0.0f

    //PageList
    var pageListViewLayout: View? = null
    var pageListWidth = 0.0f
    private var pageMenuHistoryNotes: View? = null
    var pageMenuPageExtend: View? = null

    //pageMenu
    var pageMenuPageList: View? = null
    var pageMenuPageNotes: View? = null
    var pageMenuPageSearch: View? = null
    var pageMenuPathView: TextView? = null
    var pageMenuSecondBar: View? = null

    var pagePreviewItemTouchHelper: ItemTouchHelper? = null
    var pageScaleMin = 0
    var penLargeView: SvgView? = null
    var penMediumView: SvgView? = null
    private var penMoveMode = false

    var penSmallView: SvgView? = null

    var penViewGroup: ViewGroup? = null

    var previewButton: View? = null

    var previewList: RecyclerView? = null
    /**
     * Set by pageButtonClicked: true when the preview panel is being hidden. Passed to
     * previewPageAnimation.
     */
    var previewPageIsOut: Boolean = false

    var qrDialog: AlertDialog? = null
    var splitLineDown = 0.0f
    private var textMenuGroup: ViewGroup? = null

    internal var textMenuTool: TextMenuTool? = null
    var toast: Toast? = null
    var transfersDialog: TransfersDialog? = null
    var userDragging = false
    private var webSearchUrl: String? = null
    private var saveOrientation = 0
    /**
     * Set in onStop and restored from "last_time". onResume checks whether more than an hour has
     * passed since the activity stopped.
     */
    private var lastStopTime = Utils.currentTime()

    var url: String? = null
    /**
     * Last visibility seen by notePageLayout's layout listener. The listener only adjusts margins
     * when the visibility differs from this, and ACTION_UP only marks a page group while it is not
     * GONE.
     */
    var previewListLastState = View.GONE
    private var mQrPassword: String? = null
    val eraser = EraserUtils(this)
    val customToolAction: CustomToolAction = CustomToolAction(this)
    var lastMoreWindowState = View.GONE
    val moreSettings = MoreSettings(this)
  @get:JvmName("getFileName") var fileName: String = ""
  @get:JvmName("getCurrentDir") var currentDir: String = ""
    private val activityResult = ActivityResult(this)
    /**
     * Path last written by updateNoteNameOnManager.
     */
    private var lastUpdateNoteString: String? = null

    /**
     * A panel color change updates the toolbar pen view and the stored color only while no pen-box
     * entry is active (activated < 0); with a pen-box pen active, the box keeps its own color.
     * mUserData must be set, since it is read with !!.
     */
    val onPenColorChangedListener = PanelManager.OnPenColorChangedListener { color ->
        val penBoxData = mUserData!!.penBoxData
        if (penBoxData.activated < 0) {
            setPenPathColor(color)
        }
    }
  /**
   * Per-note timestamps of cloud checks; checkCloudIntervalTime is 1000 * 600 * 1 = 600000 ms, ten
   * minutes.
   */
  val cloudCheckNotes: ArrayMap<String, Long> = ArrayMap()
    val checkCloudIntervalTime: Long = (1000 * 600 * 1).toLong()

    /**
     * Registered in onCreate with PanelManager.addOnNoteChangedListener and removed in onDestroy.
     * Callbacks may arrive off the UI thread, so view work is wrapped in Utils.runInUIThread, and
     * the two password callbacks block their calling thread.
     */
    private val onNoteChangedListener = object : NoteChangeListeners.OnNoteChangedListener {

        // Refreshes the page list; notifyPageUpdate skips this while the panel shows notes.
        override fun onNoteChanged(notePath: String) {
            notifyPageUpdate()
        }

        // Read-only notes hide undo, redo, the pen box and the custom tools; leaving read-only
        // shows them again.
        override fun onOnlyReadChanged(manager: PanelManager) {
            Utils.runInUIThread {
                if (manager.isOnlyRead) {
                    setToolsVisibility(View.GONE)
                } else {
                    setToolsVisibility(View.VISIBLE)
                }
            }
        }

        // Runs before a manager switches notes. A dirty outgoing note is saved synchronously here,
        // so its edits are on disk before the new path is loaded; the preview scroll is also
        // stopped so that it does not bind pages of the old note.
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

        // Shows the cloud icon and starts its animation; Cloud.onCloudSyncEnd takes over when the
        // sync finishes.
        override fun onCloudSyncStart() {
            XLog.dbg("cloud syn start")
            Utils.runInUIThread {
                cloudSyncView?.visibility = View.VISIBLE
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

        // Removes the page from the preview and offers an undo snackbar. Undo restores the page
        // through restoreDeletedPage and, when that returns an index of 0 or more and the manager
        // is still the activated one, inserts preview item index + 1: a restore that returns 2
        // inserts item 3.
        override fun onPageDeleted(manager: PanelManager, index: Int, page: Page) {
            notePageAdapater?.notifyPageRemove(index)
            notePageAdapater?.updateIndex()
            val snackbar = Snackbar.make(findViewById(R.id.page_snackbar), resources.getString(R.string.page_deleted), Snackbar.LENGTH_LONG)
            val view = snackbar.view.findViewById<View>(R.id.snackbar_text)
            (view as TextView).let {
                it.setTextColor(resources.getColor(R.color.text_color))
                it.setTextSize(20f)
            }
            // 8000 ms replaces the LENGTH_LONG given to make, so the undo offer stays up for eight
            // seconds.
            snackbar.setDuration(8000)
            snackbar.view.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            snackbar.setAction(resources.getString(R.string.undo)) {
                val backAt = manager.currentPageIndex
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

        // Called by the panel on a worker thread while opening a locked note. It shows
        // GetNotePasswordDialog on the UI thread and blocks on passwordSem until the dialog is
        // dismissed, then returns whatever password the dialog holds. It returns null on the main
        // thread, because the wait below would block the thread that must show the dialog. A busy
        // manager is marked not busy during the wait and busy again afterwards.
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
            // An interrupted wait is swallowed, so the method then returns the password as it
            // stands, which may still be null.
            try {
                passwordSem.acquire()
            } catch (e: Exception) {
            }

            if (isBusy) {
                manager.setBusy(true)
            }
            return notePassword
        }

        // Asks for a PDF password the same way, with pdfPasswordSem. It returns null unless the
        // activity is resumed (activityStatus 1 is set in onResume) and, when retryCount has
        // reached 0, shows the wrong-password toast and gives up.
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

        // Both semaphores start with no permits, so each acquire waits for the release in its own
        // dialog's dismiss listener; separate semaphores keep a note dialog from releasing a PDF
        // wait.
        private val passwordSem = Semaphore(0)
        private val pdfPasswordSem = Semaphore(0)

        // 100 ms after a shape move, if the finger is up and the manager is still activated, the
        // preview update is (re)scheduled for 1500 ms, so a run of moves produces a single
        // refresh.
        override fun onShapeMatrixMoved(manager: PanelManager) {
            Utils.runInUIThread(100) {
                if (notePageAdapater != null && !manager.isTouching && manager == getActivatedPanelManager()) {
                    if (!manualTurnPage) {
                        mHandle.removeMessages(MSG_UPDATE_PAGE_PREVIEW)
                        mHandle.sendEmptyMessageDelayed(MSG_UPDATE_PAGE_PREVIEW, 1500)
                    }
                }
            }
        }

        // For PDFs, OCR starts on a worker thread after 180000 ms (three minutes), and only if the
        // manager still has the same note open by then.
        override fun onNewNote(manager: PanelManager, notePath: String, isPdf: Boolean) {
            if (isPdf) {
                Utils.runInNewThread(180000) {
                    val path = manager.notePath
                    // only if the same note is still open
                    if (path == notePath) {
                        OcrHelper.processPdf(null, manager.context, manager, File(manager.noteInfo.pdfPath))
                    }
                }
            }
        }

        // A change with a current page reschedules the preview refresh unless a manual page turn
        // is in progress; the note name and page buttons are refreshed either way.
        override fun onNotePageInfoChanged(manager: PanelManager, currentPage: Page?, notePageNum: Int) {
            Utils.runInUIThread {
                if (currentPage != null) {
                    XLog.dbg("onNotePageInfo: $manualTurnPage")
                    if (!manualTurnPage) { //Is this necessary?
                        mHandle.removeMessages(MSG_UPDATE_PAGE_PREVIEW)
                        mHandle.sendEmptyMessageDelayed(MSG_UPDATE_PAGE_PREVIEW, 1500)
                    }
                }
                updateNoteName(false)
                updatePageButtonState()
            }
        }

        // Leaves search mode, since old search hits may no longer match, and updates the note's
        // file index on a worker thread.
        override fun onNoteContentChanged(manager: PanelManager) {
            XLog.dbg("onNoteContentChanged")
            outSearch(this@PadActivity)
            Utils.runInNewThread {
                val noteFileManager = manager.noteFileManager
                val notePath = manager.notePath
                noteFileManager.updateNote(notePath)
            }
        }

        // Runs after a manager has opened a new path. A successful open resets openErrorCount and
        // saves the user data 3 s later; it then refreshes the name, Cornell button, search, note
        // file list, the catalog when shown, a cloud check 2 s later when sync is on, audio, tabs
        // and layers.
        override fun onNotePathChanged(manager: PanelManager, notePath: String) {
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
                    notePageAdapater?.checkAndUpdateNoteFiles(notePath)
                }
            }
            if (pageMenuMode == PageMenuMode.catalog && notePageLayout.visible()) {
                Utils.runInUIThread(50) {
                    catalogRefresh()
                }
            }
            if (NoteStore.isCloudSyncEnabled()) {
                Utils.runInNewThread(2000) {
                    cloud.checkCloudHasNew(manager, notePath)
                }
            }
            audioManager.onNotePathChange()
            TabManager.instance.addTab(notePath)
            notifyLayers()
        }

    }
    val userLoginListener: PanelUserManager.UserLoginListener = PadActivityUserLoginListener()

    /**
     * Resets all tool buttons and hides the eraser, shape and pen settings panels, then activates
     * the views for the new mode. Modes 1 and 2 take the eraser branch, 3 selection, 4 move, 5
     * shape, 6 text and 0 the pen branch.
     */
    val onModeChangedListener = PanelManager.OnModeChangedListener { oldMode, mode ->
        Utils.runInUIThread {
            XLog.dbg("onModeChanged $oldMode -> $mode")
            // The toolbar list is refreshed when leaving mode 7 or 8 or when entering or leaving
            // mode 0: oldMode 3 to mode 0 refreshes it, 3 to 5 does not.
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
            // Without an activated manager the rest is skipped, including the pen view reset and
            // the nav tool update at the end.
            val pm = getActivatedPanelManager() ?: return@runInUIThread
            // With auto text conversion on and mode 0, the text view stays as it is; otherwise the
            // moving text view is updated and the text menu closed, unless the new mode is
            // MODE_TEXT_MOVE.
            if (!pm.isAutoCovertToText || mode != 0) {
                val board = pm.board
                if (board != null && board is PadWhiteBoard) {
                    board.updateMoveTextView()
                }
                if (mode != PanelManager.MODE_TEXT_MOVE) {
                    hideTextMenu()
                }
            }
            // All three pen views are cleared here; updateActivatedPen near the end activates the
            // current one again.
            unactivedPenView(this, steelPenView!!)
            unactivedPenView(this, markPenView!!)
            unactivedPenView(this, pencilView!!)
            // Leaving move mode refreshes the toolbar once; penMoveMode is then reset and set
            // again only by the mode 4 branch.
            if (penMoveMode && mode != 4) {
                updateToolbarState()
            }
            val userData = mUserData
            // With isRevertToEraseAllAfterWriting, each return to writing mode restores the global
            // eraser mode to all.
            if (userData != null && mode == 0 && userData.isRevertToEraseAllAfterWriting) {
                PanelGlobalSettings.getInstance().eraserMode = EraserMode.all
            }
            penMoveMode = false
            when (mode) {
                // Selection mode: activates the selection button, shows the long-press area guide
                // next to it and marks the select tool in the pen box when the box is shown.
                3 -> {
                    mSelection!!.isActivated = true
                    //弹窗提示区域
                    val anchor = mSelection ?: mRoot!!
                    showLongPressedAreaGuide(anchor, isHVToolbarVertical)

                    if (mUserData != null && mUserData!!.isShowPenBox) {
                        penBox?.activatedTool(ToolsInfo.ToolsType.TYPE_SELECT)
                    }
                }
                // Both eraser modes show the erase group with its buttons hidden and the toolbar
                // line shown; the icon choice for eraseMode was made above.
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
                // Writing mode. A pen-box pen is used when penBoxData.activated lies in
                // 0..pens.size - 1: with 3 pens, activated 2 calls setCollectPen, while -1 or 3
                // falls back to the manager's own pen type.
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
                    if (!pinned) {
                        getActivatedPanelManager()?.let {
                            setPenType(it.penType)
                        }
                    }
                    setSimpleHvTool()
                }
            }
            // The nav tool is only visible in writing mode.
            findViewById<SvgView?>(R.id.nav_tool)?.setVisibility(if (mode == 0) View.VISIBLE else View.GONE)
            updateActivatedPen()
            clearAndResetTimer()
        }
    }
    /**
     * Add-page buttons at either end of the note. Taps pass an index pair and a reference page to
     * addPage, long presses only an index: with 5 pages, onAddLast passes 4, 5 and page 4, and
     * onLongPressedAddLast passes 4.
     */
    val addFirstLastPageListener = object : PadWhiteBoard.AddPageListener {

        override fun onAddFirst(manager: PanelManager) {
            val page = manager.currentPage ?: return
            addPage(manager, 0, 0, page)
        }

        override fun onAddLast(manager: PanelManager) {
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
    /**
     * In-memory count of selection guide displays; showSelectionMode syncs it with the
     * "guide_selection" preference.
     */
    private var textSelectedGuideTime = 0
    val splitPanelManager: SplitPanelManager = SplitPanelManager(this)
    var hvToolbarMode = HvToolbarMode.nc

    private val hvToolbarUtils: HvToolbar = HvToolbar(this)
    /**
     * Multi-finger taps on the board map to user-chosen functions (fingerTap2, fingerTap3,
     * fingerTap4). canHandleTap asks handleDoubleClickFunction with isShortCut false;
     * onTapListener runs the function. Other finger counts, or missing user data, return false.
     */
    val multiTabListener = object : PanelManager.MultiTapListener {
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

    /**
     * Links board touches to the page preview. A down clears the current group start
     * (groupPageIndex -1); an up, while the preview was last seen visible, makes the first visible
     * preview holder the group start.
     */
    val onTouchListener = PanelManager.OnTouchListener { manager,
                                                                 event ->


        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                groupPageIndex = -1
                pagePreviewList.stopScroll()
                pagePreviewList.stopScroll()
                notePageAdapater?.let {
                    // The preview's grid layout manager is a LinearLayoutManager; the !! throws
                    // otherwise.
                    val firstItem = (pagePreviewList.layoutManager as LinearLayoutManager?)!!.findFirstVisibleItemPosition()
                    if (manualTurnPage) {
                        // During a manual page turn the first two visible holders are locked:
                        // first visible item 4 locks holders 4 and 5.
                        for (i in firstItem..firstItem + 1) {
                            val vh = pagePreviewList.findViewHolderForAdapterPosition(i)
                            if (vh != null && vh is NotePageAdapater.PageViewHolder) {
                                vh.lockView()
                            }
                        }
                    }
                }

            }

            MotionEvent.ACTION_UP -> {
                if (notePageAdapater != null
                        && previewListLastState != View.GONE) {
                    pagePreviewList.stopScroll()
                    pagePreviewList.stopScroll()
                    val firstItem = (pagePreviewList.layoutManager as LinearLayoutManager?)!!.findFirstVisibleItemPosition()
                    val child = pagePreviewList.findViewHolderForAdapterPosition(firstItem)
                    if (child != null && child is NotePageAdapater.PageViewHolder) {
                        groupPageIndex = child.adapterPosition
                        notePageAdapater?.groupStartPage(child, pagePreviewList)
                    }
                }
            }
        }


    }

    /**
     * After each page change the preview is updated (not while it shows notes), a debounced save
     * is queued unless a manual turn is in progress, and the Cornell button, page buttons and
     * layers are refreshed.
     */
    val onPageChangeListener = PanelManager.OnPageChangedListener { activatedPanelManager, index ->
        Utils.runInUIThread {
            hintTooBigPage(activatedPanelManager)
            if (notePageAdapater != null && pageMenuMode != PageMenuMode.notes) {
                notePageAdapater!!.notifyPageChanged(!manualTurnPage)
            }
            if (!manualTurnPage) {
                mHandle.removeMessages(MSG_UPDATE_PAGE_PREVIEW)
                sendSaveNote()
            }
            updateCornellButton()
            updatePageButtonState()
            notifyLayers()
        }
    }

    /**
     * Save policy for edits. For a dirty note, a pending save is cancelled when the last save is
     * under a minute old, a backup warning appears every 20 changes, every 100th change saves at
     * once on a worker thread and other positive counts queue a debounced save: count 200 saves
     * now, count 37 calls sendSaveNote.
     */
    val onActionChangedListener =
        PanelManager.OnActionChangedListener { activatedPanelManager, changeCount, oldPageIndex ->
            if (activatedPanelManager.isDirty) {
                //不到一分钟的
                if (Utils.currentTime() - lastSaveTime < 60000) {
                    mHandle.removeMessages(MSG_SAVE_NOTE)
                }
                if (PanelManager.inBackup(activatedPanelManager.notePath) && changeCount % 20 == 0) {
                    showToast(R.string.note_is_backup)
                }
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
                mHandle.removeMessages(MSG_UPDATE_PAGE_PREVIEW)

                mHandle.sendEmptyMessageDelayed(MSG_UPDATE_PAGE_PREVIEW, 1500L)
            }
            // 双页模式下，旧页仍在当前显示的两页之内时也刷新
            if (oldPageIndex == activatedPanelManager.currentPageIndex ||
                (activatedPanelManager.isDoublePageMode &&
                        oldPageIndex <= activatedPanelManager.currentPageIndex + 1 &&
                        activatedPanelManager.currentPageIndex <= oldPageIndex)
            ) {
                // Also taken when the old page is one of the two shown in double-page mode:
                // current 4, old 5 gives 5 <= 5 and 4 <= 5, so the layers are refreshed; old 3
                // fails 4 <= 3.
                pageButtons.notifyCurrentLayer()
            }
        }
    val onLayerChangedListener = object : LayerChangedListener {
        override fun onLayerChanged() {
            Utils.runInUIThread {
                notifyLayers()

            }
        }
    }
  @get:JvmName("getPageButtons") val pageButtons: PageButtons = PageButtons(this)
    /**
     * Tool buttons collected in initView.
     */
    private var menuItemList: MutableList<View> = ArrayList()
    var eraseSizeList: MutableList<View> = ArrayList()
    val penColorViews: MutableList<SvgView> = ArrayList()
    private val shapeColorViews: MutableList<SvgView> = ArrayList()
    private val fillColorViews: MutableList<SvgView> = ArrayList()
    lateinit var shapeIds: IntArray
    lateinit var shapeTypes: IntArray
    var pdfPath: String = ""
  @get:JvmName("getJpgPath") var jpgPath: String = ""
    val penSettings: PenSettings = PenSettings(this)
    private var penBoxGuideTime = 0
    var penWidth = 0.1f
    val penBoxUtils: PenBox = PenBox(this)
    var penType = PanelManager.PenType.TYPE_STEEL_PEN
    /**
     * Handler for every MSG_* code above; the senders here remove pending messages of the same
     * code first, which debounces them.
     */
    val mHandle = NoteHandler(this)

    val changePageListAdapterTime = 30
    var showPageDisplayComplex = false
    val selectPages = ArrayList<Page>()
    val audioManager = AudioManager.instance
    val sideSpaceItemDecoration = SideSpaceItemDecoration(0, 0, 0, 0)
    var preScale = 1f

    var pagePreview = PagePreview(this)
    var normalSystemUiFlag = -1
    /**
     * Built on first use from rootView!!, so it must not be touched before onCreate has set mRoot.
     */
    val zoomService: ZoomService by lazy {
        ZoomService(this, rootView!!)
    }
    private val hvToolbarLine: View by lazy {
        findViewById<View>(R.id.hv_toolbar_line)
    }

    val settingsMenuAdapter: SettingsMenuAdapter by lazy {
        SettingsMenuAdapter(this)
    }
    /**
     * The first access inflates the page list stub. Its layout listener reacts only to visibility
     * changes: when the panel becomes visible it sits below the toolbar as a top margin, or, with
     * the toolbar hidden, at margin 0 with top padding of the toolbar height; when it is hidden
     * the root is laid out again.
     */
    val notePageLayout: ViewGroup by lazy {
        inflateViewStub(this, R.id.vs_pagelist_layout)
        pagePreviewList.setClickable(false)
        findViewById<ViewGroup>(R.id.page_layout).also { layout ->
            val params = layout.layoutParams as RelativeLayout.LayoutParams
            layout.viewTreeObserver.addOnGlobalLayoutListener {
                if (previewListLastState != notePageLayout.visibility) {
                    val leftButtons = findViewById<View>(R.id.left_buttons)
                    val secondMenu = findViewById<View>(R.id.second_menu)
                    if (notePageLayout.visible()) {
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
                previewListLastState = notePageLayout.visibility
            }
        }
    }
    val pageMenuSearchLayout: View by lazy {
        findViewById<View>(R.id.search_layout)
    }
    val pageMenuPathLayout: View by lazy {
        findViewById<View>(R.id.note_path_layout)
    }
    val slideInAnimator: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left)
    }
    val slideOutAnimator: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left)
    }
    /**
     * History panel from vs_history_layout, started hidden; historyNotesList starts from the same
     * stub and also sets up the history list.
     */
    val noteHistoryLayout: ViewGroup by lazy {
        inflateViewStub(this, R.id.vs_history_layout)
        findViewById<ViewGroup>(R.id.layout_list_history).also {
            it.visibility = View.GONE
        }
    }
    val historyNotesList: RecyclerView by lazy {
        inflateViewStub(this, R.id.vs_history_layout)
        findViewById<RecyclerView>(R.id.history_list).also {
            History.initHistoryLayout(this@PadActivity)
        }
    }
    /**
     * The first access inflates the page list stub and sets up the preview, so reading it from
     * onResume or a touch handler builds the page list as a side effect.
     */
    val pagePreviewList: RecyclerView by lazy {
        inflateViewStub(this, R.id.vs_pagelist_layout)
        findViewById<RecyclerView>(R.id.preview_list).also {
            pagePreview.initPagePreviewList()
        }
    }

    private fun addCustomColor(color: Int) {
        penSettings.addCustomColor(color)
    }

    /**
     * The title opens the rename dialog when tapped and shows the activated note's name.
     */
    private fun changeNoteTile() {
        tvNoteName!!.setOnClickListener { showEditNoteNameDialog(it) }

        BaseActivity.getActivatedPanelManager()?.let {
            val title = "${it.noteName}"
            tvNoteName!!.text = title
        }

    }

    /**
     * One second later, for non-VIP users, shows the gift dialog on the very first open.
     * isFirstOpen clears its preference when read, so later calls see false.
     */
    private fun checkHuaweiGift() {
        Utils.runInUIThread(1000) {
            val manager = BaseActivity.getActivatedPanelManager() ?: return@runInUIThread

            if (manager.isVipUser) return@runInUIThread

            val isFirst = isFirstOpen
            XLog.dbg("isfirst:result = $isFirst")
            if (isFirst) {
                showHuaweiGiftsDialog()
            }
        }
    }

    private fun closeLayersDismissDialog(dialog: MessageDialog, view: View) {
        dialog.dismiss()
    }

    private fun closeLayersSaveAndDismiss(
        manager: PanelManager,
        dialog: MessageDialog,
        view: View
    ) {
        LayerHelper.closeLayers(manager)
        dialog.dismiss()
    }

    /**
     * Each color swatch's click stores index i in the current pen, clears the custom color
     * selection (activatedPosition -1), applies pen.colors[i] and saves the user data.
     */
    private fun colorView(list: List<SvgView>) {
        for (i in list.indices) {
            list[i].setOnClickListener { view ->
                val pen = mUserData!!.getPen(penType)
                    ?: return@setOnClickListener

                pen.colorIndex = i
                showPenColorPicker(list[i], i)
                setColorPickerSelect(list[i])
                customPenColorAdapter?.run {
                    activatedPosition = -1
                    notifyDataSetChanged()
                }
                setPenColor(pen.colors[i])
                setPenColorViewStroke(i, list)
                saveNoteUserData()
            }
        }

    }

    /**
     * Two seconds later on a worker thread, empties the content cache directory, then copies each
     * bundled "bg" asset into the template directory unless a file of that name already exists, so
     * templates already there are never overwritten.
     */
    fun delayInit() {
        PanelUtils.valid()

        Utils.runInNewThread(2000) {

            val contentCachePath: String = Utils.getContentCachePath(this)
            val contentCacheDirFile = File(contentCachePath)
            if (contentCacheDirFile.exists()) {
                try {
                    // The try also covers listFiles returning null; a failed delete does not stop
                    // the background task.
                    for (file in contentCacheDirFile.listFiles()) {
                        file.delete()
                    }
                } catch (e: Exception) {
                }
            }


            val toDirRoot = PanelManager.TEMPLATE_DIR
            val assets = assets
            val names: Array<String>? = assets.list("bg")
            if (names != null) {
                for (name in names) {
                    XLog.dbg("asserts file: $name")
                    val toFullName = "$toDirRoot/$name"
                    if (!File(toFullName).exists()) {
                        val fromFullName = "bg/$name"
                        FileUtils.copyAssertFile(this, fromFullName, toFullName)
                    }
                }
            }
        }
    }

    /**
     * Only windows that are showing are dismissed and their fields cleared; windows that exist but
     * are hidden are kept.
     */
    private fun dismissPopupWindow() {
        mQrSetPasswordWindow?.let {
            if (it.isShowing) {
                it.dismiss()
                mQrSetPasswordWindow = null
            }
        }

        mBackgroundColorWindow?.let {
            if(it.isShowing) {
                it.dismiss()
                mBackgroundColorWindow = null
            }
        }

        exportWindow?.let {
            if(it.isShowing) {
                it.dismiss()
                exportWindow = null
            }
        }

        exportPdfButtonWindow?.let {
            if(it.isShowing) {
                it.dismiss()
                exportPdfButtonWindow = null
            }
        }

        exportImageButtonWindow?.let {
            if(it.isShowing) {
                it.dismiss()
                exportImageButtonWindow = null
            }
        }
    }

    private fun addCurrentPenToPenBox() {
        penBoxUtils.addCurrentPenToPenBox()
    }

    /**
     * Runs the function bound to a key code; isShortCut defaults to true, and the tap listener
     * passes false for its canHandleTap check.
     */
    private fun handleDoubleClickFunction(
        keyCode: Int,
        isShortCut: Boolean = true
    ) = Key.handleDoubleClickFunction(this, keyCode, isShortCut)

    /**
     * Warns when a fixed-page note holds more than 8000 materials.
     */
    private fun hintTooBigPage(manager: PanelManager) {
        if (manager.isFixedPageMode && manager.materials.size > 8000) {
            showToast(R.string.hint_too_big_page)
        }
    }

    private fun initCustomToolbar() {
        customToolAction.initCustomToolbar()
    }

    private fun initEraseWindow() {
        eraser.initEraseWindow()
    }

    private fun initHistoryNotesButton() {
        History.initHistoryNotesButton(this)
    }

    private fun initMoreFunctionWindow() {
        moreSettings.initMoreFunctionWindow()
    }

    private fun initPageButtons() {
        pageButtons.initPageButtons()
    }

    private fun initPenBox() {
        penBox = findViewById(R.id.pen_box)
        penBox?.activity = this

    }

    private fun initPenSettingView() {
        penSettings.initPenSettingView()
    }

    /**
     * The preview button is chosen by isShowPreviewOnRight and the other side's button hidden;
     * both buttons get the same click handler, so either one toggles the panel.
     */
    private fun initPreviewPageToolbar() {
        val previewOld: View
        previewButton = if (mUserData!!.isShowPreviewOnRight) {
            val preview = findViewById<View>(R.id.open_preview_right)
            previewOld = findViewById<View>(R.id.open_preview_left)!!
            previewOld.hide()
            preview
        } else {
            val preview = findViewById<View>(R.id.open_preview_left)
            previewOld = findViewById<View>(R.id.open_preview_right)!!
            previewOld.hide()
            preview
        }
        previewButton?.show()

        previewButton!!.setOnClickListener { pageButtonClicked() }
        previewOld.setOnClickListener { pageButtonClicked() }
    }

    private fun initShapeView() {
        ShapeFeatures.initShapeView(this)
    }

    /**
     * Builds the text menu once, one second later: inflated, centered horizontally in the root at
     * Z 200 and invisible. 500 ms after that it is hidden unless a text is being edited. Until
     * then textMenuTool is null and text menu calls do nothing.
     */
    private fun initTextEditor() {
        if (textMenuGroup == null) {
            Utils.runInUIThread(1000) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                textMenuGroup = inflater.inflate(R.layout.text_menu_layout, null) as ViewGroup
                textMenuGroup!!.setTranslationZ(200f)
                val lp = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                textMenuGroup!!.visibility = View.INVISIBLE
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
                rootView!!.addView(textMenuGroup, lp)

                textMenuTool = TextMenuTool(textMenuGroup!!, this)
                Utils.runInUIThread(500) {
                    val manager = BaseActivity.getActivatedPanelManager()
                    // Without a text being edited the text menu stays hidden
                    if (manager == null || manager.selectionManager.getEditingTextMaterial() == null) {
                        textMenuGroup!!.hide()
                    }
                }
            }
        }
    }

    /**
     * Binds toolbar views and their listeners and sets the starting state. It needs mRoot,
     * mUserData and the panel managers from onCreate, and several parts (side menu, view stubs,
     * more-function window) are built 500 ms later.
     */
    fun initView() {
        refreshUndoRedoPosition()
        tvNoteName = findViewById<View>(R.id.note_name) as TextView
        mClient = OkHttpClient.Builder().build()

        penLayout = findViewById(R.id.pen_layout)

        // Opening the side menu saves a dirty note on a worker thread, so notes picked from the
        // menu are opened from a saved state.
        findViewById<View>(R.id.left_menu_view).setOnClickListener {
            hideMoreWindow()
            showSideMenu()
            val panelManager = getActivatedPanelManager()
            if (panelManager != null && panelManager.isDirty) {
                Utils.runInNewThread {
                    saveCurrentNote(this, panelManager)
                }
            }
        }

        cornellView = findViewById(R.id.cornell)
        updateCornellButton()
        // Pro-gated. The new Cornell state is the opposite of the activated manager's and is
        // applied to every open manager, so both split windows change together.
        cornellView?.setOnClickListener {
            if (!checkProFeature(R.string.cornel_cover)) {
                return@setOnClickListener
            }
            val panelManager = getActivatedPanelManager() ?: return@setOnClickListener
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
        // Selection clears the pen-box tool highlight before switching to panel mode 3.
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
        // A copy made before this activity was created still enables paste.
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

        // The "lock" preference, when true, turns off moving and scaling on every open manager.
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

        // Copy callbacks are ignored while loading is null; a successful copy sets the static
        // hasCopy flag and shows the paste button with a scale animation.
        SelectionManager.setOnCopyListener(object : SelectionManager.CopyListener {
            override fun onCopyListener(copied: Boolean) {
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
        // The text collection popup appears on the first tap after start or when the button is
        // already active; the tap then switches to text mode.
        mTextButton!!.setOnClickListener {
            penBox?.updateCurrentToolInfo(null)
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
        initBackgroundColorList()
        initEraseWindow()
        initHVToolbar()
        changeNoteTile()
        showUpdateContent()
        // Undo and redo start disabled; the action listener enables them after changes.
        mUndoView!!.setEnabled(false)
        mRedoView!!.setEnabled(false)
        setPanelMode(this, 0)

        insertNote(this, false)

        PanelUtils.init()
        // Deferred by 500 ms: the left menu, the remaining view stubs and the more-function window
        // are not available right after initView.
        mRoot!!.postDelayed({
            initLeftMenuView()
            initViewStub()
            initMoreFunctionWindow()
        }, 500)
        initPageButtons()

        // Restores the web search view and its URL after a recreation.
        if (webSearchShow) {
            val url = webSearchUrl
            if (url != null) {
                webSearch()
                webSearch?.post {
                    webSearch?.loadUrl(url)
                }
            }
        }

        val splitLine = findViewById<SvgView>(R.id.split_line)
        val root = findViewById<View>(R.id.root)
        // The root layout gets this activity so that it can call back into it.
        if (root is PanelLayout) {
            root.padActivity = this
        }
        splitPanelManager.initSplitLineTouchEvent(splitLine)

        val group = findViewById<ViewGroup>(R.id.root)
        val panelCount = getPanelManagers().size
        val activatedBoarder = findViewById<View>(R.id.activate_boarder)

        val borderWidth = resources.getDimensionPixelSize(R.dimen.split_window_line_width)

        // Read before layout these may still be 0; layoutChanged overwrites them after each
        // layout.
        mWidth = mRoot!!.width
        mHeight = mRoot!!.height

        // Drag callbacks are created once and reused across calls.
        if (notePagesItemHelperCallback == null) {
            notePagesItemHelperCallback = ItemHelperCallback(boardManager)
        }
        setDragListener(notePagesItemHelperCallback)
        if (historyNotesItemHelperCallback == null) {
            historyNotesItemHelperCallback = ItemHelperCallback(boardManager)
        }
        setDragListener(historyNotesItemHelperCallback)

        // Swapping boards only applies with two notes open.
        findViewById<View>(R.id.exchange_board).setOnClickListener {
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
        // With two managers, the activated one is set again so that the split-window UI matches
        // it.
        if (getPanelManagers().size > 1) {
            setActivatedPanelManager(getActivatedPanelManager(), true);
        }
        getActivatedPanelManager()?.apply {
            refreshWorkMode(this, this.workMode)
            if (isOnlyRead) {
                setToolsVisibility(View.GONE);
            }
        }
        initHistoryNotesButton()
        StickerManager.instance.init(this)
        PDFMergeManager.instance.init(this)
        audioManager.init(this)
        TabManager.instance.init(this)
        initedView = true
        initZoomBoard()
        // Selection, area and eraser outlines take the app color.
        val appColor = getColor(R.color.app_color)
        Selector.setBorderPaintColor(appColor)
        Selector.setHandleColor(appColor)
        Selector.setSelectPaintColor(appColor)
        DocumentSelector.setAreaColor(appColor)
        AreaSelector.setAreaColor(appColor)
        EraseMaterial.setStrokeColor(appColor)
    }

    private fun initViewStub() {
        inflateViewStub(this, R.id.vs_tools_settings);
        inflateViewStub(this, R.id.vs_pen_settings);
        inflateViewStub(this, R.id.vs_scale_info_layout);
    }

    private var first = true

    /**
     * Reading this has a side effect: the first read returns true and commits false, so every
     * later read returns false.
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
        activity.notePageAdapater!!.notifyDataSetChanged()
    }

    private fun isPageMenuShowingPages(): Boolean {
        return pageMenuMode == PageMenuMode.pageList || pageMenuMode == PageMenuMode.pageExtend
    }

    /**
     * Restores a two-note split after recreation when only one manager came back. The note not
     * already open goes into the split window: with note1 A, note2 B and start_panel true, a
     * manager holding B opens A on the start side, and one holding A opens B with firstStart
     * false, on the other side.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        XLog.dbg("onRestore: " +
                BaseActivity.getPanelManagers().size + " " + savedInstanceState.getLong("last_time",0))

        super.onRestoreInstanceState(savedInstanceState)

        val noteCount = savedInstanceState.getInt("note_count", 1)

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

                    if (manager.notePath.isEmpty() && NoteBaseActivity.mUserData != null) {
                        if (!NoteFileHelper.exists(NoteBaseActivity.mUserData!!.path)) {
                            //上次使用的本地目录不存在时重新加载笔记文件
                            loadNoteFile(this@PadActivity)
                        }

                        currentPath = NoteBaseActivity.mUserData!!.path
                    }

                    var path = path2
                    var firstStart = savedInstanceState.getBoolean("start_panel", true)
                    if (currentPath == path2) {
                        path = path1
                    } else {
                        firstStart = !firstStart
                    }

                    // The other note opens in the split window, on the start side when firstStart,
                    // once this manager's note is loaded (loadNoteFile loads it only while one panel
                    // exists). Unless the load is marked long, the wait ends after about 4 s.
                    Utils.runInNewThread {
                        val longLoading = NoteFileHelper.isLongLoading(currentPath)
                        var i = 0
                        // Polls every 50 ms; after 81 checks (about 4 s) it gives up unless the
                        // note is marked long loading.
                        while (manager.notePath.isEmpty()) {
                            Utils.sleep(50)
                            if (i > 80 && !longLoading) {
                                return@runInNewThread
                            }
                            i++
                        }
                        openNoteInSplitWindow(this@PadActivity, path, firstStart)

                        Utils.runInUIThread(100) {
                            if (savedInstanceState.getBoolean("isLandscape", true) != isLandscape) {
                                return@runInUIThread
                            }

                            val splitView = findViewById<SvgView?>(R.id.split_line) ?: return@runInUIThread

                            val params = splitView.layoutParams
                            if (params == null || params !is RelativeLayout.LayoutParams) {
                                return@runInUIThread
                            }

                            // The divider position is only restored when the orientation matches
                            // the saved one and the margin is positive: left margin in landscape,
                            // top margin in portrait.
                            val leftMargin = savedInstanceState.getInt("split_line_margin", 0)
                            if (leftMargin <= 0) {
                                return@runInUIThread
                            }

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
        }
    }

    internal fun setupPageToolsPosition() {
        pageButtons.setupPageToolsPosition()
    }

    private fun setPageToolsPosition(x: Float, y: Float, move: Boolean = true) {
        pageButtons.setPageToolsPosition(x, y, move)
    }

    private fun onBackgroundSettingsDismissed(dialog: DialogInterface) {
        updateCornellButton()
        backgroundSettingsDialog = null
    }

    /**
     * The back button is disabled at the root note folder; the label shows only the last path
     * segment.
     */
    private fun updateNavPath(path: String?, param: Any?) {
        val rootNoteFolder = File(PanelManager.NOTE_FILE_DIR).absolutePath
        val backButton = findViewById<View>(R.id.note_path_back)
        if (backButton != null) backButton.isEnabled = path != rootNoteFolder

        pageMenuPathView?.text = File(path).name
    }

    /**
     * Shown page buttons get a 5 s hide timer, and after the next layout their screen position is
     * recorded once without moving them.
     */
    private fun refreshPageButtonsVisible() {
        val userData = mUserData ?: return
        if (userData.isShowPageButtons) {
            mPageToolsView!!.show()
            sendHidePageTools()
            mPageToolsView?.let { pageToolsView ->
                pageToolsView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        pageToolsView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val pos = IntArray(2)
                        pageToolsView.getLocationOnScreen(pos)

                        val x = pos[0].toFloat()
                        val y = pos[1].toFloat()
                        setPageToolsPosition(x, y, false)
                    }
                })
            }
        } else {
            mPageToolsView?.let { it.hide() }
        }
    }

    /**
     * Moves the undo/redo group between the left buttons (at index 3) and the second menu (at
     * index 5), removing it from the other parent first; nothing changes when it is already in
     * place. ViewGroup.addView throws when the index exceeds the target's child count.
     */
    private fun refreshUndoRedoPosition() {
        val undoGroup = findViewById<View>(R.id.undoredo)
        val leftButtons = findViewById<LinearLayout>(R.id.left_buttons)
        val secondButtons = findViewById<LinearLayout>(R.id.second_menu)

        val userData = mUserData ?: return
        if (userData.isUndoRedoRight) {
            mRedoView?.let { it.show() }
            val undoptionIndex = leftButtons.indexOfChild(undoGroup)
            if (undoptionIndex >= 0) leftButtons.removeView(undoGroup)

            val secondOptionIndex = secondButtons.indexOfChild(undoGroup)
            if (secondOptionIndex < 0) secondButtons.addView(undoGroup, 5)
        } else {
            val undoptionIndex = secondButtons.indexOfChild(undoGroup)
            if (undoptionIndex >= 0) secondButtons.removeView(undoGroup)

            val secondOptionIndex = leftButtons.indexOfChild(undoGroup)
            if (secondOptionIndex < 0) leftButtons.addView(undoGroup, 3)
        }
    }

    internal fun notifyShapeAdapterChanged(shapeAdapter: RecyclerView.Adapter<*>, sth: Any?) {
        shapeAdapter.notifyDataSetChanged()
    }

    /**
     * The JvmName keeps this method's JVM signature apart from the generated setter of the penType
     * property.
     */
    @JvmName("applyPenType")
    private fun setPenType(type: PenType) {
        penSettings.setPenType(type)
    }

    private fun updatePenBoxOnUi(activity: PadActivity, param: Any?) {
        activity.penBox?.updatePenBox()
    }

    /**
     * Runs on each board touch. On a down, a stylus near a side edge turns on the gesture
     * exclusion (with a 1920 px width and a 60 px margin, x below 60 or above 1860), page index
     * focus is cleared, the more window, circle menu, non-fixed preview and history panel are
     * closed.
     */
    private fun handleTouchEvent(panelManager: PanelManager, event: MotionEvent) {
        if (PanelManager.isDownEvent(event.actionMasked)) {
            if(event.isStylus()){
                if(event.rawX<guestureMargin || event.rawX>mScreenWidth-guestureMargin){
                    disableGestureRect(rootView,true)
                }else{
                    disableGestureRect(rootView,false)
                }
            }

            if (mIndexPageView != null) mIndexPageView!!.clearFocus()

            if (moreWindow != null && moreWindow!!.visible()) {
                hideMoreWindow()
            }

            if (circleMenu != null) {
                if (circleMenu!!.isOpened()) {
                    circleMenu!!.closeMenu()
                }

                if (circleMenu!!.visible()) {
                    circleMenu!!.hide()
                }
            }

            if (!mUserData!!.isFixedPreview) {
                if (0 == notePageLayout.visibility) {
                    pagePreviewList.stopScroll()
                    notePageLayout.visibility = View.GONE
                    if (previewButton != null) {
                        previewButton!!.isActivated = false
                    }

                    previewPageAnimation(true)
                }
            }

            hideHistoryLayout()
        } else if (PanelManager.isUpEvent(event.actionMasked)) {
        }

    }

    private fun penDoubleClick() {
        mUserData?.let {
            handleDoubleClickFunction(it.doubleClickPenFunction)
        }
    }

    /**
     * Time of the last primary stylus button press; reset to 0 after a double click so that a
     * third press starts a new pair: presses at 1000 and 1200 ms give a double click, presses at
     * 1000 and 1400 ms do not.
     */
    private var penButtonPressTime = 0L

    /**
     * Stylus button presses, which the board leaves to the activity: the second button runs its
     * function, and a press of the first button within 300 ms of the one before is a double click.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_BUTTON_PRESS) return super.onGenericMotionEvent(event)
        when (event.actionButton) {
            MotionEvent.BUTTON_STYLUS_SECONDARY -> mUserData?.let { handleDoubleClickFunction(it.secondPenFunction) }
            MotionEvent.BUTTON_STYLUS_PRIMARY -> if (event.eventTime - penButtonPressTime < 300) {
                penButtonPressTime = 0L
                penDoubleClick()
            } else penButtonPressTime = event.eventTime
            else -> return super.onGenericMotionEvent(event)
        }
        return true
    }

    /**
     * Registers the connectivity receiver at most once; the lock on mRoot is shared with the
     * unregister paths.
     */
    private fun registerReceiverForSign() {
        XLog.dbg("register network")
        synchronized(mRoot!!) {
            if (mWifiReceiver == null) {
                mWifiReceiver = WifiLoginReceiver()
                val intentFilter = IntentFilter()
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                registerReceiver(mWifiReceiver, intentFilter)
            }
        }
    }

    /**
     * Both page drag callbacks get a listener with the split-window targets and the remove area.
     */
    private fun setDragListener(itemHelperCallback: ItemHelperCallback?) {
        val linkImg = findViewById<View>(R.id.activate_boarder)
        val splitImg = findViewById<SvgView>(R.id.split_line)
        val removeButton = findViewById<View>(R.id.rl_remove)
        itemHelperCallback?.setDragListener(PadActivityDragListener(itemHelperCallback, this, linkImg, removeButton, splitImg))
    }

    private fun notifyHistoryChanged(activity: PadActivity, param: Any?) {
        if (activity.historyNotesAdapter != null) {
            activity.historyNotesAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Saves a dirty note first so that the shared file holds the latest edits, shares only when
     * the path is a regular file, and always dismisses the loading dialog, even after an error.
     */
    private fun shareNoteInBackground(panelManager: PanelManager, activity: PadActivity, param: Any?) {
        try {
            if (panelManager.isDirty) {
                panelManager.noteFileManager.save()
            }

            val file = File(panelManager.notePath)
            if (file.exists() && file.isFile) {
                activity.shareFile(file)
            }
        } catch (e: Exception) {
            XLog.errorCurrent(e)
        }

        Utils.runInUIThread { activity.dismissLoading() }
    }

    /**
     * Shows a success or failure toast for the save result; an exception is logged and only the
     * loading dialog is dismissed.
     */
    private fun saveNoteInBackground(panelManager: PanelManager, activity: PadActivity, param: Any?) {
        try {
            val result = panelManager.noteFileManager.save()
            Utils.runInUIThread {
                if (result) {
                    activity.showToast(R.string.save_note_successs)
                } else {
                    activity.showToast(R.string.save_note_fail)
                }
                activity.dismissLoading()
            }
        } catch (e: Exception) {
            XLog.errorCurrent(e)
            Utils.runInUIThread { activity.dismissLoading() }
        }

    }

    // Asks for the password of each locked note in turn, waiting for each dialog to close.
    private fun checkNotePasswords(activity: PadActivity, param: Any?) {
        // One semaphore serves every locked note in turn; the loop waits on it, so this must run
        // off the UI thread that shows the dialogs. Each locked board is hidden while its password
        // is asked.
        val semaphore = Semaphore(0)
        for (panelManager in getPanelManagers()) {
            if (NoteFileHelper.isNoteLocked(panelManager.notePath)) {
                panelManager.hideBoard(true)
                Utils.runInUIThread {
                    val dialog = CheckNotePasswordDialog(activity, panelManager)
                    dialog.show()
                    dialog.setOnDismissListener {
                        // Dismissing without `passwordMatched` set closes the note. Otherwise the
                        // board is shown again.
                        if (!dialog.passwordMatched) {
                            panelManager.closeNote()
                        } else {
                            panelManager.hideBoard(false)
                        }
                        semaphore.release()
                    }
                }

                semaphore.acquire()
            }
        }
    }

    @SensorsDataInstrumented
    private fun onCloudSyncClick(activity: PadActivity, view: View?) {
        activity.syncCurrentNote(activity.cloudSyncView!!)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Applies a work mode to the views on the UI thread. The first call inflates the edit-done
     * button, whose click leaves template editing and returns to lastNotePath, or to the user data
     * path when that is not a note path.
     */
    private fun refreshWorkMode(panelManager: PanelManager, workMode: WorkMode) {
        val activity = this
        Utils.runInUIThread {
            if (activity.mEditSuccess == null) {
                activity.inflateViewStub(R.id.vs_edit_success)
                activity.mEditSuccess = activity.findViewById(R.id.edit_success)
                activity.mEditSuccess!!.setOnClickListener(View.OnClickListener {
                    val panelManager1 = getActivatedPanelManager()
                            ?: return@OnClickListener
                    showLoading()
                    Utils.runInNewThread {
                        try {
                            var path = panelManager1.lastNotePath
                            if (!PanelManager.isNotePath(path)) {
                                path = mUserData!!.path
                            }
                            val result = panelManager1.exitTemplateEditingMode(path, true)
                            XLog.dbg("exit template $result")
                        } catch (e: Exception) {
                            XLog.error("exit template", e)
                        } finally {
                            Utils.runInUIThread { dismissLoading() }
                        }
                    }
                })
            }

            if (workMode == WorkMode.templateEditing) {
                if (getPanelManagers().size == 2) {
                    // Template editing uses a single window: the split window whose board is not
                    // being edited is closed.
                    if (panelManager.board == activity.drawBoard0) {
                        activity.closeEndWindow()
                    } else {
                        activity.closeStartWindow()
                    }
                }

                // Template editing hides navigation, Cornell, the preview button, read mode and
                // layers; normal mode restores them and shows Cornell only for a Cornell
                // background.
                activity.mEditSuccess!!.visibility = View.VISIBLE
                activity.findViewById<View>(R.id.left_menu_view).visibility = View.GONE
                activity.cornellView!!.visibility = View.GONE
                activity.previewButton!!.visibility = View.GONE
                activity.mMoreLayout?.findViewById<View>(R.id.read_mode_layout)?.visibility = View.GONE

                activity.previewButton!!.isActivated = false
                activity.notePageLayout.hide()
                activity.pageButtons.isEditBgMode = true
                activity.pageButtons.showLayersLayout(false)
            } else if (workMode == WorkMode.normal) {
                activity.mEditSuccess!!.visibility = View.GONE
                activity.findViewById<View>(R.id.left_menu_view).visibility = View.VISIBLE
                val manager = getActivatedPanelManager()
                if (manager != null) {
                    if (manager.backgroundManager.backgroundType() == BackgroundAssist.cornell) {
                        activity.cornellView?.show()
                    } else {
                        activity.cornellView?.hide()
                    }
                }

                activity.previewButton!!.visibility = View.VISIBLE
                activity.mMoreLayout?.findViewById<View>(R.id.read_mode_layout)?.visibility = View.VISIBLE
                activity.pageButtons.isEditBgMode = false
            }
        }
    }

    /**
     * Flips the activation of every view in the list.
     */
    private fun shapeViewStroke(views: MutableList<SvgView>) {
        for (view in views) {
            if (!view.isActivated) {
                view.isActivated = true
            } else if (view.isActivated) {
                view.isActivated = false
            }
        }
    }

    /**
     * A custom-color pen writes the new color to customPenColors at its customColorIndex when that
     * index is in range; a preset pen overwrites pen.colors[colorIndex]. The toolbar pen view is
     * recolored in both cases.
     */
    private fun setPenPathColor(color: Int) {
        val pen = mUserData!!.getPen(penType)
                ?: return
        if (pen.isCustomColor) {
            setPenViewColor(penType, color, true)

            mUserData?.let { userData ->
                val colors = userData.customPenColors
                if (colors != null && pen.customColorIndex >= 0 && pen.customColorIndex < colors.size) {
                    colors[pen.customColorIndex] = color
                    saveNoteUserData()
                }
            }
        } else {
            setPenViewColor(penType, color, true)
            pen.colors[pen.colorIndex] = color
            saveNoteUserData()
        }
    }

    /**
     * The popup's add button saves the text tool into the pen box.
     */
    private fun showTextCollectionLayout(anchor: View) {
        val content = inflaterLayout(R.layout.text_collection_layout)
        val activity = this
        content.findViewById<SvgView>(R.id.add_to_penbox).setOnClickListener {
            activity.saveToolToPenBox(ToolsInfo.ToolsType.TYPE_TEXT)
        }

        DialogUtils.showDialog(this, content, anchor, isHVToolbarVertical) { }
    }

    /**
     * Startup checks. The real display size is read here; the other tasks run later on worker
     * threads or with delays.
     */
    private fun someStuff() {
        val metric = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metric)
        mScreenWidth = metric.widthPixels
        mScreenHeight = metric.heightPixels

        val activity = this
        // 20 s later, the "guide_vip" preference drives a hint about continuous pages. A trial
        // user gets 1; without pro access, values 0, 1 and 4 show the hint when continuous pages
        // are on and then store 4 after 1 or 3 otherwise, so the hint appears at most twice; a VIP
        // with 1 moves to 2.
        Utils.runInNewThread(20000) {
            val p = getActivatedPanelManager()
            if (p != null) {
                if (!p.isVipUser && p.canUseProFeature()) {
                    if (!sharedPreferences.contains("guide_vip")) {
                        sharedPreferences.edit(commit = true) {
                            putInt("guide_vip", 1)
                        }
                    }
                } else if (!p.isVipUser && !p.canUseProFeature()) {
                    val guidVip = sharedPreferences.getInt("guide_vip", 0)
                    if (guidVip == 0 || guidVip == 1 || guidVip == 4) {
                        val continousPages = mUserData!!.isContinousPages()
                        if (continousPages) {
                            mUserData!!.setAutoCenter(true)
                            saveNoteUserData()
                            ActivityUtils.showGuidHint(activity, sharedPreferences, mRoot!!, R.string.disable_continous_pages_for_nonvip, 1, "continous_page_vip", 2000)
                        }
                        sharedPreferences.edit(commit = true) {
                            if (guidVip == 1) {
                                putInt("guide_vip", 4)
                            } else {
                                putInt("guide_vip", 3)
                            }
                        }
                    }
                } else if (p.isVipUser) {
                    val guidVip = sharedPreferences.getInt("guide_vip", 0)
                    if (guidVip == 1) {
                        sharedPreferences.edit(commit = true) {
                            putInt("guide_vip", 2)
                        }
                    }
                }
            }

            StartupTasks.checkActivity(activity)
            StartupTasks.checkManager(getActivatedPanelManager()!!)
        }

        Utils.runInNewThread(5000) {
            val p = getActivatedPanelManager()
            if (p != null && p.isVipUser) {
                checkHwModel()
            }
        }

        // Pending purchases are checked at each start.
        play.checkGooglePayOrder()

        Utils.runInNewThread(1000) {
            HuaweiPay.checkOrders(activity)
        }

        if (checkNew) {
            newMessage.handleNews()
            checkNew = false
        }

        // For this preload channel, push registration and auto init run one second later.
        if ("HUAWEI-PRELOAD" == PanelUtils.getPreloadChannel()) {
            Utils.runInNewThread(1000) {
                HmsInstanceId.getInstance(activity).getToken("your_app_id", "HCM");
                HmsMessaging.getInstance(activity).isAutoInitEnabled = true
            }
        }

        // Remind Xiaomi users in dark mode at most four times
        if (PanelUtils.isXiaomiDevice && resources.getColor(R.color.testMode, null) == Color.BLACK) {
            val cnt = sharedPreferences.getInt("xiaomi_dark_mode", 0)
            if (cnt <= 3) {
                sharedPreferences.edit(commit = true) {
                    putInt("xiaomi_dark_mode", cnt + 1)
                }
                Utils.runInUIThread {
                    DialogUtils.showMessageDialog(activity, null, R.string.xiaomi_dark_mode, dismissListener = { }).setCancelable(false)
                }
            }
        }
    }

    private fun updateHVToolbar() {
        hvToolbarUtils.updateHVToolbar()
    }

    private fun triggerHVToolbar() {
        hvToolbarUtils.triggerHVToolbar()
    }

    /**
     * When mRoot exists, unregistering is posted to the root view's queue and runs after the
     * current callback, which may be WifiLoginReceiver.onReceive itself.
     */
    private fun unregisterReceiverForSign() {
        XLog.dbg("@unregister netwrok@")
        if (mWifiReceiver != null) {
            val activity = this
            mRoot?.run { post { unregisterReceiverForSignLocked(activity) } } ?: synchronized(mRoot!!) {
                try {
                    unregisterReceiver(mWifiReceiver)
                } catch (_: Exception) {
                }
                mWifiReceiver = null
            }
        }
    }

    /**
     * Unregisters under the shared lock; an exception from a receiver that is no longer registered
     * is ignored, and the field is cleared in any case.
     */
    private fun unregisterReceiverForSignLocked(activity: PadActivity) {
        synchronized(activity.mRoot!!) {
            try {
                activity.mWifiReceiver?.let {
                    activity.unregisterReceiver(it)
                }
            } catch (_: Exception) {
            }
            activity.mWifiReceiver = null
        }
    }

    /**
     * Renaming also updates the title, the notes list in notes mode, the home-screen widget
     * (through an "action_refresh" broadcast) and the tab names.
     */
    private fun onEditNoteNameConfirmed(dialog: Dialog, editName: EditText, v: PadActivity, tvUpdateTitle: TextView, view: View) {
        dialog.dismiss()
        val name = editName.text.toString().trim()
        v.tvNoteName!!.text = name
        v.showLoading()
        getActivatedPanelManager()?.setNoteName(name)
        if (v.pageMenuMode == PageMenuMode.notes) {
            v.notePageAdapater?.notifyDataSetChanged()
        }

        Utils.runInUIThread {
            tvUpdateTitle.visibility = View.GONE
            v.dismissLoading()
        }

        val intent = Intent(v, AppWidget::class.java)
        intent.action = "action_refresh"
        v.sendBroadcast(intent)
        TabManager.instance.editName()
    }

    private fun onEditNoteNameCancelled(dialog: Dialog, tvUpdateTitle: TextView, btnCancel: View) {
        dialog.dismiss()
        tvUpdateTitle.visibility = View.GONE
    }

    private fun onOpenNoteFailed(activity: PadActivity, obj: Any?) {
        Toast.makeText(activity, R.string.open_file_failed, Toast.LENGTH_SHORT).show()
    }

    private fun onOpenNotePasswordFailed(activity: PadActivity, obj: Any?) {
        Toast.makeText(activity, R.string.open_file_wrong_password, Toast.LENGTH_SHORT).show()
    }

    private fun onPasswordEmptyHint(activity: PadActivity, obj: Any?) {
        Toast.makeText(activity, R.string.password_deny_empty, Toast.LENGTH_SHORT).show()
    }

    /**
     * Steps the width up by 0.1 while it lies in (0, 20]: 1.0 gives 1.1 and 20.0 gives 20.1; 0
     * stays 0. The new width goes to the panels, the seek bar, the preview stroke and the saved
     * slot.
     */
    private fun onPenWidthIncreased(activity: PadActivity, penWidthView: SvgView, view: View) {
        penWidth = activity.mPenWidthSeekBar?.progressFloat!!
        if (penWidth > 0f && penWidth <= 20f) penWidth = (penWidth + 0.1).toFloat()
        activity.setPenWidth(penWidth)
        penWidthView.invalidate()
        activity.mPenWidthSeekBar?.setProgress(penWidth)
        setPenWidthStrokeWidth(activity, penWidthView, penWidth)

        activity.savePenWidthViewSize(penWidthView, penWidth)
    }

    /**
     * Steps down by 0.1 in the same range: 1.0 gives 0.9.
     */
    private fun onPenWidthDecreased(activity: PadActivity, penWidthView: SvgView, view: View) {
        penWidth = activity.mPenWidthSeekBar?.progressFloat!!
        if (penWidth > 0f && penWidth <= 20f) penWidth = (penWidth - 0.1).toFloat()
        activity.setPenWidth(penWidth)
        penWidthView.invalidate()
        activity.mPenWidthSeekBar?.setProgress(penWidth)
        setPenWidthStrokeWidth(activity, penWidthView, penWidth)

        activity.savePenWidthViewSize(penWidthView, penWidth)
    }

    private fun onPenWidthDialogDismissed(activity: PadActivity, di: DialogInterface) {
        activity.penWidthDialog = null
    }

    private fun onTextSelectedModeChanged(activity: PadActivity, button: CompoundButton, isChecked: Boolean) {
        mUserData!!.setTextSelectedMode(isChecked)
        activity.saveNoteUserData()
    }

    private fun onSelectTypeChanged(activity: PadActivity, button: CompoundButton, isChecked: Boolean) {
        mUserData!!.setSelectType(if (isChecked) 1 else 0)
        XLog.dbg("isChecked: $isChecked, ${mUserData!!.getSelectType()}");
        activity.saveNoteUserData()
    }

    private fun onSelectToolClicked(activity: PadActivity, view: View) {
        activity.saveToolToPenBox(ToolsInfo.ToolsType.TYPE_SELECT)
    }

    private fun onRemoveToolClicked(activity: PadActivity, dialog: Dialog?, v: View) {
        activity.penBox?.removeTool()
        dialog?.dismiss()
    }

    /**
     * The path is stored as the last note unless the manager is editing a template, so a template
     * is never reopened as the last note.
     */
    private fun updateNoteNameOnManager(p: PanelManager, activity: PadActivity, obj: Any?) {
        val notePath = p.notePath
        if (!notePath.isNullOrEmpty()) {
            activity.lastUpdateNoteString = notePath
            if (p.getWorkMode() != PanelManager.WorkMode.templateEditing) {
                mUserData!!.setPath(notePath)
                activity.saveNoteUserData()
            }

            activity.tvNoteName!!.text = p.noteName
        }
    }

    private fun updateNoteNameRefresh(activity: PadActivity, obj: Any?) {
        activity.refreshSettingsMenu()
    }

    /**
     * In fixed-page mode the button shows when any rendered page has the Cornell background;
     * otherwise it is hidden.
     */
    private fun updateCornellButtonOnMaterials(p: PanelManager, v: SvgView, obj: Any?) {
        if (p.isFixedPageMode) {
            val note = p.note
            val backgroundManager = p.backgroundManager
            var shown = false
            for (mid in p.materialRender.getPages()) {
                if (backgroundManager.getBackgroundAssist(note, mid) === BackgroundAssist.cornell) {
                    v.show()
                    shown = true
                    break
                }
            }
            if (!shown) v.hide()
        } else {
            v.hide()
        }
    }
  val editingToolbar: Boolean
    get() = _editingToolbar

  val jpgPathView: EditText?
    get() {
      return mJpgPath
    }

  val hvToolbar: LinearLayout by lazy { findViewById<LinearLayout>(R.id.hv_toolbar) }

  val hvScrollView: ViewGroup by lazy { findViewById<ViewGroup>(R.id.hv_scroll_view) }

  val hvHorizontalScrollView: ViewGroup by lazy { findViewById<ViewGroup>(R.id.hv_horizontal_scroll_view) }

  val hvLinearLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.hv_linear_layout) }

  /**
   * With no directory chosen yet, the directory field shows the dialog's directory with the
   * storage root replaced by a localized label: ROOT_DIR + "/notes" shows as the label + "/notes".
   * The name field is always refilled.
   */
  private fun updatePicPdfDir(dialog: SavePanelDialog) {
    if (currentDir.isEmpty()) {
      mfileDir!!.setText(
              (if (dialog.fileDir.startsWith(ROOT_DIR)) dialog.fileDir.replace(ROOT_DIR, resources.getString(R.string.inner_storage))
              else dialog.fileDir))
    }
    mfileName!!.setText(dialog.fileName)
  }

  fun addToolAction(action: UserAction) {
    customToolAction.addToolAction(action)
  }

  fun catalogRefresh() {
    pageNoteCatalog?.callOnClick()
  }

  override fun checkFloatViewPermission(captureMode: Int): Boolean {
    return floatingCapture.checkFloatViewPermission(captureMode)
  }

  /**
   * Hides the layers panel, then asks for confirmation only when the current page has more than
   * one layer.
   */
  fun closeLayers() {
    val manager = BaseActivity.getActivatedPanelManager() ?: return
    pageButtons.showLayersLayout(false)
    val page = manager.getCurrentPage() ?: return
    if (page.getLayers().size <= 1) {
      return
    }
    val dialog = MessageDialog(this)
    dialog.run {
      setMessage(R.string.layer_close)
      setButtonLeftOnClickListener(R.string.cancel, { dialog.dismiss() })
      setButtonRightOnClickListener(R.string.confirm, {
        manager.closeLayers()
        dialog.dismiss()
      })
      show()
    }
  }

  fun createFloatingCapture() {
    floatingCapture.createFloatingCapture()
  }

  /**
   * After toggling auto text conversion the mode listener is replayed with the same old and new
   * mode, so the tool views and text menu match the new setting.
   */
  fun disableAutoCovertText() {
    PanelManager.toggleAutoCovertText(this)
    BaseActivity.getActivatedPanelManager()?.apply {
      this@PadActivity.onModeChangedListener.onModeChanged(mode, mode)
    }
    updateToolbarState()
  }

  /**
   * While disableTouch is set every event is consumed. On a down, open popups are closed, the
   * scale hint hides 500 ms later, the bubble dialog offset is taken from raw minus local
   * coordinates, the first stylus event switches on stylus mode, and the first touch after start
   * resets "launch_failed". Reading notePageLayout and noteHistoryLayout here inflates their stubs
   * on the first touch.
   */
  override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
    if (disableTouch) {
      return true
    }

    event?.apply {
      if (isDown()) {
        if (mScaleHint != null && mScaleHint!!.visible()) {
          mHandle.sendEmptyMessageDelayed(MSG_HIDE_SCALE_INFO, 500L)
        }
        if (mScaleEditDialog != null) {
          mScaleEditDialog!!.dismiss()
          mScaleEditDialog = null
        }
        if (penWidthDialog != null) {
          penWidthDialog!!.dismiss()
        }
        if (penColorDialog != null) {
          penColorDialog!!.dismiss()
        }

        isPreviewShow = notePageLayout.visible()
        isHistoryShow = noteHistoryLayout.visible()

        BubbleDialog.offsetX = rawX - x
        BubbleDialog.offsetY = rawY - y

        if (!mUserData!!.isStylusMode && PanelManager.isStylusEvent(this)) {
          mUserData!!.isStylusMode = true
          saveNoteUserData()
        }

        if (!NoteBaseActivity.launchDone) {
          val editor = sharedPreferences.edit()
          editor.putInt("launch_failed", 0)
          editor.commit()
          NoteBaseActivity.launchDone = true
        }
      }
      else if (isUp() && isFinger()) {
        // A finger lifting clears the stylus gesture exclusion set in handleTouchEvent.
        disableGestureRect(rootView, false)
      }
    }

    return super.dispatchTouchEvent(event)
  }

  /**
   * Called through PermissionGen for request code 22.
   */
  @PermissionFail(requestCode = 22)
  fun onFilePermissionDenied() {
    showToast(R.string.permission_fail)
  }

  fun doRestoreNoteFile(manager: PanelManager, path: String, password: String) {
    Panel.doRestoreNoteFile(this, manager, path, password)
  }

  /**
   * Only the change from not allowed to allowed checks storage, initializes user data and loads
   * the note; the PDF OCR state is updated on every grant.
   */
  @PermissionSuccess(requestCode = 22)
  fun onFilePermissionGranted() {
    XLog.dbg("permission done")
    val oldPerm = mReadFilePermission
    mReadFilePermission = checkReadFilePermission(this)
    val readFilePerm = mReadFilePermission

    if (!oldPerm && readFilePerm) {
      checkStorage()
      initNoteUserData()
      loadNoteFile(this)
    }
    if (!mReadFilePermission) {
      showToast(R.string.permission_storage_fail)
    }

    updatePdfOcr(this)
  }

  /**
   * Toggles the zoom writing view.
   */
  fun enterZoomWriteMode() {

    val manager = BaseActivity.getPanelManagers()

    if (isZoomWritingMode(this)) {
      zoomService.hide()
    }
    else {
      zoomService.show()
    }
  }

  fun exportAsImage(exportOrShare: String, manager: PanelManager) {
    Export.exportAsImage(this, exportOrShare, manager)
  }

  fun exportAsPdf(exportOrShare: String, manager: PanelManager) {
    Export.exportAsPdf(this, exportOrShare, manager)
  }

  override fun finish() {
    super.finish()
  }

    /**
     * Page 0 when no manager is activated.
     */
    override fun getPageIndex(): Int {
        val pm = BaseActivity.getActivatedPanelManager() ?: return 0
        return pm.currentPageIndex
    }

    /**
     * An empty list without user data; otherwise the vertical or horizontal toolbar list for the
     * current orientation.
     */
    val toolbars: MutableList<String> get() {
        val userData = NoteBaseActivity.mUserData ?: return ArrayList()
        return if (isVerticalScreen) userData.toolbars else userData.htoolbars
    }

    fun getViewHeight(): Int {
        return mHeight
    }

    fun getViewWidth(): Int {
        return mWidth
    }

    fun hideHistoryLayout() {
        History.hideHistoryLayout(this)
    }

    fun hideMoreWindow() {
        moreSettings.hideMoreWindow()
    }

    fun hideTextMenu() {
        textMenuTool?.hideTextEditor()
    }

    fun importPdfs(intent: Intent?): Boolean {
        return Panel.importPdfs(this, intent)
    }

    fun initBackgroundColorList() {
        val userData = NoteBaseActivity.mUserData!!
        if (!userData.isAddDefaultBackgroundColors) {
            val list = ArrayList<Int>()
            val intArray = resources.getIntArray(R.array.background_colors)
            for (color in intArray) {
                list.add(color)
            }
            NoteBaseActivity.mUserData!!.customBackgroundColors.addAll(0, list)
            NoteBaseActivity.mUserData!!.isAddDefaultBackgroundColors = true
            saveNoteUserData()
        }
    }

    fun initHVToolbar() {
        hvToolbarUtils.initHVToolbar()
    }

    fun initPenColorList() {
        penSettings.initPenColorList()
    }

    // Whether the floating toolbar overlaps the page list panel.
    val isCover: Boolean get() {
        val notePageLayout = findViewById<View>(R.id.note_page_layout)
        if (notePageLayout.visible() && (isHVToolbarVertical || !(hvToolbar.y <= 5.0f))
            && hvToolbarMode != HvToolbarMode.bottom
        ) {
            // Compares the toolbar's center with the panel's edge: with the panel on the left 300
            // px wide and an 80 px toolbar at x 200, 200 + 40 < 300 means covered. A horizontal
            // toolbar at the top (y at most 5) is not checked.
            val toolbarSize = Math.min(hvToolbar.width, hvToolbar.height).toFloat()
            val userData = NoteBaseActivity.mUserData!!
            if (userData.isShowPreviewOnRight) {
                if (hvToolbar.x + toolbarSize / 2 > notePageLayout.x) {
                    return true
                }
            } else if (hvToolbar.x + toolbarSize / 2 < notePageLayout.width.toFloat()) {
                return true
            }
        }
        return false
    }

    val isCustomPenColor: Boolean get() {
        val userData = NoteBaseActivity.mUserData!!
        val pen = userData.getPen(penType) ?: return false
        return pen.isCustomColor
    }

    val isHVToolbarVertical: Boolean get() {
        return hvLinearLayout.orientation == LinearLayout.VERTICAL
    }

    /**
     * 1012 is the overlay permission result: from API 23 it reports the outcome and creates the
     * floating capture when allowed. 88 imports a template file into the open background dialog;
     * any other code goes to ActivityResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        XLog.dbg("onActivityResult: $requestCode, $resultCode")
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

    override fun onCreate(savedInstanceState: Bundle?) {
        val startTime = System.currentTimeMillis()
        XLog.info("start.2022-10-24-09:06:17, pad, debug=false")
        // Saved web search state and the last stop time are read before super.onCreate, so
        // initView can use them.
        savedInstanceState?.let {
            (it["web_search"] as? String)?.let { url ->
                webSearchUrl = url
            }
            lastStopTime = it.getLong("last_time", Utils.currentTime())
            webSearchShow = it.getBoolean("web_search_show")
        }
        // The default action list is created before super.onCreate.
        UserAction.createDefaultActionList(this)

        super.onCreate(savedInstanceState)
        noteRestored = false
        PanelManager.setCustomer("pad")
        Utils.dumpLine("# " + (Utils.currentTime() - startTime))

        // The status bar height comes from the platform's "status_bar_height" dimension, looked up
        // by name.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        barHeight = resources.getDimensionPixelSize(resourceId)
        val dm = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(dm)
        val curDpi = dm.widthPixels
        widthPixels = dm.widthPixels
        heightPixels = dm.heightPixels

        XLog.dbg("dp: " + Utils.pixelTodpi(this, curDpi))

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
        // When another initialization is creating managers (initPanelManager), waits up to 30 × 10
        // ms = 300 ms, then creates and activates a manager only if there is still none.
        if (BaseActivity.getPanelManagers().isEmpty()) {
            if (NoteBaseActivity.initPanelManager) {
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
            if (BaseActivity.getPanelManagers().isEmpty()) {
                val panelManager = newPanelManager(this)
                boardManager.panelManagers.add(panelManager)
                BaseActivity.setActivatedPanelManager(panelManager, true)
            }
        }
        val mUserData = NoteBaseActivity.mUserData!!
        // The current pen type is restored from the stored pen index.
        penType = PanelManager.PenType.get(mUserData.penIndex)

        setContentView(R.layout.panel_layout)
        mRoot = findViewById<View>(R.id.activity_main) as ViewGroup
        drawBoard0 = this.findViewById(R.id.drawboard)
        drawBoard1 = this.findViewById(R.id.drawboard2)
        XLog.dbg("onCreate size: " + BaseActivity.getPanelManagers().size)

        var zoomWriting = false
        // When the end-side note was activated before, the manager order is switched back so that
        // each note returns to its side.
        savedInstanceState?.let {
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

            // One-shot listener: after the first layout it updates sizes and refits the page
            // preview when the measured root differs from the display size and pages are shown.
            this.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    layoutChanged()
                    XLog.dbg("page child count: ${pagePreviewList.childCount} ($mWidth, $mHeight, $widthPixels, $widthPixels)")
                    if ((zoomWriting || pageMenuMode == PageMenuMode.pageList)
                            && (mWidth != widthPixels || mHeight != heightPixels)
                            && pagePreviewList.childCount > 0) {
                        updatePagePreviewFixed()
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        drawBoard0.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    } else {
                        drawBoard0.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                }
            })
            // After the first layout: panel binding, views, permission request or note loading.
            this.viewTreeObserver.addOnGlobalLayoutListener(PadActivityOnCreateLayoutListener(this, this@PadActivity, zoomWriting))
        }

        // 监听屏幕旋转
        mRotationObserver = RotationObserver(Handler())

        val filter = IntentFilter().apply {
            addAction("com.britefen.note_capture")
            addAction("com.britefen.settings_set")
            addAction("com.britefen.open_note")
            addAction("com.britefen.capture_done")
            addAction("com.britefen.open_linker_in_window")
            addAction(ColorSnap.SNAP_COLOR_SELECTED)
        }
        // Stylus double clicks are sent by the pen services of other packages.
        val stylusFilter = IntentFilter().apply {
            addAction("com.huawei.stylus.action.BUTTON_DOUBLE_PRESSED") //华为笔
            addAction("com.hihonor.stylus.action.STYLUS_DOUBLE_CLICK") //荣耀笔
            addAction("com.oplus.ipemanager.action.PENCIL_DOUBLE_CLICK") //OPPO笔
        }

        // One receiver instance serves both filters; it is unregistered in onDestroy.
        if (null == mNoteBroadcastReceiver) {
            mNoteBroadcastReceiver = NoteActionReceiver()
        }

        // The receiver is registered on every create and unregistered in onDestroy. The app's own
        // actions are not exported where the platform allows it (API 33); stylus actions are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mNoteBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mNoteBroadcastReceiver, filter)
        }
        registerReceiver(mNoteBroadcastReceiver, stylusFilter)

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

        // One second later the launch intent is applied without loading its file; the layout
        // listener loads it.
        Utils.runInUIThread(1000) {
            checkHuaweiGift()
            updatePenBox()
            openNotebookFromIntent(this@PadActivity, intent, loadFile = false)
        }

        // Seven seconds later, without storage permission, devices matched by isSeewoDevice in the
        // given mode get a firmware update tip.
        if (!mReadFilePermission) {
            Utils.runInUIThread(7000) {
                if (isSeewoDevice && SystemUtils.readHwPcMode() == 0) {
                    val tips = getString(R.string.seewo_update_firmware_tips)
                    Toasty.warning(this@PadActivity, tips, Toast.LENGTH_LONG).show()
                }
            }
        }

        // Listener for note events; removed in onDestroy unless rebootForNewName returns first.
        PanelManager.addOnNoteChangedListener(onNoteChangedListener)
        val manager = WifiDirectManager
        manager.attach(this)
        // A pending transfer creates the transfers dialog, which is then cancelled if it is
        // showing.
        if (manager.hasTransferTask(this) && transfersDialog == null) {
            transfersDialog = TransfersDialog.get(this)
            transfersDialog?.create()
        }
        if (transfersDialog?.isShowing == true) {
            transfersDialog?.cancel()
        }

        // someStuff is posted to run after onCreate returns.
        Utils.runInUIThread {
            someStuff()
        }
        Utils.runInUIThread {
            val userData = NoteBaseActivity.mUserData
            if (userData != null && userData.isFullScreen) {
                window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        Utils.runInNewThread {
            if (PanelUtils.isHuaweiDevice) {
                var l: Long = 0
                try {
                    // The app update check through JosApps runs only while less than 3 × 24 × 60 ×
                    // 60 × 1000 ms have passed since the fixed timestamp; a parse failure leaves 0
                    // and the check runs.
                    l = Utils.currentTime() - "1666573577105".toLong()
                } catch (e: Exception) {

                }
                if (l < 3 * 24 * 60 * 60 * 1000L) { // 三天内自动检测华为应用市场是否有更新
                    JosApps.getAppUpdateClient(this).checkAppUpdate(this, UpdateCallBack(this))
                }
            }
        }
        Utils.runInUIThread {
            showHuaweiGiftsDialog()
        }
        Utils.runInUIThread {
            // Without storage permission, and when the system would not show its own rationale, a
            // dialog offers the app details screen.
            val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
            if (!mReadFilePermission && !shouldShowRationale) {
                DialogUtils.showMessageDialog(
                    this,
                    null,
                    resources.getString(R.string.need_files_permission),
                    rightClickListener = { startAppDetails() },
                    dismissListener = { }
                )
            }
        }
    }

    /**
     * Unregisters the connectivity receiver. Unless the bookshelf is the launch screen, the
     * process is ended 10 s later, as the comment below explains.
     */
    override fun onDestroy() {
        XLog.dbg("main onDestroy")
        super.onDestroy()
        if (mWifiReceiver != null) unregisterReceiverForSignLocked(this)
        if (rebootForNewName) {
            return
        }
        PanelManager.removeOnNoteChangedListener(onNoteChangedListener)

        NoteBaseActivity.mUserData?.let {
                data -> if (!data.isLaunchBookshelf) {
            killApp = true
            // An unreadable "always_finish_activities" setting counts as off, so the kill is
            // scheduled.
            val notAlwaysFinish = try {
                Settings.System.getInt(contentResolver, "always_finish_activities") == 0
            } catch (e: Exception) {
                true
            }
            if (notAlwaysFinish) {
                // The process ends 10 s later unless an activity resumed meanwhile (onResume
                // clears killApp).
                Utils.runInNewThread(10 * 1000) {
                    XLog.dbg("kill app: " + BaseActivity.killApp)
                    if (BaseActivity.killApp) {
                        android.os.Process.killProcess(android.os.Process.myPid())
                    }
                }
            }
        } else {
            // With the bookshelf as launch screen the process stays and activity status 2 is
            // recorded.
            NoteBaseActivity.setActivityStatus(2)
        }
    }
        if (mSaveNoteDisposable != null) {
            mSaveNoteDisposable!!.dispose()
        }
        webSearch?.destroyWebView()
        for (panelManager in BaseActivity.getPanelManagers()) {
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

    /**
     * Keys are first offered to Key; unhandled ones go to the platform.
     */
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

    /**
     * 切换画笔颜色
     */
    fun nextPenColor() {
        // Cycles the color only in pen mode with one of the three pen views active; outside pen
        // mode it switches to writing mode instead. The index runs over preset and custom colors
        // and wraps: with 4 presets and 2 customs, index 5 + 1 = 6 goes back to 0.
        val panelManager = BaseActivity.getActivatedPanelManager()
                ?: return
        val userData = NoteBaseActivity.mUserData ?: return

        if (!panelManager.isPenMode) {
            setPanelMode(0)
            return
        }
        val steelPenView = steelPenView ?: return
        val markPenView = markPenView ?: return
        val pencilView = pencilView ?: return
        if (!(steelPenView.isActivated || markPenView.isActivated || pencilView.isActivated)) {
            return
        }
        val pen = userData.getPen(penType) ?: return
        var index = pen.colorIndex + 1
        if (index >= pen.colors.size + userData.customPenColors.size) {
            index = 0
        }
        setPenColorIndex(index)
        setPenColorViewSelected(penColorViews)
        customPenColorAdapter?.let {
            if (isCustomPenColor) {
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
        // Reads the auto-rotate setting: 0 means rotation is locked. A read error counts as
        // locked.
        return try {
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

    /**
     * Page list refresh on the UI thread, skipped while the panel shows notes.
     */
    fun notifyPageUpdate() {
        if (notePageAdapater != null && pageMenuMode != PageMenuMode.notes) {
            Utils.runInUIThread {
                notePageAdapater?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Refreshes the stored root size and repositions the pen box and page tools after a layout.
     */
    fun layoutChanged() {
        mWidth = mRoot!!.width
        mHeight = mRoot!!.height

        updatePenBox()
        penBox?.updateXY()

        setupPageToolsPosition()
    }

    @SuppressLint("CheckResult")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        XLog.dbg("on new intent: " + intent.action)
        // A new intent with the "key" extra while showing sends the task to the back once; the
        // extra is cleared so a later redelivery does not repeat it.
        if (mShowing && intent.getBooleanExtra("key", false)) {
            intent.putExtra("key", false)
            moveTaskToBack(true)
        }
        setIntent(intent)
        // The note from the new intent is opened with file loading on.
        Utils.runInNewThread(0) {
            openNotebookFromIntent(this, this.intent)
        }
    }

    /**
     * Stops rotation tracking and keep-screen-on, marks every panel stopped and saves each one on
     * a worker thread; the pending debounced save is cancelled, since saveUpdateAll writes
     * directly.
     */
    override fun onPause() {
        super.onPause()
        mRotationObserver!!.unregister()
        disableKeepScreenOn()

        for (panel in BaseActivity.getPanelManagers()) {
            panel.isStop = true
            mHandle.removeMessages(MSG_SAVE_NOTE)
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
        // PermissionGen calls the annotated grant or fail methods; code 23 restarts the recording
        // that asked for permission.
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
        // The full-screen button is hidden in multi-window mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fullScreenView?.apply {
                if (this@PadActivity.isInMultiWindowMode) {
                    hide()
                } else {
                    show()
                }
            }
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode)
    }

    /**
     * Called when the activity is resumed. This is called after onStart() and is the
     * foreground state of the activity.
     */
    override fun onResume() {
        super.onResume()
        NoteBaseActivity.currentIsNoteActivity = true

        XLog.dbg("onResume: " + NoteBaseActivity.noteUserDataFile)
        // When a finish-all is pending, the activity finishes here and nothing below runs.
        if (BaseActivity.finishAll) {
            NoteBaseActivity.activityStatus = 0
            finish()
            return
        }
        if (!PanelUtils.isHuaweiDevice) SensorsCollection.trackActivityScreen(this)

        // Clears the kill request set in onDestroy, so the scheduled process kill does nothing.
        BaseActivity.killApp = false

        // Status 1 marks the activity as resumed; needPdfPassword only asks while it is 1.
        NoteBaseActivity.activityStatus = 1
        // Posted so that it runs once the window has been laid out.
        window.decorView.post {
            guestureMargin = Utils.dpiTopixel(this, 30f)
        }

        for (v in BaseActivity.getPanelManagers()) {
            v.setStop(false)
        }

        // In full screen the immersive flags are applied again, since the system may have cleared
        // them.
        if (isFullScreen && window != null && window.decorView != null) {
            val right = normalSystemUiFlag or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            val decorView = window.decorView
            if (decorView.systemUiVisibility != right) {
                decorView.systemUiVisibility = right
            }
        }

        val activity = this

        // 500 ms later: a hidden root saves the note, the activated panel becomes writable and is
        // refreshed, and the pen box size is updated.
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

                noteManager = BaseActivity.getActivatedPanelManager()
                if (noteManager != null) {
                    noteManager.updatePenBoxSize(activity)
                }

                PanelUtils.needUpdateNote = false
            } catch (e: Exception) {
                XLog.panic(e)
            }
        }, 500)

        // Five seconds after resuming the note file is loaded again, with errors logged.
        Utils.runInUIThread(5000) {
            try {
                loadNoteFile()
            } catch (e: Exception) {
                XLog.panic(e)
            }
        }

        Utils.runInNewThread(5000) {
            try {
                if (PaintView.isSigned() == 0) {
                    PanelUtils.init()
                }
            } catch (e: Exception) {
                XLog.panic(e)
            }
        }

        PaintView.isSigned()
        PanelUtils.init()

        // Paired with unregister in onPause.
        mRotationObserver!!.register()

        if (NoteBaseActivity.mUserData != null && NoteBaseActivity.mUserData!!.isKeepScreenOn) {
            keepScreenOn()
        }

        // The cloud button is set up once: hidden at first, its click saves and syncs when sync is
        // on or asks the user to log in, and its icon color is kept for the animation.
        if (cloudSyncView == null) {
            cloudSyncView = findViewById<View>(R.id.cloud_sync) as SvgView?
            if (cloudSyncView != null) {
                cloudSyncView!!.visibility = View.GONE
            }

            if (cloudSyncView != null) {
                cloudSyncView!!.setOnClickListener { v ->
                    val noteManager = BaseActivity.getActivatedPanelManager()
                    if (noteManager != null && NoteSyncHelper.isSyncEnabled()) {
                        saveNote()
                        onCloudSyncClick(this, v)
                    } else {
                        showToast(R.string.please_login)
                    }
                }
            }

            cloudSyncRichPath = cloudSyncView!!.findRichPathByName("circle")

            if (cloudSyncRichPath != null) {
                cloudSyncNormalColor = cloudSyncRichPath!!.fillColor
            }
        }

        // The cloud button follows the sync state and resumes its animation during a running sync.
        if (BaseActivity.getActivatedPanelManager() != null) {
            if (NoteSyncHelper.isSyncing()) {
                startCloudSyncAnimation(this)
            }
            if (NoteSyncHelper.isSyncEnabled()) {
                cloudSyncView?.visibility = View.VISIBLE
            } else {
                cloudSyncView?.visibility = View.GONE
            }
        }

        updateUserName()

        val rootView = this.rootView
        if (rootView != null) {
            if (NoteBaseActivity.mUserData != null) {
                val guestureMode = NoteBaseActivity.mUserData!!.disableGuestureMode
                if (guestureMode != null) {
                    rootView.viewTreeObserver.addOnGlobalLayoutListener(
                        object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                // Keep system edge gestures from taking over drawing strokes
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && guestureMode != 0) {
                                    rootView.systemGestureExclusionRects =
                                        listOf(Rect(0, 0, rootView.width, rootView.height))
                                }
                            }
                        }
                    )
                }
            }
        }
        // Stickers, the preview scroll bar theme and the tabs are refreshed on every resume.
        StickerManager.instance.refreshStickers()

        val listView = pagePreviewList
        SkinManager.setListViewScrollBarTheme(this, listView)

        TabManager.instance.refreshTab()

        // When the history panel is active, both history and note lists are reloaded.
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

        if (Utils.currentTime() - lastStopTime > 3600000L) {
            Utils.runInNewThread {
                Utils.sleep(4194304)
                val manager = BaseActivity.getActivatedPanelManager()
                if (manager != null) {
                    val uid = manager.MD5OfString("" + userId + manager.noteName + manager.notePath)!!.uppercase()
                    // No mark of whose note data this is is kept (NoteUserData has none), so it never matches uid.
                    run {
                        manager.clearHistory()
                        runOnUiThread { notePageAdapater!!.updateNoteList() }
                    }
                }
            }
        }
    }

    /**
     * Keys written here are read in onCreate and onRestoreInstanceState. With two or more panels
     * it records which note is on the start side, the divider margin for the orientation and
     * note1, note2 and so on; zoom_writing and last_time are always written.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val currentTime = Utils.currentTime()

        XLog.dbg("onSave: " + BaseActivity.getPanelManagers().size + ", " + currentTime)

        val webSearch: SearchWebView?
        if (this.webSearch != null) {
            webSearch = this.webSearch
            outState.putBoolean("web_search_show", webSearch!!.isShowing())
            outState.putString("web_search", webSearch.url)
        }

        if (BaseActivity.getPanelManagers().size > 1) {
            outState.putBoolean("start_panel", drawBoard0.id == BaseActivity.getPanelManagers().first().getBoard().id)
            outState.putInt("note_count", BaseActivity.getPanelManagers().size)

            val lineView = findViewById<SvgView>(R.id.split_line)
            if (lineView != null) {
                val params = lineView.layoutParams
                if (params is RelativeLayout.LayoutParams) {
                    if (isLandscape) {
                        outState.putBoolean("isLandscape", true)
                        outState.putInt("split_line_margin", params.leftMargin)
                    } else {
                        outState.putBoolean("isLandscape", false)
                        outState.putInt("split_line_margin", params.topMargin)
                    }
                }
            }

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

        // onResume compares this time with the next start.
        lastStopTime = Utils.currentTime()
        XLog.dbg("onStop")
        for (note in BaseActivity.getPanelManagers()) {
            saveCurrentNote(this@PadActivity, note)
        }
    }

    /**
     * 更新设置项菜单
     */
    fun refreshSettingsMenu() {
        // The settings menu follows the activated note.
        val noteManager = BaseActivity.getActivatedPanelManager()
        if (noteManager != null) settingsMenuAdapter.refreshSettings(noteManager)
    }

    /**
     * 在笔记中搜索输入的文字
     */
    fun searchPages() {
        // Empty input is ignored; otherwise the keyboard is hidden and the trimmed text is
        // searched in the note with the page list's search views.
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
        // Starting page selection clears the previous selection, so copy and delete start
        // disabled.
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
            pagesOperation?.setVectorDrawable(R.drawable.ic_circle_close)
        }
    }

    /**
     * 点击页面图标
     */
    fun pageButtonClicked() {
        // Toggles the preview panel. With the panel on the right, opening it closes the more
        // window and, when the preview is not fixed, the audio and history panels; in catalog mode
        // the catalog is reloaded when another note was shown last.
        val v = previewButton!!

        v.isActivated = !v.isActivated
        if (v.isActivated) {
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

    /**
     * Restarts the 5 s hide timer for the page buttons.
     */
    fun sendHidePageTools() {
        mHandle.removeMessages(MSG_HIDE_PAGE_BUTTONS)
        mHandle.sendEmptyMessageDelayed(MSG_HIDE_PAGE_BUTTONS, 5000)
    }

    fun previewPageAnimation(isOut: Boolean) {
        pagePreview.previewPageAnimation(isOut)
    }

    /**
     * Stylus button press. With the erase function turned off nothing happens; in modes 1, 2 and 3
     * it returns to writing; otherwise penButtonStatus 2 selects eraseMode 1, 6 selection, 7
     * eraseMode 2.
     */
    fun penClick() {
        val mUserData = NoteBaseActivity.mUserData
        if (mUserData != null && mUserData.penButtonEraseMode == PanelManager.SmartMode.none.ordinal) return
        val noteManager = BaseActivity.getActivatedPanelManager()
        if (noteManager != null) {
            if (noteManager.mode == 2 || noteManager.mode == 3 || noteManager.mode == 1) {
                setPanelMode(this@PadActivity, 0)
            } else {
                when (noteManager.penButtonStatus) {
                    2 -> eraseMode = 1

                    6 -> setPanelMode(this@PadActivity, 3)

                    7 -> eraseMode = 2
                }
            }
        }
    }

    /**
     * 移除已添加的View
     */
    fun removeFloatCapture() {
        // The floating capture view exists only from API 23; it is removed and its reference
        // cleared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        if (viewCapture != null) {
            val windowManager = windowManager
            if (windowManager != null) {
                windowManager.removeView(viewCapture)
            }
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
     * Debounced save: if more than a minute has passed since the last save it runs in 100 ms,
     * otherwise after the delay. Last save 90 s ago gives 100 ms; 10 s ago with the default gives
     * 2000 ms.
     */
    fun sendSaveNote(delay: Long) {
        mHandle.removeMessages(MSG_SAVE_NOTE)
        if (Utils.currentTime() - lastSaveTime > 60000) {
            mHandle.sendEmptyMessageDelayed(MSG_SAVE_NOTE, 100)
        } else {
            mHandle.sendEmptyMessageDelayed(MSG_SAVE_NOTE, delay)
        }
    }

    /**
     * NoteActionReceiver receives this as a settings_set action.
     */
    fun sendSettingsChange(key: String, value: Float) {
        val intent = Intent("com.britefen.settings_set")
        intent.putExtra("key", key)
        intent.putExtra("value", value)
        sendBroadcast(intent)
    }

    fun removeToolAction(action: UserAction) {
        customToolAction.removeToolAction(action)
    }

    /**
     * Saves on a worker thread with a loading dialog of up to 300000 ms. Backup notes are refused;
     * the pending debounced save is cancelled and lastSaveTime stamped before the save runs.
     */
    fun saveNote() {
        val manager = BaseActivity.getActivatedPanelManager()
        if (manager == null) {
            return
        }
        if (PanelManager.inBackup(manager.notePath)) {
            showToast(R.string.note_is_backup)
            return
        }
        showLoading(300000)
        val activity = this
        Utils.runInNewThread {
            try {
                activity.mHandle.removeMessages(MSG_SAVE_NOTE)
                activity.lastSaveTime = Utils.currentTime()
                manager.invokeChange(activity, true)
                PanelUtils.saveNote(activity, manager, true)
            } catch (e: Exception) {
                XLog.errorCurrent(e)
                Utils.runInUIThread {
                    activity.showToast(R.string.save_note_fail)
                    activity.dismissLoading()
                }
            }
        }
    }

    /**
     * Rapid calls collapse into one write 100 ms after the last call.
     */
    override fun saveNoteUserData() {
        mHandle.removeMessages(MSG_SAVE_USER_DATA)
        mHandle.sendEmptyMessageDelayed(MSG_SAVE_USER_DATA, 100)
    }

    /**
     * Stores the width in slot 0, 1 or 2 according to which size view was passed; other views
     * store nothing.
     */
    fun savePenWidthViewSize(penWidthView: SvgView, value: Float) {
        val penData = NoteBaseActivity.mUserData!!.getPen(penType) ?: return
        if (penWidthView == penSmallView) {
            penData.setWidth(0, value)
        } else if (penWidthView == penMediumView) {
            penData.setWidth(1, value)
        } else if (penWidthView == penLargeView) {
            penData.setWidth(2, value)
        }
        saveNoteUserData()
    }

    fun setCollectPen() = penBoxUtils.setCollectPen()
    fun setFirstCollectPen() = penBoxUtils.setFirstCollectPen()
    fun setCurrentPenColor(color: Int, colorList: MutableList<SvgView>) = penSettings.setCurrentPenColor(color, colorList)

    /**
     * The eraser size is given in dp and stored in pixels. Only the matching button is
     * highlighted: 23 medium, 33 large, any other size small.
     */
    fun setEraserSize(size: Int) {
        EraseAction.DEFAULT_WIDTH = Utils.dpiTopixel(applicationContext, size)
        EraseAction.DEFAULT_HEIGHT = Utils.dpiTopixel(applicationContext, size)

        // highlight only the size button matching the new size
        if (mEraseSmallLayout != null) mEraseSmallLayout!!.isActivated = false
        if (mEraseMediumLayout != null) mEraseMediumLayout!!.isActivated = false
        if (mEraseLargeLayout != null) mEraseLargeLayout!!.isActivated = false
        when (size) {
            23 -> mEraseMediumLayout?.isActivated = true
            33 -> mEraseLargeLayout?.isActivated = true
            else -> mEraseSmallLayout?.isActivated = true
        }
    }

    /**
     * Repeated calls with the same state do nothing.
     */
    fun setEditingToolbar(isEditing: Boolean) {
        if (_editingToolbar == isEditing) {
            return
        }

        _editingToolbar = isEditing

        if (isEditing) {
            editView?.isActivated = true
        } else {
            editView?.isActivated = false
        }

        customToolAction.toolbarItemAdapter?.notifyDataSetChanged()
    }

    fun setNavPath(nav: String?) {
        if (nav == null) {
            return
        }
        // The path label is set on the UI thread.
        Utils.runInUIThread { pageMenuPathView!!.text = nav }
    }

    fun setPageIndex(index: Int): Boolean {
        val pm = getActivatedPanelManager() ?: return false

        // A location is added to the manager before the jump, and in search mode without fixed
        // pages the view scrolls to the page.
        pm.addLocation()
        val ret = pm.pageManager.gotoPage(index)
        if (pageMenuMode == PageMenuMode.search && !pm.isFixedPageMode) {
            MaterialLinkHelper.scrollToCurrentPage(pm)
        }

        // 0 means the page was switched
        if (ret) {
            updatePageButtonState()
            return true
        }
        return false
    }

    /**
     * The color goes to every open manager and to the stored pen color, and the picker is
     * refreshed.
     */
    fun setPenColor(color: Int) {
        getPanelManagers().forEach {
            it.setPenColor(color)
        }
        setPenPathColor(color)
        colorPickerAdapter?.notifyDataSetChanged()
    }

    /**
     * Colors the first three swatches from local settings, with resource colors as defaults; the
     * list needs at least three views.
     */
    fun setPenColorViewColor(colorList: List<SvgView>) {
        setPenViewColor(
                this,
                colorList[0],
                getPenColorViewColorForLocal(this, 0, resources.getColor(R.color.color15))
        )

        setPenViewColor(
                this,
                colorList[1],
                getPenColorViewColorForLocal(this, 1, resources.getColor(R.color.color4))
        )

        setPenViewColor(
                this,
                colorList[2],
                getPenColorViewColorForLocal(this, 2, resources.getColor(R.color.color9))
        )
    }

    fun setPenColorViewSelected(colorList: List<SvgView>) {
        if (colorList.isEmpty()) {
            return
        }
        val pen = mUserData!!.getPen(penType!!) ?: return
        setPenColorViewStroke(pen.getColorIndex(), colorList)
    }

    /**
     * Only views whose state differs are changed, so the swatch at position is the only active
     * one.
     */
    fun setPenColorViewStroke(position: Int, colorList: List<SvgView>) {
        val size = colorList.size - 1

        for (i in 0..size) {
            val penColorView = colorList[i]
            if (i == position && !penColorView.isActivated) {
                penColorView.isActivated = true
            } else if (i != position && penColorView.isActivated) {
                penColorView.isActivated = false
            }
        }
    }

    /**
     * Only steel pen, brush and nite writer have a toolbar view to recolor; other types are
     * ignored.
     */
    fun setPenViewColor(type: PanelManager.PenType, color: Int, shouldActive: Boolean) {
        when (type) {
            PanelManager.PenType.TYPE_STEEL_PEN -> {
                steelPenView?.let {
                    activedPenView( this,it, color)
                }
            }
            PanelManager.PenType.TYPE_BRUSH -> {
                pencilView?.let {
                    activedPenView( this,it, color)
                }
            }
            PanelManager.PenType.TYPE_NITE_WRITER -> {
                markPenView?.let {
                    activedPenView( this,it, color)
                }
            }
            else -> {
            }
        }
    }

    /**
     * The JvmName avoids a clash with the generated setter of the penWidth property. The width is
     * scaled by density for every manager, and 4x more for the nite writer: 3 at density 2 gives 6
     * px, or 24 px.
     */
    @JvmName("applyPenWidth")
    fun setPenWidth(width: Float) {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = resources.displayMetrics
        }
        boardManager.panelManagers.forEach {
            if (penType == PanelManager.PenType.TYPE_NITE_WRITER) {
                it.setPenWidth(density * width * 4f)
            } else {
                it.setPenWidth(density * width)
            }
        }
        val pen = mUserData!!.getPen(penType!!) ?: return
        pen.setWidth(width)
        saveNoteUserData()
    }

    /**
     * Highlights the size view for the pen's stored width index: 1 medium, 2 large, otherwise
     * small.
     */
    fun setPenWidthViewSelected() {
        penSmallView ?: return
        when (mUserData!!.getPenWidthIndex(penType!!)) {
            1 -> setPenWidthViewStroke(penMediumView)
            2 -> setPenWidthViewStroke(penLargeView)
            else -> setPenWidthViewStroke(penSmallView)
        }
    }

    /**
     * Redraws the three size previews with the pen's three stored widths.
     */
    fun setPenWidthViewSize() {
        val pen = mUserData!!.getPen(penType!!) ?: return
        penSmallView?.let {
            setPenWidthStrokeWidth(this, it, pen.getWidth(0))
            it.invalidate()
        }
        penMediumView?.let {
            setPenWidthStrokeWidth(this, it, pen.getWidth(1))
            it.invalidate()
        }
        penLargeView?.let {
            setPenWidthStrokeWidth(this, it, pen.getWidth(2))
            it.invalidate()
        }
    }

    fun setPenWidthViewStroke(penWidthView: View?) {
        penSmallView!!.isActivated = false
        penMediumView!!.isActivated = false
        penLargeView!!.isActivated = false
        penWidthView!!.isActivated = true
    }

    fun setPenTypeValue(type: PanelManager.PenType) {
        this.penType = type
    }

    // 设置形状的类型
    fun setShapeMode(shapeMode: Int) {
        setPanelMode(this, 5)
        getPanelManagers().forEach {
            it.setSubMode(shapeMode)
        }
        mShapeList?.let {
            it.adapter?.apply {
                (this as ShapeAdapter).activePosition = shapeTypes.indexOf(shapeMode)
                Utils.runInUIThread { this.notifyDataSetChanged() }
            }
        }
    }

    //设置普通工具按钮，如选择刷，选择框，纸笔等
    fun setSimpleHvTool() {
        hvToolbarUtils.setSimpleHvTool()
    }

    /**
     * When the board is editing a text, a tap finishes that edit instead of entering text mode
     * again.
     */
    fun setTextMode() {
        //判断是否正在编辑
        val pm = getActivatedPanelManager()
        if (pm != null) {
            val board = pm.board
            if (board is PadWhiteBoard && board.isEditing) {
                board.finishEdit(false)
                return
            }
        }

        setPanelMode(this, 6)
    }

    fun setToolbarEnable() {
        pageCopy?.let { it.isEnabled = selectPages.size != 0 }
        pageDelete?.let { it.isEnabled = selectPages.size != 0 }
    }

    /**
     * Showing the tools brings redo back only when the manager can redo, and the pen box 150 ms
     * later; hiding removes undo, redo and the pen box.
     */
    fun setToolsVisibility(visibility: Int) {
        if (visibility == View.GONE) {
            mUndoView?.let { hide(it) }
            mRedoView?.let { hide(it) }
            penBox?.let { hide(it) }
        } else {
            Utils.runInUIThread(150) {
                penBox?.let { show(it) }
            }
            mUndoView?.let { show(it) }
            if (getActivatedPanelManager()?.canRedo() == true) {
                mRedoView?.let { show(it) }
            }
            updateUndoRedoButtons(this)

        }
        findViewById<ViewGroup>(R.id.custom_tools).visibility = visibility
    }

    fun showPasswordEmptyHint() {
        Utils.runInUIThread {
            ToastUtil.show(this, getString(R.string.password_hint))
        }
    }

    fun showOpenNoteFailed() {
        Utils.runInUIThread {
            ToastUtil.show(this, getString(R.string.open_note_failed))
        }
    }

    fun showOpenNotePasswordFailed() {
        Utils.runInUIThread {
            ToastUtil.show(this, getString(R.string.message_password_error))
        }
    }

    /**
     * Pushed below the tab bar when tabs are visible; the list is reloaded each time it opens.
     */
    fun showHistoryNotes() {
        val historyNotesButton = this.historyNotesButton
        historyNotesButton!!.setActivated(true)
        if (noteHistoryLayout.visible()) {
            return
        }
        noteHistoryLayout.show()
        val tabLayout = TabManager.instance.getTabLayout()
        if (tabLayout != null && tabLayout.visibility == View.VISIBLE) {
            setMarginTop(noteHistoryLayout, resources.getDimensionPixelSize(R.dimen.tab_height))
        }

        val adapter = this.historyNotesAdapter
        if (adapter != null) {
            adapter.updateHistoryList()
            adapter.notifyDataSetChanged()
        }

        historyNotesList.show()
    }

    fun showExportImageDialog() {
        Export.showExportImageDialog(this)
    }

    fun showExportPdfDialog() {
        Export.showExportPdfDialog(this)
    }

    fun shareNote() {
        // Nothing happens without an activated manager.
        val manager = getActivatedPanelManager() ?: return

        showLoading()

        // The note file is saved if needed and shared off the UI thread.
        Utils.runInNewThread { handle ->
            shareNoteInBackground(manager, this, handle)
        }
    }

    fun showBackgroundSettingsDialog() {
        // Only one dialog at a time; it needs an activated manager with a current page.
        if (backgroundSettingsDialog != null) {
            return
        }

        val manager = getActivatedPanelManager()
        if (manager == null) {
            return
        }
        val page = manager.getCurrentPage()
        if (page == null) {
            return
        }

        var isDoublePage = if (manager.isFixedPageMode) manager.getNoteUserData().isDoublePage else false
        showBackgroundSettingsDialog(page)
    }

    fun showLayers() {
        pageButtons.showLayers()
    }

    fun undo(manager: PanelManager?) {
        Panel.undo(manager, this)
    }

    fun showMoreWindow() {
        moreSettings.showMoreWindow()
    }

    /**
     * 设置笔粗细
     */
    fun showPenWidthSeekBar(view: SvgView) {
        // The width layout is inflated once and reused; the listeners below are replaced on every
        // call, so they always act on the latest pen view.
        if (mPenWidthSeekBarLayout == null) {
            val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mPenWidthSeekBarLayout =
                inflater.inflate(R.layout.pen_width_seekbar_layout, null) as ViewGroup
            mPenWidthSeekBar = mPenWidthSeekBarLayout!!.findViewById(R.id.pen_width_seekbar)
            mPenWidthDes = mPenWidthSeekBarLayout!!.findViewById(R.id.width_des)
            mPenWidthIns = mPenWidthSeekBarLayout!!.findViewById(R.id.width_ins)
        }

        if (mPenWidthSeekBar != null) {
            SkinManager.setSignSeekbarTheme(this, mPenWidthSeekBar!!)
            mPenWidthSeekBar!!.onProgressChangedListener =
                object : SignSeekBar.OnProgressChangedListener {
                    override fun onProgressChanged(
                        signSeekBar: SignSeekBar,
                        i: Int,
                        v: Float,
                        b: Boolean,
                    ) {
                        // Only user drags apply the width; the final value is saved into the pen
                        // view's slot.
                        if (b) {
                            penWidth = v

                            setPenWidthStrokeWidth(view, v)
                            view.invalidate()
                            setPenWidth(v)
                            clearAndResetTimer()
                        }
                    }

                    override fun getProgressOnActionUp(
                        signSeekBar: SignSeekBar,
                        i: Int,
                        v: Float,
                    ) {
                    }

                    override fun getProgressOnFinally(
                        signSeekBar: SignSeekBar,
                        i: Int,
                        v: Float,
                        b: Boolean,
                    ) {
                        savePenWidthViewSize(view, v)
                    }
                }
        }

        if (mPenWidthDes != null) {
            // The buttons step by whole units within 1 to 20: width 3 gives 2, width 1 stays.
            mPenWidthDes!!.setOnClickListener { v ->
                var width = penWidth(view)
                if (width > 1) {
                    penWidth = width - 1
                    setPenSizeSeekBarPosition(this, view, penWidth)
                    setPenWidth(penWidth)
                    savePenWidthViewSize(view, penWidth)
                }
            }
        }
        if (mPenWidthIns != null) {
            mPenWidthIns!!.setOnClickListener { v ->
                var width = penWidth(view)
                if (width < 20) {
                    penWidth = width + 1
                    setPenSizeSeekBarPosition(this, view, penWidth)
                    setPenWidth(penWidth)
                    savePenWidthViewSize(view, penWidth)
                }
            }
        }

        // A tap on an active pen with its width dialog open does nothing; an inactive pen opens it
        // only when isShowPenMenu is set.
        val activated = view.isActivated
        if (activated && penWidthDialog != null) {
            return
        }
        // An inactive pen only opens the width menu when the user has not turned it off
        var showPenDialog = true
        if (!activated) {
            if (NoteBaseActivity.mUserData != null) {
                showPenDialog = NoteBaseActivity.mUserData!!.isShowPenMenu
            }
        }

        mPenWidthSeekBar!!.setProgress(penWidth(view))

        // The tip bubble is shown once; it also turns off isShowPenMenu.
        if (NoteBaseActivity.mUserData!!.isShowPenMenu) {
            val prefs = sharedPreferences
            val guideMenuTime = prefs.getInt("guide_show_pen_color", 0)
            if (guideMenuTime < 1) {
                val tipView = TextView(this)
                tipView.setTextColor(-0x1000000)
                tipView.setText(R.string.show_color_window_for_click_again)
                (((BubbleDialog(this)
                    .setBubbleContentView(tipView) as BubbleDialog)
                    .setClickedView(view) as BubbleDialog)
                    .setPosition(BubbleDialog.Position.RIGHT) as BubbleDialog)
                    .show()

                val editor = prefs.edit()
                NoteBaseActivity.mUserData!!.setShowPenMenu(false)
                saveNoteUserData()
                editor.putInt("guide_show_pen_color", guideMenuTime + 1)
                editor.commit()
            }
        }

        setPenWidth(penWidth(view))
        val location = IntArray(2)
        val resources = this.resources
        view.getLocationOnScreen(location)
        // An older width dialog is closed before the new one is shown.
        if (penWidthDialog != null) {
            penWidthDialog!!.dismiss()
        }
        if (showPenDialog) {
            penWidthDialog = DialogUtils.showDialog(
                this,
                mPenWidthSeekBarLayout!!,
                view,
                isHVToolbarVertical
            ) { penWidthDialog = null }
        }
    }

    /**
     * Confirm stays disabled until the name is not empty. A new name that differs from the current
     * one is checked for duplicates; a duplicate shows the tip, otherwise the verified name is set
     * on the note and the title.
     */
    fun showEditNoteNameDialog(view: View) {
        val contentView = (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.change_note_name, null as ViewGroup?) as ViewGroup
        val dialog = DialogUtils.showDialog(this, contentView, view, BubbleDialog.Position.BOTTOM, null, true, false, 1) {
            KeyboardUtils.hideKeyboard(it)
        }

        val urlInput = contentView.findViewById<EditText>(R.id.home_url)
        val mTipsText = contentView.findViewById<View>(R.id.tips_text) as TextView
        val btnConfirm = contentView.findViewById<View>(R.id.confirm) as Button

        val manager = getActivatedPanelManager()
        if (manager != null) {
            val noteName = "" + manager.getNoteName()
            tvNoteName!!.text = noteName
            urlInput.setText(noteName)
        }

        btnConfirm.isEnabled = false
        urlInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                mTipsText.hide()
                btnConfirm.isEnabled = !TextUtils.isEmpty(urlInput.text)
            }
        })
        btnConfirm.setOnClickListener { v ->
            val session = DialogUtils.getKeyboardHandler(dialog)
            if (session != null) {
                session.post {
                    hideInputMethod(v)
                }
            } else {
                hideInputMethod(v)
            }

            val name = urlInput.getText().toString()
            if (TextUtils.isEmpty(name)) {
                ToastUtil.show(this, getString(R.string.empty_notename))
            } else {
                val isDuplicate = !TextUtils.equals(name, tvNoteName!!.getText().toString()) && NoteUtils.isDuplicateNoteName(this, name)
                if (!isDuplicate) {
                    val noteName = PanelManager.verifyNoteName(name)
                    setNoteName(this, noteName)
                    tvNoteName!!.setText(noteName)
                    url = noteName
                } else {
                    mTipsText.text = this.getString(R.string.duplicate_note_name) ?: ""
                    mTipsText.visibility = 0
                    val context = mTipsText.context
                    val color = context.getColor(R.color.icon_disabled_color)
                    mTipsText.setTextColor(color)
                }
            }
        }
        contentView.findViewById<View>(R.id.duplicate).setOnClickListener {
            mTipsText.hide()
            dialog?.dismiss()
        }
    }

    /**
     * Shows the eraser settings group.
     */
    fun showEraseGroup() {
        eraseBox?.show()
    }

    @SuppressLint("WrongViewCast")
    fun showPenColorPicker(currentView: SvgView, type: Int) {
        penSettings.showPenColorPicker(currentView, type)
    }

    fun showEraserSettings(v: View, bshowText: Boolean) {
        eraser.showEraserSettings(v, bshowText)
    }

    fun showShapes(v: View, first: Boolean, textSettings: Boolean) {
        ShapeFeatures.showShapes(this, v, first, textSettings)
    }

    fun updateActivatedPen() {
        penBoxUtils.updateActivatedPen()
    }

    fun showCollectPenBox(v: View, penType: PanelManager.PenType) {
        penBoxUtils.showCollectPenBox(v, penType)
    }

    /**
     * The popup appears on the first two calls (the count is kept in "guide_selection"); after
     * that only when the button is already active. From a stored count of 0: 1 is written and
     * shown, then 2 is written and shown, then the count passes 2 and the popup is skipped.
     */
    @SuppressLint("SuspiciousIndentation")
    fun showSelectionMode(v: View, textSelected: Boolean) {
        val shared = sharedPreferences
        if (this.textSelectedGuideTime < 2) {
            this.textSelectedGuideTime = shared.getInt("guide_selection", 0)
            if (this.textSelectedGuideTime <= 2) {
                val editor = shared.edit()
                editor.putInt("guide_selection", this.textSelectedGuideTime + 1)
                editor.commit()
            }
        }

        if (++this.textSelectedGuideTime > 2 && !v.isActivated) {
            return
        }
        val layout = inflaterLayout(R.layout.select_mode_settings)
        val mSelectMode = layout.findViewById<CheckBox>(R.id.text_select)
        val guidTime = shared.getInt("guide_long_pressed_selection", 0)
        var mSelectSeat = layout.findViewById<ImageView>(R.id.guid)

        // The animated area guide is shown on the first three popups, then hidden.
        if (guidTime < 3) {
            val glide = Glide.with(this)
            val request = glide.load("file:///android_asset/area_select.gif")
            request.asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mSelectSeat);
            val editor = shared.edit()
            editor.putInt("guide_long_pressed_selection", guidTime + 1)
            editor.commit()
        } else {
            mSelectSeat.hide()
        }

        var mSelectInfo = layout.findViewById<TextView>(R.id.info);
        // Html.fromHtml with flags exists from API 24.
        if (Build.VERSION.SDK_INT >= 24) {
            mSelectInfo.setText(Html.fromHtml(resources.getString(R.string.guide_long_pressed_area), 0))
        } else {
            mSelectInfo.setText(Html.fromHtml(resources.getString(R.string.guide_long_pressed_area)))
        }

        mSelectMode.setChecked(NoteBaseActivity.mUserData!!.isTextSelectedMode)
        mSelectMode.setOnCheckedChangeListener { buttonView, isChecked ->
            NoteBaseActivity.mUserData!!.isTextSelectedMode = isChecked;
            saveNoteUserData()
        }
        var mOnlySelectPen = layout.findViewById<CheckBox>(R.id.only_select_pen);
        mOnlySelectPen.setChecked(NoteBaseActivity.mUserData!!.getSelectType() == 1);
        mOnlySelectPen.setOnCheckedChangeListener { buttonView, isChecked -> NoteBaseActivity.mUserData!!.setSelectType(if (isChecked) 1 else 0); }
        SkinManager.setCheckBoxTheme(this, mSelectMode)
        SkinManager.setCheckBoxTheme(this, mOnlySelectPen)

        var mAddSeat = layout.findViewById<SvgView>(R.id.add_to_penbox);
        var mRemove = layout.findViewById<SvgView>(R.id.remove);

        var mAddInfo = layout.findViewById<View>(R.id.ll_collection);
        var removeLayout = layout.findViewById<View>(R.id.rl_remove);
        var position = false;
        if (textSelected) {
            mSelectInfo.hide();
            mSelectSeat.hide();
            mAddInfo.hide();
            removeLayout.show();
        } else {
            mSelectInfo.show();
            mAddInfo.show();
            removeLayout.hide();
        }

        var selectionDialog: Dialog? = null

        mAddSeat.setOnClickListener { view -> onSelectToolClicked(this, view) }
        mRemove.setOnClickListener { view -> onRemoveToolClicked(this, selectionDialog, view) }
        // For text, the dialog opens to the side when the pen box is on the left or right;
        // otherwise the toolbar's orientation decides.
        if (textSelected) {
            if (this.penBox?.position != PenBoxData.Position.left) {
                if ((this.penBox?.position ?: null) == PenBoxData.Position.right) {
                    position = true
                } else {
                    position = false
                }
            } else {
                position = true
            }
        } else {
            position = this.isHVToolbarVertical
        }

        selectionDialog =
            DialogUtils.showDialog(this, layout, v, position) { }
    }

    fun showTextMenu() {
        textMenuTool?.showTextMenu()
    }

    /**
     * The area is kept before the capture request; the result comes back with request code 1011.
     */
    fun startCapture(rect: Rect) {
        mCaptureRect.set(rect)
        mediaProjectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        startActivityForResult(mediaProjectionManager!!.createScreenCaptureIntent(), 1011)
    }

    fun updateCornellButton() {
        val panelManager = getActivatedPanelManager() ?: return
        cornellView?.let { view ->
            Utils.runInUIThread {
                updateCornellButtonOnMaterials(panelManager, view, it)
            }
        }
    }

    /**
     * Hidden when the pen toolbar is turned off or the note is read-only; the board's left, right
     * and bottom margins are then reset to 0.
     */
    fun updateHvToolbarPosition() {
        val hvToolbar = hvToolbar
        val toolbarEnable = mUserData?.isHidePenToolbar?.not() ?: true
        hvToolbar.visibility = if (toolbarEnable && getActivatedPanelManager()?.isOnlyRead != true) View.VISIBLE else View.GONE
        if (hvToolbar.visibility == View.VISIBLE) {
            moveHvToolbar(hvToolbar.x, hvToolbar.y)
        } else {
            val boardLayout = findViewById<RelativeLayout>(R.id.board_layout)
            setMarginLeft(boardLayout, 0)
            setMarginRight(boardLayout, 0)
            setMarginBottom(boardLayout, 0)
        }
    }

    private fun checkNetworkAndRegister() {
    }

    /**
     * Updates the name from the activated manager and refreshes the settings menu.
     */
    fun updateNoteName(refresh: Boolean) {
        val panelManager = getActivatedPanelManager() ?: return
        tvNoteName?.let {
            Utils.runInUIThread {
                updateNoteNameOnManager(panelManager, this, it)
            }
        }
        Utils.runInUIThread {
            updateNoteNameRefresh(this, it)
        }
    }

    /**
     * Debounced 100 ms.
     */
    fun updatePageButtonState() {
        mHandle.removeMessages(MSG_UPDATE_PAGE_BUTTONS)
        mHandle.sendEmptyMessageDelayed(MSG_UPDATE_PAGE_BUTTONS, 100)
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

    /**
     * Refreshes the settings toolbar and custom tools.
     */
    fun updateToolbarState() {
        settingsMenuAdapter?.updateToolbars()
        customToolAction.toolbarItemAdapter?.notifyDataSetChanged()
    }

    /**
     * Pro-gated. An existing view that is not destroyed is reused and loads the saved URL; a
     * destroyed one is recreated with its last URL.
     */
    fun webSearch() {
        if (!checkProFeature(R.string.web_search)) return

        hideMoreWindow()

        var url: String? = null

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
                url = it.lastUrl
            }
        }

        webSearch = SearchWebView(this, mRoot)
        webSearch?.let {
            it.setPanelManager(getActivatedPanelManager())
            url?.let { url -> if (url.isNotEmpty()) {
                it.loadUrl(url)
                SensorsDataAutoTrackHelper.loadUrl2(it, url)
            }}
        }
    }

    private fun initZoomBoard() {
    }

    private fun showBackgroundSettingsDialog(page: Page) {
        // The dialog applies each setting as it is chosen; on dismiss only its reference is dropped.
        backgroundSettingsDialog = BackgroundSettingsDialog(this, page)
        if (backgroundSettingsDialog != null) {
            backgroundSettingsDialog!!.show()
        }
        backgroundSettingsDialog?.setOnDismissListener { onBackgroundSettingsDismissed(it) }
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
            // Each action string is matched as a literal; see the companion constants.
            if (action == "com.britefen.note_capture") {
                createFloatingCapture()
            } else if (action == "com.britefen.settings_set") {
                val key = intent.getStringExtra("key")
                // Swipe orientation is applied to both boards here; other keys go to
                // handleSettingsIntent.
                if ("key_panel_swipe_orientation" == key) {
                    val value = intent.getIntExtra("value", PanelManager.SwipeOrientation.VERTICAL.ordinal)
                    mUserData!!.panelSwipeOrientation = value
                    drawBoard0?.swipeOrientation = toPanelSwipeOrientation(mUserData!!.panelSwipeOrientation)
                    drawBoard1?.swipeOrientation = toPanelSwipeOrientation(mUserData!!.panelSwipeOrientation)
                    saveNoteUserData()
                } else {
                    this@PadActivity.handleSettingsIntent(intent)
                }
                // These follow-ups run in addition to the handling above.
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
                // A note is only restored when it differs from the open one.
                closeSideMenu()

                getActivatedPanelManager()?.let {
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
                // A stylus double click clears the pen click flag and marks a double click for 300
                // ms before its function runs.
                mHandle.penClicked = false
                mHandle.huaweiDoubleClick = true
                mHandle.removeMessages(MSG_HUAWEI_DOUBLE_CLICK)
                mHandle.sendEmptyMessageDelayed(
                        MSG_HUAWEI_DOUBLE_CLICK
                        , 300
                )
                handleDoubleClickFunction(mUserData!!.doubleClickHuaweiPen)
            } else if (ColorSnap.SNAP_COLOR_SELECTED==action) {
                    // Broadcasts with the "cover" extra are ignored.
                    if (intent.hasExtra("cover")) {
                        return
                    }
                    XLog.dbg("snap: %x",intent.getIntExtra(ColorSnap.SNAP_COLOR_INTENT,Color.WHITE and 0xffffff))
                    if(intent.hasExtra(ColorSnap.SNAP_COLOR_INTENT)) {
                        val color=intent.getIntExtra(ColorSnap.SNAP_COLOR_INTENT, Color.WHITE)
                        // A snapped color goes to the open pen info window, else to the open
                        // background dialog, else it becomes a custom pen color and the current
                        // color.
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

                    // A link opens in the split window on the side given by the extra.
                    val isLeft = intent.getBooleanExtra("start_side", true)
                    val linkInfo = Utils.stringToGson(intent.getStringExtra("info")?: return
                        , LinkInfo::class.java) ?: return

                    if (linkInfo is LinkInfo) {
                        openNoteInSplitWindow(this@PadActivity, linkInfo, isLeft)
                    }
                }
            }
    }

    /**
     * Tries a saved auto login when connectivity changes, and stops listening once logged in.
     */
    private inner class WifiLoginReceiver : BroadcastReceiver() {

        private fun autoLogin2(panelManager: PanelManager, data: Any?) {
            panelManager.panelUserManager.autoLogin()
        }

        /**
         * When logged in it stops listening; otherwise a saved login is tried 3 s later on a
         * worker thread.
         */
        override fun onReceive(context: Context, intent: Intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
            XLog.dbg("wifi receiver: " + intent.action)
            val panelManager = getActivatedPanelManager()
            if (panelManager != null) {
                if (panelManager.panelUserManager.isLogin) {
                    unregisterReceiverForSign()
                } else {
                    val auto = panelManager.panelUserManager.hasLoginSaved()
                    XLog.dbg("auto $auto")
                    if (auto) {
                        Utils.runInNewThread(3000) {
                            autoLogin2(panelManager, it)
                        }
                    }
                }
            }
        }
    }

    val notePageAdapater get() = pagePreview.notePageAdapater
    /**
     * Null until onCreate sets mRoot.
     */
    val rootView: ViewGroup? get() = if (::mRoot.isInitialized) mRoot else null
    val moreWindow get() = mMoreLayout
    val pagePreviewLayoutManager get() = pagePreview.pagePreviewLayoutManager
    val pdfPathView get() = mPdfPath

    /** Adapter position of the preview page where the current page group starts, -1 for none. */
    var groupPageIndex = -1

    /** Seewo whiteboards, which get the firmware tip at start. */
    private val isSeewoDevice get() = Build.MANUFACTURER.equals("seewo", true) || Build.BRAND.equals("seewo", true)

    /**
     * Adds the note the activity was started or re-started with: files sent or viewed from other
     * apps and notes opened by action are loaded when loadFile (the launch intent's file is loaded
     * by PadActivityOnCreateLayoutListener), and a widget launch is passed on.
     */
    private fun openNotebookFromIntent(activity: PadActivity, intent: Intent, loadFile: Boolean = true) {
        // The note is inserted first; the intent's file is then loaded when asked and the widget
        // action handled.
        Utils.runInUIThread {
            activity.insertNote(false)
            val action = intent.action
            if (loadFile && (Intent.ACTION_VIEW == action || Intent.ACTION_SEND == action || NoteConstants.INTENT_ACTION_OPEN_NOTE == action || action == NOTE_OPEN_NOTE)) {
                activity.loadViewFile()
            }
            activity.onWidgetOpen(action)
        }
    }

    /**
     * Moves only the seek bar; the width is applied by the caller.
     */
    private fun setPenSizeSeekBarPosition(activity: PadActivity, view: SvgView, width: Float) {
        activity.mPenWidthSeekBar?.setProgress(width)
    }

    private fun hideInputMethod(v: View) {
        // Hides the keyboard of the view's window.
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Renames the activated note.
     */
    private fun setNoteName(activity: PadActivity, name: String) {
        getActivatedPanelManager()?.setNoteName(name)
    }

    /** The sticker dialog's export (true) and import (false) buttons. */
    fun showExportStickersDialog(export: Boolean) {
        if (export) StickerManager.instance.showExportStickersDialog() else StickerManager.instance.showImportSelector()
    }

    /** Page preview style (NotePageAdapater.PAGE_STYLE_*) picked in the preview menu, kept in the user data. */
    fun updatePagePreviewStyle(style: Int) {
        mUserData?.pagePreviewStyle = style
        saveNoteUserData()
        notePageAdapater?.notifyDataSetChanged()
    }

    /** Refits the open preview-style dialog after tablet style was switched: full width in tablet style. */
    fun updatePagePreviewSize(dialog: Dialog) {
        val width = if (mUserData?.isTabletStyle == true) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun notifyLayers() = notifyLayers(false)
    /**
     * The default save delay is 2000 ms.
     */
    fun sendSaveNote() = sendSaveNote(DELAY_MSG_SAVE_NOTE.toLong())
    fun showSelectionMode(v: View) = showSelectionMode(v, false)
    fun moveHvToolbar(posX: Float, posY: Float) = hvToolbarUtils.moveHvToolbar(posX, posY)
    /**
     * Restores with an empty password.
     */
    fun doRestoreNoteFile(manager: PanelManager, path: String) = doRestoreNoteFile(manager, path, "")
    fun updatePageButtonView() = pageButtons.updatePageButtonView()
    fun showShapes(v: View, first: Boolean = false) = ShapeFeatures.showShapes(this, v, first)
    fun showEraserSettings(v: View) = eraser.showEraserSettings(v)
    fun showPenColorPicker(currentView: SvgView) = penSettings.showPenColorPicker(currentView)
}
