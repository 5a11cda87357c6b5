package com.obtenor.paint.gson.user;

import java.util.List;

/**
 * Answer to getOrderList.
 */
public class GetOrderListResult extends BaseResult {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * One page of orders.
     */
    public static class ResultBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public void setList(List<ListBean> list) {
            this.list = list;
        }

        /**
         * One order as listed.
         */
        public static class ListBean {
            private int id;
            private String orderSn = "";
            private String orderDesc = "";
            private String packageName = "";
            private String payableAmount = "";
            private String payTime = "";
            private String invoiceStatus = "";

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getOrderSn() {
                return orderSn;
            }

            public void setOrderSn(String orderSn) {
                this.orderSn = orderSn;
            }

            public String getOrderDesc() {
                return orderDesc;
            }

            public void setOrderDesc(String orderDesc) {
                this.orderDesc = orderDesc;
            }

            public String getPackageName() {
                return packageName;
            }

            public void setPackageName(String packageName) {
                this.packageName = packageName;
            }

            public String getPayableAmount() {
                return payableAmount;
            }

            public void setPayableAmount(String payableAmount) {
                this.payableAmount = payableAmount;
            }

            public String getPayTime() {
                return payTime;
            }

            public void setPayTime(String payTime) {
                this.payTime = payTime;
            }

            public String getInvoiceStatus() {
                return invoiceStatus;
            }

            public void setInvoiceStatus(String invoiceStatus) {
                this.invoiceStatus = invoiceStatus;
            }
        }
    }
}
