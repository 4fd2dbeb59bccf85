/*
 * Runs the login paths through LoginActivity and HomeActivity: online login, a wrong password,
 * automatic login from stored credentials, offline login, and relogin from the offline banner.
 * Offline login relies on what an earlier online login stored. Between steps,
 * AppTestSupport.resetApp clears what memory holds. Later checks can then only pass from stored
 * data, not from ConnectionController's static fields.
 */
package com.brirovan.newcuvt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The login jobs through LoginActivity and HomeActivity against the stand-in server.
 * Seed (demo): 8 prescriptions, 3 replied → ProgressRate 37; replied minutes × mets × 70 kg → 883 kcal.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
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

    /**
     * Reads a Home TextView as a String for equality checks.
     */
    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void onlineLoginShowsNameKcalAndProgress() throws Exception {
        HomeActivity home = AppTestSupport.loginToHome("demo", "demo123");
        assertNotNull(home);
        assertEquals("DemoChan", text(home, R.id.home_account_name));
        assertEquals("883", text(home, R.id.home_score_text));
        // 3 of 8 prescriptions replied is 37.5%, shown as 37.
        assertEquals("37%", text(home, R.id.home_progress_text));
        // GONE removes the offline banner entirely while online.
        assertEquals(View.GONE, home.findViewById(R.id.offline_mode).getVisibility());
    }

    @Test
    public void wrongPasswordToastsAndLeavesFormUsable() throws Exception {
        LoginActivity login = AppTestSupport.typeLogin("demo", "wrong").get();
        assertEquals("Wrong Information", ShadowToast.getTextOfLatestToast());
        // The static progress dialog must be closed and the button enabled again so the user can
        // retry.
        assertFalse(LoginActivity.loginingProgress.isShowing());
        assertTrue(login.findViewById(R.id.login_login_btn).isEnabled());
        // A failed login must leave no account data in memory.
        assertEquals(null, ConnectionController.AccountData);
    }

    @Test
    public void storedCredentialsLogInByThemselves() throws Exception {
        AppTestSupport.loginToHome("demo", "demo123");
        // Clears memory but keeps the saved credentials, so the next launch has to log in from
        // storage.
        AppTestSupport.resetApp();
        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waits up to 20 seconds for the screen the login activity starts on its own.
        HomeActivity home = (HomeActivity) AppTestSupport.followNext(again, 20000);
        assertNotNull(home);
        assertEquals("demo", ((EditText) again.findViewById(R.id.login_account_input)).getText().toString());
        assertEquals("DemoChan", text(home, R.id.home_account_name));
        assertFalse(ConnectionController.isOfflineMode);
    }

    /** Logs in online, logs out from Home, clears what memory holds, and logs in offline. */
    private HomeActivity offlineHome() throws Exception {
        HomeActivity online = AppTestSupport.loginToHome("demo", "demo123");
        // Logout turns auto-login off, so the login screen below waits for the offline button.
        online.findViewById(R.id.home_logout_bttn).performClick();
        // Cleared here so the offline Home can only show what was stored.
        AppTestSupport.resetApp();
        LoginActivity login = (LoginActivity) AppTestSupport.followNext(online, 5000);
        login.findViewById(R.id.login_offline).performClick();
        return (HomeActivity) AppTestSupport.followNext(login, 5000);
    }

    @Test
    public void offlineLoginUsesWhatTheLastLoginStored() throws Exception {
        HomeActivity home = offlineHome();
        assertNotNull(home);
        assertTrue(ConnectionController.isOfflineMode);
        assertEquals(View.VISIBLE, home.findViewById(R.id.offline_mode).getVisibility());
        assertEquals("DemoChan", text(home, R.id.home_account_name));
        assertEquals("883", text(home, R.id.home_score_text));
        // The scheduled events and redeemed prizes must also come back from storage: 8 + 1 events
        // and 2 prizes.
        assertEquals(8 + 1, ConnectionController.allScheduledEvent.size());
        assertEquals(2, ConnectionController.allRedeemPrize.size());
    }

    @Test
    public void offlineBannerRelogsIn() throws Exception {
        final HomeActivity home = offlineHome();
        // Tapping the banner opens a dialog whose positive button starts the relogin.
        home.findViewById(R.id.offline_mode).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The relogin counts as done once the banner is GONE again.
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.offline_mode).getVisibility() == View.GONE;
            }
        }, 20000));
        assertFalse(ConnectionController.isOfflineMode);
        assertFalse(home.progressDialog.isShowing());
        // The prize dictionary is filled again by the online relogin, with 4 entries.
        assertEquals(4, ConnectionController.allPrizeDictionary.size());
    }

    @Test
    public void failedReloginStaysOfflineKeepsStoredAccountAndClosesDialog() throws Exception {
        HomeActivity home = offlineHome();
        // A changed stored password makes the relogin get the wrong-password reply.
        home.getSharedPreferences(home.getString(R.string.pref_login), 0).edit()
                .putString(home.getString(R.string.login_password_field), "changed").apply();
        home.findViewById(R.id.offline_mode).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Wrong Information".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
        assertFalse(HomeActivity.loginingProgress.isShowing());
        assertTrue(ConnectionController.isOfflineMode);
        // The in-memory account stays the stored copy after the failed relogin.
        assertEquals("Demo", ConnectionController.AccountData.getString("eng_name"));
        // Clearing it and reloading shows the stored account is still on disk, with id 1.
        ConnectionController.AccountData = null;
        assertTrue(ConnectionController.LoadAccountData(home));
        assertEquals(1, ConnectionController.AccountData.getInt("id"));
    }
}
