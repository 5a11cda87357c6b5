/*
 * Logs each broadcast it receives after passing it to the analytics tracking helper. changeIcon
 * switches which of two components in a package is enabled.
 */
package com.obtenor.draw;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
        XLog.dbg("draw boot receiver");
    }

    /**
     * Disables one component and then enables the other. DONT_KILL_APP keeps the app's process
     * running through both changes.
     */
    public void changeIcon(Context context, String pkgStr, String unableAliasName, String enableAliasName){
        PackageManager pm = context.getPackageManager();
        ComponentName disable = new ComponentName(pkgStr, unableAliasName);
        pm.setComponentEnabledSetting(
                disable, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        ComponentName enable = new ComponentName(pkgStr, enableAliasName);
        pm.setComponentEnabledSetting(enable,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);
    }
}
