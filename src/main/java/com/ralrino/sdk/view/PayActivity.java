/*
 * Shows the payment web page passed in the intent's url extra and gives it a JavaScript bridge
 * named Morefun. The page can start a Google Play purchase or close itself. Closing, or a
 * PAY_OVER_ACTION broadcast sent through sendOverBroadcast, reports a code 0 pay-finish JSON to
 * RalriNo.mIPay and finishes the activity. The receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.ralrino.sdk.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.ralrino.sdk.RalriNo;
import com.ralrino.sdk.data.SessionData;
import com.ralrino.threepart.GooglePayAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付界面
 */
public class PayActivity extends BaseWebActivity {
    private String url;
    private PayReceiver receiver;
    public static String PAY_OVER_ACTION = "pay_over";
    public static String PAY_FINISH_ACTION="pay_finish";
    public Resources resources;
    public String packageName;


    public final int payLayoutRequestCode =1102;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        resources=this.getResources();
        packageName=getPackageName();
        // Assigned before super.onCreate, so the value is already set while the base class's
        // onCreate runs.
        layoutId=resources.getIdentifier("ralrino_pay","layout",packageName);
        super.onCreate(savedInstanceState);
        addJavascript(new JsBridge(),"Morefun");
        url = getIntent().getStringExtra("url");
        loadUrl(url);
        registerBroadcastReceiver();
    }

    private void registerBroadcastReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(PAY_OVER_ACTION);
        receiver = new PayReceiver();
        // Registered here and unregistered in onDestroy; the two calls must stay paired, because
        // unregistering a receiver that was never registered throws.
        registerReceiver(receiver,filter);
    }

    public static void sendOverBroadcast(Context context){
        Intent intent = new Intent();
        intent.setAction(PAY_OVER_ACTION);
        context.sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Takes a View so a layout can bind it as an onClick handler; it finishes without notifying
     * mIPay.
     */
    public void pay_close(View view){
        this.finish();

    }

    private class PayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PAY_OVER_ACTION)){
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("code",0);
                    jo.put("orderId",SessionData.getInstance().getOrderId());
                    // The payload looks like {"code":0,"orderId":"<current order>","reslut":"pay
                    // finish"}, and listeners receive the key with this spelling.
                    jo.put("reslut","pay finish");
                    String urn= jo.toString();
                    RalriNo.mIPay.onRalriNoPay(urn);
                    PayActivity.this.finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class JsBridge extends BaseWebActivity.JsBridge{

        @JavascriptInterface
        public void onCallGooglePay(String jsonParam){
            // A new adapter is made for each call; it launches BillingBridgeActivity from this
            // activity unless no SKU is configured.
            GooglePayAdapter googlePayAdapter =new  GooglePayAdapter();

            googlePayAdapter.onCallThreeGParty(PayActivity.this,jsonParam);
        }

        @JavascriptInterface
        public void onCallAmazonPay(String jsonParam){

        }

        @JavascriptInterface
        public void onClose(String data){

            try {
                JSONObject jo = new JSONObject();
                jo.put("code",0);
                jo.put("orderId",SessionData.getInstance().getOrderId());
                jo.put("reslut","pay finish");
                String urn= jo.toString();
                // Sends the same payload as the broadcast path, so both ways of leaving report the
                // same thing.
                RalriNo.mIPay.onRalriNoPay(urn);
                PayActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
