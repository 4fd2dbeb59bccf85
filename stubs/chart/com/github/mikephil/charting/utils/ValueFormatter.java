/*
 * Stand-in for MPAndroidChart's ValueFormatter (JitPack only, unreachable here): turns a value into
 * the text a chart shows for it.
 */
package com.github.mikephil.charting.utils;

/**
 * Formats a value of an axis or a data set into its label.
 */
public interface ValueFormatter {

    String getFormattedValue(float value);
}
