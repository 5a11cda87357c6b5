/*
 * Base activity for the note screens. On creation it sets shared static contexts and may offer to
 * migrate or rename the old note directory, then starts background work that clears outdated
 * notes, sets up DNS and loads shop and note-list data. User settings live in the companion's
 * mUserData, which initNoteUserData loads from the note user-data file and pads to three pens, and
 * which initDefaultNotePens rebuilds from stored pen preferences. initLeftMenuView inflates the
 * side drawer once and wires each menu entry to an analytics event and a navigation call;
 * isSideMenuOpen reads the drawer it finds.
 */
package com.obtenor.draw.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.R
import com.obtenor.draw.XApplication
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.dialog.WindowDialog
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.CopyNotesDialog
import com.obtenor.paint.PaintView
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.io.HuaweiGiftHelper
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.utils.show
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import e.i.a.d.i_2
import java.io.File
import java.io.FileNotFoundException

open class NoteBaseActivity : BaseActivity() {
    
    /**
     * Set only by initImageServer, together with mUploadManager.
     */
    private var mAuth: e.i.c.a? = null
    private var mUploadManager: i_2? = null
    /**
     * Stays null until initLeftMenuView first runs, so isSideMenuOpen reports false before then.
     */
    private var drawerLayout: DrawerLayout? = null
    /**
     * Inflated side-menu content; a non-null value marks the drawer as already built, so later
     * initLeftMenuView calls only re-attach click listeners.
     */
    private var leftMenulayout: View? = null
    private var tvUserName: TextView? = null
    /**
     * Read with !! by initDefaultNotePens, so it must be assigned before that method is called or
     * it throws.
     */
    private var penSharedPreferences: SharedPreferences? = null
    
    companion object {
        
        /**
         * Held in the companion, so every NoteBaseActivity instance in the process shares one
         * user-data object; initNoteUserData keeps it across activities unless asked to reload.
         */
        private var mUserData: NoteUserData? = null
        /**
         * Name of the settings file in the note directory, read by onCreate's migration branch.
         */
        private val settingsFileName: String = "user.json"
    }
    
    /**
     * True only when the drawer exists and its start-edge drawer is open.
     */
    val isSideMenuOpen: Boolean
        get() = if (drawerLayout != null) {
            drawerLayout!!.isDrawerOpen(Gravity.START)
        } else false
    
    val isLandscape: Boolean
        get() = this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    
    /**
     * Masks the window flags, so other flags do not affect the result; false when the activity has
     * no window.
     */
    val isFullScreen: Boolean
        get() {
            val window = this.window
            return if (window != null) window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == WindowManager.LayoutParams.FLAG_FULLSCREEN else false
        }
    
    // read mode
    fun isReadMode(): Boolean {
        // A missing key counts as read mode off.
        val sharedPreferences = this.getSharedPreferences()
        return sharedPreferences.getBoolean("settings_read_mode", false)
    }
    
