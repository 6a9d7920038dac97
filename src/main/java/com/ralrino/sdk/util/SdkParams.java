/*
 * One instance holds strings that the SDK's tasks write and later read. Every field starts as an
 * empty string, so a reader sees empty text, never null, until a setter runs.
 */
package com.ralrino.sdk.util;

/**
 * Values that the SDK's tasks share: the app id, the pay mode ("vm") and the store-mode version
 * ("v") from the server, the notice's content and link, the stored session cookie, and the
 * player's name and uuid.
 */
public class SdkParams {
    /**
     * Made when the class loads, so every caller gets the same object without locking.
     */
    private static final SdkParams instance = new SdkParams();

    private String appId = "";
    /**
     * The tests set this to empty before Init and then wait until it equals the server's mode, so
     * a match shows that Init's poll has come back.
     */
    private String payMode = "";
    private String payVersion = "";
    private String noticeContent = "";
    private String noticeHref = "";
    private String sessionCookie = "";
    private String userName = "";
    private String uuid = "";

    public static SdkParams getInstance() {
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPayMode() {
        return payMode;
    }

    public void setPayMode(String payMode) {
        this.payMode = payMode;
    }

    public String getPayVersion() {
        return payVersion;
    }

    public void setPayVersion(String payVersion) {
        this.payVersion = payVersion;
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public void setNoticeContent(String noticeContent) {
        this.noticeContent = noticeContent;
    }

    public void setNoticeHref(String noticeHref) {
        this.noticeHref = noticeHref;
    }

    public void setSessionCookie(String sessionCookie) {
        this.sessionCookie = sessionCookie;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
