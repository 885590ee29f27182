/*
 * Confirms a phone call before dialing. The factory stores the number in the fragment's arguments,
 * and onCreateDialog reads it back, shows it in the message and, on the positive button, hands it
 * to the dialer as a tel: URI. The negative button has no listener, so it only dismisses the
 * dialog.
 */
package com.pririnor.schneiderelectricandroid.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pririnor.schneiderelectricandroid.R;

/**
 * Asks whether to call an office's number; yes opens the phone dialer with it, no only closes.
 */
public class CallContactDialogFragment extends DialogFragment {

    private static final String PHONE_NUMBER_TAG = "phone_number";
    private static final String TEL_URI_HEADER = "tel:";

    /**
     * Use this factory rather than the constructor. onCreateDialog reads the number only from the
     * arguments bundle, which the platform restores when the fragment is recreated.
     */
    public static CallContactDialogFragment newInstance(String pPhoneNumber) {
        CallContactDialogFragment fragment = new CallContactDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(PHONE_NUMBER_TAG, pPhoneNumber);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String phoneNumber = getArguments().getString(PHONE_NUMBER_TAG);

        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.call_contact_message, phoneNumber))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // ACTION_DIAL only fills in the dialer and the user still places the call.
                        // For example, +506 2210-9400 becomes tel:+506 2210-9400.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(TEL_URI_HEADER + phoneNumber)));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
