/*
 * Declares the state of a NoteBaseActivity subclass: nullable references to views and popup
 * windows, one lateinit popup, helper objects that are each built with this activity, and a
 * toolbar view that is looked up lazily. The helpers are created when the activity object is
 * constructed. The lazy view and the lateinit popup both depend on call order: they need the
 * layout and an assignment before they are first read.
 */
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

/**
 * The lint suppression silences the warning about touch listeners that do not call performClick.
 */
@SuppressLint("ClickableViewAccessibility")
@SensorsDataIgnoreTrackAppViewScreen
@SensorsDataIgnoreTrackAppClick
class PadActivity : NoteBaseActivity() {
    /**
     * These references start as null, so each use needs a null check or a safe call.
     */
    private var penBox: PenBoxLayout? = null
    private var previewButton: View? = null
    private var mQrSetPasswordWindow: PopupWindow? = null
    private var mBackgroundColorWindow: PopupWindow? = null
    /**
     * Unlike the other windows it has no null state, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var exportWindow: PopupWindow
    private var exportPdfButtonWindow: PopupWindow? = null
    private var exportImageButtonWindow: PopupWindow? = null
    private var textMenuGroup: ViewGroup? = null
    private var tvNoteName: TextView? = null

    /**
     * Field initializers run in the constructor, so each helper gets this activity instance before
     * any lifecycle callback.
     */
    private val eraser: EraserUtils = EraserUtils(this)
    private val customToolAction: CustomToolAction = CustomToolAction(this)
    private val moreSettings: MoreSettings = MoreSettings(this)
    /**
     * The lookup runs once, on first access, and the result is cached, so it must not be read
     * before the layout holding this id is set.
     */
    private val hvToolbarLine: View by lazy { findViewById<View>(R.id.hv_toolbar_line) }
    private val pageButtons: PageButtons = PageButtons(this)
    private val penSettings: PenSettings = PenSettings(this)
    private val penBoxUtils: PenBox = PenBox(this)
    private var penType: PanelManager.PenType? = null

}
