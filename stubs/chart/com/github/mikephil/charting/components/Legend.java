/*
 * Stand-in for MPAndroidChart's Legend (JitPack only, unreachable here): the row of colour boxes
 * and labels under a chart, either custom or taken from the data sets.
 */
package com.github.mikephil.charting.components;

/**
 * A chart's legend. Without custom entries the chart shows one entry per data set.
 */
public class Legend extends ComponentBase {

    private int[] mCustomColors;
    private String[] mCustomLabels;

    /**
     * Shows these colours with the labels at the same index instead of the data sets.
     */
    public void setCustom(int[] colors, String[] labels) {
        mCustomColors = colors;
        mCustomLabels = labels;
    }

    public int[] getCustomColors() {
        return mCustomColors;
    }

    public String[] getCustomLabels() {
        return mCustomLabels;
    }
}
