// Stand-in for HMS Analytics' com.huawei.hms.analytics.HiAnalytics (served by no registry): entry
// point to the HiAnalyticsInstance.
package com.huawei.hms.analytics;

import android.content.Context;

public class HiAnalytics {

    private static final HiAnalyticsInstance INSTANCE = new HiAnalyticsInstance();

    public static HiAnalyticsInstance getInstance(Context context) {
        return INSTANCE;
    }
}
