/*
 * The chart is redrawn from state that setData replaces and from a horizontal offset that drag
 * gestures change. setData stores the three lists, computes the scroll limit, then requests layout
 * and a redraw. onMeasure asks for a width based on the point count, and onDraw rebuilds every
 * layer from the stored lists on each pass. Touches reach the GestureDetector through
 * onTouchEvent. onScroll clamps scrollOffset between 0 and maxScroll before invalidating. Every x
 * position in onDraw subtracts scrollOffset, so the line, fill, bars and labels all move together.
 */
package com.pririnia.hudo.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Draws prices as a smoothed line over a filled area, with volume bars and HH:mm time labels
 * beneath. A sideways drag scrolls the content within its limit; the points are fitted to the
 * view's width, so the line stays in view.
 */
public class AreaChartView extends View {
    /**
     * Created once in init and reused by every onDraw, so drawing allocates no paints for these.
     */
    private Paint linePaint, fillPaint, volumePaint, gridPaint, labelPaint;
    private Path path;
    private List<Float> priceData;
    private List<Float> volumeData;
    private List<Long> timestamps;
    private GestureDetector gestureDetector;
    /**
     * Pixels the content is shifted left; onScroll keeps it between 0 and maxScroll.
     */
    private float scrollOffset = 0f;
    /**
     * Upper bound for scrollOffset, set only in setData from the width the view has at that
     * moment.
     */
    private float maxScroll = 0f;
    /**
     * Read only by onMeasure to pad the requested width; onDraw offsets nothing by it.
     */
    private final float marginLeft = 120f;

    public AreaChartView(Context context) {
        super(context);
        init(context);
    }

