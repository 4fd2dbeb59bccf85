/*
 * Stand-in for MPAndroidChart's BarData (JitPack only, unreachable here): x values and bar data sets
 * with their value text size and formatter.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.List;

/**
 * The data of a BarChart.
 */
public class BarData extends ChartData<BarDataSet> {

    private float mValueTextSize = 10f;
    private ValueFormatter mValueFormatter;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        super(xVals, dataSets);
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }
}
