package com.dorvalia.LinkAid;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorvalia.LinkAid.calls.CallCategory;
import com.dorvalia.LinkAid.support.LocaleHelper;
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.SelectorView;
import com.dorvalia.LinkAid.support.TreeSelectLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** Rules of the shared views that the screens' jobs rest on. */
public class SharedViewsTest extends AppTest {

    @Test
    public void aDialogIsRecreatedWhenTheLanguageChangedWhileItWasAway() {
        Locale before = Locale.getDefault();
        try {
            ActivityController<PopupActivity> controller =
                    Robolectric.buildActivity(PopupActivity.class, new Intent().putExtra("cid", 1)).setup();
            PopupActivity first = controller.get();
            controller.pause();
            LocaleHelper.setLocale(context(), "ja".equals(before.getLanguage()) ? "ko" : "ja");
            controller.resume();
            idle();
            assertNotSame(first, controller.get());
        } finally {
            Locale.setDefault(before);
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void draggingTheTopRowToAnotherGroupShowsThatGroupsFirstChildBelow() {
        CallCategory.all.clear();
        CallCategory.all.addAll(Arrays.asList(new CallCategory(1, "A", 0, 0, 0), new CallCategory(3, "A1", 1, 1, 1),
                new CallCategory(2, "B", 0, 0, 2), new CallCategory(4, "B1", 2, 1, 3)));
        TreeSelectLayout.selectedPosition = -1;
        TreeSelectLayout.lastSelectedId = 0;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TreeSelectLayout tree = new TreeSelectLayout(host, null);
        final ArrayList<Integer> picked = new ArrayList<>();
        tree.setOnTreeSelectionChangedListener(new TreeSelectLayout.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int newId) {
                picked.add(newId);
            }
        });
        host.setContentView(tree, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        idle();
        tree.requestLayout();
        idle();
        ViewGroup rows = (ViewGroup) tree.getChildAt(0);
        assertEquals(2, rows.getChildCount());
        assertEquals(1, tree.getSelectedId());

        // A horizontal drag of one card width over the top row picks its second card.
        View overlay = tree.getChildAt(1);
        float width = ((ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getChildAt(0).getWidth();
        touch(overlay, MotionEvent.ACTION_DOWN, 200, 50);
        touch(overlay, MotionEvent.ACTION_MOVE, 180, 50);
        touch(overlay, MotionEvent.ACTION_MOVE, 180 - width, 50);
        touch(overlay, MotionEvent.ACTION_UP, 180 - width, 50);
        idle();
        assertEquals(Arrays.asList(1, 2), picked);
        assertEquals(2, tree.getSelectedId());
        assertEquals(4, ((SelectorView) rows.getChildAt(1)).getSelectedId());
        CallCategory.all.clear();
    }
}
