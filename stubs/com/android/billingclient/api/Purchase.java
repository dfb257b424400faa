// Stand-in for Play Billing's Purchase (com.android.billingclient.api). The billing stand-in
// answers unpaid and never makes one.
package com.android.billingclient.api;

public final class Purchase {
    private final String purchaseToken;

    Purchase(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
