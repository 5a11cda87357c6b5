package com.obtenor.paint.gson.user;

/**
 * Body of applyInvoices.
 */
public class InvoiceParam {
    private String invoiceTitle = "";
    private String taxNumber = "";
    private String consignee = "";
    private String shippingAddress = "";
    private String shippingMobile = "";
    private String orderSns = "";

    public InvoiceParam() {
    }

    public InvoiceParam(String invoiceTitle, String taxNumber, String consignee, String shippingAddress, String shippingMobile, String orderSns) {
        this.invoiceTitle = invoiceTitle;
        this.taxNumber = taxNumber;
        this.consignee = consignee;
        this.shippingAddress = shippingAddress;
        this.shippingMobile = shippingMobile;
        this.orderSns = orderSns;
    }

    public String getInvoiceTitle() {
        return invoiceTitle;
    }

    public void setInvoiceTitle(String invoiceTitle) {
        this.invoiceTitle = invoiceTitle;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public String getConsignee() {
        return consignee;
    }

    public void setConsignee(String consignee) {
        this.consignee = consignee;
    }

    public String getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(String shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public String getShippingMobile() {
        return shippingMobile;
    }

    public void setShippingMobile(String shippingMobile) {
        this.shippingMobile = shippingMobile;
    }

    public String getOrderSns() {
        return orderSns;
    }

    public void setOrderSns(String orderSns) {
        this.orderSns = orderSns;
    }
}
