// Stand-in for the Play Billing Library receiver that BillingBroadcastManager uses. A purchases-updated
// broadcast is handed to the listener with its response code; it carries no purchases.
package com.android.billingclient.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

class BillingBroadcastReceiver extends BroadcastReceiver {
    final BillingBroadcastManager manager;
    final PurchasesUpdatedListener listener;

    BillingBroadcastReceiver(BillingBroadcastManager manager, PurchasesUpdatedListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    void register(Context context, IntentFilter filter) {
        context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onPurchasesUpdated(intent.getIntExtra("RESPONSE_CODE", 6), new ArrayList<Purchase>());
        }
    }
}
