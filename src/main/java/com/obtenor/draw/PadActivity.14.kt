/*
 * Holds the drawing pad screen's state and hands its features to helper objects, each built with
 * this activity. The companion object keeps values shared by every instance for the life of the
 * process, and the storage directory is fetched anew on each read. Views, dialogs and pen-width
 * controls are kept in fields, and the lateinit ones must be assigned before their first read. An
 * inner observer watches the system auto-rotate setting and reapplies the orientation sensor on
 * each change; its register and unregister calls need to be paired.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ContentResolver
import android.database.ContentObserver
import android.graphics.Rect
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.padActivityFeatures.EraserUtils
import com.obtenor.draw.padActivityFeatures.Export
import com.obtenor.draw.padActivityFeatures.MoreSettings
import com.obtenor.draw.padActivityFeatures.PageButtons
import com.obtenor.draw.padActivityFeatures.Panel
import com.obtenor.draw.padActivityFeatures.PenBox
import com.obtenor.draw.padActivityFeatures.PenSettings
import com.obtenor.draw.padActivityFeatures.ShapeFeatures
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.tools.TextMenuTool
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.note.PenBoxData
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import com.xujiaji.happybubble.BubbleDialog
import com.zhouyou.view.seekbar.SignSeekBar

@SensorsDataIgnoreTrackAppViewScreen
@SensorsDataIgnoreTrackAppClick
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

    /**
     * These members are static in effect, so the mutable ones keep their values when the activity
     * is recreated.
     */
    companion object {
        var showTextCollection: Boolean = true
        var mBucket: String = RESOURCE_ROOT + "assets"

        val defaultPenColorPickerSpanCount: Int = 6

        /**
         * A custom getter with no backing field: each access calls
         * PanelManager.getStorageDirectory() again rather than caching the first result.
         */
        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }

    private var url: String? = null
    private var userDragging = false
    private var historyNotesAdapter: NotePageAdapater? = null
    private var textMenuTool: TextMenuTool? = null

    /**
     * These helpers are created during construction, before any lifecycle callback, so the
     * activity they receive has no window or views yet.
     */
    val pageButtons: PageButtons = PageButtons(this)
    val moreSettings: MoreSettings = MoreSettings(this)
    private val eraser: EraserUtils = EraserUtils(this)
    private val penSettings: PenSettings = PenSettings(this)
    private val penBoxUtils: PenBox = PenBox(this)

    var penWidthDialog: Dialog? = null

    private var penWidth = 0f

    var mPenWidthSeekBarLayout: View? = null
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var mPenWidthSeekBar: SignSeekBar
    var mPenWidthDes: SvgView? = null
    var mPenWidthIns: SvgView? = null

    var historyNotesButton: SvgView? = null

    var tvNoteName: TextView? = null
    var backgroundSettingsDialog: BackgroundSettingsDialog? = null
    var eraseBox: LinearLayout? = null

    var isVerticalScreen = true

    var penBox: PenBoxLayout? = null

    var textSelectedGuideTime = 0

    /**
     * One Rect is allocated up front and reused rather than created per capture.
     */
    private val mCaptureRect = Rect()
    /**
     * Same lateinit rule as the seek bar: it must be set before any read.
     */
    private lateinit var viewCapture: View

    /**
     * Declared inner so it can use the activity's contentResolver and call enableOrientationSensor
     * with the enclosing activity. It registers with notifyForDescendants set to false, so only
     * the exact auto-rotate setting URI triggers it.
     */
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        //获取contentR
        private var resolver: ContentResolver = contentResolver

        /**
         * 注册监听
         */
        fun register() {
            //获取系统发生改变的Uri
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this)
        }

        /**
         * 取消注册监听
         */
        fun unregister() {
            // The resolver holds every registered observer, and this one references the activity,
            // so skipping this keeps the activity reachable after it is gone.
            resolver.unregisterContentObserver(this)
        }

        /**
         * Runs on the looper of the handler passed in, and reacts to every notification without
         * checking which URI changed.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            //值发生改变，不管改变的Uri是否是需要监听的Uri
            enableOrientationSensor(this@PadActivity)
        }
    }

}
