/*
 * Provides shared behavior for note screens: gating pro features on the activated PanelManager,
 * picking a storage volume and relaunching the process when it moves, updating gift and trial
 * hints in the side menu, and starting upgrade checks. Background work runs through
 * Utils.runInNewThread, and results return through Utils.runInUIThread before any view is touched.
 * The companion object holds shop info and one XService used by every instance. closeSideMenu and
 * checkReceived do nothing while drawerLayout or leftMenulayout is null. Once checkingVersion is
 * set, later checkNewVersion calls in the same instance return early.
 */
package com.obtenor.draw.activity

import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.dialog.DialogUtils
import com.obtenor.draw.dialog.XPopupWindow
import com.obtenor.draw.gson.ShopInfos
import com.obtenor.paint.account.GiftHelper
import com.obtenor.paint.io.StartupTasks
import com.obtenor.paint.core.FontSizeConverter
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.ApkVersionInfo
import com.obtenor.paint.network.XService
import com.obtenor.paint.utils.StorageManagerUtils
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import kotlin.jvm.internal.Ref
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

open class NoteBaseActivity : BaseActivity() {

    companion object {
        /**
         * Shared by all instances. onShopClick changes the shop label only when this is non-null
         * and its lastShop is above zero.
         */
        private var shopInfos: ShopInfos? = null
        /**
         * Obtained once from XService.getInstance. checkHwModel uses it for both the version query
         * and the APK download.
         */
        val mService: XService = XService.getInstance()
    }

    private var drawerLayout: DrawerLayout? = null
    private var leftMenulayout: View? = null
    private var checkingVersion = false
    /**
     * cancelCaptureNotification cancels only this id, so it has to match the id used when the
     * capture notification was posted.
     */
    private var captureNotificationId = 1

    /**
     * Returns false when there is no activated PanelManager. On refusal a toast always appears:
     * silent chooses the plain showToast instead of showProToast.
     */
    fun checkProFeature(msgResId: Int, silent: Boolean): Boolean {
        val panelManager = getActivatedPanelManager()
        val enableFeature = panelManager?.canUseProFeature() ?: false
        if (!enableFeature) {
            if (!silent) {
                showProToast(this@NoteBaseActivity, msgResId)
            } else {
                showToast(msgResId)
            }
        }
        return enableFeature
    }

    /**
     * Returns at once without read permission. Otherwise it scans the storage volumes and may
     * point storage at the primary volume, then restart the app.
     */
    fun checkStorage() {
        if (!NoteBaseActivity.checkReadFilePermission(this)) {
            XLog.dbg("has no permission")
            return
        }

        val currentDir = File(PanelManager.getStorageDirectory()).absolutePath
        XLog.dbg("notePath: ${File(PanelManager.NOTE_DIR).absolutePath}")
        val allAvailableDirs = arrayListOf<String>()
        var primaryPath = ""
        val svs = StorageManagerUtils.getVolumeList(this)
        var latestTimestamp = 0L
        for (sv in svs) {
            val path = StorageManagerUtils.getPath(sv)
            XLog.dbg("storage: $path, ${sv.isPrimary}, ${sv.isRemovable}")
            // Only the first primary volume is kept; any later primary entries are ignored.
            if (primaryPath.isEmpty() && sv.isPrimary) {
                primaryPath = path
            }
            // The current storage directory counts as available without checking for user data.
            if (currentDir == path) {

                allAvailableDirs.add(path)
            } else {
                // Other volumes count only if they already hold APP_NOTE_NAME/user.json.
                // latestTimestamp keeps the newest modification time among them.
                val userData = File(path + "/" + PanelManager.APP_NOTE_NAME + "/user.json")
                if (userData.exists()) {
                    allAvailableDirs.add(path)
                    if (userData.lastModified() > latestTimestamp) {
                        latestTimestamp = userData.lastModified()
                    }
                }
            }
        }

        val fontPathFile = File(FontSizeConverter.getStoragePathFile())
        // Relocation is considered only with exactly two volumes and no saved storage-path file.
        // For example, one internal volume plus one card with no file qualifies; three volumes
        // never do.
        val usePrimaryPath = svs.size == 2 && !fontPathFile.exists()
        if (usePrimaryPath) {
            val userDataFile = File(getNoteUserDataFile())
            XLog.dbg("userDataFile: ${getNoteUserDataFile()}")
            XLog.dbg("primaryStorage: $primaryPath")
            XLog.dbg("storageDir: ${PanelManager.getStorageDirectory()}")
            // Relocates only when the current location has no user data and is not already the
            // primary path.
            if (!userDataFile.exists() && (primaryPath != PanelManager.getStorageDirectory())) {
                try {
                    fontPathFile.parentFile?.mkdirs()
                    // The path file is written before the restart. On the next launch fontPathFile
                    // exists, so usePrimaryPath is false and the restart does not repeat.
                    Utils.writeToFile(FontSizeConverter.getStoragePathFile(), primaryPath)
                    XLog.dbg("reboot")
                    // Schedule a relaunch, then exit so the app restarts on the primary storage
                    val mStartActivity = baseContext.packageManager.getLaunchIntentForPackage(baseContext.packageName)!!
                    mStartActivity.putExtra("REBOOT", "reboot")
                    val mPendingIntentId = 0
                    val mPendingIntent = PendingIntent.getActivity(applicationContext, mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT)
                    val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // The alarm fires 1600 ms from now, while the process exits after about 100
                    // ms. The relaunch is left to AlarmManager, which outlives the process.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1600, mPendingIntent)
                    Utils.runInNewThread(100) {
                        System.exit(0)
                    }
                } catch (e: Exception) {
                    // Any failure while writing or scheduling is only logged, and no restart
                    // happens.
                    XLog.errorCurrent(e)
                }
            }
        }
        XLog.dbg("storage size: ${allAvailableDirs.size}")
    }

