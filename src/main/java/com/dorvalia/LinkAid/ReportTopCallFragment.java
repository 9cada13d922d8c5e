/*
 * Shows a ranking of contacts by total call time, call count or average call time, filtered to
 * all, inbound or outbound calls. The tab buttons and the ranking picker (opened through
 * SelectActivity) change tabMode or rankingMode and then call reloadData. reloadData fills a fresh
 * list on a worker thread, and updateList passes it to the UI thread. There, only the newest load
 * replaces contacts and refreshes the adapter. The back button and back presses both swap this
 * screen for CallLogFragment, and the back-press handler is set in onCreateView and cleared in
 * onDestroyView.
 */
package com.dorvalia.LinkAid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorvalia.LinkAid.base.HoldFragment;
import com.dorvalia.LinkAid.calls.CallCategory;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.ContactStats;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.RowTouchHandler;
import com.dorvalia.LinkAid.support.SelectActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class ReportTopCallFragment extends HoldFragment implements MainActivity.BackPressHandler {
    private TextView titleView;
    private TextView noticeView;
    private Button totalTabButton;
    private Button inboundTabButton;
    private Button outboundTabButton;

    /**
     * The adapter reads the contacts list directly. Each load fills a list of its own, which the
     * UI thread copies into contacts if no later load was started; the field is never reassigned.
     */
    private CallAdapter adapter = new CallAdapter();
    private ArrayList<ContactStats> contacts = new ArrayList<>();
    /**
     * The list of the most recent load. It is written on the UI thread in reloadData and compared
     * by reference in updateList, so a slower, older load that finishes late is dropped. For
     * example, if inbound is tapped and then outbound, the inbound list no longer equals
     * latestLoad and is ignored.
     */
    private ArrayList<ContactStats> latestLoad;

    /**
     * 0 ranks by call time, 1 by call frequency and 2 by average call time. This matches the order
     * of the titles in reloadData and of the items sent to SelectActivity, so the picker's index
     * can be used as the mode.
     */
    public int rankingMode = 0;
    /**
     * 0 is total, 1 inbound and 2 outbound. It is passed to loadRankedContacts and decides which
     * count and duration fields each row shows.
     */
    public int tabMode = 0;

    /**
     * Shared by the back button and handleBackPress. When there is no fragment manager, nothing
     * happens. commitNow runs the replacement at once instead of queueing it behind the pop.
     */
    private void showReportFragment() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // Undoes the push that opened this screen, or a later pop would put the old screen back
            // beside the new one.
            fm.popBackStackImmediate();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.container_framelayout, new CallLogFragment(), "ReportFragment");
            transaction.commitNow();
        }
    }

    private void reloadData() {
        // Exactly one tab ends up activated, because tabMode is only ever set to 0, 1 or 2.
        totalTabButton.setActivated(tabMode == 0);
        inboundTabButton.setActivated(tabMode == 1);
        outboundTabButton.setActivated(tabMode == 2);

        // Replaces the plain title set in onCreateView with the title of the current mode plus "
        // Top 30".
        switch (rankingMode) {
            case 0:
                titleView.setText(getString(R.string.calltilme_ranking) + " Top 30");
                break;
            case 1:
                titleView.setText(getString(R.string.call_frequency_ranking) + " Top 30");
                break;
            case 2:
                titleView.setText(getString(R.string.average_calltime_ranking) + " Top 30");
                break;
        }

        // Each load gets its own list, and it is stored in latestLoad before the thread starts.
        // The check in updateList can then tell this load apart from any earlier one.
        final ArrayList<ContactStats> loaded = latestLoad = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fills only the local list on the worker thread, so the adapter never reads a
                // list that is being filled.
                ContactDatabase.getInstance().loadRankedContacts(rankingMode, tabMode, loaded);

                updateList(loaded);
            }
        }).start();
    }

    void updateList(final ArrayList<ContactStats> loaded) {
        // When the load finishes after the fragment has left its activity, getActivity returns
        // null and the result is discarded.
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loaded != latestLoad)
                        return;
                    contacts.clear();
                    contacts.addAll(loaded);
                    adapter.notifyDataSetChanged();
                    // The notice shows only when the accepted load produced no rows.
                    noticeView.setVisibility(contacts.size() > 0 ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 127 is the request code used when the ranking picker starts. A cancelled picker leaves
        // rankingMode unchanged. Any selected value other than 1 or 2, including a missing key
        // (getInt returns 0), falls back to call-time ranking.
        if (requestCode == 127 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                int selected = bundle.getInt("selected");
                switch (selected) {
                    case 1: rankingMode = 1; break;
                    case 2: rankingMode = 2; break;
                    default: rankingMode = 0; break;
                }

                reloadData();
            }
        }
    }

    @Override
    public boolean handleBackPress() {
        showReportFragment();
        // Returns true on every call, after the screen switch has already been done.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = ((MainActivity) getActivity());
        if (activity != null) {

            // Registered while this view exists. It is cleared again in onDestroyView.
            activity.setBackPressHandler(this);

            // One screen-view hit is sent each time the view is created.
            Tracker t = ((MyApplication) activity.getApplication()).getTracker();
            t.setScreenName("ReportTopCall");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        View view = inflater.inflate(R.layout.fragment_report_top_call, container, false);

        ImageButton backButton = view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportFragment();
            }
        });

        titleView = view.findViewById(R.id.title);
        titleView.setText(getString(R.string.calltilme_ranking));

        noticeView = view.findViewById(R.id.tv_notice);

        totalTabButton = view.findViewById(R.id.btn_tab_total);
        inboundTabButton = view.findViewById(R.id.btn_tab_inbound);
        outboundTabButton = view.findViewById(R.id.btn_tab_outbound);

        // Only a first look; reloadData at the end of this method sets all three tab states from
        // tabMode.
        totalTabButton.setActivated(true);
        totalTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabMode = 0;
                reloadData();
            }
        });
        inboundTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabMode = 1;
                reloadData();
            }
        });
        outboundTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabMode = 2;
                reloadData();
            }
        });

        // MainActivity can ask for this screen to open on the inbound (1) or outbound (2) tab. Any
        // other value keeps the current tabMode. The value is reset to 0 afterwards, so a later
        // view creation does not use the request again.
        int pendingTab = MainActivity.pendingTopCallTab;
        if (pendingTab == 1 || pendingTab == 2) {
            tabMode = pendingTab;
        }

        MainActivity.pendingTopCallTab = 0;

        RecyclerView recyclerView = view.findViewById(R.id.contactListView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Only button presses inside a row do anything. Plain clicks and long clicks on a row are
        // ignored.
        recyclerView.addOnItemTouchListener(new RowTouchHandler(getContext(), recyclerView, new RowTouchHandler.OnRowActionListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onButtonClick(int id, int position) {
                if (id == R.id.btn_call) {
                    // position indexes contacts, the same list the adapter binds, so the call goes
                    // to the number shown in that row.
                    ContactStats item = contacts.get(position);
                    FragmentActivity a = getActivity();
                    if (a != null) {
                        LinkAidUtils.placeCall(a, item.formattedNumber);
                    }
                }
            }
        }));

        RelativeLayout modeLayout = view.findViewById(R.id.modeLayout);
        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SelectActivity.class);
                // The item order matches rankingMode (0 time, 1 frequency, 2 average), so the
                // current mode can be sent as "selected" and the returned index mapped straight
                // back.
                intent.putExtra("items", new ArrayList<>(Arrays.asList(
                        getString(R.string.calltilme_ranking) + " Top 30",
                        getString(R.string.call_frequency_ranking) + " Top 30",
                        getString(R.string.average_calltime_ranking) + " Top 30")
                ));
                intent.putExtra("selected", rankingMode);
                startActivityForResult(intent, 127);
            }
        });

        // Starts the first load only after the adapter, listeners and any pending tab are in
        // place.
        reloadData();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        MainActivity activity = ((MainActivity) getActivity());
        if (activity != null) {
            // Clearing the handler keeps back presses away from this fragment after onDestroyView.
            activity.setBackPressHandler(null);
        }
    }

    /**
     * Looks up a row's views once so that binding a recycled row does not search the view tree
     * again.
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder {
        View cellView;
        TextView rankView;
        TextView titleView;
        TextView categoryView;
        TextView descView;

        ContactViewHolder(View itemView) {
            super(itemView);

            cellView = itemView.findViewById(R.id.cell);
            rankView = itemView.findViewById(R.id.rank);
            titleView = itemView.findViewById(R.id.title);
            categoryView = itemView.findViewById(R.id.category);
            descView = itemView.findViewById(R.id.desc);

        }
    }

    /**
     * Binds rows straight from the fragment's contacts list. It also reads rankingMode and tabMode
     * at bind time, so a reload's notifyDataSetChanged shows the new fields.
     */
    private class CallAdapter extends RecyclerView.Adapter<ContactViewHolder> {

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.row_contact_top, parent, false);

            return new ContactViewHolder(itemView);
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            ContactStats callItem = contacts.get(position);

            // The rank comes from the list position, zero-padded to two digits: position 0 shows
            // "01" and position 29 shows "30".
            holder.rankView.setText(String.format("%02d",position + 1));

            holder.titleView.setText(callItem.getDisplayName());

            holder.categoryView.setText(CallCategory.getLabel(callItem.kind, true, false));

            // Ranking modes 0 and 1 show summed count and duration. Mode 2 shows the count and
            // duration divided by count. For example, 3 inbound calls lasting 600 in total show 3
            // calls and an average of 600 / 3 = 200, passed to formatDurationLong.
            if (rankingMode != 2) { // normal
                switch (tabMode) {
                    case 0: // total
                        // The total tab adds the inbound fields (incomingCount, incomingDuration)
                        // to the outbound ones (outgoingCount, outgoingDuration). Tabs 1 and 2 use
                        // one pair each.
                        holder.descView.setText(String.format("%d%s(%s)", callItem.incomingCount + callItem.outgoingCount
                                ,getString(R.string.unit_calls)
                                ,LinkAidUtils.formatDurationLong(getContext(), callItem.incomingDuration + callItem.outgoingDuration, false)));
                        break;

                    case 1: // inbound
                        holder.descView.setText(String.format("%d%s(%s)", callItem.incomingCount
                                ,getString(R.string.unit_calls)
                                ,LinkAidUtils.formatDurationLong(getContext(), callItem.incomingDuration, false)));
                        break;

                    case 2: // outbound
                        holder.descView.setText(String.format("%d%s(%s)", callItem.outgoingCount
                                ,getString(R.string.unit_calls)
                                ,LinkAidUtils.formatDurationLong(getContext(), callItem.outgoingDuration, false)));
                        break;
                }
            } else { // average
                switch (tabMode) {
                    case 0: // total
                        // The total-tab average divides the summed durations by the summed counts,
                        // so 2 inbound and 2 outbound calls of 100 and 300 in total give 400 / 4 =
                        // 100.
                        holder.descView.setText(String.format("%d%s(%s)", callItem.incomingCount + callItem.outgoingCount
                                ,getString(R.string.unit_calls)
                                ,LinkAidUtils.formatDurationLong(getContext(), (callItem.incomingDuration + callItem.outgoingDuration) / (callItem.incomingCount + callItem.outgoingCount), false)));
                        break;

                    case 1: // inbound
                        holder.descView.setText(String.format("%d%s(%s)", callItem.incomingCount
                                ,getString(R.string.unit_calls)
                                ,LinkAidUtils.formatDurationLong(getContext(), callItem.incomingDuration / callItem.incomingCount, false)));
                        break;

                    case 2: // outbound
                        holder.descView.setText(String.format("%d%s(%s)", callItem.outgoingCount
                                ,getString(R.string.unit_calls)
                                ,LinkAidUtils.formatDurationLong(getContext(), callItem.outgoingDuration / callItem.outgoingCount, false)));
                        break;
                }
            }

            // The background is tinted only when kind maps to a known category.
            CallCategory category = CallCategory.findById(callItem.kind);
            if (category != null) {
                // mutate gives this row its own drawable state, so the tint does not spread to
                // other views that share the same background resource.
                Drawable bgDrawable = DrawableCompat.wrap(holder.cellView.getBackground()).mutate();
                // A multiply of 0xFFFFFFFF keeps the original colours, and the category colour is
                // added on top, which lightens the background toward that colour.
                bgDrawable.setColorFilter(new LightingColorFilter(0xFFFFFFFF, category.getColor()));
                bgDrawable.invalidateSelf();
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows contacts, which changes only on the UI thread inside
            // updateList.
            return contacts.size();
        }
    }

}
