/*
 * Shows one product's detail screen. After the host activity attaches, onStart binds the views
 * with the add-to-list button disabled, and each onResume works out which product to show and
 * calls the "getProduct" cloud function. The reply becomes a Product, whose price, catalog, type,
 * description and currency sign showDetail writes into the views. The image comes from
 * BitmapMemoryCache or is downloaded, and BitmapWorkerTask decodes it. The tab position given at
 * construction decides whether the product id comes from the arguments bundle (catalog tab) or
 * from TabActivity's current product. The add button opens a quantity dialog, and an OK result
 * from it moves the user to the list tab.
 */
package com.pririnor.schneiderelectricandroid.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.helpers.BitmapMemoryCache;
import com.pririnor.schneiderelectricandroid.helpers.BitmapWorkerTask;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.pririnor.schneiderelectricandroid.listeners.ItemsPageFragmentListener;
import com.pririnor.schneiderelectricandroidbm.Category;
import com.pririnor.schneiderelectricandroidbm.Product;
import com.pririnor.schneiderelectricandroidbm.Subcategory;
import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProductDetailFragment extends Fragment
{
	//Controls
	private ImageView _ImageViewProductImage;
	/**
	 * Disabled in loadUIElements and enabled only in showDetail, so the quantity dialog cannot
	 * open before a product has loaded.
	 */
	private Button _ButtonAddToList;
	private ProgressBar _ProgressBar;
	private TextView _TextViewCatalog;
	private TextView _TextViewPrice;
	private TextView _TextViewType;
	private TextView _TextViewDescription;
	private TextView _TextViewPriceText;
	private TextView _TextViewTitle;
	private TextView _TextViewMoneySign;
	private RelativeLayout _RelativeLayoutPrice;
	//Strings
	private String _ProductId;
	//Others
	private Typeface _Typeface;
	/**
	 * Set only on the catalog tab; backPressedCatalog reads this and _Subcategory to rebuild the
	 * category and subcategory selection.
	 */
	private Category _Category;
	private Subcategory _Subcategory;
	/**
	 * Replaced by an empty Product at the start of each load and by the fetched one on success;
	 * the quantity dialog receives whichever one is current.
	 */
	private Product _Product;
	private Activity _Activity;
	/**
	 * Stays zero, the catalog tab, when the no-argument constructor is used; it decides where
	 * getParameters reads the product and which button drawable is used.
	 */
	private int _TabPosition;
	/**
	 * Copied from TabActivity's current product on non-catalog tabs and pushed into each loaded
	 * Product; on the catalog tab it keeps its default of zero.
	 */
	private int _SelelectedQuantity;
	//Constants
	private static final int MAXIMUN_DECIMALS = 2;
	private static final int MINIMUN_DECIMALS = 2;
	private static final char COMMA_SIGN = ',';
	private static final char POINT_SIGN = '.';
	public static final String NO_PRICE_TEXT = "CONSULTAR";
	/**
	 * Marks a price that could not be parsed; showDetail compares against it and prints
	 * NO_PRICE_TEXT instead of a number.
	 */
	public static final int NO_PRICE_NUMBER = -1;
	public static final int FIRST_FRAGMENT = 0;
	private static final int CATALOG_TAB_POSITION = 0;
	private static final int SCHNEIDER_ELECTRIC_TAB_POSITION = 2;
	private static final int TERMS_TAB_POSITION = 4;
	private static final int MY_LIST_TAB_POSITION = 2;
	private static final int SEARCH_TAB_POSITION = 1;
	/**
	 * Given to the quantity dialog through setTargetFragment and matched again in
	 * onActivityResult.
	 */
	private static final int PRODUCT_DETAIL_REQUEST_CODE = 2;
	private static final int ZERO = 0;
	//Itemspage listener
	static ItemsPageFragmentListener _itemsPageFragmentListener;
	
	/**
	 * Leaves _TabPosition at zero, the catalog tab, and keeps whatever listener the static field
	 * already holds.
	 */
	public ProductDetailFragment() {
	}
	
	/**
	 * The listener goes into a static field, so every instance of this class shares the one passed
	 * most recently; fragmentType is stored as the tab position.
	 */
	public ProductDetailFragment(ItemsPageFragmentListener itemsPageFragment
								,int fragmentType) {
		_itemsPageFragmentListener = itemsPageFragment;
		_TabPosition = fragmentType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater
							, ViewGroup container
							, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_product_detail, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Stored here because onStart and onResume run after this and cast it to TabActivity for
		// the typeface and progress bar.
		_Activity = getActivity();
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // Views are bound on every start, before onResume begins the load, so the load callback
        // finds them set.
        loadUIElements(getView());
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		((TabActivity)_Activity).showProgressBar();
		// Parameters are read again on each resume, so on non-catalog tabs a return to this
		// fragment picks up the product TabActivity currently holds.
		getParameters();
		loadProductDetail(_ProductId);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PRODUCT_DETAIL_REQUEST_CODE:
                // Only an OK result from the quantity dialog gets here: the detail is popped with
                // a back press, the view moves to the list tab and TabActivity.refreshInformation
                // is called.
                if (resultCode == Activity.RESULT_OK) {
                	_Activity.onBackPressed();
                	((TabActivity)_Activity).moveToTab(MY_LIST_TAB_POSITION);
                	((TabActivity)_Activity).refreshInformation();
                }
                break;
        }
    }
	
	private void getParameters()
	{
		Bundle bundle = getArguments();
		// On the catalog tab, the category, subcategory and product ids come from the arguments
		// bundle, under keys read from string resources. Other tabs take the product id and chosen
		// quantity from TabActivity's current product.
		if (_TabPosition == CATALOG_TAB_POSITION) {
			_Category = new Category(bundle.getString(
								 	_Activity
									.getResources()
									.getString(R.string.category_object_id_attribute_tag))
								 ,bundle.getString(
								 	_Activity
								 	.getResources()
								 	.getString(R.string.category_parameter_name)));
			_Subcategory = new Subcategory(bundle.getString(_Activity.getResources().getString(R.string.subcategory_object_id_attribute_tag))
									  ,bundle.getString(_Activity.getResources().getString(R.string.subcategory_parameter_name)));
			_ProductId = bundle.getString(
					 			_Activity
							 	.getResources()
							 	.getString(R.string.product_object_id_attribute_tag));
		} else {
			_ProductId = ((TabActivity)_Activity).getProduct().getObjectId();
			_SelelectedQuantity = ((TabActivity)_Activity).getProduct().getQuantity();
		}
	}
	
	/**
	 * Reloads the same product id without reading the parameters again.
	 */
	public void refreshInformation() {
		loadProductDetail(_ProductId);
	}
	
	private void loadUIElements(View rootView)
	{
		_ProgressBar = (ProgressBar)rootView.
					   findViewById(R.id.progressBar);
		_TextViewCatalog = (TextView)rootView.
						   findViewById(R.id.textViewProductCatalog);
		_TextViewPrice = (TextView)rootView.
				   		 findViewById(R.id.textViewPrice);
		_TextViewType = (TextView)rootView.
		   			    findViewById(R.id.textViewType);
		_TextViewDescription = (TextView)rootView.
			   				   findViewById(R.id.textViewDescription);
		_TextViewPriceText = (TextView)rootView.
	 						 findViewById(R.id.textViewPriceText);
		_TextViewMoneySign = (TextView)rootView
							 .findViewById(R.id.textViewMoneySign);
		_TextViewTitle = (TextView)rootView.
						  findViewById(R.id.textviewProductDetailTitle);
		_Typeface = ((TabActivity)_Activity).getTypeface();
		_TextViewTitle.setTypeface(_Typeface);
		_ButtonAddToList = (Button)rootView.
						   findViewById(R.id.buttonAddToList);
		_ButtonAddToList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showNoticeDialog();
			}
		});
		_ButtonAddToList.setEnabled(false);
		_ImageViewProductImage = (ImageView)rootView.
								 findViewById(R.id.imageViewProductImage);
		_RelativeLayoutPrice = (RelativeLayout)rootView.
							   findViewById(R.id.relativeLayoutPrice);
		verifyChangeOfButton();
	}
	
	/**
	 * On the list tab (position 2) the update drawable is used; every other tab gets the
	 * add-to-list drawable.
	 */
	private void verifyChangeOfButton() {
		if (getTabPositon() == MY_LIST_TAB_POSITION) {
			changeAddToListButtonBackground();
		} else {
			setAddToListButtonOriginalBackground();
		}
	}
	
	private void setAddToListButtonOriginalBackground() {
		_ButtonAddToList.
		setBackgroundResource(R.drawable.button_add_to_list);
	}
	
	private void changeAddToListButtonBackground() {
		_ButtonAddToList.
		setBackgroundResource(R.drawable.button_update);
	}
	
	/**
	 * Sends the category and subcategory {objectId, name} pairs with index 1 to the listener;
	 * _Category and _Subcategory are set only on the catalog tab.
	 */
	public void backPressedCatalog() {
		String[][] selectedItems = {{_Category.getObjectId(), _Category.getName()}
							  		,{_Subcategory.getObjectId(), _Subcategory.getName()}};
		_itemsPageFragmentListener.onSwitchToNextFragment(selectedItems
														 ,1);
	}
	
	/**
	 * The list tab goes back with FIRST_FRAGMENT (0), and the search tab passes null.
	 */
	public void backPressedMyList() {
		_itemsPageFragmentListener.onSwitchToNextFragmentMyList(FIRST_FRAGMENT);
	}
	
	public void backPressedSearch() {
		_itemsPageFragmentListener.onSwitchToNextFragmentSearch(null);
	}
	
	public int getTabPositon() {
		return _TabPosition;
	}
	
	private void loadProductDetail(final String pObjectId)
	{
		// Resetting to an empty Product first means a failed or pending fetch leaves no earlier
		// product for the dialog.
		_Product = new Product();
		getResources();
		// Without a network the request is skipped, a toast is shown and both progress bars are
		// hidden.
		if (CommonMethods.isNetworkAvailable(_Activity)) {
			((TabActivity)_Activity).showProgressBar();
			CommonMethods.show(_ProgressBar);
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The cloud function takes the product id and the current Parse user's id; its reply
			// is a map with "product", "price" and "currency" entries.
			params.put("productId", pObjectId);
			params.put("userId", ParseUser.getCurrentUser().getObjectId());
			ParseCloud.callFunctionInBackground("getProduct", params, new FunctionCallback<Map<String,ParseObject>>() {
				
				@Override
				public void done(Map<String, ParseObject> parseObjects, ParseException e) {
					ParseObject productParse;
					ParseObject priceParse;
					ParseObject currencyParse;
					double price;
					// The callback arrives after the request finishes. The views are only touched
					// if the fragment is still added.
					if (isAdded()) {
						if (e==null) {
							productParse = parseObjects.get("product");
							priceParse = parseObjects.get("price");
							currencyParse = parseObjects.get("currency");
							_TextViewMoneySign.setText(currencyParse.getString("symbol"));
							ParseFile image = (ParseFile)productParse.get(_Activity.getResources().getString(R.string.product_image_attribute));
							try {
								// The price comes as a string. Text that cannot be parsed becomes
								// NO_PRICE_NUMBER, and showDetail then displays NO_PRICE_TEXT.
								price = Double.parseDouble(priceParse.getString("price"));
							}
							catch (NumberFormatException error) {
								price = NO_PRICE_NUMBER;
							}
							// Arguments in order: type, parsed price, description, minimum
							// quantity, catalog and object id, each read under an attribute name
							// taken from string resources.
							_Product = new Product(productParse.getString(_Activity.
												  getResources().
												  getString(R.string.product_type_attrtibute_name))
							  					  ,price
												  ,productParse.getString(_Activity.
						  						  getResources().
						  						  getString(R.string.product_description_attrtibute_name))
						  						  ,productParse.getInt(_Activity.
						  						  getResources().
						  						  getString(R.string.product_minimun_quantity_attrtibute_name))
						  						  ,productParse.getString(_Activity.getResources().getString(R.string.catalog_attribute_name))
						  						  ,productParse.getObjectId());
						  			// The quantity worked out in getParameters travels with the
						  			// Product that the dialog receives.
						  			_Product.setQuantity(_SelelectedQuantity);
						  			// A product without an image attribute gets the placeholder.
						  			// Otherwise cached bytes are decoded directly, and only a
						  			// cache miss downloads the file.
						  			if (image==null) {
						  					_ImageViewProductImage.setImageResource(R.drawable.no_product_image_icon);
						  			} else {
						  				// Looked up by the loaded product's object id, while the
						  				// download below is stored under the requested pObjectId.
						  				byte[] cacheImage = BitmapMemoryCache.getBitmapFromMemCache(_Product.getObjectId());
						  				if ( cacheImage == null) {
											image.getDataInBackground(new GetDataCallback() {
												
												@Override
												public void done(byte[] bytes, ParseException error) {
													if (error==null) {
														// Bytes are cached before decoding so the next load
														// of this product can skip the download;
														// BitmapWorkerTask decodes them and is also handed
														// the progress bar.
														BitmapMemoryCache.addBitmapToMemoryCache(pObjectId, bytes);
														BitmapWorkerTask task = new BitmapWorkerTask(_ImageViewProductImage 
																								  ,_ProgressBar);
														task.execute(bytes);
													} else {
														// On a download failure the placeholder is shown and
														// the progress bar is hidden here, because no
														// decoding task will run.
														_ImageViewProductImage.setImageResource(R.drawable.no_product_image_icon);
														_ProgressBar.setVisibility(View.INVISIBLE);
													} 
												}
											});
						  				}  else {
						  					BitmapWorkerTask task = new BitmapWorkerTask(_ImageViewProductImage 
						  															  , _ProgressBar);
						  					task.execute(cacheImage);
						  				} 
						  			}
						  			// The text fields are filled right away; the image may arrive
						  			// later from the background download or decode.
						  			showDetail();
						  			} else {
						  				Log.d("score", "Error: " + e.getMessage());
						  			}
						  		// Runs for both success and error, as long as the fragment is
						  		// still added.
						  		CommonMethods.hide(_ProgressBar);
						  		((TabActivity)_Activity).hideProgressBar();
				}
				
			}});
		}
		else {
			Toast.makeText(_Activity.
						   getBaseContext()
						  ,_Activity.getResources().getString(R.string.no_internet_connection_message)
						  ,Toast.LENGTH_SHORT).show();
			CommonMethods.hide(_ProgressBar);
			((TabActivity)_Activity).hideProgressBar();
		}
	}
	
	private void showDetail()
	{
		// A US number format with its separators swapped and exactly two decimals, so 1234.5
		// prints as "1.234,50".
		DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getNumberInstance(Locale.US);
		decimalFormat.setMaximumFractionDigits(MAXIMUN_DECIMALS);
		decimalFormat.setMinimumFractionDigits(MINIMUN_DECIMALS);
		DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();
		dfs.setDecimalSeparator(COMMA_SIGN);
		dfs.setGroupingSeparator(POINT_SIGN);
		decimalFormat.setDecimalFormatSymbols(dfs);
		// Reached only after a successful fetch, so the add button becomes usable here.
		_ButtonAddToList.setEnabled(true);
		_ButtonAddToList.setVisibility(View.VISIBLE);
		_TextViewCatalog.setText(_Product.getCatalog());
		if (_Product.getPrice()==NO_PRICE_NUMBER) {
			_TextViewPrice.setText(NO_PRICE_TEXT);
		} else {
			_TextViewPrice.setText(decimalFormat.format(_Product.getPrice()));	
		}
		_TextViewType.setText(_Product.getTypeOfEquipment());
		_TextViewDescription.setText(_Product.getDescription());
		_TextViewCatalog.setTypeface(_Typeface);
		_TextViewPrice.setTypeface(_Typeface);
		_TextViewType.setTypeface(_Typeface);
		_TextViewDescription.setTypeface(_Typeface);
		_RelativeLayoutPrice.setVisibility(View.VISIBLE);
		_TextViewPriceText.setTypeface(_Typeface);
		_TextViewPriceText.setVisibility(View.VISIBLE);
		_TextViewMoneySign.setTypeface(_Typeface);
		_TextViewMoneySign.setVisibility(View.VISIBLE);
	}
	
	public void showNoticeDialog() {
        // Create an instance of the dialog fragment and show it
        DialogFragment dialog = new SelectQuantityDialogFragment(_Product);
        // Making this fragment the target with PRODUCT_DETAIL_REQUEST_CODE lets a result sent back
        // by the dialog reach onActivityResult.
        dialog.setTargetFragment(this, PRODUCT_DETAIL_REQUEST_CODE);
        dialog.show(getFragmentManager(), SelectQuantityDialogFragment.class.getName());
    }
}
