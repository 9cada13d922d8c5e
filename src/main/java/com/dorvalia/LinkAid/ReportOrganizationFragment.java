/*
 * Shows the organizations from the contact database as a ranked list, each with its name and first
 * count. onCreateView sets up the list and back handling, then starts a worker thread that loads
 * and sorts the organizations. That thread passes them to refreshListAndNotice, which moves them
 * into organizations on the UI thread. The adapter reads organizations directly, so the list must
 * change only there and be followed by notifyDataSetChanged. The select button on a row calls
 * selectOrganization, which pops this screen and opens a page filtered by that organization,
 * chosen by the current tab.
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
 * Lists organizations ranked by their first count, highest first. Back returns to the page the
 * list was opened from.
 */
public class ReportOrganizationFragment extends HoldFragment implements MainActivity.BackPressHandler {
    /**
     * The adapter reads organizations itself for its count and for each bind; it holds no separate
     * copy.
     */
    private OrganizationAdapter adapter = new OrganizationAdapter();
    private ArrayList<CallStat> organizations = new ArrayList<>();
    /**
     * Notice for an empty result. onCreateView sets it before starting the loader, so it is in
     * place when refreshListAndNotice runs.
     */
    TextView emptyView;

    /**
     * Shared exit for the back button and the device back key. It closes the page through the
     * activity, and does nothing once the fragment is detached.
     */
    private void goBack() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.closeCurrentPage();
        }
    }

    /**
     * Swaps this screen for a list filtered by the chosen organization. commitNow carries out the
     * replace immediately. With no fragment manager neither the pop nor the replace happens.
     */
    private void selectOrganization(String organization) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Undoes the push that opened this screen, or a later pop would put the old screen back
            // beside the new one.
            fragmentManager.popBackStackImmediate();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                // Tab 3 leads to the link board and tab 4 leads to contacts. They differ only in
                // the flag given to setFilterOrganization. Other tabs replace no fragment.
                switch (activity.tabHost.getCurrentTab()) {
                    case 3:
                        activity.setFilterOrganization(organization, true);
                        transaction.replace(R.id.container_framelayout, new LinkBoardFragment(), "LinkboardFragment");
                        break;
                    case 4:
                        activity.setFilterOrganization(organization, false);
                        transaction.replace(R.id.container_framelayout, new ContactFragment(), "ContactFragment");
                        break;
                }
            } else {
                // Without an activity there is no tab to read, so the call log page is shown, with
                // no filter set.
                transaction.replace(R.id.container_framelayout, new CallLogFragment(), "ReportFragment");
            }
            transaction.commitNow();
        }
    }

    /**
     * Accepts the sorted list from the worker thread. When the fragment has no activity the list
     * is discarded and the old rows stay. The clear and addAll both run in the posted runnable, so
     * a bind never sees the list mid-update.
     */
    void refreshListAndNotice(final ArrayList<CallStat> loaded) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    organizations.clear();
                    organizations.addAll(loaded);
                    adapter.notifyDataSetChanged();
                    // The notice appears only when nothing loaded, and is hidden otherwise.
                    emptyView.setVisibility(organizations.size() > 0 ? View.GONE : View.VISIBLE);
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
            // Installs this fragment as the back handler. onDestroyView removes it.
            activity.setBackPressHandler(this);
            Tracker t = ((MyApplication) activity.getApplication()).getTracker();
            t.setScreenName("ReportOrganization");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        View layout = inflater.inflate(R.layout.fragment_report_top_organization, container, false);

        ImageButton backButton = layout.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        // Assigned before the loading thread is started below.
        emptyView = layout.findViewById(R.id.tv_notice);
        RecyclerView organizationList = layout.findViewById(R.id.organizationListView);
        organizationList.setAdapter(adapter);
        organizationList.setLayoutManager(new LinearLayoutManager(getContext()));
        organizationList.addOnItemTouchListener(
            new RowTouchHandler(getContext(), organizationList, new RowTouchHandler.OnRowActionListener() {
                @Override
                public void onItemClick(View view, int position) {
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }

                @Override
                public void onButtonClick(int button_resource, int position) {
                    // position maps straight onto organizations, as the list has no extra header
                    // or footer rows.
                    CallStat organization = organizations.get(position);
                    switch (button_resource) {
                        case R.id.btn_select:
                            selectOrganization(organization.name);
                            break;
                    }
                }
            }));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loading and sorting happen off the UI thread. refreshListAndNotice posts the
                // refresh back to it.
                final ArrayList<CallStat> loaded = new ArrayList<>();
                ContactDatabase.getInstance().loadOrganizationColors(loaded);
                Collections.sort(loaded, new Comparator<CallStat>() {
                    @Override
                    public int compare(CallStat o1, CallStat o2) {
                        // Putting o2 first reverses the comparison so higher counts come first:
                        // counts 12 and 5 put the organization with 12 on top.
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
            // Clears the handler installed in onCreateView so the activity stops holding this
            // fragment after the view is destroyed.
            activity.setBackPressHandler(null);
        }
    }

    private class OrganizationViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView numView;

        OrganizationViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            numView = itemView.findViewById(R.id.num);
        }
    }

    private class OrganizationAdapter extends RecyclerView.Adapter<OrganizationViewHolder> {
        @Override
        public int getItemCount() {
            return organizations.size();
        }

        @Override
        public void onBindViewHolder(OrganizationViewHolder holder, int position) {
            CallStat organization = organizations.get(position);
            holder.titleView.setText(organization.name);
            // The number shown is the same first count used for sorting, formatted with the
            // n_things string.
            holder.numView.setText(String.format(getString(R.string.n_things), organization.counts[0]));
        }

        @Override
        public OrganizationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.row_organization, parent, false);
            return new OrganizationViewHolder(itemView);
        }
    }
}
