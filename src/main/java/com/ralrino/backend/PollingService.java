/*
 * Fetches a pay mode and version from the server on a background thread, retrying every second
 * until it succeeds or the service is destroyed. The static threadIsRun flag coordinates this.
 * onStartCommand starts a poller only while the flag is false, onDestroy clears it to stop the
 * loop, and the poller clears it on exit so a later start can poll again. A successful fetch
 * stores the values in SdkParams and in the static google_mode and gVersion. The other static
 * helpers (locale language, random strings, asset reading, network check) work independently of
 * the poller.
 */
package com.ralrino.backend;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.ralrino.e.HttpClientHelper;
import com.ralrino.sdk.RalriNo;
import com.ralrino.sdk.data.ServerUrls;
import com.ralrino.sdk.util.SdkParams;
import com.ralrino.sign.ParamSigner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONObject;

public class PollingService extends Service {

    public static String currentLanguage = "";
    public static String version = "";
    /**
     * The flag is volatile so the polling thread sees the false written by onDestroy on another
     * thread.
     */
    public static volatile boolean threadIsRun = false;
    public static final String DATA_URL = "/data/data/";
    public static final String SHARED_MAIN_XML = "backend_data.xml";
    public static final int STOP = 101;
    String appId = "";
    public static String google_mode = "";
    public static String gVersion = "";
    String cachedValue = "";
    public static String randomString;

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Repeated start commands while a poller is running do not start a second one.
        if (!threadIsRun) {
            threadIsRun = true;
            new Thread(new VersionPoller()).start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.e("服务死掉", "服务死掉");
        threadIsRun = false;
        super.onDestroy();
    }

    @Override
    public void onCreate() {

        super.onCreate();

    }

    /**
     * The poller is run by wrapping it in a new Thread inside onStartCommand.
     */
    class VersionPoller extends Thread {
        @Override
        public void run() {
            while (threadIsRun) {
                int errorcode = fetchVersion();
                if (errorcode == 0) {
                    break;
                }
                SystemClock.sleep(1000L);
            }
            // Clearing the flag after a success lets a later start command poll again.
            threadIsRun = false;
        }

        private int fetchVersion() {

            String rt = "";

            // The TreeMap sorts keys in ascending natural string order, so ParamSigner sees them
            // in a fixed order; here the only key is app_id.
            Map<String, String> mapParams = new TreeMap<>(new Comparator<String>() {

                @Override
                    public int compare(String lhs, String rhs) {
                    int flag = compareKeys(lhs, rhs);
                    return flag;

                }

                public int compareKeys(String aKey, String anotherKey) {
                    return aKey.compareTo(anotherKey);
                }

            });

            mapParams.put("app_id", RalriNo.appId);
            String sign = ParamSigner.sign(mapParams);
            // Only app_id is signed; the signature is appended to the query exactly as ParamSigner
            // returns it.
            String url = ServerUrls.svmUrl + "?app_id=" + RalriNo.appId+"&signature="+sign;

            rt = HttpClientHelper.getPlain(url);

            try {
                // The expected reply is {"status":"success","data":{"vm":...,"v":...}}. A null or
                // empty reply, another status, or a missing key all end in -1, which makes the
                // poller retry.
                if (rt != null && !rt.equals("")) {
                    JSONObject json = new JSONObject(rt);
                    if (json.getString("status").equals("success")) {
                        String mode = json.getJSONObject("data").getString("vm");
                        // This local variable shadows the static version field, which stays
                        // unchanged; gVersion carries the fetched value.
                        String version = json.getJSONObject("data").getString("v");
                        SdkParams.getInstance().setPayMode(mode);
                        SdkParams.getInstance().setPayVersion(version);
                        google_mode = mode;
                        gVersion = version;

                        Log.d("google_mode", google_mode + ",");
                        Log.d("gVersion", gVersion + ",");

                        return 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

            return -1;
        }

    }

    /**
     * Also caches the ISO language code, for example "en", in the static currentLanguage.
     */
    public String currentLanguage(){
        Locale locale = getResources().getConfiguration().locale;
        String language=locale.getLanguage();
        currentLanguage=language;
        return language;
    }

    /**
     * Picks num characters uniformly from 26 lowercase letters and 10 digits. For example, num 6
     * may give "a3k9zq", and num 0 gives "". The result is also kept in the static randomString.
     */
    public static String randomNumber(int num) {
        String str = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < num; i++) {
            int number = random.nextInt(str.length());
            char charAt = str.charAt(number);
            sb.append(charAt);

        }

        // 将承载的字符转换成字符串

        randomString = sb.toString();
        return randomString;
    }

    /**
     * Loads "appid" from the private "info" preferences into the instance field appId, or "" if it
     * is not set.
     */
    public void startGoogleData(Context context){
        SharedPreferences prefs = context.getSharedPreferences("info", Context.MODE_PRIVATE);
        appId = prefs.getString("appid", "");

    }

    /**
     * Joins the asset's lines with no separators, so a PEM-style file becomes one string. An empty
     * fileName or an IOException returns the fixed "ralrino", and an empty file returns "".
     */
    public static String readPublicKey(Context context, String fileName) {

        try {
            if (!fileName.equals("")) {
                String key = "";
                InputStreamReader inputStreamReader = new InputStreamReader(context.getResources()
                        .getAssets().open(fileName));

                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    key += line;
                }
                bufferedReader.close();
                return key;

            }

        } catch (IOException e) {
            e.printStackTrace();

        }

        return "ralrino";

    }

    /**
     * Returns true only when an active network exists, reports connected, and its state is
     * CONNECTED; otherwise, including a missing ConnectivityManager, it returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            if ((networkinfo != null) && (networkinfo.isConnected())) {
                if (networkinfo.getState() == NetworkInfo.State.CONNECTED) {
                    Log.e("当前网络可用", "当前网络可用");
                    return true;
                }
            }
        }

        return false;
    }
}
