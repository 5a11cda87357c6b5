/*
 * Starts the ZentaLia service for any broadcast that reaches this receiver, since the intent's
 * action is never checked.
 */
package com.zentalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this,context, intent);
        XLog.dbg("Upnp boot");
        // From Android O the service must be started with startForegroundService. ZentaLia then
        // calls startForeground in its onCreate, which that API requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, ZentaLia.class));
        } else {
            context.startService(new Intent(context, ZentaLia.class));
        }
    }
}
