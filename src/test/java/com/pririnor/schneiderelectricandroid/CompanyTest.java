/*
 * Exercises the company tab, its contacts list and the terms tab of TabActivity with Robolectric
 * against the local Parse server. Pages opened from buttons are read back from the shadow
 * activity's queue of started intents: each read takes one intent, and null means nothing was
 * started. Calls and confirmations are driven through the latest AlertDialog. Network loss comes
 * from nulling the active network, and server failure from ending the session.
 */
package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.fragments.CategoriesListFragment;
import com.pririnor.schneiderelectricandroid.fragments.SchneiderContactsListFragment;
import com.pririnor.schneiderelectricandroid.fragments.SchneiderElectricFragment;
import com.pririnor.schneiderelectricandroid.fragments.TermsConditionsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The company tab's links, its contacts with the call dialog, and the terms tab. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest {

    private TabActivity tabs;
    private SchneiderElectricFragment company;

    /**
     * Before every test, moves the pager to the company tab and waits for its fragment.
     */
    @Before
    public void openCompanyTab() throws Exception {
        tabs = Tabs.open();
        Tabs.pager(tabs).setCurrentItem(Tabs.COMPANY);
        company = Tabs.waitFor(tabs, Tabs.COMPANY, SchneiderElectricFragment.class);
    }

    /** Clicks the button and returns the URL of the activity it started, or null. */
    private String urlOpenedBy(int buttonId) {
        company.getView().findViewById(buttonId).performClick();
        return startedUrl();
    }

    private String startedUrl() {
        // getNextStartedActivity removes the intent from the queue, so each call sees the next
        // one. Any intent it returns must be a view intent.
        Intent started = shadowOf(tabs).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    @Test
    public void linkButtonsOpenTheirPages() {
        // Each button opens its fixed page URL.
        assertEquals(SchneiderElectricFragment.SCHNEIDER_ELECTRIC_WEB_PAGE, urlOpenedBy(R.id.imageButtonWebPage));
        assertEquals(SchneiderElectricFragment.SCHNEIDER_ELECTRIC_TWITTER, urlOpenedBy(R.id.imageButtonTwitter));
        assertEquals(SchneiderElectricFragment.SCHNEIDER_ELECTRIC_SCHNEIDER_TV, urlOpenedBy(R.id.imageButtonSchneiderTV));
        assertEquals(SchneiderElectricFragment.SCHNEIDER_ELECTRIC_LINKED_IN, urlOpenedBy(R.id.imageButtonLinkedIn));

        // With no app package installed, the plain page URL opens. Once the package manager
        // reports the app, the button opens the URL built from its scheme and page id instead.
        assertEquals(SchneiderElectricFragment.SCHNEIDER_ELECTRIC_FACEBOOK, urlOpenedBy(R.id.imageButtonFacebook));
        shadowOf(tabs.getPackageManager()).addPackage(SchneiderElectricFragment.FACEBOOK_APP_PACKAGE);
        assertEquals(SchneiderElectricFragment.FACEBOOK_URL + SchneiderElectricFragment.SCHNEIDER_ELECTRIC_FACEBOOK_ID,
                urlOpenedBy(R.id.imageButtonFacebook));
    }

    @Test
    public void familySafetyOpensOnlyAfterConfirmation() {
        // This button first shows a confirmation, so the click alone starts nothing. No starts
        // nothing, and yes opens the page.
        assertNull(urlOpenedBy(R.id.imageButtonFamiliaSegura));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tabs.getString(R.string.SAFE_FAMILY_ACLARATION), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles so that a late start would already be queued before the check that none happened.
        Backend.idleFor(200);
        assertNull(startedUrl());

        assertNull(urlOpenedBy(R.id.imageButtonFamiliaSegura));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent in the queue for startedUrl to take.
        Backend.waitUntil("the page", () -> shadowOf(tabs).peekNextStartedActivity() != null);
        assertEquals(SchneiderElectricFragment.SCHNEIDER_ELECTRIC_SAFE_FAMILY, startedUrl());
    }

    @Test
    public void contactsListTheOfficesAndCallOnlyOnYes() {
        company.getView().findViewById(R.id.imageButtonContacts).performClick();
        SchneiderContactsListFragment contacts = Tabs.waitFor(tabs, Tabs.COMPANY, SchneiderContactsListFragment.class);
        ListView offices = Tabs.waitForRows(contacts, 2);
        assertEquals(2, offices.getAdapter().getCount());
        assertEquals("Oficina Costa Rica", Tabs.rowText(offices, 0, R.id.textViewBranchOfficeName));
        assertEquals("Parque Empresarial Forum, Santa Ana, San José", Tabs.rowText(offices, 0, R.id.textViewAddress));
        assertEquals("+506 2210-9400", Tabs.rowText(offices, 0, R.id.textViewPhone));
        assertEquals("+506 2210-9401", Tabs.rowText(offices, 0, R.id.textViewFax));

        Tabs.click(offices, 1);
        Backend.waitUntil("the call dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Backend.idleFor(200);
        assertNull(shadowOf(tabs).getNextStartedActivity());

        Tabs.click(offices, 0);
        // Waits for a second dialog because the first one stays the latest until the new one is
        // shown.
        Backend.waitUntil("a second call dialog", () -> ShadowAlertDialog.getShownDialogs().size() == 2);
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(call).getMessage().toString().contains("+506 2210-9400"));
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitUntil("the call", () -> shadowOf(tabs).peekNextStartedActivity() != null);
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number goes into the tel URI with its spaces as they are.
        assertEquals("tel:+506 2210-9400", dial.getDataString());

        ConnectivityManager connectivity = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An offline refresh of the contacts shows the retry drawable and the toast immediately.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.action_refresh));
        View empty = contacts.getView().findViewById(android.R.id.empty);
        assertEquals(R.drawable.no_network_connection, shadowOf(empty.getBackground()).getCreatedFromResId());
        assertEquals(tabs.getString(R.string.no_internet_connection_message), ShadowToast.getTextOfLatestToast());

        // Back returns from contacts to the company screen.
        tabs.onBackPressed();
        Tabs.waitFor(tabs, Tabs.COMPANY, SchneiderElectricFragment.class);
    }

    @Test
    public void termsTabShowsTheUsersCountryTerms() {
        TermsConditionsFragment terms = Tabs.waitFor(tabs, Tabs.TERMS, TermsConditionsFragment.class);
        // The terms arrive from the server, so the test waits for any text before checking that it
        // is the user's country text.
        Backend.waitUntil("the terms", () -> Tabs.text(terms, R.id.textViewSchneiderTermsAndConditions).length() > 0);
        assertTrue(Tabs.text(terms, R.id.textViewSchneiderTermsAndConditions)
                .startsWith("Términos y condiciones para Costa Rica."));
    }

    @Test
    public void contactRowsStayOpenableDuringAReloadAndAFailedReloadOffersARetry() throws Exception {
        company.getView().findViewById(R.id.imageButtonContacts).performClick();
        SchneiderContactsListFragment contacts = Tabs.waitFor(tabs, Tabs.COMPANY, SchneiderContactsListFragment.class);
        ListView offices = Tabs.waitForRows(contacts, 2);

        // Rows stay clickable while the refresh is in flight, still opening a call dialog for the
        // first office.
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.action_refresh));
        Tabs.click(offices, 0);
        Backend.waitUntil("the call dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("+506 2210-9400"));

        // With the session ended, a refresh fails and the list offers a retry.
        Backend.expireSession();
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.action_refresh));
        Backend.waitUntil("the retry image", () -> Tabs.emptyBackground(contacts) == R.drawable.no_network_connection);
    }

    @Test
    public void closingTheTabScreenBeforeFailedRepliesArriveIsQuiet() throws Exception {
        Tabs.waitFor(tabs, Tabs.CATALOG, CategoriesListFragment.class);
        TermsConditionsFragment terms = Tabs.waitFor(tabs, Tabs.TERMS, TermsConditionsFragment.class);
        // Starts two loads that will fail, then destroys the activity before they reply.
        Backend.expireSession();
        terms.setConditionsText();
        ((CategoriesListFragment) Tabs.shown(tabs, Tabs.CATALOG)).refreshInformation();
        Tabs.controller.pause().stop().destroy();

        // Two seconds of idling let the failed replies arrive after destruction. The test passes
        // if nothing throws.
        Backend.idleFor(2000);
    }
}
