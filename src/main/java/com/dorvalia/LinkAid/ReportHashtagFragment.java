/*
 * Shows the hashtags from ContactDatabase, sorted on a worker thread by counts[0] in descending
 * order, and lets the user delete or select one. Delete opens a confirmation popup whose result
 * carries the hashtag and row back to onActivityResult, which removes it from the database and
 * from the list. Select passes the hashtag to addHashtag and swaps this screen for the current
 * tab's list filtered by it. The fragment acts as the activity's back handler between onCreateView
 * and onDestroyView, and both Back and the back button close the page through MainActivity.
 */
package com.dorvalia.LinkAid;

import android.app.Activity;
import android.content.Intent;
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
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.RowTouchHandler;
import com.dorvalia.LinkAid.support.TreeSelectLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists hashtags by counts[0], highest first. Deletion goes through a PopupActivity confirmation
 * that returns with request code 115.
 */
public class ReportHashtagFragment extends HoldFragment implements MainActivity.BackPressHandler {
    /**
     * Assigned in onCreateView, so refreshListAndNotice and onActivityResult expect the view to
     * exist when they toggle it.
     */
    TextView emptyNotice;

    /**
     * The adapter reads hashtags directly, and the list changes only on the UI thread, each time
     * followed by a notify call.
     */
    private HashtagAdapter adapter = new HashtagAdapter();
    private ArrayList<CallStat> hashtags = new ArrayList<>();

