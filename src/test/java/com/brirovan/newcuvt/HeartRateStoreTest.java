/*
 * Drives RecordIOService under Robolectric to check three things: heart-rate broadcasts become
 * stored per-minute rows, its two Timers get cancelled, and the day-old upload reminder appears.
 * It also checks DataDAO's day and user queries. Each test starts from AppTestSupport.resetApp and
 * a fresh local HTTP server, which tearDown stops. Tests that need a user call loginToHome first,
 * so the home screen's request to start the service is queued before startRecordService drains
 * that queue. Rows are always read back through DataDAO with a user id, which keeps other users'
 * rows out of each check.
 */
package com.brirovan.newcuvt;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeartRateStoreTest {
    /**
     * Local server from AppTestSupport.startServer, replaced in each setUp and stopped in tearDown
     * so its port is released.
     */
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

    /** Runs the RecordIOService that the home screen asked for, as Android would. */
    static RecordIOService startRecordService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Pops started-service Intents in order until one names RecordIOService; any other service
        // Intent met on the way is consumed and skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(RecordIOService.class.getName()))
                return Robolectric.buildService(RecordIOService.class, intent).create().startCommand(0, 1).get();
        }
        // Reached when the queue runs dry, for example when no login happened before the call.
        throw new AssertionError("RecordIOService not started");
    }

    @Test
    public void heartRateBroadcastsBecomeOneAveragedRowPerMinute() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        final RecordIOService service = startRecordService();
        long before = System.currentTimeMillis();
        // Only 100, 110 and 120 may enter the average: "abc" is no number and 0 is dropped, giving
        // (100+110+120)/3 = 110; counting the 0 would give 82.5.
        for (String hbr : new String[]{"100", "110", "abc", "0", "120"}) {
            Intent data = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
            data.putExtra("com.example.bluetooth.le.EXTRA_DATA", hbr);
            service.sendBroadcast(data);
        }
        final DataDAO dao = new DataDAO(service);
        // Starts one minute early because the row is stamped at the start of its minute, which may
        // lie before the first broadcast.
        final long from = before - 60 * 1000L;
        // The service writes the minute's average once the clock passes into the next minute.
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !dao.getByStartAndEnd(from, System.currentTimeMillis(), 1).isEmpty();
            }
        }, 75000));
        List<Item> rows = dao.getByStartAndEnd(from, System.currentTimeMillis(), 1);
        assertEquals(1, rows.size());
        assertEquals(110, rows.get(0).getHeartbeat());
        // The stored time is minute-aligned, e.g. a reading at 125,000 ms is stored at 120,000 ms.
        assertEquals(0, rows.get(0).getDatetime() % 60000);
        // User 2 must get nothing: the row belongs only to the logged-in user.
        assertTrue(dao.getByStartAndEnd(from, System.currentTimeMillis(), 2).isEmpty());
    }

    @Test
    public void repeatedStartAndDestroyCancelTheTimers() throws Exception {
        // Built without login; the Timer fields are read by reflection after each start so old and
        // new pairs can be compared.
        ServiceController<RecordIOService> service = Robolectric.buildService(RecordIOService.class, new Intent())
                .create().startCommand(0, 1);
        Timer[] first = AppTestSupport.timers(service.get(), "timer", "databaseTimer");
        // A second start must cancel the first pair before creating new ones, or every restart
        // would leave more tasks running.
        service.startCommand(0, 2);
        AppTestSupport.assertCancelled(first);
        Timer[] second = AppTestSupport.timers(service.get(), "timer", "databaseTimer");
        service.destroy();
        AppTestSupport.assertCancelled(second);
    }

    @Test
    public void checkRemindsToUploadRowsOlderThanADay() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        Context app = RuntimeEnvironment.getApplication();
        // 25 hours back puts the row past the one-day age the reminder checks for.
        new DataDAO(app).insert(new Item(0, 80, System.currentTimeMillis() - 25 * 3600 * 1000L, 1));
        startRecordService();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getNotification(RecordIOService.syncNotificationID) != null;
            }
        }, 10000));
        Notification n = shadowOf(nm).getNotification(RecordIOService.syncNotificationID);
        assertEquals(app.getString(R.string.upload_heart_beat_reminder),
                shadowOf(n).getContentTitle().toString());
    }

    @Test
    public void daoReadsOneUsersDayInTimeOrder() {
        DataDAO dao = new DataDAO(RuntimeEnvironment.getApplication());
        // Local calendar days; midnight and next bound the day as [midnight, next), so the row at
        // next - 60000 is in and the row at next is out.
        Calendar day = new GregorianCalendar(2024, Calendar.MARCH, 10);
        long midnight = day.getTimeInMillis();
        long next = new GregorianCalendar(2024, Calendar.MARCH, 11).getTimeInMillis();
        // getOldest gives null rather than throwing when the user has no rows.
        assertNull(dao.getOldest(7));
        dao.insert(new Item(0, 90, next - 60000, 7));
        dao.insert(new Item(0, 70, midnight, 7));
        dao.insert(new Item(0, 60, midnight - 60000, 7));
        dao.insert(new Item(0, 50, next, 7));
        dao.insert(new Item(0, 99, midnight + 60000, 8));
        List<Item> rows = dao.getByDate(2024, Calendar.MARCH, 10, 7);
        assertEquals(2, rows.size());
        // Rows come back in time order (70 before 90), not in insertion order.
        assertEquals(70, rows.get(0).getHeartbeat());
        assertEquals(90, rows.get(1).getHeartbeat());
        // Oldest and newest range over all of user 7's rows, including those outside the queried
        // day.
        assertEquals(60, dao.getOldest(7).getHeartbeat());
        assertEquals(50, dao.getNewest(7).getHeartbeat());
        assertNull(dao.getOldest(9));
    }
}
