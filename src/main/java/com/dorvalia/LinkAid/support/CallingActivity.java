/*
 * Runs the full-screen call screen for the call that MyInCallService returns from getCall. While
 * the call rings it shows caller details and swipe controls, and once connected it shows mute,
 * speaker, Bluetooth, keypad and hang-up controls. onCreate wires the views, the looping
 * animators, the screen receiver and the static weak reference, then passes the launch intent to
 * onNewIntent, which finishes at once when there is no call and otherwise runs an answer, hang-up,
 * mute or speaker action carried in the extras. Between onStart and onStop the screen follows
 * MyInCallService.callState, redrawing through updateUi and closing one second after the first
 * disconnected state. Toggle states live in the buttons' Integer tags, 0 for off and 1 for on, and
 * closing goes through the overridden finish, which stops the timer, unregisters the receiver and
 * restores the saved call volume.
 */
package com.dorvalia.LinkAid.support;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvalia.LinkAid.CallNotifier;
import com.dorvalia.LinkAid.MyInCallService;
import com.dorvalia.LinkAid.PhoneUnlockedReceiver;
import com.dorvalia.LinkAid.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements SensorEventListener so the proximity sensor can hide the layout while something is
 * close to the screen; the listener is registered in onResume and removed in onPause.
 */
public class CallingActivity extends LocaleActivity implements SensorEventListener {

    /**
     * Set in onCreate, read through getInstance and cleared in finish; being weak, this static
     * field does not by itself keep a closed screen in memory.
     */
    private static WeakReference<CallingActivity> activityRef;
    /**
     * Filled in onStart and cleared in onStop, so callState emissions only reach the views while
     * the screen is started; clear disposes the members but leaves the container usable for the
     * next onStart.
     */
    private CompositeDisposable subscriptions;
    /**
     * Immersive system UI flags built once in onCreate and applied again whenever the window
     * regains focus.
     */
    int uiFlags;
    private MediaRecorder recorder;
    /**
     * Chosen in onActivityResult from smsReplies and read by sendSmsAndFinish, possibly only after
     * a SEND_SMS permission round trip.
     */
    String selectedSmsText;
    /**
     * Voice-call volume captured just before the speaker forces the maximum; restored when the
     * speaker is switched off and again in finish. It stays 0 until the speaker is first switched
     * on, and finish skips the restore while it is 0.
     */
    int savedVolume;
    /**
     * Shared by the three swipe listeners: the SMS button stores a Y coordinate and the answer and
     * reject buttons store X, each overwriting it on ACTION_DOWN.
     */
    float touchStartPos;
    /**
     * At most one timer at a time; scheduleCallTimer cancels any previous one before creating a
     * new one.
     */
    Timer callTimer;
    /**
     * Registered in onCreate and unregistered in finish, which then nulls it so a later finish
     * does not unregister it twice.
     */
    PhoneUnlockedReceiver screenReceiver;
    /**
     * Built from a single string resource, so index 0 is the only entry; the list is sent to the
     * picker screen and indexed with the position it returns.
     */
    private ArrayList<String> smsReplies;
    private SensorManager sensorManager;
    /**
     * Stays null when the device has no proximity sensor, and onResume and onPause then skip
     * registration.
     */
    private Sensor proximitySensor;

    private TextView titleText, actionText, timeText, keypadHistory;

    private RelativeLayout parentLayout;
    private LinearLayout answerLayout, callUiLayout, keypadLayout;
    private ImageButton muteButton, speakerButton, keypadButton,
            bluetoothButton, answerButton, answerSmsButton, rejectButton;
    private ImageView answerArrow, rejectArrow, smsArrow;
    /**
     * Each set loops by starting itself again from its end listener; efx and blink stop looping on
     * cancel, and updateUi halts arrows and efx by pausing them.
     */
    private AnimatorSet efxAnimators, arrowAnimators, blinkAnimators;
    /**
     * Scheme-specific part of the intent's data Uri, so "tel:5551234" gives "5551234"; stays null
     * when the intent has no data.
     */
    private String remoteNumber;

    /**
     * Reached only once SEND_SMS is granted, either straight from onActivityResult or from
     * onRequestPermissionsResult, and closes the screen right after handing the text to the
     * service.
     */
    private void sendSmsAndFinish() {
        MyInCallService.getInstance().replyWithSms(selectedSmsText);
        finish();
    }

