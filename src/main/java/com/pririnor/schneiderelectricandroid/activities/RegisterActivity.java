/*
 * Runs the registration screen: it fills a country spinner from a Parse query, preselects a
 * country by geocoding the device location, and recolours form fields as they are typed. Pressing
 * Continue (or Done on the job field) builds a User from the form, fetches the chosen country's
 * Parse object, validates the form, and signs the user up with Parse. On success it creates a
 * QuoteList for the new user, logs out, clears the form and opens the login screen. Spinner
 * positions index straight into _Countries, _User holds the submission being processed, and
 * _Active lets query callbacks skip work once the screen is destroyed.
 */
package com.pririnor.schneiderelectricandroid.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.adapters.CountrySpinnerAdapter;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.pririnor.schneiderelectricandroidbm.Country;
import com.pririnor.schneiderelectricandroidbm.QuoteList;
import com.pririnor.schneiderelectricandroidbm.User;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Besides being the screen, this class is the LocationListener that assignCountry registers for
 * updates; its four callbacks at the end are empty, so updates change no state, and onDestroy
 * unregisters it.
 */
public class RegisterActivity extends Activity implements LocationListener {

    /**
     * Index of the row taken from the object-id query in loadCountry.
     */
    private static final int ZERO = 0;

    /**
     * Compared with ParseException.getCode() in setParseSignUpErrorMessage; because the username
     * is set to the lowercased email, a taken username here means that email is already
     * registered.
     */
    private static final int USERNAME_ALREADY_TAKEN = 202;
    private static final String USERNAME_ALREADY_TAKEN_MESSAGE = "Este usuario ya ha sido utilizado";
    /**
     * With PLUS_SIGN and PLUS_BRACKET_SIGN this frames the country code inside a stored phone:
     * getUserInformation turns a code "+12" and number "5551234" into "+(12)5551234", and
     * isPhoneValid strips "+(" and ")" again before parsing.
     */
    public static final char CLOSE_BRACKET_SIGN = ')';
    public static final String PLUS_SIGN = "+";
    public static final String PLUS_BRACKET_SIGN = "+(";
    protected Typeface _Typeface;
    private RelativeLayout _LayoutRegister;
    private ProgressBar _progressBar;
    private ImageView _progressBarBackground;
    private RelativeLayout _RegisterContainer;
    private Button _ButtonContinue;
    private EditText _EditTextName;
    private EditText _EditTextCompany;
    private EditText _EditTextEmail;
    private EditText _EditTextPassword;
    private TextView _EditTextPhoneCountryCode;
    private EditText _EditTextPhone;
    private EditText _EditTextJob;
    private Spinner _SpinnerCountry;
    private TextView _TextViewRegisterInformation;
    private TextView _TextViewTitle;
    /**
     * Rebuilt from the form on every submission by getUserInformation; loadCountry,
     * validatesFields, signUp and setParseSignUpErrorMessage all read this same instance, so they
     * must run after it is built.
     */
    private User _User;
    private boolean _Active;
    private TextView _TextViewTerms;
    private CheckBox _CheckBox;
    /**
     * Source list of the spinner adapter, so spinner position i is index i here; onItemSelected,
     * the terms link and assignCountry all depend on that match.
     */
    private ArrayList<Country> _Countries;
    private static final String SIGN_UP_ERROR_MESSAGE = "El usuario ya ha sido registrado anteriormente";
    private static final String SIGN_UP_SUCCESFULL_MESSAGE = "Registro exitoso, recibirá un correo de verificación para terminar el proceso";
    private static final String INVALID_FORM_DATA_ERROR_MESSAGE = "Los datos estan incompletos y los marcados con rojo han sido ingresados de manera incorrecta";
    private static final String ERROR_MESSAGE = "No se ha realizado el registro, intento de nuevo";
    private static final String COLON = " : ";
    /**
     * Whole terms sentence as markup with a custom-scheme link; the terms view is instead
     * assembled from PART_1, a clickable span and PART_2 in loadUIElements.
     */
    public final static String TERMS_HTML_TEXT = "<html>" +
            "Al registrarte," +
            "usted está confirmando que ha leído y aceptado los " +
            "<a href=\"schneider-electric-activity://terms\" style=\"color:#87D300\">Términos y Condiciones</a> " +
            "de Schneider Electric para esta aplicación." +
            "</html>";
    public final static String TERMS_HTML_TEXT_PART_1 =
            "Al registrarte," +
                    "usted está confirmando que ha leído y aceptado los ";
    public final static String TERMS_HTML_TEXT_PART_2 =
            " de Schneider Electric para esta aplicación.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // loadUIElements must run first because every later step uses the views it looks up;
        // loadCountries only starts the query and the spinner is filled later, in its callback.
        loadUIElements();
        loadCountries();
        assignClicks();
        assignTextChangedListeners();
    }

    /**
     * Picks a spinner entry from the device position: it takes coordinates from the best enabled
     * provider, falls back to network then GPS last-known fixes, reverse-geocodes the result to
     * one address and selects the country whose code matches. Called from the countries callback,
     * after the spinner adapter is set, so _Countries is filled.
     */
    private void assignCountry(){
        // Default coordinates used when no location can be obtained
        double latitude=19.432608;

        double longitude=-99.133208;

        Location location=null;

        try
        {
            // A null provider, no last-known fix (location stays null and getLatitude throws) or
            // missing location permission all make this block throw, which sends control to the
            // fallback below.
            LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            String provider = locationManager.getBestProvider(criteria, true);
            location = locationManager.getLastKnownLocation(provider);
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        catch(Exception e)
        {
            try{

                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // getting GPS status
                boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // getting network status
                boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // With neither provider enabled the defaults stay in place and the geocoder is
                // asked about them.
                if (!isGPSEnabled && !isNetworkEnabled){

                }else{

                    if (isNetworkEnabled) {
                        // Registers this activity for updates at 1 ms / 1 m; the fix actually used
                        // is the last-known one read right after, since the listener callbacks do
                        // nothing.
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, this);
                        Log.d("Network", "Network Enabled");
                        if (lm != null) {
                            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }

                    // GPS is consulted only when the network provider left location null.
                    if (isGPSEnabled) {
                        if (location == null) {
                            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, this);
                            Log.d("GPS", "GPS Enabled");

                            if (lm != null) {
                                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (location != null) {
                                    latitude = location.getLatitude();
                                    longitude = location.getLongitude();
                                }
                            }
                        }
                    }
                }


            }catch(Exception ee){

                // Any failure in the fallback, such as a SecurityException from missing
                // permission, restores the default coordinates.
                latitude=19.432608;

                longitude=-99.133208;

            }



        }

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Asks for at most one address. The geocoder throws IOException when it cannot answer,
            // and that is swallowed below, leaving the spinner's current selection unchanged.
            List<Address> addresses  = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            String countryCode = addresses.get(0).getCountryCode();


            // Every entry is compared without breaking, so if two countries share a code the later
            // one ends up selected. Each setSelection fires onItemSelected, which sets the phone
            // code and unticks the terms box.
            for(int numCountry=0; numCountry < _Countries.size(); numCountry++){

                if(_Countries.get(numCountry).getCountryCode().equals(countryCode)){
                    _SpinnerCountry.setSelection(numCountry, true);
                }

            }


        } catch (IOException e) {
        }



    }

    @Override
    public void onBackPressed(){
        // Clears the typed fields before leaving, since cleanUpData otherwise only runs after a
        // successful sign-up.
        cleanUpData();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // _Active gates the Parse callbacks. It is set again in onResume and cleared in onDestroy.
        _Active = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        _Active = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _Active = false;
        // assignCountry may have registered this activity for location updates.
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
    }

    private void loadUIElements() {
        // One font loaded from assets is applied to every text field and label below; the spinner
        // is not given it here.
        _Typeface = Typeface.createFromAsset(getAssets(), getString(R.string.nunito_font_path));
        _LayoutRegister = (RelativeLayout) findViewById(R.id.layoutRegister);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBarBackground = (ImageView) findViewById(R.id.progressBarBackground);
        _RegisterContainer = (RelativeLayout) findViewById(R.id.registerContainer);
        _ButtonContinue = (Button) findViewById(R.id.buttonContinue);

        _EditTextName = (EditText) findViewById(R.id.editTextName);
        _EditTextName.setTypeface(_Typeface);
        _EditTextCompany = (EditText) findViewById(R.id.editTextCompany);
        _EditTextCompany.setTypeface(_Typeface);
        _EditTextEmail = (EditText) findViewById(R.id.editTextEmail);
        _EditTextEmail.setTypeface(_Typeface);
        _EditTextPassword = (EditText) findViewById(R.id.editTextPassword);
        _EditTextPassword.setTypeface(_Typeface);
        _EditTextPhoneCountryCode = (TextView) findViewById(R.id.editTextCountryCode);
        _EditTextPhoneCountryCode.setTypeface(_Typeface);
        _EditTextPhone = (EditText) findViewById(R.id.editTextPhone);
        _EditTextPhone.setTypeface(_Typeface);
        _EditTextJob = (EditText) findViewById(R.id.editTextJob);
        _EditTextJob.setTypeface(_Typeface);
        _SpinnerCountry = (Spinner) findViewById(R.id.editTextCountry);
        _TextViewRegisterInformation = (TextView) findViewById(R.id.textViewRegisterInformation);
        _TextViewRegisterInformation.setTypeface(_Typeface);
        _TextViewTitle = (TextView) findViewById(R.id.textViewTitleForgotPassword);
        _TextViewTitle.setTypeface(_Typeface);
        _TextViewTerms = (TextView) findViewById(R.id.textViewTerms);
        _TextViewTerms.setTypeface(_Typeface);

        // Without LinkMovementMethod the ClickableSpan below would never receive taps.
        _TextViewTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // The text is built as PART_1, then a span covering the whole link label, then PART_2, so
        // only the label opens the terms screen.
        SpannableString termsText = new SpannableString("Términos y Condiciones");
        termsText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // With no country loaded (offline, or the query failed) there are no terms to show.
                if (_SpinnerCountry.getSelectedItem() == null) {
                    Toast.makeText(getBaseContext(), getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent goToTerms = new Intent(RegisterActivity.this, TermsConditionsActivity.class);
                // The selected spinner position indexes _Countries directly, and the terms screen
                // receives that country's Parse object id.
                goToTerms.putExtra(TermsConditionsActivity.COUNTRY_ID,
                        _Countries.get(_SpinnerCountry.getSelectedItemPosition()).getObjectId());
                startActivity(goToTerms);
            }
        }, 0, termsText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        _TextViewTerms.setText(TERMS_HTML_TEXT_PART_1);
        _TextViewTerms.append(termsText);
        _TextViewTerms.append(TERMS_HTML_TEXT_PART_2);

        _CheckBox = (CheckBox) findViewById(R.id.checkBoxTerms);
        _CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Continue is usable only while the box is ticked; the spinner listener unticks it
                // on every country change.
                _ButtonContinue.setEnabled(isChecked);
            }
        });
        _CheckBox.setChecked(false);
    }

    private void assignClicks() {
        // Continue only gathers the form; the country fetch, validation and sign-up follow from
        // getUserInformation.
        _ButtonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getUserInformation();
            }
        });
        final Activity activity = this;
        // Tapping empty space in the container dismisses the soft keyboard.
        _RegisterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonMethods.hideSoftKeyboard(activity);
            }
        });
        // Starts disabled until the terms box is ticked.
        _ButtonContinue.setEnabled(false);
    }

    private void loadCountries() {
        // A fresh empty list is made before any query, so an offline start leaves it empty and the
        // spinner without an adapter, and a failed query gives an empty spinner.
        _Countries = new ArrayList<Country>();
        if (CommonMethods.isNetworkAvailable(this)) {
            showProgressBar();
            ParseQuery<ParseObject> query = ParseQuery.getQuery(getString(R.string.country_class_name));
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> countryList, ParseException e) {
                    // Results that arrive after onDestroy are dropped, so no views of a closed
                    // screen are touched.
                    if (_Active) {
                        hideProgressBar();
                        // Set after hideProgressBar, which re-enables the whole layout, so the
                        // button stays off until the box is ticked.
                        _ButtonContinue.setEnabled(false);
                        if (e == null) {
                            for (ParseObject country : countryList) {
                                // Each row becomes a Country from its object id and three string
                                // attributes whose names come from resources.
                                _Countries.add(new Country(country.getObjectId(),
                                        country.getString(getString(R.string.name_attribute_tag)),
                                        country.getString(getString(R.string.country_code_attribute_name)),
                                        country.getString(getString(R.string.country_code_attribute_name2))));
                            }
                        } else {
                            Log.d("score", "Error: " + e.getMessage());
                        }
                        // The adapter is set even after an error, so the spinner shows whatever
                        // rows were collected, possibly none; assignCountry then works on the same
                        // list.
                        setSpinnerAdapter();

                        assignCountry();
                    }
                }
            });
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Second step of a submission: fetches the selected country's Parse object by id so it can be
     * attached to _User, then calls SignUpRequest. Form validation therefore happens only after
     * this round trip, and offline the submission stops here with a toast.
     */
    private void loadCountry(String pObjectId) {
        if (CommonMethods.isNetworkAvailable(this)) {
            showProgressBar();
            ParseQuery<ParseObject> query = ParseQuery.getQuery(getString(R.string.country_class_name));
            query.whereEqualTo(getString(R.string.object_id_attribute_tag), pObjectId);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> countryList, ParseException e) {
                    if (_Active) {
                        hideProgressBar();
                        if (e == null) {
                            // The first row of the id match becomes the user's country before
                            // validation starts.
                            _User.setCountry(countryList.get(ZERO));
                            SignUpRequest();
                        } else {
                            Log.d("score", "Error: " + e.getMessage());
                        }
                        // Rebuilds the spinner adapter from the unchanged _Countries list.
                        setSpinnerAdapter();
                    }
                }
            });
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
        }
    }

    private void setSpinnerAdapter() {
        CountrySpinnerAdapter countrySpinnerAdapter = new CountrySpinnerAdapter(RegisterActivity.this, _Countries);
        _SpinnerCountry.setAdapter(countrySpinnerAdapter);
    }

    /**
     * Shows the progress bar again because loadCountry's callback has just hidden it; an invalid
     * form only gets a toast and keeps what the user typed.
     */
    private void SignUpRequest() {
        if (validatesFields()) {
            showProgressBar();
            signUp();
        } else {
            Toast.makeText(getApplicationContext(), INVALID_FORM_DATA_ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Live checks that only recolour fields while typing; nothing here blocks submission, which is
     * decided by validatesFields. The password watcher has no body, and the editor and spinner
     * listeners are attached here too.
     */
    private void assignTextChangedListeners() {
        _EditTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reads the field itself rather than the Editable, with the same result; invalid
                // addresses turn red.
                if (!CommonMethods.isEmailValid(_EditTextEmail.getText().toString())) {
                    _EditTextEmail.setTextColor(getResources().getColor(R.color.register_text_error_color));
                } else {
                    _EditTextEmail.setTextColor(getResources().getColor(R.color.register_text_color));
                }
            }
        });

        _EditTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        _EditTextPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Checks only the local number without the country code, so an empty field, spaces
                // or dashes fail to parse and turn red.
                if (!isPhoneValid(_EditTextPhone.getText().toString())) {
                    _EditTextPhone.setTextColor(getResources().getColor(R.color.register_text_error_color));
                } else {
                    _EditTextPhone.setTextColor(getResources().getColor(R.color.register_text_color));
                }
            }
        });
        _EditTextCompany.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Name, company and job turn red when their trimmed text equals the null_string
                // resource, as isNull decides.
                if (isNull(_EditTextCompany.getText().toString())) {
                    _EditTextCompany.setTextColor(getResources().getColor(R.color.register_text_error_color));
                } else {
                    _EditTextCompany.setTextColor(getResources().getColor(R.color.register_text_color));
                }
            }
        });
        _EditTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isNull(_EditTextName.getText().toString())) {
                    _EditTextName.setTextColor(getResources().getColor(R.color.register_text_error_color));
                } else {
                    _EditTextName.setTextColor(getResources().getColor(R.color.register_text_color));
                }
            }
        });
        _EditTextJob.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isNull(_EditTextJob.getText().toString())) {
                    _EditTextJob.setTextColor(getResources().getColor(R.color.register_text_error_color));
                } else {
                    _EditTextJob.setTextColor(getResources().getColor(R.color.register_text_color));
                }
            }
        });
        _EditTextJob.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the last field starts the same flow as Continue, once the terms
                // are accepted. Returning false leaves the action to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && _CheckBox.isChecked()) {
                    getUserInformation();
                }
                return false;
            }
        });
        _SpinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Shows the chosen country's phone code, which getUserInformation later folds into
                // the stored phone.
                _EditTextPhoneCountryCode.setText(_Countries.get(i).getPhoneCode());
                // Unticking disables Continue, so changing country means accepting that country's
                // terms again before submitting.
                _CheckBox.setChecked(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Reads from _User, so getUserInformation must have filled it first. The password is not part
     * of this check. A phone that ends at the code's ")" has no local number.
     */
    private boolean validatesFields() {
        // Example: code "+12" with an empty phone gives "+(12)"; isPhoneValid strips it to "12"
        // and accepts it, so the endsWith check is what rejects a phone with no local number.
        return !isNull(_User.getName()) && !isNull(_User.getCompany()) && !isNull(_User.getJobPosition()) &&
                CommonMethods.isEmailValid(_User.getEmail()) && isPhoneValid(_User.getPhone()) &&
                !_User.getPhone().endsWith(String.valueOf(CLOSE_BRACKET_SIGN));
    }

    private boolean isPasswordValid(String pPassword) {
        // Null or blank-by-resource input fails first; otherwise the whole string must match the
        // password_pattern resource.
        return !isNull(pPassword) && pPassword.matches(getString(R.string.password_pattern));
    }

    private boolean isVerifyPasswordValid(String pPassword, String pVerifyPassword) {
        // Exact, case-sensitive comparison; pPassword must not be null.
        return pPassword.equals(pVerifyPassword);
    }

    public boolean isNull(String pFieldValue) {
        // Trims first, so input made only of spaces is judged by what remains.
        return pFieldValue.trim().equals(getString(R.string.null_string));
    }

    public boolean isPhoneValid(String pPhone) {
        // "+(12)5551234" becomes "125551234"; only the first "+(" and every ")" are removed, so
        // any other characters remain and make parsing fail.
        String OnlyNumber = pPhone.replace(PLUS_BRACKET_SIGN, "").replace(String.valueOf(CLOSE_BRACKET_SIGN), "");
        boolean isIntegerEntity = false;
        try {
            // Long.parseLong rejects empty text, letters, spaces, dashes and numbers too large for
            // a long, all of which return false.
            Long.parseLong(OnlyNumber);
            isIntegerEntity = true;
        } catch (NumberFormatException e) {
        }
        return isIntegerEntity;
    }

    private void getUserInformation() {
        // A new User per attempt, so no data from an earlier failed submission carries over.
        _User = new User();
        _User.setName(_EditTextName.getText().toString());
        _User.setCompany(_EditTextCompany.getText().toString());
        // Lowercased and used as the username too, so the same address typed in another case maps
        // to the same account name.
        String email = _EditTextEmail.getText().toString().toLowerCase();
        _User.setEmail(email);
        _User.setUsername(email);
        _User.setPassWord(_EditTextPassword.getText().toString());
        String phoneCode = _EditTextPhoneCountryCode.getText().toString();
        // "+12" becomes "+(12)", then ")" and the local number follow, e.g. "+(12)5551234";
        // validatesFields later checks this combined form.
        _User.setPhone(phoneCode.replace(PLUS_SIGN, PLUS_BRACKET_SIGN) + CLOSE_BRACKET_SIGN + _EditTextPhone.getText().toString());
        _User.setJobPosition(_EditTextJob.getText().toString());
        Country country = (Country) _SpinnerCountry.getSelectedItem();
        // An empty spinner, as after an offline start or a failed country query, has no selection,
        // so the submission stops before any network call.
        if (country == null) {
            Toast.makeText(getBaseContext(), getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
            return;
        }
        loadCountry(country.getObjectId());
    }

    private void signUp() {
        if (CommonMethods.isNetworkAvailable(this)) {
            ParseUser user = _User.getUser();
            // A ParseUser that already has an object id has been saved before, so it is refused
            // locally instead of being signed up again.
            if (user.getObjectId() != null) {
                Toast.makeText(getApplicationContext(), SIGN_UP_ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
            } else {
                user.signUpInBackground(new SignUpCallback() {
                    public void done(ParseException e) {
                        if (e == null) {
                            // On success a QuoteList is created for the new user, then the session
                            // opened by sign-up is logged out so the user must log in after email
                            // verification.
                            QuoteList quoteList = new QuoteList();
                            quoteList.create(_User.getUser());
                            ParseUser.logOut();
                            _User.resetParseUser();
                            cleanUpData();
                            Toast.makeText(getApplicationContext(), SIGN_UP_SUCCESFULL_MESSAGE, Toast.LENGTH_LONG).show();
                            redirectToLogin();
                        } else {
                            Toast.makeText(getApplicationContext(), setParseSignUpErrorMessage(e), Toast.LENGTH_SHORT).show();
                        }
                        // Runs on both outcomes, undoing the showProgressBar from SignUpRequest.
                        hideProgressBar();
                    }
                });

            }
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
            // Offline, the progress bar shown by SignUpRequest is hidden here because no callback
            // will run.
            hideProgressBar();
        }
    }

    private void showProgressBar() {
        // Disabling the whole layout blocks input while a request runs; hideProgressBar undoes
        // both steps.
        CommonMethods.show(_progressBar);
        CommonMethods.show(_progressBarBackground);
        CommonMethods.enableDisableView(_LayoutRegister, false);
    }

    private void hideProgressBar() {
        CommonMethods.hide(_progressBar);
        CommonMethods.hide(_progressBarBackground);
        CommonMethods.enableDisableView(_LayoutRegister, true);
    }

    private void cleanUpData() {
        // The country spinner, phone code and terms box are left as they are.
        _EditTextName.setText(null);
        _EditTextCompany.setText(null);
        _EditTextEmail.setText(null);
        _EditTextPassword.setText(null);
        _EditTextPhone.setText(null);
        _EditTextJob.setText(null);
    }

    private String setParseSignUpErrorMessage(ParseException pParseException) {
        String message;
        switch (pParseException.getCode()) {
            case USERNAME_ALREADY_TAKEN:
                message = _User.getUsername() + COLON + USERNAME_ALREADY_TAKEN_MESSAGE;
                break;
            default:
                message = ERROR_MESSAGE;
                break;
        }
        return message;
    }

    private void redirectToLogin() {
        // Opens login on top of this screen; this activity is not finished here.
        Intent goToLogin = new Intent(this, LoginActivity.class);
        startActivity(goToLogin);
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
