package com.pririnor.schneiderelectricandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.adapters.CategoryListAdapter;
import com.pririnor.schneiderelectricandroid.helpers.BitmapMemoryCache;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.pririnor.schneiderelectricandroid.listeners.ItemsPageFragmentListener;
import com.pririnor.schneiderelectricandroidbm.Category;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Categories list screen
 */
public class CategoriesListFragment extends ListFragment {

    private TextView _TextViewTitle;

    private Activity _Activity;

    private boolean _Last;

    private int _CategoriesCount;

    private int _CategoriesSize;

    private ArrayList<Category> _Categories;

    private TextView _EmptyList;

    /**
     * Static, so it is shared by every instance. The constructor that takes a listener sets it,
     * and the no-argument constructor leaves whatever was set last.
     */
    static ItemsPageFragmentListener itemsPageListener;

    /**
     * Creates a new instance of the CategoriesListFragment
     */
    public CategoriesListFragment() {
    }


    /**
     * The system recreates fragments through the no-argument constructor. A recreated instance
     * then relies on the listener still held in the static field.
     */
    public CategoriesListFragment(ItemsPageFragmentListener listener) {
        itemsPageListener = listener;
    }

    /**
     * This is the first of all the methods that are called while creating a Fragment. At
     * this method the UI is only initialized.
     * Information about API can be found at the superclass documentation
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        return view;
    }

    /**
     * Second method that is called while instantiating a Fragment. Keeps a reference to
     * the hosting activity.
     * Information about API can be found at the superclass documentation
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _Activity = getActivity();
    }

    /**
     * Third method that is called while instantiating a Fragment. This method loads the UI.
     * Information about API can be found at the superclass documentation
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reset so that showList builds nothing until every category image has arrived.
        _Last = false;
        loadUI(getView());
    }

    /**
     * Last method that is called while instantiating a Fragment. This method executes tasks
     * such as binding data to the UI and fetching data from sources.
     * Information about API can be found at the superclass documentation
     */
    @Override
    public void onResume() {
        super.onResume();

        // The activity caches the categories across fragment instances; null means they have not
        // been fetched yet.
        _Categories = ((TabActivity) _Activity).getCategories();
        if (_Categories == null) {
            loadCategories();
        } else {

            ((TabActivity) _Activity).showProgressBar();
            // A cached list is already complete, so it can be shown at once.
            _Last = true;
            showList();
            ((TabActivity) _Activity).hideProgressBar();
        }

    }

    /**
     * Method that determines what to do when a category is clicked
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        //  Reset the subcategories held by the activity
        ((TabActivity) _Activity).setSubCategories(null);
        // The row comes from the list's adapter: a reload replaces _Categories before its rows are
        // shown.
        Category category = (Category) l.getItemAtPosition(position);
        // The next page receives a one-row array holding {objectId, name}.
        itemsPageListener.onSwitchToNextFragment(new String[][]{{category.getObjectId(), category.getName()}}, 0);
    }

    /**
     * Method that calls loadCategories method in order to force new information to be fetched
     * from network. This is the case when a user decides to refresh information after being
     * informed that there is no internet connection.
     */
    public void refreshInformation() {
        loadCategories();
    }

    /**
     * Loads required layouts and sets correspondent values.
     */
    private void loadUI(View view) {
        _TextViewTitle = (TextView) view.findViewById(R.id.textviewQuoteListTitle);
        _TextViewTitle.setTypeface(((TabActivity) _Activity).getTypeface());

        _EmptyList = (TextView) view.findViewById(android.R.id.empty);
    }

