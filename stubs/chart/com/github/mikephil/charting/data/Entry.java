/*
 * Stand-in for MPAndroidChart's Entry (JitPack only, unreachable here): one value of a data set at
 * an x index.
 */
package com.github.mikephil.charting.data;

/**
 * A value and the index of the x value it belongs to.
 */
public class Entry {

    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
