/*
 * Shared base for the app's note activities. On resume it refreshes the sync session, applies the
 * stored night mode and marks the activity as showing; onStop clears that mark. User settings live
 * in the companion's mUserData, which every instance shares: the save methods write it out, while
 * the bookshelf and PDF-selector launchers read it and dereference it with !!. saveWebFile resumes
 * a partial download and checks the file's MD5, creating okHttpClient on first use and reusing it
 * afterwards. The rest builds notifications and PendingIntents, shows the gift dialog and starts
 * other screens with a transition.
 */
package com.obtenor.draw.activity

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.britefen.net.NetClient
import com.britefen.user.mobile.activity.MobileLoginActivity
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.dialog.GiftDialog
import com.obtenor.draw.isRunningTest
import com.obtenor.paint.core.NoteSyncHelper
import com.obtenor.paint.gson.note.NoteUserData
import com.obtenor.paint.io.GiftHelper
import com.obtenor.paint.io.StartupTasks
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import cloud.sdk.storage.upload.UploadManager
import cloud.sdk.auth.AuthHelper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Open base class, so subclasses inherit the launchers and helpers and can override the save and
 * download methods.
 */
open class NoteBaseActivity : BaseActivity() {
    var mToken: String? = null
    var hasGms = false

    private var drawerLayout: DrawerLayout? = null
    var mAuth: AuthHelper? = null
    /**
     * Filled from resources.displayMetrics by either pen-width conversion when it is still null.
     */
    var mDisplayMetrics: DisplayMetrics? = null

    var mediaProjectionManager: MediaProjectionManager? = null
    /**
     * startColorSnap only requests screen capture while this is null.
     */
    private var viewCapture: View? = null


    var checkingVersion = false
    private var leftMenulayout: View? = null

    /**
     * 通知类ID
     */
    var captureNotificationId = 1

    var captureNotificationChannel = "capture"

    /**
     * Created by the first saveWebFile call and reused by later ones.
     */
    var okHttpClient: OkHttpClient? = null
    var mUploadManager: UploadManager? = null
    var rebootForNewName = false

    var disableTouch = false

    /**
     * True from onResume until onStop, so it stays true while the activity is paused but still
     * visible.
     */
    var mShowing = false


    override fun onResume() {
        super.onResume()

        // Only a NetClient session is refreshed; a null session or any other type is left alone.
        val session = NoteSyncHelper.getSession()
        if (session != null && session is NetClient) {
            session.refresh()
        }

        // Reapplies the stored night mode each time the activity comes back, so a change saved
        // elsewhere takes effect here.
        if (mUserData != null) {
            AppCompatDelegate.setDefaultNightMode(mUserData!!.darkMode)
        }
        mShowing = true
    }

    override fun onStop() {
        super.onStop()
        mShowing = false
    }

