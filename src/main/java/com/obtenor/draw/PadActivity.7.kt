/*
 * Declares the drawing pad activity's state: companion values shared by every instance in the
 * process, an enum of page-menu modes, and per-instance fields for screen size, pen width, views
 * and helper objects. The Play, NewMessage and HvToolbar helpers are built with the activity
 * itself as soon as it is constructed.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.push.HmsMessaging
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.utils.ActivityUtils
import com.obtenor.draw.padActivityFeatures.HvToolbar
import com.obtenor.draw.padActivityFeatures.NewMessage
import com.obtenor.draw.padActivityFeatures.Play
import com.obtenor.draw.pay.HuaweiPay
import com.obtenor.draw.penboxtools.ToolsInfo
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.widget.AppWidget
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.BackgroundAssist
import com.obtenor.paint.startup.StartupTasks
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import com.zhouyou.view.seekbar.SignSeekBar

/**
 * Lint's touch-listener accessibility warning is suppressed, and the Sensors Data SDK is told to
 * skip auto-tracking this screen's views and clicks.
 */
@SuppressLint("ClickableViewAccessibility")
@SensorsDataIgnoreTrackAppViewScreen
@SensorsDataIgnoreTrackAppClick
class PadActivity : NoteBaseActivity() {
    companion object {
        /**
         * Companion vars live once per process, so a value set by one activity instance is still
         * there after the activity is recreated.
         */
        var mBucket: String = ""
        val defaultPenColorPickerSpanCount = 6
        var showTextCollection = false

        /**
         * This has no backing field, so every read calls PanelManager.getStorageDirectory() again
         * and picks up any change.
         */
        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }

    /**
     * Ordinals follow declaration order, from pageList as 0 to catalog as 5.
     */
    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        catalog,
    }

    private var mWifiReceiver: WifiLoginReceiver? = null
    var mRoot: ViewGroup? = null

    /**
     * These start as a 1920 by 1080 landscape size.
     */
    private var mScreenWidth = 1920
    private var mScreenHeight = 1080

    private var penWidth = 0f
    /**
     * These initializers run during construction, before any lifecycle callback, so each helper
     * receives an activity that has no views yet.
     */
    private val play: Play = Play(this)
    private val newMessage: NewMessage = NewMessage(this)

    private var mPenWidthSeekBar: SignSeekBar? = null

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var tvNoteName: TextView

    private val hvToolbarUtils: HvToolbar = HvToolbar(this)

    private var widthPixels = 0

    private var heightPixels = 0

    private var lastUpdateNoteString: String? = null

}
