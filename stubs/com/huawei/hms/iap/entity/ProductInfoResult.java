// Stand-in for HMS IAP's com.huawei.hms.iap.entity.ProductInfoResult (served by no registry).
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoResult {
    private final List<ProductInfo> productInfoList;

    public ProductInfoResult(List<ProductInfo> productInfoList) {
        this.productInfoList = productInfoList;
    }

    public List<ProductInfo> getProductInfoList() { return productInfoList; }
}
