package com.obtenor.paint.gson.user;

/**
 * Answer to principal/getCurUser: the signed-in account.
 */
public class UserInfo extends BaseResult {
    private LoginResult.ResultBean result;

    public LoginResult.ResultBean getResult() {
        return result;
    }

    public void setResult(LoginResult.ResultBean result) {
        this.result = result;
    }
}
