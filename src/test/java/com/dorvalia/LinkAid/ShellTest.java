/*
 * Robolectric tests that drive MainActivity as the default dialer: startup, tab stacks, the back
 * key, the keyboard, the drawer menu and its pages, backups, billing, intents from other apps and
 * permission retries. Each test starts from static MainActivity state that reset() clears. It then
 * acts through small helpers: tap views and drain the main looper, answer each
 * startActivityForResult request by echoing its extras, or grant the last permission request and
 * hand back its result. State outlives a single activity and is shared across tests in the
 * process: MainActivity's static fields, the ContactDatabase singleton, CallCategory.all, the
 * backup folder and the test purchases on BillingClient, which dropPurchases() empties after each
 * test.
 */
package com.dorvalia.LinkAid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dorvalia.LinkAid.base.BackStackFragment;
import com.dorvalia.LinkAid.calls.Anniversary;
import com.dorvalia.LinkAid.calls.CallCategory;
import com.dorvalia.LinkAid.calls.CallLogSync;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.ContactInfo;
import com.dorvalia.LinkAid.calls.ContactPhoto;
import com.dorvalia.LinkAid.calls.ContactStats;
import com.dorvalia.LinkAid.calls.EmailAddress;
import com.dorvalia.LinkAid.calls.PhoneNumber;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.SelectActivity;
import com.dorvalia.LinkAid.support.SelectContactsActivity;
import com.dorvalia.LinkAid.support.TutorialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's shell: start, tabs, back, the drawer menu and its pages, and what other apps and screens hand it. */
public class ShellTest extends AppTest {
    /**
     * Tab indexes taken from TabId, used with showTab and compared with tabHost.getCurrentTab().
     */
    private static final int DIAL = MainActivity.TabId.DIAL.getIndex(), CONTACT = MainActivity.TabId.CONTACT.getIndex();

    @Before
    public void reset() throws Exception {
        // These fields are static, so they survive from one test to the next in the same process.
        // Each test starts with no pending tab, number or contact, premium locked and a contacts
        // refresh still due.
        MainActivity.pendingTabIndex = 0;
        MainActivity.pendingNumber = "";
        MainActivity.pendingContactId = 0;
        MainActivity.premiumUnlocked = false;
        MainActivity.shouldUpdateContacts = true;
        // Code that checks the external storage state sees it mounted, so the backup folder can be
        // used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void dropPurchases() {
        // Without this, purchases one test registers would still be returned in later tests.
        BillingClient.setTestPurchases(Collections.<Purchase>emptyList());
    }

    private static ActivityController<MainActivity> start() {
        return start(null);
    }

    /** Starts the app as the default dialer with the given intent (null: a plain start). */
    private static ActivityController<MainActivity> start(Intent launch) {
        // The app is made the default dialer before it starts, so it does not prompt for that
        // role. decliningTheDefaultDialerClosesTheApp skips this step to reach the prompt.
        shadowOf(context().getSystemService(TelecomManager.class)).setDefaultDialerPackage(context().getPackageName());
        // setup() takes the activity through create, start and resume. idle() then runs what those
        // steps posted to the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    private static void grant(String... permissions) {
        // Changes what the app's permission checks report from here on; requests already pending
        // are not answered by this call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void deny(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
    }

    private static BackStackFragment tab(MainActivity main) {
        // The current tab's fragment is found by the tab host's current tag. The cast holds only
        // while every tab hosts a BackStackFragment.
        return (BackStackFragment) main.getSupportFragmentManager().findFragmentByTag(main.tabHost.getCurrentTabTag());
    }