    /**
     * Loads the categories available in the database. The id of the current user is sent
     * to the cloud function.
     */
    private void loadCategories() {

        // A fresh list and count for every load; the image callbacks add into them.
        _Categories = new ArrayList<Category>();
        _CategoriesCount = 0;

        if (CommonMethods.isNetworkAvailable(_Activity)) {

            ((TabActivity) _Activity).showProgressBar();
            HashMap<String, Object> params = new HashMap<String, Object>();
            // A user must be logged in, since getCurrentUser() is dereferenced directly.
            params.put("userId", ParseUser.getCurrentUser().getObjectId());
            ParseCloud.callFunctionInBackground("getCategories", params, new FunctionCallback<List<ParseObject>>() {
                public void done(List<ParseObject> result, ParseException e) {
                    // The reply can arrive after the fragment is detached or removed, in which
                    // case nothing is touched.
                    if (isAdded()) {
                        if (e == null) {
                            // Expected total; _Last becomes true when completed downloads reach
                            // it. For 4 categories, the fourth download triggers the list.
                            _CategoriesSize = result.size();

                            // The same list is handed to the activity right after this loop and
                            // keeps filling as images arrive.
                            for (ParseObject category : result) {
                                loadCategory(category);
                            }
                            ((TabActivity) _Activity).setCategories(_Categories);
                            // With no categories no image arrives to show the list.
                            if (_CategoriesSize == 0) {
                                _Last = true;
                                showList();
                            }
                        } else {

                            setEmptyListNoConnectionBackground();
                            Toast.makeText(CategoriesListFragment.this.getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // This runs as soon as the call starts, before any reply. A later failure switches the
            // background to the no-connection image.
            CommonMethods.setEmptyListOriginalBackground(_Activity.getBaseContext(), _EmptyList);

        } else {

            setEmptyListNoConnectionBackground();
            Toast.makeText(_Activity.getBaseContext(), _Activity.getResources().getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Modifies the view displayed in the UI in case that there is no internet connection
     */
    private void setEmptyListNoConnectionBackground() {

        // Shown both when there is no network and when the cloud call fails; tapping it retries.
        _EmptyList.setBackgroundResource(R.drawable.no_network_connection);
        assignClickToEmptyList();
    }

    /**
     * Loads certain category. Here is where the image is fetched from the database.
     * @param pCategory
     *        Current category in the ParseObject version that will be loaded
     */
    private void loadCategory(ParseObject pCategory) {

            ((TabActivity) _Activity).showProgressBar();

            // Name and color come from attribute keys held in string resources. "order" decides
            // the sort position.
            final Category currentCategory = new Category(
                    pCategory.getObjectId(),
                    pCategory.getString(_Activity.getResources().getString(R.string.name_attribute_tag)),
                    pCategory.getString(_Activity.getResources().getString(R.string.color_attribute_tag)),
                    pCategory.getInt("order"));

            // Images are cached in memory by objectId. A cache hit counts like a finished
            // download towards _Last.
            byte[] byteImage = BitmapMemoryCache.getBitmapFromMemCache(currentCategory.getObjectId());

            if (byteImage == null) {
                final ParseFile image = (ParseFile) pCategory.get(_Activity.getResources().getString(R.string.image_attribute_name));
                image.getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] data, ParseException e) {
                        if (e != null) {
                            Toast.makeText(_Activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                        addCategory(data, currentCategory);
                        _CategoriesCount++;
                        if(_CategoriesCount == _CategoriesSize){
                            _Last = true;
                        }
                        showList();
                    }
                });

            } else {
                addCategory(byteImage, currentCategory);
                _CategoriesCount++;
                if(_CategoriesCount == _CategoriesSize){
                    _Last = true;
                }
                showList();

            }

    }

    /**
     * After fetching the information from network, this method will associate that information to
     * the current category item in this iteration and add it to the list of categories that are
     * displayed in the UI.
     * @param pImage
     *        Byte array representing the image associated to the category
     * @param pCurrentCategory
     *        Current category to which we are associating the information
     */
    private void addCategory(byte[] pImage,Category pCurrentCategory) {

        pCurrentCategory.setImage(pImage);
        _Categories.add(pCurrentCategory);
    }

    /**
     * Shows the list of categories when all of them are already fetched from network.
     */
    private void showList(){
        // Before _Last is set, calls only accumulate categories. After that, each call builds a
        // new adapter.
        if(_Last == true) {
            ((TabActivity) _Activity).setViewPagerPageChangeListener();
            CategoryListAdapter adapter = new CategoryListAdapter(_Activity.getBaseContext(), _Categories);

            // Downloads finish in any order, so rows are sorted by ascending "order", for example
            // 3,1,2 shows as 1,2,3.
            adapter.sort(new Comparator<Category>() {
                @Override
                public int compare(Category lhs, Category rhs) {
                    // compareTo is used instead of subtraction, so large order values cannot
                    // overflow the result.
                    return Integer.valueOf(lhs.getOrder()).compareTo(rhs.getOrder());
                }
            });

            this.setListAdapter(adapter);

            ((TabActivity) _Activity).hideProgressBar();
        }
    }

    /**
     * Adds a listener to the empty view in case it is displayed. Then, when this view is
     * clicked, information will be loaded again.
     */
    private void assignClickToEmptyList() {
        _EmptyList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                refreshInformation();
            }
        });
    }
}
