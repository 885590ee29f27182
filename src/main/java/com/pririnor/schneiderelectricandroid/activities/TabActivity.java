/*
 * Hosts a five-page ViewPager whose pages stay in step with action bar tabs, plus a custom popup
 * menu offering refresh and logout. The inner SectionsPagerAdapter keeps one current fragment per
 * tab. Its ItemsPageListener replaces that fragment when a page navigates deeper or back: it
 * removes the old fragment, stores the new one and calls notifyDataSetChanged, so getItemPosition
 * can tell the pager to rebuild the page. Back presses and refresh requests are routed by checking
 * which fragment class occupies the visible tab. The activity also holds state shared with the
 * fragments, such as the selected category, subcategory and product, product lists, the quote
 * basket, the typeface and loading flags, through plain accessors.
 */
package com.pririnor.schneiderelectricandroid.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.SchneiderApp;
import com.pririnor.schneiderelectricandroid.fragments.CategoriesListFragment;
import com.pririnor.schneiderelectricandroid.fragments.GenerateQuoteFragment;
import com.pririnor.schneiderelectricandroid.fragments.ProductDetailFragment;
import com.pririnor.schneiderelectricandroid.fragments.ProductsListFragment;
import com.pririnor.schneiderelectricandroid.fragments.QuoteListFragment;
import com.pririnor.schneiderelectricandroid.fragments.SchneiderContactsListFragment;
import com.pririnor.schneiderelectricandroid.fragments.SchneiderElectricFragment;
import com.pririnor.schneiderelectricandroid.fragments.SearchFragment;
import com.pririnor.schneiderelectricandroid.fragments.SubCategoriesListFragment;
import com.pririnor.schneiderelectricandroid.fragments.SuppliersListFragment;
import com.pririnor.schneiderelectricandroid.fragments.TermsConditionsFragment;
import com.pririnor.schneiderelectricandroid.helpers.BitmapMemoryCache;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.pririnor.schneiderelectricandroid.listeners.ItemsPageFragmentListener;
import com.pririnor.schneiderelectricandroid.listeners.OnMenuItemSelectedListener;
import com.pririnor.schneiderelectricandroid.views.CustomMenuItem;
import com.pririnor.schneiderelectricandroid.views.CustomTabMenu;
import com.pririnor.schneiderelectricandroidbm.Category;
import com.pririnor.schneiderelectricandroidbm.Product;
import com.pririnor.schneiderelectricandroidbm.Subcategory;
import com.pririnor.schneiderelectricandroidbm.User;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements ActionBar.TabListener so tab taps move the pager, and OnMenuItemSelectedListener so
 * choices made in CustomTabMenu arrive at MenuItemSelectedEvent.
 */
public class TabActivity extends ActionBarActivity implements ActionBar.TabListener, OnMenuItemSelectedListener {

    /**
     * Styling values applied to the PagerTabStrip in onCreate: the text spacing, the alpha of the
     * non-selected titles, and the title size in dip.
     */
    public static final int TEXT_SPACING = 120;
    public static final float STRIP_TITLE_ALPHA = 0.3f;
    public static final int TITLE_TEXT_SIZE = 16;

    /**
     * Page selectors passed to onSwitchToNextFragmentMyList. FIRST_FRAGMENT picks the quote list
     * and SECOND_FRAGMENT picks the suppliers list.
     */
    public static final int FIRST_FRAGMENT = 0;
    public static final int SECOND_FRAGMENT = 1;
    public static final int THIRD_FRAGMEMT = 2;
    /**
     * Five pages. This is also the offscreen page limit, which covers more than the four
     * neighbours of any page, so no page is dropped for being far from the current one.
     */
    public static final int NUMBER_OF_TABS = 5;

    /**
     * Index of the page last reported by the pager's change listener. It starts at the catalog
     * tab.
     */
    private int _TabPosition;
    /**
     * Pager index of each tab. On screen the order is catalog 0, search 1, my list 2, Schneider
     * Electric 3, terms 4. This differs from the order of the adapter's _FragmentAt fields.
     */
    private static final int CATALOG_TAB_POSITION = 0;
    private static final int SCHNEIDER_ELECTRIC_TAB_POSITION = 3;
    private static final int MY_LIST_TAB_POSITION = 2;
    private static final int TERMS_TAB_POSITION = 4;
    private static final int SEARCH_TAB_POSITION = 1;
    /**
     * Value of pFragmentNumber in onSwitchToNextFragmentSchneiderElectric that opens the contacts
     * list. Any other value shows the main Schneider Electric page.
     */
    public static final int SCHNEIDER_CONTACTS_INDEX = 1;

