// Stand-in for HMS IAP's com.huawei.hms.iap.IapClient (served by no registry). Nothing has been bought:
// owned purchases are empty (a test may add some with setOwnedPurchasesForTest), and the calls that
// need a signed-in HUAWEI ID (product info, purchase, consume) fail with 60050, "not signed in".
package com.huawei.hms.iap;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

public class IapClient {

    /** HUAWEI ID not signed in. */
    public static final int NOT_SIGNED_IN = 60050;

    private static final List<String> ownedData = new ArrayList<>();
    private static final List<String> ownedSignatures = new ArrayList<>();

    /** For tests only: the purchases (InAppPurchaseData JSON and signature) the store reports. */
    public static synchronized void setOwnedPurchasesForTest(List<String> purchaseData, List<String> signatures) {
        ownedData.clear();
        ownedSignatures.clear();
        if (purchaseData != null) ownedData.addAll(purchaseData);
        if (signatures != null) ownedSignatures.addAll(signatures);
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        synchronized (IapClient.class) {
            return Task.forResult(new OwnedPurchasesResult(new ArrayList<>(ownedData), new ArrayList<>(ownedSignatures)));
        }
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        return Task.forException(notSignedIn());
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return Task.forException(notSignedIn());
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        return Task.forException(notSignedIn());
    }

    /** No purchase screen ran here, so every result says "not signed in". */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(android.content.Intent data) {
        return new PurchaseResultInfo(NOT_SIGNED_IN, null, null);
    }

    private static IapApiException notSignedIn() {
        return new IapApiException(new Status(NOT_SIGNED_IN, "not signed in"));
    }
}
