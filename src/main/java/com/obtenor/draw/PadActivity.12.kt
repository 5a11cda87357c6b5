/*
 * Holds the state of a note-drawing screen built on NoteBaseActivity: two PadWhiteBoard instances,
 * a toolbar placement mode, and references to the views behind the history list, eraser, page
 * navigation, scale hint, image and PDF export, QR password, custom pen colours and cloud sync. No
 * method is declared here, so the fields only carry their starting values until other code assigns
 * them. Three helpers, CustomToolAction, PenSettings and PenBox, are built from this activity when
 * it is constructed. Every lateinit field must be assigned before it is read, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.obtenor.draw

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import animation.sync.CloudSyncAnimator
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.CustomPenColorAdapter
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.padActivityFeatures.CustomToolAction
import com.obtenor.draw.padActivityFeatures.PenBox
import com.obtenor.draw.padActivityFeatures.PenSettings
import com.obtenor.draw.views.CatagoryTreeItem
import com.obtenor.draw.views.ColorPanelView
import com.obtenor.draw.views.ItemTouchHelper
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.meetingpad.data.file.model.FileInfo
import com.obtenor.paint.action.EraseAction
import com.obtenor.paint.core.Note
import com.obtenor.paint.utils.Utils
import com.richpath.RichPath
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen

/**
 * Lint's warning about touch listeners without performClick is suppressed for the whole class, and
 * the two Sensors Data annotations leave this activity out of that SDK's automatic click and
 * screen-view tracking.
 */
@SuppressLint("ClickableViewAccessibility")
@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
class PadActivity : NoteBaseActivity() {

    /**
     * Seven toolbar placement values, used as the type of hvToolbarMode.
     */
    enum class HvToolbarMode {
        free, left, right, bottom, nc, fixed_left, fixed_right
    }

    /**
     * Both boards are lateinit, so they must be assigned before anything reads them.
     */
    lateinit var drawBoard0: PadWhiteBoard

    lateinit var drawBoard1: PadWhiteBoard

    /**
     * There is no default mode; reading this field before a value is set throws instead of falling
     * back to any of the seven values.
     */
    lateinit var hvToolbarMode: HvToolbarMode
    /* -------------------
    catalog ui
    ------------------- */
    var dragItem: CatagoryTreeItem? = null
    /* end */

    /* -------------------
    history ui
    ------------------- */
    var historyNotesItemTouchHelper: ItemTouchHelper? = null
    var historyNotesItemHelperCallback: ItemHelperCallback? = null
    /**
     * Starts false, so the history UI counts as hidden until code sets it.
     */
    var isHistoryShow = false
    var historyNotesAdapter: NotePageAdapater? = null
    var historyNotesButton: SvgView? = null
    /* end */

    var editView: SvgView? = null
    private var _editingToolbar = false
    var mMoreFunction: SvgView? = null
    var contentView: FrameLayout? = null
    private lateinit var mShapeButton: View
    var mSelection : View? = null

    private lateinit var eraseView: SvgView
    private var eraseBox: LinearLayout? = null
    private var modeEraseMaterial: View? = null
    var eraserLayout: View? = null
    lateinit var eraseSizeList : List<View>

    /**
     * These property initializers run in the activity's constructor, before onCreate, so each
     * helper gets this activity while every lateinit view field below is still unassigned.
     */
    private val customToolAction: CustomToolAction = CustomToolAction(this)

    private val penSettings: PenSettings = PenSettings(this)

    private val penBoxUtils: PenBox = PenBox(this)

    var mPasteView: View? = null

    var mIndexPageView: EditText? = null
    var mMaxPageView: TextView? = null

    var mPageMoveView: View? = null
    private lateinit var mPrevPageView: SvgView
    var mNextPageView: SvgView? = null
    var mPageToolsView: ViewGroup? = null

    var mMoreLayout: View? = null

