/*
 * PadActivity is the main drawing-pad screen, and its lifecycle hooks hand their work to Utils,
 * either on the UI thread or on a new background thread. onCreate queues the screen setup, the
 * fullscreen flag, a Huawei update check, a gifts dialog and a storage-permission prompt. onResume
 * measures the screen and clears the launch-failure counter. onPause saves the active note in the
 * background. onNewIntent inserts a note, opens a file for view, send or open-note intents, and
 * passes every action to the widget handler.
 */
package com.obtenor.draw

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import com.huawei.hms.jos.JosApps
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.dialog.UpdateCallBack
import com.obtenor.draw.file.view.PenBoxLayout
import com.obtenor.draw.padActivityFeatures.PageButtons
import com.obtenor.draw.penboxtools.ToolsInfo
import com.obtenor.draw.views.SvgView
import com.obtenor.draw.widget.onWidgetOpen
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.notefile.NoteFileHelper
import com.obtenor.paint.gson.note.EraserMode
import com.obtenor.paint.gson.note.PanelGlobalSettings
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen

@SensorsDataIgnoreTrackAppClick
@SensorsDataIgnoreTrackAppViewScreen
@SuppressLint("ClickableViewAccessibility")
class PadActivity : NoteBaseActivity() {
    /**
     * Companion values are shared by all PadActivity instances, and ROOT_DIR asks PanelManager for
     * the storage directory again on every read.
     */
    companion object {
        var mBucket: String = ""
        val defaultPenColorPickerSpanCount = 6
        var showTextCollection = false

        val ROOT_DIR: String
            get() = PanelManager.getStorageDirectory()
    }

    enum class PageMenuMode {
        pageList, pageExtend, notes, search, bookmark, catalog
    }

    /**
     * This stays 0 until onResume's posted block sets it to 30dp converted to pixels for the
     * current display.
     */
    private var guestureMargin = 0f
    var mRoot: ViewGroup? = null

    private var mTextButton: View? = null
    /** toolbox */
    private lateinit var penBox: PenBoxLayout

    private var penMoveMode = false
    private var eraseMode = 1
    private val pageButtons = PageButtons(this)
    private lateinit var mRedoView: SvgView
    /**
     * Other classes can read penType, but only this class can assign it.
     */
    var penType: PanelManager.PenType? = null
        private set

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.runInUIThread {
            someStuff()
        }
        Utils.runInUIThread {
            val userData = mUserData
            if (userData != null && userData.isFullScreen) {
                window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        // The update check runs on a new thread, so the UI thread does not wait on the app-market
        // client.
        Utils.runInNewThread {
            if (PanelUtils.isHuaweiDevice) {
                var l: Long = 0
                try {
                    // If parsing throws, l stays 0 and the three-day check below still passes.
                    l = Utils.currentTime() - "1666573577105".toLong()
                } catch (e: Exception) {

                }
                // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, so the update client is only called
                // while the difference is smaller than that.
                if (l < 3 * 24 * 60 * 60 * 1000L) { // 三天内自动检测华为应用市场是否有更新
                    JosApps.getAppUpdateClient(this).checkAppUpdate(this, UpdateCallBack(this))
                }
            }
        }
        Utils.runInUIThread {
            showHuaweiGiftsDialog()
        }
        Utils.runInUIThread {
            // On Android this returns false both before the first request and after the user
            // refuses with "don't ask again". Together with no read permission, that leads to a
            // dialog whose confirm button opens the app details settings.
            val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
            if (!mReadFilePermission && !shouldShowRationale) {
                DialogUtils.showMessageDialog(
                    this,
                    null,
                    resources.getString(R.string.need_files_permission),
                    showCancel = true,
                    onCancel = { },
                    showConfirm = true,
                    onConfirm = { startAppDetails() },
                    onDismiss = { }
                )
            }
        }
    }

    private val onActionChangedListener: PanelManager.OnActionChangedListener

    private val onModeChangedListener: PanelManager.OnModeChangedListener

    private val onPageChangeListener: PanelManager.OnPageChangedListener

    private val onPenColorChangedListener: PanelManager.OnPenColorChangedListener

    override fun onDestroy() {
        super.onDestroy()

        Utils.runInNewThread {
            XLog.dbg("kill app: " + BaseActivity.killApp)
            if (BaseActivity.killApp) {
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting to decorView runs the block on a later pass of the UI thread's message queue,
        // and the real screen width is read there.
        window.decorView.post {
            XLog.dbg("#: " + PanelUtils.chs(this, 3))
            setMScreenWidth(DeviceUtils.getScreenRealWidth(this))
            guestureMargin = Utils.dpiTopixel(this, 30f)
        }
        Utils.runInNewThread {
            // The launchDone guard resets "launch_failed" to 0 only once per launch, and commit()
            // writes synchronously, so it is kept off the UI thread.
            if (!launchDone) {
                val prefs = sharedPreferences
                val editor = prefs.edit()
                editor.putInt("launch_failed", 0)
                editor.commit()
                launchDone = true
            }
        }
        Utils.runInUIThread {
            checkNewVersion()
        }
    }

    override fun onPause() {
        super.onPause()
        // The manager is fetched before the thread switch, so the background save uses the panel
        // that was active when the pause happened.
        val manager = getActivatedPanelManager()
        Utils.runInNewThread {
            saveCurrentNote(this, manager)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Utils.runInUIThread {
            insertNote(this, false)

            val action = this.intent.action
            // Only these four actions load a view file, but every action, including null, still
            // reaches onWidgetOpen below.
            if (Intent.ACTION_VIEW == action || Intent.ACTION_SEND == action || NoteConstants.INTENT_ACTION_OPEN_NOTE == action || action == "com.britefen.open_note"
            ) {
                loadViewFile(this)
            }

            onWidgetOpen(this, action)
        }
    }
}
