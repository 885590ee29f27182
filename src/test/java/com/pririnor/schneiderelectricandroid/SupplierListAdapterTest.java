/*
 * Builds the supplier adapter from two suppliers, each mapped to two branches, and checks the
 * group rows, the branch rows with their labelled and formatted fields, and the limit of three
 * selected branches counted across all groups. onItemClick returns false when a selection would go
 * over the limit, and clicking a selected branch clears it, which frees a slot.
 */
package com.pririnor.schneiderelectricandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pririnor.schneiderelectricandroid.adapters.SupplierListAdapter;
import com.pririnor.schneiderelectricandroidbm.BranchOffice;
import com.pririnor.schneiderelectricandroidbm.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Suppliers with their branches, at most three of them selected. */
@RunWith(RobolectricTestRunner.class)
public class SupplierListAdapterTest {

    private static BranchOffice branch(String name, double distance) {
        // The name is passed twice and doubles as the email prefix. All branches share phones,
        // address and position, so only name and distance set them apart.
        return new BranchOffice(name, name, "2222-0000", "2222-0001", "San José", name + "@cotise.test",
                distance, new LatLng(9.93, -84.08));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheBranchesAndAtMostThreeAreSelected() {
        Supplier north = new Supplier("n", "Distribuidora Norte", "www.norte.test");
        Supplier south = new Supplier("s", "Distribuidora Sur", "www.sur.test");
        HashMap<Supplier, ArrayList<BranchOffice>> branches = new HashMap<Supplier, ArrayList<BranchOffice>>();
        branches.put(north, new ArrayList<BranchOffice>(Arrays.asList(branch("Norte 1", 3.46), branch("Norte 2", 12.0))));
        branches.put(south, new ArrayList<BranchOffice>(Arrays.asList(branch("Sur 1", 1.0), branch("Sur 2", 2.0))));
        // Group order follows the supplier list, while each group's branches are looked up in the
        // map by the same Supplier instances.
        SupplierListAdapter adapter = new SupplierListAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<Supplier>(Arrays.asList(north, south)), branches);

        assertEquals(2, adapter.getGroupCount());
        View group = adapter.getGroupView(1, false, null, null);
        assertEquals("Distribuidora Sur", text(group, R.id.textViewSupplierName));
        assertEquals("www.sur.test", text(group, R.id.textViewWebSite));
        View row = adapter.getChildView(0, 0, false, null, null);
        assertEquals("Norte 1", text(row, R.id.textViewBranchOfficeName));
        assertEquals("Dirección: San José", text(row, R.id.textViewAddress));
        assertEquals("Tel: 2222-0000", text(row, R.id.textViewPhone));
        assertEquals("Fax: 2222-0001", text(row, R.id.textViewFax));
        // 3.46 is rounded to one decimal as 3.5 km, while 12.0 is shown as 12 km with no trailing
        // .0.
        assertEquals("3.5 km", text(row, R.id.textViewDistance));
        assertEquals("12 km", text(adapter.getChildView(0, 1, true, null, null), R.id.textViewDistance));

        assertTrue(adapter.onItemClick(0, 0));
        assertTrue(adapter.onItemClick(0, 1));
        assertTrue(adapter.onItemClick(1, 0));
        // The first three clicks, across both groups, select. The fourth is refused, so that
        // branch stays unselected and the count stays at three.
        assertFalse(adapter.onItemClick(1, 1));
        assertEquals(3, adapter.getSelectedItems().size());
        assertFalse(((BranchOffice) adapter.getChild(1, 1)).isSelected());
        View selected = adapter.getChildView(0, 0, false, null, null).findViewById(R.id.imageViewSelectedCircle);
        // A selected branch row draws its circle from the green selection drawable.
        assertEquals(R.drawable.green_selection_circle, shadowOf(selected.getBackground()).getCreatedFromResId());

        // Clicking a selected branch returns true and clears it, which makes room for branch
        // (1,1). The count is back at three, and row (0,0) now shows the white circle.
        assertTrue(adapter.onItemClick(0, 0));
        assertTrue(adapter.onItemClick(1, 1));
        assertEquals(3, adapter.getSelectedBranchesNumber());
        View unselected = adapter.getChildView(0, 0, false, null, null).findViewById(R.id.imageViewSelectedCircle);
        assertEquals(R.drawable.white_selection_circle, shadowOf(unselected.getBackground()).getCreatedFromResId());
    }
}
