/*
 * Turns a reminder alarm into a notification. It loads the contact named by the alarm and checks
 * that a call period (priority) is set and that lastCallTime plus that period has passed. It then
 * builds a text from the period label and the time since the last call, and posts it with a tap
 * intent that opens MainActivity. Period labels are initialised on demand. The contact id serves
 * as both notification id and PendingIntent request code, so each contact has at most one
 * reminder, and a newer one replaces the older.
 */
package com.dorvalia.LinkAid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.ContactInfo;
import com.dorvalia.LinkAid.calls.ContactStats;
import com.dorvalia.LinkAid.support.LinkAidUtils;

/**
 * Receives the alarms of AlarmScheduler. The extra "noty_id" is the id of a contact whose
 * reminder period is over; it is posted as a reminder to call, under the same id, unless the
 * contact is gone, has no period any more, or was called since.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, which is passed to loadContact like any id, and the alarm is
        // dropped only when no contact comes back.
        final int cid = intent.getIntExtra("noty_id", 0);
        final ContactInfo info = ContactDatabase.getInstance().loadContact(cid);
        if (info == null)
            return;
        final ContactStats contact = info.contact;
        // Priority below 1 means no period. If cycleToMillis(priority) gives P, the reminder posts
        // only once the current time reaches lastCallTime + P, so a call made since the alarm was
        // set moves that point past now and the alarm is ignored.
        if (contact.priority < 1 || contact.lastCallTime + ContactStats.cycleToMillis(contact.priority) > System.currentTimeMillis())
            return;

        if (ContactStats.periodLabels == null)
            ContactStats.initPeriodLabels(context);
        String text = String.format(context.getString(R.string.every_cycle), ContactStats.getPeriodLabel(context, contact.priority));
        // A lastCallTime of 0 means no call is recorded, so the no_calllog text replaces the
        // relative time.
        text += " : " + (contact.lastCallTime > 0 ? LinkAidUtils.timeAgo(context, contact.lastCallTime) : context.getString(R.string.no_calllog));

        // Using cid as request code keeps each contact's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT refreshes an existing one rather than making a second.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, cid, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon_contact)
                .setContentTitle(contact.getDisplayName())
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        // From API 26 a channel is required. It is created once, like the call channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel("LinkAidAlert") == null)
                manager.createNotificationChannel(new NotificationChannel("LinkAidAlert", "LinkAid Alert Channel", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("LinkAidAlert");
        }
        // Posting under cid replaces any earlier reminder for the same contact.
        manager.notify(cid, builder.build());
    }
}
