package com.pririnor.schneiderelectricandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.adapters.ProductsListAdapter;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.pririnor.schneiderelectricandroid.listeners.ItemsPageFragmentListener;
import com.pririnor.schneiderelectricandroidbm.Product;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * <b>SearchFragment</b><br>
 * This is the fragment wich contain the search elements
 * 
 */
public class SearchFragment extends ListFragment {
	
	private static int FIRST_ARRAY_POSITION = 0;	
	private static final String EMPTY_STRING = "";
	private static final String NO_FOUND_ELEMENTS_MESSAGE = "No se ha encontrado ningún resultado.";
	/** Listeners for the fragment */
	static ItemsPageFragmentListener _itemsPageFragmentListener; 
	/** EditText for making searches */
	private EditText _EditTextSearch;
	/** ImageButton for closing search */	
	private ImageButton _ImageButtonCloseSearch;
	/** Adapter for the ListView */
	private ProductsListAdapter _Adapter;
	/** Array for containing the products */
	private ArrayList<Product> _Products;
	/** The actual activity */
    private Activity _Activity;
	/** TextView for the title of the section*/
	private TextView _TextViewTitle;
    /** TextView for showing empty list */
	private TextView _EmptyList;


	/**
	 * Default constructor for Fragments.
	 * 
	 * */
	public SearchFragment() {
	
	}
	
