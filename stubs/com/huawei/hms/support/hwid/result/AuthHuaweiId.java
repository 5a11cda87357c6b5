// Stand-in for HMS's com.huawei.hms.support.hwid.result.AuthHuaweiId (served by no registry): a
// signed-in HUAWEI ID with its tokens.
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {

    private final String unionId;
    private final String accessToken;

    public AuthHuaweiId(String unionId, String accessToken) {
        this.unionId = unionId;
        this.accessToken = accessToken;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
