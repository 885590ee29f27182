/*
 * Feeds Country objects to a spinner. Both the closed view and the drop-down rows use the
 * platform's simple spinner layouts, then go through one binding step that replaces the row text
 * with the country's name and applies a typeface. The typeface is loaded from assets once, in the
 * constructor, so the closed view and its drop-down always look alike.
 */
package com.pririnor.schneiderelectricandroid.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroidbm.Country;

import java.util.ArrayList;

/**
 * Country spinner of the register screen. Rows show the country name, and the selected item is
 * the Country itself.
 */
public class CountrySpinnerAdapter extends ArrayAdapter<Country> {

    /**
     * Loaded once per adapter and reused for every row, so scrolling the drop-down never reads the
     * font asset again.
     */
    protected Typeface _Typeface;

    public CountrySpinnerAdapter(Context pContext, ArrayList<Country> pCountries) {
        super(pContext, android.R.layout.simple_spinner_item, pCountries);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _Typeface = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.nunito_font_path));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindCountry(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindCountry(position, super.getDropDownView(position, convertView, parent));
    }

    private View bindCountry(int pPosition, View pView) {
        // The platform spinner layouts are a single TextView, which is why this cast holds. The
        // name overwrites the text that ArrayAdapter wrote from the item's toString.
        TextView textView = (TextView) pView;
        textView.setText(getItem(pPosition).getName());
        textView.setTypeface(_Typeface);
        return textView;
    }
}
