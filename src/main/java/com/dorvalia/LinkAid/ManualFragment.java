/*
 * Builds the in-app user manual as a stack of pages that all use this one fragment class, with
 * tabIndex choosing what onCreateView assembles. Values 1 to 5 give topic pages, and 0 or any
 * other value gives the index of topics. Each page inflates one fixed layout and then appends
 * rows, text lines, links and grey sub-section boxes to contentLayout through the add helpers, so
 * the order of calls in the switch is the order on screen. An index row replaces the current page
 * with a new instance that carries the chosen tabIndex and title, and adds it to the back stack.
 * goBack either pops that stack or closes the manual, and every page registers itself as the
 * activity's back-press handler while it is created.
 */
package com.dorvalia.LinkAid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvalia.LinkAid.base.HoldFragment;
import com.dorvalia.LinkAid.support.LinkAidUtils;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The creator assigns title and tabIndex directly on the new instance before committing it, so
 * both must be set before onCreateView runs.
 */
public class ManualFragment extends HoldFragment
        implements MainActivity.BackPressHandler {

    /**
     * These are static, so every instance shares them. onCreateView recomputes them from 6dp and
     * 14dp before any row is built, so the helpers must only run after that assignment.
     */
    static int smallMargin, largeMargin;
    /**
     * Shown in the header only when it is not empty; otherwise the layout's own header text stays.
     */
    public String title;
    /**
     * 1 to 5 select a topic page in the switch; 0 and any value without a case fall to the default
     * branch, which builds the index.
     */
    public int tabIndex;
    /**
     * The container from the inflated layout that every add helper appends to; it is null until
     * onCreateView has run.
     */
    LinearLayout contentLayout;

    /**
     * From the index (tabIndex 0) this closes the manual. From a topic page it pops back to the
     * index page. The handler is cleared first; the index registers itself again in its own
     * onCreateView.
     */
    private void goBack() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setBackPressHandler(null);
            if (tabIndex == 0)
                mainActivity.closeCurrentPage();
            else {
                // Topic pages are committed with addToBackStack in addTabRow, so popping reveals
                // the index page that opened this one.
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    // return to the manual index page
                    fm.popBackStack();
                }
            }
        }
    }

    /**
     * Builds, but does not attach, a row with an icon beside wrapping text. Callers pass
     * WRAP_CONTENT to keep the drawable's own size.
     */
    LinearLayout createIconRow(int imgId, int imgLayoutW, int imgLayoutH, String text) {
        LinearLayout iconRow = new LinearLayout(getContext());
        iconRow.setOrientation(LinearLayout.HORIZONTAL);
        // TOP gravity keeps the icon level with the first line of text when the text wraps onto
        // several lines.
        iconRow.setGravity(Gravity.TOP);
        // Icon
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(imgId);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(imgLayoutW, imgLayoutH);
        // Small left and top margins, and a larger right margin that separates the icon from its
        // text.
        params.leftMargin = smallMargin;
        params.topMargin = smallMargin;
        params.rightMargin = largeMargin;
        iconRow.addView(icon, params);
        // Text Comment
        TextView t = new TextView(getContext());
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        t.setText(text);
        // Zero width with weight 1 makes the text take all the width left after the icon, so long
        // text wraps instead of overflowing the row.
        params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        iconRow.addView(t, params);
        return iconRow;
    }

    /**
     * Returns the box that sub-section items go into. If the last child of contentLayout is a
     * LinearLayout tagged "sub", that box is reused; otherwise a new tagged box is appended.
     * Consecutive sub-section calls therefore share one box, and any other add in between starts a
     * new one. On the Home page, manual_home_2 to manual_home_4 land in one box. With no children,
     * getChildAt(-1) returns null, which fails the instanceof test and creates the first box.
     */
    LinearLayout getSubSection() {
        int lastChildIndex = contentLayout.getChildCount() - 1;
        View v = contentLayout.getChildAt(lastChildIndex);
        if (!(v instanceof LinearLayout)
                || v.getTag() == null || !v.getTag().equals("sub")) {
            LinearLayout subSection = new LinearLayout(getContext());
            subSection.setOrientation(LinearLayout.VERTICAL);
            subSection.setBackgroundResource(R.drawable.roundbox_5_bg_medium);
            int padding = LinkAidUtils.dpToPx(10f);
            subSection.setPadding(padding, padding, padding, padding);
            // This tag is the marker the check above looks for when deciding to reuse the box.
            subSection.setTag("sub");
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = largeMargin;
            contentLayout.addView(subSection, params);
            return subSection;
        }
        return (LinearLayout) v;
    }

    /**
     * Appends one tappable index row with a 30dp icon and a 16dp title. A tab of 99 makes the row
     * open an email chooser addressed to support. Any other value opens a new ManualFragment for
     * that tabIndex, using the row title as its heading.
     */
    void addTabRow(final int imgId, final String title, final int tab) {
        LinearLayout tabRow = new LinearLayout(getContext());
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        int padding = LinkAidUtils.dpToPx(10f);
        tabRow.setPadding(padding, padding, padding, padding);
        tabRow.setGravity(Gravity.CENTER_VERTICAL);
        // Tab Icon
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(imgId);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        int size = LinkAidUtils.dpToPx(30f);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(size, size);
        params.rightMargin = padding;
        tabRow.addView(icon, params);
        // Tab Name
        TextView t = new TextView(getContext());
        t.setText(title);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tabRow.addView(t, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(tabRow,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (tab != 99) {
            tabRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        // A fresh instance is made per tap, and its fields are set before the
                        // transaction is committed so its onCreateView sees them.
                        ManualFragment manual = new ManualFragment();
                        manual.tabIndex = tab;
                        manual.title = title;
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        // The first pair animates the forward move, and the second pair is used
                        // when back pops this entry.
                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                        fragmentTransaction.replace(R.id.container_framelayout, manual, "SettingManualFragment");
                        // This back-stack entry is what goBack pops to return to the index.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                }
            });
        } else {
            tabRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The rfc822 type narrows the chooser to apps that handle email messages.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                    try {
                        startActivity(Intent.createChooser(emailIntent, "[LinkAid]"));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getContext(), R.string.no_email_client, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Appends an icon row straight to contentLayout, outside any sub-section box, with a
     * caller-chosen gap below it. Because this row is not tagged "sub", a following sub-section
     * call starts a new box.
     */
    void addReportRow(int imgId, int imgLayoutW, int imgLayoutH, String text, int bottomMargin) {
        LinearLayout reportRow = createIconRow(imgId, imgLayoutW, imgLayoutH, text);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = bottomMargin;
        contentLayout.addView(reportRow, params);
    }

    /**
     * Appends a full-width 14dp text with the given gap below it. addLinkLine relies on this
     * adding exactly one child, at the end.
     */
    void addTextLine(String str, int bottomMargin) {
        TextView t = new TextView(getContext());
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        t.setText(str);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = bottomMargin;
        contentLayout.addView(t, params);
    }

    /**
     * Adds a plain text line, then fetches it back as the last child of contentLayout to colour it
     * and to open the link in a viewing app when tapped.
     */
    void addLinkLine(String str, int bottomMargin, String link) {
        addTextLine(str, bottomMargin);
        int count = contentLayout.getChildCount();
        TextView t = (TextView) contentLayout.getChildAt(count - 1);
        t.setTextColor(getResources().getColor(R.color.medium_blue));
        // Parsed once here and captured by the click listener.
        final Uri uri = Uri.parse(link);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    /**
     * Adds an icon row with the small gap inside the current sub-section box. It reuses the
     * previous call's box while that box is still the last child.
     */
    void addIconRowToSubSection(int imgId, int imgLayoutW, int imgLayoutH, String text) {
        LinearLayout iconRow = createIconRow(imgId, imgLayoutW, imgLayoutH, text);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = smallMargin;
        getSubSection().addView(iconRow, params);
    }

    /**
     * Adds a text item with the small gap to the current sub-section box, which follows the same
     * reuse rule as getSubSection.
     */
    void addTextToSubSection(String str) {
        // Text Comment
        TextView t = new TextView(getContext());
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        t.setText(str);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = smallMargin;
        getSubSection().addView(t, params);
    }

    /**
     * Always claims the press; goBack then chooses between closing the manual and returning to the
     * index.
     */
    @Override
    public boolean handleBackPress() {
        goBack();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) mainActivity.setBackPressHandler(this);

        // Set before the switch because every helper reads these static margins while building
        // rows.
        smallMargin = LinkAidUtils.dpToPx(6f);
        largeMargin = LinkAidUtils.dpToPx(14f);

        View view = inflater.inflate(R.layout.fragment_setting_manual, container, false);
        TextView title = view.findViewById(R.id.tv_title);
        contentLayout = view.findViewById(R.id.content);
        ImageView icon = view.findViewById(R.id.title_icon);
        if (!TextUtils.isEmpty(this.title))
            title.setText(this.title);

        // Each case adds its rows in display order. Topic pages also set the header icon, while
        // the index hides it.
        switch (tabIndex) {
            case 1:
                // Home Tab
                icon.setImageResource(R.drawable.tab_home);
                addTextLine(getString(R.string.manual_home_1), smallMargin);
                addTextToSubSection(getString(R.string.manual_home_2));
                addTextToSubSection(getString(R.string.manual_home_3));
                addTextToSubSection(getString(R.string.manual_home_4));
                addTextLine(getString(R.string.manual_home_5), largeMargin);
                addTextLine(getString(R.string.manual_home_6), largeMargin);
                addTextLine(getString(R.string.manual_home_7), largeMargin);
                break;
            case 2:
                // LinkBoard Tab
                icon.setImageResource(R.drawable.tab_linkboard);
                addTextLine(getString(R.string.manual_linkboard_1), largeMargin);
                addLinkLine(getString(R.string.show_ex_move_group), largeMargin,
                        "https://youtu.be/mlNfpUsdnd8");
                addTextLine(getString(R.string.manual_linkboard_2), smallMargin);
                addReportRow(R.drawable.btn_showsub_on, WRAP_CONTENT, WRAP_CONTENT,
                        getString(R.string.manual_linkboard_3), largeMargin);
                addTextLine(getString(R.string.manual_linkboard_4), smallMargin);
                // This starts a new sub-section box because the previous child is a plain text
                // line, and the five icon rows after it join the same box.
                addIconRowToSubSection(R.drawable.btn_alert_on, WRAP_CONTENT, WRAP_CONTENT,
                        getString(R.string.manual_linkboard_5));
                // Only this icon gets a fixed 24dp box; the other rows keep the drawable's size
                // through WRAP_CONTENT.
                int imgSize = LinkAidUtils.dpToPx(24);
                addIconRowToSubSection(R.drawable.icon_cf1, imgSize, imgSize,
                        getString(R.string.manual_linkboard_6));
                addIconRowToSubSection(R.drawable.btn_organization_on, WRAP_CONTENT, WRAP_CONTENT,
                        getString(R.string.manual_linkboard_7));
                addIconRowToSubSection(R.drawable.btn_hashtag_on, WRAP_CONTENT, WRAP_CONTENT,
                        getString(R.string.manual_linkboard_8));
                addIconRowToSubSection(R.drawable.btn_select_all_on, WRAP_CONTENT, WRAP_CONTENT,
                        getString(R.string.manual_linkboard_9));
                addIconRowToSubSection(R.drawable.btn_search_on, WRAP_CONTENT, WRAP_CONTENT,
                        getString(R.string.manual_linkboard_10));
                // A plain text line, so it sits below the box rather than inside it.
                addTextLine(getString(R.string.manual_tab_to_scroll), largeMargin);
                break;
            case 3:
                // Contacts Tab
                icon.setImageResource(R.drawable.tab_contacts);
                addTextLine(getString(R.string.manual_contact_1), largeMargin);
                addTextLine(getString(R.string.manual_contact_2), largeMargin);
                addTextLine(getString(R.string.manual_tab_to_scroll), largeMargin);
                break;
            case 4:
                // Group Management
                icon.setImageResource(R.drawable.btn_managegroup);
                addTextLine(getString(R.string.manual_managegroup_1), largeMargin);
                addTextLine(getString(R.string.manual_managegroup_2), largeMargin);
                addTextLine(getString(R.string.manual_managegroup_3), largeMargin);
                break;
            case 5:
                // Report Tab
                icon.setImageResource(R.drawable.tab_report);
                // Each report row joins a title and its description with " : " into one wrapping
                // text beside the icon; only the first row has the larger gap below it.
                addReportRow(R.drawable.report_repeat_event, WRAP_CONTENT, WRAP_CONTENT,
                        getString(R.string.manage_repeating_events) + " : " +
                                getString(R.string.manual_report_1), largeMargin);
                addReportRow(R.drawable.report_call, WRAP_CONTENT, WRAP_CONTENT,
                        getString(R.string.calltilme_ranking) + " : " +
                                getString(R.string.manual_report_2), smallMargin);
                addReportRow(R.drawable.report_hashtag, WRAP_CONTENT, WRAP_CONTENT,
                        getString(R.string.hashtags_ranking) + " : " +
                                getString(R.string.manual_report_3), smallMargin);
                addReportRow(R.drawable.btn_organization, WRAP_CONTENT, WRAP_CONTENT,
                        getString(R.string.organizations_report) + " : " +
                                getString(R.string.manual_report_4), smallMargin);
                addReportRow(R.drawable.report_mailhost, WRAP_CONTENT, WRAP_CONTENT,
                        getString(R.string.email_host_ranking) + " : " +
                                getString(R.string.manual_report_5), smallMargin);
                addReportRow(R.drawable.report_monthly, WRAP_CONTENT, WRAP_CONTENT,
                        getString(R.string.monthly_report) + " : " +
                                getString(R.string.manual_report_6), smallMargin);
                break;
            default:
                icon.setVisibility(View.GONE);
                // User Manual
                addTabRow(R.drawable.tab_home, getString(R.string.home_tab), 1);
                addTabRow(R.drawable.tab_linkboard, getString(R.string.link_board), 2);
                addTabRow(R.drawable.tab_contacts, getString(R.string.contacts), 3);
                addTabRow(R.drawable.btn_managegroup, getString(R.string.group_management), 4);
                addTabRow(R.drawable.tab_report, getString(R.string.reports), 5);
                // The 99 tab makes addTabRow turn this row into an email action instead of a page.
                addTabRow(R.drawable.icon_email, getString(R.string.contact_us), 99);
                break;
        }
        // The header back button shares goBack with the system back press, so both behave the
        // same.
        ImageButton ib = view.findViewById(R.id.btn_back);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
