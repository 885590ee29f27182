/*
 * Shows an information page whose image buttons open fixed web addresses in another app, or ask
 * the hosting listener to move to the next page. The layout is inflated in onCreateView, but the
 * views are looked up and the click handlers attached only in onActivityCreated, because loadUI
 * casts the host activity to TabActivity for its typeface. Most buttons pass a URL to
 * openUrlIntent, which asks CommonMethods to build the Intent. The Facebook button first checks
 * whether the Facebook app is installed and opens a profile URI in it, falling back to the web
 * page. One button asks for confirmation in a dialog before opening its address.
 */
package com.pririnor.schneiderelectricandroid.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.pririnor.schneiderelectricandroid.listeners.ItemsPageFragmentListener;

/**
 * 
 * <b>SchneiderElectricFragment</b><br>
 * This is the fragment wich contain the company information.
 * 
 */


public class SchneiderElectricFragment extends Fragment{
	
	public static final String SCHNEIDER_ELECTRIC_WEB_PAGE = "http://www.corporate-site.example/site/home/index.cfm/cr/";
	public static final String SCHNEIDER_ELECTRIC_FACEBOOK = "https://www.facebook.com/ExampleCompanyPage";
	/**
	 * Appended to FACEBOOK_URL to form the profile URI that the Facebook app opens.
	 */
	public static final String SCHNEIDER_ELECTRIC_FACEBOOK_ID = "123456789012345";
	public static final String SCHNEIDER_ELECTRIC_TWITTER = "https://twitter.com/ExampleCompany";
	public static final String SCHNEIDER_ELECTRIC_SCHNEIDER_TV = "http://tv.corporate-site.example/site/videos/index.cfm";
	public static final String SCHNEIDER_ELECTRIC_SAFE_FAMILY = "http://www.family-safety.example";
	public static final String SCHNEIDER_ELECTRIC_LINKED_IN = "http://www.linkedin.com/groups?home=&gid=1234567&trk=anet_ug_hm";
	public static final String SCHNEIDER_ELECTRIC_YOU_TUBE = "http://www.youtube.com/user/ExampleCorporate";
	/**
	 * URI prefix handled by the installed Facebook app, used instead of a web address when that
	 * app is present.
	 */
	public static final String FACEBOOK_URL = "fb://profile/";
	public static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";
	/**
	 * Passed to the listener when the contacts button is tapped; what the index selects is decided
	 * by onSwitchToNextFragmentSchneiderElectric.
	 */
	public static final int SCHNEIDER_CONTACTS_INDEX = 1;
	/**
	 * Flags value for getPackageInfo, so no extra package details are requested.
	 */
	public static final int ZERO = 0;
	
	private ImageButton _ImageButtonFacebook;
	private ImageButton _ImageButtonTwitter;
	private ImageButton _ImageButtonSchneiderTv;
	private ImageButton _ImageButtonContacts;
	private ImageButton _ImageButtonLinkedIn;
	private ImageButton _ImageButtonFamiliaSegura;
	private ImageButton _ButtonWebPage;
	private TextView _TextViewSchneiderInformation;
	/** TextView for the title of the section*/
	private TextView _TextViewTitle;
	/** Listeners for the fragment */
	static ItemsPageFragmentListener _itemsPageFragmentListener;
	
	/**
	 * Default constructor for Fragments.
	 * 
	 * */
	public SchneiderElectricFragment(){}
	
	/**
	 * 
	 * Constructor for new instances of this fragment.
	 * 
	 * @param pitemsPageFragmentListener The listener that requested the creation of the fragment
	 */
	public SchneiderElectricFragment(ItemsPageFragmentListener pitemsPageFragmentListener  ){

		// The field is static, so it is shared by every instance, and a fragment recreated through
		// the no-argument constructor uses the listener last passed here.
		_itemsPageFragmentListener = pitemsPageFragmentListener ;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_schneider_electric, container, false);     
        
