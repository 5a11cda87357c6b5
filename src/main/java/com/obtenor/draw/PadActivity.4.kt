/*
 * Holds the drawing pad screen's state: view references that stay null until assigned, size
 * fields, web search state, the current page-menu mode and an audio manager owned by each activity
 * instance. The companion object keeps values shared by every instance, and ROOT_DIR is read from
 * PanelManager on each access. A nested content observer ties the system auto-rotate setting to
 * the orientation sensor; it must be registered before it reacts and unregistered to stop.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.file.view.PanelLayout
import com.obtenor.draw.padActivityFeatures.SplitPanelManager
import com.obtenor.draw.pdfmerge.PDFMergeManager
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.sticker.StickerManager
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.SelectionManager
import com.obtenor.paint.drawable.AreaSelector
import com.obtenor.paint.drawable.DocumentSelector
import com.obtenor.paint.drawable.EraseMaterial
import com.obtenor.paint.drawable.Selector
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import h.a0
import java.io.File

@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {
    internal var mRoot: ViewGroup? = null
    private var mUndoView: SvgView? = null
    private var mRedoView: SvgView? = null
    private var eraseView: SvgView? = null
    private var mSelection: View? = null
    var mPasteView: View? = null
    var mLinkView: View? = null
    private var mShapeButton: View? = null
    private var mTextButton: View? = null
    private var contentView: FrameLayout? = null
    private var penLayout: ViewGroup? = null
    private var webSearch: SearchWebView? = null
    private lateinit var cornellView: SvgView
    private var tvNoteName: TextView? = null
    private var webSearchShow: Boolean = false
    private val splitPanelManager: SplitPanelManager
    private var mClient: a0? = null
    private var initedView: Boolean = false
    /**
     * Both sizes start at 0, so any code reading them before they are assigned sees zero.
     */
    private var mWidth: Int = 0
    private var mHeight: Int = 0
    private var webSearchUrl: String? = null
    private var menuItemList = mutableListOf<View>()
    private var notePagesItemHelperCallback: ItemHelperCallback? = null
    private var historyNotesItemHelperCallback: ItemHelperCallback? = null
    /**
     * The page menu opens in list mode until something switches it.
     */
    private var pageMenuMode: PageMenuMode = PageMenuMode.pageList
    private val audioManager: AudioManager = AudioManager()

    companion object {
        val defaultPenColorPickerSpanCount = 6
        // As a companion property this one value is shared by every PadActivity instance and
        // outlives each of them; it starts as an empty string.
        var mBucket: String = ""
        var showTextCollection: Boolean = false

        // A getter with no backing field, so each read calls PanelManager again and reflects its
        // current storage directory.
        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }

    /**
     * Watches the system auto-rotate setting and re-applies the orientation sensor state when it changes.
     */
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        /**
         * Taken from the enclosing activity when the observer is constructed, so register and
         * unregister both go through this same resolver.
         */
        private var resolver: ContentResolver = this@PadActivity.contentResolver

        fun register() {
            // Passing false for notifyForDescendants limits callbacks to changes of this exact
            // settings URI.
            resolver.registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), false, this)
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        /**
         * Runs through the handler given to the constructor, and re-applies the sensor state
         * whatever the selfChange value is.
         */
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }

    enum class PageMenuMode {
        pageList, pageExtend, notes, search, bookmark, catalog
    }

}
