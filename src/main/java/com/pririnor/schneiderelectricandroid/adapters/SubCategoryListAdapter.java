package com.pririnor.schneiderelectricandroid.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroidbm.Subcategory;

import java.util.ArrayList;

/**
 * Class that adapts the data from Subcategories (i.e. name) to the list
 */
public class SubCategoryListAdapter extends ArrayAdapter<Subcategory> {

    protected ArrayList<Subcategory> _Subcategories;

    protected Context _Context;

    protected LayoutInflater _Inflater;

    protected Typeface _Typeface;

    /**
     * Creates a new instance of the SubCategoryListAdapter
     *
     * @param context The current context of the application
     * @param pSubcategories List of subcategories that will be shown
     */
    public SubCategoryListAdapter(Context context, ArrayList<Subcategory> pSubcategories) {

        // The layout passed here is never used to build rows, because getView inflates
        // list_item_subcategory itself.
        super(context, R.layout.fragment_subcategories, pSubcategories);

        _Context = context;
        _Subcategories = pSubcategories;
        _Inflater = LayoutInflater.from(_Context);
        // The font is loaded once per adapter from the asset path held in a string resource, then
        // shared by every row.
        _Typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.nunito_font_path));
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Returns the view that will bind the data to the UI. Databinding happens in this
     * method.
     * Information about API can be found at the superclass documentation
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Only a new row is inflated and searched for its TextView. A recycled row brings its
        // holder back through the tag.
        if (convertView == null) {
            convertView = _Inflater.inflate(R.layout.list_item_subcategory, null);
            holder = new ViewHolder();
            holder.textViewNameCategory = (TextView) convertView.findViewById(R.id.textViewNameCategory);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Position indexes the same list given to super, so getCount and this lookup agree only
        // while that list is shared.
        Subcategory subcategory = _Subcategories.get(position);
        holder.textViewNameCategory.setText(subcategory.getName());
        // The typeface is set on every bind, so new and recycled rows look the same.
        holder.textViewNameCategory.setTypeface(_Typeface);

        return convertView;
    }

    /**
     * Private class to keep instances of the views in cache, avoiding a cast every time
     */
    private static class ViewHolder {

        TextView textViewNameCategory;
    }
}
