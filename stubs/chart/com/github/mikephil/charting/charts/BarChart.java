/*
 * Stand-in for MPAndroidChart's BarChart (JitPack only, unreachable here): a View that draws each
 * BarDataSet's entries as bars in the set's colours, with the axes and limit lines of Chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * A bar per entry, from 0 to its value, in its slot of the x axis.
 */
public class BarChart extends Chart<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, Paint paint) {
        float slot = getSlotWidth();
        float base = yPos(0f);
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : getData().getDataSets()) {
            float half = slot * (1f - set.getBarSpace()) / 2;
            List<BarEntry> entries = set.getYVals();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float x = xPos(e.getXIndex());
                float y = yPos(e.getVal());
                paint.setColor(set.getColor(i));
                canvas.drawRect(x - half, Math.min(y, base), x + half, Math.max(y, base), paint);
            }
        }
    }
}
