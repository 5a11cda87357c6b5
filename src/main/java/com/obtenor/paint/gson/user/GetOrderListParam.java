package com.obtenor.paint.gson.user;

/**
 * Body of getOrderList: the page asked for.
 */
public class GetOrderListParam {
    private int pageNum;
    private int pageSize;

    public GetOrderListParam() {
    }

    public GetOrderListParam(int pageNum, int pageSize) {
        this.pageNum = pageNum;
        this.pageSize = pageSize;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
