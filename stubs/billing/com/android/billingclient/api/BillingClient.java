// Stand-in for the Play Billing Library client (no such library is served here). It answers unpaid:
// launchBillingFlow is refused and no purchase is owned. Only a test's own call to payNextPurchase()
// lets the next billing flow succeed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static boolean payNext;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final List<Purchase> owned = new ArrayList<>();
    private BillingBroadcastManager broadcastManager;

    BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** For tests only: the next billing flow succeeds and its product is owned until consumed. */
    public static void payNextPurchase() {
        payNext = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        if (broadcastManager == null && context != null) {
            broadcastManager = new BillingBroadcastManager(context, listener);
            broadcastManager.register();
        }
        // The library binds to the Play service and reports later; this stub reports success at
        // once, on the caller's thread.
        stateListener.onBillingSetupFinished(0);
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        int code = 8;
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(purchaseToken)) {
                    owned.remove(p);
                    code = 0;
                    break;
                }
            }
        }
        consumeListener.onConsumeResponse(code, purchaseToken);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            list.add(new SkuDetails(sku, params.type));
        }
        responseListener.onSkuDetailsResponse(0, list);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (BillingClient.class) {
            if (!payNext) {
                return 3;
            }
            payNext = false;
        }
        synchronized (owned) {
            // The library reports a bought product through the PurchasesUpdatedListener; this stub
            // calls no listener here and only records the purchase for queryPurchases and
            // consumeAsync.
            owned.add(new Purchase(params.sku, "token-" + params.sku + "-" + System.nanoTime()));
        }
        return 0;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (owned) {
            return new Purchase.PurchasesResult(new ArrayList<>(owned));
        }
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
