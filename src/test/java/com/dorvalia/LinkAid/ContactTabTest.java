/*
 * Drives the Contacts tab of a started MainActivity through clicks, touches and answered result
 * screens, then checks both the screen and the SQLite rows directly. Each test seeds rows with the
 * SQL constants after the activity is set up, opens the tab, and reads back through query. Screens
 * started for a result are answered by answer, in the order they were started. The row and titles
 * helpers see only rows laid out on screen, so tests scroll to or select a row before touching it.
 */
package com.dorvalia.LinkAid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.RawContacts;
import android.telecom.TelecomManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.base.BackStackFragment;
import com.dorvalia.LinkAid.calls.CallCategory;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.ContactStats;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.TreeSelectLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Contacts tab (tab 4) as a user reaches it: list, contact form, info sheet, groups manager, hashtag list. */
public class ContactTabTest extends AppTest {
    /**
     * Ann is in group 1, has pid 7 (ANN_PHONE) as her primary number, and has alert_cycle 604800,
     * which the info sheet shows as the first period label. Her callforce 2 is what the cf2 search
     * filter matches.
     */
    static final String ANN = "INSERT INTO CONTACT (cid, gid, f_name, p_name, pid, alert_cycle, organization, hashtag, callforce) VALUES (1, 1, 'Kim', 'Ann', 7, 604800, 'Acme', 'golf', 2)";
    static final String ANN_PHONE = "INSERT INTO PHONE_NUMBERS (pid, cid, number, number_f, type) VALUES (7, 1, '0101234', '010-1234', 0)";
    /**
     * Bob is in gid 4, a child of group 1, so he shows under group 1 only while subgroups are
     * shown; his two tags make GOLF count 2 contacts and SKI 1.
     */
    static final String BOB = "INSERT INTO CONTACT (cid, gid, f_name, p_name, organization, hashtag) VALUES (2, 4, 'Lee', 'Bob', 'Beta', 'ski,golf')";
    /**
     * date 1912530 is 1990*961 + 4*31 + 16, the packed form of 1990-05-17 that
     * newContactIsSavedIntoTheSelectedGroup checks.
     */
    static final String ANNIVERSARY = "INSERT INTO ANNIVERSARY (id, cid, date, rep_type, type) VALUES (5, 1, 1912530, 0, 0)";
    MainActivity main;
    ActivityController<MainActivity> controller;

    @Before
    public void freshStatics() {
        // A new process starts with these; the test JVM keeps them from the test before.
        TreeSelectLayout.selectedPosition = -1;
        TreeSelectLayout.lastSelectedId = 0;
        MainActivity.filterHashtag = MainActivity.filterOrganization = MainActivity.pendingNumber = "";
        MainActivity.pendingContactId = 0;
    }

    /**
     * Reads the singleton's private database field, so rows can be seeded and checked beneath the
     * app.
     */
    static SQLiteDatabase db() throws Exception {
        Field field = ContactDatabase.class.getDeclaredField("database");
        field.setAccessible(true);
        return (SQLiteDatabase) field.get(ContactDatabase.getInstance());
    }

