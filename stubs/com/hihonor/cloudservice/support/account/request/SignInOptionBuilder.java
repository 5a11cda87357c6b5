// Stand-in for Honor ID's com.hihonor.cloudservice.support.account.request.SignInOptionBuilder (served
// by no registry): builds SignInOptions.
package com.hihonor.cloudservice.support.account.request;

public class SignInOptionBuilder {

    private String clientId;

    public SignInOptionBuilder(SignInOptions options) {
        this.clientId = options.clientId;
    }

    public SignInOptionBuilder setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public SignInOptions createParams() {
        return new SignInOptions(clientId);
    }
}
