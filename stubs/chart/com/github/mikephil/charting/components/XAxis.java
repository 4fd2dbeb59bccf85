/*
 * Stand-in for MPAndroidChart's XAxis (JitPack only, unreachable here): where the x labels go,
 * their grid lines, the space kept between labels and their offset from the chart.
 */
package com.github.mikephil.charting.components;

/**
 * The horizontal axis of a chart; its labels are the chart data's x values.
 */
public class XAxis {

    /**
     * Where the x labels go.
     */
    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.BOTTOM;
    private boolean mDrawGridLines = true;
    private int mSpaceBetweenLabels = 4;
    private float mXOffset = 4f;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    /**
     * @param characters space kept between two drawn labels, in characters; labels that would come
     *                   closer are left out
     */
    public void setSpaceBetweenLabels(int characters) {
        mSpaceBetweenLabels = characters;
    }

    public int getSpaceBetweenLabels() {
        return mSpaceBetweenLabels;
    }

    /**
     * @param offset gap between the chart and its x labels, in dp
     */
    public void setXOffset(float offset) {
        mXOffset = offset;
    }

    public float getXOffset() {
        return mXOffset;
    }
}
