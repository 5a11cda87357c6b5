// Stand-in for HMS's com.huawei.hms.api.HuaweiApiAvailability (served by no registry): whether HMS Core
// is usable; it is not installed here, so the answer is SERVICE_MISSING (non-zero).
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
