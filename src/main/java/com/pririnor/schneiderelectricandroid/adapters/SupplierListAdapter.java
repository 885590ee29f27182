package com.pririnor.schneiderelectricandroid.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroidbm.BranchOffice;
import com.pririnor.schneiderelectricandroidbm.Supplier;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Expandable list with suppliers as groups and their branch offices as children. Group position
 * indexes _Suppliers, and the children come from _Branches under that supplier. It also tracks up
 * to MAXIMUM_SELECTED_BRANCHES selected branches.
 */
public class SupplierListAdapter extends BaseExpandableListAdapter {

    protected LayoutInflater _Inflater;

    protected Typeface _Typeface;

    private Context _Context;

    private ArrayList<Supplier> _Suppliers;

    /**
     * Every supplier in _Suppliers needs an entry here. getChild and getChildrenCount use the
     * lookup result directly, so a missing key throws NullPointerException. Lookup depends on
     * Supplier's equals and hashCode.
     */
    private HashMap<Supplier, ArrayList<BranchOffice>> _Branches;

    /**
     * This counter is kept apart from _SelectedBranches. onItemClick changes both together, but
     * setSelectedBranchesNumber changes only the counter.
     */
    private int _SelectedBranchesNumber;

    private ArrayList<BranchOffice> _SelectedBranches;

    /**
     * The cap is checked against _SelectedBranchesNumber, not against the list size.
     */
    private static final int MAXIMUM_SELECTED_BRANCHES = 3;

    private static final String PHONE_TEXT = "Tel: ";

    private static final String FAX_TEXT = "Fax: ";

    private static final String ADDRESS_TEXT = "Dirección: ";

