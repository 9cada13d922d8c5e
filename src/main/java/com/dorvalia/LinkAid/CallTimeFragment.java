/*
 * Shows how call time over a chosen recent period splits between outgoing and incoming calls, as
 * two colored ratio bars, their totals and a grand total. onCreateView binds the views, wires the
 * click handlers, reads the saved period index and calls refresh, which runs updateForPeriod with
 * the current index. updateForPeriod asks ContactDatabase for per-stat counts since the period's
 * day count, sums each direction, fills both bars with percentage segments and sizes the spacers
 * so the bar lengths follow the totals. Tapping the period label opens SelectActivity with the
 * labels, and its result re-runs the update and saves the index. Tapping either bar switches
 * MainActivity to the report tab.
 */
package com.dorvalia.LinkAid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.CallStat;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.RatioBoxLayout;
import com.dorvalia.LinkAid.support.SelectActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class CallTimeFragment extends Fragment {
    /**
     * Key in the "pref" shared preferences file for the saved period index; it is read in
     * onCreateView and written after a period is picked.
     */
    private static String periodPrefKey = "Pager1Period";
    /**
     * Index into periodDays and periodLabels; updateForPeriod keeps it within 0 to 3, and 1 is the
     * fallback when nothing is saved.
     */
    private int selectedPeriod = 1;
    private int[] periodDays = {30, 90, 180, 365};
    /**
     * Static, so it is shared by all instances and reloaded on each attach; updateForPeriod and
     * the period picker read it, so onAttach must have run before either.
     */
    private static ArrayList<String> periodLabels;

    // GUI components
    private TextView periodText;
    private RatioBoxLayout incomingBox, outgoingBox;
    private View incomingSpacer, outgoingSpacer;
    private TextView totalTimeText, incomingTimeText, outgoingTimeText;

    // period change handler
    private void updateForPeriod(int period) {
        // Returns before touching state if the fragment is detached, so a caller such as
        // onActivityResult then keeps the previous index.
        if (getActivity() == null) return;
        // Clamps to the four entries of periodDays and periodLabels, so an out-of-range index from
        // preferences or the picker cannot index past either array.
        if (period < 0) period = 0;
        if (period > 3) period = 3;
        selectedPeriod = period;

        periodText.setText(periodLabels.get(selectedPeriod));

        // Each CallStat's counts array is indexed by the CallLog call type constants, and the loop
        // below sums each direction across all stats.
        ArrayList<CallStat> stats = ContactDatabase.getInstance().getCallColorsSince(periodDays[period]);
        int outDuration=0, inDuration=0, outPerc, inPerc;
        for (CallStat stat : stats) {
            outDuration += stat.counts[CallLog.Calls.OUTGOING_TYPE];
            inDuration += stat.counts[CallLog.Calls.INCOMING_TYPE];
        }

        // outgoing, incoming ratioboxes
        outgoingBox.clear();
        incomingBox.clear();
        for (CallStat stat : stats) {
            if (stat.counts[CallLog.Calls.OUTGOING_TYPE] > 0) {
                // Integer share of this side's total, truncated, so the segments can add up to a
                // little under 100; three equal stats give 33 each, 99 in all. A segment is added
                // only for a stat with a positive count on this side.
                outPerc = stat.counts[CallLog.Calls.OUTGOING_TYPE] * 100 / outDuration;
                outgoingBox.addSegment(stat.color, outPerc);
            }
            if (stat.counts[CallLog.Calls.INCOMING_TYPE] > 0) {
                inPerc = stat.counts[CallLog.Calls.INCOMING_TYPE] * 100 / inDuration;
                incomingBox.addSegment(stat.color, inPerc);
            }
        }
        outgoingBox.rebuild();
        incomingBox.rebuild();

        // outgoing(@spacer), incoming(@spacer) spacer width
        LinearLayout.LayoutParams outParam = ((LinearLayout.LayoutParams) outgoingSpacer.getLayoutParams());
        LinearLayout.LayoutParams inParam = ((LinearLayout.LayoutParams) incomingSpacer.getLayoutParams());
        // The side with the larger total gets weight 0 and the other spacer gets ratio minus 1.
        // For example, 300 outgoing and 100 incoming gives the incoming spacer weight 2.
        // A side with no calls gets no spacer either: its box shows "no data" across the row.
        if (inDuration == 0 || outDuration == 0) {
            inParam.weight = 0;
            outParam.weight = 0;
        } else if (outDuration > inDuration) {
            outParam.weight = 0;
            inParam.weight = (float)outDuration / (float)inDuration - 1;
        } else {
            inParam.weight = 0;
            outParam.weight = (float)inDuration / (float)outDuration - 1;
        }
        // Assigning the params back makes the layout pick up the changed weights.
        outgoingSpacer.setLayoutParams(outParam);
        incomingSpacer.setLayoutParams(inParam);

        // incoming time, outgoing time text
        if (inDuration % 60 > 0) inDuration += 60 - (inDuration % 60);
        if (outDuration % 60 > 0) outDuration += 60 - (outDuration % 60);
        outgoingTimeText.setText(LinkAidUtils.formatDurationLong(getContext(), outDuration, false));
        incomingTimeText.setText(LinkAidUtils.formatDurationLong(getContext(), inDuration, false));
        totalTimeText.setText(LinkAidUtils.formatDurationLong(getContext(), inDuration + outDuration, false));
    }

    public static void loadPeriodLabels(Context context) {
        periodLabels = new ArrayList<String>(Arrays.asList(
                context.getString(R.string.recent_1_month),
                context.getString(R.string.recent_3_month),
                context.getString(R.string.recent_6_month),
                context.getString(R.string.recent_1_year)));
    }

    public void refresh() {
        updateForPeriod(selectedPeriod);
    }

    // fragment events
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Loads the labels from this context's resources before onCreateView, where refresh first
        // shows one of them.
        loadPeriodLabels(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_home_viewpager_group, container, false);

        // get GUI components
        outgoingBox = (RatioBoxLayout) contentView.findViewById(R.id.ratiobox_outgoing);
        outgoingBox.centered = true;
        incomingBox = (RatioBoxLayout) contentView.findViewById(R.id.ratiobox_incoming);
        incomingBox.centered = true;
        outgoingSpacer = contentView.findViewById(R.id.spacer1);
        incomingSpacer = contentView.findViewById(R.id.spacer2);
        totalTimeText = (TextView) contentView.findViewById(R.id.tv_calltime);
        outgoingTimeText = (TextView) contentView.findViewById(R.id.tv_calltime_o);
        incomingTimeText = (TextView) contentView.findViewById(R.id.tv_calltime_i);
        periodText = (TextView) contentView.findViewById(R.id.tv_period);

        // period text click listener
        periodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), SelectActivity.class);
                intent.putExtra("items", periodLabels);
                intent.putExtra("selected", selectedPeriod);
                // Request code 112 must match the check in onActivityResult; the picker receives
                // the four labels and the current index.
                startActivityForResult(intent, 112);
            }
        });

        // incoming, outgoing ratiobox click listeners
        // - switch to the report tab
        incomingBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null) {
                    // Incoming stores 1 and outgoing stores 2 in this static field before the
                    // report tab is shown.
                    MainActivity.pendingTopCallTab = 1;
                    activity.tabHost.setCurrentTab(MainActivity.TabId.REPORT.getIndex());
                }
            }
        });
        outgoingBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity = (MainActivity)getActivity();
                if (activity != null) {
                    MainActivity.pendingTopCallTab = 2;
                    activity.tabHost.setCurrentTab(MainActivity.TabId.REPORT.getIndex());
                }
            }
        });

        // restore selected period, refresh
        if (getActivity() != null)
            selectedPeriod = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getInt(periodPrefKey, 1);
        // Runs after the saved index is read, so the first update shows the stored period, or
        // index 1 if none is saved or the activity is missing.
        refresh();

        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // period select activity result
        if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
            Bundle dataBundle = data.getExtras();
            if (dataBundle != null) {
                // The picker's "selected" extra is read with a default of 0 when it is absent.
                int index = dataBundle.getInt("selected", 0);
                updateForPeriod(index);

                // Saves selectedPeriod rather than the raw index, so the stored value is the
                // clamped one.
                if (getActivity() != null)
                    getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt(periodPrefKey, selectedPeriod).apply();
            }
        }
    }
}
