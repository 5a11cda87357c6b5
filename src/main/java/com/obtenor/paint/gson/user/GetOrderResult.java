package com.obtenor.paint.gson.user;

/**
 * Answer to beginOrder: the order number of the new order.
 */
public class GetOrderResult extends BaseResult {
    private String result = "";

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
