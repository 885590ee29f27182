/*
 * Builds a popup menu on demand. setMenuItems and setHideOnSelect configure it, and show inflates
 * one text row per item into a vertical layout and pins the popup to the bottom of the anchor's
 * window. Each row's click optionally hides the popup, then calls the listener with that item.
 * isShowing and hide only see the popup from the latest show call, so hide before any show does
 * nothing.
 */
package com.pririnor.schneiderelectricandroid.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.listeners.OnMenuItemSelectedListener;

import java.util.ArrayList;

/**
 * Menu opened with the menu key when the action bar is hidden. It shows one row per item at the
 * bottom of the anchor view and reports the chosen item to its listener. The popup does not take
 * the focus, so the menu and back keys still reach the activity, which closes it.
 */
public class CustomTabMenu {

    private final Context _Context;
    private final OnMenuItemSelectedListener _Listener;
    private final LayoutInflater _Inflater;
    /**
     * Starts empty, so show before setMenuItems draws an empty popup instead of failing. The
     * caller's list is kept by reference.
     */
    private ArrayList<CustomMenuItem> _MenuItems = new ArrayList<CustomMenuItem>();
    private PopupWindow _PopupWindow;
    /**
     * False by default, so a click leaves the popup open unless the owner turns this on.
     */
    private boolean _HideOnSelect;

    public CustomTabMenu(Context pContext, OnMenuItemSelectedListener pListener, LayoutInflater pInflater) {
        _Context = pContext;
        _Listener = pListener;
        _Inflater = pInflater;
    }

    public void setHideOnSelect(boolean pHideOnSelect) {
        _HideOnSelect = pHideOnSelect;
    }

    public void setMenuItems(ArrayList<CustomMenuItem> pMenuItems) {
        _MenuItems = pMenuItems;
    }

    public boolean isShowing() {
        return _PopupWindow != null && _PopupWindow.isShowing();
    }

    public void show(View pAnchor) {
        LinearLayout menuLayout = new LinearLayout(_Context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setBackgroundColor(_Context.getResources().getColor(R.color.tab_green));

        for (final CustomMenuItem item : _MenuItems) {
            // Passing the layout as parent with attach false gives the row layout parameters from
            // it; addView below does the attaching.
            TextView row = (TextView) _Inflater.inflate(android.R.layout.simple_list_item_1, menuLayout, false);
            row.setText(item.getCaption());
            row.setCompoundDrawablesWithIntrinsicBounds(item.getImageResourceId(), 0, 0, 0);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides before calling the listener, so the popup is already gone when the
                    // listener runs.
                    if (_HideOnSelect) {
                        hide();
                    }
                    _Listener.MenuItemSelectedEvent(item);
                }
            });
            menuLayout.addView(row);
        }

        // The width spans the window and the height fits the rows. The last argument is the
        // focusable flag.
        _PopupWindow = new PopupWindow(menuLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // Gravity.BOTTOM with zero offsets places the popup at the bottom edge of the window
        // holding the anchor.
        _PopupWindow.showAtLocation(pAnchor, Gravity.BOTTOM, 0, 0);
    }

    public void hide() {
        if (isShowing()) {
            _PopupWindow.dismiss();
        }
    }
}
