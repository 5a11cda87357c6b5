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

@SuppressLint("ClickableViewAccessibility")
@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
class PadActivity : NoteBaseActivity() {

    enum class HvToolbarMode {
        free, left, right, bottom, nc, fixed_left, fixed_right
    }

    /**
     * Reading either board, or any lateinit field below, before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var drawBoard0: PadWhiteBoard

    lateinit var drawBoard1: PadWhiteBoard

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
    var isHistoryShow = false
    var historyNotesAdapter: NotePageAdapater? = null
    var historyNotesButton: SvgView? = null
    /* end */

    var editView: SvgView? = null
    /**
     * Only setEditingToolbar changes this, so it always matches the edit button's activated state.
     */
    private var _editingToolbar = false
    var mMoreFunction: SvgView? = null
    var contentView: FrameLayout? = null
    var mShapeButton: View? = null
    var mSelection : View? = null

    var eraseView : SvgView? = null
    var eraseBox : LinearLayout? = null
    var modeEraseMaterial : View? = null
    var eraserLayout: View? = null
    lateinit var eraseSizeList : List<View>

    /**
     * These helpers get this activity while it is still being constructed, before any of its view
     * fields are assigned.
     */
    private val customToolAction: CustomToolAction = CustomToolAction(this)

    private val penSettings: PenSettings = PenSettings(this)

    private val penBoxUtils: PenBox = PenBox(this)

    var mPasteView: View? = null



    var mIndexPageView: EditText? = null
    var mMaxPageView: TextView? = null

    var mPageMoveView: View? = null
    var mPrevPageView: SvgView? = null
    var mNextPageView: SvgView? = null
    var mPageToolsView: ViewGroup? = null

    var mMoreLayout: View? = null

    lateinit var jpgPath: String
    var mJpgName: EditText? = null
    var mJpgPath: EditText? = null
    var mPdfPath: EditText? = null
    var mPdfName: EditText? = null
    var mJpgCancel: SvgView? = null

    var mPdfCancel: SvgView? = null


    var mLinkView: View? = null
    var mScaleSelect: SvgView? = null
    var mScaleLock: SvgView? = null

    var mScaleHint: ViewGroup? = null
    var mScaleHintHideAnimation: ValueAnimator? = null

    var mScaleText: TextView? = null
    var mScaleReset: TextView? = null
    var mPrevPageMoveX = 0f
    var mPrevPageMoveY = 0f
    var mEditSuccess: TextView? = null

    var mScaleEditDialog: Dialog? = null
    var mCaptureFullHeight = 0
    var mCaptureFullWidth = 0

    var lastModeBeforeQuckChange = 0
    var lastSaveTime = 0L




    var mQrShowPassword: ImageView? = null
    var mQrPasswordLayout: View? = null
    lateinit var mQrPassword: String
    var mQrBitmap: Bitmap? = null
    var mQrPasswordEditor: EditText? = null
    var mQrSetPasswordWindow: PopupWindow? = null

    fun setCollectPen() = penBoxUtils.setCollectPen()
    fun setFirstCollectPen() = penBoxUtils.setFirstCollectPen()
    fun setCurrentPenColor(color: Int, colorList: MutableList<SvgView>) = penSettings.setCurrentPenColor(color, colorList)



    // dropdown window

    var exportImageButtonWindow: PopupWindow? = null
    var exportAsImageLayout: ViewGroup? = null

    var exportPdfButtonWindow: PopupWindow? = null

    var exportAsPdfLayout: ViewGroup? = null

    /**
     * Kept between exports so the next PDF export starts with the range chosen last time.
     */
    var lastExportPdfRange = "ALL"

    var lastExportPdfCheckId: Int = 0x00
    lateinit var fileName: String

    lateinit var currentDir: String

    var mPenSettingsView: ViewGroup? = null


    var modeEraseSize: View? = null
    var mEraseSizeView: LinearLayout? = null
    var mEraseLargeLayout: View? = null
    var mEraseMediumLayout: View? = null
    var mEraseSmallLayout: View? = null

    // 2 switches the eraser to selection mode, any other value to the sized eraser
    var eraseMode : Int = 1
        set(value) {
            // Mode 2 hides the size row and shows the selection icon; these non-null assertions
            // throw if the mode is set before the eraser views are bound.
            if (value == 2) {
                modeEraseMaterial?.visibility = View.GONE
                modeEraseSize?.visibility = View.VISIBLE
                mEraseSizeView!!.visibility = View.GONE
                eraseView!!.setImageResource(R.drawable.ic_erase_selection)
            } else {
                modeEraseSize?.visibility = View.GONE
                modeEraseMaterial?.visibility = View.VISIBLE

                mEraseSizeView!!.visibility = View.VISIBLE
                // Runs before the field is assigned, so this call still sees the previous mode;
                // the call after the assignment applies the new one.
                setPanelMode(this, eraseMode)
            }

            // Assigned before the second setPanelMode call and the save below, so both use the new
            // mode.
            field = value
            setPanelMode(this, value)

            // Copied to a local so the null check stays valid for both calls; with no user data
            // the mode is applied but not saved.
            val userData = mUserData
            if (userData != null) {
                userData.setEraseMode(value)
                saveNoteUserData()
            }
        }

    /**
     * These 1920 by 1080 values apply until the fields are reassigned.
     */
    var mScreenWidth : Int = 1920
    var mScreenHeight : Int = 1080

    var exportWindow: PopupWindow? = null


    var layer: SvgView? = null

    fun setEraserSize(size: Int) {
        // Width and height both come from the same dp size converted to pixels, and these are
        // shared static defaults, so the new size applies to every eraser that reads them.
        EraseAction.DEFAULT_WIDTH = Utils.dpiTopixel(applicationContext, size)
        EraseAction.DEFAULT_HEIGHT = Utils.dpiTopixel(applicationContext, size)

        // highlight only the size button matching the new size
        if (mEraseSmallLayout != null) mEraseSmallLayout!!.isActivated = false
        if (mEraseMediumLayout != null) mEraseMediumLayout!!.isActivated = false
        if (mEraseLargeLayout != null) mEraseLargeLayout!!.isActivated = false
        // Only 23 and 33 have their own buttons, e.g. 23 activates the medium button; any other
        // size, such as 10, activates the small one.
        when (size) {
            23 -> mEraseMediumLayout?.isActivated = true
            33 -> mEraseLargeLayout?.isActivated = true
            else -> mEraseSmallLayout?.isActivated = true
        }
    }

    fun setEditingToolbar(isEditing: Boolean) {
        // Returning early when nothing changed avoids rebinding the whole toolbar list on repeated
        // calls.
        if (_editingToolbar == isEditing) {
            return
        }

        _editingToolbar = isEditing

        if (isEditing) {
            editView?.isActivated = true
        } else {
            editView?.isActivated = false
        }

        // Rebinds every toolbar item so they pick up the new editing state.
        customToolAction.toolbarItemAdapter?.notifyDataSetChanged()
    }


    // cloud sync status
    var cloudSyncAnimator: CloudSyncAnimator? = null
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

    var colorPickerView : ColorPanelView? = null
    var colorPickerAdapter : SquareColorPickerAdapter? = null
    var colorPicker : RecyclerView? = null

    var lastMoreWindowState = 0

    var drawbgcolor = 0

    var lastCatalogNote: Note? = null

    var cornellView: SvgView? = null
    var fullScreenView: SvgView? = null

    var initedView = false
    var mConnectivityManager: ConnectivityManager? = null

    var fileInfo: FileInfo? = null
    var mHeight = 0
    var mRedoView: SvgView? = null
    var mReadFilePermission = false

}
