/*
 * Home screen showing the user's name, the contact and group counts, a three-page ViewPager with
 * dot indicators, and two lists: upcoming anniversaries and contacts due a call. loadHomeData
 * reloads either list on a background thread from ContactDatabase. What it reloads depends on
 * MainActivity's static contactsUpdated and pendingRefresh flags and on a five-minute timestamp
 * kept in the "HomeListLUT" setting. refreshLists then copies the results into the fields on the
 * UI thread and notifies both adapters. Row taps go through RowTouchHandler: alert rows go to
 * AlertItemListener, and anniversary rows are handled inline. The other methods use views that
 * onCreateView binds, so it must run first.
 */
package com.dorvalia.LinkAid;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorvalia.LinkAid.base.HoldFragment;
import com.dorvalia.LinkAid.calls.CallCategory;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.calls.ContactPhoto;
import com.dorvalia.LinkAid.calls.ContactStats;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.RowTouchHandler;

import java.util.ArrayList;

public class HomeFragment extends HoldFragment {
    LinearLayout indicatorLayout;
    TextView usernameText;
    TextView noEventText;
    TextView noAlertText;

    HomePagerAdapter pagerAdapter;
    public ViewPager viewPager;
    TextView contactCountText;
    TextView groupCountText;
    /**
     * Both adapters read the two lists below directly. Their contents are replaced only inside
     * refreshLists' UI-thread runnable, so binding never sees a half-filled list.
     */
    private AlertAdapter alertAdapter = new AlertAdapter();
    private AnniversaryAdapter anniversaryAdapter = new AnniversaryAdapter();
    private ArrayList<ContactStats> anniversaryContacts = new ArrayList<>();
    /**
     * Package-visible so that AlertItemListener can look up the contact for a tapped row position.
     */
    ArrayList<ContactStats> alertContacts = new ArrayList<>();
    /**
     * Set to true before the loader thread starts, and set back to false by that thread just
     * before it hands its results to refreshLists.
     */
    boolean isLoading;

