/*
 * Adapts a list of branch offices into rows showing name, address, phone, fax and distance, and
 * lets the user select up to three of them. Selection state is kept in three places: on each
 * BranchOffice through isSelected/setSelected, in the _SelectedBranches list, and in the
 * _SelectedBranchesNumber counter. Both the per-row circle listener and onItemClick update all
 * three together and then refresh the list. Because getView redraws the circle from the
 * BranchOffice flag, recycled rows show the right state.
 */
package com.pririnor.schneiderelectricandroid.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroidbm.BranchOffice;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class BranchesListAdapter extends ArrayAdapter<BranchOffice> {

    private static final String ADDRESS_TEXT                    = "Dirección: ";
    private static final String PHONE_TEXT                      = "Tel: ";
    private static final String FAX_TEXT                        = "Fax: ";
    private static final String MAX_BRANCHES_ERROR_MESSAGE      = "Solo puede seleccionar máximo 3 sucursales";

    /**
     * The limit is checked against _SelectedBranchesNumber before any new selection; once it
     * reaches 3, further picks are refused.
     */
    private static final int MAXIMUM_SELECTED_BRANCHES   = 3;

    protected LayoutInflater _Inflater;
    private ArrayList<BranchOffice>   _Branches;
    /**
     * Counts selections separately from _SelectedBranches.size(). setSelectedBranchesNumber can
     * change it without touching the list or the flags.
     */
    private int                       _SelectedBranchesNumber;
    private ArrayList<BranchOffice>   _SelectedBranches;
    protected Typeface                _Typeface;
    private Context                   _Context;

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private static class BranchOfficeViewHolder {
        TextView    textViewBranchOfficeName;
        TextView    textViewAddress;
        TextView    textViewPhone;
        TextView    textViewFax;
        TextView    textViewDistance;
        ImageView   imageViewSelectedCircle;
    }

    public BranchesListAdapter(Context pContext, ArrayList<BranchOffice> pBranches) {
        super(pContext, R.layout.fragment_suppliers_list, pBranches);
        _Context   = pContext;
        _Branches  = pBranches;
        _Inflater  = LayoutInflater.from(_Context);
        _Typeface  = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.nunito_font_path));
        _SelectedBranches = new ArrayList<BranchOffice>();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final BranchOfficeViewHolder holder;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder is stored as the tag.
        if (convertView == null) {
            convertView   = _Inflater.inflate(R.layout.list_item_branch_office, null);
            holder        = new BranchOfficeViewHolder();
            holder.textViewBranchOfficeName         = (TextView)    convertView.findViewById(R.id.textViewBranchOfficeName);
            holder.textViewAddress                  = (TextView)    convertView.findViewById(R.id.textViewAddress);
            holder.textViewPhone                    = (TextView)    convertView.findViewById(R.id.textViewPhone);
            holder.textViewFax                      = (TextView)    convertView.findViewById(R.id.textViewFax);
            holder.textViewDistance                 = (TextView)    convertView.findViewById(R.id.textViewDistance);
            holder.imageViewSelectedCircle          = (ImageView)   convertView.findViewById(R.id.imageViewSelectedCircle);

            convertView.setTag(holder);
        } else {
            holder = (BranchOfficeViewHolder) convertView.getTag();
        }

        BranchOffice branchOffice = _Branches.get(position);

        holder.textViewBranchOfficeName.setText( branchOffice.getName() );
        holder.textViewBranchOfficeName.setTypeface( _Typeface );

        holder.textViewAddress.setText( ADDRESS_TEXT + branchOffice.getAddress() );
        holder.textViewAddress.setTypeface( _Typeface );

        holder.textViewPhone.setText( PHONE_TEXT + branchOffice.getPhoneNumber() );
        holder.textViewPhone.setTypeface( _Typeface );

        holder.textViewFax.setText( FAX_TEXT + branchOffice.getFaxNumber() );
        holder.textViewFax.setTypeface( _Typeface );

        // The pattern "#.#" keeps at most one decimal and drops a trailing zero: 2.46 becomes "2.5
        // km" and 3.0 becomes "3 km".
        NumberFormat nf = new DecimalFormat("#.#");
        holder.textViewDistance.setText( nf.format(branchOffice.getDistance()) + " km" );
        holder.textViewDistance.setTypeface( _Typeface );

        if ( branchOffice.isSelected() ) {
            holder.imageViewSelectedCircle.setBackgroundResource(R.drawable.green_selection_circle);
        }
        else{
            holder.imageViewSelectedCircle.setBackgroundResource(R.drawable.white_selection_circle);
        }

        // The listener is replaced on every bind, so it always captures the position and holder of
        // the branch now shown in this recycled row.
        holder.imageViewSelectedCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BranchOffice selectedBranch = _Branches.get(position);
                if( selectedBranch.isSelected() ){
                    selectedBranch.setSelected( false );
                    removeSelectedItems( selectedBranch );
                    holder.imageViewSelectedCircle.setBackgroundResource(R.drawable.white_selection_circle);
                    _SelectedBranchesNumber--;
                }
                else{
                    // Example: with three branches already selected, a fourth tap changes nothing
                    // and shows the limit toast.
                    if( _SelectedBranchesNumber < MAXIMUM_SELECTED_BRANCHES ){
                        selectedBranch.setSelected( true );
                        addSelectedItems( selectedBranch );
                        holder.imageViewSelectedCircle.setBackgroundResource(R.drawable.green_selection_circle);
                        _SelectedBranchesNumber++;
                    }
                    else{
                        Toast.makeText(getContext(), MAX_BRANCHES_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
                    }
                }
                // Redraws all visible rows so they match the updated flags.
                BranchesListAdapter.this.notifyDataSetChanged();
            }
        });

        return convertView;
    }


    /**
     * Returns the adapter's own list, so later selections change what the caller holds.
     */
    public ArrayList<BranchOffice> getSelectedItems() {
        return _SelectedBranches;
    }

    public void addSelectedItems(BranchOffice pBranchOffice) {
        _SelectedBranches.add(pBranchOffice);
    }

    public void removeSelectedItems(BranchOffice pBranchOffice) {
        _SelectedBranches.remove(pBranchOffice);
    }

    /**
     * Applies the same toggle as the circle listener but sets no view directly and shows no toast.
     * It returns false only when a new selection is refused because three are already selected,
     * and true after any change.
     */
    public boolean onItemClick(int pPosition){
        BranchOffice selectedBranch = _Branches.get(pPosition);
        if( selectedBranch.isSelected() ){
            selectedBranch.setSelected( false );
            removeSelectedItems( selectedBranch );
            _SelectedBranchesNumber--;
        }
        else{
            if( _SelectedBranchesNumber < MAXIMUM_SELECTED_BRANCHES ){
                selectedBranch.setSelected( true );
                addSelectedItems( selectedBranch );
                _SelectedBranchesNumber++;
            }
            else{
                return false;
            }
        }
        this.notifyDataSetChanged();
        return true;
    }

    public int getSelectedBranchesNumber() {
        return _SelectedBranchesNumber;
    }

    public void setSelectedBranchesNumber(int pSelectedBranchesNumber) {
        this._SelectedBranchesNumber = pSelectedBranchesNumber;
    }
}
