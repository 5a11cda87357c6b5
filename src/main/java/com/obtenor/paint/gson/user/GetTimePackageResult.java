package com.obtenor.paint.gson.user;

import java.util.List;

/**
 * Answer to getApiPackageTimeList.
 */
public class GetTimePackageResult extends BaseResult {
    private List<TimePackageListResult.ResultBean> result;

    public List<TimePackageListResult.ResultBean> getResult() {
        return result;
    }

    public void setResult(List<TimePackageListResult.ResultBean> result) {
        this.result = result;
    }
}
