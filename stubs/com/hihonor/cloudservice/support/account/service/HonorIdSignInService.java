// Stand-in for Honor ID's com.hihonor.cloudservice.support.account.service.HonorIdSignInService (served
// by no registry). No Honor account service is installed here: the sign-in intent is answered by
// no activity, and a silent sign-in finds nobody signed in.
package com.hihonor.cloudservice.support.account.service;

import android.content.Intent;

import com.hihonor.cloudservice.support.account.HonorIdSignInManager;
import com.hihonor.cloudservice.support.account.result.SignInAccountInfo;
import com.hihonor.cloudservice.tasks.Task;

public class HonorIdSignInService {

    public Intent getSignInIntent() {
        return new Intent("com.hihonor.id.signIn");
    }

    public Task<SignInAccountInfo> silentSignIn() {
        return HonorIdSignInManager.notSignedIn();
    }
}
