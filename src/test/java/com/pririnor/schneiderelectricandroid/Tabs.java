/*
 * Logs the seeded user in, resets that user's list through Parse cloud functions and starts
 * TabActivity under Robolectric, keeping its controller in a static field. The other helpers then
 * work on the activity that open() returned: they find the pager's page fragments through its
 * adapter, wait through Backend.waitUntil until a fragment is resumed or a list holds enough rows,
 * and read row texts by building row views from the adapter. Every cloud call carries the current
 * user's id from userParams(), so these helpers need a logged-in ParseUser, which open() provides.
 */
package com.pririnor.schneiderelectricandroid;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test helpers for the tab screen of the logged-in seeded user. */
public final class Tabs {

    /**
     * Pager positions of the tabs, as passed to shown() and waitFor().
     */
    public static final int CATALOG = 0;
    public static final int SEARCH = 1;
    public static final int MY_LIST = 2;
    public static final int COMPANY = 3;
    public static final int TERMS = 4;

    /** The controller of the tab screen that open() started last. */
    public static ActivityController<TabActivity> controller;

    private Tabs() {
    }

    /**
     * Logs the seeded user in, sets their list to the given rows ("catalogue:quantity") and opens
     * the tab screen.
     */
    public static TabActivity open(String... rows) throws ParseException {
        // One storage folder for every test: FileProvider keeps the root it saw first, and a quote
        // PDF of an earlier test may still be opened through it.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "external-storage").toAbsolutePath());
        Backend.logInSeededUser();
        // The login must come first because userParams reads the current user; clearing then
        // leaves only the given rows, whatever earlier tests added.
        clearMyList();
        for (String row : rows) {
            // A row such as "ABC123:2" gives catalogue ABC123 and quantity 2; a row without a
            // colon throws ArrayIndexOutOfBoundsException, and a non-numeric quantity throws
            // NumberFormatException.
            String[] catalogAndQuantity = row.split(":");
            Map<String, Object> params = userParams();
            params.put("productId", productId(catalogAndQuantity[0]));
            params.put("quantity", Integer.parseInt(catalogAndQuantity[1]));
            params.put("update", true);
            ParseCloud.callFunction("addProductToMyList", params);
        }
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when open() returns.
        controller = Robolectric.buildActivity(TabActivity.class).setup();
        return controller.get();
    }

    /**
     * Returns the first search result whose catalog equals the text exactly, skipping other
     * products the search also returns; with no exact match the test fails.
     */
    public static String productId(String catalog) throws ParseException {
        Map<String, Object> params = userParams();
        params.put("content", catalog);
        List<ParseObject> found = ParseCloud.callFunction("searchProducts", params);
        for (ParseObject product : found) {
            if (product.getString("catalog").equals(catalog)) {
                return product.getObjectId();
            }
        }
        throw new AssertionError("No product " + catalog);
    }

    /**
     * A new mutable HashMap on each call lets callers put their own parameters, which the
     * singletonMap alone would reject; with no logged-in user getCurrentUser() gives null and this
     * throws.
     */
    public static Map<String, Object> userParams() {
        return new HashMap<String, Object>(Collections.singletonMap("userId", ParseUser.getCurrentUser().getObjectId()));
    }

    @SuppressWarnings("unchecked")
    public static List<ParseObject> myListRows() throws ParseException {
        // Each entry of productsPerList is a row holding a "product" pointer, as clearMyList reads
        // it.
        Map<String, Object> list = ParseCloud.callFunction("getMyList", userParams());
        return (List<ParseObject>) list.get("productsPerList");
    }

    public static void clearMyList() throws ParseException {
        // The rows are fetched once before the loop, so the removals made inside it never change
        // what it iterates.
        for (ParseObject row : myListRows()) {
            Map<String, Object> params = userParams();
            params.put("productId", row.getParseObject("product").getObjectId());
            ParseCloud.callFunction("removeProductFromMyList", params);
        }
    }

    public static ViewPager pager(TabActivity tabs) {
        return (ViewPager) tabs.findViewById(R.id.pager);
    }

    /** The fragment the tab at that position shows. */
    public static Fragment shown(TabActivity tabs, int position) {
        // Casts the adapter, so a pager holding any other adapter type throws ClassCastException.
        return ((TabActivity.SectionsPagerAdapter) pager(tabs).getAdapter()).getItem(position);
    }

    /** Waits until the tab shows a resumed fragment of that type, and returns it. */
    public static <T extends Fragment> T waitFor(TabActivity tabs, int position, Class<T> type) {
        // Both checks are needed: the page may still hold a fragment of another type, or the right
        // one before it is resumed.
        Backend.waitUntil(type.getSimpleName(), () -> type.isInstance(shown(tabs, position))
                && shown(tabs, position).isResumed());
        return type.cast(shown(tabs, position));
    }

    /** Waits until the list fragment shows at least that many rows, and returns its list. */
    public static ListView waitForRows(ListFragment fragment, int rows) {
        // getListView throws IllegalStateException until the fragment's content view exists, so
        // call this only once waitFor has returned it resumed.
        ListView list = fragment.getListView();
        // The count is a lower bound, so extra rows pass and rows of 0 returns as soon as an
        // adapter is set.
        Backend.waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() >= rows);
        return list;
    }

    public static void click(ListView list, int position) {
        // Builds a fresh row view and passes the position as both position and id, so a listener
        // that reads the id gets the position rather than the adapter's item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The text of a view in the row at that position. */
    public static String rowText(ListView list, int position, int viewId) {
        ListAdapter adapter = list.getAdapter();
        // A fresh view from the adapter lets rows that are not laid out be read too; a viewId
        // absent from the row throws NullPointerException.
        return ((TextView) adapter.getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** The position of the row whose view shows that text. */
    public static int rowWith(ListView list, int viewId, String text) {
        // When several rows show the same text, the lowest position wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowText(list, i, viewId).equals(text)) {
                return i;
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    /** Whether the tab screen's own progress bar shows; some pages hold one of the same id. */
    public static boolean progressShown(TabActivity tabs) {
        // Only direct children of the pager's parent are checked, so a progress bar inside a page
        // never matches, as findViewById could.
        ViewGroup screen = (ViewGroup) pager(tabs).getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i).getId() == R.id.progressBar) {
                return screen.getChildAt(i).getVisibility() == View.VISIBLE;
            }
        }
        throw new AssertionError("No progress bar");
    }

    /** The resource the empty view of the list fragment shows as its background. */
    public static int emptyBackground(Fragment fragment) {
        // The Robolectric shadow of the drawable records the resource it was created from.
        return shadowOf(fragment.getView().findViewById(android.R.id.empty).getBackground())
                .getCreatedFromResId();
    }

    public static String text(Fragment fragment, int viewId) {
        // Throws NullPointerException before the fragment's view exists or when the id is absent
        // from it.
        return ((TextView) fragment.getView().findViewById(viewId)).getText().toString();
    }
}