    /** The page on top of the current tab's stack. */
    private static Fragment page(MainActivity main) {
        return tab(main).getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    private static void tap(View root, int id) {
        // idle() after the click lets posted fragment transactions and handlers run before the
        // caller asserts.
        root.findViewById(id).performClick();
        idle();
    }

    private static void tapMenu(MainActivity main, int id) {
        tap(main.getWindow().getDecorView(), id);
    }

    private static void touch(View view, int action, float x) {
        // Down and event time are 0 and y is fixed at 5, so only the action and x vary. For
        // example, x = 10000 lands far past any view's right edge.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
    }

    private static void showTab(MainActivity main, int index) {
        main.tabHost.setCurrentTab(index);
        idle();
    }

    /** Lets the drawer's slide run to its end. */
    private static void settle(DrawerLayout drawer) {
        // Advancing the paused looper clock by one second lets the drawer's timed slide finish.
        // computeScroll() then lets DrawerLayout finish settling, so isDrawerOpen reflects the end
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        idle();
    }

    /** Runs the main looper until work on other threads has brought the condition about. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds. Each sleep gives background threads
        // time, and each idle() runs what they posted to the main thread.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test if the condition is still false when the rounds run out.
        assertTrue(condition.call());
    }

    /** Answers the last activity started for a result as the started activity does: with its own extras added. */
    private static ShadowActivity.IntentForResult answer(MainActivity main, int resultCode, Intent extra) {
        // getNextStartedActivityForResult consumes the request, so repeated calls answer pending
        // requests in the order they were started.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The request's extras come back in the result (for example "index" or "filename"), as the
        // started screen would return them. Extras given by the caller are added afterwards and
        // replace the same keys.
        Intent data = new Intent().putExtras(request.intent);
        if (extra != null) {
            data.putExtras(extra);
        }
        // receiveResult finds the request by its intent and calls onActivityResult with that
        // request's code.
        shadowOf(main).receiveResult(request.intent, resultCode, data);
        idle();
        return request;
    }

    /** Grants what the app asked for last, hands it the system's answer and returns the request code. */
    private static int grantLastRequest(MainActivity main) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        grant(request.requestedPermissions);
        // new int[n] holds only zeros, which equal PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported granted.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle();
        // The code tells the caller which piece of waiting work the grant resumed.
        return request.requestCode;
    }

    private static int saveContact(MainActivity main, String number, String email) {
        // Builds a contact with one mobile number, one email address and no anniversaries, then
        // stores it in group 1.
        ContactInfo info = new ContactInfo(new ContactStats(-1, 1, "Kim", "Mina", "", false, 0),
                new ArrayList<>(Collections.singletonList(new PhoneNumber(-1, -1, number, PhoneNumber.PhoneType.TYPE_MOBILE))), -1,
                new ArrayList<>(Collections.singletonList(new EmailAddress(-1, -1, email))), -1, new ArrayList<Anniversary>());
        info.contact.groupId = 1;
        ContactDatabase.getInstance().saveContact(main, info);
        // The new id is looked up by the digits-only form of the number. For example, "0101234"
        // stays "0101234", so callers pass digit strings.
        return ContactDatabase.getInstance().getContactIdByNumber(LinkAidUtils.digitsOnly(number));
    }

    private static int backupCount() {
        // Counts every file in the backup folder, so a stray file there would change the count.
        return LinkAidUtils.getBackupFolder().listFiles().length;
    }

