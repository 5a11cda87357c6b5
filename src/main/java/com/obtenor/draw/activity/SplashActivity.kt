/*
 * Runs app startup behind a splash screen and then hands off to the bookshelf or the pad screen.
 * onCreate calls checkStorage and start; start checks privacy consent, counts launches in the
 * "launch_failed" preference, prepares the note directory and then calls init. init may show a
 * copy-notes dialog and re-enter itself when that dialog closes, then loads user data, creates a
 * panel manager in the background, routes the user and finishes the splash about a second later.
 * onStop asks for storage permission once privacy has been accepted, and both PermissionGen
 * callbacks end in init, so init can run more than once per instance.
 */
package com.obtenor.draw.activity

import android.Manifest.permission
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.agconnect.common.network.AccessNetworkManager
import com.huawei.hms.analytics.HiAnalytics
import com.huawei.hms.analytics.HiAnalyticsInstance
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.R
import com.obtenor.draw.XApplication
import com.obtenor.draw.analytics.AnalyticsEvent
import com.obtenor.draw.dialog.ConvertNoteDialog
import com.obtenor.draw.file.activity.BookshelfActivity
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.AccessFilesPermissionDialog
import com.obtenor.draw.views.CopyNotesDialog
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.core.PanelUserManager
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.io.NoteFileHelper
import com.obtenor.paint.io.StartupTasks
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppViewScreen
import kr.co.namee.permissiongen.PermissionFail
import kr.co.namee.permissiongen.PermissionGen
import kr.co.namee.permissiongen.PermissionSuccess
import java.io.File

@SensorsDataIgnoreTrackAppViewScreen
class SplashActivity : NoteBaseActivity() {

    /**
     * Set on the first copy-notes check so that later calls to init, including the one made when
     * the copy dialog closes, skip the check.
     */
    private var alreadyCheckAppDir = false
    /**
     * When true, init opens the bookshelf whatever isLaunchBookshelf and activityStatus say; start
     * sets it from a launch count of 3 through 6.
     */
    private var forceBootToBookShelf = false

