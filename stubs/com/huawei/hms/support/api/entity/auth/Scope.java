// Stand-in for HMS's com.huawei.hms.support.api.entity.auth.Scope (served by no registry): one
// permission scope URI a sign-in asks for.
package com.huawei.hms.support.api.entity.auth;

public class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }
}
