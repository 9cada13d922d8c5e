/*
 * Drives the app's calling code the way Telecom would. The test binds MyInCallService, installs a
 * fake adapter that records every request the app sends back, and pushes ParcelableCall states
 * through the binder. Each call opens a CallingActivity, and the test then works its buttons, its
 * swipes, its notification, the sensors and the keypads. Frames and RxJava computation delays move
 * only when the test moves them: settle() advances the main looper and the clock field advances
 * the delays. The screens, the service and the static audio flags are torn down after each test so
 * that nothing leaks into the next one.
 */
package com.dorvalia.LinkAid;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import com.dorvalia.LinkAid.support.CallingActivity;
import com.dorvalia.LinkAid.support.KeyPadActivity;
import com.dorvalia.LinkAid.support.SelectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls through Robolectric's Telecom: MyInCallService bound the way Telecom binds it, the call screen, its notification, the keypads. */
public class TelephonyTest extends AppTest {
    /**
     * Every fake call uses this number as its tel: handle, and the tests check that it comes back
     * in outgoing calls, in SMS replies and in the reopened screen's data.
     */
    private static final String NUMBER = "01012345678";

    /** What the app asked Telecom to do with the call. */
    private final List<String> requests = new ArrayList<>();
    /**
     * Set only by telecomAddsCall; it stays null in tests that never add a call, which is why
     * unbind checks it.
     */
    private ServiceController<MyInCallService> serviceController;
    /**
     * The service's own binder interface. Tests call addCall and updateCall on it as the system
     * would.
     */
    private IInCallService telecom;
    private final List<CallingActivity> screens = new ArrayList<>();
    /**
     * Stands in for every computation scheduler. Time passes on it only through advanceTimeBy, so
     * delays that are scheduled there wait for the test.
     */
    private final TestScheduler clock = new TestScheduler();

