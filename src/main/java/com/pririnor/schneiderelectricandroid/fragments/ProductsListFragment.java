/*
 * Lists the products of one subcategory and filters them live as the user types. The category and
 * subcategory come from the arguments bundle. On resume, the fragment reuses TabActivity's stored
 * product list when there is one. Otherwise it runs a Parse query for the subcategory, then calls
 * the "getProducts" cloud function and stores the result back in TabActivity. Tapping a row or
 * pressing back sends {objectId, name} pairs and an index to the shared ItemsPageFragmentListener,
 * and load failures turn the empty view into a tap-to-retry button.
 */
package com.pririnor.schneiderelectricandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.adapters.ProductsListAdapter;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.pririnor.schneiderelectricandroid.listeners.ItemsPageFragmentListener;
import com.pririnor.schneiderelectricandroidbm.Category;
import com.pririnor.schneiderelectricandroidbm.Product;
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

public class ProductsListFragment extends ListFragment
{						 
	//Constants
	private static final String NO_FOUND_ELEMENTS_MESSAGE = "No se ha encontrado ningún resultado.";
	public static final int NEW_PARSE_LIMIT = 5000;
	private static int FIRST_ARRAY_POSITION = 0;
	//Controls
	private TextView _TextViewTitle;
	private TextView _EmptyList;
	private EditText _EditTextSearch;
	private ImageButton _ImageButtonCloseSearch;
	//Others
	private Activity _Activity;
	/**
	 * Null until showList runs, which is why applyAdapterFilter checks it before filtering.
	 */
	private ProductsListAdapter _Adapter;
	private Subcategory _Subcategory;
	private Category _Category;
	/**
	 * Shared with TabActivity through setProducts and getProducts, so a later resume can skip the
	 * network load while TabActivity still returns a list.
	 */
	private ArrayList<Product> _Products;
	//Itemspage listener
	static ItemsPageFragmentListener _itemsPageFragmentListener;
	
	public ProductsListFragment() {
	}

	/**
	 * The listener goes into a static field shared by every instance, so an instance made with the
	 * no-argument constructor uses the one set most recently.
	 */
	public ProductsListFragment(ItemsPageFragmentListener itemsPageFragment) {
		_itemsPageFragmentListener = itemsPageFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater
							, ViewGroup container
							, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_products, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_Activity = getActivity();
		// Once per view, so the search text gets a single watcher.
		loadSearchBar(getView());
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // Runs on every start, after onActivityCreated, so the title and empty view exist before
        // onResume fills them.
        loadUI(getView());
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		getParameters();
		setTitle();
		// A non-null list from TabActivity is shown with no network request; only null starts the
		// two-step load.
		_Products = ((TabActivity)_Activity).getProducts();
		if (_Products == null) {
			loadSubcategory(_Subcategory.getObjectId());
		} else {
			((TabActivity)_Activity).showProgressBar();
			showList();
			((TabActivity)_Activity).hideProgressBar();
		}
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) 
	{
        super.onListItemClick(l, v, position, id);
        CommonMethods.hideSoftKeyboard(_Activity);
        // The three {objectId, name} pairs are category, subcategory and the product with its
        // catalog, sent with index 2.
        // The row comes from the list's adapter: a reload replaces _Products before its rows are
        // shown.
        Product product = (Product) l.getItemAtPosition(position);
        String[][] selectedItems = {{_Category.getObjectId(), _Category.getName()}
		  							,{_Subcategory.getObjectId(), _Subcategory.getName()}
		  							,{product.getObjectId(), product.getCatalog()}};
        _itemsPageFragmentListener.onSwitchToNextFragment(selectedItems
        												 ,2);
    }
	
	/**
	 * Back sends index 0 with only the category pair, while a row tap sends index 2 with three
	 * pairs.
	 */
	public void backPressed() {
		String[][] selectedItems = {{_Category.getObjectId(), _Category.getName()}};
		_itemsPageFragmentListener.onSwitchToNextFragment(selectedItems
														 ,0);
	}
	
	/**
	 * Reloads from the network even when TabActivity holds a list, and clears the search; clearing
	 * the text fires the watcher, which resets the filter on the current adapter.
	 */
	public void refreshInformation() {
		loadSubcategory(_Subcategory.getObjectId());
		cleanSearch();
	}
	
	private void loadSearchBar(View rootView) {
		_EditTextSearch = (EditText)rootView.
						  findViewById(R.id.editTextSearch);
		_EditTextSearch.setTypeface(((TabActivity)_Activity).getTypeface());
		assignSearchAction();
	}
	
