/*
 * Wraps one purchase record as its raw JSON text plus an item type. The constructor parses the
 * JSON once to read productId; a malformed string throws JSONException. toString returns the raw
 * JSON with a label.
 */
package com.melnetix.android.googlePlay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app purchase.
 */
public class Purchase {
    String productId;
    String type;
    String json;
    String itemType;

    public Purchase(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = json;

        JSONObject o = new JSONObject(this.json);
        this.productId = o.optString("productId");
        this.type = itemType;
    }

    public String getProductId() { return productId; }
    public String getType() { return type; }

    @Override
    public String toString() {
        return "Purchase:" + json;
    }

}
