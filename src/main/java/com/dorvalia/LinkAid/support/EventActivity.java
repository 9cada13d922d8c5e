/*
 * Edits one dated event: a title, a repeat mode, an optional linked contact, a solar or lunar
 * flag, and a packed date shown on year, month and day NumberPicker wheels. onCreate reads the
 * event from the intent extras, folds repeat modes 4 to 6 into modes 0, 1 and 3 plus the lunar
 * flag, fills the wheels through updatePickers and wires the listeners. The repeat mode and the
 * contact are chosen in separate activities, and their replies arrive in onActivityResult under
 * request codes 127 and 128. Saving packs the wheel values back into one integer according to the
 * mode and returns it with the other fields.
 */
package com.dorvalia.LinkAid.support;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalia.LinkAid.R;
import com.dorvalia.LinkAid.calls.Anniversary;
import com.dorvalia.LinkAid.calls.Contact;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.ibm.icu.util.ChineseCalendar;

import java.util.ArrayList;
import java.util.Calendar;

public class EventActivity extends LocaleActivity {
    /**
     * Stays -1 only when the intent carries no extras; with extras, a missing id becomes 0.
     */
    int eventId = -1;
    // Packed as year * 961 + (month - 1) * 31 + (day - 1); fewer parts for the other repeat modes
    int date = 0;
    /**
     * Holds 0 to 3 once onCreate has normalised it; mode 2 turns the month wheel into a weekday
     * wheel and hides the lunar toggle.
     */
    int repeatMode = 0;
    int contactId = -1;
    boolean lunar = false;

    EditText titleInput;
    EditText yearInput;
    EditText monthInput;
    EditText dayInput;

    TextView repeatText;
    TextView unitLabel;
    Button lunarButton;

    NumberPicker yearPicker;
    NumberPicker monthPicker;
    NumberPicker dayPicker;

    LinearLayout yearLayout;
    LinearLayout monthLayout;
    LinearLayout dayLayout;

