/*
 * Runs when the call button's fade-in ends: it waits 1 s, fades the button out over 500 ms, then
 * hides it.
 */
package com.dorvalia.LinkAid;

import android.widget.ImageButton;

class FadeOutRunnable implements Runnable {
    final ImageButton btnCall;
    FadeOutRunnable(AlertItemListener listener, ImageButton btnCall) {
        this.btnCall = btnCall;
    }

    @Override
    public void run() {
        btnCall.animate().alpha(0f).
                setDuration(500).setStartDelay(1000).withEndAction(new HideViewRunnable(this)).start();
    }
}
