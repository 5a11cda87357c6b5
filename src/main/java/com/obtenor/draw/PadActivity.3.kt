package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.padActivityFeatures.CustomToolAction
import com.obtenor.draw.padActivityFeatures.EraserUtils
import com.obtenor.draw.padActivityFeatures.History
import com.obtenor.draw.padActivityFeatures.Key
import com.obtenor.draw.padActivityFeatures.MoreSettings
import com.obtenor.draw.padActivityFeatures.PageButtons
import com.obtenor.draw.padActivityFeatures.PenBox
import com.obtenor.draw.padActivityFeatures.PenSettings
import com.obtenor.draw.padActivityFeatures.ShapeFeatures
import com.obtenor.draw.tools.TextMenuTool
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.layer.LayerHelper
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import java.io.File

@SuppressLint("ClickableViewAccessibility")
@SensorsDataIgnoreTrackAppViewScreen
@SensorsDataIgnoreTrackAppClick
class PadActivity : NoteBaseActivity() {
    private var penBox: PenBoxLayout? = null
    private var previewButton: View? = null
    private var mQrSetPasswordWindow: PopupWindow? = null
    private var mBackgroundColorWindow: PopupWindow? = null
    private var exportWindow: PopupWindow? = null
    private var exportPdfButtonWindow: PopupWindow? = null
    private var exportImageButtonWindow: PopupWindow? = null
    private var textMenuGroup: ViewGroup? = null
    private var tvNoteName: TextView? = null

    private val eraser: EraserUtils = EraserUtils(this)
    private val customToolAction: CustomToolAction = CustomToolAction(this)
    private val moreSettings: MoreSettings = MoreSettings(this)
    private val hvToolbarLine: View by lazy { findViewById<View>(R.id.hv_toolbar_line) }
    private val pageButtons: PageButtons = PageButtons(this)
    private val penSettings: PenSettings = PenSettings(this)
    private val penBoxUtils: PenBox = PenBox(this)
    private var penType: PanelManager.PenType? = null

    private fun addCustomColor(color: Int) {
        penSettings.addCustomColor(color)
    }

    private fun changeNoteTile() {
        // tvNoteName must already be set here, or this throws.
        tvNoteName!!.setOnClickListener { showEditNoteNameDialog(it) }

        BaseActivity.getActivatedPanelManager()?.let {
            // If noteName is null, the template turns it into the text "null".
            val title = "${it.noteName}"
            getTvNoteName()!!.text = title
        }

    }

    private fun checkHuaweiGift() {
        // This runs on the UI thread after 1000 ms; without an active panel manager, or for VIP
        // users, no dialog appears.
        Utils.runInUIThread(1000) {
            val manager = BaseActivity.getActivatedPanelManager() ?: return@runInUIThread

            if (manager.isVipUser) return@runInUIThread

            val isFirst = isFirstOpen()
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

    private fun colorView(list: List<SvgView>) {
        for (i in list.indices) {
            // Each listener captures its own index i, which becomes the pen's colorIndex and picks
            // the color from pen.colors.
            list[i].setOnClickListener { view ->
                val pen = mUserData!!.getPen(penType)
                    ?: return@setOnClickListener

                pen.colorIndex = i
                showPenColorPicker(list[i], i)
                setColorPickerSelect(list[i])
                getCustomPenColorAdapter()?.run {
                    // Setting -1 clears the highlight in the custom color list, so only the preset
                    // swatch shows as selected.
                    activatedPosition = -1
                    notifyDataSetChanged()
                }
                setPenColor(pen.colors[i])
                setPenColorViewStroke(i, list)
                // User data is saved only after the color and the swatch strokes are updated.
                saveNoteUserData()
            }
        }

    }

    fun delayInit() {
        PanelUtils.valid()

        // Cache cleanup and asset copying run on a new thread after 2000 ms, keeping file work off
        // the UI thread during startup.
        Utils.runInNewThread(2000) {

            val contentCachePath: String = Utils.getContentCachePath(this)
            val contentCacheDirFile = File(contentCachePath)
            if (contentCacheDirFile.exists()) {
                try {
                    // Any exception here, including a null listing from listFiles(), is swallowed,
                    // so a failed cleanup never stops the template copy below. A file that fails
                    // to delete is left in place.
                    for (file in contentCacheDirFile.listFiles()) {
                        file.delete()
                    }
                } catch (e: Exception) {
                }
            }


            val toDirRoot = PanelManager.TEMPLATE_DIR
            val assets = assets
            // A null listing skips the copy entirely.
            val names: Array<String>? = assets.list("bg")
            if (names != null) {
                for (name in names) {
                    XLog.dbg("asserts file: $name")
                    val toFullName = "$toDirRoot/$name"
                    // Only missing targets are copied, so files already in the template directory
                    // are never overwritten, and repeated launches copy nothing new.
                    if (!File(toFullName).exists()) {
                        val fromFullName = "bg/$name"
                        FileUtils.copyAssertFile(this, fromFullName, toFullName)
                    }
                }
            }
        }
    }

    private fun dismissPopupWindow() {
        // A window is dismissed and its reference cleared only while it is showing; a window that
        // exists but is hidden keeps its reference.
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

    private fun handleDoubleClickFunction(
        keyCode: Int,
        isShortCut: Boolean = true
    ) = Key.handleDoubleClickFunction(this, keyCode, isShortCut)

    private fun hintTooBigPage(manager: PanelManager) {
        // A size warning is shown only in fixed page mode, and only once the page holds more than
        // 8000 materials; 8000 itself passes silently.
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
        penBox?.setActivity(this)

    }

    private fun initPenSettingView() {
        penSettings.initPenSettingView()
    }

    private fun initPreviewPageToolbar() {
        val previewOld: View
        // The saved preference picks which side shows the preview button; the other one is hidden.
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
        // The hidden button gets the same listener, so either one opens the preview.
        previewOld.setOnClickListener { pageButtonClicked() }
    }

    private fun initShapeView() {
        ShapeFeatures.initShapeView(this)
    }

    private fun initTextEditor() {
        if (textMenuGroup == null) {
            Utils.runInUIThread(1000) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                textMenuGroup = inflater.inflate(R.layout.text_menu_layout, null) as ViewGroup
                // A translationZ of 200 draws the menu above sibling views with lower elevation.
                textMenuGroup!!.setTranslationZ(200f)
                val lp = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                textMenuGroup!!.visibility = View.INVISIBLE
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
                rootView!!.addView(textMenuGroup, lp)

                textMenuTool = TextMenuTool(textMenuGroup!!, this)
                // After another 500 ms the menu is hidden unless a text material is being edited.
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
}
