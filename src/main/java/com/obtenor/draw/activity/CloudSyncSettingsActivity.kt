/*
 * Lets the user choose a cloud service for note sync (Huawei Drive, Dropbox, Baidu, two preset
 * WebDAV servers or any WebDAV server), log in to it, and log out. Each login path ends the same
 * way: it builds a sync client, installs it with NoteSyncHelper.changeSyncClient, saves the server
 * and credentials into mUserData, and then starts a sync or swaps the login panel for the cloud
 * panel. Browser and account logins come back through onActivityResult (Huawei, and result code
 * 55) or onResume (Dropbox). Network work runs on Utils.runInNewThread, and view changes are
 * posted back with Utils.runInUIThread. onCreate also rebuilds a client from saved user data when
 * none is installed yet.
 */
package com.obtenor.draw.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.britefen.net.DropboxSyncManager
import com.britefen.net.HuaweiAuthHelper
import com.britefen.net.WebDavSyncManager
import com.huawei.hms.common.ApiException
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.obtenor.draw.R
import com.obtenor.draw.baidusync.BaiduSyncManager
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.skin.SkinManager
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.utils.FileUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick

/**
 * Every click listener below ends by passing its view to
 * SensorsDataAutoTrackHelper.trackViewOnClick, including the early returns in the login handler.
 */
@SensorsDataIgnoreTrackAppClick
class CloudSyncSettingsActivity : NoteBaseActivity() {
    /**
     * Created with this activity attached in onCreate, before any login can start.
     * onActivityResult dereferences it with !! when the Huawei login result arrives.
     */
    var huawei: HuaweiAuthHelper? = null
    /**
     * Only assigned in onCreate; onActivityResult reads it just in its early null check.
     */
    var baidu: BaiduSyncManager? = null
    /**
     * Set only when the Dropbox button is tapped. A non-null value is what makes onResume try to
     * finish Dropbox authorisation.
     */
    var dropboxSyncManager: DropboxSyncManager? = null
    /**
     * The six provider radio buttons, filled once in onCreate. They act as one group because
     * uncheckCheckBoxs clears all but the tapped one.
     */
    val rbs: ArrayList<RadioButton> = ArrayList()

    /**
     * 隐藏登录界面，切换到云盘主界面
     */
    private fun hideLoginView() {
        // Posted to the UI thread because callers such as the Huawei and Dropbox handlers reach
        // this from background threads.
        Utils.runInUIThread {
            val loginInfo = findViewById<RelativeLayout>(R.id.login_info)
            loginInfo.visibility = View.GONE
            val cloudLayout = findViewById<RelativeLayout>(R.id.cloud_layout)
            cloudLayout.visibility = View.VISIBLE
            SensorsCollection.networkLoginResult(true)
        }
    }

    /**
     * The radio buttons are not in a shared group, so exclusivity is kept by hand: every button
     * except the tapped view is unchecked.
     */
    private fun uncheckCheckBoxs(self: View?) {
        for (rb in rbs) {
            if (rb == self) {
                continue
            }

            rb.isChecked = false
        }
        // If the layout has no server field, the method stops after unchecking.
        val ip = findViewById<EditText>(R.id.server) ?: return
        // The server field is locked for the Jianguoyun, Dropbox and PowerFolder choices, whose
        // address is preset or unused. It stays editable for Huawei, Baidu and generic WebDAV.
        ip.isEnabled = !(findViewById<RadioButton>(R.id.rb_jianguo).isChecked
            || findViewById<RadioButton>(R.id.rb_dropbox).isChecked
            || findViewById<RadioButton>(R.id.rb_pf).isChecked)

    }

