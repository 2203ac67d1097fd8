// Stand-in for the Play Billing Library type of the same name (see BillingClient). The code calls its
// getters by the short names f() (product id) and c() (product type).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String f() {
        return sku;
    }

    public String c() {
        return type;
    }
}
