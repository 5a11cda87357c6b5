/*
 * Keeps a foreground service alive while color snapping runs and forwards the screen-capture
 * extras to the ColorSnap service. Each start command posts notification 2123 and schedules its
 * removal. It also registers a fresh SS receiver for STOP_SERVICE, replacing the one held in ss.
 * Finally it copies code, data, width, height and the optional "activity" flag from its own intent
 * into a new intent that starts ColorSnap. A STOP_SERVICE broadcast makes SS stop the service and
 * cancel the notification, and onDestroy unregisters whatever receiver ss still holds.
 */
package com.obtenor.draw.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.WindowManager
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.capture.ColorSnap
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

class ColorSnapService : Service() {
    companion object {
        /**
         * Action that SS listens for; a broadcast with it stops this service.
         */
        val STOP_SERVICE = "com.britefen.stop_color_snap"
    }

    /**
     * Holds the "activity" extra from the latest start; it is forwarded to ColorSnap only when
     * true.
     */
    private var isBS = false
    /**
     * Width and height from the latest start, kept in fields so they persist between start
     * commands.
     */
    private var mCaptureFullWidth: Int = 0
    private var  mCaptureFullHeight = 0

    /**
     * The receiver currently registered, or null before the first start; it lets later starts and
     * onDestroy unregister it.
     */
    private var ss: SS? = null

    private fun createNotificationChannel() {
        val builder = Notification.Builder(this.applicationContext)
        val nfIntent = Intent(this, PadActivity::class.java)
        // FLAG_IMMUTABLE exists from API 23, so the older branch builds its PendingIntents without
        // it.
        if (Build.VERSION.SDK_INT >= 23) {
            val intent = Intent("")
            val broadcastFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // The hook calls repeat the same context, request code, intent and flags as the
            // PendingIntent call beside them, so edits must keep them matched.
            PushAutoTrackHelper.hookIntentGetBroadcast(this, 2, intent, broadcastFlags)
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
                .setOngoing(false)
                .setAutoCancel(true)
                .setDeleteIntent(pendingIntent)
                .setSmallIcon(R.mipmap.note_icon) // 设置状态栏图标
                .setContentText(resources.getString(R.string.color_snap))
                .setWhen(System.currentTimeMillis())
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
                .setOngoing(false)
                .setAutoCancel(true)
                .setDeleteIntent(pendingIntent)
                .setSmallIcon(R.mipmap.note_icon) // 设置通知小ICON(需要透明)
                .setContentText(resources.getString(R.string.color_snap)) // 设置通知的具体内容
                .setWhen(System.currentTimeMillis()) // 设置通知产生的时间
        }
        // Must use the same id as the channel created below for the notification to appear on API
        // 26 and later.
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

        // The removal of notification 2123 is handed to Utils.runInUIThread with 6000 before
        // startForeground posts it, on every start.
        Utils.runInUIThread(6000) {
            notifyManager.cancel(2123)
        }

        val note = builder.build()

        // Id 2123 must match the ids cancelled above and in SS.
        this.startForeground(2123, note)   //1.唯一的通知标识；2.通知消息

        // stop service receiver
        val receiver = SS(this, notifyManager)
        val filter = IntentFilter()
        filter.addAction(STOP_SERVICE)
        // Unregistering the previous receiver first means repeated start commands leave exactly
        // one SS registered, which ss then tracks.
        ss?.let { unregisterReceiver(it) }
        this.registerReceiver(receiver, filter)
        ss = receiver
    }

    override fun onBind(intent: Intent): IBinder? {
        TODO("Return the communication channel to the service.")
    }

    override fun onDestroy() {
        // Releases the receiver registered in the latest start; a service that never started has
        // ss null and skips this.
        ss?.apply {
            unregisterReceiver(this)
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId)
        createNotificationChannel()

        // With a null intent the notification and receiver are still set up, but ColorSnap is not
        // started.
        intent?.apply {
            isBS = getBooleanExtra("activity", false)
            XLog.dbg("activity = $isBS")
            val displayMetrics = DisplayMetrics()
            PanelManager.setCustomer("pad")
            // These defaults are used only if no WindowManager is returned; otherwise the real
            // display size replaces them.
            var screenWidth = 1920
            var screenHeight = 1080

            (this@ColorSnapService.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.let { manager ->
                val dpy = manager.defaultDisplay
                dpy.getRealMetrics(displayMetrics)
                screenWidth = displayMetrics.widthPixels
                screenHeight = displayMetrics.heightPixels
            }

            val code = getIntExtra("code", -1)
            val data = getParcelableExtra<Intent>("data")

            // A "width" or "height" extra overrides the measured size; for example, a 1080x2340
            // display with a "height" of 1200 forwards 1080x1200.
            mCaptureFullWidth = getIntExtra("width", screenWidth)
            mCaptureFullHeight = getIntExtra("height", screenHeight)

            XLog.dbg("start color spap")
            val colorIntent = Intent(applicationContext, ColorSnap::class.java).apply {
                putExtra("data", data)
                putExtra("code", code)
                putExtra("width", mCaptureFullWidth)
                putExtra("height", mCaptureFullHeight)
                // When isBS is false the "activity" extra is simply absent from the forwarded
                // intent, rather than set to false.
                if (isBS) {
                    putExtra("activity", true)
                }
            }
            // Each start command sends a new start to ColorSnap with the latest extras.
            startService(colorIntent)
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * stopSelf leads to onDestroy, which unregisters this same receiver through ss; the cancel
     * then removes notification 2123 at once.
     */
    class SS(val service: ColorSnapService, val notificationManager: NotificationManager): BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
            service.stopSelf()
            notificationManager.cancel(2123)
        }
    }
}
