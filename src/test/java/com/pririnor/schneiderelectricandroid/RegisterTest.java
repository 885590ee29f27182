/*
 * Drives sign-up from the login screen under Robolectric, against the backend that the Backend
 * helpers reach. A shadow Geocoder answers every reverse lookup with country code PA, so that
 * country is the one the register screen preselects. The setup logs out, follows the login
 * screen's register link and waits for the country spinner to fill. The tests then fill the form
 * for Costa Rica, press continue or Done, and check toasts, started activities and the stored
 * user. One test also opens the verification link taken from the mail before logging in again
 * through the login form.
 */
package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.pririnor.schneiderelectricandroid.activities.LoginActivity;
import com.pririnor.schneiderelectricandroid.activities.RegisterActivity;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.activities.TermsConditionsActivity;
import com.pririnor.schneiderelectricandroidbm.Country;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Sign-up from the login screen, and the terms of the selected country. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegisterTest.PanamaGeocoder.class)
public class RegisterTest {

    /**
     * Must match the screen's toast word for word, because the tests compare it with equals.
     */
    private static final String INVALID_FORM_DATA_MESSAGE =
            "Los datos estan incompletos y los marcados con rojo han sido ingresados de manera incorrecta";
    /**
     * The one password shared by fillForm, the login form and assertNoAccount.
     */
    private static final String PASSWORD = "Secreta123";

    /** The device's position is in Panama. */
    @Implements(Geocoder.class)
    public static class PanamaGeocoder {
        /**
         * Ignores the coordinates and maxResults and always returns a single address whose country
         * code is PA.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setCountryCode("PA");
            return Collections.singletonList(address);
        }
    }

    private RegisterActivity register;
    private Spinner countries;

    @Before
    public void openRegisterFromLogin() {
        // Logging out first means no earlier test's session is current, so
        // ParseUser.getCurrentUser() starts out null.
        ParseUser.logOut();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.textViewRegister).performClick();
        // The register screen is built from the exact intent the login link started, so it gets
        // the same extras.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        countries = register.findViewById(R.id.editTextCountry);
        // At least two countries must be loaded before positionOf or a selection can work.
        Backend.waitUntil("the countries", () -> countries.getAdapter() != null && countries.getCount() >= 2);
    }

    private static void clickTermsLink(RegisterActivity screen) {
        TextView view = screen.findViewById(R.id.textViewTerms);
        Spanned terms = (Spanned) view.getText();
        // Calls the first clickable span's onClick with the view, as a tap on the link would. If
        // the text has no span, this throws.
        terms.getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(view);
    }

    /**
     * A linear search by country name. An unknown name fails the test instead of returning an
     * index.
     */
    private int positionOf(String countryName) {
        for (int i = 0; i < countries.getCount(); i++) {
            if (((Country) countries.getItemAtPosition(i)).getName().equals(countryName)) {
                return i;
            }
        }
        throw new AssertionError(countryName + " is not in the spinner");
    }

    private String text(int id) {
        return ((TextView) register.findViewById(id)).getText().toString();
    }

    private void fillForm(String name, String email, String phone) {
        // Changing the country clears the terms checkbox, as the first test shows. So the test
        // selects the country and waits for +506 before filling the fields, and the checkbox is
        // checked last.
        countries.setSelection(positionOf("Costa Rica"));
        Backend.waitUntil("the phone code", () -> text(R.id.editTextCountryCode).equals("+506"));
        ((EditText) register.findViewById(R.id.editTextName)).setText(name);
        ((EditText) register.findViewById(R.id.editTextCompany)).setText("Montajes del Sur");
        ((EditText) register.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) register.findViewById(R.id.editTextPassword)).setText(PASSWORD);
        ((EditText) register.findViewById(R.id.editTextPhone)).setText(phone);
        ((EditText) register.findViewById(R.id.editTextJob)).setText("Electricista");
        ((CheckBox) register.findViewById(R.id.checkBoxTerms)).setChecked(true);
    }

    private static String newEmail() {
        // nanoTime gives each run a fresh address. The capital R is why lookups lowercase the
        // address, which matches the lowercase email the signed-up user ends up with.
        return "Registro" + System.nanoTime() + "@cotise.test";
    }

    private static void assertNoAccount(String email) {
        try {
            // A successful login means an account exists and fails the test. Any ParseException
            // other than OBJECT_NOT_FOUND also fails.
            ParseUser.logIn(email.toLowerCase(), PASSWORD);
            fail("An account was created for " + email);
        } catch (ParseException e) {
            assertEquals(ParseException.OBJECT_NOT_FOUND, e.getCode());
        }
    }