    /** Rows joined by ";", columns by "|". */
    static String query(String sql) throws Exception {
        // A NULL column prints as "null", as StringBuilder.append does with a null String;
        // hashtagsAreAddedDeletedAndCleared relies on this.
        StringBuilder out = new StringBuilder();
        try (Cursor c = db().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) out.append(i > 0 ? "|" : out.length() > 0 ? ";" : "").append(c.getString(i));
            }
        }
        return out.toString();
    }

    /** startMain, keeping the controller to pause the app under the screens it starts. */
    void start(String... sql) throws Exception {
        shadowOf(context().getSystemService(TelecomManager.class)).setDefaultDialerPackage(context().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Rows go in after setup and before the Contacts tab is opened, so the tab's first load
        // sees them.
        for (String s : sql) db().execSQL(s);
        settle();
    }

    void open(String... sql) throws Exception {
        start(sql);
        tab();
    }

    void tab() {
        main.tabHost.getTabWidget().getChildAt(MainActivity.TabId.CONTACT.getIndex()).performClick();
        settle();
    }

    static void settle() {
        // Moves the fake clock a second ahead, running delayed posts as well as due ones, unlike
        // idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    Fragment page() {
        // The tab keeps its pages in a child fragment manager; the fragment in
        // container_framelayout is the page on top.
        BackStackFragment tab = (BackStackFragment) main.getSupportFragmentManager().findFragmentByTag("contact");
        return tab.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    View v(int id) {
        return page().getView().findViewById(id);
    }

    void click(int id) {
        v(id).performClick();
        settle();
    }

    /** The form or info sheet laid over the list. */
    View sheet() {
        ViewGroup layout = (ViewGroup) v(R.id.mainLayout);
        return layout.getChildAt(layout.getChildCount() - 1);
    }

    View in(int id) {
        return sheet().findViewById(id);
    }

    void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    RecyclerView list() {
        return (RecyclerView) v(R.id.contactListView);
    }

    int count() {
        return list().getAdapter().getItemCount();
    }

    static View find(View root, String text) {
        // Depth-first; returns the first TextView whose text equals text exactly, case included.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown list row whose title reads text. */
    static View row(RecyclerView list, String text) {
        // Only children the RecyclerView has laid out are searched, so a row scrolled out of view
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(text(list.getChildAt(i), R.id.title))) return list.getChildAt(i);
        }
        return null;
    }

    String titles() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++) out.append(i > 0 ? "," : "").append(text(list().getChildAt(i), R.id.title));
        return out.toString();
    }

    /** A finger put on the view (at fx of its width), moved by dx/dy in four steps and lifted. */
    void press(View view, float fx, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() * fx, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // With no movement the loop jumps from 0 to 5 and sends only DOWN and UP. Otherwise it
        // sends DOWN, four MOVEs each a further quarter of the offset, and UP at the full offset:
        // a dx of -150 passes -37.5, -75, -112.5 and -150.
        for (int i = 0; i <= 5; i += dx == 0 && dy == 0 ? 5 : 1) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float step = Math.min(i, 4) / 4f;
            // Event times are stamped 400 ms apart on the events only; the looper clock itself
            // does not move until settle.
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 400 * i, action, x + dx * step, y + dy * step, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    void tap(View view) {
        press(view, .5f, 0, 0);
    }

    void showInfo(String title) {
        tap(row(list(), title));
    }

    /** Answers the screen started for a result as it does: its own extras plus the picked values. */
    Intent answer(Object... pairs) {
        // Takes the next intent started for a result, so answers must follow the order in which
        // the screens were started.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Intent data = new Intent().putExtras(started.intent);
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            // The casts pick the int, list and String overloads of putExtra.
            if (value instanceof Integer) data.putExtra((String) pairs[i], (int) (Integer) value);
            else if (value instanceof ArrayList) data.putExtra((String) pairs[i], (ArrayList<?>) value);
            else data.putExtra((String) pairs[i], (String) value);
        }
        // The screen on top pauses the app, which gets the result before it resumes
        controller.pause();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
        controller.resume();
        settle();
        return started.intent;
    }

    String str(int id) {
        return main.getString(id);
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    // ---- Contact list ----

    @Test
    public void listShowsTheSelectedGroupWithItsSubgroups() throws Exception {
        // Cy is in gid 2, outside group 1's tree, so only Ann and Bob are listed.
        open(ANN, ANN_PHONE, BOB, "INSERT INTO CONTACT (gid, p_name) VALUES (2, 'Cy')");
        assertEquals(2, count());
        // Ann's row shows number_f of her primary number, and the alert icon because her
        // alert_cycle is set; Bob has no cycle and no icon.
        View ann = row(list(), "Ann Kim");
        assertEquals(str(R.string.default_group), text(ann, R.id.category));
        assertEquals("010-1234", text(ann, R.id.phoneNumber));
        assertEquals(View.VISIBLE, ann.findViewById(R.id.icon_alert).getVisibility());
        assertEquals(View.GONE, row(list(), "Bob Lee").findViewById(R.id.icon_alert).getVisibility());
        assertEquals(View.GONE, v(R.id.tv_noContact).getVisibility());
    }

    @Test
    public void swipingTheGroupSelectorLoadsThatGroup() throws Exception {
        open("INSERT INTO CONTACT (gid, p_name) VALUES (2, 'Cy')");
        assertEquals(View.VISIBLE, v(R.id.tv_noContact).getVisibility());
        // A left swipe of 150 px moves the selector to the group that holds Cy.
        press(v(R.id.groupSelectLayout), .5f, -150, 0);
        assertEquals("Cy", titles());
        assertEquals(View.GONE, v(R.id.tv_noContact).getVisibility());
    }

    @Test
    public void subgroupButtonTogglesTheSubgroupContacts() throws Exception {
        open(ANN, BOB);
        click(R.id.btn_showSub);
        assertEquals("Ann Kim", titles());
        // The off state is saved under showSub.
        assertFalse(main.getSharedPreferences("pref", 0).getBoolean("showSub", true));
    }

    @Test
    public void sortButtonCyclesAndSavesTheOrder() throws Exception {
        open(ANN, BOB, "UPDATE CONTACT SET callforce=3 WHERE cid=2");
        // Bob's higher callforce puts him first at the start. The first click switches to name
        // order with the letter index and saves mode 0, the second returns to Bob first, and the
        // third hides the index.
        assertEquals("Bob Lee,Ann Kim", titles());
        click(R.id.btn_sort);
        assertEquals("Ann Kim,Bob Lee", titles());
        assertEquals(View.VISIBLE, v(R.id.index_layout).getVisibility());
        assertEquals(0, main.getSharedPreferences("pref", 0).getInt("sortMode", 2));
        click(R.id.btn_sort);
        assertEquals("Bob Lee,Ann Kim", titles());
        click(R.id.btn_sort);
        assertEquals(View.GONE, v(R.id.index_layout).getVisibility());
    }

    @Test
    public void letterIndexScrollsToTheLetterAndTheTabTapToTheTop() throws Exception {
        // Saved before start, so the list opens in mode 0 with its letter index.
        context().getSharedPreferences("pref", 0).edit().putInt("sortMode", 0).commit();
        start("INSERT INTO CONTACT (gid, p_name) VALUES (1, 'Walt')");
        // Thirty names starting with Aa sort ahead of Walt and push him out of the laid-out rows.
        for (int i = 10; i < 40; i++) db().execSQL("INSERT INTO CONTACT (gid, p_name) VALUES (1, 'Aa" + i + "')");
        tab();
        assertNull(row(list(), "Walt"));
        View first = ((ViewGroup) v(R.id.index_layout)).getChildAt(0);
        // A drag from the first letter down to the last one, W
        press(first, .5f, 0, 15 * first.getHeight());
        assertNotNull(row(list(), "Walt"));
        // Tapping the current tab again scrolls the list back to the top.
        tab();
        assertNotNull(row(list(), "Aa10"));
    }

    @Test
    public void searchMatchesNamesNumbersAndTheChosenFilters() throws Exception {
        open(ANN, ANN_PHONE, BOB);
        click(R.id.btn_search);
        // 1234 matches Ann by her number; lee matches Bob's family name regardless of case.
        type(page().getView(), R.id.et_search, "1234");
        assertEquals(1, count());
        type(page().getView(), R.id.et_search, "lee");
        assertEquals(1, count());
        click(R.id.btn_cancel_search);
        // The alert filter leaves only Ann, whose alert_cycle is set; the second click turns it
        // off.
        click(R.id.btn_search_alert);
        assertEquals(1, count());
        click(R.id.btn_search_alert);
        click(R.id.btn_search_hashtag);
        // Under the hashtag filter ski matches Bob alone; under the organization filter the same
        // text matches nobody.
        type(page().getView(), R.id.et_search, "ski");
        assertEquals(1, count());
        click(R.id.btn_search_organization);
        assertEquals(0, count());
        type(page().getView(), R.id.et_search, "acme");
        // acme under the organization filter, with cf2 on, matches Ann, whose callforce is 2.
        click(R.id.btn_search_cf2);
        assertEquals(1, count());
        // Closing the search shows everyone again and turns the filters off.
        click(R.id.btn_search);
        assertEquals(2, count());
        assertEquals(View.GONE, v(R.id.search_layout).getVisibility());
        assertFalse(v(R.id.btn_search_organization).isActivated() || v(R.id.btn_search_cf2).isActivated());
    }

    @Test
    public void organizationHandedOverOpensTheSearch() throws Exception {
        start(ANN, BOB);
        // Handed over before the tab opens; the tab applies it on opening and starts in
        // organization search.
        main.setFilterOrganization("Acme", false);
        tab();
        assertEquals(View.VISIBLE, v(R.id.search_layout).getVisibility());
        assertTrue(v(R.id.btn_search_organization).isActivated());
        assertEquals("Acme", text(page().getView(), R.id.et_search));
        assertEquals(1, count());
    }

    @Test
    public void numberHandedOverOpensTheContactForm() throws Exception {
        start(ANN, ANN_PHONE);
        main.showAddContactDialog("010-5555");
        // selected 0 is the new-contact choice: the tab switches to Contacts with the number
        // already in the form.
        answer("selected", 0);
        assertEquals(MainActivity.TabId.CONTACT.getIndex(), main.tabHost.getCurrentTab());
        assertEquals("010-5555", text(sheet(), R.id.et_contactNumber));
        main.onBackPressed();
        settle();
        main.showAddContactDialog("010-5555");
        // selected 1 adds to an existing contact; the picker answers cid 1, and the number joins
        // Ann's form below her own.
        answer("selected", 1);
        answer("cids", new ArrayList<>(Arrays.asList(1)));
        assertEquals("Ann", text(sheet(), R.id.et_personalName));
        assertEquals("010-5555", text(((ViewGroup) in(R.id.numberFormLayout)).getChildAt(1), R.id.et_contactNumber));
    }

    @Test
    public void numberHandedOverToAContactWithoutNumbersKeepsTheTypePickedForIt() throws Exception {
        start(ANN);
        main.showAddContactDialog("010-5555");
        answer("selected", 1);
        answer("cids", new ArrayList<>(Arrays.asList(1)));
        ((ViewGroup) in(R.id.numberFormLayout)).getChildAt(1).findViewById(R.id.categoryLayer).performClick();
        // Type 2 is picked for the handed-over number and must survive the save, as the stored
        // 0105555|2 shows.
        answer("selected", 2);
        in(R.id.btn_add).performClick();
        settle();
        assertEquals("0105555|2", query("SELECT number, type FROM PHONE_NUMBERS"));
    }

    @Test
    public void rowButtonsCallAndText() throws Exception {
        // Granted so the call goes through telecomManager, whose last outgoing call is checked.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CALL_PHONE);
        open(ANN, ANN_PHONE);
        tap(row(list(), "Ann Kim").findViewById(R.id.btn_call));
        assertEquals("010-1234", shadowOf(main.telecomManager).getLastOutgoingCall().address.getSchemeSpecificPart());
        tap(row(list(), "Ann Kim").findViewById(R.id.btn_sms));
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:010-1234", sms.getAction() + " " + sms.getDataString());
    }

    @Test
    public void topButtonsOpenTheDrawerAndTheirPages() throws Exception {
        open();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        click(R.id.btn_menu);
        // computeScroll and settle let the drawer finish opening before it is checked.
        drawer.computeScroll();
        settle();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // Closed again so the buttons below are reached on the page.
        main.toggleDrawer();
        int[] buttons = {R.id.btn_manageGroup, R.id.btn_list_hashtag, R.id.btn_list_organization, R.id.btn_list_mailhost};
        Class<?>[] pages = {GroupManageFragment.class, ReportHashtagFragment.class, ReportOrganizationFragment.class, ReportMailFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(pages[i], page().getClass());
            // Each page is closed before the next button, so every click starts from the contact
            // list.
            main.closeCurrentPage();
            settle();
        }
    }

    // ---- Contact form ----

    @Test
    public void newContactIsSavedIntoTheSelectedGroup() throws Exception {
        open();
        click(R.id.btn_add);
        in(R.id.btn_showNameDetail).performClick();
        type(sheet(), R.id.et_familyName, "Choi");
        type(sheet(), R.id.et_personalName, "Dan");
        type(sheet(), R.id.et_organization, "Acme");
        in(R.id.btn_alertCycle).performClick();
        settle();
        // The left of the third period's dot: the slider's track is the middle child of its first child
        press(((ViewGroup) ((ViewGroup) ((ViewGroup) in(R.id.alertCycleLayout)).getChildAt(0)).getChildAt(1)).getChildAt(2), .25f, 0, 0);
        // The number form starts with one row, so one add gives two; the second is made primary
        // and given type 2, which the saved pid and types confirm.
        ViewGroup numbers = (ViewGroup) in(R.id.numberFormLayout);
        in(R.id.btn_add_phonenumber).performClick();
        type(numbers.getChildAt(0), R.id.et_contactNumber, "0101111");
        type(numbers.getChildAt(1), R.id.et_contactNumber, "0102222");
        numbers.getChildAt(1).findViewById(R.id.btn_prime).performClick();
        numbers.getChildAt(1).findViewById(R.id.categoryLayer).performClick();
        answer("selected", 2);
        // The e-mail form starts empty; two adds give rows 0 and 1, and the second is made
        // primary.
        ViewGroup emails = (ViewGroup) in(R.id.emailFormLayout);
        in(R.id.btn_add_email).performClick();
        in(R.id.btn_add_email).performClick();
        type(emails.getChildAt(0), R.id.et_contactEmail, "dan@a.kr");
        type(emails.getChildAt(1), R.id.et_contactEmail, "dan@b.kr");
        emails.getChildAt(1).findViewById(R.id.btn_prime).performClick();
        in(R.id.btn_add_event).performClick();
        in(R.id.tv_event).performClick();
        // The date screen answers month 5, stored as (5 - 1) * 31 in the packed date.
        answer("year", 1990, "month", 5, "day", 17);
        in(R.id.btn_add).performClick();
        settle();
        assertEquals(str(R.string.contact_created), ShadowToast.getTextOfLatestToast());
        assertEquals("1|Choi|Dan|Acme|2592000|0102222|dan@b.kr", query("SELECT gid, f_name, p_name, organization, alert_cycle, p.number, e.email FROM CONTACT c JOIN PHONE_NUMBERS p ON c.pid=p.pid JOIN EMAILS e ON c.eid=e.eid"));
        assertEquals("0101111|0;0102222|2", query("SELECT number, type FROM PHONE_NUMBERS ORDER BY number"));
        assertEquals(String.valueOf(1990 * 961 + 4 * 31 + 16), query("SELECT date FROM ANNIVERSARY"));
        // The title puts the personal name before the family name.
        assertEquals("Dan Choi", titles());
    }

    @Test
    public void missingNameIsRefused() throws Exception {
        open();
        click(R.id.btn_add);
        // Saving without a name keeps the form open and stores nothing.
        in(R.id.btn_add).performClick();
        assertEquals(str(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        assertEquals("0", query("SELECT COUNT(*) FROM CONTACT"));
        assertNotNull(in(R.id.et_personalName));
    }

    @Test
    public void deletingThePrimaryNumberPassesTheMarkOn() throws Exception {
        open();
        click(R.id.btn_add);
        in(R.id.btn_add_phonenumber).performClick();
        in(R.id.btn_add_phonenumber).performClick();
        ViewGroup numbers = (ViewGroup) in(R.id.numberFormLayout);
        // Of three rows the first is primary until deleted, then the mark moves to the next one.
        // Deleted rows stay children of the layout, so later indices keep their meaning.
        numbers.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        assertTrue(numbers.getChildAt(1).findViewById(R.id.btn_prime).isActivated());
        assertFalse(numbers.getChildAt(2).findViewById(R.id.btn_prime).isActivated());
        assertFalse(numbers.getChildAt(0).findViewById(R.id.btn_prime).isActivated());
    }

    @Test
    public void deletedPrimaryEmailLeavesTheSavedMarkOnTheRowShown() throws Exception {
        open();
        click(R.id.btn_add);
        type(sheet(), R.id.et_personalName, "Dan");
        ViewGroup emails = (ViewGroup) in(R.id.emailFormLayout);
        // Three empty rows: the first is deleted, then the primary one of the two filled rows is
        // deleted, and the save keeps the other as primary.
        for (int i = 0; i < 3; i++) in(R.id.btn_add_email).performClick();
        emails.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        type(emails.getChildAt(1), R.id.et_contactEmail, "dan@a.kr");
        type(emails.getChildAt(2), R.id.et_contactEmail, "dan@b.kr");
        emails.getChildAt(2).findViewById(R.id.btn_prime).performClick();
        emails.getChildAt(2).findViewById(R.id.btn_delete).performClick();
        in(R.id.btn_add).performClick();
        settle();
        assertEquals("dan@a.kr", query("SELECT e.email FROM CONTACT c JOIN EMAILS e ON c.eid=e.eid"));
    }

    @Test
    public void editedContactIsSavedWithoutTheDeletedAnniversary() throws Exception {
        open(ANN, ANN_PHONE, ANNIVERSARY);
        showInfo("Ann Kim");
        in(R.id.btn_edit).performClick();
        settle();
        assertEquals("Kim|Ann", text(sheet(), R.id.et_familyName) + "|" + text(sheet(), R.id.et_personalName));
        // Ann's stored alert_cycle shows as the alert button switched on.
        assertTrue(in(R.id.btn_alertCycle).isActivated());
        type(sheet(), R.id.et_personalName, "Anna");
        ((ViewGroup) in(R.id.eventFormLayout)).getChildAt(0).findViewById(R.id.btn_delete).performClick();
        in(R.id.btn_add).performClick();
        settle();
        assertEquals(str(R.string.contact_modified), ShadowToast.getTextOfLatestToast());
        // The group, alert cycle and primary pid come through the edit unchanged.
        assertEquals("1|Anna|604800|7", query("SELECT gid, p_name, alert_cycle, pid FROM CONTACT"));
        assertEquals("0", query("SELECT COUNT(*) FROM ANNIVERSARY"));
        assertEquals("Anna Kim", titles());
    }

    @Test
    public void editedContactRowShowsTheNumberMadePrimary() throws Exception {
        open(ANN, ANN_PHONE, "INSERT INTO PHONE_NUMBERS (pid, cid, number, number_f, type) VALUES (8, 1, '0105678', '010-5678', 0)");
        showInfo("Ann Kim");
        in(R.id.btn_edit).performClick();
        settle();
        ((ViewGroup) in(R.id.numberFormLayout)).getChildAt(1).findViewById(R.id.btn_prime).performClick();
        in(R.id.btn_add).performClick();
        settle();
        // Making the second number primary moves CONTACT.pid to 8, and the refreshed row shows
        // that number.
        assertEquals("8", query("SELECT pid FROM CONTACT"));
        assertEquals("0105678", text(row(list(), "Ann Kim"), R.id.phoneNumber));
    }

    // ---- Info sheet ----

    @Test
    public void infoSheetShowsTheContact() throws Exception {
        // call_ri and call_ro add up to the 8 calls shown; eid 9 makes the inserted address the
        // primary one.
        open(ANN, ANN_PHONE, ANNIVERSARY, "UPDATE CONTACT SET call_ri=3, call_ro=5, calltime_ri=125, eid=9",
                "INSERT INTO EMAILS (eid, cid, email) VALUES (9, 1, 'ann@kim.kr')");
        showInfo("Ann Kim");
        assertEquals("Ann Kim|Acme", text(sheet(), R.id.title) + "|" + text(sheet(), R.id.organization));
        assertEquals(ContactStats.periodLabels.get(0), text(sheet(), R.id.tv_alarm_period));
        assertEquals("8 calls|3 calls|5 calls", text(sheet(), R.id.tv_call_r3) + "|" + text(sheet(), R.id.tv_call_r3_in) + "|" + text(sheet(), R.id.tv_call_r3_out));
        assertEquals("010-1234|ann@kim.kr", text(sheet(), R.id.number) + "|" + text(sheet(), R.id.email));
        assertTrue(text(sheet(), R.id.date).contains("1990"));
        assertNotNull(find(in(R.id.tagsContainer), "golf"));
        // Tapping the address starts a chooser whose wrapped intent carries it in EXTRA_EMAIL.
        in(R.id.email).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("ann@kim.kr", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void periodPickerOpensOnTheCurrentPeriodAndSavesTheNewOne() throws Exception {
        open(ANN);
        showInfo("Ann Kim");
        in(R.id.alarmPeriod).performClick();
        // The picker runs one position ahead of periodLabels: 604800 opens it at 1 and shows label
        // 0, and picking 3 stores 2592000 and shows label 2.
        assertEquals(1, answer("selected", 3).getIntExtra("selected", -1));
        assertEquals("2592000", query("SELECT alert_cycle FROM CONTACT"));
        assertEquals(ContactStats.periodLabels.get(2), text(sheet(), R.id.tv_alarm_period));
    }

    @Test
    public void hashtagsAreAddedDeletedAndCleared() throws Exception {
        open(ANN);
        showInfo("Ann Kim");
        in(R.id.btn_addHashtag).performClick();
        // A new tag is appended after the stored ones.
        answer("hashtag", "ski");
        assertEquals("golf,ski", query("SELECT hashtag FROM CONTACT"));
        // Tapping a tag asks for confirmation before deleting it.
        tap(find(in(R.id.tagsContainer), "golf"));
        confirm();
        assertEquals("ski", query("SELECT hashtag FROM CONTACT"));
        in(R.id.btn_clearHashtag).performClick();
        confirm();
        // Clearing stores NULL, printed as "null", and disables the clear button.
        assertEquals("null", query("SELECT hashtag FROM CONTACT"));
        assertFalse(in(R.id.btn_clearHashtag).isEnabled());
        in(R.id.btn_addHashtag).performClick();
        // Spaces after commas are dropped on save.
        answer("hashtag", "ski,  tennis");
        assertEquals("ski,tennis", query("SELECT hashtag FROM CONTACT"));
    }

    @Test
    public void shareSendsTheContactAsVcard() throws Exception {
        open(ANN, ANN_PHONE, BOB);
        showInfo("Ann Kim");
        in(R.id.btn_share).performClick();
        // The checked extra is on the started intent: the share picker opens with Ann's cid 1, and
        // its answer of cid 2 still leads to one vCard send.
        assertEquals(Arrays.asList(1), answer("cids", new ArrayList<>(Arrays.asList(2))).getIntegerArrayListExtra("cidsToShare"));
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals("text/x-vcard", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksTwiceThenRemovesTheContactAndTheAndroidOne() throws Exception {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        open(ANN, ANN_PHONE, "UPDATE CONTACT SET aid=33");
        showInfo("Ann Kim");
        in(R.id.btn_delete).performClick();
        // Two confirmation screens: the first is answered plainly, and the second was started with
        // Ann's Android id 33.
        answer();
        assertEquals(33, answer().getIntExtra("aid", 0));
        // With WRITE_CONTACTS granted, the delete goes straight to the provider, on RawContacts by
        // id, the way deleteAndroidContacts builds it.
        ShadowContentResolver.DeleteStatement deleted = shadowOf(main.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(RawContacts.CONTENT_URI + " 33", deleted.getUri() + " " + deleted.getSelectionArgs()[0]);
        // The contact and its number are both gone, and the info sheet has closed.
        assertEquals("0|0", query("SELECT (SELECT COUNT(*) FROM CONTACT), (SELECT COUNT(*) FROM PHONE_NUMBERS)"));
        assertEquals(0, count());
        assertNull(v(R.id.layout_call_statistics));
    }

    // ---- Back key, keyboard, menu ----

    @Test
    public void backKeyClosesTheSheetThenTheFormThenLeavesTheTab() throws Exception {
        open(ANN);
        showInfo("Ann Kim");
        in(R.id.btn_edit).performClick();
        settle();
        // Back closes the edit form first, then the info sheet, and only then leaves the tab for
        // HOME.
        main.onBackPressed();
        settle();
        assertNull(v(R.id.et_personalName));
        showInfo("Ann Kim");
        main.onBackPressed();
        settle();
        assertNull(v(R.id.layout_call_statistics));
        main.onBackPressed();
        assertEquals(MainActivity.TabId.HOME.getIndex(), main.tabHost.getCurrentTab());
    }

    @Test
    public void keyboardHidesTheBars() throws Exception {
        open();
        main.onKeyboardShown();
        assertEquals(View.GONE, v(R.id.topBar).getVisibility());
        assertEquals(View.GONE, v(R.id.groupSelectLayout).getVisibility());
        main.onKeyboardHidden();
        assertEquals(View.VISIBLE, v(R.id.topBar).getVisibility());
    }

    @Test
    public void tutorialMenuClosesTheOpenSheet() throws Exception {
        open(ANN);
        showInfo("Ann Kim");
        // The tutorial menu entry closes the open info sheet.
        main.findViewById(R.id.btn_menu_tutorial).performClick();
        settle();
        assertNull(v(R.id.layout_call_statistics));
    }

    // ---- Groups manager (btn_manageGroup) ----

    void openGroups(String... sql) throws Exception {
        open(sql);
        click(R.id.btn_manageGroup);
    }

    RecyclerView groups() {
        return (RecyclerView) v(R.id.groupListView);
    }

    View group(int name) {
        return row(groups(), str(name));
    }

    void select(int name) {
        for (int i = 0; i < CallCategory.all.size(); i++) {
            // Scrolls to the group's place in CallCategory.all first, so its row is laid out
            // before it is tapped.
            if (CallCategory.all.get(i).name.equals(str(name))) groups().scrollToPosition(i);
        }
        settle();
        // Tapping the title selects a group; tapping the selected group's title again deselects
        // it.
        tap(group(name).findViewById(R.id.title));
    }

    static int marker(View row) {
        // Layer 1 of the box background carries the group colour.
        LayerDrawable layers = (LayerDrawable) row.findViewById(R.id.box).getBackground();
        return ((GradientDrawable) layers.getDrawable(1)).getColor().getDefaultColor();
    }

    @Test
    public void groupTreeShowsEveryGroupWithCountColourAndDepth() throws Exception {
        openGroups(BOB, "INSERT INTO CONTACT (gid, p_name) VALUES (4, 'Cy')");
        // All fifteen groups are shown; family counts Bob and Cy, both in gid 4.
        assertEquals(15, groups().getAdapter().getItemCount());
        assertEquals("2", text(group(R.string.family), R.id.num));
        assertEquals(CallCategory.colors[0][0], marker(group(R.string.family)));
        assertEquals(CallCategory.colors[4][0], marker(group(R.string.works)));
        View myFamily = group(R.string.my_family).findViewById(R.id.node);
        // my_family sits one level deeper, indented 30 dp.
        assertEquals(LinkAidUtils.dpToPx(30), ((ViewGroup.MarginLayoutParams) myFamily.getLayoutParams()).leftMargin);
    }

    @Test
    public void tappingAGroupSelectsItAndTappingAgainDeselects() throws Exception {
        openGroups();
        select(R.string.family);
        assertTrue(v(R.id.btn_delete).isEnabled() && v(R.id.btn_addChild).isEnabled() && v(R.id.btn_color).isEnabled());
        assertEquals(View.VISIBLE, group(R.string.family).findViewById(R.id.controlBox).getVisibility());
        select(R.string.family);
        assertFalse(v(R.id.btn_delete).isEnabled() || v(R.id.btn_editGroupName).isEnabled());
    }

    @Test
    public void rowArrowsMoveAGroupAmongItsSiblings() throws Exception {
        openGroups();
        select(R.string.family);
        // Moving family (gid 4) down swaps its ord with works (gid 5) under parent 1; moving it up
        // restores 4;5;6.
        tap(group(R.string.family).findViewById(R.id.btn_dn));
        assertEquals("5;4;6", query("SELECT gid FROM CONTACT_GROUP WHERE parent=1 ORDER BY ord"));
        assertTrue(CallCategory.indexOf(12) < CallCategory.indexOf(4));
        tap(group(R.string.family).findViewById(R.id.btn_up));
        assertEquals("4;5;6", query("SELECT gid FROM CONTACT_GROUP WHERE parent=1 ORDER BY ord"));
    }

    @Test
    public void deletedGroupHandsItsContactsToTheParent() throws Exception {
        openGroups("INSERT INTO CONTACT (gid, p_name) VALUES (7, 'Cy')");
        select(R.string.family);
        // Deleting family removes gid 4 with its subgroups 7, 8 and 9, leaving 11 groups, and Cy
        // moves to parent 1.
        click(R.id.btn_delete);
        assertEquals(4, answer().getIntExtra("gid", 0));
        assertEquals("1", query("SELECT gid FROM CONTACT"));
        assertEquals("0", query("SELECT COUNT(*) FROM CONTACT_GROUP WHERE gid IN (4, 7, 8, 9)"));
        assertEquals(11, groups().getAdapter().getItemCount());
    }

    @Test
    public void foldButtonHidesTheThirdLevel() throws Exception {
        openGroups();
        // Folding leaves only the top two levels, 6 rows, and the button then offers all.
        click(R.id.btn_fold);
        assertEquals(6, groups().getAdapter().getItemCount());
        assertEquals(str(R.string.all), text(page().getView(), R.id.btn_fold));
        click(R.id.btn_fold);
        assertEquals(15, groups().getAdapter().getItemCount());
    }

    @Test
    public void addChildStoresANewGroupAndOpensItsNameUnderTheLockedLimit() throws Exception {
        openGroups();
        select(R.string.default_group);
        // The default group refuses a child and shows the limit toast; places, gid 2, gets a child
        // at depth 1.
        click(R.id.btn_addChild);
        assertEquals(str(R.string.add_child_limited_1_3), ShadowToast.getTextOfLatestToast());
        select(R.string.places);
        click(R.id.btn_addChild);
        assertEquals(str(R.string.New_group) + "|2|1", query("SELECT title, parent, depth FROM CONTACT_GROUP WHERE gid > 15"));
        assertEquals(16, groups().getAdapter().getItemCount());
        // The new group opens straight into name editing.
        assertEquals(View.VISIBLE, row(groups(), str(R.string.New_group)).findViewById(R.id.et_title).getVisibility());
    }

    @Test
    public void colourPickerRecoloursTheGroupAndItsSubgroups() throws Exception {
        openGroups();
        select(R.string.family);
        click(R.id.btn_color);
        // The colour screen is started with gid 4; picking 2 recolours 4 and its subgroups 7, 8
        // and 9.
        assertEquals(4, answer("selected", 2).getIntExtra("gid", 0));
        assertEquals("2;2;2;2", query("SELECT color FROM CONTACT_GROUP WHERE gid IN (4, 7, 8, 9)"));
        assertEquals(CallCategory.colors[2][0], marker(group(R.string.family)));
    }

    TextView startRename(int name) {
        select(name);
        click(R.id.btn_editGroupName);
        return (TextView) group(name).findViewById(R.id.et_title);
    }

    @Test
    public void renameIsSavedOnDoneOrKeyboardHidingButNotEmpty() throws Exception {
        openGroups();
        TextView edit = startRename(R.string.works);
        edit.setText("");
        // An empty name on done is refused with a toast and stays in edit mode.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(str(R.string.enter_group_name), ShadowToast.getTextOfLatestToast());
        edit.setText("Office");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertFalse(v(R.id.btn_editGroupName).isEnabled());
        startRename(R.string.family).setText("Kin");
        // Hiding the keyboard saves the name being edited, as done does.
        main.onKeyboardHidden();
        assertEquals("Kin;Office", query("SELECT title FROM CONTACT_GROUP WHERE gid IN (4, 5) ORDER BY gid"));
    }

    @Test
    public void foldWhileRenamingSavesTheNameAndFreesTheList() throws Exception {
        openGroups();
        startRename(R.string.works).setText("Office");
        // Folding mid-rename saves the name and ends edit mode, so a new selection enables the
        // buttons again.
        click(R.id.btn_fold);
        assertEquals("Office", query("SELECT title FROM CONTACT_GROUP WHERE gid=5"));
        select(R.string.family);
        assertTrue(v(R.id.btn_delete).isEnabled() && v(R.id.btn_editGroupName).isEnabled());
    }

    @Test
    public void backLeavesTheGroupsManagerForTheContacts() throws Exception {
        openGroups(ANN);
        // btn_back and the back key both return to the contact list; after that, the back key
        // closes an open info sheet before anything else.
        click(R.id.btn_back);
        assertEquals(ContactFragment.class, page().getClass());
        click(R.id.btn_manageGroup);
        main.onBackPressed();
        settle();
        assertEquals(ContactFragment.class, page().getClass());
        showInfo("Ann Kim");
        main.onBackPressed();
        settle();
        assertNull(v(R.id.layout_call_statistics));
    }

    @Test
    public void shrinkingListScrollsTheSelectedGroupBackIntoView() throws Exception {
        openGroups();
        select(R.string.restaurant);
        // Scrolled to the top, the selected restaurant row is out of view.
        groups().scrollToPosition(0);
        settle();
        assertNull(group(R.string.restaurant));
        // Shrinking the list by 40 px relays it out, which scrolls the selected group back into
        // view.
        groups().layout(groups().getLeft(), groups().getTop(), groups().getRight(), groups().getBottom() - 40);
        settle();
        assertNotNull(group(R.string.restaurant));
    }

    // ---- Hashtag list (btn_list_hashtag) ----

    void openHashtags() throws Exception {
        open(ANN, BOB);
        v(R.id.btn_list_hashtag).performClick();
        // The list loads on a thread of its own
        for (long end = System.currentTimeMillis() + 20000; count() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            idle();
        }
        settle();
    }

    @Test
    public void usingAHashtagLeavesOneContactsPageAfterATabSwitch() throws Exception {
        openHashtags();
        // After a hashtag is used and the tab is switched away and back, the Contacts back stack
        // holds one page.
        tap(row(list(), "SKI").findViewById(R.id.btn_select));
        main.tabHost.setCurrentTab(MainActivity.TabId.HOME.getIndex());
        settle();
        tab();
        BackStackFragment contacts = (BackStackFragment) main.getSupportFragmentManager().findFragmentByTag("contact");
        assertEquals(1, contacts.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void hashtagListTakesTheLoadedRowsOnTheMainThread() throws Exception {
        open(ANN, BOB);
        // awaitThreadsOf lets the loader finish, but its rows stay queued on the main looper until
        // idle runs them.
        awaitThreadsOf(() -> v(R.id.btn_list_hashtag).performClick());
        assertEquals(0, count());
        idle();
        assertEquals(2, count());
    }

    @Test
    public void usingAHashtagFiltersTheContacts() throws Exception {
        openHashtags();
        tap(row(list(), "SKI").findViewById(R.id.btn_select));
        assertEquals(ContactFragment.class, page().getClass());
        assertTrue(v(R.id.btn_search_hashtag).isActivated());
        assertEquals("SKI", text(page().getView(), R.id.et_search));
        assertEquals("Bob Lee", titles());
        // Using SKI stores point 1 for it.
        assertEquals("1", query("SELECT point FROM HASHTAGS WHERE hashtag='SKI'"));
    }

    @Test
    public void hashtagsAreRankedByContactsAndDeletedFromEvery() throws Exception {
        openHashtags();
        // Tags are listed upper-cased, GOLF first with two contacts.
        assertEquals("GOLF,SKI", titles());
        assertEquals("2", text(row(list(), "GOLF"), R.id.num));
        tap(row(list(), "GOLF").findViewById(R.id.btn_delete));
        // Once confirmed, deleting GOLF leaves Ann's hashtags NULL and Bob with ski.
        answer();
        assertEquals("null;ski", query("SELECT hashtag FROM CONTACT ORDER BY cid"));
        assertEquals("SKI", titles());
    }

    @Test
    public void backLeavesTheHashtagListForTheContacts() throws Exception {
        openHashtags();
        click(R.id.btn_back);
        assertEquals(ContactFragment.class, page().getClass());
        click(R.id.btn_list_hashtag);
        // The back key returns to the contact list, not out of the tab.
        main.onBackPressed();
        settle();
        assertEquals(MainActivity.TabId.CONTACT.getIndex(), main.tabHost.getCurrentTab());
        assertEquals(ContactFragment.class, page().getClass());
    }
}
