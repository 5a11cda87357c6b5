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

@SensorsDataIgnoreTrackAppViewScreen
@SensorsDataIgnoreTrackAppClick
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

  companion object {
    val defaultPenColorPickerSpanCount: Int = 8
    var mBucket: String = ""
    var showTextCollection: Boolean = false

    /**
     * Read from PanelManager on every access, not cached.
     */
    val ROOT_DIR: String
      get() = PanelManager.getStorageDirectory()
  }

  var colorPicker: RecyclerView? = null
  /**
   * The JvmName keeps the getter name that Java callers use.
   */
  @get:JvmName("getDrawbgcolor") var drawbgcolor: Int = 0
  private var _editingToolbar: Boolean = false
  val editingToolbar: Boolean
    get() = _editingToolbar
  var enableAutoMode: Boolean = false
  var eraseMode: Int = 1
  val fillColorViews: List<SvgView> = emptyList()
  @get:JvmName("getInitedView") var initedView: Boolean = false
  @get:JvmName("getEraseSizeList") var eraseSizeList: List<View> = emptyList()
  val cloud = Cloud()
  @get:JvmName("getMNextPageView") var mNextPageView: SvgView? = null
  var customPenColorAdapter: CustomPenColorAdapter? = null
  val customToolAction = CustomToolAction()
  var colorPickerAdapter: SquareColorPickerAdapter? = null
  var lastSaveTime: Long = 0L
  @get:JvmName("getFileName") var fileName: String = ""
  @get:JvmName("getFileInfo") var fileInfo: FileInfo? = null
  var lastExportPdfCheckId: Int = 0
  var lastExportPdfRange: String = ""
  @get:JvmName("getCurrentDir") var currentDir: String = ""
  var lastModeBeforeQuckChange: Int = 0
  @get:JvmName("getCheckCloudIntervalTime") val checkCloudIntervalTime: Long = 0L
  val cloudCheckNotes: ArrayMap<String, Long> = ArrayMap()
  @get:JvmName("getPageButtons") val pageButtons: PageButtons = PageButtons(this)
  var captureType: Int = 0
  @get:JvmName("getJpgPath") var jpgPath: String = ""
  var mScaleHint: ViewGroup? = null
  var mIndexPageView: EditText? = null
  var mMaxPageView: TextView? = null

  val audioManager: AudioManager = AudioManager(this)

  val jpgPathView: EditText?
    get() {
      return mJpgPath
    }

  var mHeight: Int = 0
  var barHeight: Int = 0
  var contentView: FrameLayout? = null
  lateinit var drawBoard0: PadWhiteBoard
  lateinit var drawBoard1: PadWhiteBoard
  @get:JvmName("getMLinkView") var mLinkView: View? = null
  var mPageMoveView: View? = null
  var dragItem: CatagoryTreeItem? = null
  @get:JvmName("getPageNoteCatalog") var pageNoteCatalog: View? = null
  @get:JvmName("getLastCatalogNote") var lastCatalogNote: Note? = null
    set(value) {
      field = value
    }
  val changePageListAdapterTime = 0

  internal val addFirstLastPageListener = object : PadWhiteBoard.AddPageListener {
    override fun addFirstPageIfNeeded(manager: PanelManager) {
      // Adds a page only when the current note has no pages and is not the trash note, so the
      // trash note can stay empty.
      if (manager.getCurrentNote().size() == 0 && manager.getCurrentNote().id != this@PadActivity.trashNote?.id) {
        this@PadActivity.addOneNotePage(manager)
      }
    }

    // Intentionally does nothing; only the first page is added automatically.
    override fun addLastPageIfNeeded(manager: PanelManager) {}
  }

  var customDefaultColorTools: View? = null

  var eraserLayout: View? = null
  var mEraseSmallLayout: View? = null
  var mEraseMediumLayout: View? = null
  var mEraseLargeLayout: View? = null
  @get:JvmName("getMHandle") val mHandle: NoteHandler = NoteHandler(this)

  var editView: SvgView? = null
  var layer: SvgView? = null
  var eraseView: SvgView? = null
  var fullScreenView: SvgView? = null

  var historyNotesButton: SvgView? = null

  var cornellView: SvgView? = null

  var mMoreFunction: SvgView? = null
  var mMoreLayout: View? = null
  var mEditSuccess: TextView? = null

  var mJpgPath: EditText? = null
  var mJpgName: EditText? = null
  @get:JvmName("getMJpgCancel") var mJpgCancel: SvgView? = null

  var eraseBox: LinearLayout? = null
  var mEraseSizeView: LinearLayout? = null
  var penWidthDialog: Dialog? = null
  var penColorDialog: Dialog? = null
  var mScaleEditDialog: Dialog? = null

  var lastMoreWindowState: Int = 0

  var colorPickerView: ColorPanelView? = null
  var exportImageButtonWindow: PopupWindow? = null
  var exportPdfButtonWindow: PopupWindow? = null
  var exportWindow: PopupWindow? = null

  var exportAsPdfLayout: ViewGroup? = null
  var exportAsImageLayout: ViewGroup? = null

  var historyNotesAdapter: NotePageAdapater? = null

  var historyNotesItemTouchHelper: ItemTouchHelper? = null

  var historyNotesItemHelperCallback: ItemHelperCallback? = null

  var hvToolbarMode: HvToolbarMode = HvToolbarMode.free
    private set

  /**
   * Looked up on first access, so it must not be read before the content view is set, or the
   * non-null cast fails.
   */
  val hvToolbar: LinearLayout by lazy { findViewById<LinearLayout>(R.id.hv_toolbar) }

  val hvScrollView: ViewGroup by lazy { findViewById<ViewGroup>(R.id.hv_scroll_view) }

  val hvHorizontalScrollView: ViewGroup by lazy { findViewById<ViewGroup>(R.id.hv_horizontal_scroll_view) }

  val hvLinearLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.hv_linear_layout) }

  val historyNotesList: RecyclerView by lazy { findViewById<RecyclerView>(R.id.history_notes_list) }

  private var mfileDir: EditText? = null
  private var mfileName: EditText? = null

  private var mReadFilePermission = false

  var customColorAddView: View? = null

  var customColorBackView: View? = null

  var customColorEditView: View? = null

  var customColorConfirmView: View? = null

  var customColorText: EditText? = null
  var customPenColorAdd: View? = null
  var customPenColorList: RecyclerView? = null

  private val floatingCapture: FloatingCapture = FloatingCapture(this)

  val mCaptureRect: Rect = Rect()

  var mCaptureFullHeight: Int = 0
  var mCaptureFullWidth: Int = 0

  var cloudSyncRichPath: RichPath? = null

  var cloudSyncView: SvgView? = null

  var mConnectivityManager: ConnectivityManager? = null

  var cloudSyncAnimator: e.j.c_2? = null

  var cloudAnimationBuilder: e.j.a? = null

  var cloudSyncNormalColor: Int = 0

  private fun updatePicPdfDir(dialog: SavePanelDialog) {
    // The directory field is only filled when no current directory is set. replace() swaps every
    // occurrence of ROOT_DIR, not only the leading one; with ROOT_DIR "/sdcard", "/sdcard/Notes"
    // shows as the inner storage label followed by "/Notes".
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

  fun checkFloatViewPermission(captureMode: Int): Boolean {
    return floatingCapture.checkFloatViewPermission(captureMode)
  }

  fun closeLayers() {
    val manager = BaseActivity.getActivatedPanelManager() ?: return
    // The layers panel is hidden even when there is no manager page to act on.
    pageButtons.showLayersLayout(false)
    val page = manager.getCurrentPage() ?: return
    // With one layer or none there is nothing to close, so no dialog is shown.
    if (page.getLayers().size <= 1) {
      return
    }
    val dialog = MessageDialog(this)
    dialog.run {
      setMessage(R.string.layer_close)
      setButtonLeftOnClickListener(R.string.cancel, { dialog.dismiss() })
      setButtonRightOnClickListener(R.string.confirm, {
        // Layers are closed only after the user confirms; cancel just dismisses.
        manager.closeLayers()
        dialog.dismiss()
      })
      show()
    }
  }

  fun createFloatingCapture() {
    floatingCapture.createFloatingCapture()
  }

  fun disableAutoCovertText() {
    PanelManager.toggleAutoCovertText(this)
    BaseActivity.getActivatedPanelManager()?.apply {
      this@PadActivity.onModeChangedListener.onModeChanged(mode, mode)
    }
    updateToolbarState()
  }

  override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
    // While touch is disabled, every event is consumed here and never reaches the views.
    if (getDisableTouch()) {
      return true
    }

    event?.apply {
      if (isDown()) {
        if (mScaleHint != null && mScaleHint!!.visible()) {
          // Posts message 17 after 500 ms whenever a down event lands while the scale hint is
          // showing.
          mHandle.sendEmptyMessageDelayed(17, 500L)
        }
        if (mScaleEditDialog != null) {
          mScaleEditDialog!!.dismiss()
          // The scale dialog reference is dropped after dismissal, while the pen width and color
          // dialogs are only dismissed and kept.
          mScaleEditDialog = null
        }
        if (penWidthDialog != null) {
          penWidthDialog!!.dismiss()
        }
        if (penColorDialog != null) {
          penColorDialog!!.dismiss()
        }

        setPreviewShow(notePageLayout.visible())
        setHistoryShow(noteHistoryLayout.visible())

        // Raw minus local coordinates gives this window's offset on screen, for example rawX 500
        // and x 420 give an offset of 80.
        BubbleDialog.offsetX = rawX - x
        BubbleDialog.offsetY = rawY - y

        // Stylus mode is only ever switched on here, on the first stylus down event, and persisted
        // at once. Nothing in this method switches it back.
        if (!mUserData!!.isStylusMode && PanelManager.isStylusEvent(this)) {
          mUserData!!.isStylusMode = true
          saveNoteUserData()
        }

        // On the first down event of the process, the launch_failed counter is reset to 0 and
        // launchDone is set, so this runs once. commit() writes synchronously, so the value is on
        // disk before the flag is set.
        if (!NoteBaseActivity.launchDone) {
          val editor = getSharedPreferences().edit()
          editor.putInt("launch_failed", 0)
          editor.commit()
          NoteBaseActivity.launchDone = true
        }
      }
      else if (isUp() && isFinger()) {
        // A finger lift outside the down branch passes false for the root view's gesture rect.
        disableGestureRect(rootView, false)
      }
    }

    // Every event except those blocked above still goes through normal dispatch.
    return super.dispatchTouchEvent(event)
  }

  @PermissionFail(requestCode = 22)
  fun doFailSomething() {
    showToast(R.string.permission_fail)
  }

  fun doRestoreNoteFile(manager: PanelManager, path: String, password: String) {
    Panel.doRestoreNoteFile(this, manager, path, password)
  }

  @PermissionSuccess(requestCode = 22)
  fun doSomething() {
    XLog.dbg("permission done")
    val oldPerm = mReadFilePermission
    mReadFilePermission = checkReadFilePermission(this)
    val readFilePerm = mReadFilePermission

    // Storage, user data and the note file are loaded only on the transition from not granted to
    // granted, in this order, so a repeated grant does not reload them.
    if (!oldPerm && readFilePerm) {
      checkStorage()
      initNoteUserData()
      loadNoteFile(this)
    }
    if (!mReadFilePermission) {
      showToast(R.string.permission_storage_fail)
    }

    // Runs whatever the permission outcome was.
    updatePdfOcr(this)
  }

  fun enterZoomWriteMode() {

    val manager = BaseActivity.getPanelManagers()

    // Toggles zoom writing: hides the zoom service when it is active, shows it otherwise.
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