    /**
     * jpgPath, fileName and currentDir are lateinit Strings with no default, unlike the nullable
     * EditText fields next to them, which start as null.
     */
    lateinit var jpgPath: String
    var mJpgName: EditText? = null
    var mJpgPath: EditText? = null
    //pdf name
    private var mPdfPath: EditText? = null
    private var mPdfName: EditText? = null
    var mJpgCancel: SvgView? = null

    private var mPdfCancel: SvgView? = null

    var mLinkView: View? = null
    private var mScaleSelect: SvgView? = null
    private var mScaleLock: SvgView? = null

    var mScaleHint: ViewGroup? = null
    private var mScaleHintHideAnimation: ValueAnimator? = null

    private var mScaleText: TextView? = null
    private var mScaleReset: TextView? = null
    /**
     * The previous page-move coordinates start at 0f.
     */
    private var mPrevPageMoveX = 0f
    private var mPrevPageMoveY = 0f
    var mEditSuccess: TextView? = null

    var mScaleEditDialog: Dialog? = null
    /**
     * Both capture dimensions start at 0 and stay there until assigned.
     */
    var mCaptureFullHeight = 0
    var mCaptureFullWidth = 0

    var lastModeBeforeQuckChange = 0
    var lastSaveTime = 0L

    private lateinit var mQrShowPassword: ImageView
    private lateinit var mQrPasswordLayout: View
    lateinit var mQrPassword: String
    private lateinit var mQrBitmap: Bitmap
    private lateinit var mQrPasswordEditor: EditText
    //qr menu
    private var mQrSetPasswordWindow: PopupWindow? = null

    // dropdown window

    var exportImageButtonWindow: PopupWindow? = null
    var exportAsImageLayout: ViewGroup? = null

    var exportPdfButtonWindow: PopupWindow? = null

    var exportAsPdfLayout: ViewGroup? = null

    /**
     * The PDF export range starts as the string "ALL", and the matching check id below starts at
     * 0.
     */
    var lastExportPdfRange = "ALL"

    private var lastExportPdfCheckId = 0
    lateinit var fileName: String

    lateinit var currentDir: String

    private lateinit var mPenSettingsView: ViewGroup

    private var modeEraseSize: View? = null
    var mEraseSizeView: LinearLayout? = null
    var mEraseLargeLayout: View? = null
    var mEraseMediumLayout: View? = null
    var mEraseSmallLayout: View? = null

    /**
     * Private and starts at 1; nothing shown here changes it.
     */
    private var eraseMode = 1

    /**
     * The screen size starts at 1920 by 1080. The width is public but the height is private, so
     * only this class can change the height.
     */
    var mScreenWidth : Int = 1920
    private var mScreenHeight: Int = 1080

    var exportWindow: PopupWindow? = null

    var layer: SvgView? = null

    private var cloudSyncAnimator: e.j.c_2? = null //动画构造
    var cloudSyncView: SvgView? = null
    var cloudSyncRichPath: RichPath? = null
    var cloudSyncNormalColor = 0

    var customDefaultColorTools: View? = null
    var customColorEditView: View? = null
    var customColorBackView: View? = null
    var customColorAddView: View? = null
    var customColorConfirmView: View? = null
    var customColorText: EditText? = null

    var customPenColorList: RecyclerView? = null
    var customPenColorAdapter: CustomPenColorAdapter? = null
    var customPenColorAdd: View? = null

    private lateinit var colorPickerView: ColorPanelView
    private lateinit var colorPickerAdapter: SquareColorPickerAdapter
    //color picker
    private var colorPicker: RecyclerView? = null

    var lastMoreWindowState = 0

    var drawbgcolor = 0

    var lastCatalogNote: Note? = null

    var cornellView: SvgView? = null
    var fullScreenView: SvgView? = null

    /**
     * Starts false, so the views count as not set up until code flips this flag.
     */
    var initedView = false
    var mConnectivityManager: ConnectivityManager? = null

    var fileInfo: FileInfo? = null
    var mHeight = 0
    var mRedoView: SvgView? = null
    /**
     * Starts false, so read-file permission counts as not granted until code sets it.
     */
    private var mReadFilePermission = false

}
