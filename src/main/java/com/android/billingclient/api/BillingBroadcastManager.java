package com.android.billingclient.api;

import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

/**
 * Container class to register billing broadcast intents to the context.
 */
class BillingBroadcastManager {

    private static final String TAG = "BillingBroadcastManager";

    /**
     * Action for the BroadcastReceiver.
     */
    private static final String PURCHASES_UPDATED_ACTION =
            "com.android.vending.billing.PURCHASES_UPDATED";

    private final Context context;
    final BillingBroadcastReceiver receiver;

    BillingBroadcastManager(Context context, @NonNull PurchasesUpdatedListener listener) {
        this.context = context;
        // The receiver is built with a reference back to this manager as well as the listener.
        receiver = new BillingBroadcastReceiver(this, listener);
    }

    /**
     * Registers for purchases updated broadcasts.
     */
    void register() {
        receiver.register(context, new IntentFilter(PURCHASES_UPDATED_ACTION));
    }

    /**
     * Returns the purchases updated listener
     *
     * @return the purchases updated listener
     */
    PurchasesUpdatedListener getListener() {
        // The manager keeps no copy of the listener; it is read from the receiver that holds it.
        return receiver.listener;
    }

    /**
     * Unregisters any broadcast receivers attached to the context.
     */
    void unregister() {
        // Passes the same stored context that register used, so both calls act on one context.
        receiver.unregister(context);
    }
}
