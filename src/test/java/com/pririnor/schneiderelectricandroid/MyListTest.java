/*
 * Exercises the My List tab against content seeded by Tabs.open, where an argument such as
 * "BK120:2" gives a row with catalog code BK120 and quantity 2. openMyList opens the tabs,
 * switches the pager to My List and waits for its list fragment to show the given number of rows.
 * The tests edit a row through its product detail and quantity dialog, delete by long press (also
 * across recreation of the activity), and check the retry image and progress bar on failed or
 * offline reloads. They also follow the quote button through the storage permission and the notice
 * to the suppliers list, confirming row changes both on screen and through Tabs.myListRows.
 */
package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseObject;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.fragments.ProductDetailFragment;
import com.pririnor.schneiderelectricandroid.fragments.QuoteListFragment;
import com.pririnor.schneiderelectricandroid.fragments.SuppliersListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The My List tab, its rows, their update and removal, and the way to the quote. */
@RunWith(RobolectricTestRunner.class)
public class MyListTest {

    /**
     * Assigned by openMyList at the start of each test.
     */
    private TabActivity tabs;

    private ListView openMyList(int rows, String... content) throws Exception {
        tabs = Tabs.open(content);
        // The page is switched before waiting so the list fragment for My List is the one that
        // gets shown.
        Tabs.pager(tabs).setCurrentItem(Tabs.MY_LIST);
        return Tabs.waitForRows(Tabs.waitFor(tabs, Tabs.MY_LIST, QuoteListFragment.class), rows);
    }

