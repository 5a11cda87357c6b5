package com.obtenor.paint.gson.user;

/**
 * Body of beginOrder and sponsorOrderPayment.
 */
public class OrderParam {
    private String packageType = "";
    private int packageId;
    private String orderNo = "";

    public OrderParam() {
    }

    public OrderParam(String packageType, int packageId, String orderNo) {
        this.packageType = packageType;
        this.packageId = packageId;
        this.orderNo = orderNo;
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

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }
}
