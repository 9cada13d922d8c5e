/*
 * Shows the email domains from the contact database as a ranked list, each row giving a domain
 * name and its first count. onCreateView builds the list, registers the fragment as back handler
 * and starts a worker thread. That thread loads and sorts the domains, then hands them to
 * refreshListAndNotice, which swaps them into mailHosts on the UI thread. The adapter reads
 * mailHosts directly, so that list may change only on the UI thread, followed by
 * notifyDataSetChanged. A row's select button calls selectMailHost, which pops this screen and
 * opens a page filtered by that domain, chosen by the current tab.
 */
package com.dorvalia.LinkAid;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorvalia.LinkAid.base.HoldFragment;
import com.dorvalia.LinkAid.calls.CallStat;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.RowTouchHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists email domains ranked by their first count, highest first. Back, from the button or the
 * device key, returns to the page the list was opened from.
 */
public class ReportMailFragment extends HoldFragment implements MainActivity.BackPressHandler {
    /**
     * The adapter keeps no copy of its own; it reads mailHosts each time it counts or binds rows.
     */
    private MailHostAdapter adapter = new MailHostAdapter();
    private ArrayList<CallStat> mailHosts = new ArrayList<>();
    /**
     * Notice shown when the load returns nothing. It is assigned in onCreateView before the
     * loading thread starts, so refreshListAndNotice finds it set.
     */
    TextView emptyView;

    /**
     * Leaves the page through closeCurrentPage. Both the back button and the device back key come
     * here. Once the fragment has no activity it does nothing.
     */
    private void goBack() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.closeCurrentPage();
        }
    }

    /**
     * Opens a list filtered by the chosen domain in place of this screen. commitNow applies the
     * replace at once instead of queuing it. Without a fragment manager nothing happens, not even
     * the pop.
     */
    private void selectMailHost(String domain) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Undoes the push that opened this screen, or a later pop would put the old screen back
            // beside the new one.
            fragmentManager.popBackStackImmediate();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                // Tab 3 opens the link board and tab 4 opens the contacts. They differ only in the
                // flag passed to setFilterEmailDomain. Any other tab replaces no fragment.
                switch (activity.tabHost.getCurrentTab()) {
                    case 3:
                        activity.setFilterEmailDomain(domain, true);
                        transaction.replace(R.id.container_framelayout, new LinkBoardFragment(), "LinkboardFragment");
                        break;
                    case 4:
                        activity.setFilterEmailDomain(domain, false);
                        transaction.replace(R.id.container_framelayout, new ContactFragment(), "ContactFragment");
                        break;
                }
            } else {
                // With no activity the tab cannot be read, so the call log page is opened instead,
                // with no filter set.
                transaction.replace(R.id.container_framelayout, new CallLogFragment(), "ReportFragment");
            }
            transaction.commitNow();
        }
    }

    /**
     * Receives the worker thread's sorted results. If the fragment has lost its activity by then,
     * the results are dropped and the list keeps its old rows. The clear and refill run inside the
     * posted runnable, so the adapter never binds a half-updated list.
     */
    void refreshListAndNotice(final ArrayList<CallStat> loaded) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mailHosts.clear();
                    mailHosts.addAll(loaded);
                    adapter.notifyDataSetChanged();
                    // Any loaded domain hides the notice; an empty load leaves the notice showing
                    // over an empty list.
                    emptyView.setVisibility(mailHosts.size() > 0 ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    @Override
    public boolean handleBackPress() {
        goBack();
        // Always reports the key as handled, after closing the page.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Registers this fragment as the back handler. It is cleared again in onDestroyView.
            activity.setBackPressHandler(this);
            Tracker t = ((MyApplication) activity.getApplication()).getTracker();
            t.setScreenName("ReportMail");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        View layout = inflater.inflate(R.layout.fragment_report_top_mailhost, container, false);

        ImageButton backButton = layout.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        emptyView = layout.findViewById(R.id.tv_notice);
        RecyclerView mailHostList = layout.findViewById(R.id.organizationListView);
        mailHostList.setAdapter(adapter);
        mailHostList.setLayoutManager(new LinearLayoutManager(getContext()));
        mailHostList.addOnItemTouchListener(
            new RowTouchHandler(getContext(), mailHostList, new RowTouchHandler.OnRowActionListener() {
                @Override
                public void onItemClick(View view, int position) {
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }

                @Override
                public void onButtonClick(int button_resource, int position) {
                    // position indexes mailHosts directly, since this list has no header or footer
                    // rows to offset it.
                    CallStat mailHost = mailHosts.get(position);
                    switch (button_resource) {
                        case R.id.btn_select:
                            selectMailHost(mailHost.name);
                            break;
                    }
                }
            }));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The database load and sort run on a worker thread. Only refreshListAndNotice,
                // which posts to the UI thread, touches views.
                final ArrayList<CallStat> loaded = new ArrayList<>();
                ContactDatabase.getInstance().loadEmailDomains(loaded);
                Collections.sort(loaded, new Comparator<CallStat>() {
                    @Override
                    public int compare(CallStat o1, CallStat o2) {
                        // o2 is passed first, reversing the order so larger counts lead: with
                        // counts 7 and 3, the domain with 7 is listed first.
                        return LinkAidUtils.compareInts(o2.counts[0], o1.counts[0]);
                    }
                });
                refreshListAndNotice(loaded);
            }
        }).start();

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Clears the handler set in onCreateView so the activity no longer holds this fragment
            // once its view is gone.
            activity.setBackPressHandler(null);
        }
    }

    private class MailHostViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView numView;

        MailHostViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            numView = itemView.findViewById(R.id.num);
        }
    }

    private class MailHostAdapter extends RecyclerView.Adapter<MailHostViewHolder> {
        @Override
        public int getItemCount() {
            return mailHosts.size();
        }

        @Override
        public void onBindViewHolder(MailHostViewHolder holder, int position) {
            CallStat mailHost = mailHosts.get(position);
            holder.titleView.setText(mailHost.name);
            // The count shown goes through the n_things format string and is the same value the
            // list was sorted by.
            holder.numView.setText(String.format(getString(R.string.n_things), mailHost.counts[0]));
        }

        @Override
        public MailHostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.row_mailhost, parent, false);
            return new MailHostViewHolder(itemView);
        }
    }
}
