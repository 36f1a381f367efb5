/*
 * Records a chart of prices over time. setChartData stores a price list and a timestamp list, then
 * asks for a new layout and a redraw. onMeasure sizes the view's width from the number of prices.
 * onDraw maps each price into the area right of marginLeft and between chartTop and the x-axis,
 * then draws the axes, max/mid/min labels, three date labels, up/down coloured segments, and a
 * grid line, dot and value label per point.
 */
package com.pririnia.hudo.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SparklineView extends View {

    /**
     * Created once in init and reused on every draw; onDraw changes linePaint's colour for each
     * segment.
     */
    private Paint linePaint, axisPaint, gridPaint, textPaint, pointPaint;
    /**
     * setChartData stores the caller's lists as given, and onDraw reads them on each redraw.
     */
    private List<Float> priceData;
    private List<Long> timeData;

    /**
     * Pixel space kept free below and left of the plot for the time and price labels.
     */
    private final float marginBottom = 120f;
    private final float marginLeft = 120f;
    private final float chartTop = 40f;

    public SparklineView(Context context) {
        super(context);
        init();
    }

    public SparklineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(4f);
        linePaint.setStyle(Paint.Style.STROKE);

        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setStrokeWidth(2f);
        axisPaint.setColor(Color.GRAY);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(Color.LTGRAY);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(26f);
        textPaint.setColor(Color.LTGRAY);

        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(Color.DKGRAY);
    }

    /**
     * requestLayout is needed as well as invalidate, because the width onMeasure wants depends on
     * how many prices there are.
     */
    public void setChartData(List<Float> priceData, List<Long> timeData) {
        this.priceData = priceData;
        this.timeData = timeData;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A single price would make stepX divide by zero, so fewer than two prices draws nothing.
        if (priceData == null || priceData.size() < 2) return;

        // h is the y of the x-axis, not a height: points are placed between chartTop and h.
        float h = getHeight() - marginBottom;
        float w = getWidth() - marginLeft;

        float max = Collections.max(priceData);
        float min = Collections.min(priceData);
        // E.g. a 920 px wide view with 5 prices gives w = 800 and stepX = 200, so points sit at x
        // = 120, 320, …, 920.
        float stepX = w / (priceData.size() - 1);

        // Draw axes
        canvas.drawLine(marginLeft, chartTop, marginLeft, h, axisPaint);  // Y-axis
        canvas.drawLine(marginLeft, h, getWidth(), h, axisPaint);         // X-axis

        // Y-axis labels (max, mid, min)
        Paint yLabelPaint = new Paint(textPaint);
        yLabelPaint.setColor(Color.YELLOW);
        canvas.drawText(String.format(Locale.getDefault(), "%.2f", max), 10f, chartTop + 20f, yLabelPaint);
        // The mid label sits halfway between the top label's row and the axis and shows the
        // average of max and min.
        canvas.drawText(String.format(Locale.getDefault(), "%.2f", (max + min) / 2), 10f, (h + chartTop) / 2, yLabelPaint);
        canvas.drawText(String.format(Locale.getDefault(), "%.2f", min), 10f, h, yLabelPaint);

        // X-axis labels (start, middle, end)
        if (timeData != null && timeData.size() > 1) {
            // The pattern holds a newline, which drawLines splits on, so each label prints the
            // date on one line and the time below it.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM\nHH:mm", Locale.getDefault());
            long startTime = timeData.get(0);
            // The middle label uses index size / 2; with 5 timestamps that is index 2.
            long midTime = timeData.get(timeData.size() / 2);
            long endTime = timeData.get(timeData.size() - 1);

            drawLines(canvas, sdf.format(new Date(startTime)), marginLeft, h + 50f);
            drawLines(canvas, sdf.format(new Date(midTime)), marginLeft + w / 2, h + 50f);
            // The end label is pulled 100 px left so its text fits before the right edge.
            drawLines(canvas, sdf.format(new Date(endTime)), marginLeft + w - 100f, h + 50f);
        }

        // Build sparkline path and point coordinates
        Path path = new Path();
        float[] xCoords = new float[priceData.size()];
        float[] yCoords = new float[priceData.size()];

        for (int i = 0; i < priceData.size(); i++) {
            float x = marginLeft + i * stepX;
            // The price is scaled linearly so that min lands on h and max on chartTop. E.g. min
            // 10, max 20, h 480, chartTop 40: price 15 gives 480 − 0.5 × 440 = 260. If all prices
            // are equal, every point is centred to avoid dividing by zero.
            float y = (max == min) ? (h + chartTop) / 2 : h - ((priceData.get(i) - min) / (max - min)) * (h - chartTop);

            xCoords[i] = x;
            yCoords[i] = y;

            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        // Draw colored segments
        for (int i = 0; i < priceData.size() - 1; i++) {
            float startX = xCoords[i];
            float startY = yCoords[i];
            float endX = xCoords[i + 1];
            float endY = yCoords[i + 1];

            // An unchanged price counts as a rise and is drawn green.
            if (priceData.get(i + 1) >= priceData.get(i)) {
                linePaint.setColor(Color.GREEN);
            } else {
                linePaint.setColor(Color.RED);
            }

            canvas.drawLine(startX, startY, endX, endY, linePaint);
        }

        // This runs after the segments, so grid lines, dots and labels are painted over them.
        for (int i = 0; i < priceData.size(); i++) {
            float x = xCoords[i];
            float y = yCoords[i];
            float price = priceData.get(i);

            // Grid line
            canvas.drawLine(marginLeft, y, getWidth(), y, gridPaint);

            // Point
            canvas.drawCircle(x, y, 6f, pointPaint);

            // Price label
            canvas.drawText(String.format(Locale.getDefault(), "%.2f", price), x - 40f, y - 20f, textPaint);
        }
    }

    /** Draws each line of the text below the one before it. */
    private void drawLines(Canvas canvas, String text, float x, float y) {
        for (String line : text.split("\n")) {
            canvas.drawText(line, x, y, textPaint);
            y += textPaint.getTextSize();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 800;
        if (priceData != null && priceData.size() > 1) {
            // E.g. 6 prices: 120 + 5 × 150 + 200 = 1070 px.
            desiredWidth = (int) (marginLeft + (priceData.size() - 1) * 150f + 200f);
        }

        int desiredHeight = 600;

        // resolveSize lets an exact or at-most size from the parent override the desired size.
        setMeasuredDimension(
                resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec)
        );
    }
}