    private void updateDayRange(int month) {
        // Lunar month lengths come from the ICU ChineseCalendar for the chosen year and month, so
        // the cap follows the actual lunar month.
        if (lunar) {
            ChineseCalendar lunarDate = new ChineseCalendar();
            LinkAidUtils.setDateFields(lunarDate, yearPicker.getValue(), month, 1);
            dayPicker.setMaxValue(lunarDate.getActualMaximum(Calendar.DATE));
        } else {
            Calendar cal = Calendar.getInstance();
            // DATE is set to 1 before the month so the calendar resolves inside the target month.
            // If it were left at the 31st, February would roll over into March and report 31 days.
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.YEAR, yearPicker.getValue());
            cal.set(Calendar.MONTH, month - 1);
            dayPicker.setMaxValue(cal.getActualMaximum(Calendar.DATE));
        }
    }

    private void updatePickers() {
        repeatText.setText(Anniversary.repeatLabels.get(repeatMode));
        // Each case chooses which wheels show and loads them from the packed date. For example,
        // date 1,941,286 gives month (1,941,286 % 961) / 31 + 1 = 66 / 31 + 1 = 3 and day
        // 1,941,286 % 31 + 1 = 5.
        switch (repeatMode) {
            case 0:
            default:
                yearLayout.setVisibility(View.GONE);
                monthLayout.setVisibility(View.VISIBLE);
                dayLayout.setVisibility(View.VISIBLE);

                unitLabel.setText(R.string.month);
                // Any weekday names are cleared before the range is set back to 1..12, so the
                // seven labels are never shown against twelve values.
                monthPicker.setDisplayedValues(null);
                monthPicker.setMinValue(1);
                monthPicker.setMaxValue(12);
                monthPicker.setDescendantFocusability(NumberPicker.FOCUS_AFTER_DESCENDANTS);
                monthPicker.setValue((date % 961) / 31 + 1);

                // The day range is set before the day value, so NumberPicker clamps the day to the
                // length of the chosen month.
                updateDayRange(monthPicker.getValue());
                dayPicker.setValue(date % 31 + 1);

                lunarButton.setVisibility(View.VISIBLE);
                lunarButton.setText(lunar ? getString(R.string.lunar_calendar) : getString(R.string.solar_calendar));
                break;
            case 1:
                yearLayout.setVisibility(View.GONE);
                monthLayout.setVisibility(View.GONE);
                dayLayout.setVisibility(View.VISIBLE);

                // Only the day is stored in this mode, so any day up to 31 is allowed whatever the
                // month.
                dayPicker.setMaxValue(31);
                dayPicker.setValue(date % 31 + 1);
                lunarButton.setVisibility(View.VISIBLE);
                lunarButton.setText(lunar ? getString(R.string.lunar_calendar) : getString(R.string.solar_calendar));
                break;
            case 2:
                yearLayout.setVisibility(View.GONE);
                monthLayout.setVisibility(View.VISIBLE);
                dayLayout.setVisibility(View.GONE);

                unitLabel.setText(R.string.weekday);

                // The range 0..6 is set before the seven weekday names are attached, so every
                // value in the range has a label.
                monthPicker.setMinValue(0);
                monthPicker.setMaxValue(6);
                monthPicker.setDisplayedValues(Anniversary.weekdayNames);
                // Blocking descendant focus keeps the wheel's embedded text field from taking
                // typed input while it shows names.
                monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                monthPicker.clearFocus();
                // A saved weekday is stored as 0..6 on its own, so the modulo leaves it unchanged;
                // any larger leftover date is folded into that range.
                monthPicker.setValue((date % 31) % 7);

                lunarButton.setVisibility(View.GONE);
                break;
            case 3:
                // The only mode that shows the year wheel and stores the full year, month and day.
                yearLayout.setVisibility(View.VISIBLE);
                monthLayout.setVisibility(View.VISIBLE);
                dayLayout.setVisibility(View.VISIBLE);

                unitLabel.setText(R.string.month);

                monthPicker.setDisplayedValues(null);
                monthPicker.setMinValue(1);
                monthPicker.setMaxValue(12);
                monthPicker.setDescendantFocusability(NumberPicker.FOCUS_AFTER_DESCENDANTS);
                monthPicker.setValue((date % 961) / 31 + 1);

                updateDayRange(monthPicker.getValue());
                dayPicker.setValue(date % 31 + 1);

                lunarButton.setVisibility(View.VISIBLE);
                lunarButton.setText(lunar ? getString(R.string.lunar_calendar) : getString(R.string.solar_calendar));

                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        LinkAidUtils.toggleKeyboard(this, null, false);
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Reply from the repeat selector; the index is clamped to 0..3 before the wheels are
            // rebuilt for it.
            case 127:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        repeatMode = extras.getInt("selected");
                        if (repeatMode < 0)
                            repeatMode = 0;
                        if (repeatMode > 3)
                            repeatMode = 3;

                        updatePickers();
                    }
                }
                break;
            case 128:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        ArrayList<Integer> selectedContacts = extras.getIntegerArrayList("cids");
                        TextView tv = (TextView) findViewById(R.id.tv_contactTo);
                        // Only the first selected contact is used; an empty selection unlinks the
                        // contact and clears its label.
                        if (selectedContacts.size() > 0) {
                            contactId = selectedContacts.get(0);
                            Contact contact = ContactDatabase.getInstance().loadContactSummary(contactId);
                            tv.setText(contact.getDisplayName());
                        } else {
                            contactId = -1;
                            tv.setText("");
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_event);

        ImageButton closeBtn = (ImageButton) findViewById(R.id.btn_back);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        titleInput = (EditText) findViewById(R.id.et_title);
        repeatText = (TextView) findViewById(R.id.tv_repeat);

        lunarButton = (Button) findViewById(R.id.btn_lunar);
        lunarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the calendar changes only the flag and the day wheel's cap; the date
                // itself is not converted between calendars.
                lunar = !lunar;
                lunarButton.setText(getString(lunar ? R.string.lunar_calendar : R.string.solar_calendar));
                // Only a rough cap when switching calendars: 30 for lunar, 31 for solar. The exact
                // limit for the month is set at once by updateDayRange where the month wheel shows.
                dayPicker.setMaxValue(lunar ? 30 : 31);
                if (repeatMode == 0 || repeatMode == 3) updateDayRange(monthPicker.getValue());
            }
        });

        LinearLayout contactToLayout = (LinearLayout) findViewById(R.id.contactTo_layout);
        contactToLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventActivity.this, SelectContactsActivity.class);
                // Asks the contact picker for a single choice, whose reply comes back under
                // request code 128.
                intent.putExtra("singleSelect", true);
                startActivityForResult(intent, 128);
            }
        });

        LinearLayout repeatLayout = (LinearLayout) findViewById(R.id.repeat_layout);
        repeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(EventActivity.this, SelectActivity.class);
                // Passes the labels and the current mode so the selector can mark it; the reply
                // comes back under request code 127.
                intent.putExtra("items", Anniversary.repeatLabels);
                intent.putExtra("selected", repeatMode);
                startActivityForResult(intent, 127);
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String title = extras.getString("name");
            if (title != null) {
                titleInput.setText(title);
            }

            eventId = extras.getInt("id", 0);
            repeatMode = extras.getInt("repeat", 0);
            contactId = extras.getInt("contactTo", -1);

            date = extras.getInt("date", 0);
            // Only positive ids are looked up, since -1 means no linked contact.
            if (contactId > 0) {
                Contact contact = ContactDatabase.getInstance().loadContactSummary(contactId);
                TextView tv = (TextView) findViewById(R.id.tv_contactTo);
                tv.setText(contact.getDisplayName());
            }
        }

        // Repeat modes 4 to 6 are the lunar variants of modes 0, 1 and 3
        switch (repeatMode) {
            case 4:
                repeatMode = 0;
                lunar = true;
                break;
            case 5:
                repeatMode = 1;
                lunar = true;
                break;
            case 6:
                repeatMode = 3;
                lunar = true;
                break;
            default:
                break;
        }

        // Any other out-of-range value is clamped into 0..3, the modes that updatePickers and the
        // save handler lay out.
        if (repeatMode < 0)
            repeatMode = 0;
        if (repeatMode > 3)
            repeatMode = 3;

        yearLayout = (LinearLayout) findViewById(R.id.yearLayout);
        yearPicker = (NumberPicker) yearLayout.findViewById(R.id.yearPicker);
        yearPicker.setWrapSelectorWheel(false);

        // Dates without a year part get the current year
        if (date / 961 < 1) {
            Calendar now = Calendar.getInstance();
            // Example: a month-and-day value of 66 in 2020 becomes 66 + 2020 * 961 = 1,941,286.
            date += now.get(Calendar.YEAR) * 961;
        }

        int year = date / 961;
        // The wheel spans 80 years back and 50 years ahead of the stored year, never below 0, so
        // 2020 gives 1940 to 2070. Wrapping is off, so scrolling stops at both ends.
        yearPicker.setMinValue(Math.max(0, year - 80));
        yearPicker.setMaxValue(year + 50);
        yearPicker.setValue(year);
        // The length of a month also depends on the year (29 February).
        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                updateDayRange(monthPicker.getValue());
            }
        });

        monthLayout = (LinearLayout) findViewById(R.id.monthLayout);
        unitLabel = (TextView) monthLayout.findViewById(R.id.tv_monthPicker);
        monthPicker = (NumberPicker) monthLayout.findViewById(R.id.monthPicker);
        monthPicker.setWrapSelectorWheel(true);
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                // The day range is refreshed only in modes that show both month and day, using the
                // new value i1 because the wheel has already moved.
                if (repeatMode == 0 || repeatMode == 6 || repeatMode == 3 || repeatMode == 4) {
                    updateDayRange(i1);
                }
            }
        });

        dayLayout = (LinearLayout) findViewById(R.id.dayLayout);
        dayPicker = (NumberPicker) dayLayout.findViewById(R.id.dayPicker);
        dayPicker.setWrapSelectorWheel(true);
        dayPicker.setMinValue(1);
        // Default range until updatePickers narrows it for the chosen month and mode.
        dayPicker.setMaxValue(31);

        // Must run after all three layouts and wheels are found, because it sets each of them.
        updatePickers();

        Button saveBtn = (Button) findViewById(R.id.btn_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing focus makes each NumberPicker commit any value still being typed in its
                // text field before getValue is read.
                yearPicker.clearFocus();
                monthPicker.clearFocus();
                dayPicker.clearFocus();

                if (titleInput.getText().length() < 1) {
                    Toast.makeText(EventActivity.this, R.string.enter_event_title, Toast.LENGTH_SHORT).show();
                    titleInput.requestFocus();
                    return;
                }

                Intent data = new Intent();
                data.putExtra("id", eventId);
                data.putExtra("name", titleInput.getText().toString());
                data.putExtra("repeat", repeatMode);

                // The date is rebuilt only from the wheels the mode shows. Month 3, day 5 gives (3
                // - 1) * 31 + (5 - 1) = 66 in mode 0, and 2020 * 961 + 66 = 1,941,286 in mode 3.
                date = 0;
                switch (repeatMode) {
                    case 0:
                    default:
                        date = (monthPicker.getValue() - 1) * 31 + (dayPicker.getValue() - 1);
                        break;
                    case 1:
                        date = dayPicker.getValue() - 1;
                        break;
                    case 2:
                        // In weekday mode the wheel's 0..6 index is stored directly.
                        date = monthPicker.getValue();
                        break;
                    case 3:
                        date = (yearPicker.getValue() * 961) + (monthPicker.getValue() - 1) * 31 + (dayPicker.getValue() - 1);
                        break;
                }
                data.putExtra("date", date);
                // The repeat mode goes back as 0..3 with the calendar as a separate flag, not as
                // modes 4 to 6.
                data.putExtra("lunar", lunar);
                data.putExtra("cid", contactId);

                setResult(RESULT_OK, data);
                finish();
            }
        });

        // Looks up the platform id of NumberPicker's inner text field so the typing listeners
        // below can attach to each wheel.
        final int inputId = Resources.getSystem().getIdentifier("numberpicker_input", "id", "android");
        yearInput = (EditText) yearPicker.findViewById(inputId);
        monthInput = (EditText) monthPicker.findViewById(inputId);
        dayInput = (EditText) dayPicker.findViewById(inputId);

        yearInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // A four-digit year moves focus on to the month field.
                if (editable.length() > 3) {
                    monthInput.requestFocus();
                }
            }
        });

        yearInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    monthInput.requestFocus();
                }
                // Returning false leaves the default handling of the editor action in place.
                return false;
            }
        });

        monthInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // After two digits the day field takes focus, except in weekday mode, where the
                // day wheel is hidden.
                if (repeatMode != 2 && editable.length() > 1) {
                    dayInput.requestFocus();
                }
            }
        });

        monthInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    dayInput.requestFocus();
                }
                return false;
            }
        });

        dayInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Two digits complete the day, so the field gives up focus, committing the value,
                // and the keyboard is hidden.
                if (editable.length() > 1) {
                    dayInput.clearFocus();
                    LinkAidUtils.toggleKeyboard(EventActivity.this, null, false);
                }
            }
        });
    }
}
