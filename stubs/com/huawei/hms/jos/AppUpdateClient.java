// Stand-in for HMS JOS's com.huawei.hms.jos.AppUpdateClient (served by no registry): checks the HUAWEI
// AppGallery for a newer version. There is no AppGallery here, so a check finds nothing and calls
// nothing back.
package com.huawei.hms.jos;

import android.content.Context;

import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {

    public void checkAppUpdate(Context context, CheckUpdateCallBack callback) {
    }
}
