/*
 * Stand-in for MPAndroidChart's YAxis (JitPack only, unreachable here): the value axis with its
 * range, label count, label formatter and limit lines.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vertical axis of a chart. Without a set minimum or maximum the range follows the data, with
 * spaceTop percent of the range added above the highest value.
 */
public class YAxis extends ComponentBase {

    /**
     * Where the axis labels go.
     */
    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    /**
     * The axis a data set is plotted against.
     */
    public enum AxisDependency {
        LEFT
    }

    private final List<LimitLine> mLimitLines = new ArrayList<LimitLine>();
    private int mLabelCount = 6;
    private boolean mForceLabels;
    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    private float mSpaceTop = 10f;
    private Float mAxisMax;
    private Float mAxisMin;
    private ValueFormatter mValueFormatter;

    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setPosition(YAxisLabelPosition position) {
        mPosition = position;
    }

    /**
     * @param percent space above the highest value, in percent of the range
     */
    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public void setAxisMaxValue(float max) {
        mAxisMax = max;
    }

    public void setAxisMinValue(float min) {
        mAxisMin = min;
    }

    /**
     * The set minimum, or else the lower of 0 and the data's minimum.
     */
    public float getAxisMinimum(float dataMin) {
        return mAxisMin != null ? mAxisMin : Math.min(0f, dataMin);
    }

    /**
     * The set maximum, or else the data's maximum plus spaceTop percent of the range from min.
     */
    public float getAxisMaximum(float min, float dataMax) {
        return mAxisMax != null ? mAxisMax : dataMax + (dataMax - min) * mSpaceTop / 100f;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * The label text of value, through the formatter when one is set.
     */
    public String getFormattedLabel(float value) {
        return mValueFormatter != null ? mValueFormatter.getFormattedValue(value) : String.valueOf(value);
    }

    public void addLimitLine(LimitLine line) {
        mLimitLines.add(line);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }
}
