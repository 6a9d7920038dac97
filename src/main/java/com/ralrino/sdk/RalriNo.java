/*
 * Provides static entry points for an Android game SDK that cover startup, login, logout, payment,
 * notices and ad tracking. Each public call stores its context and callback in shared static
 * fields, then does its network work on a new thread. Worker threads report back by setting fields
 * such as message, orderId or intent and then posting numbered messages to mHandler, which does
 * the UI work (toasts, dialogs, starting activities). Login, logout and order state is kept in the
 * "info" SharedPreferences, mainly under "cookie", "token" and "uuid". Init must run first,
 * because it sets appId and context and starts the version poll that decides the payment path.
 */
package com.ralrino.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.ralrino.backend.MsgReceiver;
import com.ralrino.e.HttpClientHelper;
import com.ralrino.sdk.data.InstallationId;
import com.ralrino.sdk.data.ServerUrls;
import com.ralrino.sdk.data.SessionData;
import com.ralrino.sdk.util.SdkParams;
import com.ralrino.sdk.util.StringResources;
import com.ralrino.sdk.view.LoginActivity;
import com.ralrino.sdk.view.PayActivity;
import com.ralrino.sign.AltParamSigner;
import com.ralrino.sign.ParamSigner;
import com.ralrino.threepart.ThreePartPayAdapter;
import com.ralrino.threepart.config.PaymentConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the SDK holds one global state: the latest context, callbacks and
 * product details each call overwrites.
 */
public class RalriNo {

    /**
     * Callbacks passed in by the host app; login and logout callbacks are invoked on worker
     * threads, not the main thread.
     */
    public static IUGamePay mIPay;
    public static ILogin iLogin;
    public static ILogout iLogout;
    public static IAdSts iAdSts;
    static TelephonyManager telephonyManager = null;
    public static Context context;

    /**
     * Sent as device_type in the signed login, notice and order parameters; nothing in this class
     * changes it.
     */
    static String deviceType = "0";
    public static String uid = "";
    static String userName = "";
    static String productId = "";
    static String extInfo = "";
    static String productPrice = "";
    static String productName = "";
    public static String appId = "";
    static String versionName = "";
    public static String loginUrl = "";
    public static String public_Key = "";
    public static String device_Id = "";
    // 服务器返回的提示信息
    static String message = "";
    /**
     * Written by CreateOrderTask or PayOrderTask; message 14 reads it to pass the order to
     * ThreePartPayAdapter.
     */
    public static String orderId; // 订单号
    static String payUrl;
    /**
     * Built by PayOrderTask on a worker thread and started by handler case 13 on the handler's
     * thread.
     */
    public static Intent intent;
    /**
     * Notice state: 1 when the notice request reports failure, 2 for text only, 3 when there is
     * also a link to open; 0 until a notice loads.
     */
    static int noticeType = 0;
    static String noticeUrl = "";
    public static String FB_ID;

    /**
     * Blocks a second startPay for 3000 ms; only the timer in startPay clears it, not the end of
     * an order.
     */
    private static boolean paying = false;


    /**
     *初始化sdk
     * @param context
     * @param productCode
     */
    public static void Init(Context context, String productCode) {

        // context must be assigned before getVersionName runs below, because that method reads the
        // static context.
        SharedPreferences sharedPreferences = context.getSharedPreferences("info", context.MODE_PRIVATE);
        ServerUrls.prefix = context.getPackageName();

        // appId is stored in three places (static field, preferences and SdkParams), because
        // different tasks read different ones.
        RalriNo.appId = productCode;
        RalriNo.context = context;
        // The instance is not kept; the same construction is repeated in startLogin before
        // HttpClientHelper's static calls are used.
        new HttpClientHelper(context);
        sharedPreferences.edit().putString("appid", productCode).commit();
        SdkParams.getInstance().setAppId(productCode);

        Log.d("MoreFun", "SDK初始化成功");
        // The result is sent as "version" with the notice and login requests, so it must be set
        // before those threads build their URLs.
        versionName = getVersionName();


        sharedPreferences.edit().putString("appid", RalriNo.appId).commit();
        // Creates the cookie sync instance before any CookieManager use; handler cases 1 and 2
        // also create it before clearing cookies.
        CookieSyncManager.createInstance(RalriNo.context);
        // Notice loading and version polling run at the same time, each on its own thread, so Init
        // returns at once.
        new Thread(new NoticeLoader()).start();
        new Thread(new VersionPoller()).start();
    }