    /**
     * Leaves this page through MainActivity.closeCurrentPage, and does nothing when the fragment
     * has no activity.
     */
    private void goBack() {
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null) {
            activity.closeCurrentPage();
        }
    }

    /**
     * Tab 3 gets LinkBoardFragment with setFilterHashtag(hashtag, true), and tab 4 gets
     * ContactFragment with false. Any other tab adds no fragment, but the transaction is still
     * committed. Without an activity, LinkBoardFragment is used.
     */
    private void openTabFragment(String hashtag) {
        FragmentManager fm = getFragmentManager();
        if(fm == null)
            return;

        // Undoes the push that opened this screen, or a later pop would put the old screen back
        // beside the new one.
        fm.popBackStackImmediate();
        FragmentTransaction ft = fm.beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null) {
            switch(activity.tabHost.getCurrentTab()) {
                case 3:
                    activity.setFilterHashtag(hashtag, true);
                    ft.replace(R.id.container_framelayout, new LinkBoardFragment(), "LinkboardFragment");

                    break;
                case 4:
                    activity.setFilterHashtag(hashtag, false);
                    ft.replace(R.id.container_framelayout, new ContactFragment(), "ContactFragment");
                    break;
            }
        }
        else
            ft.replace(R.id.container_framelayout, new LinkBoardFragment(), "LinkboardFragment");

        // commitNow runs the replace immediately after the immediate pop, so both are done before
        // this method returns, and the replace itself is not added to the back stack.
        ft.commitNow();
    }

    /**
     * Called from the loader thread, so the view updates are posted to the UI thread. Nothing
     * happens once the fragment is detached.
     */
    void refreshListAndNotice(final ArrayList<CallStat> loaded) {
        Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list is cleared and refilled in one UI-thread step, so the adapter never
                    // binds a half-filled list.
                    hashtags.clear();
                    hashtags.addAll(loaded);
                    adapter.notifyDataSetChanged();
                    emptyNotice.setVisibility(hashtags.size() > 0 ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 115 && resultCode == Activity.RESULT_OK) {
            // Only a confirmed deletion for request code 115 reaches this branch, while a cancel
            // or any other request leaves the list unchanged.
            Bundle bundle = data.getExtras();
            if(bundle == null)
                return;

            String hashtag = bundle.getString("hashtag");

            // The row index as it was when the confirmation popup opened, carried back in the
            // result extras.
            int pos = bundle.getInt("pos");

            // The hashtag is deleted from the database, and the selection held by
            // TreeSelectLayout.lastSelectedId is reset to 0.
            ContactDatabase.getInstance().removeHashtag(hashtag);
            TreeSelectLayout.lastSelectedId = 0;

            // The row is removed by the position from the extras, not found by name, so the list
            // must be unchanged since the popup opened. Example: deleting the third row carries
            // pos 2, so hashtags.remove(2) runs and notifyItemRemoved(2) animates just that row.
            hashtags.remove(pos);
            adapter.notifyItemRemoved(pos);

            // Deleting the last row brings the empty notice back.
            emptyNotice.setVisibility(hashtags.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Always consumes Back and returns to the page the list was opened from.
     */
    @Override
    public boolean handleBackPress() {
        goBack();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null) {
            // Registered here and cleared again when the fragment goes away.
            activity.setBackPressHandler(this);

            // One screen view named ReportHashtag is sent on the shared tracker each time the view
            // is created.
            Tracker t = ((MyApplication)activity.getApplication()).getTracker();
            t.setScreenName("ReportHashtag");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        View root = inflater.inflate(R.layout.fragment_report_top_hashtag, container, false);

        final ImageButton btnBack = root.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        emptyNotice = root.findViewById(R.id.tv_notice);

        final RecyclerView hashtagList = root.findViewById(R.id.contactListView);
        hashtagList.setAdapter(adapter);
        hashtagList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Row taps and long presses do nothing, and only the buttons inside a row act, through
        // onButtonClick with the row position.
        hashtagList.addOnItemTouchListener(new RowTouchHandler(getContext(), hashtagList, new RowTouchHandler.OnRowActionListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onButtonClick(int id, int position) {
                final CallStat stat = hashtags.get(position);

                if(id == R.id.btn_delete) {
                    // The popup returns hashtag and pos in its result, so onActivityResult can
                    // remove the right row.
                    final Intent intent = new Intent(getContext(), PopupActivity.class);
                    intent.putExtra("message", String.format(getString(R.string.confirm_delete_hashtag), stat.name));
                    intent.putExtra("positiveText", getString(R.string.delete));
                    intent.putExtra("hashtag", stat.name);
                    intent.putExtra("pos", position);

                    // Request code 115 is the one onActivityResult checks for.
                    startActivityForResult(intent, 115);
                }
                else if(id == R.id.btn_select) {
                    // The selected name goes to addHashtag and then serves as the filter in
                    // openTabFragment.
                    ContactDatabase.getInstance().addHashtag(stat.name);
                    openTabFragment(stat.name);
                }
            }
        }));




        // Loading and sorting run off the UI thread, and the adapter is refreshed only afterwards,
        // through refreshListAndNotice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<CallStat> loaded = new ArrayList<>();
                // loadHashtagColors fills the local list, which the UI never sees until it is
                // handed over whole.
                ContactDatabase.getInstance().loadHashtagColors(loaded);

                // Most used hashtags first
                Collections.sort(loaded, new Comparator<CallStat>() {
                    // Example: counts[0] values 2, 7, 7, 0 come out as 7, 7, 2, 0.
                    @Override
                    public int compare(CallStat o1, CallStat o2) {
                        // The arguments are reversed to get descending order. Collections.sort is
                        // stable, so ties keep their load order.
                        return LinkAidUtils.compareInts(o2.counts[0], o1.counts[0]);
                    }
                });

                // The hand-over to the UI thread happens inside refreshListAndNotice, and if the
                // fragment has lost its activity by then the loaded list is dropped.
                refreshListAndNotice(loaded);
            }
        }).start();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null) {
            activity.setBackPressHandler(null);
        }
    }

    /**
     * Row count and contents always reflect the hashtags list as of the last notify call.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagViewHolder> {
        @Override
        public int getItemCount() {
            return hashtags.size();
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_hashtag, parent, false);
            return new HashtagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(HashtagViewHolder holder, int position) {
            CallStat stat = hashtags.get(position);

            holder.titleText.setText(stat.name);
            // Shows counts[0], the same value the list is sorted by.
            holder.countText.setText(String.format(getString(R.string.n_things), stat.counts[0]));
        }
    }

    /**
     * Holds the title and count views, looked up once per inflated row_hashtag row.
     */
    private class HashtagViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView countText;

        HashtagViewHolder(View view) {
            super(view);

            titleText = view.findViewById(R.id.title);
            countText = view.findViewById(R.id.num);
        }
    }

}