	private void assignSearchAction() {
		_EditTextSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				applyAdapterFilter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	private void applyAdapterFilter(CharSequence s) {
		if (_Adapter!=null) {
			// The adapter's Filter runs asynchronously and updates the adapter's visible rows when
			// it finishes.
			_Adapter.getFilter().filter(s);
		}
	}
	
	private void assignClickToCloseSearch() {
		_ImageButtonCloseSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cleanSearch(); 
			}
		});
	}
	
	private void cleanSearch() {
		_EditTextSearch.setText("");
		CommonMethods.hideSoftKeyboard(_Activity);
	}
	
	/**
	 * The keys are read from string resources, so they must match the keys the sender used when
	 * filling the bundle.
	 */
	private void getParameters() {
		Bundle bundle = getArguments();
		_Category = new Category(bundle.getString(_Activity.
								 getResources().
								 getString(R.string.category_object_id_attribute_tag))
				  				,bundle.getString(_Activity.
								 getResources().
								 getString(R.string.category_parameter_name)));
		_Subcategory = new Subcategory(bundle.getString(_Activity.
							  		   getResources().
							  		   getString(R.string.subcategory_object_id_attribute_tag))
							  		  ,bundle.getString(_Activity.
							  		   getResources().
							  		   getString(R.string.subcategory_parameter_name)));
	}
	
	/**
	 * First step of the load: finds the Subcategory object with this objectId and passes the first
	 * match to loadProducts, which makes the cloud call.
	 */
	private void loadSubcategory(String pObjectId) {
		if (CommonMethods.isNetworkAvailable(_Activity)) {
			//This is the parse query
			((TabActivity)_Activity).showProgressBar();
			ParseQuery<ParseObject> query = ParseQuery.getQuery(_Activity.getResources().getString(R.string.Subcategory_class_name));
			query.whereEqualTo(_Activity.
							   getResources()
							   .getString(R.string.object_id_attribute_tag)
							  ,pObjectId);
			// Resets the empty view before the request so an earlier no-connection image does not
			// linger.
			CommonMethods.setEmptyListOriginalBackground(_Activity.getBaseContext(), _EmptyList);
			query.findInBackground(new FindCallback<ParseObject>() {
					
					  public void done(List<ParseObject> parseObjects, ParseException e) {
		    			 if (e==null) {
		    				loadProducts(parseObjects.get(FIRST_ARRAY_POSITION));
		    			 } else {
		    				// The progress bar shown above is hidden here on error; on success,
		    				// loadProducts hides it.
		    				setEmptyListNoConnectionBackground();
		    				((TabActivity)_Activity).hideProgressBar();
		    			 }
					  }
			});
		} else {
			setEmptyListNoConnectionBackground();
			Toast.makeText(_Activity.
					   getBaseContext()
					  ,_Activity.getResources().getString(R.string.no_internet_connection_message)
					  ,Toast.LENGTH_SHORT).show();
		}
	}
	
	private void loadProducts(ParseObject pSubcategory) {
		// The list is replaced before the network check, so any failure leaves an empty list
		// instead of the previous products.
		_Products = new ArrayList<Product>();
		if (CommonMethods.isNetworkAvailable(_Activity)) {
			//This is the parse query
			((TabActivity)_Activity).showProgressBar();
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("subcategoryId", pSubcategory.getObjectId());
			ParseCloud.callFunctionInBackground("getProducts", params, new FunctionCallback<List<ParseObject>>() {
				
				@Override
				public void done(List<ParseObject> parseObjects, ParseException e) {
					// Guards against using the views after the fragment was detached while the
					// request was running.
					if (!isDetached()) {
					// Reset first, so the no-connection background set on error stays.
					CommonMethods.setEmptyListOriginalBackground(_Activity.getBaseContext(), _EmptyList);
					if (e==null) {
						// Each result becomes a Product built only from its objectId, catalog and
						// description.
						for (ParseObject parse : parseObjects) {
					  		_Products.add(new Product(parse.getObjectId()
					  							    ,parse.getString(_Activity.
									  				   			     getResources().
									  				   				 getString(R.string.catalog_attribute_name))
									  				,parse.getString(_Activity.
									  				   				 getResources().
									  				   				 getString(R.string.product_description_attrtibute_name))));
				  		}
						((TabActivity)_Activity).setProducts(_Products);
						showList();
					} else {
						setEmptyListNoConnectionBackground();
					}
					((TabActivity)_Activity).hideProgressBar();
					}
				}
			});
		} else {
			setEmptyListNoConnectionBackground();
			Toast.makeText(_Activity.
					   getBaseContext()
					  ,_Activity.getResources().getString(R.string.no_internet_connection_message)
					  ,Toast.LENGTH_SHORT).show();
			((TabActivity)_Activity).hideProgressBar();
		}
	}
	
	private void showList() {//Shows the list
		_Adapter = new ProductsListAdapter(_Activity, _Products);
    	setListAdapter(_Adapter);
	}
	
	private void loadUI(View pRootView) {
		_TextViewTitle = (TextView)pRootView.
						 findViewById(R.id.textviewProductsTitle);
		_TextViewTitle.setTypeface(((TabActivity)_Activity).
				getTypeface());
		_EmptyList = (TextView)pRootView.
					    findViewById(android.R.id.empty);
		_EmptyList.setTypeface(((TabActivity)_Activity).
								 getTypeface());
		_EmptyList.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		_ImageButtonCloseSearch = (ImageButton)pRootView.
								  findViewById(R.id.imageButtonCloseSearch);
		assignClickToCloseSearch();
	}
	
	private void setTitle() {
		_TextViewTitle.setText(_Subcategory.getName());
	}
	
	private void assignClickToEmptyList() {
		_EmptyList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshInformation();
			}
		});
	}
	
	/**
	 * Besides showing the no-network image, this makes the empty view a retry button that calls
	 * refreshInformation.
	 */
	private void setEmptyListNoConnectionBackground() {
		_EmptyList.setBackgroundResource(R.drawable.no_network_connection);
		assignClickToEmptyList();
	}
}
