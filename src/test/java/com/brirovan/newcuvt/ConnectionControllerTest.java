/*
 * Checks ConnectionController's static state against the local server that AppTestSupport starts.
 * The first test covers the downloaded schedule's order, dates and colour codes. The second covers
 * the *IfNull loaders, which refill the in-memory fields from the saved store only when those
 * fields are empty or null. The third covers CheckDownloadTask's wait on the isDownloaded flags.
 * setUp calls AppTestSupport.resetApp before each test, and demo is logged in and saved before any
 * download.
 */
package com.brirovan.newcuvt;

import android.app.Application;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the login, report and prize screens rest on: the schedule's colours and order, the
 * offline store's *IfNull loads, and CheckDownloadTask's waiting (offline, LoginFlowTest's
 * offline login shows it ends at once).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionControllerTest {
    /**
     * Started fresh for each test and stopped in tearDown; stopping it early is how the last test
     * makes every download fail.
     */
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server with no grace period for open exchanges.
        server.stop(0);
    }

    @Test
    public void scheduleIsSortedAndColouredByState() throws Exception {
        // Login's result is saved before DownloadSchedule runs, and demo's schedule holds nine
        // events.
        ConnectionController.SaveAccountData(app, ConnectionController.Login("demo", "demo123"));
        ConnectionController.SetSchedule(ConnectionController.DownloadSchedule());
        assertEquals(9, ConnectionController.allScheduledEvent.size());
        HashMap<Integer, ScheduledEvent> byId = new HashMap<Integer, ScheduledEvent>();
        ScheduledEvent previous = null;
        // Walks the list in its stored order, so comparing each timeFrom with the one before
        // proves the start times never go backwards.
        for (ScheduledEvent event : ConnectionController.allScheduledEvent) {
            if (previous != null) {
                assertFalse(event.timeFrom.before(previous.timeFrom));
            }
            Calendar day = new GregorianCalendar();
            day.setTime(event.onDate);
            // Hour and minute are both non-negative, so a zero sum means onDate sits exactly at
            // local midnight.
            assertEquals(0, day.get(Calendar.HOUR_OF_DAY) + day.get(Calendar.MINUTE));
            byId.put(event.id, event);
            previous = event;
        }
        assertEquals("G", byId.get(101).color); // replied
        assertEquals(30f, byId.get(101).exMins, 0);
        assertEquals("R", byId.get(103).color); // ended, not replied
        assertEquals("Y", byId.get(106).color); // still to come
        assertEquals("B", byId.get(109).color); // ad hoc
        assertTrue(byId.get(109).adhoc);
        // Both times are floored to whole minutes before subtracting, so event 104 must span
        // exactly 45 minutes.
        assertEquals(45, byId.get(104).timeEnd.getTime() / 60000 - byId.get(104).timeFrom.getTime() / 60000);
    }

    @Test
    public void ifNullFormsLoadOnlyWhenEmptyAndNeverThrow() throws Exception {
        // Nothing stored yet (this also names this test's files directory as the store).
        assertFalse(ConnectionController.LoadAccountData(app));
        // With nothing stored, these three loaders must leave the fields empty or null rather than
        // throw.
        ConnectionController.LoadScheduledEventIfNull();
        ConnectionController.LoadSportListIfNull();
        ConnectionController.LoadRestHeartRateIfNull();
        assertTrue(ConnectionController.allScheduledEvent.isEmpty());
        assertNull(ConnectionController.SportList);
        assertNull(ConnectionController.RestHeartRateData);
        assertFalse(ConnectionController.LoadPrizeItem());

        ConnectionController.SaveAccountData(app, ConnectionController.Login("demo", "demo123"));
        ConnectionController.SetSchedule(ConnectionController.DownloadSchedule());
        ConnectionController.SetSportList(ConnectionController.DownloadSportList());
        ConnectionController.SetRestHeartRate(app, ConnectionController.DownloadRestHeartRate());
        // Emptying memory after the Set calls forces the loaders below to read back what those
        // calls stored.
        ConnectionController.allScheduledEvent.clear();
        ConnectionController.SportList = null;
        ConnectionController.RestHeartRateData = null;
        ConnectionController.LoadScheduledEventIfNull();
        ConnectionController.LoadSportListIfNull();
        ConnectionController.LoadRestHeartRateIfNull();
        assertEquals(9, ConnectionController.allScheduledEvent.size());
        // The reloaded sport list keeps its nesting: data.aero holds four entries.
        assertEquals(4, ConnectionController.SportList.getJSONObject("data").getJSONArray("aero").length());
        // Newest first: the seed's rates 2 and 6 days ago.
        assertEquals(61, ConnectionController.RestHeartRateData.getJSONArray("data").getJSONObject(0).getInt("heartspeed"));

        // A field that is already loaded, even with an empty object, must not be replaced;
        // assertSame checks identity, not equal content.
        JSONObject loaded = new JSONObject();
        ConnectionController.SportList = loaded;
        ConnectionController.LoadSportListIfNull();
        assertSame(loaded, ConnectionController.SportList);
    }

    /**
     * Builds a poll for idleUntil that turns true once the task reports FINISHED.
     */
    private static Callable<Boolean> finished(final AsyncTask<?, ?, ?> task) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return task.getStatus() == AsyncTask.Status.FINISHED;
            }
        };
    }

    @Test
    public void checkDownloadTaskEndsWhenItsDownloadsEnd() throws Exception {
        // The login screen has to exist so the waiting task has an activity to finish and leave
        // for HomeActivity.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A login whose downloads all fail still ends the waiting screen.
        ConnectionController.SaveAccountData(app, ConnectionController.Login("demo", "demo123"));
        // With the server down, every download below fails, yet CheckDownloadTask must still end.
        server.stop(0);
        new DownloadSchedule().execute("");
        new DownloadPrize().execute("");
        new DownloadRedeemPrize().execute("");
        // Argument 3 covers the three downloads started above; the poll gives the login screen up
        // to 10 seconds to finish.
        new CheckDownloadTask().execute(3);
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        }, 10000));
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The failed prize download leaves the prize dictionary empty.
        assertTrue(ConnectionController.allPrizeDictionary.isEmpty());

        // A reply's refresh waits for the schedule only.
        ConnectionController.isDownloadedSchedule = false;
        ConnectionController.isDownloadedPrize = false;
        ConnectionController.isRedeemedPrize = false;
        // Argument 2 is the reply refresh; the two prize flags stay false throughout, so only the
        // schedule flag can end it.
        AsyncTask<Integer, Void, Integer> reply = new CheckDownloadTask().execute(2);
        // The task is still running after 500 ms, which shows it waits while the schedule flag is
        // false.
        assertFalse(AppTestSupport.idleUntil(finished(reply), 500));
        ConnectionController.isDownloadedSchedule = true;
        assertTrue(AppTestSupport.idleUntil(finished(reply), 5000));
    }
}
