/*
 * Shows products as rows of catalog and description and supports text filtering over both fields.
 * _Products holds the full list the filter searches, while rows are drawn from _FilteredProducts.
 * At construction, both refer to the list handed to the adapter, which is also the adapter's
 * backing list. performFiltering builds a matching subset on a worker thread; publishResults
 * empties the adapter, stores the subset as _FilteredProducts and adds its items back, so the
 * adapter's count matches _FilteredProducts.
 */
package com.pririnor.schneiderelectricandroid.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroidbm.Product;

import java.util.ArrayList;

public class ProductsListAdapter extends ArrayAdapter<Product> implements Filterable {

    protected Context               _Context;
    protected ArrayList<Product>    _Products;
    protected ArrayList<Product>    _FilteredProducts;
    protected LayoutInflater        _Inflater;
    protected Typeface              _Typeface;

    private static class ViewHolder {
        TextView textViewNameProduct;
        TextView textViewDescription;
    }

    public ProductsListAdapter(Context pContext, ArrayList<Product> pProducts) {
        super(pContext, R.layout.fragment_products, pProducts);
        _Context  = pContext;
        _Products = pProducts;
        _FilteredProducts = pProducts;
        _Inflater = LayoutInflater.from(_Context);
        _Typeface = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.nunito_font_path));
    }

    @Override
    public void clear() {
        // super.clear() empties the adapter's backing list, which at first is the same object as
        // _Products. Cloning it first keeps the full product set available for later filtering.
        Object keepProducts   = _Products.clone();
        super.clear();
        // From here on, _Products is a separate list, so items added by publishResults go only
        // into the adapter's list.
        _Products = (ArrayList<Product>)keepProducts;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {

                clear();
                _FilteredProducts = (ArrayList<Product>) results.values;
                for( Product tempProduct : _FilteredProducts) {
                    add(tempProduct);
                }
                notifyDataSetChanged();
            }

            // Invoked in a worker thread to filter the data according to the constraint.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring test: "abc" matches a catalog "XABC1"
                // or any description that contains "abc" in any case.
                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();

                ArrayList<Product> FilteredArrayNames = new ArrayList<Product>();

                for(int i = 0; i < _Products.size(); i++) {
                    Product product = _Products.get(i);
                    if( product.getCatalog().toLowerCase().contains(filterString) || product.getDescription().toLowerCase().contains(filterString) ) {
                        FilteredArrayNames.add( product );
                    }
                }

                results.count = FilteredArrayNames.size();
                results.values = FilteredArrayNames;
                return results;
            }
        };

        return filter;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = _Inflater.inflate(R.layout.list_item_product, null);
            holder = new ViewHolder();
            holder.textViewNameProduct = (TextView) convertView.findViewById(R.id.textViewNameProduct);
            holder.textViewDescription  = (TextView) convertView.findViewById(R.id.textViewDescription);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows are read from _FilteredProducts, so a position indexes the filtered subset, not the
        // full list.
        Product product = _FilteredProducts.get(position);

        holder.textViewNameProduct.setText( product.getCatalog() );
        holder.textViewNameProduct.setTypeface( _Typeface );

        holder.textViewDescription.setText(product.getDescription());
        holder.textViewDescription.setTypeface( _Typeface );

        return convertView;
    }
}
