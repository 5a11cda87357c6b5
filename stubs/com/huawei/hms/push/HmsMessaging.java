// Stand-in for HMS Push's com.huawei.hms.push.HmsMessaging (served by no registry): push settings;
// nothing is sent anywhere, the auto-init flag is only held in memory.
package com.huawei.hms.push;

import android.content.Context;

public class HmsMessaging {

    private static final HmsMessaging INSTANCE = new HmsMessaging();
    private boolean autoInitEnabled;

    public static HmsMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
