/*
 * A single instance holds the order fields that the payment steps set and read in turn. All fields
 * start empty except params, which stays null until a report sets it.
 */
package com.ralrino.sdk.data;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The pay session that the billing screen and GoolePayService share: the order id, the product id
 * and its name (its amount), reportPending "1" while a paid order is not yet reported and "0" once
 * it is, and params the last report's form.
 */
public class SessionData {
    /**
     * Made when the class loads, so getInstance needs no locking.
     */
    private static final SessionData instance = new SessionData();

    private String orderId = "";
    private String productId = "";
    private String productName = "";
    private String reportPending = "";
    /**
     * Stored as given: setParams keeps the caller's list itself.
     */
    private List<NameValuePair> params;

    public static SessionData getInstance() {
        return instance;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getReportPending() {
        return reportPending;
    }

    /**
     * Nothing here limits the value to its two flags, and the empty string is the start state.
     */
    public void setReportPending(String reportPending) {
        this.reportPending = reportPending;
    }

    public List<NameValuePair> getParams() {
        return params;
    }

    public void setParams(List<NameValuePair> params) {
        this.params = params;
    }
}
