/*
 * Drives the contact list screen. It shows a sorted, filterable RecyclerView over the shared
 * ContactStats.filteredStats list, with a letter index strip and a group selector, plus two
 * slide-in panels built in code: one to add or edit a contact and one to view it. Group changes
 * and the sub-group toggle refill filteredStats from ContactDatabase and then rebuild the adapter,
 * while search toggles only swap the adapter's filter. Child activities return through request
 * codes that onActivityResult routes back to the open panel's rows, which keep their ids and data
 * in view tags.
 */
package com.dorvalia.LinkAid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorvalia.LinkAid.base.HoldFragment;
import com.dorvalia.LinkAid.calls.Anniversary;
import com.dorvalia.LinkAid.calls.CallCategory;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.ContactInfo;
import com.dorvalia.LinkAid.calls.ContactPhoto;
import com.dorvalia.LinkAid.calls.ContactStats;
import com.dorvalia.LinkAid.calls.EmailAddress;
import com.dorvalia.LinkAid.calls.PhoneNumber;
import com.dorvalia.LinkAid.support.AddHashtagActivity;
import com.dorvalia.LinkAid.support.ArtCircleProgress;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.PopupActivity;
import com.dorvalia.LinkAid.support.RowTouchHandler;
import com.dorvalia.LinkAid.support.SelectActivity;
import com.dorvalia.LinkAid.support.SelectContactsActivity;
import com.dorvalia.LinkAid.support.SelectDateActivity;
import com.dorvalia.LinkAid.support.SelectSlideLayout;
import com.dorvalia.LinkAid.support.SortedListAdapter;
import com.dorvalia.LinkAid.support.TreeSelectLayout;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Listens to the group tree for selection, to the alert-cycle slider for its two callbacks, and to
 * the activity for back presses and menu visibility; the last two are registered only while this
 * fragment's view exists.
 */
