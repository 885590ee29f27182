package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.function.BooleanSupplier;

/**
 * Test helpers for the local backend (stubs/parse-server/start.sh must be running): the seeded
 * user, and a wait that runs the main looper while Parse answers on its own threads.
 */
public final class Backend {

    public static final String USER_EMAIL = "cliente@cotise.test";
    public static final String USER_PASSWORD = "Cotise2024";

    private static final long TIMEOUT_MS = 20000;

    private Backend() {
    }

    /** Runs the main looper until the condition holds, failing after the time limit. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static ParseUser logInSeededUser() throws ParseException {
        return ParseUser.logIn(USER_EMAIL, USER_PASSWORD);
    }
}
