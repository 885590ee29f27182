/*
 * Shows the current user's supplier branches as a sorted list and as map markers, builds a quote
 * PDF in the background, and lets the user email it to the branches they select. A child
 * SchneiderMapFragment is added in onCreateView, and its onMapReady callback wires the views and
 * starts setMap, which finds the user's position and then chains loadCountry into loadSuppliers
 * and showList. In parallel, onActivityCreated starts GeneratePDF, which builds the PDF on a
 * worker thread and opens it for preview. The quote button is enabled only after both chains
 * report through enableQuoteButton. Pressing it records the quotation through a cloud function,
 * fetches the recipient address and opens a mail chooser with the PDF attached.
 */
package com.pririnor.schneiderelectricandroid.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.adapters.BranchesListAdapter;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.pririnor.schneiderelectricandroid.helpers.PdfDocument;
import com.pririnor.schneiderelectricandroid.listeners.ItemsPageFragmentListener;
import com.pririnor.schneiderelectricandroidbm.BranchOffice;
import com.pririnor.schneiderelectricandroidbm.Supplier;
import com.pririnor.schneiderelectricandroidbm.User;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SuppliersListFragment extends ListFragment implements SchneiderMapFragment.MapCallback, LocationListener{

    /**
     * Static, so it is shared by every instance; whichever constructor call ran last decides where
     * backPressed navigates.
     */
    static ItemsPageFragmentListener _itemsPageFragmentListener;
    private ArrayList<Supplier> _Suppliers;
    private ListView _ListViewSuppliers;
    private TextView _TextViewTitle;
    private TextView _EmptyList;
    private User _User;
    /**
     * Kept in the same order as the adapter rows, so a clicked row position indexes straight into
     * this list.
     */
    private ArrayList<BranchOffice> _Branches;
    private BranchesListAdapter _Adapter;
    private ImageButton _ImageButtonQuote;
    private Activity _Activity;
    /**
     * Set when the branch list finishes before the PDF, so the later PDF step knows it may enable
     * the button.
     */
    private boolean _SupplierReady;
    /**
     * Set when the PDF finishes before the branch list, so the later list step knows it may enable
     * the button.
     */
    private boolean _PDFReady;
    /**
     * Filled by sendQuote and read afterwards by sendMailIntent as the BCC recipients, so
     * sendQuote must run first.
     */
    private String[] _BranchesEmails;

    private static final int QUOTE_LIST_FRAGMENT_POSITION = 0;
    public static final int PDF_GENERATION_PROCESS_CODE = 1;
    public static final int SUPPLIERS_LOAD_PROCESS_CODE = 0;
    private static final String BODY_OF_EMAIL = "*** Solicitud generada desde cotiSE, Aplicación Móvil de Schneider Electric *** \n" +
            "*** Descargue cotiSE en App Store y  Google Play*** \n" +
            "\nSaludos, favor cotizar los productos en el listado adjunto. \n" +
            "Gracias";
    private static final String EMAIL_SUBJECT = "Solicitud de Cotización, productos de Schneider Electric";
    private static final String INSTALLATION_ID_TAG = "installation_id";
    private static final String QUOTATION_BRANCHES_TAG = "quotation_branches";
    private static final String QUOTATION_DATE_TAG = "quotation_date";
    private static final String SAVE_LAST_QUOTATION_TAG = "saveLastQuotation";
    private static final String DOCUMENT_TYPE_PDF = "application/pdf";
    private static final String CHOOSER_TITLE = "Seleccione la aplicación para enviar el correo";
    public static final int REQUEST_CODE_SEND_MAIL = 3;
    private static final String THERE_ARE_NO_EMAIL_MESSAGE_ERROR = "No contiene aplicaciones para enviar correos electrónicos.";
    /**
     * Created in generatePdf; sendMailIntent reads its file path to attach the quote, so it is
     * needed before the quote button can work.
     */
    private PdfDocument _PdfDocument;
    private static final String PATH_SEPARATOR = "/";
    private static final String MISSING_BRANCHES_TO_SEND_QUOTE_MESSAGE = "Debe seleccionar al menos una sucursal para enviar la cotización";
    private SchneiderMapFragment _MapFragment;
    /**
     * Reassigned by setMap and again on each onResume, so callbacks always draw on the latest map
     * instance.
     */
    private GoogleMap _Map;
    private static final int ZERO = 0;
    /**
     * The user's position, used to centre the map and passed to CommonMethods.addBranchesToList
     * with each branch location.
     */
    private LatLng _MyLocation;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1;
    private static final int MAP_ZOOM = 15;

    /**
     * Leaves the static listener as an earlier instance set it.
     */
    public SuppliersListFragment(){

    }

    /**
     * Overwrites the shared static listener for every instance of this fragment.
     */
    public SuppliersListFragment(ItemsPageFragmentListener pItemsPageFragmentListener){
        _itemsPageFragmentListener = pItemsPageFragmentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because the Parse callbacks and toasts later use this reference rather than
        // calling getActivity().
        _Activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((TabActivity)_Activity).showProgressBar();
        View view = inflater.inflate(R.layout.fragment_suppliers_list, container, false);
        // The Maps library must be initialized before BitmapDescriptorFactory builds marker icons
        // in setLocation and loadSuppliers.
        MapsInitializer.initialize(getActivity());
        FrameLayout frame = (FrameLayout) view.findViewById(R.id.mapContainer);
        // The map is a child fragment inside R.id.mapContainer; registering this fragment as its
        // MapCallback means onMapReady below runs loadUI and setMap once the map side is ready.
        _MapFragment = new SchneiderMapFragment();
        _MapFragment.setMapCallback(this);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(frame.getId(), _MapFragment).commit();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_LOCATION: {
                // Only the first grant result is checked, which matches the single
                // ACCESS_FINE_LOCATION request made in setMap. On a grant setMap runs again, which
                // also repeats loadCountry.
                if (grantResults.length > ZERO && grantResults[ZERO] == PackageManager.PERMISSION_GRANTED) {
                    setMap();
                }
            }
        }
    }

    /**
     * Fetches the GoogleMap asynchronously and, once it arrives, either asks for location
     * permission or positions the map, and in both cases goes on to load the branches.
     */
    private void setMap(){
        _MapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap pGoogleMap) {
                _Map = pGoogleMap;
                _Map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                // Passing true restricts the choice to providers that are currently enabled.
                String provider = locationManager.getBestProvider(criteria, true);
                // Permission is requested only when both fine and coarse location are denied; if
                // either is granted the map is positioned right away.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);
                }else{
                    setLocation(locationManager, provider);
                }
                // Runs whether or not permission was just requested, so the branch list loads
                // without waiting for the user's answer.
                loadCountry();
            }
        });

    }

    /**
     * Positions the map on the user's location, falling back in the catch path to last known fixes
     * and then to fixed default coordinates.
     */
    private void setLocation(LocationManager pLocationManager, String pLocationProvider){
        Location locationAux = null;
        try{
            double latitud = locationAux.getLatitude();
            double longitud = locationAux.getLongitude();
            _MyLocation = new LatLng(latitud, longitud);
            _Map.moveCamera(CameraUpdateFactory.newLatLng(_MyLocation));
            _Map.animateCamera(CameraUpdateFactory.zoomTo(MAP_ZOOM));
        }catch (Exception e){
            try {
                // Takes a last known fix from GPS first and then from the network provider; when
                // both return a fix the network one overwrites the GPS one. When neither provider
                // is enabled nothing is drawn and the camera is not moved.
                LocationManager locationManagerAux = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                boolean isGPSEnabled = locationManagerAux.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManagerAux.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if(!isGPSEnabled && !isNetworkEnabled){
                }else {
                    if (isGPSEnabled && locationAux == null) {
                        if (locationManagerAux != null) {
                            locationAux = locationManagerAux.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (locationAux != null) {
                                _MyLocation = new LatLng(locationAux.getLatitude(), locationAux.getLongitude());
                            }
                        }
                    }
                    if (isNetworkEnabled) {
                        Log.d("Network", "Network Enabled");
                        if (locationManagerAux != null) {
                            locationAux = locationManagerAux.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (locationAux != null) {
                                _MyLocation = new LatLng(locationAux.getLatitude(), locationAux.getLongitude());
                            }
                        }
                    }
                    // Places the current-position marker, moves the camera onto it and zooms to
                    // MAP_ZOOM.
                    _Map.addMarker(new MarkerOptions().
                            icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_ustedestaaqui)).position(_MyLocation));
                    _Map.moveCamera(CameraUpdateFactory.newLatLng(_MyLocation));
                    _Map.animateCamera(CameraUpdateFactory.zoomTo(MAP_ZOOM));
                }
            }catch (Exception ex){
                // Default position when no location could be obtained
                _MyLocation = new LatLng(19.432608, -99.133208);
                // Reached when anything in the provider lookup or marker drawing throws, so the
                // map always ends up centred somewhere.
                _Map.addMarker(new MarkerOptions().
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_ustedestaaqui)).position(_MyLocation));
                _Map.moveCamera(CameraUpdateFactory.newLatLng(_MyLocation));
                _Map.animateCamera(CameraUpdateFactory.zoomTo(MAP_ZOOM));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs the PDF build on a worker thread alongside the branch loading that starts from the
        // map callback.
        GeneratePDF generatePDF = new GeneratePDF();
        generatePDF.execute();
        // The PDF side is marked ready in onPostExecute, once the file is written.
        ((TabActivity)_Activity).showProgressBar();
    }

    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up the map instance again after the fragment resumes, so later marker and camera
        // calls use the current one.
        _MapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap pGoogleMap) {
                _Map = pGoogleMap;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void backPressed(){
        // Asks the shared listener to switch back to the quote list page at position zero.
        _itemsPageFragmentListener.onSwitchToNextFragmentMyList(QUOTE_LIST_FRAGMENT_POSITION);
    }

    public void refreshInformation(){
        // Reruns the whole load chain from the country lookup; the empty view calls this when
        // tapped to retry.
        loadCountry();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Clears both lists and then asks the getBranches cloud function for the current user's
     * branches; loadCountry passes in the country it found.
     */
    private void loadSuppliers(ParseObject pCountry){
        _Suppliers = new ArrayList<>();
        _Branches = new ArrayList<>();
        // Returns before any network call or UI work once the fragment has been detached.
        if (isDetached()) return;
        if (CommonMethods.isNetworkAvailable(_Activity)){
            ((TabActivity)_Activity).showProgressBar();
            HashMap<String, Object> params = new HashMap<>();
            params.put("userId", ParseUser.getCurrentUser().getObjectId());
            ParseCloud.callFunctionInBackground("getBranches", params, new FunctionCallback<List<ParseObject>>() {
                @Override
                public void done(List<ParseObject> branches, ParseException e) {
                    // The callback can arrive after the fragment is detached, so the map and views
                    // are touched only while it is still attached.
                    if (!isDetached()) {
                        ((TabActivity)_Activity).hideProgressBar();
                        if (e == null) {
                            ArrayList<BranchOffice> actualBranches = new ArrayList<>();
                            // Each branch gets an inactive pin at its stored geo point.
                            // CommonMethods.addBranchesToList fills a fresh list, which is
                            // appended to _Branches and then replaced so no entry is added twice.
                            for(ParseObject branch : branches){
                                ParseGeoPoint locationRetrieved = branch.getParseGeoPoint("location");
                                LatLng location = new LatLng(locationRetrieved.getLatitude(), locationRetrieved.getLongitude());
                                _Map.addMarker(new MarkerOptions().position(location)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_inactivo)));
                                CommonMethods.addBranchesToList(_Activity.getBaseContext(), branch, actualBranches, _MyLocation, location);
                                _Branches.addAll(actualBranches);
                                actualBranches = new ArrayList<>();
                            }
                            // Orders branches by BranchOffice's own natural ordering before the
                            // adapter is built, so row positions follow that order.
                            Collections.sort(_Branches);
                            showList();
                            ((TabActivity)_Activity).hideProgressBar();
                        } else {
                            Log.d("score", "Error: " + e.getMessage());
                            // Shows the no-connection image with tap-to-retry, then passes the
                            // empty view to CommonMethods.setEmptyListOriginalBackground.
                            setEmptyListNoConnectionBackground();
                            CommonMethods.setEmptyListOriginalBackground(_Activity.getBaseContext(), _EmptyList);
                        }
                    }
                }
            });
        }else{
            // Without a network no request is made; the empty view offers a retry and a toast
            // explains why.
            setEmptyListNoConnectionBackground();
            Toast.makeText(_Activity.getBaseContext(), _Activity.getResources().getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the Country object whose objectId equals the current user's country id, then hands
     * it to loadSuppliers.
     */
    private void loadCountry() {
        if (isDetached()) return;
        if (CommonMethods.isNetworkAvailable(_Activity)) {
            User user = new User();
            user.getCurrentUser();
            ParseQuery<ParseObject> query = ParseQuery.getQuery(_Activity.getResources().getString(R.string.country_class_name));
            query.whereEqualTo(_Activity.getResources().getString(R.string.object_id_attribute_tag), user.getCountry().getObjectId());
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> countries, ParseException e) {
                    if (!isDetached()) {
                        if (e == null) {
                            // Expects at least one match; an empty result would make get(ZERO)
                            // throw inside the callback.
                            loadSuppliers(countries.get(ZERO));
                        } else {
                            Log.d("score", "Error: " + e.getMessage());
                            // On a query error the suppliers are not loaded and the empty view is
                            // handed to CommonMethods.setEmptyListOriginalBackground.
                            CommonMethods.setEmptyListOriginalBackground(_Activity.getBaseContext(), _EmptyList);
                        }
                    }
                }
            });
        }else{
            setEmptyListNoConnectionBackground();
            Toast.makeText(_Activity.getBaseContext(), _Activity.getResources().getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
        }

    }

    private Supplier verifyExistingSupplier(Supplier pSupplier){
        Supplier supplierVerified = null;
        for(Supplier supplier : _Suppliers){
            if (supplier.getObjectId().equals(pSupplier.getObjectId())){
                supplierVerified = supplier;
                break;
            }
        }
        return supplierVerified;
    }

    /**
     * Builds the adapter over _Branches and reports the supplier step as done, which may enable
     * the quote button.
     */
    private void showList() {
        _Adapter = new BranchesListAdapter(_Activity.getBaseContext(), _Branches);
        _ListViewSuppliers.setAdapter(_Adapter);
        enableQuoteButton(SUPPLIERS_LOAD_PROCESS_CODE);
    }

    /**
     * Called from onMapReady with the inflated view. The quote button starts disabled until
     * enableQuoteButton sees both steps finish.
     */
    private void loadUI(View pView) {
        _ListViewSuppliers = (ListView)pView.findViewById(android.R.id.list);
        _TextViewTitle = (TextView) pView.findViewById(R.id.textviewSuppliersTitle);
        _TextViewTitle.setTypeface(((TabActivity) _Activity).getTypeface());
        _EmptyList = (TextView) pView.findViewById(android.R.id.empty);
        _ImageButtonQuote = (ImageButton) pView.findViewById(R.id.imageButtonQuote);
        _ImageButtonQuote.setEnabled(false);
        _ListViewSuppliers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions match _Branches because the adapter is built from that same list,
                // so this moves the camera to the tapped branch.
                BranchOffice branch = _Branches.get(position);
                _Map.moveCamera(CameraUpdateFactory.newLatLng(branch.getLocation()));
            }
        });
        assignClickToButtonQuote();
    }

    private void assignClickToButtonQuote(){
        _ImageButtonQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendQuote();
            }
        });
    }

    /**
     * Splits the selection into emails and matching object ids, records the quotation, then opens
     * the mail flow only when at least one branch is selected.
     */
    private void sendQuote(){
        String[][] branchesInformation = getBranchesEmails();
        // sendMailIntent reads this field later to fill BCC.
        _BranchesEmails = branchesInformation[0];
        // Runs before the selection check, so the quotation is recorded even when the selection is
        // empty.
        saveQuotationInformation(branchesInformation[1]);
        if(_BranchesEmails.length > ZERO) {
            openMailIntent();
        }else{

            Toast.makeText(_Activity.getBaseContext(), MISSING_BRANCHES_TO_SEND_QUOTE_MESSAGE, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the installation id, the current time as Date.toString in the device's default time
     * zone, and the selected branch ids to the saveLastQuotation cloud function. The callback
     * ignores both the result and any error.
     */
    private void saveQuotationInformation(String[] pIds){
        HashMap<String, Object> params = new HashMap<>();
        params.put(INSTALLATION_ID_TAG, ParseInstallation.getCurrentInstallation().getObjectId());
        params.put(QUOTATION_DATE_TAG, Calendar.getInstance().getTime().toString());
        params.put(QUOTATION_BRANCHES_TAG, Arrays.asList(pIds));
        ParseCloud.callFunctionInBackground(SAVE_LAST_QUOTATION_TAG, params, new FunctionCallback<Object>() {
            @Override
            public void done(Object success, ParseException e) {
            }
        });
    }

    /**
     * Returns two parallel arrays: index 0 holds emails and index 1 holds object ids, matched by
     * position. For example, two selected branches give two emails and two ids, each pair at the
     * same index.
     */
    private String[][] getBranchesEmails(){
        ArrayList<BranchOffice> selectedBranches = _Adapter.getSelectedItems();
        String[] emails = new String[selectedBranches.size()];
        String[] ids = new String[selectedBranches.size()];
        int counter = ZERO;
        for(BranchOffice branchOffice : selectedBranches){
            emails[counter] = branchOffice.getEmail();
            ids[counter] = branchOffice.getObjectId();
            counter++;
        }
        return new String[][]{emails, ids};
    }

    private void assignClickToEmptyList(){
        _EmptyList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshInformation();
            }
        });
    }

    /**
     * Shows the no-network image and makes the empty view retry the load when tapped.
     */
    private void setEmptyListNoConnectionBackground(){
        _EmptyList.setBackgroundResource(R.drawable.no_network_connection);
        assignClickToEmptyList();
    }

    /**
     * Asks the getEmailStructure cloud function for the To address before building the mail
     * intent, and shows the progress bar while waiting.
     */
    public void openMailIntent(){
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        ((TabActivity)getActivity()).showProgressBar();
        ParseCloud.callFunctionInBackground("getEmailStructure", params, new FunctionCallback<String>() {
            @Override
            public void done(String email, ParseException e) {
                // On an error no chooser opens and the error is shown. Once the fragment is
                // detached or removed nothing is touched.
                if (isAdded()){
                    if(e == null){
                        sendMailIntent(email);
                    } else {
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                    ((TabActivity)getActivity()).hideProgressBar();
                }
            }
        });
    }

    /**
     * The cloud-supplied address goes in To, the current user in CC, and the selected branches in
     * BCC, where they are hidden from the other recipients. The PDF from _PdfDocument is attached
     * through CommonMethods.putFileStream.
     */
    public void sendMailIntent(String pEmailSchneider){
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(DOCUMENT_TYPE_PDF);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{pEmailSchneider});
        i.putExtra(Intent.EXTRA_CC, new String[]{ParseUser.getCurrentUser().getEmail()});
        i.putExtra(Intent.EXTRA_BCC, _BranchesEmails);
        i.putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT);
        i.putExtra(Intent.EXTRA_TEXT, BODY_OF_EMAIL);
        CommonMethods.putFileStream(getContext(), i, _PdfDocument.getFilePath());
        try {
            // The chooser lets the user pick a mail app; when no activity can handle it, a toast
            // is shown instead.
            startActivityForResult(Intent.createChooser(i, CHOOSER_TITLE), REQUEST_CODE_SEND_MAIL);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(_Activity.getBaseContext(), THERE_ARE_NO_EMAIL_MESSAGE_ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the AsyncTask worker thread, so the blocking ParseCloud.callFunction is allowed
     * here. Returns -1 with no network, on a Parse error or when the PDF could not be written;
     * onPostExecute treats 0 as success and ignores any other value.
     */
    private int generatePdf(){
        // Starts at success (0), so a fragment that is no longer added when the cloud call returns
        // leaves the result at 0.
        int result = 0;
        if(CommonMethods.isNetworkAvailable(_Activity)) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("userId", ParseUser.getCurrentUser().getObjectId());
            try {
                // A blocking call, allowed here because the method runs on the AsyncTask worker
                // thread.
                ParseObject pdfStructure = ParseCloud.callFunction("getPdfStructure", params);
                if (isAdded()) {
                    String firstPageContent = pdfStructure.getString("firstPageContent");
                    String footer = pdfStructure.getString("footer");
                    String tableTitle = pdfStructure.getString("tableTitle");
                    _PdfDocument = new PdfDocument(getActivity().getBaseContext(), firstPageContent, footer, tableTitle);
                    User user = new User();
                    user.getCurrentUser();
                    // The PDF is built from the quote products and currency symbol held by the
                    // TabActivity, plus the current user.
                    result = _PdfDocument.createPDF(CommonMethods.getQuoteProducts((TabActivity)getActivity()), user, CommonMethods.getSymbol((TabActivity)getActivity()));
                }
            } catch (ParseException e) {
                result = -1;
            }
        }else{
            result = -1;
        }
        return result;
    }

    /**
     * Opens the freshly written quote PDF from the external storage root in a viewer app.
     */
    private void openPdfFile(){
        try{
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + PATH_SEPARATOR + PdfDocument.getQuotePdfDocumentName();
            File file = new File(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri docUri;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                docUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file);
            } else {
                docUri = Uri.fromFile(file);
            }
            intent.setDataAndType(docUri, DOCUMENT_TYPE_PDF);
            // The read grant lets the viewer open the content URI, and NO_HISTORY keeps the viewer
            // out of the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }catch (ActivityNotFoundException exc){
            Toast.makeText(_Activity.getBaseContext(), "Debe instalar una aplicacion para leer archivos Pdf para ver la cotizacion.", Toast.LENGTH_SHORT).show();
        }catch (IllegalStateException ise){

        }
    }

    // The quote button is enabled once both the PDF and the branches list are ready
    private void enableQuoteButton(int pProcessCode){
        // Each finishing step either enables the button, if the other step already set its flag,
        // or sets its own flag. For example, if the list loads first, _SupplierReady becomes true,
        // and when the PDF finishes the PDF case sees it and enables the button.
        switch (pProcessCode){
            case SUPPLIERS_LOAD_PROCESS_CODE:
                if (_PDFReady){
                    _ImageButtonQuote.setEnabled(true);
                }else{
                    _SupplierReady = true;
                }
                break;
            case PDF_GENERATION_PROCESS_CODE:
                if (_SupplierReady){
                    _ImageButtonQuote.setEnabled(true);
                }else{
                    _PDFReady = true;
                }
                break;
        }
    }

    @Override
    public void onMapReady() {
        // Views are wired only now, after onCreateView has returned the layout and the map child
        // is ready, so getView() is not null here.
        loadUI(getView());
        setMap();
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

    /**
     * Runs generatePdf on a worker thread and handles its result code on the main thread.
     */
    private class GeneratePDF extends AsyncTask<Object, Void, Integer>{

        @Override
        protected Integer doInBackground(Object[] objects) {
            // Returns generatePdf's code: 0 on success, -1 on failure.
            return generatePdf();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // The fragment may be gone by the time the task finishes; then nothing is touched.
            if (getActivity() == null) {
                return;
            }
            ((TabActivity)getActivity()).hideProgressBar();
            // -1 shows an error toast. 0 reports the PDF step to enableQuoteButton and opens the
            // file for preview. Any other value only hides the progress bar.
            switch (integer){
                case -1:
                    Toast.makeText(_Activity.getBaseContext(), "Ha ocurrido un error en la generación de la cotización en pdf, intente de nuevo", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    enableQuoteButton(PDF_GENERATION_PROCESS_CODE);
                    openPdfFile();
                    break;
            }
        }
    }

}
