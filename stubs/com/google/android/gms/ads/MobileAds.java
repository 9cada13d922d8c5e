// Stand-in for the real Google Mobile Ads SDK (play-services-ads 19.x), written for this project.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    /**
     * There is no ad server here, so there is nothing to set up.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
