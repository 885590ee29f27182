/*
 * Shows the subcategories of one category in a list, with the category's id and name read from the
 * fragment arguments. On each resume it reuses a subcategory list cached on the hosting
 * TabActivity. Only when that cache is null does it query the category by id, then call the
 * "getSubcategories" cloud function with that category's id, store the result back on the activity
 * and set a new adapter. The activity set in onActivityCreated and the views found in onStart are
 * in place before onResume runs, because of the fragment lifecycle order. When loading fails, the
 * empty view gets a no-connection background and becomes clickable to retry.
 */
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
import com.pririnor.schneiderelectricandroid.adapters.SubCategoryListAdapter;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.pririnor.schneiderelectricandroid.listeners.ItemsPageFragmentListener;
import com.pririnor.schneiderelectricandroidbm.Category;
import com.pririnor.schneiderelectricandroidbm.Subcategory;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubCategoriesListFragment extends ListFragment {
    private ArrayList<Subcategory> _Subcategories;
    private TextView _TextViewTitle, _EmptyList;
    private Activity _Activity;
    private Category _Category;
    /**
     * Static, so one listener is shared by every instance; an instance built with the no-argument
     * constructor uses whichever listener was assigned last.
     */
    static ItemsPageFragmentListener _itemsPageFragmentListener;
    /**
     * Index of the category taken from the id query's result list.
     */
    private static int FIRST_ARRAY_POSITION = 0;

    public SubCategoriesListFragment() { }

    public SubCategoriesListFragment(ItemsPageFragmentListener pItemsPageFragmentListener) {
        // Assigning through this still replaces the static listener for all instances.
        this._itemsPageFragmentListener = pItemsPageFragmentListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subcategories, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this._Activity = getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.setRetainInstance(false);
        // Runs before onResume, so _TextViewTitle and _EmptyList exist when setTitle and the load
        // callbacks use them.
        loadUI(this.getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TabActivity)_Activity).showProgressBar();
        // Must come before setTitle and loadCategory, which both read _Category.
        this.getParameters();
        this.setTitle();
        this._Subcategories = ((TabActivity)_Activity).getSubCategories();
        // Only null counts as not cached; an empty cached list is shown as an empty list without
        // reloading.
        if (this._Subcategories == null){
            // The progress bar stays visible until the asynchronous chain started here succeeds or
            // fails.
            this.loadCategory(_Category.getObjectId());
        }else{
            this.showList();
            ((TabActivity)_Activity).hideProgressBar();
        }
    }

    public void backPressed() {
        // Asks the listener to switch to position 0, passing a single null row.
        _itemsPageFragmentListener.onSwitchToNextFragment(new String[][]{null}, 0);
    }

    public void refreshInformation(){
        // Reloads from the network every time and ignores the activity's cache.
        this.loadCategory(_Category.getObjectId());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        ((TabActivity)_Activity).setProducts(null);
        // The row comes from the list's adapter: a reload replaces _Subcategories before its rows
        // are shown.
        Subcategory lSubcategory = (Subcategory) l.getItemAtPosition(position);
        // Passes two rows, category first and then subcategory, each as {objectId, name}, with
        // position 1.
        _itemsPageFragmentListener.onSwitchToNextFragment(new String[][]{
                {this._Category.getObjectId(), this._Category.getName()},
                {lSubcategory.getObjectId(), lSubcategory.getName()}
        }, 1);
    }

    private void getParameters(){
        final Bundle args = getArguments();
        // Both values are read with keys taken from string resources; a missing key gives a null
        // id or name.
        this._Category = new Category(
                args.getString(this.getString(R.string.category_object_id_attribute_tag)),
                args.getString(this.getString(R.string.category_parameter_name)));
    }

    private void loadSubCategories(ParseObject pParseCategory){
        // Reset before the network check, so an offline failure leaves this fragment with an empty
        // list while the activity's cache keeps its old value.
        this._Subcategories = new ArrayList<Subcategory>();
        if (CommonMethods.isNetworkAvailable(_Activity)){
            ((TabActivity)_Activity).showProgressBar();
            HashMap<String, Object> lRequest = new HashMap<String, Object>();
            lRequest.put("categoryId", pParseCategory.getObjectId());

            ParseCloud.callFunctionInBackground("getSubcategories", lRequest, new FunctionCallback<List<ParseObject>>() {
                @Override
                public void done(List<ParseObject> subcategories, ParseException e) {
                    // Results arriving after the fragment is detached or removed are dropped.
                    if (isAdded()) {
                        // Reset first, so the no-connection background set on error stays.
                        CommonMethods.setEmptyListOriginalBackground(_Activity.getBaseContext(), _EmptyList);
                        if (e == null){
                            // Rebuilt from each returned object's id and name attribute; the same
                            // list is then stored on the activity, so the fragment and the cache
                            // share it.
                            _Subcategories = new ArrayList<Subcategory>();
                            for (ParseObject lParseSubcategory : subcategories){
                                _Subcategories.add(new Subcategory(lParseSubcategory.getObjectId(), lParseSubcategory.getString(
                                        _Activity.getResources().getString(R.string.name_attribute_tag))));
                            }
                            ((TabActivity)_Activity).setSubCategories(_Subcategories);
                            showList();
                        }else{
                            // On failure no adapter is set, so whatever rows were already shown
                            // stay in place.
                            setEmptyListNoConnectionBackground();
                        }
                        ((TabActivity)_Activity).hideProgressBar();
                    }
                }
            });

        }else{
            setEmptyListNoConnectionBackground();
            Toast.makeText(_Activity.getBaseContext(),
                    _Activity.getResources().getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
            ((TabActivity)_Activity).hideProgressBar();
        }
    }

    private void loadCategory(String pObjectId){
        if (CommonMethods.isNetworkAvailable(_Activity)){
            ParseQuery<ParseObject> query = ParseQuery.getQuery(
                    _Activity.getResources().getString(R.string.category_class_name));
            query.whereEqualTo(this.getString(R.string.object_id_attribute_tag), pObjectId);
            // The background is reset here before the query, whereas loadSubCategories resets it
            // only in its callback.
            CommonMethods.setEmptyListOriginalBackground(_Activity.getBaseContext(), _EmptyList);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> categories, ParseException e) {
                    if (e == null) {
                        // The object id of the first match is what the cloud function later
                        // receives as categoryId.
                        loadSubCategories(categories.get(FIRST_ARRAY_POSITION));
                    } else {
                        setEmptyListNoConnectionBackground();
                        ((TabActivity)_Activity).hideProgressBar();
                    }
                }
            });
        }else{
            setEmptyListNoConnectionBackground();
            Toast.makeText(_Activity.getBaseContext(),
                    _Activity.getResources().getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
            ((TabActivity)_Activity).hideProgressBar();
        }
    }

    private void showList(){
        // A new adapter is set on each call, so the rows always reflect the current
        // _Subcategories.
        this.setListAdapter(new SubCategoryListAdapter(this._Activity, this._Subcategories));
    }

    private void loadUI(View pView){
        this._TextViewTitle = (TextView) pView.findViewById(R.id.textviewSubCategoriesTitle);
        this._TextViewTitle.setTypeface(((TabActivity) this._Activity).getTypeface());
        this._EmptyList = (TextView) pView.findViewById(android.R.id.empty);
    }

    private void setTitle(){
        this._TextViewTitle.setText(_Category.getName());
    }

    private void assignClickToEmptyList(){
        // Setting the listener again on each failure replaces the previous one, so one click
        // starts one refresh.
        this._EmptyList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                refreshInformation();
            }
        });
    }

    private void setEmptyListNoConnectionBackground(){
        // Tapping this background retries the load through refreshInformation.
        this._EmptyList.setBackgroundResource(R.drawable.no_network_connection);
        assignClickToEmptyList();
    }
}
