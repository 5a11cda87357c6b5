/*
 * Serves as a shared base activity for note screens: it keeps user preferences in a companion
 * NoteUserData that every instance sees, applies setting changes delivered as Intents, and builds
 * the ongoing capture notification. handleSettingsIntent reads a key and value pair, writes the
 * value into that shared data, persists it, and for some keys pushes the change to every panel
 * manager from BaseActivity. disableGestureRect turns the stored gesture mode into system
 * gesture-exclusion rectangles on a view. Other helpers compute a display scale, inflate layouts,
 * pick a file path for a new note and read an archive's version code.
 */
package com.obtenor.draw.activity

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.view.ViewCompat
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.BuildConfig
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.R
import com.obtenor.draw.file.reciever.NotificationReceiver
import com.obtenor.draw.views.PadLoadingDialog
import com.obtenor.paint.core.FontSizeConverter
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import e.i.a.d.i_2
import h.a0
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

open class NoteBaseActivity : BaseActivity() {
    /**
     * Last value of the closed flag passed to disableGestureRect, so that repeated calls with the
     * same flag do no work.
     */
    private var lastGuestureStatus = false
    var mShowing = false
    var mediaProjectionManager: MediaProjectionManager? = null
        private set
    var disableTouch = false
        protected set
    var hasGms = false
        private set
    var mUploadManager: i_2? = null
        private set
    val uploadAuth: e.i.c.a?
        get() {
            return mAuth
        }

    val uploadManager: i_2?
        get() {
            return mUploadManager
        }

    var mAuth: e.i.c.a? = null
        private set
    var mToken: String? = null
        private set
    var checkingVersion = false
        protected set

    val versionName: String by lazy { BuildConfig.VERSION_NAME }
    var okHttpClient: a0? = null
        protected set
    var rebootForNewName = false
        protected set
    /**
     * The dialog is built only on the first read of loading, so an activity that never shows it
     * never creates one.
     */
    private val loadingDelegate = lazy {
        PadLoadingDialog(this)
    }
    var mDisplayMetrics: DisplayMetrics? = null
        protected set
    /**
     * Used as the request code of the broadcast PendingIntent built in getNotification.
     */
    var captureNotificationId = 1
        protected set
    var captureNotificationChannel = "capture"
        protected set

    val density: Float
        get() {
            // Metrics are read fresh from the default display on each access. The result is the
            // display density divided by 1.7, so a density of 3.4 yields 2.0.
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            val mDensity = dm.density
            return (mDensity / 1.7f)
        }

    val loading: PadLoadingDialog
        get() {
            return loadingDelegate.value
        }

    val sharedPreferences: SharedPreferences
        get() {
            return this.getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        }

    fun disableGestureRect(v: View?, closed: Boolean) {
        if (lastGuestureStatus == closed) {
            return
        }
        // The cached flag is stored before the null checks below, so a call that returns early
        // still counts, and a later call with the same flag returns at the first check.
        lastGuestureStatus = closed
        val rects: MutableList<Rect> = ArrayList()
        val disable_mode: Int? = mUserData?.getDisableGuestureMode()
        if (disable_mode == null) {
            return
        }
        val c: Int = disable_mode
        if (v == null) {
            return
        }
        // When closed, the whole view is excluded. Otherwise mode 1 excludes the left half and
        // mode 2 the right half, so a 1200-pixel-wide view in mode 2 gets Rect(600, 0, 1200,
        // height). Mode 3 excludes the whole view, while mode 0 or any other value leaves the list
        // empty.
        if (closed) {
            rects.add(Rect(0, 0, v.width, v.height))
        } else {
            when (c) {
                0 -> {}
                1 -> rects.add(Rect(0, 0, v.width / 2, v.height))
                2 -> rects.add(Rect(v.width / 2, 0, v.width, v.height))
                3 -> rects.add(Rect(0, 0, v.width, v.height))
            }
        }
        // Passing an empty list removes any exclusion rectangles set on this view before.
        ViewCompat.setSystemGestureExclusionRects(v, rects)
    }

    /**
     * Let the screen turn off again
     */
    fun disableKeepScreenOn() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Reading loading here creates the dialog if it was never created, then dismisses it on the UI
     * thread.
     */
    fun dismissLoading() {
        try {
            Utils.runInUIThread {
                loading.dismiss()
            }
        } catch (e: Exception) {
            XLog.dbg("loading dialog exception")
        }
    }

