/*
 * The implementer gets the calling Activity and the request's JSON text as given.
 */
package com.ralrino.sdk;

import android.app.Activity;

/**
 * Hands the pay page's Google Play request to the billing screen.
 */
public interface IThreePartGooglePay {
    void onCallThreeGParty(Activity context, String jsonParam);
}
