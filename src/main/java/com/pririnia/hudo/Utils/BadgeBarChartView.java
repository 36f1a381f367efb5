/*
 * Draws one bar per price in list order, starting from a 150 px left margin. Badge codes and
 * prices appear above each bar, and dd/MM and HH:mm labels below. setData stores the lists and
 * computes minPrice and maxPrice, which both onMeasure and onDraw read. Drags add their distance
 * to scrollX, and clampScroll bounds it by the content width before each redraw. Each bar's colour
 * depends on the price before it, so the order of prices matters.
 */
package com.pririnia.hudo.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BadgeBarChartView extends View {
    private Paint barPaint, textPaint, axisPaint, gridPaint;
    private List<Float> prices;
    private List<String> badges;
    private List<Long> timestamps;
    private Paint badgePaint;
    /**
     * Set by setData. onDraw divides by their difference, which setData keeps nonzero when every
     * price is equal.
     */
    private float maxPrice = 0, minPrice = 0;
    /**
     * Each bar is 80 px wide with a 50 px gap, a 130 px step along x.
     */
    private float barWidth = 80f, spacing = 50f;
    /**
     * Subtracted from every bar's left edge; clampScroll keeps it between 0 and the amount the
     * content overflows the view.
     */
    private float scrollX = 0;
    private GestureDetector gestureDetector;

    public BadgeBarChartView(Context context) {
        super(context);
        init();
    }
    public BadgeBarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    private void init() {
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(Color.parseColor("#3F51B5"));
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(28f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(Color.RED);
        badgePaint.setTextSize(28f);
        badgePaint.setTextAlign(Paint.Align.CENTER);
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setColor(Color.WHITE);
        axisPaint.setStrokeWidth(3f);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(1f);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the touch-down is what brings the moves that follow it to this view.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollX += distanceX;
                clampScroll();
                invalidate();
                return true;
            }
        });
    }
    private void clampScroll() {
        // Bars start 150 px right of the left edge and each takes 80 + 50 = 130 px. With 10 bars
        // and an 800 px view, scrolling stops at 150 + 1300 - 800 = 650.
        float totalWidth = 150f + (barWidth + spacing) * (prices != null ? prices.size() : 0);
        float maxScroll = Math.max(0, totalWidth - getWidth());
        if (scrollX < 0) scrollX = 0;
        if (scrollX > maxScroll) scrollX = maxScroll;
    }
    public void setData(List<Float> prices, List<String> badges, List<Long> timestamps) {
        this.prices = prices;
        this.badges = badges;
        this.timestamps = timestamps;
        // Null entries are skipped when finding the bounds.
        maxPrice = -Float.MAX_VALUE;
        minPrice = Float.MAX_VALUE;
        if (prices != null) {
            for (Float p : prices) {
                if (p != null) {
                    if (p > maxPrice) maxPrice = p;
                    if (p < minPrice) minPrice = p;
                }
            }
        }
        // Equal bounds, as with one price or identical prices, would divide by zero in onDraw.
        // Raising the max by 1 keeps the scale finite and places those bars at the baseline.
        if (maxPrice == minPrice) {
            maxPrice = maxPrice + 1f;
        }
        requestLayout();
        invalidate();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not consume fall through to the default View handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (prices == null || prices.size() == 0) return;

        float baseWidth = getWidth();
        float baseHeight = getHeight();

        // Axes
        axisPaint.setColor(Color.WHITE);
        axisPaint.setStrokeWidth(3f);

        float paddingLeft = 150f;  // room for price labels
        float paddingBottom = 100f;  // room for time labels

        // The y axis runs from 50 px below the top to 100 px above the bottom, the same span that
        // bar heights are scaled into.
        canvas.drawLine(paddingLeft, 50, paddingLeft, baseHeight - paddingBottom, axisPaint);
        canvas.drawLine(paddingLeft, baseHeight - paddingBottom, baseWidth, baseHeight - paddingBottom, axisPaint);

        // Draw bars, numbers, badges, dates
        for (int i = 0; i < prices.size(); i++) {
            float price = prices.get(i);
            float left = paddingLeft + (i * (barWidth + spacing)) - scrollX;
            float right = left + barWidth;
            // Prices are scaled over baseHeight - 150, so maxPrice reaches y 50 and minPrice sits
            // on the baseline. On a 600 px view with prices 10..20, price 15 tops out at 500 - 0.5
            // * 450 = 275.
            float top = baseHeight - paddingBottom - ((price - minPrice) / (maxPrice - minPrice)) * (baseHeight - 150);
            // The first bar is always red. Each later bar is green when its price is at least the
            // previous one, and red otherwise.
            if (i > 0 && prices.get(i) >= prices.get(i - 1)) {
                barPaint.setColor(Color.parseColor("#4CAF50"));  // Green
            } else {
                barPaint.setColor(Color.parseColor("#F44336"));  // Red
            }
            canvas.drawRect(left, top, right, baseHeight - paddingBottom, barPaint);
            // Badge code above bar
            if (badges != null && badges.size() > i && badges.get(i) != null) {
                badgePaint.setColor(Color.RED);
                canvas.drawText(badges.get(i), left + barWidth / 2, top - 10f, badgePaint);
            }
            // Price number above bar
            textPaint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(price), left + barWidth / 2, top - 40f, textPaint);
            // Y-axis label
            textPaint.setColor(Color.YELLOW);
            // Drawn at a fixed x on the left margin, level with the bar's top, so these labels
            // stay in place while the bars scroll.
            canvas.drawText(String.valueOf(price), paddingLeft - 60f, top + 10f, textPaint);
            // Draw timestamp below bar (only if visible)
            if (timestamps != null && timestamps.size() > i) {
                // Dates and times are drawn only for bars that overlap the area between the y axis
                // and the right edge.
                if (right >= paddingLeft && left <= baseWidth) {
                    long ts = timestamps.get(i);
                    SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM", Locale.getDefault());
                    SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

                    String dateStr = sdfDate.format(new Date(ts));
                    String timeStr = sdfTime.format(new Date(ts));

                    textPaint.setColor(Color.WHITE);
                    canvas.drawText(dateStr, left + barWidth / 2, baseHeight - 70, textPaint);  // date line
                    canvas.drawText(timeStr, left + barWidth / 2, baseHeight - 40, textPaint);  // time line
                }
            }
        }
        // Draw horizontal grid lines
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(1f);
        // One grid line per price, at the same y as that bar's top, so repeated prices draw over
        // the same line.
        for (int i = 0; i < prices.size(); i++) {
            float price = prices.get(i);
            float y = baseHeight - paddingBottom - ((price - minPrice) / (maxPrice - minPrice)) * (baseHeight - 150);
            canvas.drawLine(paddingLeft, y, baseWidth, y, gridPaint);
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 800; // fallback
        if (prices != null && prices.size() > 1) {
            // With 5 prices this is 150 * 4 + 150 + 80 = 830, then 1030 once the extra 200 is
            // added.
            float totalContentWidth = (150f * (prices.size() - 1)) + 150 + barWidth;
            desiredWidth = (int) (totalContentWidth + 200); // + 200px extra space right
        }
        // Height follows the largest price at 0.5 px per unit plus 150, or 0 when maxPrice is not
        // positive.
        int desiredHeight = (int) (maxPrice > 0 ? maxPrice * 0.5f + 150 : 0); // dynamic
        int width = resolveSize(desiredWidth, widthMeasureSpec); // fit the content
        // The requested height is at least a third of the size the parent offers, before
        // resolveSize fits it to the spec.
        int height = resolveSize(Math.max(desiredHeight, MeasureSpec.getSize(heightMeasureSpec) / 3), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
