/*
 * STAND-IN for Google Play billing's inventory (com.iab.billing.util): the products owned and not
 * yet consumed, see IabHelper.
 */
package com.iab.billing.util;

import java.util.Map;

/**
 * This keeps only purchases; unlike the real Inventory, it holds no product details.
 */
public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
