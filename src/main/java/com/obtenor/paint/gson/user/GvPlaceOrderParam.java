package com.obtenor.paint.gson.user;

/**
 * Body of order/gv/api/placeOrder.
 */
public class GvPlaceOrderParam {
    private String mac = "";
    private String packageType = "";
    private int packageId;

    public GvPlaceOrderParam() {
    }

    public GvPlaceOrderParam(String mac, String packageType, int packageId) {
        this.mac = mac;
        this.packageType = packageType;
        this.packageId = packageId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }
}
