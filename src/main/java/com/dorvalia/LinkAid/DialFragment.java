/*
 * A dial-pad screen in which keypad buttons edit the number in a PhoneNumberEditText, a contact
 * list narrows to entries matching the typed digits, and action buttons call, text, add a contact
 * or add a speed dial entry. Every edit path ends in updateAddButton, which recomputes the shared
 * digits field, reapplies contactFilter and switches the add button between its three states. The
 * contact list is filled once in onCreateView from ContactDatabase, and the fragment registers
 * with MainActivity as back-press handler until its view is destroyed.
 */
package com.dorvalia.LinkAid;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.base.HoldFragment;
import com.dorvalia.LinkAid.calls.CallCategory;
import com.dorvalia.LinkAid.calls.CallLogSync;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.ContactSummary;
import com.dorvalia.LinkAid.calls.PhoneNumber;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.PhoneNumberEditText;
import com.dorvalia.LinkAid.support.RowTouchHandler;
import com.dorvalia.LinkAid.support.SortedListAdapter;

import java.util.ArrayList;

public class DialFragment extends HoldFragment implements MainActivity.BackPressHandler {
    private ImageButton addContactButton;
    private ArrayList<ContactSummary> contacts;
    private PhoneListAdapter contactAdapter;
    /**
     * Cached result of LinkAidUtils.digitsOnly on the current text, read by contactFilter; it
     * stays empty until updateAddButton first runs, so the filter matches nothing before then.
     */
    private String digits = "";
    /**
     * An entry matches when its sort key contains the digits, or when the digit form of its label
     * contains them and the entry either has a positive id or a label longer than the digits.
     * Example: digits "123" rejects an id-0 entry labelled "123" (length 3 is not greater than 3)
     * but keeps one labelled "0123".
     */
    SortedListAdapter.Filter<ContactSummary> contactFilter = new SortedListAdapter.Filter<ContactSummary>() {
        @Override
        public boolean matches(ContactSummary other) {
            // With no digits typed, the list shows nothing rather than everything.
            if (digits.length() <= 0) {
                return false;
            }
            if (!TextUtils.isEmpty(other.getSortKey()) && other.getSortKey().contains(digits)) {
                return true;
            }
            if (TextUtils.isEmpty(other.label)) {
                return false;
            }
            return LinkAidUtils.digitsOnly(other.label).contains(digits) && (other.id > 0 || other.label.length() > digits.length());
        }
    };
    private PhoneNumberEditText numberInput;
    View.OnClickListener digitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The button's tag must be a non-empty String whose first character names the key.
            char chr = ((String) view.getTag()).charAt(0);
            if ((chr >= '0' && chr <= '9') || chr == '*' || chr == '#') {
                insertChar(chr);
                updateAddButton();
            }
        }
    };
    View.OnLongClickListener digitLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            char chr = ((String) view.getTag()).charAt(0);
            // Only 0 to 9 handle long presses; returning false leaves any other key's long press
            // unconsumed.
            if (chr < '0' || chr > '9') {
                return false;
            }
            // A long press on '0' in an empty field starts an international number
            if (chr == '0' && numberInput.getText().length() < 1) {
                insertChar('+');
            } else {
                // After inserting the digit, a total of one or two digits is treated as a speed
                // dial slot and may start a call at once.
                insertChar(chr);
                speedDialLookup();
            }
            return true;
        }
    };
    private RecyclerView phoneList;

    /**
     * Sorted, filtered list of ContactSummary rows; item identity falls back to equals.
     */
    private class PhoneListAdapter extends SortedListAdapter<ContactSummary, PhoneViewHolder> {
        PhoneListAdapter(Context context, Class<ContactSummary> cls, ArrayList<ContactSummary> list) {
            super(context, cls, list);
        }

        @Override
        protected boolean areItemsTheSame(ContactSummary other, ContactSummary other1) {
            return other.equals(other1);
        }

        @Override
        public PhoneViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            return new PhoneViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_phonelist, parent, false));
        }
    }

    private static class PhoneViewHolder extends SortedListAdapter.BoundViewHolder<ContactSummary> {
        TextView categoryView;
        View itemView;
        TextView numberView;
        TextView titleView;

        PhoneViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.titleView = (TextView) itemView.findViewById(R.id.tv_title);
            this.categoryView = (TextView) itemView.findViewById(R.id.tv_category);
            this.numberView = (TextView) itemView.findViewById(R.id.tv_phoneNumber);
        }

        /**
         * Each row shows the display name, the number kept in extra, and the label of the entry's
         * category.
         */
        @Override
        protected void onBindItem(ContactSummary item) {
            this.titleView.setText(item.getDisplayName());
            this.numberView.setText(item.extra);
            this.categoryView.setText(CallCategory.getLabel(item.category, true, false));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and cleared in onDestroyView, so the activity only routes back presses
        // while this view exists.
        MainActivity owner = (MainActivity) getActivity();
        if (owner != null) {
            owner.setBackPressHandler(this);
        }
        View view = inflater.inflate(R.layout.fragment_dial, container, false);
        ((ImageButton) view.findViewById(R.id.btn_menu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.toggleDrawer();
                }
            }
        });
        ((ImageButton) view.findViewById(R.id.btn_quickConnect)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.showSettingFragment(new SpeedDialFragment(), "SpeedDialFragment");
                }
            }
        });
        addContactButton = (ImageButton) view.findViewById(R.id.btn_addNewContact);
        // Starts as tag 0 and hidden; onResume calls updateAddButton, which sets the real state.
        addContactButton.setTag(0);
        addContactButton.setVisibility(View.GONE);
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = numberInput.getText().toString();
                if (number.length() > 0) {
                    // Tag 0: add a new contact, otherwise: add the known number to speed dial
                    if ((int) addContactButton.getTag() == 0) {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            activity.showAddContactDialog(number);
                        }
                    } else {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            // The number is looked up again at click time instead of trusting the
                            // tag alone; the speed dial screen is opened only for a stored number
                            // with a positive id, passed as "pidToAdd".
                            PhoneNumber info = ContactDatabase.getInstance().findPhoneNumber(LinkAidUtils.digitsOnly(number));
                            if (info != null && info.id > 0) {
                                SpeedDialFragment dialFrag = new SpeedDialFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("pidToAdd", info.id);
                                dialFrag.setArguments(bundle);
                                activity.showSettingFragment(dialFrag, "SpeedDialFragment");
                            }
                        }
                    }
                }
            }
        });
        numberInput = (PhoneNumberEditText) view.findViewById(R.id.et_callingNumber);
        numberInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Let the touch move the cursor without bringing up the soft keyboard
                int origType = numberInput.getInputType();
                numberInput.setInputType(InputType.TYPE_NULL);
                // The event is replayed with input type TYPE_NULL, then the original type is
                // restored so later input still works; returning true stops the default handler
                // from processing the same touch again.
                numberInput.onTouchEvent(event);
                numberInput.setInputType(origType);
                return true;
            }
        });
        // All twelve keys share one click listener, which reads the key from the view tag.
        view.findViewById(R.id.btn_1).setOnClickListener(digitClickListener);
        view.findViewById(R.id.btn_2).setOnClickListener(digitClickListener);
        view.findViewById(R.id.btn_3).setOnClickListener(digitClickListener);
        view.findViewById(R.id.btn_4).setOnClickListener(digitClickListener);
        view.findViewById(R.id.btn_5).setOnClickListener(digitClickListener);
        view.findViewById(R.id.btn_6).setOnClickListener(digitClickListener);
        view.findViewById(R.id.btn_7).setOnClickListener(digitClickListener);
        view.findViewById(R.id.btn_8).setOnClickListener(digitClickListener);
        view.findViewById(R.id.btn_9).setOnClickListener(digitClickListener);
        view.findViewById(R.id.btn_star).setOnClickListener(digitClickListener);
        view.findViewById(R.id.btn_0).setOnClickListener(digitClickListener);
        view.findViewById(R.id.btn_sharp).setOnClickListener(digitClickListener);
        // Only the ten digit keys get long-press handling; star and sharp have none.
        view.findViewById(R.id.btn_1).setOnLongClickListener(digitLongClickListener);
        view.findViewById(R.id.btn_2).setOnLongClickListener(digitLongClickListener);
        view.findViewById(R.id.btn_3).setOnLongClickListener(digitLongClickListener);
        view.findViewById(R.id.btn_4).setOnLongClickListener(digitLongClickListener);
        view.findViewById(R.id.btn_5).setOnLongClickListener(digitLongClickListener);
        view.findViewById(R.id.btn_6).setOnLongClickListener(digitLongClickListener);
        view.findViewById(R.id.btn_7).setOnLongClickListener(digitLongClickListener);
        view.findViewById(R.id.btn_8).setOnLongClickListener(digitLongClickListener);
        view.findViewById(R.id.btn_9).setOnLongClickListener(digitLongClickListener);
        view.findViewById(R.id.btn_0).setOnLongClickListener(digitLongClickListener);
        ((ImageButton) view.findViewById(R.id.btn_sendSMS)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence phoneNumber = numberInput.getText();
                if (phoneNumber.length() > 0) {
                    LinkAidUtils.sendSms(getActivity(), phoneNumber.toString());
                }
            }
        });
        ((ImageButton) view.findViewById(R.id.btn_call)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field's own text is dialled as typed, including any separators.
                CharSequence phoneNumber = numberInput.getText();
                if (phoneNumber.length() > 0) {
                    LinkAidUtils.placeCall(getActivity(), phoneNumber.toString());
                } else {
                    // Empty field: fill in the number from the last call log entry
                    CallLogSync.CallRecord record = ContactDatabase.getInstance().getLastCallLog();
                    // Only a non-empty number from the last call log entry is copied in, and it is
                    // not dialled until the next press.
                    if (!TextUtils.isEmpty(record.number)) {
                        numberInput.setText(record.number);
                        updateAddButton();
                    }
                }
            }
        });
        final ImageButton btnDel = (ImageButton) view.findViewById(R.id.btn_delete);
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = numberInput.getText().toString();
                int len = number.length();
                if (len > 0) {
                    String newNumber;
                    // Deletion works on the raw text. Example: "12-3" with the cursor at 3 has '-'
                    // before the cursor, so characters 1 to 2 go, leaving "13" with the cursor at
                    // 1. A selection from start to end is removed together with the character
                    // before start.
                    int start = numberInput.getSelectionStart();
                    int end = numberInput.getSelectionEnd();
                    // A separator '-' is removed together with the character before it
                    if (start > 0) {
                        if (number.substring(start - 1, start).equals("-") && start > 1) {
                            newNumber = number.substring(0, start - 2) + number.substring(end);
                            numberInput.setText(newNumber);
                            numberInput.setSelection(start - 2);
                        } else {
                            newNumber = number.substring(0, start - 1) + number.substring(end);
                            numberInput.setText(newNumber);
                            numberInput.setSelection(start - 1);
                        }
                    } else if (number.substring(len - 1, len).equals("-") && number.length() > 1) {
                        newNumber = number.substring(0, number.length() - 2);
                        numberInput.setText(newNumber);
                        numberInput.clearFocus();
                    } else {
                        newNumber = number.substring(0, len - 1);
                        numberInput.setText(newNumber);
                        numberInput.clearFocus();
                    }
                    // Deleted text is not reformatted, but digits and the filter are refreshed.
                    updateAddButton();
                }
            }
        });
        btnDel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed; a click that may follow finds
                // an empty field and does nothing.
                numberInput.setText("");
                updateAddButton();
                return false;
            }
        });
        contacts = new ArrayList<>();
        // The adapter is given the same list object that is filled further down, with
        // ContactSummary.sortComparator ordering and contactFilter deciding visibility.
        contactAdapter = new PhoneListAdapter(getContext(), ContactSummary.class, contacts);
        contactAdapter.setComparator(ContactSummary.sortComparator);
        contactAdapter.setFilter(contactFilter);
        phoneList = (RecyclerView) view.findViewById(R.id.phoneList);
        phoneList.setAdapter(contactAdapter);
        phoneList.setLayoutManager(new LinearLayoutManager(getContext()));
        phoneList.addOnItemTouchListener(new RowTouchHandler(getContext(), phoneList, new RowTouchHandler.OnRowActionListener() {
            @Override
            public void onButtonClick(int btnId, int pos) {
            }

            @Override
            public void onItemLongClick(View v, int pos) {
            }

            @Override
            public void onItemClick(View v, int pos) {
                // Tapping a row copies its number into the field; rows with an empty extra are
                // ignored.
                ContactSummary item = contactAdapter.getItem(pos);
                if (item.extra.length() > 0) {
                    numberInput.setText(item.extra);
                    updateAddButton();
                }
            }
        }));
        // Stored phone numbers and numbers seen only in calls are merged into one list, which the
        // filter then narrows.
        contacts.clear();
        ContactDatabase.getInstance().loadPhoneNumberList(contacts);
        ContactDatabase.getInstance().loadUnknownCallNumbers(contacts);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAddButton();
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
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity owner = (MainActivity) getActivity();
        if (owner != null) {
            owner.setBackPressHandler(null);
            owner.setMenuVisibilityListener(null);
        }
    }

    /**
     * Recomputes digits, refilters the list, then picks the button state: invisible with no
     * digits, tag 0 ("add contact") for numbers without a stored entry of positive id, tag 1 ("add
     * speed dial") for stored numbers whose speedDialId is negative, and gone when the number
     * already has a speed dial slot.
     */
    private void updateAddButton() {
        digits = LinkAidUtils.digitsOnly(numberInput.getText().toString());
        contactAdapter.applyFilter();
        if (digits.length() < 1) {
            // INVISIBLE rather than GONE keeps the button's space in the layout while the field is
            // empty.
            addContactButton.setVisibility(View.INVISIBLE);
            return;
        }
        PhoneNumber phone = ContactDatabase.getInstance().findPhoneNumber(digits);
        if (phone == null || phone.id <= 0) {
            addContactButton.setTag(0);
            addContactButton.setImageResource(R.drawable.btn_addnewcontact);
            addContactButton.setVisibility(View.VISIBLE);
        } else if (phone.speedDialId < 0) {
            addContactButton.setTag(1);
            addContactButton.setImageResource(R.drawable.btn_add_speeddial);
            addContactButton.setVisibility(View.VISIBLE);
        } else {
            addContactButton.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts at the cursor and reformats with LinkAidUtils.formatPhoneNumber. Example: "123" with
     * the cursor at 1 and key '9' gives "1923" and the cursor at 2; positions are counted in the
     * unformatted text.
     */
    private void insertChar(char chr) {
        String number = numberInput.getText().toString();
        int start = numberInput.getSelectionStart();
        int end = numberInput.getSelectionEnd();
        if (start > 0) {
            String newNumber = number.substring(0, start) + String.valueOf(chr) + number.substring(end);
            numberInput.setText(LinkAidUtils.formatPhoneNumber(newNumber));
            // A cursor at or just before the end is dropped by clearing focus, so later keys go to
            // the end through the last branch.
            if (start + 2 > newNumber.length()) {
                numberInput.clearFocus();
                return;
            } else {
                numberInput.setSelection(start + 1);
                return;
            }
        } else if (numberInput.hasFocus()) {
            numberInput.setText(LinkAidUtils.formatPhoneNumber(String.valueOf(chr) + number));
            numberInput.setSelection(1);
            return;
        } else {
            numberInput.setText(LinkAidUtils.formatPhoneNumber(number + String.valueOf(chr)));
            numberInput.clearFocus();
            return;
        }
    }

    /**
     * Looks up a speed dial slot when the field holds one or two digits. Example: a long press of
     * 5 on an empty field uses slot 5; "1" followed by a long press of 2 uses slot 12. A non-empty
     * result replaces the text and is dialled immediately.
     */
    private void speedDialLookup() {
        String number = LinkAidUtils.digitsOnly(numberInput.getText().toString());
        // One or two digits are taken as a speed dial slot
        if (number.length() > 0 && number.length() < 3) {
            // The length check limits the value to two digits, so the slot is 0 to 99.
            int sdslot = Integer.parseInt(number);
            number = ContactDatabase.getInstance().getNumberBySpeedDial(sdslot);
            if (number.length() > 0) {
                numberInput.setText(number);
                LinkAidUtils.placeCall(getActivity(), number);
            }
        }
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }
}
