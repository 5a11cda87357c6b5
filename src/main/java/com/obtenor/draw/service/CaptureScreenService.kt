/*
 * Runs a screen capture as a foreground service. Each start command first posts a notification
 * with id 1123 and puts the service in the foreground. It then reads the capture parameters from
 * the intent extras, using the real display size when no size is given, and hands them to
 * Capturer. When capture starts it broadcasts "com.britefen.capture_done". When it finishes, the
 * service leaves the foreground, schedules removal of the notification, and inserts the bitmap
 * into the active panel manager. createNotificationChannel runs before the null-intent check, so
 * the service enters the foreground even for a null intent.
 */
package com.obtenor.draw.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.WindowManager
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.capture.Capturer
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

class CaptureScreenService: Service() {
    private fun createNotificationChannel() {
        val builder = Notification.Builder(this.applicationContext)
        val nfIntent = Intent(this, PadActivity::class.java)
        // FLAG_IMMUTABLE exists from API 23, so only this branch adds it; the older branch uses
        // FLAG_CANCEL_CURRENT for the delete broadcast and no flags for the content intent.
        if (Build.VERSION.SDK_INT >= 23) {
            val intent = Intent("")
            val broadcastFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Each PushAutoTrackHelper hook is given exactly the context, request code, intent and
            // flags of the PendingIntent call next to it, so any change to one call must be made
            // to its hooks too.
            PushAutoTrackHelper.hookIntentGetBroadcast(this, 2, intent, broadcastFlags)
            // Request code 2 is the delete broadcast and request code 0 is the activity intent
            // that opens PadActivity when the notification is tapped.
            val pendingIntent = PendingIntent.getBroadcast(this, 2, intent, broadcastFlags)
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(pendingIntent, this, 2, intent, broadcastFlags)
            PushAutoTrackHelper.hookIntentGetActivity(this, 0, nfIntent, PendingIntent.FLAG_IMMUTABLE)
            val contentIntent = PendingIntent.getActivity(
                this,
                0,
                nfIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
            PushAutoTrackHelper.hookPendingIntentGetActivity(contentIntent, this, 0, nfIntent, PendingIntent.FLAG_IMMUTABLE)
            builder.setContentIntent(contentIntent) // 设置PendingIntent
                .setAutoCancel(true)
                .setDeleteIntent(pendingIntent)
                .setSmallIcon(R.mipmap.note_icon) // 设置状态栏图标
                .setContentText(resources.getString(R.string.capture_note_done))
                .setWhen(Utils.currentTime())
        } else {
            val intent = Intent("")
            PushAutoTrackHelper.hookIntentGetBroadcast(this, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            val pendingIntent = PendingIntent.getBroadcast(this, 2, intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(pendingIntent, this, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            PushAutoTrackHelper.hookIntentGetActivity(this, 0, nfIntent, 0)
            val contentIntent = PendingIntent.getActivity(this, 0, nfIntent, 0)
            PushAutoTrackHelper.hookPendingIntentGetActivity(contentIntent, this, 0, nfIntent, 0)
            builder.setContentIntent(contentIntent) // 设置PendingIntent
                .setAutoCancel(true)
                .setDeleteIntent(pendingIntent)
                .setSmallIcon(R.mipmap.note_icon) // 设置通知小ICON(需要透明)
                .setContentText(resources.getString(R.string.capture_note_done)) // 设置通知的具体内容
                .setWhen(Utils.currentTime()) // 设置通知产生的时间
        }
        // This channel id must equal the id of the channel created just below, or the notification
        // has no matching channel on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("notification_id")
        }
        val notifyManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "notification_id",
                "notification_name", NotificationManager.IMPORTANCE_HIGH
            )
            notifyManager.createNotificationChannel(notificationChannel)
        }
        val icicle = builder.build()
        // The same id 1123 is cancelled in onFinish, so both numbers must change together.
        this.startForeground(1123, icicle)   //1.唯一的通知标识；2.通知消息
    }

    override fun onBind(intent: Intent): IBinder? {
        TODO("Return the communication channel to the service.")
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId)
        createNotificationChannel()
        // On a null intent the notification is already up, but no capture is started.
        intent?:return super.onStartCommand(intent, flags, startId)

        val displayMetrics = DisplayMetrics()
        PanelManager.setCustomer("pad")
        // These 1920x1080 defaults survive only if no WindowManager is returned; otherwise the
        // real display size replaces them.
        var mCaptureFullWidth = 1920
        var mCaptureFullHeight = 1080
        (this.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.let { manager ->
            val dpy = manager.defaultDisplay
            // getRealMetrics gives the full display size, including areas such as system bars.
            dpy.getRealMetrics(displayMetrics)
            mCaptureFullWidth = displayMetrics.widthPixels
            mCaptureFullHeight = displayMetrics.heightPixels
        }

        // The code defaults to -1, and data and rect may be null; all three are passed to Capturer
        // unchanged.
        val code = intent.getIntExtra("code", -1)
        val data = intent.getParcelableExtra<Intent>("data")
        val rect = intent.getParcelableExtra<Rect>("rect")
        // Extras win over the measured size: with no "width" extra on a 2560x1600 display the
        // width stays 2560, while a "width" of 1280 replaces it.
        mCaptureFullWidth = intent.getIntExtra("width", mCaptureFullWidth)
        mCaptureFullHeight = intent.getIntExtra("height", mCaptureFullHeight)
        val type = intent.getIntExtra("type", 0)
        Capturer(this, code, data, rect, mCaptureFullWidth, mCaptureFullHeight, type).startScreenShot(object : Capturer.OnShotListener {
            override fun onFinish(bitmap: Bitmap) {
                // The cancel of notification 1123 goes through Utils.runInUIThread with 4000,
                // instead of running right here in onFinish.
                Utils.runInUIThread(4000) {
                    val notifyManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    notifyManager.cancel(1123)
                }

                // Passing false leaves foreground state but keeps the notification showing until
                // the cancel above removes it.
                stopForeground(false)
                // If there is no activated panel manager, the bitmap is not inserted anywhere.
                BaseActivity.getActivatedPanelManager()?.insertImage(bitmap, true,-1f,-1f)
            }

            override fun onStart() {
                // The broadcast is sent when capture starts, not when the bitmap is ready.
                val finishIntent = Intent("com.britefen.capture_done")
                sendBroadcast(finishIntent)
            }
        })

        return super.onStartCommand(intent, flags, startId)
    }
}
