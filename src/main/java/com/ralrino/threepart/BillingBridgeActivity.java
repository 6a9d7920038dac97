/*
 * Runs one Google Play in-app purchase in a bare, untitled activity and then confirms it with the
 * server. Setup reads the stored public key, starts IabHelper, queues the purchase flow through
 * the handler and queries the inventory. The purchase and consume listeners then consume the item
 * and call reportPurchase. That method turns the receipt plus PaymentConfig.properties into form
 * parameters and starts OrderCheckTask on a new thread. The task posts the parameters to the
 * notify URL, passes the answer to RalriNo.mIPay, logs analytics on success and retries once a
 * second while the post throws.
 */
package com.ralrino.threepart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.iab.billing.util.IabHelper;
import com.iab.billing.util.IabResult;
import com.iab.billing.util.Inventory;
import com.iab.billing.util.Purchase;
import com.ralrino.backend.GoolePayService;
import com.ralrino.e.HttpClientHelper;
import com.ralrino.sdk.RalriNo;
import com.ralrino.sdk.data.ServerUrls;
import com.ralrino.sdk.data.SessionData;
import com.ralrino.sdk.util.SdkParams;
import com.ralrino.sdk.util.StringResources;
import com.ralrino.threepart.config.PaymentConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class BillingBridgeActivity extends Activity {

    /**
     * Request code passed to launchPurchaseFlow; the purchase result coming back through
     * onActivityResult is matched by it.
     */
    private final int iabRequestCode = 10001;
    private IabHelper iabHelper = null;
    String publicKey = "";
    /**
     * Built by reportPurchase and read by OrderCheckTask on its own thread.
     */
    List<NameValuePair> orderParams = null;
    /**
     * Set once the purchase listener has reported, so consumeListener does not report the same
     * purchase a second time.
     */
    boolean purchased = false;
    boolean premium = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            // requestWindowFeature must run before setContentView, which is why the layout and
            // super.onCreate come after it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout layout = new LinearLayout(this);
            layout.setGravity(Gravity.LEFT|Gravity.BOTTOM);
            layout.setBackgroundDrawable(null);
            setFinishOnTouchOutside(false);
            setContentView(layout);
            super.onCreate(savedInstanceState);
            SharedPreferences read = RalriNo.context.getSharedPreferences("info",MODE_PRIVATE);
            publicKey = read.getString("pub_key","");
            Log.d("Key", publicKey + ",");
            iabHelper = new IabHelper(this,publicKey);
            iabHelper.enableDebugLogging(false);
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    Log.d("BillingBridgeActivity", "Setup finished.");

                    if (!result.isSuccess()) {
                        Toast.makeText(BillingBridgeActivity.this, StringResources.getStringResource(RalriNo.context,"phonelug"), Toast.LENGTH_SHORT).show();
                        finish();
                    }else {
                        Log.d("BillingBridgeActivity","Setup successful. Querying inventory.");
                        // The message is only queued, so queryInventoryAsync below starts before
                        // the handler launches the purchase flow on the main thread.
                        handler.sendEmptyMessage(1);
                        try {
                            iabHelper.queryInventoryAsync(inventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }catch(Exception e){
            // Any exception during setup closes the activity without telling the caller.
            finish();
        }
    }
    /**
     * Bound to the thread that constructs the activity, so message 1 runs on the main thread; no
     * other message codes are handled.
     */
    Handler handler  = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    Log.d("BridgeCode.sku", PaymentConfig.sku+","+iabRequestCode+","+PaymentConfig.defaultValue);
                    try {

                        iabHelper.launchPurchaseFlow(BillingBridgeActivity.this ,PaymentConfig.sku,iabRequestCode,purchaseListener);
                    } catch (IabHelper.IabAsyncInProgressException e1) {
                        e1.printStackTrace();
                    }
                    break;
            }
        };
    };

    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener(){
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            Log.d("BillingBridgeActivity","Purchase finished: " + result + ", purchase: " + purchase);
            // An item that is already owned is not consumed here; the inventory query consumes it
            // and consumeListener reports it.
            if(!result.toString().contains("Item Already Owned")){
                if(result.isFailure()){
                    finish();
                }else {
                    Log.d("BillingBridgeActivity","Purchase successful.");
                    // In debug mode a successful purchase is neither consumed nor reported; the
                    // activity just closes.
                    if(!PaymentConfig.debugMode){
                        try {
                            iabHelper.consumeAsync(purchase,consumeListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }

                        // Given the isFailure check above, this branch always runs; reporting
                        // starts at once, alongside the asynchronous consume.
                        if(result.isSuccess()){
                            purchased = true;
                            reportPurchase(purchase);
                            Toast.makeText(BillingBridgeActivity.this, StringResources.getStringResource(RalriNo.context,"successpay")+ SessionData.getInstance().getProductName()+StringResources.getStringResource(RalriNo.context,"mcoin"),Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }else {
                        finish();
                    }
                }
            }else {
                finish();
            }

        }
    };

    /**
     * Both lookups fetch the same SKU, so any owned, unconsumed copy is consumed, and
     * consumeListener reports it if the purchase flow did not.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener(){
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query is ignored, and the purchase flow goes on by itself.
            if (result.isFailure()) {
            } else {
                Purchase prem = inventory.getPurchase(PaymentConfig.sku);
                premium = (prem != null && verifyDeveloperPayload(prem));
                Log.d("BillingBridgeActivity","User is " + (premium ? "PREMIUM" : "NOT PREMIUM"));
                Purchase gas = inventory.getPurchase(PaymentConfig.sku);
                if(gas != null && verifyDeveloperPayload(gas)){
                    Log.d("BillingBridgeActivity", "We have gas. Consuming it.");
                    try {
                        iabHelper.consumeAsync(inventory.getPurchase(PaymentConfig.sku), consumeListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };



    boolean verifyDeveloperPayload(Purchase p){
        p.getDeveloperPayload();
        return true;
    }

    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener(){
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("BillingBridgeActivity","Consumption finished. Purchase: " + purchase + ", result: " + result);
            // Reports only when consumption succeeded and the purchase flow has not already
            // reported, for example an owned item left from an earlier purchase; the activity
            // closes in every case.
            if(result.isSuccess()&&!purchased){
                reportPurchase(purchase);
            }
            finish();
        }
    };




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("BillingBridgeActivity","onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if(iabHelper == null) return;
        // When IabHelper recognizes the result it passes it to purchaseListener; either way the
        // activity then closes.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Log.d("BillingBridgeActivity","onActivityResult handled by IABUtil.");
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing releases the billing connection, and clearing the field makes a later
        // onActivityResult return early.
        if (iabHelper != null) {try {iabHelper.dispose();} catch (IabHelper.IabAsyncInProgressException e) {e.printStackTrace();}}
        iabHelper = null;
    }

    public void reportPurchase(Purchase purchase){
        // State 0 is a completed purchase; purchases in any other state are not reported.
        if(purchase.getPurchaseState() == 0){

            JSONObject json = new JSONObject();

            String orderJson = purchase.getOriginalJson();
            String sign = purchase.getSignature();
            Map<String,String> hashMap = new HashMap<String,String>();
            hashMap.put("originalJson",orderJson);
            hashMap.put("signatures",sign);
            // Configured properties are added after the receipt, so a property named originalJson
            // or signatures replaces the receipt value.
            Iterator<String> keys = PaymentConfig.properties.keySet().iterator();
            while(keys.hasNext()){
                String key = keys.next();
                String value = PaymentConfig.properties.get(key);
                hashMap.put(key,value);
            }
            try {
                Set<Map.Entry<String,String>> entrys = hashMap.entrySet();
                // Copying through JSONObject drops entries whose value is null and turns each
                // remaining value into a string for the form parameters.
                for(Map.Entry<String,String> entry : entrys){
                    json.put(entry.getKey(),entry.getValue());
                }

                Iterator<String> jsonKeys = json.keys();
                orderParams = new ArrayList<NameValuePair>();
                while (jsonKeys.hasNext()) {
                    String aKey = jsonKeys.next();
                    String json_value =  json.getString(aKey);
                    orderParams.add(new BasicNameValuePair(aKey, json_value));


                }
                Log.d("params.",orderParams+",");

                // orderParams is also kept on this activity, where OrderCheckTask reads it, and
                // saved in SessionData.
                SessionData.getInstance().setParams(orderParams);
                new Thread(new OrderCheckTask()).start();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class OrderCheckTask implements Runnable{
        @Override
        public void run() {
            int result = 0;
            // checkOrderStatus returns 0 once the server has answered, whether or not it accepted
            // the order, and -2 when the call threw. Only -2 leads to another attempt one second
            // later, with no limit on the number of attempts.
            do{

                Log.e("启动线程","启动线程");
                result = checkOrderStatus();

                if(result==0){
                    break;
                }
                SystemClock.sleep(1000);
            }while(true);
        }

        public int checkOrderStatus(){
            int orderRest = 0;
            try {
                String result = HttpClientHelper
                        .postFormPlain(ServerUrls.googlePlayNotifyUrl,orderParams);
                Log.d("success pay", "server------" + result);
                // A null response throws here and is handled like a failed post.
                if (result.equals("ok")) {
                    SessionData.getInstance().setReportPending("0");
                    JSONObject jo = new JSONObject();
                    jo.put("message", "ok");
                    jo.put("orderId", SessionData.getInstance().getOrderId());
                    jo.put("code", 0);
                    String urn = jo.toString();
                    RalriNo.mIPay.onRalriNoPay(urn);
                    Log.d("提交订单成功","提交订单成功");

                    // The product name is read as the price, so "4.99" becomes 4.99 and is logged
                    // as a USD purchase.
                    double orgiprice = Double.valueOf(SessionData.getInstance().getProductName());
                    Map<String,String> params=new HashMap<>();
                    params.put("price",orgiprice+"");
                    params.put("orderId", SessionData.getInstance().getOrderId());
                    params.put("productId", SessionData.getInstance().getProductId());
                    params.put("userName", SdkParams.getInstance().getUserName());
                    params.put("uuid", SdkParams.getInstance().getUuid());

                    // A price of zero is left out of the Facebook purchase log but still goes to
                    // AppsFlyer.
                    if(orgiprice!=0){
                        AppEventsLogger logger = AppEventsLogger.newLogger( RalriNo.context, RalriNo.FB_ID);
                        logger.logPurchase(BigDecimal.valueOf(orgiprice),Currency.getInstance("USD"));
                    }

                    Map<String, Object> afInAppEventParams = new HashMap<String, Object>();
                    afInAppEventParams.put(AFInAppEventParameterName.REVENUE, SessionData.getInstance().getProductName());
                    afInAppEventParams.put(AFInAppEventParameterName.CONTENT_TYPE, "consume");
                    afInAppEventParams.put(AFInAppEventParameterName.CONTENT_ID, SessionData.getInstance().getProductId());
                    afInAppEventParams.put(AFInAppEventParameterName.CURRENCY, "USD");
                    AppsFlyerLib.getInstance().trackEvent( RalriNo.context, AFInAppEventType.PURCHASE, afInAppEventParams);

                } else {
                    // Any server answer other than ok is reported as code -1 and still ends the
                    // retry loop.
                    JSONObject jo = new JSONObject();
                    jo.put("message", "fail");
                    jo.put("orderId", SessionData.getInstance().getProductId());
                    jo.put("code", -1);
                    String urn = jo.toString();
                    RalriNo.mIPay.onRalriNoPay(urn);

                    AppEventsLogger logger = AppEventsLogger.newLogger(RalriNo.context);
                    logger.logEvent("Purchase Fail");
                }
            } catch (Exception e) {

                Log.e("提交订单失败","提交订单失败");
               // When the pending report flag is 1, the work is also handed to GoolePayService,
               // while this thread keeps retrying.
               if(SessionData.getInstance().getReportPending().equals("1")){
                   Intent mintent=new Intent(BillingBridgeActivity.this,GoolePayService.class);
                   BillingBridgeActivity.this.startService(mintent);
               }
                orderRest = -2;
            }

            return orderRest;
        }
    }
}
