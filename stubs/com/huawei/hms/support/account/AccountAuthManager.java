// Stand-in for HMS Account Kit's com.huawei.hms.support.account.AccountAuthManager (served by no
// registry). Without HMS Core nobody is signed in: every sign-in result parses as a failure.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.feature.service.AuthService;

public class AccountAuthManager {

    public static AuthService getService(Activity activity, AccountAuthParams params) {
        return new AuthService();
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        return Task.forException(new ApiException(new Status(Status.SIGN_IN_REQUIRED, "not signed in")));
    }
}
