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

@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

    var qrDialog: AlertDialog? = null
    var previewPageIsOut: Boolean = false
    var previewButton: View? = null
    private val selectPages = ArrayList<Page>()
    lateinit var shapeIds: IntArray
    lateinit var shapeTypes: IntArray
    var splitLineDown = 0.0f
    var pageListWidth = 0.0f
    var pageListMinWidth = 0.0f
    var pageListSpanCount = 0
    var pageListMoveDownX = 0.0f
    var pageListMoveDownY = 0.0f
    var pageListMoveDownWidth = 0.0f
    var pageScaleMin = 0
    var preScale = 0.0f

    var penViewGroup: ViewGroup? = null
    var penBoxBase: LinearLayout? = null
    var penBox: PenBoxLayout? = null
    var steelPenView: SvgView? = null
    var pencilView: SvgView? = null
    var markPenView: SvgView? = null
    var shapePenView: SvgView? = null

    var penSmallView: SvgView? = null
    var penMediumView: SvgView? = null
    var penLargeView: SvgView? = null


    var mUndoView: SvgView? = null

    private var mRedoView: SvgView? = null

    var mShapeListView: ViewGroup? = null
    var mShapeList: RecyclerView? = null

    private var penType: PanelManager.PenType? = null


    val hvToolbarUtils = HvToolbar()

    private var colorPickerAdapter: SquareColorPickerAdapter? = null

    //For toolbar change
    lateinit var menuItemList: List<View>

    //Material
    lateinit var pdfPath: String
    var penBoxGuideTime = 0

    internal var textMenuTool: TextMenuTool? = null


    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        catalog
    }

    lateinit var pageMenuMode: PageMenuMode
    var pagePreview: PagePreview = PagePreview()

    var normalSystemUiFlag = 0

    var isPreviewShow = false
    var noteRestored = false

    //是否真正翻页了
    var manualTurnPage = false

    var penWidthDialog: Dialog? = null
    var penColorDialog: Dialog? = null
    var showPageDisplayComplex = false

    var pagesOperation: SvgView? = null
    var pageCopy: SvgView? = null
    var pageDelete: SvgView? = null
    var pagePaste: SvgView? = null

    var pageBookmarks: View? = null
    var pageNoteCatalog: View? = null

    //PageList
    var pageListViewLayout: View? = null

    var pagePreviewItemTouchHelper: ItemTouchHelper? = null
    var noteCatalogTree: AndroidTreeView? = null
    var noteCatalogView: ViewGroup? = null

    //area erase
    var modeEraseMaterial: View? = null
    var modeEraseSize: View? = null

    var penLayout: ViewGroup? = null
    var searchView: EditText? = null
    var penColorsWindow: View? = null
    var transfersDialog: TransfersDialog? = null
    var pageMenuPathView: TextView? = null
    var toast: Toast? = null
    var missPdfDialog: MissPdfDialog? = null

    var previewList: RecyclerView? = null
    var notePagesItemHelperCallback: ItemHelperCallback? = null
    var mWidth = 0

    //pageMenu
    var pageMenuPageList: View? = null
    var pageMenuPageExtend: View? = null
    var pageMenuSecondBar: View? = null
    var pageMenuPageNotes: View? = null
    var pageMenuPageSearch: View? = null
    var pageMenuHistoryNotes: View? = null

    fun setNavPath(nav: String?) {
        if (nav == null) {
            return
        }
        // The text is set on the UI thread, so callers may be on any thread. A null path leaves
        // the current text as it is.
        Utils.runInUIThread { pageMenuPathView!!.text = nav }
    }

    private fun setPenPathColor(color: Int) {
        logD { "PadActivity.setPenPathColor > 改变've颜色'" }
        // penType must have been set through setPenTypeValue first.
        dbTemp.updatePenColor(penType!!, color)
    }

    fun setPageIndex(index: Int): Boolean {
        val pm = activatedPanelManager ?: return false

        // Records the current location before the page changes.
        pm.addLocation()
        val ret = pm.pageManager.gotoPage(index)
        // In search mode the material view is scrolled to the new page, but only when the panel is
        // not in fixed page mode.
        if (pageMenuMode == PageMenuMode.search && !pm.isFixedPageMode) {
            MaterialLinkHelper.scrollToCurrentPage(pm)
        }

        // 0 means the page was switched
        if (ret == 0) {
            updatePageButtonState()
            return true
        }
        return false
    }

    fun setPenColor(color: Int) {
        // The colour is applied to every panel before it is saved for the current pen type, and
        // then the picker is redrawn.
        panelManagers.forEach {
            it.setPenColor(color)
        }
        setPenPathColor(color)
        colorPickerAdapter?.notifyDataSetChanged()
    }

    /**
     * colorList needs at least three views. Each slot falls back to its own resource colour when
     * no local colour is stored.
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

    fun setPenColorViewStroke(position: Int, colorList: List<SvgView>) {
        val size = colorList.size - 1

        // An empty list gives the empty range 0..-1. A position outside the list deactivates every
        // view. isActivated is written only when it changes.
        for (i in 0..size) {
            val penColorView = colorList[i]
            if (i == position && !penColorView.isActivated) {
                penColorView.isActivated = true
            } else if (i != position && penColorView.isActivated) {
                penColorView.isActivated = false
            }
        }
    }

    fun setPenViewColor(type: PanelManager.PenType, color: Int, shouldActive: Boolean) {
        // Pen types other than these three leave every pen view unchanged.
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


    fun setPenWidth(width: Float) {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = resources.displayMetrics
        }
        boardManager.panelManagers.forEach {
            // Markers are drawn four times wider than the other pens. Panels get pixels (density ×
            // width), while the pen stores the unscaled width: with density 2 and width 3, a steel
            // pen draws at 6 px and a marker at 24 px.
            if (penType == PanelManager.PenType.TYPE_NITE_WRITER) {
                it.setPenWidth(density * width * 4f)
            } else {
                it.setPenWidth(density * width)
            }
        }
        // The panels are already updated at this point, so a pen type with no user-data entry
        // changes the drawing width without saving it.
        val pen = mUserData!!.getPen(penType!!) ?: return
        pen.setWidth(width)
        saveNoteUserData()
    }

    fun setPenWidthViewSelected() {
        // The three width views are created together, so a missing small view means none exist.
        // setPenWidthViewStroke requires all three.
        penSmallView ?: return
        // Index 1 selects medium and 2 selects large. Any other index falls back to small.
        when (mUserData!!.getPenWidthIndex(penType!!)) {
            1 -> setPenWidthViewStroke(penMediumView)
            2 -> setPenWidthViewStroke(penLargeView)
            else -> setPenWidthViewStroke(penSmallView)
        }
    }

    fun setPenWidthViewSize() {
        val pen = mUserData!!.getPen(penType!!) ?: return
        // Width indices 0, 1 and 2 map to the small, medium and large views.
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
        panelManagers.forEach {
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

    fun setTextMode() {
        //判断是否正在编辑
        val pm = activatedPanelManager
        if (pm != null) {
            val board = pm.board
            // While text is being edited, choosing the text tool only finishes the edit and keeps
            // the current mode.
            if (board is PadWhiteBoard && board.isEditing) {
                board.finishEdit(false)
                return
            }
        }

        setPanelMode(this, 6)
    }

    fun setToolbarEnable() {
        // Copy and delete are enabled only while at least one page is selected.
        pageCopy?.let { it.isEnabled = selectPages.size != 0 }
        pageDelete?.let { it.isEnabled = selectPages.size != 0 }
    }

    fun setToolsVisibility(visibility: Int) {
        // Hiding is immediate. Any other value, including INVISIBLE, takes the show path.
        if (visibility == View.GONE) {
            mUndoView?.let { hide(it) }
            mRedoView?.let { hide(it) }
            penBox?.let { hide(it) }
        } else {
            // The pen box appears 150 ms after the undo button.
            Utils.runInUIThread(150) {
                penBox?.let { show(it) }
            }
            mUndoView?.let { show(it) }
            // Redo is shown only when the active panel has something to redo.
            if (activatedPanelManager?.canRedo() == true) {
                getMRedoView()?.let { show(it) }
            }
            updateUndoRedoButtons(this)

        }
        findViewById<ViewGroup>(R.id.custom_tools).visibility = visibility
    }

    fun getMRedoView(): SvgView? {
        return mRedoView
    }

}
