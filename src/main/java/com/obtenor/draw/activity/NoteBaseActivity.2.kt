package com.obtenor.draw.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import androidx.drawerlayout.widget.DrawerLayout
import com.britefen.user.mobile.activity.MobileProDetailActivity
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.R
import com.obtenor.draw.dialog.AboutMeDialog
import com.obtenor.draw.file.activity.SkillsActivity
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * File-level state, so every instance of this activity and its subclasses shares it; it must be
 * assigned before deleteOldSettingsFile runs or access throws.
 */
private lateinit var settingsFileName: String
private var mUserData: NoteUserData? = null

open class NoteBaseActivity : BaseActivity() {

    private var aboutMeDialog: AboutMeDialog? = null
    private var drawerLayout: DrawerLayout? = null
    private var penSharedPreferences: SharedPreferences? = null

    private fun onAboutMenuClick(view: View) {
        SensorsCollection.eventViewClick(view, "关于笔记")
        showAboutMeDialog()
    }

    private fun onMobileProMenuClick() {
        startActivity(Intent(this, MobileProDetailActivity::class.java))
        startActivityTransition()
    }

    private fun onCommonProblemMenuClick(view: View) {
        SensorsCollection.eventViewClick(view, "常见问题")
        drawerLayout!!.f()
        startActivity(Intent(this, SkillsActivity::class.java))
        startActivityTransition()
    }

    private fun onRateMenuClick(view: View) {
        SensorsCollection.eventViewClick(view, "评分支持")
        launchMarket(this)
    }

    private fun onCloudSyncMenuClick(view: View) {
        SensorsCollection.eventViewClick(view, "网络同步")
        drawerLayout!!.f()
        startActivity(Intent(this, CloudSyncSettingsActivity::class.java))
        startActivityTransition()
    }

    private fun onHuaweiGiftsClick() {
        showHuaweiGiftsDialog()
    }

