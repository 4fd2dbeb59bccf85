/*
 * Robolectric tests of VTReminderService that drive its coach and minute timer tasks, its restarts
 * and its saveVTReminder calls, then check the tips history in shared preferences, the
 * notification posted and the activity its content intent opens. Each test begins with a reset app
 * and a local HTTP server from AppTestSupport. Shared settings are written before the service
 * starts. awaitReminder runs the main looper until the expected text reaches the history, then
 * reads the first notification. tearDown cancels the timers of any service still held in the
 * static instance, so their tasks cannot run into the next test.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VTReminderService: coach hints into the tips history, and the before-training reminder. */
@RunWith(RobolectricTestRunner.class)
public class VtReminderTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // A fresh server for each test; tearDown stops it with no delay.
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // the timers of a service that a test started and did not destroy would outlive the test
        if (VTReminderService.instance != null) {
            // The three timer fields are read by reflection, and any that are still null are
            // skipped.
            for (String name : new String[] {"timer", "timer2", "timer3"}) {
                Field field = VTReminderService.class.getDeclaredField(name);
                field.setAccessible(true);
                Timer timer = (Timer) field.get(VTReminderService.instance);
                if (timer != null) {
                    timer.cancel();
                }
            }
            // Cleared so the next test's tearDown does not cancel timers of a service it never
            // started.
            VTReminderService.instance = null;
        }
        server.stop(0);
    }

    @Test
    public void coachHintGoesIntoTipsListAndItsNotificationOpensTips() throws Exception {
        HomeActivity home = AppTestSupport.loginToHome("demo", "demo123");
        new SettingValues(home).setSetting4(1);
        new SettingValues(home).setSetting5(true);
        new SettingValues(home).setSetting6(true);
        VTReminderService service = startReminderService(home);

        // the coach timer's task (due daily at 12:36), run now
        Constructor<?> coachTask = Class.forName(VTReminderService.class.getName() + "$MyTimerTask")
                .getDeclaredConstructor(VTReminderService.class);
        // A non-static inner class's constructor takes the enclosing service as its first
        // argument, so the task runs against this service.
        coachTask.setAccessible(true);
        ((TimerTask) coachTask.newInstance(service)).run();
        String hint = "王教練提醒你：運動前記得先熱身五分鐘。";
        Notification notification = awaitReminder(home, hint, 20000);
        assertEquals(hint, shadowOf(notification).getContentText().toString());
        // Both flags are expected together in the defaults bitmask.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);

        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(VtTipsNavDrawerActivity.class.getName(), opened.getComponent().getClassName());
        Activity tips = Robolectric.buildActivity(VtTipsNavDrawerActivity.class, opened).setup().get();
        // Opening the tips screen from the notification shows the hint in an alert dialog.
        assertEquals(hint, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ListView list = (ListView) tips.findViewById(R.id.vt_tip_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(hint, text(list, 0));
        // The date column shows the day the hint was saved, formatted like the lastUpdate2 value.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ((TextView) list.getAdapter()
                .getView(0, null, list).findViewById(R.id.vt_hint_date)).getText().toString());
    }

    @Test
    public void beforeReminderIsPostedAtTheSetOffsetBeforeAnEvent() throws Exception {
        HomeActivity home = AppTestSupport.loginToHome("demo", "demo123");
        // as the settings screen saves "remind before training" on and a 1 h 15 min offset
        SettingValues values = new SettingValues(home);
        values.setSetting1(true);
        values.setSetting2Hour(1);
        values.setSetting2Min(15);
        long started = System.currentTimeMillis();
        startReminderService(home);

        // The minute timer first ticks 60 s after the start, matching events at the minute of now +
        // offset: first the same minute a day later (no match), then that minute (and the next,
        // if the tick may fall there).
        long lastMinute = 0;
        // Worked case for a start at 10:00:57. With the 60 s lag the event lands at 10:01:57 + 75
        // min = 11:16:57, rounded down to 11:16. With the 66 s lag it lands at 11:17:03, rounded
        // to 11:17, so both minutes get an event. For a start at 10:00:30 both lags give 11:16,
        // and the second is skipped.
        for (long lag : new long[] {60000 + 24 * 3600000L, 60000, 66000}) {
            long minute = (started + lag + 75 * 60000L) / 60000 * 60000;
            // Skipping a duplicate keeps two events off the same minute.
            if (minute == lastMinute) {
                continue;
            }
            lastMinute = minute;
            ScheduledEvent event = new ScheduledEvent();
            event.id = 900;
            event.timeFrom = new Date(minute);
            event.timeEnd = new Date(minute + 30 * 60000L);
            event.onDate = event.timeFrom;
            // Only the entry a day ahead has a lag over an hour and gets the swimming type. A
            // reminder mentioning it would mean the minute matching ignored the date.
            event.sportType = lag > 3600000L ? "游泳" : "慢跑";
            event.color = "Y";
            ConnectionController.allScheduledEvent.add(event);
        }
        Notification notification = awaitReminder(home, "慢跑", 90000);
        String text = shadowOf(notification).getContentText().toString();
        assertTrue(text, text.matches("王教練提提您，您的運動處方即將開始：\\d\\d:\\d\\d-慢跑"));
        // Entries are separated by backticks. A single entry means one reminder was saved for the
        // events added.
        assertEquals(1, hints(home).getString("newVTHints", "").split("`").length);

        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TrainingScheduleNavDrawerActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(TrainingScheduleNavDrawerActivity.class, opened).setup();
        assertEquals(text, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void repeatedStartAndDestroyCancelTheMinuteAndDailyTimers() throws Exception {
        // Starting a second time with a new start id must cancel the first start's three timers
        // before creating new ones.
        ServiceController<VTReminderService> service = Robolectric.buildService(VTReminderService.class, new Intent())
                .create().startCommand(0, 1);
        Timer[] first = AppTestSupport.timers(service.get(), "timer", "timer2", "timer3");
        service.startCommand(0, 2);
        AppTestSupport.assertCancelled(first);
        Timer[] second = AppTestSupport.timers(service.get(), "timer", "timer2", "timer3");
        service.destroy();
        AppTestSupport.assertCancelled(second);
    }

    @Test
    public void tipsHistoryKeepsTheFourteenNewestAndOnlyCoachHintsMarkTheUpdate() throws Exception {
        VTReminderService service = Robolectric.buildService(VTReminderService.class).create().get();
        // Fifteen plain hints are saved; none should write lastUpdate2.
        for (int i = 1; i <= 15; i++) {
            service.saveVTReminder("提示" + i, false);
        }
        assertFalse(hints(service).contains("lastUpdate2"));
        // Only a save with true stamps lastUpdate2 with today's date.
        service.saveVTReminder("提示16", true);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), hints(service).getString("lastUpdate2", ""));

        // Opened without the notification's intent, the tips screen shows no dialog.
        Activity tips = Robolectric.buildActivity(VtTipsNavDrawerActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ListView list = (ListView) tips.findViewById(R.id.vt_tip_list);
        // Sixteen saves keep fourteen, newest first: row 0 is hint 16 and row 13 is hint 16 − 13 =
        // 3, so hints 1 and 2 are dropped.
        assertEquals(14, list.getAdapter().getCount());
        assertEquals("提示16", text(list, 0));
        assertEquals("提示3", text(list, 13));
    }

    private static String text(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.vt_hints_text)).getText().toString();
    }

    /** Starts the reminder service the way HomeActivity asks for it. */
    private static VTReminderService startReminderService(Activity home) {
        // The shadow records the service intent that logging in to HomeActivity started. The
        // service is then built from that same intent.
        Intent intent = shadowOf(home).getNextStartedService();
        assertEquals(VTReminderService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(VTReminderService.class, intent).create().startCommand(0, 1).get();
    }

    private static SharedPreferences hints(Context context) {
        return context.getSharedPreferences(context.getString(R.string.pref_vthints), Context.MODE_PRIVATE);
    }

    /** Waits until the reminders history holds text, and returns the notification then shown. */
    private static Notification awaitReminder(final Context context, final String text, long timeoutMs) throws Exception {
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The empty default makes the check false until the history key exists.
                return hints(context).getString("newVTHints", "").contains(text);
            }
        }, timeoutMs));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification is taken. Each test expects only the reminder it awaits to have
        // been posted.
        return shadowOf(manager).getAllNotifications().get(0);
    }
}
