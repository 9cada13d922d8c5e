/*
 * Robolectric tests that drive the dial tab by clicking its keypad and buttons on a phone-sized
 * screen. dial() writes two contacts, their numbers and two call-log rows straight into the app's
 * SQL tables, then starts MainActivity and checks the dial tab is showing. Helpers shared with
 * HomeTabTest click, settle the looper, read view text and count placed calls, and slot reads a
 * number's sdid back from SQL. Each test checks the number field, the matching-number list, the
 * calls placed, or speed-dial slots both on screen and in PHONE_NUMBERS.
 */
package com.dorvalia.LinkAid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.SelectActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import static com.dorvalia.LinkAid.HomeTabTest.answer;
import static com.dorvalia.LinkAid.HomeTabTest.calls;
import static com.dorvalia.LinkAid.HomeTabTest.lastCalled;
import static com.dorvalia.LinkAid.HomeTabTest.one;
import static com.dorvalia.LinkAid.HomeTabTest.rowText;
import static com.dorvalia.LinkAid.HomeTabTest.settle;
import static com.dorvalia.LinkAid.HomeTabTest.sql;
import static com.dorvalia.LinkAid.HomeTabTest.tap;
import static com.dorvalia.LinkAid.HomeTabTest.text;
import static com.dorvalia.LinkAid.HomeTabTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Dial tab (tab 0) on a phone-sized screen, tall enough to show the number list. */
@Config(qualifiers = "w360dp-h740dp")
public class DialTabTest extends AppTest {
    /**
     * Alice's number as the field shows it; the same text is stored in number_f for pid 1.
     */
    static final String ALICE = "(212) 555-1234";
    /**
     * Keypad buttons indexed by digit, so KEYS[c - '0'] finds the button for a character.
     */
    static final int[] KEYS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};

    /** Alice on speed-dial slot 5 and called last, Bob saved without a slot, one unknown caller. */
    static MainActivity dial() throws Exception {
        // CALL_PHONE lets the tab place calls and READ_CONTACTS lets it read contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        long now = System.currentTimeMillis();
        sql().execSQL("INSERT INTO CONTACT (cid, gid, f_name, p_name, pid) VALUES (1, 1, 'Alice', 'Kim', 1), (2, 1, 'Bob', 'Lee', 2)");
        // Alice's number holds speed-dial slot 5; Bob's -1 means he has no slot.
        sql().execSQL("INSERT INTO PHONE_NUMBERS (pid, cid, number, number_f, type, sdid) VALUES"
                + " (1, 1, '2125551234', '" + ALICE + "', 0, 5), (2, 2, '3105550000', '(310) 555-0000', 0, -1)");
        // The unknown caller (cid 0) is 9 seconds older than Alice's call, so Alice is the last
        // number called.
        sql().execSQL("INSERT INTO CALLLOGS (date, number, cid, duration, type) VALUES (" + (now - 9000) + ", '4155559876', 0, 20, 1),"
                + " (" + now + ", '2125551234', 1, 30, 2)");
        MainActivity main = startMain();
        assertEquals(MainActivity.TabId.DIAL.getIndex(), main.tabHost.getCurrentTab());
        return main;
    }

    static void type(MainActivity main, String digits) {
        // Only digits are valid; any other character indexes outside KEYS. settle lets the
        // filtered list catch up.
        for (char c : digits.toCharArray()) view(main, KEYS[c - '0']).performClick();
        settle(100);
    }

    static String field(MainActivity main) {
        return text(main, R.id.et_callingNumber);
    }

    /**
     * Returns the slot as text, "-1" when the number has none.
     */
    static String slot(int pid) throws Exception {
        return one("SELECT sdid FROM PHONE_NUMBERS WHERE pid=" + pid);
    }

    @Test
    public void keypadTypesAFormattedNumberAndLongPressedZeroGivesPlus() throws Exception {
        MainActivity main = dial();
        type(main, "2125551234");
        assertEquals(ALICE, field(main));
        // A long-press on delete clears the field, then a long-press on 0 gives "+" without
        // placing a call.
        view(main, R.id.btn_delete).performLongClick();
        view(main, R.id.btn_0).performLongClick();
        assertEquals("+", field(main));
        assertEquals(0, calls(main));
    }

    @Test
    public void longPressedSlotDialsItsSpeedDialNumber() throws Exception {
        MainActivity main = dial();
        // "1" followed by a long-pressed 5 asks for slot 15, which is empty, so no call is placed.
        type(main, "1");
        view(main, R.id.btn_5).performLongClick();   // slot 15 is free
        assertEquals(0, calls(main));
        view(main, R.id.btn_delete).performLongClick();
        // On an empty field, a long-press on 5 dials slot 5, Alice, and shows her number.
        view(main, R.id.btn_5).performLongClick();
        assertEquals(ALICE, field(main));
        assertEquals(ALICE, lastCalled(main));
    }

    @Test
    public void typedNameKeysOrDigitsListMatchingNumbersAndATapFillsTheField() throws Exception {
        MainActivity main = dial();
        RecyclerView list = view(main, R.id.phoneList);
        // Keys 2-6-2 carry the letters of BOB, so only Bob's number matches.
        type(main, "262");   // B-O-B
        assertEquals(1, list.getChildCount());
        assertEquals("(310) 555-0000", rowText(list, 0, R.id.tv_phoneNumber));
        view(main, R.id.btn_delete).performLongClick();
        // Digits also match numbers from the call log, and a tap fills the field with the
        // formatted number.
        type(main, "41555");
        assertEquals(1, list.getChildCount());
        tap(main, list.getChildAt(0));
        assertEquals("(415) 555-9876", field(main));
    }

    @Test
    public void callPlacesTheTypedNumberAndAnEmptyFieldTakesTheLastCalledNumber() throws Exception {
        MainActivity main = dial();
        // The first press on an empty field only fills in the last number called; the second press
        // places the call.
        view(main, R.id.btn_call).performClick();
        assertEquals(0, calls(main));
        assertEquals("2125551234", field(main));
        view(main, R.id.btn_call).performClick();
        assertEquals("2125551234", lastCalled(main));
    }

    @Test
    public void smsOpensTheMessagingAppForTheTypedNumber() throws Exception {
        MainActivity main = dial();
        type(main, "2125551234");
        view(main, R.id.btn_sendSMS).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS target is the formatted number from the field.
        assertEquals("smsto:" + ALICE, sms.getDataString());
    }

    @Test
    public void deleteTakesTheLastDigitAndLongPressClears() throws Exception {
        MainActivity main = dial();
        type(main, "2125");
        view(main, R.id.btn_delete).performClick();
        assertEquals("212", field(main));
        view(main, R.id.btn_delete).performLongClick();
        assertEquals("", field(main));
        // The add button is hidden once the field is empty.
        assertEquals(View.INVISIBLE, view(main, R.id.btn_addNewContact).getVisibility());
    }

    @Test
    public void addButtonHandsAnUnsavedNumberToANewContact() throws Exception {
        MainActivity main = dial();
        type(main, "4155559876");
        view(main, R.id.btn_addNewContact).performClick();
        // An unsaved number goes to a picker; answering index 0 opens the contact tab with the
        // number filled in.
        assertEquals("(415) 555-9876", shadowOf(main).peekNextStartedActivityForResult().intent.getStringExtra("number_f"));
        answer(main, SelectActivity.class, Activity.RESULT_OK, "selected", 0);
        settle(500);
        assertEquals(MainActivity.TabId.CONTACT.getIndex(), main.tabHost.getCurrentTab());
        assertEquals("(415) 555-9876", text(main, R.id.et_contactNumber));
    }

    @Test
    public void addButtonPutsASavedNumberOnTheFirstFreeSpeedDialSlot() throws Exception {
        MainActivity main = dial();
        type(main, "3105550000");
        view(main, R.id.btn_addNewContact).performClick();
        settle(500);
        // The number is already saved, so the button gives it the first free slot, 0 (Alice holds
        // 5); the list shows it as "00".
        assertEquals("0", slot(2));
        RecyclerView list = view(main, R.id.connectList);
        assertEquals("00", rowText(list, 0, R.id.tv_sdid));
        // The row title puts p_name before f_name.
        assertEquals("Lee Bob", rowText(list, 0, R.id.tv_title));
    }

    @Test
    public void speedDialScreenCallsMovesAndRemovesEntries() throws Exception {
        MainActivity main = dial();
        view(main, R.id.btn_quickConnect).performClick();
        settle(500);
        RecyclerView list = view(main, R.id.connectList);
        // Alice's slot 5 is the only entry, and tapping the row calls her.
        assertEquals("5", rowText(list, 0, R.id.tv_sdid));
        tap(main, list.getChildAt(0));
        assertEquals(ALICE, lastCalled(main));

        tap(main, list.getChildAt(0).findViewById(R.id.btn_edit));
        // The picker lists only free slots, so the used slot 5 is missing.
        ArrayList<String> free = shadowOf(main).peekNextStartedActivityForResult().intent.getStringArrayListExtra("items");
        assertEquals(-1, free.indexOf("5"));
        answer(main, SelectActivity.class, Activity.RESULT_OK, "selected", free.indexOf("7"));
        assertEquals("7", slot(1));
        settle(100);
        assertEquals("7", rowText(list, 0, R.id.tv_sdid));

        tap(main, list.getChildAt(0).findViewById(R.id.btn_delete));
        // A cancelled confirm keeps the slot; OK sets it to -1 and the entry leaves the list.
        answer(main, PopupActivity.class, Activity.RESULT_CANCELED, null, 0);
        assertEquals("7", slot(1));
        tap(main, list.getChildAt(0).findViewById(R.id.btn_delete));
        answer(main, PopupActivity.class, Activity.RESULT_OK, null, 0);
        assertEquals("-1", slot(1));
        settle(500);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void slotPickedAfterTheScreenIsRecreatedMovesTheEntry() throws Exception {
        MainActivity main = dial();
        view(main, R.id.btn_quickConnect).performClick();
        settle(500);
        tap(main, ((RecyclerView) view(main, R.id.connectList)).getChildAt(0).findViewById(R.id.btn_edit));
        // The picker request is taken from the old activity before it is recreated.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        main.recreate();   // e.g. the phone is turned while the picker is open
        settle(500);
        // The result goes to the new instance with the picker's own extras plus the chosen index,
        // and the entry still moves to slot 7.
        MainActivity.getInstance().onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().putExtras(picker.intent)
                .putExtra("selected", picker.intent.getStringArrayListExtra("items").indexOf("7")));
        assertEquals("7", slot(1));
    }

    @Test
    public void touchMovesTheCursorWithoutKeyboardAndKeysGoInThere() throws Exception {
        MainActivity main = dial();
        type(main, "212");
        EditText number = view(main, R.id.et_callingNumber);
        number.setSelection(1, 3);
        assertEquals(3, number.getSelectionStart());
        // A tap 40 pixels left of the centre lands before the first digit, so the cursor goes to 0
        // and no soft keyboard opens.
        tap(main, number, -40);   // left of the centred digits
        assertEquals(0, number.getSelectionStart());
        assertFalse(shadowOf(main.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        type(main, "9");
        // The typed digit goes in at the cursor, which then moves past it.
        assertEquals("9212", field(main));
        assertEquals(1, number.getSelectionStart());
    }
}
