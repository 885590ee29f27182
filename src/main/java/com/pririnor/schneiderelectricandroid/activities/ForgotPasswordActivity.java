/*
 * Screen that asks the Parse backend to send a password reset email for the address typed in.
 * Tapping the send button or the keyboard's done action runs requestRecoverPassword, which checks
 * connectivity, shows a blocking progress overlay and starts the background request. The callback
 * always hides the overlay first and then either reports success and moves to the login screen, or
 * maps the exception code to an error message shown inline. The view fields are bound in
 * loadUIElements during onCreate and must be set before any handler runs.
 */
package com.pririnor.schneiderelectricandroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class ForgotPasswordActivity extends Activity
{

    public static final String STRING_EMPTY = "";
    /**
     * Error codes compared against ParseException.getCode() in showUnsuccessfulRecoverPassword;
     * any other code falls to the generic message.
     */
    public static final int NO_USER_REGISTERED = 205;
    public static final int INVALID_EMAIL = 125;
    private RelativeLayout _layoutForgotPassword;
    private TextView _TextviewForgotInstructions;
    private TextView _textViewMessage;
    private TextView _textViewMessage2;
    private ProgressBar _progressBar;
    private ImageView _progressBarBackground;
    protected Typeface _Typeface;
    private EditText _editTextEmail;
    private Button _buttonSend;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        loadUIElements();
    }

    private void loadUIElements()
    {
        // Loaded once from the asset path in resources and applied to the title, both message
        // lines and the email field.
        _Typeface = Typeface.createFromAsset(this.getAssets(), getString(R.string.nunito_font_path));

        _layoutForgotPassword = (RelativeLayout) findViewById(R.id.layoutForgotPassword);
        // Tapping empty space on the root layout dismisses the soft keyboard.
        _layoutForgotPassword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
            }
        });

        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBarBackground = (ImageView) findViewById(R.id.progressBarBackground);

        _TextviewForgotInstructions = (TextView) findViewById(R.id.textViewTitleForgotPassword);
        _TextviewForgotInstructions.setTypeface(_Typeface);

        _textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        _textViewMessage.setTypeface(_Typeface);
        _textViewMessage2 = (TextView) findViewById(R.id.textViewMessage2);
        _textViewMessage2.setTypeface(_Typeface);

        _editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        _editTextEmail.setTypeface(_Typeface);
        _editTextEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Returning false leaves the event unconsumed, so the system's default handling
                // for the action still runs after the request is started.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    requestRecoverPassword();
                }
                return false;
            }
        });

        _buttonSend = (Button) findViewById(R.id.buttonSend);
        _buttonSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestRecoverPassword();
            }
        });
    }

    private void requestRecoverPassword()
    {
        // Without a connection no request is made and only a short toast is shown, leaving the
        // messages unchanged.
        if(CommonMethods.isNetworkAvailable(this))
        {
            // The overlay disables the layout while the request runs; the callback re-enables it
            // on both the success and error paths.
            showProgressBar();
            String pEmail = CommonMethods.getString(_editTextEmail);
            // The address is lowercased, matching the lowercasing the login screen applies to user
            // names.
            ParseUser.requestPasswordResetInBackground(pEmail.toLowerCase(), new RequestPasswordResetCallback()
            {
                @Override
                public void done(ParseException e)
                {
                    hideProgressBar();
                    if (e == null)
                    {
                        showSuccessfulRecoverPassword();
                    }
                    else
                    {
                        showUnsuccessfulRecoverPassword(e);
                    }
                }
            });
        }
        else
        {
            Toast.makeText(this.getBaseContext(), R.string.no_internet_connection_message,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void showUnsuccessfulRecoverPassword(ParseException e)
    {
        // Overwritten by every branch of the switch; for example code 205 selects the no-user
        // message, 125 the invalid-email message, and 0 the generic error.
        int message = R.string.message_recover_password_error;
        int code = e.getCode();

        switch (code)
        {
            case NO_USER_REGISTERED:
                message = R.string.message_recover_password_error_no_user_registered;
                break;
            case INVALID_EMAIL:
                message = R.string.message_recover_password_error_invalid_email;
                break;
            default:
                message = R.string.message_recover_password_error;
        }
        _textViewMessage.setText(getString(message));
        // Errors use only the first line, so the second is cleared of any earlier success text.
        _textViewMessage2.setText(STRING_EMPTY);
        // Only the first line is recolored, because the second is now empty.
        _textViewMessage.setTextColor(getResources().getColor(R.color.register_text_error_color));
    }

    private void showSuccessfulRecoverPassword()
    {
        _textViewMessage.setText(getString(R.string.message_recover_password_sent_1));
        _textViewMessage2.setText(getString(R.string.message_recover_password_sent_2));
        _textViewMessage.setTextColor(getResources().getColor(R.color.light_green));
        _textViewMessage2.setTextColor(getResources().getColor(R.color.light_green));
        // The toast outlives the activity, so it stays visible after the switch to the login
        // screen below.
        showSuccessfulRecoverPasswordToast();

        goToLoginActivity();
    }

    private void showSuccessfulRecoverPasswordToast()
    {
        Toast toast = Toast.makeText(this.getBaseContext(), R.string.message_recover_password_sent_a,
                Toast.LENGTH_LONG);

        // Center the toast's text
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        // The first child of the toast's layout is taken as its text view and centered; when the
        // layout has no children the toast is shown with default alignment.
        if (toastLayout.getChildCount() > 0)
        {
            TextView toastTV = (TextView) toastLayout.getChildAt(0);
            toastTV.setGravity(Gravity.CENTER);
        }

        toast.show();
    }

    private void goToLoginActivity()
    {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so back from login does not return
        // here.
        finish();
    }

    private void hideProgressBar()
    {
        CommonMethods.hide(_progressBarBackground);
        CommonMethods.hide(_progressBar);
        CommonMethods.enableDisableView(_layoutForgotPassword, true);
    }

    private void showProgressBar()
    {
        CommonMethods.show(_progressBarBackground);
        CommonMethods.show(_progressBar);
        // Disabling the whole layout blocks the send button and email field, preventing a second
        // request while one is pending.
        CommonMethods.enableDisableView(_layoutForgotPassword, false);
    }

    private void hideKeyboard()
    {
        CommonMethods.hideSoftKeyboard(this);
    }
}
