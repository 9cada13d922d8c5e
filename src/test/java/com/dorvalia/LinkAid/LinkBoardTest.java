/*
 * Drives the LinkBoard tab of MainActivity under Robolectric the way a user would. Each test
 * writes contact rows straight into the app's SQLite database, opens the tab by clicking its tab
 * widget, then clicks buttons, taps grid cells and answers the activities the board starts. It
 * then checks the grid, the selection bar, the database and the intents sent out. The helpers
 * share the main and board fields, so openBoard must run first, and board must be looked up again
 * whenever the fragment's view is rebuilt.
 */
package com.dorvalia.LinkAid;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.ContactStats;
import com.dorvalia.LinkAid.support.AddHashtagActivity;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.SelectContactsActivity;
import com.dorvalia.LinkAid.support.SortedListAdapter;
import com.dorvalia.LinkAid.support.TreeSelectLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The LinkBoard tab (tab 3): browsing, filters, the selection and its bulk actions, reached as a user does. */
public class LinkBoardTest extends AppTest {
    /**
     * Set by openBoard; every helper reaches the tab's fragments and shadows through it.
     */
    private MainActivity main;
    /**
     * Root view of LinkboardFragment; switching tabs or closing a pushed page leaves it stale,
     * which is why several tests reassign it.
     */
    private View board;

    /**
     * These statics outlive one test, so without this reset contacts, a remembered group or a
     * filter from the previous test would leak into the next one.
     */
    @Before
    public void resetSharedState() {
        ContactStats.allStats.clear();
        ContactStats.filteredStats.clear();
        TreeSelectLayout.selectedPosition = -1;
        TreeSelectLayout.lastSelectedId = 0;
        MainActivity.filterHashtag = "";
        MainActivity.filterOrganization = "";
    }

    /**
     * Reads the private database field of the ContactDatabase singleton, so rows written here are
     * the rows the app queries.
     */
    private static SQLiteDatabase db() throws Exception {
        Field field = ContactDatabase.class.getDeclaredField("database");
        field.setAccessible(true);
        return (SQLiteDatabase) field.get(ContactDatabase.getInstance());
    }

    /**
     * Phone and contact rows share pid = eid = cid, and aid is 100 + cid (cid 2 gets aid 102, the
     * value the delete test expects); cid 1 gets the formatted number 010-1234-0001.
     */
    private static void contact(int cid, int gid, String name, String tags, String org, int force, int cycle) throws Exception {
        db().execSQL("INSERT INTO PHONE_NUMBERS (pid, cid, number, number_f) VALUES (?,?,?,?)", new Object[]{cid, cid, "0101234000" + cid, "010-1234-000" + cid});
        db().execSQL("INSERT INTO CONTACT (cid, aid, gid, f_name, pid, eid, hashtag, organization, callforce, alert_cycle) VALUES (?,?,?,?,?,?,?,?,?,?)",
                new Object[]{cid, 100 + cid, gid, name, cid, cid, tags, org, force, cycle});
    }

