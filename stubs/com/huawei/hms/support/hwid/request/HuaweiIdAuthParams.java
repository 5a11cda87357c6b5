// Stand-in for HMS's com.huawei.hms.support.hwid.request.HuaweiIdAuthParams (served by no registry):
// what a HUAWEI ID sign-in asks for (tokens and scopes).
package com.huawei.hms.support.hwid.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HuaweiIdAuthParams {

    public static final HuaweiIdAuthParams DEFAULT_AUTH_REQUEST_PARAM =
            new HuaweiIdAuthParams(false, false, Collections.<Scope>emptyList());

    final boolean accessToken;
    final boolean idToken;
    final List<Scope> scopes;

    HuaweiIdAuthParams(boolean accessToken, boolean idToken, List<Scope> scopes) {
        this.accessToken = accessToken;
        this.idToken = idToken;
        this.scopes = new ArrayList<>(scopes);
    }
}
