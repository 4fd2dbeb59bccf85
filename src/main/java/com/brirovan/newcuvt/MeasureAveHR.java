/*
 * Runs a timed resting heart-rate measurement. Heart-rate readings arrive as broadcasts and are
 * plotted against the seconds since the start. Once a reading arrives past the five-minute limit,
 * the recording ends and the nonzero readings are averaged. The rounded average is shown, used for
 * the target and upper exercise rates, and uploaded. The static StartTime is the shared state: -1
 * means idle, and any other value is the start instant in milliseconds; the button, back key,
 * timer and broadcast handling all branch on it. On creation the stored rest rate is shown from
 * preferences while a download refreshes it behind a progress dialog, and the upload reports back
 * through UploadSuccess or UploadFail.
 */
package com.brirovan.newcuvt;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MeasureAveHR extends Activity {

    private LineChart mGraph;

    private Button RecordButton;

    private TextView mTimerLabel;

    private TextView lateRecordLabel;

    private TextView mExtraDataLabel;

    private TextView cantStartLabel;

    /**
     * Static, so it belongs to the class rather than to one activity object; -1 marks no recording
     * in progress, and every start, stop and incoming reading checks it.
     */
    private static long StartTime = -1;

    /**
     * Fires once a second during a recording to refresh the elapsed-time label; it is cancelled on
     * stop and on destroy.
     */
    private Timer timer;

    private LinearLayout reminderLayout;

    /**
     * The stop-confirmation dialog, kept so closeDialog can dismiss it when the activity is
     * destroyed.
     */
    AlertDialog dialog;

    /**
     * Created by DownloadProgressStart in onCreate and cancelled by DownloadProgressEnd.
     */
    private AlertDialog mDownloadProgress;

    private AlertDialog mUploadProgress;

    /**
     * Recording length in milliseconds: 5 * 60 * 1000 = 300000, which is five minutes.
     */
    private final long timeout = 5*60*1000;

    private ScrollView reminderScrollView;

    private AlertDialog mRetryDialog;

    /**
     * Set in onCreate so other classes can reach the running activity.
     */
    public static MeasureAveHR instance;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeDialog();
        mDownloadProgress.dismiss();
        if (mUploadProgress != null)
            mUploadProgress.dismiss();
        if (mRetryDialog != null)
            mRetryDialog.dismiss();
        if (timer != null)
            timer.cancel();

        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            // Receiver was never registered
        }
    }

    @Override
    public void onBackPressed() {
        // While recording, back asks for confirmation and closes the activity only if the user
        // chooses to stop; when idle it behaves normally.
        if (StartTime != -1){
            ShowDialog(true);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MeasureAveHR.instance = this;
        setContentView(R.layout.activity_measure_ave_hr);

// Set the toolbar title
        setTitle(getString(R.string.measure_ave_hr_title));

// Dealing with fields
        RecordButton = (Button) findViewById(R.id.recordButton);
        cantStartLabel = (TextView) findViewById(R.id.measure_ave_cant_start);

        // Readings are received from here on, but displayData ignores them until a recording
        // starts.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        // Drawing Graph
        mGraph = (LineChart) findViewById(R.id.hr_rest_chart);
        mGraph.setDescription("");

        YAxis leftAxis = mGraph.getAxisLeft();
        // Twelve labels over the fixed range; false lets the chart place them rather than forcing
        // exactly that count.
        leftAxis.setLabelCount(12, false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(10f);
        // A fixed 0 to 220 scale keeps the plot from rescaling as readings arrive.
        leftAxis.setAxisMaxValue(220f);
        leftAxis.setAxisMinValue(0f);

        // Setting Y-Label value
        ValueFormatter yAxisFormatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Axis labels show whole numbers only, so 18.33 becomes 18.
                int roundVar = Math.round(value);
                String st = Integer.toString(roundVar);
                return st;
            }
        };
        leftAxis.setValueFormatter(yAxisFormatter);

        YAxis rightAxis = mGraph.getAxisRight();
        rightAxis.setEnabled(false);

        // Timer Label
        mTimerLabel = (TextView) findViewById(R.id.timerLabel);
        lateRecordLabel = (TextView) findViewById(R.id.lastRecordLabel);
        mExtraDataLabel = (TextView) findViewById(R.id.extra_data);

        // Setting the x-axis value
        XAxis xAxis = mGraph.getXAxis();
        xAxis.setXOffset(0);

        // Disable pinch zoom and touch gestures
        mGraph.setPinchZoom(false);

        // The chart is display only; with touch off it cannot be dragged or highlighted.
        mGraph.setTouchEnabled(false);
        String htmlString = getString(R.string.measure_ave_hr_reminder_title);

        // Getting reminder title
        TextView reminderTitle = (TextView)findViewById(R.id.reminderTitle);


        // The reminder title string is rendered through Html.fromHtml, so markup in it is applied
        // rather than shown as text.
        reminderTitle.setText(Html.fromHtml(htmlString));


        // Must run after the three labels are looked up above, since setDisplay writes to them.
        setDisplay();

        reminderLayout = (LinearLayout)findViewById(R.id.reminderLayout);

        reminderScrollView = (ScrollView)findViewById(R.id.reminderScrollView);

        // Keep the scrollbar always visible
        reminderScrollView.setScrollbarFadingEnabled(false);

        // Loading Personal Rest Heart Rate
        new DownloadRestHeart(getApplicationContext()).execute("");
        // This dialog is cancelled by setLatestHeartRestRate or downloadError.
        DownloadProgressStart();

        if (getIntent().hasExtra("no_bluetooth")){
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // when the notice appears.
            RecordButton.setVisibility(View.INVISIBLE);
            cantStartLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the stored rest rate from preferences, where 0 means none is saved. When one exists,
     * it shows the rounded value (a stored 71.6 shows as 72), its time string, and the target and
     * upper exercise rates derived from it and the account age.
     */
    private void setDisplay(){
        SharedPreferences settings = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
        float aveHR = settings.getFloat("HRrest", 0);
        String HRRestLatest = settings.getString("HRRestLatest", "");
        if (aveHR != 0){

            int tmp = Math.round(aveHR);

            mTimerLabel.setText(getString(R.string.measure_ave_hr_measure_record) + tmp);
            lateRecordLabel.setText(getString(R.string.measure_ave_hr_measure_time) + HRRestLatest + ")");

            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
            float HRrest = sharedPref.getFloat("HRrest", 0);
            int age;
            try {
                age = ConnectionController.AccountData.getInt("age");
            }
            catch(Exception e){
                // Falls back to age 20 when the account age cannot be read, so the exercise rates
                // can still be shown.
                age = 20;
                e.printStackTrace();
            }
            mExtraDataLabel.setVisibility(View.VISIBLE);

            mExtraDataLabel.setText(getString(R.string.measure_ave_hr_target_hr) + Math.round(Formula.getTargetExerciseHR(age, HRrest)) + getString(R.string.measure_ave_hr_upper_suggest_hr) + Math.round(Formula.getUpperLimitExerciseHR(age, HRrest)));
        }
        else{
            mTimerLabel.setText(R.string.measure_ave_hr_no_record);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Enable home/up navigation
        ActionBar actionBar = getActionBar();
        // No menu items are inflated; this hook only turns on the up arrow, which
        // onOptionsItemSelected routes to onBackPressed.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        boolean returnValue = false;

        switch(id){
            case android.R.id.home:
                // Up goes through onBackPressed, so a running recording still needs confirmation.
                onBackPressed();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);

        }
        return returnValue;
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with this action reach the receiver.
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and displayData may touch
     * views directly.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                displayData(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };

    /**
     * Takes a View so it can serve as the record button's click handler. It hides the reminder and
     * shows the chart, then starts a recording when idle or asks whether to stop the one in
     * progress.
     */
    public void RecordButtonDown(View v){

        reminderLayout.setVisibility(View.GONE);
        reminderScrollView.setVisibility(View.GONE);
        mGraph.setVisibility(View.VISIBLE);

        if (StartTime == -1) {
            StartRecord();
        }
        else {
            ShowDialog(false);
        }
        // Hidden in both cases; CalculateAverage shows it again with the new values.
        mExtraDataLabel.setVisibility(View.GONE);
    }

    /**
     * Continue only closes the dialog and leaves the timer running. Stop ends the recording
     * without averaging or uploading, empties the chart and restores the reminder. It also closes
     * the activity when shouldFinish is true, as it is for the back key.
     */
    private void ShowDialog(final boolean shouldFinish)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.measure_ave_hr_stop_record_dialog_title)
                .setMessage(R.string.measure_ave_hr_stop_record_dialog_message);

        builder.setPositiveButton(R.string.continue_measure, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        builder.setNegativeButton(R.string.stop_measure, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                EndRecord();
                mGraph.clear();
                reminderLayout.setVisibility(View.VISIBLE);
                reminderScrollView.setVisibility(View.VISIBLE);
                mGraph.setVisibility(View.GONE);
                if (shouldFinish)
                    MeasureAveHR.this.finish();
            }
        });
        // Kept in the field so onDestroy can dismiss it.
        dialog = builder.create();
        dialog.show();
    }

    private void closeDialog(){
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Formats a duration as minutes and seconds; past an hour the minutes wrap, so 3661000 ms
     * gives 01:01.
     */
    public static String getDateFromMillis(long d) {
        SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.getDefault());
        // An elapsed time, not a clock time: no zone offset may shift it.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(d));
    }

    /**
     * Records the start instant and empties the chart, then shows the full limit as 05:00 until
     * the first tick replaces it with the elapsed time.
     */
    private void StartRecord()
    {

        Calendar now = new GregorianCalendar();
        StartTime = now.getTimeInMillis();

        mGraph.clear();

        mTimerLabel.setText(getDateFromMillis(timeout));

        RecordButton.setText(R.string.stop_btn);

        this.lateRecordLabel.setVisibility(View.GONE);

        timer = new Timer();
        // Timer runs its tasks on a background thread, so the label update is posted to the UI
        // thread; the first run is immediate because the delay is 0.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Calendar now = new GregorianCalendar();
                        long nowMillis = now.getTimeInMillis();
                        long diff = nowMillis - StartTime;

                        mTimerLabel.setText(getDateFromMillis(diff));

                    }
                });
            }
        }, 0, 1000);

            // If the chart already has data but no set, a styled set is added now; when it has no
            // data yet, addEntry builds it as readings come in.
            if (mGraph != null) {
                LineData data = mGraph.getData();

                if (data != null) {
                    LineDataSet set = data.getDataSetByIndex(0);

                    if (set == null) {
                        set = createSet();
                        data.addDataSet(set);
                    }
                }
            }

    }


    /**
     * Stops first, so StartTime is -1 and later readings are dropped, then averages what was
     * plotted.
     */
    private void RecordTimeout()
    {
        EndRecord();
        CalculateAverage();
    }


    /**
     * Averages the y values of the first data set, counting only readings above 0. For example,
     * readings 70, 0 and 75 give 145 / 2 = 72.5, which rounds to 73. The result replaces the timer
     * label, drives the exercise-rate line and is uploaded with the current local time.
     */
    private void CalculateAverage()
    {

        LineData data = mGraph.getData();
        if (data != null) {
            LineDataSet set = data.getDataSetByIndex(0);
            if (set != null)
            {
                List<Entry> entryList = set.getYVals();
                double total = 0;
                int validData = 0;
                for (int i=0;i<entryList.size(); i++){
                    try {
                        float val = entryList.get(i).getVal();
                        total = total + val;
                        if (val>0) validData ++;
                    }
                    catch (Exception e) {

                    }
                }

                double ahr;

                // Guards the division when every reading was 0 or the set is empty; the average is
                // then 0.
                if (validData == 0)
                    ahr = 0;
                else
                    ahr = total / validData;

                // The label, the formulas and the upload all take the rounded average: 72.6 gives 73.
                int roundOff = (int) Math.round(ahr);

                mTimerLabel.setText(getString(R.string.measure_ave_hr_hr_rest) + roundOff);

                int age;
                try {
                    age = ConnectionController.AccountData.getInt("age");
                }
                catch(Exception e){
                    age = 20;
                    e.printStackTrace();
                }
                mExtraDataLabel.setVisibility(View.VISIBLE);
                mExtraDataLabel.setText(getString(R.string.measure_ave_hr_target_hr) + Math.round(Formula.getTargetExerciseHR(age, roundOff)) + getString(R.string.measure_ave_hr_upper_suggest_hr) + Math.round(Formula.getUpperLimitExerciseHR(age, roundOff)));

                RecordButton.setText(R.string.measure_ave_hr_remeasure);

                // UPLOAD
                Calendar now = new GregorianCalendar();
                // This constructor uses the default locale and time zone, so the uploaded time is
                // local.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                UploadStart(roundOff, sdf.format(now.getTime()));

            }
        }
    }


    // get date using local time
    private static String getDate() {
        Calendar now = new GregorianCalendar();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(new Date(now.getTimeInMillis()));
    }

    /**
     * Shared by the stop dialog and the timeout: it cancels the tick timer, returns to idle and
     * resets the button and label texts.
     */
    private void EndRecord()
    {
        // Cancel the timer
        if (timer != null)
            timer.cancel();

        // -1 makes displayData drop further readings and sends the next button press to
        // StartRecord.
        StartTime = -1;
        RecordButton.setText(R.string.measure_ave_hr_start_record);
        mTimerLabel.setText(R.string.measure_ave_hr_end_record);
    }

    /**
     * Turns a broadcast reading into a chart point, timestamped on arrival. Null, empty or
     * non-integer text is dropped, as is any reading that arrives while idle.
     */
    public void displayData(String data) {
        if (data != null && !data.isEmpty() && StartTime != -1) {
            Calendar now = new GregorianCalendar();
            long nowMillis = now.getTimeInMillis();
            try {
                int val = Integer.parseInt(data);
                addEntry(val, nowMillis);
            } catch (NumberFormatException nfe) {
                // Couldnt parse
                System.out.println("Could not parse " + nfe);
            }
        }
    }

    /**
     * Builds the heart-rate line: it is bound to the left axis, and the values on each point are
     * hidden.
     */
    private LineDataSet createSet() {
        LineDataSet set = new LineDataSet(null, getString(R.string.heart_rate));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(ColorTemplate.getHoloBlue());
        set.setCircleColor(Color.WHITE);
        set.setLineWidth(1f);
        set.setCircleSize(0.5f);
        set.setFillAlpha(65);
        set.setFillColor(ColorTemplate.getHoloBlue());
        set.setHighLightColor(Color.rgb(244, 117, 117));
        set.setValueTextColor(Color.BLACK);
        set.setValueTextSize(9f);
        set.setDrawValues(false);
        return set;
    }

    /**
     * Places reading hb at whole seconds since StartTime, and a reading later than timeout first
     * ends the recording and computes the average. When the chart has no data yet, this call only
     * installs an empty LineData, and points are added from the next call on.
     */
    public void addEntry(int hb, long time) {

        if (mGraph != null) {
            LineData data = mGraph.getData();

            long diff = time - StartTime;

            if (diff > timeout)
                RecordTimeout();

            if (data != null) {

                LineDataSet set = data.getDataSetByIndex(0);

                if (set == null) {
                    set = createSet();
                    data.addDataSet(set);
                }

                // The fraction of a second is dropped: 2500 ms after the start gives x = 2.
                int xVal = (int) diff / 1000;

                // One x value per second up to this reading's.
                while (data.getXVals().size() <= xVal) {
                    // Blank labels make index xVal valid before the entry is added; with xVal 2
                    // and no labels yet, three are added.
                    data.addXValue(" ");
                }

                data.addEntry(new Entry(hb, xVal), 0);
                // notifyDataSetChanged recomputes the chart's ranges and invalidate redraws it;
                // the new point appears only after both.
                mGraph.notifyDataSetChanged();

                mGraph.invalidate();

            }
            else
            {
                LineData tmp = new LineData();
                mGraph.setData(tmp);
            }
        }
    }

    // Load personal resting heart rate
    public void setLatestHeartRestRate(int heartspeed, String recordtime) {

        // recordtime must match yyyy-MM-dd HH:mm:ss. It is parsed and formatted again with the
        // same pattern and default zone, and on a parse failure the shown time is empty.
        Calendar cal = new GregorianCalendar();
        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate="";
        try {

            Date date = form.parse(recordtime);
            cal.setTime(date);
            form.setTimeZone(TimeZone.getDefault());

            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            formattedDate = utcFormat.format(date);
        }
        catch(ParseException e){
            e.printStackTrace();
        }

        // setDisplay below writes these labels again from the saved values; with heartspeed 0 it
        // shows the no-record text instead.
        mTimerLabel.setText(getString(R.string.measure_ave_hr_measure_record) + heartspeed);
        this.lateRecordLabel.setVisibility(View.VISIBLE);
        this.lateRecordLabel.setText(getString(R.string.measure_ave_hr_measure_time) + formattedDate + ")");

        SharedPreferences settings = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("HRrest", heartspeed);
        editor.putString("HRRestLatest", recordtime);
        // commit blocks until written, and setDisplay then reads the new values.
        editor.commit();
        setDisplay();
        DownloadProgressEnd();

    }



    /**
     * Closes the download dialog and reports the failure; whatever rate was already on screen
     * stays.
     */
    public void downloadError(){
        DownloadProgressEnd();
        Toast.makeText(this, R.string.measure_ave_hr_download_progress_fail_toast, Toast.LENGTH_LONG).show();
    }

    private void DownloadProgressEnd(){
        mDownloadProgress.cancel();
    }

    private void DownloadProgressStart(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.measure_ave_hr_download_progress_start_title)
                .setMessage(R.string.measure_ave_hr_download_progress_start_message);
        mDownloadProgress = builder.show();
    }

    /**
     * Saves the uploaded average and its time locally, then starts a fresh download of the stored
     * rest rate.
     */
    public void UploadSuccess(int ahr, String dateTime){
        UploadProgressDismiss();
        Toast.makeText(this, R.string.measure_ave_hr_upload_success_toast_msg, Toast.LENGTH_SHORT).show();
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.pref_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("HRrest", ahr);
        editor.putString("HRRestLatest", dateTime);
        editor.commit();

        // Download again
        new DownloadRestHeart(getApplicationContext()).execute("");
    }

    /**
     * Offers a retry or a way to give up. Retry repeats UploadStart with the same rate and time
     * under a new progress dialog, and giving up closes the activity.
     */
    public void UploadFail(final int HRrest, final String dateTime){
        UploadProgressDismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.measure_ave_hr_upload_fail_title)
                .setMessage(R.string.measure_ave_hr_upload_fail_message)

                .setPositiveButton(R.string.measure_ave_hr_upload_fail_positive_btn,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UploadStart(HRrest, dateTime);
                    }
                })
                .setNegativeButton(R.string.measure_ave_hr_upload_fail_negative_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MeasureAveHR.this.finish();
                        }
                }
        );

        mRetryDialog =  builder.show();
    }

    private void UploadProgressDismiss(){
        mUploadProgress.cancel();
    }

    /**
     * Starts the upload task with the rounded average and its time string, then shows the progress
     * dialog that UploadSuccess or UploadFail cancels.
     */
    private void UploadStart(int ahr, String dateTime){
        UploadRestHeartRate uploadRest = new UploadRestHeartRate(ahr, dateTime);
        uploadRest.execute("");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.measure_ave_hr_upload_start_title)
                .setMessage(R.string.measure_ave_hr_upload_start_message);
        mUploadProgress = builder.show();
    }
}