    public AreaChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        path = new Path();

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.BLUE);
        linePaint.setStrokeWidth(4);
        linePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.parseColor("#8033B5E5"));
        fillPaint.setStyle(Paint.Style.FILL);

        volumePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        volumePaint.setColor(Color.LTGRAY);
        volumePaint.setStyle(Paint.Style.FILL);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.DKGRAY);
        gridPaint.setStrokeWidth(1);
        gridPaint.setStyle(Paint.Style.STROKE);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextSize(32f);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taking the touch-down is what brings the moves that follow it to this view.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, which raises the offset and
                // shifts the content left.
                scrollOffset += distanceX;
                if (scrollOffset < 0) scrollOffset = 0;
                if (scrollOffset > maxScroll) scrollOffset = maxScroll;
                invalidate();
                return true;
            }
        });
    }

    /**
     * Keeps the caller's lists by reference, so later changes to them show at the next draw.
     * Volumes and timestamps may be null, and a null or single-point price list gives a scroll
     * limit of 0.
     */
    public void setData(List<Float> priceData, List<Float> volumeData, List<Long> timestamps) {
        this.priceData = priceData;
        this.volumeData = volumeData;
        this.timestamps = timestamps;

        if (priceData != null && priceData.size() > 1) {
            float spacing = 100f; // px between points
            // onDraw spaces the points min(100, width / gaps) px apart, so the line ends within the
            // view and the limit is 0: 5 points on an 800 px view take 400 px, 21 points take 800.
            maxScroll = Math.max(0, (priceData.size() - 1) * Math.min(spacing, getWidth() / (priceData.size() - 1f)) - getWidth());
        } else {
            maxScroll = 0f;
        }

        requestLayout();
        invalidate();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // An empty or null price list draws nothing, not even the grid.
        if (priceData == null || priceData.size() < 1) return;

        // Prices take the top 65% of the height and volume bars the next 25%; the remaining strip
        // below holds the time labels.
        float chartHeight = getHeight() * 0.65f;
        float volumeHeight = getHeight() * 0.25f;
        float width = getWidth();
        float spacing = 100f;

        // --- Scale price range ---
        float maxPrice = -Float.MAX_VALUE, minPrice = Float.MAX_VALUE;
        for (float p : priceData) {
            if (p > maxPrice) maxPrice = p;
            if (p < minPrice) minPrice = p;
        }
        float priceRange = maxPrice - minPrice;
        // A flat series would divide by zero when scaled. A range of 1 instead puts every point on
        // the bottom line at chartHeight.
        if (priceRange == 0) priceRange = 1;

        // --- Scale volume range dynamically ---
        float maxVolume = 0;
        if (volumeData != null) {
            for (float v : volumeData) {
                if (v > maxVolume) maxVolume = v;
            }
        }
        // Missing or all-zero volumes give a divisor of 1, so every bar falls to the 5 px minimum.
        if (maxVolume == 0) maxVolume = 1;

        // --- Draw grid lines ---
        int gridLines = 5;
        // Draws six lines, 0 through 5, from the top to chartHeight. With prices 100..110 the
        // labels read 110, 108, 106, 104, 102, 100. The top label sits below its line, inside the view.
        for (int i = 0; i <= gridLines; i++) {
            float y = (i * chartHeight / gridLines);
            canvas.drawLine(0, y, width, y, gridPaint);
            float value = maxPrice - (priceRange * i / gridLines);
            canvas.drawText(String.format("%.2f", value), 0, i == 0 ? y + labelPaint.getTextSize() : y - 5f, labelPaint);
        }

        // --- Draw price line & fill ---
        path.reset();
        // With an 800 px view and 11 points, 800 / 10 = 80, so stepX is 80 and the last point
        // lands at x 800.
        float stepX = Math.min(spacing, width / (priceData.size() - 1)); // ensure all points visible
        for (int i = 0; i < priceData.size(); i++) {
            float x = (i * stepX) - scrollOffset;
            // The lowest price maps to chartHeight and the highest to 0. With prices 100..110 and
            // chartHeight 390, price 105 lands at y 195.
            float y = chartHeight - ((priceData.get(i) - minPrice) / priceRange) * chartHeight;

            if (i == 0) path.moveTo(x, y);
            else {
                float prevX = ((i - 1) * stepX) - scrollOffset;
                float prevY = chartHeight - ((priceData.get(i - 1) - minPrice) / priceRange) * chartHeight;
                // Both control points share the midpoint x and take the two end y values, so the
                // curve is flat at each point and turns between them.
                float cx = (prevX + x) / 2f;
                path.cubicTo(cx, prevY, cx, y, x, y);
            }
        }

        // Copied so that closing the fill down to the baseline leaves the line path untouched; the
        // fill is drawn first, and the line is drawn over it.
        Path fillPath = new Path(path);
        fillPath.lineTo((priceData.size() - 1) * stepX - scrollOffset, chartHeight);
        fillPath.lineTo(0 - scrollOffset, chartHeight);
        fillPath.close();
        canvas.drawPath(fillPath, fillPaint);
        canvas.drawPath(path, linePaint);

        // --- Draw volume bars ---
        if (volumeData != null && volumeData.size() == priceData.size()) {
            for (int i = 0; i < volumeData.size(); i++) {
                float x = (i * stepX) - scrollOffset;
                // Bars appear only when there is exactly one volume per price, and their heights
                // scale to the largest volume. With a max of 200 and volumeHeight 150, a volume of
                // 100 gives a 75 px bar, and a zero volume still gets 5 px.
                float barHeight = Math.max((volumeData.get(i) / maxVolume) * volumeHeight, 5f);
                float barWidth = stepX * 0.4f;
                canvas.drawRect(
                        x,
                        chartHeight + volumeHeight - barHeight,
                        x + barWidth,
                        chartHeight + volumeHeight,
                        volumePaint
                );
            }
        }

        // --- Draw X-axis labels ---
        if (timestamps != null) {
            Paint smallLabelPaint = new Paint(labelPaint);
            smallLabelPaint.setTextSize(28f);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            for (int i = 0; i < timestamps.size(); i++) {
                float x = (i * stepX) - scrollOffset;
                // Only time labels are skipped when their x is outside the view; the line and bars
                // are drawn for every point.
                if (x < 0 || x > width) continue;
                String label = sdf.format(new Date(timestamps.get(i)));
                // Shifted 30 px left so the HH:mm text sits roughly centred under its point.
                canvas.drawText(label, x - 30f, chartHeight + volumeHeight + 40f, smallLabelPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 800; // fallback
        if (priceData != null && priceData.size() > 1) {
            float spacing = 150f;
            // Without two or more points the request stays at 800 px. With 5 points it is 150 * 4
            // + 120 + 200 = 920 px, which resolveSize then fits to what the parent allows.
            desiredWidth = (int) ((spacing * (priceData.size() - 1)) + marginLeft + 200); // +200 padding
        }
        int desiredHeight = 600;
        int width = resolveSize(desiredWidth, widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
