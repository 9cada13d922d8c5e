/*
 * Robolectric tests that drive the ContactDatabase singleton and CallLogSync against in-memory
 * SQLite content providers registered under the call-log and contacts authorities. setUp registers
 * the call-log provider and makes AsyncTask work run inline, so sync() followed by idle() finishes
 * a whole sync before any assertion. Each test starts MainActivity first, then saves contacts
 * through saveContact, inserts calls through addCall, and reads results back through
 * ContactDatabase queries. Tests that need Android contacts register a second provider in the
 * contacts field, which the @After method then closes. Call dates are built from the now field in
 * DAY milliseconds, while contact cycles are in seconds (WEEK_SECONDS).
 */
package com.dorvalia.LinkAid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.calls.Anniversary;
import com.dorvalia.LinkAid.calls.Anniversary.AnniversaryType;
import com.dorvalia.LinkAid.calls.CallCategory;
import com.dorvalia.LinkAid.calls.CallLogSync;
import com.dorvalia.LinkAid.calls.CallStat;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.ContactInfo;
import com.dorvalia.LinkAid.calls.ContactPhoto;
import com.dorvalia.LinkAid.calls.ContactStats;
import com.dorvalia.LinkAid.calls.ContactSummary;
import com.dorvalia.LinkAid.calls.EmailAddress;
import com.dorvalia.LinkAid.calls.PhoneNumber;
import com.dorvalia.LinkAid.calls.PhoneNumber.PhoneType;
import com.dorvalia.LinkAid.calls.SpeedDial;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.ibm.icu.util.ChineseCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CALL_LOG;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts database (calls/ContactDatabase) as the tabs use it; call logs come in through CallLogSync. */
public class DataLayerTest extends AppTest {
    /**
     * Milliseconds in a day, used to place call dates and last-call times relative to now.
     */
    static final long DAY = 86400000L;
    /**
     * Contact cycles are kept in seconds (ContactStats priority), so a weekly cycle is 604800
     * rather than a millisecond value.
     */
    static final int WEEK_SECONDS = 7 * 86400;

