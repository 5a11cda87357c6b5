// Stand-in for HMS update SDK's com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack (served by
// no registry): answers of an app-update check.
package com.huawei.updatesdk.service.otaupdate;

import android.content.Intent;

public interface CheckUpdateCallBack {
    void onUpdateInfo(Intent intent);

    void onMarketInstallInfo(Intent intent);

    void onMarketStoreError(int responseCode);

    void onUpdateStoreError(int responseCode);
}
