/*
 * Opens the tab activity through Tabs.open and checks the popup menu that the menu key brings up.
 * The key toggles the menu, back closes it without finishing the activity, Refresh reloads the
 * categories list, and Logout clears the session and returns to the login screen. pressMenuKey
 * sends a key-down event and returns the latest popup recorded by the application's shadow; row
 * looks up a menu row by its caption.
 */
package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.parse.ParseUser;
import com.pririnor.schneiderelectricandroid.activities.LoginActivity;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.fragments.CategoriesListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The custom menu that the menu key opens, with Refresh and Logout. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private TabActivity tabs;

    @Before
    public void openTabs() throws Exception {
        tabs = Tabs.open();
    }

    private PopupWindow pressMenuKey() {
        tabs.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // When a press closes the menu, no popup is created, so this returns the earlier window;
        // that is why the result of the second press is ignored.
        return shadowOf(tabs.getApplication()).getLatestPopupWindow();
    }

    /** The menu row with that caption. */
    private static TextView row(PopupWindow menu, int caption) {
        // Every direct child of the content view is cast to TextView, so a row of any other type
        // would throw here.
        ViewGroup rows = (ViewGroup) menu.getContentView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i);
            // Compares the shown text with the caption resource resolved through the row's own
            // context.
            if (row.getText().toString().equals(row.getContext().getString(caption))) {
                return row;
            }
        }
        // The message gives the resource id as a number, not the caption text.
        throw new AssertionError("No menu row " + caption);
    }

    @Test
    public void menuKeyOpensAndClosesTheMenuWhoseRefreshReloads() {
        // Waits for three catalog rows first, so the reload later has a known count to return to.
        ListView categories = Tabs.waitForRows(Tabs.waitFor(tabs, Tabs.CATALOG, CategoriesListFragment.class), 3);

        PopupWindow menu = pressMenuKey();
        assertTrue(menu.isShowing());
        // Exactly two rows: Refresh and Logout.
        assertEquals(2, ((ViewGroup) menu.getContentView()).getChildCount());
        pressMenuKey();
        assertFalse(menu.isShowing());
        menu = pressMenuKey();
        // With the menu open, back only closes it; the activity must not finish.
        tabs.onBackPressed();
        assertFalse(menu.isShowing());
        assertFalse(tabs.isFinishing());

        // The old adapter is kept to compare identity. The reload counts only once a different
        // adapter object holds three rows again.
        Object before = categories.getAdapter();
        menu = pressMenuKey();
        row(menu, R.string.action_refresh).performClick();
        assertFalse(menu.isShowing());
        Backend.waitUntil("reloaded categories", () -> categories.getAdapter() != before
                && categories.getAdapter().getCount() == 3);
    }

    @Test
    public void logoutFromTheMenu() {
        row(pressMenuKey(), R.string.action_logout).performClick();

        // Logout is checked at once, with no wait, so it must take effect inside the click.
        assertNull(ParseUser.getCurrentUser());
        // Defaults to true, so an absent key fails this check; only an explicit false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(tabs).getBoolean(tabs.getString(R.string.logged_in), true));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }
}
