/*
 * Copies new phone call-log rows into ContactDatabase on a background AsyncTask and keeps a 90-day
 * recent window in the stored call stats. syncCallLog runs the task only when READ_CALL_LOG is
 * granted; otherwise it asks MainActivity for the permissions with request code 206. The setting
 * CallLogLUT2 holds the time of the last sync, so each run imports only newer calls and removes
 * from recent stats those that aged past 90 days since then. The setting CallForceLUT2 gates the
 * rank update and optional auto backup to runs more than a day apart. When the task finishes, the
 * current tab is refreshed.
 */
package com.dorvalia.LinkAid.calls;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvalia.LinkAid.MainActivity;
import com.dorvalia.LinkAid.MyApplication;
import com.dorvalia.LinkAid.support.LinkAidUtils;

@SuppressLint("MissingPermission")
public class CallLogSync {
    /**
     * Filled on first use by getResolver from the application context, then shared by callers on
     * the UI thread and by SyncTask.
     */
    private static ContentResolver resolver = null;

    private static ContentResolver getResolver() {
        if (resolver == null)
            resolver = MyApplication.getContext().getContentResolver();
        return resolver;
    }

    public static void syncCallLog() {
        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            if (MainActivity.getInstance() != null)
                ActivityCompat.requestPermissions(MainActivity.getInstance(),
                        new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 206);
        }
        else
            (new SyncTask()).execute();
    }

    /**
     * The time is the exact call date in milliseconds. The system log deletes every row with that
     * date value, and the database copy is deleted afterwards in either case.
     */
    public static void deleteCallLog(long time) {
        getResolver().delete(CallLog.Calls.CONTENT_URI, "date=" + time, null);
        ContactDatabase.getInstance().deleteCallLog(time);
    }

    private static class SyncTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // 1000L keeps the product in long range: 1000 * 86400 * 90 = 7,776,000,000 ms exceeds
            // the int maximum of 2,147,483,647.
            long now = System.currentTimeMillis();
            long lastTime = ContactDatabase.getInstance().getLatestCallDate();
            long expireTime = now - (1000L * 86400 * 90);

            ContactDatabase.getInstance().beginTransaction();
            // The strict ">" on the latest stored date skips rows already imported, and ascending
            // order adds the calls oldest first.
            Cursor cur = getResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE},
                    CallLog.Calls.DATE + ">" + lastTime, null, CallLog.Calls.DATE + " ASC");
            if (cur != null) {
                cur.getCount();
                while (cur.moveToNext()) {
                    String number = LinkAidUtils.digitsOnly(cur.getString(0));
                    int type = cur.getInt(1);
                    int duration = cur.getInt(2);
                    long time = cur.getLong(3);
                    // A call counts as recent only if it lies within the last 90 days. On a first
                    // sync, lastTime is 0, so the whole log is imported and older rows are stored
                    // as not recent.
                    boolean recent = expireTime < time;
                    ContactDatabase.getInstance().addCallLog(number, type, duration, time, recent);
                }
                cur.close();
            }

            if (lastTime > 0) {
                // take calls that have left the 90-day window since the last sync out of the stats
                final long lastSync = ContactDatabase.getInstance().getSettingLong("CallLogLUT2", lastTime);
                // The window picks calls that were recent at the last sync but no longer are. With
                // the last sync on day 100 and now on day 105, the range is roughly day 10 to day
                // 15. The upper bound is also capped at lastTime, so calls imported in this run,
                // whose recent flag was just computed, are not decreased twice.
                cur = getResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION},
                        CallLog.Calls.DATE + ">" + (lastSync - 1000L * 86400 * 90) + " AND " + CallLog.Calls.DATE + "<" + Math.min(expireTime, lastTime), null, null);
                if (cur != null) {
                    cur.getCount();
                    while (cur.moveToNext()) {
                        String number = LinkAidUtils.digitsOnly(cur.getString(0));
                        int type = cur.getInt(1);
                        int duration = cur.getInt(2);
                        ContactDatabase.getInstance().decreaseCallStats(number, type, duration);
                    }
                    cur.close();
                }
            }
            ContactDatabase.getInstance().endTransaction();

            // CallForceLUT2 defaults to 0, so the first sync always updates ranks. After that, the
            // update runs only when more than 86,400,000 ms have passed.
            if (now - ContactDatabase.getInstance().getSettingLong("CallForceLUT2", 0) > 86400 * 1000L) {
                ContactDatabase.getInstance().updateCallRanks();
                ContactDatabase.getInstance().setSetting("CallForceLUT2", null, now);

                if (MainActivity.getInstance() != null) {
                    SharedPreferences config = MainActivity.getInstance().getSharedPreferences("pref", Context.MODE_PRIVATE);
                    if (config.getBoolean("AutoBackup", false)) {
                        // AutoBackupCycle is a slider position. For example, 2 gives 30 days, or
                        // 2,592,000,000 ms. The default -99 maps to 0, so a backup is due whenever
                        // now passes LastBackupTime.
                        long interval = ContactStats.getPeriodSeconds(config.getInt("AutoBackupCycle", -99)) * 1000L;
                        if (now > config.getLong("LastBackupTime", 0) + interval) {
                            // On the main thread, where a failing backup shows its message.
                            MainActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // LastBackupTime is stored only when the backup reports
                                    // success, so a failed backup is tried again at the next daily
                                    // check.
                                    if (MainActivity.getInstance().backupDatabase(true))
                                        config.edit().putLong("LastBackupTime", now).apply();
                                }
                            });
                        }
                    }
                }
            }
            // Written last, so the next run uses this time as the lower bound of its aging window.
            ContactDatabase.getInstance().setSetting("CallLogLUT2", null, now);
            ContactDatabase.getInstance().scheduleContactAlerts();

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread, and only when an activity instance exists to refresh.
            if (MainActivity.getInstance() != null)
                MainActivity.getInstance().refreshTabContent();
        }
    }

    /**
     * Plain field holder for one call row with no behaviour; nothing in this file fills it.
     */
    public static class CallRecord {
        public String number;
        public String name;
        public int type;
        public int duration;
        public int callCount;
        public long date;
        public int cid;
    }
}
