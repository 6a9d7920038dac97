/*
 * STAND-IN for Google Play billing's purchase (com.iab.billing.util): see IabHelper. Its JSON has
 * the real one's fields; it carries no signature, as no Google Play key signs it here.
 */
package com.iab.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The real Purchase parses every field from Google Play's JSON; this one is built from a product
 * id, and its state is always 0 and its developer payload always empty.
 */
public class Purchase {
    private final String sku;
    private final String originalJson;

    Purchase(String sku, String packageName) {
        this.sku = sku;
        try {
            originalJson = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", "")
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return 0;
    }

    public String getDeveloperPayload() {
        return "";
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return "";
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:inapp):" + originalJson;
    }
}
