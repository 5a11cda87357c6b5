// Stand-in for HMS IAP's com.huawei.hms.iap.entity.PurchaseResultInfo (served by no registry): the
// outcome of the purchase screen.
package com.huawei.hms.iap.entity;

public class PurchaseResultInfo {
    private final int returnCode;
    private final String inAppPurchaseData;
    private final String inAppDataSignature;

    public PurchaseResultInfo(int returnCode, String inAppPurchaseData, String inAppDataSignature) {
        this.returnCode = returnCode;
        this.inAppPurchaseData = inAppPurchaseData;
        this.inAppDataSignature = inAppDataSignature;
    }

    public int getReturnCode() { return returnCode; }
    public String getInAppPurchaseData() { return inAppPurchaseData; }
    public String getInAppDataSignature() { return inAppDataSignature; }
}
