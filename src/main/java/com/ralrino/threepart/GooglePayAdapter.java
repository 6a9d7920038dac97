/*
 * Starts the Google Play billing activity from the given activity with request code 0, or does
 * nothing when PaymentConfig has no SKU set.
 */
package com.ralrino.threepart;

import android.app.Activity;
import android.content.Intent;

import com.ralrino.sdk.IThreePartGooglePay;
import com.ralrino.threepart.config.PaymentConfig;

public class GooglePayAdapter implements IThreePartGooglePay {
    private Activity activity = null;
    //支付拓展接口
    @Override
    public void onCallThreeGParty(Activity context, String jsonParam) {
        this.activity = context;
        if (PaymentConfig.sku == null || PaymentConfig.sku.equals("")) return;
        Intent intent = new Intent(this.activity, com.ralrino.threepart.BillingBridgeActivity.class);
        this.activity.startActivityForResult(intent, 0);

    }
}
