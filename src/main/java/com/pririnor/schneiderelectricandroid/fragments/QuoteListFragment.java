/*
 * Displays the user's quote list, loaded from the cloud function getMyList, and turns each
 * returned entry into a Product with quantity, price and description. Loading runs from onResume
 * only when the hosting TabActivity reports that the list needs updating, and a successful load
 * also stores the list and currency symbol on the activity through CommonMethods. Long-pressing a
 * row opens QuoteListDialogFragment with this fragment as target, and its result either removes
 * the row locally or shows the no-connection empty view. The quote button is enabled only after a
 * load, or when no update is needed. It checks storage write permission and then shows a notice
 * whose acceptance switches to the suppliers screen.
 */
package com.pririnor.schneiderelectricandroid.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.adapters.QuoteListAdapter;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.pririnor.schneiderelectricandroid.listeners.ItemsPageFragmentListener;
import com.pririnor.schneiderelectricandroidbm.Product;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuoteListFragment extends ListFragment {
    // Static variables
    public static final int QUOTE_LIST_REQUEST_CODE = 1;
    public static final int SUPPLIERS_FRAGMENT_POSITION = 1;
    public static final String NO_PRICE_TEXT = "CONSULTAR";
    /**
     * Price stored in Product when no price record matches a product or when its text does not
     * parse as a double.
     */
    public static final int NO_PRICE_NUMBER = -1;
    public static final String NO_PRODUCTS_TO_QUOTE_MESSAGE = "No hay productos en su lista para cotizar";
    public static final int ZERO = 0;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 7;

    // Data Elements
    private Activity _Activity;
    private ArrayList<Product> _Products;
    /**
     * Blocks row taps from opening the product detail. It becomes true in onActivityResult and
     * false again only in onCreateView and showList.
     */
    private Boolean _Deleting;
    /**
     * Position of the last long-pressed row, which onActivityResult later uses to pick the product
     * to remove.
     */
    private int _SelectedItem;
    private QuoteListAdapter _Adapter;
    /**
     * Static, so every instance shares the listener last passed to the one-argument constructor.
     * The no-argument constructor leaves it unchanged.
     */
    static ItemsPageFragmentListener _itemsPageFragmentListener;

    // UI Elements
    private ImageButton _ImageButtonQuote;
    private TextView _EmptyList;
    private TextView _TextViewTitle;

    // Constructor
    public QuoteListFragment(){

    }

    public QuoteListFragment(ItemsPageFragmentListener pItemsPageFragmentListener){
        _itemsPageFragmentListener = pItemsPageFragmentListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_quote_list, container, false);
        _Deleting = false;
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        _Activity = getActivity();
    }

    @Override
    public void onStart(){
        super.onStart();
        loadUI(getView());
    }

    @Override
    public void onResume(){
        super.onResume();
        CommonMethods.hideSoftKeyboard(getActivity());
        // needToUpdateList is cleared only after a successful load, so an offline or failed load
        // is tried again on the next resume.
        if(((TabActivity)_Activity).needToUpdateList()) {
            ((TabActivity) _Activity).showProgressBar();
            loadQuoteInformation();
        } else {
            // Without a reload the existing adapter stays, and the quote button, disabled by
            // loadUI in onStart, is enabled again here.
            setEmptyListOriginalBackground();
            _ImageButtonQuote.setEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the storage request made by the quote button comes back here. A grant goes
            // straight on to the notice dialog, and a denial or an empty result does nothing.
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showQuoteDialog();
                }
                return;
            }
        }
    }

    private void loadQuoteInformation(){
        loadProducts();

        // The long-click listener and context menu are attached only on this reload path, not when
        // onResume skips loading.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
                _SelectedItem = position;
                onProductItemLongClick(_Products.get(position));
                // Return true to indicate that we have consumed the event
                return true;
            }
        });
        registerForContextMenu(getListView());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // While _Deleting is true, taps are ignored. Otherwise the tapped Product is handed to the
        // listener to switch fragments.
        if (!_Deleting) {
            _itemsPageFragmentListener.onSwitchToNextFragmentMyList(_Products.get(position));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set for any request code, so after a delete-dialog result, row taps stay blocked until
        // the next showList.
        _Deleting = true;
        switch (requestCode) {
            case QUOTE_LIST_REQUEST_CODE:
                if(resultCode == Activity.RESULT_OK){
                    // Removes through the adapter the product at the long-pressed position. For
                    // example, a long press on row 2 stores _SelectedItem 2, and RESULT_OK then
                    // removes _Products.get(2).
                    _Adapter.remove(_Products.get(_SelectedItem));
                    _Adapter.notifyDataSetChanged();
                } else if(resultCode == Activity.RESULT_CANCELED){
                    // The dialog returns RESULT_CANCELED only when it found no network.
                    setEmptyListNoConnectionBackground();
                }
                break;

            default:
                break;
        }
    }

    private void onProductItemLongClick(Product pProduct){
        // The target fragment plus the request code route the dialog's outcome back into
        // onActivityResult.
        DialogFragment newFragment = new QuoteListDialogFragment(pProduct);
        newFragment.setTargetFragment(this, QUOTE_LIST_REQUEST_CODE);
        newFragment.show(getFragmentManager(), QuoteListDialogFragment.class.getName());
    }

    public void refreshInformation(){
        loadProducts();
    }

    /**
     * Only replaces the stored activity and does not reload anything.
     */
    public void refreshInformation(Activity pActivity){
        _Activity = pActivity;
    }

    private void loadProducts(){
        ((TabActivity)_Activity).showProgressBar();
        // Products are gathered into a new list and assigned to _Products only after the whole
        // response is parsed, so a failed request leaves the previous list in place.
        final ArrayList<Product> tempProducts = new ArrayList<Product>();

        if(CommonMethods.isNetworkAvailable(_Activity)){
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("userId", ParseUser.getCurrentUser().getObjectId());
            ParseCloud.callFunctionInBackground("getMyList", params, new FunctionCallback<Map<String, Object>>() {
                public void done(Map<String, Object> response, ParseException e) {
                    if(!isDetached()) {
                        // Reset first, so the no-connection background set on error stays.
                        setEmptyListOriginalBackground();
                        if (e == null) {
                            // The response map carries the list entries under productsPerList, the
                            // price records under prices, and a currency object whose symbol is
                            // stored below.
                            List<ParseObject> productsPerListParse = (List<ParseObject>) response.get("productsPerList");
                            List<ParseObject> pricesParse = (List<ParseObject>) response.get("prices");
                            ParseObject currencyParse = (ParseObject) response.get("currency");
                            for (ParseObject productPerListParse : productsPerListParse) {
                                // Each list entry points to its product through an association
                                // whose field name, like the other attribute names here, comes
                                // from string resources.
                                ParseObject product = productPerListParse.getParseObject(_Activity.getResources().getString(R.string.product_association_name));
                                double price = NO_PRICE_NUMBER;
                                // Scans every price record. Each match first resets the price to
                                // NO_PRICE_NUMBER, and the last matching record wins. With one
                                // match whose text is 12.5 the price becomes 12.5, while
                                // unparseable text or no match leaves it at -1.
                                for (ParseObject priceParse : pricesParse) {
                                    if (priceParse.getParseObject("product").getObjectId().equals(product.getObjectId())) {
                                        price = NO_PRICE_NUMBER;
                                        try {
                                            price = Double.parseDouble(priceParse.getString("price"));
                                        } catch (NumberFormatException nfe) {
                                            // An unparseable price keeps NO_PRICE_NUMBER
                                        }

                                    }
                                }
                                // The product id, catalog value, the list entry's own object id,
                                // quantity, price and description are passed in that order.
                                tempProducts.add(new Product(
                                        product.getObjectId(),
                                        product.getString(_Activity.getResources().getString(R.string.catalog_attribute_name)),
                                        productPerListParse.getObjectId(),
                                        productPerListParse.getInt(_Activity.getResources().getString(R.string.quantity_attribute_name)),
                                        price,
                                        product.getString(_Activity.getResources().getString(R.string.product_description_attrtibute_name))));
                            }
                            _Products = tempProducts;
                            // Publishes the list and the currency symbol on the activity before
                            // clearing its update and loading flags.
                            CommonMethods.setQuoteProducts((TabActivity)_Activity, _Products);
                            CommonMethods.setSymbol((TabActivity)_Activity, currencyParse.getString("symbol"));
                            ((TabActivity) _Activity).setUpdateList(false);
                            ((TabActivity) _Activity).setLoading(false);
                            ((TabActivity) _Activity).hideProgressBar();
                            setEmptyListOriginalBackground();
                            // showList builds a fresh adapter over _Products, allows row taps
                            // again and enables the quote button.
                            showList();
                        } else {
                            setEmptyListNoConnectionBackground();
                        }
                    }
                    ((TabActivity)_Activity).hideProgressBar();
                }
            });
        } else {
            // When offline, no request is sent and the empty view becomes a retry button.
            setEmptyListNoConnectionBackground();
            Toast.makeText(_Activity.getBaseContext(), _Activity.getResources().getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
            ((TabActivity)_Activity).hideProgressBar();
        }
    }

    private void showList(){
        _Adapter = new QuoteListAdapter(_Activity.getBaseContext(), _Products);
        setListAdapter(_Adapter);
        _Deleting = false;
        if(_ImageButtonQuote != null)
            _ImageButtonQuote.setEnabled(true);
    }

    private void loadUI(View pView){
        _TextViewTitle = (TextView)pView.findViewById(R.id.textviewQuoteListTitle);
        _TextViewTitle.setTypeface(((TabActivity)_Activity).getTypeface());

        _EmptyList = (TextView)pView.findViewById(android.R.id.empty);
        _ImageButtonQuote = (ImageButton)pView.findViewById(R.id.imageButtonQuote);
        // Stays disabled until a load finishes or onResume finds no update needed. The click
        // handler is attached now so it is ready once the button is enabled.
        _ImageButtonQuote.setEnabled(false);
        assignClickToButtonQuote();
    }

    private void assignClickToButtonQuote(){
        _ImageButtonQuote.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // An empty list only shows a toast. Otherwise the notice appears at once if
                // storage write permission is already granted, or after a granted permission
                // result.
                if(_Products.size() > ZERO) {
                    if (ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        showQuoteDialog();
                    } else {
                        // Uses the fragment's requestPermissions so the answer arrives in this
                        // fragment's onRequestPermissionsResult.
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                } else {
                    Toast.makeText(_Activity.getBaseContext(), NO_PRODUCTS_TO_QUOTE_MESSAGE, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Notice before quoting. Accepting switches the list tab to the suppliers screen. The
     * progress bar is shown with the dialog and is not hidden in this method.
     */
    private void showQuoteDialog(){

        // Not cancelable, so Accept is the only way to close the notice. Accept asks the listener
        // to switch to SUPPLIERS_FRAGMENT_POSITION.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_Activity);

        // set title
        alertDialogBuilder.setTitle("");

        // set dialog message
        alertDialogBuilder
                .setMessage("Los precios indicados son de referencia sin impuestos. Localice al distribuidor más cercano dando click en \"Cotizar\" en la siguiente pantalla para comprar los productos aquí seleccionados ")
                .setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        _itemsPageFragmentListener.onSwitchToNextFragmentMyList(SUPPLIERS_FRAGMENT_POSITION);
                    }
                });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        ((TabActivity)_Activity).showProgressBar();
        alertDialog.show();
    }

    private void assignClickToEmptyList(){
        _EmptyList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshInformation();
            }
        });
    }

    private void setEmptyListNoConnectionBackground(){
        // Skipped while loadUI has not yet found the empty view. Otherwise a tap on the empty view
        // reloads through refreshInformation.
        if(_EmptyList != null) {
            _EmptyList.setBackgroundResource(R.drawable.no_network_connection);
            assignClickToEmptyList();
        }
    }

    public void setEmptyListOriginalBackground(){
        if(_EmptyList != null) {
            _EmptyList.setBackgroundResource(R.drawable.empty_quote_list_image);
            // Clearing the listener undoes the retry tap set by
            // setEmptyListNoConnectionBackground.
            _EmptyList.setOnClickListener(null);
        }
    }
}
