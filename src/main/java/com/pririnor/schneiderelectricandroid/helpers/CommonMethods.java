package com.pririnor.schneiderelectricandroid.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroidbm.BranchOffice;
import com.pririnor.schneiderelectricandroidbm.Product;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stateless static helpers shared across the screens.
 */
public class CommonMethods {
	
	public static final String HTTP_PREFIX = "http://";
	public static final String HTTPS_PREFIX = "https://";
	public static final String FILE_URI_HEADER = "file://";
	
	public static final int ZERO = 0;
	public static final int KEY_BOARD_FLAG = 0;
	
	private static final String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	
	/** 
	 * Enables or disables the view and, recursively, all the views it contains.
	 * @param pView The view to enable or disable.
	 * @param pEnabled Indicates if the views must be enabled or disabled.
	 */
	public static void enableDisableView(View pView, boolean pEnabled) {
	    // The view itself is changed before its children, and the change reaches every nested
	    // level.
	    pView.setEnabled(pEnabled);
	    if ( pView instanceof ViewGroup ) {
	        ViewGroup vGroup = (ViewGroup) pView;	 
	        for ( int i = 0; i < vGroup.getChildCount(); i++ ) {
	            enableDisableView(vGroup.getChildAt(i), pEnabled);
	        }
	    }
	}
	
	/** Makes the specified view visible */
	public static void show(View pView) {
		pView.setVisibility(View.VISIBLE);
	}
	
	/** Makes the specified view invisible */
	public static void hide(View pView) {
		pView.setVisibility(View.INVISIBLE);
	}
	
	/** Retrieves the String of the specified text view */
	public static String getString(TextView pTextView) {
		return pTextView.getText().toString();
	}
	
	/** Hides soft keyboard */
	public static void hideSoftKeyboard(Activity pActivity) {
		InputMethodManager imm = (InputMethodManager)pActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus() is null when no view has focus. The catch turns that into a log line
		// instead of a crash.
		try {
			if(imm.isAcceptingText()) { 
				imm.hideSoftInputFromWindow(pActivity.getCurrentFocus().getWindowToken(), KEY_BOARD_FLAG);
			}
		} catch(Exception e) {
			Log.d("Error", "Error: " + e.getMessage());
		}
	}
	
	/** Shows soft keyboard */
	public static void showSoftKeyboard(Activity pActivity, View pView) {
		InputMethodManager imm = (InputMethodManager)pActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Showing is only requested when the keyboard is not already taking input.
		if(!imm.isAcceptingText()) { 
			imm.showSoftInput(pView, ZERO);
		}
	}
	
	/** Checks if the device is connected to the Internet */
	public static boolean isNetworkAvailable(Activity pActivity) {
		boolean isAvailable = false;
	    ConnectivityManager connectivityManager = (ConnectivityManager) 
	          pActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    
	    // getActiveNetworkInfo() is null when there is no active network, so that counts as
	    // unavailable.
	    if(activeNetworkInfo != null) {
	    	if(activeNetworkInfo.isConnected()) {
	    		isAvailable = true;
	    	}
	    }

	    return isAvailable;
	}
	
