/*
 * Stand-in for MPAndroidChart's chart data base (JitPack only, unreachable here): the x values and
 * data sets that BarData and LineData share.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The x values (labels of the x axis) and the data sets of a chart.
 */
public abstract class ChartData<T extends DataSet<? extends Entry>> {

    private final List<String> mXVals;
    private final List<T> mDataSets;

    /**
     * Both lists are kept as given.
     */
    protected ChartData(List<String> xVals, List<T> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<T> getDataSets() {
        return mDataSets;
    }
}