    /**
     * Runs as a Runnable inside a new Thread; it stores the server's pay mode and pay version,
     * which checkOrder later uses to choose the payment path.
     */
    static class VersionPoller extends Thread {
        @Override
        public void run() {
            // Retries once per second until a request succeeds, so a server that never answers
            // with "success" keeps this thread looping for the life of the process.
            while (fetchVersionStatus() != 0) {
                SystemClock.sleep(1000);
            }
        }

        private int fetchVersionStatus() {
            // Stays at -1 for an empty reply, a non-success status or a parse failure, and each of
            // those makes run() try again.
            int status = -1;
            // The comparator is plain String.compareTo, so keys iterate in ascending order; for
            // example app_id, device_id, device_type, version ('i' sorts before 't').
            Map<String, String> map = new TreeMap<String, String>(
                    new Comparator<String>() {
                        public int compare(String obj1, String obj2) {
                            return compareStrings(obj1, obj2);
                        }

                        public int compareStrings(String str1, String str2) {
                            return str1.compareTo(str2);
                        }
                    });
            map.put("app_id", RalriNo.appId);
            // Only app_id is signed here, and the same signature goes into the query string below.
            String sign = ParamSigner.sign(map);

            String url = ServerUrls.versionUrl + "?app_id=" + RalriNo.appId + "&signature=" + sign;
            String result = HttpClientHelper.getPlain(url);
            try {
                // An empty or null reply is treated like a failure, not an exception.
                if (result != null && !result.equals("")) {
                    JSONObject json = new JSONObject(result);
                    String status_string = json.getString("status");
                    if (status_string.equals("success")) {
                        String mode = json.getJSONObject("data").getString("vm");
                        String version = json.getJSONObject("data").getString("v");
                        // Mode comes from "vm" and version from "v" under "data"; checkOrder
                        // compares them with "on" and the app's versionName.
                        SdkParams.getInstance().setPayMode(mode);
                        SdkParams.getInstance().setPayVersion(version);
                        status = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return status;
        }
    }


    /**
     * Fetches the notice and picks a dialog layout from the screen shape, then hands off to
     * mHandler because dialogs must be shown on the handler's thread.
     */
    static class NoticeLoader implements Runnable {

        @Override
        public void run() {
            try {
                int width;
                int height;

                // The cast needs context to be an Activity; otherwise the exception is caught
                // below and message 5 shows a network-error toast.
                WindowManager wm = ((Activity) context).getWindowManager();
                width = wm.getDefaultDisplay().getWidth();
                height = wm.getDefaultDisplay().getHeight();
                String url = ServerUrls.apiUrl + "notice";

                // device_type is fixed to "0" here, not taken from deviceType, and this request
                // carries no signature.
                url = url + "?device_type=" + "0" + "&app_id=" + SdkParams.getInstance().getAppId() + "&version=" + versionName;

                String result = HttpClientHelper.getPlain(url);
                if (result != null && !result.equals("")) {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    // On failure only noticeType changes and no dialog is posted.
                    if (status.equals("failure")) {
                        noticeType = 1;
                    } else {
                        String msg = json.getJSONObject("data").getString("content");
                        SdkParams.getInstance().setNoticeContent(msg);
                        noticeType = 2;
                        // An empty "href" keeps type 2 (text only); a non-empty one sets type 3,
                        // so the OK button opens that link.
                        if (!(json.getJSONObject("data").getString("href").equals(""))) {
                            noticeUrl = json.getJSONObject("data").getString("href");
                            SdkParams.getInstance().setNoticeHref(noticeUrl);
                            noticeType = 3;

                        }
                        // Landscape (width greater than height) posts 4 for showAlertDialog1;
                        // portrait or square posts 3 for showAlertDialog. For example, 1920x1080
                        // posts 4.
                        if (width > height) {
                            RalriNo.mHandler.sendEmptyMessage(4);
                        } else {
                            RalriNo.mHandler.sendEmptyMessage(3);
                        }

                    }
                }
            } catch (Exception e) {
                // Any failure, including JSON keys missing from the reply, ends up as the same
                // network-error toast.
                RalriNo.mHandler.sendEmptyMessage(5);
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * 开启登录方法
     *
     * @param ctx
     * @param mILogin
     */

    public static void startLogin(Context ctx, ILogin mILogin) {
        // The context and callback are stored before any branch, so AutoLoginTask and the handler
        // use this caller's context.
        context = ctx;
        iLogin = mILogin;

        // device_Id is replaced only with a non-empty installation id; otherwise it keeps its
        // previous value, which starts as "".
        if (!InstallationId.getInstallationId(context).equals("")) {
            device_Id = InstallationId.getInstallationId(context);
        }

        SharedPreferences sharedpreferences = context.getSharedPreferences("info", context.MODE_PRIVATE);
        // A stored session cookie decides the path: none opens the web login page, and one present
        // tries a silent auto-login.
        String sessionidString = sharedpreferences.getString("cookie", "");
        SdkParams.getInstance().setSessionCookie(sessionidString);
        if (sessionidString.equals("")) {
            new HttpClientHelper(context);
            Log.d("魔方登陆", "魔方登陆");
            Intent intent = new Intent(context, LoginActivity.class);

            // Sorted keys give the signer app_id, device_id, device_type, version in that order,
            // matching the order of the query string built below.
            Map<String, String> params = new TreeMap<String, String>(
                    new Comparator<String>() {
                        public int compare(String obj1, String obj2) {
                            return compareStrings(obj1, obj2);
                        }

                        public int compareStrings(String str1, String str2) {
                            return str1.compareTo(str2);
                        }
                    });

            params.put("app_id", SdkParams.getInstance().getAppId());
            params.put("device_type", deviceType);
            params.put("device_id", device_Id);
            params.put("version", versionName);
            String sign = ParamSigner.sign(params);

            // The same signed URL is passed to LoginActivity as the "url" extra and kept in
            // loginUrl; the values are not URL-encoded.
            intent.putExtra("url", ServerUrls.passportUrl + "?app_id=" + SdkParams.getInstance().getAppId() + "&device_type=" + deviceType + "&device_id=" + device_Id + "&version=" + versionName + "&signature=" + sign);
            loginUrl = ServerUrls.passportUrl + "?app_id=" + SdkParams.getInstance().getAppId() + "&device_type=" + deviceType + "&device_id=" + device_Id + "&version=" + versionName + "&signature=" + sign;
            Log.d("Morefun Login", ServerUrls.passportUrl + "?app_id=" + SdkParams.getInstance().getAppId() + "&device_type=" + deviceType + "&device_id=" + device_Id + "&version=" + versionName + "&signature=" + sign);
            context.startActivity(intent);
        } else {
            // Auto-login reports success through iLogin on a worker thread, or shows a toast via
            // mHandler.
            autoLogin();
        }

    }

    //自动登录
    public static void autoLogin() {
        // Each call starts a new thread and nothing stops two auto-logins from running at once.
        new Thread(new AutoLoginTask()).start();
    }

    static class AutoLoginTask implements Runnable {
        @Override
        public void run() {
            String signInfo = "";
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences("info", context.MODE_PRIVATE);

                // Requests the base API URL; the server is expected to tell from the stored
                // session who is logged in.
                String result = HttpClientHelper.getBody(ServerUrls.apiUrl);
                if (result.equals("error") || result == null) {
                    RalriNo.Logout1();

                } else {

                    if (result != null || !result.equals("")) {
                        JSONObject json = new JSONObject(result);
                        String status = json.getString("status");
                        // Stored before any branch, so a later message 9 toasts this server text.
                        RalriNo.message = json.getString("message");
                        if (status.equals("success")) {
                            String accountStatus = json.getJSONObject("data").getString("account_status");
                            RalriNo.message = json.getString("message");
                            if (accountStatus.equals("active")) {
                                String uuid = json.getJSONObject("data").getString("uuid");
                                String token = json.getJSONObject("data").getString("token");
                                String userName = json.getJSONObject("data").getString("username");
                                String platform = json.getJSONObject("data").getString("platform");
                                String from = json.getJSONObject("data").getString("from");
                                String signature = json.getJSONObject("data").getString("signature");
                                String wallet = json.getJSONObject("data").getString("wallet");
                                // All seven data fields that are copied into this map are
                                // re-signed locally and compared with the server's "signature" to
                                // check the reply.
                                Map<String, String> map = new TreeMap<String, String>(
                                        new Comparator<String>() {
                                            public int compare(String obj1, String obj2) {
                                                return compareStrings(obj1, obj2);
                                            }

                                            public int compareStrings(String str1, String str2) {
                                                return str1.compareTo(str2);
                                            }
                                        });
                                map.put("platform", platform);
                                map.put("username", userName);
                                map.put("token", token);
                                map.put("uuid", uuid);
                                map.put("from", from);
                                map.put("account_status", accountStatus);

                                map.put("wallet", wallet);


                                String mysign = ParamSigner.sign(map);
                                // Only when this check passes are the user's details stored and
                                // the host told; if it fails, no callback, toast or storage
                                // happens.
                                if (signature.equals(mysign) || signature.endsWith(mysign)) {
                                    Log.d("TAG", "签名验证通过");
                                    RalriNo.userName = userName;
                                    SdkParams.getInstance().setUserName(userName);
                                    SdkParams.getInstance().setUuid(uuid);
                                    // Posts the welcome message, which reads RalriNo.userName;
                                    // that field is set just above so it is ready when the handler
                                    // runs.
                                    RalriNo.mHandler.sendEmptyMessage(8);
                                    // Saving token and uuid here is what later lets checkOrder and
                                    // the order tasks proceed, since they read them from
                                    // preferences.
                                    sharedPreferences.edit().putString("uuid", uuid).commit();
                                    sharedPreferences.edit().putString("token", token).commit();
                                    JSONObject sendMsg = new JSONObject();
                                    sendMsg.put("status", status);
                                    sendMsg.put("token", token);
                                    sendMsg.put("uuid", uuid);
                                    // A second, sorted map of uuid, status and token is signed
                                    // with AltParamSigner, a different signer from the one used
                                    // for the server check.
                                    Map<String, String> mapAutoLogin = new TreeMap<String, String>(
                                            new Comparator<String>() {
                                                public int compare(String obj1, String obj2) {
                                                    return compareStrings(obj1, obj2);
                                                }

                                                public int compareStrings(String str1, String str2) {
                                                    return str1.compareTo(str2);
                                                }
                                            });
                                    mapAutoLogin.put("uuid", uuid);
                                    mapAutoLogin.put("token", token);
                                    mapAutoLogin.put("status", status);
                                    signInfo = AltParamSigner.sign(mapAutoLogin);
                                    // The key is spelled "singnature", and the host's login
                                    // callback receives it under that name.
                                    sendMsg.put("singnature", signInfo);
                                    String msg = sendMsg.toString();
                                    // Runs on this worker thread, so a host that touches UI in
                                    // onLoginSuccess must switch threads itself.
                                    RalriNo.iLogin.onLoginSuccess(msg);

                                    // Login analytics are sent only after the host callback
                                    // returns without throwing.
                                    Map<String, Object> eventValue = new HashMap<String, Object>();
                                    eventValue.put("AP_LOGIN", "af_login");
                                    eventValue.put("af_customer_user_id", uuid);
                                    AppsFlyerLib.getInstance().trackEvent(context, "af_login", eventValue);

                                    AppEventsLogger logger = AppEventsLogger.newLogger(RalriNo.context);
                                    logger.logEvent("Login");

                                }
                            } else {
                                // An account that is not "active" gets the server message as a
                                // toast and no callback.
                                RalriNo.mHandler.sendEmptyMessage(9);
                            }
                        } else {
                            // A non-success status also toasts the server message; RalriNo.message
                            // was set above from the same reply.
                            RalriNo.mHandler.sendEmptyMessage(9);
                        }
                    }

                }

            } catch (Exception e) {
                // Parse errors and missing keys are reported as a network error, and iLogin is not
                // called.
                RalriNo.mHandler.sendEmptyMessage(5);
                e.printStackTrace();
                return;
            }
        }
    }


    /**
     * 退出账号
     *
     * @param ctx
     * @param mILogout
     */

    public static void Logout(Context ctx, ILogout mILogout) {

        // ctx is not stored, so LogoutCallbackTask uses whatever context an earlier call left in
        // RalriNo.context.
        iLogout = mILogout;
        new Thread(new LogoutCallbackTask()).start();

    }

    //退出请求
    public static void Logout1() {

        // Used after a failed auto-login; unlike Logout it has no callback and shows no toast on
        // success.
        new Thread(new LogoutRequestTask()).start();

    }


    static class LogoutCallbackTask implements Runnable {

        @Override
        public void run() {
            try {
                // The helper's name says it also drops the HTTP session; its reply is parsed as
                // JSON below.
                String result = HttpClientHelper.getAndClearSession(ServerUrls.signoutUrl);
                SharedPreferences sharedpreferences = context.getSharedPreferences("info", context.MODE_PRIVATE);
                if (result.equals("") && result.equals(null)) {
                    RalriNo.mHandler.sendEmptyMessage(9);
                } else {
                    JSONObject json = new JSONObject(result);
                    String msg = json.toString();
                    String status = json.getString("status");
                    RalriNo.message = json.getString("message");
                    if (status.equals("success")) {
                        // Message 9 toasts the server text, then message 2 clears WebView cookies
                        // so the login page starts with no session.
                        RalriNo.mHandler.sendEmptyMessage(9);
                        RalriNo.mHandler.sendEmptyMessage(2);
                        // The host receives the raw server JSON on this worker thread, before the
                        // preferences below are cleared.
                        RalriNo.iLogout.onLogout(msg);
                        // Clearing "cookie" makes the next startLogin open LoginActivity instead
                        // of auto-login; token and uuid are cleared so checkOrder refuses to pay.
                        sharedpreferences.edit().putString("token", "").commit();
                        sharedpreferences.edit().putString("uuid", "").commit();
                        sharedpreferences.edit().putString("rCookie", "").commit();
                        sharedpreferences.edit().putString("cookie", "").commit();

                    }

                }

            } catch (Exception e) {

                RalriNo.mHandler.sendEmptyMessage(5);
                e.printStackTrace();
                return;
            }
        }
    }

    static class LogoutRequestTask implements Runnable {

        @Override
        public void run() {
            try {

                // Same sign-out request as Logout, but it runs without a callback.
                String result = HttpClientHelper.getAndClearSession(ServerUrls.signoutUrl);
                SharedPreferences sharedpreferences = context.getSharedPreferences("info", context.MODE_PRIVATE);

                if (result != null && !result.equals("")) {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    if (status.equals("success")) {

                        // Only token and uuid are cleared; the stored cookie is kept.
                        sharedpreferences.edit().putString("token", "").commit();
                        sharedpreferences.edit().putString("uuid", "").commit();

                    }

                }

            } catch (Exception e) {

                // Failures still show the network-error toast, even though this task has no
                // success toast.
                RalriNo.mHandler.sendEmptyMessage(5);
                e.printStackTrace();
                return;
            }
        }
    }


    /**
     * 发起支付
     *
     * @param context
     * @param mIPay
     */
    public static void startPay(Context context, String productId, String productPrice, String productName, String extInfo, IUGamePay mIPay) {

        // All order inputs go into static fields that checkOrder and the order tasks read later on
        // other threads.
        RalriNo.context = context;
        RalriNo.mIPay = mIPay;
        RalriNo.productId = productId;
        RalriNo.productPrice = productPrice;
        RalriNo.productName = productName;
        RalriNo.extInfo = extInfo;
        // Worked example: a call at 0 s goes through, a call at 1 s gets the "paycount" toast
        // (message 12), and a call at 3.5 s goes through again.
        if (paying) {
            Log.d("RalriNo", " pay dealing ");
            RalriNo.mHandler.sendEmptyMessage(12);
            return;
        } else {
            // The flag is set before the timer is scheduled, so a repeat call on the same thread
            // sees it at once.
            paying = true;
            Timer timer = new Timer();
            // The Timer starts its own thread; the task clears the flag after 3000 ms and cancels
            // the timer so that thread ends.
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   Log.d("RalriNo", " pay Timer cancel ");
                                   paying = false;
                                   timer.cancel();
                               }
                           }
                    , 3000);
        }

        // Runs on the caller's thread, so the preference reads and asset read in checkOrder happen
        // there too.
        checkOrder();
    }

    /**
     * 检查服务器 该app及用户情况
     */
    public static void checkOrder() {
        // Product details and a pending-report flag are recorded before the token check, so they
        // are set even when payment is refused.
        SessionData.getInstance().setProductId(productId);
        SessionData.getInstance().setProductName(productName);
        SessionData.getInstance().setReportPending("1");
        SharedPreferences sharedPreferences = context.getSharedPreferences("info", context.MODE_PRIVATE);
        // Read from the app's assets on each payment; stored under "pub_key" so other code can
        // read it from preferences.
        public_Key = readPublicKey(context, "pubkey.pem");
        sharedPreferences.edit().putString("pub_key", public_Key).commit();

        // An empty token means no completed login: this call shows a toast, starts no thread, and
        // the paying flag still blocks retries for 3 s.
        String token = sharedPreferences.getString("token", "");
        if (token.equals("")) {
            Toast.makeText(context, StringResources.getStringResource(context, "accountnot"), Toast.LENGTH_SHORT).show();
        } else {
            payUrl = ServerUrls.payUrl;

            String gameVersion = getVersionName();
            Log.d("gameVersion", gameVersion + ",");
            // Example: with pay mode "off", pay version "1.2.0" and app version "1.2.0",
            // CreateOrderTask (third-party pay) runs; with any other version PayOrderTask (web
            // pay) runs.
            if (SdkParams.getInstance().getPayMode().equals("on") || SdkParams.getInstance().getPayVersion().equals(gameVersion)) {
                new Thread(new CreateOrderTask()).start();

            } else {
                new Thread(new PayOrderTask()).start();
            }
        }
    }

    static class CreateOrderTask implements Runnable {

        @Override
        public void run() {
            SharedPreferences sharedPreferences = context.getSharedPreferences("info", context.MODE_PRIVATE);

            /**
             * 计算后的签名
             */
            String mysign = "";
            //post表单数据队列
            List<NameValuePair> nameValuePaireList = new ArrayList<NameValuePair>();
            // Six sorted fields are signed: app_id, device_type, product_id, tag, token, uuid; the
            // form below carries the same values plus the signature.
            Map<String, String> map = new TreeMap<String, String>(
                    new Comparator<String>() {
                        public int compare(String obj1, String obj2) {
                            return compareStrings(obj1, obj2);
                        }

                        public int compareStrings(String str1, String str2) {
                            return str1.compareTo(str2);
                        }
                    });
            map.put("app_id", RalriNo.appId);

            map.put("uuid", sharedPreferences.getString("uuid", ""));
            map.put("token", sharedPreferences.getString("token", ""));

            map.put("product_id", RalriNo.productId);

            map.put("device_type", RalriNo.deviceType);
            map.put("tag", "google");
            // tag is fixed to "google" both in the signed map and in the form.
            mysign = ParamSigner.sign(map);
            // sku is set before the request and set again on success, so the adapter sees this
            // product id.
            PaymentConfig.sku = RalriNo.productId;
            nameValuePaireList.add(new BasicNameValuePair("app_id", RalriNo.appId));
            nameValuePaireList.add(new BasicNameValuePair("uuid", sharedPreferences.getString("uuid", "")));
            nameValuePaireList.add(new BasicNameValuePair("token", sharedPreferences.getString("token", "")));

            nameValuePaireList.add(new BasicNameValuePair("product_id", RalriNo.productId));
            nameValuePaireList.add(new BasicNameValuePair("device_type", RalriNo.deviceType));
            nameValuePaireList.add(new BasicNameValuePair("tag", "google"));
            nameValuePaireList.add(new BasicNameValuePair("signature", mysign));
            // Posted as a form to the create-order endpoint, and the reply is parsed below.
            String  orderMsg = HttpClientHelper.postForm(ServerUrls.createOrderAltUrl, nameValuePaireList);
            try {

                if (orderMsg.equals("") || orderMsg == null) {
                    RalriNo.mHandler.sendEmptyMessage(10);
                } else {

                    // A reply that is not JSON, or that lacks a key, goes to the catch and shows
                    // the network-error toast.
                    JSONObject json = new JSONObject(orderMsg);
                    RalriNo.message = json.getString("message");
                    String orderStatus = json.getString("status");
                    if (orderStatus.equals("success")) {
                        // The created order id is read from "order_id" here; PayOrderTask reads it
                        // from "id" instead.
                        RalriNo.orderId = json.getJSONObject("data").getString("order_id");
                        SessionData.getInstance().setOrderId(RalriNo.orderId);
                        Map<String, String> paraMap = new HashMap<String, String>();
                        paraMap.put("device_type", RalriNo.deviceType);
                        paraMap.put("app_id", RalriNo.appId);
                        paraMap.put("uuid", sharedPreferences.getString("uuid", ""));
                        paraMap.put("order_id", RalriNo.orderId);
                        paraMap.put("product_id", RalriNo.productId);
                        paraMap.put("token", sharedPreferences.getString("token", ""));
                        paraMap.put("tag", "google");
                        paraMap.put("extInfo", RalriNo.extInfo);
                        paraMap.put("signature", mysign);
                        // These properties are assigned before message 14 is posted, so they are
                        // in place when the handler calls ThreePartPayAdapter with orderId.
                        PaymentConfig.properties=paraMap;
                        PaymentConfig.sku = RalriNo.productId;
                        String details = "";
                        Iterator<String> it = paraMap.keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = paraMap.get(key);
                            details += "&" + key + "=" + value;
                        }
                        details = details.substring(1);
                        RalriNo.mHandler.sendEmptyMessage(14);
                    } else {
                        // A non-success status toasts the server's message, which was stored just
                        // above.
                        RalriNo.mHandler.sendEmptyMessage(9);

                    }
                }

            } catch (Exception e) {
                RalriNo.mHandler.sendEmptyMessage(5);
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Runs as a Runnable inside a new Thread; it opens the web payment page instead of the
     * third-party flow.
     */
    static class PayOrderTask extends Thread {

        @Override
        public void run() {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences("info", context.MODE_PRIVATE);

                // Gets an order id with a plain GET and sends no parameters of its own.
                String orderMsg = HttpClientHelper.getPlain(ServerUrls.orderIdUrl);
                if (orderMsg.equals("") || orderMsg == null) {
                    RalriNo.mHandler.sendEmptyMessage(10);
                } else {
                    JSONObject json = new JSONObject(orderMsg);
                    RalriNo.message = json.getString("message");
                    String orderStatus = json.getString("status");
                    if (orderStatus.equals("success")) {
                        // The order id arrives under "data.id", and it is written to both
                        // RalriNo.orderId and SessionData.
                        RalriNo.orderId = json.getJSONObject("data").getString("id");
                        SessionData.getInstance().setOrderId(RalriNo.orderId);
                        // Eight sorted fields are signed, including order_id and extInfo, and the
                        // result goes out as "signature" in the page URL.
                        Map<String, String> map = new TreeMap<String, String>(
                                new Comparator<String>() {
                                    public int compare(String obj1, String obj2) {
                                        return compareStrings(obj1, obj2);
                                    }

                                    public int compareStrings(String str1, String str2) {
                                        return str1.compareTo(str2);
                                    }
                                });
                        map.put("app_id", RalriNo.appId);
                        map.put("uuid", sharedPreferences.getString("uuid", ""));
                        map.put("token", sharedPreferences.getString("token", ""));
                        map.put("product_id", RalriNo.productId);
                        map.put("device_type", RalriNo.deviceType);
                        map.put("tag", "google");
                        map.put("order_id", RalriNo.orderId);
                        map.put("extInfo", RalriNo.extInfo);
                        String mysign = ParamSigner.sign(map);
                        //发送到 webview的参数
                        Map<String, String> paraMap = new HashMap<String, String>();
                        paraMap.put("device_type", RalriNo.deviceType);
                        paraMap.put("app_id", RalriNo.appId);
                        paraMap.put("uuid", sharedPreferences.getString("uuid", ""));
                        paraMap.put("order_id", RalriNo.orderId);
                        paraMap.put("product_id", RalriNo.productId);
                        paraMap.put("token", sharedPreferences.getString("token", ""));
                        paraMap.put("tag", "google");
                        paraMap.put("extInfo", RalriNo.extInfo);
                        paraMap.put("signature", mysign);
                        PaymentConfig.properties=paraMap;
                        PaymentConfig.sku = RalriNo.productId;

                        String details = "";
                        Iterator<String> it = paraMap.keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = paraMap.get(key);
                            // Values are URL-encoded as UTF-8, so an extInfo of "a b&c" goes out
                            // as "a+b%26c"; HashMap key order is not fixed, so parameter order may
                            // vary.
                            details += "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
                        }
                        // Every key adds a leading "&", so dropping the first character turns
                        // "&device_type=0&app_id=…" into "device_type=0&app_id=…"; the map has
                        // nine entries, so the string is never empty here.
                        details = details.substring(1);
                        // The intent is only built here; it is started by handler case 13, on the
                        // handler's thread.
                        RalriNo.intent = new Intent(context, PayActivity.class);
                        Log.d("MoreFun Pay", payUrl);
                        RalriNo.intent.putExtra("url", payUrl + "?" + details);
                        // Message 13 is posted after the intent is fully filled, because the
                        // handler reads RalriNo.intent when it runs.
                        RalriNo.mHandler.sendEmptyMessage(13);
                    } else {
                        RalriNo.mHandler.sendEmptyMessage(9);

                    }

                }

            } catch (Exception e) {
                RalriNo.mHandler.sendEmptyMessage(5);
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * 上传广告信息
     *
     * @param context
     * @param mIAdSts
     */
    public static void parameterAdStatistic(Context context, String fb_id, IAdSts mIAdSts) {
        // Starts install tracking with the application context and at once reports the ids back to
        // the host, on the caller's thread.
        RalriNo.iAdSts = mIAdSts;
        FB_ID = fb_id;
        Log.d("FB_id", fb_id);
        String afDevKey = "YOUR_APPSFLYER_DEV_KEY";
        // The cast needs getApplicationContext() to return an Application, which holds for normal
        // Android contexts.
        AppsFlyerLib.getInstance().startTracking((Application) context.getApplicationContext(), afDevKey);

        try {
            JSONObject json = new JSONObject();
            json.put("fbId", FB_ID);
            json.put("appsfyerkey", afDevKey);
            json.put("msg", "ads init success");
            String msg = json.toString();
            // The JSON keys fbId, appsfyerkey and msg are what the host receives; a JSONException
            // here only prints and skips the callback.
            RalriNo.iAdSts.onAdSParam(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * 弹出公告横屏模式
     */
    public static void showAlertDialog1() {
        // Landscape variant, posted as message 4; it differs from showAlertDialog only in the
        // spaces that pad the title.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("                      " + StringResources.getStringResource(context, "notice")).setMessage(SdkParams.getInstance().getNoticeContent()).setPositiveButton(StringResources.getStringResource(context, "sure"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Type 3 opens noticeUrl with ACTION_VIEW through RalriNo.context; type 2 only
                // dismisses. noticeType and noticeUrl are read when the button is pressed, not
                // when the dialog is built.
                if (noticeType == 3) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(noticeUrl);
                    intent.setData(content_url);
                    context.startActivity(intent);
                }
                if (noticeType == 2) {
                    dialog.dismiss();
                }
            }
        })
                .create();
        builder.show();
    }

    /**
     * 公告品目弹出
     */
    public static void showAlertDialog() {
        // Portrait variant, posted as message 3; it uses wider title padding and the same button
        // logic as showAlertDialog1.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("                            " + StringResources.getStringResource(context, "notice")).setMessage(SdkParams.getInstance().getNoticeContent()).setPositiveButton(StringResources.getStringResource(context, "sure"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (noticeType == 3) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(noticeUrl);
                    intent.setData(content_url);
                    context.startActivity(intent);
                }
                if (noticeType == 2) {
                    dialog.dismiss();
                }
            }
        })
                .create();
        builder.show();
    }


