/*
 * Shows monthly call statistics one page at a time, with three bars per row for total, income and
 * expense. loadMonthly fills monthlyRows from the contact database, recomputes the largest value
 * in each column and refreshes the adapter. The adapter then sizes each bar against those maxima.
 * A footer row always follows the last month, and tapping it loads the next page. Back, from the
 * button or the device key, replaces this screen with the call log page.
 */
package com.dorvalia.LinkAid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dorvalia.LinkAid.base.HoldFragment;
import com.dorvalia.LinkAid.calls.ContactDatabase;
import com.dorvalia.LinkAid.support.LinkAidUtils;
import com.dorvalia.LinkAid.support.RowTouchHandler;

import java.util.ArrayList;

public class ReportMonthlyFragment extends HoldFragment implements MainActivity.BackPressHandler {
    /**
     * Holds one month of figures as filled by loadMonthlyCallStats. getTotal is income plus
     * expense and drives the total bar: with income 30 and expense 50 it returns 80.
     */
    public static class MonthlyRow {
        public int year;
        public int month;
        public int income;
        public int expense;

        public int getTotal() { return income + expense; }
    }

    private MonthlyAdapter adapter = new MonthlyAdapter();
    private ArrayList<MonthlyRow> monthlyRows = new ArrayList<>();
    /**
     * The page last passed to loadMonthly. The footer asks for currentPage + 1.
     */
    private int currentPage;

    /**
     * View types that tell month rows apart from the single footer row. onCreateViewHolder
     * inflates a different layout for each.
     */
    private static int TYPE_ITEM = 1;
    private static int TYPE_FOOTER = 2;

