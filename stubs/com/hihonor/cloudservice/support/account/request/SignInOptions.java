// Stand-in for Honor ID's com.hihonor.cloudservice.support.account.request.SignInOptions (served by no
// registry): what an Honor ID sign-in asks for.
package com.hihonor.cloudservice.support.account.request;

public class SignInOptions {

    public static final SignInOptions DEFAULT_AUTH_REQUEST_PARAM = new SignInOptions(null);

    final String clientId;

    SignInOptions(String clientId) {
        this.clientId = clientId;
    }
}
