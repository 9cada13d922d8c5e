/*
 * Lists call-log records page by page in a RecyclerView, grouped under Today, Yesterday or date
 * headers, and lets the user call, text, add a contact for an unsaved number, or delete a record.
 * callLogItems is shared by the adapter, the touch handlers and the paging code, and after each
 * load it ends with an empty CallRecord that the adapter draws as a loading row. Binding that row
 * pulls the next page from ContactDatabase. A touch listener sorts each gesture into vertical or
 * horizontal, slides the touched row's cover with a leftward drag, and on release deletes the row,
 * leaves it part open or puts it back; the same swipeState blocks row clicks after any drag.
 * onResume refreshes the day strings that headers are compared against, and the menu and report
 * buttons pass navigation to MainActivity.
 */
package com.dorvalia.LinkAid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.base.HoldFragment;
import com.dorvalia.LinkAid.calls.CallLogSync;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.RowTouchHandler;
import com.dorvalia.LinkAid.support.SmoothScrollLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallLogFragment extends HoldFragment {
    private RecyclerView callLogList;
    /**
     * Last page handed to loadCallLogPage, counted from 1; reloadCallLogs and onCreateView reset
     * it and loadMoreLogs raises it before each fetch.
     */
    int pageNumber = 1;
    /**
     * Set only for the length of one loadMoreLogs call, so a nested call during that fetch returns
     * at once.
     */
    boolean loadingMore = false;

    private CallLogAdapter adapter = new CallLogAdapter();
    /**
     * Call records in display order, plus the trailing placeholder after a load, so the last index
     * is never a real call.
     */
    private ArrayList<CallLogSync.CallRecord> callLogItems = new ArrayList<>();

    /**
     * Formatted the same way as each record's date in onBindViewHolder, so the two strings can be
     * compared as they stand.
     */
    String todayDate;
    String yesterdayDate;
    /**
     * Also read by onItemClick, so a tap counts only when the gesture never moved past the 10 px
     * slop.
     */
    int swipeState; //0:not swiped yet, 1:vertical swipe, 2:horizontal swipe

    /**
     * Deletes the record at an adapter position from the system call log and from the list; it
     * does nothing without WRITE_CALL_LOG, and in that case it asks MainActivity for it under
     * request code 210.
     */
    private void deleteCallLog(int position) {
        // The loading row at the end is not a call.
        if(position >= callLogItems.size() - 1)
            return;
        if(ContextCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.WRITE_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            if(MainActivity.getInstance()!=null){
                ActivityCompat.requestPermissions(MainActivity.getInstance(),
                        new String[]{Manifest.permission.WRITE_CALL_LOG}, 210);
            }
            return;
        }

        // The record's date is the only key passed to the system delete.
        CallLogSync.deleteCallLog(callLogItems.get(position).date);
        callLogItems.remove(position);
        adapter.notifyItemRemoved(position);
        // The row that moves up into this position had its header worked out against the deleted
        // row, so it is rebound to recompare with its new previous row.
        adapter.notifyItemChanged(position);
    }

    /**
     * Puts every attached row's cover back at offset 0, closing any row left part open by an
     * earlier swipe.
     */
    private void resetSwipeOffsets() {
        int count = callLogList.getLayoutManager().getChildCount();
        for(int i=0 ; i<count ; i++) {
            View child = callLogList.getLayoutManager().getChildAt(i);
            child.findViewById(R.id.cover).setTranslationX(0);
        }
    }

    /**
     * Appends the next page behind the placeholder. With 20 records plus the placeholder, count is
     * 21; after the placeholder is dropped, a page of 20 brings the list to 40 and the new
     * placeholder to 41, which is greater than 21, so a refresh is posted. An empty page gives 21
     * again, so no refresh is posted, though pageNumber has still advanced.
     */
    private void loadMoreLogs() {
        if(loadingMore)
            return;

        loadingMore = true;
        int count = callLogItems.size();

        // Drop the trailing loading row before appending the next page
        callLogItems.remove(callLogItems.size() - 1);

        pageNumber++;
        // loadCallLogPage fills the given list, which now ends on the last real record.
        ContactDatabase.getInstance().loadCallLogPage(callLogItems, pageNumber);

        loadingMore = false;

        // The loading row is restored whether or not the page added anything.
        callLogItems.add(new CallLogSync.CallRecord());
        // This runs from onBindViewHolder, and RecyclerView rejects data-change notifications
        // during layout, so the refresh is posted for later.
        // An empty page posts none: the rebound loading row would ask for the next page again.
        if(callLogItems.size() > count)
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 100);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Yesterday is taken as exactly 86,400,000 ms before now, then formatted to a day string
        // like today's.
        long now = System.currentTimeMillis();
        todayDate = LinkAidUtils.formatDate(now, true);
        yesterdayDate = LinkAidUtils.formatDate(now - 1000*60*60*24, true);

        // Only the values 1 and 2 act here; pendingTopCallTab is only read, not changed.
        int openType = MainActivity.pendingTopCallTab;

        // A pendingTopCallTab of 1 or 2 opens the top-call report after 200 ms. The activity is
        // checked again because the fragment may be detached by then.
        if(openType == 1 || openType == 2) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity activity = (MainActivity) getActivity();
                    if(activity != null) {
                        activity.showSettingFragment(new ReportTopCallFragment(), "ReportTopCallFragment");
                    }
                }
            }, 200);
        }
    }

    /**
     * Reloads from page 1 into an emptied list and adds the loading row, so the list shape is
     * again records followed by the placeholder.
     */
    public void reloadCallLogs() {
        callLogItems.clear();
        pageNumber = 1;
        ContactDatabase.getInstance().loadCallLogPage(callLogItems, 1);
        callLogItems.add(new CallLogSync.CallRecord());
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the screen and wires its buttons, the row action handler and the swipe listener;
        // it leaves the list empty with no placeholder and starts a call-log sync.
        View root = inflater.inflate(R.layout.fragment_report, container, false);

        final ImageButton btnMenu = root.findViewById(R.id.btn_menu);

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if(activity != null) {
                    activity.toggleDrawer();
                }
            }
        });

        callLogList = root.findViewById(R.id.callLogList);
        callLogList.setAdapter(adapter);
        callLogList.setLayoutManager(new SmoothScrollLayoutManager(getContext()));
        callLogList.addOnItemTouchListener(new RowTouchHandler(getContext(), callLogList, new RowTouchHandler.OnRowActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Any gesture judged a scroll or a swipe also ends in a release, and that must not
                // open the contact dialog.
                if(swipeState != 0)
                    return;

                final CallLogSync.CallRecord record = callLogItems.get(position);

                // Create Contact
                if(record.cid > 0 || TextUtils.isEmpty(record.number))
                    return;

                MainActivity activity = (MainActivity) getActivity();
                if(activity!=null) {
                    activity.showAddContactDialog(record.number);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }

            @Override
            public void onButtonClick(int id, int position) {
                if(id == R.id.btn_call) {
                    CallLogSync.CallRecord record = callLogItems.get(position);
                    // The record's number field is the value dialled or texted, and an empty one
                    // does nothing.
                    if(TextUtils.isEmpty(record.number))
                        return;

                    LinkAidUtils.placeCall(getActivity(), record.number);
                }
                else if(id == R.id.btn_sms) {
                    CallLogSync.CallRecord record = callLogItems.get(position);
                    if(TextUtils.isEmpty(record.number))
                        return;

                    LinkAidUtils.sendSms(getActivity(), record.number);
                }
                else if(id == R.id.btn_delete) {
                    deleteCallLog(position);
                }
            }
        }));
        // Raw touch handling for swipes, kept in fields of the listener across one gesture from
        // ACTION_DOWN to ACTION_UP.
        callLogList.setOnTouchListener(new View.OnTouchListener() {
            float downX;
            float downY;
            // 50 dp in pixels. With a density of 2 this is 100 px, so a release past 300 px
            // deletes, past 100 px leaves the row open by 100 px, and anything less closes it.
            int swipeThreshold = LinkAidUtils.dpToPx(50);
            RelativeLayout swipedRow;
            int swipedPosition;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new touch first closes whichever row an earlier swipe left open.
                        resetSwipeOffsets();
                        downX = event.getX();
                        downY = event.getY();
                        swipeState = 0;
                        View childFound = callLogList.findChildViewUnder(downX, downY);
                        // When the touch lands outside any row, swipedRow stays null (ACTION_UP
                        // clears it), so MOVE treats the gesture as vertical and UP moves nothing.
                        if (childFound != null) {
                            swipedRow = childFound.findViewById(R.id.cover);
                            swipedPosition = callLogList.getChildAdapterPosition(childFound);
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a gesture judged a horizontal swipe deletes or opens its row.
                        float move = swipeState == 2 ? Math.max(0, downX - event.getX()) : 0;
                        if(move > swipeThreshold * 3) {
                            if(swipedRow != null) {
                                swipedRow.setTranslationX(0);
                                // Deleting uses the position captured at ACTION_DOWN, and
                                // deleteCallLog itself rejects the loading row.
                                deleteCallLog(swipedPosition);
                            }
                        }
                        else if(move > swipeThreshold) {
                            if(swipedRow != null)
                                swipedRow.setTranslationX(-swipeThreshold);
                        }
                        else  {
                            if(swipedRow != null)
                                swipedRow.setTranslationX(0);
                        }

                        swipedRow = null;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The first move past 10 px on either axis fixes the gesture type. The
                        // horizontal test runs second, so a diagonal move that passes both ends as
                        // a horizontal swipe.
                        if(swipeState == 0) {
                            if(swipedRow == null || Math.abs(event.getY() - downY) > 10)
                                swipeState = 1;

                            if(Math.abs(event.getX() - downX) > 10)
                                swipeState = 2;

                            break;
                        }

                        // A vertical gesture returns false so the RecyclerView keeps scrolling.
                        if(swipeState != 2)
                            break;

                        // The cover follows the finger to the left only, and returning true keeps
                        // the move from reaching the list as a scroll.
                        move = Math.max(0, downX - event.getX());
                        if(swipedRow != null)
                            swipedRow.setTranslationX(-move);

                        return true;
                }

                return false;
            }
        });

        final LinearLayout btnReportCall = root.findViewById(R.id.btn_report_call);
        btnReportCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if(activity != null) {
                    activity.showSettingFragment(new ReportTopCallFragment(), "ReportTopCallFragment");
                }
            }
        });

        final LinearLayout btnReportMonthly = root.findViewById(R.id.btn_report_monthly);
        btnReportMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if(activity != null) {
                    activity.showSettingFragment(new ReportMonthlyFragment(), "ReportMonthlyFragment");
                }
            }
        });


        // The list is emptied here and filled later by reloadCallLogs; until then getItemCount is
        // 0 and no loading row exists to start paging.
        callLogItems.clear();
        pageNumber = 1;
        CallLogSync.syncCallLog();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // No back handler is cleared: this screen sets none, and its view goes after the next
        // screen has set its own.
    }

    /**
     * Uses a single row layout for both records and the loading row; onBindViewHolder picks the
     * look by whether the position is the last one.
     */
    private class CallLogAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Out-of-range positions give -1; any other id is just the position, so ids shift when
            // rows are removed.
            if(position < 0 || position >= callLogItems.size())
                return -1;

            return position;
        }

        @Override
        public int getItemCount() {
            return callLogItems == null ? 0 : callLogItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_call_log, parent, false);
            return new CallLogViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CallLogViewHolder callLogHolder = (CallLogViewHolder) holder;

            // Every index before the last holds a real record; the last is the placeholder.
            if(position < callLogItems.size() - 1) {
                CallLogSync.CallRecord record = callLogItems.get(position);

                String date = LinkAidUtils.formatDate(record.date, true);

                // A header is shown on the first row and wherever the day string differs from the
                // previous row's, so rows of the same day share one header.
                if(position == 0 || !LinkAidUtils.formatDate(callLogItems.get(position-1).date, true).equals(date)) {
                    if(date.equals(todayDate))
                        date = getString(R.string.today);
                    else if(date.equals(yesterdayDate))
                        date = getString(R.string.yesterday);

                    callLogHolder.dateText.setText(date);
                    callLogHolder.dateLayout.setVisibility(View.VISIBLE);
                }
                else {
                    callLogHolder.dateLayout.setVisibility(View.GONE);
                }

                callLogHolder.waitLayout.setVisibility(View.GONE);
                callLogHolder.coverLayout.setVisibility(View.VISIBLE);
                // Recycled views may still carry a swipe offset from another row.
                callLogHolder.coverLayout.setTranslationX(0);

                callLogHolder.titleText.setText(record.name);
                // A positive duration is shown through formatDuration, and the title is raised 6
                // dp to make room for that second line.
                if(record.duration > 0) {
                    callLogHolder.titleText.setTranslationY(-LinkAidUtils.dpToPx(6));
                    callLogHolder.durationText.setVisibility(View.VISIBLE);
                    callLogHolder.durationText.setText(LinkAidUtils.formatDuration(getContext(), record.duration));
                }
                else {
                    callLogHolder.titleText.setTranslationY(0);
                    callLogHolder.durationText.setVisibility(View.GONE);
                }

                // Shows the AM/PM marker before a 12-hour time, using the default locale's text
                // for the marker.
                SimpleDateFormat sdf = new SimpleDateFormat("aaa hh:mm");
                callLogHolder.timeText.setText(sdf.format(new Date(record.date)));

                callLogHolder.phoneText.setText(record.number);
                // Made visible first because the default case below hides it, and a recycled view
                // may still hold that state.
                callLogHolder.outcallIcon.setVisibility(View.VISIBLE);

                // record.type is compared with the CallLog type constants. For incoming and
                // outgoing calls, a duration of 0 picks the missed icon. Any other type hides the
                // icon.
                switch (record.type) {
                    case CallLog.Calls.INCOMING_TYPE:
                        if(record.duration > 0)
                            callLogHolder.outcallIcon.setImageResource(R.drawable.icon_incall);
                        else
                            callLogHolder.outcallIcon.setImageResource(R.drawable.icon_incall_miss);
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        if(record.duration > 0)
                            callLogHolder.outcallIcon.setImageResource(R.drawable.icon_outcall);
                        else
                            callLogHolder.outcallIcon.setImageResource(R.drawable.icon_outcall_miss);

                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        callLogHolder.outcallIcon.setImageResource(R.drawable.icon_incall_miss);
                        break;
                    case CallLog.Calls.REJECTED_TYPE:
                        callLogHolder.outcallIcon.setImageResource(R.drawable.icon_incall_reject);
                        break;
                    default:
                        callLogHolder.outcallIcon.setVisibility(View.GONE);
                        break;
                }
            }
            else {
                // Last row is the loading indicator; reaching it fetches the next page
                callLogHolder.waitLayout.setVisibility(View.VISIBLE);
                callLogHolder.coverLayout.setVisibility(View.GONE);
                loadMoreLogs();
            }
        }

        /**
         * Holds the views of one row_call_log row; the cover view found here is the same
         * R.id.cover view that the swipe code moves.
         */
        private class CallLogViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout coverLayout;
            RelativeLayout dateLayout;
            TextView dateText;
            RelativeLayout waitLayout;

            TextView titleText;
            TextView durationText;
            TextView timeText;
            TextView phoneText;
            ImageView outcallIcon;

            CallLogViewHolder(View row) {
                super(row);
                coverLayout = row.findViewById(R.id.cover);
                dateLayout = row.findViewById(R.id.layout_date);
                dateText = row.findViewById(R.id.tv_date);
                waitLayout = row.findViewById(R.id.layout_wait);
                titleText = row.findViewById(R.id.tv_title);
                durationText = row.findViewById(R.id.tv_duration);
                timeText = row.findViewById(R.id.tv_time);
                phoneText = row.findViewById(R.id.phoneNumber);
                outcallIcon = row.findViewById(R.id.ic_outcall);
            }
        }

    }
}
