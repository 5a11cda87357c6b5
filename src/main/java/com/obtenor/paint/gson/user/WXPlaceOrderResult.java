package com.obtenor.paint.gson.user;

/**
 * Answer to sponsorOrderPayment.
 */
public class WXPlaceOrderResult extends BaseResult {
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * Pay data of the placed order.
     */
    public static class ResultBean {
        private DataBean data;

        public DataBean getData() {
            return data;
        }

        public void setData(DataBean data) {
            this.data = data;
        }

        /**
         * WeChat pay data and the order.
         */
        public static class DataBean {
            private String partnerId = "";
            private String prepayId = "";
            private String codeUrl = "";
            private String price = "";
            private OrderDataBean orderData;

            public String getPartnerId() {
                return partnerId;
            }

            public void setPartnerId(String partnerId) {
                this.partnerId = partnerId;
            }

            public String getPrepayId() {
                return prepayId;
            }

            public void setPrepayId(String prepayId) {
                this.prepayId = prepayId;
            }

            public String getCodeUrl() {
                return codeUrl;
            }

            public void setCodeUrl(String codeUrl) {
                this.codeUrl = codeUrl;
            }

            public String getPrice() {
                return price;
            }

            public void setPrice(String price) {
                this.price = price;
            }

            public OrderDataBean getOrderData() {
                return orderData;
            }

            public void setOrderData(OrderDataBean orderData) {
                this.orderData = orderData;
            }

            /**
             * The order the payment belongs to.
             */
            public static class OrderDataBean {
                private String orderNo = "";

                public String getOrderNo() {
                    return orderNo;
                }

                public void setOrderNo(String orderNo) {
                    this.orderNo = orderNo;
                }
            }
        }
    }
}
