package com.obtenor.draw.activity

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.InputFilter
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.drawerlayout.widget.DrawerLayout
import com.britefen.user.mobile.activity.MobileLoginActivity
import com.britefen.user.mobile.activity.UserInfoSettingActivity
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.BuildConfig
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.dialog.AboutMeDialog
import com.obtenor.draw.file.activity.SettingsActivity
import com.obtenor.draw.gson.ShopInfos
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.MessageDialog
import com.obtenor.draw.views.PadLoadingDialog
import com.obtenor.paint.gson.note.HistoryNote
import com.obtenor.paint.gson.note.NoteNewsRecord
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.network.XService
import com.obtenor.paint.network.XServiceImpl
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import io.reactivex.disposables.Disposable
import okhttp3.OkHttpClient
import sdk.cloud.auth.CloudAuth
import sdk.cloud.upload.storage.UploadManager
import java.util.regex.Pattern

open class NoteBaseActivity : BaseActivity() {
    companion object {
        const val ACTIVITY_RESULT_PDF = 257
        const val ACTIVITY_RESULT_FIND_PDF = 258
        const val ACTIVITY_RESULT_FONT = 259

        /**
         * Companion fields live for the whole process and are shared by every instance, so state
         * set by one screen is seen by the others.
         */
        private var currentIsNoteActivity = false
        private var shopInfos: ShopInfos? = null

        const val SETTINGS_AUTO_RECOGNITION = "auto_recognition"
        const val SETTINGS_READ_MODE = "settings_read_mode"
        const val SETTINGS_STYLUS = "stylus"
        const val SETTINGS_PRESSURE_ERASE = "pressure_erase"
        const val SETTINGS_PRESSURE_ERASE_THRESHOLD = "pressure_erase_threshold"
        const val SP_DEBUG = "debug"
        const val SETTINGS_XIAOMI_DARK_MODE = "xiaomi_dark_mode"
        const val SETTINGS_LAUNCH_FAILED_DELETE_USER_INFO_COUNT = "launch_failed"
        const val SETTINGS_LAST_SHOP = "guide_last_shop"

        const val PERMISSION_CODE = 22
        const val PERMISSION_RECORD_AUDIO = 23
        const val REQUEST_COLOR_SNAP = 1014

        const val SETTINGS_GUIDE_ADD_PAGE = "guide_add_page2"
        const val SETTINGS_GUIDE_TEXT_SELECTION = "guide_selection"
        const val SETTINGS_GUIDE_PEN_BOX = "guide_penbox"
        const val SETTINGS_GUIDE_PEN_BOX_EDIT = "guide_pen_box_edit"
        const val SETTINGS_GUIDE_EDIT_TEXT = "guide_edit_text"
        const val SETTINGS_GUIDE_LONG_PRESS = "guide_long_press"
        const val SETTINGS_GUIDE_SHAPE = "guide_shape"
        const val SETTINGS_GUIDE_VISITED_HISTORY = "guide_visited_history"
        const val SETTINGS_GUIDE_COPY_NOTE = "guide_copy_note"
        const val SETTINGS_GUIDE_NOTE_FILES = "guide_note_files_notice"
        const val SETTINGS_GUIDE_MORE_EDIT = "guide_more_edit"
        const val SETTINGS_GUIDE_ERASER = "guide_eraser"
        const val SETTINGS_GUIDE_LONG_PRESSED_DRAG = "guide_long_pressed_drag"
        const val SETTINGS_GUIDE_SHOW_PEN_COLOR = "guide_show_pen_color"
        const val SETTINGS_GUIDE_VIP = "guide_vip"
        const val SETTINGS_GUIDE_CLOUD = "guide_cloud"
        const val SETTINGS_GUIDE_CLOUD_COLOR = "guide_cloud_color2"
        const val SETTINGS_GUIDE_DRAG_FOR_SPLIT_NOTE = "guide_drag_for_split_note"
        const val SETTINGS_GUIDE_DRAG_PAGE_LIST = "guide_drag_page_list"
        const val SETTINGS_GUIDE_LONG_PRESSED_FOR_DELETE_COLOR = "guide_long_delete_color"
        const val SETTINGS_GUIDE_LONG_PRESSED_SELECTION = "guide_long_pressed_selection"
        const val SETTINGS_GUIDE_LOGIN_WECHAT ="guide_login_wechat"
        private const val NITE_WRITER_PEN_COLOR_VIEW1 = "niteWriterPenColorView1"
        private const val NITE_WRITER_PEN_COLOR_VIEW2 = "niteWriterPenColorView2"
        private const val NITE_WRITER_PEN_COLOR_VIEW3 = "niteWriterPenColorView3"
        private const val NITE_WRITER_PEN_SIZE_VIEW1 = "niteWriterPenSizeView1"
        private const val NITE_WRITER_PEN_SIZE_VIEW2 = "niteWriterPenSizeView2"
        private const val NITE_WRITER_PEN_SIZE_VIEW3 = "niteWriterPenSizeView3"
        private const val BRUSH_COLOR_VIEW1 = "brushColorView1"
        private const val BRUSH_COLOR_VIEW2 = "brushColorView2"
        private const val BRUSH_COLOR_VIEW3 = "brushColorView3"
        private const val BRUSH_SIZE_VIEW1 = "brushSizeView1"
        private const val BRUSH_SIZE_VIEW2 = "brushSizeView2"
        private const val BRUSH_SIZE_VIEW3 = "brushSizeView3"
        private const val PEN_COLOR_VIEW1 = "penColorView1"
        private const val PEN_COLOR_VIEW2 = "penColorView2"
        private const val PEN_COLOR_VIEW3 = "penColorView3"
        private const val PEN_SIZE_VIEW1 = "penSizeView1"
        private const val PEN_SIZE_VIEW2 = "penSizeView2"
        private const val PEN_SIZE_VIEW3 = "penSizeView3"
        private const val PEN_INFO = "penInfo"

        private const val CHANNELID = "upgrade"

        private var initPanelManager = false
        private var _historyNote: HistoryNote? = null
        private var mUserData: NoteUserData? = null

        // Strips characters that are not allowed in file names
        private val fileNameFilter2 = InputFilter { source, _, _, _, _, _ ->
            var temp: String? = null
            // Returning null from an InputFilter keeps the typed text unchanged. Returning a
            // string replaces it, so "a/b:c" becomes "abc". The whole source is checked,
            // regardless of the start and end arguments.
            val pattern = Pattern.compile("[\\\\/:*?\"<>|\n]")
            val matcher = pattern.matcher(source.toString())
            if (matcher.find()) {
                temp = source.toString().replace("[\\\\/:*?\"<>|\n]".toRegex(), "")
            }
            temp
        }
        /**
         * The filter array is shared by every instance through the companion object.
         */
        private var fileNameInputFilters = arrayOf(fileNameFilter2)

        private var activityStatus = 0
        private var showMissNoteHint = false

        private var hasCopy = false

        private var launchDone = false
        private var getShopInfosDone = false
        private var checkNew = true
        private var newsIds = NoteNewsRecord()

        /**
         * One service in the companion is shared by every instance. Its identifier string carries
         * the SDK level and device model.
         */
        internal val mService: XService = XServiceImpl.getXService(
                "Note/5.5.5.e8e99d Android/${Build.VERSION.SDK_INT} |${Build.MODEL}| pad")
        private val settingsFileName: String = "user.json"

        const val LAST_NOTE_PATH = "lastNotePath"
        const val LAST_NOTE_INFO = "lastNoteInfo"

        @SuppressLint("CheckResult")
        private fun requestVersionCheck(activity: NoteBaseActivity, value: Any?) {
            // The flag becomes "free-pad-e8e99d" in free builds and "pad-e8e99d" otherwise.
            val flag = (if (BaseActivity.FREE) "free-" else "") + "pad-e8e99d"
            XLog.dbg("check flag = $flag")
            // The reply is handled by VersionCheckCallback for this activity.
            mService.versionInfo(activity.packageName, flag)
                    .x(f.a.s.a.b())
                    .a(VersionCheckCallback(activity))
        }

        /**
         * Dismissing only while the activity is alive avoids touching a dialog whose window is
         * already gone. The disposable is also cancelled and cleared, so a second call does
         * nothing.
         */
        private fun hideLoadingDialog(activity: NoteBaseActivity, value: Any?) {
            if (activity.requestShowLoading) {
                activity.requestShowLoading = false
            }
            val loading = activity.loading
            loading.takeIf { it.isShowing && !activity.isFinishing && !activity.isDestroyed }?.dismiss()
            activity.mLoadingDisposable?.takeIf { !it.isDisposed }?.dispose()
            activity.mLoadingDisposable = null
        }

        /**
         * This ends the whole app process, not just this activity.
         */
        private fun killProcess(value: Any?) {
            android.os.Process.killProcess(android.os.Process.myPid())
        }

        private fun applyDarkThemeMode(mode: Int, activity: NoteBaseActivity, value: Any?) {
            // The night mode applies app-wide, and the skin colors are refreshed after it so they
            // match the new mode.
            AppCompatDelegate.setDefaultNightMode(mode)
            SkinManager.setDarkThemeColor(activity)
        }

        private fun reDrawAllPanels(value: Any?) {
            // Every panel manager is redrawn, not only the activated one.
            for (panelManager in BaseActivity.panelManagers) {
                panelManager.reDraw()
            }
        }
    }