    /**
     * Rebuilds all three pens (steel pen, nite writer, brush) from penSharedPreferences, each with
     * three color slots and three width slots. Stored values win; missing keys fall back to
     * defaults, e.g. an unset penSizeView2 gives NoteConstants.PEN_MEDIUM. It replaces
     * mUserData.pens wholesale, so mUserData must already be non-null.
     */
    fun initDefaultNotePens() {
        val pens = ArrayList<NoteUserData.Pen>()
        var pen = NoteUserData.Pen()
        // Steel-pen color fallbacks come from color resources; the other two pens default to white
        // in every slot.
        val colors = intArrayOf(resources.getColor(R.color.color15), resources.getColor(R.color.color4), resources.getColor(R.color.color9))
        val sizes = floatArrayOf(NoteConstants.PEN_SMALL, NoteConstants.PEN_MEDIUM, NoteConstants.PEN_LARGE)
        val colorsStored = intArrayOf(penSharedPreferences!!.getInt("penColorView1", colors[0]), penSharedPreferences!!.getInt("penColorView2", colors[1]), penSharedPreferences!!.getInt("penColorView3", colors[2]))
        pen.type = PanelManager.PenType.TYPE_STEEL_PEN
        pen.colors = colorsStored
        val widthsStored = floatArrayOf(penSharedPreferences!!.getFloat("penSizeView1", NoteConstants.PEN_SMALL), penSharedPreferences!!.getFloat("penSizeView2", NoteConstants.PEN_MEDIUM), penSharedPreferences!!.getFloat("penSizeView3", NoteConstants.PEN_LARGE))
        pen.widths = widthsStored
        pens.add(pen)
        
        // A new Pen object per type is needed because pens keeps references; reusing the first
        // object would make all three entries the same pen.
        pen = NoteUserData.Pen()
        val colors2 = intArrayOf(Color.WHITE, Color.WHITE, Color.WHITE)
        val colorsStored2 = intArrayOf(penSharedPreferences!!.getInt("niteWriterPenColorView1", colors2[0]), penSharedPreferences!!.getInt("niteWriterPenColorView2", colors2[1]), penSharedPreferences!!.getInt("niteWriterPenColorView3", colors2[2]))
        pen.type = PanelManager.PenType.TYPE_NITE_WRITER
        pen.colors = colorsStored2
        val widthsStored2 = floatArrayOf(penSharedPreferences!!.getFloat("niteWriterPenSizeView1", NoteConstants.PEN_SMALL), penSharedPreferences!!.getFloat("niteWriterPenSizeView2", NoteConstants.PEN_MEDIUM), penSharedPreferences!!.getFloat("niteWriterPenSizeView3", NoteConstants.PEN_LARGE))
        pen.widths = widthsStored2
        pens.add(pen)
        
        pen = NoteUserData.Pen()
        val colors3 = intArrayOf(Color.WHITE, Color.WHITE, Color.WHITE)
        val colorsStored3 = intArrayOf(penSharedPreferences!!.getInt("brushColorView1", colors3[0]), penSharedPreferences!!.getInt("brushColorView2", colors3[1]), penSharedPreferences!!.getInt("brushColorView3", colors3[2]))
        pen.type = PanelManager.PenType.TYPE_BRUSH
        pen.colors = colorsStored3
        val widthsStored3 = floatArrayOf(penSharedPreferences!!.getFloat("brushSizeView1", NoteConstants.PEN_SMALL), penSharedPreferences!!.getFloat("brushSizeView2", NoteConstants.PEN_MEDIUM), penSharedPreferences!!.getFloat("brushSizeView3", NoteConstants.PEN_LARGE))
        pen.widths = widthsStored3
        pens.add(pen)
        
        // Replaces rather than merges, so any extra pens in the loaded user data are dropped.
        mUserData!!.pens = pens
    }
    
    /**
     * Fills mAuth and mUploadManager; the builder chain receives fixed numeric settings and the
     * result of buildDefaultDns, and the two keys come from PaintView.
     */
    fun initImageServer() {
        mAuth = e.i.c.a.d(PaintView.getQiniuAccessKey(), PaintView.getQiniuSecretKey())
        val config = e.i.a.d.a.b_2().n(262144).q(524288).o(10).r(60).p(buildDefaultDns()).m()
        mUploadManager = i_2(config)
    }
    
