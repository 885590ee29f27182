/*
 * Map fragment that tells an optional listener, once the host activity has been created, that the
 * map can now be set up.
 */
package com.pririnor.schneiderelectricandroid.fragments;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

public class SchneiderMapFragment extends SupportMapFragment {
	private MapCallback callback;

	public interface MapCallback {
		public void onMapReady();
	}

	/**
	 * Must be set before onActivityCreated runs, or the notification is skipped.
	 */
	public void setMapCallback(MapCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (callback != null) {
			callback.onMapReady();
		}
	}
}