    // Moves the pen and canvas settings from the old shared preferences into the user data
    private fun loadOldUserData() {
        // The "lastNoteInfo" file holds the last note path and also the stylus and
        // auto-recognition flags read further down.
        val notePathSP = getSharedPreferences("lastNoteInfo", Context.MODE_PRIVATE)
        val lastNotePath = notePathSP.getString("lastNotePath", null)
        // mUserData must already be non-null when this migration runs.
        mUserData!!.path = lastNotePath
        if (penSharedPreferences == null) {
            penSharedPreferences = getSharedPreferences("penInfo", Context.MODE_PRIVATE)
        }
        // Three pens are added in a fixed order: steel, nite writer, brush. Each pen has three
        // slots whose keys end in 1, 2 and 3.
        val pens: MutableList<NoteUserData.Pen> = ArrayList()

        // Steel pen
        run {
            val pen = NoteUserData.Pen()
            // Only the steel pen takes its default colours from resources; the other two pens
            // default every slot to white.
            val defaultPenColors = intArrayOf(
                resources.getColor(R.color.color15),
                resources.getColor(R.color.color4),
                resources.getColor(R.color.color9)
            )
            val defaultPenSizes = floatArrayOf(
                NoteConstants.PEN_SMALL,
                NoteConstants.PEN_MEDIUM,
                NoteConstants.PEN_LARGE
            )
            val colors = intArrayOf(
                penSharedPreferences!!.getInt("penColorView1", defaultPenColors[0]),
                penSharedPreferences!!.getInt("penColorView2", defaultPenColors[1]),
                penSharedPreferences!!.getInt("penColorView3", defaultPenColors[2])
            )
            pen.type = PanelManager.PenType.TYPE_STEEL_PEN
            pen.setColors(colors)
            val sizes = floatArrayOf(
                penSharedPreferences!!.getFloat("penSizeView1", NoteConstants.PEN_SMALL),
                penSharedPreferences!!.getFloat("penSizeView2", NoteConstants.PEN_MEDIUM),
                penSharedPreferences!!.getFloat("penSizeView3", NoteConstants.PEN_LARGE)
            )
            pen.setWidths(sizes)
            pens.add(pen)
        }

        // nite
        run {
            val pen = NoteUserData.Pen()
            val colors = intArrayOf(
                penSharedPreferences!!.getInt("niteWriterPenColorView1", Color.WHITE),
                penSharedPreferences!!.getInt("niteWriterPenColorView2", Color.WHITE),
                penSharedPreferences!!.getInt("niteWriterPenColorView3", Color.WHITE)
            )
            pen.type = PanelManager.PenType.TYPE_NITE_WRITER
            pen.setColors(colors)
            val sizes = floatArrayOf(
                penSharedPreferences!!.getFloat("niteWriterPenSizeView1", NoteConstants.PEN_SMALL),
                penSharedPreferences!!.getFloat("niteWriterPenSizeView2", NoteConstants.PEN_MEDIUM),
                penSharedPreferences!!.getFloat("niteWriterPenSizeView3", NoteConstants.PEN_LARGE)
            )
            pen.setWidths(sizes)
            pens.add(pen)
        }

        // Brush
        run {
            val pen = NoteUserData.Pen()
            val colors = intArrayOf(
                penSharedPreferences!!.getInt("brushColorView1", Color.WHITE),
                penSharedPreferences!!.getInt("brushColorView2", Color.WHITE),
                penSharedPreferences!!.getInt("brushColorView3", Color.WHITE)
            )
            pen.type = PanelManager.PenType.TYPE_BRUSH
            pen.setColors(colors)
            val sizes = floatArrayOf(
                penSharedPreferences!!.getFloat("brushSizeView1", NoteConstants.PEN_SMALL),
                penSharedPreferences!!.getFloat("brushSizeView2", NoteConstants.PEN_MEDIUM),
                penSharedPreferences!!.getFloat("brushSizeView3", NoteConstants.PEN_LARGE)
            )
            pen.setWidths(sizes)
            pens.add(pen)
        }

        val msp = getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val pressureErase = msp.getBoolean("pressure_erase", false)
        // With no stored value, pressure erase is off and the threshold is 0.45.
        val eraseThreshold = msp.getFloat("pressure_erase_threshold", 0.45f)
        mUserData!!.setPressureErase(pressureErase)
        mUserData!!.pressureEraseThreshold = eraseThreshold

        val stylusMode = notePathSP.getBoolean("stylus", false)
        // A missing auto-recognition key means on; a missing stylus key means off.
        val autoRecognition = notePathSP.getBoolean("auto_recognition", true)
        mUserData!!.setAutoShape(autoRecognition)
        mUserData!!.setStylusMode(stylusMode)

        // 把以前保存的数据都更新到新的用户数据类型
        mUserData!!.setPens(pens)

        // 保存一下
        saveNoteUserDataToFile()
    }

    private fun deleteOldSettingsFile(oldPath: String) {
        // The log shows whether the delete succeeded; a failed delete is not retried.
        XLog.dbg("copy done: " + File("$oldPath/$settingsFileName").delete())
    }

    // Runs on a worker thread: counts the button text down from 5, then enables the button again
    private fun countDownButton(button: Button) {
        // This sleeps for about six seconds in total, so it must not be called on the UI thread.
        Utils.sleep(1000L)
        // The label is captured before any change, so restoreButton puts back the text without a
        // counter.
        val text = button.text
        Utils.runInUIThread { _ -> showCountdownStart(button, text) }
        // i = 0..4 shows (5), (4), (3), (2), (1), one second apart. Because showCountdownStart has
        // already shown (5), that value stays up about two seconds.
        for (i in 0..4) {
            Utils.runInUIThread { _ -> showCountdown(button, text, i) }
            Utils.sleep(1000L)
        }
        Utils.runInUIThread { _ -> restoreButton(button, text) }
    }

    private fun showCountdownStart(button: Button, text: CharSequence) {
        button.text = text.toString() + "(5)"
    }

    private fun showCountdown(button: Button, text: CharSequence, i: Int) {
        button.text = "$text(${5 - i})"
    }

    private fun restoreButton(button: Button, text: CharSequence) {
        button.text = text
        button.isEnabled = true
    }

    private fun renameOldNoteDir(newDirName: String) {
        showLoading()
        Utils.runInNewThread { _ -> renameOldNoteDirAndReboot(newDirName) }
    }

    private fun renameOldNoteDirAndReboot(newDirName: String) {
        val oldPath = PanelManager.getStorageDirectory() + "/" + PanelManager.OLD_APP_NOTE_NAME
        val newPath = PanelManager.getStorageDirectory() + "/" + newDirName
        // renameTo returns false instead of throwing, and on failure the app does not restart.
        if (File(oldPath).renameTo(File(newPath))) {
            // Log writing is stopped before the restart.
            XLog.noWrite()
            rebootForNewName = true
            reboot()
        }
    }