public class ContactFragment extends HoldFragment implements
        TreeSelectLayout.OnSelectionChangedListener,
        SelectSlideLayout.SlideListener,
        MainActivity.BackPressHandler,
        MainActivity.MenuVisibilityListener {

    /**
     * Side of each index letter cell in pixels. It is also the list's right margin while the index
     * shows, and the row height used when a touch y is mapped to a letter.
     */
    private final static int indexItemSize = LinkAidUtils.dpToPx(16);

    private ContactAdapter adapter;
    private TextView emptyView;
    private RecyclerView contactList;
    private ImageButton showSubButton, sortButton;
    private LinearLayout indexLayout;
    private ImageButton searchButton;
    private RelativeLayout searchLayout, mainLayout, topBar;
    private EditText searchInput;
    private TreeSelectLayout groupSelectLayout;
    private View addContactView, infoContactView;
    private LinearLayout numberFormLayout, emailFormLayout, eventFormLayout;
    private FlexboxLayout hashtagsContainer;
    private ImageButton alertSearchButton, hashtagSearchButton, organizationSearchButton;
    private ImageButton callFilter3Button, callFilter2Button, callFilter1Button, callFilter0Button;
    /**
     * Contact whose info panel is open. It is set in showContactInfo, read by the delete button,
     * and cleared when the panel closes or the contact is deleted.
     */
    private ContactStats selectedContact;

    /**
     * Last letter the index strip scrolled to, so dragging within one cell does not rescan the
     * list on every move event.
     */
    private char sectionLetter;

    /**
     * Search state lives in the fragment rather than the view, so it outlasts view recreation;
     * onCreateView reopens the search bar when any of it is still set.
     */
    private boolean alertOnly = false, hashtagOnly = false, organizationOnly = false;
    /**
     * -100 means no call filter; searchFilter documents the full encoding.
     */
    private int callFilter = -100;
    private String searchText = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The adapter wraps the shared static filteredStats list, so code that refills that list
        // only has to call rebuild for the new rows to appear.
        adapter = new ContactAdapter(getContext(), ContactStats.class, ContactStats.filteredStats);
    }

    /**
     * Appends one centred letter cell, indexItemSize square, to the index strip; the touch handler
     * reads the letter back from the cell's text.
     */
    private void addIndexLetter(char letter) {
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new LinearLayout.LayoutParams(indexItemSize, indexItemSize));
        textView.setText(String.valueOf(letter));
        textView.setGravity(Gravity.CENTER);
        indexLayout.addView(textView);
    }

    /**
     * Mode 0 adds the letters in string order and mode 1 in reverse, giving a Z-to-A strip to
     * match the descending list; any other mode adds nothing. For example, "ABC" in mode 1 yields
     * C, B, A from top to bottom.
     */
    private void addIndexLetters(String letters) {
        switch (MainActivity.sortMode) {
            case 0:
                int size = letters.length();
                for (int i = 0; i < size; i++) {
                    addIndexLetter(letters.charAt(i));
                }
                break;
            case 1:
                for (int i = letters.length() - 1; i > -1; i--) {
                    addIndexLetter(letters.charAt(i));
                }
                break;
        }
    }

    /**
     * Clears the text and every toggle. setText fires afterTextChanged, and the closing
     * applySearch then drops the filter because nothing is active any more.
     */
    private void resetSearch() {
        searchText = "";
        searchInput.setText("");
        alertOnly = false;
        organizationOnly = false;
        hashtagOnly = false;
        callFilter = -100;
        applySearch();
    }

    /**
     * Decides whether a contact passes the current search. It reads the fragment's fields on every
     * call, and applySearch hands it to the adapter again after each change.
     */
    SortedListAdapter.Filter<ContactStats> searchFilter = new SortedListAdapter.Filter<ContactStats>() {
        @Override
        public boolean matches(ContactStats item) {
            // Only the pattern is lowercased here; numberDigits is compared as stored.
            String pattern = searchText.toLowerCase();
            // Alert mode keeps only contacts with a positive priority, the same test that shows a
            // row's alert icon.
            if (alertOnly && item.priority <= 0) {
                return false;
            }
            // With a non-empty pattern, plain mode rejects an item only when the pattern is in
            // none of display name (initial-consonant match), full name or number digits.
            // Hashtag mode tests only the tags, and organization mode only the organization, via the
            // check below. Hashtag and organization modes are never on together.
            if (!TextUtils.isEmpty(pattern)
                    && (hashtagOnly || organizationOnly ||
                            !LinkAidUtils.containsChosung(item.getDisplayName().toLowerCase(), pattern) &&
                            !item.getFullName().toLowerCase().contains(pattern) &&
                            !item.numberDigits.contains(pattern))
                    && (!hashtagOnly || !LinkAidUtils.containsChosung(item.getTags().toLowerCase(), pattern))) {
                // Only an organization match can still accept the item
                if (!organizationOnly || item.organization == null
                        || !LinkAidUtils.containsChosung(item.organization.toLowerCase(), pattern)) {
                    return false;
                }
            }
            // callFilter encoding: below -99 (the -100 sentinel) means no call filter, 0..3 keeps
            // only that exact callForce, and -99..-1 counts years back. For example, -2 keeps
            // contacts whose lastCallTime is earlier than now minus 2 * 365 days.
            return callFilter < -99 ||
                    (callFilter > -1 && item.callForce == callFilter) ||
                    (callFilter < 0 && item.lastCallTime < System.currentTimeMillis() + callFilter * 365L * 24L * 3600L * 1000L);
        }
    };

    /**
     * True when any criterion is set. A callFilter above -100 counts, so 0 to 3 and the negative
     * year values all make search active.
     */
    private boolean isSearchActive() {
        return alertOnly || organizationOnly || hashtagOnly || !TextUtils.isEmpty(searchText) || callFilter > -100;
    }

    /**
     * Shows the no-contact text when the shared list is empty. It checks filteredStats, not the
     * adapter, so a search that hides every row still leaves this text hidden.
     */
    private void updateEmptyView() {
        emptyView.setVisibility(ContactStats.filteredStats.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Installs the filter only while some criterion is set; with null the adapter shows every row
     * of filteredStats.
     */
    private void applySearch() {
        adapter.setFilter(isSearchActive() ? searchFilter : null);
        updateSearchButtons();
    }

    /**
     * Mirrors the search fields into the buttons' activated states. Only one call-force button can
     * be lit, since callFilter holds a single value.
     */
    private void updateSearchButtons() {
        boolean active = isSearchActive();

        alertSearchButton.setActivated(alertOnly);
        hashtagSearchButton.setActivated(hashtagOnly);
        organizationSearchButton.setActivated(organizationOnly);
        callFilter3Button.setActivated(callFilter == 3);
        callFilter2Button.setActivated(callFilter == 2);
        callFilter1Button.setActivated(callFilter == 1);
        callFilter0Button.setActivated(callFilter == 0);
        searchButton.setActivated(active);
    }

    /**
     * Rebuilds the index strip for the activity's language and the current sort mode; without an
     * attached MainActivity the strip stays empty. In the Korean strings the escaped letters stay
     * above the Latin ones in both modes, with each group reversed in mode 1 once addIndexLetters
     * flips the string.
     */
    private void buildIndex() {
        indexLayout.removeAllViews();
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null) {
            switch (mainActivity.language) {
                case "ko":
                    switch (MainActivity.sortMode) {
                        case 0:
                            addIndexLetters("\u3131\u3142\u3145\u3147\u3148\u314a\u314eACEHJKPSW");
                            break;
                        case 1:
                            addIndexLetters("ACEHJKPSW\u3131\u3142\u3145\u3147\u3148\u314a\u314e");
                            break;
                    }
                    break;
                default:
                    addIndexLetters("ABCDEGHIJKMNPSTW");
                    break;
            }
        }
    }

    /**
     * Scans the adapter in display order and scrolls to the first contact whose display name
     * starts with the letter. For a Hangul index letter the first character is matched with
     * containsChosung; other letters are compared by upper-casing that character. When nothing
     * matches, the list stays where it is.
     */
    private void scrollToLetter(char letter) {
        int size = adapter.getItemCount();
        for ( int i = 0; i < size; i++ ) {
            String displayName = adapter.getItem(i).getDisplayName();
            String initial = displayName.substring(0, 1);
            if ( LinkAidUtils.isHangul(letter) ) {
                if ( LinkAidUtils.containsChosung(initial, String.valueOf(letter)) ) {
                    contactList.scrollToPosition(i);
                    break;
                }
            } else {
                if ( initial.toUpperCase().equals(String.valueOf(letter)) ) {
                    contactList.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null) {
            // Set here and cleared in onDestroyView, so the activity only calls back while this
            // fragment's view exists.
            mainActivity.setBackPressHandler(this);
            mainActivity.setMenuVisibilityListener(this);
        }
        // References into an earlier view hierarchy would point at the old layout, so the panel
        // references are dropped before the new layout is inflated.
        infoContactView = null;
        addContactView = null;
        numberFormLayout = null;
        emailFormLayout = null;
        hashtagsContainer = null;

        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        ImageButton menuButton = (ImageButton)view.findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity mainActivity = (MainActivity)getActivity();
                if (mainActivity != null) {
                    mainActivity.toggleDrawer();
                }

            }
        });

        ImageButton manageGroupButton = (ImageButton)view.findViewById(R.id.btn_manageGroup);
        manageGroupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity mainActivity = (MainActivity)getActivity();
                if (mainActivity != null) {
                    mainActivity.showSettingFragment( new GroupManageFragment(), "ManageGroupFragment");
                }

            }
        });

        groupSelectLayout = (TreeSelectLayout)view.findViewById(R.id.groupSelectLayout);
        groupSelectLayout.setOnTreeSelectionChangedListener(this);
        topBar = (RelativeLayout)view.findViewById(R.id.topBar);
        mainLayout = (RelativeLayout)view.findViewById(R.id.mainLayout);
        searchLayout = (RelativeLayout)view.findViewById(R.id.search_layout);
        indexLayout = (LinearLayout)view.findViewById(R.id.index_layout);

        indexLayout.setOnTouchListener(new View.OnTouchListener() {

            float downY;

            // Maps a finger's y to an index cell. The y is measured from the first cell's top and
            // divided by the cell size: with cells 32 px high and the first cell at y 4, a touch
            // at y 100 gives (100 - 4) / 32 = 3, the fourth letter. ACTION_DOWN falls through to
            // ACTION_MOVE, so a tap scrolls too, and both then fall through to the return true
            // that keeps the gesture's later events coming here.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the first cell's offset once per gesture; every later move in
                        // the gesture is measured from it.
                        downY = ((ViewGroup)v).getChildAt(0).getY();
                    case MotionEvent.ACTION_MOVE:
                        int y = (int)(event.getY() - downY);
                        // Integer division truncates toward zero, so a point up to one cell above
                        // the strip still maps to index 0. getChildAt returns null for indexes
                        // outside the strip, and the null check below skips those.
                        int index = y / indexItemSize;
                        TextView textView = (TextView) indexLayout.getChildAt(index);
                        if (textView != null) {
                            char letter = textView.getText().charAt(0);
                            Log.d("LinkAid", String.valueOf(letter));
                            // Only a change of letter triggers a scan. sectionLetter is never
                            // reset, so touching the same letter again in a later gesture does not
                            // scroll back to it.
                            if (sectionLetter != letter) {
                                sectionLetter = letter;
                                scrollToLetter(letter);
                            }
                        }
                    case MotionEvent.ACTION_UP:
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        return true;
                }
                return false;
            }
        });

        // Built once here; the sort button rebuilds the index whenever the order flips.
        buildIndex();

        ImageButton tagListBtn = (ImageButton)view.findViewById(R.id.btn_list_hashtag);
        tagListBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity mainActivity = (MainActivity)getActivity();
                if (mainActivity != null) {
                    mainActivity.showSettingFragment(new ReportHashtagFragment(), "ReportHashtagFragment");
                }

            }
        });

        ImageButton orgListBtn = (ImageButton)view.findViewById(R.id.btn_list_organization);
        orgListBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity mainActivity = (MainActivity)getActivity();
                if (mainActivity != null) {
                    mainActivity.showSettingFragment(new ReportOrganizationFragment(), "ReportOrganizationFragment");
                }

            }
        });

        ImageButton mailListBtn = (ImageButton)view.findViewById(R.id.btn_list_mailhost);
        mailListBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity mainActivity = (MainActivity)getActivity();
                if (mainActivity != null) {
                    mainActivity.showSettingFragment(new ReportMailFragment(), "ReportMailHostFragment");
                }

            }
        });

        LinearLayout searchCategoryLayout = (LinearLayout)view.findViewById(R.id.search_cf_layout);

        searchButton = (ImageButton)view.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Descendant focus is blocked while the bar becomes visible, so the search field
                // does not take focus by itself, and then restored so a tap can still focus it.
                // Hiding the bar also hides the keyboard and clears every filter.
                if ( searchLayout.getVisibility() == View.GONE ) {
                    searchLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    searchLayout.setVisibility(View.VISIBLE);
                    searchLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
                else {
                    searchLayout.setVisibility(View.GONE);
                    LinkAidUtils.toggleKeyboard(getActivity(), searchInput, false);
                    resetSearch();
                }
            }
        });

        searchInput = (EditText)view.findViewById(R.id.et_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each keystroke stores searchText and re-filters at once. The programmatic
                // setText calls in resetSearch, the cancel button and onResume also pass through
                // here.
                searchText = editable.toString();
                applySearch();
            }
        });

        // Hide the keyboard on the Done action
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    LinkAidUtils.toggleKeyboard(getActivity(), searchInput, false);
                    handled = true;
                }
                return handled;
            }
        });

        alertSearchButton = (ImageButton) view.findViewById(R.id.btn_search_alert);
        alertSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Alert mode combines freely with the other criteria.
                alertOnly = !alertOnly;
                applySearch();
            }
        });

        hashtagSearchButton = (ImageButton) view.findViewById(R.id.btn_search_hashtag);
        hashtagSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any tap on the hashtag button switches organization mode off, keeping the two
                // modes exclusive as searchFilter assumes.
                hashtagOnly = !hashtagOnly;
                organizationOnly = false;
                applySearch();
            }
        });

        organizationSearchButton = (ImageButton) view.findViewById(R.id.btn_search_organization);
        organizationSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any tap on the organization button switches hashtag mode off, for the same
                // exclusivity.
                organizationOnly = !organizationOnly;
                hashtagOnly = false;
                applySearch();
            }
        });

        ImageButton cancelButton = (ImageButton) view.findViewById(R.id.btn_cancel_search);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears only the text; the mode toggles and the call filter stay set.
                searchInput.setText("");
                applySearch();
            }
        });

        callFilter3Button = (ImageButton) view.findViewById(R.id.btn_search_cf3);
        callFilter3Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the active level clears the call filter back to -100, and tapping
                // another level replaces it. The four buttons therefore act as one radio group
                // that may be empty.
                callFilter = callFilter == 3 ? -100 : 3;
                applySearch();
            }
        });

        callFilter2Button = (ImageButton) view.findViewById(R.id.btn_search_cf2);
        callFilter2Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callFilter = callFilter == 2 ? -100 : 2;
                applySearch();
            }
        });

        callFilter1Button = (ImageButton) view.findViewById(R.id.btn_search_cf1);
        callFilter1Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callFilter = callFilter == 1 ? -100 : 1;
                applySearch();
            }
        });

        callFilter0Button = (ImageButton) view.findViewById(R.id.btn_search_cf0);
        callFilter0Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callFilter = callFilter == 0 ? -100 : 0;
                applySearch();
            }
        });

        sortButton = (ImageButton) view.findViewById(R.id.btn_sort);
        sortButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cycles 0 (A to Z) to 1 (Z to A, folded comparator) to 2 (call frequency) and
                // back to 0. Both name orders rebuild the index, because its letter order depends
                // on the mode; frequency order hides the strip and its margin.
                switch (MainActivity.sortMode) {
                    case 0:
                        // The mode is set before buildIndex runs, because buildIndex reads
                        // MainActivity.sortMode.
                        MainActivity.sortMode = 1;
                        sortButton.setImageResource(R.drawable.btn_sort_za);
                        adapter.setComparator(ContactStats.nameComparatorFolded);
                        buildIndex();
                        setIndexVisible(true);
                        break;

                    case 1:
                        MainActivity.sortMode = 2;
                        sortButton.setImageResource(R.drawable.btn_sort_cf);
                        adapter.setComparator(ContactStats.frequencyComparator);
                        setIndexVisible(false);
                        break;

                    default:
                        MainActivity.sortMode = 0;
                        sortButton.setImageResource(R.drawable.btn_sort_az);
                        adapter.setComparator(ContactStats.nameComparator);
                        buildIndex();
                        setIndexVisible(true);
                }

                Activity activity = getActivity();
                if (activity != null) {
                    // Persists the mode under sortMode in the private "pref" file. The static
                    // field is updated at once, so any code reading MainActivity.sortMode sees the
                    // change immediately.
                    SharedPreferences pref = activity.getSharedPreferences("pref", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("sortMode", MainActivity.sortMode).apply();
                }
            }
        });

        showSubButton = (ImageButton) view.findViewById(R.id.btn_showSub);
        showSubButton.setActivated(MainActivity.showSubgroups);
        showSubButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The button's activated state is the source of truth; the static flag and the
                // stored showSub preference copy it.
                showSubButton.setActivated(!showSubButton.isActivated());
                MainActivity.showSubgroups = showSubButton.isActivated();

                Activity activity = getActivity();
                if (activity != null) {
                    SharedPreferences pref = activity.getSharedPreferences("pref", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("showSub", showSubButton.isActivated()).apply();
                }
                // Refills filteredStats for the selected group, with or without its subgroups,
                // then rebuilds the adapter over the refilled list. The empty view is re-evaluated
                // because the count may have changed.
                ContactDatabase.getInstance().loadContactsInGroup(groupSelectLayout.getSelectedId(),
                        showSubButton.isActivated(), ContactStats.filteredStats, false);
                adapter.rebuild();
                updateEmptyView();
            }
        });

        ImageButton addButton = (ImageButton)view.findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v) {
                // -1 opens a blank form for a new contact.
                showAddContactForm(-1);
            }
        });

        emptyView = (TextView) view.findViewById(R.id.tv_noContact);
        // Runs before the list is wired up; it depends only on filteredStats, which onAttach
        // already gave to the adapter.
        updateEmptyView();

        contactList = (RecyclerView)view.findViewById(R.id.contactListView);
        contactList.setAdapter(adapter);
        contactList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Restores the persisted sort mode on every view creation. Unlike the sort button, this
        // does not rebuild the index, because buildIndex already ran above for the same mode.
        switch (MainActivity.sortMode) {
            case 1:
                sortButton.setImageResource(R.drawable.btn_sort_za);
                adapter.setComparator(ContactStats.nameComparatorFolded);
                setIndexVisible(true);
                break;

            case 2:
                sortButton.setImageResource(R.drawable.btn_sort_cf);
                adapter.setComparator(ContactStats.frequencyComparator);
                setIndexVisible(false);
                break;

            default:
                sortButton.setImageResource(R.drawable.btn_sort_az);
                adapter.setComparator(ContactStats.nameComparator);
                setIndexVisible(true);
        }

        // Row click and row button actions
        contactList.addOnItemTouchListener(new RowTouchHandler(getContext(), contactList, new RowTouchHandler.OnRowActionListener() {
            @SuppressLint("InflateParams")
            @Override
            public void onItemClick(View view, int position) {
                showContactInfo(position);
            }
            @Override
            public void onButtonClick(int buttonId, int position) {
                // The position comes from the touch handler and indexes the adapter's filtered,
                // sorted order, not filteredStats.
                ContactStats contact = adapter.getItem(position);
                if (buttonId == R.id.btn_call) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Logs an analytics event through the application's tracker, then dials
                        // the row's formatted number; nothing happens while the fragment is
                        // detached.
                        Tracker tracker = ((MyApplication)activity.getApplication()).getTracker();
                        tracker.setScreenName("Tab:contacts");
                        HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder();
                        hitBuilder.setCategory("Action");
                        hitBuilder.setAction("Call phone");
                        tracker.send(hitBuilder.build());
                        LinkAidUtils.placeCall(activity, contact.formattedNumber);
                    }
                } else if (buttonId == R.id.btn_sms) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        Tracker tracker = ((MyApplication)activity.getApplication()).getTracker();
                        tracker.setScreenName("Tab:contacts");
                        HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder();
                        hitBuilder.setCategory("Action");
                        hitBuilder.setAction("SMS");
                        tracker.send(hitBuilder.build());
                        LinkAidUtils.sendSms(activity, contact.formattedNumber);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // No longclick action for contacts
            }
        }));
        // Reopens the search bar when filter state survived from an earlier view, so the buttons,
        // the bar and the filtered list agree.
        updateSearchButtons();
        searchLayout.setVisibility(isSearchActive() ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null) {
            // Unregisters both listeners set in onCreateView.
            mainActivity.setBackPressHandler(null);
            mainActivity.setMenuVisibilityListener(null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onResume() {
        super.onResume();
        // filterHashtag and filterOrganization are one-shot requests that are consumed and nulled
        // here, and a hashtag request wins when both are set. The other toggles are cleared first
        // so only the requested mode applies, and setText then runs afterTextChanged, which stores
        // the text and applies the filter.
        if (!TextUtils.isEmpty(MainActivity.filterHashtag)) {
            alertOnly = false;
            // filterHashtag opens the search in hashtag mode.
            hashtagOnly = true;
            organizationOnly = false;
            callFilter = -100;
            searchLayout.setVisibility(View.VISIBLE);
            searchInput.setText(MainActivity.filterHashtag);
            MainActivity.filterHashtag = null;
        } else if (!TextUtils.isEmpty(MainActivity.filterOrganization)) {
            alertOnly = false;
            hashtagOnly = false;
            organizationOnly = true;
            callFilter = -100;
            searchLayout.setVisibility(View.VISIBLE);
            searchInput.setText(MainActivity.filterOrganization);
            MainActivity.filterOrganization = null;
        }

        // A pending number opens the edit form. For an existing contact (pendingContactId above
        // 0), that contact's form is built and an extra, unmarked number row holding the number is
        // appended. Otherwise a blank form receives the number in its first number field. Both
        // pending values are reset afterwards so the form opens only once.
        if (!TextUtils.isEmpty(MainActivity.pendingNumber)) {
            if (MainActivity.pendingContactId > 0) {
                showAddContactForm(MainActivity.pendingContactId);
                // showAddContactForm has just set numberFormLayout, so addNumberForm does not
                // return early. The negated child count gives the new row a negative id, like the
                // rows the add button creates.
                addNumberForm(new PhoneNumber(-numberFormLayout.getChildCount(), -1, MainActivity.pendingNumber, PhoneNumber.PhoneType.TYPE_MOBILE), false);
                MainActivity.pendingContactId = -1;
            }
            else {
                showAddContactForm(-1);
                // findViewById returns the first matching view, which here is the single number
                // row a new form starts with.
                EditText newNumberField = (EditText) addContactView.findViewById(R.id.et_contactNumber);
                newNumberField.setText(MainActivity.pendingNumber);
            }
            MainActivity.pendingNumber = "";
        }
    }

    /**
     * Jumps to the first row without animation.
     */
    public void scrollToTop() {
        contactList.scrollToPosition(0);
    }

    /**
     * Applies a new alert period to the visible row whose id is cid. It sets the row's priority in
     * memory, and if the info panel is open it updates the panel's label and the period tag the
     * next picker reads. It then redraws the row so its alert icon follows. When cid is not among
     * the adapter's rows, nothing changes.
     */
    public void updateAlarmPeriod(int cid, int period) {
        int size = adapter.getItemCount();
        for (int i = 0; i < size; i++) {
            if (adapter.getItem(i).id == cid) {
                adapter.getItem(i).priority = period;

                if ( infoContactView != null ) {
                    TextView periodText = (TextView)infoContactView.findViewById(R.id.tv_alarm_period);
                    periodText.setText(ContactStats.getPeriodLabel(getContext(), period));
                    LinearLayout periodLayout = (LinearLayout) infoContactView.findViewById(R.id.alarmPeriod);
                    periodLayout.setTag(ContactStats.indexOfPeriod(period));
                }
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Called by the group tree and through refreshList. The database call refills the shared
     * filteredStats in place, and rebuild makes the adapter re-sort and re-filter it.
     */
    @Override
    public void onSelectionChanged(int groupID) {
        ContactDatabase db = ContactDatabase.getInstance();
        db.loadContactsInGroup(groupID, showSubButton.isActivated(), ContactStats.filteredStats, false);
        adapter.rebuild();
        updateEmptyView();
    }

    public void refreshList() {
        onSelectionChanged(groupSelectLayout.getSelectedId());
    }

    /**
     * Slides the add form out and removes it when the animation ends. It acts only once the
     * current animation has finished, so a second call during the slide-in or slide-out is
     * ignored. The form references are nulled only at the final removal, so callbacks that arrive
     * during the slide still find the form.
     */
    public void hideAddForm() {
        if ( addContactView != null ) {
            Animation animation = addContactView.getAnimation();
            if ( animation.hasEnded() ) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mainLayout.removeView(addContactView);
                        numberFormLayout = null;
                        emailFormLayout = null;
                        hashtagsContainer = null;
                        addContactView = null;
                    }
                });
                addContactView.startAnimation(animation);
                LinkAidUtils.toggleKeyboard(getActivity(), null, false);
            }
        }
    }

    /**
     * Closes the info panel in the same two phases as hideAddForm. The end callback re-checks
     * infoContactView because the edit button and a confirmed delete remove the panel at once; in
     * that case the late callback only clears selectedContact.
     */
    public void hideInfoForm() {
        if ( infoContactView != null ) {
            Animation animation = infoContactView.getAnimation();
            if ( animation.hasEnded() ) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if ( infoContactView != null ) {
                            mainLayout.removeView(infoContactView);
                            numberFormLayout = null;
                            emailFormLayout = null;
                            hashtagsContainer = null;
                            infoContactView = null;
                        }
                        selectedContact = null;
                    }
                });
                infoContactView.startAnimation(animation);
            }
        }
    }

    /**
     * Shows or hides the top bar and the group selector together, and turns ads on or off with
     * them; the activity drives this through onMenuHidden and onMenuShown.
     */
    public void setSidebarVisible(boolean visible) {
        if ( visible ) {
            MainActivity mainActivity = (MainActivity)getActivity();
            if (mainActivity != null) {
                mainActivity.setAdsEnabled(true);
            }
            topBar.setVisibility(View.VISIBLE);
            groupSelectLayout.setVisibility(View.VISIBLE);
        } else {
            MainActivity mainActivity = (MainActivity)getActivity();
            if (mainActivity != null) {
                mainActivity.setAdsEnabled(false);
            }
            topBar.setVisibility(View.GONE);
            groupSelectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Back closes the info panel first, then the add form, each with its slide-out. Returning
     * false lets the activity handle the press when neither panel is open.
     */
    @Override
    public boolean handleBackPress() {
        if ( infoContactView != null ) {
            hideInfoForm();
            return true;
        }
        if ( addContactView != null ) {
            hideAddForm();
            return true;
        }
        return false;
    }

    @Override
    public void onMenuHidden() {
        setSidebarVisible(false);
    }

    @Override
    public void onMenuShown() {
        setSidebarVisible(true);
    }

    /**
     * Toggles the index strip and sets the list's right margin to the strip's width, so rows are
     * not drawn under it. The cast expects the list to sit in a RelativeLayout.
     */
    private void setIndexVisible(boolean visible) {
        indexLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)contactList.getLayoutParams();
        layoutParams.rightMargin = visible ? indexItemSize : 0;
        contactList.setLayoutParams(layoutParams);
    }

    @Override
    public void onCleared() {
        // Close the cycle form
        if ( addContactView != null ) {
            // Acts only while the add form is open: the slider is hidden and its button unlit.
            SelectSlideLayout alertCycleLayout = (SelectSlideLayout)addContactView.findViewById(R.id.alertCycleLayout);
            alertCycleLayout.setVisibility(View.GONE);
            ImageButton alertCycleButton = (ImageButton)addContactView.findViewById(R.id.btn_alertCycle);
            alertCycleButton.setActivated(false);
        }
    }

    @Override
    public void onPositionSelected(int position) {
        // Mark the cycle as set
        if ( addContactView != null ) {
            ImageButton alertCycleButton = (ImageButton)addContactView.findViewById(R.id.btn_alertCycle);
            alertCycleButton.setActivated(true);
        }
    }

    /**
     * Builds the add/edit panel for cid. Any id not above 0 gives a blank form with one primary
     * number row, while an id above 0 loads that contact from ContactDatabase and fills every
     * field and row. It points numberFormLayout, emailFormLayout and eventFormLayout at this
     * panel; the row helpers and the request-code cases 107, 110 and 121 use them. The save button
     * writes the contact through saveContact and closes the panel.
     */
    @SuppressLint("InflateParams")
    private void showAddContactForm(final int cid) {
        addContactView = getLayoutInflater().inflate(R.layout.activity_add_contact, null);
        mainLayout.addView(addContactView);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
        addContactView.startAnimation(animation);

        ImageButton backButton = (ImageButton)addContactView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideAddForm();
            }
        });

        final SelectSlideLayout alertCycleLayout = (SelectSlideLayout)addContactView.findViewById(R.id.alertCycleLayout);
        alertCycleLayout.setSelectSlideLayoutListener(this);
        // -99 is also the position the cycle button resets the slider to when it hides it.
        ContactStats.setupSlider(alertCycleLayout, getString(R.string.set_contact_cycle), -99);

        final ImageButton alertCycleButton = (ImageButton)addContactView.findViewById(R.id.btn_alertCycle);
        alertCycleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the slider does not mark a cycle; the button lights only once
                // onPositionSelected reports a choice. Closing the slider unlights the button and
                // resets its position, so save then reads the reset slider's value.
                if ( alertCycleLayout.getVisibility() == View.GONE) {
                    alertCycleLayout.setVisibility(View.VISIBLE);
                } else {
                    alertCycleLayout.setVisibility(View.GONE);
                    alertCycleButton.setActivated(false);
                    alertCycleLayout.setSlidePosition(-99);
                }
            }
        });

        final EditText addFamilyNameInputField = (EditText)addContactView.findViewById(R.id.et_familyName);
        final EditText addPersonalNameInputField = (EditText)addContactView.findViewById(R.id.et_personalName);
        final LinearLayout phoneticLayer = (LinearLayout)addContactView.findViewById(R.id.phoneticLayer);
        final EditText familyPhoneticTextField = (EditText)phoneticLayer.findViewById(R.id.et_familyPhonetic);
        final EditText personalPhoneticTextField = (EditText)phoneticLayer.findViewById(R.id.et_personalPhonetic);

        // Reveals the family-name field once and hides itself. With sortAscending the personal
        // name comes first, and Next moves from it to the family name, which ends the chain. When
        // hideTags is set, the phonetic fields appear too, the box grows to 80 dp, and the focus
        // chain continues through them.
        final ImageButton nameButton = (ImageButton)addContactView.findViewById(R.id.btn_showNameDetail);
        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                addFamilyNameInputField.setVisibility(View.VISIBLE);
                if ( ContactStats.sortAscending ) {
                    addPersonalNameInputField.requestFocus();
                    addPersonalNameInputField.setNextFocusDownId(R.id.et_familyName);
                    addFamilyNameInputField.setNextFocusDownId(0);
                } else {
                    addFamilyNameInputField.requestFocus();
                }
                if (ContactStats.hideTags) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                            ((RelativeLayout) addContactView.findViewById(R.id.box)).getLayoutParams();
                    layoutParams.height = LinkAidUtils.dpToPx(80);
                    phoneticLayer.setVisibility(View.VISIBLE);
                    familyPhoneticTextField.setVisibility(View.VISIBLE);
                    personalPhoneticTextField.setVisibility(View.VISIBLE);
                    if (ContactStats.sortAscending) {
                        addFamilyNameInputField.setNextFocusDownId(R.id.et_personalPhonetic);
                        personalPhoneticTextField.setNextFocusDownId(R.id.et_familyPhonetic);
                        familyPhoneticTextField.setNextFocusDownId(0);
                    } else {
                        addPersonalNameInputField.setNextFocusDownId(R.id.et_familyPhonetic);
                    }
                }
            }
        });

        final EditText organizationField = (EditText)addContactView.findViewById(R.id.et_organization);

        // With sortAscending the personal-name field moves to the front of its row at a fixed 100
        // dp, and the family-name field takes the remaining width through weight 1.
        if ( ContactStats.sortAscending ) {
            LinearLayout nameLayout = (LinearLayout) addPersonalNameInputField.getParent();
            nameLayout.removeView(addPersonalNameInputField);
            nameLayout.addView(addPersonalNameInputField, 0);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) addPersonalNameInputField.getLayoutParams();
            layoutParams.width = LinkAidUtils.dpToPx(100);
            layoutParams = (LinearLayout.LayoutParams) addFamilyNameInputField.getLayoutParams();
            layoutParams.weight = 1;
        }

        numberFormLayout = (LinearLayout)addContactView.findViewById(R.id.numberFormLayout);
        emailFormLayout = (LinearLayout)addContactView.findViewById(R.id.emailFormLayout);
        eventFormLayout = (LinearLayout)addContactView.findViewById(R.id.eventFormLayout);

        ImageButton addNumberButton = (ImageButton)addContactView.findViewById(R.id.btn_add_phonenumber);
        addNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new row is marked primary only while the container holds fewer than two
                // children. Its id is the negated child count, and deleting a row only hides it,
                // so the count never drops while the form is open and each added row gets a more
                // negative id.
                addNumberForm(new PhoneNumber(-numberFormLayout.getChildCount(), -1, "", PhoneNumber.PhoneType.TYPE_MOBILE),
                        numberFormLayout.getChildCount() < 2);
            }
        });

        ImageButton addEmailButton = (ImageButton)addContactView.findViewById(R.id.btn_add_email);
        addEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEmailForm(new EmailAddress(-emailFormLayout.getChildCount(), -1, ""),
                        emailFormLayout.getChildCount() < 2);
            }
        });

        ImageButton addEventButton = (ImageButton)addContactView.findViewById(R.id.btn_add_event);
        addEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New anniversaries carry cid, which is -1 for a new contact, and get a negative
                // id from the child count in the same way as number rows.
                addEventForm(new Anniversary(-eventFormLayout.getChildCount(), -1, cid, 0, Anniversary.AnniversaryType.TYPE_BIRTHDAY, null));
            }
        });

        Button addContactButton = (Button)addContactView.findViewById(R.id.btn_add);
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A personal name is required; the family name may stay empty.
                if (addPersonalNameInputField.length() < 1) {
                    Toast.makeText(getContext(), R.string.enter_name, Toast.LENGTH_SHORT).show();
                    addPersonalNameInputField.requestFocus();
                }
                else {
                    // Every child but the last is a number row, hidden deleted ones included.
                    // Those rows had their text blanked on delete, and they are still sent to
                    // saveContact. The row tag is the number id, the field tag the data id, and
                    // the category tag the type code set by the picker.
                    int size = numberFormLayout.getChildCount() - 1;
                    LinearLayout item;
                    EditText editText;
                    ArrayList<PhoneNumber> targetNumbers = new ArrayList<PhoneNumber>();
                    int primePid = -1;
                    for (int i = 0; i < size; i++) {
                        item = (LinearLayout) numberFormLayout.getChildAt(i);
                        editText = (EditText) item.findViewById(R.id.et_contactNumber);
                        int pid = (int) item.getTag();
                        int dataId = (int) editText.getTag();
                        int typeCode = (int) ((LinearLayout) item.findViewById(R.id.categoryLayer)).getTag();
                        PhoneNumber phoneNumber = new PhoneNumber(pid, dataId, editText.getText().toString(), PhoneNumber.PhoneType.fromCode(typeCode));
                        targetNumbers.add(phoneNumber);
                        ImageButton checkBox = (ImageButton) item.findViewById(R.id.btn_prime);
                        boolean isPrime = checkBox.isActivated();
                        if ( isPrime ) {
                            // If several rows are activated, the last one wins; primeClickListener
                            // lights a single row at a time, and -1 remains when no row is marked.
                            primePid = pid;
                        }
                    }

                    size = emailFormLayout.getChildCount() - 1;
                    ArrayList<EmailAddress> targetEmails = new ArrayList<EmailAddress>();
                    int primeEid = -1;
                    for (int i = 0; i < size; i++) {
                        item = (LinearLayout) emailFormLayout.getChildAt(i);
                        editText = (EditText) item.findViewById(R.id.et_contactEmail);
                        int eid = (int) item.getTag();
                        int dataId = (int) editText.getTag();
                        EmailAddress emailAddress = new EmailAddress(eid, dataId, editText.getText().toString());
                        targetEmails.add(emailAddress);
                        ImageButton checkBox = (ImageButton) item.findViewById(R.id.btn_prime);
                        boolean isPrime = checkBox.isActivated();
                        if ( isPrime ) {
                            primeEid = eid;
                        }
                    }

                    // Event rows keep their Anniversary in the tag, already updated by the date
                    // and type pickers; rows deleted in the form are included with listIndex -1.
                    size = eventFormLayout.getChildCount() - 1;
                    ArrayList<Anniversary> targetEvents = new ArrayList<Anniversary>();
                    for (int i = 0; i < size; i++) {
                        item = (LinearLayout) eventFormLayout.getChildAt(i);
                        Anniversary event = (Anniversary) item.getTag();
                        targetEvents.add(event);
                    }

                    // Only -1 means new; the edit branch below matches the listed row by cid.
                    boolean isNew = cid == -1;

                    int groupId = groupSelectLayout.getSelectedId();
                    // When no group is selected (id -1), nothing is saved and the form stays open.
                    if ( groupId != -1 ) {

                        ContactStats contactStat = new ContactStats(
                                cid, groupId,
                                addFamilyNameInputField.getText().toString(), addPersonalNameInputField.getText().toString(), "",
                                false,
                                ContactStats.getPeriodSeconds(alertCycleLayout.getSelectedValue())
                        );
                        // aid is set to 0 before saving. firstName takes the family phonetic field
                        // and lastName the personal phonetic field.
                        contactStat.aid = 0;
                        contactStat.firstName = familyPhoneticTextField.getText().toString();
                        contactStat.lastName = personalPhoneticTextField.getText().toString();
                        contactStat.organization = organizationField.getText().toString();
                        ContactInfo contact = new ContactInfo(
                                contactStat,
                                targetNumbers,
                                primePid,
                                targetEmails,
                                primeEid,
                                targetEvents
                        );
                        ContactDatabase db = ContactDatabase.getInstance();
                        db.saveContact(getActivity(), contact);

                        // The form starts sliding out before the list is updated; its field
                        // references stay valid until the animation ends.
                        hideAddForm();

                        if (isNew) {
                            // A new contact is shown by reloading the whole selected group from
                            // the database.
                            refreshList();
                            Toast.makeText(getContext(), R.string.contact_created, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // An edit is patched into the matching listed row instead of reloading
                            // the group. A changed name or personal name can move the row in the
                            // sort order, so that case rebuilds the adapter; otherwise only that
                            // row is redrawn. An edited contact that is not among the visible rows
                            // is left alone.
                            boolean wholeRefresh = false;
                            int scanSize = adapter.getItemCount();
                            for (int i = 0; i < scanSize; i++) {
                                ContactStats listed = adapter.getItem(i);
                                if (listed.id == cid) {
                                    // A listed name of null is left unchanged, even when the form
                                    // supplies one.
                                    if (listed.getName() != null && !listed.getName().equals(contactStat.getName())) {
                                        listed.setName(contactStat.getName());
                                        wholeRefresh = true;
                                    }
                                    if (listed.getPersonalName() != null && !listed.getPersonalName().equals(contactStat.getPersonalName())) {
                                        listed.setPersonalName(contactStat.getPersonalName());
                                        wholeRefresh = true;
                                    }
                                    listed.firstName = contactStat.firstName;
                                    listed.lastName = contactStat.lastName;
                                    listed.organization = contactStat.organization;
                                    for (PhoneNumber phone : contact.phones) {
                                        // The shown numbers are rebuilt from the number row that
                                        // saveContact stored as primary.
                                        if (phone.id != contact.primaryPhoneId) continue;
                                        // The digits feed the number search in searchFilter; the
                                        // formatted form is what the row shows and what its call
                                        // and SMS buttons dial.
                                        listed.numberDigits = LinkAidUtils.digitsOnly(phone.number);
                                        listed.formattedNumber = LinkAidUtils.formatPhoneNumber(listed.numberDigits);
                                    }
                                    if (!wholeRefresh)
                                        adapter.notifyItemChanged(i);
                                    break;
                                }
                            }
                            if (wholeRefresh)
                                adapter.rebuild();
                            Toast.makeText(getContext(), R.string.contact_modified, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // Editing fills the form from the stored contact; an id of 0 or below takes the blank-form
        // branch.
        if ( cid > 0 ) {
            ContactDatabase db = ContactDatabase.getInstance();
            ContactInfo contact = db.loadContact(cid);

            // A stored family name shows its field at once. The name button stays visible only
            // when hideTags is set, so it can still reveal the phonetic fields.
            if ( !TextUtils.isEmpty(contact.contact.getName()) ) {
                if ( ContactStats.sortAscending ) {
                    addPersonalNameInputField.setNextFocusDownId(R.id.et_familyName);
                    addFamilyNameInputField.setNextFocusDownId(0);
                }
                addFamilyNameInputField.setVisibility(View.VISIBLE);
                addFamilyNameInputField.setText(contact.contact.getName());
                if (!ContactStats.hideTags)
                    nameButton.setVisibility(View.GONE);
            }
            addPersonalNameInputField.setText(contact.contact.getPersonalName());
            // The phonetic fields stay hidden when both are empty. Otherwise they and the
            // family-name field are shown, the name button is hidden, and the focus chain runs
            // through them as in the name button's handler.
            if ( TextUtils.isEmpty(contact.contact.firstName) && TextUtils.isEmpty(contact.contact.lastName) ) {
                phoneticLayer.setVisibility(View.GONE);
                familyPhoneticTextField.setVisibility(View.GONE);
                personalPhoneticTextField.setVisibility(View.GONE);
            } else {
                nameButton.setVisibility(View.GONE);
                addFamilyNameInputField.setVisibility(View.VISIBLE);
                phoneticLayer.setVisibility(View.VISIBLE);
                familyPhoneticTextField.setVisibility(View.VISIBLE);
                personalPhoneticTextField.setVisibility(View.VISIBLE);
                familyPhoneticTextField.setText(contact.contact.firstName);
                personalPhoneticTextField.setText(contact.contact.lastName);
                if (ContactStats.sortAscending) {
                    addFamilyNameInputField.setNextFocusDownId(R.id.et_personalPhonetic);
                    personalPhoneticTextField.setNextFocusDownId(R.id.et_familyPhonetic);
                    familyPhoneticTextField.setNextFocusDownId(0);
                } else {
                    addPersonalNameInputField.setNextFocusDownId(R.id.et_familyPhonetic);
                }
            }
            organizationField.setText(contact.contact.organization);

            // Only a positive priority selects a slider position and lights the cycle button;
            // otherwise the slider keeps -99.
            if ( contact.contact.priority > 0 ) {
                alertCycleLayout.setSlidePosition(ContactStats.indexOfPeriod(contact.contact.priority));
                alertCycleButton.setActivated(true);
            }

            ArrayList<PhoneNumber> numbers = contact.phones;
            if ( numbers != null ) {
                for (PhoneNumber num : numbers) {
                    // Loaded rows keep their stored ids, and the row whose id equals
                    // primaryPhoneId gets the mark.
                    addNumberForm(num, num.id == contact.primaryPhoneId);
                }
            }
            else {
                // A contact without a number list still gets one blank primary row to type into;
                // emails and events get no default row.
                addNumberForm(new PhoneNumber(-1, -1, "", PhoneNumber.PhoneType.TYPE_MOBILE), true);
            }

            ArrayList<EmailAddress> emails = contact.emails;
            if ( emails != null ) {
                for (EmailAddress email : emails) {
                    addEmailForm(email, email.id == contact.primaryEmailId);
                }
            }

            ArrayList<Anniversary> events = contact.anniversaries;
            if ( events != null ) {
                for (Anniversary event : events) {
                    addEventForm(event);
                }
            }
        }
        else {
            addNumberForm(new PhoneNumber(-1, -1, "", PhoneNumber.PhoneType.TYPE_MOBILE), true);
        }
    }

    /**
     * Opens the read-only panel for the contact at an adapter position. It reloads the full record
     * by id from ContactDatabase, fills the header, alert period, call statistics, hashtags and
     * number, email and event rows, and wires the period, hashtag, delete, share and edit buttons.
     * It points numberFormLayout, emailFormLayout, eventFormLayout and hashtagsContainer at this
     * panel for the row helpers and the hashtag result.
     */
    @SuppressLint("InflateParams")
    private void showContactInfo(int position) {
        selectedContact = adapter.getItem(position);
        ContactDatabase db = ContactDatabase.getInstance();
        ContactInfo contact = db.loadContact(selectedContact.id);

        final int cid = selectedContact.id;

        infoContactView = getLayoutInflater().inflate(R.layout.activity_info_contact, null);
        mainLayout.addView(infoContactView);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
        infoContactView.startAnimation(animation);

        ImageButton backButton = (ImageButton)infoContactView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                hideInfoForm();
            }
        });

        TextView title = (TextView)infoContactView.findViewById(R.id.title);
        title.setText(selectedContact.getDisplayName());
        TextView category = (TextView)infoContactView.findViewById(R.id.category);
        // The header uses the listed ContactStats, while the period and statistics come from the
        // freshly loaded record.
        category.setText(CallCategory.getLabel(selectedContact.kind, true, false));
        TextView organizationText = (TextView)infoContactView.findViewById(R.id.organization);
        if (TextUtils.isEmpty(selectedContact.organization)) {
            organizationText.setVisibility(View.GONE);
        } else {
            organizationText.setVisibility(View.VISIBLE);
            organizationText.setText(selectedContact.organization);
        }

        CallCategory callCategory = CallCategory.findById(selectedContact.kind);
        if ( callCategory != null ) {
            // The label's background is treated as a GradientDrawable and filled with the category
            // colour when a category exists.
            GradientDrawable shape = (GradientDrawable)category.getBackground();
            if ( shape != null ) {
                shape.setColor(callCategory.getColor());
            }
        }
        TextView alertPeriod = (TextView)infoContactView.findViewById(R.id.tv_alarm_period);
        alertPeriod.setText(ContactStats.getPeriodLabel(getContext(), contact.contact.priority));

        TextView lastCallTime = (TextView)infoContactView.findViewById(R.id.tv_lastcall);
        // A lastCallTime of 0 means no call is recorded; otherwise a relative-time text is shown.
        lastCallTime.setText(contact.contact.lastCallTime == 0 ?
                getString(R.string.no_data) : LinkAidUtils.timeAgo(getContext(), contact.contact.lastCallTime));

        LinearLayout periodLayout = (LinearLayout) infoContactView.findViewById(R.id.alarmPeriod);
        // The tag holds the period index that the picker preselects; updateAlarmPeriod rewrites it
        // after a change.
        periodLayout.setTag(ContactStats.indexOfPeriod(contact.contact.priority));

        periodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's list puts the not-set entry in front of the period labels, so
                // period index i is list entry i + 1 and a negative index selects entry 0. For
                // index 2 the picker opens on entry 3, and case 101 subtracts 1 from the answer.
                ArrayList<String> list = new ArrayList<String>();
                list.add(getString(R.string.not_set));
                list.addAll(ContactStats.periodLabels);
                Intent intent = new Intent(getContext(), SelectActivity.class);
                intent.putExtra("cid", cid);
                intent.putExtra("items", list);
                int index = (int) v.getTag();
                intent.putExtra("selected", index < 0 ? 0 : index + 1);
                startActivityForResult(intent, 101);
            }
        });

        LinearLayout callStatisticsLayout = (LinearLayout)infoContactView.findViewById(R.id.layout_call_statistics);

        // True when the last call is more than 365 days ago, which also holds for 0 (never
        // called); the ranks then show "-".
        boolean oneYearCalls = contact.contact.lastCallTime < System.currentTimeMillis() - 365L * 24L * 3600L * 1000L;
        int r;

        // Durations are rounded up to whole minutes before display and ranking. 61 s gives r = 1
        // and becomes 61 + 59 = 120 s, while 120 s gives r = 0 and stays. Only the loaded object
        // is changed here.
        if ((r = (contact.contact.recentIncomingDuration % 60)) > 0) {
            contact.contact.recentIncomingDuration += 60 - r;
        }
        if ((r = (contact.contact.recentOutgoingDuration % 60)) > 0) {
            contact.contact.recentOutgoingDuration += 60 - r;
        }

        // Total
        TextView callCount_RC = ((TextView)callStatisticsLayout.findViewById(R.id.tv_call_r3));
        // Total calls and total time add the incoming and outgoing values. The rank counts
        // contacts after this total on the calltime_ri+calltime_ro expression and shows "-" for a
        // zero total or a stale last call.
        callCount_RC.setText(String.format(getString(R.string.n_calls), contact.contact.recentIncomingCount + contact.contact.recentOutgoingCount));
        ((TextView)callStatisticsLayout.findViewById(R.id.tv_calltime_r3)).setText(
                LinkAidUtils.formatDurationLong(getContext(), contact.contact.recentIncomingDuration + contact.contact.recentOutgoingDuration, false));
        ((TextView)callStatisticsLayout.findViewById(R.id.tv_ranking_r3)).setText(
                oneYearCalls || contact.contact.recentIncomingDuration + contact.contact.recentOutgoingDuration == 0 ?
                        "-" : LinkAidUtils.formatRank(getContext(), ContactDatabase.getInstance().countContactsAfter("calltime_ri+calltime_ro", contact.contact.recentIncomingDuration + contact.contact.recentOutgoingDuration)));

        ArtCircleProgress callToSet = ((ArtCircleProgress)infoContactView.findViewById(R.id.circleRatio));
        ImageView callForce = ((ImageView)infoContactView.findViewById(R.id.callforce));

        // Incoming
        ((TextView)callStatisticsLayout.findViewById(R.id.tv_call_r3_in)).setText(
                String.format(getString(R.string.n_calls), contact.contact.recentIncomingCount));
        ((TextView)callStatisticsLayout.findViewById(R.id.tv_calltime_r3_in)).setText(
                LinkAidUtils.formatDurationLong(getContext(), contact.contact.recentIncomingDuration, false));
        ((TextView)callStatisticsLayout.findViewById(R.id.tv_ranking_r3_in)).setText(
                oneYearCalls || contact.contact.recentIncomingDuration == 0 ? "-" : LinkAidUtils.formatRank(getContext(), ContactDatabase.getInstance().countContactsAfter("calltime_ri", contact.contact.recentIncomingDuration)));

        // Outgoing
        ((TextView)callStatisticsLayout.findViewById(R.id.tv_call_r3_out)).setText(
                String.format(getString(R.string.n_calls), contact.contact.recentOutgoingCount));
        ((TextView)callStatisticsLayout.findViewById(R.id.tv_calltime_r3_out)).setText(
                LinkAidUtils.formatDurationLong(getContext(), contact.contact.recentOutgoingDuration, false));
        ((TextView)callStatisticsLayout.findViewById(R.id.tv_ranking_r3_out)).setText(
                oneYearCalls || contact.contact.recentOutgoingDuration == 0 ? "-" : LinkAidUtils.formatRank(getContext(), ContactDatabase.getInstance().countContactsAfter("calltime_ro", contact.contact.recentOutgoingDuration)));

        // The ring's full range is the total call time and its fill is the outgoing time, so it
        // shows the outgoing share; 120 s out of 480 s fills a quarter.
        callToSet.setMaxProgress(contact.contact.recentIncomingDuration + contact.contact.recentOutgoingDuration);
        callToSet.setProgress(contact.contact.recentOutgoingDuration, true);

        // Call force 1 to 3 picks its own icon; any other value, 0 included, shows the level-0
        // icon.
        switch (contact.contact.callForce) {
            case 3:
                callForce.setImageResource(R.drawable.icon_cf_large_3);
                break;
            case 2:
                callForce.setImageResource(R.drawable.icon_cf_large_2);
                break;
            case 1:
                callForce.setImageResource(R.drawable.icon_cf_large_1);
                break;
            default:
                callForce.setImageResource(R.drawable.icon_cf_large_0);
        }

        numberFormLayout = (LinearLayout) infoContactView.findViewById(R.id.numberFormLayout);
        LinearLayout emailsLayout = (LinearLayout)infoContactView.findViewById(R.id.emailLayout);
        emailFormLayout = (LinearLayout) infoContactView.findViewById(R.id.emailFormLayout);
        LinearLayout eventsLayout = (LinearLayout)infoContactView.findViewById(R.id.eventLayout);
        eventFormLayout = (LinearLayout) infoContactView.findViewById(R.id.eventFormLayout);
        LinearLayout tagsLayout = (LinearLayout)infoContactView.findViewById(R.id.hashtagLayout);

        hashtagsContainer = (FlexboxLayout)infoContactView.findViewById(R.id.tagsContainer);
        // Each tag view carries cid, which hashtagClickListener reads to know whose tag to delete.
        LinkAidUtils.addHashtagViews(hashtagsContainer, cid, contact.contact.getTags(), hashtagClickListener);

        Button addHashtagButton = (Button)tagsLayout.findViewById(R.id.btn_addHashtag);
        addHashtagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AddHashtagActivity.class) ;
                intent.putExtra("cid", cid);
                startActivityForResult(intent, 111);
            }
        });

        final Button clearHashtagButton = (Button)tagsLayout.findViewById(R.id.btn_clearHashtag);
        // Clear starts disabled when there is nothing to clear. The clear action disables it
        // again, and an added hashtag re-enables it.
        if (hashtagsContainer.getChildCount() < 1) {
            clearHashtagButton.setEnabled(false);
        }
        clearHashtagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hashtagsContainer.getChildCount() > 0) {
                    new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle(R.string.delete_hashtag)
                            .setMessage(getString(R.string.confirm_clear_hashtag))
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ContactDatabase db = ContactDatabase.getInstance();
                                    // Clearing writes null tags to the database, empties the
                                    // container and disables the button.
                                    db.updateHashtags(cid, null);
                                    hashtagsContainer.removeAllViews();
                                    ViewGroup parent = (ViewGroup) hashtagsContainer.getParent();
                                    Button button = (Button) parent.findViewById(R.id.btn_clearHashtag);
                                    button.setEnabled(false);
                                }
                            }).show();
                }
            }
        });

        ImageButton deleteButton = (ImageButton)infoContactView.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion takes two confirmations: this popup returns to case 104, which opens a
                // second popup answered in case 106. cid and aid travel through both popups as
                // intent extras.
                Intent intent = new Intent(getContext(), PopupActivity.class);
                intent.putExtra("message", String.format(getString(R.string.confirm_delete_contact), selectedContact.getDisplayName()));
                intent.putExtra("positiveText", getString(R.string.delete));
                intent.putExtra("cid", selectedContact.id);
                intent.putExtra("aid", selectedContact.aid);
                startActivityForResult(intent, 104);
            }
        });

        ImageButton shareButton = (ImageButton)infoContactView.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SelectContactsActivity.class);
                intent.putExtra("name", getString(R.string.select_recipient));
                ArrayList<Integer> sharingCids = new ArrayList<Integer>();
                // The share picker receives this contact's id in cidsToShare and returns it, with
                // the chosen recipients, to case 128.
                sharingCids.add(contact.contact.id);
                intent.putExtra("cidsToShare", sharingCids);
                startActivityForResult(intent, 128);
            }
        });

        ImageButton editButton = (ImageButton)infoContactView.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info panel is removed without animation and its references are nulled before
                // the edit form takes over the same fields; selectedContact stays set.
                mainLayout.removeView(infoContactView);
                numberFormLayout = null;
                emailFormLayout = null;
                hashtagsContainer = null;
                infoContactView = null;
                showAddContactForm(cid);
            }
        });

        ArrayList<PhoneNumber> numbers = contact.phones;
        if ( numbers != null ) {
            for (PhoneNumber num : numbers) {
                // Only the row matching primaryPhoneId can show the mark, and addNumberRow hides
                // it for an empty number.
                addNumberRow(num, num.id == contact.primaryPhoneId, contact.contact.id);
            }
        }

        ArrayList<EmailAddress> emails = contact.emails;
        // The email and event sections are hidden entirely when the record has none; the number
        // section stays, even when empty.
        if ( emails != null && emails.size() > 0 ) {
            for (EmailAddress email : contact.emails) {
                addEmailRow(email, email.id == contact.primaryEmailId);
            }
        } else {
            emailsLayout.setVisibility(View.GONE);
        }

        ArrayList<Anniversary> events = contact.anniversaries;
        if ( events != null && events.size() > 0 ) {
            for (Anniversary event : contact.anniversaries) {
                addEventRow(event);
            }
        } else {
            eventsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Routes results by request code: 101 period picker, 104 and 106 the two delete confirmations,
     * 107 phone type, 110 anniversary type, 111 new hashtag, 121 anniversary date, 128 share
     * recipients. Each case acts only on RESULT_OK with extras present. The row cases also need
     * the matching form layout and find their row by the id they sent out.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 101:
                if ( resultCode == Activity.RESULT_OK ) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        int position = bundle.getInt("selected") - 1; // Skip the "not set" entry
                        int cid = bundle.getInt("cid");
                        // The not-set entry gives position -1. getPeriodSeconds turns the index
                        // back into a period, which is written to the database before the
                        // in-memory row and panel are updated.
                        int newPeriod = ContactStats.getPeriodSeconds(position);
                        ContactDatabase db = ContactDatabase.getInstance();
                        db.setAlertCycle(cid, newPeriod);
                        updateAlarmPeriod(cid, newPeriod);
                    }
                }
                break;

            // Ask for a final confirmation before deleting the contact
            case 104:
                if ( resultCode == Activity.RESULT_OK ) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        int cid = bundle.getInt("cid");
                        int aid = bundle.getInt("aid");
                        Intent intent = new Intent(getContext(), PopupActivity.class);
                        intent.putExtra("message", getString(R.string.confirm_delete_contact_final));
                        intent.putExtra("positiveText", getString(R.string.delete));
                        intent.putExtra("cid", cid);
                        intent.putExtra("aid", aid);
                        startActivityForResult(intent, 106);
                    }
                }
                break;

            // Delete a contact and remove from list
            case 106:
                if ( resultCode == Activity.RESULT_OK ) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        int cid = bundle.getInt("cid");
                        int aid = bundle.getInt("aid");
                        // An aid above 0 links to a device contact, which is deleted as well; the
                        // app's record is removed in every case.
                        if ( aid > 0 ) {
                            ContactPhoto.deleteAndroidContact(getActivity(), aid);
                        }
                        ContactDatabase db = ContactDatabase.getInstance();
                        db.deleteContact(cid);
                        // The contact leaves the shared list and the adapter through a batch edit,
                        // so no full rebuild is needed. Removal from filteredStats happens only
                        // when the contact is among the adapter's rows.
                        int scanSize = adapter.getItemCount();
                        for (int i = 0; i < scanSize; i++ ) {
                            ContactStats item = adapter.getItem(i);
                            if ( item.id == cid ) {
                                ContactStats.filteredStats.remove(item);
                                SortedListAdapter.BatchEditor batchEditor = adapter.beginBatch();
                                batchEditor.remove(item);
                                batchEditor.commit();
                                break;
                            }
                        }
                        // The info panel closes without animation, since its contact no longer
                        // exists.
                        if ( infoContactView != null ) {
                            mainLayout.removeView(infoContactView);
                            numberFormLayout = null;
                            emailFormLayout = null;
                            hashtagsContainer = null;
                            infoContactView = null;
                        }
                        selectedContact = null;
                        Toast.makeText(getContext(), R.string.android_contact_deleted, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case 107:
                // Only the add form's number rows start this picker. The row is found by the pid
                // sent in addNumberForm, and the chosen index becomes the category tag that save
                // reads as the type code.
                if ( resultCode == Activity.RESULT_OK && numberFormLayout != null ) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        int pid = bundle.getInt("pid");
                        // The last child holds no number row and is skipped, as in the save loop.
                        int size = numberFormLayout.getChildCount() - 1;
                        for (int i = 0; i < size; i++) {
                            View item = numberFormLayout.getChildAt(i);
                            int rowPid = (int)item.getTag();
                            if ( pid == rowPid ) {
                                int index = bundle.getInt("selected");
                                LinearLayout layout = (LinearLayout)item.findViewById(R.id.categoryLayer);
                                layout.setTag(index);
                                TextView categoryText = (TextView)layout.findViewById(R.id.contactCategory);
                                categoryText.setText(PhoneNumber.PhoneType.fromCode(index).getLabel(getContext()));
                                break;
                            }
                        }
                    }
                }
                break;

            case 110:
                if ( resultCode == Activity.RESULT_OK && eventFormLayout != null ) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        int id = bundle.getInt("id");
                        int size = eventFormLayout.getChildCount() - 1;
                        for (int i = 0; i < size; i++) {
                            View item = eventFormLayout.getChildAt(i);
                            final Anniversary event = (Anniversary) item.getTag();
                            if (id == event.id) {
                                // The type is stored on the row's Anniversary right away.
                                // TYPE_CUSTOM then asks for a name in a dialog. Because show does
                                // not block, the label line after the dialog runs first, and the
                                // dialog's buttons overwrite it later: a non-empty name becomes
                                // the label, an empty one leaves it, and cancel sets the generic
                                // anniversary label.
                                event.type = Anniversary.AnniversaryType.fromIndex(bundle.getInt("selected"));
                                if (event.type == Anniversary.AnniversaryType.TYPE_CUSTOM) {
                                    final View row = item;
                                    final EditText nameInputField = new EditText(getContext());
                                    nameInputField.setSingleLine();

                                    new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                            .setTitle(R.string.enter_anniversary_name)
                                            .setView(nameInputField)
                                            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            String label = nameInputField.getText().toString();
                                                            if (label.length() > 0) {
                                                                Anniversary event = (Anniversary) row.getTag();
                                                                event.label = label;
                                                                TextView categoryText = (TextView) row.findViewById(R.id.eventCategory);
                                                                categoryText.setText(label);
                                                            }
                                                        }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Anniversary event = (Anniversary) row.getTag();
                                                    event.label = getString(R.string.anniversary);
                                                    TextView categoryText = (TextView) row.findViewById(R.id.eventCategory);
                                                    categoryText.setText(event.label);
                                                }
                                            }).show();

                                    // Add side margins to the input field
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) nameInputField.getLayoutParams();
                                    // The layout params are read after show, once the dialog has
                                    // placed the field in its frame; 8 dp goes on each side.
                                    params.leftMargin = LinkAidUtils.dpToPx(8);
                                    params.rightMargin = params.leftMargin;
                                    nameInputField.setLayoutParams(params);
                                }
                                TextView categoryText = (TextView)item.findViewById(R.id.eventCategory);
                                categoryText.setText(event.getTypeLabel(getContext()));

                                break;
                            }
                        }
                    }
                }
                break;

            case 111:
                if ( resultCode == Activity.RESULT_OK ) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {

                        // An empty or missing hashtag returns without any change.
                        String hashtag = bundle.getString("hashtag");
                        if ( TextUtils.isEmpty(hashtag) ) {
                            return;
                        }

                        int cid = bundle.getInt("cid");
                        // Tags are added only while the info panel is open. The entry is found in
                        // filteredStats by cid, and the database and tag views are updated only
                        // when the tag string differs after addTags.
                        if ( cid > -1 && infoContactView != null) {
                            int size = ContactStats.filteredStats.size();
                            for (int i = 0; i < size; i++) {
                                ContactStats contactInfo = ContactStats.filteredStats.get(i);
                                if (contactInfo.id == cid) {
                                    String oldTags = contactInfo.getTags();
                                    contactInfo.addTags(hashtag);
                                    if (oldTags == null || !oldTags.equals(contactInfo.getTags())) {
                                        ContactDatabase db = ContactDatabase.getInstance();
                                        db.updateHashtags(cid, contactInfo.getTags());
                                        if (hashtagsContainer != null) {
                                            LinkAidUtils.addHashtagViews(hashtagsContainer, cid, contactInfo.getTags(), hashtagClickListener);
                                            ViewGroup parent = (ViewGroup) hashtagsContainer.getParent();
                                            Button button = (Button) parent.findViewById(R.id.btn_clearHashtag);
                                            button.setEnabled(true);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                break;

            case 121:
                if ( resultCode == Activity.RESULT_OK && eventFormLayout != null ) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        int id = bundle.getInt("id");
                        int size = eventFormLayout.getChildCount() - 1;
                        for (int i = 0; i < size; i++) {
                            View item = eventFormLayout.getChildAt(i);
                            Anniversary event = (Anniversary)item.getTag();
                            if ( id == event.id ) {
                                // Gregorian dates are normalised by a lenient Calendar, and year 0
                                // uses the current year for this check only. A day past the
                                // month's end rolls over: month 2 day 30 becomes March 2 in a
                                // common year and March 1 in a leap year. Lunar dates are stored
                                // as entered, and the original y is passed on either way.
                                int y = bundle.getInt("year");
                                int m = bundle.getInt("month");
                                int d = bundle.getInt("day");
                                boolean lunar = bundle.getBoolean("lunar", false);
                                if ( !lunar ) {
                                    Calendar cal = Calendar.getInstance();
                                    if (y > 0) {
                                        cal.set(Calendar.YEAR, y);
                                    }
                                    cal.set(Calendar.MONTH, m - 1);
                                    cal.set(Calendar.DAY_OF_MONTH, d);
                                    m = cal.get(Calendar.MONTH) + 1;
                                    d = cal.get(Calendar.DAY_OF_MONTH);
                                }
                                event.setDate(y, m, d);
                                // repeatType 4 marks a lunar date, matching the flag addEventForm
                                // sends to the date picker; every other date gets 0.
                                event.repeatType = lunar ? 4 : 0;
                                TextView eventDateField = (TextView)(item.findViewById(R.id.tv_event));
                                eventDateField.setText(event.getDateText(getContext()));
                                break;
                            }
                        }
                    }
                }
                break;

            case 128:
                if ( resultCode == Activity.RESULT_OK ) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        ArrayList<Integer> cidsToShare = bundle.getIntegerArrayList("cidsToShare");
                        ArrayList<Integer> cids = bundle.getIntegerArrayList("cids");
                        MainActivity mainActivity = (MainActivity)getActivity();
                        if ( mainActivity != null )
                            mainActivity.shareContactsAsVcf(cidsToShare, cids);
                    }
                }
                break;

            default:
                return;
        }
    }

    /**
     * Holds one contact row's views and binds a ContactStats to them; being static, it reaches no
     * fragment state.
     */
    private static class ContactViewHolder extends SortedListAdapter.BoundViewHolder<ContactStats> {

        View itemView;
        TextView titleText, categoryText, phoneText;
        ImageView alertIcon;

        ContactViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleText = (TextView)itemView.findViewById(R.id.title);
            categoryText = (TextView)itemView.findViewById(R.id.category);
            phoneText = (TextView)itemView.findViewById(R.id.phoneNumber);
            alertIcon = (ImageView)itemView.findViewById(R.id.icon_alert);
        }

        @Override
        protected void onBindItem(ContactStats callInfo) {
            titleText.setText(callInfo.getDisplayName());
            categoryText.setText(CallCategory.getLabel(callInfo.kind, true, false));
            phoneText.setText(callInfo.formattedNumber);
            // The alert icon appears for a positive priority, the same test the alert-only search
            // uses.
            alertIcon.setVisibility(callInfo.priority > 0 ? View.VISIBLE : View.GONE);

            CallCategory category = CallCategory.findById(callInfo.kind);
            if ( category != null ) {
                // The row background is wrapped and mutated, so the tint applies to this row's
                // drawable and not to state shared with other rows. LightingColorFilter multiplies
                // by white, which keeps the original colours, and adds the category colour.
                Drawable iconBackground = DrawableCompat.wrap(itemView.getBackground()).mutate();
                iconBackground.setColorFilter(new LightingColorFilter(0xFFFFFFFF, category.getColor()));
                iconBackground.invalidateSelf();
            }
        }
    }

    /**
     * Sorted adapter over filteredStats; its order comes from the comparator that the sort mode
     * sets.
     */
    private class ContactAdapter extends SortedListAdapter<ContactStats, ContactViewHolder> {

        ContactAdapter(Context context, Class<ContactStats> itemClass, ArrayList<ContactStats> items) {
            super(context, itemClass, items);
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return new ContactViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_contact, parent, false));
        }

        @Override
        protected boolean areItemsTheSame(ContactStats item1, ContactStats item2) {
            // Row identity for change detection rests on ContactStats.equals.
            return item1.equals(item2);
        }
    }

    /**
     * Appends an editable number row to the add form, just before the container's last child. The
     * row view's tag is the number id and the field's tag its aid; save reads both back together
     * with the category tag. Nothing happens when no form layout is set.
     */
    public void addNumberForm(PhoneNumber phoneNumber, boolean isPrime) {
        if (numberFormLayout == null) {
            return;
        }
        View item = getLayoutInflater().inflate(R.layout.form_contact_number, null);

        item.setTag(phoneNumber.id);

        EditText contactNumber = (EditText)item.findViewById(R.id.et_contactNumber);
        contactNumber.setTag(phoneNumber.aid);
        contactNumber.setText(phoneNumber.number);
        ImageButton checkBox = (ImageButton)item.findViewById(R.id.btn_prime);
        checkBox.setActivated(isPrime);
        checkBox.setOnClickListener(primeClickListener);

        LinearLayout categoryLayout = (LinearLayout)item.findViewById(R.id.categoryLayer);
        categoryLayout.setTag(phoneNumber.type.getCode());
        final int pid = phoneNumber.id;
        // Opens the type picker with the row id, which case 107 uses to find the row. The current
        // type code is read from the tag at click time, so an earlier pick is preselected.
        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SelectActivity.class);
                intent.putExtra("pid", pid);
                intent.putExtra("items", PhoneNumber.PhoneType.labels);
                intent.putExtra("selected", (int) v.getTag());
                startActivityForResult(intent, 107);
            }
        });

        TextView numberCategory = (TextView)categoryLayout.findViewById(R.id.contactCategory);
        numberCategory.setText(phoneNumber.type.getLabel(getContext()));

        // Computed before this row is added, so the row goes just ahead of the last child.
        int size = numberFormLayout.getChildCount() - 1;
        ImageButton deleteButton = (ImageButton)item.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View contactForm = (View)view.getParent();
                if ( contactForm.findViewById(R.id.btn_prime).isActivated() ) {
                    // The deleted row gives its mark up, so save does not take its id as primary.
                    contactForm.findViewById(R.id.btn_prime).setActivated(false);
                    // The mark passes to the first other visible row that has a prime button. When
                    // no such row exists, no number stays marked and save sends -1.
                    int fSize = numberFormLayout.getChildCount();
                    for ( int i = 0; i < fSize; i++ ) {
                        View item = numberFormLayout.getChildAt(i);
                        if ( (item != null) && (item != contactForm) && (item.getVisibility() == View.VISIBLE) ) {
                            ImageButton checkBox = (ImageButton) item.findViewById(R.id.btn_prime);
                            if ( checkBox != null ) {
                                checkBox.setActivated(true);
                                break;
                            }
                        }
                    }
                }
                EditText numberField = (EditText)contactForm.findViewById(R.id.et_contactNumber);
                // The row is blanked and hidden rather than removed, so its id still reaches
                // saveContact with empty text and the child count used for new ids never drops.
                numberField.setText("");
                contactForm.setVisibility(View.GONE);
            }
        });

        numberFormLayout.addView(item, size);
    }

    /**
     * Appends a read-only number row to the info panel, 50 dp high with a 2 dp top gap. The
     * primary mark shows only for a non-empty primary number.
     */
    public void addNumberRow(PhoneNumber phoneNumber, boolean isPrime, int cid) {

        if (numberFormLayout == null) {
            return;
        }
        View item = getLayoutInflater().inflate(R.layout.row_contact_number, null);

        TextView number = (TextView)item.findViewById(R.id.number);
        number.setText(phoneNumber.number);
        ImageView checkBox = (ImageView)item.findViewById(R.id.btn_prime);
        checkBox.setVisibility(isPrime && !TextUtils.isEmpty(phoneNumber.number)? View.VISIBLE : View.GONE);

        TextView categoryText = (TextView)item.findViewById(R.id.type);
        categoryText.setText(phoneNumber.type.getLabel(getContext()));

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinkAidUtils.dpToPx(50));
        param.topMargin = LinkAidUtils.dpToPx(2);
        item.setLayoutParams(param);

        numberFormLayout.addView(item);
        ImageButton callButton = (ImageButton)item.findViewById(R.id.btn_call);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call reads the number from the row's text view, found through the button's
                // parent.
                View row = (View)view.getParent();
                TextView numberText = (TextView)row.findViewById(R.id.number);
                if ( numberText != null ) {
                    Activity activity = getActivity();
                    if ( activity != null ) {
                        LinkAidUtils.placeCall(activity, numberText.getText().toString());
                    }
                }
            }
        });
    }

    /**
     * Email counterpart of addNumberForm: the row tag is the email id, the field tag its aid, and
     * the row goes just ahead of the container's last child.
     */
    public void addEmailForm(EmailAddress email, boolean isPrime) {

        if (emailFormLayout == null) {
            return;
        }
        View item = getLayoutInflater().inflate(R.layout.form_contact_email, null);

        item.setTag(email.id);

        EditText contactEmail = (EditText)item.findViewById(R.id.et_contactEmail);
        contactEmail.setTag(email.aid);
        contactEmail.setText(email.address);

        ImageButton checkBox = (ImageButton)item.findViewById(R.id.btn_prime);
        checkBox.setOnClickListener(primeClickListener);
        checkBox.setActivated(isPrime);

        int size = emailFormLayout.getChildCount() - 1;
        ImageButton deleteButton = (ImageButton)item.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View contactForm = (View)view.getParent();
                if ( contactForm.findViewById(R.id.btn_prime).isActivated() ) {
                    // The deleted row gives its mark up, so save does not take its id as primary.
                    contactForm.findViewById(R.id.btn_prime).setActivated(false);
                    int fSize = emailFormLayout.getChildCount();
                    for ( int i = 0; i < fSize; i++ ) {
                        View item = emailFormLayout.getChildAt(i);
                        if ( (item != null) && (item != contactForm) && (item.getVisibility() == View.VISIBLE) ) {
                            ImageButton checkBox = (ImageButton) item.findViewById(R.id.btn_prime);
                            if ( checkBox != null ) {
                                checkBox.setActivated(true);
                                break;
                            }
                        }
                    }
                }
                EditText emailField = (EditText)contactForm.findViewById(R.id.et_contactEmail);
                // As with numbers, the row is blanked and hidden, and it is still sent with empty
                // text on save.
                emailField.setText("");
                contactForm.setVisibility(View.GONE);
            }
        });
        // size was taken before the add, so the row lands just ahead of the last child.
        emailFormLayout.addView(item, size);
    }

    /**
     * An empty address shows the no-email text and is not clickable. Otherwise a tap opens a mail
     * chooser with the address as recipient, and a toast appears when no app can handle it.
     */
    public void addEmailRow(EmailAddress email, boolean isPrime) {
        if (emailFormLayout == null) {
            return;
        }
        View item = getLayoutInflater().inflate(R.layout.row_contact_email, null);

        TextView emailField = (TextView)item.findViewById(R.id.email);
        if ( TextUtils.isEmpty(email.address) ) {
            emailField.setText(R.string.no_email);
        } else {
            emailField.setText(email.address);
            emailField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{((TextView) view).getText().toString()});
                    try {
                        startActivity(Intent.createChooser(intent, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            Toast.makeText(activity, R.string.no_email_client, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        ImageView checkBox = (ImageView)item.findViewById(R.id.btn_prime);
        // The primary mark shows only for a non-empty primary address.
        checkBox.setVisibility(isPrime && email.address.length() > 0 ? View.VISIBLE : View.GONE);

        emailFormLayout.addView(item);
    }

    /**
     * Makes the tapped row the only primary one in its list. The button's grandparent is the row
     * and the row's parent is the list, so one listener serves both number and email forms. Every
     * child except the last is lit or unlit, hidden deleted rows included.
     */
    private View.OnClickListener primeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LinearLayout contactForm = (LinearLayout)view.getParent().getParent();
            LinearLayout layout = (LinearLayout)contactForm.getParent();
            ImageButton checkBox;
            LinearLayout item;
            int fSize = layout.getChildCount() - 1;
            for ( int i = 0; i < fSize; i++ ) {
                item = (LinearLayout) layout.getChildAt(i);
                checkBox = (ImageButton)item.findViewById(R.id.btn_prime);
                if ( checkBox != null ) {
                    checkBox.setActivated(item == contactForm);
                }
            }
        }
    };

    /**
     * Asks before deleting a tapped hashtag; the tag view's tag is the contact id set by
     * addHashtagViews. In the add form the view is only removed. In the info panel the tag is also
     * removed from the contact's filteredStats entry, for ids above 0, and the remaining tags are
     * written to the database.
     */
    private View.OnClickListener hashtagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final TextView tagView = (TextView)view;
            final int cid = (int)tagView.getTag();
            new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(R.string.delete_hashtag)
                    .setMessage(String.format(getString(R.string.confirm_delete_hashtag), tagView.getText().toString()))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // In contact addition/editing form
                            if (addContactView != null) {
                                if (hashtagsContainer != null) {
                                    hashtagsContainer.removeView(tagView);
                                }
                            }
                            else if (infoContactView != null) {
                                if ( cid > 0 ) {
                                    int size = ContactStats.filteredStats.size();
                                    for (int i = 0; i < size; i++) {
                                        if (ContactStats.filteredStats.get(i).id == cid) {
                                            ContactStats contact = ContactStats.filteredStats.get(i);
                                            contact.removeTag(tagView.getText().toString());
                                            ContactDatabase db = ContactDatabase.getInstance();
                                            db.updateHashtags(cid, contact.getTags());
                                            break;
                                        }
                                    }
                                }
                                if (hashtagsContainer != null) {
                                    hashtagsContainer.removeView(tagView);
                                }
                            }
                        }
                    }).show();
        }
    };

    /**
     * Appends an editable anniversary row just before the container's last child, keeping the
     * Anniversary object as the row's tag. The date and type pickers return to cases 121 and 110,
     * which update that object in place, and save collects the objects directly.
     */
    public void addEventForm(final Anniversary event) {

        if (eventFormLayout == null) {
            return;
        }
        View item = getLayoutInflater().inflate(R.layout.form_contact_event, null);

        item.setTag(event);

        TextView eventDateField = (TextView)(item.findViewById(R.id.tv_event));
        eventDateField.setText(event.getDateText(getContext()));
        eventDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), SelectDateActivity.class);
                intent.putExtra("id", event.id);
                intent.putExtra("year", event.getYear());
                intent.putExtra("month", event.getMonth());
                intent.putExtra("day", event.getDay());
                // repeatType 4 tells the picker the date is lunar.
                intent.putExtra("lunar", event.repeatType == 4);
                startActivityForResult(intent, 121);
            }
        });

        int size = eventFormLayout.getChildCount() - 1;
        ImageButton deleteButton = (ImageButton)item.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting only flags the object with listIndex -1 and hides the row; the object
                // still goes to saveContact.
                View contactForm = (View)view.getParent();
                ((Anniversary)contactForm.getTag()).listIndex = -1;
                contactForm.setVisibility(View.GONE);
            }
        });

        LinearLayout eventCategoryLayout = (LinearLayout)item.findViewById(R.id.categoryLayer);
        TextView eventCategory = (TextView)item.findViewById(R.id.eventCategory);
        eventCategory.setText(event.getTypeLabel(getContext()));
        eventCategoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SelectActivity.class);
                intent.putExtra("id", event.id);
                intent.putExtra("items", Anniversary.AnniversaryType.labels);
                // The current type is read from the row's Anniversary at click time, so a type
                // picked earlier is preselected; the category layout is expected to be a direct
                // child of the row.
                intent.putExtra("selected", ((Anniversary) ((View) v.getParent()).getTag()).type.getIndex());
                startActivityForResult(intent, 110);
            }
        });
        eventFormLayout.addView(item, size);
    }

    /**
     * Shows an anniversary in the info panel as its date, followed by " : " and the type label
     * when listIndex is above -1; rows are appended in record order.
     */
    public void addEventRow(final Anniversary event) {

        if (eventFormLayout == null) {
            return;
        }

        View item = getLayoutInflater().inflate(R.layout.row_contact_event, null);

        TextView eventDate = (TextView)item.findViewById(R.id.date);
        eventDate.setText(event.getDateText(getContext()) + (event.listIndex > -1 ? " : " + event.getTypeLabel(getContext()) : ""));

        eventFormLayout.addView(item, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }


}
