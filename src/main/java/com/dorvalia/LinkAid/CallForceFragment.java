/*
 * Shows four segmented boxes, one for each index 0 to 3 of the per-colour counts, with a count
 * text under each box. refreshRatings rebuilds all four boxes from the CallStat list that
 * ContactDatabase returns. Each stat with a positive count at an index adds a segment in its
 * colour to that index's box. onCreateView binds the views and fills them once, and HomeFragment
 * calls refreshRatings again when its tabs refresh. The info button shows the description as a
 * long toast.
 */
package com.dorvalia.LinkAid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorvalia.LinkAid.calls.CallStat;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.support.RatioBoxLayout;

public class CallForceFragment extends Fragment {
    /**
     * These are parallel arrays: slot i of each belongs to counts[i]. They are filled in
     * onCreateView, so refreshRatings needs the view to have been created first.
     */
    RatioBoxLayout ratingLayouts[] = new RatioBoxLayout[4];
    TextView countTexts[] = new TextView[4];

    public void refreshRatings() {
        for (int i = 0; i < 4; i++) {
            // The boxes are emptied first so that a second refresh does not pile new segments on
            // top of old ones.
            ratingLayouts[i].clear();
        }
        for (CallStat stats: ContactDatabase.getInstance().getContactColors()) {
            for (int i = 0; i < 4; i++) {
                // Zero counts are skipped so no empty segment is added. For example, a stat with
                // counts {3, 0, 1, 0} adds weight 3 to box 0 and weight 1 to box 2 only.
                if (stats.counts[i] > 0) {
                    ratingLayouts[i].addSegment(stats.color, stats.counts[i]);
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            // rebuild runs only after every segment has been added. The text shows the summed
            // weight, so two stats with counts[0] of 3 and 2 give 5.
            ratingLayouts[i].rebuild();
            countTexts[i].setText(String.format(getString(R.string.n_things), ratingLayouts[i].getTotalWeight()));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_home_viewpager_callforce, container, false);

        ratingLayouts[0] = result.findViewById(R.id.rb_0);
        // All four boxes hide percentages, since the count text below each one gives the total
        // instead.
        ratingLayouts[0].showPercent = false;
        ratingLayouts[1] = result.findViewById(R.id.rb_1);
        ratingLayouts[1].showPercent = false;
        ratingLayouts[2] = result.findViewById(R.id.rb_2);
        ratingLayouts[2].showPercent = false;
        ratingLayouts[3] = result.findViewById(R.id.rb_3);
        ratingLayouts[3].showPercent = false;
        countTexts[0] = result.findViewById(R.id.tv_num0);
        countTexts[1] = result.findViewById(R.id.tv_num1);
        countTexts[2] = result.findViewById(R.id.tv_num2);
        countTexts[3] = result.findViewById(R.id.tv_num3);

        ImageButton infoButton = result.findViewById(R.id.btn_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.description_callforce, Toast.LENGTH_LONG).show();
            }
        });

        // The boxes are filled as soon as the views are bound, so the page never shows up empty.
        refreshRatings();
        return result;
    }
}
