package com.obtenor.paint.gson.user;

import java.util.List;

/**
 * Answer to getApiPackageMonthList.
 */
public class GetMonthPackageResult extends BaseResult {
    private List<MonthPackageListResult.ResultBean> result;

    public List<MonthPackageListResult.ResultBean> getResult() {
        return result;
    }

    public void setResult(List<MonthPackageListResult.ResultBean> result) {
        this.result = result;
    }
}
