/*
 * Builds every endpoint by appending a path to one base. The base is read once from a system
 * property when the class loads, so the property must be set before first use.
 */
package com.ralrino.sdk.data;

/**
 * The SDK server's addresses, all under one base: the setting (system property) "ralrino.server".
 */
public class ServerUrls {
    // the package name, set by RalriNo.Init; MsgReceiver's tags start with it
    public static String prefix = "";

    /**
     * The base must end with a slash, because the paths below are appended without one.
     */
    public static final String base = System.getProperty("ralrino.server", "http://localhost:18765/");

    /**
     * These fields are not final, so each address can still be reassigned on its own.
     */
    public static String apiUrl = base + "api/";
    public static String passportUrl = base + "passport";
    public static String signinUrl = base + "signin";
    public static String signupUrl = base + "signup";
    public static String signoutUrl = base + "signout";
    public static String tryPlayUrl = base + "tryplay";
    public static String facebookInfoUrl = base + "facebook-info";
    public static String versionUrl = base + "version";
    public static String svmUrl = base + "svm";
    public static String createOrderAltUrl = base + "order/create";
    public static String orderIdUrl = base + "order/id";
    public static String payUrl = base + "pay";
    public static String googlePlayNotifyUrl = base + "notify/googleplay";
}
