package com.ralrino.sdk.data;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The pay session that the billing screen and GoolePayService share: accessToken is the order id,
 * userName the product id, userId the product name (its amount), sessionId "1" while a paid order
 * is not yet reported and "0" once it is, params the last report's form.
 */
public class SessionData {
    private static final SessionData instance = new SessionData();

    private String accessToken = "";
    private String userName = "";
    private String userId = "";
    private String sessionId = "";
    private List<NameValuePair> params;

    public static SessionData getInstance() {
        return instance;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<NameValuePair> getParams() {
        return params;
    }

    public void setParams(List<NameValuePair> params) {
        this.params = params;
    }
}
