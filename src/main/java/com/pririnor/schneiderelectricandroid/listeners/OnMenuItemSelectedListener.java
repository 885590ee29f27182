/*
 * Callback that receives the custom menu item the user selected.
 */
package com.pririnor.schneiderelectricandroid.listeners;

import com.pririnor.schneiderelectricandroid.views.CustomMenuItem;

public interface OnMenuItemSelectedListener {
    void MenuItemSelectedEvent(CustomMenuItem pItemSelected);
}
