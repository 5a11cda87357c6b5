// Stand-in for HMS's com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper (served by no
// registry): builds HuaweiIdAuthParams.
package com.huawei.hms.support.hwid.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.List;

public class HuaweiIdAuthParamsHelper {

    private boolean accessToken;
    private boolean idToken;
    private List<Scope> scopes;

    public HuaweiIdAuthParamsHelper(HuaweiIdAuthParams params) {
        accessToken = params.accessToken;
        idToken = params.idToken;
        scopes = new ArrayList<>(params.scopes);
    }

    public HuaweiIdAuthParamsHelper setAccessToken() {
        accessToken = true;
        return this;
    }

    public HuaweiIdAuthParamsHelper setIdToken() {
        idToken = true;
        return this;
    }

    public HuaweiIdAuthParamsHelper setScopeList(List<Scope> scopeList) {
        scopes = new ArrayList<>(scopeList);
        return this;
    }

    public HuaweiIdAuthParams createParams() {
        return new HuaweiIdAuthParams(accessToken, idToken, scopes);
    }
}
