package com.pririnor.schneiderelectricandroid.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.listeners.ItemsPageFragmentListener;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

/**
 * Shows the terms and conditions text that the "getTermsAndConditions" cloud function returns for
 * the current user.
 */
public class TermsConditionsFragment extends Fragment {
	
	/** Holds the activity that hosts this fragment */
	private Activity _Activity;
	
	/** The textview that presents the title */
	private TextView _TextViewTitle;
	
	/** Represents the text view that contains the schneider terms
	 * and conditions.
	 */
	private TextView _TextViewSchneiderTermsAndConditions;
	
	private static int FIRST_ARRAY_POSITION = 0;
	
	/** Typeface for all labels */
	private Typeface _Typeface;
	
	/** String object containing the terms and conditions text */
	private String _TermsAndConditions;
	
	/** The listener field */
	static ItemsPageFragmentListener _itemsPageFragmentListener;
	
	
	public TermsConditionsFragment() {
		
	}
	
	public TermsConditionsFragment(ItemsPageFragmentListener pItemsPageFragmentListener) {
		_itemsPageFragmentListener = pItemsPageFragmentListener;
	}
	
	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstance) {
		_Activity = getActivity();
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View vRootView = pInflater.inflate(R.layout.activity_terms_conditions, pContainer, false);
		
		return vRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		// The order matters. The typeface must exist before loadUI applies it, and loadUI must
		// find the text view before setConditionsText's callback writes to it. getView() is only
		// set once onCreateView has returned, which is why this runs here.
		_Typeface = Typeface.createFromAsset(_Activity.getAssets(), getString(R.string.nunito_font_path));
		loadUI();
		setConditionsText();
	}
	
	/**
	 * This needs a logged-in Parse user and a host activity that is a TabActivity. The progress
	 * bar shown here is hidden only by the callback.
	 */
	public void setConditionsText() {
		((TabActivity) _Activity).showProgressBar();
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", ParseUser.getCurrentUser().getObjectId());
	 
		ParseCloud.callFunctionInBackground("getTermsAndConditions", params, new
		 FunctionCallback<String>() {
		   @Override
		   public void done(String termsAndConditions, ParseException e) {
			   // The callback arrives after the request ends. If the fragment was detached or
			   // removed by then, the views and the progress bar are left untouched.
			   if(isAdded()) {
				   if (e == null) {
					   _TextViewSchneiderTermsAndConditions.setText(termsAndConditions);
				   }
				   else {
					   // Any error from the call shows the no-connection message, not only network
					   // errors.
					   _TextViewSchneiderTermsAndConditions.setText(getString(R.string.no_internet_connection_message));
				   }
				   
				   ((TabActivity) _Activity).hideProgressBar();
			   }
		   }
	   });
	}
	
	private void loadUI() {
		_TextViewTitle = (TextView) getView().findViewById(R.id.textViewTermsTitle);
		_TextViewTitle.setTypeface(_Typeface);
		
		_TextViewSchneiderTermsAndConditions = (TextView) getView().findViewById(R.id.textViewSchneiderTermsAndConditions);
		_TextViewSchneiderTermsAndConditions.setTypeface(_Typeface);
	}
}
