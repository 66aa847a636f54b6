/*
 * Holds one category's settings (name, colour, sign, budget and alarm values, visibility flags)
 * together with running totals that callers build up for each category. addAmount adds to the
 * total and raises a count, getAverageAmount divides the total by that count, and resetAmount
 * zeroes both so a new pass can start. The percentage, occurrence and row fields are only stored
 * here for callers to set and read. clone gives a field-by-field copy whose totals can change
 * without touching the source.
 */
package com.dalrevio.moneydroid.beans;

public class MDCategory implements Cloneable{
    private String name = "";
    private float percentage = 0;
    private float relativePercentage = 0;
    private int color = 0;
    private long amount = 0;
    private int id = -1;
    private boolean hidden = false;
    private boolean showPrediction = false;
    /**
     * Backs isDisplayed, setFiltered and toggleDisplayed. It starts true, so a category built
     * without the seven-argument constructor counts as displayed.
     */
    private boolean filtered = true;
    private int occurrence = 0;
    private int rowNumber = -1;
    private int defaultSign = -1;
    private int budget = -1;
    private int alarm = -1;
    /**
     * Starts at one here, but resetAmount sets it to zero, so the count equals the number of
     * addAmount calls only after a reset.
     */
    private int amountsAdded = 1; //number of added amounts, used for the average calculation

    public MDCategory() {

    }

    public MDCategory(int id, String name, int color, boolean showPrediction, int defaultSign) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.showPrediction = showPrediction;
        this.defaultSign = defaultSign;
    }

    /**
     * Runs the five-argument constructor first, then maps removed onto hidden and displayed onto
     * filtered.
     */
    public MDCategory(int id, String name, int color, boolean removed, boolean showPrediction, int defaultSign, boolean displayed) {
        this(id, name, color, showPrediction, defaultSign);
        this.hidden = removed;
        this.filtered = displayed;
    }

    public void toggleDisplayed() {
        this.filtered = !this.filtered;
    }

    /**
     * Shallow copy through Object.clone: every primitive field is duplicated and name points to
     * the same immutable String. Because the class implements Cloneable, the catch branch is not
     * reached and the copy, not null, is returned.
     */
    @Override
    public Object clone()
    {
        Object clone = null;
        try
        {
            clone = super.clone();
        } catch (CloneNotSupportedException e)
        {
           // cannot happen, the class is Cloneable
        }
        return clone;
    }

    public int getAlarm() {
        return alarm;
    }

    public int getBudget() {
        return budget;
    }

    public int getDefaultSign() {
        return defaultSign;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isShowPrediction() {
        return showPrediction;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public boolean isDisplayed() {
        return filtered;
    }

    public int getOccurrence() {
        return occurrence;
    }

    public void setOccurrence(int occurrence) {
        this.occurrence = occurrence;
    }

    public void addOccurrence(int i) {
        occurrence = occurrence + i;
    }

    public void addAmount(long amount) {
        this.amount = this.amount + amount;
        // Every call raises the count read by getAverageAmount, even for a zero amount.
        this.setAmountsAdded(this.getAmountsAdded() + 1);
    }

    /**
     * Clears only the sum and its count; occurrence, percentages and flags keep their values.
     */
    public void resetAmount() {
        this.amount = 0;
        this.amountsAdded = 0;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public long getAmount() {
        return amount;
    }

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float precentage) {
        this.percentage = precentage;
    }

    public float getRelativePercentage() {
        return relativePercentage;
    }

    public void setRelativePercentage(float relativePercentage) {
        this.relativePercentage = relativePercentage;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHidden(boolean hide) {
        this.hidden = hide;
    }

    public void setFiltered(boolean filter) {
        this.filtered = filter;
    }

    public void setShowPrediction(boolean showPrediction) {
        this.showPrediction = showPrediction;
    }

    public int getAmountsAdded() {
        return amountsAdded;
    }

    public void setAmountsAdded(int amountsAdded) {
        this.amountsAdded = amountsAdded;
    }

    /**
     * Average of the amounts added since the last reset, rounded half up for both signs.
     * For example, 351 over 2 adds gives 176 and -351 over 2 gives -175. With a zero total and
     * zero count, 0.0/0 is NaN, which rounds to 0.
     */
    public long getAverageAmount() {
        return Math.round((double) amount / getAmountsAdded());
    }

    public void setBudget(int budget) {
        this.budget = budget;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public void setDefaultSign(int defaultSign) {
        this.defaultSign = defaultSign;
    }
}
