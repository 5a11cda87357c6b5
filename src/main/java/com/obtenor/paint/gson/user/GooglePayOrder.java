/*
 * Mutable request body that UserService.googlePay posts to the gg_pay order path. Callers fill it
 * through the setters before subscribing. The getters simply return the current field values.
 */
package com.obtenor.paint.gson.user;

public class GooglePayOrder {

    private String user = "";

    private String orderId = "";

    private Integer purchaseState = 0;

    private Long payTime = 0L;

    /**
     * Every field starts non-null, so an order sent without setPrice carries 39.0. The setters
     * accept null, and unboxing a nulled getter result throws NullPointerException.
     */
    private Double price = 39.0;

    public String getOrderId() {
        return orderId;
    }

    public Long getPayTime() {
        return payTime;
    }

    public Double getPrice() {
        return price;
    }

    public Integer getPurchaseState() {
        return purchaseState;
    }

    public String getUser() {
        return user;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPayTime(Long payTime) {
        this.payTime = payTime;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setPurchaseState(Integer purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
