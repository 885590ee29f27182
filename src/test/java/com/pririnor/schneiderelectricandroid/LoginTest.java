package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.parse.ParseUser;
import com.pririnor.schneiderelectricandroid.activities.LoginActivity;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;

    @Before
    public void openLogin() {
        ParseUser.logOut();
        login = Robolectric.setupActivity(LoginActivity.class);
    }

    private void submit(String email, String password) {
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
    }

    @Test
    public void verifiedUserReachesTabsAndStaysLoggedIn() {
        submit(Backend.USER_EMAIL, Backend.USER_PASSWORD);
        Backend.waitUntil("the tab screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login)
                .getBoolean(login.getString(R.string.logged_in), false));
    }

    @Test
    public void wrongPasswordShowsInvalidCredentials() {
        submit(Backend.USER_EMAIL, "wrong-password");
        Backend.waitUntil("the error toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(LoginActivity.MESSAGE_INVALID_LOGIN_CREDENTIALS, ShadowToast.getTextOfLatestToast());
    }
}
