// Stand-in for HMS IAP's com.huawei.hms.iap.entity.ProductInfo (served by no registry): one product
// of the store.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private final String productId;
    private final String productName;
    private final String price;

    public ProductInfo(String productId, String productName, String price) {
        this.productId = productId;
        this.productName = productName;
        this.price = price;
    }

    public String getProductId() { return productId; }
    public String getProductName() { return productName; }
    public String getPrice() { return price; }
}
