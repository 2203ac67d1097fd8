package com.melnetix.android.googlePlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a block of information about in-app items.
 */
public class Inventory {
    /**
     * Both maps are keyed by product ID, so adding a second entry with the same ID replaces the
     * first.
     */
    Map<String, SkuDetails> skuDetails;
    Map<String, Purchase> purchases;

    Inventory() {
    	skuDetails = new HashMap<String, SkuDetails>();
  		purchases = new HashMap<String, Purchase>();
    }

    /** Returns the listing details for an in-app product. */
    public SkuDetails getSkuDetails(String sku) {
        return this.skuDetails.get(sku);
    }

    List<String> getPurchasedSkus() {
        // Returns a copy, so changing the list leaves the inventory unchanged; an empty inventory
        // gives an empty list.
        return new ArrayList<String>(this.purchases.keySet());
    }
    
    void addPurchase(Purchase purchase) {
    	this.purchases.put(purchase.getProductId(), purchase);
    }
    
    void addSkuDetails(SkuDetails sd) {
    	this.skuDetails.put(sd.getProductId(), sd);
    }

    /** Returns purchase information for a given product, or null if there is no purchase. */
    public Purchase getPurchase(String sku) {
    	return this.purchases.get(sku);
    }

    List<Purchase> getPurchases() {
    	return new ArrayList<Purchase>(this.purchases.values());
    }

    public boolean hasPurchase(String sku) {
        return this.purchases.containsKey(sku);
    }

    public boolean hasSkuDetails(String sku) {
        return this.skuDetails.containsKey(sku);
    }
    
    public void removePurchase(String sku) {
    	// Removing an ID that is not held leaves the inventory unchanged.
    	if (this.purchases.containsKey(sku)) {
    	    this.purchases.remove(sku);
    	}
    }

    /** Returns a list of all owned product IDs of a given type */
    List<String> getSkusOfType(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : this.purchases.values()) {
            // Type matching is exact and case-sensitive.
            if (p.getType().equals(itemType)) {
                result.add(p.getProductId());
            }
        }
        return result;
    }

}
