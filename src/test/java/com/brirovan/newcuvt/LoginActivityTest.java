/*
 * Launches LoginActivity with no server and checks that the account and password fields and the
 * login, offline and register buttons are shown.
 */
package com.brirovan.newcuvt;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherShowsFieldsAndButtons() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.login_account_input).isShown());
        // The password field must be an EditText so it accepts typed input.
        assertTrue(login.findViewById(R.id.login_password_input) instanceof EditText);
        assertTrue(login.findViewById(R.id.login_password_input).isShown());
        assertTrue(((Button) login.findViewById(R.id.login_login_btn)).isShown());
        assertTrue(((Button) login.findViewById(R.id.login_offline)).isShown());
        assertTrue(((Button) login.findViewById(R.id.login_register_btn)).isShown());
    }
}
