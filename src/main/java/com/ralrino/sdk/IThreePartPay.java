/*
 * The implementer gets a Context and the id of the order that was created.
 */
package com.ralrino.sdk;

import android.content.Context;

/**
 * Hands a created order to a third-party payment screen.
 */
public interface IThreePartPay {
    void onCallThreeParty(Context context, String orderId);
}
