/*
 * Lists the user's own repeating events and lets them add, edit and delete them. A background
 * thread loads a fresh list and hands it to the UI thread, which copies it into the events list
 * that the adapter reads. Adding and editing go through EventActivity with request code 129, and
 * deleting goes through a PopupActivity confirmation with code 130. onActivityResult then saves to
 * or deletes from ContactDatabase and reloads the list or removes the row. The back button and
 * back presses routed through MainActivity both replace this screen with HomeFragment.
 */
package com.dorvalia.LinkAid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.dorvalia.LinkAid.calls.Anniversary;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.support.EventActivity;
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.RowTouchHandler;

import java.util.ArrayList;

public class RepeatEventFragment extends HoldFragment implements MainActivity.BackPressHandler {
    private EventAdapter adapter = new EventAdapter();
    /**
     * The adapter reads this directly, so it is only changed on the main thread, each change
     * followed by a notify call.
     */
    private ArrayList<Anniversary> events = new ArrayList<>();
    /**
     * Set in onCreateView; visible only while the list is empty.
     */
    TextView noticeView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 129:        // add / edit
                if (resultCode == Activity.RESULT_OK) {
                    // The result carries the fields EventActivity collected; an empty name falls
                    // back to the generic event label.
                    Bundle bun = data.getExtras();
                    if (bun != null) {
                        int id = bun.getInt("id");
                        int cid = bun.getInt("cid");
                        String name = bun.getString("name");
                        int date = bun.getInt("date");

                        if (TextUtils.isEmpty(name)) {
                            name = getString(R.string.user_event);
                        }
                        Anniversary anniversary = new Anniversary(id, 0, cid, date, Anniversary.AnniversaryType.TYPE_LINKAID, name);
                        anniversary.repeatType = bun.getInt("repeat");
                        // Lunar mapping: 0 becomes 4, 1 becomes 5 and 3 becomes 6; any other
                        // value, such as 2, is kept.
                        if (bun.getBoolean("lunar", false)) {
                            // switch to the lunar variant of the repeat mode
                            switch (anniversary.repeatType) {
                                case 0:
                                    anniversary.repeatType = 4;
                                    break;
                                case 1:
                                    anniversary.repeatType = 5;
                                    break;
                                case 3:
                                    anniversary.repeatType = 6;
                                    break;
                            }
                        }

                        ContactDatabase.getInstance().saveAnniversary(anniversary);
                        // The whole list is reloaded because the same path handles both a new and
                        // an edited event.
                        reloadEvents();
                    }
                }
                break;
            case 130:        // delete
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bun = data.getExtras();
                    if (bun != null) {
                        // pos is the row index sent to PopupActivity in onButtonClick and returned
                        // with the result; it indexes events as they are now.
                        int pos = bun.getInt("pos");

                        Anniversary event = events.get(pos);
                        // The database entry is deleted first, then only that row is removed so
                        // the list animates instead of reloading.
                        ContactDatabase.getInstance().deleteAnniversary(getActivity(), event.id);

                        events.remove(pos);
                        adapter.notifyItemRemoved(pos);

                        // Removing the last row shows the empty notice.
                        noticeView.setVisibility(events.size() > 0 ? View.GONE : View.VISIBLE);
                    }
                }
                break;
        }
    }

    private void showHomeFragment() {
        // Null once the fragment is detached; nothing is changed then.
        FragmentManager fm = getFragmentManager();
        if (fm == null)
            return;
        // Undoes the push that opened this screen, or a later pop would put the old screen back
        // beside the new one.
        fm.popBackStackImmediate();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.container_framelayout, new HomeFragment(), "HomeFragment");
        // commitNow applies the replacement before returning, right after the immediate pop.
        transaction.commitNow();
    }

    @Override
    public boolean handleBackPress() {
        showHomeFragment();
        // Returning true reports the back press as handled.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Registered as the back handler here and cleared again in onDestroyView.
            activity.setBackPressHandler(this);
            // A screen view is sent each time the view is created.
            Tracker tracker = ((MyApplication) activity.getApplication()).getTracker();
            tracker.setScreenName("ReportEvent");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        View view = inflater.inflate(R.layout.fragment_report_repeat_event, container, false);
        ImageButton backBtn = (ImageButton) view.findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHomeFragment();
            }
        });

        final ImageButton addBtn = (ImageButton) view.findViewById(R.id.btn_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), EventActivity.class);
                // No extras are passed here, whereas a row tap passes the event's fields for
                // editing.
                startActivityForResult(intent, 129);
            }
        });

        noticeView = (TextView) view.findViewById(R.id.tv_notice);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.eventListView);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layout = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layout);

        // A row tap opens the editor; the delete button asks for confirmation first.
        recyclerView.addOnItemTouchListener(new RowTouchHandler(getContext(), recyclerView, new RowTouchHandler.OnRowActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position comes from the touch handler and indexes events directly.
                Anniversary anniversary = events.get(position);
                Intent intent = new Intent(getContext(), EventActivity.class);
                intent.putExtra("id", anniversary.id);
                intent.putExtra("name", anniversary.label);
                intent.putExtra("repeat", anniversary.repeatType);
                intent.putExtra("contactTo", anniversary.cid);
                intent.putExtra("date", anniversary.date);
                startActivityForResult(intent, 129);
            }

            // Long presses are ignored.
            @Override
            public void onItemLongClick(View view, int position) {
            }

            @Override
            public void onButtonClick(int btnId, int position) {
                final Anniversary anniversary = events.get(position);
                if (btnId == R.id.btn_delete) {              // delete button
                    final Intent intent = new Intent(getContext(), PopupActivity.class);
                    // The confirmation names the event; the position goes along so the result can
                    // find the row.
                    intent.putExtra("message", String.format("'%s' 이벤트를 삭제하시겠습니까?", anniversary.label));
                    intent.putExtra("positiveText", getString(R.string.delete));
                    intent.putExtra("pos", position);
                    startActivityForResult(intent, 130);
                }
            }
        }));

        // Loading runs on a worker thread, so the view is returned before any rows arrive.
        reloadEvents();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Cleared so MainActivity stops sending back presses to a fragment without views.
            activity.setBackPressHandler(null);
        }
    }

    /**
     * Called from the worker thread in reloadEvents, so the UI work is posted to the main thread.
     * It is skipped when the fragment is detached.
     */
    void refreshListAndNotice(final ArrayList<Anniversary> loaded) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Refilled in place because the adapter holds no copy; the whole list may
                    // differ, so the full data set is reported changed.
                    events.clear();
                    events.addAll(loaded);
                    adapter.notifyDataSetChanged();
                    noticeView.setVisibility(events.size() > 0 ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    void reloadEvents() {
        // Each call starts a new thread; when two reloads overlap, each posts a full replacement,
        // and the one that reaches the UI thread last wins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fills a list of its own; the UI thread puts it in the list the adapter reads.
                final ArrayList<Anniversary> loaded = new ArrayList<>();
                ContactDatabase.getInstance().loadCustomEvents(loaded);
                refreshListAndNotice(loaded);
            }
        }).start();
    }

    // 이벤트 목록 컴포넌트어댑터, 뷰홀더

    private class EventAdapter extends RecyclerView.Adapter<EventViewHolder> {
        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.row_repeat_event, parent, false);
            return new EventViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            // Binding reads events by position, so the position must match the list at the last
            // notify call.
            Anniversary anniversary = events.get(position);

            String title = anniversary.label;
            if (title != null) {
                holder.titleView.setText(title);
            }
            holder.repeatView.setText(anniversary.getRepeatText(getContext()));
        }

        @Override
        public int getItemCount() {
            // The count follows events directly, which is why every change to events is paired
            // with a notify call.
            return events.size();
        }
    }

    private class EventViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView repeatView;

        /**
         * The two text views are looked up once per holder, so binding does not search the view
         * tree again.
         */
        EventViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            repeatView = (TextView) itemView.findViewById(R.id.repeat);

        }
    }
}
