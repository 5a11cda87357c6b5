/*
 * Holds the state of the drawing pad activity as fields, and wires in feature helpers that each
 * get the activity when it is constructed. The companion object keeps values shared by every
 * instance in the process, so a change made through one activity is seen by the next. Most views
 * are nullable or lateinit fields, so each lateinit one must be assigned before it is first read,
 * or Kotlin throws UninitializedPropertyAccessException. A page listener gives an empty note its
 * first page, but leaves the trash note empty.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Rect
import android.net.ConnectivityManager
import android.util.ArrayMap
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.action.UserAction
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.CustomPenColorAdapter
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.padActivityFeatures.Cloud
import com.obtenor.draw.padActivityFeatures.CustomToolAction
import com.obtenor.draw.padActivityFeatures.Export
import com.obtenor.draw.padActivityFeatures.FloatingCapture
import com.obtenor.draw.padActivityFeatures.NoteHandler
import com.obtenor.draw.padActivityFeatures.PageButtons
import com.obtenor.draw.padActivityFeatures.Panel
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.views.CatagoryTreeItem
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.ItemTouchHelper
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SavePanelDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.core.Note
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.isDown
import com.obtenor.paint.utils.isFinger
import com.obtenor.paint.utils.isUp
import com.obtenor.paint.utils.visible
import com.obtenor.meetingpad.data.file.model.FileInfo
import com.richpath.RichPath
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import com.xujiaji.happybubble.BubbleDialog
import kr.co.namee.permissiongen.PermissionFail
import kr.co.namee.permissiongen.PermissionSuccess

/**
 * These annotations from the Sensors Data SDK keep its automatic screen-view and click tracking
 * off for this activity, and the lint suppression silences warnings about touch listeners that
 * never call performClick.
 */
