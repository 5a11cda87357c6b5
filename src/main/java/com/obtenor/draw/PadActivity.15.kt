/*
 * A drawing pad screen's activity holds settings shared by every instance, feature helpers that
 * are set later, two nullable whiteboard slots, and an inner observer that re-applies the
 * orientation setting when the system auto-rotate value changes. The observer has to be registered
 * to receive changes and unregistered with the same resolver. Two enums name toolbar placements
 * and page menu modes.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Color
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.capture.ColorSnap
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.dialog.BackgroundSettingsDialog
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.padActivityFeatures.CustomToolAction
import com.obtenor.draw.padActivityFeatures.NoteHandler
import com.obtenor.draw.padActivityFeatures.PageButtons
import com.obtenor.draw.padActivityFeatures.PagePreview
import com.obtenor.draw.padActivityFeatures.ShapeFeatures
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.Page
import com.obtenor.paint.gson.LinkInfo
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

@SuppressLint("ClickableViewAccessibility")
@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
class PadActivity : NoteBaseActivity() {

    /**
     * Companion members are shared by every PadActivity instance, so a change to mBucket or
     * showTextCollection from one instance is seen by the others.
     */
    companion object {

        val defaultPenColorPickerSpanCount = 0

        var mBucket = "paint"

        var showTextCollection = false

        /**
         * This is read again on each access rather than cached, so it returns whatever
         * PanelManager.getStorageDirectory() gives at that moment.
         */
        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }

    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    private var tvNoteName: TextView? = null

    private lateinit var fillColorViews: List<SvgView>

    private var webSearch: SearchWebView? = null

    private var webSearchUrl: String? = null

    private var backgroundSettingsDialog: BackgroundSettingsDialog? = null

    /**
     * Other classes can read the handler, but only this class can assign it.
     */
    lateinit var mHandle: NoteHandler
        private set

    /**
     * 笔盒布局
     */
    private var penBox: PenBoxLayout? = null

    private var cornellView: SvgView? = null

    private lateinit var pagePreview: PagePreview
    private lateinit var pageButtons: PageButtons

    private lateinit var customToolAction: CustomToolAction

    /**
     * Both boards are public and nullable, so callers must check them for null before use.
     */
    var drawBoard0: PadWhiteBoard? = null
    var drawBoard1: PadWhiteBoard? = null
    private lateinit var mRoot: ViewGroup

    /**
     * Re-applies the orientation sensor setting when the system auto-rotate setting changes.
     */
    private inner class RotationObserver constructor(handler: Handler) : ContentObserver(handler) {

        /**
         * The resolver is taken once, when the observer is built, so register and unregister act
         * on the same ContentResolver.
         */
        private var resolver: ContentResolver = this@PadActivity.contentResolver

        fun register() {
            // Passing false for notifyForDescendants means only this exact settings URI triggers
            // onChange.
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)
                , false, this)
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        /**
         * The callback runs on the thread of the Handler passed to the constructor.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }

    enum class HvToolbarMode {
        free,
        left,
        right,
        bottom,
        nc,
        fixed_left,
        fixed_right
    }

    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        catalog
    }
}
