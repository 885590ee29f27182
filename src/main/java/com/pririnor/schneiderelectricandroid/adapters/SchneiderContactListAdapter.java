/*
 * Binds branch offices into contact rows showing name, address, phone and fax in the bundled font,
 * with no selection state and no label prefixes. Rows are recycled through a ViewHolder kept as
 * the view's tag. Each bind reads the branch at that position from the list given to the
 * constructor, and every row reports as enabled.
 */
package com.pririnor.schneiderelectricandroid.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroidbm.BranchOffice;

import java.util.ArrayList;

public class SchneiderContactListAdapter extends ArrayAdapter<BranchOffice> {

    public static final String BRACKET_REPLACEMENT = "";
    public static final String OPEN_BRACKET  = "(";
    public static final String CLOSE_BRACKET = ")";

    protected Context            _context;
    protected ArrayList<BranchOffice>  _branches;
    protected LayoutInflater     _inflater;
    protected Typeface           _Typeface;

    /**
     * Holds the four text views of one row so rebinding skips findViewById.
     */
    private static class ViewHolder {
        TextView    textViewName;
        TextView    textViewAddress;
        TextView    textViewPhone;
        TextView    textViewFax;
    }

    public SchneiderContactListAdapter(Context pContext, ArrayList<BranchOffice> pBranches) {
        super(pContext, R.layout.fragment_schneider_contacts, pBranches);
        _context  = pContext;
        _branches = pBranches;
        _inflater = LayoutInflater.from(_context);
        _Typeface = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.nunito_font_path));
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated and its child views looked up only when no recycled row is
        // offered; otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.list_item_schneider_contacts, null);
            holder = new ViewHolder();

            holder.textViewName    = (TextView) convertView.findViewById(R.id.textViewBranchOfficeName);
            holder.textViewAddress = (TextView) convertView.findViewById(R.id.textViewAddress);
            holder.textViewPhone   = (TextView) convertView.findViewById(R.id.textViewPhone);
            holder.textViewFax     = (TextView) convertView.findViewById(R.id.textViewFax);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BranchOffice branch = _branches.get(position);

        holder.textViewName.setText( branch.getName() );
        holder.textViewName.setTypeface( _Typeface );

        // Unlike the branch selection list, address, phone and fax are shown as raw values without
        // "Dirección: ", "Tel: " or "Fax: " prefixes.
        holder.textViewAddress.setText(branch.getAddress());
        holder.textViewAddress.setTypeface( _Typeface );

        holder.textViewPhone.setText(branch.getPhoneNumber());
        holder.textViewPhone.setTypeface( _Typeface );

        holder.textViewFax.setText(branch.getFaxNumber());
        holder.textViewFax.setTypeface(_Typeface);

        return convertView;
    }
}
