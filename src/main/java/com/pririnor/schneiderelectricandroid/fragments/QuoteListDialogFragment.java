/*
 * Confirms and performs the removal of one product from the current user's list, as a dialog shown
 * over a target fragment. The product travels through the fragment arguments and is read back in
 * onCreateDialog, which inflates the layout and wires the delete icon. Tapping the icon calls the
 * cloud function removeProductFromMyList in the background. On success it reports RESULT_OK to the
 * target fragment through onActivityResult, when offline it reports RESULT_CANCELED, and on a
 * server error it reports nothing. The dialog dismisses itself on each of these paths.
 */
package com.pririnor.schneiderelectricandroid.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.pririnor.schneiderelectricandroidbm.Product;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;

public class QuoteListDialogFragment extends DialogFragment{
    // Static variables
    private static final String DELETE_PRODUCT_ERROR_MESSAGE = "No se ha podido eliminar el elemento de tu lista";
    private static final String DELETE_PRODUCT_MESSAGE = "Se ha borrado el elemento de tu lista";
    private static final String PRODUCT_ARGUMENT = "product";

    // Data Elements
    private Product _Product;

    // UI Elements
    private View _View;
    private ImageView _ImageViewDelete;

    // Constructors. The system recreates the dialog, e.g. on rotation, through the one without
    // arguments, and the product comes back from the fragment's arguments.
    public QuoteListDialogFragment(){
    }

    /**
     * Callers must call setTargetFragment before showing the dialog, because the success and
     * offline paths both call onActivityResult on getTargetFragment().
     */
    public QuoteListDialogFragment(Product pProduct){
        _Product = pProduct;
        Bundle arguments = new Bundle();
        arguments.putSerializable(PRODUCT_ARGUMENT, pProduct);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        _Product = (Product) getArguments().getSerializable(PRODUCT_ARGUMENT);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        _View = getActivity().getLayoutInflater().inflate(R.layout.dialog_quote_list, null);
        getUIElements();
        builder.setView(_View);

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private void getUIElements(){
        _ImageViewDelete = (ImageView)_View.findViewById(R.id.imageViewDelete);
        assignClickEvents();
    }

    private void assignClickEvents(){
        _ImageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeProductPerQuoteList(getActivity());
            }
        });
    }

    /**
     * Sends the current user's object id and the product's object id. The Boolean result is never
     * read; only the presence of an exception decides the outcome.
     */
    private void removeProductPerQuoteList(final Activity pActivity){
        if(CommonMethods.isNetworkAvailable(getActivity())){
            ((TabActivity)pActivity).showProgressBar();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("userId", ParseUser.getCurrentUser().getObjectId());
            params.put("productId", _Product.getObjectId());
            ParseCloud.callFunctionInBackground("removeProductFromMyList", params, new FunctionCallback<Boolean>() {
                public void done(Boolean response, ParseException e) {
                    // When the fragment is detached, the toast and the result to the target are
                    // skipped, but the progress bar is still hidden and dismiss is still called.
                    if(!isDetached()) {
                        if (e == null) {
                            Toast.makeText(pActivity.getBaseContext(), DELETE_PRODUCT_MESSAGE, Toast.LENGTH_SHORT).show();
                            // The target picks the row by its own stored position.
                            // QuoteListFragment's onActivityResult does not read the activity
                            // intent passed here as data.
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, pActivity.getIntent());
                        } else {
                            Toast.makeText(pActivity.getBaseContext(), DELETE_PRODUCT_ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
                        }
                    }
                    ((TabActivity)pActivity).hideProgressBar();
                    dismiss();
                }
            });
        } else {
            // Reports RESULT_CANCELED before dismissing so the list can switch its empty view to
            // the no-connection image. No progress bar was shown on this path, so none is hidden.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
            Toast.makeText(getActivity().getBaseContext(), getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }


}
