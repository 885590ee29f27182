/*
 * Login screen that signs a user in with Parse and records the session in a shared-preferences
 * flag. On launch, a stored logged_in flag skips the form entirely and goes straight to the tab
 * screen after making sure the push installation is linked to the user. Otherwise the form
 * validates the email-style user name and password, logs in in the background, and on success
 * requires the emailVerified field before storing the flag, saving the installation and calling
 * the assignUserToInstallation cloud function with the user and installation ids. Failures map
 * error codes to Spanish toast messages.
 */
package com.pririnor.schneiderelectricandroid.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity
{

    public static final String USER_TAG = "user";
    public static final String INSTALLATION_ID_TAG = "installation_id";
    /**
     * Compared with ParseException.getCode() in errorLogin to pick the credentials message.
     */
    public static final int INVALID_LOGIN_CREDENTIALS = 101;
    public static final String LOGIN_ERROR_MESSAGE = "No se pudo realizar el inicio de sesión";
    public static final String MESSAGE_INVALID_LOGIN_CREDENTIALS = "El nombre de usuario o contraseña son incorrectos. Por favor verifique la información suministrada e intente de nuevo.";
    public static final String EMAIL_VERIFIED = "emailVerified";
    /**
     * Local code passed to errorLogin when the server accepts the login but emailVerified is
     * false; it never comes from a ParseException here.
     */
    public static final int EMAIL_NOT_VERIFIED = -10;
    public static final String MESSAGE_EMAIL_NOT_VERIFIED = "El email introducido no ha sido verificado, por favor realice la verificación.";
    public static final String DEFAULT_LOGIN_ERROR = "No se pudo realizar el inicio de sesión";
    public static final String ASSIGN_USER_TO_INSTALLATION_TAG = "assignUserToInstallation";
    public static final String USER_ID_TAG = "user_id";
    private RelativeLayout _layoutLogin;
    private ProgressBar _progressBar;
    private ImageView _progressBarBackground;
    private EditText _editTextUsername;
    private EditText _editTextPassword;
    private ImageButton _linkRegister;
    private TextView _linkForgotPassword;
    private Button _buttonLogin;
    protected Typeface _Typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean wasLoggedIn = prefs.getBoolean(getString(R.string.logged_in), false);

        // In this branch setContentView and loadUIElements are never called, so every view field
        // stays null and no method that touches them may run.
        if (wasLoggedIn)
        {
            verifyInstallationUser();
            goToCategoriesActivity();
            // Finishing keeps the login screen out of the back stack behind the tab screen.
            finish();
        }
        else
        {
            setContentView(R.layout.activity_login);
            _Typeface = Typeface.createFromAsset(this.getAssets(),
                    getString(R.string.nunito_font_path));
            loadUIElements();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back closes every activity in this task's affinity rather than returning to an earlier
        // screen.
        compatFinishAffinity();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void compatFinishAffinity()
    {
        // finishAffinity needs API 16, so older devices close only this activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            finish();
        }
        else
        {
            finishAffinity();
        }
    }

    private void openRegisterActivity()
    {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    private void loadUIElements()
    {
        _layoutLogin = (RelativeLayout) findViewById(R.id.layoutLogin);
        _layoutLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
            }
        });
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBarBackground = (ImageView) findViewById(R.id.progressBarBackground);
        _editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        _editTextUsername.setTypeface(_Typeface);

        _editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        _editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Runs login on the keyboard's done action; the event is not consumed so default
                // handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                   login();
                return false;
            }
        });
        _editTextPassword.setTypeface(_Typeface);

        _linkRegister = (ImageButton) findViewById(R.id.textViewRegister);
        _linkRegister.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openRegisterActivity();
            }
        });

        _linkForgotPassword = (TextView) findViewById(R.id.textViewForgotPassword);
        _linkForgotPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToForgotPassword();
            }
        });
        _linkForgotPassword.setTypeface(_Typeface);

        _buttonLogin = (Button) findViewById(R.id.buttonLogin);
        _buttonLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                login();
            }
        });
    }

    private void hideKeyboard()
    {
        CommonMethods.hideSoftKeyboard(this);
    }

    private void login()
    {
        if(CommonMethods.isNetworkAvailable(this))
        {
            // Only the user name is lowercased; the password is sent exactly as typed.
            String pUserName = CommonMethods.getString(_editTextUsername).toLowerCase();
            String pPassword = CommonMethods.getString(_editTextPassword);
            // The form is submitted only when the user name passes CommonMethods.isEmailValid and
            // the password differs from the null_string resource; otherwise a missing-data toast
            // is shown.
            if((CommonMethods.isEmailValid(pUserName)) && !getString(R.string.null_string).equals(pPassword))
            {
                showProgressBar();
                ParseUser.logInInBackground(pUserName, pPassword, new LogInCallback()
                {
                    @Override
                    public void done(ParseUser pUser, ParseException e)
                    {
                        hideProgressBar();
                        // A null user means the login failed, and e is then read for its code.
                        if (pUser != null)
                        {
                            successLogin(pUser);
                        }
                        else
                        {
                            errorLogin(e.getCode());
                        }
                    }
                });
            }
            else
            {
                Toast.makeText(this.getBaseContext(), getString(R.string.login_missing_data),
                        Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(this.getBaseContext(), getString(R.string.no_internet_connection_message),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void successLogin(final ParseUser pUser)
    {
        Boolean emailValidated = pUser.getBoolean(EMAIL_VERIFIED);
        if (emailValidated)
        {
            // commit writes synchronously, so the flag is stored before this activity finishes and
            // the next onCreate takes the logged-in branch.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.logged_in), true);
            editor.commit();

            final ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
            // The installation is saved first so it has an objectId to send; registration runs in
            // that callback, while navigation below happens at once without waiting for it.
            currentInstallation.saveInBackground(new SaveCallback()
            {
                @Override
                public void done(ParseException e)
                {
                    registerUserLogin(pUser, ParseInstallation.getCurrentInstallation().getObjectId());
                }
            });
            goToCategoriesActivity();
            finish();
        }
        else
        {
            errorLogin(EMAIL_NOT_VERIFIED);
        }
    }

    // Links the installation to the current user when it is not saved or not yet assigned
    private void verifyInstallationUser()
    {
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // A null objectId means the installation was never saved; a null user field means it was
        // saved but not assigned. If both are present nothing is sent.
        if(installation.getObjectId() == null
                || installation.get(USER_TAG) == null)
        {
            installation.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {

                    // Uses the cached ParseUser.getCurrentUser, since this path runs without a
                    // fresh login; afterwards the installation is subscribed again to the "global"
                    // channel.
                    registerUserLogin(ParseUser.getCurrentUser(), installation.getObjectId());
                    ParsePush.subscribeInBackground("global", new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the user's objectId and the installation id as user_id and installation_id to the
     * assignUserToInstallation cloud function; the result and any error are ignored.
     */
    private void registerUserLogin(ParseUser user, String installation_id)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(USER_ID_TAG, user.getObjectId());
        params.put(INSTALLATION_ID_TAG, installation_id);

        ParseCloud.callFunctionInBackground(ASSIGN_USER_TO_INSTALLATION_TAG, params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
            }
        });
    }

    private void hideProgressBar()
    {
        CommonMethods.hide(_progressBar);
        CommonMethods.hide(_progressBarBackground);
        CommonMethods.enableDisableView(_layoutLogin, true);
    }

    private void showProgressBar()
    {
        CommonMethods.show(_progressBar);
        CommonMethods.show(_progressBarBackground);
        // Disabling the root layout blocks the form and buttons so a second login cannot start
        // while one is pending.
        CommonMethods.enableDisableView(_layoutLogin, false);
    }

    private void goToCategoriesActivity()
    {
        Intent intent = new Intent(this, TabActivity.class);
        // The caller calls finish afterwards in both paths that use this, so back from the tabs
        // does not return to login.
        startActivity(intent);
    }

    private void errorLogin(int pError)
    {
        String pMessage = LOGIN_ERROR_MESSAGE;
        // pMessage is replaced in every case: 101 gives the invalid-credentials text, -10 the
        // unverified-email text, and any other code, such as a network error, the default text.
        switch (pError)
        {
            case INVALID_LOGIN_CREDENTIALS:
                pMessage = MESSAGE_INVALID_LOGIN_CREDENTIALS;
                break;
            case EMAIL_NOT_VERIFIED:
                pMessage = MESSAGE_EMAIL_NOT_VERIFIED;
                break;
            default:
                pMessage = DEFAULT_LOGIN_ERROR;
        }
        Toast.makeText(this, pMessage, Toast.LENGTH_LONG).show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void goToForgotPassword()
    {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);

        // From API 16 the screen opens with a custom slide-in-left animation; older devices open
        // it with the default transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            Bundle bndlanimation =
                    ActivityOptions.makeCustomAnimation(this, android.R.anim.slide_in_left,
                            android.R.anim.slide_out_right).toBundle();
            startActivity(intent, bndlanimation);
        }
        else
        {
            startActivity(intent);
        }
    }
}
