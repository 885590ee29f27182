/*
 * Drives the catalogue and search tabs of TabActivity end to end against the local Parse server.
 * Each test opens the tabs afresh, walks the fragments with the Tabs helpers and waits with
 * Backend.waitUntil, because data arrives on Parse's threads. Network loss is faked by setting the
 * shadow ConnectivityManager's active network to null. Server failure is faked by ending the
 * session on the server, and logging the seeded user in again restores calls. The helpers build on
 * each other: products opens a category, and detail opens a product from a products list.
 */
package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.ParseObject;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.adapters.CategoryListAdapter;
import com.pririnor.schneiderelectricandroid.fragments.CategoriesListFragment;
import com.pririnor.schneiderelectricandroid.fragments.ProductDetailFragment;
import com.pririnor.schneiderelectricandroid.fragments.ProductsListFragment;
import com.pririnor.schneiderelectricandroid.fragments.QuoteListFragment;
import com.pririnor.schneiderelectricandroid.fragments.SearchFragment;
import com.pririnor.schneiderelectricandroid.fragments.SubCategoriesListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The catalogue from categories to a product, adding it to the list, and search. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    private TabActivity tabs;

    @Before
    public void openTabs() throws Exception {
        tabs = Tabs.open();
    }

    private ListView categories() {
        // Waits for the categories fragment in the catalogue tab and for its three seeded rows.
        return Tabs.waitForRows(Tabs.waitFor(tabs, Tabs.CATALOG, CategoriesListFragment.class), 3);
    }

    /** Opens the products of a subcategory of the first category. */
    private ListView products(String subcategory) {
        // Always opens the first category, so subcategory names must belong to it. rowWith finds a
        // row by its text, so server order does not matter here.
        Tabs.click(categories(), 0);
        ListView subcategories = Tabs.waitForRows(Tabs.waitFor(tabs, Tabs.CATALOG, SubCategoriesListFragment.class), 2);
        Tabs.click(subcategories, Tabs.rowWith(subcategories, R.id.textViewNameCategory, subcategory));
        // Waits for only two rows, so callers that need all rows must wait again.
        return Tabs.waitForRows(Tabs.waitFor(tabs, Tabs.CATALOG, ProductsListFragment.class), 2);
    }

    private ProductDetailFragment detail(ListView products, String catalog) {
        Tabs.click(products, Tabs.rowWith(products, R.id.textViewNameProduct, catalog));
        ProductDetailFragment detail = Tabs.waitFor(tabs, Tabs.CATALOG, ProductDetailFragment.class);
        // Waiting for the catalogue text, not just the fragment, makes sure the product's fields
        // are filled before any assertion.
        Backend.waitUntil("the product", () -> Tabs.text(detail, R.id.textViewProductCatalog).equals(catalog));
        return detail;
    }

    private void setNetwork(NetworkInfo network) {
        ConnectivityManager connectivity = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The app reads the active network from ConnectivityManager. Null makes it behave as
        // offline, and setting the saved NetworkInfo back restores it.
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    private void waitForProgressToHide() {
        Backend.waitUntil("the progress bar to hide", () -> !Tabs.progressShown(tabs));
    }

    private static void waitForRetry(Fragment fragment) {
        // The no-network drawable as the empty view's background is how a failed load offers its
        // retry, for server errors as well.
        Backend.waitUntil("the retry image", () -> Tabs.emptyBackground(fragment) == R.drawable.no_network_connection);
    }

    /** Opens the search tab and searches for the text, waiting for that many rows. */
    private SearchFragment search(String text, int rows) {
        Tabs.pager(tabs).setCurrentItem(Tabs.SEARCH);
        SearchFragment search = Tabs.waitFor(tabs, Tabs.SEARCH, SearchFragment.class);
        EditText field = search.getView().findViewById(R.id.editTextSearch);
        field.setText(text);
        // The done action is what starts the search; setting the text alone does not.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Tabs.waitForRows(search, rows);
        return search;
    }

    private void filter(String text, int rows) {
        ProductsListFragment fragment = (ProductsListFragment) Tabs.shown(tabs, Tabs.CATALOG);
        ((EditText) fragment.getView().findViewById(R.id.editTextSearch)).setText(text);
        // Waits on the count, since filtering may finish after setText returns.
        Backend.waitUntil(rows + " rows for " + text, () -> fragment.getListView().getAdapter().getCount() == rows);
    }

    @Test
    public void browseFromCategoriesToAProductAndBack() {
        ListView categories = categories();
        assertEquals(3, categories.getAdapter().getCount());
        // The order is the server's seeded order.
        assertEquals("Distribución eléctrica", Tabs.rowText(categories, 0, R.id.textViewNameCategory));
        assertEquals("Automatización", Tabs.rowText(categories, 1, R.id.textViewNameCategory));
        assertEquals("Control industrial", Tabs.rowText(categories, 2, R.id.textViewNameCategory));
        CategoryListAdapter categoryAdapter = (CategoryListAdapter) categories.getAdapter();
        for (int i = 0; i < 3; i++) {
            // Each category carries image bytes.
            assertTrue(categoryAdapter.getItem(i).getImage().length > 0);
        }

        ListView products = products("Interruptores termomagnéticos");
        // The products screen titles itself with the chosen subcategory.
        assertEquals("Interruptores termomagnéticos", Tabs.text(Tabs.shown(tabs, Tabs.CATALOG), R.id.textviewProductsTitle));
        assertEquals(4, products.getAdapter().getCount());

        ProductDetailFragment detail = detail(products, "BK120");
        assertEquals("Interruptor termomagnético", Tabs.text(detail, R.id.textViewType));
        assertEquals("Interruptor breaker enchufable 1 polo 20A 120/240V", Tabs.text(detail, R.id.textViewDescription));
        assertEquals("¢", Tabs.text(detail, R.id.textViewMoneySign));
        // The price uses dot thousands and comma decimals, as in 5.250,50.
        assertEquals("5.250,50", Tabs.text(detail, R.id.textViewPrice));
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.buttonAddToList).getVisibility());
        ImageView image = detail.getView().findViewById(R.id.imageViewProductImage);
        Backend.waitUntil("the product image", () -> image.getDrawable() != null);
        // A loaded image is shown, not the fallback icon.
        assertNotEquals(R.drawable.no_product_image_icon, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Back walks the catalogue stack one screen at a time: products, then subcategories titled
        // with the category, then categories.
        tabs.onBackPressed();
        assertEquals(4, Tabs.waitForRows(Tabs.waitFor(tabs, Tabs.CATALOG, ProductsListFragment.class), 4).getAdapter().getCount());
        tabs.onBackPressed();
        SubCategoriesListFragment subcategories = Tabs.waitFor(tabs, Tabs.CATALOG, SubCategoriesListFragment.class);
        assertEquals("Distribución eléctrica", Tabs.text(subcategories, R.id.textviewSubCategoriesTitle));
        tabs.onBackPressed();
        assertEquals(3, Tabs.waitForRows(Tabs.waitFor(tabs, Tabs.CATALOG, CategoriesListFragment.class), 3).getAdapter().getCount());
    }

    @Test
    public void filterMatchesCatalogueOrDescription() {
        products("Interruptores termomagnéticos");

        // The filter ignores case on the catalogue number: bk2 matches BK220 and BK240.
        filter("bk2", 2);
        ListView list = ((ProductsListFragment) Tabs.shown(tabs, Tabs.CATALOG)).getListView();
        assertEquals("BK220", Tabs.rowText(list, 0, R.id.textViewNameProduct));
        assertEquals("BK240", Tabs.rowText(list, 1, R.id.textViewNameProduct));
        // The filter also matches descriptions in another case: 1 POLO matches BK120, whose
        // description contains 1 polo.
        filter("1 POLO", 2);
        assertEquals("BK120", Tabs.rowText(list, 0, R.id.textViewNameProduct));
        filter("nada", 0);

        Tabs.shown(tabs, Tabs.CATALOG).getView().findViewById(R.id.imageButtonCloseSearch).performClick();
        // Closing the search restores all four products.
        Backend.waitUntil("all rows", () -> list.getAdapter().getCount() == 4);
    }

    @Test
    public void unparsablePriceShowsConsultarAndMissingImageTheIcon() {
        ProductDetailFragment detail = detail(products("Centros de carga"), "CC24");

        // CC24 is seeded with a price that cannot be parsed and no image, so the no-price text and
        // the fallback icon show.
        assertEquals(ProductDetailFragment.NO_PRICE_TEXT, Tabs.text(detail, R.id.textViewPrice));
        ImageView image = detail.getView().findViewById(R.id.imageViewProductImage);
        assertEquals(R.drawable.no_product_image_icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refreshReloadsAndNoNetworkLetsTheEmptyViewRetry() {
        ListView products = products("Interruptores termomagnéticos");
        // Refresh replaces the adapter, so reference inequality proves a reload happened even
        // though the count stays the same.
        Object before = products.getAdapter();
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.action_refresh));
        Backend.waitUntil("new rows", () -> products.getAdapter() != before && products.getAdapter().getCount() == 4);

        NetworkInfo network = ((ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        // An offline refresh shows the retry drawable and the toast at once, without any wait.
        tabs.refreshInformation();
        View empty = Tabs.shown(tabs, Tabs.CATALOG).getView().findViewById(android.R.id.empty);
        assertEquals(R.drawable.no_network_connection, shadowOf(empty.getBackground()).getCreatedFromResId());
        assertEquals(tabs.getString(R.string.no_internet_connection_message), ShadowToast.getTextOfLatestToast());

        setNetwork(network);
        Object offline = products.getAdapter();
        // Clicking the empty view is the retry.
        empty.performClick();
        Backend.waitUntil("rows after the retry", () -> products.getAdapter() != offline && products.getAdapter().getCount() == 4);
    }

    @Test
    public void addToMyListChecksTheQuantityAndStoresIt() throws Exception {
        ProductDetailFragment detail = detail(products("Interruptores termomagnéticos"), "BK130");
        detail.getView().findViewById(R.id.buttonAddToList).performClick();
        Backend.waitUntil("the quantity dialog", () -> ShadowDialog.getLatestDialog() != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText quantity = dialog.findViewById(R.id.editTextQuantity);

        // Non-numeric and zero quantities are refused with toasts. The half second of idling shows
        // that nothing reaches the user's list.
        quantity.setText("abc");
        dialog.findViewById(R.id.imageButtonAccept).performClick();
        assertEquals("Debe digitar solamente números enteros", ShadowToast.getTextOfLatestToast());
        quantity.setText("0");
        dialog.findViewById(R.id.imageButtonAccept).performClick();
        assertEquals("La cantidad debe ser mayor que cero", ShadowToast.getTextOfLatestToast());
        Backend.idleFor(500);
        assertTrue(Tabs.myListRows().isEmpty());

        // A valid quantity adds the product, switches to the my-list tab and stores a row pointing
        // at the product with that quantity.
        quantity.setText("3");
        dialog.findViewById(R.id.imageButtonAccept).performClick();

        Backend.waitUntil("the added toast", () ->
                "Se ha agregado el producto correctamente en su lista".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Tabs.MY_LIST, Tabs.pager(tabs).getCurrentItem());
        ListView myList = Tabs.waitForRows(Tabs.waitFor(tabs, Tabs.MY_LIST, QuoteListFragment.class), 1);
        assertEquals("BK130", Tabs.rowText(myList, 0, R.id.textViewNameProduct));
        assertEquals("3", Tabs.rowText(myList, 0, R.id.textViewQuantity));
        List<ParseObject> rows = Tabs.myListRows();
        assertEquals(1, rows.size());
        // The row is checked on the server, not only on screen.
        assertEquals("BK130", rows.get(0).getParseObject("product").getString("catalog"));
        assertEquals(3, rows.get(0).getInt("quantity"));
    }

    @Test
    public void searchListsMatchesOpensThemAndClears() {
        // breaker matches four products, and the third of them is BK220.
        ListView results = search("breaker", 4).getListView();
        assertEquals(4, results.getAdapter().getCount());
        assertEquals("BK120", Tabs.rowText(results, 0, R.id.textViewNameProduct));

        Tabs.click(results, 2);
        ProductDetailFragment detail = Tabs.waitFor(tabs, Tabs.SEARCH, ProductDetailFragment.class);
        Backend.waitUntil("the product", () -> Tabs.text(detail, R.id.textViewProductCatalog).equals("BK220"));
        // Back from the detail returns to the search screen with its results still listed.
        tabs.onBackPressed();
        SearchFragment back = Tabs.waitFor(tabs, Tabs.SEARCH, SearchFragment.class);
        assertEquals(4, Tabs.waitForRows(back, 4).getAdapter().getCount());

        EditText again = back.getView().findViewById(R.id.editTextSearch);
        // A query with no results shows the empty text and zero rows.
        again.setText("sin coincidencias");
        again.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Backend.waitUntil("the no-results text", () ->
                "No se ha encontrado ningún resultado.".equals(Tabs.text(back, android.R.id.empty)));
        assertEquals(0, back.getListView().getAdapter().getCount());

        again.setText("breaker");
        again.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Tabs.waitForRows(back, 4);
        // Close clears both the field and the results.
        back.getView().findViewById(R.id.imageButtonCloseSearch).performClick();
        assertEquals("", again.getText().toString());
        assertEquals(0, back.getListView().getAdapter().getCount());
    }

    @Test
    public void withoutNetworkScreensDropTheProgressAndShownSearchRowsStillOpen() {
        ListView categories = categories();
        NetworkInfo network = ((ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        // Offline navigation must not leave the progress bar up, and it shows the retry drawable.
        Tabs.click(categories, 0);
        SubCategoriesListFragment subcategories = Tabs.waitFor(tabs, Tabs.CATALOG, SubCategoriesListFragment.class);
        assertFalse(Tabs.progressShown(tabs));
        assertEquals(R.drawable.no_network_connection, Tabs.emptyBackground(subcategories));

        setNetwork(network);
        // A retry after the network returns loads the rows.
        subcategories.getView().findViewById(android.R.id.empty).performClick();
        ListView rows = Tabs.waitForRows(subcategories, 2);
        Tabs.click(rows, Tabs.rowWith(rows, R.id.textViewNameCategory, "Interruptores termomagnéticos"));
        ListView products = Tabs.waitForRows(Tabs.waitFor(tabs, Tabs.CATALOG, ProductsListFragment.class), 4);
        // Opening a product offline still opens the detail screen without a stuck progress bar.
        setNetwork(null);
        Tabs.click(products, 0);
        Tabs.waitFor(tabs, Tabs.CATALOG, ProductDetailFragment.class);
        assertFalse(Tabs.progressShown(tabs));

        setNetwork(network);
        SearchFragment search = search("breaker", 4);
        ListView results = search.getListView();
        EditText field = search.getView().findViewById(R.id.editTextSearch);
        // A search submitted offline keeps the earlier rows, and they still open a detail screen.
        // Refreshing that screen once online loads BK220.
        setNetwork(null);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Tabs.click(results, 2);
        ProductDetailFragment detail = Tabs.waitFor(tabs, Tabs.SEARCH, ProductDetailFragment.class);
        setNetwork(network);
        detail.refreshInformation();
        Backend.waitUntil("the product", () -> Tabs.text(detail, R.id.textViewProductCatalog).equals("BK220"));
    }

    @Test
    public void failedCallsDropTheProgressOfferARetryAndKeepTheQuantityDialogUsable() throws Exception {
        ListView categories = categories();
        // With the session ended, the next load fails as a server error. The screen must offer a
        // retry and drop the progress bar.
        Backend.expireSession();
        Tabs.click(categories, 0);
        SubCategoriesListFragment subcategories = Tabs.waitFor(tabs, Tabs.CATALOG, SubCategoriesListFragment.class);
        waitForRetry(subcategories);
        assertFalse(Tabs.progressShown(tabs));

        // Logging in again makes the retry succeed.
        Backend.logInSeededUser();
        subcategories.getView().findViewById(android.R.id.empty).performClick();
        ListView rows = Tabs.waitForRows(subcategories, 2);
        Tabs.click(rows, Tabs.rowWith(rows, R.id.textViewNameCategory, "Interruptores termomagnéticos"));
        ProductsListFragment productsList = Tabs.waitFor(tabs, Tabs.CATALOG, ProductsListFragment.class);
        ListView products = Tabs.waitForRows(productsList, 4);
        // The same holds for a refresh of the products list.
        Backend.expireSession();
        tabs.refreshInformation();
        waitForRetry(productsList);
        assertFalse(Tabs.progressShown(tabs));

        Backend.logInSeededUser();
        ProductDetailFragment detail = detail(products, "BK130");
        // Waits for the detail's own load to end before ending the session, so only the add
        // request fails.
        waitForProgressToHide();
        Backend.expireSession();
        detail.getView().findViewById(R.id.buttonAddToList).performClick();
        Backend.waitUntil("the quantity dialog", () -> ShadowDialog.getLatestDialog() != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.editTextQuantity)).setText("3");
        dialog.findViewById(R.id.imageButtonAccept).performClick();
        // After the failed add, the dialog enables its button and field again, hides its progress
        // bar and stays open for another try.
        Backend.waitUntil("the dialog usable again", () -> dialog.findViewById(R.id.imageButtonAccept).isEnabled());
        assertTrue(dialog.findViewById(R.id.editTextQuantity).isEnabled());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A product detail opened after these failures still ends its progress.
        ShadowDialog.getLatestDialog().dismiss();
        tabs.onBackPressed();
        Tabs.click(Tabs.waitForRows(Tabs.waitFor(tabs, Tabs.CATALOG, ProductsListFragment.class), 4), 0);
        Tabs.waitFor(tabs, Tabs.CATALOG, ProductDetailFragment.class);
        waitForProgressToHide();
    }
}
