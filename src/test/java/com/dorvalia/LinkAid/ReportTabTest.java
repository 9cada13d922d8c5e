/*
 * Drives the whole app under Robolectric against a fake phone call log and rows written straight
 * into the app's contact database, then reads the screens back through the current tab's fragment
 * stack. A test seeds data with contact(), call() or rankedContacts(), opens a tab with open(),
 * which starts MainActivity on first use, and acts mostly through real touch events dispatched to
 * the activity. Work the app does on worker threads is awaited with until() or awaitThreadsOf(),
 * and idle() then lets the main looper deliver what those threads posted. The provider's static
 * table and the ContactDatabase instance are read both by the app and by the assertions.
 */
package com.dorvalia.LinkAid;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.calls.CallLogSync;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.ContactStats;
import com.dorvalia.LinkAid.support.LinkAidUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The report tab (call log, top calls, monthly) and the organisation / mail-host lists of LinkBoard and Contacts. */
public class ReportTabTest extends AppTest {
    /** The phone's call log: the app's sync reads it and its delete removes rows from it. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Static so call() and count() reach the same table the provider serves; onCreate replaces
         * it each time the provider is set up.
         */
        static SQLiteDatabase calls;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, so every test starts with an empty call
            // log.
            calls = SQLiteDatabase.create(null);
            calls.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, duration INTEGER, date INTEGER)");
            return true;
        }
        /**
         * The URI is ignored, so every call-log URI the app queries reads the same single table.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return calls.query("calls", columns, where, args, null, null, order);
        }
        /**
         * Delete also ignores the URI; the delete tests count this table's rows afterwards to see
         * the app's delete arrived here.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return calls.delete("calls", where, args); }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    /**
     * MINA is saved as a contact by the tests that call contact() for it; UNKNOWN never is.
     */
    private static final String MINA = "01012345678", UNKNOWN = "0299990000";
    /**
     * One timestamp per test, so dates such as now - 1000 keep a fixed newest-first order.
     */
    private final long now = System.currentTimeMillis();
    private MainActivity main;

    @Before
    public void setUp() {
        // Runs each AsyncTask's work at once on the thread that executes it, so those tasks finish
        // without waiting on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers the fake provider under the real call-log authority, so the app's CallLog
        // queries and deletes land in it.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // Granted up front; a test that needs the denied path revokes READ_CALL_LOG itself, and
        // WRITE_CALL_LOG is granted only where a test wants deletes to go through.
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE);
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Reads the private database field of the ContactDatabase singleton by reflection, so tests
     * can write rows with plain SQL rather than through the app's own inserts.
     */
    private static SQLiteDatabase db() throws Exception {
        Field field = ContactDatabase.class.getDeclaredField("database");
        field.setAccessible(true);
        return (SQLiteDatabase) field.get(ContactDatabase.getInstance());
    }

    private static void sql(String sql, Object... args) throws Exception {
        db().execSQL(sql, args);
    }

    /**
     * Uses cid as the pid too, which links the contact row to its one phone row; number and
     * number_f get the same value.
     */
    private static void contact(int cid, String name, String number, String organization) throws Exception {
        sql("INSERT INTO CONTACT (cid, gid, f_name, p_name, pid, organization) VALUES (?, 0, ?, '', ?, ?)", cid, name, cid, organization);
        sql("INSERT INTO PHONE_NUMBERS (pid, cid, number, number_f, type) VALUES (?, ?, ?, ?, 2)", cid, cid, number, number);
    }

    /**
     * Writes to the fake call log only; the app sees the call after its sync reads this table.
     */
    private static void call(String number, int type, int duration, long date) {
        CallLogProvider.calls.execSQL("INSERT INTO calls (number, type, duration, date) VALUES (?, ?, ?, ?)", new Object[]{number, type, duration, date});
    }

    /**
     * Starts the activity only on first use, so later calls switch tabs inside the same activity;
     * idle() lets the tab's fragment transactions finish before the caller reads screens.
     */
    private void open(MainActivity.TabId tab) {
        if (main == null) main = startMain();
        main.tabHost.setCurrentTab(tab.getIndex());
        idle();
    }

    /** The screens in the current tab's container, the one on top last. */
    private List<Fragment> screens() {
        // Each tab has a container fragment tagged with the tab's tag, and its child fragment
        // manager holds the screens pushed inside that tab.
        return main.getSupportFragmentManager().findFragmentByTag(main.tabHost.getCurrentTabTag()).getChildFragmentManager().getFragments();
    }

    private Fragment top() {
        List<Fragment> screens = screens();
        return screens.get(screens.size() - 1);
    }

    /**
     * Looks the id up under the top screen only, so a view with the same id in a screen below is
     * never returned.
     */
    private <T extends View> T view(int id) {
        return top().getView().findViewById(id);
    }

    private RecyclerView list(int id) {
        return view(id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void touch(int action, float x, float y) {
        long time = SystemClock.uptimeMillis(); // a long press would be due 500 ms after the down time
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        main.dispatchTouchEvent(event);
        // Returns the event to its pool once it has been dispatched.
        event.recycle();
        // Idles after every event so clicks and animations the gesture posted run before the next
        // event arrives.
        idle();
    }

    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Touches 5 px inside the view's top-left corner, so the hit lands on the view itself
        // rather than on a neighbour.
        touch(MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        touch(MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
    }

    /** Drags a call-log row left by dx pixels from the middle of its bottom edge (no button there). */
    private void swipe(View row, int dx) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // Middle of the row horizontally, 5 px above its bottom edge.
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() - 5;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A short 20 px move first, then the full distance, so the gesture starts as a small
        // leftward drag before it is carried to dx.
        touch(MotionEvent.ACTION_MOVE, x - 20, y);
        touch(MotionEvent.ACTION_MOVE, x - dx, y);
        touch(MotionEvent.ACTION_UP, x - dx, y);
    }

    /** Waits for the reports' worker threads. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round so
        // results posted from worker threads get delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!done.getAsBoolean()) fail("timed out");
    }

    private int icon(View row) {
        // Gives the resource id the direction icon's drawable was created from, so tests compare
        // it with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.ic_outcall)).getDrawable()).getCreatedFromResId();
    }

    private static long count(SQLiteDatabase db, String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    // ---- call log

    @Test
    public void syncedCallLogFillsTheListOnceReadCallLogIsGranted() throws Exception {
        // Revokes the permission that setUp granted, so the first open shows the request and an
        // empty list.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        contact(1, "Mina", MINA, null);
        call(MINA, CallLog.Calls.INCOMING_TYPE, 65, now - 1000);
        call(UNKNOWN, CallLog.Calls.OUTGOING_TYPE, 0, now - 2000);
        open(MainActivity.TabId.REPORT);
        // 206 is the request code the activity used for this request; the same code is fed back to
        // the callback below.
        assertEquals(206, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(0, list(R.id.callLogList).getAdapter().getItemCount());

        grant(Manifest.permission.READ_CALL_LOG);
        // Answers the request as granted by calling the callback directly; 0 is
        // PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(206, new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{0});
        idle();
        RecyclerView list = list(R.id.callLogList);
        // After the grant the sync runs and both calls appear, newest first.
        assertEquals(3, list.getAdapter().getItemCount()); // two calls and the loading row
        View known = list.getChildAt(0), unknown = list.getChildAt(1);
        assertEquals("Mina", text(known, R.id.tv_title));
        assertEquals(MINA, text(known, R.id.phoneNumber));
        // 65 seconds shows as minutes and seconds, 01:05.
        assertEquals("01:05", text(known, R.id.tv_duration));
        assertEquals(R.drawable.icon_incall, icon(known));
        assertEquals(UNKNOWN, text(unknown, R.id.tv_title));
        // The outgoing call with zero duration hides the duration field and gets the
        // missed-outgoing icon.
        assertEquals(View.GONE, unknown.findViewById(R.id.tv_duration).getVisibility());
        assertEquals(R.drawable.icon_outcall_miss, icon(unknown));
    }

    @Test
    public void loadingRowFetchesTheNextPageAndStopsAtTheEnd() {
        // 35 calls one minute apart, newest first; the first page holds 30 of them.
        for (int i = 0; i < 35; i++) call(UNKNOWN, CallLog.Calls.INCOMING_TYPE, i, now - i * 60000L);
        open(MainActivity.TabId.REPORT);
        RecyclerView list = list(R.id.callLogList);
        // 30 calls plus the loading row.
        assertEquals(31, list.getAdapter().getItemCount());
        list.scrollToPosition(30);
        idle();
        // Reaching the loading row loads the last 5: 35 calls plus the loading row, which stays
        // after the final page.
        assertEquals(36, list.getAdapter().getItemCount());
        list.scrollToPosition(35);
        // Lets a second of posted work run with the loading row in view, then records the page
        // number; another second must leave it unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int page = ((CallLogFragment) top()).pageNumber;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(page, ((CallLogFragment) top()).pageNumber); // past the end, no page is asked for again and again
        assertEquals(36, list.getAdapter().getItemCount());
    }

    @Test
    public void syncAfterScrollingPagesLoadsFromTheSecondPageAgain() {
        // 65 calls: two full pages of 30, then 5 more.
        for (int i = 0; i < 65; i++) call(UNKNOWN, CallLog.Calls.INCOMING_TYPE, i, now - i * 60000L);
        open(MainActivity.TabId.REPORT);
        RecyclerView list = list(R.id.callLogList);
        list.scrollToPosition(30);
        idle();
        // Two pages, 60 calls, plus the loading row.
        assertEquals(61, list.getAdapter().getItemCount());
        CallLogSync.syncCallLog();   // reloads page 1; the loading row still in view asks for the next one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the sync reloads page 1, the loading row still in view fetches page 2, so the
        // count is again 60 calls plus the loading row.
        assertEquals(61, list.getAdapter().getItemCount());
    }

    @Test
    public void rowButtonsCallBackAndTextTheNumber() throws Exception {
        contact(1, "Mina", MINA, null);
        call(MINA, CallLog.Calls.INCOMING_TYPE, 10, now);
        open(MainActivity.TabId.REPORT);
        View row = list(R.id.callLogList).getChildAt(0);
        tap(row.findViewById(R.id.btn_call));
        // The call button places a call through TelecomManager to the row's number.
        assertEquals(Uri.fromParts("tel", MINA, null), shadowOf(main.getSystemService(TelecomManager.class)).getOnlyOutgoingCall().address);
        tap(row.findViewById(R.id.btn_sms));
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Texting goes out as a SENDTO intent with an smsto: URI for the number.
        assertEquals(Uri.parse("smsto:" + MINA), sms.getData());
    }

    @Test
    public void tapOnAnUnknownNumberOffersToAddItAsContact() throws Exception {
        contact(1, "Mina", MINA, null);
        call(MINA, CallLog.Calls.INCOMING_TYPE, 10, now);
        call(UNKNOWN, CallLog.Calls.INCOMING_TYPE, 10, now - 1000);
        open(MainActivity.TabId.REPORT);
        // Clears activities started during start-up, so the checks below see only what the taps
        // start.
        shadowOf(main).clearNextStartedActivities();
        RecyclerView list = list(R.id.callLogList);
        tap(list.getChildAt(0).findViewById(R.id.tv_title));
        // Tapping the saved contact's name starts nothing for a result.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        tap(list.getChildAt(1).findViewById(R.id.tv_title));
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // 123 is the request code of the add-contact screen, which receives the unknown number as
        // its number_f extra.
        assertEquals(123, asked.requestCode);
        assertEquals(UNKNOWN, asked.intent.getStringExtra("number_f"));
    }

    @Test
    public void swipeRevealsDeleteWhichRemovesTheCallOnceWriteCallLogIsGranted() throws Exception {
        call(MINA, CallLog.Calls.INCOMING_TYPE, 10, now);
        call(UNKNOWN, CallLog.Calls.INCOMING_TYPE, 10, now - 1000);
        open(MainActivity.TabId.REPORT);
        RecyclerView list = list(R.id.callLogList);
        View row = list.getChildAt(0);
        // An 80 dp drag, past the reveal point but short of a delete, leaves the row's cover
        // resting at -50 dp with the delete button exposed.
        swipe(row, LinkAidUtils.dpToPx(80));
        assertEquals(-LinkAidUtils.dpToPx(50), row.findViewById(R.id.cover).getTranslationX(), 0f);

        tap(row.findViewById(R.id.btn_delete));
        // Without WRITE_CALL_LOG the first tap asks for it with code 210 and keeps both calls and
        // the loading row.
        assertEquals(210, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(3, list.getAdapter().getItemCount());
        grant(Manifest.permission.WRITE_CALL_LOG);
        main.onRequestPermissionsResult(210, new String[]{Manifest.permission.WRITE_CALL_LOG}, new int[]{0});
        tap(row.findViewById(R.id.btn_delete));
        // With the permission granted the same tap deletes: one call and the loading row remain,
        // and the older call moves to the top.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(UNKNOWN, text(list.getChildAt(0), R.id.phoneNumber));
        // The call is gone both from the phone's call log and from the app's own CALLLOGS table.
        assertEquals(1, count(CallLogProvider.calls, "calls"));
        assertEquals(1, count(db(), "CALLLOGS"));
    }

    @Test
    public void longSwipeDeletesTheCall() {
        grant(Manifest.permission.WRITE_CALL_LOG);
        call(MINA, CallLog.Calls.INCOMING_TYPE, 10, now);
        call(UNKNOWN, CallLog.Calls.INCOMING_TYPE, 10, now - 1000);
        open(MainActivity.TabId.REPORT);
        RecyclerView list = list(R.id.callLogList);
        // A 160 dp drag deletes on release without a tap on the button.
        swipe(list.getChildAt(0), LinkAidUtils.dpToPx(160));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(UNKNOWN, text(list.getChildAt(0), R.id.phoneNumber));
        assertEquals(1, count(CallLogProvider.calls, "calls"));
    }

    @Test
    public void scrollDriftingLeftKeepsTheRow() {
        grant(Manifest.permission.WRITE_CALL_LOG);
        call(MINA, CallLog.Calls.INCOMING_TYPE, 10, now);
        call(UNKNOWN, CallLog.Calls.INCOMING_TYPE, 10, now - 1000);
        open(MainActivity.TabId.REPORT);
        RecyclerView list = list(R.id.callLogList);
        View row = list.getChildAt(0);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() - 5, dx = LinkAidUtils.dpToPx(160);
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The first move goes 20 px down before the long leftward one, so the gesture is taken as
        // a vertical scroll: the row neither shifts nor is deleted.
        touch(MotionEvent.ACTION_MOVE, x, y + 20);
        touch(MotionEvent.ACTION_MOVE, x - dx, y + 60);
        touch(MotionEvent.ACTION_UP, x - dx, y + 60);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(0f, row.findViewById(R.id.cover).getTranslationX(), 0f);
    }

    @Test
    public void privateNumberAndLoadingRowsIgnoreTheirButtons() {
        grant(Manifest.permission.WRITE_CALL_LOG);
        call("", CallLog.Calls.INCOMING_TYPE, 10, now);
        call(UNKNOWN, CallLog.Calls.INCOMING_TYPE, 10, now - 1000);
        open(MainActivity.TabId.REPORT);
        shadowOf(main).clearNextStartedActivities();
        RecyclerView list = list(R.id.callLogList);
        // The first row's call and SMS buttons do nothing: no outgoing call and no started
        // activity follow.
        tap(list.getChildAt(0).findViewById(R.id.btn_call));
        tap(list.getChildAt(0).findViewById(R.id.btn_sms));
        assertTrue(shadowOf(main.getSystemService(TelecomManager.class)).getAllOutgoingCalls().isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Child 2 is the loading row; a long swipe on it deletes nothing from the list or the
        // provider.
        swipe(list.getChildAt(2), LinkAidUtils.dpToPx(160));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(2, count(CallLogProvider.calls, "calls"));
    }

    @Test
    public void reportButtonsOpenTheReportsAndBackReturnsToOneCallLog() {
        open(MainActivity.TabId.REPORT);
        view(R.id.btn_report_call).performClick();
        idle();
        assertTrue(top() instanceof ReportTopCallFragment);
        // Back pops the top-calls report and stays on the report tab.
        main.onBackPressed();
        idle();
        assertTrue(top() instanceof CallLogFragment);
        assertEquals(MainActivity.TabId.REPORT.getIndex(), main.tabHost.getCurrentTab());

        view(R.id.btn_report_monthly).performClick();
        idle();
        assertTrue(top() instanceof ReportMonthlyFragment);
        view(R.id.btn_back).performClick();
        idle();
        open(MainActivity.TabId.HOME);
        open(MainActivity.TabId.REPORT);
        // Leaving the tab and coming back leaves only the call log in the tab's stack.
        assertEquals(1, screens().size());
        assertTrue(top() instanceof CallLogFragment);
    }

    @Test
    public void homeCallTimeBarOpensTopCallsOnItsTab() throws Exception {
        rankedContacts();
        open(MainActivity.TabId.HOME);
        view(R.id.ratiobox_outgoing).performClick();
        idle();
        assertEquals(MainActivity.TabId.REPORT.getIndex(), main.tabHost.getCurrentTab());
        // Lets work posted with a delay of up to 200 ms run before the report screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(top() instanceof ReportTopCallFragment);
        assertTrue(view(R.id.btn_tab_outbound).isActivated());
        // Outbound ranking: only Ahn and Bo have outgoing calls, and Bo leads with 600 s.
        shown(2, "Bo");
    }

    // ---- top calls

    /** Bo leads by total and outbound time, Ahn by inbound time; 30 more contacts with a short inbound call each. */
    private void rankedContacts() throws Exception {
        // Ahn has 1 inbound call of 600 s and 4 outbound of 120 s, 5 calls and 720 s in total.
        sql("INSERT INTO CONTACT (cid, gid, f_name, p_name, call_i, call_o, calltime_i, calltime_o) VALUES (1, 0, 'Ahn', '', 1, 4, 600, 120)");
        // Bo has 3 inbound calls of 300 s and 1 outbound of 600 s, 4 calls and 900 s in total; Bo
        // alone has a phone number, MINA.
        sql("INSERT INTO CONTACT (cid, gid, f_name, p_name, call_i, call_o, calltime_i, calltime_o, pid) VALUES (2, 0, 'Bo', '', 3, 1, 300, 600, 2)");
        sql("INSERT INTO PHONE_NUMBERS (pid, cid, number, number_f, type) VALUES (2, 2, ?, ?, 2)", MINA, MINA);
        // C3 to C32 each get one inbound call lasting cid seconds, so 32 contacts have calls in
        // all.
        for (int cid = 3; cid < 33; cid++)
            sql("INSERT INTO CONTACT (cid, gid, f_name, p_name, call_i, calltime_i) VALUES (?, 0, ?, '', 1, ?)", cid, "C" + cid, cid);
    }

    private String desc(int calls, int seconds) {
        // Builds the row text a ranking shows: desc(4, 900) is "4 calls(" followed by 900 seconds
        // as the app formats them, then ")".
        return String.format("%d calls(%s)", calls, LinkAidUtils.formatDurationLong(main, seconds, false));
    }

    private RecyclerView openTopCalls() throws Exception {
        open(MainActivity.TabId.REPORT);
        view(R.id.btn_report_call).performClick();
        // 32 contacts have calls, capped at 30 rows, with Bo first.
        return shown(30, "Bo");
    }

    /** Waits for the ranking's worker thread and the rows it leaves. */
    private RecyclerView shown(int rows, String first) throws Exception {
        RecyclerView list = list(R.id.contactListView);
        // Checks count, a laid-out row and the first title together, since a row count alone could
        // still belong to the previous ranking.
        until(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() > 0 && text(list.getChildAt(0), R.id.title).equals(first));
        return list;
    }

    @Test
    public void topCallsRankThirtyByTotalInboundAndOutboundTime() throws Exception {
        rankedContacts();
        RecyclerView list = openTopCalls();
        assertEquals("01", text(list.getChildAt(0), R.id.rank));
        assertEquals("Bo", text(list.getChildAt(0), R.id.title));
        // Bo's totals: 3 + 1 calls and 300 + 600 seconds.
        assertEquals(desc(4, 900), text(list.getChildAt(0), R.id.desc));
        assertEquals("Ahn", text(list.getChildAt(1), R.id.title));
        view(R.id.btn_tab_inbound).performClick();
        shown(30, "Ahn");
        // Inbound: Ahn's single call of 600 s beats Bo's 300 s.
        assertEquals(desc(1, 600), text(list.getChildAt(0), R.id.desc));
        assertTrue(view(R.id.btn_tab_inbound).isActivated());
        view(R.id.btn_tab_outbound).performClick();
        shown(2, "Bo");
        assertEquals(desc(1, 600), text(list.getChildAt(0), R.id.desc));
        // Outbound leaves only two rows: Bo with 1 call of 600 s, then Ahn with 4 calls of 120 s.
        assertEquals(desc(4, 120), text(list.getChildAt(1), R.id.desc));
    }

    @Test
    public void quickTabTapsShowTheLastTabsRankingTakenOnTheMainThread() throws Exception {
        rankedContacts();
        RecyclerView list = openTopCalls();
        awaitThreadsOf(() -> {
            view(R.id.btn_tab_inbound).performClick();
            view(R.id.btn_tab_outbound).performClick();
        });
        // Both tab taps' threads are done, yet the list still holds the 30-row ranking, because
        // results are applied only when the main looper runs.
        assertEquals(30, list.getAdapter().getItemCount());
        idle();
        // Once idle, the last tab tapped wins: the 2-row outbound ranking, not the inbound one.
        shown(2, "Bo");
    }

    @Test
    public void modePickerSwitchesTheRanking() throws Exception {
        rankedContacts();
        openTopCalls();
        view(R.id.btn_tab_outbound).performClick();
        shown(2, "Bo");
        shadowOf(main).clearNextStartedActivities();
        view(R.id.modeLayout).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The picker offers three modes; answering with index 2 switches to average call time.
        assertEquals(3, picker.intent.getStringArrayListExtra("items").size());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("selected", 2));
        RecyclerView list = list(R.id.contactListView);
        // Average outbound time: Bo 600 / 1 = 600 s, Ahn 120 / 4 = 30 s.
        until(() -> list.getChildCount() == 2 && text(list.getChildAt(1), R.id.desc).equals(desc(4, 30)));
        assertEquals(main.getString(R.string.average_calltime_ranking) + " Top 30", ((TextView) view(R.id.title)).getText().toString());
        assertEquals(desc(1, 600), text(list.getChildAt(0), R.id.desc));
    }

    @Test
    public void callButtonDialsTheRankedContact() throws Exception {
        rankedContacts();
        // The top row is Bo, whose only number is MINA.
        tap(openTopCalls().getChildAt(0).findViewById(R.id.btn_call));
        assertEquals(Uri.fromParts("tel", MINA, null), shadowOf(main.getSystemService(TelecomManager.class)).getOnlyOutgoingCall().address);
    }

    // ---- monthly

    @Test
    public void monthlyShowsTwelveMonthsAndTheFooterLoadsTheYearBefore() {
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 15);
        // This month: one incoming call of 90 s.
        call(MINA, CallLog.Calls.INCOMING_TYPE, 90, month.getTimeInMillis());
        month.add(Calendar.MONTH, -13);
        // Thirteen months back: one outgoing call of 30 s, beyond the first twelve months shown.
        call(MINA, CallLog.Calls.OUTGOING_TYPE, 30, month.getTimeInMillis());
        open(MainActivity.TabId.REPORT);
        view(R.id.btn_report_monthly).performClick();
        idle();
        RecyclerView list = list(R.id.monthlyListView);
        // Twelve months plus the footer row.
        assertEquals(13, list.getAdapter().getItemCount());
        Calendar today = Calendar.getInstance();
        // Label is the year modulo 100 padded to width 2, a dot, then the month counted from 1.
        assertEquals(String.format("%2d.%d", today.get(Calendar.YEAR) % 100, today.get(Calendar.MONTH) + 1), text(list.getChildAt(0), R.id.month));
        // Expected total for the 90 s call is 120 s, and the older 30 s call later shows as 60 s,
        // so each call counts in whole minutes.
        assertEquals(LinkAidUtils.formatDurationLong(main, 120, false), text(list.getChildAt(0), R.id.total));

        list.scrollToPosition(12);
        idle();
        tap(list.findViewHolderForAdapterPosition(12).itemView);
        // Tapping the footer loads the year before: 24 months plus the footer.
        assertEquals(25, list.getAdapter().getItemCount());
        list.scrollToPosition(13);
        idle();
        // Position 13 is the month 13 back, whose outbound time shows the 30 s call as 60 s.
        assertEquals(LinkAidUtils.formatDurationLong(main, 60, false), text(list.findViewHolderForAdapterPosition(13).itemView, R.id.out));
    }

    // ---- organisation and mail-host lists

    private void people() throws Exception {
        // Acme and acme differ only in case, as do the mail hosts mail.com and MAIL.com, so each
        // list ends up with two groups.
        contact(1, "Mina", MINA, "Acme");
        contact(2, "Jun", "01099998888", "acme");
        contact(3, "So", "01077776666", "Other");
        sql("INSERT INTO EMAILS (cid, email) VALUES (1, 'mina@mail.com'), (3, 'so@MAIL.com'), (2, 'jun@corp.org')");
    }

    private RecyclerView shownList(int button) throws Exception {
        view(button).performClick();
        idle();
        // Waits until both group rows are laid out.
        until(() -> list(R.id.organizationListView).getChildCount() == 2);
        return list(R.id.organizationListView);
    }

    /** Opens the list from the Contacts tab; its two rows come only when the main thread takes them from the loader. */
    private void loadedOnTheMainThread(int button) throws Exception {
        people();
        open(MainActivity.TabId.CONTACT);
        awaitThreadsOf(() -> view(button).performClick());
        // The loader's threads are done, but nothing shows until idle() runs the main looper.
        assertEquals(0, list(R.id.organizationListView).getAdapter().getItemCount());
        idle();
        assertEquals(2, list(R.id.organizationListView).getAdapter().getItemCount());
    }

    @Test
    public void organizationListTakesTheLoadedRowsOnTheMainThread() throws Exception {
        loadedOnTheMainThread(R.id.btn_list_organization);
    }

    @Test
    public void mailHostListTakesTheLoadedRowsOnTheMainThread() throws Exception {
        loadedOnTheMainThread(R.id.btn_list_mailhost);
    }

    @Test
    public void organizationChoiceFiltersTheContacts() throws Exception {
        people();
        open(MainActivity.TabId.CONTACT);
        RecyclerView list = shownList(R.id.btn_list_organization);
        // Both spellings of Acme merge into one upper-case group holding 2 contacts.
        assertEquals("ACME", text(list.getChildAt(0), R.id.title));
        assertEquals("2", text(list.getChildAt(0), R.id.num));
        assertEquals("OTHER", text(list.getChildAt(1), R.id.title));
        tap(list.getChildAt(0).findViewById(R.id.btn_select));
        assertTrue(top() instanceof ContactFragment);
        // Picking a group returns to Contacts with the organisation as search text and the
        // organisation search switched on.
        assertEquals("ACME", ((TextView) view(R.id.et_search)).getText().toString());
        assertTrue(view(R.id.btn_search_organization).isActivated());
        open(MainActivity.TabId.HOME);
        open(MainActivity.TabId.CONTACT);
        // The list screen is no longer on the tab's stack.
        assertEquals(1, screens().size());
    }

    @Test
    public void mailHostChoiceSelectsItsContactsOnTheLinkBoard() throws Exception {
        people();
        open(MainActivity.TabId.LINKBOARD);
        RecyclerView list = shownList(R.id.btn_list_mailhost);
        // mail.com and MAIL.com merge under the lower-case host, 2 contacts.
        assertEquals("mail.com", text(list.getChildAt(0), R.id.title));
        assertEquals("2", text(list.getChildAt(0), R.id.num));
        assertEquals("corp.org", text(list.getChildAt(1), R.id.title));
        tap(list.getChildAt(0).findViewById(R.id.btn_select));
        assertTrue(top() instanceof LinkBoardFragment);
        // Picking mail.com selects contacts 1 and 3 only; Jun, cid 2, is at corp.org.
        assertEquals(2, ContactStats.allStats.size());
        assertFalse(ContactStats.containsId(2));
        open(MainActivity.TabId.HOME);
        open(MainActivity.TabId.LINKBOARD);
        assertEquals(1, screens().size());
    }

    @Test
    public void backFromTheOrganizationAndMailListsReturnsToTheirTab() throws Exception {
        people();
        open(MainActivity.TabId.LINKBOARD);
        shownList(R.id.btn_list_organization);
        view(R.id.btn_back).performClick();
        idle();
        // Back from each list returns to the screen of the tab it was opened from.
        assertTrue(top() instanceof LinkBoardFragment);
        open(MainActivity.TabId.CONTACT);
        shownList(R.id.btn_list_mailhost);
        view(R.id.btn_back).performClick();
        idle();
        assertTrue(top() instanceof ContactFragment);
    }
}
