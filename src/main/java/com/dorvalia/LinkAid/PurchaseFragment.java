/*
 * Shows the premium upgrade page, whose button displays MainActivity.premiumPrice. When the button
 * is tapped, the page searches the activity's loaded product details for the premium upgrade
 * product and asks the activity to launch the billing flow with it. The page takes the activity's
 * back presses from onCreateView until onDestroyView, and the header button and a back press both
 * close it through the activity.
 */
package com.dorvalia.LinkAid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.dorvalia.LinkAid.base.HoldFragment;

/**
 * Upgrade screen. It claims back presses while shown and releases them in onDestroyView.
 */
public class PurchaseFragment extends HoldFragment implements MainActivity.BackPressHandler {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) mainActivity.setBackPressHandler(this);

        View view = inflater.inflate(R.layout.fragment_setting_purchase, container, false);
        Button purchaseButton = (Button) view.findViewById(R.id.btn_purchase);
        purchaseButton.setText(MainActivity.premiumPrice);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity main = (MainActivity) getActivity();
                if (main != null) {
                    // find targeted sku details
                    for (SkuDetails details : main.skuDetailsList) {
                        if ("linkaid_premium_upgrade".equals(details.getSku())) {
                            // prepare for billing flow parameters
                            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                            flowParams.setSkuDetails(details);
                            // start billing flow; a non-zero code means failure
                            int responseCode = main.launchPurchaseFlow(flowParams.build());
                            if (responseCode != 0) {
                                // deal with billing flow error
                                Toast.makeText(getContext(),
                                        "An error has occured during launching billing flow!",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });

        ImageButton ib = view.findViewById(R.id.btn_back);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Ends the claim made in onCreateView, so the activity no longer routes back presses to
        // this page.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            mainActivity.setBackPressHandler(null);
    }

    /**
     * Always reports the press as handled after asking the activity to close the page.
     */
    @Override
    public boolean handleBackPress() {
        goBack();
        return true;
    }

    /**
     * Both the back button and a back press close this page.
     */
    private void goBack() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.closeCurrentPage();
        }
    }
}
