/*
 * Drives MainActivity's Home tab under Robolectric against a seeded ContactDatabase. seed writes
 * one overdue contact with a phone number, an anniversary and two call-log rows through SQL on the
 * database's private field. home grants contact and call permissions, opens the Home tab and waits
 * until the sync and load flags are clear. Tests act through clicks, tap's window touches or
 * direct listener calls, and answer the activities the app starts for a result by hand through the
 * activity's shadow. until and settle wait for background loads and clock-driven frames, and
 * several tests check that loaded rows reach the adapters only after the main looper runs.
 */
package com.dorvalia.LinkAid;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvalia.LinkAid.base.BackStackFragment;
import com.dorvalia.LinkAid.calls.CallCategory;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.support.EventActivity;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.SelectActivity;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ChineseCalendar;
import com.ibm.icu.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home tab (tab 2): header, stats pager, overdue contacts, anniversaries, repeat events, reloads. */
public class HomeTabTest extends AppTest {
    /**
     * One day in milliseconds, the unit of the timestamps seed writes.
     */
    static final long DAY = 86400000L;
    /**
     * The formatted form of the seeded number; the overdue test expects the app to dial exactly
     * this form.
     */
    static final String NUMBER = "(212) 555-1234";
    static final int WORKS = 5;   // "works", a top-level group MainActivity makes on first start

    /** The owner profile of the contacts provider; the contact sync finds no Android contacts. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets an empty cursor with the requested columns, so the contact sync sees no
         * contacts. Only a profile URI gets one row, whose first column holds the owner name the
         * header shows.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.toString().contains("profile")) cursor.addRow(new Object[]{"Dana Lee"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Reaches ContactDatabase's private database field by reflection so tests can write and read
     * rows directly; renaming the field breaks every caller.
     */
    static SQLiteDatabase sql() throws Exception {
        Field field = ContactDatabase.class.getDeclaredField("database");
        field.setAccessible(true);
        return (SQLiteDatabase) field.get(ContactDatabase.getInstance());
    }

    /** Alice, due for a call since her one-week cycle ran out, with a birthday in 5 days. */
    static void seed() throws Exception {
        // Timestamps are relative to now. last_call nine days back exceeds the 604800-second,
        // seven-day cycle, and the anniversary's nexttime lies five days ahead. The call logs are
        // a 150-second call two days ago of CallLog type 2 (outgoing) and a 60-second one sixty
        // days ago of type 1 (incoming).
        long now = System.currentTimeMillis();
        sql().execSQL("INSERT INTO CONTACT (cid, gid, f_name, p_name, pid, alert_cycle, last_call, hashtag, callforce)"
                + " VALUES (1, " + WORKS + ", 'Alice', 'Kim', 1, 604800, " + (now - 9 * DAY) + ", 'GOLF', 2)");
        // number holds the bare digits, which the call-log rows also carry; number_f holds NUMBER.
        sql().execSQL("INSERT INTO PHONE_NUMBERS (pid, cid, number, number_f, type) VALUES (1, 1, '2125551234', '" + NUMBER + "', 0)");
        sql().execSQL("INSERT INTO ANNIVERSARY (cid, date, rep_type, nexttime, type, label) VALUES (1, 0, 3, " + (now + 5 * DAY) + ", 3, '')");
        sql().execSQL("INSERT INTO CALLLOGS (date, number, cid, duration, type) VALUES (" + (now - 2 * DAY) + ", '2125551234', 1, 150, 2)");
        sql().execSQL("INSERT INTO CALLLOGS (date, number, cid, duration, type) VALUES (" + (now - 60 * DAY) + ", '2125551234', 1, 60, 1)");
    }

    static MainActivity home() {
        // Permissions are granted before startMain, so they hold from the activity's first create.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        MainActivity main = startMain();
        main.tabHost.setCurrentTab(MainActivity.TabId.HOME.getIndex());
        idle();
        // Waits for the sync flags to clear and the home page to stop loading; the settle after it
        // lets the frames the load queued run.
        until(() -> !MainActivity.shouldUpdateContacts && !MainActivity.contactsUpdated
                && !MainActivity.pendingRefresh && !page(main).isLoading);
        settle(100);
        return main;
    }

