package com.brirovan.newcuvt;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests and the StartApp launcher: the stand-in server, the app's statics between
 * tests, waiting for the app's background work, and following the screens it starts.
 */
public class AppTestSupport {

    /** Starts the stand-in server on a free port and points the app at it. */
    public static HttpServer startServer() throws Exception {
        HttpServer server = BackendServer.start(0);
        ConnectionController.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return server;
    }

    /** Robolectric keeps statics from test to test; this clears the ones the app's flows read. */
    public static void resetApp() {
        LoginActivity.instance = null;
        HomeActivity.instance = null;
        MeasureAveHR.instance = null;
        SyncHBDataActivity.instance = null;
        TrainingSubmitNavDrawerActivity.instance = null;
        AdhocSubmitNavDrawerActivity.instance = null;
        BluetoothBGService.instance = null;
        BluetoothBGService.isServiceOn = false;
        RecordIOService.instance = null;
        DownloadImageTask.avatarIcon = null;
        DownloadImageTask.currentAvatar = null;
        // A CheckDownloadTask left waiting by an earlier test, whose downloads' results went with
        // that test's looper, would hold up every later AsyncTask: let it end and empty the queue.
        ConnectionController.isOfflineMode = true;
        final CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                drained.countDown();
            }
        });
        try {
            drained.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Points the offline store at this test's files directory.
        ConnectionController.LoadAccountData(RuntimeEnvironment.getApplication());
        ConnectionController.AccountData = null;
        ConnectionController.ProgressData = null;
        ConnectionController.RestHeartRateData = null;
        ConnectionController.SportList = null;
        ConnectionController.allScheduledEvent.clear();
        ConnectionController.allRedeemPrize.clear();
        ConnectionController.allPrizeDictionary.clear();
        ConnectionController.isOfflineMode = false;
        ConnectionController.isDownloadedSchedule = false;
        ConnectionController.isDownloadedPrize = false;
        ConnectionController.isRedeemedPrize = false;
        // The database stays open from test to test.
        MyDBHelper.getDatabase(RuntimeEnvironment.getApplication()).execSQL("DELETE FROM data");
    }

    /** The owner's Timer fields, by name. */
    public static Timer[] timers(Object owner, String... names) throws Exception {
        Timer[] timers = new Timer[names.length];
        for (int i = 0; i < names.length; i++) {
            Field field = owner.getClass().getDeclaredField(names[i]);
            field.setAccessible(true);
            timers[i] = (Timer) field.get(owner);
        }
        return timers;
    }

    /** Asserts that each timer was cancelled: a cancelled Timer refuses new tasks. */
    public static void assertCancelled(Timer... timers) {
        for (Timer timer : timers) {
            try {
                timer.schedule(new TimerTask() {
                    public void run() {
                    }
                }, 3600000L);
            } catch (IllegalStateException cancelled) {
                continue;
            }
            timer.cancel();
            throw new AssertionError("timer still running");
        }
    }

    /** Runs the main looper until the condition holds (background tasks run for real). */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** Waits up to timeoutMs for the activity to start another screen, and opens it. */
    public static Activity followNext(final Activity from, long timeoutMs) throws Exception {
        final Intent[] next = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        }, timeoutMs);
        if (next[0] == null || next[0].getComponent() == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Opens the login screen, types the account and password and presses the login button. */
    public static ActivityController<LoginActivity> typeLogin(String account, String password) throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();
        // A user types after the screen's auto-login check (a Timer, 100 ms after onCreate) has run.
        final long opened = System.currentTimeMillis();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() - opened > 500;
            }
        }, 1000);
        ((EditText) activity.findViewById(R.id.login_account_input)).setText(account);
        ((EditText) activity.findViewById(R.id.login_password_input)).setText(password);
        activity.findViewById(R.id.login_login_btn).performClick();
        return login;
    }

    /** Logs in through the login screen and returns the home screen it opens. */
    public static HomeActivity loginToHome(String account, String password) throws Exception {
        return (HomeActivity) followNext(typeLogin(account, password).get(), 20000);
    }
}