    /**
     * Replaces this screen with the call log page, tagged "ReportFragment". Both back paths come
     * here, so back from this screen leads to that page rather than through closeCurrentPage.
     */
    private void openReportFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Undoes the push that opened this screen, or a later pop would put the old screen back
            // beside the new one.
            fragmentManager.popBackStackImmediate();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.container_framelayout, new CallLogFragment(), "ReportFragment");
            transaction.commitNow();
        }
    }

    /**
     * Largest total, income and expense among monthlyRows. Each spacer's weight is the column
     * maximum minus the row's value, so these must be recomputed whenever the rows change.
     */
    private int maxTotal, maxIncome, maxExpense;

    /**
     * Runs the database load on the calling thread, inside onCreateView or a footer tap. The
     * maxima restart at zero, so rows holding only zeros leave all three at zero.
     * notifyDataSetChanged comes last, so the rebinding sees both the new rows and the new maxima.
     */
    private void loadMonthly(int page) {
        ContactDatabase.getInstance().loadMonthlyCallStats(monthlyRows, page);
        maxTotal = 0;
        maxIncome = 0;
        maxExpense = 0;
        for (MonthlyRow monthlyRow : monthlyRows) {
            maxTotal = Math.max(maxTotal, monthlyRow.getTotal());
            maxIncome = Math.max(maxIncome, monthlyRow.income);
            maxExpense = Math.max(maxExpense, monthlyRow.expense);
        }
        currentPage = page;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the call to the base class; the screen handles no results of its own.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean handleBackPress() {
        // Reports the key as handled once the call log page is swapped in.
        openReportFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Stays the back handler until onDestroyView clears it.
            activity.setBackPressHandler(this);
            Tracker t = ((MyApplication) activity.getApplication()).getTracker();
            t.setScreenName("ReportMonthly");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        View layout = inflater.inflate(R.layout.fragment_report_monthly, container, false);
        ImageButton backButton = layout.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReportFragment();
            }
        });

        RecyclerView monthlyList = layout.findViewById(R.id.monthlyListView);
        monthlyList.setAdapter(adapter);
        monthlyList.setLayoutManager(new LinearLayoutManager(getContext()));
        monthlyList.addOnItemTouchListener(
            new RowTouchHandler(getContext(), monthlyList, new RowTouchHandler.OnRowActionListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The footer row after the last month loads the next page
                    if (position == monthlyRows.size()) {
                        // With no months loaded the footer sits at position 0, which equals the
                        // size, so a tap there still requests currentPage + 1.
                        loadMonthly(currentPage + 1);
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }

                @Override
                public void onButtonClick(int button_resource, int position) {
                }
            }));

        // Loads page 0 before the view is returned, so the rows are in place for the first layout.
        loadMonthly(0);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Clears the handler set in onCreateView once the view is torn down.
            activity.setBackPressHandler(null);
        }
    }

    private class MonthlyViewHolder extends RecyclerView.ViewHolder {
        View cellView;
        TextView yearLabel;
        TextView monthLabel;
        TextView totalLabel;
        TextView incomeLabel;
        TextView expenseLabel;
        View totalGraph, incomeGraph, expenseGraph;
        View totalSpacer, incomeSpacer, expenseSpacer;

        MonthlyViewHolder(View itemView) {
            super(itemView);
            cellView = itemView.findViewById(R.id.cell);
            yearLabel = itemView.findViewById(R.id.yearLayout);
            monthLabel = itemView.findViewById(R.id.month);
            totalLabel = itemView.findViewById(R.id.total);
            incomeLabel = itemView.findViewById(R.id.in);
            expenseLabel = itemView.findViewById(R.id.out);
            totalGraph = itemView.findViewById(R.id.graph_total);
            incomeGraph = itemView.findViewById(R.id.graph_in);
            expenseGraph = itemView.findViewById(R.id.graph_out);
            totalSpacer = itemView.findViewById(R.id.spacer_total);
            incomeSpacer = itemView.findViewById(R.id.spacer_in);
            expenseSpacer = itemView.findViewById(R.id.spacer_out);
        }
    }

    private class MonthlyAdapter extends RecyclerView.Adapter<MonthlyViewHolder> {
        @Override
        public int getItemCount() {
            // One more than the number of months, for the footer. With no months the list holds
            // the footer alone.
            return monthlyRows.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position past the last month is the footer; with the count above, only the final
            // position qualifies.
            return position >= monthlyRows.size() ? TYPE_FOOTER : TYPE_ITEM;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onBindViewHolder(MonthlyViewHolder holder, int position) {
            int type = getItemViewType(position);
            // Footer rows are shown as inflated; only month rows get text, colors and bar weights.
            if (type == TYPE_ITEM) {
                MonthlyRow monthlyRow = monthlyRows.get(position);
                // Even positions are white and odd ones take the second color, which alternates
                // the row shading.
                holder.cellView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : 0xFFF2F3F7);
                // The year part is shown only on the first row and wherever year changes from the
                // previous row. With year 2024 and month 3, that gives 2024 % 100 = 24, and the
                // label reads "24.3".
                if (position == 0 || monthlyRows.get(position - 1).year != monthlyRow.year) {
                    // %2d pads a one-digit year with a space, so year 2005 and month 3 read "
                    // 5.3", not "05.3".
                    holder.monthLabel.setText(String.format("%2d.%d", monthlyRow.year % 100, monthlyRow.month));
                } else {
                    holder.monthLabel.setText(String.format("%d", monthlyRow.month));
                }
                holder.totalLabel.setText(LinkAidUtils.formatDurationLong(getContext(), monthlyRow.getTotal(), false));
                holder.incomeLabel.setText(LinkAidUtils.formatDurationLong(getContext(), monthlyRow.income, false));
                holder.expenseLabel.setText(LinkAidUtils.formatDurationLong(getContext(), monthlyRow.expense, false));
                // The year label is always hidden, because the year goes into the month label.
                // After it, each bar and its spacer get weights that add up to the column maximum:
                // with maxTotal 100 and a row total of 40, the bar gets 40 and the spacer 60.
                holder.yearLabel.setVisibility(View.GONE);

                ((LinearLayout.LayoutParams) holder.totalGraph.getLayoutParams()).weight = monthlyRow.getTotal();
                ((LinearLayout.LayoutParams) holder.totalSpacer.getLayoutParams()).weight = maxTotal - monthlyRow.getTotal();

                ((LinearLayout.LayoutParams) holder.incomeGraph.getLayoutParams()).weight = monthlyRow.income;
                ((LinearLayout.LayoutParams) holder.incomeSpacer.getLayoutParams()).weight = maxIncome - monthlyRow.income;

                ((LinearLayout.LayoutParams) holder.expenseGraph.getLayoutParams()).weight = monthlyRow.expense;
                ((LinearLayout.LayoutParams) holder.expenseSpacer.getLayoutParams()).weight = maxExpense - monthlyRow.expense;
            }
        }

        @Override
        public MonthlyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            // The footer has its own layout but the same holder class, and it is never bound.
            if (viewType == TYPE_FOOTER) {
                itemView = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.row_monthly_footer, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.row_monthly, parent, false);
            }
            return new MonthlyViewHolder(itemView);
        }
    }
}
