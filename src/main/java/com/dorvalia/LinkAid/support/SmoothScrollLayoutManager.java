/*
 * A LinearLayoutManager whose smooth scrolls move at 100 ms per inch and stop with the target row
 * centred in the list rather than merely brought into view. smoothScrollToPosition clamps the
 * requested position and starts a PositionSmoothScroller. That scroller supplies both the speed
 * and the centring distance.
 */
package com.dorvalia.LinkAid.support;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothScrollLayoutManager extends LinearLayoutManager {

    public SmoothScrollLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        RecyclerView.SmoothScroller scroller = new PositionSmoothScroller(recyclerView.getContext());

        int target=position;
        // The target is clamped between 0 and getItemCount()-1 before it reaches setTargetPosition.
        if (target<0){
            target=0;
        }
        if (target>=getItemCount()) {
            target=getItemCount()-1;
        }

        scroller.setTargetPosition(target);

        startSmoothScroll(scroller);
    }

    private static class PositionSmoothScroller extends LinearSmoothScroller {
        PositionSmoothScroller(Context context) {
            super(context);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Milliseconds per pixel: 100 ms per inch divided by pixels per inch, so a 400 dpi
            // screen gives 0.25 ms per pixel.
            return 100f / displayMetrics.densityDpi;
        }

        // Scrolls so that the view's centre lines up with the centre of the box
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            Log.d("LinkAid", "boxEnd:"+boxEnd);
            // snapPreference is ignored. With a box from 0 to 1000 and a view from 100 to 300, the
            // box centre is 500 and the view centre 200, so it returns 300, the distance the view
            // must move.
            int selectedCenterPosition=boxStart + (boxEnd-boxStart)/2;
            return selectedCenterPosition - (viewStart + (viewEnd-viewStart)/2);
        }
    }
}