        return view;
}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // Views are wired here rather than in onCreateView because loadUI needs both getView() and
        // the host activity as a TabActivity.
        loadUI(getView());

	}
	
	public void refreshInformation(){
		
		
	}
	
	/**
	 * Load the UI
	 * @param view The current view of this fragment
	 */
	private void loadUI(View view){
		
		_TextViewTitle = (TextView)view.findViewById(R.id.textViewSchneiderElectricTitle);
		// The host activity must be a TabActivity, or this cast throws ClassCastException.
		_TextViewTitle.setTypeface(((TabActivity)getActivity()).getTypeface());
		_TextViewSchneiderInformation = (TextView)view.findViewById(R.id.textViewSchneiderInformation);
		_TextViewSchneiderInformation.setTypeface(((TabActivity)getActivity()).getTypeface());
		_ImageButtonFacebook = (ImageButton)view.findViewById(R.id.imageButtonFacebook);
		_ImageButtonTwitter = (ImageButton)view.findViewById(R.id.imageButtonTwitter);
		_ImageButtonSchneiderTv = (ImageButton)view.findViewById(R.id.imageButtonSchneiderTV);
		_ImageButtonContacts = (ImageButton)view.findViewById(R.id.imageButtonContacts);
		_ImageButtonLinkedIn = (ImageButton)view.findViewById(R.id.imageButtonLinkedIn);
		_ImageButtonFamiliaSegura = (ImageButton)view.findViewById(R.id.imageButtonFamiliaSegura);
		_ButtonWebPage = (ImageButton)view.findViewById(R.id.imageButtonWebPage);

		
		// Must run after the lookups above, because it calls setOnClickListener on each button
		// field; an id missing from the layout would leave a field null and make that call throw.
		assignImageButtonsClicks();

	}	
	
	/**
	 *  Assign the click events to the ImageButtons
	 */
	private void assignImageButtonsClicks(){
		

		/** In this case the information is hardcoded */		
		_ButtonWebPage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				openUrlIntent(SCHNEIDER_ELECTRIC_WEB_PAGE);				
			}
		});
		
		/** In this case the information is hardcoded */	
		_ImageButtonFacebook.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Opens the page in the Facebook app when it is installed, otherwise through
				// whatever app handles the web address.
				openUrlFacebookIntent(SCHNEIDER_ELECTRIC_FACEBOOK_ID, SCHNEIDER_ELECTRIC_FACEBOOK);	
			}

		});
		
		/** In this case the information is hardcoded */	
		_ImageButtonTwitter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				openUrlIntent(SCHNEIDER_ELECTRIC_TWITTER);				

			}
		});
		
		/** In this case the information is hardcoded */	
		_ImageButtonSchneiderTv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				openUrlIntent(SCHNEIDER_ELECTRIC_SCHNEIDER_TV);			
			}
		});
			
		/** In this case the information is hardcoded */	
		_ImageButtonFamiliaSegura.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The URL is opened only from the positive button, after the user has read
						// the R.string.SAFE_FAMILY_ACLARATION message.
						new AlertDialog.Builder(getActivity())
		                .setMessage(R.string.SAFE_FAMILY_ACLARATION)
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	
		        				openUrlIntent(SCHNEIDER_ELECTRIC_SAFE_FAMILY);				


		                    }
		                })
		                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

		                    // Empty on purpose: cancelling only closes the dialog.
		                    public void onClick(DialogInterface dialog, int whichButton) {
	
		                    }
		                }).show();
						
						
					}
		});
		
		/** In this case the information is hardcoded */	
		_ImageButtonLinkedIn.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {

				openUrlIntent(SCHNEIDER_ELECTRIC_LINKED_IN);		
				
			}
		});
					
		_ImageButtonContacts.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Requires a listener set by the one-argument constructor; the static field stays
				// null until some instance is built that way.
				_itemsPageFragmentListener.onSwitchToNextFragmentSchneiderElectric(SCHNEIDER_CONTACTS_INDEX);
				
			}
		});		
		
	}
	
	/**
	 * Open a new Intent with a given URL
	 * 
	 * @param pUrl The URL 
	 */
	private void openUrlIntent(String pUrl){
		
		// startActivity throws ActivityNotFoundException if no installed app handles the returned
		// Intent.
		startActivity(CommonMethods.openUrlIntent(pUrl));				
		
	}
	
	/**
	 * Open a new Intent with a given URL to redirect to Facebook
	 * 
	 * @param pFacebookId The Facebook ID
	 * @param pFacebookUrl The Facebook URL address
	 */
	private void openUrlFacebookIntent(String pFacebookId, String pFacebookUrl) {
		
        Intent intent;
        try {
            // Any exception from this lookup, including NameNotFoundException when the app is not
            // installed, selects the web fallback in the catch block.
            getActivity().getBaseContext()
                    .getPackageManager()
                    .getPackageInfo(FACEBOOK_APP_PACKAGE, ZERO);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    FACEBOOK_URL + pFacebookId));
        } catch (Exception Ex) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(SCHNEIDER_ELECTRIC_FACEBOOK));
        }
        
        // One launch point for both branches, whichever Intent was chosen.
        startActivity(intent);
		
	}

}
