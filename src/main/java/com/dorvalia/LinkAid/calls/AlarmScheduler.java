/*
 * Sets, repeats or cancels a wake-up broadcast to NotificationReceiver that carries the given id.
 * The id also serves as the PendingIntent request code, so each id owns one alarm slot that a
 * later call for the same id replaces.
 */
package com.dorvalia.LinkAid.calls;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorvalia.LinkAid.MyApplication;
import com.dorvalia.LinkAid.NotificationReceiver;

public class AlarmScheduler {
	public static void scheduleAlarm(int notyId, long firstTimeMillis, long intervalMillis) {
		Intent iReceiver = new Intent(MyApplication.getContext(), NotificationReceiver.class);
		iReceiver.putExtra("noty_id", notyId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.getContext(), notyId, iReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)MyApplication.getContext().getSystemService(Context.ALARM_SERVICE);

		if (am != null) {
			// A first time of 0 cancels this id's alarm. Otherwise an interval of 0 gives a
			// one-shot alarm and any other interval repeats from firstTimeMillis.
			if (firstTimeMillis == 0)
				am.cancel(pendingIntent);
			else {
				if (intervalMillis == 0)
					am.set(AlarmManager.RTC_WAKEUP, firstTimeMillis, pendingIntent);
				else
					am.setRepeating(AlarmManager.RTC_WAKEUP, firstTimeMillis, intervalMillis, pendingIntent);
			}
		}
	}
}
