/*
 * Checks ReportActivity's single-day list and its static calorie and resting-rate methods, and the
 * seven-day and per-month summary in ReportAllNavDrawerActivity. Heart-rate rows are written with
 * DailyGraphTest's helpers after a login that starts recording, so both screens read the stored
 * readings. Expected calories for measured minutes are computed with Formula and the same inputs
 * the app uses, so those checks follow Formula rather than fixed numbers. The calorie and
 * resting-rate tests set ConnectionController's static account and rest data directly, without
 * logging in.
 */
package com.brirovan.newcuvt;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static com.brirovan.newcuvt.DailyGraphTest.MIN;
import static com.brirovan.newcuvt.DailyGraphTest.addRows;
import static com.brirovan.newcuvt.DailyGraphTest.dayStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** kcal of one minute at hbr for demo (age 35, 70 kg) at a resting rate. */
    private static float minuteKcal(int hbr, int rest) {
        // Chains getHRR, getHRRpercent, getMETS and getKCalByMin for one minute at 70 kg. A
        // session is then expected to be its minute count times this value.
        return Formula.getKCalByMin(Formula.getMETS(Formula.getHRRpercent(hbr, rest, Formula.getHRR(185, rest))), 1, 70);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void reportShowsMeasuredSessionAndDoneEvent() throws Exception {
        DailyGraphTest.loginWithRecorder();
        // dayStart(-3) is midnight three days back, and 600 * MIN adds 10:00. Twenty rows at 150
        // therefore make the 10:00-10:20 session asserted below.
        long day = dayStart(-3);
        addRows(day + 600 * MIN, 20, 150);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class);
        intent.putExtra("selTime", day);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();

        assertEquals(DailyGraph.getDateFromMillis(day), ((TextView) report.findViewById(R.id.report_date)).getText().toString());
        LinearLayout list = (LinearLayout) report.findViewById(R.id.report_list);
        // Expects three rows: the replied event, the measured session and the day summary.
        assertEquals(3, list.getChildCount());
        // The replied 45-minute 室內單車 at 07:00 (6.8 METs, 70 kg: 357 kcal), then the measured
        // session at the day's resting rate 64, then the day's target and used calories.
        assertEquals("07:00-07:45室內單車", text(list.getChildAt(0), R.id.my_report_al_sport_item_description));
        assertEquals("357", text(list.getChildAt(0), R.id.my_report_al_sport_item_calories));
        float session = 20 * minuteKcal(150, 64);
        assertEquals("10:00-10:20", text(list.getChildAt(1), R.id.my_report_al_sport_item_description));
        assertEquals(Integer.toString(Math.round(session)), text(list.getChildAt(1), R.id.my_report_al_sport_item_calories));
        // The total is rounded after summing, so it can differ by one from the row values rounded
        // separately and then added.
        assertEquals("卡路里消耗目標:357\n實際運動消耗卡路里:" + Math.round(session + 357),
                text(list.getChildAt(2), R.id.my_report_al_summary_item_description));

        report.findViewById(R.id.report_return_layout).performClick();
        assertTrue(report.isFinishing());
    }

    @Test
    public void reportAllListsSevenDaysAndCountsSportDaysPerMonth() throws Exception {
        DailyGraphTest.loginWithRecorder();
        addRows(dayStart(-2) + 600 * MIN, 20, 150);
        ReportAllNavDrawerActivity all = Robolectric.buildActivity(ReportAllNavDrawerActivity.class).setup().get();
        final ExpandableListView list = (ExpandableListView) all.findViewById(R.id.report_all_list);
        // Expects one group per day for seven days, with the first group open.
        assertEquals(7, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0));

        // Days with sport: the replied events at -14, -10 and -3, the ad hoc one at -5, the session at -2.
        TreeMap<String, Integer> months = new TreeMap<String, Integer>(Collections.<String>reverseOrder());
        for (int offset : new int[]{-14, -10, -5, -3, -2}) {
            String key = new SimpleDateFormat("yyyy-MM").format(new Date(dayStart(offset)));
            months.put(key, months.containsKey(key) ? months.get(key) + 1 : 1);
        }
        Spinner spinner = (Spinner) all.findViewById(R.id.report_all_left_spinner);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++)
            shown.add((String) spinner.getItemAtPosition(i));
        List<String> expected = new ArrayList<String>();
        expected.add("最近七日運動記錄");
        for (String key : months.keySet())
            expected.add(key + " (" + months.get(key) + ")");
        assertEquals(expected, shown);

        // Keeps the seven-day adapter so the wait can tell when the selection has replaced it. The
        // selection listener runs through the looper, so the test idles until the adapter changes.
        final Object sevenDays = list.getExpandableListAdapter();
        spinner.setSelection(1);
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getExpandableListAdapter() != sevenDays;
            }
        }, 5000));
        // The spinner's second entry is the newest month, which is firstEntry here, and its group
        // count should equal that month's sport days.
        assertEquals((int) months.firstEntry().getValue(), list.getExpandableListAdapter().getGroupCount());
    }

    /** A 30-minute 4-MET event on the day starting at day, minute minutes after midnight. */
    private static ScheduledEvent event(long day, int minute, String color, boolean adhoc) {
        ScheduledEvent e = new ScheduledEvent();
        e.onDate = new Date(day);
        e.timeFrom = new Date(day + minute * MIN);
        e.color = color;
        e.adhoc = adhoc;
        e.mets = 4;
        e.exMins = 30;
        return e;
    }

    private static JSONObject rest(int rate, long localTime) throws Exception {
        // Writes recordtime in UTC from a local instant, so the check of which day a rate applies
        // to holds in any default time zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("heartspeed", rate).put("recordtime", utc.format(new Date(localTime)));
    }

    @Test
    public void dayCaloriesKeepOnlyDoneEventsOutsideSessions() throws Exception {
        ConnectionController.AccountData = new JSONObject().put("id", 1).put("age", 35).put("weight", 70);
        ConnectionController.RestHeartRateData = new JSONObject().put("data", new JSONArray().put(rest(61, dayStart(-30))));
        Robolectric.buildService(RecordIOService.class).create();
        long day = dayStart(-20);
        addRows(day + 540 * MIN, 10, 150);   // session 09:00-09:10
        addRows(day + 590 * MIN, 5, 150);    // session 09:50-09:55
        addRows(day + 720 * MIN, 1, 90);     // below the target rate: not sport
        ConnectionController.allScheduledEvent.add(event(day, 420, "G", false));   // kept: 140 kcal
        ConnectionController.allScheduledEvent.add(event(day, 550, "B", true));    // 09:10, touches 09:00-09:10
        ConnectionController.allScheduledEvent.add(event(day, 900, "R", false));   // not done
        ConnectionController.allScheduledEvent.add(event(dayStart(-21), 840, "G", false));   // another day

        // The two sessions give 15 minutes at 150. The single minute at 90 counts only in the
        // total calories. The 140 kcal come only from the 07:00 "G" event. The "B" ad hoc event
        // starting at 09:10 touches the first session and is dropped, the "R" event is not done,
        // and the last event is on another day.
        float sport = 15 * minuteKcal(150, 61);
        float all = sport + minuteKcal(90, 61);
        // Any instant inside the day selects it, so day + 3600000 gives the same result as
        // midnight. The flag chooses whether done events are added, and the one-argument overload
        // matches the result with events included.
        assertEquals(sport, ReportActivity.getSportCalories(day + 3600000, false), 0.01);
        assertEquals(sport + 140, ReportActivity.getSportCalories(day + 3600000, true), 0.01);
        assertEquals(sport + 140, ReportActivity.getSportCalories(day), 0.01);
        assertEquals(all, ReportActivity.getTotalCalories(day, false), 0.01);
        assertEquals(all + 140, ReportActivity.getTotalCalories(day, true), 0.01);
    }

    @Test
    public void restingRateInEffectOnADay() throws Exception {
        ConnectionController.RestHeartRateData = new JSONObject().put("data", new JSONArray()
                .put(rest(61, dayStart(-2) + 1385 * MIN)).put(rest(64, dayStart(-6) + 600 * MIN)));
        // Each pair is a day offset and its expected rate. The 61 recorded at 23:05 on day -2
        // applies from that day on. Day -3 falls between the two records and takes 64, and day
        // -10, before both records, still gets 64. When there are no records, the method returns
        // 0.
        int[][] expected = {{0, 61}, {-2, 61}, {-3, 64}, {-6, 64}, {-10, 64}};
        for (int[] e : expected) {
            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(dayStart(e[0]));
            assertEquals("day " + e[0], e[1], ReportActivity.recalculateHRrest(c));
        }
        ConnectionController.RestHeartRateData = new JSONObject().put("data", new JSONArray());
        assertEquals(0, ReportActivity.recalculateHRrest(new GregorianCalendar()));
    }
}
