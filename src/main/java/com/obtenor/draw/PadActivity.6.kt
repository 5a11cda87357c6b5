/*
 * PadActivity is a NoteBaseActivity subclass, and this code only sets up its state. The
 * page-button and pen-setting helpers are built eagerly with the activity itself. View references
 * are either nullable, starting as null, or lateinit, to be assigned later. The remaining fields
 * hold the pen type, a gesture margin starting at zero and an optional WifiLoginReceiver.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hitomi.cmlibrary.CircleMenu
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.dialog.CheckNotePasswordDialog
import com.obtenor.draw.padActivityFeatures.PageButtons
import com.obtenor.draw.padActivityFeatures.PenSettings
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelManager.PenType
import com.obtenor.paint.core.PanelManager.WorkMode
import com.obtenor.paint.helpers.NoteFileHelper
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.isStylus
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import java.io.File
import java.util.concurrent.Semaphore

/**
 * The SensorsData annotations exclude this activity's clicks and screen views from that SDK's
 * automatic tracking, and the lint suppression covers touch listeners that do not call
 * performClick.
 */
@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

    /**
     * Both helpers get the activity during field initialization, before any lifecycle callback has
     * run, so the activity has no content view at that moment.
     */
    private val pageButtons: PageButtons = PageButtons(this)
    private val penSettings: PenSettings = PenSettings(this)
    private var circleMenu: CircleMenu? = null
    /** 页面编号输入框 */
    private lateinit var mIndexPageView: EditText

    /**
     * Being internal, other classes in the same module can read and replace this root view.
     */
    internal var mRoot: ViewGroup? = null
    /**
     * Reading this lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mMoreLayout: View
    var cornellView: SvgView? = null
    private var mEditSuccess: TextView? = null
    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null

    var mRedoView: SvgView? = null

    private var mPageToolsView: ViewGroup? = null

    private var previewButton: View? = null

    private var penType: PenType? = null

    /**
     * Until something assigns this margin, it stays at 0f.
     */
    private var guestureMargin = 0f
    private var mWifiReceiver: WifiLoginReceiver? = null

}
