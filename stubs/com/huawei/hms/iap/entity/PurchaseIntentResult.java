// Stand-in for HMS IAP's com.huawei.hms.iap.entity.PurchaseIntentResult (served by no registry): the
// status whose resolution opens the payment screen.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {
    private final Status status;

    public PurchaseIntentResult(Status status) {
        this.status = status;
    }

    public Status getStatus() { return status; }
}
