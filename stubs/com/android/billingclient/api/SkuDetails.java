// Stand-in for Play Billing's SkuDetails (com.android.billingclient.api). The stand-in service has
// no product catalogue, so a SKU's title is its id.
package com.android.billingclient.api;

public final class SkuDetails {
    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getTitle() {
        return sku;
    }
}
