package com.ralrino.sdk.util;

/**
 * Values that the SDK's tasks share: productId is the app id, signature the pay mode ("vm") and
 * orderNo the store-mode version ("v") from the server, productName and price the notice's content
 * and link, notifyUrl the stored session cookie, extra and callbackUrl the player's name and uuid.
 */
public class SdkParams {
    private static final SdkParams instance = new SdkParams();

    private String productId = "";
    private String signature = "";
    private String orderNo = "";
    private String productName = "";
    private String price = "";
    private String notifyUrl = "";
    private String extra = "";
    private String callbackUrl = "";

    public static SdkParams getInstance() {
        return instance;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
}
