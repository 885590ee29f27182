/*
 * Displays terms and conditions fetched from a Parse cloud function, using the country id passed
 * in the launching intent. onCreate reads the id, sets the layout and loads the font before loadUI
 * binds the views and starts the fetch, so the views exist before the callback writes to them. The
 * progress bar is shown while the request runs and is hidden in the callback on both success and
 * failure.
 */
package com.pririnor.schneiderelectricandroid.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririnor.schneiderelectricandroid.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class TermsConditionsActivity extends Activity {

    private TextView      _TextViewTitle;
    private TextView      _TextViewSchneiderTermsAndConditions;
    private Typeface      _Typeface;
    private ProgressBar   _ProgressBar;

    /**
     * Serves both as the intent extra key and as the parameter name sent to the cloud function.
     */
    public static final String COUNTRY_ID           = "countryId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lCountryId = this.getIntent().getStringExtra(COUNTRY_ID);
        setContentView(R.layout.activity_terms_conditions);
        _Typeface = Typeface.createFromAsset(getAssets(), getString(R.string.nunito_font_path));
        loadUI( lCountryId );
    }

    private void loadUI(String pCountryId){
        _TextViewTitle = (TextView) findViewById(R.id.textViewTermsTitle);
        _TextViewTitle.setTypeface(_Typeface);
        _TextViewSchneiderTermsAndConditions = (TextView) findViewById(R.id.textViewSchneiderTermsAndConditions);
        _TextViewSchneiderTermsAndConditions.setTypeface(_Typeface);
        _ProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        setConditionsText(pCountryId);
    }

    public void setConditionsText(String pCountryId){
        _ProgressBar.setVisibility( View.VISIBLE );

        // A missing extra leaves the id null, and that null is still sent under the countryId key.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(COUNTRY_ID, pCountryId);

        ParseCloud.callFunctionInBackground("getRegisterTermsAndConditions", params, new FunctionCallback<String>() {
            @Override
            public void done(String termsAndConditions, ParseException e) {
                // Any ParseException, not only a connectivity failure, shows the no-connection
                // message in place of the terms.
                if (e == null) {
                    _TextViewSchneiderTermsAndConditions.setText(termsAndConditions);
                }
                else{
                    _TextViewSchneiderTermsAndConditions.setText(getString(R.string.no_internet_connection_message));
                }
                _ProgressBar.setVisibility( View.INVISIBLE );
            }
        });
    }
}
