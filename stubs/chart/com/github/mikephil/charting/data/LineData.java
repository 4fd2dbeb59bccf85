/*
 * Stand-in for MPAndroidChart's LineData (JitPack only, unreachable here): x values and line data
 * sets that grow as MeasureAveHR adds readings.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * The data of a LineChart, starting empty.
 */
public class LineData extends ChartData<LineDataSet> {

    public LineData() {
        super(new ArrayList<String>(), new ArrayList<LineDataSet>());
    }

    /**
     * The data set at index, or null when there is none.
     */
    public LineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= getDataSets().size())
            return null;
        return getDataSets().get(index);
    }

    public void addDataSet(LineDataSet set) {
        getDataSets().add(set);
    }

    public void addXValue(String xVal) {
        getXVals().add(xVal);
    }

    /**
     * Adds e to the data set at dataSetIndex.
     */
    public void addEntry(Entry e, int dataSetIndex) {
        getDataSets().get(dataSetIndex).addEntry(e);
    }
}