    /**
     * Returns column 0 of the first row; the query must yield a row, which aggregates such as
     * COUNT and SUM always do.
     */
    private static long number(String sql) throws Exception {
        try (Cursor cursor = db().rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** Kim and Lee in the default group 1, Park in its subgroup 4 (family); opens the LinkBoard tab. */
    private void openBoard() throws Exception {
        // The contacts are inserted after the activity starts but before the tab opens, so the
        // board loads them when it is first shown.
        main = startMain();
        contact(1, 1, "Kim", null, null, 0, 0);
        // Only cid 2 has tags, an organization, a non-zero alert_cycle, an email and callforce 2;
        // cid 1 alone has callforce 0.
        contact(2, 1, "Lee", "golf,tennis", "Acme", 2, 604800);
        contact(3, 4, "Park", null, null, 1, 0);
        db().execSQL("INSERT INTO EMAILS (eid, cid, email) VALUES (2, 2, 'lee@acme.com')");
        main.tabHost.getTabWidget().getChildAt(MainActivity.TabId.LINKBOARD.getIndex()).performClick();
        // Lets the tab's fragment transaction commit before its view is read.
        idle();
        board = fragment("LinkboardFragment").getView();
    }

    /**
     * The board and the manager screens live as child fragments of the tab-level fragment tagged
     * "linkboard", not in the activity's own manager.
     */
    private Fragment fragment(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag("linkboard").getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Generic so callers can assign straight to TextView or ViewGroup without a cast.
     */
    private <T extends View> T view(int id) {
        return board.findViewById(id);
    }

    /**
     * Idling after the click runs the work it posted, so the assertions see the settled state.
     */
    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private RecyclerView grid() {
        return view(R.id.contactListView);
    }

    /**
     * Reads the adapter rather than the child views, so items scrolled off screen still count, in
     * the adapter's current sort order.
     */
    private List<String> names() {
        SortedListAdapter<?, ?> adapter = (SortedListAdapter<?, ?>) grid().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(((ContactStats) adapter.getItem(i)).getDisplayName());
        }
        return names;
    }

    private static void touch(View target, int action, float x, float y) {
        // Down and up at one point with no move in between is what the grid treats as a tap.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        target.dispatchTouchEvent(event);
        // Returns the event to the shared pool after use.
        event.recycle();
    }

    /** A tap on the grid cell at the given position, as RowTouchHandler sees it. */
    private void tapCell(int position) {
        // findViewByPosition returns only laid-out cells, so the position must be on screen.
        View cell = grid().getLayoutManager().findViewByPosition(position);
        // getLeft and getTop are relative to the grid, matching the coordinates the grid itself
        // receives.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        touch(grid(), MotionEvent.ACTION_DOWN, x, y);
        touch(grid(), MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Presses a bulk-action button and answers the screen it starts with OK and the given extras. */
    private ShadowActivity.IntentForResult answer(int button, Intent data) {
        // The shadow records started activities; getNextStartedActivityForResult consumes the
        // first one.
        ShadowActivity shadow = shadowOf(main);
        click(button);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // The request's extras are copied into the result on top of the caller's, so the handler
        // sees both what it sent and the test's answer.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data.putExtras(started.intent));
        idle();
        return started;
    }

    @Test
    public void showsTheGroupsContactsWithOrWithoutSubgroups() throws Exception {
        openBoard();
        // Group 1 is selected when the board first opens.
        assertEquals(1, ((TreeSelectLayout) view(R.id.groupSelectLayout)).getSelectedId());
        // The starting order (cid 2, 3, 1) follows descending callforce: 2, 1, 0.
        assertEquals(Arrays.asList("Lee", "Park", "Kim"), names());
        // Child 0 is cid 2, so the cell shows the formatted number_f column rather than the raw
        // digits.
        assertEquals("010-1234-0002", ((TextView) grid().getChildAt(0).findViewById(R.id.phoneNumber)).getText().toString());

        // Hiding subgroups drops Park, who sits in group 4.
        click(R.id.btn_showSub);
        assertEquals(Arrays.asList("Lee", "Kim"), names());
        // The default of true means a missing key would fail this check.
        assertFalse(main.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("showSub", true));
        // The empty-list notice stays hidden because two contacts remain.
        assertEquals(View.GONE, view(R.id.tv_noContact).getVisibility());
    }

    @Test
    public void sortButtonCyclesTheOrderAndSavesIt() throws Exception {
        openBoard();
        // Three presses return to the starting order, so sorting cycles through three modes; after
        // two presses the saved sortMode is 1.
        click(R.id.btn_sort);
        assertEquals(Arrays.asList("Kim", "Lee", "Park"), names());
        click(R.id.btn_sort);
        assertEquals(Arrays.asList("Park", "Lee", "Kim"), names());
        assertEquals(1, main.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("sortMode", -1));
        click(R.id.btn_sort);
        assertEquals(Arrays.asList("Lee", "Park", "Kim"), names());
    }

    @Test
    public void searchTextAndToggleFiltersNarrowTheGrid() throws Exception {
        openBoard();
        click(R.id.btn_search);
        assertEquals(View.VISIBLE, view(R.id.search_layout).getVisibility());
        TextView search = view(R.id.et_search);
        // The text watcher filters synchronously, so no idle is needed before reading names.
        search.setText("par");
        assertEquals(Arrays.asList("Park"), names());
        click(R.id.btn_cancel_search);
        // The cf0 toggle keeps only callforce 0, which is cid 1.
        click(R.id.btn_search_cf0);
        assertEquals(Arrays.asList("Kim"), names());
        click(R.id.btn_search_cf0);
        // The alert toggle keeps only contacts with a non-zero alert_cycle, which is cid 2.
        click(R.id.btn_search_alert);
        assertEquals(Arrays.asList("Lee"), names());
        click(R.id.btn_search_alert);
        click(R.id.btn_search_hashtag);
        search.setText("tenn");
        assertEquals(Arrays.asList("Lee"), names());
        // The hashtag and organization modes exclude each other: turning one on turns the other
        // off.
        click(R.id.btn_search_organization);
        assertFalse(view(R.id.btn_search_hashtag).isActivated());
        search.setText("acm");
        assertEquals(Arrays.asList("Lee"), names());
        // In organization mode the text is matched against organizations, not names, so a name
        // finds nothing.
        search.setText("kim");
        assertEquals(Arrays.asList(), names());

        // Closing the search hides the bar, resets the mode and lets all three contacts back.
        click(R.id.btn_search);
        assertEquals(View.GONE, view(R.id.search_layout).getVisibility());
        assertFalse(view(R.id.btn_search_organization).isActivated());
        assertEquals(3, names().size());
    }

    @Test
    public void tapsSelectAllAndUnselectBuildTheSelection() throws Exception {
        openBoard();
        // Position 2 in the default order is Kim.
        tapCell(2);
        assertEquals("Kim selected", ((TextView) view(R.id.selected_info)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.selectedLayout).getVisibility());
        // The grid gains 90dp of bottom padding so its last row is not hidden behind the selection
        // bar.
        assertEquals(LinkAidUtils.dpToPx(90), grid().getPaddingBottom());

        click(R.id.btn_select_all);
        // The label names the first selected contact and counts the rest.
        assertEquals("Kim and 2 others selected", ((TextView) view(R.id.selected_info)).getText().toString());
        click(R.id.btn_fold);
        RecyclerView selected = view(R.id.selectedListView);
        assertEquals(View.VISIBLE, selected.getVisibility());
        assertEquals(3, selected.getChildCount());
        click(R.id.touchLayout);
        assertEquals(View.GONE, selected.getVisibility());

        // Tapping a selected cell unselects it, and the label then leads with the first remaining
        // contact.
        tapCell(2);
        assertEquals("Lee and 1 others selected", ((TextView) view(R.id.selected_info)).getText().toString());
        ((View) view(R.id.btn_share).getParent()).findViewById(R.id.btn_unselect).performClick();
        // ContactStats.allStats is emptied together with the selection.
        assertEquals(0, ContactStats.allStats.size());
        assertEquals(View.GONE, view(R.id.selectedLayout).getVisibility());
    }

    @Test
    public void deleteAsksTwiceThenRemovesTheContactsHereAndInAndroid() throws Exception {
        // Granted so the board also deletes the contacts from the Android provider.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        openBoard();
        // Positions 0 and 1 are cid 2 and cid 3.
        tapCell(0);
        tapCell(1);
        ShadowActivity.IntentForResult first = answer(R.id.btn_delete, new Intent());
        assertEquals(PopupActivity.class.getName(), first.intent.getComponent().getClassName());
        // Confirming the first popup starts a second, final confirmation, answered directly below.
        ShadowActivity.IntentForResult second = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(main.getString(R.string.confirm_delete_contact_final), second.intent.getStringExtra("message"));
        shadowOf(main).receiveResult(second.intent, Activity.RESULT_OK, new Intent());
        // The deletion finishes asynchronously; this polls for up to about two seconds (200 × 10
        // ms) until the selection empties.
        for (int i = 0; i < 200 && !ContactStats.allStats.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, number("SELECT COUNT(*) FROM CONTACT"));
        assertEquals(Arrays.asList("Kim"), names());
        List<String> deleted = new ArrayList<>();
        for (ShadowContentResolver.DeleteStatement statement : shadowOf(main.getContentResolver()).getDeleteStatements()) {
            assertEquals(ContactsContract.RawContacts.CONTENT_URI, statement.getUri());
            deleted.add(statement.getSelectionArgs()[0]);
        }
        // RawContacts are deleted by aid in selection order: 100 + 2 and 100 + 3.
        assertEquals(Arrays.asList("102", "103"), deleted);
    }

    @Test
    public void moveTakesTheSelectionToTheGroupShownInTheSelector() throws Exception {
        openBoard();
        // Position 1 is Park in group 4; the popup moves the selection to the group shown in the
        // selector, which is group 1.
        tapCell(1);
        click(R.id.btn_jump);
        ViewGroup popup = view(R.id.popupLayout);
        assertEquals(main.getString(R.string.instruction_move_group), ((TextView) popup.findViewById(R.id.message)).getText().toString());
        popup.findViewById(R.id.btn_ok).performClick();
        idle();
        // OK empties the popup container.
        assertEquals(0, popup.getChildCount());
        assertEquals(1, number("SELECT gid FROM CONTACT WHERE cid=3"));
        // With subgroups hidden Park still shows, which proves the move.
        click(R.id.btn_showSub);
        assertEquals(Arrays.asList("Lee", "Park", "Kim"), names());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void cycleSliderSetsThePickedPeriodAndOkAloneClearsIt() throws Exception {
        openBoard();
        tapCell(0);
        // Positions 0 and 2 are cids 2 and 1.
        tapCell(2);
        click(R.id.btn_alertCycle);
        ViewGroup popup = view(R.id.popupLayout);
        TextView message = popup.findViewById(R.id.message);
        assertEquals("Set the contact cycle to Not set?", message.getText().toString());
        // A tap on the track nearer to the third dot (1 month) than to the fourth picks the third.
        ViewGroup slider = (ViewGroup) ((ViewGroup) popup.findViewById(R.id.topLayout)).getChildAt(0);
        ViewGroup dots = (ViewGroup) ((ViewGroup) slider.getChildAt(0)).getChildAt(1);
        int[] third = new int[2], fourth = new int[2];
        dots.getChildAt(2).getLocationInWindow(third);
        dots.getChildAt(3).getLocationInWindow(fourth);
        // x lies 40% of the way from the third dot to the fourth, plus half a dot's width, so it
        // is nearer the third; window coordinates are used because the touch goes to the decor
        // view.
        float x = third[0] + 0.4f * (fourth[0] - third[0]) + dots.getChildAt(2).getWidth() / 2f, y = third[1] + dots.getChildAt(2).getHeight() / 2f;
        touch(main.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, x, y);
        touch(main.getWindow().getDecorView(), MotionEvent.ACTION_UP, x, y);
        assertEquals("Set the contact cycle to 1 month?", message.getText().toString());
        popup.findViewById(R.id.btn_ok).performClick();
        idle();
        // A month is stored as 30 × 86400 s, so two contacts sum to 5,184,000.
        assertEquals(2 * 30 * 86400, number("SELECT SUM(alert_cycle) FROM CONTACT WHERE cid IN (1,2)"));

        // The selection survives the previous action, and OK without touching the slider sets the
        // cycle back to zero.
        click(R.id.btn_alertCycle);
        popup.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(0, number("SELECT SUM(alert_cycle) FROM CONTACT WHERE cid IN (1,2)"));
        click(R.id.btn_search);
        click(R.id.btn_search_alert);
        // With every cycle zero, the alert filter finds nobody.
        assertEquals(Arrays.asList(), names());
    }

    @Test
    public void eventConfirmedOpensTheCalendarWithTheSelection() throws Exception {
        openBoard();
        tapCell(0);
        tapCell(2);
        answer(R.id.btn_event, new Intent());
        Intent event = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        // The event title reuses the selection label without "selected".
        assertEquals("Lee and 1 others", event.getStringExtra("title"));
        // Only cid 2 has an EMAILS row, so the selected cid 1 adds no address.
        assertArrayEquals(new String[]{"lee@acme.com"}, event.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void emailGoesToTheFirstAddressesOrSaysThereIsNone() throws Exception {
        openBoard();
        tapCell(2);
        // Clearing earlier starts keeps the null check below from seeing an unrelated intent.
        shadowOf(main).clearNextStartedActivities();
        click(R.id.btn_email);
        assertEquals(main.getString(R.string.no_email), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        tapCell(0);
        answer(R.id.btn_email, new Intent());
        // The started intent is a chooser that wraps the actual send in EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"lee@acme.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void smsConfirmedWritesToEverySelectedNumber() throws Exception {
        openBoard();
        tapCell(0);
        tapCell(2);
        answer(R.id.btn_sms, new Intent());
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The formatted numbers appear in the order shown, cid 2 then cid 1, each ending with a
        // semicolon.
        assertEquals("smsto:010-1234-0002;010-1234-0001;", sms.getData().toString());
    }

    @Test
    public void hashtagIsAddedToEverySelectedContact() throws Exception {
        openBoard();
        tapCell(0);
        tapCell(2);
        ShadowActivity.IntentForResult asked = answer(R.id.btn_hashtag, new Intent().putExtra("hashtag", "golf"));
        assertEquals(AddHashtagActivity.class.getName(), asked.intent.getComponent().getClassName());
        // AND binds tighter than OR here; cid 1 gets "golf" and cid 2 keeps "golf,tennis" with no
        // duplicate tag added.
        assertEquals(2, number("SELECT COUNT(*) FROM CONTACT WHERE hashtag='golf' AND cid=1 OR hashtag='golf,tennis' AND cid=2"));
    }

    @Test
    public void shareSendsTheSelectionAsVcardToTheChosenRecipients() throws Exception {
        openBoard();
        tapCell(0);
        // The selection is cid 2 and the answer picks cid 1 as the recipient.
        ShadowActivity.IntentForResult asked = answer(R.id.btn_share, new Intent().putExtra("cids", new ArrayList<>(Arrays.asList(1))));
        assertEquals(SelectContactsActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(Arrays.asList(2), asked.intent.getIntegerArrayListExtra("cidsToShare"));
        assertEquals(main.getString(R.string.notice_vcf_share), ShadowToast.getTextOfLatestToast());
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals("text/x-vcard", share.getType());
        // The address is the recipient's unformatted number followed by a semicolon.
        assertEquals("01012340001;", share.getStringExtra("address"));
        assertEquals("com.dorvalia.LinkAid.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void managerScreensOpenOnTheTabsStack() throws Exception {
        openBoard();
        // The three arrays line up by index: each button, the tag it is pushed under and the
        // fragment class expected.
        int[] buttons = {R.id.btn_manageGroup, R.id.btn_list_hashtag, R.id.btn_list_organization, R.id.btn_list_mailhost};
        String[] tags = {"ManageGroupFragment", "ReportHashtagFragment", "ReportOrganizationFragment", "ReportMailHostFragment"};
        Class<?>[] screens = {GroupManageFragment.class, ReportHashtagFragment.class, ReportOrganizationFragment.class, ReportMailFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(screens[i], fragment(tags[i]).getClass());
            // Closing the page pops back to the board, whose view is rebuilt, so board is looked
            // up again.
            main.closeCurrentPage();
            idle();
            board = fragment("LinkboardFragment").getView();
        }
    }

    @Test
    public void menuButtonOpensTheDrawer() throws Exception {
        openBoard();
        click(R.id.btn_menu);
        // Lets a second of posted animation time pass; computeScroll then advances the drawer's
        // settling so isDrawerOpen reports the final state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.drawerLayout.computeScroll();
        idle();
        assertTrue(main.drawerLayout.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void backClosesThePopupFirstThenLeavesTheTab() throws Exception {
        openBoard();
        tapCell(0);
        click(R.id.btn_jump);
        // The first back press only empties the popup and stays on the tab; the second leaves for
        // HOME.
        main.onBackPressed();
        assertEquals(0, ((ViewGroup) view(R.id.popupLayout)).getChildCount());
        assertEquals(MainActivity.TabId.LINKBOARD.getIndex(), main.tabHost.getCurrentTab());
        main.onBackPressed();
        assertEquals(MainActivity.TabId.HOME.getIndex(), main.tabHost.getCurrentTab());
    }

    @Test
    public void keyboardHidesTheBarsAndLowersTheSelection() throws Exception {
        openBoard();
        tapCell(0);
        // While the keyboard is up the bars and the group selector hide, ads are disabled, and the
        // selection popup drops from 60dp to 10dp above the bottom.
        main.onKeyboardShown();
        assertEquals(View.GONE, view(R.id.topBar).getVisibility());
        assertEquals(View.GONE, view(R.id.groupSelectLayout).getVisibility());
        assertFalse(main.adsEnabled);
        assertEquals(LinkAidUtils.dpToPx(10), ((RelativeLayout.LayoutParams) view(R.id.selectedPopup).getLayoutParams()).bottomMargin);
        main.onKeyboardHidden();
        assertEquals(View.VISIBLE, view(R.id.topBar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.groupSelectLayout).getVisibility());
        assertEquals(LinkAidUtils.dpToPx(60), ((RelativeLayout.LayoutParams) view(R.id.selectedPopup).getLayoutParams()).bottomMargin);
    }

    @Test
    public void mailDomainHashtagAndOrganizationHandedOverSelectTheirMatches() throws Exception {
        openBoard();
        // Each filter is handed over from the HOME tab; returning to the board rebuilds its view,
        // so board is fetched again.
        main.tabHost.setCurrentTab(MainActivity.TabId.HOME.getIndex());
        main.setFilterEmailDomain("acme.com", true);
        main.tabHost.setCurrentTab(MainActivity.TabId.LINKBOARD.getIndex());
        idle();
        board = fragment("LinkboardFragment").getView();
        assertEquals("Lee selected", ((TextView) view(R.id.selected_info)).getText().toString());
        // A mail domain selects its matches without opening the search bar, unlike the hashtag and
        // organization handovers below.
        assertEquals(View.GONE, view(R.id.search_layout).getVisibility());

        main.tabHost.setCurrentTab(MainActivity.TabId.HOME.getIndex());
        main.setFilterHashtag("tenn", true);
        main.tabHost.setCurrentTab(MainActivity.TabId.LINKBOARD.getIndex());
        idle();
        board = fragment("LinkboardFragment").getView();
        assertEquals(View.VISIBLE, view(R.id.search_layout).getVisibility());
        assertTrue(view(R.id.btn_search_hashtag).isActivated());
        assertEquals(Arrays.asList("Lee"), names());
        assertEquals("Lee selected", ((TextView) view(R.id.selected_info)).getText().toString());

        main.tabHost.setCurrentTab(MainActivity.TabId.HOME.getIndex());
        main.setFilterOrganization("acm", true);
        main.tabHost.setCurrentTab(MainActivity.TabId.LINKBOARD.getIndex());
        idle();
        board = fragment("LinkboardFragment").getView();
        assertTrue(view(R.id.btn_search_organization).isActivated());
        // The organization handover fills the search text and activates organization mode.
        assertEquals("acm", ((TextView) view(R.id.et_search)).getText().toString());
        assertEquals(Arrays.asList("Lee"), names());
    }

    @Test
    public void tappingTheCurrentTabAgainScrollsToTheTop() throws Exception {
        // Thirty extra contacts (cids 10–39) make the grid long enough to scroll.
        for (int cid = 10; cid < 40; cid++) contact(cid, 1, "Name" + cid, null, null, 0, 0);
        openBoard();
        grid().scrollToPosition(32);
        idle();
        GridLayoutManager layout = (GridLayoutManager) grid().getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // Clicking the tab that is already current scrolls the grid back to position 0.
        main.tabHost.getTabWidget().getChildAt(MainActivity.TabId.LINKBOARD.getIndex()).performClick();
        idle();
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }
}
