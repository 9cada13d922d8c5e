/*
 * Reacts to taps on rows of the home screen's alert list. A tap on a row briefly swaps the row's
 * cycle text for a call button. A tap on that button logs an analytics event and dials the contact
 * at that row. The contact is read from the alertContacts list of the HomeFragment passed in, so
 * row positions must match that list.
 */
package com.dorvalia.LinkAid;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorvalia.LinkAid.calls.ContactStats;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.RowTouchHandler;

/* handles taps on alert contact rows */
class AlertItemListener implements RowTouchHandler.OnRowActionListener {
    /**
     * Its alertContacts list turns a row position into a ContactStats in onButtonClick.
     */
    final HomeFragment homeFragment;
    AlertItemListener(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onItemClick(View view, int i) {
        // 클릭하면 연락주기를 잠깐 숨기고 통화 버튼을 보여줌
        final TextView period = view.findViewById(R.id.tv_period);
        // The cycle text fades out over 250 ms, waits 1000 ms, then fades back in over 500 ms, so
        // it is fully visible again about 1750 ms after the tap.
        period.animate().alpha(0f).
                setDuration(250).setStartDelay(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                period.animate().alpha(1f).
                        setDuration(500).setStartDelay(1000).start();
            }
        }).start();

        final ImageButton btnCall = view.findViewById(R.id.btn_call);
        // The button has to be made visible before its fade-in, because HideViewRunnable leaves it
        // GONE after every earlier tap.
        btnCall.setVisibility(View.VISIBLE);
        // The fade-in takes 250 ms, which matches the text's fade-out; FadeOutRunnable then takes
        // over the button once the fade-in ends.
        btnCall.animate().alpha(1f).
                setDuration(250).setStartDelay(0).withEndAction(new FadeOutRunnable(this, btnCall)).start();
    }

    @Override
    public void onItemLongClick(View view, int i) {
    }

    @Override
    public void onButtonClick(int buttonResId, int i) {
        if (buttonResId == R.id.btn_call) {
            // i must be a valid position in alertContacts as refreshLists last filled it.
            ContactStats stats = homeFragment.alertContacts.get(i);
            final Activity parent = homeFragment.getActivity();
            if (parent != null) {
                // The cast means the Application must be MyApplication; the analytics event is
                // sent before the call is placed.
                Tracker t = ((MyApplication) parent.getApplication()).getTracker();
                t.setScreenName("Tab:home");
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Action").setAction("Call:alert").build());
                LinkAidUtils.placeCall(parent, stats.formattedNumber);
            }
        }
    }
}
