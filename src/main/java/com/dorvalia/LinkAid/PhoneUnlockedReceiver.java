/*
 * When a broadcast arrives and the device is unlocked while MyInCallService holds at least one
 * call, brings the call screen back.
 */
package com.dorvalia.LinkAid;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorvalia.LinkAid.support.CallingActivity;

public class PhoneUnlockedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("LinkAid", "PhoneUnlockedReceiver onReceive:" + intent.getAction());
        // If the keyguard service is missing, the check fails and no screen is launched.
        KeyguardManager keyguardManager = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));

        // show the call screen again once the device is unlocked during a call
        if (keyguardManager != null && !keyguardManager.isDeviceLocked() && MyInCallService.getInstance().getCalls().size() > 0) {
            CallingActivity.launchCallUi(MyApplication.getInstance());
        }
    }
}
