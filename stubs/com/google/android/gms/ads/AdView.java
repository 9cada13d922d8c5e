// Stand-in for the real Google Mobile Ads SDK (play-services-ads 19.x), written for this project.
// There is no ad server here, so every request ends with no fill and the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    // AdRequest.ERROR_CODE_NO_FILL in the real library
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The real answer arrives later on the main thread, so the stand-in posts it too.
     */
    public void loadAd(AdRequest adRequest) {
        // Unlike the real view, no ad size or unit id is needed before loading.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public void pause() {
    }
}
