/*
 * Asks for a product quantity and sends it to the Parse cloud function addProductToMyList.
 * onCreateDialog restores the product from the arguments, inflates the layout and wires the views.
 * setPreviousSelectedQuantity may swap in the product already held in the quote list and, on the
 * list tab, prefill its quantity. Accepting parses and checks the number, disables input and shows
 * a progress bar. The background call then either dismisses the dialog and reports RESULT_OK to
 * the target fragment, or restores input and shows the error.
 */
package com.pririnor.schneiderelectricandroid.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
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

public class SelectQuantityDialogFragment extends DialogFragment {

	public static final int INITIAL_INT_VALUE = 0;
	/**
	 * On this tab the field is prefilled and the cloud call is sent with update false; on every
	 * other tab update is true.
	 */
	public static final int MY_LIST_TAB_POSITION = 2;

	private static final int ZERO = 0;

	private static String ADD_TO_LIST_SUCCESSFULL_MESSAGE = "Se ha agregado el producto correctamente en su lista";
	private static String UPDATE_TO_LIST_SUCCESSFULL_MESSAGE = "Se ha actualizado el producto correctamente en su lista";
	private static String INCORRECT_NUMBER_MESSAGE = "La cantidad debe ser mayor que cero";
	private static String INCORRECT_NUMBER_INPUT_MESSAGE = "Debe digitar solamente números enteros";

	private Product _Product;
	private EditText _EditTextSelectQuantityMessage;
	private TextView _TextViewMessage;
	private RelativeLayout _RelativeLayoutSelectQuantity;
	private ImageButton _ButtonAccept;
	private int _SelectedQuantity;
	private View _View;
	/**
	 * Static so the background callback reaches the target captured in onCreateDialog; all
	 * instances share it, so the most recently created dialog's target is the one used.
	 */
	private static Fragment _TargetFragment;
	private static int _TargetRequestCode;
	private static final String PRODUCT_ARGUMENT = "product";

	/**
	 * The system recreates the dialog, e.g. on rotation, through this constructor, and the
	 * product comes back from the fragment's arguments.
	 */
	public SelectQuantityDialogFragment() {
	}

