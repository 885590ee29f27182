/*
 * Drives the password-reset screen as reached from the login screen's link, and shadows Toast so
 * the activity's success toast has a layout it can centre. Before each test a fresh login activity
 * has its link clicked, the started intent is checked to target the reset activity, and that
 * activity is built from the same intent. Each test then types an address and clicks send. It then
 * waits for one of two results: the return to the login screen, or the matching error text in the
 * message view.
 */
package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.schneiderelectricandroid.activities.ForgotPasswordActivity;
import com.pririnor.schneiderelectricandroid.activities.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Password reset from the login screen's link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ForgotPasswordTest.LegacyToast.class)
public class ForgotPasswordTest {

    /**
     * Robolectric's toasts have no view. For an app that targets SDK 23, as this one does, Android
     * gives a text toast its layout with the text view inside, and the success toast centres it.
     */
    @Implements(Toast.class)
    public static class LegacyToast extends ShadowToast {
        /**
         * Replaces Toast.makeText(Context, int, int) for every toast in these tests. It resolves
         * the string itself and delegates to ShadowToast, so the text is still recorded for
         * getTextOfLatestToast. It then attaches a LinearLayout holding one TextView, so the toast
         * has a view to work on.
         */
        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            Toast toast = ShadowToast.makeText(context, context.getString(resId), duration);
            LinearLayout layout = new LinearLayout(context);
            layout.addView(new TextView(context));
            toast.setView(layout);
            return toast;
        }
    }

    /**
     * Rebuilt by openFromLogin before every test, so no test sees another's typed address or
     * message.
     */
    private ForgotPasswordActivity forgot;

    @Before
    public void openFromLogin() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.textViewForgotPassword).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        // Checking the target here makes every test fail early if the link stops leading to the
        // reset screen.
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        // Built from the intent the login screen started rather than a new one, so any extras it
        // carried reach the reset activity.
        forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
    }

    /**
     * Text of the main message view; the error test polls it because the reply from the backend
     * arrives later.
     */
    private String message() {
        return ((TextView) forgot.findViewById(R.id.textViewMessage)).getText().toString();
    }

    /**
     * Fills the field and clicks without waiting; each caller chooses what to wait for.
     */
    private void send(String email) {
        ((EditText) forgot.findViewById(R.id.editTextEmail)).setText(email);
        forgot.findViewById(R.id.buttonSend).performClick();
    }

    @Test
    public void registeredEmailGetsTheResetMail() throws Exception {
        // The mail count before sending is passed to linkOfMailTo together with the seeded user's
        // address and the "password" kind.
        int mails = Backend.mailCount();

        send("Cliente@Cotise.test");

        // The success path ends by starting the next activity, so waiting for that start means the
        // messages and toast asserted below are already set.
        Backend.waitUntil("the login screen", () -> shadowOf(forgot).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());
        assertTrue(forgot.isFinishing());
        assertEquals(forgot.getString(R.string.message_recover_password_sent_1), message());
        assertEquals(forgot.getString(R.string.message_recover_password_sent_2),
                ((TextView) forgot.findViewById(R.id.textViewMessage2)).getText().toString());
        // Readable through ShadowToast because LegacyToast.makeText still delegates to
        // ShadowToast.
        assertEquals(forgot.getString(R.string.message_recover_password_sent_a), ShadowToast.getTextOfLatestToast());
        assertTrue(Backend.linkOfMailTo(Backend.USER_EMAIL, "password", mails).length() > 0);
    }

    @Test
    public void unknownAndMalformedEmailsGetTheirMessages() {
        // An address with no registered user.
        send("nadie@cotise.test");
        String noUser = forgot.getString(R.string.message_recover_password_error_no_user_registered);
        Backend.waitUntil("the no-user message", () -> message().equals(noUser));

        // Sent on the same activity. The wait compares with the new expected text, so it passes
        // only once the message has changed from the no-user text.
        send("correo-sin-arroba");
        String invalid = forgot.getString(R.string.message_recover_password_error_invalid_email);
        Backend.waitUntil("the invalid-e-mail message", () -> message().equals(invalid));
        // Neither failure may leave the reset screen.
        assertEquals(null, shadowOf(forgot).peekNextStartedActivity());
    }
}