    private LoginActivity logInThroughForm(String email) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    @Test
    public void geocodedCountryIsPreselectedAndCountryChoiceShowsItsCode() {
        // Panamá comes from the shadow geocoder's PA code, and its phone code +507 follows once
        // the selection is applied.
        assertEquals("Panamá", ((Country) countries.getSelectedItem()).getName());
        Backend.waitUntil("the phone code of Panama", () -> text(R.id.editTextCountryCode).equals("+507"));
        CheckBox terms = register.findViewById(R.id.checkBoxTerms);
        // Continue stays disabled until the terms are accepted.
        assertFalse(register.findViewById(R.id.buttonContinue).isEnabled());
        terms.setChecked(true);
        assertTrue(register.findViewById(R.id.buttonContinue).isEnabled());

        // Switching to Costa Rica changes the code to +506 and unchecks the terms, which disables
        // continue again.
        countries.setSelection(positionOf("Costa Rica"));

        Backend.waitUntil("the phone code of Costa Rica", () -> text(R.id.editTextCountryCode).equals("+506"));
        assertFalse(terms.isChecked());
        assertFalse(register.findViewById(R.id.buttonContinue).isEnabled());
    }

    @Test
    public void signUpCreatesTheAccountWhichLogsInOnceVerified() throws Exception {
        String email = newEmail();
        // The mail count before sign-up is passed to linkOfMailTo, so only a mail sent after this
        // point can supply the link.
        int mails = Backend.mailCount();
        fillForm("Luis Mora", email, "88887777");

        register.findViewById(R.id.buttonContinue).performClick();

        Backend.waitUntil("the login screen", () -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Registro exitoso, recibirá un correo de verificación para terminar el proceso",
                ShadowToast.getTextOfLatestToast());
        // Sign-up sends the user to the login screen without leaving anyone logged in.
        assertEquals(null, ParseUser.getCurrentUser());

        // Before verification, the login form shows the not-verified message and starts no
        // activity.
        LoginActivity unverified = logInThroughForm(email);
        Backend.waitUntil("the unverified message", () -> ShadowToast.getLatestToast() != null
                && LoginActivity.MESSAGE_EMAIL_NOT_VERIFIED.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(unverified).peekNextStartedActivity());

        String link = Backend.linkOfMailTo(email.toLowerCase(), "verify_email", mails);
        ((HttpURLConnection) new URL(link).openConnection()).getResponseCode();
        LoginActivity verified = logInThroughForm(email);
        Backend.waitUntil("the tab screen", () -> shadowOf(verified).peekNextStartedActivity() != null);
        assertEquals(TabActivity.class.getName(),
                shadowOf(verified).getNextStartedActivity().getComponent().getClassName());

        ParseUser user = ParseUser.getCurrentUser();
        assertEquals("Luis Mora", user.getString("fullName"));
        assertEquals("Montajes del Sur", user.getString("company"));
        assertEquals("Electricista", user.getString("profession"));
        // The phone is stored as the country code in parentheses followed by the number: +506 and
        // 88887777 give +(506)88887777.
        assertEquals("+(506)88887777", user.getString("phoneNumber"));
        assertEquals(email.toLowerCase(), user.getEmail());
        assertEquals("Costa Rica", user.getParseObject("country").fetchIfNeeded().getString("name"));
        // Sign-up must have created exactly one QuoteList for the new user.
        List<ParseObject> quoteLists = ParseQuery.getQuery("QuoteList").whereEqualTo("user", user).find();
        assertEquals(1, quoteLists.size());
    }

    @Test
    public void usedEmailIsRefused() {
        fillForm("Ana Pérez", Backend.USER_EMAIL, "22223333");

        register.findViewById(R.id.buttonContinue).performClick();

        Backend.waitUntil("the refusal", () -> ShadowToast.getLatestToast() != null);
        // The refusal toast is the email, a colon and the message, and no activity is started.
        assertEquals(Backend.USER_EMAIL + " : Este usuario ya ha sido utilizado", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(register).peekNextStartedActivity());
    }