    /**
     * Handles three different returns. The first-time Huawei login is matched on
     * REQUEST_CODE_HUAWEI_LOGIN, and a Huawei re-sign-in on HuaweiAuthHelper.REQUEST_CODE_SIGN_IN.
     * The third branch is chosen by a result code of 55, not by a request code, and carries a
     * token string.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        XLog.dbg("result: ${requestCode}, ${resultCode} ")
        if (huawei == null && baidu == null) {
            return
        }
        // Hides the spinner that the Huawei radio button showed before it started sign-in.
        if (requestCode == REQUEST_CODE_HUAWEI_LOGIN) {
            dismissLoading()
            val authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data)
            val huawei = this.huawei!!
            XLog.dbg("huawei: ${authHuaweiIdTask.isSuccessful}")
            if (authHuaweiIdTask.isSuccessful) {
                // initDrive does network work, so token storage and drive setup run off the UI
                // thread; a result of 0 means the drive is ready.
                Utils.runInNewThread {
                    val authHuaweiId = authHuaweiIdTask.result
                    huawei.saveAccessToken(authHuaweiId.accessToken)
                    huawei.saveUnionId(authHuaweiId.unionId)

                    //初始化网盘
                    val result = huawei.initDrive(applicationContext)
                    if (result == 0) {
                        hideLoginView()
                        XLog.dbg("login ok")
                        showToast(R.string.huawei_drive_login_successful)
                        // Huawei logins are saved as server "hwDrive", with the union id as user
                        // and the access token as password. onCreate reads these back to rebuild
                        // the client.
                        val userData = mUserData
                        if (userData != null) {
                            userData.cloudServer = "hwDrive"
                            userData.cloudPath = ""
                            userData.cloudUser = huawei.unionId()
                            userData.cloudPwd = huawei.accessToken()
                            saveNoteUserDataToFile()
                        }
                        huawei.context = applicationContext
                        huawei.attachActivity(this)
                        // The helper becomes the global sync client before the first sync. Sync
                        // exceptions are logged and swallowed so they do not escape the background
                        // thread.
                        NoteSyncHelper.changeSyncClient(huawei, applicationContext)

                        try {
                            val pm = getActivatedPanelManager()
                            if (pm != null) {
                                NoteSyncHelper.syncNotes(pm, syncNoteConflictHandle, true)
                            }
                        } catch (e: Exception) {
                            XLog.error("sync", e)
                        }

                    } else if (900150003 == result) {
                        showToast(R.string.huawei_drive_login_failed)
                        SensorsCollection.networkLoginResult(false)
                    } else {
                        showToast(R.string.huawei_drive_login_failed)
                        SensorsCollection.networkLoginResult(false)
                    }
                }
            } else {
                val hint = resources.getString(R.string.huawei_drive_login_failed)
                // The failed task's exception is cast to ApiException so its status code can be
                // shown in parentheses after the failure text.
                val exception = authHuaweiIdTask.exception as ApiException
                showToast(hint + " (" + exception.statusCode + ")")
                SensorsCollection.networkLoginResult(false)
            }
        } else if (requestCode == HuaweiAuthHelper.REQUEST_CODE_SIGN_IN) {
            // Marks the sign-in as returned whatever the outcome. The rest of the branch acts only
            // when the installed sync client is a HuaweiAuthHelper.
            HuaweiAuthHelper.setSignInReturned(true)
            val hc = NoteSyncHelper.currentSyncClient()
            if (hc != null && hc is HuaweiAuthHelper) {
                val hasTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data)
                XLog.dbg("huawei: ${hasTask.isSuccessful}")
                if (hasTask.isSuccessful) {
                    val h = hc as HuaweiAuthHelper
                    val authHuaweiId = hasTask.result
                    // The existing client keeps its union id; only the access token is refreshed.
                    // For the same reason only cloudServer and cloudPwd are rewritten below, not
                    // cloudUser.
                    h.refreshAccessToken(authHuaweiId.accessToken)
                    hideLoginView()

                    Utils.runInNewThread {
                        val userData = mUserData
                        if (userData != null) {
                            userData.cloudServer = "hwDrive"
                            userData.cloudPwd = authHuaweiId.accessToken
                            saveNoteUserDataToFile()
                        }
                        h.context = applicationContext
                        h.attachActivity(this)
                        NoteSyncHelper.changeSyncClient(h, applicationContext)
                        try {
                            val pm = getActivatedPanelManager()
                            if (pm != null) {
                                NoteSyncHelper.syncNotes(pm, syncNoteConflictHandle, true)
                            }
                        } catch (e: Exception) {
                            XLog.error("sync", e)
                        }
                    }
                }

            }
        } else if (resultCode == 55) {
            if (data == null) {
                return
            }

            // The extra is a query-style string. For "access_token=abc&expires_in=3600", splitting
            // on '&' and then '=' yields "abc".
            val t = data.getStringExtra("token") ?: return
            val ts = t.split("&")
            for (s in ts) {
                if (s.contains("access_token")) {

                    val tt = s.split("=")
                    // A matching segment with no '=' abandons the whole result, not just that
                    // segment.
                    if (tt.size < 2) {
                        return
                    }
                    val tk = tt[1]
                    val bd = BaiduSyncManager(this)
                    bd.token = tk
                    Utils.runInNewThread {
                        // The manager is installed and saved only after isConnected succeeds. The
                        // token is stored as cloudUser and the manager's uid as cloudPwd.
                        if (bd.isConnected(this)) {
                            val userData = mUserData
                            if (userData != null) {
                                userData.cloudServer = "baidu"
                                userData.cloudPath = ""
                                userData.cloudUser = tk
                                userData.cloudPwd = bd.uid
                                saveNoteUserDataToFile()
                            }
                            bd.context = applicationContext
                            NoteSyncHelper.changeSyncClient(bd, applicationContext)
                            hideLoginView()
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        XLog.dbg("start cloud sync activity")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cloud_sync_settings_activity)
        // OR-ing with -0x1000000 forces the alpha byte to ff, so "%x" always gives eight hex
        // digits. For example, 0x333333 becomes "#ff333333" for use in the HTML font tag.
        val textColor = "#" + String.format("%x", resources.getColor(R.color.text_color) or -0x1000000)
        val lineColor = "#" + String.format("%x", resources.getColor(R.color.line_color) or -0x1000000)
        val jianguoLink = "<font color=\'$textColor\'><a href=\'" + "http://help.jianguoyun.com/?p=2064" +
                "\' style=\'text-decoration:none; color:" + lineColor + "\'>" + resources.getString(R.string.jianguoyun_guide) +
                "</a>"
        val tvGuide = findViewById<TextView>(R.id.tv_jianguoyun_guide)
        // The flags overload of Html.fromHtml exists only from API 24 (N); older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvGuide?.text = Html.fromHtml(jianguoLink, Html.FROM_HTML_MODE_LEGACY)
        } else {
            tvGuide?.text = Html.fromHtml(jianguoLink)
        }
        // The link in the HTML is only styled text; the click listener is what actually opens the
        // guide, through an ACTION_VIEW intent.
        tvGuide?.setOnClickListener { v ->
            val action = Intent()
            action.action = Intent.ACTION_VIEW
            action.data = Uri.parse("http://help.jianguoyun.com/?p=2064")
            startActivity(action)
            v?.let { vt -> SensorsDataAutoTrackHelper.trackViewOnClick(vt) }
        }

        val pfLink = "<font color=\'$textColor\'><a href=\'https://www.powerfolder.com/free-file-sync-share-solution/" +
                "\' style=\'text-decoration:none; color:" + lineColor + "\'>" + resources.getString(R.string.powerfolder_guide) +
                "</a>"

        val powerFolderGuide = findViewById<TextView>(R.id.tv_pf_guide)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            powerFolderGuide?.text = Html.fromHtml(pfLink, Html.FROM_HTML_MODE_LEGACY)
        } else {
            powerFolderGuide?.text = Html.fromHtml(pfLink)
        }
        val back = findViewById<View>(R.id.back)
        back.setOnClickListener { v ->
            finish()
            v?.let { vt -> SensorsDataAutoTrackHelper.trackViewOnClick(vt) }
        }

        powerFolderGuide?.setOnClickListener { v ->
            val action = Intent()
            action.action = Intent.ACTION_VIEW
            action.data = Uri.parse("https://www.powerfolder.com/free-file-sync-share-solution/")
            startActivity(action)

            v?.let { vt -> SensorsDataAutoTrackHelper.trackViewOnClick(vt) }
        }

        val layout_login = findViewById<ViewGroup>(R.id.login_info)
        val cloudLayout = findViewById<ViewGroup>(R.id.cloud_layout)

        // An already installed client shows the cloud panel at once. The background check below
        // then confirms or reverts this.
        if (NoteSyncHelper.hasSyncClient()) {
            cloudLayout.visibility = View.VISIBLE
            layout_login.visibility = View.GONE
        }

        Utils.runInNewThread {
            // Without an activated panel manager the check is skipped, and the panels keep
            // whatever visibility the layout or the block above set.
            val pm = getActivatedPanelManager() ?: return@runInNewThread
            var conected = false

            if (NoteSyncHelper.hasSyncClient()) {
                conected = NoteSyncHelper.isSyncConnected(this)
            } else {

                val userData = mUserData
                if (userData != null) {
                    // An empty cloudServer means there is no saved login; logout writes "" here.
                    if (userData.cloudServer.isNotEmpty()) {

                        // Rebuilds the Huawei client from the saved union id and token. If
                        // initDrive fails, the thread returns before the panel update, so the
                        // visibility stays unchanged.
                        if (HuaweiAuthHelper.isHuaweiServer(userData.cloudServer)) {
                            val hc = HuaweiAuthHelper()
                            hc.context = applicationContext
                            hc.saveUnionId(userData.cloudUser)
                            hc.saveAccessToken(userData.cloudPwd)
                            hc.attachActivity(this)
                            val ret = hc.initDrive(this)
                            XLog.dbg("hw drive: $ret")
                            if (ret != 0) {
                                showToast(R.string.huawei_drive_login_failed)
                                return@runInNewThread
                            }
                            NoteSyncHelper.changeSyncClient(hc, applicationContext)
                        } else if (userData.cloudServer != "baidu" && userData.cloudServer != DropboxSyncManager.serverName()) {
                            val webDav = WebDavSyncManager()
                            webDav.applyServerConfig(
                                WebDavSyncManager.Companion.ServerConfig(
                                    userData.cloudServer,
                                    "/\u4eab\u505a\u7b14\u8bb05"
                                )
                            )
                            val user = userData.cloudUserDecrypt
                            val pwd = userData.cloudPasswordDecrypt
                            webDav.login(this, user, pwd)
                            NoteSyncHelper.changeSyncClient(webDav, applicationContext)
                        }
                        try {
                            // Waits briefly after login before the connection is queried.
                            Thread.sleep(100)
                        } catch (e: Exception) {
                        }
                        conected = NoteSyncHelper.isSyncConnected(this)
                    }
                }
            }

            XLog.dbg("connect: $conected")
            Utils.runInUIThread {
                if (conected) {
                    cloudLayout.visibility = View.VISIBLE
                    layout_login.visibility = View.GONE
                } else {
                    layout_login.visibility = View.VISIBLE
                    cloudLayout.visibility = View.GONE
                }
            }
        }

        huawei = HuaweiAuthHelper().also { it.attachActivity(this) }
        baidu = BaiduSyncManager(this)

        //webdav
        val webdavInfo = findViewById<View>(R.id.webdav_info)

        // The order of this list is the order in which buttons are themed and given listeners.
        // uncheckCheckBoxs walks it too.
        rbs.addAll(
            arrayListOf(
                findViewById(R.id.rb_huawei),
                findViewById(R.id.rb_dropbox),
                findViewById(R.id.rb_pf),
                findViewById(R.id.rb_jianguo),
                findViewById(R.id.rb_webdav),
                findViewById(R.id.rb_baidu)
            )
        )

        for (rb in rbs) {
            SkinManager.setRadioButtonTheme(this, rb)
            rb.setOnClickListener { v ->
                uncheckCheckBoxs(v)
                // The tapped button is identified by comparing it with freshly looked-up views, so
                // exactly one branch runs per tap.
                if (rb == findViewById<RadioButton>(R.id.rb_huawei)) {
                    webdavInfo.hide()
                    showLoading()
                    // The result comes back to onActivityResult under REQUEST_CODE_HUAWEI_LOGIN.
                    HuaweiAuthHelper.signIn(this@CloudSyncSettingsActivity, REQUEST_CODE_HUAWEI_LOGIN)
                    SensorsCollection.networkSelect(title.toString(), "华为云盘")
                } else if (rb == findViewById<RadioButton>(R.id.rb_dropbox)) {
                    webdavInfo.hide()
                    showLoading()
                    // A fresh manager replaces any earlier one on each tap. startAuth leaves the
                    // app, and onResume completes the login when the user comes back.
                    dropboxSyncManager = DropboxSyncManager(applicationContext, null)
                    dropboxSyncManager?.startAuth()
                    SensorsCollection.networkSelect(title.toString(), "Dropbox")
                } else if (rb == findViewById<RadioButton>(R.id.rb_pf)) {
                    webdavInfo.show()
                    val hint = findViewById<TextView>(R.id.hint)
                    hint.hide()
                    val server = findViewById<EditText>(R.id.server)
                    // Fills in the preset server address. uncheckCheckBoxs has already disabled
                    // the field, so the user supplies only account and password.
                    server.setText(WebDavSyncManager.powerFolderConfig().serverUrl())
                    SensorsCollection.networkSelect(title.toString(), "PowerFolder")
                } else if (rb == findViewById<RadioButton>(R.id.rb_jianguo)) {
                    webdavInfo.show()
                    val hint = findViewById<TextView>(R.id.hint)
                    hint.hide()
                    val server = findViewById<EditText>(R.id.server)
                    server?.setText(WebDavSyncManager.jianguoyunConfig().serverUrl())
                    SensorsCollection.networkSelect(title.toString(), "坚果云")
                } else if (rb == findViewById<RadioButton>(R.id.rb_webdav)) {
                    webdavInfo.show()
                    val hint = findViewById<TextView>(R.id.hint)
                    hint.hide()
                    SensorsCollection.networkSelect(title.toString(), "WebDav")
                } else if (rb == findViewById<RadioButton>(R.id.rb_baidu)) {
                    webdavInfo.hide()
                    // Baidu login uses a new manager here, not the baidu field.
                    val baiduSyncManager = BaiduSyncManager(this)
                    baiduSyncManager.login()
                }
                v?.let { vt -> SensorsDataAutoTrackHelper.trackViewOnClick(vt) }

            }
        }

        val server = findViewById<EditText>(R.id.server)
        val account = findViewById<EditText>(R.id.account)
        val password = findViewById<EditText>(R.id.password)

        val login = findViewById<View>(R.id.confirm) as Button

        val userData = mUserData
        // Saved credentials are prefilled unless the login is Huawei, whose saved user and
        // password are a union id and an access token.
        if (userData != null && userData.cloudServer != "hwDrive") {
            server.setText(userData.cloudServer)
            account.setText(userData.cloudUserDecrypt)
            password.setText(userData.cloudPasswordDecrypt)
        }

        val loading = findViewById<ProgressBar>(R.id.progress)

        // Checks the server, then the account, then the password. The first empty one shows
        // "<label> <cannot be empty>" and stops the handler.
        login.setOnClickListener { v ->
            val acc = account.text.toString()
            val pwd = password.text.toString()
            val serv = FileUtils.removeLastSeparator(server.text.toString())

            if (serv.isEmpty()) {
                showToast(
                    resources.getString(R.string.server_address) +
                            " " + resources.getString(R.string.cannot_be_empty)
                )
                v?.let { vt -> SensorsDataAutoTrackHelper.trackViewOnClick(vt) }
                return@setOnClickListener
            }

            if (acc.isEmpty()) {
                showToast(
                    resources.getString(R.string.account) +
                            " " + resources.getString(R.string.cannot_be_empty)
                )
                v?.let { vt -> SensorsDataAutoTrackHelper.trackViewOnClick(vt) }
                return@setOnClickListener
            }

            if (pwd.isEmpty()) {
                showToast(
                    resources.getString(R.string.password) +
                            " " + resources.getString(R.string.cannot_be_empty)
                )
                v?.let { vt -> SensorsDataAutoTrackHelper.trackViewOnClick(vt) }
                return@setOnClickListener
            }

            // Shows the progress bar and disables the button to block repeat taps. Both are
            // restored in the UI callback whichever way the connection turns out.
            loading.visibility = View.VISIBLE
            login.isEnabled = false
            Utils.runInNewThread(
                {
                    val s = FileUtils.removeLastSeparator(serv)
                    val config = WebDavSyncManager.Companion.ServerConfig(s, "/\u4eab\u505a\u7b14\u8bb05")
                    val webDav = WebDavSyncManager()
                    webDav.applyServerConfig(config)
                    NoteSyncHelper.currentSyncClient()
                    // Logs in, pauses 300 ms, and then asks the client whether it is connected;
                    // only that answer decides success.
                    webDav.login(this, acc, pwd)

                    try {
                        Thread.sleep(300)
                    } catch (e: Exception) {
                    }

                    val connected = webDav.isConnected(this)
                    XLog.dbg("connect: ${connected}")
                    Utils.runInUIThread {
                        if (connected) {
                            cloudLayout.visibility = View.VISIBLE
                            layout_login.visibility = View.GONE
                            showToast(R.string.connection_successful)
                            SensorsCollection.networkLoginResult(true)
                        } else {
                            showToast(R.string.connection_failed)
                        }
                        loading.visibility = View.GONE
                        login.isEnabled = true
                        if (connected) {
                            showToast(R.string.cloud_synchronizing)
                        }
                    }
                    // On success, on the background thread after the UI update is posted: install
                    // the client, save the server URL and root path, save the account and password
                    // encrypted with the config, then sync.
                    if (connected) {
                        NoteSyncHelper.changeSyncClient(webDav, applicationContext)

                        val userData = mUserData
                        if (userData != null) {
                            userData.cloudServer = config.serverUrl()
                            userData.cloudPath = config.rootPath()
                            userData.setCloudUserEncrypt(acc, config)
                            userData.setCloudPasswordEncrypt(pwd, config)
                            saveNoteUserDataToFile()
                        }

                        try {
                            val pm = getActivatedPanelManager()
                            if (pm != null) {
                                NoteSyncHelper.syncNotes(pm, syncNoteConflictHandle, true)
                            }
                        } catch (e: Exception) {
                            XLog.error("sync", e)
                        }
                    }
                }
            )
            v?.let { vt -> SensorsDataAutoTrackHelper.trackViewOnClick(vt) }

        }

        // The panels switch at once. The client is cleared and the saved login wiped only when a
        // panel manager is active.
        findViewById<View>(R.id.logout).setOnClickListener { v ->
            layout_login.visibility = View.VISIBLE
            cloudLayout.visibility = View.GONE
            val pm = getActivatedPanelManager()
            if (pm != null) {
                NoteSyncHelper.changeSyncClient(null, applicationContext)
                Utils.runInNewThread(
                    {
                        val userData = mUserData
                        if (userData != null) {
                            // Blanking cloudServer is what makes onCreate's restore path treat the
                            // user as logged out.
                            userData.cloudServer = ""
                            userData.cloudPath = ""
                            userData.cloudUser = ""
                            userData.cloudPwd = ""
                            saveNoteUserDataToFile()
                        }
                    }
                )
            }
            v?.let { vt -> SensorsDataAutoTrackHelper.trackViewOnClick(vt) }

        }
    }

    override fun onDestroy() {
        XLog.dbg("onDestroy cloud")

        super.onDestroy()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // On the back key the pad activity is started only when currentIsNoteActivity is set;
            // the default handling still runs after it.
            KeyEvent.KEYCODE_BACK -> if (NoteBaseActivity.currentIsNoteActivity) {
                startPadActivity()
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * After Dropbox's browser step the activity resumes here. A null token means authorisation has
     * not been finished yet, so finishAuth runs on a background thread.
     */
    protected override fun onResume() {
        super.onResume()
        val dm = dropboxSyncManager
        if (dm != null) {
            dismissLoading()
            if (dm.token == null) {
                Utils.runInNewThread {
                    dm.finishAuth()
                    if (dm.token != null) {
                        val hc = NoteSyncHelper.currentSyncClient()
                        // Installs the manager only if it is not already the current client, so a
                        // resume after success does not replace it.
                        if (hc == null || hc != dm) {
                            NoteSyncHelper.changeSyncClient(dm, applicationContext)
                        }
                        val userData = mUserData
                        if (userData != null) {
                            // Dropbox is saved only by server name. Path, user and password are
                            // blanked, so nothing is prefilled or restored from them.
                            userData.cloudServer = DropboxSyncManager.serverName()
                            userData.cloudPath = ""
                            userData.cloudUser = ""
                            userData.cloudPwd = ""
                            saveNoteUserDataToFile()
                        }
                        Utils.runInUIThread {
                            hideLoginView()
                        }
                    } else {
                        showToast(R.string.login_failed)
                        SensorsCollection.networkLoginResult(false)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Request code passed to HuaweiAuthHelper.signIn by the Huawei radio button and matched in
         * onActivityResult.
         */
        val REQUEST_CODE_HUAWEI_LOGIN = 123
    }
}
