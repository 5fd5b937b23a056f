/*
 * Wraps a BillingClient. purchase launches the billing flow and reports the result to the listener
 * set with setBillingProcessorListener, while checkPurchase and consume take their own one-off
 * callbacks. All three find ownership through findPurchase, which scans the current purchases for
 * a matching sku. release ends the client connection.
 */
package com.zalterio;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

/**
 * The editor's side of in-app purchases: checks, buys and consumes items through the billing
 * client and reports the outcome to its listener.
 */
public class BillingProcessor {
    private static final String LOG_TAG = "BillingProcessor";
    private BillingClient mBillingClient;
    private IBillingProcessorListener mListener;

    public interface IBillingProcessorListener {
        void onError(String message);

        void onBillingServiceDisconnected();

        void onPurchaseItemNotFound(String string);

        void onUserCancelled();

        void onPendingPurchase(String purchaseToken);

        void onItemPurchased(String itemPurchased);

        void onInvalidPurchase(String invalidToken);

        void onStatusUnknown(String status);
    }

    public interface ICheckPurchaseListener {
        void onCheckPurchased(Purchase purchases, boolean purchased);
    }

    public interface IConsumeListener {
        void onConsume(String s);
    }

    public BillingProcessor(Activity activity) {
        mBillingClient = new BillingClient(activity);
    }

    public void setBillingProcessorListener(IBillingProcessorListener listener) {
        mListener = listener;
    }

    /**
     * Calls the listener only when the item is owned.
     */
    public void checkPurchase(String sku, ICheckPurchaseListener listener) {
        Purchase purchase = findPurchase(sku);
        if (purchase != null) {
            listener.onCheckPurchased(purchase, true);
        }
    }

    public void purchase(Activity activity, String sku) {
        Logger.verbose(LOG_TAG, "purchase called for " + sku);
        // mListener is called without a null check, so setBillingProcessorListener must come
        // before any purchase.
        int response = mBillingClient.launchBillingFlow(activity, sku);
        // An OK response alone is not enough: the sku must also appear among the queried
        // purchases, otherwise the code falls through to onStatusUnknown with the response number.
        if (response == BillingClient.OK && findPurchase(sku) != null) {
            mListener.onItemPurchased(sku);
        } else if (response == BillingClient.ITEM_UNAVAILABLE) {
            mListener.onPurchaseItemNotFound(sku);
        } else {
            mListener.onStatusUnknown(Integer.toString(response));
        }
    }

    public void consume(String sku, IConsumeListener listener) {
        Purchase purchase = findPurchase(sku);
        // The purchase token is what gets consumed. The callback runs only when the item is owned
        // and the client answers OK; any other outcome reports nothing.
        if (purchase != null && mBillingClient.consume(purchase.getPurchaseToken()) == BillingClient.OK) {
            listener.onConsume(sku);
        }
    }

    public void release() {
        mBillingClient.endConnection();
    }

    private Purchase findPurchase(String sku) {
        // Linear search over all current purchases; the first match wins, and null means not
        // owned.
        for (Purchase purchase : mBillingClient.queryPurchases()) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }
}
