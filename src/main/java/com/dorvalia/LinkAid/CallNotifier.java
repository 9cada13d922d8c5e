/*
 * Builds and posts the ongoing call notification, and removes notifications by id.
 * showCallNotification makes five activity intents that all open CallingActivity, with an "action"
 * extra of 3000 to 3004. On Android O and later it creates a silent high-importance channel if it
 * is missing and draws a custom RemoteViews layout; older versions get standard action buttons
 * instead. Incoming calls offer Answer and Reject, other calls Mute, SpeakerPhone and Reject, with
 * icons picked from MyInCallService's static muted and speakerOn flags. The notification is posted
 * under id 3000, so a later call replaces it and cancelNotification(3000) removes it.
 */
package com.dorvalia.LinkAid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.dorvalia.LinkAid.support.CallingActivity;

public class CallNotifier
{
    /**
     * Does nothing when the notification service is unavailable.
     */
    public static void cancelNotification(int id) {
        NotificationManager manager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(id);
    }

    public static void showCallNotification(String title, String subtitle, boolean isIncoming) {
        // Each intent has its own request code, equal to its action extra; extras do not make
        // PendingIntents distinct, so with one shared code FLAG_UPDATE_CURRENT would merge them
        // and every button would carry the last action.
        PendingIntent pendingIntentOpen = PendingIntent.getActivity(MyApplication.getInstance(), 3000, new Intent(MyApplication.getInstance(), CallingActivity.class).putExtra("action", 3000), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentAnswer = PendingIntent.getActivity(MyApplication.getInstance(), 3001, new Intent(MyApplication.getInstance(), CallingActivity.class).putExtra("action", 3001), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentReject = PendingIntent.getActivity(MyApplication.getInstance(), 3002, new Intent(MyApplication.getInstance(), CallingActivity.class).putExtra("action", 3002), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentMute = PendingIntent.getActivity(MyApplication.getInstance(), 3003, new Intent(MyApplication.getInstance(), CallingActivity.class).putExtra("action", 3003), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentSpeaker = PendingIntent.getActivity(MyApplication.getInstance(), 3004, new Intent(MyApplication.getInstance(), CallingActivity.class).putExtra("action", 3004), PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing keeps it from being swiped away, and alert-only-once keeps re-posts quiet;
        // priority only counts before O, where channels do not yet decide importance.
        Notification.Builder builder = new Notification.Builder(MyApplication.getInstance())
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.icon_contact)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setOnlyAlertOnce(true)
                .setColor(0xFF99FF99)
                .setOngoing(true);

        NotificationManager manager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created once; its sound is cleared at creation because the app cannot
            // change a channel's sound afterwards.
            if (manager != null && manager.getNotificationChannel("LinkAidCall") == null) {
                NotificationChannel channel = new NotificationChannel("LinkAidCall", "LinkAid Call Channel", NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(null, null);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }

            // Incoming calls use the answer layout; any other call uses the layout with mute and
            // speaker controls.
            RemoteViews rv = new RemoteViews(MyApplication.getInstance().getPackageName(), isIncoming ? R.layout.notification_oncall : R.layout.notification_reject);
            rv.setTextViewText(R.id.tv_title, title);

            rv.setOnClickPendingIntent(R.id.layout_parent, pendingIntentOpen);

            if (isIncoming) {
                rv.setOnClickPendingIntent(R.id.btn_answer, pendingIntentAnswer);
            }
            else {
                // The icons reflect the flags only when this method runs, so they update only when
                // the notification is posted again.
                rv.setImageViewResource(R.id.btn_mute, MyInCallService.muted ? R.drawable.control_mute_on : R.drawable.control_mute);
                rv.setOnClickPendingIntent(R.id.btn_mute, pendingIntentMute);
                rv.setImageViewResource(R.id.btn_speakerPhone, MyInCallService.speakerOn ? R.drawable.control_speakerphone_on : R.drawable.control_speakerphone);
                rv.setOnClickPendingIntent(R.id.btn_speakerPhone, pendingIntentSpeaker);
            }
            rv.setOnClickPendingIntent(R.id.btn_reject, pendingIntentReject);
            builder.setCustomContentView(rv);

            // On O and later a notification without a channel id is not shown.
            builder.setChannelId("LinkAidCall");
            builder.setColorized(true);
        }
        else {
            // Without a custom view, the same choices are given as standard action buttons.
            if (isIncoming) {
                builder.addAction(R.drawable.icon_contact, "Answer", pendingIntentAnswer);
            }
            else {
                builder.addAction(MyInCallService.muted ? R.drawable.control_mute_on : R.drawable.control_mute, "Mute", pendingIntentMute);
                builder.addAction(MyInCallService.speakerOn ? R.drawable.control_speakerphone_on : R.drawable.control_speakerphone, "SpeakerPhone", pendingIntentSpeaker);
            }
            builder.addAction(R.drawable.btn_close, "Reject", pendingIntentReject);
        }

        if (manager != null) {
            manager.notify(3000, builder.build());
        }
    }
}
