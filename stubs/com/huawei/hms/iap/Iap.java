// Stand-in for HMS IAP's com.huawei.hms.iap.Iap (served by no registry): entry point to the IapClient.
package com.huawei.hms.iap;

import android.content.Context;

public class Iap {
    public static IapClient getIapClient(Context context) {
        return new IapClient();
    }
}
