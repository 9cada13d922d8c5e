/*
 * Keeps the app's contact database and the Android contacts provider in step in both directions,
 * and deletes Android contacts, data rows and call-log entries. Reading runs through startSync on
 * a worker thread. There, readAndroidContacts folds provider data rows into one ContactInfo per
 * Android contact, and importContact either relinks a stored contact's ids or saves it as new, all
 * inside one database transaction. Writing goes through syncContact, which finds or makes the raw
 * contact, then updates or inserts each data row through writeSingleRow and writeRow and stores
 * every resulting id back. The public entry points check permissions first and park their argument
 * in the static pending fields until the request is answered.
 */
package com.dorvalia.LinkAid.calls;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvalia.LinkAid.MainActivity;
import com.dorvalia.LinkAid.MyApplication;
import com.dorvalia.LinkAid.R;
import com.dorvalia.LinkAid.support.LinkAidUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The bridge to the Android contacts (ContactsContract) and call log. CONTACT.aid holds the id of
 * the linked Android raw contact; the aid of a number, e-mail or event holds the id of its Android
 * data row.
 *
 * Without the needed permission a call asks for it and keeps its argument in a pending field;
 * MainActivity.onRequestPermissionsResult repeats the call with that argument under the request
 * codes 201 (syncContacts), 202 (addPhoneNumber), 203 (addEmail), 204 (deleteAndroidContacts),
 * 205 (deleteCallLog) and 209 (refreshContacts).
 */
@SuppressLint("MissingPermission")
public class ContactPhoto {
    public static String pendingPhoneNumber;
    /**
     * Shared by addEmail and deleteCallLog, so it holds the argument of whichever of them asked
     * for permission last.
     */
    public static int pendingId;
    public static ArrayList<Integer> pendingIds;

    /**
     * Set on the caller's thread when a sync starts and cleared on the UI thread only after the
     * result is reported, so a second syncContacts or refreshContacts in the meantime does
     * nothing, even after a failure.
     */
    private static boolean syncing = false;

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the Android contacts into the database on a worker thread, with MainActivity's
     * progress circle, and reports the end through MainActivity.onContactsUpdated.
     */
    public static void syncContacts(Activity activity) {
        // Both contact permissions are asked for in one prompt; WRITE_CONTACTS is the one
        // syncContact and the delete methods check later.
        if (!isGranted(activity, Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 201);
            return;
        }
        startSync(activity, false);
    }

    /**
     * Like syncContacts, but first drops every stored link to Android ids, as after a restored
     * database whose ids came from elsewhere.
     */
    public static void refreshContacts(Activity activity) {
        if (!isGranted(activity, Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 209);
            return;
        }
        startSync(activity, true);
    }

