/*
 * Draws a pie chart of categories as a fixed-size view: each category's stored percentage becomes
 * a filled wedge in its color, laid out clockwise from 90 degrees. onMeasure reports the diameter
 * for both width and height, and arcRect is a square of that size at the view's origin.
 * calcPercentage derives the percentages from the absolute amounts; with no categories the chart
 * is a full light-gray circle.
 */
package com.dalrevio.moneydroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalrevio.moneydroid.beans.MDCategory;

import java.util.Collections;
import java.util.List;

public class PieChartView extends View {
    private static final String tag = "PieChartView";
    private Paint piePaint = new Paint();
    private List<MDCategory> categories = Collections.emptyList(); /* categories in this chart */
    /**
     * Sum of absolute amounts; calcPercentage adds to it without clearing it first.
     */
    private int totalAmount = 0; /* sum of all amounts from all categories */
    private int mDiameter = 200; /* Diameter of the pie chart */
    private RectF arcRect = new RectF(0, 0, mDiameter, mDiameter); /* Rectangle */
    /**
     * Degrees clockwise from the 3 o'clock direction, as Canvas.drawArc measures them, so 90
     * starts at the bottom.
     */
    private float startAngle = 90; /* Where to start drawing the arc */

    /**
     * Used when inflated from XML; it draws the gray circle at the default 200 diameter until
     * setData supplies categories.
     */
    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChartView(Context context, List<MDCategory> piePieces, int diameter) {
        super(context);
        categories = piePieces;
        mDiameter = diameter;
        piePaint.setStyle(Paint.Style.FILL);
        piePaint.setAntiAlias(true);
        arcRect = new RectF(0, 0, diameter, diameter);
        invalidate();
    }

    /**
     * E.g. amounts 30 and -10 add 40 to the total and give percentages 0.75 and 0.25; the int cast
     * truncates the running sum.
     */
    private void calcPercentage() {

        final int length = categories.size();

        int i = 0;
        for (; i < length; i++) {
            setTotalAmount((int) (getTotalAmount() + Math.abs(categories.get(i).getAmount())));
        }

        for (i = 0; i < length; i++) {
            categories.get(i).setPercentage(Math.abs((float) categories.get(i).getAmount() / getTotalAmount()));
        }
    }

    public RectF getArcRect() {
        return arcRect;
    }

    public List<MDCategory> getCategories() {
        return categories;
    }

    public int getDiameter() {
        return mDiameter;
    }

    public Paint getPiePaint() {
        return piePaint;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float lastAngle = getStartAngle();
        float currentAngle = 0;

        if (categories != null && !categories.isEmpty()) {
            for (int i = 0; i < getCategories().size(); i++) {
                piePaint.setColor(categories.get(i).getColor());
                // A percentage of 0.75 sweeps 270 degrees, and each wedge starts where the
                // previous one ended.
                currentAngle = categories.get(i).getPercentage() * 360;

                // useCenter true closes each arc through the center, so it fills as a wedge.
                canvas.drawArc(getArcRect(), lastAngle, currentAngle, true, getPiePaint());
                piePaint.setColor(Color.LTGRAY);
                lastAngle += currentAngle;
            }
        } else {
            piePaint.setColor(Color.LTGRAY);
            canvas.drawArc(arcRect, 0, 360, true, piePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always asks for a diameter-sized square.
        this.setMeasuredDimension(mDiameter, mDiameter);
    }

    public void setArcRect(RectF arcRect) {
        this.arcRect = arcRect;
    }

    public void setCategories(List<MDCategory> cats) {
        categories = cats;
    }

    /**
     * Same setup as the list constructor, for views created from XML; it calls invalidate to
     * redraw but not requestLayout.
     */
    public void setData(Context context, List<MDCategory> piePieces, int diameter) {
        categories = piePieces;
        mDiameter = diameter;
        piePaint.setStyle(Paint.Style.FILL);
        piePaint.setAntiAlias(true);
        arcRect = new RectF(0, 0, diameter, diameter);
        invalidate();
    }

    public void setDiameter(int diameter) {
        mDiameter = diameter;
    }

    public void setPiePaint(Paint piePaint) {
        this.piePaint = piePaint;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }
}
