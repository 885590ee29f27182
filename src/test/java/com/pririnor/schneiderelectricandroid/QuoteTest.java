/*
 * Drives the branch screen that opens from the quote list tab, under Robolectric. Each test opens
 * the tab activity with the given product rows, optionally fakes a last known network location,
 * accepts the quote dialog and lands on the suppliers fragment in the same tab. The tests then
 * check the branch order and the map markers, read the generated PDF back with a PDF text
 * extractor, capture the view and chooser intents the screen starts, and query the quotations
 * saved for this installation. The tests share the tabs activity and the started list:
 * waitForStarted drains every started intent into that list and removes only the one it returns,
 * so an intent seen while waiting for another action can still be matched by a later call.
 */
package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.adapters.BranchesListAdapter;
import com.pririnor.schneiderelectricandroid.fragments.GenerateQuoteFragment;
import com.pririnor.schneiderelectricandroid.fragments.QuoteListFragment;
import com.pririnor.schneiderelectricandroid.fragments.SchneiderMapFragment;
import com.pririnor.schneiderelectricandroid.fragments.SuppliersListFragment;
import com.pririnor.schneiderelectricandroid.helpers.PdfDocument;
import com.pririnor.schneiderelectricandroid.listeners.ItemsPageFragmentListener;
import com.pririnor.schneiderelectricandroidbm.BranchOffice;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** The branch screen with its map, the PDF quote and the quote mail. */
@RunWith(RobolectricTestRunner.class)
public class QuoteTest {

    /**
     * Each entry has the form code:quantity. Ten rows are one more than the nine rows per table
     * the PDF test expects, so the tenth row must fall into a second product table.
     */
    private static final String[] TEN_PRODUCTS = {"BK120:2", "BK130:1", "BK220:1", "BK240:1", "CC816:1",
            "CC24:4", "PLC16R:1", "PLC24T:1", "VF075:1", "CT09:3"};
    /**
     * Longer than 78 characters. The PDF test expects only its first 78 characters, trimmed, in
     * the row, and checks that the tail never appears.
     */
    private static final String LONG_DESCRIPTION = "Centro de carga monofásico de 8 espacios y 16 circuitos, "
            + "100A, con barra de tierra, para uso interior y montaje empotrado";

    /**
     * Set by openBranches. waitForStarted and assertPdfAttached read it, so openBranches must run
     * before either of them.
     */
    private TabActivity tabs;
    /**
     * Intents taken from the activity's started queue that no call has returned yet; they stay
     * here across waitForStarted calls within one test.
     */
    private final List<Intent> started = new ArrayList<Intent>();

    /** Opens the list with those rows, accepts the quote notice and waits for the branch screen. */
    private SuppliersListFragment openBranches(Location here, String... rows) throws Exception {
        tabs = Tabs.open(rows);
        // Granted before the screen opens, because the tests expect the quote PDF to be written as
        // soon as the branch screen shows.
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With null, neither the location permission nor a last known location is set, which the
        // permission test relies on to see the request.
        if (here != null) {
            shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager locations = (LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE);
            // The provider must be enabled as well as given the fix for the shadow manager to
            // report it as the last known network location.
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        }
        // The order matters: switch to the list tab, wait until its fragment shows one row per
        // product, press quote, accept the newest alert dialog, and only then wait for the
        // suppliers fragment that replaces the list in that tab.
        Tabs.pager(tabs).setCurrentItem(Tabs.MY_LIST);
        Tabs.waitForRows(Tabs.waitFor(tabs, Tabs.MY_LIST, QuoteListFragment.class), rows.length);
        Tabs.shown(tabs, Tabs.MY_LIST).getView().findViewById(R.id.imageButtonQuote).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return Tabs.waitFor(tabs, Tabs.MY_LIST, SuppliersListFragment.class);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Finds the map child fragment and captures its map through the async callback. The result is
     * used at once, so the callback must have run inside getMapAsync. With no such child, or a
     * callback that has not run yet, null is returned.
     */
    private static GoogleMap mapOf(Fragment suppliers) {
        // A one-element array, because the lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        for (Fragment child : suppliers.getChildFragmentManager().getFragments()) {
            if (child instanceof SchneiderMapFragment) {
                ((SchneiderMapFragment) child).getMapAsync(googleMap -> map[0] = googleMap);
            }
        }
        // If there were several map children, the last one's map is kept.
        return map[0];
    }

