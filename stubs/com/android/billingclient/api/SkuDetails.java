// Stand-in for the real Google Play Billing Library (billing 3.0.x), written for this project.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getPrice() {
        return parsedJson.optString("price");
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }
}