    @Test
    public void startAppliesTheLanguageSeedsTheGroupsAndGivesEachTabItsStack() {
        // The language is stored in "pref" before start, so the activity created next must already
        // use "ko".
        context().getSharedPreferences("pref", 0).edit().putString("language", "ko").commit();
        MainActivity main = startMain();
        assertEquals("ko", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // A fresh database holds 15 groups, the first named default_group. Later tests compare
        // counts against 15 to see whether a load restored the database.
        assertEquals(15, CallCategory.all.size());
        assertEquals(main.getString(R.string.default_group), CallCategory.all.get(0).name);
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // At start the drawer is locked closed; it opens through toggleDrawer, as in the back-key
        // test.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
        // Root page tags in tab order: index 0 is Dial, 4 is Contact.
        String[] roots = {"DialFragment", "ReportFragment", "HomeFragment", "LinkboardFragment", "ContactFragment"};
        for (int i = 0; i < roots.length; i++) {
            showTab(main, i);
            assertEquals(roots[i], page(main).getTag());
        }
    }

    @Test
    public void decliningTheDefaultDialerClosesTheApp() {
        // Built without start(), so the app is not the default dialer: the prompt button shows and
        // a role request is pending.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_default_dialer).getVisibility());
        // Answering that request with RESULT_CANCELED finishes the activity. The same request code
        // is accepted with RESULT_OK in
        // drawerPagesOpenInTheCurrentTabAndTheirBackButtonsCloseThem.
        assertEquals(901, answer(main, Activity.RESULT_CANCELED, null).requestCode);
        assertTrue(main.isFinishing());
    }

    @Test
    public void switchingTabsClearsTheOldTabsStack() {
        MainActivity main = startMain();
        // The About page is pushed onto the Dial tab's stack. After leaving that tab and coming
        // back, only the root remains.
        tapMenu(main, R.id.btn_menu_info);
        assertTrue(page(main) instanceof AboutFragment);
        showTab(main, MainActivity.TabId.HOME.getIndex());
        showTab(main, DIAL);
        assertEquals("DialFragment", page(main).getTag());
    }

    @Test
    public void backClosesTheDrawerThenThePageThenGoesHomeThenExits() {
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // Back is checked in this order: an open drawer closes first, then a pushed page, then the
        // Dial root moves to the Home tab, and only on Home does back finish the activity.
        main.toggleDrawer();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        tapMenu(main, R.id.btn_menu_linkaid);
        assertTrue(page(main) instanceof LinkAidFragment);
        main.onBackPressed();
        idle();
        assertEquals("DialFragment", page(main).getTag());
        main.onBackPressed();
        idle();
        assertEquals(MainActivity.TabId.HOME.getIndex(), main.tabHost.getCurrentTab());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void keyboardHidesTheTabBarAndAdsAndTellsTheScreen() {
        MainActivity main = startMain();
        View shade = main.findViewById(R.id.bottomShade);
        // The keyboard takes the tab bar and the ad area away, and the bottom shade drops to
        // margin 0. Hiding the keyboard restores the shade's margin to 50 dp.
        main.onKeyboardShown();
        assertEquals(View.GONE, main.tabHost.getTabWidget().getVisibility());
        assertEquals(View.GONE, main.adLayout.getVisibility());
        assertEquals(0, ((RelativeLayout.LayoutParams) shade.getLayoutParams()).bottomMargin);
        main.onKeyboardHidden();
        assertEquals(View.VISIBLE, main.tabHost.getTabWidget().getVisibility());
        assertEquals(LinkAidUtils.dpToPx(50.0F), ((RelativeLayout.LayoutParams) shade.getLayoutParams()).bottomMargin);
        // On the Contact tab the keyboard also turns adsEnabled off, and hiding it turns it back
        // on.
        showTab(main, CONTACT);
        main.onKeyboardShown();
        assertFalse(main.adsEnabled);
        main.onKeyboardHidden();
        assertTrue(main.adsEnabled);
    }

    @Test
    public void drawerPagesOpenInTheCurrentTabAndTheirBackButtonsCloseThem() {
        MainActivity main = startMain();
        // The YouTube entry leaves the app through an ACTION_VIEW intent instead of pushing a
        // page.
        tapMenu(main, R.id.btn_menu_youtube);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        // Buttons and expected tags are paired by index. Each page's own back button must bring
        // the tab back to its root, so every round starts from the same state.
        int[] buttons = {R.id.btn_menu_linkaid, R.id.btn_menu_info, R.id.btn_menu_premium, R.id.btn_menu_language, R.id.btn_menu_backup};
        String[] tags = {"SettingLinkAidFragment", "SettingInfoFragment", "SettingPurchaseFragment", "SettingLanguageFragment", "SettingBackupFragment"};
        for (int i = 0; i < buttons.length; i++) {
            tapMenu(main, buttons[i]);
            assertEquals(tags[i], page(main).getTag());
            tap(page(main).getView(), R.id.btn_back);
            assertEquals("DialFragment", page(main).getTag());
        }
        tapMenu(main, R.id.btn_menu_info);
        TextView version = page(main).getView().findViewById(R.id.tv_ver);
        // The info page shows the app name followed by " ver 1.0".
        assertEquals(main.getString(R.string.app_name) + " ver 1.0", version.getText().toString());
        tap(page(main).getView(), R.id.icon_fb);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        // Accepting the default-dialer request from the menu keeps the activity running, unlike
        // declining it at start.
        tapMenu(main, R.id.btn_default_dialer);
        assertEquals(901, answer(main, Activity.RESULT_OK, null).requestCode);
        assertFalse(main.isFinishing());
    }

    @Test
    public void tutorialChainsThroughTheTabs() {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        tapMenu(main, R.id.btn_menu_tutorial);
        // The first tutorial request uses code 100 and opens TutorialActivity at index 101. Its
        // answer carries index 201 for the next step.
        ShadowActivity.IntentForResult first = answer(main, Activity.RESULT_OK, new Intent().putExtra("index", 201));
        assertEquals(100, first.requestCode);
        assertEquals(TutorialActivity.class.getName(), first.intent.getComponent().getClassName());
        assertEquals(101, first.intent.getIntExtra("index", 0));
        // The next step is checked after a pause and resume, as when the tutorial screen closes.
        // By then the app has moved to the Report tab and started the tutorial again at 201.
        controller.pause().resume();
        idle();
        assertEquals(MainActivity.TabId.REPORT.getIndex(), main.tabHost.getCurrentTab());
        assertEquals(201, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("index", 0));
    }

    @Test
    public void manualTopicsGoBackToTheIndexAndTheIndexLeavesNoPageBehind() {
        MainActivity main = startMain();
        tapMenu(main, R.id.btn_menu_manual);
        LinearLayout rows = page(main).getView().findViewById(R.id.content);
        // The last manual row starts a chooser intent; row 1 opens topic tab 2 in the same
        // ManualFragment.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        rows.getChildAt(1).performClick();
        idle();
        assertEquals(2, ((ManualFragment) page(main)).tabIndex);
        // Back from a topic returns to the index (tabIndex 0) instead of leaving the page. Back
        // from the index leaves no SettingManualFragment in the tab's child manager.
        main.onBackPressed();
        idle();
        assertEquals(0, ((ManualFragment) page(main)).tabIndex);
        main.onBackPressed();
        idle();
        assertEquals("DialFragment", page(main).getTag());
        assertNull(tab(main).getChildFragmentManager().findFragmentByTag("SettingManualFragment"));
    }

    private static LinearLayout openLanguages(MainActivity main) {
        tapMenu(main, R.id.btn_menu_language);
        return page(main).getView().findViewById(R.id.content);
    }

    private static boolean marked(LinearLayout rows, int row) {
        // A row counts as marked when its first TextView has a left compound drawable (slot 0 of
        // getCompoundDrawables).
        return ((TextView) ((LinearLayout) rows.getChildAt(row)).getChildAt(0)).getCompoundDrawables()[0] != null;
    }

    @Test
    @Config(qualifiers = "fr")
    public void languagePageRecreatesTheAppInTheChosenLanguage() {
        MainActivity main = startMain();
        assertEquals("en", main.language);
        LinearLayout rows = openLanguages(main);
        assertEquals(6, rows.getChildCount());
        assertTrue(marked(rows, 0));
        // Choosing a language recreates the activity, so the test fetches the new instance through
        // getInstance() before using it again. Row 2 sets ContactStats.hideTags.
        rows.getChildAt(2).performClick();
        idle();
        assertTrue(ContactStats.hideTags);
        main = MainActivity.getInstance();
        openLanguages(main).getChildAt(1).performClick();
        idle();
        main = MainActivity.getInstance();
        // Row 1 switches the resources to "ko" and clears hideTags again. The recreated activity
        // opens on the Dial root with row 1 marked.
        assertEquals("ko", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertFalse(ContactStats.hideTags);
        assertEquals("DialFragment", page(main).getTag());
        assertTrue(marked(openLanguages(main), 1));
    }

    @Test
    public void backupPageBacksUpListsRenamesSendsLoadsAndDeletes() throws Exception {
        // Storage permission is granted before start so the backup page can act without asking.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startMain();
        tapMenu(main, R.id.btn_menu_backup);
        View view = page(main).getView();
        tap(view, R.id.btn_1);
        // The backup button goes through a PopupActivity request; once that is answered OK, one
        // backup file exists and the list shows one row.
        assertEquals(PopupActivity.class.getName(), answer(main, Activity.RESULT_OK, null).intent.getComponent().getClassName());
        assertEquals(1, backupCount());
        RecyclerView list = view.findViewById(R.id.backupListView);
        assertEquals(1, list.getAdapter().getItemCount());

        tap(view, R.id.switch_autoBackup);
        // Lifting a touch at x 10000, beyond the slider, stores 6 as AutoBackupCycle. The -99
        // default makes a missing key fail the check.
        touch(view.findViewById(R.id.backupSlideLayout), MotionEvent.ACTION_UP, 10000);
        assertTrue(main.getSharedPreferences("pref", 0).getBoolean("AutoBackup", false));
        assertEquals(6, main.getSharedPreferences("pref", 0).getInt("AutoBackupCycle", -99));

        // This group is added after the backup, so loading the backup later must bring the count
        // back to 15.
        ContactDatabase.getInstance().addGroup("after backup", 0L, -1L);
        // Action 1 is rename and asks for no confirmation. The name typed in the dialog gets the
        // ".linkaid" suffix.
        openBackupRow(main, list, 1, null);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        LinkAidUtils.findChildrenOfType((ViewGroup) rename.getWindow().getDecorView(), EditText.class).get(0).setText("mine");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File mine = new File(LinkAidUtils.getBackupFolder(), "mine.linkaid");
        assertTrue(mine.exists());

        // Action 3 sends the file after confirmation. The stream URI has to be readable through
        // the content resolver, with as many bytes as the file.
        openBackupRow(main, list, 3, Activity.RESULT_OK);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(mine.length(), main.getContentResolver().openInputStream(stream).available());

        // Action 0 loads the backup after confirmation, dropping the group added after it.
        openBackupRow(main, list, 0, Activity.RESULT_OK);
        ContactDatabase.getInstance().loadGroups();
        assertEquals(15, CallCategory.all.size());

        // Action 2 deletes after confirmation, removing the file and emptying the list.
        openBackupRow(main, list, 2, Activity.RESULT_OK);
        assertFalse(mine.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aBackupIsNotRenamedOntoAnotherOne() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startMain();
        // backupDatabase(false) writes one file without asking for permission. Copying it under
        // another name gives two rows to rename between.
        main.backupDatabase(false);
        File first = LinkAidUtils.getBackupFolder().listFiles()[0];
        LinkAidUtils.copyFile(first, new File(first.getParent(), "other.linkaid"));
        tapMenu(main, R.id.btn_menu_backup);
        RecyclerView list = page(main).getView().findViewById(R.id.backupListView);
        openBackupRow(main, list, 1, null);
        String name = ((TextView) list.getChildAt(0).findViewById(R.id.fileName)).getText().toString();
        String other = ((TextView) list.getChildAt(1).findViewById(R.id.fileName)).getText().toString();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The first row is given the second row's name; the rename must not take place.
        LinkAidUtils.findChildrenOfType((ViewGroup) rename.getWindow().getDecorView(), EditText.class).get(0).setText(other);
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Both files remain, and laying the list out again shows the first row still under its old
        // name.
        assertEquals(2, backupCount());
        list.layout(0, 0, 500, 500);
        assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.fileName)).getText().toString());
    }

    /** Taps the first backup row, picks an action and answers its confirmation (if any). */
    private static void openBackupRow(MainActivity main, RecyclerView list, int action, Integer confirmation) {
        // Measuring and laying out at exactly 500 by 500 makes the RecyclerView create its row
        // views. A tap at (5, 5) then falls on the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 500);
        touch(list, MotionEvent.ACTION_DOWN, 5);
        touch(list, MotionEvent.ACTION_UP, 5);
        // The row opens SelectActivity; "selected" carries the index of the chosen action.
        ShadowActivity.IntentForResult select = answer(main, Activity.RESULT_OK, new Intent().putExtra("selected", action));
        assertEquals(SelectActivity.class.getName(), select.intent.getComponent().getClassName());
        if (confirmation != null) {
            // Only actions that ask for confirmation start a second request, which gets the given
            // result code.
            answer(main, confirmation, null);
        }
    }

    @Test
    public void unpaidAppKeepsThePremiumPageWhosePurchaseEndsUnpaid() throws Exception {
        BillingClient.setTestPurchases(Collections.singletonList(
                new Purchase("{\"productId\":\"linkaid_premium_upgrade\",\"purchaseState\":0}", "c2lnbmF0dXJl")));
        MainActivity main = startMain();
        assertFalse(MainActivity.premiumUnlocked);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_menu_premium).getVisibility());
        // The product details are set by hand, so the premium page shows MainActivity.premiumPrice
        // on its purchase button.
        main.skuDetailsList = Collections.singletonList(new SkuDetails("{\"productId\":\"linkaid_premium_upgrade\",\"price\":\"$4.99\"}"));
        tapMenu(main, R.id.btn_menu_premium);
        View view = page(main).getView();
        assertEquals(MainActivity.premiumPrice, ((TextView) view.findViewById(R.id.btn_purchase)).getText().toString());
        // Tapping purchase shows no toast and leaves premium locked.
        tap(view, R.id.btn_purchase);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(MainActivity.premiumUnlocked);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_menu_premium).getVisibility());
    }

    @Test
    public void dialAndCallIntentsPlaceTheCallAndALinkAidFileIsLoaded() throws Exception {
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        // Of the four intents, only the two that carry a tel: number place calls. The last call is
        // 0105678, so ACTION_DIAL places a call too.
        controller.newIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:0101234")));
        controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0105678")));
        controller.newIntent(new Intent(Intent.ACTION_DIAL));
        controller.newIntent(new Intent(Intent.ACTION_CALL));
        TelecomManager telecom = context().getSystemService(TelecomManager.class);
        assertEquals(2, shadowOf(telecom).getAllOutgoingCalls().size());
        assertEquals("0105678", shadowOf(telecom).getLastOutgoingCall().address.getSchemeSpecificPart());

        File shared = new File(main.getCacheDir(), "shared.linkaid");
        // The app's own database file, copied to the cache, serves as a LinkAid file handed over
        // by another app.
        LinkAidUtils.copyFile(new File(main.getFilesDir(), "main_db.linkaid"), shared);
        ContactDatabase.getInstance().addGroup("before loading", 0L, -1L);
        Uri uri = Uri.parse("content://downloads/shared");
        // The downloads-style URI resolves through PathCursor to the copied file's path.
        shadowOf(main.getContentResolver()).setCursor(uri, new PathCursor(shared.getPath()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/linkaid"));
        // Opening the file asks for confirmation under code 109. Confirming backs up the current
        // database first, then loads the file, which drops the added group.
        assertEquals(109, answer(main, Activity.RESULT_OK, null).requestCode);
        ContactDatabase.getInstance().loadGroups();
        assertEquals(15, CallCategory.all.size());
        assertEquals(1, backupCount());
    }

    @Test
    public void aCallOrALinkAidFileThatStartsTheAppIsHandledAsWhenItRuns() {
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        // An ACTION_CALL intent that starts the app places its call just as one that arrives while
        // it runs.
        start(new Intent(Intent.ACTION_CALL, Uri.parse("tel:0101234")));
        TelecomManager telecom = context().getSystemService(TelecomManager.class);
        assertEquals("0101234", shadowOf(telecom).getLastOutgoingCall().address.getSchemeSpecificPart());
        Uri file = Uri.parse("file:///storage/emulated/0/Download/shared.linkaid");
        MainActivity main = start(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/linkaid")).get();
        ShadowActivity.IntentForResult load = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(109, load.requestCode);
        assertEquals(file.getPath(), load.intent.getStringExtra("filename"));
    }

    @Test
    public void aLinkAidFileIsLoadedOnlyAfterTheBackupAndAFailedCopyKeepsTheDatabase() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        File shared = new File(main.getCacheDir(), "shared.linkaid");
        LinkAidUtils.copyFile(new File(main.getFilesDir(), "main_db.linkaid"), shared);
        ContactDatabase.getInstance().addGroup("before loading", 0L, -1L);
        loadFile(controller, shared);
        // Without storage permission the app asks under code 211 and loads nothing, so the added
        // group remains (15 + 1 = 16).
        assertEquals(211, shadowOf(main).getLastRequestedPermission().requestCode);
        ContactDatabase.getInstance().loadGroups();
        assertEquals(16, CallCategory.all.size());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A directory named like a backup cannot be read as a file. The backup is still made, but
        // the database keeps its 16 groups.
        File unreadable = new File(main.getCacheDir(), "folder.linkaid");
        assertTrue(unreadable.mkdir());
        loadFile(controller, unreadable);
        assertEquals(1, backupCount());
        ContactDatabase.getInstance().loadGroups();
        assertEquals(16, CallCategory.all.size());
    }

    /** Another app hands over a LinkAid file and the user confirms loading it. */
    private static void loadFile(ActivityController<MainActivity> controller, File file) {
        Uri uri = Uri.parse("content://downloads/shared");
        // Every call uses the same URI; the cursor registered here answers with the given file's
        // path.
        shadowOf(controller.get().getContentResolver()).setCursor(uri, new PathCursor(file.getPath()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/linkaid"));
        // Confirms the load request that the VIEW intent started.
        answer(controller.get(), Activity.RESULT_OK, null);
    }

    @Test
    public void aLinkAidFileWhosePathTheProviderDoesNotGiveStillAsksToLoad() {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        // A provider that answers no query, and a FileProvider (the app's own, as on a mailed backup): no DATA column.
        Uri unanswered = Uri.parse("content://mail.example/attachment/1");
        Uri shared = FileProvider.getUriForFile(main, "com.dorvalia.LinkAid.fileprovider", new File(LinkAidUtils.getBackupFolder(), "mailed.linkaid"));
        // For both URIs the load request is still started under 109, with no "filename" extra.
        for (Uri uri : new Uri[]{unanswered, shared}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/linkaid"));
            ShadowActivity.IntentForResult load = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(109, load.requestCode);
            assertNull(load.intent.getStringExtra("filename"));
        }
    }

    /** A downloads provider's answer: the file's path in the DATA column. */
    private static class PathCursor extends BaseCursor {
        /**
         * Serves a single row: every column name maps to index 0, moveToFirst always succeeds and
         * getString returns the path whatever the index.
         */
        private final String path;
        PathCursor(String path) { this.path = path; }
        @Override public int getColumnIndex(String columnName) { return 0; }
        @Override public boolean moveToFirst() { return true; }
        @Override public String getString(int columnIndex) { return path; }
        /**
         * close() does nothing, so the app can close the cursor without effect.
         */
        @Override public void close() { }
    }

    @Test
    public void contactsPermissionGrantsRepeatTheWorkThatAskedForThem() throws Exception {
        MainActivity main = startMain();
        // At start the app asks under 201. Once that is granted, its background contact update
        // finishes and clears shouldUpdateContacts.
        assertEquals(201, grantLastRequest(main));
        await(() -> !MainActivity.shouldUpdateContacts);
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        // With contact permissions denied, each ContactPhoto call asks again. Each grant returns
        // that call's code, and the call's work then runs.
        deny(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
        int cid = saveContact(main, "0101234", "kim@mail.example");

        ContactPhoto.addPhoneNumber(main, "0101234");
        assertEquals(202, grantLastRequest(main));
        // Code 202 adds the number: its insert goes to RawContacts.
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        deny(Manifest.permission.WRITE_CONTACTS);
        ContactPhoto.addEmail(main, cid);
        assertEquals(203, grantLastRequest(main));
        deny(Manifest.permission.WRITE_CONTACTS);
        ContactPhoto.deleteAndroidContacts(main, new ArrayList<>(Collections.singletonList(5)));
        assertEquals(204, grantLastRequest(main));
        // Code 204 deletes through RawContacts, and code 205 deletes call log entries. The delete
        // statements keep this order.
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, resolver.getDeleteStatements().get(0).getUri());
        ContactPhoto.deleteCallLog(main, 7);
        assertEquals(205, grantLastRequest(main));
        assertEquals(CallLog.Calls.CONTENT_URI, resolver.getDeleteStatements().get(1).getUri());
        deny(Manifest.permission.READ_CONTACTS);
        // The flag is set again and READ_CONTACTS denied, so the refresh must ask under 209 before
        // it can finish.
        MainActivity.shouldUpdateContacts = true;
        ContactPhoto.refreshContacts(main);
        assertEquals(209, grantLastRequest(main));
        await(() -> !MainActivity.shouldUpdateContacts);
    }

    @Test
    public void otherPermissionGrantsRepeatTheWorkThatAskedForThem() throws Exception {
        MainActivity main = startMain();
        CallLogSync.syncCallLog();
        assertEquals(206, grantLastRequest(main));
        // Code 206 resumes the call log sync, which stores a positive CallLogLUT2 setting when it
        // runs.
        await(() -> ContactDatabase.getInstance().getSettingLong("CallLogLUT2", 0) > 0);
        // Code 208 resumes the pending call, which then reaches the TelecomManager.
        LinkAidUtils.placeCall(main, "0101234");
        assertEquals(208, grantLastRequest(main));
        assertEquals("0101234", shadowOf(context().getSystemService(TelecomManager.class)).getLastOutgoingCall().address.getSchemeSpecificPart());
        // Code 211 resumes the backup, leaving one file.
        main.backupDatabase(true);
        assertEquals(211, grantLastRequest(main));
        assertEquals(1, backupCount());
        deny(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Opening the backup page without storage permission asks under 207. After the grant, the
        // list shows the existing backup.
        tapMenu(main, R.id.btn_menu_backup);
        assertEquals(207, grantLastRequest(main));
        RecyclerView list = page(main).getView().findViewById(R.id.backupListView);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aNumberGoesToANewOrAnExistingContact() {
        MainActivity main = startMain();
        int cid = saveContact(main, "0109999", "lee@mail.example");
        main.showAddContactDialog("0101234");
        // The add-contact choice comes back under 123. Choice 0 opens the Contact tab with the
        // number filled in.
        assertEquals(123, answer(main, Activity.RESULT_OK, new Intent().putExtra("selected", 0)).requestCode);
        assertEquals(CONTACT, main.tabHost.getCurrentTab());
        assertEquals("0101234", ((TextView) main.findViewById(R.id.et_contactNumber)).getText().toString());

        showTab(main, DIAL);
        main.showAddContactDialog("0105678");
        // Choice 1 picks an existing contact through SelectContactsActivity, which answers under
        // 124 with "cids".
        answer(main, Activity.RESULT_OK, new Intent().putExtra("selected", 1));
        ShadowActivity.IntentForResult select = answer(main, Activity.RESULT_OK,
                new Intent().putExtra("cids", new ArrayList<>(Collections.singletonList(cid))));
        assertEquals(124, select.requestCode);
        assertEquals(SelectContactsActivity.class.getName(), select.intent.getComponent().getClassName());
        assertEquals(CONTACT, main.tabHost.getCurrentTab());
        // After the number is added to the chosen contact, the pending id becomes -1 and the
        // pending number becomes empty.
        assertEquals(-1, MainActivity.pendingContactId);
        assertEquals("", MainActivity.pendingNumber);
    }

    @Test
    public void contactsAreSharedAsAVCardThroughTheFileProvider() throws Exception {
        MainActivity main = startMain();
        int cid = saveContact(main, "0101234", "kim@mail.example");
        ArrayList<Integer> ids = new ArrayList<>(Collections.singletonList(cid));
        // The send intent carries the numbers in "address", each followed by ";", the emails in
        // EXTRA_EMAIL and the card as a stream URI.
        main.shareContactsAsVcf(ids, ids);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals("text/x-vcard", send.getType());
        assertEquals("0101234;", send.getStringExtra("address"));
        assertEquals("kim@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri card = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The "\A" delimiter matches only at the start of input, so next() returns the whole card.
        String text = new Scanner(main.getContentResolver().openInputStream(card)).useDelimiter("\\A").next();
        // The card is vCard 3.0 with CRLF line ends; the name line starts with the family name.
        assertTrue(text, text.startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Kim;"));
        assertTrue(text, text.contains("TEL;TYPE=MOBILE,VOICE:0101234\r\nEMAIL;TYPE=PREF,INTERNET:kim@mail.example\r\nEND:VCARD"));
    }
}
