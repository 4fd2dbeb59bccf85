/*
 * Shows one day's heart-rate history as a landscape bar chart: the day comes from the "selTime"
 * intent extra, readings for that day come from RecordIOService, and each bar is the average of
 * the readings that fall into one time slot. onCreate first settles the resting heart rate for
 * that day with recalculateHRrest, then draws three limit lines from it and the account age, then
 * calls plot. plot gathers and averages the readings and hands them to setData, which builds the
 * hour labels and colours each bar by heart-rate-reserve band. The fields HRrest and age are
 * shared by the limit lines and the bar colours, so both must be set before plotting.
 */
package com.brirovan.newcuvt;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LandscapeDailyGraph extends Activity {

    /**
     * Chart view from the layout; the touch listener, plot, setData and the PNG export all work on
     * this one instance.
     */
    private BarChart mChart;

    /**
     * Resting heart rate: first read from preferences, then replaced by the value that
     * recalculateHRrest picks for the selected day.
     */
    private float HRrest;
    private int age;
    /**
     * Any millisecond inside the day to show; only its calendar date is used, after truncating to
     * midnight.
     */
    private long selTime;

    private static String TAG = LandscapeDailyGraph.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landscape_daily_graph);

        // A missing extra gives 0, so the chart shows the day that contains epoch time in the
        // device time zone.
        selTime = getIntent().getLongExtra("selTime", 0);
        Log.d(TAG, "selTime: " + selTime);

        SharedPreferences settings = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
        HRrest = settings.getFloat("HRrest", 0.0f);

        //取得年齡
        try {
            // If the account data or the "age" key is missing, the catch uses 20 so the formulas
            // still get a value.
            age = ConnectionController.AccountData.getInt("age");
        } catch (Exception e) {
            age = 20;
            e.printStackTrace();
        }
        Log.d(TAG, "age = " + age);

        // Midnight of the selected day; here it is only used for the title and as the start of the
        // resting-rate lookup.
        Calendar date = new GregorianCalendar();
        date.setTimeInMillis(selTime);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");

        //update HRrest according to date
        Calendar temp = new GregorianCalendar();
        // recalculateHRrest moves the calendar it receives forward by a day, so it gets this copy
        // and date stays unchanged for the title.
        temp.setTimeInMillis(date.getTimeInMillis());
        recalculateHRrest(temp);

        setTitle(getString(R.string.detail_daily_graph_title) + " " + dateFormat.format(date.getTime()));

        mChart = (BarChart) findViewById(R.id.land_chart);
        mChart.setDescription("");

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setLabelCount(12, false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(10f);
        // The range is fixed at 0 to 220, so averages above 220 fall outside the drawn axis.
        leftAxis.setAxisMaxValue(220f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return Integer.toString(Math.round(value));
            }
        });

        // These limit lines read HRrest and age, so recalculateHRrest must run before this point
        // for the lines to match the chosen day.
        LimitLine staticHRLimitLine = new LimitLine(HRrest, "靜態心跳率");
        staticHRLimitLine.setLineColor(Color.BLUE);
        staticHRLimitLine.setTextSize(DailyGraph.LabelFontSize);
        leftAxis.addLimitLine(staticHRLimitLine);

        float targetExeHR = Formula.getTargetExerciseHR(age, HRrest);
        LimitLine targetExeHRLimitLine = new LimitLine(targetExeHR, "目標運動心跳率");
        targetExeHRLimitLine.setLineColor(Color.GREEN);
        targetExeHRLimitLine.setTextSize(DailyGraph.LabelFontSize);
        leftAxis.addLimitLine(targetExeHRLimitLine);

        float upperLimitExeHR = Formula.getUpperLimitExerciseHR(age, HRrest);
        LimitLine upperLimitExeHRLimitLine = new LimitLine(upperLimitExeHR, "建議運動心跳率上限");
        upperLimitExeHRLimitLine.setLineColor(Color.RED);
        upperLimitExeHRLimitLine.setTextSize(DailyGraph.LabelFontSize);
        leftAxis.addLimitLine(upperLimitExeHRLimitLine);


        mChart.getAxisRight().setEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(0);


        // On finger lift the chart is rebuilt so the label density follows the current scale;
        // returning false leaves the event to the chart's own gesture handling.
        mChart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // When the view's horizontal scale is above 2, gap 2 labels twice as many
                    // bars; otherwise it goes back to one label per hour.
                    if (mChart.getScaleX() > 2) {
                        plot(null, 2);
                    } else {
                        plot(null, 1);
                    }
                }
                return false;
            }
        });

        try {
            age = ConnectionController.AccountData.getInt("age");
        } catch (Exception e) {
            age = 20;
            e.printStackTrace();
        }

        // The legend colours match the three bands that setData assigns, from the lowest band
        // (blue) to the highest (red).
        Legend l = mChart.getLegend();
        l.setCustom(new int[]{Color.BLUE, Color.GREEN, Color.RED},
                new String[]{"未達目標運動心跳率", "已達目標運動心跳率", "超過建議運動心跳率上限"});

        plot(null, 1);
    }

    /**
     * Rebuilds the chart from stored readings each time it is called; the view argument is unused,
     * so callers pass null.
     */
    public void plot(View view, int gap) {
        mChart.clear();

        RecordIOService rios = RecordIOService.instance;

        // The service singleton may not be running yet; in that case the chart is left empty.
        if (rios == null) {
            Log.e(TAG, "RecordIOService.instance==null");
            return;
        }

        Calendar start = new GregorianCalendar();
        start.setTimeInMillis(selTime);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // The window runs from midnight to the next midnight; add works on the calendar, so a day
        // of 23 or 25 hours is still covered as one date.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 1);

        List<Item> itemList = rios.getItemListByStartAndEnd(start.getTimeInMillis(), end.getTimeInMillis());

        // Every bar starts at 0, so time slots with no readings show as empty bars.
        int numberOfBar = DailyGraph.TIME_PER_HOUR * 24;
        double[] barVals = new double[numberOfBar];
        Log.d(TAG, "numberOfBar = " + Integer.toString(numberOfBar));

        // In this branch every slot is 0, so the logged total is always 0.
        if (itemList.size() == 0) {
            Log.d(TAG, "No Data");
            double total = 0;
            for (double barVal : barVals) {
                total += barVal;
            }
            Log.d(TAG, "total:" + total);
        } else {
            // Readings are grouped as runs of consecutive items that map to the same slot. This
            // relies on the list being in time order; if a slot appeared again later, its later
            // average would overwrite the earlier one.
            int currIndex = DailyGraph.convertIndex(start.getTimeInMillis(), end.getTimeInMillis(), itemList.get(0).getDatetime(), numberOfBar);
            int count = 0;
            int tmpTotal = 0;
            for (Item item : itemList) {
                int tmpIndex = DailyGraph.convertIndex(start.getTimeInMillis(), end.getTimeInMillis(), item.getDatetime(), numberOfBar);
                if (tmpIndex != currIndex) {
                    // A slot's average is written when the slot changes; for example, readings 70,
                    // 80 and 90 in one slot give 240 / 3 = 80.
                    barVals[currIndex] = (float) tmpTotal / (float) count;
                    currIndex = tmpIndex;
                    count = 0;
                    tmpTotal = 0;
                }
                count++;
                tmpTotal += item.getHeartbeat();
            }
            // The last run has no following slot change, so it is written here; count is at least
            // 1 because the list is not empty.
            barVals[currIndex] = (float) tmpTotal / (float) count;
        }

        setData(barVals, gap);
    }

    /**
     * Rounds to the given number of decimals; for example, round(1.46, 1) gives scale 10,
     * round(14.6) = 15, and 15 / 10 = 1.5.
     */
    private static double round(double value, int precision) {
        int scale = (int) Math.pow(10, precision);
        return (double) Math.round(value * scale) / scale;
    }

    /**
     * Builds one x label and one coloured entry for each slot, then replaces the chart data and
     * redraws.
     */
    private void setData(double[] inputs, int gap) {

        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < inputs.length; i++) {
            // With gap 1 a label appears every TIME_PER_HOUR slots, on whole hours; with gap 2 it
            // appears every TIME_PER_HOUR / 2 slots, so half hours get labels too.
            if (i % (DailyGraph.TIME_PER_HOUR / gap) == 0) {
                double tmp = round(((double) i) / DailyGraph.TIME_PER_HOUR, 1);
                // Whole hours print as integers such as "3", and other labelled slots print the
                // one-decimal hour such as "3.5"; unlabelled slots get an empty string so the
                // label list stays aligned with the bars.
                if (tmp == (i / DailyGraph.TIME_PER_HOUR))
                    xVals.add(Integer.toString(i / DailyGraph.TIME_PER_HOUR));
                else
                    xVals.add(Double.toString(tmp));
            } else
                xVals.add("");
        }
        // One extra label past the last slot marks the end of the day.
        xVals.add("24");

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        int[] colors = new int[inputs.length];
        int maxHR = Formula.getMaxHR(age);
        float hrr = Formula.getHRR(maxHR, HRrest);


        for (int i = 0; i < inputs.length; i++) {
            yVals1.add(new BarEntry((float) (inputs[i]), i));

            // The reserve fraction picks the colour: above 0.85 is red, above 0.40 green, anything
            // else (including empty bars) blue.
            float HRreserve = Formula.getHRRpercent((float) inputs[i], HRrest, hrr);
            Log.d(TAG, "HRreserve: " + HRreserve);
            if (HRreserve > 0.85f) {
                colors[i] = Color.RED;
            } else if (HRreserve > 0.40f) {
                colors[i] = Color.GREEN;
            } else {
                colors[i] = Color.BLUE;
            }
        }

        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        set1.setBarSpacePercent(35f);

        set1.setColors(colors);

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);
        // Zero-valued bars show no number, so empty slots stay unlabelled; other values are
        // rounded to whole beats.
        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (value == 0)
                    return "";
                return Integer.toString(Math.round(value));
            }
        });

        mChart.setData(data);
        mChart.invalidate();
    }

    /**
     * 把傳進來的日期做ㄧ些校正
     *
     * @param time 想要更新靜態心跳率的日期
     **/
    public void recalculateHRrest(Calendar time) {

        // The calendar passed in is shifted forward one day, so any record made before the end of
        // the selected day counts as valid for it; the caller's object is changed.
        JSONObject result;

        // 日期往後推ㄧ天
        time.set(Calendar.DATE, time.get(Calendar.DATE) + 1);

        // The rest-rate JSON must be loaded before RestHeartRateData is read below.
        ConnectionController.LoadRestHeartRateIfNull();

        // 之前應該有找好api, 回傳JSON, 這裡就拿來做處理
        result = ConnectionController.RestHeartRateData;
        try {
            JSONArray jsonArr = result.getJSONArray("data");

            JSONObject jsonObject2 = (JSONObject) jsonArr.get(0);
            int heartspeed2 = jsonObject2.getInt("heartspeed");
            String recordtime2 = jsonObject2.getString("recordtime");

            Calendar cal2 = new GregorianCalendar();
            SimpleDateFormat form2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
            // The record time has no zone, so "+0000" is appended and the value is read as UTC
            // before being compared with the local-day boundary.
            Date date2 = form2.parse(recordtime2 + "+0000");
            cal2.setTime(date2);

            Log.d(TAG, "recalculateHRrest: " + time.getTimeInMillis() + ":" + cal2.getTimeInMillis() + ":" + heartspeed2);

            // If even the first record is before the cut-off it is used directly; otherwise the
            // loop looks for the first earlier one, and if none is found the last array entry is
            // used.
            if (time.getTimeInMillis() > cal2.getTimeInMillis())
                // 晚近的資料, 比指定日期還早, 所以可以改值
            {
                HRrest = heartspeed2;
            } else {

                // 資料從最近到最遠排列, 找到第一筆比目標日期早的資料就拿來當作當天的值
                for (int i = 1; i < jsonArr.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArr.get(i);
                    int heartspeed = jsonObject.getInt("heartspeed");
                    String recordtime = jsonObject.getString("recordtime");

                    // 把recordtime轉換成Calendar型別方便操作
                    Calendar cal = new GregorianCalendar();
                    SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                    Date date = form.parse(recordtime + "+0000");
                    cal.setTime(date);

                    Log.d(TAG, "recalculateHRrest: " + time.getTimeInMillis() + ":" + cal.getTimeInMillis() + ":" + heartspeed);

                    if (time.getTimeInMillis() > cal.getTimeInMillis()) {
                        HRrest = heartspeed;
                        return;
                    }
                }

                // 如果迴圈裏面沒有發生改值, 就會直接執行到這裡
                // 這裡是改用最遠的日期來取值
                jsonObject2 = (JSONObject) jsonArr.get(jsonArr.length() - 1);
                HRrest = jsonObject2.getInt("heartspeed");

            }


        } catch (Exception e) {
            // Any failure, such as missing data, an empty array or an unparseable time, restores
            // the value stored in preferences.
            e.printStackTrace();
            SharedPreferences settings = this.getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
            HRrest = settings.getFloat("HRrest", 0.0f);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_landscape_daily_graph, menu);
        // Enables the up arrow so the home item below can close this screen.
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The chart image is written to the root of external storage under a fixed name, so
            // each save replaces the previous file; failures are only logged.
            case R.id.action_settings: {
                // 把圖表存成 PNG 並通知媒體掃描
                Bitmap b = mChart.getChartBitmap();
                Log.d(TAG, "b.width: " + b.getWidth() + "b.height: " + b.getHeight());
                final String filename = "graph.png";
                File sd = Environment.getExternalStorageDirectory();
                File dest = new File(sd, filename);

                try (FileOutputStream out = new FileOutputStream(dest)) {

                    b.compress(Bitmap.CompressFormat.PNG, 100, out);

                    out.flush();
                    out.close();

                    // The media scan broadcast lets gallery apps see the new image without waiting
                    // for a rescan.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));


                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            case android.R.id.home: {
                // Up navigation just closes this activity and returns to the previous screen.
                finish();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