    private var okHttpClient: OkHttpClient? = null

    internal var mLoadingDisposable: Disposable? = null

    internal var rebootForNewName = false
    internal var viewCapture: View? = null
    internal var captureNotificationId = 1
    internal var captureNotificationChannel = "capture"


    private var mediaProjectionManager: MediaProjectionManager? = null
    private val versionName by lazy { BuildConfig.VERSION_NAME }

    private var mOverlayPermissionDialog: MessageDialog? = null
    private var disableTouch: Boolean = false


    internal var lastGuestureStatus: Boolean = false

    private var guideLongPress = 0

    private var mDisplayMetrics: DisplayMetrics? = null

    val loading: PadLoadingDialog by lazy { PadLoadingDialog(this) }

    internal var requestShowLoading = false
    private var checkingVersion: Boolean = false
    private var hasGms: Boolean = false

    private var aboutMeDialog: AboutMeDialog? = null
    private var penSharedPreferences: SharedPreferences? = null

    internal var mUploadManager: UploadManager? = null

    private var mAuth: CloudAuth? = null

    var mShowing = true

    private var leftMenulayout: View? = null
    private var drawerLayout: DrawerLayout? = null
    private var tvUserName: TextView? = null
    private var mToken: String? = null



    /**
     * Returns true only when overlays are already allowed. Otherwise it returns false, and the
     * outcome of the settings screen comes back through onActivityResult with requestCode.
     */
    private fun checkFloatViewPermission(requestCode: Int): Boolean {
        if (Settings.canDrawOverlays(this)) {
            return true
        }
        // When the app is not in front, it is brought up first so the prompt below can be seen.
        if (!mShowing) {
            //请求权限时打开app
            val intent = Intent("obtenor.intent.action.DRAW")
            startActivity(intent)
        }



        // Only one overlay prompt is shown at a time; repeated calls return false without stacking
        // dialogs.
        if(mOverlayPermissionDialog?.isShowing == true)
            return false

        val dialog = MessageDialog(this).apply {
            setMessage(R.string.goto_enable_overlay_permission)
            setButtonLeftOnClickListener(R.string.cancel) {
                dismiss()
            }
            setButtonRightOnClickListener(R.string.go_and_set) {
                dismiss()
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + this@NoteBaseActivity.packageName))
                    this@NoteBaseActivity.startActivityForResult(intent, requestCode)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Clearing the reference on dismiss lets a later call show the prompt again.
            setOnDismissListener{ mOverlayPermissionDialog = null }
        }
        mOverlayPermissionDialog = dialog
        dialog.show()
        return false
    }

    /**
     * 添加退出笔记功能
     */
    private fun initExitDialog() {
        leftMenulayout?.findViewById<View>(R.id.logout_layout)?.setOnClickListener{
            SensorsCollection.eventViewClick(it,"退出笔记")
            BaseActivity.activatedPanelManager?.let{ panelManager ->
                if(panelManager.isDirty)
                    panelManager.noteFileManager.saveFiles()
                //统计用户每次退出笔记时的个人信息
                SensorsCollection.profileSet(panelManager.noteUserData,this@NoteBaseActivity)
            }

            finish()
        }
    }

    @SensorsDataInstrumented
    private fun onNoteManagerClick(activity: NoteBaseActivity, view: View) {
        activity.closeSideMenu()
        activity.startNoteManagerActivity()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onVipClick(activity: NoteBaseActivity, view: View) {
        // With no activated panel manager nothing opens, but the click is still tracked.
        BaseActivity.activatedPanelManager?.let {activatedPanelManager ->
            if(activatedPanelManager.panelUserManager?.isLogin ?:false){
                // A logged-in user whose VIP state is null is treated as VIP and nothing opens;
                // only a known non-VIP goes to payment. A null login state counts as logged out.
                if (!(activatedPanelManager.isVipUser ?: true)){
                    activity.startPayProActivity()
                }
            }else{
                activity.startVipFeaturesActivity()
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onUnlockAllClick(activity: NoteBaseActivity, view: View) {
        val title = "解锁全部功能"
        SensorsCollection.eventViewClick(view, title)
        // The page name reported with the unlock event depends on whether the click came from the
        // panel or the bookshelf.
        if (activity is PadActivity) {
            activity.getString(R.string.panel_title)
        } else {
            activity.getString(R.string.bookshelf_title)
        }.let {
            SensorsCollection.unlockVIP(title, it)
        }
        BaseActivity.activatedPanelManager?.let {activatedPanelManager ->
            if(activatedPanelManager.panelUserManager?.isLogin ?:false){
                if (!(activatedPanelManager.isVipUser ?: true)){
                    activity.startPayProActivity()
                }
            }else{
                activity.startVipFeaturesActivity()
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onLeftMenuLoginClick(activity: NoteBaseActivity, view: View) {
        // With no activated panel manager the menu stays open and no screen starts, but the click
        // is still tracked.
        BaseActivity.activatedPanelManager?.let {activatedPanelManager ->
            if(activatedPanelManager.panelUserManager?.isLogin ?:false){
                val intent = Intent()
                intent.component = ComponentName(activity, UserInfoSettingActivity::class.java)
                activity.startActivity(intent)
            }else{
                val intent = Intent()
                // The login screen receives the current title as "page_from".
                intent.putExtra("page_from", activity.title.toString())
                intent.component = ComponentName(activity, MobileLoginActivity::class.java)
                activity.startActivity(intent)
            }
            activity.closeSideMenu()
            activity.startActivityTransition()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onSettingsClick(activity: NoteBaseActivity, view: View) {
        val intent = Intent()
        intent.component = ComponentName(activity, SettingsActivity::class.java)
        try {
            // mUserData is shared by all instances and may be null. If serializing it throws, the
            // menu stays open and settings does not start.
            intent.putExtra("data", Utils.gsonToString(mUserData))
            activity.closeSideMenu()
            activity.startActivity(intent)
            activity.startActivityTransition()
        } catch (e: Exception) {
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }



}
