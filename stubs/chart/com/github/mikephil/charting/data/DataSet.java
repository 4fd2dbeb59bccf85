/*
 * Stand-in for MPAndroidChart's data set base (JitPack only, unreachable here): the entries, the
 * label and the colours that BarDataSet and LineDataSet share.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled list of entries drawn in its colours.
 */
public abstract class DataSet<T extends Entry> {

    private final List<T> mYVals;
    private final String mLabel;
    protected final List<Integer> mColors = new ArrayList<Integer>();

    /**
     * @param yVals the entries, kept as given; null starts an empty list
     */
    protected DataSet(List<T> yVals, String label) {
        mYVals = yVals != null ? yVals : new ArrayList<T>();
        mLabel = label;
        mColors.add(ColorTemplate.getHoloBlue());
    }

    public List<T> getYVals() {
        return mYVals;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * The colour of the entry at index; the colours repeat when there are fewer than entries.
     */
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }
}