	/**
	 * Also stores the product in the arguments so a recreated dialog can read it back; Product
	 * must be Serializable for putSerializable.
	 */
	public SelectQuantityDialogFragment(Product pProduct) {

		_Product = pProduct;
		Bundle arguments = new Bundle();
		arguments.putSerializable(PRODUCT_ARGUMENT, pProduct);
		setArguments(arguments);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Read on every creation, so it works after recreation; getArguments() is null if the
		// no-argument constructor was used without setArguments.
		_Product = (Product) getArguments().getSerializable(PRODUCT_ARGUMENT);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A null root is passed because the view is attached through builder.setView, not during
		// inflation.
		_View = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_quantity, null);
		_TargetFragment = getTargetFragment();
		_TargetRequestCode = getTargetRequestCode();
		getUIElements();
		builder.setView(_View);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		// Keeps the soft keyboard open while the dialog shows, so the quantity can be typed
		// straight away.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		return dialog;

	}

	private void getUIElements() {

		_EditTextSelectQuantityMessage = (EditText) _View.findViewById(R.id.editTextQuantity);
		_ButtonAccept = (ImageButton) _View.findViewById(R.id.imageButtonAccept);
		_TextViewMessage = (TextView) _View.findViewById(R.id.textViewSelectQuantityMessage);
		_TextViewMessage.setTypeface(((TabActivity) getActivity()).getTypeface());
		_RelativeLayoutSelectQuantity = (RelativeLayout) _View.findViewById(R.id.relativeLayoutSelectQuantity);
		_RelativeLayoutSelectQuantity.setBackgroundResource(R.drawable.select_quantity_background);
		_RelativeLayoutSelectQuantity.setVisibility(View.VISIBLE);

		assignClickEvents();
		// Runs after the field lookups because it may write into the quantity EditText.
		setPreviousSelectedQuantity();
	}

	private void setPreviousSelectedQuantity() {

		_SelectedQuantity = INITIAL_INT_VALUE;

		// Only a product not yet linked to a quote-list entry is looked up; if CommonMethods finds
		// a match by object id, that stored entry replaces _Product and supplies the starting
		// quantity, otherwise the quantity stays 0.
		if (_Product.getProductPerQuoteListObjectId() == null) {
			Product lProduct = CommonMethods.searchQuoteProduct((TabActivity) getActivity(), _Product.getObjectId());
			if (lProduct != null) {
				_Product = lProduct;
				_SelectedQuantity = _Product.getQuantity();
			}
		}

		// Example: on tab 2 with a found entry of quantity 3 the field shows 3, and with no entry
		// it shows 0; on other tabs the field is left unchanged.
		if (((TabActivity) getActivity()).getTabPosition() == MY_LIST_TAB_POSITION)
			_EditTextSelectQuantityMessage.setText(_SelectedQuantity + "");

	}

	private void assignClickEvents() {

		_ButtonAccept.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				checkSelectedQuantity();

			}
		});

		_EditTextSelectQuantityMessage.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					checkSelectedQuantity();
				}
				// Returning false lets the default Done handling still run after the check.
				return false;
			}
		});
	}

	private void checkSelectedQuantity() {

		int lNumber = 0;

		try {

			// Any parse failure, such as empty text, letters or a value beyond the int range,
			// shows the whole-number toast and stops.
			lNumber = Integer.parseInt(_EditTextSelectQuantityMessage.getText().toString());

		} catch (Exception e) {

			Toast.makeText(getActivity().getBaseContext(), INCORRECT_NUMBER_INPUT_MESSAGE, Toast.LENGTH_SHORT).show();
			return;
		}

		// Zero and negative values are rejected: 5 goes on to the server, while 0 shows the
		// greater-than-zero toast.
		if (lNumber > INITIAL_INT_VALUE) {

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			/* Hide the soft keyboard if it is showing */
			try {
				// Keyboard errors are only logged, so they cannot block the request.
				if (imm.isAcceptingText())
					imm.hideSoftInputFromWindow(_EditTextSelectQuantityMessage.getWindowToken(), ZERO);
			} catch (Exception e) {
				Log.d("Error", "Error: " + e.getMessage());
			}

			ProgressBar lProgressBar = (ProgressBar) _View.findViewById(R.id.progressBar);
			ImageView lProgressBarBackground = (ImageView) _View.findViewById(R.id.progressBarBackground);
			
			CommonMethods.show(lProgressBar);
			CommonMethods.show(lProgressBarBackground);


			// Input stays disabled until the callback answers, so the same quantity is not sent
			// twice; the error branch re-enables both controls.
			_ButtonAccept.setEnabled(false);
			_EditTextSelectQuantityMessage.setEnabled(false);

			addProductToMyList(lNumber);
		} else
			Toast.makeText(getActivity().getBaseContext(), INCORRECT_NUMBER_MESSAGE, Toast.LENGTH_SHORT).show();
	}

	private void addProductToMyList(int pQuantity) {

		final Activity activity = getActivity();
		boolean update = false;

		// The same flag later chooses the toast text.
		if (((TabActivity) getActivity()).getTabPosition() != MY_LIST_TAB_POSITION)
			update = true;

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", ParseUser.getCurrentUser().getObjectId());
		params.put("productId", _Product.getObjectId());
		params.put("quantity", pQuantity);
		params.put("update", update);

		final boolean finalUpdate = update;

		ParseCloud.callFunctionInBackground("addProductToMyList", params, new FunctionCallback<Boolean>() {
			public void done(Boolean productAdded, ParseException e) {
				// The result is ignored once the fragment is detached; the activity was captured
				// before the call, so the callback uses it instead of getActivity().
				if (!isDetached()) {
					if (e == null) {
						((TabActivity) activity).refreshQuoteList();
						((TabActivity) activity).hideProgressBar();
						dismiss();

						// Requires that whoever showed the dialog called setTargetFragment; a null
						// target makes this call throw.
						_TargetFragment.onActivityResult(_TargetRequestCode, Activity.RESULT_OK, activity.getIntent());

						// Example: opened from the list tab, finalUpdate is false and the update
						// message is shown; opened from any other tab, the add message is shown.
						String message = UPDATE_TO_LIST_SUCCESSFULL_MESSAGE;
						if (finalUpdate)
							message = ADD_TO_LIST_SUCCESSFULL_MESSAGE;

						showAddToListMessage(activity, message);
					} else {
						// The dialog stays open, so the quantity can be sent again.
						CommonMethods.hide(_View.findViewById(R.id.progressBar));
						CommonMethods.hide(_View.findViewById(R.id.progressBarBackground));
						_ButtonAccept.setEnabled(true);
						_EditTextSelectQuantityMessage.setEnabled(true);
						showAddToListMessage(activity, e.getLocalizedMessage());
					}
				}
			}
		});

		((TabActivity) getActivity()).setUpdateList(true);
	}

	/**
	 * Show a Toast with a message indicating if the product was added
	 * correctly to the list.
	 * 
	 * @param pActivity
	 *            The current activity where the fragment is.
	 * @param pMessage
	 *            The message to show in the Toast.
	 */
	private void showAddToListMessage(Activity pActivity, String pMessage) {

		// Called after dismiss on success, so the Activity is passed in rather than read from the
		// fragment.
		Toast.makeText(pActivity.getApplicationContext(), pMessage, Toast.LENGTH_SHORT).show();
	}

}
