package com.brirovan.newcuvt;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: opens the launcher, LoginActivity, against the server at
 * ConnectionController.serverUrl (-Dnewcuvt.server, http://127.0.0.1:8080/ by default). Given
 * -Daccount and -Dpassword it types them and presses the login button, lets the app run, and prints
 * the screen it reaches with that screen's visible texts and the last toast the app showed. The
 * device has Bluetooth LE, as the phone the app is made for does.
 * Run: mvn -B test -Dtest=StartApp -Daccount=demo -Dpassword=demo123
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Activity screen;
        String account = System.getProperty("account");
        if (account == null) {
            screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        } else {
            screen = AppTestSupport.typeLogin(account, System.getProperty("password", "")).get();
            Activity next = AppTestSupport.followNext(screen, 20000);
            if (next != null) {
                screen = next;
            }
            AppTestSupport.idleUntil(new java.util.concurrent.Callable<Boolean>() {
                public Boolean call() {
                    return false;
                }
            }, 2000);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