    /**
     * 笔触宽度——>像素单位
     */
    fun penWidthToPixel(penWidth: Float): Float {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = resources.displayMetrics
        }
        // Scales by density, e.g. 2f at density 3 gives 6f pixels; pixelToPenWidth divides by the
        // same value, so the two are inverses.
        return penWidth * density
    }

    /**
     * 像素单位——>笔触宽度
     */
    fun pixelToPenWidth(pixel: Float): Float {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = resources.displayMetrics
        }
        return pixel / density
    }

    /**
     * 重启应用
     */
    fun reboot() {
        // Sets launch_failed to 0 with commit, which writes synchronously, so the value is stored
        // before exit runs.
        var spEditor = sharedPreferences.edit()
        spEditor.putInt("launch_failed", 0)
        spEditor.commit()

        // The !! throws if the package has no launch activity.
        val intent = baseContext.packageManager.getLaunchIntentForPackage(
            baseContext.packageName
        )!!

        intent.putExtra("REBOOT", "reboot")

        PushAutoTrackHelper.hookIntentGetActivity(applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val restartPendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT
        )
        PushAutoTrackHelper.hookPendingIntentGetActivity(restartPendingIntent, applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm fires 1600 ms from now, while exit runs after 1500 ms, so the old process ends
        // about 100 ms before the launch intent is sent. FLAG_ONE_SHOT lets the PendingIntent be
        // sent only once.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1600, restartPendingIntent)

        Utils.runInNewThread(1500) { exit() }
    }


    /**
     * Overridable entry point that by default forwards to saveNoteUserDataToFile.
     */
    open fun saveNoteUserData() {
        saveNoteUserDataToFile()
    }

    /**
     * 保存用户信息。
     */
    open fun saveNoteUserDataToFile() {
        // Nothing is written while mUserData is null.
        if (mUserData != null) {
            saveNoteUserDataToFile(mUserData!!)
        }
    }

    fun saveReadMode(readMode: Boolean) {
        val spEditor = sharedPreferences.edit()
        spEditor.putBoolean("settings_read_mode", readMode)
        // commit stores the flag synchronously on the calling thread.
        spEditor.commit()
    }


    /**
     * Downloads url into toFile, resuming from bytes already on disk, and returns true only when
     * the file's MD5 equals md5. body supplies only the content length; the data comes from a new
     * request. Returns false on IOException or a missing body. An MD5 mismatch throws
     * IllegalStateException, which is not caught here.
     */
    open fun saveWebFile(body: ResponseBody, url: String, md5: String, toFile: String): Boolean {
        val f = File(toFile)
        f.parentFile.mkdirs()

        XLog.dbg("save file to " + f.absolutePath)


        val contentLength = body.contentLength()
        var downloadProgress: Long = 0

        val fileLength = if (f.exists()) f.length() else 0L

        // A file already as long as the body is taken as complete only when its MD5 matches.
        if (contentLength == fileLength && (fileLength == 0L || Utils.getFileMD5(f) == md5)) {
            XLog.dbg("download done")
            return true
        }
        // A file as long as or longer than the body that was not accepted above is deleted and
        // the download starts again from byte 0.
        downloadProgress = if (fileLength >= contentLength) {
            f.delete()
            0
        } else {
            fileLength
        }

        // Example: contentLength 1000 and a 400-byte file give progress 400 and header
        // bytes=400-1000. The new bytes are appended because the stream opens in append mode.
        val request = Request.Builder().
            addHeader("RANGE", "bytes=$downloadProgress-$contentLength").
            url(url).
            build()

        if (okHttpClient == null) {
            okHttpClient = OkHttpClient.Builder().build()
        }

        // Returns false only if the client is still null.
        val client = okHttpClient ?: return false
        val call = client.newCall(request)

        var response: Response? = null
        var ins: InputStream? = null
        var fo: FileOutputStream? = null
        try {
            response = call.execute()
            // A response without a body returns false; the finally block still closes the
            // response.
            ins = response.body()?.byteStream() ?: return false
            fo = FileOutputStream(f, true)
            val buf = ByteArray(8192)
            var len = 0
            // Integer percent, e.g. 400 * 100 / 1000 = 40.
            var progress = downloadProgress * 100 / contentLength
            XLog.dbg("download %d%%, %d/%d", progress, downloadProgress, contentLength)
            XLog.dbg("download %d%%".format(progress))

            while (true) {
                // Reads at most the bytes still missing: with 300 left, only 300 of the 8192-byte
                // buffer are requested, so nothing past contentLength is appended.
                val len2 = contentLength - downloadProgress
                if (len2 <= 0) {
                    break
                }
                len = ins.read(buf, 0, if (len2 < 8192) len2.toInt() else 8192)
                if (len == -1) {
                    break
                }
                fo.write(buf, 0, len)
                downloadProgress += len.toLong()
                val newProgress = downloadProgress * 100 / contentLength
                // Logs only when the whole-number percentage changes, so at most about 100
                // progress lines per download.
                if (progress != newProgress) {
                    XLog.dbg("download %d%%, %d/%d", newProgress, downloadProgress, contentLength)
                    progress = newProgress
                }
                if (len == -1) {
                    break
                }
            }
            fo.flush()

            XLog.dbg("write done = $downloadProgress")
            // Closing here lets getFileMD5 read the finished file; closing again in finally has no
            // further effect.
            fo.close()
            ins.close()

            /**
             * 校验文件完整性.
             */
            val md5File = Utils.getFileMD5(f)

            XLog.dbg("File md5: $md5File")
            XLog.dbg("serv md5: $md5")

            // A null MD5 from getFileMD5 counts as a mismatch.
            if (md5File != null && md5File == md5) {
                XLog.dbg("file good")
            } else {
                // The file stays on disk after a mismatch. On the next call its length equals
                // contentLength but the MD5 fails, so the file is deleted and the download
                // restarts from byte 0.
                throw IllegalStateException(
                    "download file error. (%d, %d)".format(
                        f.length(),
                        contentLength
                    ).toString()
                )
            }

            return true
        } catch (e: IOException) {
            XLog.error("save web file", e)
            return false
        } finally {
            // Covers early returns and exceptions, where the streams were not closed above.
            fo?.close()
            ins?.close()
            response?.body()?.close()
        }
    }


    /**
     * Posts a notification whose tap opens the package installer for TMP_APK.
     */
    fun sendUpgradeMSG() {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        var data: Uri? = null
        //判读版本是否在7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //provider authorities 应和清单文中配置节点内容一致
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
            // The VM policy is first reset to an empty builder, which drops any StrictMode VM
            // checks set earlier for the process.
            data = FileProvider.getUriForFile(this, "com.obtenor.draw.fileprovider", File(BaseActivity.TMP_APK))
            //给目标应用一个临时的授权
            grantUriPermission(packageName, data, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            data = Uri.fromFile(File(BaseActivity.TMP_APK))
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Lets the installer read the content URI passed as data.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val pending: PendingIntent
        // From Android 6.0, FLAG_IMMUTABLE keeps the receiver from changing the intent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each PushAutoTrackHelper call takes the same arguments as the PendingIntent creation
            // it surrounds.
            PushAutoTrackHelper.hookIntentGetActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            pending = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            PushAutoTrackHelper.hookPendingIntentGetActivity(pending, this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PushAutoTrackHelper.hookIntentGetActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            pending = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            PushAutoTrackHelper.hookPendingIntentGetActivity(pending, this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // ID 1 equals the default captureNotificationId, so while that default holds, this
        // notification and the capture notification replace each other.
        val notifyID = 1
        val channelID = "upgrade"
        // Channels exist only from Android 8.0; creating the upgrade channel again reuses the same
        // ID rather than adding a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName: CharSequence = resources.getString(R.string.upgrade)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelID, channelName, importance)
            manager.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, channelID).setContentTitle(resources.getString(R.string.message_update))
            .setWhen(System.currentTimeMillis()).setSmallIcon(R.mipmap.note_icon)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.note_icon)).setAutoCancel(true).setContentIntent(pending).build()
        manager.notify(notifyID, notification)
        PushAutoTrackHelper.onNotify(manager, notifyID, notification)
    }

    /**
     * Posts the notification built by getNotification under captureNotificationId.
     */
    fun showCaptureNotification() {
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationId = captureNotificationId
        val mNotification = getNotification(mNotificationManager)
        mNotificationManager.notify(notificationId, mNotification)
        PushAutoTrackHelper.onNotify(mNotificationManager, notificationId, mNotification)
    }

    /**
     * VIP users see nothing unless force is true. Otherwise the dialog appears when a gift is
     * available or force is set. With force but no gift, the receive button is shown disabled with
     * the gift_state text.
     */
    fun showHuaweiGiftsDialog(force: Boolean) {
        val pm = getActivatedPanelManager()
        if (pm != null && pm.isVipUser() && !force) {
            return
        }

        val hasGift = GiftHelper.hasGift(this)
        XLog.dbg("hasGift:" + hasGift + ", " + force)
        if (hasGift || force) {
            val giftDialog = GiftDialog(this)
            giftDialog.setIoReceiveListener(object : GiftDialog.IOReceiveListener {
                override fun onReceiveGift(dialog: com.obtenor.draw.dialog.GiftDialog) {
                    val pm = getActivatedPanelManager()
                    // After a successful receive, the button is disabled. If the side menu layout
                    // holds a trial_textview, its text is refilled with the remaining days and the
                    // gift row is hidden.
                    val gift = GiftHelper.receiveGift(pm)
                    XLog.dbg("gift:$gift")
                    if (gift) {
                        dialog.getReceive()?.setEnabled(false)
                        dialog.getReceive()?.setText(resources.getString(R.string.gift_state))

                        if (leftMenulayout != null) {
                            val days = leftMenulayout?.findViewById<TextView>(R.id.trial_textview)
                            if (days != null) {
                                 days.text = String.format(resources.getString(R.string.trial_hint),
                                     StartupTasks.remainingDays(this@NoteBaseActivity))
                                leftMenulayout!!.findViewById<View>(R.id.gift_receive_layout).visibility = View.GONE
                            }
                        }
                    }


                }
            })
            giftDialog.show()

            if (!hasGift) {
                giftDialog.getReceive()?.setEnabled(false)
                giftDialog.getReceive()?.setText(resources.getString(R.string.gift_state))
            }

        }


    }

    /**
     * Opens the file selector with select_items 32, starting at lastPdfDir, under request code
     * 257. A null mUserData throws inside the try and is only logged.
     */
    fun showImportPdfSelector() {
        try {
            val intent1 = Intent()
            intent1.component = ComponentName(this, com.obtenor.draw.file.activity.MobileFileSelectActivity::class.java!!)
            intent1.putExtra("select_items", 32)
            intent1.putExtra("dir", mUserData!!.lastPdfDir)
            startActivityForResult(intent1, 257)
            startActivityDialogTransition()
        } catch (e: Exception) {
            XLog.error("Cannot get images: " + Utils.getStackTrace(e))
        }
    }

    /**
     * 显示loading的话，在非UI线程中调用会出现异常。
     */
    fun showLoading(type: Int) {
        try {
            // Runs showLoadingDialog through Utils.runInUIThread; any exception that reaches this
            // catch is logged, not rethrown.
            Utils.runInUIThread { showLoadingDialog(type) }
        } catch (e: Exception) {
            XLog.dbg("show loading exception")
        }
    }

    /**
     * Same selector as showImportPdfSelector, but with no start directory and request code 258, so
     * the two results can be told apart.
     */
    fun showRefindPdfSelector() {
        try {
            val intent1 = Intent()
            intent1.component = ComponentName(this, com.obtenor.draw.file.activity.MobileFileSelectActivity::class.java)
            intent1.putExtra("select_items", 32)
            startActivityForResult(intent1, 258)
            startActivityDialogTransition()
        } catch (e: Exception) {
            XLog.error("Cannot get images: " + Utils.getStackTrace(e))
        }
    }

    protected fun showSideMenu() {
        // Without a drawer the menu stays closed, but updateUserName still runs.
        if (drawerLayout != null) {
            drawerLayout?.openDrawer(GravityCompat.START)
        }
        updateUserName()
    }

    /**
     * 显示版本更新日志。
     *
     * @param forceShow:是否强制刷新。<br></br>
     * false: 根据应用程序的版本号决定是否刷新<br></br>
     * true: 强制刷新。
     */
    fun showUpdateContent(forceShow: Boolean) {
        // 被安装时的版本号
        val installed = sharedPreferences.getInt("version_code", 0)
        // When isRunningTest() is true, nothing is shown, even if forceShow is set.
        if (isRunningTest()) {
            return
        }
        // 只有（版本发生了变化，或者 主动强制要求更新）才显示更新内容
        if (forceShow || 9063 - installed > 10) {
            // Shown when forced or when the stored version_code is more than 10 below 9063. Stored
            // 0 gives 9063 and shows; stored 9060 gives 3 and does not.
            Utils.runInUIThread { showUpdateContent() }
        }
    }

    fun startColorSnap() {
        // Does nothing below Android 6.0 or while viewCapture is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && viewCapture == null) {
            // When checkFloatViewPermission(1015) returns false, no capture request is made.
            if (!checkFloatViewPermission(1015)) {
                return
            }
            mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The capture consent screen answers under request code 1014; the manager stays in
            // mediaProjectionManager.
            startActivityForResult(mediaProjectionManager!!.createScreenCaptureIntent(), 1014)
        }
    }

    fun startLoginActivity(isFromReLogin: Boolean) {
        try {
            val intent = Intent()
            intent.component = ComponentName(this, MobileLoginActivity::class.java)
            // isFromReLogin is passed as the vip extra.
            intent.putExtra("vip", isFromReLogin)
            startActivity(intent)
            startActivityTransition()
        } catch (e: Exception) {
            // Any failure starting the activity becomes a toast naming the exception class.
            showToast(resources.getString(R.string.failed) + ". " + e.javaClass!!)
        }
    }

    fun startNoteManagerActivity() {
        val intent = Intent()
        intent.component = ComponentName(this, com.obtenor.draw.file.activity.BookshelfActivity::class.java)
        // Not inside a try, so a null mUserData throws to the caller. Both the main extra and the
        // transition follow isLaunchBookshelf.
        val launchBookshelf = mUserData!!.isLaunchBookshelf
        intent.putExtra("main", launchBookshelf)
        startActivity(intent)
        if (launchBookshelf) {
            outActivityTransition()
        } else {
            startActivityTransition()
        }
    }

    fun startPadActivity() {
        try {
            val intent = Intent()
            intent.component = ComponentName(this, PadActivity::class.java)
            startActivity(intent)
            startActivityTransition()
        } catch (e: Exception) {
            showToast(resources.getString(R.string.failed) + ". " + e.javaClass!!)
        }
    }

    /**
     * 升级
     */
    fun startPayProActivity() {
        try {
            val intent = Intent()
            intent.component = ComponentName(this, PayProActivity::class.java)
            // The current activity title is passed as page_from.
            intent.putExtra("page_from", title.toString())
            startActivity(intent)
            startActivityTransition()
        } catch (e: Exception) {
            showToast(resources.getString(R.string.failed) + ". " + e.javaClass!!)
        }
    }

    fun startVipFeaturesActivity() {
        try {
            val intent = Intent()
            intent.component = ComponentName(this, VipInformationActivity::class.java)
            startActivity(intent)
            startActivityTransition()
        } catch (e: Exception) {
            showToast(resources.getString(R.string.failed) + ". " + e.javaClass!!)
        }
    }

    /**
     * mUserData lives in the companion, so all instances and subclasses share one copy. Set it
     * before calling the methods that dereference it with !!.
     */
    companion object {

        /**
         * 用户信息
         */
        var mUserData: NoteUserData? = null

    }
}
