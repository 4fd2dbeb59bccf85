/*
 * Drives the DailyGraph screen over heart-rate rows written straight into DataDAO. Demo logs in,
 * the record service starts, and addYesterday fills yesterday with known minutes. The tests then
 * step between days with the date buttons or the date picker. Each day shows as 480 three-minute
 * bars whose heights and colours, and whose rest, target and upper limit lines, follow that day's
 * resting rate. The helpers rebuild the expected kcal with Formula so page texts can be compared
 * exactly. Other tests cover the report button, timer cancellation on destroy and the landscape
 * chart's PNG export.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarDataSet;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyGraphTest {
    /**
     * One minute in milliseconds, the step addRows puts between rows.
     */
    static final long MIN = 60 * 1000L;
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

    /** Logs demo in (age 35, 70 kg, resting rates 61 and 64) and runs the recorder home starts. */
    static void loginWithRecorder() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        // Waits up to 20 seconds for the login downloads that the graph's resting rates and kcal
        // target rely on; the result is not asserted here.
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionController.RestHeartRateData != null && !ConnectionController.allScheduledEvent.isEmpty();
            }
        }, 20000);
        HeartRateStoreTest.startRecordService();
    }

    /**
     * Returns local midnight of the day that is offset days from today, by rebuilding the calendar
     * from year, month and date alone; dayStart(-1) is yesterday at 00:00.
     */
    static long dayStart(int offset) {
        Calendar c = new GregorianCalendar();
        c.add(Calendar.DATE, offset);
        return new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).getTimeInMillis();
    }

    /**
     * Inserts one row per minute at rate hbr, starting at from; minutes 0 inserts nothing.
     */
    static void addRows(long from, int minutes, int hbr) {
        DataDAO dao = new DataDAO(RuntimeEnvironment.getApplication());
        for (int i = 0; i < minutes; i++)
            dao.insert(new Item(0, hbr, from + i * MIN, 1));
    }

    /** kcal of one minute at hbr for demo on a day whose resting rate is 61. */
    static float minuteKcal(int hbr) {
        // Chains Formula's steps with demo's figures (185 and resting rate 61 for the reserve, 1
        // minute, 70 kg); the tests sum this per row to predict the page values.
        return Formula.getKCalByMin(Formula.getMETS(Formula.getHRRpercent(hbr, 61, Formula.getHRR(185, 61))), 1, 70);
    }

    /** Yesterday: 10:00-10:32 sport (three samples, 140/150/160, per 3-minute bar; 175 in the last), 14:00-14:02 at 90. */
    private static long addYesterday() {
        long day = dayStart(-1);
        // Minutes 600 to 629 (10:00 to 10:29) cycle through 140, 150 and 160, so each 3-minute bar
        // from 200 to 209 averages 150.
        for (int i = 0; i < 30; i++)
            addRows(day + (600 + i) * MIN, 1, 140 + i % 3 * 10);
        // 10:30 to 10:32 at 175 fill bar 210 on their own.
        addRows(day + 630 * MIN, 3, 175);
        // 14:00 is minute 840, which is bar 280, at a rate of 90.
        addRows(day + 840 * MIN, 3, 90);
        return day;
    }

    private static DailyGraph openGraph() throws Exception {
        // setup runs the activity through resume, but the chart's data arrives later, so the poll
        // waits up to 5 seconds for it.
        final DailyGraph graph = Robolectric.buildActivity(DailyGraph.class).setup().get();
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((BarChart) graph.findViewById(R.id.chart)).getData() != null;
            }
        }, 5000));
        return graph;
    }

    /** Clicks the layout's button with that text (the date buttons have no id). */
    private static void click(Activity a, int text) {
        ArrayList<View> found = new ArrayList<View>();
        // Matches views by their displayed text and clicks the first one; when nothing matches,
        // get(0) throws.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static float limit(BarChart chart, String label) {
        // Returns the limit of the first left-axis line with that label, or fails the test if no
        // line has it.
        for (LimitLine line : chart.getAxisLeft().getLimitLines())
            if (line.getLabel().equals(label))
                return line.getLimit();
        throw new AssertionError("no limit line " + label);
    }

    private static int barsShown(BarChart chart) {
        int n = 0;
        // Counts bars with a positive height across all 480 slots of the day, since empty slots
        // hold 0.
        for (int i = 0; i < 480; i++)
            if (chart.getData().getDataSets().get(0).getYVals().get(i).getVal() > 0)
                n++;
        return n;
    }

    private static void assertYesterdayBars(Activity a, BarChart chart) {
        BarDataSet bars = chart.getData().getDataSets().get(0);
        assertEquals(480, bars.getYVals().size());
        // Bar 200 covers 10:00 to 10:02, whose rows of 140, 150 and 160 average to 150.
        assertEquals(150, bars.getYVals().get(200).getVal(), 0.01);
        assertEquals(175, bars.getYVals().get(210).getVal(), 0.01);
        assertEquals(90, bars.getYVals().get(280).getVal(), 0.01);
        // Twelve bars: ten for 10:00 to 10:29, one for 10:30 and one for 14:00.
        assertEquals(12, barsShown(chart));
        // The colours track the limits checked below: 150 lies between target and upper, 175 is
        // above upper and 90 is below target.
        assertEquals(Color.GREEN, bars.getColor(200));
        assertEquals(Color.RED, bars.getColor(210));
        assertEquals(Color.BLUE, bars.getColor(280));
        assertEquals(61, limit(chart, a.getString(R.string.rest_heart_rate)), 0.01);
        // With resting rate 61 and reserve 185 − 61 = 124, the target is 110.6 = 61 + 0.4 × 124
        // and the upper line is 166.4 = 61 + 0.85 × 124.
        assertEquals(110.6, limit(chart, a.getString(R.string.target_heart_rate)), 0.01);
        assertEquals(166.4, limit(chart, a.getString(R.string.upper_suggest_hr)), 0.01);
    }

    private static String pageValue(DailyGraph graph, String tag) {
        // Reads the right-hand label of the pager page carrying that tag.
        return ((TextView) graph.findViewById(R.id.pager).findViewWithTag(tag).findViewById(R.id.right_label)).getText().toString();
    }

    @Test
    public void dailyGraphShowsStoredDayAndStepsDays() throws Exception {
        loginWithRecorder();
        long day = addYesterday();
        DailyGraph graph = openGraph();
        BarChart chart = (BarChart) graph.findViewById(R.id.chart);
        TextView date = (TextView) graph.findViewById(R.id.DGraphLabel);
        // The screen opens on today, which has no rows.
        assertEquals(DailyGraph.getDateFromMillis(dayStart(0)), date.getText().toString());
        assertEquals(0, barsShown(chart));

        click(graph, R.string.label_previous_date);
        assertEquals(DailyGraph.getDateFromMillis(day), date.getText().toString());
        assertYesterdayBars(graph, chart);
        // Predicts the sport kcal from the 33 rows at 140 to 175; the total then adds the three
        // rows at 90.
        float sport = 0;
        for (int i = 0; i < 30; i++)
            sport += minuteKcal(140 + i % 3 * 10);
        sport += 3 * minuteKcal(175);
        float total = sport + 3 * minuteKcal(90);
        // The Calories page shows the whole day, while the page tagged AverageHeartBeat shows the
        // sport part only.
        assertEquals(String.format("%.1f", total) + "卡路里", pageValue(graph, "Calories"));
        assertEquals(String.format("%.1f", sport) + "卡路里", pageValue(graph, "AverageHeartBeat"));
        // Target: the day's planned M01 session, 3.5 METs x 30 min x 70 kg = 123 kcal.
        assertEquals(String.format("%.1f kcal/123.0 kcal", sport),
                ((TextView) graph.findViewById(R.id.kcalRatio)).getText().toString());

        // Two days further back the resting rate is the one measured before 61, so the lines move.
        click(graph, R.string.label_previous_date);
        click(graph, R.string.label_previous_date);
        // Two steps back from yesterday land on dayStart(-3), which shows each button press moves
        // exactly one day.
        assertEquals(DailyGraph.getDateFromMillis(dayStart(-3)), date.getText().toString());
        assertEquals(64, limit(chart, graph.getString(R.string.rest_heart_rate)), 0.01);
        for (int i = 0; i < 3; i++)
            click(graph, R.string.label_next_date);
        assertEquals(DailyGraph.getDateFromMillis(dayStart(0)), date.getText().toString());
        // Back on today the rate returns to 61, which shows the limits are recomputed on every
        // step.
        assertEquals(61, limit(chart, graph.getString(R.string.rest_heart_rate)), 0.01);
        assertEquals(0, barsShown(chart));
        // Today has no rows and shows zero on both sides of the ratio.
        assertEquals("0.0 kcal/0.0 kcal", ((TextView) graph.findViewById(R.id.kcalRatio)).getText().toString());

        graph.findViewById(R.id.goto_report_button).performClick();
        Intent report = shadowOf(graph).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // The report opens for the day shown, passed as its midnight in milliseconds under
        // selTime.
        assertEquals(dayStart(0), report.getLongExtra("selTime", 0));
    }

    @Test
    public void pickedDayUsesItsRestingRate() throws Exception {
        loginWithRecorder();
        DailyGraph graph = openGraph();
        // Opening the picker sets graph.dialog; its date-set callback is then invoked directly
        // with the date three days back.
        graph.findViewById(R.id.select_date_button).performClick();
        Calendar day = new GregorianCalendar();
        day.setTimeInMillis(dayStart(-3));
        shadowOf(graph.dialog).getOnDateSetListenerCallback()
                .onDateSet(graph.dialog.getDatePicker(), day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        assertEquals(DailyGraph.getDateFromMillis(dayStart(-3)), ((TextView) graph.findViewById(R.id.DGraphLabel)).getText().toString());
        // A picked day gets its own resting rate, just as a day reached with the arrow buttons
        // does.
        assertEquals(64, limit((BarChart) graph.findViewById(R.id.chart), graph.getString(R.string.rest_heart_rate)), 0.01);
    }

    @Test
    public void leavingTheGraphEndsItsTimers() throws Exception {
        loginWithRecorder();
        ActivityController<DailyGraph> graph = Robolectric.buildActivity(DailyGraph.class).setup();
        // The Timer objects are taken before teardown, so the same instances can be checked after
        // destroy.
        Timer[] timers = AppTestSupport.timers(graph.get(), "timer", "timer2");
        // Runs the full pause, stop and destroy sequence, which must cancel both timers.
        graph.pause().stop().destroy();
        AppTestSupport.assertCancelled(timers);
    }

    @Test
    public void landscapeGraphShowsTheDayAndSavesPng() throws Exception {
        loginWithRecorder();
        addYesterday();
        DailyGraph graph = openGraph();
        click(graph, R.string.label_previous_date);
        // Clicking the chart opens LandscapeDailyGraph (followed for up to 5 seconds), which must
        // show the same day's bars and limits.
        graph.findViewById(R.id.chart).performClick();
        LandscapeDailyGraph land = (LandscapeDailyGraph) AppTestSupport.followNext(graph, 5000);
        BarChart chart = (BarChart) land.findViewById(R.id.land_chart);
        assertYesterdayBars(land, chart);

        File png = new File(Environment.getExternalStorageDirectory(), "graph.png");
        // Deleting any earlier file first means a non-empty, decodable graph.png proves that this
        // menu click wrote it.
        png.delete();
        shadowOf(land).clickMenuItem(R.id.action_settings);
        assertTrue(png.length() > 0);
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));
    }
}