    /**
     * Reads versionName from the package that belongs to RalriNo.context, so context must already
     * be set.
     */
    public static String getVersionName() {
        String version = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getApplicationInfo().packageName, 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns "" when the package lookup fails, and the version checks and URLs then use that
        // empty value.
        return version;
    }

    public static String readPublicKey(Context context, String fileName) {
        try {

            // An empty file name skips reading and falls through to the literal fallback below.
            if (!(fileName.equals(""))) {
                String res = "";
                InputStream in = context.getResources().getAssets().open(fileName);
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined without separators, so PEM header, body and footer become
                    // one unbroken string.
                    res += line;
                }
                br.close();
                return res;
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
        // Returned on a missing asset, a read error or an empty file name, so callers always get a
        // non-null string.
        return "ralrino";
    }


    /**
     * The no-argument Handler binds to the Looper of the thread that first loads RalriNo; that
     * must be a thread with a Looper, normally the main thread, or creating it throws.
     */
    public static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // Clears all WebView cookies, then toasts RalriNo.message.
                case 1:
                    //删除cookie
                    CookieSyncManager.createInstance(RalriNo.context);
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    Toast.makeText(RalriNo.context, RalriNo.message, Toast.LENGTH_SHORT).show();
                    break;
                // Clears all WebView cookies with no toast; Logout posts this after a successful
                // sign-out.
                case 2:
                    Log.e("TAG", "remove cookie");
                    CookieSyncManager.createInstance(RalriNo.context);
                    CookieManager cookieManager2 = CookieManager.getInstance();
                    cookieManager2.removeAllCookie();
                    break;
                // Cases 3 and 4 come only from NoticeLoader, chosen by screen orientation.
                case 3:
                    RalriNo.showAlertDialog();
                    break;
                case 4:
                    RalriNo.showAlertDialog1();
                    break;
                // Shared failure path for every worker task's catch block.
                case 5:
                    Toast.makeText(RalriNo.context, StringResources.getStringResource(RalriNo.context, "neterror"), Toast.LENGTH_SHORT).show();
                    break;

                // Posted by AutoLoginTask after the server signature check passes; it reads the
                // userName stored just before.
                case 8:
                    MsgReceiver.showWelcomeMsg(RalriNo.context, RalriNo.userName);
                    break;
                // Toasts whatever server message was stored last, so posting threads must set
                // RalriNo.message first.
                case 9:
                    Toast.makeText(RalriNo.context, RalriNo.message, Toast.LENGTH_SHORT).show();
                    break;
                case 10:
                    Toast.makeText(RalriNo.context, StringResources.getStringResource(RalriNo.context, "ecreateorder"), Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    Toast.makeText(RalriNo.context, StringResources.getStringResource(RalriNo.context, "perimsion"), Toast.LENGTH_SHORT).show();
                    break;
                case 12:
                    Toast.makeText(RalriNo.context, StringResources.getStringResource(RalriNo.context, "paycount"), Toast.LENGTH_SHORT).show();
                    break;
                // Starts the payment page intent that PayOrderTask stored; a post with no intent
                // set is not guarded.
                case 13:
                    RalriNo.context.startActivity(RalriNo.intent);
                    break;
                // Third-party pay path, posted by CreateOrderTask after it sets orderId and
                // PaymentConfig.
                case 14:
                    new ThreePartPayAdapter().onCallThreeParty(context,orderId);
                    break;
            }
        }
    };
}
