/*
 * A popup where the user picks a year, month and day on three NumberPickers, in solar or lunar
 * reckoning, and returns them to the caller. onCreate reads the starting date, an id and the lunar
 * flag from the intent and sets up the pickers. It keeps the day picker's maximum in step through
 * updateDayRange whenever the month, the year or the mode changes. Typing in a picker's inner text
 * field moves focus to the next field once enough digits are entered. OK returns "id", "year",
 * "month", "day" and "lunar"; cancel and a tap on the background close the popup.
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
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvalia.LinkAid.R;
import com.ibm.icu.util.ChineseCalendar;

import java.util.Calendar;

public class SelectDateActivity extends LocaleActivity {
    NumberPicker yearPicker;
    NumberPicker monthPicker;
    NumberPicker dayPicker;
    LinearLayout yearLayout;
    LinearLayout monthLayout;
    LinearLayout dayLayout;
    Button lunarButton;

    EditText yearInput;
    EditText monthInput;
    EditText dayInput;

    int initialYear;
    int initialMonth;
    int initialDay;
    /**
     * Read from the "id" extra and put back unchanged in the result.
     */
    int selectedId;
    /**
     * Chooses which calendar measures month lengths; it is also returned as "lunar".
     */
    boolean lunarMode=false;


    /**
     * Sets the day picker's maximum to the length of the given 1-based month in the year shown on
     * the year picker. Lunar mode measures it with ChineseCalendar, solar mode with the default
     * Calendar.
     */
    private void updateDayRange(int month){
        if (lunarMode){
            ChineseCalendar lunarCalendar=new ChineseCalendar();
            // The lunar calendar is set from the picker's year, the given month and day 1, then
            // asked for that month's actual length.
            LinkAidUtils.setDateFields(lunarCalendar, yearPicker.getValue(), month, 1);
            dayPicker.setMaxValue(lunarCalendar.getActualMaximum(Calendar.DATE));
        } else {
            Calendar calendar=Calendar.getInstance();
            // Day is pinned to 1 so the month change cannot roll over: with today's day left at
            // 31, setting the month to February would resolve to early March and give March's
            // length.
            calendar.set(Calendar.DATE, 1);
            calendar.set(Calendar.YEAR, yearPicker.getValue());
            // Calendar.MONTH counts from 0 while the picker counts from 1, so picker month 2
            // becomes 1, February.
            calendar.set(Calendar.MONTH, month-1);
            // For February this gives 29 in a leap year and 28 otherwise.
            dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Hides the keyboard and sets a fade-out exit animation in place of the default one.
        LinkAidUtils.toggleKeyboard(this, null, false);
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selectdatepopup);

        ((RelativeLayout)findViewById(R.id.backScreen)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // When absent, the year defaults to 0, the month to 1, the day to 1 and the mode to solar.
        Bundle extras=getIntent().getExtras();
        if (extras!=null){
            selectedId=extras.getInt("id", 0);
            initialYear=extras.getInt("year", 0);
            initialMonth=extras.getInt("month", 1);
            initialDay=extras.getInt("day",1);
            lunarMode=extras.getBoolean("lunar", false);
        }
        // A year below 1, including the case with no extras, falls back to the current year.
        if (initialYear<1) {
            Calendar calendar=Calendar.getInstance();
            initialYear=calendar.get(Calendar.YEAR);
        }

        yearLayout=findViewById(R.id.yearLayout);
        yearPicker=yearLayout.findViewById(R.id.yearPicker);
        // Allows 80 years back and 50 ahead of the starting year, floored at 0; a starting year of
        // 30 gives the range 0 to 80.
        yearPicker.setMinValue(Math.max(0,(initialYear-80)));
        yearPicker.setMaxValue(initialYear+50);
        yearPicker.setValue(initialYear);
        // The year wheel stops at its ends instead of wrapping around, while month and day wrap.
        yearPicker.setWrapSelectorWheel(false);

        monthLayout=findViewById(R.id.monthLayout);
        monthPicker=monthLayout.findViewById(R.id.monthPicker);
        monthPicker.setWrapSelectorWheel(true);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(initialMonth);

        // A new month can have a different length, so the day range is recomputed.
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange(newVal);
            }
        });
        // The length of a month also depends on the year (29 February).
        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange(monthPicker.getValue());
            }
        });

        dayLayout=findViewById(R.id.dayLayout);
        dayPicker=dayLayout.findViewById(R.id.dayPicker);
        dayPicker.setWrapSelectorWheel(true);
        dayPicker.setMinValue(1);

        // The range is set before setValue so the day picker's maximum already fits the starting
        // month when the initial day is applied.
        updateDayRange(initialMonth);

        dayPicker.setValue(initialDay);

        // Looks up by name the framework id of NumberPicker's inner text field, so the three
        // lookups below get each picker's own input box.
        int inputId = Resources.getSystem().getIdentifier("numberpicker_input", "id", "android");

        yearInput = yearPicker.findViewById(inputId);
        monthInput = monthPicker.findViewById(inputId);
        dayInput = dayPicker.findViewById(inputId);

        yearInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // More than three characters, that is a four-digit year, moves focus on to the
                // month.
                if (s.length()>3){
                    monthInput.requestFocus();
                }
            }
        });

        yearInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action also moves on; returning false lets the default
                // editor handling run too.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    monthInput.requestFocus();
                }

                return false;
            }
        });

        monthInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Two digits complete a month and move focus to the day.
                if (s.length()>1){
                    dayInput.requestFocus();
                }
            }
        });
        monthInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    dayInput.requestFocus();
                }

                return false;
            }
        });

        dayInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Two digits complete the day, so focus is dropped and the keyboard hidden.
                if (s.length()>1){
                    dayInput.clearFocus();
                    LinkAidUtils.toggleKeyboard(SelectDateActivity.this, null, false);
                }
            }
        });

        lunarButton=findViewById(R.id.btn_lunar);
        // The label shows the mode currently in force.
        lunarButton.setText(lunarMode ? R.string.lunar_calendar : R.string.solar_calendar);
        lunarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The day range follows the new mode at once.
                lunarMode=!lunarMode;
                // Uses the picker's current month and year with the new mode.
                updateDayRange(monthPicker.getValue());
                if (lunarMode){
                    lunarButton.setText(R.string.lunar_calendar);
                } else {
                    lunarButton.setText(R.string.solar_calendar);
                }
            }
        });

        ((Button)findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        ((Button)findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Dropping focus makes each picker take in any digits still typed in its text
                // field before getValue is read below.
                yearPicker.clearFocus();
                monthPicker.clearFocus();
                dayPicker.clearFocus();

                Intent intent=new Intent();
                intent.putExtra("id", selectedId);
                intent.putExtra("year", yearPicker.getValue());
                intent.putExtra("month", monthPicker.getValue());
                intent.putExtra("day", dayPicker.getValue());
                // Tells the caller which reckoning the three numbers are in.
                intent.putExtra("lunar", lunarMode);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

}
