/*
 * STAND-IN for Google Play billing's result (com.iab.billing.util): see IabHelper.
 */
package com.iab.billing.util;

/**
 * Unlike the real class, the message shows the raw response number, not its description.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
