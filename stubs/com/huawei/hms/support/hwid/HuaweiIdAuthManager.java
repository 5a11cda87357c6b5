// Stand-in for HMS's com.huawei.hms.support.hwid.HuaweiIdAuthManager (served by no registry). Without
// HMS Core nobody is signed in: every sign-in result parses as a failure.
package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

public class HuaweiIdAuthManager {

    public static HuaweiIdAuthService getService(Activity activity, HuaweiIdAuthParams params) {
        return new HuaweiIdAuthService();
    }

    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        return Task.forException(new ApiException(new Status(Status.SIGN_IN_REQUIRED, "not signed in")));
    }
}