    @Test
    public void doneOnTheLastFieldSignsUpOnlyOnceTheTermsAreAccepted() {
        fillForm("Luis Mora", newEmail(), "88887777");
        CheckBox terms = register.findViewById(R.id.checkBoxTerms);
        // fillForm checks the terms, so they are unchecked here to test Done without them.
        terms.setChecked(false);
        EditText job = register.findViewById(R.id.editTextJob);

        job.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // With the terms off, Done on the last field does not start the sign-up, so the progress
        // bar stays hidden.
        assertNotEquals(View.VISIBLE, register.findViewById(R.id.progressBar).getVisibility());

        terms.setChecked(true);
        // With the terms on, Done acts like continue and reaches the login screen.
        job.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Backend.waitUntil("the login screen", () -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutCountriesTheTermsLinkAndContinueOnlyWarn() {
        ConnectivityManager connectivity = (ConnectivityManager) register.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is cleared before a second screen is built, so that screen starts
        // without connectivity and loads no countries.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RegisterActivity offline = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String noConnection = offline.getString(R.string.no_internet_connection_message);

        // Toasts are reset before each action, so the assertion sees only the toast from that
        // action.
        ShadowToast.reset();
        clickTermsLink(offline);
        assertEquals(noConnection, ShadowToast.getTextOfLatestToast());
        // Offline, the terms link only warns and starts no terms screen.
        assertNull(shadowOf(offline).getNextStartedActivity());

        ShadowToast.reset();
        ((CheckBox) offline.findViewById(R.id.checkBoxTerms)).setChecked(true);
        offline.findViewById(R.id.buttonContinue).performClick();
        assertEquals(noConnection, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void countriesArrivingWhileTheScreenIsStoppedAreShownAndItsLocationUpdatesEndWithIt() {
        shadowOf(register.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The countries query starts in onCreate; its reply waits on the main looper until the
        // screen is stopped.
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class)
                .create().start().resume().pause().stop();
        Spinner stoppedCountries = controller.get().findViewById(R.id.editTextCountry);
        // The reply is handled even though the screen is stopped, filling the spinner.
        Backend.waitUntil("the countries", () -> stoppedCountries.getCount() >= 2);

        // After a restart, the loading state is gone: the progress bar is hidden and the fields
        // are enabled.
        controller.restart().start().resume();
        assertNotEquals(View.VISIBLE, controller.get().findViewById(R.id.progressBar).getVisibility());
        assertTrue(controller.get().findViewById(R.id.editTextName).isEnabled());

        LocationManager locations = (LocationManager) register.getSystemService(Context.LOCATION_SERVICE);
        // While resumed, the activity itself is registered for location updates. Once destroyed,
        // it must no longer be registered.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(controller.get()));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(controller.get()));
    }

    @Test
    public void incompleteDataSignsNobodyUp() {
        String badPhone = newEmail();
        // The variable names the case: the address is valid, but the phone has a dash and letters.
        fillForm("Luis Mora", badPhone, "8888-ABCD");
        register.findViewById(R.id.buttonContinue).performClick();
        Backend.waitUntil("the incomplete-data toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(INVALID_FORM_DATA_MESSAGE, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        String noName = newEmail();
        // A name of only spaces counts as missing.
        fillForm("  ", noName, "88887777");
        register.findViewById(R.id.buttonContinue).performClick();
        Backend.waitUntil("the incomplete-data toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(INVALID_FORM_DATA_MESSAGE, ShadowToast.getTextOfLatestToast());

        // Neither rejected form created an account, checked by trying to log in with each address.
        assertNoAccount(badPhone);
        assertNoAccount(noName);
    }

    @Test
    public void termsLinkShowsTheSelectedCountrysTerms() {
        countries.setSelection(positionOf("Costa Rica"));

        clickTermsLink(register);

        // The terms link starts the terms screen with the selected country's objectId as an extra.
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(TermsConditionsActivity.class.getName(), next.getComponent().getClassName());
        Country costaRica = (Country) countries.getItemAtPosition(positionOf("Costa Rica"));
        assertEquals(costaRica.getObjectId(), next.getStringExtra(TermsConditionsActivity.COUNTRY_ID));
        TermsConditionsActivity termsScreen = Robolectric.buildActivity(TermsConditionsActivity.class, next).setup().get();
        TextView text = termsScreen.findViewById(R.id.textViewSchneiderTermsAndConditions);
        // The terms text arrives later, so the test waits for it and then checks that it opens
        // with Costa Rica's heading.
        Backend.waitUntil("the terms", () -> text.getText().length() > 0);
        assertTrue(text.getText().toString().startsWith("Términos y condiciones para Costa Rica."));
    }
}
