/*
 * Defines the callbacks a page fragment uses to ask its host to move to the next page, passing
 * what that page needs: string arrays, a list position, a Product, or an options table with a
 * destination code.
 */
package com.pririnor.schneiderelectricandroid.listeners;

import com.pririnor.schneiderelectricandroidbm.Product;

public interface ItemsPageFragmentListener {

	public void onSwitchToNextFragment(String[] categories);

	public void onSwitchToNextFragment(String[] subcategories, String[] companies);

	public void onSwitchToNextFragment(String[] titles, String[] subtitles, String[] desc);

    public void onSwitchToNextFragmentMyList(String[] titles);

    /**
     * Each inner array of options is one group of choices; the meaning of destination is left to
     * the implementer.
     */
    public void onSwitchToNextFragment(String[][] options, int destination);

    public void onSwitchToNextFragmentSchneiderElectric(int pPosition);

    public void onSwitchToNextFragmentMyList(Product pProduct);

    public void onSwitchToNextFragmentMyList(int pPosition);

    public void onSwitchToNextFragmentSearch(Product pProduct);

}
