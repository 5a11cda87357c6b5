/*
 * PadActivity holds the state of the note editing screen: helper objects built with this activity,
 * view references, timestamps and the current page menu mode. When state is restored with two
 * notes saved and only one panel manager present, it works out which saved path that manager has
 * not loaded yet. It then asks the manager, on a background thread, to set up the start panel with
 * that path. A nested content observer watches the system auto-rotate setting and calls
 * enableOrientationSensor each time it changes.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.draw.action.UserAction
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.crop.view.SearchWebView
import com.obtenor.draw.padActivityFeatures.CustomToolAction
import com.obtenor.draw.padActivityFeatures.NoteHandler
import com.obtenor.draw.padActivityFeatures.PagePreview
import com.obtenor.draw.padActivityFeatures.Panel
import com.obtenor.draw.padActivityFeatures.PenBox
import com.obtenor.draw.penboxtools.ToolsInfo
import com.obtenor.draw.record.AudioManager
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.sticker.StickerManager
import com.obtenor.draw.tab.TabManager
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.views.adapter.NotePageAdapater
import com.obtenor.paint.PaintView
import com.obtenor.paint.core.Note
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.core.Page
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.visible
import com.richpath.RichPath
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen

/**
 * Note editing activity.
 */
@SensorsDataIgnoreTrackAppViewScreen
@SensorsDataIgnoreTrackAppClick
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {

    internal var mRoot: ViewGroup? = null
    private var pagesOperation: SvgView? = null

    /** Pages picked while the page list is in selection mode. */
    private val selectPages: ArrayList<Page> = ArrayList()

    /** Page menu display modes. */
    enum class PageMenuMode {
        pageList,
        pageExtend,
        notes,
        search,
        bookmark,
        catalog
    }

    /**
     * Built during field initialisation with this activity, so it exists before onCreate runs; the
     * same holds for penBoxUtils, mHandle and pagePreview.
     */
    private val customToolAction: CustomToolAction = CustomToolAction(this)

    private var previewButton: View? = null

    private var previewPageIsOut = false

    private val penBoxUtils: PenBox = PenBox(this)

    private var penType: PanelManager.PenType? = null

    private var penSmallView: SvgView? = null
    private var penMediumView: SvgView? = null
    private var penLargeView: SvgView? = null

    private var barHeight: Int = 0

    private val mHandle: NoteHandler = NoteHandler(this)

    /**
     * Only assigned through setCloudAnimationBuilder and may stay null.
     */
    private var cloudAnimationBuilder: e.j.a? = null

    private var cloudSyncView: SvgView? = null
    private var cloudSyncRichPath: RichPath? = null

    private var webSearch: SearchWebView? = null

    private var pageMenuMode: PageMenuMode? = null

    /** Observer that monitors system rotation lock state changes. */
    private var mRotationObserver: RotationObserver? = null

    private var lastCatalogNote: Note? = null
    private val audioManager: AudioManager = AudioManager()
    private var historyNotesButton: SvgView? = null
    private var viewCapture: View? = null
    private var searchView: EditText? = null
    private var lastStopTime = 0L
    private var lastSaveTime = 0L

    /**
     * The local path in onRestoreInstanceState shadows this field, so restoring state leaves it
     * unchanged.
     */
    private var path = ""
    private var historyNotesAdapter: NotePageAdapater? = null

    private var pagePreview: PagePreview = PagePreview(this)

    /**
     * Watches only the exact ACCELEROMETER_ROTATION URI, because notifyForDescendants is false;
     * each register call should be matched by unregister so the resolver does not keep a reference
     * to this activity.
     */
    private inner class RotationObserver(handler: Handler) : ContentObserver(handler) {
        private val resolver: ContentResolver = this@PadActivity.contentResolver

        fun register() {
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this
            )
        }

        fun unregister() {
            resolver.unregisterContentObserver(this)
        }

        // Runs on the handler given to the constructor.
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            enableOrientationSensor(this@PadActivity)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        XLog.dbg("onRestore: " +
                BaseActivity.getPanelManagers().size + " " + savedInstanceState.getLong("last_time",0))

        super.onRestoreInstanceState(savedInstanceState)

        // A missing key defaults to 1, so the two-note restore is skipped entirely.
        val noteCount = savedInstanceState.getInt("note_count", 1)

        if (noteCount == 2) {
            // Only acts when a single panel manager exists, meaning the second panel still has to
            // be opened.
            if (BaseActivity.getPanelManagers().size == 1) {
                val path1 = savedInstanceState.getString("note1", "")
                val path2 = savedInstanceState.getString("note2", "")
                val manager = BaseActivity.getPanelManagers().first()
                XLog.dbg("path1: $path1")
                XLog.dbg("path2: $path2")

                // getString returns the empty default when a key is absent, so both saved paths
                // must be present to continue.
                if (path1.isNotEmpty() && path2.isNotEmpty()) {
                    var currentPath = manager.notePath

                    XLog.dbg("first: " + manager.notePath)

                    // If the manager has no note loaded yet, the user data path is compared
                    // instead, reloading note files first when that directory no longer exists.
                    if (manager.notePath.isEmpty() && NoteBaseActivity.mUserData != null) {
                        if (!NoteFileHelper.exists(NoteBaseActivity.mUserData!!.path)) {
                            //上次使用的本地目录不存在时重新加载笔记文件
                            loadNoteFile(this@PadActivity)
                        }

                        currentPath = NoteBaseActivity.mUserData!!.path
                    }

                    var path = path2
                    var firstStart = savedInstanceState.getBoolean("start_panel", true)
                    // Example: note1=A, note2=B, start_panel=true. If currentPath is B, path
                    // becomes A and firstStart stays true. If currentPath is A or anything else,
                    // path stays B and firstStart becomes false.
                    if (currentPath == path2) {
                        path = path1
                    } else {
                        firstStart = !firstStart
                    }

                    val activity = this

                    // setStartPanel runs off the main thread, with the activity captured in a
                    // local for the lambda.
                    Utils.runInNewThread {
                        manager.setStartPanel(firstStart, activity, path)
                    }
                }
            }
        }
    }

    fun setBarHeight(barHeight: Int) {
        this.barHeight = barHeight
    }

    fun setCloudAnimationBuilder(cloudAnimationBuilder: e.j.a?) {
        this.cloudAnimationBuilder = cloudAnimationBuilder
    }

    companion object {

        /**
         * Companion values are shared by every PadActivity instance for the whole process.
         */
        val defaultPenColorPickerSpanCount: Int = 0
        var showTextCollection: Boolean = false
        var mBucket: String = ""

        /**
         * Evaluated on every read, so it follows whatever PanelManager.getStorageDirectory returns
         * at that moment.
         */
        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }
}
