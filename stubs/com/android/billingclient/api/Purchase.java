// Stand-in for the real Google Play Billing Library (billing 3.0.x), written for this project.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public static class PurchasesResult {
        private final List<Purchase> purchaseList;

        /**
         * Holds only the purchase list, unlike the library's PurchasesResult, which also carries a
         * BillingResult and response code.
         */
        PurchasesResult(List<Purchase> purchaseList) {
            this.purchaseList = purchaseList;
        }

        public List<Purchase> getPurchasesList() {
            return purchaseList;
        }
    }
}
