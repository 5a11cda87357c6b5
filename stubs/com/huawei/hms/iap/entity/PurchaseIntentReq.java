// Stand-in for HMS IAP's com.huawei.hms.iap.entity.PurchaseIntentReq (served by no registry).
package com.huawei.hms.iap.entity;

public class PurchaseIntentReq {
    private String productId;
    private int priceType;
    private String developerPayload;
    private String reservedInfor;

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public int getPriceType() { return priceType; }
    public void setPriceType(int priceType) { this.priceType = priceType; }
    public String getDeveloperPayload() { return developerPayload; }
    public void setDeveloperPayload(String developerPayload) { this.developerPayload = developerPayload; }
    public String getReservedInfor() { return reservedInfor; }
    public void setReservedInfor(String reservedInfor) { this.reservedInfor = reservedInfor; }
}