    /**
     * Starts PadActivity with an explicit component intent; a failed start is logged, not thrown.
     */
    fun bringToFont() {
        try {
            XLog.dbg("bringToFont")
            val intent = Intent()
            val comp = ComponentName(this@NoteBaseActivity, PadActivity::class.java)
            intent.component = comp
            startActivity(intent)
        } catch (e: Exception) {
            XLog.errorCurrent(e)
        }
    }

    fun cancelCaptureNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        notificationManager.cancel(captureNotificationId)
    }

    /**
     * Returns true only after calling f on the drawer when A(Gravity.START) holds. It returns
     * false when drawerLayout is null or A is false.
     */
    fun closeSideMenu(): Boolean {
        if (drawerLayout != null) {
            if (drawerLayout!!.A(Gravity.START)) {
                drawerLayout!!.f()
                return true
            }
        }
        return false
    }

    /**
     * Does nothing without an activated PanelManager. VIP users get the gift row hidden and no
     * trial text.
     */
    fun checkReceived() {
        val panelManager = getActivatedPanelManager() ?: return
        val giftReceive = leftMenulayout?.findViewById<View>(R.id.gift_receive_layout)
        if (panelManager.isVipUser) {
            giftReceive?.hide()
            return
        }

        if (GiftHelper.canReceiveGift(this)) {
            giftReceive?.show()
        } else {
            giftReceive?.hide()
        }

        // The trial text is refreshed only while pro features are usable. For example, 3 remaining
        // days formats trial_hint with 3, while 0 or fewer shows trial_expired.
        if (panelManager.canUseProFeature()) {
            val trialView = leftMenulayout?.findViewById<TextView>(R.id.trial_textview)
            trialView ?: return

            val remainTrialDays = StartupTasks.getRemainingTrialDays(this@NoteBaseActivity)
            if (remainTrialDays > 0) {
                trialView.text = String.format(
                    resources.getString(R.string.trial_hint),
                    remainTrialDays
                )
            } else {
                trialView.setText(R.string.trial_expired)
            }
        }
    }

    fun checkNewVersion() {
        val rand = Random(System.currentTimeMillis())
        // The remainder is -1, 0 or 1, and abs turns it into 0 or 1, so about half of the calls go
        // on. For example, nextInt() = -7 gives -7 % 2 = -1, and abs gives 1, so the check
        // continues.
        var num = Math.abs(rand.nextInt() % 2)
        XLog.dbg("check: $checkingVersion, $num")
        if (checkingVersion) {
            return
        }

        if (num != 1) {
            return
        }

        val filePath = TMP_APK
        var newVersionCode = getVersionNameFromApk(this, filePath)
        // Set before either branch, so this instance never starts a second check, even when the
        // first finds nothing.
        checkingVersion = true
        // Reads the version from TMP_APK. Above 9063 it signals at once; otherwise it reads the
        // file once more after 5000 ms on a new thread, and signals only if that read is above
        // 9063.
        if (newVersionCode > 9063) {
            sendUpgradeMSG()
        } else {
            Utils.runInNewThread(5000) {
                try {
                    val versionNameFromApk = getVersionNameFromApk(
                        this@NoteBaseActivity, filePath
                    )

                    if (versionNameFromApk > 9063) {
                        sendUpgradeMSG()
                    }
                } catch (e: Exception) {
                    XLog.error("Upgrade", e)
                }
            }
        }
    }

    /**
     * Runs only when Utils.isZh holds, and only queries hwkt when e.c.a.b.b_2.i(this) is false.
     */
    fun checkHwModel() {
        XLog.dbg("check model")
        if (!Utils.isZh(this)) {
            return
        }

        if (e.c.a.b.b_2.i(this)) {
        } else {
            val subscribe = mService.hwkt().q(f.a.s.a.b())
            subscribe.a(object : f.a.j_2<ApkVersionInfo> {
                override fun onSubscribe(d: f.a.n.b_2) {
                }

                override fun onNext(it: ApkVersionInfo) {
                    try {
                        val url = it.url
                        XLog.dbg("url: $url < ${it.md5}")

                        // The same condition is checked again when the response arrives. If it now
                        // holds, no download starts.
                        if (e.c.a.b.b_2.i(applicationContext)) {
                            XLog.dbg("plug ok")
                            return
                        }
                        // The download result, together with the received ApkVersionInfo, is
                        // handed to ApkDownloadObserver. Exceptions while starting it are logged.
                        mService
                            .downloadApk(url)
                            .a(ApkDownloadObserver(it, this@NoteBaseActivity))
                    } catch (e: Exception) {
                        XLog.error("RES", e)
                    }
                }

                override fun onError(e: Throwable) {
                    XLog.error("hwkt", e)
                }

                override fun onComplete() {
                }
            })
        }
    }

    // Simulates a long press followed by a diagonal drag on the panel, then releases it
    private fun runLongPressGuide(
        e: Ref.ObjectRef<MotionEvent?>,
        x: Ref.FloatRef,
        y: Ref.FloatRef,
        startX: Ref.FloatRef,
        gap: Ref.FloatRef,
        startY: Ref.FloatRef,
        m: PanelManager,
        activity: NoteBaseActivity,
        dump: Any?
    ) {
        // Sends 101 ACTION_MOVE events at the same point, 10 ms apart, for about one second. Each
        // event is copied to a local before posting, because e.element is replaced on the next
        // pass before the UI thread may run.
        for (i in 0..100) {
            e.element = MotionEvent.obtain(
                Utils.currentTime(), Utils.currentTime(),
                MotionEvent.ACTION_MOVE, x.element, y.element, 0
            )
            val event = e.element!!
            Utils.runInUIThread {
                m.view.onTouch(m.view, event)
            }
            Utils.sleep(10)
        }

        // After a one-second pause, moves diagonally with x = startX + i * gap and likewise for y.
        // With startX = 100 and gap = 2, step 50 is at 200 and the last step is at 300.
        Utils.sleep(1000)
        for (i in 0..100) {
            x.element = startX.element + i * gap.element
            y.element = startY.element + i * gap.element
            e.element = MotionEvent.obtain(
                Utils.currentTime(), Utils.currentTime(),
                MotionEvent.ACTION_MOVE, x.element, y.element, 0
            )
            val event = e.element!!
            Utils.runInUIThread {
                m.view.onTouch(m.view, event)
            }

            Utils.sleep(10)
        }

        // ACTION_UP is sent at the last point reached. Touch is enabled again and the finger
        // hidden only after that event, in the same UI-thread block. The sleeps block the calling
        // thread, while every event goes through Utils.runInUIThread.
        e.element = MotionEvent.obtain(
            Utils.currentTime(), Utils.currentTime(),
            MotionEvent.ACTION_UP, x.element, y.element, 0
        )
        Utils.sleep(300)
        Utils.runInUIThread {
            m.view.onTouch(m.view, e.element!!)
            m.showFinger = false
            activity.setDisableTouch(false)
        }
    }

    /**
     * Only makes the dialog cancellable by back press and by outside touch; it stays on screen.
     */
    private fun dismissGuideDialog(d: Dialog, dump: Any?) {
        d.setCancelable(true)
        d.setCanceledOnTouchOutside(true)
    }

    private fun openVipFeatures(view: View) {
        startVipFeaturesActivity()
    }

    /**
     * When stored shop info has lastShop above zero, resets the label colour and text and saves
     * lastShop synchronously with commit. The QR dialog is shown in either case.
     */
    private fun onShopClick(
        viewGroup: ViewGroup,
        shopLink: String,
        shopLayout: ViewGroup,
        shopTextView: TextView,
        clicked: View
    ) {
        val infos = shopInfos
        if (infos != null && infos.lastShop > 0) {
            shopTextView.setText(R.string.xshop)
            shopTextView.setTextColor(resources.getColor(R.color.text_color, null))
            val editor = sharedPreferences.edit()
            editor.putInt("guide_last_shop", infos.lastShop)
            editor.commit()
        }
        showShopQr(viewGroup, shopLink, shopLayout)
    }

    /**
     * The dialog opens at once. The QR, loaded at 200 dp square on a background thread, is set on
     * the ImageView later from the UI thread.
     */
    private fun showShopQr(guideDialogLayout: ViewGroup, qrURL: String, shopQrAnchor: View) {
        val qrView = guideDialogLayout.findViewById<ImageView>(R.id.qr)
        val uri = Uri.parse(qrURL)
        val size = Utils.dpiTopixel(this, 200)

        Utils.runInNewThread {
            com.bumptech.glide.i_2.w(this@NoteBaseActivity)
                .o()
                .N()
                .F(uri)
                .n(size, size)
                .get() as Bitmap
        }

        Utils.runInNewThread {
            val bitmap = com.bumptech.glide.i_2.w(this@NoteBaseActivity)
                .o()
                .N()
                .F(uri)
                .n(size, size)
                .get() as Bitmap

            Utils.runInUIThread {
                qrView.setImageBitmap(bitmap)
            }

        }

        DialogUtils.showDialog(this@NoteBaseActivity, guideDialogLayout, shopQrAnchor, true)
        { dialog -> showShopQrDialogCallback(dialog) }
    }

    /**
     * Stops outside touches from closing the QR dialog.
     */
    private fun showShopQrDialogCallback(it: DialogInterface) {
        (it as Dialog).setCanceledOnTouchOutside(false)
    }

    /**
     * The popup is not focusable and ignores outside touches, so only the confirm button closes
     * it.
     */
    private fun showUpdateContentPopup(activity: NoteBaseActivity, dump: Any?) {
        val inflater = activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
        val layout = inflater.inflate(R.layout.update_content_layout, null) as ViewGroup


        val window = XPopupWindow(
            layout, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            false
        )

        window.isOutsideTouchable = false
        window.isFocusable = false
        window.isTouchable = true
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val confirm = layout.findViewById<View>(R.id.confirm)
        confirm?.setOnClickListener { window.dismiss() }

        // version_code is saved before the popup is shown, so it is stored even when showing
        // fails. If decorView is null the popup is not shown, and show errors are ignored.
        activity.sharedPreferences.edit().putInt("version_code", 9063)
            .apply()

        try {
            val decorView = activity.window?.decorView
            if (decorView != null) {
                window.showAtLocation(decorView, Gravity.CENTER, 0, 0)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Builds "what/versionName/time.html". In the pattern, k is the hour from 1 to 24 and s is
     * seconds without padding, so 5 seconds ends the name with "-5".
     */
    fun createFeedbackQiniuKey(what: String): String {
        val curTime = System.currentTimeMillis()
        val date = Date(curTime)
        val formatter = SimpleDateFormat("yyyy-MM-dd-k-mm-s")
        val time = formatter.format(date)
        val afKey = what
        return "$afKey/$versionName/$time.html"
    }
}
