// Stand-in for HMS JOS's com.huawei.hms.jos.JosApps (served by no registry): entry point to the
// AppUpdateClient.
package com.huawei.hms.jos;

import android.app.Activity;

public class JosApps {

    public static AppUpdateClient getAppUpdateClient(Activity activity) {
        return new AppUpdateClient();
    }
}
