/*
 * Lists the phone numbers that hold speed-dial slots, loaded from ContactDatabase into speedDials
 * and shown through an inner RecyclerView adapter. Tapping a row places a call. A row's edit
 * button opens a picker of free slots from 00 to 99, and its delete button opens a confirmation
 * popup. Both results come back in onActivityResult, which writes the new slot or clears it in the
 * database and then updates the list. When the arguments carry a positive pidToAdd, that number is
 * given a slot before the first load, and the page handles back presses while its view exists.
 */
package com.dorvalia.LinkAid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.base.HoldFragment;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.SpeedDial;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.RowTouchHandler;
import com.dorvalia.LinkAid.support.SelectActivity;

import java.util.ArrayList;

public class SpeedDialFragment extends HoldFragment
        implements MainActivity.BackPressHandler {

    /**
     * Request codes that onActivityResult uses to tell the slot picker's result from the delete
     * confirmation.
     */
    private final int PHONE_SELECTION = 125;
    private final int CONFIRM_DELETE = 126;

    /**
     * Rows in display order; adapter positions and the positions sent with each request index
     * straight into this list.
     */
    private ArrayList<SpeedDial> speedDials;
    /**
     * Rebuilt just before the picker opens, and sent along with the request.
     */
    private ArrayList<String> availableSlots;
    private SpeedDialAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * A linear scan over the loaded rows. fillAvailableSlots calls it 100 times, so the cost grows
     * with the number of assigned slots.
     */
    private boolean isSlotFree(int slot) {
        for (SpeedDial sd : speedDials) {
            if (sd.sdid == slot) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Rebuilds the unused slots from 0 to 99, with 0 shown as "00" as in onBindViewHolder. The
     * picker gets this list and hands it back with the index it returns, which is looked up in
     * that copy, so a screen recreated meanwhile still finds it. Example: with 0, 1 and 3 taken, the
     * list starts "2", "4", so selected 1 means slot 4.
     */
    private void fillAvailableSlots() {
        availableSlots.clear();
        // slot 0 is listed as "00"
        if (isSlotFree(0))
            availableSlots.add("00");
        // add free slots starting from 1
        for (int sdid=1; sdid < 100; sdid++) {
            if (isSlotFree(sdid)) {
                availableSlots.add(String.valueOf(sdid));
            }
        }
    }

    /**
     * The database loader fills the very list the adapter reads, so a full redraw is enough to
     * show the result.
     */
    private void reloadSpeedDials() {
        ContactDatabase.getInstance().loadSpeedDialList(speedDials);
        // notify watchers for data change
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds each SpeedDial to a row_speed_dial view, reading the fragment's speedDials directly
     * rather than keeping its own copy.
     */
    private class SpeedDialAdapter extends RecyclerView.Adapter {

        private class SpeedDialViewHolder extends RecyclerView.ViewHolder {
            TextView sdIdView;
            TextView titleView;
            TextView typeView;
            TextView phoneView;

            SpeedDialViewHolder(View itemView) {
                super(itemView);
                sdIdView = itemView.findViewById(R.id.tv_sdid);
                titleView = itemView.findViewById(R.id.tv_title);
                typeView = itemView.findViewById(R.id.tv_type);
                phoneView = itemView.findViewById(R.id.tv_phoneNumber);
            }
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_speed_dial, parent, false);
            return new SpeedDialViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SpeedDialViewHolder sdHolder = (SpeedDialViewHolder) holder;
            SpeedDial sd = speedDials.get(position);

            int sid = sd.sdid;
            // Slot 0 is written as "00", matching the label fillAvailableSlots gives it.
            sdHolder.sdIdView.setText(sid == 0 ? "00" : Integer.toString(sid));
            sdHolder.titleView.setText(sd.title);
            sdHolder.typeView.setText(sd.type.getLabel(getContext()));
            sdHolder.phoneView.setText(sd.phoneNumber);
        }

        /**
         * Uses the position itself as the id, and -1 for a position outside the list.
         */
        @Override
        public long getItemId(int position) {
            if (position >= 0 && position < speedDials.size())
                return position;
            return -1;
        }

        @Override
        public int getItemCount() {
            // Reports no rows if called before onCreateView has created the list.
            return speedDials == null ? 0 : speedDials.size();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) mainActivity.setBackPressHandler(this);

        speedDials = new ArrayList<>();
        availableSlots = new ArrayList<>();

        View view = inflater.inflate(R.layout.fragment_speed_dial, container, false);
        ImageButton ib = view.findViewById(R.id.btn_back);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header button reuses handleBackPress, so both ways out close the page the
                // same way.
                handleBackPress();
            }
        });
        adapter = new SpeedDialAdapter();
        recyclerView = view.findViewById(R.id.connectList);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // RowTouchHandler tells row taps, long presses and clicks on the edit and delete buttons
        // apart, and reports each with the row's adapter position.
        recyclerView.addOnItemTouchListener(new RowTouchHandler(getContext(), recyclerView, new RowTouchHandler.OnRowActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Make phone call
                SpeedDial sd = speedDials.get(position);
                LinkAidUtils.placeCall(getActivity(), sd.phoneNumber);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // do nothing
            }

            @Override
            public void onButtonClick(int btnId, int position) {
                if (btnId == R.id.btn_edit) {
                    // display list of available slots for selection
                    fillAvailableSlots();
                    Intent intent = new Intent(getContext(), SelectActivity.class);
                    // The position travels with the request and comes back in the result,
                    // identifying which row to change.
                    intent.putExtra("position", position);
                    intent.putExtra("items", availableSlots);
                    startActivityForResult(intent, PHONE_SELECTION);
                } else if (btnId == R.id.btn_delete) {
                    // display confirmation dialog
                    SpeedDial sd = speedDials.get(position);
                    // The popup also returns the position, so the confirmed row can be found when
                    // the result arrives.
                    Intent intent = new Intent(MyApplication.getAppContext(), PopupActivity.class);
                    String message = String.format(getString(R.string.confirm_delete_speeddial), sd.title);
                    intent.putExtra("message", message);
                    intent.putExtra("positiveText", getString(R.string.delete));
                    intent.putExtra("position", position);
                    startActivityForResult(intent, CONFIRM_DELETE);
                }
            }
        }));

        // Add PID to speed dial if one was passed in the arguments
        Bundle arguments = getArguments();
        if (arguments != null) {
            // getInt gives 0 when the key is absent, which the check below treats as nothing to
            // add.
            int pidToAdd = arguments.getInt("pidToAdd");
            if (pidToAdd > 0) {
                boolean success = ContactDatabase.getInstance().assignSpeedDial(pidToAdd);
                if (!success) {
                    Toast.makeText(getContext(), R.string.failed_add_speeddial,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        // Loaded after any assignment, so a newly added number appears at once.
        reloadSpeedDials();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case PHONE_SELECTION:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        int position = bundle.getInt("position", -1);
                        // This is an index into the slot list sent to the picker, not a slot
                        // number.
                        int selected = bundle.getInt("selected");
                        if (position > -1) {
                            SpeedDial sd = speedDials.get(position);
                            // new speeddial selected
                            int sdid = Integer.valueOf(bundle.getStringArrayList("items").get(selected));
                            // Choosing the row's current slot writes nothing, but the list is
                            // still reloaded.
                            if (!(sdid == sd.sdid)) {
                                // assign this speeddial for phone
                                ContactDatabase.getInstance().setPhoneSdid(sd.phoneId, sdid);
                            }
                            // update UI
                            reloadSpeedDials();
                        }
                    }
                }
                break;
            case CONFIRM_DELETE:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        int position = bundle.getInt("position", -1);
                        SpeedDial sd = speedDials.get(position);
                        // delete this speeddial from database
                        ContactDatabase.getInstance().setPhoneSdid(sd.phoneId, -1);
                        // delete from list and notify to change
                        speedDials.remove(position);
                        // notify watchers for data change
                        adapter.notifyItemRemoved(position);
                    }
                }
                break;
        }
    }

    @Override
    public boolean handleBackPress() {
        // Back always returns to the page this one was opened from, and the press is reported as
        // handled even when no MainActivity is found.
        MainActivity main = (MainActivity) getActivity();
        if (main != null) {
            // pop this page off the tab's stack
            main.closeCurrentPage();
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        // Ends the back-press claim made in onCreateView and clears the activity's menu visibility
        // listener as the view is torn down.
        super.onDestroyView();
        // stop handling back press button event
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setBackPressHandler(null);
            mainActivity.setMenuVisibilityListener(null);
        }
    }
}
