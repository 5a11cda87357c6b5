// Stand-in for HMS Account Kit's com.huawei.hms.support.account.request.AccountAuthParamsHelper (served
// by no registry): builds AccountAuthParams.
package com.huawei.hms.support.account.request;

public class AccountAuthParamsHelper {

    private boolean authorizationCode;

    public AccountAuthParamsHelper(AccountAuthParams params) {
        this.authorizationCode = params.authorizationCode;
    }

    public AccountAuthParamsHelper setAuthorizationCode() {
        authorizationCode = true;
        return this;
    }

    public AccountAuthParams createParams() {
        return new AccountAuthParams(authorizationCode);
    }
}
