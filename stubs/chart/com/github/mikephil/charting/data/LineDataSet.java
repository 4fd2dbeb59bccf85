/*
 * Stand-in for MPAndroidChart's LineDataSet (JitPack only, unreachable here): a line through
 * entries, with the look MeasureAveHR gives it.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

/**
 * The points of a LineChart, joined by a line and marked with circles.
 */
public class LineDataSet extends DataSet<Entry> {

    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private int mCircleColor = Color.GRAY;
    private float mLineWidth = 1f;
    private float mCircleSize = 2f;
    private int mFillAlpha = 85;
    private int mFillColor = Color.GRAY;
    private int mHighLightColor = Color.GRAY;
    private int mValueTextColor = Color.BLACK;
    private float mValueTextSize = 10f;
    private boolean mDrawValues = true;

    /**
     * @param yVals the entries, kept as given; null starts an empty list
     */
    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void addEntry(Entry e) {
        getYVals().add(e);
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    /**
     * @param width in dp
     */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    /**
     * @param size circle radius in dp
     */
    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    public float getCircleSize() {
        return mCircleSize;
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }
}
