package com.obtenor.draw.file.reciever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

class NotificationReceiver : BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
        // Relays any broadcast it gets as the fixed action "com.britefen.note_capture", with none of
        // the incoming extras.
        context.sendBroadcast(Intent("com.britefen.note_capture"))
    }
}
