/*
 * Holds the state of the main drawing screen, built on NoteBaseActivity. Its fields reference the
 * toolbar, pen box, undo and redo buttons, shape list, page preview list, page menu panels and
 * dialogs, and most start as null, zero or false. Only two methods are defined here.
 * setPenPathColor saves a colour through dbTemp for whichever pen type is current, so penType must
 * be set first. getMRedoView gives read-only access to the private redo button reference.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.colorpicker.adapter.SquareColorPickerAdapter
import com.obtenor.draw.dialog.MissPdfDialog
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.padActivityFeatures.HvToolbar
import com.obtenor.draw.padActivityFeatures.PagePreview
import com.obtenor.draw.tools.TextMenuTool
import com.obtenor.draw.transfers.TransfersDialog
import com.obtenor.draw.views.ItemTouchHelper
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.ShapeAdapter
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.MaterialLinkHelper
import com.obtenor.paint.core.Page
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.Utils
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import com.unnamed.b.atv.view.AndroidTreeView

/**
 * These annotations tell the Sensors Data SDK not to auto-track app clicks or screen views for
 * this activity, and tell lint to allow touch listeners without performClick.
 */
@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

    private var qrDialog: AlertDialog? = null
    private var previewPageIsOut = false
    var previewButton: View? = null
    private val selectPages = ArrayList<Page>()
    /**
     * As lateinit arrays with no default, reading either one before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var shapeIds: IntArray
    private lateinit var shapeTypes: IntArray
    private var splitLineDown = 0f
    private var pageListWidth = 0f
    private var pageListMinWidth = 0f
    var pageListSpanCount = 0
    private var pageListMoveDownX = 0f
    private var pageListMoveDownY = 0f
    private var pageListMoveDownWidth = 0f
    private var pageScaleMin = 0
    var preScale = 0.0f

    private var penViewGroup: ViewGroup? = null
    /**
     * Unlike the nullable pen views around it, penBoxBase is lateinit, so it must be assigned
     * before first use.
     */
    private lateinit var penBoxBase: LinearLayout
    var penBox: PenBoxLayout? = null
    var steelPenView: SvgView? = null
    var pencilView: SvgView? = null
    var markPenView: SvgView? = null
    private lateinit var shapePenView: SvgView

    private var penSmallView: SvgView? = null
    private var penMediumView: SvgView? = null
    private var penLargeView: SvgView? = null

    private lateinit var mUndoView: SvgView

    private var mRedoView: SvgView? = null

    private var mShapeListView: ViewGroup? = null
    private var mShapeList: RecyclerView? = null

    /**
     * This starts as null, and setPenPathColor dereferences it with !!, so a colour change before
     * a pen type is chosen throws NullPointerException.
     */
    private var penType: PanelManager.PenType? = null

    /**
     * This is built when the activity object is constructed, and as a public val its reference
     * never changes.
     */
    val hvToolbarUtils = HvToolbar()

    private var colorPickerAdapter: SquareColorPickerAdapter? = null

    //For toolbar change
    lateinit var menuItemList: List<View>

    //Material
    lateinit var pdfPath: String
    var penBoxGuideTime = 0

    private var textMenuTool: TextMenuTool? = null

    /**
     * The six modes are named in lower case. Their ordinals follow the declaration order, so
     * reordering them changes any value derived from ordinal.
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
     * No mode is set by default, so reading this before assignment throws.
     */
    lateinit var pageMenuMode: PageMenuMode
    var pagePreview: PagePreview = PagePreview()

    var normalSystemUiFlag = 0

    /**
     * Both flags start false. noteRestored is private, while isPreviewShow can be changed from
     * outside the class.
     */
    var isPreviewShow = false
    private var noteRestored = false

    private var manualTurnPage = false

    var penWidthDialog: Dialog? = null
    var penColorDialog: Dialog? = null
    private var showPageDisplayComplex = false

    private lateinit var pagesOperation: SvgView
    private lateinit var pageCopy: SvgView
    private lateinit var pageDelete: SvgView
    private lateinit var pagePaste: SvgView

    private lateinit var pageBookmarks: View
    var pageNoteCatalog: View? = null

    private var pageListViewLayout: View? = null

    private var pagePreviewItemTouchHelper: ItemTouchHelper? = null
    private var noteCatalogTree: AndroidTreeView? = null
    private var noteCatalogView: ViewGroup? = null

    //area erase
    var modeEraseMaterial: View? = null
    var modeEraseSize: View? = null

    var penLayout: ViewGroup? = null
    private lateinit var searchView: EditText
    private var penColorsWindow: View? = null
    private var transfersDialog: TransfersDialog? = null
    private var pageMenuPathView: TextView? = null
    private var toast: Toast? = null
    private var missPdfDialog: MissPdfDialog? = null

    private var previewList: RecyclerView? = null
    private var notePagesItemHelperCallback: ItemHelperCallback? = null
    //width and height
    private var mWidth = 0

    private var pageMenuPageList: View? = null
    private var pageMenuPageExtend: View? = null
    private var pageMenuSecondBar: View? = null
    private var pageMenuPageNotes: View? = null
    private var pageMenuPageSearch: View? = null
    var pageMenuHistoryNotes: View? = null

    /**
     * Writes the colour under the current pen type, so each pen type keeps its own saved colour.
     * The debug log is built in a lambda passed to logD.
     */
    private fun setPenPathColor(color: Int) {
        logD { "PadActivity.setPenPathColor > 改变've颜色'" }
        dbTemp.updatePenColor(penType!!, color)
    }

    /**
     * mRedoView is private, so callers use this getter. It returns null until the redo view has
     * been assigned.
     */
    fun getMRedoView(): SvgView? {
        return mRedoView
    }

}
