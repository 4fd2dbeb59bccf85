/*
 * Covers the heart-rate menu's five list entries, the resting-rate measure in MeasureAveHR, and
 * the log and toast GattReceiver gives for each Bluetooth LE action. Screens are driven by clicks
 * and by broadcasts sent through the app. The main looper is idled afterwards so receivers run
 * before the asserts. The measure test feeds readings through the data-available broadcast and
 * ends the five-minute window by calling addEntry with a time past it. Logging in against the
 * local server supplies the resting rate of 61 that the measure screen shows first.
 */
package com.brirovan.newcuvt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The heart-rate menu, the resting heart rate measure, and GattReceiver's reports. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatMenuTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // the measure's start is a static, which Robolectric keeps between tests
        ReflectionHelpers.setStaticField(MeasureAveHR.class, "StartTime", -1L);
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Clicks the list row at position and returns the next started intent, which is null when the
     * click starts no screen.
     */
    private static Intent choose(HeartBeatMenu menu, int position) {
        shadowOf((ListView) menu.findViewById(R.id.hb_menu_list)).performItemClick(position);
        return shadowOf(menu).getNextStartedActivity();
    }

    private static void idle() {
        // Runs everything queued on the main looper, so sent broadcasts reach their receivers
        // before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fiveEntriesOpenTheirScreens() throws Exception {
        // the resting rates downloaded at login let the daily graph open
        HomeActivity home = AppTestSupport.loginToHome("demo", "demo123");
        home.findViewById(R.id.image_bttn_bluetooth).performClick();
        // The Bluetooth button leads to HeartBeatMenu; followNext waits up to 5 seconds for it.
        HeartBeatMenu menu = (HeartBeatMenu) AppTestSupport.followNext(home, 5000);

        assertEquals(StoredDeviceActivity.class.getName(), choose(menu, 0).getComponent().getClassName());
        Intent measure = choose(menu, 1);
        assertEquals(MeasureAveHR.class.getName(), measure.getComponent().getClassName());
        // No monitor has answered the connection check, so the measure entry adds no_bluetooth to
        // its intent.
        assertTrue(measure.getBooleanExtra("no_bluetooth", false));
        assertEquals(DailyGraph.class.getName(), choose(menu, 2).getComponent().getClassName());
        assertEquals(SyncHBDataActivity.class.getName(), choose(menu, 3).getComponent().getClassName());
        assertEquals(HeartRateHelpActivity.class.getName(), choose(menu, 4).getComponent().getClassName());

        // without a monitor the measuring screen opens but cannot start
        MeasureAveHR screen = Robolectric.buildActivity(MeasureAveHR.class, measure).setup().get();
        // The no_bluetooth extra hides the record button and shows the cannot-start view instead.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.recordButton).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.measure_ave_cant_start).getVisibility());
    }

    @Test
    public void connectedMonitorAndMissingRestingRate() {
        // the Bluetooth service answers the menu's check that a monitor is connected
        BluetoothBGService.isServiceOn = true;
        HeartBeatMenu menu = Robolectric.buildActivity(HeartBeatMenu.class).setup().get();
        // After this reply with ConnectionState 2 and an idle, entry 1 opens without no_bluetooth.
        menu.sendBroadcast(new Intent("com.myandroidchat.user._RECIEVE_CHECK_CONNECTION").putExtra("ConnectionState", 2));
        idle();
        assertFalse(choose(menu, 1).hasExtra("no_bluetooth"));

        // no resting rate stored: a toast and no screen
        assertNull(choose(menu, 2));
        assertEquals("請先計算靜態心跳", ShadowToast.getTextOfLatestToast());
    }

    private static String label(MeasureAveHR screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Polls for an exact timer label text, for use with idleUntil.
     */
    private static Callable<Boolean> shows(final MeasureAveHR screen, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return label(screen, R.id.timerLabel).equals(text);
            }
        };
    }

    /**
     * Sends the reading as a string extra, then idles so the screen handles it before the test
     * goes on.
     */
    private static void reading(MeasureAveHR screen, String rate) {
        screen.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
                .putExtra("com.example.bluetooth.le.EXTRA_DATA", rate));
        idle();
    }

    private static void answerStopDialog(int button) {
        // Takes the most recent dialog, checks by its title that it is the stop confirmation,
        // presses the given button and idles so the screen updates.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("停止量度", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void measureStopsOnlyWhenConfirmedAndAveragesFiveMinutes() throws Exception {
        HomeActivity home = AppTestSupport.loginToHome("demo", "demo123");
        MeasureAveHR screen = Robolectric.buildActivity(MeasureAveHR.class, new Intent(home, MeasureAveHR.class)).setup().get();
        // Once login data has loaded, the label shows the latest stored resting rate, 61.
        assertTrue(AppTestSupport.idleUntil(shows(screen, "最近量度記錄：61"), 10000));
        Button record = (Button) screen.findViewById(R.id.recordButton);

        // stopping asks first: continue keeps recording, stop ends it
        record.performClick();
        record.performClick();
        // The positive button keeps recording, so the button keeps its recording label.
        answerStopDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("停止", record.getText().toString());
        record.performClick();
        // The negative button ends the measure, sets the stopped label and hides the chart.
        answerStopDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("量度已停止", label(screen, R.id.timerLabel));
        assertEquals(View.GONE, screen.findViewById(R.id.hr_rest_chart).getVisibility());

        // Starts a second run after the stop.
        record.performClick();
        for (String rate : new String[]{"70", "0", "80", "90"}) {
            reading(screen, rate);
        }
        LineChart chart = (LineChart) screen.findViewById(R.id.hr_rest_chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // the first reading only starts the chart's data; the next three are plotted
        assertEquals(3, chart.getData().getDataSetByIndex(0).getYVals().size());

        // The receiver stamps each reading with the wall clock and hands it to addEntry; the
        // measure ends on the first one stamped more than 5 minutes after the start.
        screen.addEntry(100, new GregorianCalendar().getTimeInMillis() + 5 * 60 * 1000 + 1000);
        // positive readings 80 and 90; age 35 gives a reserve of 185 - 85 = 100
        assertEquals("靜態心跳率：85", label(screen, R.id.timerLabel));
        // Target 125 = 85 + 0.4 × 100 and upper 170 = 85 + 0.85 × 100, the same shares of the
        // reserve that the daily graph's lines use.
        assertEquals("目標運動心跳率：125\n建議運動心跳率上限：170", label(screen, R.id.extra_data));
        // After a finished measure, the button offers to measure again.
        assertEquals("重新量度", record.getText().toString());

        // back while recording asks too, and stopping there leaves the screen
        record.performClick();
        // Pressing back while recording opens the same dialog as the button.
        screen.onBackPressed();
        answerStopDialog(DialogInterface.BUTTON_NEGATIVE);
        // Choosing stop from the back dialog finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void gattReceiverLogsAndToastsEachAction() {
        // The four action names, each sent to the whole app with the com.example.bluetooth.le.
        // prefix.
        String[] actions = {"ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED",
                "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_DATA_AVAILABLE"};
        ShadowLog.clear();
        for (String action : actions) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.example.bluetooth.le." + action));
        }
        // A single idle delivers all four queued broadcasts.
        idle();
        List<String> logged = new ArrayList<String>();
        // Collects the messages logged under the tag Servicess, where each bare action name must
        // appear.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Servicess")) {
            logged.add(item.msg);
        }
        for (String action : actions) {
            assertTrue(action, logged.contains(action));
            // Each action must also raise a toast naming the full action string.
            assertTrue(action, ShadowToast.showedToast("Recieved com.example.bluetooth.le." + action));
        }
    }
}