    /**
     * Both list loaders call this from a background thread, so the adapter updates and visibility
     * changes are posted to the UI thread. If getActivity() returns null, nothing is refreshed.
     */
    private void refreshLists(final ArrayList<ContactStats> anniversaries, final ArrayList<ContactStats> alerts) {
        Activity parent = getActivity();
        if (parent != null) {
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A list the loader did not reload comes as null and stays as it is.
                    if (anniversaries != null) {
                        anniversaryContacts.clear();
                        anniversaryContacts.addAll(anniversaries);
                    }
                    if (alerts != null) {
                        alertContacts.clear();
                        alertContacts.addAll(alerts);
                    }
                    anniversaryAdapter.notifyDataSetChanged();
                    alertAdapter.notifyDataSetChanged();
                    // Each list's empty-state text is shown exactly when that list has no rows.
                    noAlertText.setVisibility((alertContacts.size() > 0)?View.GONE:View.VISIBLE);
                    noEventText.setVisibility((anniversaryContacts.size() > 0)?View.GONE:View.VISIBLE);
                }
            });
        }
    }

    // 5분이 지났거나 새로운 정보가 있을 때 목록을 다시 불러옴
    public void loadHomeData() {
        // The isLoading flag keeps a second background load from starting while one is
        // still running.
        if (!isLoading) {
            // Time in milliseconds when the last load finished. The default of 0 makes the first
            // check always out of date.
            long listUpdated = ContactDatabase.getInstance().getSettingLong("HomeListLUT", 0);
            // 1000*60*5 is 300000 ms. If the last load was at T, a call at T+299999 forces
            // nothing, but a call at T+300001 sets both flags so both lists reload.
            if (System.currentTimeMillis() > (listUpdated + (1000*60*5))) { // 5분
                MainActivity.contactsUpdated = true;
                MainActivity.pendingRefresh = true;
            }
            if (MainActivity.contactsUpdated || MainActivity.pendingRefresh) {
                isLoading = true;
                // The Activity is taken before the thread starts and is passed to the anniversary
                // loader.
                final Activity activity = getActivity();
                // A new list means reload this one, and null means leave it alone. refreshLists
                // keeps that meaning and leaves a null list's field untouched.
                final ArrayList<ContactStats> anniversaries = MainActivity.contactsUpdated ? new ArrayList<ContactStats>() : null;
                final ArrayList<ContactStats> alerts = MainActivity.pendingRefresh ? new ArrayList<ContactStats>() : null;

                // load both lists in the background.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (anniversaries != null) {
                            // calculate anniversary menu items
                            ContactDatabase.getInstance().loadUpcomingAnniversaries(activity, anniversaries, 31);
                            // Each flag is cleared only after its own list has loaded, so a later
                            // call skips that list until the timeout or some other code sets the
                            // flag again.
                            MainActivity.contactsUpdated = false;
                        }

                        if (alerts != null) {
                            // display not-contacted-list in Alert!
                            ContactDatabase.getInstance().loadAlertContacts(alerts);
                            MainActivity.pendingRefresh = false;
                        }

                        // The timestamp is written after whichever loads ran, even if only one
                        // list was reloaded, so the five-minute window starts again from here.
                        ContactDatabase.getInstance().setSetting("HomeListLUT", null, System.currentTimeMillis());
                        isLoading = false;
                        refreshLists(anniversaries, alerts);
                    }
                }).start();
            }
        }
    }

    public void refreshTabFragments() {
        FragmentManager fm = getChildFragmentManager();
        // FragmentPagerAdapter tags the fragments it adds as "android:switcher:" + view id + ":" +
        // position. Position 0 is CallTimeFragment and position 2 is CallForceFragment, as getItem
        // creates them.
        Fragment frag = fm.findFragmentByTag(
                "android:switcher:" + R.id.viewPager + ":" + 0);
        // findFragmentByTag returns null for a page that has not been created yet, and the
        // instanceof test then skips the refresh. Page 1 is never refreshed here.
        if (frag instanceof CallTimeFragment) {
            ((CallTimeFragment)frag).refresh();
        }
        Fragment forceFrag = fm.findFragmentByTag(
                "android:switcher:" + R.id.viewPager + ":" + 2);
        if (forceFrag instanceof CallForceFragment) {
            ((CallForceFragment)forceFrag).refreshRatings();
        }
    }

    public void updateCounts() {
        // The contact count is read off the UI thread. Both texts are set on the UI thread, and
        // only while getActivity() returns an Activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int count = ContactDatabase.getInstance().countContacts();
                Activity parent = getActivity();
                if (parent != null) {
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both counts are formatted with "%d" in the default locale.
                            contactCountText.setText(String.format("%d", count));
                            // The group count is the size of CallCategory.all at the moment this
                            // UI runnable runs.
                            groupCountText.setText(String.format("%d", CallCategory.all.size()));
                        }
                    });
                }
            }
        }).start();
    }

    public void updateUserName() {
        String userName = ContactPhoto.getUserName();
        // TextUtils.isEmpty covers both null and "", and either one falls back to the user_name
        // string resource.
        if (TextUtils.isEmpty(userName)) {
            userName = getString(R.string.user_name);
        }
        usernameText.setText(userName);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_home, container, false);

        // 왼쪽 메뉴 버튼
        ImageButton menuButton = result.findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity parent = (MainActivity) getActivity();
                if (parent != null) {
                    parent.toggleDrawer();
                }
            }
        });

        usernameText = result.findViewById(R.id.tv_username);
        contactCountText = result.findViewById(R.id.tv_num_contacts);
        groupCountText = result.findViewById(R.id.tv_num_groups);
        noEventText = result.findViewById(R.id.tv_noEvent);
        noAlertText = result.findViewById(R.id.tv_noAlert);
        MainActivity parent = (MainActivity) getActivity();
        if (parent != null) {
            // The name is read only when READ_CONTACTS is granted; otherwise the text keeps
            // whatever the layout gives it.
            int grantResult = ContextCompat.checkSelfPermission(parent, Manifest.permission.READ_CONTACTS);
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                updateUserName();
            }
        }

        viewPager = result.findViewById(R.id.viewPager);
        indicatorLayout = result.findViewById(R.id.viewPagerIndicator);

        // set indicators
        final int indicatorCount = 3;
        // Each indicator is a square 12 dp wide, converted to pixels and used for both width and
        // height.
        int indiSize = LinkAidUtils.dpToPx(12.0F);
        for (int i = 0; i < indicatorCount; i++) {
            ImageView iv = new ImageView(getContext());
            // Only the first dot starts black, matching the pager's first page, position 0.
            iv.setImageResource(i==0?R.drawable.oval_6_black:R.drawable.oval_6_grey);
            iv.setScaleType(ImageView.ScaleType.CENTER);
            indicatorLayout.addView(iv, indiSize, indiSize);
        }

        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // highlight the indicator of the selected page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                // Every dot is recoloured on each page change, which relies on indicator child j
                // belonging to page j.
                int count = indicatorLayout.getChildCount();
                for (int j = 0; j < count; j++) {
                    ImageView iv = (ImageView) indicatorLayout.getChildAt(j);
                    iv.setImageResource(j == position ? R.drawable.oval_6_black : R.drawable.oval_6_grey);
                }
            }
        });

        // Add AlertContact List View Items
        RecyclerView alertListView = result.findViewById(R.id.alertContactListView);
        alertListView.setAdapter(alertAdapter);
        alertListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The listener is given this fragment so that it can read alertContacts when the call
        // button is tapped.
        alertListView.addOnItemTouchListener(new RowTouchHandler(getContext(), alertListView, new AlertItemListener(this)));

        // Add AnniversaryMenu List View Items
        RecyclerView anniversaryListView = result.findViewById(R.id.anniversaryContactListView);
        anniversaryListView.setAdapter(anniversaryAdapter);
        anniversaryListView.setLayoutManager(new LinearLayoutManager(getContext()));
        anniversaryListView.addOnItemTouchListener(new RowTouchHandler(getContext(), anniversaryListView, new RowTouchHandler.OnRowActionListener() {
            @Override
            public void onItemClick(View view, int i) {
                ContactStats stats = anniversaryContacts.get(i);
                // Rows with no number ignore taps completely: no highlight and no call.
                if (!TextUtils.isEmpty(stats.formattedNumber)) {
                    final View bgHightlight = view.findViewById(R.id.bg_highlight);
                    // The row works by two taps. The first tap fades the highlight in over 250 ms,
                    // holds it for 1000 ms, then fades it out over 500 ms. A second tap while
                    // alpha is exactly 1, roughly 250 to 1250 ms after the first, places the call.
                    if (bgHightlight.getAlpha() == 1f) {
                        final Activity parent = getActivity();
                        if (parent != null) {
                            // As in AlertItemListener, the event is logged under "Tab:home" before
                            // dialling, but with the "Call:anniv" action.
                            Tracker t = ((MyApplication) parent.getApplication()).getTracker();
                            t.setScreenName("Tab:home");
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action").setAction("Call:anniv").build());
                            LinkAidUtils.placeCall(parent, stats.formattedNumber);
                        }
                    } else {
                        bgHightlight.animate().alpha(1f).
                                setDuration(250).setStartDelay(0).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                bgHightlight.animate().alpha(0f).
                                        setDuration(500).setStartDelay(1000).start();
                            }
                        }).start();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int i) {

            }

            @Override
            public void onButtonClick(int buttonResId, int i) {

            }
        }));

        // goto the RepeatEventFragment list.
        ImageButton eventButton = result.findViewById(R.id.btn_eventList);
        eventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity parent = (MainActivity) getActivity();
                if (parent != null) {
                    parent.showSettingFragment(new RepeatEventFragment(), "ReportEventFragment");
                }
            }
        });

        updateCounts();
        // Passing null for both lists keeps the current contents, so this only notifies the
        // adapters and sets the empty-state texts from whatever the fields hold now.
        refreshLists(null, null);

        // Setting both flags makes a freshly built view reload both lists. When
        // MainActivity.shouldUpdateContacts is set, the load is not started here.
        MainActivity.contactsUpdated = true;
        MainActivity.pendingRefresh = true;
        if (!MainActivity.shouldUpdateContacts) {
            loadHomeData();
        }

        return result;
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the page fragment most recently made primary by setPrimaryItem; getCurrentFragment
         * returns it.
         */
        private Fragment currentFragment;

        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must stay in step with indicatorCount in onCreateView and with the cases in getItem.
            return 3;
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return new CallTimeFragment();
                case 1:
                    return new HashtagFragment();
                case 2:
                    return new CallForceFragment();
            }
            // Any position outside 0 to 2 returns null.
            return null;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container,
                                    int position,
                                    @NonNull Object object) {

            // The field is updated only when the primary object changes. The base class call still
            // runs every time.
            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }

            super.setPrimaryItem(container, position, object);
        }
    }

    // 기념일 관련
    private static class AnniversaryViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        View header;
        TextView date;
        TextView title;
        TextView type;

        AnniversaryViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            header = itemView.findViewById(R.id.header);

            // Any running highlight animation is cancelled and the highlight is reset to
            // transparent. This happens only when the holder is created, not when it is bound.
            View bgAnimate = itemView.findViewById(R.id.bg_highlight);
            bgAnimate.animate().cancel();
            bgAnimate.setAlpha(0f);

            title = itemView.findViewById(R.id.title);
            type = itemView.findViewById(R.id.tv_type);
            date = itemView.findViewById(R.id.tv_date);
        }

    }

    private class AnniversaryAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // The fields are set when they are declared, so the null branch returns 0 only if they
            // were ever set to null.
            return (anniversaryContacts == null) ? 0 : anniversaryContacts.size();
        }

        @Override
        public long getItemId(int i) {
            // The id is the position itself, and -1 is returned for any position outside the list.
            if (anniversaryContacts == null || i >= anniversaryContacts.size() || i < 0) {
                return -1L;
            } else
                return i;
        }

        @Override
        public int getItemViewType(int i) {
            // A single row type: onCreateViewHolder inflates the same layout for any viewType.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
            switch (viewType) {
                case 1:
                default:
                    View view = LayoutInflater.from(container.getContext())
                            .inflate(R.layout.row_contact_anniversary_new, container, false);
                    return new AnniversaryViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ContactStats stats = anniversaryContacts.get(position);

            AnniversaryViewHolder vh = (AnniversaryViewHolder) holder;
            // For example, priority 3 shows as "D-3".
            vh.date.setText("D-" +stats.priority);

            // Rows with callForce 99 show firstName alone. Other rows add the display name after "
            // : ".
            if (stats.callForce == 99) {
                vh.title.setText(stats.firstName);
            } else {
                vh.title.setText(stats.firstName + " : " + stats.getDisplayName());
            }
            // The type text shows the lastName field as it is.
            vh.type.setText(stats.lastName);
            // When no category matches the kind, the background is left as it is.
            CallCategory category = CallCategory.findById(stats.kind);
            if (category != null) {
                // mutate gives this row's background its own drawable state, so the colour filter
                // does not spread to other views that share the same drawable. LightingColorFilter
                // multiplies by white, which keeps each pixel, then adds the category colour,
                // capped per channel. So a black pixel takes the category colour and a white one
                // stays white.
                Drawable d = DrawableCompat.wrap(vh.itemView.getBackground()).mutate();
                d.setColorFilter(new LightingColorFilter(Color.WHITE, category.getColor()));
                d.invalidateSelf();
            }
        }
    }

    // 연락알림 관련
    private static class AlertViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        View header;
        TextView title;
        TextView period;
        TextView delayed;

        AlertViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            header = itemView.findViewById(R.id.header);

            title = itemView.findViewById(R.id.title);
            period = itemView.findViewById(R.id.tv_period);
            delayed = itemView.findViewById(R.id.tv_delayed);
        }
    }

    private class AlertAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return (alertContacts == null) ? 0 : alertContacts.size();
        }

        @Override
        public long getItemId(int i) {
            if (alertContacts == null || i >= alertContacts.size() || i < 0) {
                return -1L;
            } else
                return i;
        }

        @Override
        public int getItemViewType(int i) {
            // Only one row type exists, so onCreateViewHolder always inflates the alert row
            // layout.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
            switch (viewType) {
                case 1:
                default:
                    View view = LayoutInflater.from(container.getContext())
                            .inflate(R.layout.row_contact_alert_new, container, false);
                    return new AlertViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ContactStats stats = alertContacts.get(position);

            AlertViewHolder vh = (AlertViewHolder) holder;
            vh.title.setText(stats.getDisplayName());
            // The period label is derived from stats.priority by ContactStats.getPeriodLabel, then
            // inserted into the every_cycle format string.
            vh.period.setText(String.format(getString(R.string.every_cycle),
                    ContactStats.getPeriodLabel(getContext(), stats.priority)));
            // A lastCallTime of 0 or less is treated as no call on record and shows the no_calllog
            // text instead of a relative time.
            if (stats.lastCallTime > 0) {
                vh.delayed.setText(LinkAidUtils.timeAgo(getContext(), stats.lastCallTime));
            } else {
                vh.delayed.setText(R.string.no_calllog);
            }
            CallCategory category = CallCategory.findById(stats.kind);
            // When no category matches, the header keeps its current colour, which for a recycled
            // holder is the colour of the row it last showed.
            if (category != null) {
                vh.header.setBackgroundColor(category.getColor());
            }
        }
    }
}