    /**
     * Keeps, in map order, the markers whose icon was created from the given drawable resource id.
     * This is how the own-position pin is told apart from the branch pins.
     */
    private static List<MarkerOptions> markers(GoogleMap map, int icon) {
        List<MarkerOptions> found = new ArrayList<MarkerOptions>();
        for (MarkerOptions marker : map.getMarkers()) {
            if (marker.getIcon().getResourceId() == icon) {
                found.add(marker);
            }
        }
        return found;
    }

    /** Waits for an activity started with that action, keeping the others seen on the way. */
    private Intent waitForStarted(String action) {
        Intent[] found = new Intent[1];
        Backend.waitUntil("an activity for " + action, () -> {
            // Each check drains the whole started queue into the shared list, so intents for other
            // actions are kept rather than lost.
            for (Intent intent = shadowOf(tabs).getNextStartedActivity(); intent != null;
                    intent = shadowOf(tabs).getNextStartedActivity()) {
                started.add(intent);
            }
            // The full list is scanned, so the last matching intent in arrival order wins. With
            // two VIEW intents the later one is returned and the earlier one stays in the list.
            for (Intent intent : started) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        // Only the returned intent is removed, so a later call for the same action needs a new
        // one.
        started.remove(found[0]);
        return found[0];
    }

    private static String pdfText() throws Exception {
        // Uses the same name helper and storage root as the app's writer, so the file read is the
        // one the screen produced.
        File pdf = new File(Environment.getExternalStorageDirectory(), PdfDocument.getQuotePdfDocumentName());
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        // PdfReader numbers its pages from 1.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(extractor.getTextFromPage(page)).append('\n');
        }
        // Runs of whitespace, line breaks included, become one space, so table cells that were
        // laid out on separate lines compare as one sentence; for example "1\n2   BK120" becomes
        // "1 2 BK120".
        return text.toString().replaceAll("\\s+", " ");
    }

    /** This installation's saved quotations, newest first. */
    private static JSONArray quotations() {
        try {
            // The where clause is JSON holding this installation's objectId, URL-encoded so it can
            // travel in the query string.
            String where = URLEncoder.encode("{\"installationId\":\""
                    + ParseInstallation.getCurrentInstallation().getObjectId() + "\"}", "UTF-8");
            // The order -createdAt sorts newest first, so index 0 is always the quotation saved
            // last.
            return Backend.masterGet("/classes/Quotation?order=-createdAt&where=" + where).getJSONArray("results");
        } catch (Exception e) {
            // Checked exceptions are turned into AssertionError so the method can be called inside
            // waitUntil lambdas.
            throw new AssertionError(e);
        }
    }

    /** The mail carries the written PDF through the app's provider, with the right to read it. */
    private void assertPdfAttached(Intent mail) {
        File pdf = new File(Environment.getExternalStorageDirectory(), PdfDocument.getQuotePdfDocumentName());
        assertTrue(pdf.exists());
        // The stream extra must be exactly the content URI that FileProvider builds for this file
        // under the app's provider authority.
        assertEquals(FileProvider.getUriForFile(tabs, "com.pririnor.schneiderelectricandroid.provider", pdf),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read-grant bit must be set in the flags, or the receiving app could not open the
        // content URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private static int count(String text, String part) {
        // Counts literal occurrences. Pattern.quote keeps regex characters in part literal, and
        // the limit of -1 keeps trailing empty strings, so a match at the end still counts: "a x
        // a" split on "a" gives "", " x ", "" — three pieces, so 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void branchesAreListedNearestFirstAndPinnedOnTheMap() throws Exception {
        // A position close to the first branch expected in the list.
        SuppliersListFragment suppliers = openBranches(location(9.9347, -84.0875), "BK120:2");

        ListView branches = Tabs.waitForRows(suppliers, 5);
        assertEquals(5, branches.getAdapter().getCount());
        assertEquals("Distribuidora Eléctrica San José", Tabs.rowText(branches, 0, R.id.textViewBranchOfficeName));
        // Distances are shown with one decimal and a km suffix.
        assertEquals("0.5 km", Tabs.rowText(branches, 0, R.id.textViewDistance));
        assertEquals("Electro Liberia", Tabs.rowText(branches, 4, R.id.textViewBranchOfficeName));
        // Distances are never negative, so a start of 0 lets the loop check that each distance is
        // at least the one before it, i.e. nearest first.
        double previous = 0;
        for (int i = 0; i < 5; i++) {
            double distance = ((BranchOffice) branches.getAdapter().getItem(i)).getDistance();
            assertTrue(distance >= previous);
            previous = distance;
        }

        GoogleMap map = mapOf(suppliers);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // Exactly one own-position pin, at the faked latitude, then one inactive pin for each of
        // the five branches, with the camera at zoom 15.
        List<MarkerOptions> own = markers(map, R.drawable.pin_ustedestaaqui);
        assertEquals(1, own.size());
        assertEquals(9.9347, own.get(0).getPosition().latitude, 1e-9);
        assertEquals(5, markers(map, R.drawable.pin_inactivo).size());
        assertEquals(15f, map.getCameraZoom(), 0);

        // Clicking the last row must move the camera target onto that branch's location.
        Tabs.click(branches, 4);
        LatLng liberia = ((BranchOffice) branches.getAdapter().getItem(4)).getLocation();
        assertEquals(liberia, map.getCameraTarget());
        assertEquals(10.6346, liberia.latitude, 1e-9);

        // Back returns the tab to the quote list fragment instead of leaving the activity.
        tabs.onBackPressed();
        Tabs.waitFor(tabs, Tabs.MY_LIST, QuoteListFragment.class);
    }

    @Test
    public void withoutALocationThePermissionIsAskedAndTheDefaultPositionMarked() throws Exception {
        SuppliersListFragment suppliers = openBranches(null, "BK120:2");
        Tabs.waitForRows(suppliers, 5);
        // Without the permission, no own-position pin is placed at first.
        assertEquals(0, markers(mapOf(suppliers), R.drawable.pin_ustedestaaqui).size());

        // The screen must have asked for fine location. The test grants it in the shadow app and
        // then hands the result to the activity's callback, as a user accepting the dialog would.
        ShadowActivity.PermissionsRequest request = shadowOf(tabs).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tabs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // No last known location was faked, so the pin that appears after the grant sits at fixed
        // coordinates, checked to 1e-9 in both latitude and longitude.
        List<MarkerOptions> own = markers(mapOf(suppliers), R.drawable.pin_ustedestaaqui);
        assertEquals(1, own.size());
        assertEquals(new LatLng(19.432608, -99.133208).latitude, own.get(0).getPosition().latitude, 1e-9);
        assertEquals(-99.133208, own.get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void pdfQuoteHoldsTheUserAndTheProductsInTablesOfNine() throws Exception {
        openBranches(location(9.9347, -84.0875), TEN_PRODUCTS);

        // The screen opens the finished PDF on its own with a VIEW intent. The intent must carry
        // the PDF type, a content URI from the app's provider and the read grant.
        Intent view = waitForStarted(Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        Uri document = view.getData();
        assertEquals("content", document.getScheme());
        assertEquals("com.pririnor.schneiderelectricandroid.provider", document.getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        String pdf = pdfText();
        assertTrue(pdf.contains("Compañía: Eléctrica Central S.A."));
        assertTrue(pdf.contains("Nombre: Ana Pérez Rojas"));
        assertTrue(pdf.contains("Teléfono: +(506)22223333"));
        assertTrue(pdf.contains("E-mail:cliente@cotise.test"));
        // Two headers mean two tables: rows 1 to 9 in the first and row 10 in the second.
        assertEquals(2, count(pdf, "Listado de productos"));
        // A row reads position, quantity, code, description, unit price and line total. Prices use
        // a dot for thousands and a comma for decimals, e.g. 2 × 5.250,50 = 10.501,00.
        assertTrue(pdf.contains("1 2 BK120 Interruptor breaker enchufable 1 polo 20A 120/240V ¢5.250,50 ¢10.501,00"));
        assertTrue(pdf.contains("5 1 CC816 " + LONG_DESCRIPTION.substring(0, 78).trim()));
        assertFalse(pdf.contains("montaje empotrado"));
        // A product without a price shows CONSULTAR in both price cells.
        assertTrue(pdf.contains("6 4 CC24 Centro de carga de 24 espacios 125A CONSULTAR CONSULTAR"));
        // 3 × 14.350,25 = 43.050,75.
        assertTrue(pdf.contains("10 3 CT09 Contactor tripolar 9A bobina 220V CA ¢14.350,25 ¢43.050,75"));
        assertTrue(pdf.contains("Precio de Referencia TOTAL ¢996.583,40"));
        // Row 9 must come before the second header and row 10 after it, which pins the split at
        // nine rows per table.
        assertTrue(pdf.indexOf("9 1 VF075") < pdf.lastIndexOf("Listado de productos"));
        assertTrue(pdf.lastIndexOf("Listado de productos") < pdf.indexOf("10 3 CT09"));
    }

    @Test
    public void quoteMailGoesToTheCountryAddressWithTheBranchesInCopy() throws Exception {
        SuppliersListFragment suppliers = openBranches(location(9.9347, -84.0875), "BK120:2");
        ListView branches = Tabs.waitForRows(suppliers, 5);
        BranchesListAdapter adapter = (BranchesListAdapter) branches.getAdapter();
        // The test waits for the quote button to become enabled before pressing it.
        Backend.waitUntil("the quote button", () ->
                suppliers.getView().findViewById(R.id.imageButtonQuote).isEnabled());

        // Waiting for the viewer intent makes sure the PDF is done before the baseline count of
        // saved quotations is taken.
        waitForStarted(Intent.ACTION_VIEW);
        int saved = quotations().length();

        // Pressing with no branch selected only warns, yet a quotation without branches is still
        // saved, as the wait for saved + 1 shows.
        suppliers.getView().findViewById(R.id.imageButtonQuote).performClick();
        assertEquals("Debe seleccionar al menos una sucursal para enviar la cotización", ShadowToast.getTextOfLatestToast());
        Backend.waitUntil("the quotation without branches", () -> quotations().length() == saved + 1);

        // The fourth selection is refused with a toast, leaving three selected.
        for (int i = 0; i < 4; i++) {
            adapter.getView(i, null, branches).findViewById(R.id.imageViewSelectedCircle).performClick();
        }
        assertEquals("Solo puede seleccionar máximo 3 sucursales", ShadowToast.getTextOfLatestToast());
        assertEquals(3, adapter.getSelectedItems().size());
        // Clicking a selected row clears it, leaving rows 0 and 1.
        adapter.getView(2, null, branches).findViewById(R.id.imageViewSelectedCircle).performClick();
        assertEquals(2, adapter.getSelectedItems().size());

        suppliers.getView().findViewById(R.id.imageButtonQuote).performClick();

        // The mail is a SEND intent wrapped in a chooser. It goes to the country's address, with
        // the current user in copy and the selected branches in blind copy, in list order.
        Intent chooser = waitForStarted(Intent.ACTION_CHOOSER);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"cotizaciones.cr@cotise.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{ParseUser.getCurrentUser().getEmail()}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        BranchOffice first = adapter.getItem(0);
        BranchOffice second = adapter.getItem(1);
        assertArrayEquals(new String[]{first.getEmail(), second.getEmail()}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertPdfAttached(mail);

        // The second quotation is the newest, so index 0 carries the two branch pointers in
        // selection order.
        Backend.waitUntil("the saved quotation", () -> quotations().length() == saved + 2);
        JSONArray branchIds = quotations().getJSONObject(0).getJSONArray("branches");
        assertEquals(2, branchIds.length());
        assertEquals(first.getObjectId(), branchIds.getJSONObject(0).getString("objectId"));
        assertEquals(second.getObjectId(), branchIds.getJSONObject(1).getString("objectId"));
    }

    @Test
    public void generateQuoteMailsThePdfToTheGivenAddresses() throws Exception {
        openBranches(location(9.9347, -84.0875), "BK120:2", "CT09:3");
        waitForStarted(Intent.ACTION_VIEW);
        // The pager adapter's private listener field is read by reflection, so the generate-quote
        // step can be called directly with a chosen address list instead of through the UI.
        Field field = TabActivity.SectionsPagerAdapter.class.getDeclaredField("listener");
        field.setAccessible(true);
        ItemsPageFragmentListener listener = (ItemsPageFragmentListener)
                field.get(Tabs.pager(tabs).getAdapter());
        String[] emails = {"compras@cliente.test", "ventas@desanjose.test"};

        listener.onSwitchToNextFragmentMyList(emails);

        // The list tab switches to the generate-quote fragment, which mails the PDF to exactly the
        // addresses passed in.
        Tabs.waitFor(tabs, Tabs.MY_LIST, GenerateQuoteFragment.class);
        Intent chooser = waitForStarted(Intent.ACTION_CHOOSER);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(emails, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertPdfAttached(mail);
        // With two products, CT09 is row 2 with quantity 3.
        assertTrue(pdfText().contains("2 3 CT09"));
    }

    @Test
    public void unwritablePdfShowsTheErrorAndKeepsTheQuoteButtonOff() throws Exception {
        // Any leftover file is deleted, then a directory is made at the PDF's path, so writing the
        // PDF there fails. mkdirs must return true, which proves the directory is new.
        File pdf = Paths.get("target", "external-storage", PdfDocument.getQuotePdfDocumentName()).toFile();
        pdf.delete();
        assertTrue(pdf.mkdirs());
        try {
            SuppliersListFragment suppliers = openBranches(location(9.9347, -84.0875), "BK120:2");
            Tabs.waitForRows(suppliers, 5);
            Backend.waitUntil("the PDF error", () -> ("Ha ocurrido un error en la generación de la cotización en pdf,"
                    + " intente de nuevo").equals(ShadowToast.getTextOfLatestToast()));
            // After the error toast, the quote button stays disabled and no VIEW intent is ever
            // started.
            assertFalse(suppliers.getView().findViewById(R.id.imageButtonQuote).isEnabled());
            for (Intent intent = shadowOf(tabs).getNextStartedActivity(); intent != null;
                    intent = shadowOf(tabs).getNextStartedActivity()) {
                assertNotEquals(Intent.ACTION_VIEW, intent.getAction());
            }
        } finally {
            // The directory is removed even if an assertion fails, so later tests can write the
            // PDF.
            pdf.delete();
        }
    }

    @Test
    public void leavingBeforeTheMailOrQuoteRepliesIsQuiet() throws Exception {
        SuppliersListFragment suppliers = openBranches(location(9.9347, -84.0875), "BK120:2");
        ListView branches = Tabs.waitForRows(suppliers, 5);
        Backend.waitUntil("the quote button", () ->
                suppliers.getView().findViewById(R.id.imageButtonQuote).isEnabled());
        // Sends with one branch selected, then destroys the activity at once and idles for 2000
        // ms, so a late reply from the mail or quotation step reaches a destroyed screen. The test
        // passes only if that reply does not throw.
        branches.getAdapter().getView(0, null, branches).findViewById(R.id.imageViewSelectedCircle).performClick();
        suppliers.getView().findViewById(R.id.imageButtonQuote).performClick();
        Tabs.controller.pause().stop().destroy();
        Backend.idleFor(2000);

        // A second round does the same for the generate-quote path, using the reflected listener.
        openBranches(location(9.9347, -84.0875), "BK120:2");
        waitForStarted(Intent.ACTION_VIEW);
        Field field = TabActivity.SectionsPagerAdapter.class.getDeclaredField("listener");
        field.setAccessible(true);
        ((ItemsPageFragmentListener) field.get(Tabs.pager(tabs).getAdapter()))
                .onSwitchToNextFragmentMyList(new String[]{"compras@cliente.test"});
        Tabs.controller.pause().stop().destroy();
        Backend.idleFor(2000);
    }
}
