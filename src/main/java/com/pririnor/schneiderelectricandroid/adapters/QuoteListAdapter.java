/*
 * Binds the products of a quote into rows showing catalog number, quantity and description in the
 * bundled font. Rows are recycled through a ViewHolder kept as the view's tag. Each bind reads the
 * product at that position straight from the list handed to the constructor, with no filtering.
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
import com.pririnor.schneiderelectricandroidbm.Product;

import java.util.ArrayList;

public class QuoteListAdapter extends ArrayAdapter<Product> {

    /**
     * A price equal to this value marks a product with no set price; NO_PRICE_TEXT is the matching
     * public label.
     */
    public static final int NO_PRICE_NUMBER     = -1;
    public static final String NO_PRICE_TEXT    = "CONSULTAR";

    protected Context           _Context;
    protected ArrayList<Product> _Products;
    protected LayoutInflater    _Inflater;
    protected Typeface          _Typeface;

    private static String NULL_STRING           = "";

    /**
     * Holds the three text views of one row so rebinding skips findViewById.
     */
    private static class ViewHolder {
        TextView textViewNameProduct;
        TextView textViewQuantity;
        TextView textViewDescription;
    }

    public QuoteListAdapter(Context pContext, ArrayList<Product> pProducts) {
        super(pContext, R.layout.fragment_quote_list, pProducts);
        _Context  = pContext;
        _Products = pProducts;
        _Inflater = LayoutInflater.from(_Context);
        _Typeface = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.nunito_font_path));
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = _Inflater.inflate(R.layout.list_item_quote_product, null);
            holder = new ViewHolder();

            holder.textViewNameProduct  = (TextView) convertView.findViewById(R.id.textViewNameProduct);
            holder.textViewQuantity     = (TextView) convertView.findViewById(R.id.textViewQuantity);
            holder.textViewDescription  = (TextView) convertView.findViewById(R.id.textViewDescription);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position indexes the constructor's list directly, so that list and the adapter's
        // contents must stay the same.
        Product product = _Products.get(position);

        holder.textViewNameProduct.setText( product.getCatalog() );
        holder.textViewNameProduct.setTypeface( _Typeface );

        // The int constant widens to -1.0 for the comparison, so only a price of exactly -1 takes
        // the first branch.
        if( product.getPrice().doubleValue() == NO_PRICE_NUMBER ){
            holder.textViewQuantity.setText(product.getQuantity() + NULL_STRING);
        }
        else{
            holder.textViewQuantity.setText(product.getQuantity() + NULL_STRING);
        }
        holder.textViewQuantity.setTypeface( _Typeface );

        holder.textViewDescription.setText(product.getDescription());
        holder.textViewDescription.setTypeface( _Typeface );

        return convertView;
    }
}
