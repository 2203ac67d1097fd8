/*
 * Connects the game to Google Play Billing and sells the one-time in-app products listed in
 * GameData.productIds. The constructor builds the client, stores it on the shared MyGame and
 * starts the connection. queryProducts then stores the product details on the game, and
 * purchaseItem records the chosen index before it launches the purchase. Every owned purchase that
 * is reported is consumed at once, and each successful consume calls game.onPurchaseConsumed,
 * which can read the stored purchaseIndex.
 */
package com.melnetix.nakedking1googleF;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Every consumeAsync call shares this listener; a response code of 0, the billing library's OK
     * code, is the only case that notifies the game.
     */
    ConsumeResponseListener consumeListener;
    final MyGame game;

    public BillingManager(final MyGame g) {
        // This listener is built before game is assigned, which works because the callback runs
        // only after a consume has completed.
        this.consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                if (responseCode == 0) {
                    MMain.printLog("CONSUME ==================");
                    BillingManager.this.game.onPurchaseConsumed();
                }
            }
        };
        this.game = g;
        // The client is kept on MyGame, so the other methods and the game itself reach it there;
        // this object receives purchase updates.
        this.game.billingClient = BillingClient.newBuilder(MyGame.appContext).setListener(this).build();
        this.game.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == 0) {
                    MMain.printLog("CONNECT BILLING MANAGER=================");
                }
            }
        });
    }

    private void consumePurchase(Purchase purchase) {
        this.game.billingClient.consumeAsync(purchase.getPurchaseToken(), this.consumeListener);
    }

    public void queryProducts() {
        List<String> skuList = new ArrayList<>();
        for (int i = 0; i < GameData.productIds.length; i++) {
            skuList.add(GameData.productIds[i]);
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // "inapp" selects one-time products rather than subscriptions.
        params.setSkusList(skuList).setType("inapp");
        this.game.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (responseCode != 0) {
                    MMain.printLog("ERROR OCCURED WHILE GET INAPP INFO : " + responseCode);
                } else if (skuDetailsList != null) {
                    for (int i = 0; i < skuDetailsList.size(); i++) {
                        SkuDetails details = skuDetailsList.get(i);
                        MMain.printLog("SKU INFO [" + i + "] ======" + details.f() + " / " + details.c());
                    }
                    // The list is stored only when the query succeeds and returns a list; on an
                    // error or a null list, the list already on the game is kept.
                    BillingManager.this.game.skuDetailsList = skuDetailsList;
                } else {
                    MMain.printLog("NO INAPP INFO : " + responseCode);
                }
            }
        });
    }

    public void purchaseItem(int index) {
        this.game.purchaseIndex = index;
        BillingFlowParams purchaseParam = BillingFlowParams.newBuilder().setType("inapp").setSku(GameData.productIds[index]).build();
        // A 0 result means the flow launched. Owned purchases are then queried at once and passed
        // through onPurchasesUpdated, so anything already owned is consumed as well, besides the
        // listener call the client makes when the purchase finishes.
        if (this.game.billingClient.launchBillingFlow(this.game.activity, purchaseParam) == 0) {
            this.game.purchaseIndex = index;
            onPurchasesUpdated(0, this.game.billingClient.queryPurchases("inapp").getPurchasesList());
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == 0) {
            // Every purchase in the list is consumed, so each product can be bought again.
            for (Purchase purchase : purchases) {
                consumePurchase(purchase);
            }
        }
    }
}
