/*
 * Lists hashtags as tappable chips in a wrapping flex layout, ordered by their combined counts,
 * and opens the link board filtered to a tapped hashtag. onCreateView binds the layout and the
 * empty label, then fills them through populateHashtags. That method loads CallStat entries from
 * ContactDatabase into the shared hashtags list, sorts them and builds one TextView per named
 * entry. Every chip shares one click listener that reads the hashtag back from the chip's text.
 */
package com.dorvalia.LinkAid;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;

import com.dorvalia.LinkAid.calls.CallStat;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.support.LinkAidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HashtagFragment extends Fragment {
    FlexboxLayout hashtagLayout;
    TextView emptyView;
    /**
     * Created empty in the constructor and filled in place by loadHashtagColors on each populate.
     */
    ArrayList<CallStat> hashtags;

    private View.OnClickListener hashtagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Drops the first character, the "#" that populateHashtags puts before each chip's
            // text, so "#work" yields "work".
            String hashtag = ((TextView)v).getText().toString().substring(1);
            ContactDatabase.getInstance().addHashtag(hashtag);
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                // show linkboard for the hashtag
                activity.setFilterHashtag(hashtag, true);

                // switch to LINKBOARD tab
                activity.tabHost.setCurrentTab(MainActivity.TabId.LINKBOARD.getIndex());
            }
        }
    };

    public HashtagFragment() {
        hashtags = new ArrayList<>();
    }

    /**
     * Needs hashtagLayout and emptyView to be bound, so it must only run after onCreateView has
     * looked them up.
     */
    public void populateHashtags() {
        ContactDatabase.getInstance().loadHashtagColors(hashtags);

        // sort by the total counts desc.
        Collections.sort(hashtags, new Comparator<CallStat>() {
            @Override
            public int compare(CallStat o1, CallStat o2) {
                // The arguments are passed in swapped order to sort in descending order; the key
                // is the sum of the first two count slots, so counts 3 and 4 (7) sort ahead of 5
                // and 0 (5).
                return LinkAidUtils.compareInts(o2.counts[0]+o2.counts[1], o1.counts[0]+o1.counts[1]);
            }
        });

        // Clears the old chips so that repeated calls do not append duplicates.
        hashtagLayout.removeAllViews();
        emptyView.setVisibility(hashtags.size() > 0 ? View.GONE : View.VISIBLE);
        // The 6 dp gap serves as each chip's padding and as its left and bottom margin.
        int gap = LinkAidUtils.dpToPx(6);
        for (CallStat stat: hashtags) {
            // Entries with a null or empty name get no chip.
            if (TextUtils.isEmpty(stat.name)) continue;
            TextView tv = new TextView(getContext());
            tv.setText("#" + stat.name);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(gap, gap, gap, gap);
            tv.setBackgroundResource(R.drawable.roundbox_15_bg_light);

            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = gap;
            layoutParams.bottomMargin = gap;
            tv.setLayoutParams(layoutParams);
            tv.setOnClickListener(hashtagClickListener);

            hashtagLayout.addView(tv);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_home_viewpager_hashtag, container, false);

        // get GUI components
        hashtagLayout = (FlexboxLayout) contentView.findViewById(R.id.hashtagLayout);
        emptyView = (TextView) contentView.findViewById(R.id.tv_noHashtag);

        populateHashtags();
        return contentView;
    }
}
