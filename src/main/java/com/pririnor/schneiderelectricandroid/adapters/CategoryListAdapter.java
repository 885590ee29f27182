/*
 * Adapts a list of categories into rows that show each name in the bundled font over a background
 * image. Rows are recycled through a ViewHolder stored as the view's tag. Every call to getView
 * starts a new BitmapWorkerTask for the row's ImageView with the category's image value, including
 * when a recycled row is bound again.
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

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.helpers.BitmapWorkerTask;
import com.pririnor.schneiderelectricandroidbm.Category;

import java.util.ArrayList;

public class CategoryListAdapter extends ArrayAdapter<Category> {

    protected Context           _context;
    protected ArrayList<Category>     _categories;
    protected LayoutInflater    _inflater;
    protected Typeface          _Typeface;

    private static class ViewHolder {
        TextView    textViewNameCategory;
        ImageView   imageViewBackground;
    }

    public CategoryListAdapter(Context pContext, ArrayList<Category> pCategories) {
        super(pContext, R.layout.fragment_categories, pCategories);
        _context    = pContext;
        _categories = pCategories;
        _inflater   = LayoutInflater.from(_context);
        _Typeface   = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.nunito_font_path));
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Only a new row pays for inflation and view lookups; a recycled row reuses the holder
        // from its tag.
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.list_item_category, null);
            holder = new ViewHolder();
            holder.textViewNameCategory = (TextView) convertView.findViewById(R.id.textViewNameCategory);
            holder.imageViewBackground  = (ImageView) convertView.findViewById(R.id.imageViewBackground);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Category category = _categories.get(position);

        holder.textViewNameCategory.setText( category.getName() );
        holder.textViewNameCategory.setTypeface( _Typeface );

        // A fresh task is created on each bind because a recycled ImageView may now belong to a
        // different category.
        BitmapWorkerTask task = new BitmapWorkerTask(holder.imageViewBackground);
        task.execute(category.getImage());

        return convertView;
    }
}
