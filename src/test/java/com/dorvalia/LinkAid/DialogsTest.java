/*
 * Drives each of the app's small result-returning activities under Robolectric, starting it with
 * the extras a caller would send and checking the extras it finishes with. start builds and fully
 * sets up an activity. The test then acts on its views through performClick, a text change or
 * tapRow's synthetic touch pair. result checks that the activity is finishing with the expected
 * code and hands back its result intent. The contact picker tests write rows straight into
 * ContactDatabase's private database field by reflection, so they depend on that field's name and
 * on the CONTACT table's columns.
 */
package com.dorvalia.LinkAid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.calls.CallCategory;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.support.AddHashtagActivity;
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.ReplaceNameActivity;
import com.dorvalia.LinkAid.support.SelectActivity;
import com.dorvalia.LinkAid.support.SelectColorActivity;
import com.dorvalia.LinkAid.support.SelectContactsActivity;
import com.dorvalia.LinkAid.support.SelectDateActivity;
import com.dorvalia.LinkAid.support.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each dialog started with the extras its callers send, answering with the extras they read back. */
public class DialogsTest extends AppTest {

    /**
     * setup() takes the activity through create, start, resume and visible in one step; idle() is
     * called before the activity is returned, so every check in a test comes after it.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Fails unless the activity has called finish() and set exactly this result code. The returned
     * intent is null when the activity finished without data, which the cancel check relies on.
     */
    private static Intent result(Activity activity, int code) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /** A finger tap on the middle of a row, as RowTouchHandler sees it. */
    private static void tapRow(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, so position must be
        // on screen. row.getX and getY are offsets inside the RecyclerView, which is the
        // coordinate space the list's own dispatchTouchEvent takes.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP land on the same point 50 ms apart, a short press that never moves.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The same intent is used twice: OK must echo the caller's cid and aid back, while Cancel must
     * finish with no result intent at all.
     */
    @Test
    public void popupEchoesTheCallersExtrasOnOkAndNothingOnCancel() {
        Intent intent = new Intent().putExtra("message", "Delete?").putExtra("positiveText", "Delete")
                .putExtra("cid", 3).putExtra("aid", 9)
                .putStringArrayListExtra("emails", new ArrayList<>(Arrays.asList("a@x.org", "b@x.org")));
        PopupActivity popup = start(PopupActivity.class, intent);
        assertEquals("Delete?", ((TextView) popup.findViewById(R.id.message)).getText().toString());
        assertEquals("Delete", ((TextView) popup.findViewById(R.id.btn_ok)).getText().toString());
        // The e-mail lines are added to bottomLayout in the order given, so its last child must
        // show the last address in the list.
        ViewGroup emails = popup.findViewById(R.id.bottomLayout);
        assertEquals("b@x.org", ((TextView) emails.getChildAt(emails.getChildCount() - 1)).getText().toString());

        popup.findViewById(R.id.btn_ok).performClick();
        Intent data = result(popup, Activity.RESULT_OK);
        assertEquals(3, data.getIntExtra("cid", 0));
        assertEquals(9, data.getIntExtra("aid", 0));

        popup = start(PopupActivity.class, intent);
        popup.findViewById(R.id.btn_cancel).performClick();
        assertNull(result(popup, Activity.RESULT_CANCELED));
    }

    @Test
    public void selectReturnsTheTappedRowWithTheCallersExtras() {
        // selected=1 marks the second of the three items as current; cid only rides along and must
        // come back unchanged.
        Intent intent = new Intent().putExtra("cid", 4).putExtra("selected", 1)
                .putStringArrayListExtra("items", new ArrayList<>(Arrays.asList("none", "weekly", "monthly")));
        SelectActivity select = start(SelectActivity.class, intent);
        RecyclerView list = select.findViewById(R.id.itemListView);
        assertEquals(3, list.getChildCount());
        // The preselected row's title gets its own text colour; this pins the exact ARGB value the
        // adapter uses.
        assertEquals(0xff4a90e2, ((TextView) list.getChildAt(1).findViewById(R.id.title)).getCurrentTextColor());

        // Tapping row 2 replaces the preselection, so the answer carries 2, not the 1 the caller
        // sent.
        tapRow(list, 2);
        Intent data = result(select, Activity.RESULT_OK);
        assertEquals(2, data.getIntExtra("selected", -1));
        assertEquals(4, data.getIntExtra("cid", 0));
    }

    @Test
    public void selectColorReturnsTheGroupAndThePickedSwatch() {
        SelectColorActivity color = start(SelectColorActivity.class,
                new Intent().putExtra("gid", 12).putExtra("selected", 2).putExtra("message", "Colour"));
        // The swatches are the last child of topLayout. Clicking swatch 4 must not recolour any
        // other swatch: each keeps layer 0 of its LayerDrawable set to the first colour of its
        // CallCategory.colors row.
        ViewGroup top = color.findViewById(R.id.topLayout);
        ViewGroup swatches = (ViewGroup) top.getChildAt(top.getChildCount() - 1);
        assertEquals(6, swatches.getChildCount());
        swatches.getChildAt(4).performClick();
        // Each swatch keeps its own colour.
        for (int i = 0; i < 6; i++) {
            LayerDrawable frame = (LayerDrawable) swatches.getChildAt(i).getBackground();
            assertEquals(CallCategory.colors[i][0], ((GradientDrawable) frame.getDrawable(0)).getColor().getDefaultColor());
        }
        // OK returns the gid given in, unchanged, and the index of the clicked swatch instead of
        // the preselected 2.
        color.findViewById(R.id.btn_ok).performClick();
        Intent data = result(color, Activity.RESULT_OK);
        assertEquals(12, data.getIntExtra("gid", 0));
        assertEquals(4, data.getIntExtra("selected", -1));
    }

    /** The contacts list, once the picker's loader thread has filled it. */
    private static RecyclerView loaded(Activity picker) throws InterruptedException {
        // The picker loads contacts on its own thread, so this polls in 10 ms steps, up to 500
        // times (about five seconds), until four rows are laid out. It returns the list even on
        // timeout and leaves the failure to the caller's assertions.
        RecyclerView list = picker.findViewById(R.id.contactListView);
        for (int i = 0; i < 500 && list.getChildCount() < 4; i++) {
            Thread.sleep(10);
            idle();
        }
        return list;
    }

    @Test
    public void selectContactsFiltersByChosungAndReturnsTheTappedIds() throws Exception {
        // The rows go straight into the database ContactDatabase keeps in its private field,
        // reached by reflection, so the picker's loader reads them from there.
        Field field = ContactDatabase.class.getDeclaredField("database");
        field.setAccessible(true);
        SQLiteDatabase database = (SQLiteDatabase) field.get(ContactDatabase.getInstance());
        for (Object[] row : new Object[][]{{1, "김민수"}, {2, "Anna"}, {3, "김영희"}, {4, "Brian"}})
            database.execSQL("INSERT INTO CONTACT (cid, f_name) VALUES (?, ?)", row);

        SelectContactsActivity picker = start(SelectContactsActivity.class,
                new Intent().putExtra("name", "Share").putExtra("cidsToShare", 8));
        // The list shows cid 1 first and cid 4 last, with cid 3 at position 1 and cid 2 at
        // position 2, as the later taps show.
        RecyclerView list = loaded(picker);
        assertEquals("Share", ((TextView) picker.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("김민수", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Brian", ((TextView) list.getChildAt(3).findViewById(R.id.title)).getText().toString());

        ((EditText) picker.findViewById(R.id.et_search)).setText("ㄱㅇ");
        // ㄱㅇ matches names by their leading consonants. Only cid 3's name begins ㄱ then ㅇ (cid 1's
        // begins ㄱ then ㅁ), so one row remains, and tapping it selects cid 3.
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        tapRow(list, 0);
        ((EditText) picker.findViewById(R.id.et_search)).setText("");
        // With the filter cleared, the selection made while filtered must survive. Row 2 (cid 2)
        // is tapped on and off again and row 3 (cid 4) on, so position 1 stays checked. The picker
        // then returns cids 3 and 4 along with the untouched cidsToShare.
        idle();
        tapRow(list, 2);
        tapRow(list, 3);
        tapRow(list, 2);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkbox).isSelected());
        picker.findViewById(R.id.btn_ok).performClick();
        Intent data = result(picker, Activity.RESULT_OK);
        assertEquals(Arrays.asList(3, 4), data.getIntegerArrayListExtra("cids"));
        assertEquals(8, data.getIntExtra("cidsToShare", 0));

        // In single-select mode a second tap replaces the first: tapping row 1 and then row 0
        // leaves only cid 1 in the answer.
        picker = start(SelectContactsActivity.class, new Intent().putExtra("singleSelect", true));
        list = loaded(picker);
        tapRow(list, 1);
        tapRow(list, 0);
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals(Arrays.asList(1), result(picker, Activity.RESULT_OK).getIntegerArrayListExtra("cids"));
    }

    @Test
    public void selectContactsTakesTheLoadedContactsOnTheMainThread() throws Exception {
        Field field = ContactDatabase.class.getDeclaredField("database");
        field.setAccessible(true);
        ((SQLiteDatabase) field.get(ContactDatabase.getInstance())).execSQL("INSERT INTO CONTACT (cid, f_name) VALUES (1, 'Anna')");
        ActivityController<SelectContactsActivity> controller = Robolectric.buildActivity(SelectContactsActivity.class, new Intent());
        awaitThreadsOf(controller::create);
        ((EditText) controller.get().findViewById(R.id.et_search)).setText("an");
        RecyclerView list = controller.get().findViewById(R.id.contactListView);
        // Only create() ran under awaitThreadsOf. The adapter stays empty until idle() runs the
        // main looper, which shows the loaded rows reach it there, not from the loader thread.
        assertEquals(0, list.getAdapter().getItemCount());
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * Opens the date picker on one date; id only rides along and is echoed back.
     */
    private static SelectDateActivity date(int year, int month, int day, boolean lunar) {
        return start(SelectDateActivity.class, new Intent().putExtra("id", 7).putExtra("year", year)
                .putExtra("month", month).putExtra("day", day).putExtra("lunar", lunar));
    }

    private static int maxDay(Activity activity) {
        return ((NumberPicker) activity.findViewById(R.id.dayPicker)).getMaxValue();
    }

    @Test
    public void selectDateOffersTheDaysOfTheGivenMonthAndReturnsTheDate() {
        // Lunar 2024: the first month has 29 days, the second 30.
        SelectDateActivity picker = date(2024, 1, 15, true);
        assertEquals(29, maxDay(picker));
        assertEquals(30, maxDay(date(2024, 2, 1, true)));
        // Gregorian February has 28 days in 2023 and 29 in the leap year 2024.
        assertEquals(28, maxDay(date(2023, 2, 1, false)));
        assertEquals(29, maxDay(date(2024, 2, 1, false)));

        // The first picker, lunar 2024-1-15, is answered unchanged, lunar flag included.
        picker.findViewById(R.id.btn_ok).performClick();
        Intent data = result(picker, Activity.RESULT_OK);
        assertEquals(7, data.getIntExtra("id", 0));
        assertEquals(2024, data.getIntExtra("year", 0));
        assertEquals(1, data.getIntExtra("month", 0));
        assertEquals(15, data.getIntExtra("day", 0));
        assertTrue(data.getBooleanExtra("lunar", false));
    }

    @Test
    public void selectDateRefitsTheDayWheelToANewCalendarOrYear() {
        // Switching 2024-1-31 to lunar must shrink the day wheel to the 29 days of lunar month 1.
        SelectDateActivity picker = date(2024, 1, 31, false);
        picker.findViewById(R.id.btn_lunar).performClick();
        assertEquals(29, maxDay(picker));

        // February 29, 2024 has no counterpart in 2023, so changing the year must clamp the day to
        // 28.
        picker = date(2024, 2, 29, false);
        // The year wheel's text field is the NumberPicker's internal input view, looked up by its
        // framework id name in the android package.
        EditText year = picker.findViewById(R.id.yearPicker).findViewById(
                Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        year.requestFocus();
        year.setText("2023");   // four digits move on to the month, which commits the year
        idle();
        picker.findViewById(R.id.btn_ok).performClick();
        Intent data = result(picker, Activity.RESULT_OK);
        assertEquals(2023, data.getIntExtra("year", 0));
        assertEquals(28, data.getIntExtra("day", 0));
    }

    @Test
    public void addHashtagReturnsTheTypedTagWithTheCallersExtras() {
        // cid only rides along; the typed text comes back under hashtag.
        AddHashtagActivity add = start(AddHashtagActivity.class, new Intent().putExtra("cid", 5));
        ((EditText) add.findViewById(R.id.et_hashtag)).setText("golf");
        add.findViewById(R.id.btn_ok).performClick();
        Intent data = result(add, Activity.RESULT_OK);
        assertEquals("golf", data.getStringExtra("hashtag"));
        assertEquals(5, data.getIntExtra("cid", 0));
    }

    /**
     * The action button only asks for confirmation in an AlertDialog. The result is set once that
     * dialog's positive button is clicked, so this clicks both before reading the result.
     */
    private static Intent confirm(ReplaceNameActivity activity, int button, String text) {
        ((EditText) activity.findViewById(R.id.et_replace)).setText(text);
        activity.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return result(activity, Activity.RESULT_OK);
    }

    @Test
    public void replaceNameAnswersEachActionAfterItsConfirmation() {
        Intent intent = new Intent().putExtra("searchText", "Kim");
        // Each of the three buttons answers with its own action code. Replace also sends the typed
        // text as replaceText and echoes the caller's searchText.
        Intent data = confirm(start(ReplaceNameActivity.class, intent), R.id.btn_replace, "Lee");
        assertEquals("rep", data.getStringExtra("action"));
        assertEquals("Lee", data.getStringExtra("replaceText"));
        assertEquals("Kim", data.getStringExtra("searchText"));
        assertEquals("add_f", confirm(start(ReplaceNameActivity.class, intent), R.id.btn_add_front, "Dr. ").getStringExtra("action"));
        assertEquals("add_b", confirm(start(ReplaceNameActivity.class, intent), R.id.btn_add_back, " Jr").getStringExtra("action"));

        // Without searchText the replace button is disabled. A click on add-to-front alone, with
        // nothing confirmed, must not finish the activity.
        ReplaceNameActivity empty = start(ReplaceNameActivity.class, new Intent());
        assertFalse(empty.findViewById(R.id.btn_replace).isEnabled());
        empty.findViewById(R.id.btn_add_front).performClick();
        assertFalse(empty.isFinishing());
    }

    @Test
    public void popupAndReplaceNameStartedWithoutExtrasStillAnswerOk() {
        // Missing extras must not stop an OK answer: the popup still returns a result intent, and
        // the add actions still answer without a searchText.
        PopupActivity popup = start(PopupActivity.class, new Intent());
        popup.findViewById(R.id.btn_ok).performClick();
        assertNotNull(result(popup, Activity.RESULT_OK));
        assertEquals("add_f", confirm(start(ReplaceNameActivity.class, new Intent()), R.id.btn_add_front, "Dr. ").getStringExtra("action"));
        assertEquals("add_b", confirm(start(ReplaceNameActivity.class, new Intent()), R.id.btn_add_back, " Jr").getStringExtra("action"));
    }

    @Test
    public void tutorialNextWalksThePageChainAndCloseEndsIt() {
        // Starting at 301, each page's Next answers OK with the next page index, and the loop
        // restarts the activity at that index. The chain ends when Next answers with any other
        // code, which happens on page 201.
        int index = 301;
        ArrayList<Integer> pages = new ArrayList<>();
        TutorialActivity page;
        while (true) {
            page = start(TutorialActivity.class, new Intent().putExtra("index", index));
            // Page 403 shows a sample selection whose text must name a fixed contact.
            if (index == 403)
                assertTrue(((TextView) page.findViewById(R.id.selected_info)).getText().toString().contains("Mike"));
            page.findViewById(R.id.btn_next).performClick();
            if (shadowOf(page).getResultCode() != Activity.RESULT_OK) break;
            index = shadowOf(page).getResultIntent().getIntExtra("index", 0);
            pages.add(index);
        }
        assertEquals(Arrays.asList(302, 303, 401, 402, 403, 501, 101, 201), pages);
        assertTrue(page.isFinishing());

        // Prev goes back one step in the same chain, from 302 to 301.
        page = start(TutorialActivity.class, new Intent().putExtra("index", 302));
        page.findViewById(R.id.btn_prev).performClick();
        assertEquals(301, result(page, Activity.RESULT_OK).getIntExtra("index", 0));
    }
}