    /**
     * Quote basket, filled through addQuoteProduct. onStart replaces it with a new empty list, so
     * it is null until the first onStart.
     */
    private ArrayList<Product> _QuoteProducts;
    private ArrayList<Product> _SearchProducts;
    private ArrayList<Product> _Products;
    private ArrayList<Category> _Categories;
    private ArrayList<Subcategory> _SubCategories;
    private Category _Category;
    private Subcategory _SubCategory;
    private Product _Product;
    private Typeface _Typeface;
    private String _Symbol;
    /**
     * _Loading follows the progress overlay and is changed by showProgressBar, hideProgressBar and
     * setLoading. _NeedUpdateList gates refreshQuoteList.
     */
    private boolean _Loading;
    private boolean _LoadingCategories;
    private boolean _NeedUpdateList;

    private SectionsPagerAdapter _SectionsPagerAdapter;

    private ViewPager _ViewPager;
    private CustomTabMenu _Menu;

    private ProgressBar _progressBar;
    private ImageView _progressBarBackground;

    private FragmentTransaction ft;
    private ActionBar actionBar;

    private ActionBar.Tab tab;

    /**
     * Order matters here. The layout must be set before loadUIElements looks up views, and the
     * adapter must exist before tabs are added, because each tab takes its title from
     * getPageTitle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_tab);
        loadUIElements();

        assignTabBarActionClick();

        BitmapMemoryCache.initializeCacheMemory();

        // The font is loaded once from assets and exposed through getTypeface.
        _Typeface = Typeface.createFromAsset(getAssets(), getString(R.string.nunito_font_path));

        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        _SectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Looked up again although loadUIElements already assigned it; the same layout view is
        // found both times.
        _ViewPager = (ViewPager) findViewById(R.id.pager);
        _ViewPager.setAdapter(_SectionsPagerAdapter);
        // A limit of five keeps every other page attached, so each cached fragment keeps its view
        // while the user moves between tabs.
        _ViewPager.setOffscreenPageLimit(NUMBER_OF_TABS);
        _TabPosition = CATALOG_TAB_POSITION;

        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.tabstrip);
        pagerTabStrip.setTextColor(Color.WHITE);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.tab_green));
        pagerTabStrip.setNonPrimaryAlpha(STRIP_TITLE_ALPHA);
        pagerTabStrip.setTextSpacing(TEXT_SPACING);
        pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TITLE_TEXT_SIZE);

        _NeedUpdateList = true;
        _Loading = false;

        // Adds one action bar tab per adapter page, in pager order, so a tab's position equals its
        // page index. onTabSelected and the page change listener both rely on that match.
        for (int i = 0; i < _SectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(_SectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }

        // On devices with a hardware menu key, the action bar is hidden and the key opens
        // CustomTabMenu; tapping the pager shows the bar again through assignTabBarActionClick.
        // Any exception while styling the bar also leaves it hidden.
        try {

            if (this.hasPermanentMenuKey()) {
                actionBar.hide();
            } else {
                actionBar.setIcon(this.getResources().getDrawable(R.drawable.schneider_logo));
                actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar_background));
                actionBar.setDisplayShowTitleEnabled(false);
            }
        } catch (Exception e) {
            actionBar.hide();
            e.printStackTrace();
        }
    }

    /**
     * Re-registers the page change listener on every resume, replacing the previous one.
     * SchneiderApp.appResumed and appPaused bracket the time this activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        SchneiderApp.appResumed();
        setViewPagerPageChangeListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SchneiderApp.appPaused();
    }

    /**
     * Keeps the action bar tab in step with swipes and closes the soft keyboard on each page
     * change. Selecting the tab calls onTabSelected, which only asks for the page already shown.
     */
    public void setViewPagerPageChangeListener() {
        _ViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                _TabPosition = position;
                hideSoftKeyBoard();
                actionBar.selectTab(actionBar.getTabAt(position));
                super.onPageSelected(position);
            }
        });
    }

    /**
     * The menu and the quote basket are rebuilt on every start. Products added with
     * addQuoteProduct therefore do not survive a stop and restart of this activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        this._Menu = new CustomTabMenu(this, this, getLayoutInflater());
        this._Menu.setHideOnSelect(true);

        _QuoteProducts = new ArrayList<Product>();

        this.loadMenuItems();
    }

    /**
     * Decides whether the device has a hardware menu key. It is assumed true below Honeycomb,
     * false from Honeycomb up to before Ice Cream Sandwich, and read from ViewConfiguration from
     * Ice Cream Sandwich on. Example: a device on API 12 gets false, so onCreate styles the action
     * bar instead of hiding it.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private boolean hasPermanentMenuKey() {
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean result;

        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            result = true;
        } else if (sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            result = false;
        } else {
            result = ViewConfiguration.get(this.getBaseContext()).hasPermanentMenuKey();
        }
        return result;
    }

    /**
     * A click on the pager shows the action bar again after onCreate has hidden it.
     */
    private void assignTabBarActionClick() {
        this._ViewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionBar();
            }
        });
    }

    private void showActionBar() {
        getSupportActionBar().show();
    }

    /**
     * Inflates the same refresh and logout actions that loadMenuItems puts into CustomTabMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tab, menu);
        return true;
    }

    /**
     * Refresh goes to the fragment of the visible tab. Logout ends the session and opens
     * LoginActivity, and only then resets the quote-list preference through CommonMethods. Unknown
     * items return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
            case R.id.action_refresh:
                refreshInformation();
                break;
            case R.id.action_logout:
                logOut();
                CommonMethods.changeQuoteListPreferences(this, false);
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * Same dispatch as onOptionsItemSelected, for entries picked in CustomTabMenu. Other ids are
     * ignored.
     */
    @Override
    public void MenuItemSelectedEvent(CustomMenuItem selectedItem) {

        switch (selectedItem.getId()) {
            case R.id.action_refresh:
                refreshInformation();
                break;
            case R.id.action_logout:
                logOut();
                CommonMethods.changeQuoteListPreferences(this, false);
                break;
            default:
                break;
        }
    }

    /**
     * Tab positions equal page indices, so the tab's position selects the page directly.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        _ViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    /**
     * Back first clears the progress overlay, then closes the custom menu if it is open. Otherwise
     * the fragment in the visible tab decides: nested pages step back through their own back
     * methods, and a tab's root page finishes the task. Example: on the catalog tab showing a
     * ProductsListFragment, its backPressed runs and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        hideProgressBar();
        if (this._Menu.isShowing()) {
            this._Menu.hide();
        } else {
            if (_ViewPager.getCurrentItem() == CATALOG_TAB_POSITION) {
                // getItem returns the fragment cached for the tab and creates one only while the
                // field is still null, so these checks see the page actually shown.
                if (_SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION) instanceof SubCategoriesListFragment) {
                    ((SubCategoriesListFragment) _SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION)).backPressed();
                } else if (_SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION) instanceof ProductsListFragment) {
                    ((ProductsListFragment) _SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION)).backPressed();
                } else if (_SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION) instanceof ProductDetailFragment){
                    ((ProductDetailFragment) _SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION)).backPressedCatalog();
                } else if (_SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION) instanceof CategoriesListFragment) {
                    compatFinishAffinity();
                }
            } else if (_ViewPager.getCurrentItem() == MY_LIST_TAB_POSITION) {
                if (_SectionsPagerAdapter.getItem(MY_LIST_TAB_POSITION) instanceof ProductDetailFragment) {
                    ((ProductDetailFragment) _SectionsPagerAdapter.getItem(MY_LIST_TAB_POSITION)).backPressedMyList();
                } else if (_SectionsPagerAdapter.getItem(MY_LIST_TAB_POSITION) instanceof SuppliersListFragment) {
                    ((SuppliersListFragment) _SectionsPagerAdapter.getItem(MY_LIST_TAB_POSITION)).backPressed();
                } else if (_SectionsPagerAdapter.getItem(MY_LIST_TAB_POSITION) instanceof QuoteListFragment) {
                    compatFinishAffinity();
                }
            } else if (_ViewPager.getCurrentItem() == SCHNEIDER_ELECTRIC_TAB_POSITION) {
                if (_SectionsPagerAdapter.getItem(SCHNEIDER_ELECTRIC_TAB_POSITION) instanceof SchneiderElectricFragment) {
                    compatFinishAffinity();
                } else if (_SectionsPagerAdapter.getItem(SCHNEIDER_ELECTRIC_TAB_POSITION) instanceof SchneiderContactsListFragment) {
                    ((SchneiderContactsListFragment) _SectionsPagerAdapter.getItem(SCHNEIDER_ELECTRIC_TAB_POSITION)).backPressed();
                }
            } else if (_ViewPager.getCurrentItem() == SEARCH_TAB_POSITION) {
                if (_SectionsPagerAdapter.getItem(SEARCH_TAB_POSITION) instanceof SearchFragment){
                    compatFinishAffinity();
                } else if (_SectionsPagerAdapter.getItem(SEARCH_TAB_POSITION) instanceof ProductDetailFragment) {
                    ((ProductDetailFragment) _SectionsPagerAdapter.getItem(SEARCH_TAB_POSITION)).backPressedSearch();
                }
            } else if (_ViewPager.getCurrentItem() == TERMS_TAB_POSITION) {
                if(_SectionsPagerAdapter.getItem(TERMS_TAB_POSITION) instanceof TermsConditionsFragment){
                    compatFinishAffinity();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void compatFinishAffinity() {
        // Below JELLY_BEAN only this activity finishes; from it on, finishAffinity also finishes
        // the activities beneath it in the same task.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            finish();
        else
            finishAffinity();
    }

    /**
     * The hardware menu key toggles CustomTabMenu and is consumed. Every other key goes to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            this.doMenu();
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    /**
     * The popup is anchored to the pager view.
     */
    private void doMenu() {
        if (this._Menu.isShowing()) {
            this._Menu.hide();
        } else {
            this._Menu.show(this.findViewById(R.id.pager));
        }
    }

    /**
     * Builds the two custom entries with the same ids as the options menu, so both menus can share
     * the same switch in their handlers. The items are replaced only while the menu is hidden.
     */
    private void loadMenuItems() {
        ArrayList<CustomMenuItem> items = new ArrayList<CustomMenuItem>();

        CustomMenuItem item = new CustomMenuItem();
        item.setCaption(getString(R.string.action_refresh));
        item.setImageResourceId(R.drawable.refresh_icon);
        item.setId(R.id.action_refresh);
        items.add(item);

        item = new CustomMenuItem();
        item.setCaption(getString(R.string.action_logout));
        item.setImageResourceId(R.drawable.logout_icon);
        item.setId(R.id.action_logout);
        items.add(item);

        if (!this._Menu.isShowing()) {
            try {
                this._Menu.setMenuItems(items);

            } catch (Exception ce) {

            }
        }

    }

    //region [LOG OUT METHODS]
    private void logOut() {
        // The Parse session is ended first. Then the logged-in preference is set to false, the
        // server's logoutUser function is called with this installation's id, the User wrapper is
        // reset, and LoginActivity is opened. The cloud call runs in the background with a
        // callback that ignores its outcome, so the redirect does not wait for it.
        User user = new User();
        user.getCurrentUser();
        ParseUser.logOut();

        // commit writes synchronously, so the flag is stored before LoginActivity starts.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.logged_in), false);
        editor.commit();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("installation_id", ParseInstallation.getCurrentInstallation().getObjectId());

        ParseCloud.callFunctionInBackground("logoutUser", params, new FunctionCallback<Object>() {

            @Override
            public void done(Object result, ParseException e) {
            }
        });

        user.resetParseUser();

        this.redirectToLogin();
    }
    //endregion

    public void refreshInformation() {
        // Asks the fragment in the visible tab to reload. The search and terms tabs, and the main
        // Schneider Electric page, have no refresh here.
        if (_ViewPager.getCurrentItem() == CATALOG_TAB_POSITION) {
            if (_SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION) instanceof SubCategoriesListFragment) {
                ((SubCategoriesListFragment) _SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION)).refreshInformation();
            } else if (_SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION) instanceof ProductsListFragment) {
                ((ProductsListFragment) _SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION)).refreshInformation();
            } else if (_SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION) instanceof ProductDetailFragment){
                ((ProductDetailFragment) _SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION)).refreshInformation();
            } else if (_SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION) instanceof CategoriesListFragment) {
                ((CategoriesListFragment) _SectionsPagerAdapter.getItem(CATALOG_TAB_POSITION)).refreshInformation();
            }
        } else if (_ViewPager.getCurrentItem() == MY_LIST_TAB_POSITION) {
            if (_SectionsPagerAdapter.getItem(MY_LIST_TAB_POSITION) instanceof QuoteListFragment) {
                ((QuoteListFragment) _SectionsPagerAdapter.getItem(MY_LIST_TAB_POSITION)).refreshInformation();
            } else if (_SectionsPagerAdapter.getItem(MY_LIST_TAB_POSITION) instanceof SuppliersListFragment) {
                ((SuppliersListFragment) _SectionsPagerAdapter.getItem(MY_LIST_TAB_POSITION)).refreshInformation();
            }
        } else if (_ViewPager.getCurrentItem() == SCHNEIDER_ELECTRIC_TAB_POSITION) {
            if (_SectionsPagerAdapter.getItem(SCHNEIDER_ELECTRIC_TAB_POSITION) instanceof SchneiderContactsListFragment) {
                ((SchneiderContactsListFragment) _SectionsPagerAdapter.getItem(SCHNEIDER_ELECTRIC_TAB_POSITION)).refreshInformation();
            }
        }
    }

    /**
     * Reloads the quote list only when _NeedUpdateList is set and the my-list tab currently holds
     * a QuoteListFragment. Unlike refreshInformation, it passes this activity to the fragment.
     */
    public void refreshQuoteList() {
        if (_NeedUpdateList && (_SectionsPagerAdapter.getItem(MY_LIST_TAB_POSITION) instanceof QuoteListFragment)) {
            ((QuoteListFragment) _SectionsPagerAdapter.getItem(MY_LIST_TAB_POSITION)).refreshInformation(this);
        }
    }

    /**
     * Starts LoginActivity without finishing this activity.
     */
    private void redirectToLogin() {
        Intent nextScreen = new Intent(this, LoginActivity.class);
        startActivity(nextScreen);
    }

    /**
     * Pager adapter that keeps one current fragment per tab in the public _FragmentAt fields. The
     * fields map to positions as first to catalog 0, second to my list 2, third to Schneider
     * Electric 3, fourth to search 1 and fifth to terms 4. getItem creates a tab's root fragment
     * only when its field is null; after that it returns whatever ItemsPageListener last stored
     * there.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Kept so the listener can remove the outgoing fragment when a tab's page is replaced.
         */
        private final FragmentManager _FragmentManager;

        public Fragment _FragmentAtFirstTabItem;
        public Fragment _FragmentAtSecondTabItem;
        public Fragment _FragmentAtThirdTabItem;
        public Fragment _FragmentAtFourthTabItem;
        public Fragment _FragmentAtFifthTabItem;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            _FragmentManager = fm;
        }

        /**
         * Lazily creates the root page of each tab, handing it the shared listener. A position
         * outside 0 to 4 returns null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment returnValue = null;

            switch (position) {
                case CATALOG_TAB_POSITION:
                    if (_FragmentAtFirstTabItem == null) {
                        _FragmentAtFirstTabItem = new CategoriesListFragment(listener);
                    }
                    returnValue = _FragmentAtFirstTabItem;
                    break;
                case MY_LIST_TAB_POSITION:
                    if (_FragmentAtSecondTabItem == null) {
                        _FragmentAtSecondTabItem = new QuoteListFragment(listener);
                    }
                    returnValue = _FragmentAtSecondTabItem;
                    break;
                case SCHNEIDER_ELECTRIC_TAB_POSITION:
                    if (_FragmentAtThirdTabItem == null) {
                        _FragmentAtThirdTabItem = new SchneiderElectricFragment(listener);
                    }
                    returnValue = _FragmentAtThirdTabItem;
                    break;
                case SEARCH_TAB_POSITION:
                    if (_FragmentAtFourthTabItem == null) {
                        _FragmentAtFourthTabItem = new SearchFragment(listener);
                    }
                    returnValue = _FragmentAtFourthTabItem;
                    break;
                case TERMS_TAB_POSITION:
                    if (_FragmentAtFifthTabItem == null) {
                        _FragmentAtFifthTabItem = new TermsConditionsFragment(listener);
                    }
                    returnValue = _FragmentAtFifthTabItem;
                    break;
            }

            return returnValue;
        }

        @Override
        public int getCount() {
            return NUMBER_OF_TABS;
        }

        /**
         * Titles are uppercased with the default locale. A position outside 0 to 4 gives null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale currentLocale = Locale.getDefault();
            String returnValue = null;

            switch (position) {
                case CATALOG_TAB_POSITION:
                    returnValue = getString(R.string.title_section_items).toUpperCase(currentLocale);
                    break;
                case MY_LIST_TAB_POSITION:
                    returnValue = getString(R.string.title_section_my_list).toUpperCase(currentLocale);
                    break;
                case SCHNEIDER_ELECTRIC_TAB_POSITION:
                    returnValue = getString(R.string.title_section_schneider_electrics).toUpperCase(currentLocale);
                    break;
                case SEARCH_TAB_POSITION:
                    returnValue = getString(R.string.title_section_search).toUpperCase(currentLocale);
                    break;
                case TERMS_TAB_POSITION:
                    returnValue = getString(R.string.title_section_conditions).toUpperCase(currentLocale);
                    break;
            }

            return returnValue;
        }

        // A page whose fragment was swapped for another one must be recreated by the pager.
        @Override
        public int getItemPosition(Object object) {
            // Example: the catalog page holds a CategoriesListFragment, and the listener stores a
            // SubCategoriesListFragment in _FragmentAtFirstTabItem. notifyDataSetChanged then asks
            // about the old object, this returns POSITION_NONE, and the pager drops it and calls
            // getItem(0) for the new one. Pairs not listed keep POSITION_UNCHANGED, so a new kind
            // of swap needs its own pair here.
            int returnValue = POSITION_UNCHANGED;

            if (object instanceof CategoriesListFragment && _FragmentAtFirstTabItem instanceof SubCategoriesListFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof SubCategoriesListFragment && _FragmentAtFirstTabItem instanceof CategoriesListFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof SubCategoriesListFragment && _FragmentAtFirstTabItem instanceof ProductsListFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof ProductsListFragment && _FragmentAtFirstTabItem instanceof SubCategoriesListFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof ProductsListFragment && _FragmentAtFirstTabItem instanceof ProductDetailFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof ProductDetailFragment && _FragmentAtFirstTabItem instanceof ProductsListFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof QuoteListFragment && _FragmentAtSecondTabItem instanceof ProductDetailFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof ProductDetailFragment && _FragmentAtSecondTabItem instanceof QuoteListFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof QuoteListFragment && _FragmentAtSecondTabItem instanceof SuppliersListFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof SuppliersListFragment && _FragmentAtSecondTabItem instanceof QuoteListFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof GenerateQuoteFragment && _FragmentAtSecondTabItem instanceof SuppliersListFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof SuppliersListFragment && _FragmentAtSecondTabItem instanceof GenerateQuoteFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof SchneiderElectricFragment && _FragmentAtThirdTabItem instanceof SchneiderContactsListFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof SchneiderContactsListFragment && _FragmentAtThirdTabItem instanceof SchneiderElectricFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof SearchFragment && _FragmentAtFourthTabItem instanceof ProductDetailFragment) {
                returnValue = POSITION_NONE;
            } else if (object instanceof ProductDetailFragment && _FragmentAtFourthTabItem instanceof SearchFragment) {
                returnValue = POSITION_NONE;
            }

            return returnValue;
        }

        /**
         * Navigation callbacks shared by every fragment this adapter creates. Each switch removes
         * the tab's outgoing fragment with a committed transaction, stores the replacement in the
         * matching field, and calls notifyDataSetChanged so getItemPosition and getItem put the
         * new page in place.
         */
        private final class ItemsPageListener implements ItemsPageFragmentListener {

            @Override
            public void onSwitchToNextFragment(String[][] pValues, int pType) {
                switch (pType) {
                    case 2:
                        onSwitchToNextFragment(pValues[0], pValues[1], pValues[2]);
                        break;
                    case 1:
                        onSwitchToNextFragment(pValues[0], pValues[1]);
                        break;
                    case 0:
                        onSwitchToNextFragment(pValues[0]);
                        break;
                }
            }

            /**
             * Missing levels are passed as null, and the three-argument overload picks the page by
             * the first null it finds.
             */
            @Override
            public void onSwitchToNextFragment(String[] pCategory) {
                onSwitchToNextFragment(pCategory, null, null);
            }

            @Override
            public void onSwitchToNextFragment(String[] pCategory, String[] pSubcategory) {
                onSwitchToNextFragment(pCategory, pSubcategory, null);
            }

            @Override
            public void onSwitchToNextFragment(String[] pCategory, String[] pSubcategory, String[] pProduct) {

                // The outgoing fragment is removed before its field is overwritten, because the
                // field is the only reference this code keeps to it.
                _FragmentManager.beginTransaction().remove(_FragmentAtFirstTabItem).commit();

                Bundle arguments = new Bundle();

                if (pCategory == null) {
                    _FragmentAtFirstTabItem = new CategoriesListFragment(listener);
                } else {
                    if (pSubcategory == null) {
                        _FragmentAtFirstTabItem = new SubCategoriesListFragment(listener);
                    } else {
                        if (pProduct == null) {
                            _FragmentAtFirstTabItem = new ProductsListFragment(listener);
                        } else {
                            _FragmentAtFirstTabItem = new ProductDetailFragment(listener, CATALOG_TAB_POSITION);
                            // One Bundle gathers the entries of every level. A detail page
                            // therefore ends up holding product, subcategory and category values,
                            // and a products list holds subcategory and category values.
                            arguments.putString(getString(R.string.product_object_id_attribute_tag), pProduct[0]);
                            arguments.putString(getString(R.string.product_parameter_name), pProduct[1]);
                            _FragmentAtFirstTabItem.setArguments(arguments);
                        }
                        arguments.putString(getString(R.string.subcategory_object_id_attribute_tag), pSubcategory[0]);
                        arguments.putString(getString(R.string.subcategory_parameter_name), pSubcategory[1]);
                        _FragmentAtFirstTabItem.setArguments(arguments);
                    }
                    arguments.putString(getString(R.string.category_object_id_attribute_tag), pCategory[0]);
                    arguments.putString(getString(R.string.category_parameter_name), pCategory[1]);
                    _FragmentAtFirstTabItem.setArguments(arguments);
                }
                // Makes the pager call getItemPosition for the page it still holds, which decides
                // whether getItem is asked for the new fragment.
                notifyDataSetChanged();
            }

            @Override
            public void onSwitchToNextFragmentMyList(Product pProduct) {

                _FragmentManager.beginTransaction().remove(_FragmentAtSecondTabItem).commit();

                if (pProduct == null) {
                    _FragmentAtSecondTabItem = new QuoteListFragment(listener);
                } else {
                    _FragmentAtSecondTabItem = new ProductDetailFragment(listener, MY_LIST_TAB_POSITION);
                    _Product = pProduct;
                }
                notifyDataSetChanged();
            }

            @Override
            public void onSwitchToNextFragmentMyList(int pFragment) {
                _FragmentManager.beginTransaction().remove(_FragmentAtSecondTabItem).commit();

                switch (pFragment) {
                    case FIRST_FRAGMENT:
                        _FragmentAtSecondTabItem = new QuoteListFragment(listener);
                        setUpdateList(true);
                        break;
                    // Any other value falls back to the quote list.
                    case SECOND_FRAGMENT:
                        _FragmentAtSecondTabItem = new SuppliersListFragment(listener);
                        break;
                    default:
                        _FragmentAtSecondTabItem = new QuoteListFragment(listener);
                        setUpdateList(true);
                        break;

                }
                notifyDataSetChanged();
            }

            @Override
            public void onSwitchToNextFragmentMyList(String[] pEmails) {

                _FragmentManager.beginTransaction().remove(_FragmentAtSecondTabItem).commit();

                Bundle arguments = new Bundle();
                arguments.putStringArray(getString(R.string.branches_email_parameter_name), pEmails);
                _FragmentAtSecondTabItem = new GenerateQuoteFragment(listener);
                _FragmentAtSecondTabItem.setArguments(arguments);
                notifyDataSetChanged();
            }

            @Override
            public void onSwitchToNextFragmentSchneiderElectric(int pFragmentNumber) {
                _FragmentManager.beginTransaction().remove(_FragmentAtThirdTabItem).commit();

                switch (pFragmentNumber) {
                    case SCHNEIDER_CONTACTS_INDEX:
                        _FragmentAtThirdTabItem = new SchneiderContactsListFragment(listener);
                        break;
                    default:
                        _FragmentAtThirdTabItem = new SchneiderElectricFragment(listener);
                        break;
                }

                notifyDataSetChanged();
            }

            @Override
            public void onSwitchToNextFragmentSearch(Product pProduct) {

                _FragmentManager.beginTransaction().remove(_FragmentAtFourthTabItem).commit();

                if (pProduct == null) {
                    _FragmentAtFourthTabItem = new SearchFragment(listener);
                } else {
                    _Product = pProduct;
                    _FragmentAtFourthTabItem = new ProductDetailFragment(listener, SEARCH_TAB_POSITION);
                }
                notifyDataSetChanged();
            }
        }

        /**
         * A single listener instance, handed to every fragment the adapter creates, including
         * replacements.
         */
        ItemsPageListener listener = new ItemsPageListener();
    }

    /**
     * hideProgressBar and showProgressBar keep _Loading in step with the overlay's visibility.
     */
    public void hideProgressBar() {
        CommonMethods.hide(_progressBar);
        CommonMethods.hide(_progressBarBackground);
        _Loading = false;
    }

    public void showProgressBar() {
        _Loading = true;
        CommonMethods.show(_progressBar);
        CommonMethods.show(_progressBarBackground);
    }

    private void hideSoftKeyBoard() {
        CommonMethods.hideSoftKeyboard(this);
    }

    /**
     * Must run after setContentView; before that, findViewById returns null.
     */
    private void loadUIElements() {
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBarBackground = (ImageView) findViewById(R.id.progressBarBackground);
        _ViewPager = (ViewPager) findViewById(R.id.pager);
    }

    public Typeface getTypeface() {
        return _Typeface;
    }

    public void setTypeface(Typeface pTypeface) {
        _Typeface = pTypeface;
    }

    /**
     * Selection state shared with fragments. The setters store the references as given.
     */
    public Category getCategory() {
        return _Category;
    }

    public void setCategory(Category pCategory) {
        _Category = pCategory;
    }

    public Subcategory getSubCategory() {
        return _SubCategory;
    }

    public void setSubCategory(Subcategory pSubCategory) {
        _SubCategory = pSubCategory;
    }

    public Product getProduct() {
        return _Product;
    }

    public void setProduct(Product pProduct) {
        _Product = pProduct;
    }

    public int getTabPosition() {
        return _TabPosition;
    }

    public void setTabPosition(int pTabPosition) {
        _TabPosition = pTabPosition;
    }

    /**
     * These getters name tab indices by the adapter's field order, not by pager order. For
     * example, getSecondTabPosition returns 2 (my list) and getFourthTabPosition returns 1
     * (search).
     */
    public int getFirstTabPosition() {
        return CATALOG_TAB_POSITION;
    }

    public int getSecondTabPosition() {
        return MY_LIST_TAB_POSITION;
    }

    public int getThirdTabPosition() {
        return SCHNEIDER_ELECTRIC_TAB_POSITION;
    }

    public int getFourthTabPosition() {
        return SEARCH_TAB_POSITION;
    }

    public int getFifthTabPosition() {
        return TERMS_TAB_POSITION;
    }

    /**
     * Returns the list itself, so changes made by callers affect the basket directly.
     */
    public ArrayList<Product> getQuoteProducts() {
        return _QuoteProducts;
    }

    public void setQuoteProducts(ArrayList<Product> pQuoteProducts) {
        _QuoteProducts = pQuoteProducts;
    }

    public ArrayList<Product> getSearchProducts() {
        return _SearchProducts;
    }

    public void setSearchProducts(ArrayList<Product> pSearchProducts) {
        _SearchProducts = pSearchProducts;
    }

    public ArrayList<Product> getProducts() {
        return _Products;
    }

    public void setProducts(ArrayList<Product> pProducts) {
        _Products = pProducts;
    }

    public ArrayList<Category> getCategories() {
        return _Categories;
    }

    public void setCategories(ArrayList<Category> pCategories) {
        _Categories = pCategories;
    }

    public ArrayList<Subcategory> getSubCategories() {
        return _SubCategories;
    }

    public void setSubCategories(ArrayList<Subcategory> pSubCategories) {
        _SubCategories = pSubCategories;
    }

    /**
     * Requires onStart to have run, since _QuoteProducts is null before then.
     */
    public void addQuoteProduct(Product pProduct) {
        _QuoteProducts.add(pProduct);
    }

    /**
     * True after onCreate, and again whenever the my-list tab switches to its quote list through a
     * page number.
     */
    public boolean needToUpdateList() {
        return _NeedUpdateList;
    }

    public void setUpdateList(boolean pUpdateList) {
        _NeedUpdateList = pUpdateList;
    }

    public boolean isLoading() {
        return _Loading;
    }

    public void setLoading(boolean pLoading) {
        _Loading = pLoading;
    }

    public void setLoadingCategories(boolean pLoading) {
        _LoadingCategories = pLoading;
    }

    /**
     * Changes the page from code. Once onResume has registered it, the page change listener then
     * selects the matching tab and hides the keyboard.
     */
    public void moveToTab(int pPosition){
        _ViewPager.setCurrentItem(pPosition);
    }

    public String getSymbol() {
        return _Symbol;
    }

    public void setSymbol(String pSymbol) {
        _Symbol = pSymbol;
    }
}
