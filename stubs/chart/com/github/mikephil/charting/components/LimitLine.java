/*
 * Stand-in for MPAndroidChart's LimitLine (JitPack only, unreachable here): a labelled horizontal
 * line at a value of a YAxis. DailyGraph reads the lines back by label to get their values.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A horizontal line at limit, drawn across the chart in its line colour with its label.
 */
public class LimitLine {

    private final float mLimit;
    private final String mLabel;
    private int mLineColor = Color.RED;
    private float mTextSize = 10f;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public float getLimit() {
        return mLimit;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }

    /**
     * @param size label text size in dp
     */
    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }
}