	/** Changes the quote list creation status */
	public static void changeQuoteListPreferences(Activity pActivity, boolean pValue) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
				 													pActivity.getApplicationContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(pActivity.getResources().getString(R.string.quote_list_created), pValue);
		// commit() writes synchronously and blocks the calling thread until the value is stored.
		editor.commit();
	}
	
	/** Finds if the quote list has been created */
	public static boolean isCreatedQuoteList(Activity pActivity) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
															pActivity.getApplicationContext());
		
		return sharedPreferences.getBoolean(pActivity.getResources().getString(R.string.quote_list_created), false);
	}
	
	/** Finds if the user is in Costa Rica */
	public static boolean isCountryCostaRica(Activity pActivity) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
				pActivity.getApplicationContext());
		String countryName = sharedPreferences.getString(pActivity.getResources()
													.getString(R.string.user_country_string), "");
		
		// This is an exact, case-sensitive match against the localized country name resource.
		return countryName.equals(pActivity.getResources().getString(R.string.costa_rica_country_name));
	}
	
	/** Sets the list empty text back to its original form */
	public static void setEmptyListOriginalBackground(Context pContext, TextView pEmptyList) {
		pEmptyList.setBackgroundColor(pContext.getResources().getColor(R.color.list_item_background));
		// Also removes any click handler that was set on the empty-list text.
		pEmptyList.setOnClickListener(null);
	}
	
	/** Adds branches to list */
	public static void addBranchesToList(Context pContext, ParseObject object, 
			ArrayList<BranchOffice> actualBranches, LatLng pMyLocation, LatLng pLocation) {
		ParseGeoPoint myLocation = null;
		ParseGeoPoint location = null;
		
		if(pMyLocation != null) {
			myLocation = new ParseGeoPoint(pMyLocation.latitude, pMyLocation.longitude);
		}
		
		if(pLocation != null) {
			location = new ParseGeoPoint(pLocation.latitude, pLocation.longitude);
		}
		
		// The distance is 0 when the user's own location is unknown.
		Double distance;
		if(pMyLocation != null) {
			distance = myLocation.distanceInKilometersTo(location);
		} else {
			distance = 0D;
		}
		
		// The attribute names are read from string resources. The branch keeps pLocation as its
		// coordinates.
		actualBranches.add(new BranchOffice(object.getObjectId(), 
				object.getString(pContext.getString(R.string.name_attribute_tag)),
				object.getString(pContext.getString(R.string.phone_number_attribute_tag)),
				object.getString(pContext.getString(R.string.fax_number_attribute_tag)),
				object.getString(pContext.getString(R.string.address_attribute_tag)),
				object.getString(pContext.getString(R.string.email_attribute_tag)),
				distance,
				pLocation));
	}
	
	public static boolean isEmailValid(String pEmail) {
		boolean isValid = false;

		Pattern pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(pEmail);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
	
	public static ArrayList<Product> getQuoteProducts(TabActivity pTabActivity) {
		return pTabActivity.getQuoteProducts();
	}
	
	public static void setQuoteProducts(TabActivity pTabActivity, ArrayList<Product> pQuoteProducts) {
		pTabActivity.setQuoteProducts(pQuoteProducts);
	}
	
	public static void setProductPrices(TabActivity pTabActivity, ArrayList<Product> pQuoteProducts) {
		
		pTabActivity.setQuoteProducts(pQuoteProducts);
	}
	
	public static void setSymbol(TabActivity pTabActivity, String pSymbol) {
		pTabActivity.setSymbol(pSymbol);
	}
	
	public static String getSymbol(TabActivity pTabActivity) {
		return pTabActivity.getSymbol();
	}
	
	/** Searches the quote product list based on the object id */
	public static Product searchQuoteProduct(TabActivity pTabActivity, String pObjectId) {
		ArrayList<Product> quoteProducts = getQuoteProducts(pTabActivity);
		
		for(Product product : quoteProducts) {
			if(product.getObjectId().equals(pObjectId)) {
				return product;
			}
		}
		
		return null;
	}
	
	/** Updates a specific quote product with the given quantity */
	public static void updateQuoteProduct(TabActivity pTabActivity, String pObjectId, int pQuantity) {
		ArrayList<Product> quoteProducts = getQuoteProducts(pTabActivity);
		
		// Only the first match is changed, and nothing happens when no id matches.
		for(Product product : quoteProducts) {
			if(product.getObjectId().equals(pObjectId)) {
				product.setQuantity(pQuantity);
				break;
			}
		}
	}
	
	/** Executes the bitmap worker task */
	public static void executeBitmapWorkerTask(ImageView pImageView, byte[] pImage) {
		// Each call starts a new task with no progress bar.
		BitmapWorkerTask task = new BitmapWorkerTask(pImageView);
		task.execute(pImage);
	}
	
	/** Creates an intent that opens the given URL, adding the http prefix when it has none */
	public static Intent openUrlIntent(String pUrl) {
		if(!pUrl.startsWith(HTTP_PREFIX) && !pUrl.startsWith(HTTPS_PREFIX)) {
			pUrl = HTTP_PREFIX + pUrl;
		}

		Intent imageLinkIntent = new Intent(Intent.ACTION_VIEW, 
											Uri.parse(pUrl));
		
		return imageLinkIntent;
	}

	/** Attaches the file at the given path to the intent as its EXTRA_STREAM */
	public static void putFileStream(Context pContext, Intent pIntent, String pFilePath) {
		// From Android 7 a file:// Uri may not leave the app, so the file goes through the provider.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			pIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(pContext,
					pContext.getApplicationContext().getPackageName() + ".provider", new File(pFilePath)));
			pIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			pIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(FILE_URI_HEADER + pFilePath));
		}
	}
}
