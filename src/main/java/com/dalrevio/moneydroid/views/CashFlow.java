/*
 * Builds a cash-flow report as Android views from a map of months to category tables: one table
 * row per month with a horizontal bar for each nonzero category, then a bordered block of
 * per-category averages. buildViews resets the averages and dates, then runs buildCashflow, which
 * creates the root layout, records the dates and adds every month's amounts into the average table
 * through getBarLayout. Only after that does buildAverageView read those sums and append its block
 * to the same root. All bars in a block share one stretch factor, so the largest absolute amount
 * spans the maximum bar size, a fraction of the screen width.
 */
package com.dalrevio.moneydroid.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.CategoryTable;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.PrefUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CashFlow {

    private static final String tag = CashFlow.class.getSimpleName();

    /**
     * Root layout, replaced by every buildCashflow and null until the first build; getView and
     * buildAverageView depend on that call having run.
     */
    private LinearLayout ll;
    /**
     * HashMap keys have no guaranteed order, so month rows and the collected dates follow the
     * map's iteration order, not calendar order.
     */
    private HashMap<Calendar, CategoryTable> mCategoryTableMap = new HashMap<Calendar, CategoryTable>();
    /**
     * Running per-category totals over all months; setCategoryTableMap resets it and getBarLayout
     * fills it while the month bars are drawn.
     */
    private CategoryTable mAverageCat = new CategoryTable();
    private Context mContext;
    /**
     * Share of the screen width the largest bar may take: 0.75 for the month table, 0.9 for the
     * average block.
     */
    private float mBarPercentage = 0.75f;
    /**
     * Pixels per currency unit: mMaxSize divided by the largest absolute amount, or 1 when every
     * amount is zero.
     */
    private float mStrechFactor;

    private int mScreenWidth;
    /**
     * Widest bar in pixels, mScreenWidth times mBarPercentage truncated, e.g. 480 * 0.75 = 360.
     */
    private int mMaxSize;
    /**
     * True while buildViews runs; buildViews and setData ignore calls made while it is set.
     */
    private boolean mWorking = false;
    /**
     * Clones of the month keys, collected by buildCashflow in map iteration order and used for the
     * average block's title.
     */
    private List<Calendar> dates = new ArrayList<Calendar>();

    public CashFlow(Context context) {
        this.mContext = context;
    }

    /**
     * Stores the data and width first, then builds at once, so getView is ready after
     * construction.
     */
    public CashFlow(Context context, HashMap<Calendar, CategoryTable> catsMap, int screenWidth) {
        this(context);

        setCategoryTableMap(catsMap);
        setScreenWidth(screenWidth);
        buildViews();
    }

    /**
     * Must follow buildCashflow, which creates ll and adds every month's amounts into mAverageCat.
     */
    public void buildAverageView() {
        // The scale is recomputed from the summed amounts at 0.9 of the width, e.g. width 400
        // gives mMaxSize 360, and a largest sum of 1800 gives 0.2 pixels per unit.
        setBarPercentage(0.9f);
        long biggest = Math.abs(getAverageCategories().getBiggestByAbs().getAmount());
        if (biggest != 0) {
            mStrechFactor = (float) mMaxSize / biggest;
        } else {
            mStrechFactor = 1;
        }
        LinearLayout ll_ava = new LinearLayout(mContext);
        ll_ava.setOrientation(LinearLayout.VERTICAL);
        ll_ava.setBackgroundResource(R.drawable.table_border);
        ll_ava.setLayoutParams(MDC.getParams(true, false, Gravity.CENTER, 0, 10, 0, 0));

        // calculate title dates
        SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
        // The title joins the last and first collected dates in map iteration order; with no
        // months the title is left out.
        if (!getDates().isEmpty()) {
            try {
                ll_ava.addView(getTitleTV(sdf.format(getDates().get(getDates().size() - 1).getTime()) + " - "
                        + sdf.format(getDates().get(0).getTime())));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // draw categories bars
        int half = (mMaxSize / 2);
        List<MDCategory> averageCats = getAverageCategories().getCategoryList();
        MDC.sortCategoryList(mContext, averageCats);
        int size = averageCats.size();

        for (int i = 0; i < size; i++) {
            MDCategory category = averageCats.get(i);
            // Zero sums get no bar. Widths start at 1 pixel, e.g. a sum of -900 at 0.2 gives 181,
            // above half of 360, so the label sits inside the bar; 180 or less puts the label in a
            // separate view to its right.
            if (category.getAmount() != 0) {
                final float barSize = 1 + Math.abs(category.getAmount() * mStrechFactor);
                BarView tv = new BarView(mContext);
                tv.setLayoutParams(MDC.getParams(false, false, Gravity.LEFT, 0, 1, 0, 1));
                tv.setBackgroundColor(category.getColor());
                tv.setWidth((int) barSize);
                // The label shows the value from getAverageAmount, while the bar width follows the
                // summed amount.
                String barText = category.getName() + " \u00d8: " + MDC.formatCurrency(category.getAverageAmount());
                if (barSize > half) {
                    tv.setText(barText);
                    ll_ava.addView(tv);
                } else {
                    LinearLayout tmp = new LinearLayout(mContext);
                    tmp.setOrientation(LinearLayout.HORIZONTAL);
                    tmp.addView(tv);
                    // From here tv is the label, so the styling below applies to the label view
                    // rather than to the colored bar.
                    tv = new BarView(mContext);
                    tv.setText(barText);
                    // Weight 1 lets the label fill the space left beside the bar.
                    tv.setLayoutParams(getParams(false, false, Gravity.CENTER, 0, 0, 0, 0, 1));
                    tv.setGravity(Gravity.RIGHT);
                    tmp.addView(tv);
                    ll_ava.addView(tmp);
                }
                // A single line with MARQUEE ellipsizing keeps a long label to one row.
                tv.setSingleLine();
                tv.setEllipsize(TruncateAt.MARQUEE);
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                tv.setPadding(5, 0, 5, 0);
            }
        }

        // The preference defaults to true, so sums are shown unless turned off.
        if (PrefUtil.isTrue("eval_show_cashflow_sum", true)) {
            // The sum is divided by the month count, at least 1 so an empty map shows 0. Long
            // division truncates toward zero.
            ll_ava.addView(getSumGroupView(getAverageCategories().getCategorySum() / Math.max(1, getCategoryTableMap().size())));
        }
        // Appends to the root created by buildCashflow; ll is null if that has not run yet.
        ll.addView(ll_ava);
    }

    /**
     * Creates a fresh root holding a two-column table: month label, then that month's bar stack.
     */
    public final void buildCashflow() {
        setBarPercentage(0.75f);
        ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(MDC.getParams(true, true, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 3, 5, 5, 0));
        ll.setGravity(Gravity.CENTER);
        TableLayout tl = new TableLayout(mContext);
        tl.setBackgroundResource(R.drawable.table_border);

        LayoutParams tableParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        tableParams.topMargin = 5;
        tl.setLayoutParams(tableParams);
        // All columns stretch to fill the width, and the label column may shrink so the bars keep
        // their room.
        tl.setStretchAllColumns(true);
        tl.setColumnShrinkable(0, true);

        SimpleDateFormat sdf = new SimpleDateFormat("MMMyy");
        SimpleDateFormat sdf_long = new SimpleDateFormat("MMM yyyy");
        Calendar currentMonth;
        CategoryTable catsTable;

        // find the biggest category amount over all months
        long biggest = 0, newBiggest;
        // First pass records each month and finds the largest absolute category amount over all
        // months, so every month uses one scale.
        Iterator<Calendar> monthsIt = getCategoryTableMap().keySet().iterator();
        while (monthsIt.hasNext()) {
            currentMonth = monthsIt.next();
            // Cloned, so a later change to a key Calendar does not alter the stored date.
            getDates().add((Calendar) currentMonth.clone());
            newBiggest = Math.abs(getCategoryTableMap().get(currentMonth).getBiggestByAbs().getAmount());
            if (newBiggest > biggest) {
                biggest = newBiggest;
            }
        }
        // E.g. mMaxSize 360 and a largest amount of 1200 give 0.3 pixels per unit; when every
        // amount is zero the factor stays 1 and no division by zero occurs.
        if (biggest != 0) {
            mStrechFactor = (float) mMaxSize / biggest;
        } else {
            mStrechFactor = 1;
        }

        // draw the bars and balance views
        monthsIt = getCategoryTableMap().keySet().iterator();
        while (monthsIt.hasNext()) {
            currentMonth = monthsIt.next();
            catsTable = getCategoryTableMap().get(currentMonth);

            TextView tv = new TextView(mContext);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, 0, 3, 0);
            tv.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
            // A month with more than one category gets the long, larger label; a single-category
            // month gets a short one-line label to fit beside its one bar.
            if (catsTable.size() > 1) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tv.setText(sdf_long.format(currentMonth.getTimeInMillis()));
            } else {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tv.setText(sdf.format(currentMonth.getTimeInMillis()));
                tv.setSingleLine();
            }

            TableRow row = new TableRow(mContext);
            row.addView(tv);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // getBarLayout also adds this month's amounts into mAverageCat.
            row.addView(getBarLayout(catsTable));
            tl.addView(row);

            if (PrefUtil.isTrue("eval_show_cashflow_sum", true)) {
                TableRow row1 = new TableRow(mContext);
                // An empty first cell keeps the sum under the bars column.
                row1.addView(new TextView(mContext));
                row1.addView(getSumGroupView(catsTable.getCategorySum()));
                tl.addView(row1);
            }

            // A separator spanning both columns goes only between months, never after the last
            // one, and only after a month with more than one category.
            if (monthsIt.hasNext() && catsTable.size() > 1) {
                TableRow row1 = new TableRow(mContext);
                tv = new TableLine(mContext);
                // rowParams is shared by every separator row, and its span stays 2.
                rowParams.span = 2;
                tv.setLayoutParams(rowParams);

                row1.addView(tv);
                tl.addView(row1);
            }
        }
        ll.addView(tl);
    }

    /**
     * A call made while a build is already running is skipped.
     */
    public final void buildViews() {
        if (!mWorking) {
            mWorking = true;
            // Starts the averages and dates from zero, so a redraw does not add the months again.
            setCategoryTableMap(getCategoryTableMap());
            buildCashflow();
            // Must follow buildCashflow, which fills the sums this block draws.
            buildAverageView();
            mWorking = false;
        }
    }

    private CategoryTable getAverageCategories() {
        return mAverageCat;
    }

    /**
     * Builds one month's vertical stack of bars in the order set by MDC.sortCategoryList, adding
     * each category's amount into the running averages on the way.
     */
    private LinearLayout getBarLayout(CategoryTable catMap) {
        LinearLayout ll_bars = new LinearLayout(mContext);
        ll_bars.setOrientation(LinearLayout.VERTICAL);

        // create the progressbar horizontal bars
        int half = (mMaxSize / 2);
        final List<MDCategory> cats = catMap.getCategoryList();

        MDC.sortCategoryList(mContext, cats);

        for (MDCategory category : cats) {
            try {
                // An IndexOutOfBoundsException while adding is printed, and the category's bar is
                // still drawn.
                getAverageCategories().addCategoryAmount(category);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            if (category.getAmount() != 0) {
                // Same sizing and label placement as the average block, but the label shows the
                // month's own amount.
                final float barSize = 1 + Math.abs(category.getAmount() * mStrechFactor);
                BarView tv = new BarView(mContext);
                tv.setLayoutParams(MDC.getParams(false, false, Gravity.LEFT, 0, 1, 0, 1));
                tv.setBackgroundColor(category.getColor());
                tv.setWidth((int) barSize);
                String barText = category.getName() + " " + MDC.formatCurrency(category.getAmount());
                if (barSize > half) {
                    tv.setText(barText);
                    ll_bars.addView(tv);
                } else {
                    LinearLayout tmp = new LinearLayout(mContext);
                    tmp.setOrientation(LinearLayout.HORIZONTAL);
                    tmp.addView(tv);
                    tv = new BarView(mContext);
                    tv.setText(barText);
                    tv.setLayoutParams(getParams(false, false, Gravity.CENTER, 0, 0, 0, 0, 1));
                    tv.setGravity(Gravity.RIGHT);
                    tmp.addView(tv);
                    ll_bars.addView(tmp);
                }
                tv.setSingleLine();
                tv.setEllipsize(TruncateAt.MARQUEE);
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                tv.setPadding(5, 0, 5, 0);
            }
        }
        return ll_bars;
    }

    public HashMap<Calendar, CategoryTable> getCategoryTableMap() {
        return mCategoryTableMap;
    }

    private List<Calendar> getDates() {
        return dates;
    }

    /**
     * Builds LinearLayout params: each dimension is fill-parent or wrap-content, then margins,
     * gravity and a weight are applied.
     */
    private LinearLayout.LayoutParams getParams(boolean width_fillParent, boolean height_fillParent, int gravity,
            int left, int top, int right, int bottom, float weight) {
        // Parameters that are responsible for how the
        // linearlayout or other views are shown.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width_fillParent ? LayoutParams.FILL_PARENT
                : LayoutParams.WRAP_CONTENT, height_fillParent ? LayoutParams.FILL_PARENT : LayoutParams.WRAP_CONTENT);

        params.setMargins(left, top, right, bottom);
        params.gravity = gravity;
        params.weight = weight;

        return params;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    /**
     * Stacks a right-aligned rule, 40% of the screen wide, above the sum text.
     */
    private LinearLayout getSumGroupView(long categorySum) {
        LinearLayout group = new LinearLayout(mContext);
        TextView tv = new TableLine(mContext, true);
        TableLine.setRightAligned(tv);
        tv.setWidth((int) (getScreenWidth() * 0.40));
        group.addView(tv);
        group.setOrientation(LinearLayout.VERTICAL);
        group.addView(getSumTV(categorySum));
        return group;
    }

    /**
     * Sum text at 20sp, red for negative amounts and green for zero or positive ones.
     */
    private TextView getSumTV(long amount) {
        TextView tv = new TextView(mContext);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv.setLayoutParams(MDC.getParams(false, false, Gravity.RIGHT, 0, 0, 0, 5));
        tv.setSingleLine();
        tv.setText(MDC.formatCurrency(amount));
        if (amount < 0) {
            tv.setTextColor(Color.RED);
        } else {
            tv.setTextColor(Color.GREEN);
        }
        return tv;
    }

    private TextView getTitleTV(String title) {
        TextView tv = new TextView(mContext);
        tv.setLayoutParams(MDC.getParams(false, false, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 5));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(title);
        return tv;
    }

    public LinearLayout getView() {
        return ll;
    }

    private void setAverageCategories(CategoryTable averageCat) {
        mAverageCat = averageCat;
    }

    /**
     * Also recomputes mMaxSize from the current width, e.g. 0.9 of 400 gives 360.
     */
    private void setBarPercentage(float percent) {
        mBarPercentage = percent;
        setMaxBarSize((int) (mScreenWidth * percent));
    }

    /**
     * Replaces the data, then restarts the averages from an empty table and an empty date list;
     * with an empty map the averages stay an empty table.
     */
    public final void setCategoryTableMap(HashMap<Calendar, CategoryTable> catTableMap) {
        mCategoryTableMap = catTableMap;

        // fill up the average categories
        setAverageCategories(new CategoryTable());
        setDates(new ArrayList<Calendar>());

        // copy from an arbitrary month entry, if there is any month entry
        if (mCategoryTableMap.values().iterator().hasNext()) {
            // which month's categories to pick doesn't matter, the amounts are reset
            final CategoryTable ct = mCategoryTableMap.values().iterator().next();
            setAverageCategories(new CategoryTable(ct.getCategoryList()));
            getAverageCategories().resetCategoryAmounts();
        }
    }

    /**
     * Ignored during a build. It stores the data but draws nothing until buildViews runs.
     */
    public void setData(HashMap<Calendar, CategoryTable> catsMap, int screenWidth) {
        if (!mWorking) {
            setCategoryTableMap(catsMap);
            setScreenWidth(screenWidth);
        }
    }

    private void setDates(List<Calendar> dates) {
        this.dates = dates;
    }

    private void setMaxBarSize(int size) {
        mMaxSize = size;
    }

    /**
     * Keeps the current percentage, so mMaxSize follows the new width.
     */
    public final void setScreenWidth(int screenWidth) {
        mScreenWidth = screenWidth;
        setMaxBarSize((int) (mScreenWidth * mBarPercentage));
    }
}
