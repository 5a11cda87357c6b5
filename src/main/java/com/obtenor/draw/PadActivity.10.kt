/*
 * Defines the drawing-pad screen as an activity built on NoteBaseActivity, and holds the state it
 * works with: pen icon views, screen size and padding, orientation flags, dialogs, and helper
 * objects for the toolbar, page buttons, cloud and audio. Two callbacks link outside events to the
 * activity. A note-change listener refreshes the page display, and a settings observer reapplies
 * the orientation sensor when the system auto-rotate setting changes. The observer reports nothing
 * until it is registered. A companion object supplies shared values, and an enum names the page
 * menu modes.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.ContentObserver
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.Toast
import com.example.wifi_dircct.WifiDirectManager
import com.obtenor.draw.action.UserAction
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.adapter.CustomPenColorAdapter
import com.obtenor.draw.capture.ColorSnap
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.padActivityFeatures.ActivityResult
import com.obtenor.draw.padActivityFeatures.Cloud
import com.obtenor.draw.padActivityFeatures.HvToolbar
import com.obtenor.draw.padActivityFeatures.Key
import com.obtenor.draw.padActivityFeatures.NoteHandler
import com.obtenor.draw.padActivityFeatures.PageButtons
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.transfers.TransfersDialog
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PaintView
import com.obtenor.paint.core.NoteChangeNotifier
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import es.dmoral.toasty.Toasty
import kr.co.namee.permissiongen.PermissionGen

@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

    /**
     * Nullable, unlike the three pen views below, which are lateinit and throw if they are read
     * before being assigned.
     */
    private var fullScreenView: SvgView? = null
    private lateinit var steelPenView: SvgView
    private lateinit var markPenView: SvgView
    private lateinit var pencilView: SvgView

    private var barHeight = 0

    private var widthPixels = 0
    private var heightPixels = 0
    private var leftPadding = 0
    private var topPadding = 0

    /**
     * Starts as true, so the screen counts as vertical until code sets it otherwise.
     */
    private var isVerticalScreen = true

    var customPenColorAdapter: CustomPenColorAdapter? = null
    private var mReadFilePermission = false
    private var noteRestored = false
    private var webSearchShow = false
    private var webSearchUrl: String? = null

    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null
    private var mNoteBroadcastReceiver: NoteActionReceiver? = null
    private var mRotationObserver: RotationObserver? = null
    private var mSaveNoteDisposable: f.a.n.b_2? = null
    private var penBox: PenBoxLayout? = null
    private var transfersDialog: TransfersDialog? = null
    private var webSearch: SearchWebView? = null

    private val cloud = Cloud()
    private var lastStopTime: Long = 0

    private val activityResult = ActivityResult()
    private var mRoot: ViewGroup? = null
    private var mWidth = 0
    private var mHeight = 0

    /**
     * Each call to apply refreshes the page display through notifyPageUpdate; the activity
     * argument is ignored.
     */
    private val onNoteChangedListener = object : NoteChangeNotifier.OnNoteChangedListener() {
        override fun apply(activity: BaseActivity?) {
            notifyPageUpdate()
        }
    }

    private val hvToolbarUtils: HvToolbar = HvToolbar()
    private val pageButtons: PageButtons = PageButtons()
    /**
     * NoteHandler and AudioManager receive this activity while fields are initialized in the
     * constructor, which is before onCreate runs.
     */
    private val mHandle: NoteHandler = NoteHandler(this)
    private val audioManager: AudioManager = AudioManager(this)

    /**最后一次保存*/
    private var saveOrientation = Configuration.ORIENTATION_UNDEFINED

    private var penType: PanelManager.PenType? = null

    /**
     * defaultPenColorPickerSpanCount is computed once, when the class is initialized: 5 columns on
     * a small screen, otherwise 6.
     */
    companion object {
        //设备默认颜色选择器GridView的列数
        val defaultPenColorPickerSpanCount: Int = if (com.obtenor.paint.utils.Utils.isSmallScreen()) 5 else 6
        /**
         * mBucket and showTextCollection belong to the companion, so a value set through one
         * PadActivity instance is still there for the next one.
         */
        var mBucket: String = ""
        var showTextCollection = false
        /**
         * ROOT_DIR has no backing field, so every read calls PanelManager.getStorageDirectory()
         * again and follows whatever it currently returns.
         */
        val ROOT_DIR: String
            get () = PanelManager.getStorageDirectory()
    }

    private var pageMenuMode: PageMenuMode? = null

    /**
     * The order of the entries sets their ordinals, from pageList at 0 to catalog at 5. Reordering
     * them changes both the ordinals and the order returned by values().
     */
    enum class PageMenuMode {
        pageList,   //页面管理
        pageExtend, //平铺页面
        notes,
        search,     //网页搜索
        bookmark,   //笔记书签
        catalog;    //笔迹目录
    }

    /**
     * 观察者 观察屏幕切换
     */
    private inner class RotationObserver(handler: Handler?) : ContentObserver(handler) {
        /**
         * The activity's content resolver is captured when the observer is constructed, so
         * register and unregister always act on the same resolver.
         */
        private val resolver: ContentResolver = contentResolver
        /**
         * Runs on the handler given to the constructor, or on a binder thread if that handler is
         * null. In both cases it reapplies the orientation sensor for this activity.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }

        // 开始监听
        fun register() {
            // Watches only the auto-rotate setting's URI. Passing false means changes to URIs
            // below it are not reported.
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this
            )
        }

        // 解除监听
        fun unregister() {
            // After this call the observer gets no further callbacks for the setting.
            resolver.unregisterContentObserver(this)
        }
    }

}
