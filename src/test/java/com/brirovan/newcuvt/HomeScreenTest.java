/*
 * Exercises HomeActivity after a login against the local server: its buttons, logout, the
 * Bluetooth button's visibility, and the heart-rate label and animation. After each click, the
 * test reads the next started Intent from Robolectric's shadow. That Intent is either a screen
 * class, which is then built to show it launches, or an ACTION_VIEW web page. The Bluetooth LE
 * system feature is set before login so HomeActivity sees it when created. After each heart-rate
 * or disconnect broadcast, the main looper is idled so the receivers run before the assertions.
 */
package com.brirovan.newcuvt;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import pl.droidsonroids.gif.GifImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen buttons, logout, the Bluetooth button and live heart rate; the register link. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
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

    private static HomeActivity login(boolean bluetoothLe) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        return AppTestSupport.loginToHome("demo", "demo123");
    }

    /**
     * Returns the Intent the click started, or null if it started none.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachButtonOpensItsScreenOrPage() throws Exception {
        HomeActivity home = login(true);
        // Each pair is a button id and the activity class that button must start.
        Object[][] screens = {
                {R.id.image_bttn_schedule, TrainingScheduleNavDrawerActivity.class},
                {R.id.image_bttn_bluetooth, HeartBeatMenu.class},
                {R.id.image_bttn_vtGuide, VTWhatActivity.class},
                {R.id.image_bttn_resources, ResourcesNavDrawerActivity.class},
                {R.id.image_bttn_progressReport, ProgressReportAcitivity.class},
                {R.id.home_gift_btn, PrizeActivity.class},
                {R.id.image_bttn_user_guide, HomeHelpActivity.class}};
        for (Object[] s : screens) {
            Intent intent = click(home, (Integer) s[0]);
            assertEquals(((Class<?>) s[1]).getName(), intent.getComponent().getClassName());
            // Building each target through setup makes a crash in its lifecycle fail the test.
            Robolectric.buildActivity(((Class<?>) s[1]).asSubclass(Activity.class), intent).setup();
        }
        // Each pair is a button id and the path expected after the portal's base address.
        Object[][] pages = {
                {R.id.image_bttn_planSchedule, "training"}, {R.id.image_bttn_vtProfiler, "information/trainer"},
                {R.id.image_bttn_news, "news"}, {R.id.image_bttn_bodyTest, "member/test"},
                {R.id.image_bttn_discuss, "forum"}, {R.id.image_bttn_members, "member"}};
        for (Object[] p : pages) {
            Intent intent = click(home, (Integer) p[0]);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://www.fitness-portal.example/" + p[1], intent.getDataString());
        }
    }

    @Test
    public void logoutStopsAutoLoginAndLoginOffersRegisterLink() throws Exception {
        HomeActivity home = login(true);
        Intent next = click(home, R.id.home_logout_bttn);
        // Logout finishes Home and stores auto-login as false; the default of true makes a missing
        // flag fail.
        assertTrue(home.isFinishing());
        assertFalse(home.getSharedPreferences(home.getString(R.string.pref_login), 0)
                .getBoolean(home.getString(R.string.login_autoLogin_field), true));

        // the login screen's auto-login check fills the account but does not log in again
        ShadowLog.clear();
        // Built from the Intent that logout started.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) login.findViewById(R.id.login_account_input)).getText().toString().equals("demo");
            }
        }, 5000));
        // No "Login" log lines means no login request went out.
        assertTrue(ShadowLog.getLogsForTag("Login").isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());

        Intent register = click(login, R.id.login_register_btn);
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals(login.getString(R.string.login_register_link), register.getDataString());
    }

    @Test
    public void bluetoothButtonHiddenWithoutBluetoothLe() throws Exception {
        HomeActivity home = login(false);
        // INVISIBLE rather than GONE, so the layout keeps the space of both views.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.image_bttn_bluetooth).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.textview_bluetooth).getVisibility());
    }

    @Test
    public void heartRateBroadcastShowsRateAndSetsHeartSpeed() throws Exception {
        HomeActivity home = login(true);
        TextView label = (TextView) home.findViewById(R.id.textview_bluetooth);
        // The GIF drawable's private mSpeed field is read by reflection to see the animation rate.
        Object heart = ((GifImageView) home.findViewById(R.id.image_bttn_bluetooth)).getDrawable();
        String base = home.getString(R.string.bluetooth_text);

        sendRate(home, "120");
        assertEquals(base + "\n120", label.getText().toString());
        // A rate of 120 gives speed 0.5; the later 0 must leave this value as it is.
        assertEquals(0.5f, (Float) ReflectionHelpers.getField(heart, "mSpeed"), 0.0001f);
        // 0 is shown but keeps the speed
        sendRate(home, "0");
        assertEquals(base + "\n0", label.getText().toString());
        assertEquals(0.5f, (Float) ReflectionHelpers.getField(heart, "mSpeed"), 0.0001f);

        // A disconnect must reset the label to the bare base text, dropping the rate line.
        home.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(base, label.getText().toString());
    }

    private static void sendRate(Activity activity, String rate) {
        activity.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
                .putExtra("com.example.bluetooth.le.EXTRA_DATA", rate));
        // Idling the main looper delivers the broadcast to Home's receiver before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
