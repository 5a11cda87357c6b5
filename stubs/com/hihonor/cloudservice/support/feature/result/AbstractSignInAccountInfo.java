// Stand-in for Honor ID's com.hihonor.cloudservice.support.feature.result.AbstractSignInAccountInfo
// (served by no registry): the identity of a signed-in Honor account.
package com.hihonor.cloudservice.support.feature.result;

public abstract class AbstractSignInAccountInfo {

    private final String openId;
    private final String displayName;

    protected AbstractSignInAccountInfo(String openId, String displayName) {
        this.openId = openId;
        this.displayName = displayName;
    }

    public String getOpenId() {
        return openId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