    /**
     * The work runs on a new thread and always ends with a post to activity's UI thread, which
     * clears syncing and reports the result, even when a RuntimeException stopped the import part
     * way.
     */
    private static void startSync(final Activity activity, final boolean resetLinks) {
        // A sync already running is not started twice.
        if (syncing)
            return;
        syncing = true;
        final ContentResolver resolver = activity.getContentResolver();
        final String message = activity.getString(R.string.contacts);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                final ContactDatabase db = ContactDatabase.getInstance();
                try {
                    // Runs before the provider is read, so every link importContact sets comes
                    // from this read.
                    if (resetLinks)
                        db.resetAids();
                    final ArrayList<ContactInfo> contacts = readAndroidContacts(resolver);
                    // MainActivity may be gone; progress is then skipped but the import still
                    // runs.
                    final MainActivity main = MainActivity.getInstance();
                    if (main != null)
                        main.showProgress(message, contacts.size());

                    // All imports share one database transaction, and endTransaction runs in the
                    // finally whether or not a contact throws.
                    db.beginTransaction();
                    try {
                        for (int i = 0, size = contacts.size(); i < size; i++) {
                            importContact(activity, db, contacts.get(i));
                            final int done = i + 1;
                            // Progress is posted every 20 contacts and once at the end, not once
                            // per contact: with 45 contacts the bar moves at 20, 40 and 45.
                            if (main != null && (done % 20 == 0 || done == size)) {
                                main.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        main.setProgress(done, true);
                                    }
                                });
                            }
                        }
                    } finally {
                        db.endTransaction();
                    }
                } catch (RuntimeException e) {
                    // A RuntimeException from reading or importing, including one the provider
                    // throws, ends the sync with success false and does not end the thread
                    // silently.
                    e.printStackTrace();
                    success = false;
                }

                final boolean result = success;
                // Posted to the activity that started the sync, while MainActivity is looked up
                // again, because the instance may differ from the one seen when the worker began.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        syncing = false;
                        MainActivity main = MainActivity.getInstance();
                        if (main != null) {
                            main.hideProgress();
                            main.onContactsUpdated(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * One ContactInfo per Android contact, linked to its first raw contact, with the names,
     * organization, numbers, e-mails and dated events of all its raw contacts. New contacts go
     * to group 1.
     */
    private static ArrayList<ContactInfo> readAndroidContacts(ContentResolver resolver) {
        // Keyed by CONTACT_ID so that rows of several raw contacts merge into one entry; the
        // insertion order, with the ORDER BY, gives contacts in ascending id.
        final LinkedHashMap<Long, ContactInfo> contacts = new LinkedHashMap<>();
        // Column positions used below: 0 CONTACT_ID, 1 RAW_CONTACT_ID, 2 LOOKUP_KEY, 3
        // DISPLAY_NAME, 4 MIMETYPE, 5 _ID, 6 DATA1, 7 DATA2, 8 DATA3, 9 DATA7, 10 DATA9; only the
        // five kinds handled below are fetched.
        final Cursor cursor = resolver.query(Data.CONTENT_URI,
                new String[]{Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.LOOKUP_KEY, Data.DISPLAY_NAME, Data.MIMETYPE, Data._ID, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA7, Data.DATA9},
                Data.MIMETYPE + " IN (?,?,?,?,?)",
                new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, Event.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE},
                Data.CONTACT_ID + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final long contactId = cursor.getLong(0);
                ContactInfo info = contacts.get(contactId);
                if (info == null) {
                    // The display name stands in as the personal name until a name row is read.
                    info = new ContactInfo(new ContactStats(-1, 1, null, cursor.getString(3), "", false, 0),
                            new ArrayList<PhoneNumber>(), -1, new ArrayList<EmailAddress>(), -1, new ArrayList<Anniversary>());
                    info.contact.aid = cursor.getInt(1);
                    info.lookupKey = cursor.getString(2);
                    contacts.put(contactId, info);
                }
                final String mimeType = cursor.getString(4);
                final int dataId = cursor.getInt(5);
                final String value = cursor.getString(6);
                // In a name row DATA2 is the given name, DATA3 the family name, DATA7 the phonetic
                // given name and DATA9 the phonetic family name. A row with neither given nor
                // family name is ignored, and a later name row from another raw contact replaces
                // an earlier one. firstName takes DATA9 and lastName DATA7, the same pairing
                // syncContact writes back.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    if (!TextUtils.isEmpty(cursor.getString(7)) || !TextUtils.isEmpty(cursor.getString(8))) {
                        info.contact.setName(cursor.getString(8));
                        info.contact.setPersonalName(cursor.getString(7));
                        info.contact.firstName = cursor.getString(10);
                        info.contact.lastName = cursor.getString(9);
                    }
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Only the first non-empty company (DATA1) among the contact's raw contacts is
                    // kept.
                    if (TextUtils.isEmpty(info.contact.organization))
                        info.contact.organization = value;
                } else if (TextUtils.isEmpty(value)) {
                    // Empty numbers, addresses and event dates are skipped; name and organization
                    // rows are tested before this, so this check does not apply to them.
                    continue;
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // A number whose digitsOnly form equals one already kept is dropped; DATA2 is
                    // the Android phone type, mapped to the app's four types.
                    if (findNumber(info.phones, value) == null)
                        info.phones.add(new PhoneNumber(-1, dataId, value, PhoneNumber.PhoneType.fromAndroidType(cursor.getInt(7))));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Addresses are compared ignoring case, so the first spelling seen is the one
                    // kept.
                    boolean known = false;
                    for (EmailAddress email : info.emails)
                        known |= email.address.equalsIgnoreCase(value);
                    if (!known)
                        info.emails.add(new EmailAddress(-1, dataId, value));
                } else {
                    // The last branch is the event kind, the only one of the five left; DATA2 is
                    // its type code and DATA3 its label, and an unparseable date drops the event.
                    final int date = parseEventDate(value);
                    if (date > -1)
                        info.anniversaries.add(new Anniversary(-1, dataId, -1, date, Anniversary.AnniversaryType.fromCode(cursor.getInt(7)), cursor.getString(8)));
                }
            }
            cursor.close();
        }
        return new ArrayList<>(contacts.values());
    }

    /**
     * Returns the first kept number with the same digitsOnly form, null when none;
     * readAndroidContacts only tests the result for null.
     */
    private static PhoneNumber findNumber(ArrayList<PhoneNumber> phones, String number) {
        final String digits = LinkAidUtils.digitsOnly(number);
        for (PhoneNumber phone : phones)
            if (LinkAidUtils.digitsOnly(phone.number).equals(digits))
                return phone;
        return null;
    }

    /**
     * Packs an Android event date, "yyyy-MM-dd" or "--MM-dd" without a year, the way the
     * ANNIVERSARY table keeps it. Other forms give -1.
     */
    private static int parseEventDate(String text) {
        // Packing is year*961 + (month-1)*31 + (day-1). "1990-05-17" gives 1912390 + 124 + 16 =
        // 1912530; "--05-17" splits into "", "", "05", "17" and gives 124 + 16 = 140, with year 0.
        // Only the first two characters of the day are read, so a day followed by more text still
        // parses.
        final String[] parts = text.trim().split("-");
        try {
            if (text.startsWith("--") && parts.length >= 4)
                return Integer.parseInt(parts[2]) * 31 - 31 + Integer.parseInt(parts[3].substring(0, Math.min(2, parts[3].length()))) - 1;
            if (parts.length >= 3)
                return Integer.parseInt(parts[0]) * 961 + Integer.parseInt(parts[1]) * 31 - 31 + Integer.parseInt(parts[2].substring(0, Math.min(2, parts[2].length()))) - 1;
        } catch (NumberFormatException e) {
            // A non-numeric part is logged and the date is rejected with -1.
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Inverse of parseEventDate: a year above 0 gives "1990-05-17" and no year gives "--05-17".
     * Locale.US keeps ASCII digits whatever default locale LocaleHelper has set.
     */
    private static String formatEventDate(Anniversary event) {
        return (event.getYear() > 0 ? String.format(Locale.US, "%04d-%02d-%02d", event.getYear(), event.getMonth(), event.getDay())
                : String.format(Locale.US, "--%02d-%02d", event.getMonth(), event.getDay()));
    }

    /**
     * An Android contact already known by its lookup key, or by its first number, only gets its
     * links refreshed. Any other one is saved as a new contact.
     */
    private static void importContact(Activity activity, ContactDatabase db, ContactInfo info) {
        int cid = 0;
        // The lookup key is tried first, and the first number only when that yields 0. No
        // updateContactAid follows a lookup-key match, unlike the number path, so that call alone
        // carries the new raw contact id.
        if (!TextUtils.isEmpty(info.lookupKey))
            cid = db.updateContactAidByLookupKey(info.lookupKey, info.contact.aid);
        if (cid == 0 && info.phones.size() > 0) {
            // Only the first number is compared, so a contact whose first number is not stored is
            // saved as new even if its other numbers are.
            cid = db.getContactIdByNumber(LinkAidUtils.digitsOnly(info.phones.get(0).number));
            if (cid > 0)
                db.updateContactAid(cid, info.contact.aid);
        }

        // A matched contact keeps its stored data. Only the Android ids of its numbers, e-mails
        // and events are refreshed, matched by digits, address and packed date, and rows that only
        // Android has are not added.
        if (cid > 0) {
            for (PhoneNumber phone : info.phones)
                db.updatePhoneAidByNumber(cid, LinkAidUtils.digitsOnly(phone.number), phone.aid);
            for (EmailAddress email : info.emails)
                db.updateEmailAidWithEmail(cid, email.address, email.aid);
            for (Anniversary event : info.anniversaries)
                db.updateAnniversaryAidByDate(cid, event.date, event.aid);
        } else {
            // An unmatched contact goes to saveContact whole; its rows still carry id -1 along
            // with their Android data ids.
            db.saveContact(activity, info);
        }
    }

    /**
     * Writes a saved contact to its Android raw contact, made first when there is none: names,
     * organization, and every number, e-mail and solar yearly event, stored ids linked to the
     * new data rows. Needs WRITE_CONTACTS; without it nothing is written.
     */
    public static void syncContact(Activity activity, ContactInfo info) {
        // Returns without a prompt when WRITE_CONTACTS is missing, unlike addPhoneNumber and
        // addEmail, which ask first and then call here.
        if (info == null || info.contact == null || !isGranted(activity, Manifest.permission.WRITE_CONTACTS))
            return;
        final ContentResolver resolver = activity.getContentResolver();
        final ContactDatabase db = ContactDatabase.getInstance();

        boolean exists = false;
        // A stored aid counts only if that raw contact exists and is not marked deleted; an aid of
        // 0 or less skips the query and counts as missing.
        if (info.contact.aid > 0) {
            final Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                    RawContacts._ID + "=? AND " + RawContacts.DELETED + "=0", new String[]{Integer.toString(info.contact.aid)}, null);
            if (cursor != null) {
                exists = cursor.getCount() > 0;
                cursor.close();
            }
        }
        if (!exists) {
            // Both account columns null make a raw contact that belongs to no account.
            final ContentValues values = new ContentValues();
            values.putNull(RawContacts.ACCOUNT_TYPE);
            values.putNull(RawContacts.ACCOUNT_NAME);
            final Uri uri = resolver.insert(RawContacts.CONTENT_URI, values);
            // If the provider refuses the insert, nothing is written and the old aid stays stored.
            if (uri == null)
                return;
            info.contact.aid = (int) ContentUris.parseId(uri);
            // The new raw contact id is stored before any data row is written.
            db.updateContactAid(info.contact.id, info.contact.aid);
            // Data rows of a raw contact that is gone are written anew.
            if (info.phones != null)
                for (PhoneNumber phone : info.phones)
                    phone.aid = 0;
            if (info.emails != null)
                for (EmailAddress email : info.emails)
                    email.aid = 0;
            if (info.anniversaries != null)
                for (Anniversary event : info.anniversaries)
                    event.aid = 0;
        }
        final int rawId = info.contact.aid;

        // Written with the same field pairing readAndroidContacts reads, so a round trip keeps
        // each name in its place.
        ContentValues values = new ContentValues();
        values.put(StructuredName.FAMILY_NAME, info.contact.getName());
        values.put(StructuredName.GIVEN_NAME, info.contact.getPersonalName());
        values.put(StructuredName.PHONETIC_FAMILY_NAME, info.contact.firstName);
        values.put(StructuredName.PHONETIC_GIVEN_NAME, info.contact.lastName);
        writeSingleRow(resolver, rawId, StructuredName.CONTENT_ITEM_TYPE, values);
        values = new ContentValues();
        values.put(Organization.COMPANY, info.contact.organization);
        writeSingleRow(resolver, rawId, Organization.CONTENT_ITEM_TYPE, values);

        if (info.phones != null) {
            for (PhoneNumber phone : info.phones) {
                // Rows not stored (id below 1) and empty numbers are skipped; each written row's
                // Android id, or 0 after a failed insert, is saved back at once.
                if (phone.id < 1 || TextUtils.isEmpty(phone.number))
                    continue;
                values = new ContentValues();
                values.put(Phone.NUMBER, phone.number);
                values.put(Phone.TYPE, phone.type.androidType);
                phone.aid = writeRow(resolver, rawId, phone.aid, Phone.CONTENT_ITEM_TYPE, values);
                db.updatePhoneAid(phone.id, phone.aid);
            }
        }
        if (info.emails != null) {
            for (EmailAddress email : info.emails) {
                if (email.id < 1 || TextUtils.isEmpty(email.address))
                    continue;
                values = new ContentValues();
                values.put(Email.ADDRESS, email.address);
                email.aid = writeRow(resolver, rawId, email.aid, Email.CONTENT_ITEM_TYPE, values);
                db.updateEmailAid(email.id, email.aid);
            }
        }
        if (info.anniversaries != null) {
            // Android events have no monthly, weekly or lunar form, so only solar yearly ones go.
            for (Anniversary event : info.anniversaries) {
                if (event.id < 1 || event.date < 0 || event.repeatType != 0)
                    continue;
                values = new ContentValues();
                values.put(Event.START_DATE, formatEventDate(event));
                values.put(Event.TYPE, event.type.getCode());
                values.put(Event.LABEL, event.label);
                event.aid = writeRow(resolver, rawId, event.aid, Event.CONTENT_ITEM_TYPE, values);
                db.updateAnniversaryAid(event.id, event.aid);
            }
        }
    }

    /**
     * Updates the data row dataId, or inserts one into the raw contact when there is none.
     * Returns the row's id, 0 when the insert failed.
     */
    private static int writeRow(ContentResolver resolver, int rawId, int dataId, String mimeType, ContentValues values) {
        // An update that hits no row, as when the data row was deleted in Android, falls through
        // to an insert, so the row is recreated under a new id.
        if (dataId > 0 && resolver.update(Data.CONTENT_URI, values, Data._ID + "=?", new String[]{Integer.toString(dataId)}) > 0)
            return dataId;
        // Raw contact and kind are added only on insert, and they are put into the caller's values
        // object.
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimeType);
        final Uri uri = resolver.insert(Data.CONTENT_URI, values);
        return (uri == null ? 0 : (int) ContentUris.parseId(uri));
    }

    /**
     * For the kinds a raw contact has once (name, organization): updates its row, or inserts one
     * when there is none and a value to write.
     */
    private static void writeSingleRow(ContentResolver resolver, int rawId, String mimeType, ContentValues values) {
        // Matched by raw contact and kind, not by data id, so one call updates every row of that
        // kind the raw contact has.
        final int updated = resolver.update(Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[]{Integer.toString(rawId), mimeType});
        if (updated > 0)
            return;
        // Null and empty values both count as empty, so a contact with no organization gets no
        // blank organization row.
        boolean empty = true;
        for (String key : values.keySet())
            empty &= TextUtils.isEmpty(values.getAsString(key));
        if (!empty)
            writeRow(resolver, rawId, 0, mimeType, values);
    }

    /**
     * Writes the contact that owns this number to Android contacts, which adds the number to
     * the Android contact.
     */
    public static void addPhoneNumber(Activity activity, String number) {
        if (TextUtils.isEmpty(number))
            return;
        if (!isGranted(activity, Manifest.permission.WRITE_CONTACTS)) {
            pendingPhoneNumber = number;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CONTACTS}, 202);
            return;
        }
        // Only a stored number leads anywhere: it finds the owning contact, and the whole contact
        // is written, not just this number.
        final int cid = ContactDatabase.getInstance().getContactIdByNumber(LinkAidUtils.digitsOnly(number));
        if (cid > 0)
            syncContact(activity, ContactDatabase.getInstance().loadContact(cid));
    }

    /**
     * Writes the contact cid to Android contacts, which adds its e-mails to the Android contact.
     */
    public static void addEmail(Activity activity, int cid) {
        if (!isGranted(activity, Manifest.permission.WRITE_CONTACTS)) {
            pendingId = cid;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CONTACTS}, 203);
            return;
        }
        // cid is checked only after the permission check, so a cid of 0 still prompts and is
        // parked.
        if (cid > 0)
            syncContact(activity, ContactDatabase.getInstance().loadContact(cid));
    }

    /**
     * Wraps one raw contact id for deleteAndroidContacts, so a missing permission parks a one-item
     * list.
     */
    public static void deleteAndroidContact(Activity activity, int aid) {
        final ArrayList<Integer> aids = new ArrayList<>();
        aids.add(aid);
        deleteAndroidContacts(activity, aids);
    }

    /**
     * Deletes the Android raw contacts with these ids.
     */
    public static void deleteAndroidContacts(Activity activity, ArrayList<Integer> aids) {
        if (aids == null)
            return;
        if (!isGranted(activity, Manifest.permission.WRITE_CONTACTS)) {
            // The caller's list is parked as it is, not copied.
            pendingIds = aids;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CONTACTS}, 204);
            return;
        }
        final ContentResolver resolver = activity.getContentResolver();
        // One delete per id; an id with no matching raw contact deletes nothing.
        for (Integer aid : aids)
            resolver.delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[]{aid.toString()});
    }

    /**
     * Deletes the Android data row aid (a number, e-mail or event). Without WRITE_CONTACTS
     * nothing is deleted.
     */
    public static void deleteDataRow(Activity activity, int aid) {
        if (activity == null || !isGranted(activity, Manifest.permission.WRITE_CONTACTS))
            return;
        activity.getContentResolver().delete(Data.CONTENT_URI, Data._ID + "=?", new String[]{Integer.toString(aid)});
    }

    /**
     * Deletes the entry id of the Android call log.
     */
    public static void deleteCallLog(Activity activity, int id) {
        if (!isGranted(activity, Manifest.permission.WRITE_CALL_LOG)) {
            pendingId = id;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALL_LOG}, 205);
            return;
        }
        activity.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?", new String[]{Integer.toString(id)});
    }

    /**
     * The display name of the device owner's profile, null when there is none. Needs
     * READ_CONTACTS.
     */
    public static String getUserName() {
        String name = null;
        // Uses the application's resolver, so no activity is needed, and no permission is checked
        // here.
        final Cursor cursor = MyApplication.getInstance().getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                name = cursor.getString(0);
            cursor.close();
        }
        return name;
    }
}
