/*
 * Stand-in for MPAndroidChart's chart base (JitPack only, unreachable here): the View that BarChart
 * and LineChart share. It keeps the data, axes, legend and settings the app gives it, and draws the
 * left axis labels, x labels, limit lines, legend and description around the data that each chart
 * draws in drawData.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * A chart of x values and data sets of entries, plotted against the left axis.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    private T mData;
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final XAxis mXAxis = new XAxis();
    private final Legend mLegend = new Legend();
    private String mDescription = "";
    private String mNoDataText = "No chart data";
    private boolean mTouchEnabled = true;
    private boolean mPinchZoom;
    private boolean mDoubleTapToZoom = true;
    private boolean mDragEnabled = true;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;

    /** Range of the data, set by notifyDataSetChanged. */
    private float mDataMin;
    private float mDataMax;
    private int mXCount = 1;

    /** Where the data goes and the axis range it spans, set by onDraw. */
    private final RectF mContent = new RectF();
    private float mAxisMin;
    private float mAxisRange = 1f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;

    public Chart(Context context) {
        super(context);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    /**
     * Shows data, working out its range.
     */
    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /**
     * Removes the data; the chart shows its no-data text.
     */
    public void clear() {
        mData = null;
        invalidate();
    }

    /**
     * Works out the range of the data again after entries or x values were added to it.
     */
    public void notifyDataSetChanged() {
        if (mData == null)
            return;
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        int xCount = mData.getXVals().size();
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            for (Entry e : set.getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
                xCount = Math.max(xCount, e.getXIndex() + 1);
            }
        }
        mDataMin = min <= max ? min : 0f;
        mDataMax = min <= max ? max : 0f;
        mXCount = Math.max(xCount, 1);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * Text drawn at the bottom right; none when empty.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Text drawn in the middle while the chart has no data.
     */
    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    /**
     * When false the chart takes no touches at all, so no click reaches it.
     */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoom = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    /**
     * The chart as it shows now, drawn on white at the view's size.
     */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mTouchEnabled && super.onTouchEvent(event);
    }

    /**
     * Draws the data sets' entries inside the content area, using xPos and yPos.
     */
    protected abstract void drawData(Canvas canvas, Paint paint);

    /** Width of one x value's slot. */
    protected float getSlotWidth() {
        return mContent.width() / mXCount;
    }

    /** Centre of the slot of x index. */
    protected float xPos(int xIndex) {
        return mContent.left + (xIndex + 0.5f) * getSlotWidth();
    }

    /** Height of value on the left axis. */
    protected float yPos(float value) {
        return mContent.bottom - (value - mAxisMin) / mAxisRange * mContent.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 8 * mDensity;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setTextSize(10 * mDensity);
        mPaint.setColor(Color.BLACK);
        if (mData == null) {
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float textHeight = mPaint.getTextSize();

        // Axis range and labels.
        mAxisMin = mAxisLeft.getAxisMinimum(mDataMin);
        float max = mAxisLeft.getAxisMaximum(mAxisMin, mDataMax);
        mAxisRange = max > mAxisMin ? max - mAxisMin : 1f;
        int labelCount = mAxisLeft.getLabelCount();
        String[] yLabels = new String[labelCount];
        float labelWidth = 0;
        for (int i = 0; i < labelCount; i++) {
            yLabels[i] = mAxisLeft.getFormattedLabel(mAxisMin + mAxisRange * i / (labelCount - 1));
            labelWidth = Math.max(labelWidth, mPaint.measureText(yLabels[i]));
        }

        // Legend entries: the custom ones, or one per data set.
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        int[] legendColors = mLegend.getCustomColors();
        String[] legendLabels = mLegend.getCustomLabels();
        if (legendColors == null) {
            legendColors = new int[sets.size()];
            legendLabels = new String[sets.size()];
            for (int i = 0; i < sets.size(); i++) {
                legendColors[i] = sets.get(i).getColor(0);
                legendLabels[i] = sets.get(i).getLabel();
            }
        }
        boolean drawLegend = mLegend.isEnabled() && legendColors.length > 0;

        mContent.set(pad + (mAxisLeft.isEnabled() ? labelWidth + pad / 2 : 0), pad + textHeight,
                getWidth() - pad,
                getHeight() - pad - textHeight - mXAxis.getXOffset() * mDensity - (drawLegend ? textHeight * 1.5f : 0));

        // Left axis: line and labels.
        if (mAxisLeft.isEnabled()) {
            canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mPaint);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < labelCount; i++) {
                float y = yPos(mAxisMin + mAxisRange * i / (labelCount - 1));
                canvas.drawText(yLabels[i], mContent.left - pad / 2, y + textHeight / 3, mPaint);
            }
        }

        // X axis: line, labels that keep their space apart, and their grid lines.
        canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mPaint);
        mPaint.setTextAlign(Paint.Align.CENTER);
        float space = mXAxis.getSpaceBetweenLabels() * mPaint.measureText("0");
        float lastRight = -Float.MAX_VALUE;
        List<String> xVals = mData.getXVals();
        for (int i = 0; i < xVals.size(); i++) {
            String label = xVals.get(i);
            float x = xPos(i);
            float half = mPaint.measureText(label) / 2;
            if (label.trim().isEmpty() || x - half < lastRight + space)
                continue;
            canvas.drawText(label, x, mContent.bottom + mXAxis.getXOffset() * mDensity + textHeight, mPaint);
            lastRight = x + half;
            if (mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.LTGRAY);
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
                mPaint.setColor(Color.BLACK);
            }
        }

        canvas.save();
        canvas.clipRect(mContent);
        drawData(canvas, mPaint);
        canvas.restore();

        // Limit lines in their colours, labelled at the right end.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            float y = yPos(line.getLimit());
            mPaint.setColor(line.getLineColor());
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            mPaint.setTextSize(line.getTextSize() * mDensity);
            canvas.drawText(line.getLabel(), mContent.right - 2 * mDensity, y - 2 * mDensity, mPaint);
        }
        mPaint.setTextSize(textHeight);

        // Legend along the bottom left: a box in each colour and its label.
        mPaint.setTextAlign(Paint.Align.LEFT);
        if (drawLegend) {
            float x = pad;
            float y = getHeight() - pad;
            for (int i = 0; i < legendColors.length; i++) {
                mPaint.setColor(legendColors[i]);
                canvas.drawRect(x, y - textHeight * 0.8f, x + textHeight * 0.8f, y, mPaint);
                x += textHeight;
                mPaint.setColor(Color.BLACK);
                canvas.drawText(legendLabels[i], x, y, mPaint);
                x += mPaint.measureText(legendLabels[i]) + pad;
            }
        }

        if (!mDescription.isEmpty()) {
            mPaint.setColor(Color.BLACK);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - pad, getHeight() - pad, mPaint);
        }
    }
}
