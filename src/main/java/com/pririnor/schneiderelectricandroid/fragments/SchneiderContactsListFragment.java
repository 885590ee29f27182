/*
 * Lists the branch offices returned by the cloud function getSchneiderOffices, reloading on every
 * onResume and whenever the empty view is tapped after a network failure. Each returned object is
 * passed, together with _Branches, to CommonMethods.addBranchesToList, and the resulting list is
 * bound to the ListView through SchneiderContactListAdapter. Tapping a row opens
 * CallContactDialogFragment with that branch's phone number. backPressed hands control to the
 * shared listener at SCHNEIDER_ELECTRIC_INDEX.
 */
package com.pririnor.schneiderelectricandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.adapters.SchneiderContactListAdapter;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.pririnor.schneiderelectricandroid.listeners.ItemsPageFragmentListener;
import com.pririnor.schneiderelectricandroidbm.BranchOffice;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SchneiderContactsListFragment extends ListFragment {
    /**
     * Index passed to the listener when going back.
     */
    public static final int SCHNEIDER_ELECTRIC_INDEX = 0;

    private Activity _Activity;
    private ArrayList<BranchOffice> _Branches;
    /**
     * Static, so all instances share the listener last given to the one-argument constructor. The
     * no-argument constructor leaves it unchanged.
     */
    static ItemsPageFragmentListener _itemsPageFragmentListener;

    // UI Elements
    private ListView _ListViewContacts;
    private TextView _EmptyList;
    private TextView _TextViewTitle;

    public SchneiderContactsListFragment(){

    }

    public SchneiderContactsListFragment(ItemsPageFragmentListener pItemsPageFragmentListener){
        _itemsPageFragmentListener = pItemsPageFragmentListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schneider_contacts, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        _Activity = getActivity();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Views are looked up in onStart, before onResume starts a load whose callback uses them.
        loadUI();
    }

    @Override
    public void onResume(){
        super.onResume();
        loadBranchContacts();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The row comes from the list's adapter: a reload replaces _Branches before its rows are
        // shown.
        openConfirmationDialog(((BranchOffice) l.getItemAtPosition(position)).getPhoneNumber());
    }

    public void backPressed(){
        _itemsPageFragmentListener.onSwitchToNextFragmentSchneiderElectric(SCHNEIDER_ELECTRIC_INDEX);
    }

    private void showContactList(){
        _ListViewContacts.setAdapter(new SchneiderContactListAdapter(_Activity.getBaseContext(), _Branches));
    }

    private void loadUI(){
        _TextViewTitle = (TextView)getView().findViewById(R.id.textViewContactsTitle);
        _TextViewTitle.setTypeface(((TabActivity)_Activity).getTypeface());

        // This is the ListFragment's own list, so onListItemClick fires for the rows bound by
        // showContactList.
        _ListViewContacts = (ListView)getView().findViewById(android.R.id.list);
        _EmptyList = (TextView)getView().findViewById(android.R.id.empty);
    }

    public void refreshInformation(){
        loadBranchContacts();
    }

    private void loadBranchContacts(){
        // A new list is created for each load. The adapter bound earlier keeps the old one until
        // showContactList replaces it.
        _Branches = new ArrayList<BranchOffice> ();

        if(CommonMethods.isNetworkAvailable(_Activity)) {
            ((TabActivity) _Activity).showProgressBar();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("userId", ParseUser.getCurrentUser().getObjectId());
            // The user id is the only parameter, and the response is a list of objects rather than
            // a map.
            ParseCloud.callFunctionInBackground("getSchneiderOffices", params, new FunctionCallback<List<ParseObject>>() {
                public void done(List<ParseObject> response, ParseException e) {
                    // Once the fragment is detached, nothing in the callback runs, including
                    // hiding the progress bar.
                    if (!isDetached()) {
                        // Reset first, so the no-connection background set on error stays.
                        CommonMethods.setEmptyListOriginalBackground(_Activity.getBaseContext(), _EmptyList);
                        if (e == null) {
                            for (ParseObject object : response) {
                                // Each object goes to the helper together with _Branches, the list
                                // that showContactList binds afterwards. The two trailing nulls
                                // are passed as they stand.
                                CommonMethods.addBranchesToList(_Activity.getBaseContext(),
                                        object,
                                        _Branches,
                                        null,
                                        null);
                            }

                            // The adapter is built only after every returned object has been
                            // handled.
                            showContactList();
                        } else {
                            setEmptyListNoConnectionBackground();
                        }

                        ((TabActivity) _Activity).hideProgressBar();
                    }
                }
            });
        } else {
            // When offline, no progress bar was shown and the empty view turns into a retry
            // button.
            setEmptyListNoConnectionBackground();
            Toast.makeText(_Activity.getBaseContext(), _Activity.getResources().getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
        }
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
        // After this, a tap on the empty view reloads. Repeated failures replace the click
        // listener instead of adding more.
        _EmptyList.setBackgroundResource(R.drawable.no_network_connection);
        assignClickToEmptyList();
    }

    private void openConfirmationDialog(String pPhoneNumber){
        // The dialog is built by its newInstance factory from the phone number alone.
        DialogFragment newFragment = CallContactDialogFragment.newInstance(pPhoneNumber);
        newFragment.show(getFragmentManager(), CallContactDialogFragment.class.getName());
    }

}
