// Stand-in for HMS Push's com.huawei.hms.aaid.HmsInstanceId (served by no registry): push tokens come
// from HMS Core, which is not installed here, so getToken fails.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;

public class HmsInstanceId {

    /** HMS Core not available. */
    public static final int SERVICE_MISSING = 1;

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException(new Status(SERVICE_MISSING, "HMS Core not available"));
    }
}
