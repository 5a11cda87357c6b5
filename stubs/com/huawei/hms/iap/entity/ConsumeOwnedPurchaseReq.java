// Stand-in for HMS IAP's com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq (served by no registry).
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseReq {
    private String purchaseToken;

    public String getPurchaseToken() { return purchaseToken; }
    public void setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; }
}
