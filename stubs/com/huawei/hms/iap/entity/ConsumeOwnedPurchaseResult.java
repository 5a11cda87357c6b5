// Stand-in for HMS IAP's com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult (served by no registry).
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