    /**
     * Cancelling makes the blink listener skip its restart, and the alpha is reset to 1 because a
     * cancelled fade can leave the time text partly transparent.
     */
    private void setBlinking(boolean on) {
        if (on) {
            blinkAnimators.start();
        } else {
            blinkAnimators.cancel();
            timeText.clearAnimation();
            timeText.setAlpha(1.0f);
        }
    }
    /**
     * The tag written here is what the keypad button's click listener reads to pick the next
     * direction. When hiding, the layout is set GONE only in onAnimationEnd, so the slide-out
     * stays visible while it runs; clearAnimation first stops any slide still in progress.
     */
    private void setKeypadVisible(boolean on) {
        if (on) {
            keypadButton.setTag(Integer.valueOf(1));
            keypadButton.setColorFilter(getResources().getColor(R.color.orange));
            keypadLayout.setVisibility(View.VISIBLE);
            Animation slideInUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_half);
            slideInUp.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.decelerate_interpolator));
            keypadLayout.clearAnimation();
            keypadLayout.startAnimation(slideInUp);
        } else {
            keypadButton.setTag(Integer.valueOf(0));
            keypadButton.setColorFilter(getResources().getColor(R.color.white));
            Animation slideOutDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_half);
            slideOutDown.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
            slideOutDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    keypadLayout.setVisibility(View.GONE);
                    keypadLayout.setLayoutAnimationListener(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            keypadLayout.clearAnimation();
            keypadLayout.startAnimation(slideOutDown);
        }
    }

    /**
     * Each key button's tag must be a non-empty String whose first character is the key, for
     * example "5" appends 5 to the history and plays its DTMF tone. Characters other than digits,
     * star and hash are ignored, and taps are dropped while the keypad is hidden.
     */
    View.OnClickListener keypadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (keypadLayout.getVisibility() == View.GONE) return;
            String theNumber = (String) v.getTag();
            char c = theNumber.charAt(0);

            if ((c >= '0' && c <= '9') || c == '*' || c == '#') {
                keypadHistory.append(String.valueOf(c));
                LinkAidUtils.playDtmfTone(c);
            }
        }
    };

    /**
     * Does nothing when the service has no call. Otherwise the call's handle Uri becomes the
     * intent data that onCreate reads into remoteNumber, and NEW_TASK is set because the caller's
     * context need not be an Activity.
     */
    public static void launchCallUi(Context context) {
        MyInCallService service = MyInCallService.getInstance();
        Call call = service.getCall();
        if (call != null) {
            Intent intent = new Intent(context, CallingActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(call.getDetails().getHandle())
                    .putExtra("state", call.getState());
            context.startActivity(intent);
        }
    }

    /**
     * Callers include answerCall, the ACTIVE branch of updateUi and startCallTimer, so cancelling
     * first keeps one timer running. TimerTask runs on the timer's own thread, hence runOnUiThread
     * before touching the TextView; the delay of 0 refreshes the duration at once, then every 1000
     * ms.
     */
    private void scheduleCallTimer() {
        if (callTimer != null) {
            callTimer.cancel();
            callTimer = null;
        }
        callTimer =  new Timer();
        callTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCallDuration();
                    }
                });
            }
        }, 0, 1000);
    }

    private void cancelCallTimer() {
        if (callTimer != null) {
            callTimer.cancel();
            callTimer = null;
        }
    }

    /**
     * The null check lets finish call this on every close, whether or not a recorder was ever set.
     */
    private void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Tag 0 means unmuted. The tag, the orange or white tint, MyInCallService.muted and the system
     * microphone mute are flipped together, and the call notification is then posted again.
     */
    private void toggleMute() {
        if (( (Integer) muteButton.getTag()) == 0) {
            muteButton.setTag(Integer.valueOf(1));
            muteButton.setColorFilter(getResources().getColor(R.color.orange));
            MyInCallService.muted = true;
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setMicrophoneMute(true);
            }
        } else {
            muteButton.setTag(Integer.valueOf(0));
            muteButton.setColorFilter(getResources().getColor(R.color.white));
            MyInCallService.muted = false;
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setMicrophoneMute(false);
            }
        }
        CallNotifier.showCallNotification(MyInCallService.getInstance().getDisplayName(), "Calling", false);
    }

    /**
     * Turning on saves the current voice-call volume before raising it to the stream maximum; with
     * volume 3 of a maximum 5, on sets 5 and saves 3, off sets 3 again. Flag 0 changes the volume
     * without showing the system volume panel.
     */
    private void toggleSpeaker() {
        if (( (Integer) speakerButton.getTag()) == 0) {
            speakerButton.setTag(Integer.valueOf(1));
            speakerButton.setColorFilter(getResources().getColor(R.color.orange));
            MyInCallService.speakerOn = true;
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                savedVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                am.setSpeakerphoneOn(true);
            }
        } else {
            speakerButton.setTag(Integer.valueOf(0));
            speakerButton.setColorFilter(getResources().getColor(R.color.white));
            MyInCallService.speakerOn = false;
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
                am.setSpeakerphoneOn(false);
            }
        }
        CallNotifier.showCallNotification(MyInCallService.getInstance().getDisplayName(), "Calling", false);
    }

    /**
     * Called with -1 from onStart and with every callState value. The title is left blank when the
     * display name equals the raw number, so the number is not shown twice next to the formatted
     * number in the action text. The returned value is always null and callers ignore it.
     */
    @SuppressLint("SetTextI18n")
    private Consumer<? super Integer> updateUi(Integer state) {
        MyInCallService service = MyInCallService.getInstance();
        String callerId = service.getDisplayName();

        titleText.setText(callerId.equals(remoteNumber) ? "" : callerId);
        actionText.setText(LinkAidUtils.formatPhoneNumber(remoteNumber));

        Log.d("LinkAid", "updateUi:" + state);

        // A ringing state resets the alpha and offsets that an earlier unfinished swipe may have
        // left on the answer, SMS and reject buttons before the swipe row is shown and its
        // animations started.
        if (state == Call.STATE_RINGING) {
            answerButton.setAlpha(1.0f);
            answerButton.setTranslationX(0.0f);
            answerSmsButton.setAlpha(1.0f);
            rejectButton.setAlpha(1.0f);
            rejectButton.setTranslationX(0.0f);
            answerLayout.setVisibility(View.VISIBLE);
            arrowAnimators.start();
            efxAnimators.start();
        } else {
            answerLayout.setVisibility(View.GONE);
            // Pausing stops the updates without firing end listeners, so the self-restarting loops
            // halt where they are instead of ending and starting over.
            arrowAnimators.pause();
            efxAnimators.pause();
        }
        switch (state) {
            case Call.STATE_DIALING:
                CallNotifier.showCallNotification(callerId, getString(R.string.calling), false);
                callUiLayout.setVisibility(View.VISIBLE);
                timeText.setText(getString(R.string.calling));
                setBlinking(true);
                break;
            case Call.STATE_RINGING:
                CallNotifier.showCallNotification(callerId, getString(R.string.receiving), true);
                callUiLayout.setVisibility(View.GONE);
                timeText.setText(getString(R.string.receiving));
                setBlinking(true);
                break;
            case Call.STATE_ACTIVE:
                // Rescheduling on each ACTIVE emission is harmless because scheduleCallTimer
                // replaces the previous timer.
                scheduleCallTimer();
                callUiLayout.setVisibility(View.VISIBLE);
                setBlinking(false);
                break;
            case Call.STATE_HOLDING:
            case Call.STATE_DISCONNECTING:
            case Call.STATE_CONNECTING:
            // Also reached by the -1 that onStart passes before any real state arrives, which
            // leaves the call controls hidden and the time text steady.
            default:
                callUiLayout.setVisibility(View.GONE);
                setBlinking(false);
        }
        return null;
    }

    /**
     * Used by the answer swipe and by intent action 3001. The timer starts right away instead of
     * waiting for ACTIVE; until the call reports a connect time, updateCallDuration leaves the
     * text unchanged.
     */
    private void answerCall() {
        MyInCallService.getInstance().answer();
        scheduleCallTimer();
        answerLayout.setVisibility(View.GONE);
        callUiLayout.setVisibility(View.VISIBLE);
        CallNotifier.showCallNotification(MyInCallService.getInstance().getDisplayName(), getString(R.string.calling), false);
    }

    /**
     * Used by the reject swipe, the hang-up button, back press and intent action 3002; finish then
     * runs the teardown below.
     */
    private void hangUp() {
        MyInCallService.getInstance().disconnect();
        finish();
    }

    /**
     * Returns null before any screen was created and after finish has cleared the reference.
     */
    public static CallingActivity getInstance() {
        return activityRef == null ? null : activityRef.get();
    }

    public void startCallTimer() {
        scheduleCallTimer();
    }

    /**
     * Does nothing when the service has no call; a connect time below 1 means the call is not
     * connected yet, and the text keeps its previous value.
     */
    private void updateCallDuration() {
        MyInCallService service = MyInCallService.getInstance();
        Call call = service.getCall();
        if (call != null) {
            if (call.getDetails().getConnectTimeMillis() < 1) return;

            // Example: connected at 10,000 and now 75,500 gives 65,500 ms, shown as 65 s.
            long elapsedMillis = System.currentTimeMillis() - call.getDetails().getConnectTimeMillis();
            int seconds = (int)elapsedMillis / 1000;

            timeText.setText(LinkAidUtils.formatDuration(getApplicationContext(), seconds));
        }
    }

    /**
     * super.finish comes first, then the cleanup, so any path that calls finish also stops the
     * recorder and timer and releases the receiver.
     */
    @Override
    public void finish() {
        super.finish();
        stopRecording();

        // Unregister screen unlock receiver
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        screenReceiver = null;

        cancelCallTimer();

        // No enter animation and a fade-out for this screen on the finish just requested.
        overridePendingTransition(0, R.anim.fade_out);
        // savedVolume is set only when the speaker is switched on, so this restores the
        // pre-speaker volume and turns the speaker off only if the speaker was used with a nonzero
        // volume.
        if (savedVolume > 0) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
                am.setSpeakerphoneOn(false);
            }
        }
        // From here on getInstance returns null.
        activityRef.clear();
    }

    /**
     * Code 1001 is the reply picker started by the SMS swipe: the first reply is the default,
     * replaced by the "selected" index when the result has extras, and sending waits for SEND_SMS
     * if it is not yet granted. Code 1002 is the Bluetooth enable request from the Bluetooth
     * button, and only an OK result turns the button on and moves audio to Bluetooth.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001: {
                if (resultCode == RESULT_OK) {
                    selectedSmsText = smsReplies.get(0);
                    Bundle result = data.getExtras();
                    if (result != null) {
                        int selected = result.getInt("selected");
                        selectedSmsText = smsReplies.get(selected);
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS},
                                2001);
                    } else {
                        sendSmsAndFinish();
                    }
                }
                break;
            }
            case 1002: {
                if (resultCode == RESULT_OK) {
                    bluetoothButton.setTag(Integer.valueOf(1));
                    bluetoothButton.setColorFilter(getResources().getColor(R.color.orange));
                    MyInCallService.getInstance().setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
                }
            }
        }
    }

    /**
     * Back only acts when the service lists no calls; during a call the press is swallowed, so the
     * screen cannot be left this way.
     */
    @Override
    public void onBackPressed() {
        if (MyInCallService.getInstance().getCalls().size() < 1) {
            hangUp();
            super.onBackPressed();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds sticky immersive mode and hides the navigation bar on top of the flags already set,
        // keeping the result in uiFlags for onWindowFocusChanged.
        uiFlags = getWindow().getDecorView().getSystemUiVisibility();
        uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        // Lets the screen appear over the lock screen, switch the display on and keep it on for
        // the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_calling);

        // Listens for the display turning on and for the user unlocking; the receiver is released
        // in finish.
        screenReceiver = new PhoneUnlockedReceiver();

        IntentFilter screenOnOff = new IntentFilter();
        screenOnOff.addAction(Intent.ACTION_SCREEN_ON);
        screenOnOff.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, screenOnOff);

        activityRef = new WeakReference<>(this);
        List<String> list = Arrays.asList(getString(R.string.answer_sms_1));
        smsReplies = new ArrayList<>(list);

        subscriptions = new CompositeDisposable();

        titleText = findViewById(R.id.tv_title);
        actionText = findViewById(R.id.tv_action);
        timeText = findViewById(R.id.tv_time);

        // Shows a zero duration until the timer's first tick replaces it.
        timeText.setText(LinkAidUtils.formatDuration(getApplicationContext(), 0));

        parentLayout = findViewById(R.id.layout_parent);
        answerLayout = findViewById(R.id.layout_answer);
        callUiLayout = findViewById(R.id.layout_call_ui);
        // Hidden until updateUi sees a dialing or active state.
        callUiLayout.setVisibility(View.GONE);

        keypadLayout = findViewById(R.id.layout_keypad);
        keypadHistory = keypadLayout.findViewById(R.id.tv_keyPadHistory);
        // All twelve keys share one listener, which tells them apart by their tags.
        keypadLayout.findViewById(R.id.btn_1).setOnClickListener(keypadClickListener);
        keypadLayout.findViewById(R.id.btn_2).setOnClickListener(keypadClickListener);
        keypadLayout.findViewById(R.id.btn_3).setOnClickListener(keypadClickListener);
        keypadLayout.findViewById(R.id.btn_4).setOnClickListener(keypadClickListener);
        keypadLayout.findViewById(R.id.btn_5).setOnClickListener(keypadClickListener);
        keypadLayout.findViewById(R.id.btn_6).setOnClickListener(keypadClickListener);
        keypadLayout.findViewById(R.id.btn_7).setOnClickListener(keypadClickListener);
        keypadLayout.findViewById(R.id.btn_8).setOnClickListener(keypadClickListener);
        keypadLayout.findViewById(R.id.btn_9).setOnClickListener(keypadClickListener);
        keypadLayout.findViewById(R.id.btn_star).setOnClickListener(keypadClickListener);
        keypadLayout.findViewById(R.id.btn_0).setOnClickListener(keypadClickListener);
        keypadLayout.findViewById(R.id.btn_sharp).setOnClickListener(keypadClickListener);

        muteButton = findViewById(R.id.btn_mute);
        speakerButton = findViewById(R.id.btn_speakerPhone);
        bluetoothButton = findViewById(R.id.btn_bluetooth);
        answerSmsButton = findViewById(R.id.btn_answerSMS);
        keypadButton = findViewById(R.id.btn_keypad);
        ImageButton hangupButton = findViewById(R.id.btn_hangup);
        answerButton = findViewById(R.id.btn_answer);
        rejectButton = findViewById(R.id.btn_reject);

        // Arrow animations
        arrowAnimators = new AnimatorSet();
        answerArrow = answerLayout.findViewById(R.id.arrow_answer);
        ObjectAnimator arrowAnswer1 = ObjectAnimator.ofFloat(answerArrow, "translationX", LinkAidUtils.dpToPx(15.0f));
        arrowAnswer1.setDuration(500);
        ObjectAnimator arrowAnswer2 = ObjectAnimator.ofFloat(answerArrow, "alpha", 0.0f);
        arrowAnswer2.setStartDelay(500);
        arrowAnswer2.setDuration(300);
        rejectArrow = answerLayout.findViewById(R.id.arrow_reject);
        ObjectAnimator arrowReject1 = ObjectAnimator.ofFloat(rejectArrow, "translationX", -LinkAidUtils.dpToPx(15.0f));
        arrowReject1.setDuration(500);
        ObjectAnimator arrowReject2 = ObjectAnimator.ofFloat(rejectArrow, "alpha", 0.0f);
        arrowReject2.setStartDelay(500);
        arrowReject2.setDuration(300);
        smsArrow = answerLayout.findViewById(R.id.arrow_sms);
        ObjectAnimator arrowSms1 = ObjectAnimator.ofFloat(smsArrow, "translationY", LinkAidUtils.dpToPx(15.0f));
        arrowSms1.setDuration(500);
        ObjectAnimator arrowSms2 = ObjectAnimator.ofFloat(smsArrow, "alpha", 0.0f);
        arrowSms2.setStartDelay(500);
        arrowSms2.setDuration(300);

        arrowAnimators.playTogether(arrowAnswer1, arrowAnswer2, arrowReject1, arrowReject2, arrowSms1, arrowSms2);
        arrowAnimators.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Log.d("LinkAid", "arrowAnimation");
                arrowAnimators.start();
            }
        });

        // Screen FX animations
        efxAnimators = new AnimatorSet();
        // Ten alpha values spread over 1000 ms give nine steps of about 111 ms; each circle peaks
        // at 0.15 one step after the previous one, so the three circles pulse outward in turn and
        // then all stay clear until the set restarts.
        ImageView efxCircle1 = answerLayout.findViewById(R.id.efx_circle1);
        ObjectAnimator circle1Alpha = ObjectAnimator.ofFloat(efxCircle1, "alpha", 0.15f, 0.1f, 0.05f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        circle1Alpha.setDuration(1000);
        ImageView efxCircle2 = answerLayout.findViewById(R.id.efx_circle2);
        ObjectAnimator circle2Alpha = ObjectAnimator.ofFloat(efxCircle2, "alpha", 0.0f, 0.15f, 0.1f, 0.05f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        circle2Alpha.setDuration(1000);
        ImageView efxCircle3 = answerLayout.findViewById(R.id.efx_circle3);
        ObjectAnimator circle3Alpha = ObjectAnimator.ofFloat(efxCircle3, "alpha", 0.0f, 0.0f, 0.15f, 0.1f, 0.05f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        circle3Alpha.setDuration(1000);
        efxAnimators.playTogether(circle1Alpha, circle2Alpha, circle3Alpha);
        efxAnimators.addListener(new AnimatorListenerAdapter() {
            // Cancel fires onAnimationCancel before onAnimationEnd, so this flag stops the restart
            // after a cancel; onAnimationStart clears it for the next run.
            boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!cancelled) {
                    Log.d("LinkAid", "efxAnimation");
                    efxAnimators.start();
                }
            }
        });
        // Blink animations
        blinkAnimators = new AnimatorSet();
        // Fades the time text to 0.2 over one second and back to full over the next, a two-second
        // cycle that repeats until setBlinking(false) cancels it.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(timeText, "alpha", 0.2f);
        fadeOut.setDuration(1000);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(timeText, "alpha", 1.0f);
        fadeIn.setDuration(1000);
        blinkAnimators.playSequentially(fadeOut, fadeIn);
        blinkAnimators.addListener(new AnimatorListenerAdapter() {
            boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!cancelled) {
                    blinkAnimators.start();
                    Log.d("LinkAid", "blinkAnimation");
                }
            }
        });

        // Mute, speaker and keypad start in the off state that their listeners expect to find in
        // the tags.
        muteButton.setTag(Integer.valueOf(0));
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute();
            }
        });
        speakerButton.setTag(Integer.valueOf(0));
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSpeaker();
            }
        });
        keypadButton.setTag(Integer.valueOf(0));
        keypadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Integer ) keypadButton.getTag() == 0) {
                    setKeypadVisible(true);
                } else {
                    setKeypadVisible(false);
                }
            }
        });

        // The button starts tinted when the adapter exists and is enabled; no audio route is
        // changed at this point.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothButton.setTag(Integer.valueOf(1));
            bluetoothButton.setColorFilter(getResources().getColor(R.color.orange));
        } else {
            bluetoothButton.setTag(Integer.valueOf(0));
        }
        // With tag 0, a missing adapter only shows a toast, a disabled adapter asks the user to
        // enable it with the result arriving in onActivityResult as 1002, and an enabled adapter
        // routes call audio to Bluetooth at once. With tag 1 the button is cleared and audio goes
        // back to the wired headset or earpiece.
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // BT에 대한 3가지 상태가 존재.
                // 1. 폰에 BT가 없음.
                // 2. 폰에 BT가 있고 켜놓았음.
                // 3. 폰에 BT가 있고 안켜놓았음.

                if (( (Integer) bluetoothButton.getTag()) == 0 )
                {
                    BluetoothAdapter bluetoothAdapter_ = BluetoothAdapter.getDefaultAdapter();

                    if (bluetoothAdapter_ != null)             // BT가 존재하는 경우.
                    {
                        if (!bluetoothAdapter_.isEnabled()) // BT가 존재하지만 꺼저있는경우.
                        { // BT를 켜달라고 Request.
                            // The action string has the same value as the platform constant
                            // BluetoothAdapter.ACTION_REQUEST_ENABLE.
                            Intent turnOnIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                            startActivityForResult(turnOnIntent, 1002); // [P.S.] 해당 RequestCode 는 온전히 전화수신 과정에서 BT를 켤 때 사용하기 위한 code 입니다.
                        } else // BT가 존재하고 켜져있는 경우.
                        {
                            bluetoothButton.setTag(Integer.valueOf(1));
                            bluetoothButton.setColorFilter(getResources().getColor(R.color.orange));
                            Log.d("LinkAid", "Turn bt");
                            MyInCallService.getInstance().setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Bluetooth not supported!", Toast.LENGTH_SHORT).show();
                    }
                } else // BT가 있고 켜저있는경우.
                {
                    Log.d("LinkAid", "Turn off");
                    bluetoothButton.setTag(Integer.valueOf(0));
                    bluetoothButton.setColorFilter(getResources().getColor(R.color.white));
                    BluetoothAdapter bAdapter_ = BluetoothAdapter.getDefaultAdapter();
                    if (bAdapter_ != null) {
                        MyInCallService.getInstance().setAudioRoute(CallAudioState.ROUTE_WIRED_OR_EARPIECE);
                    }
                }
            }
        });

        // A downward drag on the SMS button: only positive Y deltas move it, and the answer and
        // reject buttons fade as alpha = max(0, (100 - d) / 100), so 40 px gives 0.6 and 100 px or
        // more gives 0. Release always resets the views and resumes the arrows, and opens the
        // reply picker only past 100 px. Returning false leaves the event to the view's own
        // handling.
        answerSmsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchStartPos = event.getY();
                        arrowAnimators.pause();
                        answerArrow.setAlpha(0.0f);
                        rejectArrow.setAlpha(0.0f);
                        smsArrow.setAlpha(0.0f);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float diff = Math.max(0, event.getY() - touchStartPos);
                        answerSmsButton.setTranslationY(diff);
                        diff = Math.max(0, (100 - diff) / 100.0f);
                        answerButton.setAlpha(diff);
                        rejectButton.setAlpha(diff);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        answerSmsButton.setTranslationY(0.0f);
                        answerSmsButton.setAlpha(1.0f);
                        answerButton.setAlpha(1.0f);
                        rejectButton.setAlpha(1.0f);
                        arrowAnimators.resume();
                        if (Math.max(0, event.getY() - touchStartPos) > 100) {
                            // Let the user pick a predefined SMS reply
                            Intent selectActivityIntent = new Intent(CallingActivity.this, SelectActivity.class);
                            selectActivityIntent.putExtra("items", smsReplies);
                            selectActivityIntent.putExtra("selected", 0);
                            CallingActivity.this.startActivityForResult(selectActivityIntent, 1001);
                        }
                        break;
                    }
                }
                return false;
            }
        });
        // Same scheme as the SMS swipe but to the right on X; releasing beyond 100 px answers, and
        // anything shorter snaps the button back and restores the other buttons and arrows. After
        // answering, the button stays at its offset until the next ringing state resets it.
        answerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchStartPos = event.getX();
                        arrowAnimators.pause();
                        answerArrow.setAlpha(0.0f);
                        rejectArrow.setAlpha(0.0f);
                        smsArrow.setAlpha(0.0f);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float diff = Math.max(0, event.getX() - touchStartPos);

                        answerButton.setTranslationX(diff);
                        diff = Math.max(0, (100 - diff) / 100.0f);
                        answerSmsButton.setAlpha(diff);
                        rejectButton.setAlpha(diff);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        float diff = Math.max(0, event.getX() - touchStartPos);
                        if (diff > 100) {
                            answerButton.setAlpha(0.0f);
                            answerCall();
                        } else {
                            answerButton.setTranslationX(0.0f);
                            answerSmsButton.setAlpha(1.0f);
                            arrowAnimators.resume();
                            rejectButton.setAlpha(1.0f);
                        }
                        break;
                    }
                }
                return false;
            }
        });
        // Mirror of the answer swipe to the left: the delta is start minus current X and the
        // button moves by its negative; releasing beyond 100 px hangs up.
        rejectButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchStartPos = event.getX();
                        arrowAnimators.pause();
                        answerArrow.setAlpha(0.0f);
                        rejectArrow.setAlpha(0.0f);
                        smsArrow.setAlpha(0.0f);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float diff = Math.max(0, touchStartPos - event.getX());

                        rejectButton.setTranslationX(-diff);
                        diff = Math.max(0, (100 - diff) / 100.0f);
                        answerButton.setAlpha(diff);
                        answerSmsButton.setAlpha(diff);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        float diff = Math.max(0, touchStartPos - event.getX());
                        if (diff > 100) {
                            rejectButton.setAlpha(0.0f);
                            hangUp();
                        } else {
                            answerButton.setAlpha(1.0f);
                            answerSmsButton.setAlpha(1.0f);
                            arrowAnimators.resume();
                            rejectButton.setTranslationX(0.0f);
                        }
                        break;
                    }
                }
                return false;
            }
        });
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });

        // Without intent data remoteNumber stays null and the action text shows whatever
        // formatPhoneNumber returns for it.
        Uri theNumberUri = getIntent().getData();
        if (theNumberUri != null) {
            remoteNumber = theNumberUri.getSchemeSpecificPart();
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        // The launch intent goes through the same path as later intents: finish when there is no
        // call, otherwise run any action extra.
        onNewIntent(getIntent());
    }

    /**
     * getInt returns 0 when "action" is absent, which matches no case, so a plain relaunch only
     * checks that the call still exists. Actions 3001 to 3004 map to answer, hang up, toggle mute
     * and toggle speaker.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        MyInCallService service = MyInCallService.getInstance();
        Call call = service.getCall();
        Log.d("LinkAid", "onNewIntent");
        // With no call left the notification is cancelled and the screen closes before any extra
        // is read.
        if (call == null) {
            CallNotifier.cancelNotification(3000);
            finish();
            return;
        }
        Log.d("LinkAid", "call:" + call.toString());

        Bundle extras = intent.getExtras();
        if (extras != null) {
            int action = extras.getInt("action");
            switch (action) {
                case 3001:
                    answerCall();
                    break;
                case 3002:
                    hangUp();
                    break;
                case 3003:
                    toggleMute();
                    break;
                case 3004:
                    toggleSpeaker();
                    break;
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Paired with onResume, so the sensor is only listened to while the screen is in the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (proximitySensor != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2001 comes only from the permission request raised after a reply was picked.
        // On denial nothing is sent and the screen stays, as when the picker is cancelled.
        if (requestCode == 2001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendSmsAndFinish();
        }
    }

    /**
     * SENSOR_DELAY_UI gives a rate suited to updating views.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (proximitySensor != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * A reading below the sensor's maximum range counts as near: with a 5 cm maximum, 0 hides the
     * layout and 5 shows it again. A GONE layout also takes no touches, so the on-screen buttons
     * cannot be pressed while it is hidden.
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (event.values[0] < event.sensor.getMaximumRange()) {
                parentLayout.setVisibility(View.GONE);
            } else {
                parentLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * updateUi(-1) first gives a neutral layout before any state arrives. The second chain waits
     * for the first disconnected state, delays it one second on RxJava's background scheduler and
     * then finishes on the UI thread; firstElement ensures it fires at most once per subscription.
     */
    @Override
    protected void onStart() {
        super.onStart();

        updateUi(-1);
        subscriptions.add(MyInCallService.callState.subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer state) {
                        updateUi(state);
                    }
                })
        );
        subscriptions.add(MyInCallService.callState.filter(new Predicate<Integer>() {
            @Override
            public boolean test(Integer state) {
                return state == Call.STATE_DISCONNECTED;
            }
        })
        .delay(1, TimeUnit.SECONDS)
        .firstElement()
        .subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer state) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CallingActivity.this.finish();
                    }
                });
            }
        })
        );

    }

    /**
     * Clearing also drops a delayed finish that has not fired yet if the screen stops within that
     * second.
     */
    @Override
    protected void onStop() {
        super.onStop();
        subscriptions.clear();
    }

    /**
     * Applies the stored immersive flags again when focus returns, for example after the reply
     * picker or the Bluetooth prompt closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }
    }
}
