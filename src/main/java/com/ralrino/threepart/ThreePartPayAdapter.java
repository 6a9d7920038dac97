/*
 * Launches the same billing activity as the Google Play adapter, for callers that pass a Context,
 * and returns quietly when no SKU is configured.
 */
package com.ralrino.threepart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralrino.sdk.IThreePartPay;
import com.ralrino.threepart.config.PaymentConfig;

public class ThreePartPayAdapter implements IThreePartPay {

    Context context = null;
    //支付拓展接口
    @Override
    public void onCallThreeParty(Context context, String orderId) {
        this.context = context;

        if (PaymentConfig.sku == null || PaymentConfig.sku.equals("")) return;
        // The context must be an Activity, because it is cast to one to start the billing activity
        // for a result.
        Intent intent = new Intent(this.context, com.ralrino.threepart.BillingBridgeActivity.class);
        ((Activity) this.context).startActivityForResult(intent, 0);

    }

}
