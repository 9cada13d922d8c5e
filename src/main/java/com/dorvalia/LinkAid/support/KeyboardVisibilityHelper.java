/*
 * Reports the on-screen keyboard showing or hiding by tracking the height of the window's visible
 * display frame on every global layout of the activity's content view. The layout listener calls
 * checkKeyboardState, which compares that height with the one stored at the last change and then
 * calls back into the activity, which must implement KeyboardListener.
 */
package com.dorvalia.LinkAid.support;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardVisibilityHelper {

    public interface KeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

    private View contentView;
    private int lastHeight;
    private KeyboardListener listener;

    private KeyboardVisibilityHelper(Activity activity) {
        // The cast fails with ClassCastException unless the activity implements KeyboardListener.
        listener = (KeyboardListener) activity;

        FrameLayout content = activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        checkKeyboardState();
                    }
                });
    }

    public static void attach(Activity activity) {
        // No reference is kept here; the layout listener registered in the constructor holds the
        // helper for as long as the view tree keeps that listener.
        new KeyboardVisibilityHelper(activity);
    }

    private int computeVisibleHeight() {
        Rect currentRect = new Rect();
        contentView.getWindowVisibleDisplayFrame(currentRect);
        int visibleHeight  = currentRect.bottom - currentRect.top;
        return visibleHeight;
    }

    private void checkKeyboardState() {
        int visibleHeight = computeVisibleHeight();

        int heightDifference = visibleHeight - lastHeight;
        boolean keyboardVisibilityChanged = heightDifference != 0;
        if(keyboardVisibilityChanged) {
            // If the difference is more than a fourth of the screen, it is probably due to a keyboard
            int screenHeight =  contentView.getRootView().getHeight();
            // Example: a root height of 2000 gives threshold 500; a drop from 1900 to 1100
            // (difference -800) reports shown, while a 100-pixel change fires no callback.
            int threshold = screenHeight / 4;

            if(heightDifference < -threshold) {
                if(listener != null) listener.onKeyboardShown();
            } else if(heightDifference > threshold) {
                if(listener != null) listener.onKeyboardHidden();
            }
            // lastHeight moves on every nonzero change, so the next comparison is against the
            // latest height even when no callback fired.
            lastHeight = visibleHeight;
        }
    }
}