    private fun moveNotes(oldPath: String, newPath: String) {
        showLoading()
        Utils.runInNewThread { _ -> moveNotesAndReboot(oldPath, newPath) }
    }

    private fun moveNotesAndReboot(oldPath: String, newPath: String) {
        if (File(oldPath).renameTo(File(newPath))) {
            XLog.noWrite()
            rebootForNewName = true
            reboot()
        }
    }

    private fun startImageServer() {
        initImageServer()
    }

    private fun killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    private fun writeUserDataToFile() {
        // Copied to a local so the null check and the save use the same reference.
        val data = mUserData
        if (data != null) {
            saveUserData2(noteUserDataFile, data)
        }
    }

    // 关于
    private fun showAboutMeDialog() {
        // Only one about dialog at a time; the field is cleared in the dismiss listener.
        if (aboutMeDialog != null) return
        val dialog = AboutMeDialog(this)
        dialog.show()

        // The left panel is hidden while the dialog is up and shown again on dismiss. A missing
        // view is skipped.
        findViewById<View>(R.id.ll_left)?.hide()

        dialog.setOnDismissListener {
            aboutMeDialog = null
            findViewById<View>(R.id.ll_left)?.show()
        }
        aboutMeDialog = dialog
    }

    private var requestShowLoading = false

    /**
     * ms: 最长显示多少 ms
     */
    private fun requestLoading(ms: Int) {
        // The flag lets the pending callback tell whether the loading hint is still wanted when it
        // fires.
        requestShowLoading = true
        // 0.4 秒之后没被通知取消，就显示加载提示
        Utils.runInUIThread(400) { _ -> showLoadingIfRequested(ms) }
    }

    private fun showLoadingIfRequested(ms: Int) {
        if (!requestShowLoading)
            return

        // An already-visible loading dialog is left alone and does not get a new timer. For
        // example, requestLoading(3000) shows the dialog at about 400 ms and dismisses it at about
        // 3400 ms.
        if (loading != null && !loading!!.isShowing) {
            loading!!.show()
            Observable.timer(ms.toLong(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onSubscribe(d: Disposable) {}

                    override fun onNext(t: Long) {}

                    override fun onError(e: Throwable) {}

                    // Only completion dismisses the dialog; the timer emits no error here, so the
                    // empty callbacks are enough.
                    override fun onComplete() {
                        if (loading != null && loading!!.isShowing) {
                            loading!!.dismiss()
                        }
                    }
                })
        }
    }

    // Presses a simulated finger on the active panel to show where the long-press area is
    private fun startLongPressedAreaGuide() {
        val panelManager = BaseActivity.getActivatedPanelManager()
        if (panelManager != null) {
            // Real touches are blocked while the simulated finger runs.
            disableTouch = true
            // Ref holders let the worker thread below read and update these positions.
            val startX = Ref.FloatRef()
            // The default start is one third of the panel's width and height. In fixed-page mode
            // the start is 30 px right of the page's left edge, in screen coordinates.
            startX.element = panelManager.width / 3.0f
            if (panelManager.isFixedPageMode) {
                startX.element = panelManager.toScreenPosX(0.0f) + 30.0f
            }
            val startY = Ref.FloatRef()
            startY.element = panelManager.height / 3.0f
            val step = Ref.FloatRef()
            step.element = 3.0f
            val x = Ref.FloatRef()
            x.element = startX.element
            val y = Ref.FloatRef()
            y.element = startY.element
            panelManager.isEnableFingerPen
            panelManager.showFinger = true
            val event = Ref.ObjectRef<MotionEvent>()
            // The DOWN event is sent on the calling thread before the rest of the gesture is
            // played on a new thread.
            event.element = MotionEvent.obtain(Utils.currentTime(), Utils.currentTime(),
                MotionEvent.ACTION_DOWN, x.element, y.element, 0)
            panelManager.view.onTouch(panelManager.view, event.element)
            Utils.runInNewThread { _ ->
                playLongPressedAreaGuide(event, x, y, startX, step, startY, panelManager)
            }
        }
    }
}