    public SupplierListAdapter(Context context, ArrayList<Supplier> pSuppliers, HashMap<Supplier, ArrayList<BranchOffice>> pBranchOffices) {

        _Context = context;
        _Suppliers = pSuppliers;
        _Branches = pBranchOffices;
        _Inflater = LayoutInflater.from(_Context);

        _Typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.nunito_font_path));
        _SelectedBranches = new ArrayList<BranchOffice>();
    }

    /**
     * Obtains the data of the item corresponding to certain position
     * @param groupPosition
     *        Group position corresponding to the supplier of the item
     * @param childPosititon
     *        Position of the item inside the group's children
     * @return The object that represents the branch office associated with the input parameters
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return _Branches.get(_Suppliers.get(groupPosition)).get(childPosititon);
    }

    /**
     * Obtains the id corresponding to an item (the id corresponds to the position of the item
     * inside the list)
     * @param groupPosition
     *        Group position corresponding to the supplier of the item
     * @param childPosition
     *        Position of the item inside the group's children
     * @return
     *        The id corresponding to the item associated with the input parameters
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups (every group has a child 0). This matches hasStableIds
        // returning false.
        return childPosition;
    }

    /**
     * Displays and obtains the view corresponding to an item
     * inside the list
     * @param groupPosition
     *        Group position corresponding to the supplier of the item
     * @param childPosition
     *        Position of the item inside the group's children
     * @param isLastChild
     *        Question about whether or not the item is the last inside its group
     * @param convertView
     *        Item that represents the actual view to be displayed
     * @param parent
     *        Parent of the element
     * @return
     *        The view corresponding to the item associated with the input parameters
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        BranchOfficeViewHolder holder;

        if (convertView == null) {
            convertView = _Inflater.inflate(R.layout.list_item_branch_office, null);
            holder = new BranchOfficeViewHolder();
            holder.textViewBranchOfficeName = (TextView) convertView.findViewById(R.id.textViewBranchOfficeName);
            holder.textViewAddress = (TextView) convertView.findViewById(R.id.textViewAddress);
            holder.textViewPhone = (TextView) convertView.findViewById(R.id.textViewPhone);
            holder.textViewFax = (TextView) convertView.findViewById(R.id.textViewFax);
            holder.textViewDistance = (TextView) convertView.findViewById(R.id.textViewDistance);
            holder.imageViewSelectedCircle = (ImageView) convertView.findViewById(R.id.imageViewSelectedCircle);
            convertView.setTag(holder);
        }
        else {
            holder = (BranchOfficeViewHolder) convertView.getTag();
        }

        // Every field is rebound on each call, because a recycled row still holds the previous
        // branch's text.
        BranchOffice branchOffice = (BranchOffice) this.getChild(groupPosition, childPosition);
        holder.textViewBranchOfficeName.setText(branchOffice.getName());
        holder.textViewBranchOfficeName.setTypeface(_Typeface);

        holder.textViewAddress.setText(ADDRESS_TEXT + branchOffice.getAddress());
        holder.textViewAddress.setTypeface(_Typeface);

        holder.textViewPhone.setText(PHONE_TEXT + branchOffice.getPhoneNumber());
        holder.textViewPhone.setTypeface(_Typeface);

        holder.textViewFax.setText(FAX_TEXT + branchOffice.getFaxNumber());
        holder.textViewFax.setTypeface(_Typeface);

        // "#.#" keeps at most one decimal and drops a trailing zero, for example 3.0 gives "3" and
        // 12.46 gives "12.5". The decimal separator follows the default locale.
        NumberFormat nf = new DecimalFormat("#.#");
        holder.textViewDistance.setText(nf.format(branchOffice.getDistance()) + " km");
        holder.textViewDistance.setTypeface(_Typeface);

        // Both branches set a background, so a recycled row never keeps another branch's selection
        // circle.
        if(branchOffice.isSelected()){
            holder.imageViewSelectedCircle.setBackgroundResource(R.drawable.green_selection_circle);

        }
        else{
            holder.imageViewSelectedCircle.setBackgroundResource(R.drawable.white_selection_circle);
        }

        return convertView;
    }

    /**
     * Obtains the number of children associated with a group (here, representing parent) position
     * @param groupPosition
     *        Group position corresponding to the supplier of the item
     * @return
     *        The number of children of a group
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return _Branches.get(_Suppliers.get(groupPosition)).size();
    }

    /**
     * Obtains the object (here, a supplier) associated with a certain group position
     * @param groupPosition
     *        Group position corresponding to a supplier
     * @return
     *        The object (here, a supplier) associated with the group position provided
     */
    @Override
    public Object getGroup(int groupPosition) {
        return _Suppliers.get(groupPosition);
    }

    /**
     * Obtains the number of groups (here, parents) in the list
     * @return
     *        The number of groups (parents) in the list
     */
    @Override
    public int getGroupCount() {
        return _Suppliers.size();
    }

    /**
     * Obtains the id of a group (here, a parent) associated with a certain position
     * @param groupPosition
     *        Group position corresponding
     * @return
     *        The id of a group (here, a parent) associated with the position provided
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Displays and obtains the view corresponding to a group
     * inside the list
     * @param groupPosition
     *        Group position
     * @param isExpanded
     *        Whether or not the group has already expanded
     * @param convertView
     *        The current view that is either being inflated of fetched from cache
     * @param parent
     *        Parent of the element
     * @return
     *        The view corresponding to a group (here, a parent) associated with the input parameters
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        SupplierViewHolder holder;


        if (convertView == null) {
            convertView = _Inflater.inflate(R.layout.list_item_supplier, null);
            holder = new SupplierViewHolder();
            holder.textViewSupplierName = (TextView) convertView.findViewById(R.id.textViewSupplierName);
            holder.textViewWebSite = (TextView) convertView.findViewById(R.id.textViewWebSite);
            convertView.setTag(holder);
        }
        else{
            holder = (SupplierViewHolder) convertView.getTag();
        }

        Supplier supplier = (Supplier) this.getGroup(groupPosition);
        holder.textViewSupplierName.setText(supplier.getName());
        holder.textViewSupplierName.setTypeface(_Typeface);
        holder.textViewWebSite.setText(supplier.getWebSite());
        holder.textViewWebSite.setTypeface(_Typeface);

        return convertView;
    }

    /**
     * Whether the items are stable when they change
     * @return
     *        Always false; IDs are not stable
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Informs if a child in certain position in the list is selectable
     * @param groupPosition
     *        Group position corresponding to a supplier
     * @param childPosition
     *        Position of the item inside the group's children
     * @return
     *          Always true
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * @return
     *          List of the selected items corresponding to branches of the suppliers
     */
    public ArrayList<BranchOffice> getSelectedItems() {
        // The live list is returned, so changes made by the caller act on the adapter's own
        // selection.
        return _SelectedBranches;
    }

    /**
     * Adds a BranchOffice to the list of selected branches
     * @param pBranchOffice
     *        Branch office that will be added to the list of selected branches
     */
    public void addSelectedItems(BranchOffice pBranchOffice){
        // This does not touch the counter or the branch's selected flag; onItemClick keeps all
        // three in step.
        _SelectedBranches.add(pBranchOffice);
    }


    /**
     * Removes a BranchOffice from the list of selected branches
     * @param pBranchOffice
     *        Branch office that will be removed from the list of selected branches
     */
    public void removeSelectedItems(BranchOffice pBranchOffice){
        // Removal matches with BranchOffice.equals and removes only the first match.
        _SelectedBranches.remove(pBranchOffice);
    }

    /**
     * Implements all the logic required to support the selection of items
     * @param pGroupPosition
     *        Group position corresponding to a supplier
     * @param pChildPosition
     *        Position of the item inside the group's children
     * @return
     *        False when the maximum number of selected branches was already reached
     */
    public boolean onItemClick(int pGroupPosition, int pChildPosition) {

        boolean selectedItem = true;
        BranchOffice selectedBranch = (BranchOffice) this.getChild(pGroupPosition,pChildPosition);

        // The branch's own flag decides the toggle, not whether it is in _SelectedBranches.
        if(selectedBranch.isSelected()){
            selectedBranch.setSelected(false);
            this.removeSelectedItems(selectedBranch);
            _SelectedBranchesNumber--;
        }
        else{
            // With a cap of 3, a tap on an unselected branch while 3 are selected returns false
            // and changes nothing. Deselecting is always allowed.
            if(_SelectedBranchesNumber >= MAXIMUM_SELECTED_BRANCHES){
                selectedItem = false;
            }
            else{
                selectedBranch.setSelected(true);
                this.addSelectedItems(selectedBranch);
                _SelectedBranchesNumber++;
            }
        }

        // The refresh runs only when the selection changed, so rows redraw with the new circle.
        if(selectedItem){
            notifyDataSetChanged();
        }

        return selectedItem;
    }

    /**
     * @return
     *          The number of selected branch offices that the user has done
     */
    public int getSelectedBranchesNumber() {
        return _SelectedBranchesNumber;
    }

    /**
     * Sets the number of items that the user has selected
     * @param pSelectedBranchesNumber
     *        New number of selected branch offices
     */
    public void setSelectedBranchesNumber(int pSelectedBranchesNumber) {
        // This value should equal the number of branches flagged selected, or the cap check in
        // onItemClick counts wrong.
        this._SelectedBranchesNumber = pSelectedBranchesNumber;
    }

    /**
     * Private class to keep instances of the views in cache, avoiding a cast every time
     */
    private static class BranchOfficeViewHolder {

        TextView textViewBranchOfficeName;

        TextView textViewAddress;

        TextView textViewPhone;

        TextView textViewFax;

        TextView textViewDistance;

        ImageView imageViewSelectedCircle;
    }

    /**
     * Private class to keep instances of the views in cache, avoiding a cast every time
     */
    private static class SupplierViewHolder {

        TextView textViewSupplierName;

        TextView textViewWebSite;

    }
}