    @Test
    public void rowsOpenTheirDetailWhichUpdatesTheQuantity() throws Exception {
        ListView list = openMyList(2, "BK120:2", "CT09:5");
        // Rows follow the order of the arguments: row 0 is BK120 with 2, row 1 is CT09 with 5.
        assertEquals("BK120", Tabs.rowText(list, 0, R.id.textViewNameProduct));
        assertEquals("2", Tabs.rowText(list, 0, R.id.textViewQuantity));
        assertEquals("Interruptor breaker enchufable 1 polo 20A 120/240V", Tabs.rowText(list, 0, R.id.textViewDescription));
        assertEquals("CT09", Tabs.rowText(list, 1, R.id.textViewNameProduct));
        assertEquals("5", Tabs.rowText(list, 1, R.id.textViewQuantity));

        Tabs.click(list, 1);
        ProductDetailFragment detail = Tabs.waitFor(tabs, Tabs.MY_LIST, ProductDetailFragment.class);
        Backend.waitUntil("the product", () -> Tabs.text(detail, R.id.textViewProductCatalog).equals("CT09"));
        View update = detail.getView().findViewById(R.id.buttonAddToList);
        // The add button shows the update drawable because this product is already in the list.
        assertEquals(R.drawable.button_update, shadowOf(update.getBackground()).getCreatedFromResId());
        update.performClick();
        Backend.waitUntil("the quantity dialog", () -> ShadowDialog.getLatestDialog() != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText quantity = dialog.findViewById(R.id.editTextQuantity);
        // The dialog opens with the row's current quantity, 5.
        assertEquals("5", quantity.getText().toString());

        quantity.setText("7");
        dialog.findViewById(R.id.imageButtonAccept).performClick();

        Backend.waitUntil("the updated toast", () ->
                "Se ha actualizado el producto correctamente en su lista".equals(ShadowToast.getTextOfLatestToast()));
        // Looked up again after the update because the list may be shown by a new fragment; the
        // old ListView is not reused.
        ListView reloaded = Tabs.waitFor(tabs, Tabs.MY_LIST, QuoteListFragment.class).getListView();
        Backend.waitUntil("the new quantity", () -> reloaded.getAdapter() != null
                && reloaded.getAdapter().getCount() == 2 && Tabs.rowText(reloaded, 1, R.id.textViewQuantity).equals("7"));
        // The backend's second row now holds 7, matching the screen.
        assertEquals(7, Tabs.myListRows().get(1).getInt("quantity"));
    }

    @Test
    public void longPressRemovesTheRow() throws Exception {
        ListView list = openMyList(2, "BK120:2", "CT09:5");

        // Calls the listener directly, with a view made by the adapter for row 0 (BK120), to start
        // a long press on that row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        Backend.waitUntil("the delete dialog", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.imageViewDelete).performClick();

        Backend.waitUntil("the row removed", () -> list.getAdapter().getCount() == 1);
        assertEquals("Se ha borrado el elemento de tu lista", ShadowToast.getTextOfLatestToast());
        // The remaining row is CT09, the second one seeded.
        assertEquals("CT09", Tabs.rowText(list, 0, R.id.textViewNameProduct));
        List<ParseObject> rows = Tabs.myListRows();
        assertEquals(1, rows.size());
        assertEquals("CT09", rows.get(0).getParseObject("product").getString("catalog"));
    }

    @Test
    public void deleteDialogOutlivesARotation() throws Exception {
        ListView list = openMyList(2, "BK120:2", "CT09:5");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        Backend.waitUntil("the delete dialog", () -> ShadowDialog.getLatestDialog() != null);
        // Kept so the dialog shown after recreation can be told apart from this one.
        Dialog before = ShadowDialog.getLatestDialog();

        // Recreation destroys and rebuilds the activity, as a rotation does.
        Tabs.controller.recreate();

        // Waits for a different dialog instance that is showing; the earlier one belonged to the
        // destroyed activity.
        Backend.waitUntil("the restored dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        // Deleting from the restored dialog still removes BK120, so the chosen row survived the
        // recreation.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.imageViewDelete).performClick();
        Backend.waitUntil("the removed toast", () ->
                "Se ha borrado el elemento de tu lista".equals(ShadowToast.getTextOfLatestToast()));
        List<ParseObject> rows = Tabs.myListRows();
        assertEquals(1, rows.size());
        assertEquals("CT09", rows.get(0).getParseObject("product").getString("catalog"));
    }

    @Test
    public void failedOrOfflineReloadsOfferARetryWithoutTheProgressBar() throws Exception {
        openMyList(1, "BK120:2");
        QuoteListFragment quoteList = (QuoteListFragment) Tabs.shown(tabs, Tabs.MY_LIST);
        // With the session expired, the reload that follows fails.
        Backend.expireSession();
        tabs.refreshInformation();
        // The failure is shown by putting the no-network image on the list's empty view.
        Backend.waitUntil("the retry image", () -> Tabs.emptyBackground(quoteList) == R.drawable.no_network_connection);

        ConnectivityManager connectivity = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tabs.refreshInformation();
        // Checked at once, with no wait: the offline refresh never shows the progress bar.
        assertFalse(Tabs.progressShown(tabs));
    }

    @Test
    public void quoteNeedsProducts() throws Exception {
        // No rows are seeded, so the list stays empty.
        ListView list = openMyList(0);
        Backend.waitUntil("the quote button", () ->
                Tabs.shown(tabs, Tabs.MY_LIST).getView().findViewById(R.id.imageButtonQuote).isEnabled());

        Tabs.shown(tabs, Tabs.MY_LIST).getView().findViewById(R.id.imageButtonQuote).performClick();

        assertEquals(QuoteListFragment.NO_PRODUCTS_TO_QUOTE_MESSAGE, ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
        // No dialog opens, so the flow stops before the permission request and the notice.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void quoteAsksForStorageThenShowsTheNoticeThenTheBranches() throws Exception {
        openMyList(1, "BK120:2");
        View quote = Tabs.shown(tabs, Tabs.MY_LIST).getView().findViewById(R.id.imageButtonQuote);

        quote.performClick();

        // The first click only asks for storage permission; no dialog appears before it is
        // answered.
        ShadowActivity.PermissionsRequest request = shadowOf(tabs).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(null, ShadowDialog.getLatestDialog());
        // The permission is granted in the shadow and the result is then delivered by hand, since
        // the request is not answered without this step.
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tabs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("Los precios indicados son de referencia"));
        // Accepting the notice brings the suppliers list onto the My List page, which the wait
        // confirms.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Tabs.waitFor(tabs, Tabs.MY_LIST, SuppliersListFragment.class);
    }
}