    /** The screen's ringing animations loop forever: frames come only when the clock moves, each a millisecond on. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // The handler ignores the scheduler it is given and always returns the same test clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
    }

    @After
    public void unbind() {
        for (CallingActivity screen : screens) {
            if (!screen.isFinishing()) screen.finish();   // stops its duration timer
        }
        // Destroying the service unbinds it, so the next test binds a fresh one.
        if (serviceController != null) serviceController.destroy();
        // These flags are static and survive the service, so a test that toggles them would
        // otherwise start the next test muted or on speaker.
        MyInCallService.muted = MyInCallService.speakerOn = false;
        // Puts the real computation scheduler back in place of the test clock.
        RxJavaPlugins.reset();
    }

    /** Runs the main looper with the clock on: a drawn screen holds back the messages queued behind its next frame. */
    private static void settle() {
        // Fifty milliseconds at a one-millisecond frame delay lets dozens of paused frames pass,
        // which releases any messages waiting behind them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Telecom binds the in-call service and hands it its adapter, then reports a call in the given state. */
    private MyInCallService telecomAddsCall(int state) throws RemoteException {
        // create() without a bind. Binding happens below through onBind, so the test holds the raw
        // binder.
        serviceController = Robolectric.buildService(MyInCallService.class).create();
        MyInCallService service = serviceController.get();
        // Robolectric gives the service a phone of its own; Telecom's adapter sets up the one the calls come through.
        ReflectionHelpers.setField(service, "mPhone", null);
        // onBind answers only the in-call service action. Wrapping its binder as IInCallService
        // gives the test the same AIDL calls that Telecom makes.
        telecom = IInCallService.Stub.asInterface(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        // Only four kinds of request are recorded. Any other adapter call falls through to
        // Default's empty bodies and leaves requests unchanged.
        telecom.setInCallAdapter(new IInCallAdapter.Default() {
            @Override public void answerCall(String id, int videoState) { requests.add("answer"); }
            @Override public void rejectCall(String id, boolean withMessage, String text) { requests.add("reject"); }
            @Override public void disconnectCall(String id) { requests.add("disconnect"); }
            @Override public void playDtmfTone(String id, char c) { requests.add("dtmf " + c); }
        });
        // The call starts with a connect time of 0. settle() then lets the service post its work,
        // which includes starting the call screen.
        telecom.addCall(call(state, 0));
        settle();
        return service;
    }

    private static ParcelableCall call(int state, long connectTime) {
        // The id is always "call1", so a later updateCall refers to the same call that addCall
        // reported.
        return new ParcelableCall.ParcelableCallBuilder().setId("call1").setState(state)
                .setHandle(Uri.fromParts("tel", NUMBER, null)).setConnectTimeMillis(connectTime)
                .setChildCallIds(Collections.<String>emptyList()).setConferenceableCallIds(Collections.<String>emptyList())
                .createParcelableCall();
    }

    private void telecomUpdatesCall(int state, long connectTime) throws RemoteException {
        // The same id with a new state and connect time. Telecom sends updates this way rather
        // than as a new call.
        telecom.updateCall(call(state, connectTime));
        settle();
    }

    /** The call screen as the service launched it. */
    private ActivityController<CallingActivity> callScreen() {
        // This takes the intent the service itself started, so the screen is built with the exact
        // data and extras the service put in.
        Intent launched = shadowOf(app()).getNextStartedActivity();
        assertEquals(CallingActivity.class.getName(), launched.getComponent().getClassName());
        // setup() runs create, start and resume. The controller is also returned so notification
        // taps can deliver new intents to it.
        ActivityController<CallingActivity> controller = Robolectric.buildActivity(CallingActivity.class, launched).setup();
        screens.add(controller.get());
        settle();
        return controller;
    }

    /**
     * A down-move-up sequence 10 ms apart, with the move and the release both at the same offset.
     * The swipe tests show that 50 px to the right does not answer and 150 px does, so the
     * threshold lies between those two values.
     */
    private static void swipe(Activity screen, int id, float dx, float dy) {
        View button = screen.findViewById(id);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, dx, dy, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, dx, dy, 0));
        settle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Notification callNotification() {
        // Looks the call notification up by the id it is posted under. The result is null once it
        // has been cancelled, as the disconnect test relies on.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(3000);
    }

    /** The image resource the notification's custom view shows on a button. */
    private static int notificationIcon(int id) {
        // Inflates the notification's RemoteViews into a throwaway parent. It then reads the
        // private mResource field by reflection, because the view keeps no public getter for the
        // resource id it was given.
        View view = callNotification().contentView.apply(app(), new FrameLayout(app()));
        return ReflectionHelpers.getField(view.findViewById(id), "mResource");
    }

    /** Taps a button of the call notification; the system hands its intent to the running call screen. */
    private static void tapNotification(ActivityController<CallingActivity> screen, int id) {
        // A click on a view applied from RemoteViews fires its PendingIntent, and Robolectric
        // records that as a started activity instead of delivering it.
        callNotification().contentView.apply(app(), new FrameLayout(app())).findViewById(id).performClick();
        settle();
        // The recorded intent is handed to the existing controller, so the same screen instance
        // reacts as it would to a real notification tap.
        screen.newIntent(shadowOf(app()).getNextStartedActivity());
        settle();
    }

    private static ShadowTelecomManager telecomManager() {
        return shadowOf(app().getSystemService(TelecomManager.class));
    }

    @Test
    public void callIntentPlacesCallThroughConnectionService() {
        // The permission is granted first, so the call is placed at once rather than after a
        // permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = startMain();
        main.onNewIntent(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", NUMBER, null)));
        ShadowTelecomManager.OutgoingCallRecord record = telecomManager().getLastOutgoingCall();
        assertEquals(NUMBER, record.address.getSchemeSpecificPart());
        assertEquals(MyConnectionService.class.getName(), record.phoneAccount.getComponentName().getClassName());
        // Allowing the recorded call makes the shadow ask the app's connection service for a
        // Connection, which must start out dialing to the same address.
        Connection connection = telecomManager().allowOutgoingCall(record);
        assertEquals(Connection.STATE_DIALING, connection.getState());
        assertEquals(record.address, connection.getAddress());
    }

    @Test
    public void dialIntentWaitsForCallPhonePermission() {
        MainActivity main = startMain();
        main.onNewIntent(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", NUMBER, null)));
        // Without CALL_PHONE nothing reaches Telecom; the intent waits on a permission request
        // with code 208.
        assertTrue(telecomManager().getAllOutgoingCalls().isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(208, request.requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission is granted before the result is delivered. The result alone is not what
        // the code checks, since the grant must also be visible to the app.
        main.onRequestPermissionsResult(208, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(NUMBER, telecomManager().getLastOutgoingCall().address.getSchemeSpecificPart());
    }

    @Test
    public void incomingCallOpensRingingScreen() throws Exception {
        telecomAddsCall(Call.STATE_RINGING);
        // The service publishes the reported state before any screen exists, so the state can be
        // read without opening one.
        assertEquals(Integer.valueOf(Call.STATE_RINGING), MyInCallService.callState.getValue());
        CallingActivity screen = callScreen().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_answer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_call_ui).getVisibility());
        assertEquals(screen.getString(R.string.receiving), text(screen, R.id.tv_time));
        // The title stays empty for a call that reports only a handle.
        assertEquals("", text(screen, R.id.tv_title));
        assertEquals(R.layout.notification_oncall, callNotification().contentView.getLayoutId());
        // The call channel must have high importance so the ringing notification is shown at the
        // front.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app().getSystemService(NotificationManager.class).getNotificationChannel("LinkAidCall").getImportance());
    }

    @Test
    public void swipeRightAnswers() throws Exception {
        telecomAddsCall(Call.STATE_RINGING);
        CallingActivity screen = callScreen().get();
        swipe(screen, R.id.btn_answer, 50, 0);
        // A 50 px swipe is too short, so no request is sent and the screen keeps ringing.
        assertEquals(Collections.emptyList(), requests);
        swipe(screen, R.id.btn_answer, 150, 0);
        assertEquals(Arrays.asList("answer"), requests);
        assertEquals(View.GONE, screen.findViewById(R.id.layout_answer).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_call_ui).getVisibility());
        // Once the call is answered, the notification switches from the ringing layout to the one
        // with a single hang-up control.
        assertEquals(R.layout.notification_reject, callNotification().contentView.getLayoutId());
    }

    @Test
    public void swipeLeftRejects() throws Exception {
        telecomAddsCall(Call.STATE_RINGING);
        CallingActivity screen = callScreen().get();
        swipe(screen, R.id.btn_reject, -150, 0);
        // A left swipe ends a ringing call with disconnect, not with the reject request; "reject"
        // is used only by the SMS reply.
        assertEquals(Arrays.asList("disconnect"), requests);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void swipeDownRepliesBySmsOnceAllowed() throws Exception {
        telecomAddsCall(Call.STATE_RINGING);
        CallingActivity screen = callScreen().get();
        swipe(screen, R.id.btn_answerSMS, 0, 150);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SelectActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker is offered a single canned reply, and the test picks index 0.
        assertEquals(Arrays.asList(screen.getString(R.string.answer_sms_1)), picker.intent.getStringArrayListExtra("items"));
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("selected", 0));
        // The reply is held until SEND_SMS is granted. The request uses code 2001, which the
        // result below must match.
        assertEquals(2001, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        screen.onRequestPermissionsResult(2001, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(NUMBER, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(screen.getString(R.string.answer_sms_1), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // After the text is sent, the call is turned down with rejectCall and the screen closes.
        assertEquals(Arrays.asList("reject"), requests);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void smsReplyDeniedSendsNothingAndKeepsTheCallRinging() throws Exception {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();   // the SMS manager outlives each test
        telecomAddsCall(Call.STATE_RINGING);
        CallingActivity screen = callScreen().get();
        swipe(screen, R.id.btn_answerSMS, 0, 150);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("selected", 0));
        // With a denial nothing is sent and nothing goes to Telecom; the call keeps ringing with
        // its screen open.
        screen.onRequestPermissionsResult(2001, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(Collections.emptyList(), requests);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void outgoingCallShowsDialingUntilHangUp() throws Exception {
        telecomAddsCall(Call.STATE_DIALING);
        CallingActivity screen = callScreen().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_call_ui).getVisibility());
        assertEquals(screen.getString(R.string.calling), text(screen, R.id.tv_time));
        // Even before the call connects, an outgoing call already shows the notification with the
        // hang-up control.
        assertEquals(R.layout.notification_reject, callNotification().contentView.getLayoutId());
        click(screen, R.id.btn_hangup);
        assertEquals(Arrays.asList("disconnect"), requests);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void activeCallCountsDurationAndClosesSecondAfterEnd() throws Exception {
        telecomAddsCall(Call.STATE_DIALING);
        CallingActivity screen = callScreen().get();
        // Records the thread behind every change to the duration text.
        final List<Thread> writers = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.tv_time)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { writers.add(Thread.currentThread()); }
        });
        // The connect time is 65 s in the past, so the first tick should read 65,000 ms, that is 1
        // min 5 s, shown as "01:05".
        telecomUpdatesCall(Call.STATE_ACTIVE, System.currentTimeMillis() - 65_000);
        // Waits up to 200 × 10 ms = 2 s of real time, since the timer runs on real time and not on
        // the test clock; that is why "01:05" through "01:09" are all accepted.
        for (int i = 0; i < 200 && !text(screen, R.id.tv_time).startsWith("01:0"); i++) {
            Thread.sleep(10);
            settle();
        }
        assertTrue(text(screen, R.id.tv_time), text(screen, R.id.tv_time).matches("01:0[5-9]"));
        // The timer ticks on its own thread; the text is set on the main thread.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), new HashSet<>(writers));
        telecomUpdatesCall(Call.STATE_DISCONNECTED, 0);
        // A disconnected update removes the call from the service and cancels the notification.
        assertEquals(0, MyInCallService.getInstance().getCalls().size());
        assertNull(callNotification());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_call_ui).getVisibility());
        // 900 ms on the test clock is not enough; the close is scheduled for a full second after
        // the end, and the next 100 ms completes that second.
        clock.advanceTimeBy(900, TimeUnit.MILLISECONDS);
        assertFalse(screen.isFinishing());
        // The delay ends on a worker thread, as on Schedulers.computation(); the screen closes on the main thread.
        Thread worker = new Thread(() -> clock.advanceTimeBy(100, TimeUnit.MILLISECONDS));
        worker.start();
        worker.join();
        // The close was only posted to the main looper, so the screen is still open until settle()
        // runs it.
        assertFalse(screen.isFinishing());
        settle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void muteAndSpeakerButtonsFollowIntoNotification() throws Exception {
        telecomAddsCall(Call.STATE_ACTIVE);
        CallingActivity screen = callScreen().get();
        AudioManager audio = screen.getSystemService(AudioManager.class);
        // A known starting volume lets the test check that turning the speaker off restores it.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        click(screen, R.id.btn_mute);
        assertTrue(audio.isMicrophoneMute());
        assertEquals(R.drawable.control_mute_on, notificationIcon(R.id.btn_mute));
        click(screen, R.id.btn_speakerPhone);
        assertTrue(audio.isSpeakerphoneOn());
        // Turning the speaker on raises the voice-call volume to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(R.drawable.control_speakerphone_on, notificationIcon(R.id.btn_speakerPhone));
        click(screen, R.id.btn_speakerPhone);
        click(screen, R.id.btn_mute);
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(audio.isMicrophoneMute());
        // Turning the speaker off puts back the volume from before, which is 2 here.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(R.drawable.control_speakerphone, notificationIcon(R.id.btn_speakerPhone));
        assertEquals(R.drawable.control_mute, notificationIcon(R.id.btn_mute));
    }

    @Test
    public void notificationButtonsReachCallScreen() throws Exception {
        telecomAddsCall(Call.STATE_RINGING);
        ActivityController<CallingActivity> screen = callScreen();
        // Answering from the notification turns the screen into the in-call layout, so the mute,
        // speaker and hang-up buttons that follow belong to that layout.
        tapNotification(screen, R.id.btn_answer);
        assertEquals(Arrays.asList("answer"), requests);
        tapNotification(screen, R.id.btn_mute);
        tapNotification(screen, R.id.btn_speakerPhone);
        AudioManager audio = app().getSystemService(AudioManager.class);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());
        // Once answered, the notification's end button disconnects the call rather than rejecting
        // it, and the screen closes.
        tapNotification(screen, R.id.btn_reject);
        assertEquals(Arrays.asList("answer", "disconnect"), requests);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void bluetoothButtonRoutesAudio() throws Exception {
        MyInCallService service = telecomAddsCall(Call.STATE_ACTIVE);
        CallingActivity screen = callScreen().get();
        click(screen, R.id.btn_bluetooth);
        ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult();
        // The first tap, with Bluetooth off, asks the system to turn it on and waits for the
        // answer.
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", enable.intent.getAction());
        shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // Only an OK result routes the call audio to Bluetooth; a second tap returns it to the
        // wired or earpiece route.
        assertEquals(CallAudioState.ROUTE_BLUETOOTH, service.getCallAudioState().getRoute());
        click(screen, R.id.btn_bluetooth);
        assertEquals(CallAudioState.ROUTE_WIRED_OR_EARPIECE, service.getCallAudioState().getRoute());
    }

    @Test
    public void inCallKeypadSendsDtmf() throws Exception {
        telecomAddsCall(Call.STATE_ACTIVE);
        CallingActivity screen = callScreen().get();
        click(screen, R.id.btn_keypad);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_keypad).getVisibility());
        // Each key is added to the keypad history and sent as its own DTMF request, in the order
        // pressed.
        click(screen, R.id.btn_5);
        click(screen, R.id.btn_sharp);
        assertEquals("5#", text(screen, R.id.tv_keyPadHistory));
        assertEquals(Arrays.asList("dtmf 5", "dtmf #"), requests);
    }

    @Test
    public void proximityBlanksScreen() throws Exception {
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The sensor is added before the call screen is built, so it already exists when the
        // screen starts listening.
        shadowOf(proximity).setMaximumRange(5);
        SensorManager sensors = app().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(proximity);
        telecomAddsCall(Call.STATE_ACTIVE);
        CallingActivity screen = callScreen().get();
        // A reading of 0 hides the whole layout, and a reading equal to the maximum range of 5
        // shows it again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_parent).getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_parent).getVisibility());
    }

    @Test
    public void backIsSwallowedDuringCall() throws Exception {
        telecomAddsCall(Call.STATE_ACTIVE);
        CallingActivity screen = callScreen().get();
        // Back does nothing while the call is active. After the disconnect it closes the screen,
        // and no request goes to Telecom either way.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        telecomUpdatesCall(Call.STATE_DISCONNECTED, 0);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Collections.emptyList(), requests);
    }

    @Test
    public void mainActivityResumeReopensCallScreen() throws Exception {
        telecomAddsCall(Call.STATE_ACTIVE);
        // Clears the service's own launch, so any call screen found afterwards must have been
        // started by MainActivity resuming.
        shadowOf(app()).clearNextStartedActivities();
        startMain();
        Intent started;
        // Other activities may be started first, so the loop skips them until it reaches a
        // CallingActivity.
        do {
            started = shadowOf(app()).getNextStartedActivity();
        } while (started != null && !CallingActivity.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(NUMBER, started.getData().getSchemeSpecificPart());
    }

    @Test
    public void unlockReopensCallScreen() throws Exception {
        telecomAddsCall(Call.STATE_ACTIVE);
        // Consumes the service's launch, so the queue is empty before the unlock broadcasts.
        callScreen();
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        // While the device still reports locked, USER_PRESENT reopens nothing; once it is
        // unlocked, the same broadcast starts the call screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsDeviceLocked(false);
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        assertEquals(CallingActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keyPadAppendsKeysAndPlaysTones() {
        // Checks that KeyPadActivity is declared in the manifest and can be resolved, not only
        // that the class exists.
        assertTrue(app().getPackageManager().queryIntentActivities(new Intent(app(), KeyPadActivity.class), 0).size() > 0);
        KeyPadActivity keypad = Robolectric.buildActivity(KeyPadActivity.class).setup().get();
        click(keypad, R.id.btn_1);
        click(keypad, R.id.btn_star);
        assertEquals("1*", text(keypad, R.id.et_callingNumber));
        // Each key plays its own DTMF tone in the order pressed, with '*' mapped to TONE_DTMF_S.
        assertEquals(ToneGenerator.TONE_DTMF_1, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(ToneGenerator.TONE_DTMF_S, ShadowToneGenerator.getPlayedTones().get(1).type());
        click(keypad, R.id.btn_close);
        assertTrue(keypad.isFinishing());
    }
}
