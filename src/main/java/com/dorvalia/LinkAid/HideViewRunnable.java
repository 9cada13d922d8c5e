/*
 * Ends the call button's fade-out by making it GONE, so it takes no space until the next tap.
 */
package com.dorvalia.LinkAid;

import android.view.View;

class HideViewRunnable implements Runnable {
    final FadeOutRunnable fadeOutRunnable;
    HideViewRunnable(FadeOutRunnable fadeOutRunnable) {
        this.fadeOutRunnable = fadeOutRunnable;
    }

    @Override
    public void run() {
        fadeOutRunnable.btnCall.setVisibility(View.GONE);
    }
}
