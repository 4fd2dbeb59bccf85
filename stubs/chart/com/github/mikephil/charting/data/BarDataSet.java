/*
 * Stand-in for MPAndroidChart's BarDataSet (JitPack only, unreachable here): bars with a colour each
 * and the space between them.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The bars of a BarChart.
 */
public class BarDataSet extends DataSet<BarEntry> {

    private float mBarSpace = 0.15f;

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    /**
     * @param percent part of each bar's slot left empty, in percent
     */
    public void setBarSpacePercent(float percent) {
        mBarSpace = percent / 100f;
    }

    /**
     * Part of each bar's slot left empty, from 0 to 1.
     */
    public float getBarSpace() {
        return mBarSpace;
    }

    /**
     * One colour per bar, in entry order.
     */
    public void setColors(int[] colors) {
        mColors.clear();
        for (int color : colors)
            mColors.add(color);
    }
}
