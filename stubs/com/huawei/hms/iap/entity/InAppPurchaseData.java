// Stand-in for HMS IAP's com.huawei.hms.iap.entity.InAppPurchaseData (served by no registry): the
// fields of one purchase, read from its JSON.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    private final int consumptionState;
    private final long price;
    private final long purchaseTime;

    public InAppPurchaseData(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        purchaseToken = o.optString("purchaseToken");
        purchaseState = o.optInt("purchaseState", -1);
        consumptionState = o.optInt("consumptionState", 0);
        price = o.optLong("price", 0);
        purchaseTime = o.optLong("purchaseTime", 0);
    }

    public String getProductId() { return productId; }
    public String getPurchaseToken() { return purchaseToken; }
    public int getPurchaseState() { return purchaseState; }
    public int getConsumptionState() { return consumptionState; }
    public long getPrice() { return price; }
    public long getPurchaseTime() { return purchaseTime; }
}
