// Stand-in for the real Google Play Billing Library (billing 3.0.x), written for this project.
// No Play store is reachable here, so the client answers as for an unpaid user: it connects,
// offers no product, holds no purchase, and every purchase flow ends without a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    // BillingClient.BillingResponseCode.OK and USER_CANCELED in the real library
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;

    private static List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Not in the real library: only tests call this, to give queryPurchases something to return.
     */
    public static void setTestPurchases(List<Purchase> purchases) {
        testPurchases = new ArrayList<>(purchases);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    // The real results arrive later on the main thread, so the stand-in posts them too.
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(OK), new ArrayList<SkuDetails>());
            }
        });
    }

    /**
     * skuType is ignored, and purchases come back even before connecting, where the real client
     * answers SERVICE_DISCONNECTED.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(testPurchases));
    }

    /**
     * The flow starts, and the user leaves it without buying.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null);
            }
        });
        // OK even when not ready; the real client then returns SERVICE_DISCONNECTED.
        return new BillingResult(OK);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No checks: the real build() throws without a listener or enablePendingPurchases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