@SensorsDataIgnoreTrackAppViewScreen
@SensorsDataIgnoreTrackAppClick
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

  /**
   * Companion members act as statics, so mBucket and showTextCollection keep their values across
   * activity instances until the process ends.
   */
  companion object {
    val defaultPenColorPickerSpanCount: Int = 8
    var mBucket: String = ""
    var showTextCollection: Boolean = false

    /**
     * The getter calls PanelManager.getStorageDirectory() on every read and caches nothing, so a
     * changed storage directory shows up at once.
     */
    val ROOT_DIR: String
      get() = PanelManager.getStorageDirectory()
  }

  var colorPicker: RecyclerView? = null
    private var drawbgcolor = 0
  private var _editingToolbar: Boolean = false
    private var enableAutoMode = false
  var eraseMode: Int = 1
  val fillColorViews: List<SvgView> = emptyList()
    //inited view items
    private var initedView = false
  /**
   * The JvmName gives Java callers a fixed getter name, whatever the Kotlin property is later
   * renamed to.
   */
  @get:JvmName("getEraseSizeList") var eraseSizeList: List<View> = emptyList()
  val cloud = Cloud()
    private lateinit var mNextPageView: SvgView
    private var customPenColorAdapter: CustomPenColorAdapter? = null
  val customToolAction = CustomToolAction()
  var colorPickerAdapter: SquareColorPickerAdapter? = null
    private var lastSaveTime = 0L
    private var fileName: String? = null
    private var fileInfo: FileInfo? = null
  var lastExportPdfCheckId: Int = 0
    //pdf/image exporter
    private var lastExportPdfRange: String? = null
    private var currentDir: String? = null
  var lastModeBeforeQuckChange: Int = 0
  @get:JvmName("getCheckCloudIntervalTime") val checkCloudIntervalTime: Long = 0L
    private val cloudCheckNotes: ArrayMap<String, Long> = ArrayMap()
    /**
     * These helpers take the activity while its fields are still being initialized, before
     * onCreate has run, so their constructors run before any view exists.
     */
    private val pageButtons: PageButtons = PageButtons(this)
    private var captureType = 0
    private var jpgPath: String? = null
    private var mScaleHint: ViewGroup? = null
  var mIndexPageView: EditText? = null
    /** 页面数量 */
    private var mMaxPageView: TextView? = null

  /**
   * Like pageButtons, this AudioManager gets the activity reference during field initialization.
   */
  val audioManager: AudioManager = AudioManager(this)

    private var mHeight = 0
    private var barHeight = 0
    private var contentView: FrameLayout? = null
  lateinit var drawBoard0: PadWhiteBoard
  lateinit var drawBoard1: PadWhiteBoard
  @get:JvmName("getMLinkView") var mLinkView: View? = null
    private lateinit var mPageMoveView: View
    private var dragItem: CatagoryTreeItem? = null
    private lateinit var pageNoteCatalog: View
  @get:JvmName("getLastCatalogNote") var lastCatalogNote: Note? = null
    set(value) {
      field = value
    }
  val changePageListAdapterTime = 0

  /**
   * Both boards can share this one listener object, since it keeps no state of its own and reads
   * everything from the PanelManager passed in.
   */
  internal val addFirstLastPageListener = object : PadWhiteBoard.AddPageListener {
    override fun addFirstPageIfNeeded(manager: PanelManager) {
      // A page is added only when the current note has zero pages and its id differs from the
      // trash note's id. If trashNote is null, the safe call yields null, and any non-null note id
      // then counts as different. Example: an empty note with id "a" and a trash note with id "t"
      // gets a page, but an empty trash note stays empty.
      if (manager.getCurrentNote().size() == 0 && manager.getCurrentNote().id != this@PadActivity.trashNote?.id) {
        this@PadActivity.addOneNotePage(manager)
      }
    }

    // Nothing is added at the end of a note, so adding pages there is left to other code.
    override fun addLastPageIfNeeded(manager: PanelManager) {}
  }

    private var customDefaultColorTools: View? = null

  var eraserLayout: View? = null
    private lateinit var mEraseSmallLayout: View
    private lateinit var mEraseMediumLayout: View
    private lateinit var mEraseLargeLayout: View
  /**
   * NoteHandler is built with the activity, like the other feature helpers, while the object is
   * being constructed.
   */
  @get:JvmName("getMHandle") val mHandle: NoteHandler = NoteHandler(this)

    private var editView: SvgView? = null
    private lateinit var layer: SvgView
  var eraseView: SvgView? = null
    private lateinit var fullScreenView: SvgView

    private var historyNotesButton: SvgView? = null

  var cornellView: SvgView? = null

    private var mMoreFunction: SvgView? = null
  var mMoreLayout: View? = null
  var mEditSuccess: TextView? = null

    //jpg name
    private var mJpgPath: EditText? = null
    private var mJpgName: EditText? = null
    private var mJpgCancel: SvgView? = null

  var eraseBox: LinearLayout? = null
    private var mEraseSizeView: LinearLayout? = null
  var penWidthDialog: Dialog? = null
    //pen colors
    private lateinit var penColorDialog: Dialog
    private var mScaleEditDialog: Dialog? = null

  var lastMoreWindowState: Int = 0

  var colorPickerView: ColorPanelView? = null
    private lateinit var exportImageButtonWindow: PopupWindow
    private lateinit var exportPdfButtonWindow: PopupWindow
  var exportWindow: PopupWindow? = null

    private lateinit var exportAsPdfLayout: ViewGroup
    private lateinit var exportAsImageLayout: ViewGroup

    private var historyNotesAdapter: NotePageAdapater? = null

    private var historyNotesItemTouchHelper: ItemTouchHelper? = null

    private var historyNotesItemHelperCallback: ItemHelperCallback? = null

  /**
   * Only this class can set the mode, and it starts as free until code here changes it.
   */
  var hvToolbarMode: HvToolbarMode = HvToolbarMode.free
    private set

  /**
   * The lookup runs once, on first access, and its result is cached, so the first read must come
   * after the layout holding history_notes_list has been set.
   */
  val historyNotesList: RecyclerView by lazy { findViewById<RecyclerView>(R.id.history_notes_list) }

  private var mfileDir: EditText? = null
  private var mfileName: EditText? = null

  private var mReadFilePermission = false

    private var customColorAddView: View? = null

    private var customColorBackView: View? = null

    private var customColorEditView: View? = null

    private var customColorConfirmView: View? = null

    private var customColorText: EditText? = null
    private var customPenColorAdd: View? = null
    private var customPenColorList: RecyclerView? = null

    private val floatingCapture: FloatingCapture = FloatingCapture(this)

    /**
     * This is a single Rect that is never replaced, so code that fills capture bounds changes it
     * in place rather than making a new one.
     */
    private val mCaptureRect = Rect()

    private var mCaptureFullHeight = 0
    private var mCaptureFullWidth = 0

    private var cloudSyncRichPath: RichPath? = null //云同步动画提供

    private var cloudSyncView: SvgView? = null //云同步动画加载View

    private var mConnectivityManager: ConnectivityManager? = null

  var cloudSyncAnimator: e.j.c_2? = null

    private var cloudAnimationBuilder: e.j.a? = null //动画构造

  var cloudSyncNormalColor: Int = 0

  /**
   * ordinal() and values() follow the order of declaration, free at 0 through fixed_right at 6, so
   * inserting or reordering entries shifts the positions that any code relying on them sees.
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
}
