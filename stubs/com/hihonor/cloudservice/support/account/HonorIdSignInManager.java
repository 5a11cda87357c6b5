// Stand-in for Honor ID's com.hihonor.cloudservice.support.account.HonorIdSignInManager (served by no
// registry). Nobody is signed in: every sign-in result parses as a failure.
package com.hihonor.cloudservice.support.account;

import android.app.Activity;
import android.content.Intent;

import com.hihonor.cloudservice.common.ApiException;
import com.hihonor.cloudservice.support.account.request.SignInOptions;
import com.hihonor.cloudservice.support.account.result.SignInAccountInfo;
import com.hihonor.cloudservice.support.account.service.HonorIdSignInService;
import com.hihonor.cloudservice.tasks.Task;

public class HonorIdSignInManager {

    /** Status of "no Honor account signed in". */
    public static final int SIGN_IN_REQUIRED = 2001;

    public static HonorIdSignInService getService(Activity activity, SignInOptions options) {
        return new HonorIdSignInService();
    }

    public static Task<SignInAccountInfo> parseAuthResultFromIntent(int resultCode, Intent data) {
        return notSignedIn();
    }

    public static Task<SignInAccountInfo> notSignedIn() {
        return Task.forException(new ApiException(SIGN_IN_REQUIRED, "not signed in"));
    }
}
