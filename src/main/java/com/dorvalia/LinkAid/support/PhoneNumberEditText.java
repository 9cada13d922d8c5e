/*
 * A text field that keeps a plain caret instead of a selected range: any range collapses to its
 * end, and a tap puts the caret at the character under the finger.
 */
package com.dorvalia.LinkAid.support;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class PhoneNumberEditText extends AppCompatEditText {
    public PhoneNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (selStart == selEnd) {
            super.onSelectionChanged(selStart, selEnd);
        } else {
            // Calling setSelection with one offset re-enters this method with equal ends, which
            // then reaches the superclass.
            setSelection(selEnd);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Layout layout = getLayout();
            float x = event.getX() + getScrollX();
            // Scroll offsets are added so a tap maps to the right line and character in scrolled
            // text.
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical((int)(event.getY() + getScrollY())), x);
            if (getSelectionEnd() != offset)
                setSelection(offset);
        }

        return super.onTouchEvent(event);
    }
}