    /**
     * 初始化左侧边栏
     */
    protected fun initLeftMenuView() {
        // Runs on every call, even when the drawer is already built.
        getShopInfos(this)
        if (leftMenulayout == null) {
            val layoutInflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            leftMenulayout = layoutInflater.inflate(R.layout.side_menu, null) as ViewGroup
            val leftMenuContent = findViewById<View>(R.id.left_menu_content) as FrameLayout
            leftMenuContent.addView(leftMenulayout)
            SensorsCollection.ignoreView(leftMenuContent)
            tvUserName = leftMenulayout!!.findViewById<View>(R.id.user_name) as TextView
            drawerLayout = findViewById<View>(R.id.drawerLayout) as DrawerLayout
            // Locked closed, so the drawer cannot be swiped open by the user.
            drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            drawerLayout!!.addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerStateChanged(newState: Int) {}
                
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
                
                // The user name is refreshed each time the drawer opens, so it reflects any login
                // since the last open; bringing the drawer to the front and relayout keep it drawn
                // above the content.
                override fun onDrawerOpened(drawerView: View) {
                    updateUserName()
                    (drawerLayout as ViewGroup).bringChildToFront(drawerView)
                    drawerLayout!!.requestLayout()
                    SensorsDataAutoTrackHelper.trackDrawerOpened(drawerView)
                }
                
                override fun onDrawerClosed(drawerView: View) {
                    SensorsDataAutoTrackHelper.trackDrawerClosed(drawerView)
                }
            })
        }
        // setOnClickListener replaces earlier listeners, so repeated calls do not stack handlers.
        // A known non-VIP user is sent to LoginActivity for a RequestConstants.LOGIN result; VIP
        // users, and the case where firstScenePanelManager is null, open the user-info screen.
        leftMenulayout!!.findViewById<View>(R.id.user_info).setOnClickListener {
            val view = firstScenePanelManager
            if (view != null && !view.isVipUser) {
                startActivityForResult(Intent(this@NoteBaseActivity, LoginActivity::class.java), RequestConstants.LOGIN)
            } else {
                openNoteUserInfo(this@NoteBaseActivity)
            }
        }
        // Every menu entry below follows the same pattern: it copies the base analytics
        // properties, sets its own module_name, tracks a "center_event", and then performs its
        // action.
        leftMenulayout!!.findViewById<View>(R.id.vip_layout).setOnClickListener {
            val sensorsProperties = getSensorsProperties(this@NoteBaseActivity)
            sensorsProperties.put("module_name", "VIP")
            SensorsDataAPI.sharedInstance().track("center_event", sensorsProperties)
            openStoreView(this@NoteBaseActivity, StoreActivity.StoreAction.BUY_FULL.ordinal)
        }
        leftMenulayout!!.findViewById<View>(R.id.vip_introduction).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "VIP介绍")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            openVipIntroduction(this@NoteBaseActivity)
        }
        leftMenulayout!!.findViewById<View>(R.id.open_note_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "打开本地笔记")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            openNoteLocation(this@NoteBaseActivity, false)
        }
        leftMenulayout!!.findViewById<View>(R.id.settings_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "设置")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            openSettings(this@NoteBaseActivity)
        }
        leftMenulayout!!.findViewById<View>(R.id.about_note_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "关于笔记")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            openAbout(this@NoteBaseActivity)
        }
        leftMenulayout!!.findViewById<View>(R.id.version_upgrade_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "版本升级")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            obtainVersionInfo()
        }
        leftMenulayout!!.findViewById<View>(R.id.skills_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "使用技巧")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            ToastUtils.showToast(this@NoteBaseActivity, R.string.skills_message)
        }
        // Sets XApplication.mIsRating before leaving the app. When XApplication.appStoreMarket is
        // set, a suffix is appended to the package name used for the store page; if no store
        // intent can be built, the tap does nothing beyond tracking.
        leftMenulayout!!.findViewById<View>(R.id.rating_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "给个好评")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            XApplication.mIsRating = true
            var packageName = this@NoteBaseActivity.packageName
            if (XApplication.appStoreMarket) {
                packageName += ".huawei"
            }
            val intent = Utils.getStoreDetailIntentBy(this@NoteBaseActivity, packageName)
            if (intent != null) {
                this@NoteBaseActivity.startActivity(intent)
            }
        }
        leftMenulayout!!.findViewById<View>(R.id.network_disk_sync_layout).setOnClickListener {
            val properties = getSensorsProperties(this@NoteBaseActivity)
            properties.put("module_name", "网盘同步")
            SensorsDataAPI.sharedInstance().track("center_event", properties)
            showNetDiskSettingsDialog(true)
        }
        
        // The exit dialog is initialised on every call, not only on first inflation.
        initExitDialog()
        
        val giftReceiveLayout = leftMenulayout!!.findViewById<View>(R.id.gift_receive_layout)
        val panelManager = BaseActivity.getActivatedPanelManager()
        // The gift entry is shown only for a non-VIP user with an active panel manager and an
        // available gift. Otherwise its visibility is left as the layout defines it and no
        // listener is attached.
        if (panelManager != null && !panelManager.isVipUser && HuaweiGiftHelper.isGiftAvailable(this)) {
            giftReceiveLayout.show()
            giftReceiveLayout.setOnClickListener {
                // The gift can be received only while shopInfos reports a logged-in user;
                // otherwise login is started with LOGIN_FROM_GIFT.
                if (shopInfos != null && shopInfos!!.isLogin) {
                    HuaweiGiftHelper.receiveGift(this@NoteBaseActivity)
                } else {
                    LoginActivity.login(this@NoteBaseActivity, LOGIN_FROM_GIFT)
                }
            }
        }
    }
    
    /**
     * Loads mUserData and returns whether this looks like a first run. It reads the user-data
     * file, parses it or falls back to a fresh object with a new note path, pads the pens to
     * three, and resets the selection state. A cached object is reused unless isMigratedLimitMode
     * forces a reload.
     */
    fun initNoteUserData(isMigratedLimitMode: Boolean): Boolean {
        // Early return reports not-first because the data was already loaded in this process.
        if (!isMigratedLimitMode && mUserData != null) {
            return true
        }
        // Replaced before parsing, so the !! uses below are valid even when the file is missing or
        // invalid.
        mUserData = NoteUserData()
        var str: String? = ""
        val localSharedPreferences = this.getSharedPreferences()
        var isFirst = true
        try {
            XLog.dbg("read user data: " + noteUserDataFile)
            str = Utils.readFromFile(noteUserDataFile)
            // After installing, the first time to open.
            if (localSharedPreferences.getLong("firstInstalledTime", 0) == 0L) {
                val editor = localSharedPreferences.edit()
                editor.putLong("firstInstalledTime", Utils.currentTime())
                editor.commit()
            }
        } catch (t: Exception) {
            // Missing file: the result is false only when an install time is recorded, the note
            // directory exists, and listing it gives two or fewer entries. For example, three
            // files give true, and so does a null listing.
            if (t is FileNotFoundException) {
                XLog.error("has no user data")
                val firstInstalledTime = localSharedPreferences.getLong("firstInstalledTime", 0)
                if (firstInstalledTime == 0L || !File(PanelManager.NOTE_FILE_DIR).exists()) {
                    isFirst = true
                } else {
                    val files = FileUtils.listFiles(File(PanelManager.NOTE_FILE_DIR))
                    isFirst = if (files != null && files.size <= 2) {
                        false
                    } else {
                        true
                    }
                }
            } else {
                // Any other read error leaves str empty and isFirst true; the parse below then
                // falls back to a new note path.
                XLog.error("get user data", t)
            }
        }
        val sharedPreferences = this.getSharedPreferences("lastNoteInfo", Context.MODE_PRIVATE)
        sharedPreferences.getString("lastNotePath", null)
        try {
            // A null or wrong-typed result keeps the fresh NoteUserData from above and gives it a
            // newly generated note path.
            val data = Utils.stringToGson(str, NoteUserData::class.java)
            if (data != null && data is NoteUserData) {
                mUserData = data
            } else {
                mUserData!!.path = this.generalNewNotePath()
            }
        } catch (t: Exception) {
            mUserData!!.path = this.generalNewNotePath()
        }
        
        // Default pen colors: index 1 uses the writer palette and indices 0 and 2 use the resource
        // colors. All slots use the three standard widths.
        var size = mUserData!!.pens.size
        val defaultToolColors = intArrayOf(resources.getColor(R.color.color15), resources.getColor(R.color.color4), resources.getColor(R.color.color9))
        val defaultToolWriterColors = intArrayOf(-5317, -43230, -14575885)
        val defaultToolSizes = floatArrayOf(NoteConstants.PEN_SMALL, NoteConstants.PEN_MEDIUM, NoteConstants.PEN_LARGE)
        // fill in the default pens the user data is missing
        if (size < 3 && size <= 2) {
            while (true) {
                val pen = NoteUserData.Pen()
                pen.type = PanelManager.PenType.get(size)
                for (j in 0..2) {
                    if (size == 1) {
                        pen.colors = defaultToolWriterColors
                    } else {
                        pen.colors = defaultToolColors
                    }
                    pen.widths = defaultToolSizes
                }
                mUserData!!.pens.add(pen)
                size += 1
                if (size <= 2) continue
                break
            }
        }
        
        // open notification bar
        if (mUserData!!.isCaptureNotification) {
            showCaptureNotification()
        }
        // set default select type
        mUserData!!.selectType = 0
        mUserData!!.isCoverMark = false
        return isFirst
    }
    
    /**
     * Keeps the screen always on.
     */
    fun keepScreenOn() {
        val window = this.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Static contexts are set first so the helpers used later in onCreate see this activity.
        PanelUtils.context = this
        PaintView.context = this
        XApplication.init(this, this.application, false)
        SkinManager.setDarkThemeColor(this)
        // Migration is skipped for SplashActivity and when file-read permission is missing. A
        // non-null result from checkDirName is taken as the new directory name to migrate to.
        if (this !is SplashActivity && checkReadFilePermission(this)) {
            val newDirName = XApplication.checkDirName(this)
            if (newDirName != null) {
                val oldDirPath = File(PanelManager.getStorageDirectory()).absolutePath + "/" + PanelManager.OLD_APP_NOTE_NAME
                val preferencesFile = File(oldDirPath + "/" + settingsFileName)
                val newDirPath = PanelManager.getStorageDirectory() + "/" + newDirName
                val newDirFile = File(newDirPath)
                // When both the old settings file and the new directory exist, all notes and
                // settings are offered for copying. After the dialog closes, the old directory is
                // renamed with a "_backup" suffix if its settings file is still there.
                if (preferencesFile.exists() && newDirFile.exists()) {
                    XLog.dbg("has old and new")
                    val oldPath = oldDirPath + "/note"
                    val newPath = newDirPath + "/note"
                    val dialog = CopyNotesDialog(this, BaseActivity.getActivatedPanelManager(), oldPath, newPath)
                    dialog.copyAllSettings = true
                    dialog.setCopyMessage(R.string.found_old_note)
                    dialog.show()
                    dialog.setOnDismissListener {
                        val preferencesOldFile = File(oldDirPath + "/" + settingsFileName)
                        if (preferencesOldFile.exists()) {
                            Utils.rename(oldDirPath, oldDirPath + "_backup")
                        }
                    }
                } else {
                    // Otherwise a non-cancelable message dialog offers to rename the old directory
                    // to the new path, with the rename done by the button listener.
                    val listener = View.OnClickListener {
                        XApplication.rename(oldDirPath, newDirPath)
                    }
                    val dialog = DialogUtils.showMessageDialog(this, null, R.string.dir_rename_to_touchnotes, null, false, false, null, null, true,
                            null, listener, false, DialogInterface.OnDismissListener { })
                    dialog.setCancelable(false)
                    if (dialog is WindowDialog) {
                        val dialogView = dialog.layoutView
                        if (dialogView != null) {
                            val btnRight = dialogView.findViewById<Button>(R.id.button_right)
                            if (btnRight != null) {
                                // The right button starts disabled; countDownButton runs on a
                                // separate thread and is left to handle re-enabling it.
                                btnRight.isEnabled = false
                                Utils.runInNewThread {
                                    countDownButton(btnRight)
                                }
                            }
                        }
                    }
                    
                    // Once the dialog closes, the logout-storage flag is cleared only if the
                    // renamed directory now exists.
                    dialog.setOnDismissListener {
                        XLog.dbg("rename over")
                        val newFile = File(PanelManager.getStorageDirectory() + "/" + newDirName)
                        if (newFile.exists()) {
                            PaintView.isLogoutStorage = false
                        }
                    }
                }
            }
        }
        // Deferred background work, passed 200 as its first argument. Note list initialisation
        // runs only when net-disk sync is supported and noteInfoList has not been loaded yet, and
        // PaintView.mDnsManager is updated only when buildDefaultDns returns non-null.
        Utils.runInNewThread(200, {
            NoteInfo.clearOutdateNote(this@NoteBaseActivity)
            setUnitConverGlobalData(this)
            val dnsManager = buildDefaultDns()
            if (dnsManager != null) {
                PaintView.mDnsManager = dnsManager
            }
            getShopInfos(this)
            if (isNetDiskSupported() && noteInfoList == null) {
                initNoteList()
            }
        })
    }
}
