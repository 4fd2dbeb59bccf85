/*
 * Stand-in for MPAndroidChart's ColorTemplate (JitPack only, unreachable here): the holo blue that
 * MeasureAveHR draws its heart-rate line in.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * Colours for charts.
 */
public class ColorTemplate {

    /**
     * Android's holo blue, #33B5E5.
     */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