    /**
     * Returns true and shows ConvertNoteDialog when the note file directory exists but the ware
     * info file does not, and init runs when the dialog is dismissed. If no panel manager is
     * active yet, it first creates one with phone defaults and registers it as active. In every
     * other case it returns false and shows nothing.
     */
    private fun checkNeedConvertNoteOrNot(): Boolean {
        if (File(PanelManager.NOTE_FILE_DIR).exists()) {
            if (!File(PanelManager.getNoteWareInfoFilePath()).exists()) {
                if (getActivatedPanelManager() == null) {
                    val manager = PanelManager().setDefaultBackgroundColor(Color.WHITE)
                        .setDefaultBackgroundMovable(true)
                        .setDefaultBackgroudInterval(Utils.dpiTopixel(this, 35))
                        .setDefaultBackgroundMode(1).setPhone(true)
                        .setSignelVersion(true)
                        .setShowFullOffice(false).setEnableOffice(false)
                        .create(this, true)
                    boardManager.panelManagers.add(manager)
                    setActivatedPanelManager(manager, true)
                }
                val dialog = ConvertNoteDialog(this)
                dialog.show()
                dialog.setOnDismissListener { init() }
                return true
            }
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        XLog.dbg("requestCode: $requestCode, resultCode: $resultCode")
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Clears PanelUserManager.checkHw unless this is a Huawei device and no more than 172,800,000
     * ms (2 × 24 × 60 × 60 × 1000) have passed since the fixed timestamp.
     */
    private fun forHw() {
        val nowTime = Utils.currentTime()
        val time = "1666573577105"
        // Huawei check stays enabled only on Huawei devices within two days of the reference time
        if (!PanelUtils.isHuaweiDevice || nowTime - time.toLong() > 2 * 24 * 60 * 60 * 1000L) {
            PanelUserManager.checkHw = false
        }
    }

    /**
     * Runs on the UI thread and may be re-entered. Returns early while the copy dialog is open.
     * Otherwise it loads user data, makes sure the ware info file exists, starts building the
     * panel manager, picks the next activity, applies night mode, and schedules analytics and
     * finish.
     */
    private fun init() {
        val preferences = sharedPreferences
        val copyDir = preferences.getBoolean("copy_app_dir", false)
        // The check runs only while the "copy_app_dir" preference is unset and only once per
        // activity instance.
        if (!copyDir && !alreadyCheckAppDir) {
            alreadyCheckAppDir = true

            val dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            if (dir != null) {
                val noteAppDir = File("${dir.absolutePath}/${PanelManager.APP_NOTE_NAME}")
                val appNotes = NoteFileHelper.listNotes("${noteAppDir.absolutePath}")
                XLog.dbg("app notes: ${appNotes.size}")
                if (appNotes.isNotEmpty()) {
                    val dialog = CopyNotesDialog(
                        this, getActivatedPanelManager(),
                        noteAppDir.absolutePath.toString(), PanelManager.NOTE_DIR.toString()
                    )
                    dialog.setCopyMessage(R.string.has_note_in_other_folder)
                    dialog.setShowNever(true)
                    dialog.show()
                    // Stores "copy_app_dir" if the user copied the notes or chose never to see
                    // this again, and resets the launch counter to 0 before calling init again.
                    dialog.setOnDismissListener {
                        val editor = preferences.edit()
                        if (dialog.isCopyDone || dialog.isNeverShowAgain) {
                            editor.putBoolean("copy_app_dir", true)
                        }
                        editor.putInt("launch_failed", 0)
                        editor.commit()
                        init()
                    }
                    // Routing and finish wait until the dialog is dismissed.
                    return
                }
            }
        }
        // A failed load or an exception sets the missing-note hint. A default
        // NoteUserData is used below, so mUserData is non-null from here on.
        if (mUserData == null) {
            try {
                if (!initNoteUserData()) {
                    NoteBaseActivity.showMissNoteHint = true
                }
            } catch (e: Exception) {
                XLog.error("initNoteUserData", e)
                NoteBaseActivity.showMissNoteHint = true
            }
        }
        if (mUserData == null) {
            mUserData = NoteUserData()
        }

        val did = mUserData!!.did
        val x = did.substring(0, 1)
        XLog.dbg(x)

        // Any failure here is ignored. Once the file exists, the convert-note condition in
        // checkNeedConvertNoteOrNot no longer holds.
        try {
            val file = File(PanelManager.getNoteWareInfoFilePath())
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.createNewFile()
            }
        } catch (e: Exception) {

        }

        run {

            val b = mUserData!!.isLaunchBookshelf
            val status = activityStatus
            XLog.dbg("launcher: $b, $status, ${mUserData!!.darkMode}")

            // The panel manager is built on a worker thread and init does not wait for it, so the
            // next activity may start before a manager is active. Without read permission, a
            // temporary new note is created on that manager.
            if (getActivatedPanelManager() == null) {
                NoteBaseActivity.initPanelManager = true
                Utils.runInNewThread {
                    val manager = boardManager.initOnePanelManager(this)
                    if (manager != null) {
                        setActivatedPanelManager(manager, true)
                        if (!NoteBaseActivity.checkReadFilePermission(this)) {
                            manager.newNoteTemp()
                        }
                    }
                    try {
                        val file = File(PanelManager.NOTE_DIR)
                        if (!file.exists()) {
                            XLog.dbg("MKDIR: ${file.mkdirs()}")
                        }
                    } catch (e: Exception) {
                        XLog.error("MK", e)
                    }
                }
            }

            // && binds tighter than ||, so this reads forceBootToBookShelf || (isLaunchBookshelf
            // && activityStatus == 0) || activityStatus == 2. For example, activityStatus 2 opens
            // the bookshelf even when isLaunchBookshelf is false, while status 1 with no forced
            // boot opens the pad screen.
            if (forceBootToBookShelf
                || mUserData!!.isLaunchBookshelf && activityStatus == 0 || activityStatus == 2
            ) {
                val intent = Intent()
                intent.setComponent(ComponentName(this, BookshelfActivity::class.java))
                if (mUserData!!.isLaunchBookshelf) {
                    intent.putExtra("main", true)
                }
                startActivity(intent)
                overridePendingTransition(0, 0)
            } else {
                val intent = Intent()
                intent.setComponent(ComponentName(this, "com.obtenor.draw.PadActivity"))
                startActivity(intent)
                overridePendingTransition(0, 0)
            }

            // Night mode and button colours are applied after startActivity has been called.
            AppCompatDelegate.setDefaultNightMode(mUserData!!.darkMode)
            SkinManager.setTextButtonColor(this)

        }

        Utils.runInNewThread {

            // About one second later, on the UI thread, the user is bound for tracking and the
            // splash finishes itself.
            Utils.runInUIThread(1000) {
                SensorsCollection.bindUser(getActivatedPanelManager())
                finish()
            }

            // Profile and HiAnalytics setup run on another thread after a 5000 ms delay, well
            // after the splash has finished.
            Utils.runInNewThread(5000) {
                if (mUserData != null) {
                    SensorsCollection.profileSet(mUserData!!, this)
                }
                AccessNetworkManager.getInstance().setAccessNetwork(true)
                val instance: HiAnalyticsInstance = HiAnalytics.getInstance(this)
                AnalyticsEvent.init(this)
                instance.setChannel(chanel)
            }

            StartupTasks.execute(this)

            val pref = getSharedPreferences(NoteConstants.SHARED_PREFERENCES_NAME, MODE_PRIVATE)
            val sortType = pref.getInt("SORT_TYPE", 0)
            // Stored sort values map to labels: 1 is name, 2 is date, 4 is type, and any other
            // value, such as 0 or 3, is reported as custom.
            when (sortType) {
                1 -> getString(R.string.sort_by_name)
                2 -> getString(R.string.sort_by_date)
                4 -> getString(R.string.sort_by_type)
                else -> getString(R.string.sort_by_custom)
            }.also {
                SensorsCollection.profileSet("notes_sort_mode", it)
            }

            SensorsCollection.initSensorSDK(applicationContext)
            SensorsCollection.trackAppInstall()
        }
    }

    /**
     * Holds the dialog created by showPermissionDialog.
     */
    var permissionDialog: Dialog? = null

    /**
     * Cancel finishes the splash, confirm calls goGetPermission, and the privacy link opens the
     * policy with the size arguments 1920 and 1080.
     */
    fun showPermissionDialog() {
        val dialog = AccessFilesPermissionDialog(this)
        dialog.setPrivacyListener {
            NoteBaseActivity.showPrivacyPolicy(this, 1920, 1080, true)
        }
        dialog.setButtonLeftOnClickListener(R.string.cancel) {
            finish()
        }
        dialog.setButtonRightOnClickListener(R.string.confirm) {
            goGetPermission()
        }
        dialog.show()
        permissionDialog = dialog
    }

    /**
     * PermissionGen calls this for PERMISSION_CODE. The permission is checked again, and if it is
     * still missing the splash finishes without routing.
     */
    @PermissionSuccess(requestCode = NoteBaseActivity.PERMISSION_CODE)
    fun onFilePermissionGranted() {
        val check = NoteBaseActivity.checkReadFilePermission(this)
        XLog.dbg("onFilePermissionGranted: $check")
        if (!check) {
            finish()
        } else {
            checkStorage()
            init()
        }
    }

    /**
     * A denial still continues startup through init; the toast appears only if read permission is
     * really absent.
     */
    @PermissionFail(requestCode = NoteBaseActivity.PERMISSION_CODE)
    fun onFilePermissionDenied() {
        XLog.dbg("permission fail")
        if (!NoteBaseActivity.checkReadFilePermission(this)) {
            showToast(R.string.permission_fail)
        }
        init()
    }

    /**
     * Without stored privacy consent, only the usage hint is shown and startup stops here.
     */
    private fun start() {
        Utils.currentTime()
        val preferences = sharedPreferences
        val p = preferences.getBoolean("privacy", false)
        XLog.dbg("N: $p")
        if (!p) {
            NoteBaseActivity.showUseHint(this)
            return
        }

        // Set right away on the calling thread because the worker below may not have run before
        // init routes. The worker sets the same flag from the same preference.
        forceBootToBookShelf = preferences.getInt("launch_failed", 0) in 3..6
        // Each launch stores count + 1. Stored 2 writes 3; the next launch reads 3, forces the
        // bookshelf and writes 4. A stored 7 moves the user data file to the same path plus ".2",
        // and the count restarts at 0, so 1 is written.
        Utils.runInNewThread {
            // Count consecutive launches; repeated failures boot into the bookshelf,
            // and at 7 the user data file is moved aside and the count restarts
            var errorCount = preferences.getInt("launch_failed", 0)
            if (errorCount in 3..6) {
                forceBootToBookShelf = true
            } else if (errorCount == 7) {
                val newFile = File(noteUserDataFile + ".2")
                try {
                    FileUtils.renameOrMoveFile(File(noteUserDataFile), newFile)
                } catch (e: Exception) {

                }
                errorCount = 0
            }
            XLog.dbg("error count = $errorCount")
            val editor = preferences.edit()
            editor.putInt("launch_failed", errorCount + 1)
            editor.commit()

            // Records whether Google Play services reports SUCCESS in hasGms.
            var gmsAvailable = false
            val r = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
            if (r == ConnectionResult.SUCCESS) {
                gmsAvailable = true
            }
            hasGms = gmsAvailable
        }

        // The checkDir marker file means the directory check runs only until it succeeds once.
        // Without the marker, the check runs on a worker and init is posted back to the UI thread.
        // With it, init runs at once. Any exception here still leads to init.
        try {
            val file = File(PanelManager.NOTE_DIR + "/data/checkDir")
            if (!file.exists()) {
                Utils.runInNewThread {
                    try {
                        NoteFileHelper.checkDir(PanelManager.NOTE_FILE_DIR)
                        FileUtils.checkAndCreateParent(file)
                        file.createNewFile()
                    } catch (e: Exception) {

                    }
                    Utils.runInUIThread {
                        init()
                    }
                }
            } else {
                init()
            }
        } catch (e: Exception) {

            init()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        XLog.dbg("start splash")
        checkStorage()
        start()

        // After 3000 ms, a stored debug path is removed from preferences before it is posted, so
        // each path is sent at most once, and then the log is flushed.
        Utils.runInNewThread(3000) {
            val sp = getSharedPreferences("debug", Context.MODE_PRIVATE)
            val path = sp.getString("path", null)
            if (path != null) {

                val editor = sp.edit()
                editor.remove("path")
                editor.commit()
                if (File(path).exists()) {
                    XApplication.postDebug(path, null, true)
                }
            }
            XLog.flush()
        }
    }

    fun goGetPermission() {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Hands the result to PermissionGen, which calls the @PermissionSuccess or @PermissionFail
        // method that matches the request code.
        PermissionGen.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        XLog.dbg("splash onDestory")
    }

    override fun onPause() {
        super.onPause()
        XLog.dbg("splash onPause")
    }

    /**
     * Asks for read and write storage only after privacy consent has been stored and while read
     * permission is missing; the result arrives through onRequestPermissionsResult.
     */
    override fun onStop() {
        super.onStop()
        val check = NoteBaseActivity.checkReadFilePermission(this)
        if (sharedPreferences.getBoolean("privacy", false) && !check) {
            PermissionGen.with(this)
                .addRequestCode(NoteBaseActivity.PERMISSION_CODE)
                .permissions(permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE)
                .request()
        }
        XLog.dbg("splash onStop: ")
    }

    companion object {
        val ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION = 123
    }

}