    static HomeFragment page(MainActivity main) {
        // HomeFragment sits in the child fragment manager of the tab fragment tagged home, not in
        // the activity's own manager.
        return (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("home").getChildFragmentManager().findFragmentByTag("HomeFragment");
    }

    static void until(BooleanSupplier condition) {
        // Polls for up to 60 s, idling the main looper between 10 ms sleeps so posted results are
        // delivered. The final assert fails the test if the condition never came true.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            SystemClock.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Moves the clock on frame by frame. */
    static void settle(int millis) {
        // Steps in 10 ms slices, so a count that is no multiple of 10 is rounded up: settle(15)
        // advances 20 ms.
        for (int i = 0; i < millis; i += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    static <T extends View> T view(Activity activity, int id) {
        // Searches the whole window from the decor view, so views inside any tab's fragments are
        // found.
        return activity.getWindow().getDecorView().findViewById(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    static void tap(Activity activity, View target) {
        tap(activity, target, 0);
    }

    /** A finger tap dx right of the view's middle, sent to the window as the screen would; the next tap is no double tap. */
    static void tap(Activity activity, View target, float dx) {
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        // getLocationOnScreen gives window coordinates, the space activity.dispatchTouchEvent
        // expects, so the touch goes through the whole view hierarchy as a real one would.
        float x = at[0] + target.getWidth() / 2f + dx, y = at[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 20 ms after the DOWN at the same point. settle(350) then moves the clock
        // past Android's default 300 ms double-tap timeout.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        settle(350);
    }

    /** Frames, and so animations, then run only as the test moves the clock on. */
    static void realTime() {
        ShadowChoreographer.setPaused(true);
        settle(100);
    }

    static String lastCalled(MainActivity main) {
        // Takes the first outgoing call the shadow TelecomManager recorded and returns the part of
        // its address after the scheme.
        return shadowOf(main.telecomManager).getAllOutgoingCalls().get(0).address.getSchemeSpecificPart();
    }

    static int calls(MainActivity main) {
        return shadowOf(main.telecomManager).getAllOutgoingCalls().size();
    }

    /** Answers the picker or confirm dialog the app opened; like them, it hands back the extras it got. */
    static void answer(Activity caller, Class<?> expected, int resultCode, String key, int value) {
        // getNextStartedActivityForResult consumes the started intent, so each answer matches the
        // next unanswered start. The class check fails if the app opened a different activity.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), started.getComponent().getClassName());
        shadowOf(caller).receiveResult(started, resultCode, new Intent().putExtras(started.getExtras()).putExtra(key, value));
    }

    /** The first column of the query's first row, or null. */
    static String one(String query) throws Exception {
        // The cursor is closed before returning. Every value comes back as a string, so counts are
        // compared with "1" and "0".
        Cursor cursor = sql().rawQuery(query, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    static String rowText(RecyclerView list, int row, int id) {
        // row indexes the laid-out children, which match adapter positions only while the list is
        // at its top.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void headerShowsOwnerNameAndContactAndGroupCounts() throws Exception {
        // The provider is registered before seeding and starting, so the first contact sync and
        // the header both read the fake profile.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        seed();
        MainActivity main = home();
        // The contact count appears only after the seeded row is loaded, so it is awaited before
        // the other header fields are read.
        until(() -> text(main, R.id.tv_num_contacts).equals("1"));
        assertEquals("Dana Lee", text(main, R.id.tv_username));
        // The group count is compared with the table itself, because MainActivity creates its own
        // groups on first start.
        assertEquals(one("SELECT COUNT(*) FROM CONTACT_GROUP"), text(main, R.id.tv_num_groups));
    }

    @Test
    public void pagerDotFollowsTheShownPage() {
        MainActivity main = home();
        ((ViewPager) view(main, R.id.viewPager)).setCurrentItem(2);
        settle(500);
        // Only the third of the three dots must turn black for page 2; getCreatedFromResId tells
        // the two dot drawables apart.
        LinearLayout dots = view(main, R.id.viewPagerIndicator);
        for (int i = 0; i < 3; i++) {
            int drawable = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals(i == 2 ? R.drawable.oval_6_black : R.drawable.oval_6_grey, drawable);
        }
    }

    @Test
    public void callTimeShowsTotalsOfThePickedPeriodAndKeepsIt() throws Exception {
        seed();
        MainActivity main = home();
        Context c = context();
        // The default period, the last three months, covers both seeded calls. The expected labels
        // come from the app's own formatter applied to 180, 60 and 240, so the text must match it
        // exactly.
        assertEquals(c.getString(R.string.recent_3_month), text(main, R.id.tv_period));
        assertEquals(LinkAidUtils.formatDurationLong(c, 180, false), text(main, R.id.tv_calltime_o));
        assertEquals(LinkAidUtils.formatDurationLong(c, 60, false), text(main, R.id.tv_calltime_i));
        assertEquals(LinkAidUtils.formatDurationLong(c, 240, false), text(main, R.id.tv_calltime));

        // Answering the period picker with item 0 switches to the last month, and the
        // sixty-day-old incoming call drops out, so its side shows no data. The choice is stored
        // under Pager1Period, read here with 1 as default, so 0 proves it was written.
        view(main, R.id.tv_period).performClick();
        answer(main, SelectActivity.class, Activity.RESULT_OK, "selected", 0);
        assertEquals(c.getString(R.string.recent_1_month), text(main, R.id.tv_period));
        assertEquals(c.getString(R.string.no_data), text(main, R.id.tv_calltime_i));
        assertEquals(0, main.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("Pager1Period", 1));
    }

    @Test
    public void callTimeSideWithoutCallsShowsItsNoDataBoxAcrossTheRow() throws Exception {
        seed();
        MainActivity main = home();
        view(main, R.id.tv_period).performClick();
        answer(main, SelectActivity.class, Activity.RESULT_OK, "selected", 0);   // the last month: outgoing calls only
        settle(100);
        // With calls on one side only, both ratio boxes must still be laid out with a width, and
        // the two widths must be equal.
        assertTrue(view(main, R.id.ratiobox_outgoing).getWidth() > 0);
        assertEquals(view(main, R.id.ratiobox_outgoing).getWidth(), view(main, R.id.ratiobox_incoming).getWidth());
    }

    @Test
    public void outgoingBarOpensTheTopCallListOnItsOutgoingTab() throws Exception {
        seed();
        MainActivity main = home();
        // Tapping the outgoing bar switches to the Report tab and opens its top-call list on
        // tabMode 2.
        view(main, R.id.ratiobox_outgoing).performClick();
        settle(500);
        assertEquals(MainActivity.TabId.REPORT.getIndex(), main.tabHost.getCurrentTab());
        ReportTopCallFragment top = (ReportTopCallFragment) main.getSupportFragmentManager().findFragmentByTag("report")
                .getChildFragmentManager().findFragmentByTag("ReportTopCallFragment");
        assertEquals(2, top.tabMode);
    }

    @Test
    public void hashtagChipOpensLinkBoardFilteredByTheTag() throws Exception {
        seed();
        MainActivity main = home();
        ((ViewPager) view(main, R.id.viewPager)).setCurrentItem(1);
        settle(500);
        // The second pager page lists hashtags with a # prefix. Tapping a chip must open Link
        // Board with the bare tag in its search field and hashtag search switched on.
        ViewGroup chips = view(main, R.id.hashtagLayout);
        assertEquals("#GOLF", ((TextView) chips.getChildAt(0)).getText().toString());
        chips.getChildAt(0).performClick();
        settle(500);
        assertEquals(MainActivity.TabId.LINKBOARD.getIndex(), main.tabHost.getCurrentTab());
        View board = main.getSupportFragmentManager().findFragmentByTag("linkboard").getView();
        assertEquals("GOLF", ((TextView) board.findViewById(R.id.et_search)).getText().toString());
        assertTrue(board.findViewById(R.id.btn_search_hashtag).isActivated());
    }

    @Test
    public void callForceBoxesCountContactsPerLevelInTheirGroupColour() throws Exception {
        seed();
        MainActivity main = home();
        ((ViewPager) view(main, R.id.viewPager)).setCurrentItem(2);
        settle(500);
        // The seeded contact has callforce 2 in group WORKS. The level-2 box therefore gets a
        // first segment in that group's colour and a count of one, while level 0 counts none.
        ViewGroup box = view(main, R.id.rb_2);
        View segment = ((ViewGroup) box.getChildAt(0)).getChildAt(0);
        assertEquals(CallCategory.findById(WORKS).getColor(),
                ((GradientDrawable) segment.getBackground()).getColor().getDefaultColor());
        assertEquals(String.format(context().getString(R.string.n_things), 1), text(main, R.id.tv_num2));
        assertEquals(String.format(context().getString(R.string.n_things), 0), text(main, R.id.tv_num0));

        view(main, R.id.btn_info).performClick();
        assertEquals(context().getString(R.string.description_callforce), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overdueContactTapShowsTheCallButtonWhichCalls() throws Exception {
        seed();
        MainActivity main = home();
        // Frames are paused, so the call button's hide delay runs only as settle moves the clock.
        realTime();
        RecyclerView alerts = view(main, R.id.alertContactListView);
        View row = alerts.getChildAt(0);
        // The title puts p_name before f_name.
        assertEquals("Kim Alice", rowText(alerts, 0, R.id.title));
        View call = row.findViewById(R.id.btn_call);
        assertEquals(View.GONE, call.getVisibility());
        // The first tap on the row reveals the call button, and tapping the button dials NUMBER.
        // Two seconds later the button is hidden again.
        tap(main, row);
        assertEquals(View.VISIBLE, call.getVisibility());
        tap(main, call);
        assertEquals(NUMBER, lastCalled(main));
        settle(2000);
        assertEquals(View.GONE, call.getVisibility());
    }

    @Test
    public void anniversaryCallsOnTheSecondTap() throws Exception {
        seed();
        MainActivity main = home();
        realTime();
        RecyclerView anniversaries = view(main, R.id.anniversaryContactListView);
        View row = anniversaries.getChildAt(0);
        // A nexttime five days ahead is shown as D-5.
        assertEquals("D-5", rowText(anniversaries, 0, R.id.tv_date));
        // A single tap must not dial. The second tap, which comes after the double-tap timeout
        // thanks to tap's settle, does.
        tap(main, row);
        assertEquals(0, calls(main));
        tap(main, row);
        assertEquals(NUMBER, lastCalled(main));
    }

    @Test
    public void homeListsTakeTheLoadedRowsOnTheMainThread() throws Exception {
        // The rows are seeded after the home page has loaded, and pendingRefresh is set before
        // onContactsUpdated runs under awaitThreadsOf. Both adapters must stay empty until idle()
        // runs the main looper, which shows the loaded rows are handed over there.
        MainActivity main = home();
        RecyclerView anniversaries = view(main, R.id.anniversaryContactListView), alerts = view(main, R.id.alertContactListView);
        seed();
        MainActivity.pendingRefresh = true;
        awaitThreadsOf(() -> main.onContactsUpdated(true));
        assertEquals(0, anniversaries.getAdapter().getItemCount() + alerts.getAdapter().getItemCount());
        idle();
        assertEquals(1, anniversaries.getAdapter().getItemCount());
        assertEquals(1, alerts.getAdapter().getItemCount());
    }

    /** Opens the repeat-event list from the Home tab; it holds "Rent", due every month on the 15th. */
    static RecyclerView events(MainActivity main) throws Exception {
        // The stored date 14 is what the editor shows as day 15, as the edit test checks. Type 99
        // is also the type the insert test's query finds on events saved by the editor.
        sql().execSQL("INSERT INTO ANNIVERSARY (id, cid, date, rep_type, type, label) VALUES (7, 0, 14, 1, 99, 'Rent')");
        view(main, R.id.btn_eventList).performClick();
        RecyclerView list = view(main, R.id.eventListView);
        // Waits until the loader has put the single row on screen.
        until(() -> list.getChildCount() == 1);
        return list;
    }

    static EventActivity editor(MainActivity main) {
        // peek leaves the started intent queued, so save can still consume it with
        // getNextStartedActivityForResult.
        return Robolectric.buildActivity(EventActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Titles and saves the event in the editor the app started, and hands the editor's result back. */
    static void save(MainActivity main, EventActivity editor, String title) {
        ((TextView) editor.findViewById(R.id.et_title)).setText(title);
        // The editor runs as a separate Robolectric activity, so its result code and intent are
        // handed to MainActivity by hand through receiveResult.
        editor.findViewById(R.id.btn_save).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void repeatEventListTakesTheLoadedRowsOnTheMainThread() throws Exception {
        MainActivity main = home();
        sql().execSQL("INSERT INTO ANNIVERSARY (id, cid, date, rep_type, type, label) VALUES (7, 0, 14, 1, 99, 'Rent')");
        // Only the click runs under awaitThreadsOf. The list stays empty until idle() lets the
        // main looper deliver the loaded row.
        awaitThreadsOf(() -> view(main, R.id.btn_eventList).performClick());
        RecyclerView list = view(main, R.id.eventListView);
        assertEquals(0, list.getAdapter().getItemCount());
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void repeatEventAddedInTheEditorWithRepeatModeAndContactIsListed() throws Exception {
        seed();
        MainActivity main = home();
        RecyclerView list = events(main);
        assertEquals("Rent", rowText(list, 0, R.id.title));
        view(main, R.id.btn_add).performClick();
        EventActivity editor = editor(main);
        // Repeat mode 3 and contact cid 1 are answered by hand. The saved row must then carry
        // rep_type 3, cid 1 and a date computed from the year the editor showed.
        editor.findViewById(R.id.repeat_layout).performClick();
        answer(editor, SelectActivity.class, Activity.RESULT_OK, "selected", 3);   // a fixed date
        editor.findViewById(R.id.contactTo_layout).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putIntegerArrayListExtra("cids", new ArrayList<>(Arrays.asList(1))));
        assertEquals("Kim Alice", text(editor, R.id.tv_contactTo));
        int year = ((NumberPicker) editor.findViewById(R.id.yearPicker)).getValue();
        save(main, editor, "Gym");
        // The list grows to two rows once the new event is reloaded.
        until(() -> list.getChildCount() == 2);
        assertEquals("3 1 " + year * 961, one("SELECT rep_type || ' ' || cid || ' ' || date FROM ANNIVERSARY WHERE label='Gym' AND type=99"));
    }

    @Test
    public void tappedRepeatEventIsEditedInPlace() throws Exception {
        MainActivity main = home();
        RecyclerView list = events(main);
        // Tapping the existing row opens the editor on that event. Saving a new title must update
        // row 7 in place rather than add a row.
        tap(main, list.getChildAt(0));
        EventActivity editor = editor(main);
        assertEquals(15, ((NumberPicker) editor.findViewById(R.id.dayPicker)).getValue());
        save(main, editor, "Rent and fees");
        assertEquals("Rent and fees", one("SELECT label FROM ANNIVERSARY WHERE id=7"));
        until(() -> rowText(list, 0, R.id.title).equals("Rent and fees"));
    }

    @Test
    public void repeatEventIsDeletedOnlyAfterConfirmation() throws Exception {
        MainActivity main = home();
        RecyclerView list = events(main);
        // The delete button opens a PopupActivity. A cancelled answer keeps the row; an OK answer
        // deletes it, after which the list empties and the notice shows.
        tap(main, list.getChildAt(0).findViewById(R.id.btn_delete));
        answer(main, PopupActivity.class, Activity.RESULT_CANCELED, null, 0);
        assertEquals("1", one("SELECT COUNT(*) FROM ANNIVERSARY"));
        tap(main, list.getChildAt(0).findViewById(R.id.btn_delete));
        answer(main, PopupActivity.class, Activity.RESULT_OK, null, 0);
        assertEquals("0", one("SELECT COUNT(*) FROM ANNIVERSARY"));
        settle(500);
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, view(main, R.id.tv_notice).getVisibility());
    }

    @Test
    public void leavingTheEventListByItsButtonOrBackLeavesOneHomePage() throws Exception {
        MainActivity main = home();
        BackStackFragment tab = (BackStackFragment) main.getSupportFragmentManager().findFragmentByTag("home");
        // Round 0 leaves the event list through its own back button, round 1 through the
        // activity's back press. After switching to the Dial tab and back, the home tab must hold
        // exactly one HomeFragment either way.
        for (int round = 0; round < 2; round++) {
            view(main, R.id.btn_eventList).performClick();
            idle();
            if (round == 0) tab.getChildFragmentManager().findFragmentByTag("ReportEventFragment").getView().findViewById(R.id.btn_back).performClick();
            else main.onBackPressed();
            idle();
            main.tabHost.setCurrentTab(MainActivity.TabId.DIAL.getIndex());
            idle();
            main.tabHost.setCurrentTab(MainActivity.TabId.HOME.getIndex());
            idle();
            int homes = 0;
            for (Fragment page : tab.getChildFragmentManager().getFragments()) if (page instanceof HomeFragment) homes++;
            assertEquals(1, homes);
        }
    }

    @Test
    public void eventEditorFitsTheDayWheelToTheSolarOrLunarMonth() throws Exception {
        MainActivity main = home();
        view(main, R.id.btn_eventList).performClick();
        settle(500);
        view(main, R.id.btn_add).performClick();
        EventActivity editor = editor(main);
        NumberPicker month = editor.findViewById(R.id.monthPicker), day = editor.findViewById(R.id.dayPicker);
        int year = ((NumberPicker) editor.findViewById(R.id.yearPicker)).getValue();
        // The month listener is called directly with month 2, which must give the day wheel
        // February's length for the shown year. ICU months count from 0, hence month 1 in
        // GregorianCalendar.
        shadowOf(month).getOnValueChangeListener().onValueChange(month, 1, 2);
        assertEquals(new GregorianCalendar(year, 1, 1).getActualMaximum(Calendar.DATE), day.getMaxValue());

        // In lunar mode each month from 2 to 12 is checked against ICU's ChineseCalendar, set to
        // the year offset shown, the zero-based month and day 1.
        editor.findViewById(R.id.btn_lunar).performClick();
        for (int m = 2; m <= 12; m++) {
            shadowOf(month).getOnValueChangeListener().onValueChange(month, m - 1, m);
            ChineseCalendar lunar = new ChineseCalendar();
            lunar.set(Calendar.EXTENDED_YEAR, year + 2637);
            lunar.set(Calendar.MONTH, m - 1);
            lunar.set(Calendar.DATE, 1);
            assertEquals("lunar month " + m, lunar.getActualMaximum(Calendar.DATE), day.getMaxValue());
        }
    }

    @Test
    public void homeReloadsWhenContactsSyncOrCallLogsChange() throws Exception {
        MainActivity main = home();
        RecyclerView anniversaries = view(main, R.id.anniversaryContactListView);
        // Home starts with no anniversaries. After seeding, onContactsUpdated(true) must reload
        // the page, which hides tv_noEvent and shows one contact and one anniversary.
        assertEquals(0, anniversaries.getAdapter().getItemCount());
        seed();
        main.onContactsUpdated(true);
        until(() -> view(main, R.id.tv_noEvent).getVisibility() == View.GONE && text(main, R.id.tv_num_contacts).equals("1"));
        assertEquals(1, anniversaries.getAdapter().getItemCount());

        // refreshTabContent must redraw the call totals from the seeded call logs.
        main.refreshTabContent();
        assertEquals(LinkAidUtils.formatDurationLong(context(), 180, false), text(main, R.id.tv_calltime_o));
    }
}
