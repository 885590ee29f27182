/*
 * Covers the login activity against the backend. A successful login stores the logged-in flag and
 * links the device's installation to the user, and logout from the tabs' options menu undoes both.
 * The tests also cover a stored session that skips the form, local checks that send no request,
 * and a wrong password. openLogin logs the Parse user out first so every test starts without a
 * session. It keeps the default shared preferences, where the flag's key is the logged_in string
 * resource.
 */
package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.pririnor.schneiderelectricandroid.activities.LoginActivity;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Objects;

/** The login form, the stored session and the options menu's logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;
    private SharedPreferences preferences;

    @Before
    public void openLogin() {
        ParseUser.logOut();
        login = Robolectric.setupActivity(LoginActivity.class);
        preferences = PreferenceManager.getDefaultSharedPreferences(login);
    }

    private boolean loggedIn() {
        // Defaults to false, so a missing key counts as logged out.
        return preferences.getBoolean(login.getString(R.string.logged_in), false);
    }

    /** The user the backend has linked to this device's installation, or null. */
    private static String installationUser() throws Exception {
        // An installation with no objectId has no backend record, so no user can be linked to it.
        String id = ParseInstallation.getCurrentInstallation().getObjectId();
        if (id == null) {
            return null;
        }
        // Reads the installation's record through Backend.masterGet and returns the objectId of
        // its "user" field, or null when the field is absent.
        JSONObject user = Backend.masterGet("/installations/" + id).optJSONObject("user");
        return user == null ? null : user.getString("objectId");
    }

    /**
     * Any exception reads as "not matching", so this can be passed to waitUntil as a condition.
     * Objects.equals lets null mean "no user linked".
     */
    private static boolean installationUserIs(String userId) {
        try {
            return Objects.equals(userId, installationUser());
        } catch (Exception e) {
            return false;
        }
    }

    private void submit(String email, String password) {
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
    }

    @Test
    public void verifiedUserReachesTabsAndLogsOutFromTheMenu() {
        // Upper-casing the address checks that login matches it regardless of case.
        submit(Backend.USER_EMAIL.toUpperCase(), Backend.USER_PASSWORD);
        Backend.waitUntil("the tab screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(loggedIn());
        // Taken while still logged in, since after logout getCurrentUser returns null.
        String userId = ParseUser.getCurrentUser().getObjectId();
        // The link is made after the tab screen starts, so the test waits for it instead of
        // asserting at once.
        Backend.waitUntil("the installation linked to the user", () -> installationUserIs(userId));

        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, next).setup().get();
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.action_logout));

        assertFalse(loggedIn());
        assertNull(ParseUser.getCurrentUser());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        // Unlinking also completes later than the logout itself, so this too is a wait.
        Backend.waitUntil("the installation unlinked", () -> installationUserIs(null));
    }

    @Test
    public void storedSessionSkipsTheForm() throws Exception {
        Backend.logInSeededUser();
        // commit writes synchronously, so the activity created on the next line already reads the
        // flag as true.
        preferences.edit().putBoolean(login.getString(R.string.logged_in), true).commit();

        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);

        assertTrue(again.isFinishing());
        // The form's views are not found because the activity finishes before showing the form.
        assertNull(again.findViewById(R.id.editTextUsername));
        assertEquals(TabActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingDataOrNetworkSendsNoRequest() {
        // An incomplete address and an empty password get the same missing-data toast.
        submit("cliente@", Backend.USER_PASSWORD);
        assertEquals(login.getString(R.string.login_missing_data), ShadowToast.getTextOfLatestToast());
        submit(Backend.USER_EMAIL, "");
        assertEquals(login.getString(R.string.login_missing_data), ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device read as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit(Backend.USER_EMAIL, Backend.USER_PASSWORD);
        assertEquals(login.getString(R.string.no_internet_connection_message), ShadowToast.getTextOfLatestToast());

        // After one second exactly three toasts exist, one per submit. No request sent a later
        // toast, started an activity or logged a user in.
        Backend.idleFor(1000);
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void wrongPasswordShowsInvalidCredentials() {
        submit(Backend.USER_EMAIL, "wrong-password");
        // getLatestToast is null until the first toast appears, so the test waits for any toast
        // before comparing its exact text.
        Backend.waitUntil("the error toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(LoginActivity.MESSAGE_INVALID_LOGIN_CREDENTIALS, ShadowToast.getTextOfLatestToast());
    }
}
