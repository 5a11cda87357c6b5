// Stand-in for HMS Account Kit's com.huawei.hms.support.account.request.AccountAuthParams (served by
// no registry): what a HUAWEI ID sign-in asks for.
package com.huawei.hms.support.account.request;

public class AccountAuthParams {

    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams(false);

    final boolean authorizationCode;

    AccountAuthParams(boolean authorizationCode) {
        this.authorizationCode = authorizationCode;
    }
}
