/*
 * Parses an in-app product's JSON listing once, in the constructor, and keeps its product id,
 * type, price, title and description as strings next to the raw text. Malformed JSON makes the
 * constructor throw JSONException, while a missing key yields an empty string, since optString
 * returns "" rather than null. The caller's itemType is stored apart from the type read out of the
 * JSON.
 */
package com.melnetix.android.googlePlay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    String productId;
    String title;
    String price;
    String type;
    String description;
    String json;
    String itemType;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        
        JSONObject o = new JSONObject(this.json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getProductId() { return productId; }
    public String getType() { return type; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
    
}
