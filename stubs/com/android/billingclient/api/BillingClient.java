// Stand-in for the Google Play billing service (com.android.billingclient), written for this
// project: there is no Play Store here. It answers unpaid: it holds no purchase unless a test adds
// one with addPurchase, it sells nothing (every purchase attempt answers ITEM_UNAVAILABLE), and
// consuming an owned purchase removes it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final int OK = 0;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ITEM_NOT_OWNED = 8;

    private static final List<Purchase> sPurchases = new ArrayList<>();

    public BillingClient(Context context) {
    }

    /** For tests only: the store then reports the purchase as owned. */
    public static synchronized void addPurchase(Purchase purchase) {
        sPurchases.add(purchase);
    }

    public synchronized List<Purchase> queryPurchases() {
        return new ArrayList<>(sPurchases);
    }

    public int launchBillingFlow(Activity activity, String sku) {
        return ITEM_UNAVAILABLE;
    }

    public synchronized int consume(String purchaseToken) {
        for (Purchase purchase : sPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                sPurchases.remove(purchase);
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    public void endConnection() {
    }
}
