/*
 * Holds the one current Telecom Call and relays it to the UI. onCallAdded stores the call,
 * registers a callback, pushes its state into callState and then opens the call screen.
 * onCallRemoved unregisters the callback and, for the current call, clears it, resets muted and
 * speakerOn, publishes STATE_DISCONNECTED and cancels the call notification. The public actions
 * (answer, disconnect, replyWithSms, sendDtmf) act on the stored call and do nothing without one,
 * while getDisplayName resolves the dialled number through ContactDatabase.
 */
package com.dorvalia.LinkAid;

import android.net.Uri;
import android.telecom.Call;
import android.telecom.InCallService;
import android.telecom.VideoProfile;
import android.telephony.SmsManager;

import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.support.CallingActivity;
import com.dorvalia.LinkAid.support.LinkAidUtils;

import io.reactivex.subjects.BehaviorSubject;

/**
 * Bound by Telecom while this app is the default dialer. Keeps the current call, pushes its state
 * into callState (CallingActivity subscribes to it) and opens the call screen when a call is added.
 */
public class MyInCallService extends InCallService {
    /**
     * Call.STATE_* of the current call. A late subscriber gets the latest state at once.
     */
    public static BehaviorSubject<Integer> callState = BehaviorSubject.create();
    /**
     * Both flags are reset to false when the current call is removed.
     */
    public static boolean muted;
    public static boolean speakerOn;

    /**
     * Assigned in onCreate and cleared in onDestroy only while it still points at this service.
     */
    private static MyInCallService instance;
    private Call call;

    private final Call.Callback callCallback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            callState.onNext(state);
        }
    };

    /**
     * Never null: before Telecom binds the service, an unbound instance is returned, which has no
     * calls.
     */
    public static MyInCallService getInstance() {
        if (instance == null) {
            instance = new MyInCallService();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have replaced the static reference, so it is cleared only
        // when it is still this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        // The most recently added call becomes the current one that every action below uses.
        this.call = call;
        call.registerCallback(callCallback);
        // The callback reports only later changes, so the present state is pushed at once and
        // subscribers see it before any change happens.
        callState.onNext(call.getState());
        CallingActivity.launchCallUi(this);
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        // The callback is unregistered for every removed call, but the reset below happens only
        // for the current one.
        call.unregisterCallback(callCallback);
        // Removing a call that is not the current one leaves the state, the flags and the
        // notification as they are.
        if (this.call == call) {
            this.call = null;
            muted = false;
            speakerOn = false;
            callState.onNext(Call.STATE_DISCONNECTED);
            CallNotifier.cancelNotification(3000);
        }
    }

    /**
     * The ringing or active call, or null.
     */
    public Call getCall() {
        return call;
    }

    /**
     * The contact's name, or the number as dialled when no contact has it.
     */
    public String getDisplayName() {
        String number = getNumber();
        // The number is reduced to digits before the lookup. A cid of 0 or less means no contact,
        // and then the raw number is returned, which is empty when there is no call.
        int cid = ContactDatabase.getInstance().getContactIdByNumber(LinkAidUtils.digitsOnly(number));
        if (cid > 0) {
            return ContactDatabase.getInstance().loadContactSummary(cid).getDisplayName();
        }
        return number;
    }

    private String getNumber() {
        if (call == null) return "";
        Uri handle = call.getDetails().getHandle();
        // The scheme-specific part of the call handle is the number without its scheme, and it is
        // empty when there is no call or no handle.
        return handle == null ? "" : handle.getSchemeSpecificPart();
    }

    public void answer() {
        if (call != null) {
            call.answer(VideoProfile.STATE_AUDIO_ONLY);
        }
    }

    /**
     * Hangs up, or rejects a ringing call. Does nothing without a call.
     */
    public void disconnect() {
        if (call != null) {
            call.disconnect();
        }
    }

    /**
     * Rejects the ringing call and sends text to the caller (needs SEND_SMS).
     */
    public void replyWithSms(String text) {
        if (call != null) {
            // The text goes to the number taken from the call handle before the call is rejected,
            // and false tells Telecom not to send a reject message of its own.
            SmsManager.getDefault().sendTextMessage(getNumber(), null, text, null, null);
            call.reject(false, null);
        }
    }

    public void sendDtmf(char c) {
        if (call != null) {
            // The tone is started and then stopped at once, so each key gives one short tone.
            call.playDtmfTone(c);
            call.stopDtmfTone();
        }
    }
}
