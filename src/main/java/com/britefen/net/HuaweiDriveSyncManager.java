package com.britefen.net;

import android.app.Activity;

/**
 * Huawei Drive as the editor sets it up at start: the same drive as HuaweiAuthHelper, signed in
 * again through startAuth.
 */
public class HuaweiDriveSyncManager extends HuaweiAuthHelper {

    public static boolean isHuawei(String server) {
        return HuaweiAuthHelper.isHuaweiServer(server);
    }

    /** Asks for the Huawei ID sign-in again; the result is request 1902 of the activity. */
    public static void startAuth(Activity activity, HuaweiDriveSyncManager manager) {
        connect(activity, manager);
    }
}