	/**
	 * 
	 * Constructor for new instances of this fragment.
	 * 
	 * @param pitemsPageFragmentListener The listener that requested the creation of the fragment
	 */
	public SearchFragment(ItemsPageFragmentListener pitemsPageFragmentListener  ){

		// Static and shared by all instances. The last instance built with this constructor sets
		// it.
		_itemsPageFragmentListener = pitemsPageFragmentListener ;
	}		

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products, container, false);        
        
        return view;
}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		_Activity = getActivity();
		loadSearchBar();			
        loadUI();		
	}

	public void onStart() {
		super.onStart();

	}
	
	public void onResume() {
		super.onResume();
		// _ImageButtonCloseSearch is found in loadUI during onActivityCreated, which runs before
		// onResume. The listener is set again on every resume.
		assignClickToCloseSearch();
		// Restores the results the activity kept from the last search. When it returns null, the
		// list is left as it is.
		_Products = ((TabActivity)_Activity).getSearchProducts();
		if(_Products != null)
			showList();			
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		CommonMethods.hideSoftKeyboard(_Activity);
		// Hides the keyboard, then hands over the tapped row's product. It comes from the list's
		// adapter, because a new search replaces _Products before its rows are shown.
		_itemsPageFragmentListener.onSwitchToNextFragmentSearch((Product) l.getItemAtPosition(position));
	}	
	
	public void refreshInformation(){
		// The query is upper-cased before use, e.g. "breaker" becomes "BREAKER".
		searchProducts(_EditTextSearch.getText().toString().toUpperCase());
	}
	
	private void loadSearchBar(){
		
		_EditTextSearch = (EditText)getView().findViewById(R.id.editTextSearch);
		_EditTextSearch.setTypeface(((TabActivity)_Activity).getTypeface());
		_EditTextSearch.setOnEditorActionListener(new OnEditorActionListener() {

	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Only the Done action starts a search. Returning false leaves the event
	            // unconsumed, so the IME still applies its default handling.
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	                refreshInformation();
	                }
	            return false;
	        }
	    });
		
	}
	
	/**
	 * Search for products in Parse using the EditText text as searching text
	 * 
	 * @param pProductSearch The EditText text for searching
	 */
	private void searchProducts(String pProductSearch){
		
		
		// Each search starts from a new empty list. The callback appends to whatever _Products
		// holds when it runs.
		_Products = new ArrayList<Product>();
		
		// Text equal to the null_string resource shows an empty list with no network check and no
		// server call.
		if(pProductSearch.equals(_Activity.getResources().getString(R.string.null_string)))
			showList();
		else if(CommonMethods.isNetworkAvailable(_Activity)){
			
			((TabActivity)_Activity).showProgressBar();
			
			HashMap<String, Object> params = new HashMap<String, Object>();
	      	// A user must be logged in, or getObjectId() is called on null.
	      	params.put("userId", ParseUser.getCurrentUser().getObjectId());	    
	      	params.put("content", pProductSearch);	  

	      	ParseCloud.callFunctionInBackground("searchProducts", params, new FunctionCallback<List<ParseObject>>() {
	      		public void done(List<ParseObject> productsFound, ParseException e) {
	      			// All UI work is skipped once the fragment has been detached during the
	      			// request.
	      			if(!isDetached()){
		      			
	      				((TabActivity)_Activity).hideProgressBar();
	      				
		      			if (e == null) {
		      				for (ParseObject product : productsFound){
		      					
		      					// Each result becomes a Product built from its object id and two
		      					// attributes. The attribute key names come from string resources.
		      					_Products.add(new Product(product.getObjectId(),product.getString(_Activity.getResources().getString(R.string.catalog_attribute_name)),product.getString(_Activity.getResources().getString(R.string.product_description_attrtibute_name))));
		      					}
		      					
		      				((TabActivity)_Activity).setSearchProducts(_Products);
		      				showList();
		      			}   else {

		      				// On error, only the log records the cause, and the adapter from
		      				// before stays in place.
		      				Log.d("score", "Error: " + e.getMessage());
		      			}
		      			
		      			// Runs after both success and error. It restores the normal empty-view
		      			// background and sets the no-results text, which shows only when the list
		      			// has no rows.
		      			CommonMethods.setEmptyListOriginalBackground(_Activity.getBaseContext(), _EmptyList);
		      			setSearchEmptyList();
						
	      			}
	      	}});
	    }
		else{
			
			// Offline: the empty view switches to the no-connection image and becomes tappable to
			// retry.
			setEmptyListNoConnectionBackground();
			Toast.makeText(_Activity.getBaseContext(),_Activity.getResources().getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();	
			
		}
	}
	
	/**
	 * Assign the click event for closing the search
	 */
    private void assignClickToCloseSearch(){
    	
    	_ImageButtonCloseSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				cleanSearch();
				
			}
		});
    	
    }
    
    /**
     * Clean the search EditText.
     */
	private void cleanSearch() {
		
		// Resets the field and the empty view, then runs the search again with the cleared text.
		_EditTextSearch.setText(_Activity.getResources().getString(R.string.null_string));
		setSearchInitialBackground();
		CommonMethods.hideSoftKeyboard(_Activity);
		refreshInformation();
		
	}

	/**
	 * Show the list with products
	 */
    private void showList(){
    	
		// A new adapter is built on every call, so the list always shows the current _Products
		// object.
		_Adapter = new ProductsListAdapter(_Activity.getBaseContext(),_Products);
		setListAdapter(_Adapter);
	}
    
	/**
	 * Load the UI
	 */
	private void loadUI(){
		
		_TextViewTitle = (TextView)getView().findViewById(R.id.textviewProductsTitle);
		_TextViewTitle.setText(_Activity.getResources().getString(R.string.title_section_search));
		_TextViewTitle.setTypeface(((TabActivity)_Activity).getTypeface());
		// ListFragment shows the view with android.R.id.empty in place of the list when the
		// adapter has no rows.
		_EmptyList = (TextView)getView().findViewById(android.R.id.empty);
		_EmptyList.setTypeface(((TabActivity)_Activity).getTypeface());
		_ImageButtonCloseSearch = (ImageButton)getView().findViewById(R.id.imageButtonCloseSearch);
		setSearchInitialBackground();
		
	}
	
	/** 
	 * Set a text to the _EmptyList TextView object with the text for not showing
	 * found elements based on the content on the EditText.
	 */
	private void setSearchEmptyList(){
			 
		 _EmptyList.setText(NO_FOUND_ELEMENTS_MESSAGE);
			
	}
	
	/** 
	 * Set an empty text to the _EmptyList TextView object clearing old messages.
	 */
	private void cleanSearchEmptyList(){
			 
		 _EmptyList.setText(EMPTY_STRING);
			
	}
	
	/**
	 * Set the initial background for the empty view of the listview.
	 */
	private void setSearchInitialBackground() {
		 
		 _EmptyList.setBackgroundResource(R.drawable.search_background_icon);
		 
		 cleanSearchEmptyList();
		 		 
	}
	
	/**
	 * Assign click event to _EmptyList object for retrieving data
	 */
    private void assignClickToEmptyList(){
    	
    	_EmptyList.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				refreshInformation();
				
			}
		});
    	
    }
	
	/**
	 * Set the no connection background to the _EmptyList TextView object and
	 * clear its text.
	 * 
	 * Assign a click event for the empty view for refreshing the information.
	 */
	private void setEmptyListNoConnectionBackground() {
		 
		 _EmptyList.setBackgroundResource(R.drawable.no_network_connection);
		 // From here on, tapping the empty view reruns the search with the current field text.
		 assignClickToEmptyList();
		 cleanSearchEmptyList();
		 		 
	}
    
	
}
