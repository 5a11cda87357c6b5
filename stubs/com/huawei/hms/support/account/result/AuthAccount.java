// Stand-in for HMS Account Kit's com.huawei.hms.support.account.result.AuthAccount (served by no
// registry): a signed-in HUAWEI ID.
package com.huawei.hms.support.account.result;

public class AuthAccount {

    private final String unionId;
    private final String displayName;

    public AuthAccount(String unionId, String displayName) {
        this.unionId = unionId;
        this.displayName = displayName;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
