/*
 * Holds one menu row: CustomTabMenu reads the caption and drawable id to build the row, then hands
 * the whole item, id included, to the listener on click.
 */
package com.pririnor.schneiderelectricandroid.views;

/**
 * One entry of the CustomTabMenu: the caption shown, its icon and the id reported back to the
 * OnMenuItemSelectedListener.
 */
public class CustomMenuItem {

    private String _Caption;
    /**
     * Used as the row's left compound drawable; 0 means no icon.
     */
    private int _ImageResourceId;
    private int _Id;

    public String getCaption() {
        return _Caption;
    }

    public void setCaption(String pCaption) {
        _Caption = pCaption;
    }

    public int getImageResourceId() {
        return _ImageResourceId;
    }

    public void setImageResourceId(int pImageResourceId) {
        _ImageResourceId = pImageResourceId;
    }

    public int getId() {
        return _Id;
    }

    public void setId(int pId) {
        _Id = pId;
    }
}