    fun getNotification(mManager: NotificationManager): Notification {
        var pendingIntent: PendingIntent? = null
        val intent = Intent(this, NotificationReceiver::class.java)
        // FLAG_IMMUTABLE exists only from API 23, so older releases use FLAG_UPDATE_CURRENT alone.
        // The two hook calls around getBroadcast receive the same context, request code, intent
        // and flags as the real call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PushAutoTrackHelper.hookIntentGetBroadcast(this, captureNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            pendingIntent =
                PendingIntent.getBroadcast(this, captureNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(pendingIntent, this, captureNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PushAutoTrackHelper.hookIntentGetBroadcast(this, captureNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            pendingIntent = PendingIntent.getBroadcast(this, captureNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(pendingIntent, this, captureNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // Notification channels exist only from API 26, so the channel is created there before the
        // builder uses its id. Creating a channel that already exists updates its name and
        // description instead of adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId: String = captureNotificationChannel
            val mChannel: NotificationChannel = NotificationChannel(
                channelId, resources.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT
            )
            mChannel.description = resources.getString(R.string.capture_note)
            mManager.createNotificationChannel(mChannel)
            val notification: Notification = NotificationCompat.Builder(this, channelId)
                .j(mChannel.description)
                .setOngoing(true).setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.note_icon).b()
            return notification
        } else {
            // Below API 26 the platform ignores the channel id, and the capture text is set as the
            // content text instead of coming from a channel.
            val channelId: String = captureNotificationChannel
            val builder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.note_icon)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setContentText(resources.getString(R.string.capture_note))
            return builder.b()
        }
    }

    /**
     * Despite the name, this returns the archive's integer version code, and only when the
     * archive's package name equals this app's. It returns -1 when the archive cannot be parsed or
     * belongs to another package.
     */
    fun getVersionNameFromApk(context: Context, archiveFilePath: String): Int {
        val pm = context.packageManager
        val packInfo = pm.getPackageArchiveInfo(archiveFilePath, 1)
        XLog.dbg("packInfo =  $packInfo")
        if (packInfo != null) {
            XLog.dbg("name: " + packInfo.packageName + ",  " + context.packageName)
            XLog.dbg("version : " + packInfo.versionCode + ", 9063")
        }
        return if (packInfo != null && packInfo.packageName == context.packageName) {
            packInfo.versionCode
        } else {
            -1
        }
    }

    /**
     * Reads the "key" string extra and the "value" extra, whose type and default depend on the
     * key. A null or unknown key changes nothing. Every handled key dereferences the shared
     * mUserData with !!, so it must be set before this is called.
     */
    fun handleSettingsIntent(data: Intent) {
        val key = data.getStringExtra("key")
        if ("key_autoshape" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setAutoShape(value)
            saveNoteUserData()
        } else if ("key_eraser" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setPressureErase(value)
            saveNoteUserData()
        } else if ("key_pressure_erase_value" == key) {
            val value = data.getFloatExtra("value", 0.45f)
            mUserData!!.setPressureEraseThreshold(value)
            saveNoteUserData()
        } else if ("key_page_buttons" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setShowPageButtons(value)
            saveNoteUserData()
        } else if ("key_page_preview_right" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setShowPreviewOnRight(value)
            saveNoteUserData()
        } else if ("key_launch_bookshelf" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setLaunchBookshelf(value)
            saveNoteUserData()
        } else if ("key_dark_mode" == key) {
            // The default of -1 is stored when no value extra is present. This key is saved with
            // saveNoteUserDataToFile, and the mode is applied 100 ms later on the UI thread.
            val value = data.getIntExtra("value", -1)
            mUserData!!.setDarkMode(value)
            saveNoteUserDataToFile()
            Utils.runInUIThread(100) {
                Utils.setDarkMode(this@NoteBaseActivity, value)
            }
        } else if ("key_pen_curve" == key) {
            val value = data.getIntExtra("value", FontSizeConverter.DEFAULT_PEN_CURVE_LEVEL)
            mUserData!!.setPenCurveLevel(value)
            saveNoteUserData()
        } else if ("key_erase_back" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setEraseBack(value)
            saveNoteUserData()
        } else if ("key_show_visited_history" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setShowVisitedHistory(value)
            XLog.dbg("show history: $value")
            saveNoteUserData()
            // Every panel manager refreshes its note location so that the history setting shows at
            // once.
            for (p in BaseActivity.getPanelManagers()) {
                p.updateNoteLocation()
            }
        } else if ("key_auto_sync_note_latest" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setAutoSyncNote(value)
            saveNoteUserData()
        } else if ("key_beyond_the_paper" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setBeyondPaper(value)
            saveNoteUserData()
            // The redraw of every panel runs on a new thread instead of blocking this call.
            Utils.runInNewThread {
                for (p in BaseActivity.getPanelManagers()) {
                    p.reDraw()
                }
            }
        } else if ("key_click_for_jump" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setClick4Jump(value)
            XLog.dbg("click jump: $value")
            saveNoteUserData()
        } else if ("key_double_click_for_undo" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setDoubleClickForUndo(value)
            saveNoteUserData()
        } else if ("key_add_page_and_set" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setAddPageAndSet(value)
            saveNoteUserData()
        } else if ("key_auto_center" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setAutoCenter(value)
            saveNoteUserData()
        } else if ("key_pen_box_stroke" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setShowPenBoxWidth(value)
            saveNoteUserData()
        } else if ("key_double_click_zoom" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setEnableDoubleClickZoom(value)
            saveNoteUserData()
        } else if ("pen_button_mode" == key) {
            // Both pen erase modes default to the ordinal of SmartMode.size when the extra is
            // missing.
            val value = data.getIntExtra("value", PanelManager.SmartMode.size.ordinal)
            mUserData!!.setPenButtonEraseMode(value)
            saveNoteUserData()
        } else if ("pen_pressure_mode" == key) {
            val value = data.getIntExtra("value", PanelManager.SmartMode.size.ordinal)
            mUserData!!.setPenPressureEraseMode(value)
            saveNoteUserData()
        } else if ("hand_write_mode" == key) {
            val value = data.getIntExtra("value", PanelManager.HandWriteMode.RIGHT_HAND.ordinal)
            mUserData!!.setHandWriteMode(value)
            saveNoteUserData()
        } else if ("key_capture_notification" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setCaptureNotification(value)
            // The notification is shown or cancelled right away, before the preference is saved.
            if (value) {
                showCaptureNotification()
            } else {
                cancelCaptureNotification()
            }
            saveNoteUserData()
        } else if ("key_pressure_size" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setPressureSize(value)
            saveNoteUserData()
        } else if ("key_pen_float_menu" == key) {
            val value = data.getBooleanExtra("value", true)
            mUserData!!.setShowPenMenu(value)
            saveNoteUserData()
        } else if ("key_disable_guesture" == key) {
            val value = data.getIntExtra("value", 0)
            mUserData!!.setDisableGuestureMode(value)
            saveNoteUserData()
        } else if ("key_continous_pages" == key) {
            val value = data.getBooleanExtra("value", false)
            mUserData!!.setContinousPages(value)
            saveNoteUserData()
            // Each panel is switched to continuous mode and redrawn. Then it goes to page 0 and
            // back to the index it had, so it ends on the same page under the new layout.
            for (p in BaseActivity.getPanelManagers()) {
                p.setContinuousPages(value)
                p.reDrawBackground()
                p.reDraw()
                val pos = p.currentPageIndex
                p.pageManager.switchToPage(0)
                p.pageManager.switchToPage(pos)
            }
        } else if ("key_panel_swipe_orientation" == key) {
            val value = data.getIntExtra("value", PanelManager.SwipeOrientation.VERTICAL.ordinal)
            mUserData!!.setPanelSwipeOrientation(value)
            saveNoteUserData()
        } else if ("key_switch_page_on_edge" == key) {
            val value = data.getBooleanExtra("value", true)
            // The stored flag is the inverse of the received value: switching pages on the edge
            // set to true stores false for moving anywhere.
            mUserData!!.setMoveAnyWhere(!value)
            saveNoteUserData()
        }
    }

    /**
     * Builds the path from the storage directory, NOTE_FILE_DIR and the untitled-note title with
     * the .ncc suffix. If that file exists, the title is suffixed with a timestamp in the same
     * directory. Only the untimestamped path is checked for existence, and the flag argument is
     * not read.
     */
    fun generalNewNotePath(flag: Boolean): String {
        val title = resources.getString(R.string.no_title_note)
        var path = PanelManager.getStorageDirectory() + "/" + PanelManager.NOTE_FILE_DIR + title + ".ncc"
        val notePath = File(path)
        if (notePath.exists()) {
            val millis = System.currentTimeMillis()
            var date = Date(millis)
            // In this pattern the year, month and day are zero-padded, while the hour (k, 1 to
            // 24), minute and second are not, so the length of the suffix varies.
            val noteTime = SimpleDateFormat("yyyyMMddkmms").format(date)
            path = notePath.parent + "/" + title + "_" + noteTime + ".ncc"
        }
        return path
    }

    fun inflaterLayout(res: Int): View {
        // Inflating with a null parent means the root view's XML layout parameters are not applied
        // until it is added to a parent.
        return (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(res, null)
    }

    /**
     * Held in the companion object, so every instance of this activity and its subclasses shares
     * one NoteUserData. handleSettingsIntent needs it to be non-null, and disableGestureRect does
     * nothing while it is null.
     */
    companion object {
        @JvmStatic
        protected var mUserData: NoteUserData? = null
    }
}
