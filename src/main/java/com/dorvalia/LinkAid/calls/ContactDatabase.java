/*
 * Keeps the app's contact and call data in one SQLite file, main_db.linkaid, which ensureOpen
 * opens lazily and getInstance shares as one object. openDatabase creates the schema: CONTACT with
 * its per-contact call counters and primary pid/eid links, the PHONE_NUMBERS, EMAILS and
 * ANNIVERSARY child tables, CONTACT_GROUP with the CONTACT_GROUP_TP closure table of
 * ancestor/descendant/distance rows, CALLLOGS, HASHTAGS and SETTINGS. Writers such as saveContact,
 * addCallLog and the delete methods keep those links and counters in step across tables. Loaders
 * turn query rows into ContactStats, ContactSummary and CallStat lists. Batched writes are wrapped
 * in beginTransaction and endTransaction, and endTransaction always commits.
 */
package com.dorvalia.LinkAid.calls;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;

import com.dorvalia.LinkAid.MainActivity;
import com.dorvalia.LinkAid.MyApplication;
import com.dorvalia.LinkAid.ReportMonthlyFragment;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.ibm.icu.util.ChineseCalendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class ContactDatabase {

    /**
     * Used to find the files directory when ensureOpen builds the database path; getInstance
     * passes MyApplication.getInstance() here.
     */
    private Context context;

    /**
     * Shared SELECT for the list loaders. buildContact reads its sixteen columns by position, so
     * adding, removing or reordering a column here must be mirrored there. The LEFT JOIN on c.pid
     * brings in the formatted primary number, which is null when the contact has no primary phone.
     */
    private String contactSelectSql = "SELECT c.cid, c.aid, c.gid, c.f_name, c.p_name, c.phonetic_f, c.phonetic_p, p.number_f, c.stealth, c.alert_cycle, c.organization, c.hashtag, c.callforce, c.last_call, c.calltime_ri, c.calltime_ro FROM CONTACT c LEFT JOIN PHONE_NUMBERS p ON c.pid=p.pid";
    /**
     * Set once by getInstance and returned by it afterwards.
     */
    private static ContactDatabase instance = null;
    /**
     * Null until openDatabase runs, and null again after close. Only the constructor and
     * beginTransaction reopen it through ensureOpen; the other methods use it as it is.
     */
    private SQLiteDatabase database;

    /**
     * Builds the contact's email list with the entry whose eid equals pid (the stored primary)
     * moved to the front. Returns null, not an empty list, when the contact has no emails, so
     * callers must check for null before indexing.
     */
    private ArrayList<EmailAddress> loadEmails(final int cid, final int pid) {

        final ArrayList<EmailAddress> l = new ArrayList<EmailAddress>();

        // With a null projection the columns come in table order eid, aid, cid, email, which is
        // why the address is read from index 3 below.
        final Cursor cursor = database.query("EMAILS", null, "cid=" + cid, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                int id, aid;
                String address;

                while (cursor.moveToNext()) {

                    id = cursor.getInt(0);
                    aid = cursor.getInt(1);
                    address = cursor.getString(3);
                    final EmailAddress email = new EmailAddress(id, aid, address);
                    // The primary entry is put at index 0. saveContact falls back to index 0 when no
                    // entry is marked primary, so this order has to be kept.
                    if (id == pid)
                        l.add(0, email);
                    else
                        l.add(email);

                }
                cursor.close();
                return l;
            } else {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same pattern as loadEmails, for PHONE_NUMBERS. The row whose pid matches the stored primary
     * goes to index 0, the other rows keep query order, and a contact without numbers gives null.
     * PhoneNumber receives the formatted number_f, not the digits-only number column.
     */
    private ArrayList<PhoneNumber> loadPhoneNumbers(final int cid, final int pid) {

        final Cursor cursor = database.query("PHONE_NUMBERS", new String[]{"pid", "aid", "number_f", "type"}, "cid=" + cid, null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                int id, aid, type;
                String number;

                final ArrayList<PhoneNumber> l = new ArrayList<PhoneNumber>();

                while (cursor.moveToNext()) {

                    id = cursor.getInt(0);
                    aid = cursor.getInt(1);
                    number = cursor.getString(2);
                    type = cursor.getInt(3);
                    final PhoneNumber phone = new PhoneNumber(id, aid, number, PhoneNumber.PhoneType.fromCode(type));
                    if (id == pid)
                        l.add(0, phone);
                    else
                        l.add(phone);

                }
                cursor.close();
                return l;
            } else {
                cursor.close();
            }
        }
        return null;
    }

    private ArrayList<Anniversary> loadAnniversaries(final int cid) {

        // Type 99 marks contact-free custom events (see loadCustomEvents and the version 4
        // upgrade), so this filter keeps them out of a contact's own list. The stored rep_type is
        // copied onto each object after construction.
        final Cursor cursor = database.query("ANNIVERSARY", new String[]{"id", "aid", "date", "rep_type", "type", "label"}, "cid=" + cid + " AND type<99", null, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                int id, aid, date, repType, type;
                String label;

                final ArrayList<Anniversary> l = new ArrayList<Anniversary>();

                while (cursor.moveToNext()) {

                    id = cursor.getInt(0);
                    aid = cursor.getInt(1);
                    date = cursor.getInt(2);
                    repType = cursor.getInt(3);
                    type = cursor.getInt(4);
                    label = cursor.getString(5);
                    final Anniversary an = new Anniversary(id, aid, cid, date, Anniversary.AnniversaryType.fromCode(type), label);
                    an.repeatType = repType;
                    l.add(an);

                }
                cursor.close();
                return l;
            } else {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Opens main_db.linkaid in the app's files directory when no handle is held. openDatabase
     * creates any missing tables, so a first run starts from an empty schema.
     */
    private void ensureOpen() {
        if (database == null) {
            this.openDatabase(context.getFilesDir().getPath() + "/main_db.linkaid");
        }
    }

    /**
     * Refreshes the cached nexttime of repeating anniversaries, so loadUpcomingAnniversaries can
     * filter by a plain time range. Rows that saveAnniversary stored with nexttime 0 count as
     * already passed and are filled in by the next call. Each result is set to 23:59:00 local time
     * on the target day.
     */
    private void updateAnniversaryNextTimes() {
        // Recompute next times that have already passed
        final long millis = System.currentTimeMillis();
        // rep_type 3 and 6 are fixed one-off dates whose nexttime saveAnniversary sets once, so
        // they are never moved forward here.
        final Cursor cursor = database.query("ANNIVERSARY", new String[]{"id", "date", "rep_type"}, "nexttime<" + millis + " AND (rep_type != 3 AND rep_type != 6)", null, null, null, null);
        if (cursor != null) {
            int id, repType, date, month, day;
            Calendar c;
            ChineseCalendar lc;
            while (cursor.moveToNext()) {
                id = cursor.getInt(0);
                date = cursor.getInt(1);
                repType = cursor.getInt(2);

                // date packs year*961 + month*31 + (day-1), with month 0-based like
                // Calendar.MONTH. For example, date 1000 gives month (1000%961)/31 = 39/31 = 1 and
                // day 39%31+1 = 9. The year part is ignored by every repeat type below.
                month = (date % 961) / 31;
                day = (date % 31) + 1;
                // Starts from today at 23:59:00, so an event on today's date still counts as
                // upcoming until the end of the day. A rep_type not handled by the switch keeps
                // this value.
                c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 0);
                switch (repType) {
                    case 1:  // Monthly
                        // Example: for day 10 when today is the 15th, this month's 10th has
                        // passed, so one month is added. When today is the 5th, the 10th of this
                        // month is kept.
                        c.set(Calendar.DAY_OF_MONTH, day);
                        if (c.getTimeInMillis() < millis) {
                            c.add(Calendar.MONTH, 1);
                        }
                        break;
                    case 4:  // Yearly, in the alternate calendar
                        lc = new ChineseCalendar();
                        // Yearly in ChineseCalendar: LinkAidUtils.setDateFields receives the
                        // current Gregorian year with the stored 1-based month and the day. The
                        // time is set to 23:59:00, and if that moment has passed, one year is
                        // added in that calendar before the value is copied back to c.
                        LinkAidUtils.setDateFields(lc, c.get(Calendar.YEAR), month + 1, day);
                        lc.set(Calendar.HOUR_OF_DAY, 23);
                        lc.set(Calendar.MINUTE, 59);
                        lc.set(Calendar.SECOND, 0);

                        if (lc.getTimeInMillis() < millis) lc.add(Calendar.YEAR, 1);

                        c.setTimeInMillis(lc.getTimeInMillis());
                        break;
                    case 5:  // Monthly, in the alternate calendar
                        // Converts today to ChineseCalendar through
                        // LinkAidUtils.createDateFromMillis and sets the stored day in that
                        // calendar's current month. When the result has already passed, one month
                        // is added in that calendar.
                        lc = LinkAidUtils.createDateFromMillis(c.getTimeInMillis());
                        lc.set(Calendar.DATE, day);
                        lc.set(Calendar.HOUR_OF_DAY, 23);
                        lc.set(Calendar.MINUTE, 59);
                        lc.set(Calendar.SECOND, 0);

                        if (lc.getTimeInMillis() < millis) lc.add(Calendar.MONTH, 1);

                        c.setTimeInMillis(lc.getTimeInMillis());
                        break;
                    case 2:  // Weekly
                        final int weekday = (date % 7);
                        // date%7 is compared with Calendar.DAY_OF_WEEK, which runs from 1 to 7.
                        // Stored 3 with DAY_OF_WEEK 5 gives (3-5+8)%7 = 6 days ahead; stored 4
                        // with DAY_OF_WEEK 5 gives 0, meaning today. The offset is never negative,
                        // so the result never falls before today.
                        c.add(Calendar.DATE, (weekday - c.get(Calendar.DAY_OF_WEEK) + 8) % 7);
                        break;
                    case 0:  // Yearly
                        // Yearly: month and day come from the packed date, and the date moves to
                        // next year when this year's occurrence is already over.
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, day);

                        if (c.getTimeInMillis() < millis)
                            c.add(Calendar.YEAR, 1);
                }

                // Save updated next time
                final ContentValues values = new ContentValues();
                // Written back row by row while the cursor is still open, keyed by the anniversary
                // id.
                values.put("nexttime", c.getTimeInMillis());
                database.update("ANNIVERSARY", values, "id=" + id, null);
            }

            cursor.close();
        }
    }

    /**
     * Maps one row of contactSelectSql to a ContactStats by column position, advancing index after
     * each read, so these reads must stay in the SELECT's order. Returns null only for a null
     * cursor, and callers add the result to their lists as is.
     */
    private ContactStats buildContact(final Cursor cursor) {
        if (cursor != null) {
            int index = 0;
            final int cid = cursor.getInt(index++);
            final int aid = cursor.getInt(index++);
            final int gid = cursor.getInt(index++);
            final String firstName = cursor.getString(index++);
            final String lastName = cursor.getString(index++);
            final String firstPhonetic = cursor.getString(index++);
            final String lastPhonetic = cursor.getString(index++);
            final String number = cursor.getString(index++);
            final boolean stealth = cursor.getInt(index++) != 0;
            final int alertCycle = cursor.getInt(index++);
            final ContactStats stats = new ContactStats(cid, gid, firstName, lastName, number, stealth, alertCycle);
            // The constructor receives f_name and p_name as names, and firstName and lastName are
            // then set from the phonetic columns, as in loadContact.
            stats.firstName = firstPhonetic;
            stats.lastName = lastPhonetic;
            stats.aid = aid;
            stats.organization = cursor.getString(index++);
            stats.setTags(cursor.getString(index++));
            stats.callForce = cursor.getInt(index++);
            stats.lastCallTime = cursor.getLong(index++);
            // Negative stored durations are clamped to 0 before they reach the stats.
            stats.recentIncomingDuration = Math.max(cursor.getInt(index++), 0);
            stats.recentOutgoingDuration = Math.max(cursor.getInt(index), 0);

            return stats;
        }
        return null;
    }

    /**
     * Returns the contact's gid, or 0 when the cid has no row. getCallColorsSince skips a call
     * when this returns 0.
     */
    private int getGroupIdOfContact(final int cid) {
        int gid = 0;
        Cursor cursor = database.query("CONTACT", new String[]{"gid"}, "cid=" + cid, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                gid = cursor.getInt(0);
            }
            cursor.close();
        }
        return gid;
    }

    /**
     * Ignores non-positive ids and times, so 0 can be passed for an unknown value without touching
     * the table.
     */
    public void updateLastCall(final int cid, final long t) {
        if (cid < 1 || t < 1) return;

        final ContentValues values = new ContentValues();
        values.put("last_call", t);

        database.update("CONTACT", values, "cid=" + cid, null);
    }

    /**
     * This setter and the three after it write aid into one row found by that table's own primary
     * key. Unlike the ByEmail, ByNumber and ByDate variants, they do not check the owning cid.
     */
    void updateContactAid(final int cid, final int aid) {
        final ContentValues values = new ContentValues();
        values.put("aid", aid);

        database.update("CONTACT", values, "cid=" + cid, null);
    }

    void updateEmailAid(final int eid, final int aid) {
        final ContentValues values = new ContentValues();
        values.put("aid", aid);

        database.update("EMAILS", values, "eid=" + eid, null);
    }

    void updatePhoneAid(final int pid, final int aid) {
        final ContentValues values = new ContentValues();
        values.put("aid", aid);

        database.update("PHONE_NUMBERS", values, "pid=" + pid, null);
    }

    void updateAnniversaryAid(final int id, final int aid) {
        final ContentValues values = new ContentValues();
        values.put("aid", aid);

        database.update("ANNIVERSARY", values, "id=" + id, null);
    }

    /**
     * Matches the exact stored address within one contact. The update count is only logged, so the
     * caller gets no signal on a miss.
     */
    void updateEmailAidWithEmail(final int cid, final String email, final int aid) {
        final ContentValues values = new ContentValues();
        values.put("aid", aid);

        int ret = database.update("EMAILS", values, "cid=? AND email=?", new String[]{Integer.toString(cid), email});
        Log.d("LinkAid", "updateEmailAidWithEmail:" + cid + "/" + email + "/" + ret);
    }

    /**
     * The number column holds the digits-only form that saveContact writes, so number must already
     * be stripped for this to match.
     */
    void updatePhoneAidByNumber(final int cid, final String number, final int aid) {
        final ContentValues values = new ContentValues();
        values.put("aid", aid);

        int ret = database.update("PHONE_NUMBERS", values, "cid=? AND number=?", new String[]{Integer.toString(cid), number});
        Log.d("LinkAid", "updatePhoneAidWithNumber:" + cid + "/" + number + "/" + ret);
    }

    /**
     * Matches the whole packed date value, so the same day stored with a different year part is
     * not updated.
     */
    void updateAnniversaryAidByDate(final int cid, final int date, final int aid) {
        final ContentValues values = new ContentValues();
        values.put("aid", aid);

        int ret = database.update("ANNIVERSARY", values, "cid=" + cid + " AND date=" + date, null);
        Log.d("LinkAid", "updateEventAidWithDate:" + cid + "/" + date + "/" + ret);
    }

    /**
     * Clears aid in all four tables, leaving every other column and the rows themselves in place.
     */
    void resetAids() {
        final ContentValues values = new ContentValues();
        values.put("aid", 0);

        database.update("CONTACT", values, null, null);
        database.update("PHONE_NUMBERS", values, null, null);
        database.update("EMAILS", values, null, null);
        database.update("ANNIVERSARY", values, null, null);
    }

    /**
     * Sets aid on every CONTACT row with this lookup key and returns the cid of the first such
     * row. Returns 0 when no row was updated, or when the follow-up lookup finds nothing.
     */
    int updateContactAidByLookupKey(final String lookupKey, final int aid) {
        final ContentValues values = new ContentValues();
        values.put("aid", aid);

        if (database.update("CONTACT", values, "lkey=?", new String[]{lookupKey}) > 0)
        {
            int cid = 0;
            Cursor cursor = database.query("CONTACT", new String[]{"cid"}, "lkey=?", new String[]{lookupKey}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cid = cursor.getInt(0);
                }
                cursor.close();
            }
            return cid;
        }
        return 0;
    }

    /**
     * Fills cid and a joined name into r when the number's digits equal a stored number column.
     * When several phones match, the first row the query returns wins. r is left as it was for an
     * empty number or no match.
     */
    public void fillCallLogContact(final String number, final CallLogSync.CallRecord r) {
        if (TextUtils.isEmpty(number)) return;

        final String digits = LinkAidUtils.digitsOnly(number);

        final Cursor cursor = database.rawQuery("SELECT c.cid, c.f_name, c.p_name FROM PHONE_NUMBERS p JOIN CONTACT c ON p.cid=c.cid WHERE p.number=?", new String[]{digits});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                r.cid = cursor.getInt(0);
                r.name = LinkAidUtils.joinName(cursor.getString(1), cursor.getString(2), true);
            }
            cursor.close();
        }
    }

    /**
     * Deletes one email row and, when that row carried a positive aid, passes the aid to
     * ContactPhoto.deleteDataRow. If the deleted email was the contact's primary, CONTACT.eid is
     * repointed to another remaining email, or to -1.
     */
    public void deleteEmail(final Activity activity, final int eid) {

        int aid = -1, cid = -1;
        // aid and cid are read first because the row is gone after the delete. With no matching
        // eid both stay -1, and the later CONTACT lookup then finds no row.
        Cursor cursor = database.query("EMAILS", new String[]{"aid", "cid"}, "eid=" + eid, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                aid = cursor.getInt(0);
                cid = cursor.getInt(1);
            }
            cursor.close();
        }
        database.delete("EMAILS", "eid=" + eid, null);
        if (aid > 0) ContactPhoto.deleteDataRow(activity, aid);

        // Check if this item is the contact's email
        cursor = database.query("CONTACT", new String[]{"eid"}, "cid=" + cid, null, null, null, null);
        int currentEid = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                currentEid = cursor.getInt(0);
            }
            cursor.close();
        }

        if (currentEid == eid) {
            int newId = -1;
            // Takes any one remaining email of the contact (LIMIT 1, no ordering). With none left,
            // newId stays -1, which loadContact treats as no primary.
            cursor = database.query("EMAILS", new String[]{"eid"}, "cid=" + cid, null, null, null, null, "1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    newId = cursor.getInt(0);
                }
                cursor.close();
            }
            final ContentValues values = new ContentValues();
            values.put("eid", newId);
            database.update("CONTACT", values, "cid=" + cid, null);
        }
    }

    /**
     * Mirror of deleteEmail for PHONE_NUMBERS. It reads aid and cid before deleting, passes a
     * positive aid to ContactPhoto.deleteDataRow, and moves CONTACT.pid to some remaining number,
     * or to -1, when the deleted number was primary.
     */
    public void deletePhoneNumber(final Activity activity, final int pid) {

        int aid = -1, cid = -1;
        Cursor cursor = database.query("PHONE_NUMBERS", new String[]{"aid", "cid"}, "pid=" + pid, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                aid = cursor.getInt(0);
                cid = cursor.getInt(1);
            }
            cursor.close();
        }
        database.delete("PHONE_NUMBERS", "pid=" + pid, null);
        if (aid > 0) ContactPhoto.deleteDataRow(activity, aid);

        // Check if this item is the contact's phone number
        cursor = database.query("CONTACT", new String[]{"pid"}, "cid=" + cid, null, null, null, null);
        int currentPid = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                currentPid = cursor.getInt(0);
            }
            cursor.close();
        }

        if (currentPid == pid) {
            int newId = -1;
            cursor = database.query("PHONE_NUMBERS", new String[]{"pid"}, "cid=" + cid, null, null, null, null, "1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    newId = cursor.getInt(0);
                }
                cursor.close();
            }
            final ContentValues values = new ContentValues();
            values.put("pid", newId);
            database.update("CONTACT", values, "cid=" + cid, null);
        }
    }

    /**
     * Deletes one anniversary row and passes its aid to ContactPhoto.deleteDataRow when the aid is
     * positive. The aid is read before the row disappears.
     */
    public void deleteAnniversary(final Activity activity, final int id) {
        int aid = -1;
        Cursor cursor = database.query("ANNIVERSARY", new String[]{"aid"}, "id=" + id, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                aid = cursor.getInt(0);
            }
            cursor.close();
        }
        database.delete("ANNIVERSARY", "id=" + id, null);
        if (aid > 0) ContactPhoto.deleteDataRow(activity, aid);
    }

    /**
     * Child rows are deleted before the CONTACT row. Call logs are kept with cid 0, which
     * getCallColorsSince counts under group 1.
     */
    public void deleteContact(final int cid) {
        final String where = "cid=" + cid;
        database.delete("ANNIVERSARY", where, null);
        database.delete("EMAILS", where, null);
        database.delete("PHONE_NUMBERS", where, null);
        database.delete("CONTACT", where, null);

        // Keep the call logs, unlinked
        final ContentValues values = new ContentValues();
        values.put("cid", 0);
        database.update("CALLLOGS", values, where, null);
    }

    /**
     * Group 0 and negative ids are ignored. The contacts of gid and of every descendant move to
     * gid's parent (0 when gid has no row), and then those groups and their closure rows are
     * removed.
     */
    public void deleteGroup(final int gid) {
        if (gid > 0) {
            int parent = 0;
            final Cursor cursor = database.query("CONTACT_GROUP", new String[]{"parent"}, "gid=" + gid, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    parent = cursor.getInt(0);
                }
                cursor.close();
            }

            // Move contacts of the group and its subgroups to the parent, then drop the groups
            database.execSQL("UPDATE CONTACT SET gid='" + parent + "' WHERE gid in (SELECT c FROM CONTACT_GROUP_TP WHERE p='" + gid + "')");
            // The closure rows must be deleted last, because this statement and the one before it
            // find descendants through CONTACT_GROUP_TP. The final delete removes every row whose
            // descendant c is in the subtree, including the links to ancestors above gid.
            database.execSQL("DELETE FROM CONTACT_GROUP WHERE gid in (SELECT c FROM CONTACT_GROUP_TP WHERE p='" + gid + "')");
            database.execSQL("DELETE FROM CONTACT_GROUP_TP WHERE c in (SELECT c FROM CONTACT_GROUP_TP WHERE p='" + gid + "')");
        }
    }

    /**
     * Returns the address of the contact's primary email (CONTACT.eid), or null when the contact,
     * its eid or that email row is missing.
     */
    public String getFirstEmail(final int cid) {
        String ret = null;
        Cursor cursor = database.rawQuery("SELECT email FROM EMAILS WHERE eid IN (SELECT eid FROM CONTACT WHERE cid=" + cid + ")", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getString(0);
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Returns the digits-only number of the contact's primary phone (CONTACT.pid), or null when
     * none is linked.
     */
    public String getFirstPhoneNumber(final int cid) {
        String ret = null;
        Cursor cursor = database.rawQuery("SELECT number FROM PHONE_NUMBERS WHERE pid IN (SELECT pid FROM CONTACT WHERE cid=" + cid + ")", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getString(0);
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Returns a record for the newest CALLLOGS row, with the contact's name filled in, or the raw
     * number as the name when no contact matches. With an empty log the record keeps its default
     * field values.
     */
    public CallLogSync.CallRecord getLastCallLog() {
        final CallLogSync.CallRecord r = new CallLogSync.CallRecord();

        final Cursor cursor = database.query("CALLLOGS", new String[]{"date", "number", "duration", "type"}, null, null, null, null, "date desc limit 1");
        if (cursor != null) {
            if (cursor.moveToNext()) {
                r.date = cursor.getLong(0);
                r.number = cursor.getString(1);
                r.duration = cursor.getInt(2);
                r.type = cursor.getInt(3);
                fillCallLogContact(r.number, r);
                if (TextUtils.isEmpty(r.name)) r.name = r.number;
            }
            cursor.close();
        }
        return r;
    }

    /**
     * Creates the shared instance on the application context on first use, and returns the same
     * object on every later call, including after close.
     */
    public static ContactDatabase getInstance()
    {
        if (instance == null)
            instance = new ContactDatabase(MyApplication.getInstance());
        return instance;
    }

    /**
     * Opens the database at once, so constructing the object creates the file and the schema if
     * they are missing.
     */
    public ContactDatabase(final Context context) {
        this.context = context;

        ensureOpen();
    }

    /**
     * Looks up the point count of the upper-cased tag; returns 0 when the tag is not in HASHTAGS.
     */
    private int getHashtagPoint(final String hashtag)
    {
        int result = 0;
        final String htU = hashtag.toUpperCase();

        Cursor cursor = database.query("HASHTAGS", new String[]{"point"}, "hashtag=?", new String[]{htU}, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
                result = cursor.getInt(0);
            cursor.close();
        }

        return result;
    }

    /**
     * Writes a full contact record. It finds or creates the CONTACT row, saves phones, emails and
     * anniversaries, and finally stores the primary pid and eid. Items with empty values are
     * deleted and removed from detail's lists, and new ids are written back into detail. Returns
     * false only when no database is open.
     */
    public boolean saveContact(final Activity activity, final ContactInfo detail) {
        if (database == null) return false;

        final ContentValues values = new ContentValues();
        values.put("f_name", detail.contact.getName());
        values.put("p_name", detail.contact.getPersonalName());
        values.put("phonetic_f", detail.contact.firstName);
        values.put("phonetic_p", detail.contact.lastName);
        // An empty organization is stored as NULL, so queries filtering on "organization IS NOT
        // NULL" skip it.
        if (TextUtils.isEmpty(detail.contact.organization)) detail.contact.organization = null;
        values.put("organization", detail.contact.organization);
        values.put("stealth", detail.contact.stealth ? 1 : 0);
        values.put("alert_cycle", detail.contact.priority);

        final int cid = detail.contact.id;
        // created means neither a local cid nor an aid was known, and existing means a cid was
        // supplied. A record matched only through its aid is neither, which matters for the
        // syncContact step at the end.
        final boolean created = cid < 1 && detail.contact.aid < 1;
        final boolean existing = cid > 0;
        // With no cid, an existing row is searched for first by lookup key and then by aid, so
        // saving the same record again updates it instead of inserting a second row.
        if (cid < 1) {
            // Look for a stored row with the same lookup key
            if (!TextUtils.isEmpty(detail.lookupKey)) {
                final Cursor cursor = database.query("CONTACT", new String[]{"cid"}, "lkey=?", new String[]{detail.lookupKey}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        detail.contact.id = cursor.getInt(0);
                        values.put("aid", detail.contact.aid);
                    }
                    cursor.close();
                }
            }
            // Then for a stored row with the same aid
            if (detail.contact.id < 1) {
                final int aid = detail.contact.aid;
                if (aid > 0) {
                    values.put("aid", aid);
                    values.put("lkey", detail.lookupKey);
                    final Cursor cursor = database.query("CONTACT", new String[]{"cid"}, "aid=" + detail.contact.aid, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            detail.contact.id = cursor.getInt(0);
                        }
                        cursor.close();
                    }
                }
            }
            if (detail.contact.id < 1) {
                // gid is set only for a brand-new row, taken from detail.contact.kind; an update
                // keeps the contact's current group.
                values.put("gid", detail.contact.kind);
            }
        }

        if (detail.contact.id > 0) {
            // After the update, the stored aid and lkey are read back into detail, so values this
            // call did not write still reach syncContact.
            database.update("CONTACT", values, "cid=" + detail.contact.id, null);
            final Cursor cursor = database.query("CONTACT", new String[]{"aid", "lkey"}, "cid=" + detail.contact.id, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    detail.contact.aid = cursor.getInt(0);
                    detail.lookupKey = cursor.getString(1);
                }
                cursor.close();
            }
        } else {
            // insert returns -1 on failure, which leaves the id below 1 and skips all child rows.
            detail.contact.id = (int) database.insert("CONTACT", null, values);
        }

        if (detail.contact.id > 0) {
            // Phone numbers; empty ones are deleted
            if (detail.phones != null) {
                // The number marked as primary keeps it; a new one (id -1) is the first new row.
                int primary = -1;
                // Walks by index because empty entries are removed in place, and i-- keeps the
                // loop on the element that slides into the current slot. Example: with numbers A,
                // empty, B, removing the empty one at i=1 moves B to index 1, and i-- followed by
                // i++ revisits index 1.
                for (int i = 0; i < detail.phones.size(); i++) {
                    final PhoneNumber phone = detail.phones.get(i);
                    if (TextUtils.isEmpty(phone.number)) {
                        deletePhoneNumber(activity, phone.id);
                        detail.phones.remove(phone);
                        i--;
                    } else {
                        // prime is decided from the incoming id before any new id is assigned, so
                        // only an entry already known by its pid can be the marked primary.
                        final boolean prime = phone.id == detail.primaryPhoneId;
                        final ContentValues phoneValues = new ContentValues();
                        phoneValues.put("aid", phone.aid);
                        phoneValues.put("cid", detail.contact.id);
                        // number keeps digits only for matching in fillCallLogContact and
                        // getContactIdByNumber, while number_f holds the display form.
                        final String number = LinkAidUtils.digitsOnly(phone.number);
                        phoneValues.put("number", number);
                        phoneValues.put("number_f", LinkAidUtils.formatPhoneNumber(number));
                        phoneValues.put("type", phone.type.getCode());
                        // A new entry that carries an aid is matched to this contact's existing
                        // row by aid or by the same digits, so importing the same number twice
                        // reuses its pid.
                        if (phone.id < 0 && phone.aid > 0) {
                            final Cursor cursor = database.query("PHONE_NUMBERS", new String[]{"pid"}, "cid=" + detail.contact.id + " AND (aid=" + phone.aid + " OR number=?)", new String[]{number}, null, null, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    phone.id = cursor.getInt(0);
                                }
                                cursor.close();
                            }
                        }
                        if (phone.id > 0) {
                            database.update("PHONE_NUMBERS", phoneValues, "pid=" + phone.id, null);
                        } else {
                            try {
                                // Only a newly inserted number relinks call logs: every CALLLOGS
                                // row with exactly these digits, whatever its old cid, now points
                                // to this contact. A SQLiteException here is caught and logged.
                                phone.id = (int) database.insert("PHONE_NUMBERS", null, phoneValues);

                                // Link earlier call logs of this number
                                final ContentValues logValues = new ContentValues();
                                logValues.put("cid", detail.contact.id);
                                database.update("CALLLOGS", logValues, "number=?", new String[]{number});
                            } catch (SQLiteException e) {
                                e.printStackTrace();
                            }
                        }
                        // Only the first entry carrying the marked id is recorded as primary.
                        if (prime && primary == -1) primary = phone.id;
                    }
                }
                if (detail.phones.size() > 0) {
                    // Index 0 is the primary unless one was marked; an empty list leaves it as it was.
                    detail.primaryPhoneId = (primary > 0 ? primary : detail.phones.get(0).id);
                }
            }

            // Emails; empty stored ones are deleted
            if (detail.emails != null) {
                // Same flow as the phone loop, except that an empty address with no stored row (id
                // below 0) stays in the list and is simply not written.
                int primary = -1;
                for (int i = 0; i < detail.emails.size(); i++) {
                    final EmailAddress email = detail.emails.get(i);
                    if (TextUtils.isEmpty(email.address)) {
                        final int eid = email.id;
                        if (eid > -1) {
                            deleteEmail(activity, eid);
                            detail.emails.remove(email);
                            i--;
                        }
                    } else {
                        final boolean prime = email.id == detail.primaryEmailId;
                        final ContentValues emailValues = new ContentValues();
                        emailValues.put("aid", email.aid);
                        emailValues.put("cid", detail.contact.id);
                        emailValues.put("email", email.address);
                        if (email.id < 0 && email.aid > 0) {
                            final Cursor cursor = database.query("EMAILS", new String[]{"eid"}, "cid=" + detail.contact.id + " AND (aid=" + email.aid + " OR email=?)", new String[]{email.address}, null, null, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    email.id = cursor.getInt(0);
                                }
                                cursor.close();
                            }
                        }
                        if (email.id > 0) {
                            database.update("EMAILS", emailValues, "eid=" + email.id, null);
                        } else {
                            email.id = (int) database.insert("EMAILS", null, emailValues);
                        }
                        if (prime && primary == -1) primary = email.id;
                    }
                }
                if (detail.emails.size() > 0) {
                    detail.primaryEmailId = (primary > 0 ? primary : detail.emails.get(0).id);
                }
            }

            // Anniversaries; a negative date marks one for deletion
            if (detail.anniversaries != null) {
                for (int i = 0; i < detail.anniversaries.size(); i++) {
                    final Anniversary an = detail.anniversaries.get(i);
                    an.cid = detail.contact.id;
                    // A negative date or listIndex marks an entry for deletion. As with emails, an
                    // entry with no stored id stays in the list and is not written.
                    if (an.date < 0 || an.listIndex < 0) {
                        final int id = an.id;
                        if (id > -1) {
                            deleteAnniversary(activity, id);
                            detail.anniversaries.remove(an);
                            i--;
                        }
                    } else {
                        // saveAnniversary inserts or updates and returns the row id, which becomes
                        // the entry's id for later saves.
                        an.id = saveAnniversary(an);
                    }
                }
            }

            // Written last, after the child rows. When the phones or emails list is null or ends
            // empty, the matching primary id keeps whatever value detail already held.
            final ContentValues primaryValues = new ContentValues();
            primaryValues.put("pid", detail.primaryPhoneId);
            primaryValues.put("eid", detail.primaryEmailId);
            database.update("CONTACT", primaryValues, "cid=" + detail.contact.id, null);
        }

        // Stealth contacts are never synced, and neither is a row matched only through its aid.
        if (!detail.contact.stealth && (created || existing)) {
            ContactPhoto.syncContact(activity, detail);
        }
        MainActivity.pendingRefresh = MainActivity.contactsUpdated = true;
        return true;
    }

    /**
     * Inserts or updates one anniversary row and returns its id. For repeating types nexttime is
     * stored as 0, so the next updateAnniversaryNextTimes call computes it; fixed dates get their
     * final nexttime here.
     */
    public int saveAnniversary(final Anniversary anv) {
        // Calculate next alarm
        final ContentValues values = new ContentValues();
        values.put("cid", anv.cid);
        values.put("date", anv.date);
        values.put("type", anv.type.getCode());
        values.put("label", anv.label);
        values.put("rep_type", anv.repeatType);

        switch (anv.repeatType) {
            case 3:  // Fixed date
                // Unpacks year*961 + month*31 + (day-1). For example, date 1000 is year 1, month
                // index 1, day 9, giving 23:59:00 on that day.
                final int year = anv.date / 961;
                final int month = (anv.date % 961) / 31;
                final int day = (anv.date % 31) + 1;
                Calendar c = Calendar.getInstance();
                c.set(year, month, day, 23, 59, 0);
                values.put("nexttime", c.getTimeInMillis());
                break;
            case 6:  // Fixed date, converted by LinkAidUtils
                int d = anv.date;
                // Same packed date, but the month is passed 1-based to
                // LinkAidUtils.createCalendar, which builds the calendar for this type.
                c = LinkAidUtils.createCalendar(d / 961, (d % 961) / 31 + 1, d % 31 + 1);
                values.put("nexttime", c.getTimeInMillis());
                break;
            default:  // Computed later by updateAnniversaryNextTimes
                values.put("nexttime", 0);
        }

        // A new anniversary that carries an aid reuses the row with the same contact and aid,
        // instead of adding a second one.
        if (anv.id < 0 && anv.aid > 0) {
            // Get ID of this aid
            final Cursor cursor = database.query("ANNIVERSARY", new String[]{"id"}, "cid=" + anv.cid + " AND aid=" + anv.aid, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    anv.id = cursor.getInt(0);
                }
                cursor.close();
            }
        }

        MainActivity.contactsUpdated = true;
        // Any id of 0 or more counts as stored. The update does not rewrite aid; only the insert
        // below sets it.
        if (anv.id > -1) {
            // Existing anniversary, update
            database.update("ANNIVERSARY", values, "id=" + anv.id, null);
            return anv.id;
        }

        // Create a new row
        values.put("aid", anv.aid);
        // Returns -1 when SQLite rejects the insert.
        return (int) database.insert("ANNIVERSARY", null, values);
    }

    /**
     * Returns the formatted number in a speed-dial slot, or an empty string when the slot is free.
     */
    public String getNumberBySpeedDial(final int sdid) {
        String number = "";
        final Cursor cursor = database.query("PHONE_NUMBERS", new String[]{"number_f"}, "sdid=" + sdid, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                number = cursor.getString(0);
            }
            cursor.close();
        }
        return number;
    }

    /**
     * Deletes the log row with this exact timestamp; the unique date index allows at most one.
     */
    public void deleteCallLog(final long dateTime) {
        database.delete("CALLLOGS", "date=?", new String[]{Long.toString(dateTime)});
    }

    /**
     * Returns the newest log timestamp, or 0 when the log is empty.
     */
    long getLatestCallDate() {
        long latest = 0;
        final Cursor cursor = database.query("CALLLOGS", new String[]{"date"}, null, null, null, null, "date DESC limit 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) latest = cursor.getLong(0);
            cursor.close();
        }
        return latest;
    }

    /**
     * Finds a phone by exact match on the digits-only column. The returned object carries number_f
     * as its number and the row's sdid as speedDialId; it is null for empty input or no match.
     */
    public PhoneNumber findPhoneNumber(final String number) {
        if (TextUtils.isEmpty(number))
            return null;

        PhoneNumber phone = null;
        final Cursor cursor = database.query("PHONE_NUMBERS", new String[]{"pid", "aid", "sdid", "cid", "number_f", "type"}, "number=?", new String[]{number}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int pid = cursor.getInt(0);
                final int aid = cursor.getInt(1);
                final int sdid = cursor.getInt(2);
                final int cid = cursor.getInt(3);
                final String numberF = cursor.getString(4);
                final int type = cursor.getInt(5);
                phone = new PhoneNumber(pid, aid, numberF, PhoneNumber.PhoneType.fromCode(type));
                phone.speedDialId = sdid;
            }
            cursor.close();
        }
        return phone;
    }

    /**
     * Returns a ContactStats with only the two names filled in. For an unknown cid it still
     * returns the object, with empty names, rather than null.
     */
    public ContactStats loadContactSummary(final int cid) {
        final ContactStats stats = new ContactStats(cid, 0, "", "", "", false, 0);
        final Cursor cursor = database.rawQuery("SELECT f_name, p_name FROM CONTACT WHERE cid=?", new String[]{Integer.toString(cid)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                stats.setName(cursor.getString(0));
                stats.setPersonalName(cursor.getString(1));
            }
            cursor.close();
        }
        return stats;
    }

    /**
     * Loads everything needed to show or edit one contact. Returns null when the cid has no row.
     * Otherwise phones, emails and anniversaries are each null when empty, and the primary phone
     * and email sit at index 0 of their lists.
     */
    public ContactInfo loadContact(final int cid) {
        final ContactInfo detail = new ContactInfo();
        // -1 means no primary; these values are replaced by the stored pid and eid whenever the
        // row exists.
        detail.primaryPhoneId = -1;
        detail.primaryEmailId = -1;

        final Cursor cursor = database.rawQuery("SELECT c.aid, c.lkey, c.gid, c.f_name, c.p_name, c.phonetic_f, c.phonetic_p, c.pid, c.eid, c.stealth, c.alert_cycle, c.last_call, c.organization, c.hashtag, c.callforce, c.call_i, c.call_o, c.calltime_i, c.calltime_o, c.call_ri, c.call_ro, c.calltime_ri, c.calltime_ro FROM CONTACT c WHERE c.cid=?", new String[]{Long.toString(cid)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                detail.lookupKey = cursor.getString(1);
                final int gid = cursor.getInt(2);
                final String firstName = cursor.getString(3);
                final String lastName = cursor.getString(4);
                detail.primaryPhoneId = cursor.getInt(7);
                detail.primaryEmailId = cursor.getInt(8);
                final boolean stealth = cursor.getInt(9) != 0;
                final int alertCycle = cursor.getInt(10);
                detail.contact = new ContactStats(cid, gid, firstName, lastName, "", stealth, alertCycle);
                detail.contact.firstName = cursor.getString(5);
                detail.contact.lastName = cursor.getString(6);
                detail.contact.aid = cursor.getInt(0);
                detail.contact.lastCallTime = cursor.getLong(11);
                detail.contact.organization = cursor.getString(12);
                detail.contact.setTags(cursor.getString(13));
                detail.contact.callForce = cursor.getInt(14);
                detail.contact.incomingCount = cursor.getInt(15);
                detail.contact.outgoingCount = cursor.getInt(16);
                detail.contact.incomingDuration = cursor.getInt(17);
                detail.contact.outgoingDuration = cursor.getInt(18);
                detail.contact.recentIncomingCount = Math.max(cursor.getInt(19), 0);
                detail.contact.recentOutgoingCount = Math.max(cursor.getInt(20), 0);
                detail.contact.recentIncomingDuration = Math.max(cursor.getInt(21), 0);
                detail.contact.recentOutgoingDuration = Math.max(cursor.getInt(22), 0);
            }
            cursor.close();
        }

        if (detail.contact == null) return null;

        // formattedNumber and numberDigits are taken from index 0, which holds the primary number
        // when one is set.
        final ArrayList<PhoneNumber> phones = loadPhoneNumbers(cid, detail.primaryPhoneId);
        detail.phones = phones;
        if (phones != null && phones.size() > 0) {
            detail.contact.formattedNumber = detail.phones.get(0).number;
            detail.contact.numberDigits = LinkAidUtils.digitsOnly(detail.contact.formattedNumber);
        }
        detail.emails = loadEmails(cid, detail.primaryEmailId);
        detail.anniversaries = loadAnniversaries(cid);
        return detail;
    }

    /**
     * Exact match against the digits-only number column. Returns 0 for empty input or when no
     * phone row matches.
     */
    public int getContactIdByNumber(final String number) {
        int cid = 0;
        if(TextUtils.isEmpty(number))
            return 0;

        final Cursor cursor = database.query("PHONE_NUMBERS", new String[]{"cid"}, "number=?", new String[]{number}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) cid = cursor.getInt(0);
            cursor.close();
        }

        return cid;
    }

    public int countContacts() {
        int count = 0;
        final Cursor cursor = database.query("CONTACT", new String[]{"COUNT(cid) AS cnt"}, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Records one call and, when the number belongs to a contact, adds the call to that contact's
     * counters first. Counters change only for a positive duration and an incoming or outgoing
     * type. force also adds to the call_r* and calltime_r* totals that decreaseCallStats reduces.
     * last_call is set to date even when date is older than the stored value.
     */
    void addCallLog(final String number, final int type, final int duration, final long date, final boolean force) {
        final ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("number", number);
        values.put("duration", duration);
        values.put("type", type);

        Log.d("LinkAid", "addCallLog:" + number);
        final int cid = getContactIdByNumber(number);
        if (cid > 0) {
            values.put("cid", cid);
            if (duration > 0) {
                // Update stats
                switch (type) {
                    case CallLog.Calls.INCOMING_TYPE:
                        database.execSQL("UPDATE CONTACT SET call_i=call_i+1, calltime_i=calltime_i+" + duration + (force ? (", call_ri=call_ri+1, calltime_ri=calltime_ri+" + duration) : "") + ", last_call=" + date + " WHERE cid=" + cid);
                        break;

                    case CallLog.Calls.OUTGOING_TYPE:
                        database.execSQL("UPDATE CONTACT SET call_o=call_o+1, calltime_o=calltime_o+" + duration + (force ? (", call_ro=call_ro+1, calltime_ro=calltime_ro+" + duration) : "") + ", last_call=" + date + " WHERE cid=" + cid);
                        break;
                }
            }
        } else {
            Log.d("LinkAid", "addCallLog:" + number);
        }
        try {
            // The unique index on date allows one row per timestamp. A rejected insert does not
            // undo the counter update above.
            database.insert("CALLLOGS", null, values);

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses one call's effect on the recent counters only (call_ri/calltime_ri or
     * call_ro/calltime_ro); the call_i and call_o totals are left as they are. Calls with no
     * duration are ignored.
     */
    void decreaseCallStats(final String number, final int type, final int duration) {
        if (duration < 1) return;

        final int cid = getContactIdByNumber(number);
        if (cid > 0) {
            // Update stats
            int times, incTime, newTimes, newTime;
            switch (type) {
                case CallLog.Calls.INCOMING_TYPE:
                    Cursor cursor = database.query("CONTACT", new String[]{"call_ri", "calltime_ri"}, "cid=" + cid, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            times = cursor.getInt(0);
                            incTime = cursor.getInt(1);
                        } else {
                            times = 0;
                            incTime = 0;
                        }
                        cursor.close();

                        // Update statistics
                        newTimes = times - 1;
                        if (newTimes < 0)
                            newTimes = 0;
                        // Both values are clamped at 0. For example, calltime_ri 40 minus a
                        // 90-second call stores 0, and a count of 0 stays 0.
                        newTime = incTime - duration;
                        if (newTime < 0)
                            newTime = 0;
                        database.execSQL("UPDATE CONTACT SET call_ri=" + newTimes + ", calltime_ri=" + newTime + "  WHERE cid=" + cid);
                    }
                    break;

                case CallLog.Calls.OUTGOING_TYPE:
                    cursor = database.query("CONTACT", new String[]{"call_ro", "calltime_ro"}, "cid=" + cid, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            times = cursor.getInt(0);
                            incTime = cursor.getInt(1);
                        } else {
                            times = 0;
                            incTime = 0;
                        }
                        cursor.close();

                        // Update statistics
                        newTimes = times - 1;
                        if (newTimes < 0)
                            newTimes = 0;
                        newTime = incTime - duration;
                        if (newTime < 0)
                            newTime = 0;
                        database.execSQL("UPDATE CONTACT SET call_ro=" + newTimes + ", calltime_ro=" + newTime + "  WHERE cid=" + cid);
                    }
                    break;
            }
        }
    }

    /**
     * The group gid is looked up in CONTACT_GROUP_TP. depth is expected to be
     * that group's own depth, so the row at distance depth is its root, and the row at distance
     * depth-1 is the ancestor one level below that root.
     */
    public int getGroupAncestor(int gid, final int depth) {
        int result = 0;
        Cursor cursor = database.query("CONTACT_GROUP_TP", new String[]{"p"}, "c=" + gid + " AND d=" + depth, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) result = cursor.getInt(0);
            cursor.close();
        }
        // result is the ancestor at distance depth, which is gid's root when depth is the group's
        // own depth. It stays 0 when no such closure row exists.
        if (result == 2) {
            // Group lies under group 2
            return 2;

        } else if (depth > 1) {
            // Use the ancestor one level below the root
            cursor = database.query("CONTACT_GROUP_TP", new String[]{"p"}, "c=" + gid + " AND d=" + (depth - 1), null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) gid = cursor.getInt(0);
                cursor.close();
            }
        }

        // For depth 1 or less, or when no row exists at depth-1, gid itself is returned. Example:
        // in the chain 1 > 5 > 9 with depth 2 for group 9, the distance-2 row gives 1, which is
        // not 2, so the distance-1 row gives 5.
        return gid;
    }

    /**
     * Recomputes call_rank, calltime_rank and callForce for every contact in one transaction. The
     * first pass numbers contacts by total call count (1 is the most calls) and counts those with
     * any call. The second pass walks contacts by total call time and gives each a level from 3
     * down to 0, using both the count rank and the time position.
     */
    void updateCallRanks() {
        // Update rank by times
        int i = 0;
        // Do not include numbers with no calls
        int numberCnt = 0;
        beginTransaction();
        Cursor cursor = database.query("CONTACT", new String[]{"cid", "(call_i+call_o) AS cnum"}, null, null, null, null, "cnum DESC");
        if (cursor != null) {
            int cid;
            ContentValues v;
            while (cursor.moveToNext()) {
                cid = cursor.getInt(0);
                // Every contact gets a call_rank, but only those with at least one call add to
                // numberCnt.
                if (cursor.getInt(1) > 0)
                    numberCnt++;

                v = new ContentValues();
                v.put("call_rank", ++i);
                database.update("CONTACT", v, "cid=" + cid, null);
            }
            cursor.close();
        }

        // Rank thresholds for the call force levels
        final int topLimit = (int) (numberCnt * 0.35);
        // Example: 20 called contacts give topLimit 7 and innerLimit 3, both truncated to int.
        // With 6 or fewer, innerLimit is 0, because 6*0.15 truncates to 0.
        final int innerLimit = (int) (numberCnt * 0.15);

        i = 0;
        cursor = database.query("CONTACT", new String[]{"cid", "call_rank", "last_call", "(calltime_i+calltime_o) AS ctime"}, null, null, null, null, "ctime DESC");
        if (cursor != null) {
            int cid, rank, newRank = 0;
            long lastCall, now = System.currentTimeMillis();
            int callForce;
            ContentValues v;
            while (cursor.moveToNext()) {
                cid = cursor.getInt(0);
                rank = cursor.getInt(1);
                lastCall = cursor.getLong(2);

                i++;
                // Only contacts called within a year get a level
                if ((now - lastCall) < 365 * 24 * 3600 * 1000L) {
                    // Either ranking is enough for a level. With the limits above, count rank or
                    // time position 2 gives 3, 5 gives 2, 15 gives 1, and 20 or more on both gives
                    // 0.
                    if (rank < innerLimit || i < innerLimit) {
                        callForce = 3;
                    } else if (rank < topLimit || i < topLimit) {
                        callForce = 2;
                    } else if (rank < numberCnt || i < numberCnt) {
                        callForce = 1;
                    } else {
                        callForce = 0;
                    }
                } else {
                    callForce = 0;
                }

                v = new ContentValues();
                v.put("calltime_rank", ++newRank);
                v.put("callForce", callForce);
                database.update("CONTACT", v, "cid=" + cid, null);
            }
            cursor.close();
        }

        endTransaction();
    }

    /**
     * Fills list with one summary per PHONE_NUMBERS row, so a contact with three numbers appears
     * three times. The LEFT JOIN keeps numbers whose contact row is missing. count is the sum of
     * recent incoming and outgoing call time, not a number of calls.
     */
    public void loadPhoneNumberList(final ArrayList<ContactSummary> list) {
        list.clear();
        final Cursor cursor = database.rawQuery("SELECT c.cid, c.gid, c.f_name, c.p_name, p.number, p.number_f, p.sdid, c.callforce, c.calltime_ri, c.calltime_ro, c.last_call FROM PHONE_NUMBERS p LEFT JOIN CONTACT c ON p.cid=c.cid", null);
        if (cursor != null) {
            int id, pid, gid;
            String first, personalName;
            ContactSummary summary;
            while (cursor.moveToNext()) {
                id = cursor.getInt(0);
                gid = cursor.getInt(1);
                first = cursor.getString(2);
                personalName = cursor.getString(3);
                summary = new ContactSummary(id, gid, first, personalName, cursor.getString(4), cursor.getString(5));
                pid = cursor.getInt(6);
                summary.score = cursor.getInt(7);
                summary.count = cursor.getInt(8) + cursor.getInt(9);
                summary.lastTime = cursor.getLong(10);
                list.add(summary);
            }
            cursor.close();
        }
    }

    /**
     * Renames and recolors one group; a gid of 0 or below is ignored.
     */
    public void updateGroup(final long gid, final String title, final long color) {
        if (gid > 0) {
            final ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("color", color);

            database.update("CONTACT_GROUP", values, "gid=?", new String[]{Long.toString(gid)});
        }
    }

    /**
     * Adds a group under parent and returns the new gid, or -1 when the insert fails. The new
     * group's depth is one more than the parent's, or 0 for a top-level group or an unknown
     * parent.
     */
    public long addGroup(final String title, final long parent, final long color) {
        int ord = 1;
        int depth;
        Cursor cursor;
        if (parent > 0 && (cursor = database.query("CONTACT_GROUP", new String[]{"depth"}, "gid=?", new String[]{Long.toString(parent)}, null, null, null)) != null) {
            depth = cursor.moveToFirst() ? cursor.getInt(0) + 1 : 0;
            cursor.close();
        } else {
            depth = 0;
        }

        final ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("parent", parent);
        values.put("depth", depth);
        values.put("color", color);

        // Place after the last sibling
        cursor = database.query("CONTACT_GROUP", new String[]{"MAX(ord)"}, "parent=?", new String[]{Long.toString(parent)}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // ord is the siblings' highest ord plus one, which places the new group after its
                // siblings.
                ord = cursor.getInt(0) + 1;
            }
            cursor.close();
        }
        values.put("ord", ord);

        final long gid = database.insert("CONTACT_GROUP", null, values);
        // Example: for parent 5 with closure rows (1,5,1) and (5,5,0), new group 9 gets (1,9,2),
        // (5,9,1) and its self row (9,9,0).
        if (gid != -1) {
            // Closure table: all ancestors of the parent plus the group itself
            database.execSQL("INSERT INTO CONTACT_GROUP_TP (p,c,d) SELECT p," + gid + ",d+1 FROM CONTACT_GROUP_TP WHERE c=" + parent + " UNION ALL SELECT " + gid + "," + gid + ",0");
        }
        return gid;
    }

    /**
     * Stores the comma-separated tag string. An empty string is written as NULL, so "hashtag IS
     * NOT NULL" filters drop the contact.
     */
    public void updateHashtags(final int cid, final String hashtags) {
        final ContentValues values = new ContentValues();
        String tagStr = hashtags;
        if (TextUtils.isEmpty(tagStr)) tagStr = null;
        values.put("hashtag", tagStr);

        database.update("CONTACT", values, "cid=" + cid, null);
    }

    /**
     * Stores a new alert cycle and sets MainActivity.pendingRefresh; no alarm is scheduled here.
     */
    public void setAlertCycle(final int cid, final int cycle) {
        final ContentValues values = new ContentValues();
        values.put("alert_cycle", cycle);

        database.update("CONTACT", values, "cid=" + cid, null);
        MainActivity.pendingRefresh = true;
    }

    /**
     * Schedules one alarm per contact with a positive alert cycle, at last_call plus the cycle
     * converted by ContactStats.cycleToMillis.
     */
    void scheduleContactAlerts() {
        final Cursor cursor = database.query("CONTACT", new String[]{"cid", "alert_cycle", "last_call"}, "alert_cycle > 0", null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final int cid = cursor.getInt(0);
                final int alertCycle = cursor.getInt(1);
                AlarmScheduler.scheduleAlarm(cid, cursor.getLong(2) + ContactStats.cycleToMillis(alertCycle), 0L);
            }
            cursor.close();
        }
    }

    /**
     * Reopens the database if close has run. Every call must be paired with endTransaction.
     */
    public void beginTransaction() {
        ensureOpen();
        database.beginTransaction();
    }

    /**
     * Always marks the transaction successful before ending it, so every write since
     * beginTransaction is committed and there is no rollback path. finally makes endTransaction
     * run even when marking fails.
     */
    public void endTransaction() {
        if (database != null) {
            try {
                database.setTransactionSuccessful();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Appends, without clearing the list, one entry per distinct logged number that has no phone
     * row, taking at most 300 number groups with newest first. Each entry gets cid -1, the
     * formatted number as its name and the row's duration as count. One contact lookup runs per
     * group.
     */
    public void loadUnknownCallNumbers(final ArrayList<ContactSummary> list) {
        final Cursor cursor = database.query("CALLLOGS", new String[]{"number", "duration", "date"}, null, null, "number", null, "date desc", "300");

        if (cursor != null) {
            String phone;
            while (cursor.moveToNext()) {
                phone = cursor.getString(0);

                // Check contacts
                if (getContactIdByNumber(phone) == 0) {
                    final String formatted = LinkAidUtils.formatPhoneNumber(phone);
                    final ContactSummary contact = new ContactSummary(-1, 0, formatted, "", phone, formatted);
                    contact.score = 0;
                    contact.count = cursor.getInt(1);
                    contact.lastTime = cursor.getLong(2);
                    list.add(contact);
                }
            }
            cursor.close();
        }
    }

    /**
     * Lists anniversaries whose next time falls within the coming days, soonest first, after
     * refreshing stale next times. Each item is a ContactStats holding the contact's name and
     * primary number, with some fields reused for the event details.
     */
    public void loadUpcomingAnniversaries(final Context context, final ArrayList<ContactStats> list, final int days) {
        // Make sure next times are accurate
        updateAnniversaryNextTimes();

        list.clear();
        final long millis = System.currentTimeMillis();
        // The window excludes both ends; for days 7 it runs from now to now + 604,800,000 ms. The
        // LEFT JOINs keep events whose contact or primary phone is missing.
        final Cursor cursor = database.rawQuery("SELECT e.cid, e.date, e.rep_type, e.type, e.label, e.nexttime, c.gid, c.f_name, c.p_name, p.number_f FROM ANNIVERSARY e LEFT JOIN CONTACT c ON e.cid=c.cid LEFT JOIN PHONE_NUMBERS p ON c.pid=p.pid WHERE e.nexttime>" + millis + " AND e.nexttime<" + (days * 86400000L + millis) + " ORDER BY e.nexttime ASC", null);
        if (cursor != null) {
            int cid, date, type, gid;
            String label, firstName, lastName, number;
            long nexttime;
            Anniversary an;
            ContactStats stats;
            while (cursor.moveToNext()) {
                cid = cursor.getInt(0);
                date = cursor.getInt(1);
                type = cursor.getInt(3);
                label = cursor.getString(4);
                nexttime = cursor.getLong(5);
                gid = cursor.getInt(6);
                firstName = cursor.getString(7);
                lastName = cursor.getString(8);
                number = cursor.getString(9);
                stats = new ContactStats(cid, gid, firstName, lastName, number, false, 0);
                an = new Anniversary(-1, -1, -1, date, Anniversary.AnniversaryType.fromCode(type), label);
                an.repeatType = cursor.getInt(2);

                // Details
                stats.firstName = an.getTypeLabel(context);
                stats.lastName = an.getRepeatText(context);

                // callForce carries the anniversary type, and priority the days until nexttime as
                // computed by LinkAidUtils.daysBetween. firstName and lastName hold the type label
                // and the repeat text.
                stats.callForce = type;
                stats.priority = LinkAidUtils.daysBetween(nexttime, millis);

                list.add(stats);
            }
            cursor.close();
        }
    }

    /**
     * Replaces list with the contact-free custom events (type 99); aid is passed as 0 and the type
     * is fixed to TYPE_CUSTOM.
     */
    public void loadCustomEvents(final ArrayList<Anniversary> list) {
        list.clear();
        final Cursor cursor = database.query("ANNIVERSARY", new String[]{"id", "cid", "date", "rep_type", "label"}, "type=99", null, null, null, null);
        if (cursor != null) {
            Anniversary an;
            while (cursor.moveToNext()) {
                an = new Anniversary(cursor.getInt(0), 0, cursor.getInt(1), cursor.getInt(2), Anniversary.AnniversaryType.TYPE_CUSTOM, cursor.getString(4));
                an.repeatType = cursor.getInt(3);
                list.add(an);
            }
            cursor.close();
        }
    }

    /**
     * Builds 12 monthly rows of call seconds, stepping back one month each time. The first row is
     * the current calendar month of the year count years back; for count 0 that is this month,
     * followed by the eleven months before it.
     */
    public void loadMonthlyCallStats(final ArrayList<ReportMonthlyFragment.MonthlyRow> list, final int count) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR) - count, month = c.get(Calendar.MONTH) + 1, duration;
        Calendar start, end;
        ReportMonthlyFragment.MonthlyRow row;
        for (int i = 0; i < 12; i++) {
            // month starts one above the current 0-based month, so the first decrement lands on
            // the current month. Going below 0 wraps to 11 of the previous year: month 0 becomes
            // -1, then 11, and year drops by one.
            if (--month < 0) {
                month += 12;
                year--;
            }

            // Build start/end dates
            start = Calendar.getInstance();
            start.set(year, month, 1, 0, 0, 0);
            end = Calendar.getInstance();
            // end is midnight on the first of the following month; December (month 11) rolls over
            // into January of year+1.
            if (month < 11)
                end.set(year, month + 1, 1, 0, 0, 0);
            else
                end.set(year + 1, 0, 1, 0, 0, 0);

            row = new ReportMonthlyFragment.MonthlyRow();
            row.year = year;
            row.month = month + 1;

            // Both bounds are exclusive and zero-length calls are skipped. Incoming time goes to
            // income and outgoing time to expense.
            final Cursor cursor = database.query("CALLLOGS", new String[]{"duration", "type"}, "date>" + start.getTime().getTime() + " AND date<" + end.getTime().getTime() + " AND duration>0", null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    duration = cursor.getInt(0);
                    switch (cursor.getInt(1)) {
                        case CallLog.Calls.INCOMING_TYPE:
                            row.income += duration;
                            break;

                        case CallLog.Calls.OUTGOING_TYPE:
                            row.expense += duration;
                            break;

                    }
                }
                cursor.close();
            }
            // Round up to whole minutes
            row.income = (int) Math.ceil(row.income / 60f) * 60;
            // For example, 61 seconds becomes ceil(61/60) = 2 minutes, stored as 120; 0 stays 0.
            row.expense = (int) Math.ceil(row.expense / 60f) * 60;
            list.add(row);
        }
    }

    /**
     * Returns true when the table has no rows, and also when the count query returns no cursor.
     * table must be a table name, since it goes into the query as given.
     */
    public boolean isTableEmpty(final String table) {
        boolean result = true;
        final Cursor cursor = database.query(table, new String[]{"count(*)"}, null, null, null, null, null);
        if (cursor != null) {
            int cnt = 0;
            if (cursor.moveToFirst()) {
                cnt = cursor.getInt(0);
            }
            cursor.close();
            return cnt < 1;
        }
        return result;
    }

    /**
     * Replaces list by passing each upper-cased organization to CallStat.addKeyword with 0 and 1,
     * so case variants of one name share a key.
     */
    public void loadOrganizationColors(final ArrayList<CallStat> list) {
        list.clear();
        final Cursor cursor = database.query("CONTACT", new String[]{"organization"}, "organization IS NOT NULL", null, null, null, null);
        if (cursor != null) {
            // Count organizations
            String org;
            while (cursor.moveToNext()) {
                final String tagStr = cursor.getString(0);
                if (tagStr != null) {
                    org = tagStr.toUpperCase();
                    CallStat.addKeyword(list, org, 0, 1);
                }
            }
            cursor.close();
        }
    }

    /**
     * Replaces list by passing the lower-cased domain of every stored email to
     * CallStat.addKeyword.
     */
    public void loadEmailDomains(final ArrayList<CallStat> list) {
        list.clear();
        final Cursor cursor = database.query("EMAILS", new String[]{"email"}, null, null, null, null, null);
        if (cursor != null) {
            // Count email domains
            String domain;
            while (cursor.moveToNext()) {
                final String email = cursor.getString(0);
                if (email != null) {
                    domain = email.substring(email.indexOf('@') + 1).toLowerCase();
                    CallStat.addKeyword(list, domain, 0, 1);
                }
            }
            cursor.close();
        }
    }

    /**
     * Splits each stored tag string on commas and passes every upper-cased tag to
     * CallStat.addKeyword, then adds each tag's HASHTAGS point count to counts[1]. Tags are not
     * trimmed, so spaces around commas stay part of the key.
     */
    public void loadHashtagColors(final ArrayList<CallStat> list) {
        list.clear();
        final Cursor cursor = database.query("CONTACT", new String[]{"hashtag"}, "hashtag IS NOT NULL", null, null, null, null);
        if (cursor != null) {
            // Load available tags
            String tags;
            while (cursor.moveToNext()) {
                final String tagStr = cursor.getString(0);
                if (tagStr != null) {
                    final String[] tagItems = tagStr.split(",");
                    for (int i = 0, size = tagItems.length; i < size; i++) {
                        tags = tagItems[i].toUpperCase();
                        CallStat.addKeyword(list, tags, 0, 1);
                    }
                }
            }
            cursor.close();
        }

        // Add the points of stored hashtags
        for (CallStat h : list)
            h.counts[1] += getHashtagPoint(h.name);
    }

    /**
     * Replaces list with the text fields of every contact, in the order the ContactAddress
     * constructor takes them.
     */
    public void loadAllContactInfo(final ArrayList<ContactAddress> list) {
        list.clear();
        final Cursor cursor = database.rawQuery("SELECT cid, f_name, p_name, phonetic_f, phonetic_p, organization, hashtag FROM CONTACT", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new ContactAddress(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
            }
            cursor.close();
        }
    }

    /**
     * Counts contacts per top-level group and callForce level. It starts with entry 1 and one
     * entry per level-1 CallCategory, then adds each contact under its gid with callForce as the
     * slot. Finally it folds deeper groups into their top ancestor, and groups under group 2 into
     * entry 1.
     */
    public ArrayList<CallStat> getContactColors() {
        final ArrayList<CallStat> list = new ArrayList<CallStat>();

        // Add abstract categories
        list.add(new CallStat(1, CallStat.DEFAULT_COLOR));
        // Add user categories
        for (CallCategory cat : CallCategory.all) {
            if (cat.level == 1)
                list.add(new CallStat(cat.id, cat.getColor()));
        }

        // Generate statistics
        final Cursor cursor = database.query("CONTACT", new String[]{"gid", "callForce"}, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext())
                CallStat.addStat(list, cursor.getInt(0), cursor.getInt(1), 1, CallStat.DEFAULT_COLOR);
            cursor.close();
        }

        // Dispatch stats for group to top-level
        CallStat stat;
        int p;
        // Runs from the end so that list.remove(i) does not shift entries still to be visited.
        for (int i = list.size() - 1; i > -1; i--) {
            stat = list.get(i);
            CallCategory g = CallCategory.findById(stat.id);
            if (g == null) continue;
            p = getGroupAncestor(g.id, g.level);
            // p comes from getGroupAncestor with the group's level as the depth; all four slots
            // are copied before the entry is removed.
            if (p == 2) {
                // Move stats of groups under group 2 into group 1
                CallStat.addStat(list, 1, 0, stat.counts[0], CallStat.DEFAULT_COLOR);
                CallStat.addStat(list, 1, 1, stat.counts[1], CallStat.DEFAULT_COLOR);
                CallStat.addStat(list, 1, 2, stat.counts[2], CallStat.DEFAULT_COLOR);
                CallStat.addStat(list, 1, 3, stat.counts[3], CallStat.DEFAULT_COLOR);
                list.remove(i);
            } else if (g.level > 1) {
                // Distribute call logs in subgroups into top-level area
                CallCategory tg = CallCategory.findById(p);
                int parentColor = (tg == null) ? CallStat.DEFAULT_COLOR : tg.getColor();
                CallStat.addStat(list, p, 0, stat.counts[0], parentColor);
                CallStat.addStat(list, p, 1, stat.counts[1], parentColor);
                CallStat.addStat(list, p, 2, stat.counts[2], parentColor);
                CallStat.addStat(list, p, 3, stat.counts[3], parentColor);
                list.remove(i);
            }
        }

        return list;
    }

    /**
     * Sums call durations of the last days days by the caller's group, in the same way as
     * getContactColors but from CALLLOGS and with slots 1 and 2 only. Calls not linked to a
     * contact count under group 1. Calls of contacts whose gid is 0, or whose row is gone, are
     * skipped.
     */
    public ArrayList<CallStat> getCallColorsSince(final int days) {
        final ArrayList<CallStat> list = new ArrayList<CallStat>();

        // Add abstract categories
        list.add(new CallStat(1, CallStat.DEFAULT_COLOR));
        // Add user categories
        for (CallCategory cat : CallCategory.all) {
            if (cat.level == 1)
                list.add(new CallStat(cat.id, cat.getColor()));
        }

        // Generate statistics
        final Calendar calendar = Calendar.getInstance();
        // The cut-off is now minus days calendar days, and only later calls are counted.
        calendar.add(Calendar.DATE, -days);

        final Cursor cursor = database.query("CALLLOGS", new String[]{"cid", "duration", "type"}, "date>" + calendar.getTime().getTime(), null, null, null, null);
        if (cursor != null) {
            int groupId;
            while (cursor.moveToNext()) {
                final int cid = cursor.getInt(0);
                final int dur = cursor.getInt(1);
                final int type = cursor.getInt(2);
                if (cid != 0) {
                    groupId = getGroupIdOfContact(cid);
                    if (groupId != 0)
                        CallStat.addCall(list, groupId, type, dur);
                } else
                    CallStat.addCall(list, 1, type, dur);
            }
            cursor.close();

            // Dispatch stats for group to top-level
            CallStat stat;
            int p;
            for (int i = list.size() - 1; i > -1; i--) {
                stat = list.get(i);
                CallCategory g = CallCategory.findById(stat.id);
                if (g == null) continue;
                p = getGroupAncestor(g.id, g.level);
                if (p == 2) {
                    // Move stats of groups under group 2 into group 1
                    CallStat.addStat(list, 1, 1, stat.counts[1], CallStat.DEFAULT_COLOR);
                    CallStat.addStat(list, 1, 2, stat.counts[2], CallStat.DEFAULT_COLOR);
                    list.remove(i);
                } else if (g.level > 1) {
                    // Distribute call logs in subgroups into top-level area
                    final CallCategory tg = CallCategory.findById(p);
                    int parentColor = (tg == null) ? CallStat.DEFAULT_COLOR : tg.getColor();
                    CallStat.addStat(list, p, 1, stat.counts[1], parentColor);
                    CallStat.addStat(list, p, 2, stat.counts[2], parentColor);
                    list.remove(i);
                }
            }
        }

        return list;
    }

    /**
     * Adds the contacts whose gid is gid; with all set, it also adds the contacts of every
     * descendant, and the closure self row keeps gid's own contacts included. With append,
     * existing list items are kept.
     */
    public void loadContactsInGroup(final long gid, final boolean all, final ArrayList<ContactStats> list, final boolean append) {
        if (!append) list.clear();

        // With all, subgroups are included
        Cursor cursor = database.rawQuery(contactSelectSql +
                " WHERE c.gid" + (all ? " IN (SELECT c FROM CONTACT_GROUP_TP WHERE p=?)" : "=?"), new String[]{Long.toString(gid)});

        if (cursor != null) {
            while (cursor.moveToNext())
                list.add(buildContact(cursor));
            cursor.close();
        }
    }

    /**
     * Replaces list with the contacts whose alert is due, earliest due time first. ctime adds
     * alert_cycle*1000 to last_call, so here alert_cycle counts seconds: last_call 0 with cycle
     * 86400 is due from 86,400,000 ms.
     */
    public void loadAlertContacts(final ArrayList<ContactStats> list) {
        list.clear();
        final long millis = System.currentTimeMillis();

        final Cursor cursor = database.rawQuery("SELECT c.cid, c.gid, c.f_name, c.p_name, c.alert_cycle, c.last_call, p.number_f, (c.last_call+1000*c.alert_cycle) AS ctime FROM CONTACT c LEFT JOIN PHONE_NUMBERS p ON c.pid=p.pid WHERE c.alert_cycle>0 AND ctime<" + millis + " ORDER BY ctime ASC", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int index = 0;
                final int cid = cursor.getInt(index++);
                final int gid = cursor.getInt(index++);
                final String firstName = cursor.getString(index++);
                final String lastName = cursor.getString(index++);
                final int alertCycle = cursor.getInt(index++);
                final long lastcalltime = cursor.getLong(index++);
                final String number = cursor.getString(index);
                final ContactStats stats = new ContactStats(cid, gid, firstName, lastName, number, false, alertCycle);
                stats.lastCallTime = lastcalltime;
                list.add(stats);
            }
            cursor.close();
        }
    }

    /**
     * Counts anniversaries whose packed date equals today with a year part of 0; month index 2 and
     * day 5 give 2*31+4 = 66. Rows stored with a non-zero year part are not counted.
     */
    public int countAnniversariesToday() {
        int result = 0;
        final Calendar calendar = Calendar.getInstance();
        final int today = calendar.get(Calendar.MONTH) * 31 + calendar.get(Calendar.DAY_OF_MONTH) - 1;
        final Cursor cursor = database.query("ANNIVERSARY", new String[]{"cid"}, "date=" + today, null, null, null, null);
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }
        return result;
    }

    /**
     * Uses the same due test as loadAlertContacts and returns only the number of matching
     * contacts.
     */
    public int countContactsToAlert() {
        int result = 0;
        final long millis = System.currentTimeMillis();
        final Cursor cursor = database.rawQuery("SELECT cid, (last_call+alert_cycle*1000) AS ctime FROM CONTACT WHERE alert_cycle>0 AND ctime<" + millis, null);
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }

        return result;
    }

    /**
     * Swaps ord between two groups that share a parent; when gid2 has a different parent nothing
     * changes. A missing group reads as parent 0 and ord 0.
     */
    public void swapGroupOrder(final long gid1, final long gid2) {
        int parent1 = 0, ord1 = 0, ord2 = 0;

        Cursor cursor = database.query("CONTACT_GROUP", new String[]{"parent", "ord"}, "gid=?", new String[]{Long.toString(gid1)}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                parent1 = cursor.getInt(0);
                ord1 = cursor.getInt(1);
            }
            cursor.close();
        }
        cursor = database.query("CONTACT_GROUP", new String[]{"parent", "ord"}, "gid=?", new String[]{Long.toString(gid2)}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only siblings can be swapped
                if (parent1 != cursor.getInt(0)) {
                    cursor.close();
                    return;
                }
                ord2 = cursor.getInt(1);
            }
            cursor.close();
        }

        // Swap orders
        ContentValues values = new ContentValues();
        values.put("ord", ord2);
        database.update("CONTACT_GROUP", values, "gid=?", new String[]{Long.toString(gid1)});

        values = new ContentValues();
        values.put("ord", ord1);
        database.update("CONTACT_GROUP", values, "gid=?", new String[]{Long.toString(gid2)});
    }

    /**
     * Counts only the contacts placed directly in gid; subgroups are not included.
     */
    public int countContactsInGroup(final int gid) {
        int cnt = 0;
        final Cursor cursor = database.query("CONTACT", new String[]{"COUNT(*) as cnt"}, "gid=" + gid, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                cnt = cursor.getInt(0);

            cursor.close();
        }
        return cnt;
    }

    /**
     * Returns the 1-based position v would take in a descending order: with 4 contacts above v it
     * returns 5. colName must be a CONTACT column, since it goes into the SQL as given.
     */
    public int countContactsAfter(final String colName, final long v) {
        int count = 0;
        final Cursor cursor = database.query("CONTACT", new String[]{"COUNT(cid) as cnt"}, colName + ">" + v, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                count = cursor.getInt(0);
            cursor.close();
        }
        return 1 + count;
    }

    /**
     * Appends one page of the log, 30 rows per page and newest first: page 1 starts at offset 0
     * and page 3 at offset 60. The list is not cleared.
     */
    public void loadCallLogPage(final ArrayList<CallLogSync.CallRecord> list, final int page) {
        final Cursor cursor = database.query("CALLLOGS", new String[]{"date", "number", "duration", "type"}, null, null, null, null, "date desc limit " + (page * 30 - 30) + ",30");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final CallLogSync.CallRecord r = new CallLogSync.CallRecord();

                r.date = cursor.getLong(0);
                r.number = LinkAidUtils.formatPhoneNumber(cursor.getString(1));
                if (r.number == null) r.number = "";  // a private caller has no number
                r.duration = cursor.getInt(2);
                r.type = cursor.getInt(3);
                // fillCallLogContact strips the formatted number back to digits before matching.
                fillCallLogContact(r.number, r);

                if (TextUtils.isEmpty(r.name))
                    r.name = r.number;

                list.add(r);
            }
            cursor.close();
        }
    }

    /**
     * Replaces list with the occupied speed-dial slots in slot order, each with the owner's joined
     * name.
     */
    public void loadSpeedDialList(final ArrayList<SpeedDial> list) {
        list.clear();
        final Cursor cursor = database.rawQuery("SELECT p.pid, p.sdid, p.number_f, p.type, c.f_name, c.p_name FROM PHONE_NUMBERS p LEFT JOIN CONTACT c ON p.cid=c.cid WHERE p.sdid>-1 ORDER BY p.sdid ASC", null);
        if (cursor != null) {
            SpeedDial dial;
            while (cursor.moveToNext()) {
                dial = new SpeedDial();
                dial.phoneId = cursor.getInt(0);
                dial.sdid = cursor.getInt(1);
                dial.phoneNumber = cursor.getString(2);
                dial.type = PhoneNumber.PhoneType.fromCode(cursor.getInt(3));
                dial.title = LinkAidUtils.joinName(cursor.getString(4), cursor.getString(5), true);
                list.add(dial);
            }
            cursor.close();
        }
    }

    /**
     * Gives pid the lowest free slot from 0 to 99. Returns false when the phone row is missing
     * (sdid stays -2), when it already has a slot, or when all 100 slots are taken.
     */
    public boolean assignSpeedDial(final int pid) {
        // Make sure this phone number does not have a sd yet
        int sdid = -2;
        Cursor cursor = database.query("PHONE_NUMBERS", new String[]{"sdid"}, "pid=" + pid, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sdid = cursor.getInt(0);
            }
            cursor.close();
        }
        if (sdid != -1) return false;  // Already has a position

        // Find the first free position
        final int maxSd = 99;
        sdid = 0;
        // Walks the used slots in ascending order until the first gap: used 0, 1, 3 gives 2, while
        // used 0 to 99 gives 100, which exceeds maxSd.
        cursor = database.query("PHONE_NUMBERS", new String[]{"sdid"}, "sdid>-1", null, null, null, "sdid ASC limit " + (maxSd + 1));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == sdid)
                    sdid++;
                else
                    break;
            }
            cursor.close();
        }

        if (sdid > maxSd) return false;

        final ContentValues values = new ContentValues();
        values.put("sdid", sdid);
        database.update("PHONE_NUMBERS", values, "pid=" + pid, null);
        return true;
    }

    /**
     * Writes sdid without checking whether the slot is free; -1 clears it, matching the column
     * default and the sdid>-1 filters.
     */
    public void setPhoneSdid(final int pid, final int sdid) {
        final ContentValues values = new ContentValues();
        values.put("sdid", sdid);
        database.update("PHONE_NUMBERS", values, "pid=" + pid, null);
    }

    /**
     * Stores tags upper-cased; an existing tag gains one point and a new one starts at 1.
     */
    public void addHashtag(final String hashtag) {
        final String htU = hashtag.toUpperCase();

        int hid = 0;
        Cursor cursor = database.query("HASHTAGS", new String[]{"hid"}, "hashtag=?", new String[]{htU}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
            {
                hid = cursor.getInt(0);
            }
            cursor.close();
        }

        if (hid> 0)
        {
            database.execSQL("UPDATE HASHTAGS SET point=point+1 WHERE hashtag=?", new String[]{htU});
        }
        else
        {
            final ContentValues values = new ContentValues();
            values.put("hashtag", htU);
            values.put("point", 1);
            database.insert("HASHTAGS", null, values);
        }
    }

    /**
     * Returns value_n for key, defaultV when the key is absent, and 0 rather than defaultV for an
     * empty key.
     */
    public long getSettingLong(final String key, final long defaultV) {
        if (TextUtils.isEmpty(key)) return 0;
        long ret = defaultV;

        final Cursor cursor = database.query("SETTINGS", null, "keyword=?", new String[]{key}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // With a null projection the columns are sid, keyword, value_t, value_n, so index
                // 3 is the numeric value.
                ret = cursor.getLong(3);
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Inserts or updates a setting by keyword. An existing row is deleted when value is empty and
     * valueN is 0, while a missing key is inserted even with no value.
     */
    public void setSetting(final String key, final String value, final long valueN) {
        if (TextUtils.isEmpty(key)) return;

        // Find the existing row
        int id = 0;
        Cursor cursor = database.query("SETTINGS", null, "keyword=?", new String[]{key}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }

        final ContentValues values = new ContentValues();
        values.put("keyword", key);
        values.put("value_t", value);
        values.put("value_n", valueN);
        if (id != 0)
        {
            if (TextUtils.isEmpty(value) && valueN == 0)   // Delete if no value
            {
                database.delete("SETTINGS", "sid=" + id, null);
            } else {
                database.update("SETTINGS", values, "sid=" + id, null);
            }
        } else {
            database.insert("SETTINGS", null, values);  // Insert new
        }
    }

    /**
     * Rebuilds CallCategory.all in tree order. Rows arrive shallowest first and in ord order, and
     * each child is inserted right after its parent's existing subtree.
     */
    public void loadGroups() {
        CallCategory.all.clear();

        int curLevel = -1;
        final Cursor cursor = database.query("CONTACT_GROUP", new String[]{"gid", "title", "parent", "depth", "color"}, null, null, null, null, "depth ASC, ord ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                CallCategory gr;
                do {
                    boolean standalone = true;
                    gr = new CallCategory(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));

                    // Finds the parent, then inserts before the first later entry whose level is
                    // not deeper than the parent's. Example: for A(0), B(1 under A), C(0), a new
                    // child of A goes after B and before C. When no such entry is found, or the
                    // parent is absent, the group is appended.
                    if (gr.parentId > 0) {
                        // Iterate parents and determine insert position
                        curLevel = -1;
                        for (int i = 0, l = CallCategory.all.size(); i < l; i++) {
                            if (CallCategory.all.get(i).id == gr.parentId) {
                                curLevel = CallCategory.all.get(i).level;
                            } else {
                                if (CallCategory.all.get(i).level <= curLevel) {
                                    CallCategory.all.add(i, gr);
                                    standalone = false;
                                    break;
                                }
                            }
                        }
                    }

                    if (standalone)
                        CallCategory.all.add(gr);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Returns up to 30 contacts ranked by incoming (sort 1), outgoing (sort 2) or total calls.
     * subsort 1 orders by count, and other values order by time. subsort 2 also rewrites callForce
     * as the average seconds per call and re-sorts by that.
     */
    public void loadRankedContacts(final int subsort, final int sort, final ArrayList<ContactStats> list) {
        list.clear();

        String countName, timeName;
        switch (sort) {
            case 1:  // Incoming
                countName = "c.call_i";
                timeName = "c.calltime_i";
                break;

            case 2:  // Outgoing
                countName = "c.call_o";
                timeName = "c.calltime_o";
                break;

            default:  // Total
                countName = "call_t";
                timeName = "calltime_t";
                break;
        }

        Cursor cursor;
        // subsorts 1 and 2 keep only rows with a positive count in the chosen column, so the
        // averages below never divide by zero.
        switch (subsort) {
            case 1:  // By count
                cursor = database.rawQuery(
                        "SELECT c.cid, c.gid, c.f_name, c.p_name, p.number_f, c.stealth, c.alert_cycle, c.callforce, c.call_i, c.call_o, c.calltime_i, c.calltime_o, (c.call_i+c.call_o) AS call_t, (c.calltime_i+c.calltime_o) AS calltime_t FROM CONTACT c LEFT JOIN PHONE_NUMBERS p ON c.pid=p.pid WHERE " + countName + ">0 ORDER BY " + countName + " DESC, " + timeName + " DESC LIMIT 30", null);
                break;

            case 2:  // By average
                cursor = database.rawQuery(
                        "SELECT c.cid, c.gid, c.f_name, c.p_name, p.number_f, c.stealth, c.alert_cycle, c.callforce, c.call_i, c.call_o, c.calltime_i, c.calltime_o, (c.call_i+c.call_o) AS call_t, (c.calltime_i+c.calltime_o) AS calltime_t FROM CONTACT c LEFT JOIN PHONE_NUMBERS p ON c.pid=p.pid WHERE " + countName + ">0 ORDER BY " + timeName + " DESC, " + countName + " DESC LIMIT 30", null);
                break;

            default:  // By time
                cursor = database.rawQuery(
                        "SELECT c.cid, c.gid, c.f_name, c.p_name, p.number_f, c.stealth, c.alert_cycle, c.callforce, c.call_i, c.call_o, c.calltime_i, c.calltime_o, (c.call_i+c.call_o) AS call_t, (c.calltime_i+c.calltime_o) AS calltime_t FROM CONTACT c LEFT JOIN PHONE_NUMBERS p ON c.pid=p.pid WHERE " + timeName + ">0 ORDER BY " + timeName + " DESC, " + countName + " DESC LIMIT 30", null);
                break;
        }
        if (cursor != null) {
            int cid, gid;
            String first, personalName;
            boolean stealth;
            int alertCycle;
            ContactStats stats;
            while (cursor.moveToNext()) {
                cid = cursor.getInt(0);
                gid = cursor.getInt(1);
                first = cursor.getString(2);
                personalName = cursor.getString(3);
                stealth = cursor.getInt(5) != 0;
                alertCycle = cursor.getInt(6);
                stats = new ContactStats(cid, gid, first, personalName, cursor.getString(4), stealth, alertCycle);
                stats.callForce = cursor.getInt(7);
                stats.incomingCount = cursor.getInt(8);
                stats.outgoingCount = cursor.getInt(9);
                stats.incomingDuration = cursor.getInt(10);
                stats.outgoingDuration = cursor.getInt(11);
                list.add(stats);
            }
            cursor.close();

            // Example: 600 seconds over 4 calls gives 150, with integer division dropping any
            // remainder. The comparator puts larger averages first.
            if (subsort == 2)    // Average sort, recalculate numbers
            {
                int cnt = list.size();
                for (int i = 0; i < cnt; i++) {
                    stats = list.get(i);
                    switch (sort) {
                        case 1:  // Incoming
                            stats.callForce = stats.incomingDuration / stats.incomingCount;
                            break;

                        case 2:  // Outgoing
                            stats.callForce = stats.outgoingDuration / stats.outgoingCount;
                            break;

                        default:  // Total
                            stats.callForce = (stats.incomingDuration + stats.outgoingDuration) / (stats.incomingCount + stats.outgoingCount);
                            break;
                    }
                }
                Collections.sort(list, new Comparator<ContactStats>() {
                    @Override
                    public int compare(final ContactStats arg0, final ContactStats arg1) {
                        // Reverse ordering
                        return LinkAidUtils.compareInts(arg1.callForce, arg0.callForce);
                    }

                });
            }
        }
    }

    /**
     * Removes a tag from every contact and deletes it from HASHTAGS, inside one transaction. The
     * LIKE pattern fetches any contact whose tags contain the text, so a contact tagged WORKOUT is
     * rewritten when removing WORK, but only an exact, case-insensitive match is dropped. Only the
     * first match in each contact is removed.
     */
    public void removeHashtag(final String hashtag)
    {
        if(TextUtils.isEmpty(hashtag)) return;
        final String tagU = hashtag.toUpperCase();

        beginTransaction();
        final Cursor cursor = database.query("CONTACT", new String[]{"cid", "hashtag"}, "upper(hashtag) like ?", new String[]{"%" + tagU + "%"}, null, null, null);
        if (cursor != null) {
            String hashtags;
            String[] tags;
            ArrayList<String> list;
            int cid;
            while (cursor.moveToNext())
            {
                cid = cursor.getInt(0);
                hashtags = cursor.getString(1);
                tags = hashtags.split(",");
                list = new ArrayList<String>(Arrays.asList(tags));
                for (int i = 0, size = list.size(); i < size; i++) {
                    if (list.get(i).toUpperCase().equals(tagU)) {
                        list.remove(i);
                        break;
                    }
                }
                updateHashtags(cid, TextUtils.join(",", list));
            }
            cursor.close();
        }
        database.delete("HASHTAGS", "hashtag=?", new String[]{tagU});
        endTransaction();
    }

    /**
     * Case-insensitive exact match on organization, with each row built by buildContact.
     */
    public void searchContactsByOrganization(final ArrayList<ContactStats> list, final String organization) {
        list.clear();
        final Cursor cursor = database.rawQuery(contactSelectSql + " WHERE lower(c.organization)=?", new String[]{organization.toLowerCase()});
        if (cursor != null) {

            while (cursor.moveToNext()) {
                list.add(buildContact(cursor));
            }
            cursor.close();
        }
    }

    /**
     * Case-insensitive substring match on the whole tag string, so searching 'work' also returns
     * contacts tagged 'homework'.
     */
    public void searchContactsByHashtag(final ArrayList<ContactStats> list, final String hashtag) {
        list.clear();
        final Cursor cursor = database.rawQuery(contactSelectSql + " WHERE lower(c.hashtag) LIKE ?", new String[]{"%" + hashtag.toLowerCase() + "%"});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(buildContact(cursor));
            }
            cursor.close();
        }
    }

    /**
     * Matches contacts that have any email ending in the given text, ignoring case. The pattern
     * has a leading % only, so a domain suffix finds every address at that domain.
     */
    public void searchContactsByEmail(final ArrayList<ContactStats> list, final String email) {
        list.clear();
        final Cursor cursor = database.rawQuery(contactSelectSql + " WHERE c.cid IN (SELECT cid FROM EMAILS WHERE lower(email) LIKE ?)", new String[]{"%" + email.toLowerCase()});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(buildContact(cursor));
            }
            cursor.close();
        }
    }

    /**
     * Closes the handle and clears it; only the constructor and beginTransaction reopen it through
     * ensureOpen.
     */
    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Opens or creates the file and creates any missing table. It then brings older files up to
     * version 6 and records DB_VER 6 in SETTINGS.
     */
    public void openDatabase(String dbFile) {
        this.database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

        if (database != null) {
            // Create the contact table if it doesn't exist yet
            database.execSQL("CREATE TABLE IF NOT EXISTS CONTACT (cid INTEGER PRIMARY KEY, aid INTEGER, lkey TEXT, gid INTEGER, f_name TEXT, p_name TEXT, phonetic_f TEXT, phonetic_p TEXT, organization TEXT, hashtag TEXT, pid INTEGER, eid INTEGER, family INTEGER, stealth INTEGER, alert_cycle INTEGER DEFAULT 0, last_call INTEGER DEFAULT 0, call_i INTEGER DEFAULT 0, call_o INTEGER DEFAULT 0, calltime_i INTEGER DEFAULT 0, calltime_o INTEGER DEFAULT 0, call_ri INTEGER DEFAULT 0, call_ro INTEGER DEFAULT 0, calltime_ri INTEGER DEFAULT 0, calltime_ro INTEGER DEFAULT 0, call_rank INTEGER DEFAULT 0, calltime_rank INTEGER DEFAULT 0, callforce INTEGER DEFAULT 0);");

            // Groups
            database.execSQL("CREATE TABLE IF NOT EXISTS CONTACT_GROUP (gid INTEGER PRIMARY KEY, title TEXT, parent INTEGER, depth INTEGER, ord INTEGER, color INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS CONTACT_GROUP_TP (p INTEGER NOT NULL, c INTEGER NOT NULL, d INTEGER NOT NULL, PRIMARY KEY(p,c));");
            database.execSQL("CREATE TABLE IF NOT EXISTS CALLLOGS (id INTEGER PRIMARY KEY, date INTEGER, number TEXT, cid INTEGER, duration INTEGER, type INTEGER);");
            // Makes a second log row with the same date fail to insert; deleteCallLog uses date as
            // the row key.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS 'id_TIME' ON CALLLOGS('date' ASC);");

            database.execSQL("CREATE TABLE IF NOT EXISTS PHONE_NUMBERS (pid INTEGER PRIMARY KEY, aid INTEGER, sdid INTEGER DEFAULT -1, cid INTEGER, number TEXT, number_f TEXT, type INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS EMAILS (eid INTEGER PRIMARY KEY, aid INTEGER, cid INTEGER, email TEXT);");
            database.execSQL("CREATE TABLE IF NOT EXISTS ANNIVERSARY (id INTEGER PRIMARY KEY, aid INTEGER, cid INTEGER, date INTEGER, rep_type INTEGER, nexttime INTEGER DEFAULT 0, type INTEGER, label TEXT);");

            database.execSQL("CREATE TABLE IF NOT EXISTS SETTINGS (sid INTEGER PRIMARY KEY, keyword TEXT UNIQUE, value_t TEXT, value_n INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS HASHTAGS (hid INTEGER PRIMARY KEY, hashtag TEXT UNIQUE, point INTEGER DEFAULT 0);");

            // Upgrade from older versions; each step falls through to the next
            int curDbVersion = (int)getSettingLong("DB_VER", 6);
            // A file without DB_VER is treated as version 6 and skips every step. Versions 3 to 5
            // run their own case and then fall through each later one. Adding sdid fails on a
            // table that already has the column, and that exception is caught.
            switch (curDbVersion) {
                case 3:
                    database.execSQL("UPDATE CONTACT_GROUP SET ord=1 WHERE gid=1");
                    database.execSQL("UPDATE CONTACT_GROUP SET ord=2 WHERE gid=2");
                    database.execSQL("UPDATE CONTACT_GROUP SET color=-1 WHERE gid IN (SELECT c FROM CONTACT_GROUP_TP WHERE p='2')");
                case 4:
                    database.execSQL("UPDATE ANNIVERSARY SET type=99 WHERE cid=0");
                case 5:
                    try {
                        database.execSQL("ALTER TABLE PHONE_NUMBERS ADD COLUMN sdid INTEGER DEFAULT -1");
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                default:
                    break;
            }
            // Save
            setSetting("DB_VER", null, 6);
        }
    }

    /**
     * Moves each listed contact to group in one transaction; a null list does nothing.
     */
    public void setContactsGroup(final ArrayList<ContactStats> list, final int group) {
        if (list != null) {
            final ContentValues values = new ContentValues();
            values.put("gid", group);

            beginTransaction();
            for (Contact c : list)
                database.update("CONTACT", values, "cid=" + c.id, null);
            endTransaction();
        }
    }

}
