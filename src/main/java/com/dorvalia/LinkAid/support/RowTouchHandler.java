/*
 * Turns touches on RecyclerView rows into row clicks, long presses and clicks on a row's
 * ImageButtons, reporting each to an OnRowActionListener with the row's adapter position. A
 * GestureDetector decides when a single tap has ended and fires long presses;
 * onInterceptTouchEvent then hit-tests the row's enabled image buttons, then its visible
 * EditTexts, before treating the tap as a row click.
 */
package com.dorvalia.LinkAid.support;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RowTouchHandler implements RecyclerView.OnItemTouchListener {

    public interface OnRowActionListener {
        void onItemClick(View v, int position);
        void onItemLongClick(View v, int position);
        void onButtonClick(int buttonId, int position);
    }

    private GestureDetector gestureDetector;
    private OnRowActionListener actionListener;

    public RowTouchHandler(Context context, final RecyclerView recyclerView, OnRowActionListener listener) {
        actionListener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent report true on the lifting
                // event of a single tap, the only event onInterceptTouchEvent acts on.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if(child != null && actionListener != null) {
                    // The position is passed on unchecked, so it can be RecyclerView.NO_POSITION
                    // (-1) for a row that is not bound.
                    actionListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // Because of the short-circuit order, the detector only sees events that fall on a row
        // while a listener is set; rows must be ViewGroups for the cast below.
        if(child != null && actionListener != null && gestureDetector.onTouchEvent(e)) {
            ViewGroup rowLayout = (ViewGroup) child;
            ArrayList<ImageButton> imageButtons = LinkAidUtils.findChildrenOfType(rowLayout, ImageButton.class);
            // Buttons are tested from the end of the list findChildrenOfType returns, using raw
            // screen coordinates; the first enabled hit wins and consumes the event.
            for(int i = imageButtons.size() - 1; i > -1; i--) {
                if(imageButtons.get(i).isEnabled() && LinkAidUtils.isTouchInside(e.getRawX(), e.getRawY(), imageButtons.get(i))) {
                    actionListener.onButtonClick(imageButtons.get(i).getId(), recyclerView.getChildAdapterPosition(child));
                    return true;
                }
            }
            boolean touchInViewChild = false;
            ArrayList<EditText> viewChildren = LinkAidUtils.findChildrenOfType(rowLayout, EditText.class);
            for(EditText viewChild: viewChildren) {
                if(viewChild.getVisibility() == View.VISIBLE && LinkAidUtils.isTouchInside(e.getRawX(), e.getRawY(), viewChild)) {
                    touchInViewChild = true;
                    break;
                }
            }
            // A tap on a visible EditText is left to the field itself; position -1 means the row
            // has no adapter position and no click is reported.
            if(!touchInViewChild) {
                int position = recyclerView.getChildAdapterPosition(child);
                if(position > -1) {
                    actionListener.onItemClick(child, position);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
