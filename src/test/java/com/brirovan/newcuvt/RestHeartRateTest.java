package com.brirovan.newcuvt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MeasureAveHR: a 5-minute resting measure is averaged, uploaded and shown again from the download.
 */
@RunWith(RobolectricTestRunner.class)
public class RestHeartRateTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // StartTime is static: a measure left running would make the next test's record button ask to stop.
        startTime().setLong(null, -1);
    }

    @Test
    public void measuredRestRateIsUploadedAndShownAfterDownload() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        // HeartBeatMenu opens the measure this way when the monitor is connected.
        MeasureAveHR measure = Robolectric.buildActivity(MeasureAveHR.class, new Intent()).setup().get();
        // The seeded newest resting rate (61) is shown first.
        waitForLabel(measure, "最近量度記錄：61");

        measureFiveMinutes(measure);

        // Uploaded, downloaded again, and the new newest rate shown and kept.
        waitForLabel(measure, "最近量度記錄：73");
        assertEquals(73, ConnectionController.RestHeartRateData.getJSONArray("data").getJSONObject(0).getInt("heartspeed"));
        assertEquals(73f, measure.getSharedPreferences(measure.getString(R.string.pref_file), Context.MODE_PRIVATE)
                .getFloat("HRrest", 0), 0f);
    }

    @Test
    public void serverDownFailsDownloadAndUploadThenRetrySends() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        server.stop(0);
        MeasureAveHR measure = Robolectric.buildActivity(MeasureAveHR.class, new Intent()).setup().get();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "下載靜態心跳率失敗".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 20000);
        assertEquals("下載靜態心跳率失敗", ShadowToast.getTextOfLatestToast());

        measureFiveMinutes(measure);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && "上傳失敗".equals(shadowOf(d).getTitle().toString());
            }
        }, 20000);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上傳失敗", shadowOf(retry).getTitle().toString());

        // The server is back: retry sends the same average.
        server = AppTestSupport.startServer();
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForLabel(measure, "最近量度記錄：73");
        assertTrue(ShadowToast.showedToast("上傳成功"));
    }

    @Test
    public void everySecondUpToTheLatestReadingHasOneXValue() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        MeasureAveHR measure = Robolectric.buildActivity(MeasureAveHR.class, new Intent()).setup().get();
        measure.findViewById(R.id.recordButton).performClick();
        // The first reading makes the chart's data; the next two come within the same second.
        for (String hr : new String[]{"70", "71", "72"}) {
            beat(measure, hr);
        }
        LineData data = ((LineChart) measure.findViewById(R.id.hr_rest_chart)).getData();
        assertXValuesReachLastReading(data);
        // Two seconds with no reading pass.
        startTime().setLong(null, startTime().getLong(null) - 2000);
        beat(measure, "73");
        assertXValuesReachLastReading(data);
    }

    @Test
    public void leavingDuringAMeasureEndsItsTimer() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        ActivityController<MeasureAveHR> measure = Robolectric.buildActivity(MeasureAveHR.class, new Intent()).setup();
        measure.get().findViewById(R.id.recordButton).performClick();
        Timer[] timers = AppTestSupport.timers(measure.get(), "timer");
        measure.pause().stop().destroy();
        AppTestSupport.assertCancelled(timers);
    }

    private static void assertXValuesReachLastReading(LineData data) {
        List<Entry> readings = data.getDataSetByIndex(0).getYVals();
        assertEquals(readings.get(readings.size() - 1).getXIndex() + 1, data.getXVals().size());
    }

    private static Field startTime() throws Exception {
        Field start = MeasureAveHR.class.getDeclaredField("StartTime");
        start.setAccessible(true);
        return start;
    }

    /** Starts the measure, sends readings, lets five minutes pass and sends the reading that ends it. */
    private static void measureFiveMinutes(MeasureAveHR measure) throws Exception {
        measure.findViewById(R.id.recordButton).performClick();
        // A zero reading is left out of the average: 73, 73, 0, 73 gives 73.
        for (String hr : new String[]{"73", "73", "0", "73"}) {
            beat(measure, hr);
        }
        // The measure ends on the first reading more than five minutes after its start (the
        // Timer only updates the label, and the start is taken from the wall clock), so the start
        // is moved five minutes back, as if they had passed.
        Field start = startTime();
        start.setLong(null, start.getLong(null) - 5 * 60 * 1000 - 1000);
        beat(measure, "120");
        assertEquals(-1L, start.getLong(null));
    }

    private static void beat(MeasureAveHR measure, String hr) {
        measure.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
                .putExtra("com.example.bluetooth.le.EXTRA_DATA", hr));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForLabel(MeasureAveHR measure, final String text) throws Exception {
        final TextView label = (TextView) measure.findViewById(R.id.timerLabel);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return label.getText().toString().equals(text);
            }
        }, 20000);
        assertEquals(text, label.getText().toString());
    }
}
