/*
 * Holds one branch office's contact details, map location and distance, plus a selection flag.
 * Offices are compared by distance, so sorting a list puts the nearest first.
 */
package com.pririnor.schneiderelectricandroidbm;

import com.google.android.gms.maps.model.LatLng;

public class BranchOffice implements Comparable<BranchOffice> {

	private String _ObjectId;
	private String _Name;
	private String _PhoneNumber;
	private String _FaxNumber;
	private String _Address;
	private String _Email;
	/**
	 * Boxed Double that compareTo unboxes, so sorting throws NullPointerException if any office
	 * has a null distance.
	 */
	private Double _Distance;
	private boolean _Selected;
    private LatLng _Location;

	public BranchOffice(String pObjectId, String pName, String pPhoneNumber, String pFaxNumber,
			String pAddress, String pEmail, Double pDistance, LatLng pLocation) {

		_ObjectId = pObjectId;
		_Name = pName;
		_PhoneNumber = pPhoneNumber;
		_FaxNumber = pFaxNumber;
		_Address = pAddress;
		_Email = pEmail;
        _Location = pLocation;
		_Distance = pDistance;
		// A new office always starts unselected; only setSelected changes this.
		_Selected = false;
	}
	
	/*
	 * $getters and $setters
	 */
	
	public String getObjectId() {
		return _ObjectId;
	}
	
	public void setObjectId(String pObjectId) {
		_ObjectId = pObjectId;
	}

	public String getName() {
		return _Name;
	}
	
	public void setName(String pName) {
		_Name = pName;
	}
	
	public String getPhoneNumber() {
		return _PhoneNumber;
	}
	
	public void setPhoneNumber(String pPhoneNumber) {
		
		_PhoneNumber = pPhoneNumber;
	}
	
	public String getFaxNumber() {
		return _FaxNumber;
	}
	
	public void setFaxNumber(String pFaxNumber) {
		
		_FaxNumber = pFaxNumber;
	}
	
	public String getAddress() {
		return _Address;
	}

	public void setEmail(String pEmail) {

		_Email = pEmail;
	}

	public String getEmail() {
		return _Email;
	}

	public void setAddress(String pAddress) {
		
		_Address = pAddress;
	}
	
	public boolean isSelected() {
		return _Selected;
	}
	
	public void setSelected(boolean pSelected) {
		
		_Selected = pSelected;
	}

	public void setDistance(Double pDistance) {
		_Distance = pDistance;
	}

	public Double getDistance() {
		return _Distance;
	}

    public void setLocation(LatLng pLocation) {
        _Location = pLocation;
    }

    public LatLng getLocation() {
        return _Location;
    }

    /**
	 * $implements Comparable
	 */
	public int compareTo(BranchOffice obj) {
		
		// Ascending by distance. For example, 1.5 against 3.0 gives a negative result, so the 1.5
		// office sorts first. Double.compare places NaN after every number.
		return Double.compare(this._Distance, obj._Distance);
	}
}
