/*
 * Stand-in for MPAndroidChart's BarEntry (JitPack only, unreachable here): one bar's value at an x
 * index.
 */
package com.github.mikephil.charting.data;

/**
 * The value of one bar.
 */
public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
