// Stand-in for the real Google Play Billing Library (billing 3.0.x), written for this project.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
