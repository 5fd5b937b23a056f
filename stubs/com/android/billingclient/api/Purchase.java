// Stand-in for com.android.billingclient.api.Purchase of the Google Play Billing library, written
// for this project: the served library no longer has getSku(), which the editor calls.
package com.android.billingclient.api;

public class Purchase {
    private final String mSku;
    private final String mPurchaseToken;

    public Purchase(String sku, String purchaseToken) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() {
        return mSku;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
