package com.obtenor.paint.gson.user;

import java.util.List;

/**
 * Answer to getApiUserPackageList: every package of the account.
 */
public class UserPackageInfoResult extends BaseResult {
    private List<UserPackageInfo.ResultBean> result;

    public List<UserPackageInfo.ResultBean> getResult() {
        return result;
    }

    public void setResult(List<UserPackageInfo.ResultBean> result) {
        this.result = result;
    }
}
