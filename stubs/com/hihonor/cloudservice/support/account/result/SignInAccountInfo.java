// Stand-in for Honor ID's com.hihonor.cloudservice.support.account.result.SignInAccountInfo (served by
// no registry): a signed-in Honor account.
package com.hihonor.cloudservice.support.account.result;

import com.hihonor.cloudservice.support.feature.result.AbstractSignInAccountInfo;

public class SignInAccountInfo extends AbstractSignInAccountInfo {
    public SignInAccountInfo(String openId, String displayName) {
        super(openId, displayName);
    }
}