    /** A device provider (call log, Android contacts) kept in SQLite, one table per first path segment. */
    public static class DeviceProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so every provider instance starts empty and
            // nothing carries over between tests.
            db = SQLiteDatabase.create(null);
            // Columns are untyped, so SQLite stores whatever type the caller writes; these are the
            // columns addCall fills.
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number, type, duration, date)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, deleted DEFAULT 0, account_type, account_name)");
            // One generic row per contact detail: mimetype selects the kind, and data1..data9 hold
            // its fields, read by the import and written by the export tests.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id, contact_id, lookup, display_name, mimetype, data1, data2, data3, data7, data9)");
            // Holds the device owner's name that getUserName reads back in the export test.
            db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY, display_name)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id so callers such as addCall can read it back with
            // ContentUris.parseId.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(uri.getPathSegments().get(0), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(0), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Row count used to check what the app deleted from the device tables.
         */
        long count(String table) {
            return DatabaseUtils.queryNumEntries(db, table);
        }
    }

    DeviceProvider callLog, contacts;
    /**
     * Captured once per test so inserted dates and asserted times share the same base.
     */
    long now;

    @Before
    public void setUp() {
        // The sync task runs where it is started; its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registering under "call_log" makes Calls.CONTENT_URI, and so the app's call-log reads,
        // resolve to this provider.
        callLog = Robolectric.setupContentProvider(DeviceProvider.class, "call_log");
        now = System.currentTimeMillis();
    }

    @After
    public void resetExecutor() {
        // Restores the normal AsyncTask executor so the inline one set in setUp does not leak into
        // other tests.
        ShadowPausedAsyncTask.reset();
        callLog.db.close();
        if (contacts != null)
            contacts.db.close();
    }

    static void grant(String... permissions) {
        // Grants on the shadow application; tests call this before startMain so startup code
        // already sees the permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Returns a mutable ArrayList because asList is fixed-size and ContactInfo takes ArrayList
     * fields.
     */
    @SafeVarargs
    static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(asList(items));
    }

    static ContactDatabase db() {
        return ContactDatabase.getInstance();
    }

    /** Saves a new contact the way the contact form does: the group in kind, the cycle in priority. */
    static int saveContact(MainActivity main, int group, String family, String given, int cycle, String... numbers) {
        ContactStats stats = new ContactStats(-1, group, family, given, "", false, cycle);
        ArrayList<PhoneNumber> phones = new ArrayList<>();
        // Every number is saved as a new (-1) mobile entry; with -1 as both primary ids, the first
        // number stays first.
        for (String number : numbers)
            phones.add(new PhoneNumber(-1, -1, number, PhoneType.TYPE_MOBILE));
        db().saveContact(main, new ContactInfo(stats, phones, -1, new ArrayList<EmailAddress>(), -1, new ArrayList<Anniversary>()));
        return stats.id;
    }

    /**
     * Goes through the content resolver so the row lands in the registered call-log provider; the
     * returned row id lets a test change that call later.
     */
    long addCall(String number, int type, int duration, long date) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.TYPE, type);
        values.put(Calls.DURATION, duration);
        values.put(Calls.DATE, date);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(Calls.CONTENT_URI, values));
    }

    /**
     * syncCallLog runs inline under the overridden executor, and idle delivers the result posted
     * to the main looper.
     */
    static void sync() {
        CallLogSync.syncCallLog();
        idle();
    }

    @Test
    public void contactIsSavedLoadedEditedAndDeleted() {
        MainActivity main = startMain();
        ContactStats stats = new ContactStats(-1, 4, "Kim", "Minsu", "", false, WEEK_SECONDS);
        stats.organization = "ACME";
        Anniversary birthday = new Anniversary(-1, -1, -1, 0, AnniversaryType.TYPE_BIRTHDAY, null);
        birthday.setDate(1990, 5, 17);
        Anniversary wedding = new Anniversary(-1, -1, -1, 0, AnniversaryType.TYPE_ANNIVERSARY, null);
        wedding.setDate(2015, 10, 3);
        db().saveContact(main, new ContactInfo(stats,
                list(new PhoneNumber(-1, -1, "010-1111-2222", PhoneType.TYPE_MOBILE),
                        new PhoneNumber(-1, -1, "02-333-4444", PhoneType.TYPE_WORK)), -1,
                list(new EmailAddress(-1, -1, "minsu@home.kr"), new EmailAddress(-1, -1, "minsu@acme.com")), -1,
                list(birthday, wedding)));
        int cid = stats.id;

        ContactInfo loaded = db().loadContact(cid);
        ContactStats c = loaded.contact;
        // numberDigits is the first phone with its dashes removed, and priority holds the cycle
        // passed in as WEEK_SECONDS.
        assertEquals(asList(4, "Kim", "Minsu", "01011112222", "ACME", WEEK_SECONDS, 2),
                asList(c.kind, c.getName(), c.getPersonalName(), c.numberDigits, c.organization, c.priority, loaded.anniversaries.size()));
        assertEquals(asList("01011112222", "minsu@home.kr"), asList(db().getFirstPhoneNumber(cid), db().getFirstEmail(cid)));

        // Edit: the second number and e-mail are marked primary, the second event is deleted in the form.
        loaded.anniversaries.get(1).listIndex = -1;
        // Reusing cid makes saveContact update the stored contact instead of inserting a new one.
        ContactStats edited = new ContactStats(cid, 4, "Kim", "Minsu", "", false, WEEK_SECONDS);
        // Passing the second phone and e-mail ids as primary is what moves them to the front, as
        // the next assertion checks.
        db().saveContact(main, new ContactInfo(edited, loaded.phones, loaded.phones.get(1).id,
                loaded.emails, loaded.emails.get(1).id, loaded.anniversaries));
        assertEquals(asList("023334444", "minsu@acme.com"), asList(db().getFirstPhoneNumber(cid), db().getFirstEmail(cid)));
        ContactInfo again = db().loadContact(cid);
        // The event whose listIndex was set to -1 is gone, leaving only the 1990 birthday.
        assertEquals(asList(1, 1990), asList(again.anniversaries.size(), again.anniversaries.get(0).getYear()));

        // Deleting the contact also deletes its numbers, so the digit lookup below finds nothing.
        db().deleteContact(cid);
        assertNull(db().loadContact(cid));
        assertNull(db().findPhoneNumber("01011112222"));
    }

    @Test
    public void groupTreeIsBuiltRenamedReorderedAndDeleted() {
        MainActivity main = startMain();
        long friends = db().addGroup("Friends", 1, 2);
        long school = db().addGroup("School", friends, 2);
        long club = db().addGroup("Club", 1, 1);
        db().updateGroup(friends, "Pals", 5);
        db().swapGroupOrder(friends, club);
        db().loadGroups();
        CallCategory pals = CallCategory.findById((int) friends);
        // updateGroup set the new name and colour index 5; level 1 means one step below the root
        // group.
        assertEquals(asList("Pals", 5, 1), asList(pals.name, pals.colorIndex, pals.level));
        int palsIndex = CallCategory.indexOf((int) friends);
        // A child group is listed right after its parent in CallCategory.all.
        assertEquals(school, CallCategory.all.get(palsIndex + 1).id);
        assertTrue(CallCategory.indexOf((int) club) < palsIndex);

        int a = saveContact(main, (int) school, "Yoon", "A", 0, "010-1000-0001");
        int b = saveContact(main, 1, "Yoon", "B", 0, "010-1000-0002");
        ArrayList<ContactStats> list = new ArrayList<>();
        // Contact a is in School, not Friends, so the count of 1 shows the true flag also takes in
        // subgroups.
        db().loadContactsInGroup(friends, true, list, false);
        assertEquals(1, list.size());
        db().loadContactsInGroup(1, false, list, false);
        db().setContactsGroup(list, (int) school);
        // Contact a was already in School and b is moved there from group 1, giving 2.
        assertEquals(2, db().countContactsInGroup((int) school));

        // Deleting Friends removes School with it, and both contacts fall back to group 1.
        db().deleteGroup((int) friends);
        db().loadGroups();
        assertNull(CallCategory.findById((int) school));
        assertEquals(asList(1, 1), asList(db().loadContact(a).contact.kind, db().loadContact(b).contact.kind));
    }

    @Test
    public void hashtagsAreCountedAndRemovedEverywhere() {
        MainActivity main = startMain();
        int a = saveContact(main, 1, "Han", "A", 0, "010-2000-0001");
        int b = saveContact(main, 1, "Han", "B", 0, "010-2000-0002");
        db().updateHashtags(a, "golf,work");
        db().updateHashtags(b, "golf");
        // Adding "golf" and "Golf" still leaves a single GOLF entry, whose counts are both 2 from
        // contacts a and b.
        db().addHashtag("golf");
        db().addHashtag("Golf");
        ArrayList<CallStat> tags = new ArrayList<>();
        db().loadHashtagColors(tags);
        assertEquals(asList("GOLF", 2, 2), asList(tags.get(0).name, tags.get(0).counts[0], tags.get(0).counts[1]));
        ArrayList<ContactStats> found = new ArrayList<>();
        db().searchContactsByHashtag(found, "golf");
        assertEquals(2, found.size());

        // Removal also strips the tag from each contact's list: "golf,work" becomes "work" and
        // "golf" becomes empty.
        db().removeHashtag("golf");
        assertEquals(asList("work", ""), asList(db().loadContact(a).contact.getTags(), db().loadContact(b).contact.getTags()));
        db().loadHashtagColors(tags);
        assertEquals(asList(1, 0), asList(tags.size(), tags.get(0).counts[1]));
    }

    @Test
    public void overdueListHoldsContactsWhoseCycleRanOut() {
        MainActivity main = startMain();
        int late = saveContact(main, 1, "Seo", "Late", WEEK_SECONDS, "010-3000-0001");
        int fresh = saveContact(main, 1, "Seo", "Fresh", 30 * 86400, "010-3000-0002");
        saveContact(main, 1, "Seo", "None", 0, "010-3000-0003");
        db().updateLastCall(late, now - 9 * DAY);
        db().updateLastCall(fresh, now - 10 * DAY);
        ArrayList<ContactStats> due = new ArrayList<>();
        db().loadAlertContacts(due);
        assertEquals(asList(1, late), asList(due.size(), due.get(0).id));

        // With a 1-day cycle Fresh is 9 days overdue and comes first; its last call is also older
        // than Late's.
        db().setAlertCycle(fresh, 86400);
        db().loadAlertContacts(due);
        assertEquals(asList(fresh, late), asList(due.get(0).id, due.get(1).id));
        assertEquals(2, db().countContactsToAlert());
    }

    @Test
    public void upcomingListHoldsSolarLunarAndCustomEvents() {
        MainActivity main = startMain();
        int cid = saveContact(main, 1, "Jung", "Eun", 0, "010-4000-0001");
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DATE, 3);
        Anniversary birthday = new Anniversary(-1, -1, cid, 0, AnniversaryType.TYPE_BIRTHDAY, null);
        birthday.setDate(1980, soon.get(Calendar.MONTH) + 1, soon.get(Calendar.DAY_OF_MONTH));
        db().saveAnniversary(birthday);
        Anniversary lunar = new Anniversary(-1, -1, cid, 0, AnniversaryType.TYPE_OTHER, null);
        lunar.setDate(0, 4, 15);
        lunar.repeatType = 4;
        db().saveAnniversary(lunar);
        // Contact id 0 keeps Rent off every contact, so the contact below still has only its two
        // events.
        Anniversary rent = new Anniversary(-1, 0, 0, 0, AnniversaryType.TYPE_LINKAID, "Rent");
        rent.setDate(0, 1, 1);
        rent.repeatType = 1;
        int rentId = db().saveAnniversary(rent);

        ArrayList<ContactStats> upcoming = new ArrayList<>();
        // Each upcoming row keeps the days left in priority; 400 days is wide enough to reach the
        // yearly lunar date.
        db().loadUpcomingAnniversaries(main, upcoming, 400);
        assertEquals(3, upcoming.size());
        ContactStats solarRow = byType(upcoming, AnniversaryType.TYPE_BIRTHDAY);
        // The birthday was set 3 days after today, so its row carries 3 days in priority.
        assertEquals(asList(cid, 3), asList(solarRow.id, solarRow.priority));
        // A monthly event on the 1st is never more than 31 days away.
        assertTrue(byType(upcoming, AnniversaryType.TYPE_LINKAID).priority <= 31);
        ContactStats lunarRow = byType(upcoming, AnniversaryType.TYPE_OTHER);
        ChineseCalendar due = new ChineseCalendar();
        // Adds the row's days to now and reads the result as a Chinese date; ChineseCalendar
        // months are zero-based, so 3 is the fourth month, not a leap month.
        due.setTimeInMillis(now + lunarRow.priority * DAY);
        assertEquals(asList(3, 15, 0), asList(due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH), due.get(ChineseCalendar.IS_LEAP_MONTH)));

        assertEquals(2, db().loadContact(cid).anniversaries.size());
        ArrayList<Anniversary> events = new ArrayList<>();
        db().loadCustomEvents(events);
        assertEquals(asList(1, "Rent"), asList(events.size(), events.get(0).label));
        db().deleteAnniversary(main, rentId);
        db().loadCustomEvents(events);
        assertTrue(events.isEmpty());
    }

    /** The upcoming list keeps the event type in callForce. */
    static ContactStats byType(ArrayList<ContactStats> upcoming, Anniversary.AnniversaryType type) {
        // Returns the first row with that type code, or null if there is none.
        for (ContactStats row : upcoming)
            if (row.callForce == type.getCode())
                return row;
        return null;
    }

    @Test
    public void speedDialTakesTheFirstFreeSlot() {
        MainActivity main = startMain();
        int cid = saveContact(main, 1, "Kang", "Dal", 0, "010-5000-0001", "010-5000-0002", "010-5000-0003");
        ArrayList<PhoneNumber> phones = db().loadContact(cid).phones;
        assertTrue(db().assignSpeedDial(phones.get(0).id));
        assertTrue(db().assignSpeedDial(phones.get(1).id));
        assertFalse(db().assignSpeedDial(phones.get(0).id));
        // Freeing slot 0 lets phone 2 take it, so the list sorted by slot starts with phone 2 at
        // 0.
        db().setPhoneSdid(phones.get(0).id, -1);
        assertTrue(db().assignSpeedDial(phones.get(2).id));

        ArrayList<SpeedDial> dials = new ArrayList<>();
        db().loadSpeedDialList(dials);
        assertEquals(asList(2, phones.get(2).id, 0), asList(dials.size(), dials.get(0).phoneId, dials.get(0).sdid));
        // Lookup by slot returns the formatted number, while findPhoneNumber is keyed by bare
        // digits.
        assertEquals(LinkAidUtils.formatPhoneNumber("01050000002"), db().getNumberBySpeedDial(1));
        assertEquals(1, db().findPhoneNumber("01050000002").speedDialId);
    }

    @Test
    public void dialListHoldsSavedAndUnknownNumbers() {
        grant(READ_CALL_LOG);
        MainActivity main = startMain();
        int cid = saveContact(main, 4, "Oh", "Sun", 0, "010-6000-0001");
        addCall("010-6000-0001", Calls.OUTGOING_TYPE, 50, now - 2 * DAY);
        addCall("031-777-8888", Calls.INCOMING_TYPE, 20, now - DAY);
        sync();

        ArrayList<ContactSummary> list = new ArrayList<>();
        db().loadPhoneNumberList(list);
        db().loadUnknownCallNumbers(list);
        assertEquals(asList(2, cid, 4, "01060000001", -1, "0317778888"),
                asList(list.size(), list.get(0).id, list.get(0).category, list.get(0).label, list.get(1).id, list.get(1).label));
        assertEquals(cid, db().getContactIdByNumber("01060000001"));
        // The latest call (one day ago) is the unknown incoming one.
        CallLogSync.CallRecord last = db().getLastCallLog();
        assertEquals(asList("0317778888", Calls.INCOMING_TYPE), asList(last.number, last.type));
    }

    @Test
    public void reportsCountCallsContactsOrganizationsAndDomains() {
        grant(READ_CALL_LOG);
        MainActivity main = startMain();
        ContactStats stats = new ContactStats(-1, 5, "Bae", "Works", "", false, 0);
        stats.organization = "Acme";
        db().saveContact(main, new ContactInfo(stats, list(new PhoneNumber(-1, -1, "010-7000-0001", PhoneType.TYPE_WORK)), -1,
                list(new EmailAddress(-1, -1, "bae@acme.com")), -1, new ArrayList<Anniversary>()));
        int other = saveContact(main, 10, "Bae", "Office", 0, "010-7000-0002");
        addCall("010-7000-0001", Calls.OUTGOING_TYPE, 61, now - 60000);
        addCall("010-7000-0001", Calls.INCOMING_TYPE, 30, now - 120000);
        addCall("010-7000-0002", Calls.OUTGOING_TYPE, 200, now - 180000);
        addCall("031-000-1111", Calls.INCOMING_TYPE, 10, now - 240000);
        sync();

        ArrayList<ReportMonthlyFragment.MonthlyRow> months = new ArrayList<>();
        db().loadMonthlyCallStats(months, 0);
        // Twelve monthly rows, the current month first.
        assertEquals(asList(12, Calendar.getInstance().get(Calendar.MONTH) + 1, 60, 300),
                asList(months.size(), months.get(0).month, months.get(0).income, months.get(0).expense));

        ArrayList<ContactStats> top = new ArrayList<>();
        db().loadRankedContacts(1, 0, top);
        // Works ranks above Office with two calls against one, though Office has more seconds.
        assertEquals(asList(stats.id, other), asList(top.get(0).id, top.get(1).id));
        ArrayList<CallStat> keywords = new ArrayList<>();
        db().loadOrganizationColors(keywords);
        // Organization names are listed in upper case, and e-mail domains are taken from the
        // address after the @.
        assertEquals("ACME", keywords.get(0).name);
        db().loadEmailDomains(keywords);
        assertEquals("acme.com", keywords.get(0).name);

        // Both contacts are in the "works" group (5) or below it; the unknown caller counts under group 1.
        CallStat works = null, defaults = null;
        // counts is indexed by the call-log type constant, so OUTGOING_TYPE reads outgoing
        // seconds.
        for (CallStat stat : db().getCallColorsSince(7)) {
            if (stat.id == 5) works = stat;
            if (stat.id == 1) defaults = stat;
        }
        assertEquals(asList(261, 30, 10), asList(works.counts[Calls.OUTGOING_TYPE], works.counts[Calls.INCOMING_TYPE], defaults.counts[Calls.INCOMING_TYPE]));
        int contacts = 0;
        for (CallStat stat : db().getContactColors())
            if (stat.id == 5) contacts = stat.counts[0] + stat.counts[1] + stat.counts[2] + stat.counts[3];
        assertEquals(2, contacts);
    }

    @Test
    public void reportTabSyncsTheCallLogCountsCallsBacksUpAndDeletesOneEntry() {
        grant(READ_CALL_LOG, WRITE_CALL_LOG, WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SharedPreferences prefs = context().getSharedPreferences("pref", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("AutoBackup", true).apply();
        MainActivity main = startMain();
        int cid = saveContact(main, 4, "Kim", "Minsu", 0, "010-1234-5678");
        addCall("010-1234-5678", Calls.INCOMING_TYPE, 120, now - 2 * DAY);
        addCall("02-555-0100", Calls.OUTGOING_TYPE, 30, now - DAY);
        addCall("", Calls.MISSED_TYPE, 0, now - 60000);

        main.tabHost.setCurrentTab(MainActivity.TabId.REPORT.getIndex());
        idle();

        Fragment report = main.getSupportFragmentManager().findFragmentByTag("report").getChildFragmentManager().findFragmentByTag("ReportFragment");
        RecyclerView rows = report.getView().findViewById(R.id.callLogList);
        // The adapter holds the three synced calls plus one loading row.
        assertEquals(4, rows.getAdapter().getItemCount());  // three calls and the loading row
        ArrayList<CallLogSync.CallRecord> page = new ArrayList<>();
        db().loadCallLogPage(page, 1);
        // The page is newest first: the missed call with an empty number is at 0, and the
        // contact's two-day-old call is at 2.
        assertEquals("", page.get(0).number);
        assertEquals(cid, page.get(2).cid);
        ContactStats stats = db().loadContact(cid).contact;
        // The sync counted the one incoming call, its 120 seconds and its date on the contact.
        assertEquals(asList(1, 120, now - 2 * DAY), asList(stats.incomingCount, stats.recentIncomingDuration, stats.lastCallTime));
        assertTrue(prefs.getLong("LastBackupTime", 0) > 0);
        assertEquals(1, LinkAidUtils.getBackupFolder().listFiles().length);

        // Deletes the call dated one day ago from both the device log and the local copy, leaving
        // 2 in each.
        CallLogSync.deleteCallLog(now - DAY);
        assertEquals(2, callLog.count("calls"));
        db().loadCallLogPage(page = new ArrayList<>(), 1);
        assertEquals(2, page.size());
    }

    @Test
    public void autoBackupThatCannotRunIsTriedAgainNextTime() {
        grant(READ_CALL_LOG);
        SharedPreferences prefs = context().getSharedPreferences("pref", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("AutoBackup", true).apply();
        startMain();
        sync();
        assertEquals(0, prefs.getLong("LastBackupTime", 0));
    }

    @Test
    public void callsLeavingTheNinetyDayWindowAreTakenOutOfTheRecentCountsOnce() {
        grant(READ_CALL_LOG);
        MainActivity main = startMain();
        int cid = saveContact(main, 1, "Lee", "Jin", 0, "010-7777-8888");
        // Different formats of the same digits still match the contact, so both calls count: 60 +
        // 30 = 90 seconds.
        long old = addCall("(010) 7777-8888", Calls.INCOMING_TYPE, 60, now - 89 * DAY);
        addCall("010 7777 8888", Calls.INCOMING_TYPE, 30, now - 10 * DAY);
        sync();
        assertEquals(90, db().loadContact(cid).contact.recentIncomingDuration);

        // Two days on: the first call is 91 days old, and the last sync was two days ago.
        ContentValues values = new ContentValues();
        values.put(Calls.DATE, now - 91 * DAY);
        context().getContentResolver().update(Calls.CONTENT_URI, values, Calls._ID + "=" + old, null);
        // Setting the last-sync time two days back makes the next sync check the calls that
        // crossed the 90-day line since then.
        db().setSetting("CallLogLUT2", null, now - 2 * DAY);
        sync();
        // A second sync must not take the 60 seconds off again; the result stays 30, not -30.
        sync();
        assertEquals(30, db().loadContact(cid).contact.recentIncomingDuration);
    }

    @Test
    public void reminderAlarmsFireForContactsWhoseCycleRanOut() {
        grant(READ_CALL_LOG);
        MainActivity main = startMain();
        int late = saveContact(main, 1, "Park", "Ara", WEEK_SECONDS, "010-1000-2000");
        saveContact(main, 1, "Choi", "Bo", 30 * 86400, "010-3000-4000");
        addCall("010-1000-2000", Calls.OUTGOING_TYPE, 60, now - 10 * DAY);
        addCall("010-3000-4000", Calls.OUTGOING_TYPE, 60, now - 10 * DAY + 1000);
        sync();

        ShadowAlarmManager alarms = shadowOf(context().getSystemService(AlarmManager.class));
        // One alarm is scheduled per contact with a cycle, and the earliest fires at last call + 7
        // days = now - 3 days.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(now - 3 * DAY, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // The list is copied first because firing an alarm changes the scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms()))
            alarms.fireAlarm(alarm);
        idle();

        List<Notification> shown = shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications();
        // Firing both alarms shows a notification only for the contact whose cycle ran out.
        assertEquals(1, shown.size());
        assertEquals(db().loadContact(late).contact.getDisplayName(), shadowOf(shown.get(0)).getContentTitle());
    }

    @Test
    public void backupFileIsRestoredOverTheDatabase() {
        grant(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = startMain();
        int kept = saveContact(main, 1, "Moon", "Kept", 0, "010-8000-0001");
        assertTrue(main.backupDatabase(false));
        int later = saveContact(main, 1, "Moon", "Later", 0, "010-8000-0002");

        // Restoring replaces the whole database: the contact saved before the backup returns, the
        // later one is gone, and the groups are loaded again.
        assertTrue(main.restoreDatabase(LinkAidUtils.getBackupFolder().listFiles()[0]));
        assertEquals("Kept", db().loadContact(kept).contact.getPersonalName());
        assertNull(db().loadContact(later));
        assertTrue(CallCategory.all.size() > 0);
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper each time so
     * background work can post its result; it fails if the condition never holds.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Every row belongs to contact 7, raw contact 70, lookup key lk7; data2 goes through
     * String.valueOf, so a null becomes the text "null".
     */
    void addData(String mimeType, String data1, Object data2, String data3) {
        ContentValues values = new ContentValues();
        values.put("contact_id", 7);
        values.put("raw_contact_id", 70);
        values.put("lookup", "lk7");
        values.put("display_name", "Minsu Kim");
        values.put("mimetype", mimeType);
        values.put("data1", data1);
        values.put("data2", String.valueOf(data2));
        values.put("data3", data3);
        contacts.db.insert("data", null, values);
    }

    @Test
    public void androidContactsAreImportedWhenTheAppStarts() throws Exception {
        contacts = Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        // For a structured name, data2 is the given name and data3 the family name.
        addData(StructuredName.CONTENT_ITEM_TYPE, "Minsu Kim", "Minsu", "Kim");
        addData(Phone.CONTENT_ITEM_TYPE, "010-2222-3333", Phone.TYPE_WORK, null);
        addData(Email.CONTENT_ITEM_TYPE, "minsu@acme.com", Email.TYPE_WORK, null);
        addData(Event.CONTENT_ITEM_TYPE, "1990-05-17", Event.TYPE_BIRTHDAY, null);
        addData(Organization.CONTENT_ITEM_TYPE, "ACME", Organization.TYPE_WORK, null);
        grant(READ_CONTACTS, WRITE_CONTACTS);
        // The flag makes startup import Android contacts, and the import clears it when done,
        // which waitFor watches for.
        MainActivity.shouldUpdateContacts = true;
        MainActivity main = startMain();
        waitFor(() -> !MainActivity.shouldUpdateContacts);

        assertEquals(View.GONE, main.findViewById(R.id.progressLayout).getVisibility());
        ContactInfo imported = db().loadContact(db().getContactIdByNumber("01022223333"));
        ContactStats c = imported.contact;
        // An imported contact goes into group 1 and keeps its raw contact id (70) in aid.
        assertEquals(asList(1, "Kim", "Minsu", "ACME", 70), asList(c.kind, c.getName(), c.getPersonalName(), c.organization, c.aid));
        Anniversary birthday = imported.anniversaries.get(0);
        assertEquals(asList(PhoneType.TYPE_WORK, "minsu@acme.com", AnniversaryType.TYPE_BIRTHDAY, 1990, 5, 17),
                asList(imported.phones.get(0).type, imported.emails.get(0).address, birthday.type, birthday.getYear(), birthday.getMonth(), birthday.getDay()));

        // A second sync finds the contact by its lookup key.
        MainActivity.shouldUpdateContacts = true;
        ContactPhoto.syncContacts(main);
        waitFor(() -> !MainActivity.shouldUpdateContacts);
        assertEquals(1, db().countContacts());
    }

    @Test
    public void savedContactsAreWrittenToAndroidContactsAndRemovedThere() {
        contacts = Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        contacts.db.execSQL("INSERT INTO profile (display_name) VALUES ('Owner')");
        // Turned off so startup does not import from the provider this test writes to.
        MainActivity.shouldUpdateContacts = false;
        grant(WRITE_CONTACTS);
        MainActivity main = startMain();
        int cid = saveContact(main, 1, "Kim", "Minsu", 0, "010-2222-3333");
        ContactInfo saved = db().loadContact(cid);
        // Saving writes a raw contact whose id is kept in aid, with given and family name in data2
        // and data3.
        assertEquals("Minsu/Kim", DatabaseUtils.stringForQuery(contacts.db, "SELECT data2 || '/' || data3 FROM data WHERE mimetype=? AND raw_contact_id=" + saved.contact.aid, new String[]{StructuredName.CONTENT_ITEM_TYPE}));
        assertEquals("010-2222-3333", DatabaseUtils.stringForQuery(contacts.db, "SELECT data1 FROM data WHERE _id=" + saved.phones.get(0).aid, null));

        // Without the permission an added e-mail waits for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_CONTACTS);
        saved.emails = list(new EmailAddress(-1, -1, "minsu@acme.com"));
        db().saveContact(main, saved);
        // Without WRITE_CONTACTS, adding the e-mail asks for the permission with request code 203;
        // the grant callback then writes it.
        ContactPhoto.addEmail(main, cid);
        assertEquals(203, shadowOf(main).getLastRequestedPermission().requestCode);
        grant(WRITE_CONTACTS);
        main.onRequestPermissionsResult(203, new String[]{WRITE_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("minsu@acme.com", DatabaseUtils.stringForQuery(contacts.db, "SELECT data1 FROM data WHERE _id=" + db().loadContact(cid).emails.get(0).aid, null));

        // Deleting a number locally also deletes its data row in Android contacts.
        db().deletePhoneNumber(main, saved.phones.get(0).id);
        assertEquals(0, DatabaseUtils.queryNumEntries(contacts.db, "data", "mimetype=?", new String[]{Phone.CONTENT_ITEM_TYPE}));
        ContactPhoto.deleteAndroidContact(main, saved.contact.aid);
        assertEquals(0, contacts.count("raw_contacts"));
        // The owner name is read from the profile row inserted at the start.
        assertEquals("Owner", ContactPhoto.getUserName());
    }

    @Test
    public void settingsAreStoredAndClearedByKey() {
        startMain();
        // The schema version is stored as a setting when the database is created.
        assertEquals(6, db().getSettingLong("DB_VER", 0));
        db().setSetting("HomeListLUT", null, 1234L);
        assertEquals(1234L, db().getSettingLong("HomeListLUT", 0));
        // An empty string clears the key, so the caller's default (-1) comes back.
        db().setSetting("HomeListLUT", "", 0);
        assertEquals(-1L, db().getSettingLong("HomeListLUT", -1));
    }
}
