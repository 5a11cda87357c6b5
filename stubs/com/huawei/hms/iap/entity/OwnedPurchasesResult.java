// Stand-in for HMS IAP's com.huawei.hms.iap.entity.OwnedPurchasesResult (served by no registry): the
// owned purchases as InAppPurchaseData JSON strings with their signatures, index for index.
package com.huawei.hms.iap.entity;

import java.util.List;

public class OwnedPurchasesResult {
    private final List<String> inAppPurchaseDataList;
    private final List<String> inAppSignature;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList, List<String> inAppSignature) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
        this.inAppSignature = inAppSignature;
    }

    public List<String> getInAppPurchaseDataList() { return inAppPurchaseDataList; }
    public List<String> getInAppSignature() { return inAppSignature; }
}
