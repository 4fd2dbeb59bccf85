package com.brirovan.newcuvt;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The daily report of the day in extra "selTime" (ms). Its rows are built by
 * ReportAllNavDrawerActivity.ReportAllAdapter.addParent, as the all-days report builds each day.
 * The static members give the day's resting heart rate and calories to DailyGraph and
 * ReportAllNavDrawerActivity.
 */
public class ReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        long selTime = getIntent().getLongExtra("selTime", new GregorianCalendar().getTimeInMillis());

        TextView dateLabel = (TextView) findViewById(R.id.report_date);
        dateLabel.setText(DailyGraph.getDateFromMillis(selTime));

        // addParent reads ConnectionController.allScheduledEvent.
        ConnectionController.LoadScheduledEventIfNull();
        ReportAllNavDrawerActivity.ReportAllAdapter adapter = new ReportAllNavDrawerActivity.ReportAllAdapter();
        adapter.setInflater(getLayoutInflater(), this);
        ReportAllNavDrawerActivity.DateAndReport day = new ReportAllNavDrawerActivity.DateAndReport();
        day.tipDate = new Date(selTime);
        day.tipValue = new SimpleDateFormat("yyyy-MM-dd").format(day.tipDate);
        adapter.addParent(day);

        // The one group's rows: sessions and kept events by start time, then the summary row.
        LinearLayout list = (LinearLayout) findViewById(R.id.report_list);
        int count = adapter.getChildrenCount(0);
        for (int i = 0; i < count; i++) {
            list.addView(adapter.getChildView(0, i, i == count - 1, null, list));
        }

        RelativeLayout returnLayout = (RelativeLayout) findViewById(R.id.report_return_layout);
        returnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportActivity.this.finish();
            }
        });
    }

    /**
     * The resting heart rate in effect on time's day, from ConnectionController.RestHeartRateData
     * (newest first): the newest entry recorded before the end of that day, else the oldest
     * entry; 0 when there is none. Chosen as DailyGraph.recalculateHRrest chooses. Moves time
     * forward one day, so callers pass a copy.
     */
    public static int recalculateHRrest(Calendar time) {
        time.set(Calendar.DAY_OF_MONTH, time.get(Calendar.DAY_OF_MONTH) + 1);
        ConnectionController.LoadRestHeartRateIfNull();
        try {
            JSONArray jsonArr = ConnectionController.RestHeartRateData.getJSONArray("data");
            // Appending "+0000" makes the Z pattern read recordtime as UTC.
            SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObject = jsonArr.getJSONObject(i);
                Date date = form.parse(jsonObject.getString("recordtime") + "+0000");
                if (time.getTimeInMillis() > date.getTime()) {
                    return jsonObject.getInt("heartspeed");
                }
            }
            //no earlier entry found, use the last one
            return jsonArr.getJSONObject(jsonArr.length() - 1).getInt("heartspeed");
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Sport calories of the day holding the time day (ms), with the kept scheduled events.
     */
    public static float getSportCalories(long day) {
        return getSportCalories(day, true);
    }

    /**
     * Calories of the day's measured sport sessions, plus the kept scheduled events when
     * withEvents; the summary row of ReportAllAdapter.addParent shows the form with events.
     */
    public static float getSportCalories(long day, boolean withEvents) {
        return getDayCalories(day, withEvents, true);
    }

    /**
     * Calories of every recorded minute of the day, plus the kept scheduled events when
     * withEvents.
     */
    public static float getTotalCalories(long day, boolean withEvents) {
        return getDayCalories(day, withEvents, false);
    }

    /**
     * Sums one day through ReportAllAdapter.addParent: minutes at or above the target exercise rate
     * grouped into runs of consecutive minutes (sessions), and the done (G/B) or adhoc scheduled
     * events of that day that touch no session.
     */
    private static float getDayCalories(long day, boolean withEvents, boolean sportOnly) {
        ConnectionController.LoadScheduledEventIfNull();
        ReportAllNavDrawerActivity.ReportAllAdapter adapter = new ReportAllNavDrawerActivity.ReportAllAdapter();
        ReportAllNavDrawerActivity.DateAndReport obj = new ReportAllNavDrawerActivity.DateAndReport();
        obj.tipDate = new Date(day);
        adapter.addParent(obj);
        if (sportOnly)
            return withEvents ? adapter.sportCalories : adapter.sessionCalories;
        return withEvents ? adapter.allCalories : adapter.minuteCalories;
    }
}
