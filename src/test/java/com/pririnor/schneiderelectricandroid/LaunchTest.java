/*
 * Launches the splash activity under the application class from the manifest, and checks that
 * every way out of it ends on the login form. The ways out are a tap, the timed delay and a launch
 * carrying push data; back before the delay must start nothing. assertOpensLoginForm builds
 * LoginActivity from the intent the splash started and checks that the username field and login
 * button are visible. launchWithPush builds the splash from a MAIN intent with a JSON push payload
 * under the "com.parse.Data" extra.
 */
package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.pririnor.schneiderelectricandroid.activities.LoginActivity;
import com.pririnor.schneiderelectricandroid.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app starts from its manifest and reaches the login form. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Takes the intent the splash actually started, so anything the splash put in it reaches the
     * login activity being checked.
     */
    private static void assertOpensLoginForm(Intent next) {
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.editTextUsername).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.buttonLogin).getVisibility());
    }

    private static SplashActivity launchWithPush(String data) {
        // The payload is a JSON string under the same extra key that PushTest uses for push
        // intents.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("com.parse.Data", data);
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    @Test
    public void tapOnSplashOpensLogin() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SchneiderApp);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Nothing may have started before the tap; otherwise the click would not be shown to open
        // the login.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        splash.findViewById(R.id.relativeLayoutSplash).performClick();

        assertTrue(splash.isFinishing());
        assertOpensLoginForm(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void splashOpensLoginAfterItsDelay() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Real time, not Robolectric's clock, because the check below measures how long the wait
        // took.
        long start = System.currentTimeMillis();

        Backend.waitUntil("the login screen", () -> shadowOf(splash).peekNextStartedActivity() != null);

        // At least 2500 ms must pass before the login starts. If the login appears 2600 ms after
        // start the check holds, but at 2400 ms it fails.
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertOpensLoginForm(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void backOnTheSplashOpensNothingLater() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back, then a full pause, stop and destroy, stands for leaving the splash before its
        // delay.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();

        // 3500 ms is more than the 2500 ms the delay test expects, so a delayed start that
        // survived the teardown would have fired by now.
        Backend.idleFor(3500);

        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }

    @Test
    public void pushLinkOpensTheUrlAndTheLoginAtOnce() {
        SplashActivity splash = launchWithPush("{\"link_page\": \"www.example.test/offer\"}");

        // Robolectric hands the started activities back newest first.
        assertOpensLoginForm(shadowOf(splash).getNextStartedActivity());
        // The second call returns the older intent, the one viewing the URL.
        Intent link = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.example.test/offer", link.getDataString());
    }

    @Test
    public void blankPushLinkOpensOnlyTheLogin() {
        // A link of spaces only counts as blank, so the second call finds no started intent.
        SplashActivity splash = launchWithPush("{\"link_page\": \"   \"}");

        assertOpensLoginForm(shadowOf(splash).getNextStartedActivity());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
